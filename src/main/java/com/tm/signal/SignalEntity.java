package com.tm.signal;

/**
 * One row of the SignalStrength table: how many seconds (count) a signal level (dBm) was seen in
 * one of the modes of SignalStrengthTrace (id 1 mobile GSM, 2 mobile LTE, 3 wifi GSM, 4 wifi LTE,
 * 0 other), stored with the time it was taken.
 */
public class SignalEntity {

	private final long date;
	private final int id;
	private final int dbmValue;
	private final int count;

	/**
	 * All fields are final, so a row cannot change once built.
	 */
	public SignalEntity(long date, int id, int dbmValue, int count) {
		this.date = date;
		this.id = id;
		this.dbmValue = dbmValue;
		this.count = count;
	}

	public long getDate() {
		return date;
	}

	public int getId() {
		return id;
	}

	public int getDbmValue() {
		return dbmValue;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		// Fields are joined with "|" in constructor order, e.g. date 1000, id 2, -95 dBm, 12 s
		// gives "1000|2|-95|12".
		return date + "|" + id + "|" + dbmValue + "|" + count;
	}
}
