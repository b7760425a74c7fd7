/*
 * Collects timestamped events of several types, each with an optional list of integer values, and
 * renders them as one nested, brace-delimited text record. Callers use record or recordAt, and
 * storeEvent turns each timestamp into a distance from referenceTime. It appends that distance,
 * with the values as strings, to two per-type lists that are kept in step by type code. setEndTime
 * may be called before serialize. serialize writes a version, the start and end times, then one
 * tagged block for each event type that has entries, in enum declaration order.
 */
package com.tm.v.query;

import android.util.SparseArray;

import com.tm.common.DateUtil;
import com.tm.network.SystemInfo;

import java.util.ArrayList;
import java.util.List;

public class EventRecorder {

	private final long startTime;
	/**
	 * Every stored offset is measured from referenceTime. startTime is only used for output, where
	 * it is formatted into the dtS block.
	 */
	private final long referenceTime;
	/**
	 * Stays 0 unless setEndTime is called, and is formatted into the dtE block either way.
	 */
	private long endTime;

	/**
	 * Both maps are keyed by EventType code. Within one code, the i-th offset belongs to the i-th
	 * value list, and joinEntries relies on that pairing.
	 */
	SparseArray<List<List<String>>> valuesByType;
	SparseArray<List<Long>> offsetsByType;

	public EventRecorder(long startTime, long referenceTime) {
		this.startTime = startTime;
		this.referenceTime = referenceTime;
		this.endTime = 0;
		this.valuesByType = new SparseArray<List<List<String>>>();
		this.offsetsByType = new SparseArray<List<Long>>();
	}

	public void record(EventType type) {
		// The current SystemInfo.getElapsedRealtime() value is used as the timestamp. An event
		// recorded without values gets an empty value list, so the two lists stay in step.
		storeEvent(type, SystemInfo.getElapsedRealtime(), null);
	}

	public void record(EventType type, int[] values) {
		recordAt(type, values, SystemInfo.getElapsedRealtime());
	}

	/**
	 * Each int is stored as its decimal string, so {3, -7} becomes ["3", "-7"]. An empty array
	 * gives an empty list, which serializes like an event recorded without values.
	 */
	void recordAt(EventType type, int[] values, long timestamp) {
		ArrayList<String> valueList = new ArrayList<String>();
		for (int value : values) {
			valueList.add(Integer.toString(value));
		}

		storeEvent(type, timestamp, valueList);
	}

	private void storeEvent(EventType type, long timestamp, ArrayList<String> values) {
		// Both maps are non-final and package-visible, so the event is dropped without error if
		// either has been set to null.
		if (offsetsByType == null || valuesByType == null) {
			return;
		}

		List<Long> offsets = offsetsByType.get(type.getCode());
		if (offsets == null) {
			offsets = new ArrayList<Long>();
		}
		offsets.add(getOffset(timestamp));
		// The put only matters the first time a type is seen, when the newly created list must be
		// stored.
		offsetsByType.put(type.code, offsets);

		List<List<String>> valueLists = valuesByType.get(type.code);
		if (valueLists == null) {
			valueLists = new ArrayList<List<String>>();
		}
		if (values == null) {
			// A null list is replaced by an empty one, so the value lists grow by exactly one
			// entry, matching the offset added above.
			valueLists.add(new ArrayList<String>());
		} else {
			valueLists.add(values);
		}
		valuesByType.put(type.code, valueLists);
	}

	private long getOffset(long timestamp) {
		// The absolute difference drops the sign: with referenceTime 1000, timestamps 1250 and 750
		// both give 250.
		return Math.abs(referenceTime - timestamp);
	}

	public void setEndTime(long time) {
		this.endTime = time;
	}

	public String serialize() {
		StringBuilder buffer = new StringBuilder(512);
		appendTo(buffer);
		return buffer.toString();
	}

	void appendTo(StringBuilder sb) {
		sb.append("v{")
				.append(1)
				.append("}")
				.append("dtS{")
				.append(DateUtil.formatTimestamp(startTime))
				.append("}")
				.append("dtE{")
				.append(DateUtil.formatTimestamp(endTime))
				.append("}");

		// Blocks follow enum declaration order, not recording order, and a type with no events
		// adds nothing.
		for (EventType eventType : EventType.values()) {
			appendEvent(sb, eventType, offsetsByType.get(eventType.getCode()),
					valuesByType.get(eventType.getCode()));
		}
	}

	void appendEvent(StringBuilder buffer, EventType type, List<Long> offsets,
					 List<List<String>> eventContents) {
		if (offsets == null || offsets.isEmpty()) {
			return;
		}
		buffer.append(type.tag)
				.append("{")
				.append(joinEntries(offsets, eventContents, "|"))
				.append("}");
	}

	static String joinEntries(List<Long> offsets, List<List<String>> values, String joinBy) {
		StringBuilder entries = new StringBuilder();
		// The loop runs over values.size() and reads offsets by the same index, so it depends on
		// both lists having equal length.
		if (values == null || values.isEmpty()) {
			return entries.toString();
		}
		int totalEntries = values.size();
		for (int i = 0; i < totalEntries; i++) {
			formatEntry(offsets.get(i), values.get(i), entries, joinBy);
		}
		return entries.toString();
	}

	private static String formatEntry(Long offset, List<String> value, StringBuilder buffer, String joinBy) {
		// For example, offset 120 with values ["3", "7"] becomes x{d{120}v{3|7}}, while an empty
		// value list drops the v block and gives x{d{120}}.
		buffer.append("x{")
				.append("d{").append(offset).append("}");
		if (value != null && !value.isEmpty()) {
			buffer.append("v{");
			appendJoined(buffer, value, joinBy);
			buffer.append("}");
		}
		buffer.append("}");
		return buffer.toString();
	}

	static void appendJoined(StringBuilder buffer, List<String> contents,
							 String delimiter) {
		if (contents == null || contents.isEmpty()) {
			return;
		}
		int contentCount = contents.size();
		// The delimiter goes only between items, so ["a", "b", "c"] gives a|b|c with nothing
		// trailing.
		for (int j = 0; j < contentCount; j++) {
			buffer.append(contents.get(j));
			if (j < contentCount - 1) {
				buffer.append(delimiter);
			}
		}
	}

	/**
	 * Each code keys both maps, and each tag names the type's block in the output. Two types
	 * sharing a code would share the same lists.
	 */
	public enum EventType {
		OnInit(0x00000000, "ini"),
		OnPrepared(0x00000001, "pre"),
		OnVideoStarted(0x00000002, "sta"),
		OnCompletion(0x00000003, "com"),
		OnInfo(0x00000004, "inf"),
		OnError(0x00000005, "err"),
		OnTimeOut(0x00000006, "tim"),
		OnVideoSizeChanged(0x00000007, "siz"),
		OnCanceled(0x00000008, "can");

		private final int code;
		private final String tag;

		EventType(int code, String tag) {
			this.code = code;
			this.tag = tag;
		}

		final int getCode() {
			return code;
		}
	}
}
