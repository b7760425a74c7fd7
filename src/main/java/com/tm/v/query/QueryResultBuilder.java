/*
 * Mutable holder for the outcome of one ping run: host, raw output, round-trip minimum and
 * maximum, latency, jitter, error code, status and target. Each setter returns this so calls can
 * be chained, and each getter returns the stored value unchanged.
 */
package com.tm.v.query;

import com.tm.speedtest.collector.PingTask;

public class QueryResultBuilder {

	/**
	 * Unset fields keep Java defaults: null for the strings and the target, and 0 for the
	 * numbers.
	 */
	private String output;

	private String host;

	private double minRtt;

	private double maxRtt;

	private double latency;

	private double jitter;

	private int errorCode;

	private String status;

	private PingTask.PingTarget target;

	public String getOutput() {
		return output;
	}

	public String getHost() {
		return host;
	}

	public double getMinRtt() {
		return minRtt;
	}

	public double getMaxRtt() {
		return maxRtt;
	}

	public double getLatency() {
		return latency;
	}

	public double getJitter() {
		return jitter;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * The ping target is stored here, but the shown code has no getter for it.
	 */
	public QueryResultBuilder setTarget(PingTask.PingTarget target) {
		this.target = target;
		return this;
	}

	public QueryResultBuilder setOutput(String output) {
		this.output = output;
		return this;
	}

	public QueryResultBuilder setHost(String host) {
		this.host = host;
		return this;
	}

	public QueryResultBuilder setMinRtt(double minRtt) {
		this.minRtt = minRtt;
		return this;
	}

	public QueryResultBuilder setMaxRtt(double maxRtt) {
		this.maxRtt = maxRtt;
		return this;
	}

	public QueryResultBuilder setLatency(double latency) {
		this.latency = latency;
		return this;
	}

	public QueryResultBuilder setJitter(double jitter) {
		this.jitter = jitter;
		return this;
	}

	/**
	 * No setter checks its input, so a minimum above the maximum, or a negative value, is stored
	 * as given.
	 */
	public QueryResultBuilder setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public QueryResultBuilder setStatus(String status) {
		this.status = status;
		return this;
	}
}
