package com.tm.background;

import android.annotation.SuppressLint;

import com.tm.cell.CellState;

import java.util.HashMap;

class TrafficSample {

	long timestamp;
	long rxBytes;
	long txBytes;
	long sequence;

	boolean roaming;
	Boolean screenOn;

	CharSequence cellInfo;
	
	CellState networkState = new CellState();
	
	boolean dataEnabled = false;
	int networkType = 0;
	String operatorName = "";
	
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, UidUsage> appTraffic = new HashMap<Integer, UidUsage>();

	/**
	 * Starts at -2, a value no code shown here reads or changes.
	 */
	int index = -2;

}
