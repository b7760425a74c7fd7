package com.tm.v.query;

import com.tm.speedtest.collector.PingTask;

/**
 * Holds the values of one query result. Each setter returns this so calls can be chained.
 */
public class QueryResultBuilder {

	/**
	 * Unset fields keep Java defaults: null for the strings and the connection type, and 0 for the
	 * numbers.
	 */
	private String model;

	private String version;

	private double uplinkSpeed;

	private double downlinkSpeed;

	private double latency;

	private double jitter;

	private int signalLevel;

	private String status;

	private PingTask.PingTarget connectionType;

	public String getModel() {
		return model;
	}

	public String getVersion() {
		return version;
	}

	public double getUplinkSpeed() {
		return uplinkSpeed;
	}

	public double getDownlinkSpeed() {
		return downlinkSpeed;
	}

	public double getLatency() {
		return latency;
	}

	public double getJitter() {
		return jitter;
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * The connection type is stored here, but the shown code has no getter for it.
	 */
	public QueryResultBuilder setConnectionType(PingTask.PingTarget mode) {
		this.connectionType = mode;
		return this;
	}

	public QueryResultBuilder setModel(String model) {
		this.model = model;
		return this;
	}

	public QueryResultBuilder setVersion(String version) {
		this.version = version;
		return this;
	}

	public QueryResultBuilder setUplinkSpeed(double uplinkSpeed) {
		this.uplinkSpeed = uplinkSpeed;
		return this;
	}

	public QueryResultBuilder setDownlinkSpeed(double downlinkSpeed) {
		this.downlinkSpeed = downlinkSpeed;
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

	public QueryResultBuilder setSignalLevel(int signalLevel) {
		this.signalLevel = signalLevel;
		return this;
	}

	public QueryResultBuilder setStatus(String status) {
		this.status = status;
		return this;
	}
}
