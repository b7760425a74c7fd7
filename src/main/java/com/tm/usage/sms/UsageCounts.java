/*
 * Holds SMS counters where total includes every record and home, work and roaming count parts of
 * it, so non-roaming is total minus roaming; add sums field by field.
 */
package com.tm.usage.sms;

public class UsageCounts {
  long total = 0;
  long roaming = 0;
  long home = 0;
  long work = 0;

  public long getNonRoaming() {
    return total - roaming;
  }

  public long getWork() {
    return work;
  }

  public long getTotal() {
    return total;
  }

  public long getRoaming() {
    return roaming;
  }

  public long getHome() {
    return home;
  }

  public void add(UsageCounts newUsage) {
    total += newUsage.total;
    roaming += newUsage.roaming;
    home += newUsage.home;
    work += newUsage.work;
  }
}
