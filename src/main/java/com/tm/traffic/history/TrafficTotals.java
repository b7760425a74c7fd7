/*
 * Counters for one direction of one day or range of days. The fields are filled directly by the
 * loader, add() sums another instance field by field, and getNonRoaming subtracts roaming from
 * total.
 */
package com.tm.traffic.history;

public class TrafficTotals {
	long total = 0L;
	long roaming = 0L;
	long home = 0L;
	long work = 0L;
	long all = 0L;
	long roamingUsage = 0L;
	long homeUsage = 0L;
	long workUsage = 0L;

	public long getHome() {
		return home;
	}

	public long getNonRoaming() {
		return total - roaming;
	}

	public long getRoaming() {
		return roaming;
	}

	public long getTotal() {
		return total;
	}

	public long getWork() {
		return work;
	}

	public void add(TrafficTotals o) {
		total += o.total;
		roaming += o.roaming;
		home += o.home;
		work += o.work;

		all += o.all;
		roamingUsage += o.roamingUsage;
		homeUsage += o.homeUsage;
		workUsage += o.workUsage;
	}
}
