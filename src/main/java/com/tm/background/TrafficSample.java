/*
 * Holds one snapshot of the device-wide traffic counters with its wall-clock time, plus the
 * per-app usage, radio and roaming details that only full samples fill in.
 */
package com.tm.background;

import android.annotation.SuppressLint;

import com.tm.cell.CellState;

import java.util.HashMap;

class TrafficSample {

	long timestamp;
	long rxBytes;
	long txBytes;
	long signalTime;

	boolean roaming;
	Boolean screenOn;

	CharSequence cellInfo;
	
	CellState networkState = new CellState();
	
	boolean networkRoaming = false;
	int networkType = 0;
	String operatorName = "";
	
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, UidUsage> appTraffic = new HashMap<Integer, UidUsage>();

	/**
	 * The audio mode when the sample was taken; starts at -2.
	 */
	int audioMode = -2;

}
