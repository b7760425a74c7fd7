/*
 * Decides per radio class (a NetworkClass ordinal) whether signal levels are usable. It times how
 * long each reported level lasted and collects the durations into one SignalHistogram per class.
 * Each recordLevel call files the previous level under the class captured with it, then marks the
 * new one. After ten accepted intervals for a class, the histogram quality may fix that class's
 * flag, which is saved to preferences under prefsKey and read back on construction.
 */
package com.tm.signal;

import android.annotation.SuppressLint;

import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.prefs.AppPrefs;

import java.util.HashMap;

public class CellSwitchCounter {
	
	/**
	 * The level, elapsed-realtime mark and class of the running interval; the two nullable fields
	 * stay null until the first recordLevel, so that call only starts timing.
	 */
	private Integer lastLevel = null;
	private Long lastTime = null;
	private int currentClass;
	
	// Histogram for each RAT class separately
	private HashMap<Integer, SignalHistogram> histograms = null;
	
	// Validity flag for each RAT class
	private HashMap<Integer, Boolean> enabledFlags = null;
	/**
	 * A class that reaches 10 stops counting and keeps its decided flag.
	 */
	private HashMap<Integer, Long> counters = null;
	
	private String prefsKey = "";
	
	/**
	 * Classes without an entry read as disabled.
	 */
	public boolean isEnabled(int networkClass) {
		if (!enabledFlags.containsKey(networkClass))
			return false;
		return enabledFlags.get(networkClass);
	}
	
	@SuppressLint("UseSparseArrays")
	public CellSwitchCounter(boolean isEnabled, String key) {
		super();
		prefsKey = key;
		enabledFlags = new HashMap<>(4);
		enabledFlags.put(NetworkTypeResolver.NetworkClass.CLASS_2G.ordinal(), isEnabled);
		enabledFlags.put(NetworkTypeResolver.NetworkClass.CLASS_3G.ordinal(), isEnabled);
		enabledFlags.put(NetworkTypeResolver.NetworkClass.CLASS_4G.ordinal(), isEnabled);
		enabledFlags.put(NetworkTypeResolver.NetworkClass.UNKNOWN.ordinal(), isEnabled);
		loadEnabled();
		histograms = new HashMap<>(4);
		counters = new HashMap<>(4);
		counters.put(NetworkTypeResolver.NetworkClass.CLASS_2G.ordinal(), 0L);
		counters.put(NetworkTypeResolver.NetworkClass.CLASS_3G.ordinal(), 0L);
		counters.put(NetworkTypeResolver.NetworkClass.CLASS_4G.ordinal(), 0L);
		counters.put(NetworkTypeResolver.NetworkClass.UNKNOWN.ordinal(), 0L);
		currentClass = NetworkTypeResolver.getNetworkClass(NetworkTypeResolver.getNetworkSubtype()).ordinal();
	}
	
	private void loadEnabled() {
		String loadedValidity = AppPrefs.getSignalLevelSourceRatValidity(prefsKey);
		if (loadedValidity == null)
			return;
		// Expects entries like "0,1#2,0#" as written by saveEnabled; a non-numeric key throws
		// NumberFormatException, and any value other than "1" reads as false.
		String[] values = loadedValidity.split("#");
		if (values == null)
			return;
		for (String value: values) {
			if (value != null) {
				String[] keyValue = value.split(",");
				if (keyValue != null && keyValue.length == 2) {
					int key = Integer.valueOf(keyValue[0]);
					if (enabledFlags.containsKey(key)) {
						boolean isEnabled = keyValue[1].equals("1");
						enabledFlags.put(key, isEnabled);
					}
				}
			}
		}
	}
	
	private void saveEnabled() {
		if (enabledFlags == null)
			return;
		StringBuilder builder = new StringBuilder();
		for (int key: enabledFlags.keySet()) {
			boolean value = enabledFlags.get(key);
			String valueString = value ? "1" : "0";
			builder.append(key);
			builder.append(",");
			builder.append(valueString);
			builder.append("#");
		}
		AppPrefs.setSignalLevelSourceRatValidity(prefsKey, builder.toString());
	}
	
	public void recordLevel(int level) {
		if (lastLevel != null && lastTime != null) {
			// A gap of 1499 ms rounds to 1 s and is kept; 400 ms rounds to 0 and, like anything
			// over 300 s, is dropped.
			int duration = (int) Math.round((SystemInfo.getElapsedRealtime() - lastTime) / 1000.0);
			if (duration >= 1 && duration <= 300) {
				SignalHistogram histogram;
				if (histograms.containsKey(currentClass)) {
					histogram = histograms.get(currentClass);
				}
				else {
					histogram = new SignalHistogram();
				}
				// The previous level is the one held during the interval just measured.
				histogram.addValue(lastLevel, duration, SystemInfo.getCurrentTimeMillis());
				histograms.put(currentClass, histogram);
				updateCounter();
			}
		}
		// Runs even when the interval is dropped, so timing restarts here.
		markLevel(level);
	}
	
	private void markLevel(int level) {
		lastLevel = level;
		lastTime = SystemInfo.getElapsedRealtime();
		currentClass = NetworkTypeResolver.getNetworkClass(NetworkTypeResolver.getNetworkSubtype()).ordinal();
	}
	
	private void updateCounter() {
		Long currentCounter = getCounter();
		if (currentCounter == null)
			return;
		// At a count of 9, the tenth interval asks updateEnabled. A true result stores 10, while
		// false drops the count to 0 and stores 1.
		if (currentCounter >= 10)
			return;
		// reset to zero if threshold reached and the updated validity is false
		if (currentCounter + 1 >= 10)
			if (!updateEnabled())
				currentCounter = 0L;
		// update counter if still below threshold
		setCounter(currentCounter + 1);
	}
	
	private boolean updateEnabled() {
		boolean result = false;
		if (histograms.containsKey(currentClass)) {
			SignalHistogram histogram = histograms.get(currentClass);
			// Quality 1 saves the class as enabled and 5 saves it as disabled, and both end the
			// count. Other values below 2 save it as disabled but let counting restart, and 2 to 4
			// change nothing.
			int quality = histogram.getQuality();
			result = (quality == 1 || quality == 5);
			if (quality < 2 || quality == 5) {
				// store the validity decided by the quality
				enabledFlags.put(currentClass, quality == 1);
				saveEnabled();
			}
		}
		return result;
	}
	
	private Long getCounter() {
		if (counters.containsKey(currentClass))
			return counters.get(currentClass);
		return null;
	}
	
	private void setCounter(long value) {
		if (counters.containsKey(currentClass))
			counters.put(currentClass, value);
	}
	
}
