package com.tm.location;

import com.tm.common.DateUtil;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MobilityDetector {
	private final String logTag = "RO.Mob.Detector";

	private String storeKey;

	public MobilityDetector(String storeKey) {
		this.storeKey = storeKey;
	}

	/**
	 * Takes a time-ordered map from timestamp to cell ID and sends one "mobC{...}" payload listing
	 * each interval that is kept, as lower bound, upper bound and mobility probability in percent.
	 * Any exception is reported and nothing is sent.
	 */
	public void detect(TreeMap<Long, Integer> cellIds) {
		if (cellIds == null)
			return;

		try {

			// 1. STEP: building intervals
			TreeMap<Long, Long> rawIntervals = this
					.buildIntervals(cellIds, 30 * 60 * 1000, 5);

			// 2. STEP: merging overlapping intervals
			TreeMap<Integer, CellInterval> cellIntervals = this
					.mergeIntervals(rawIntervals);

			// 3. STEP: filling cell intervals with useful data
			this.fillIntervalMaps(cellIntervals, cellIds);

			// 4. STEP: FOT-Test
			this.applyFotTest(cellIntervals);

			// 5. STEP: FOD-Test
			this.applyFodTest(cellIntervals);

			// 6. STEP: prepare mobility metrics data and send the trace

			StringBuilder traceValueBuilder = new StringBuilder();
			for (Integer key : cellIntervals.keySet()) {
				// A probability of 0.734 is sent as 73.
				long p = Math.round(cellIntervals.get(key)
						.getMobilityProbability() * 100);

				traceValueBuilder.append(DateUtil.formatTimestamp(cellIntervals.get(key)
						.getLowerBound()));
				traceValueBuilder.append(",");
				traceValueBuilder.append(DateUtil.formatTimestamp(cellIntervals.get(key)
						.getUpperBound()));
				traceValueBuilder.append(",");
				traceValueBuilder.append(String.valueOf(p));
				traceValueBuilder.append("|");
			}

			// If every interval was removed, no payload is sent.
			if (traceValueBuilder.length() > 0) {
				String finalTraceValue = "mobC{" + traceValueBuilder.toString()
						+ "}";
				if (finalTraceValue != null)
					TMCoreMediator.getInstance().sendPayload(this.storeKey, finalTraceValue);
			}

		} catch (Exception e) {
			TMCoreMediator.reportException(e);

			Logger.logInfo(this.logTag, "EXCEPTION occurs.");
		}
	}

	/** STEP ONE: building intervals **/

	// Algorithm parameters:
	// (1) T: maximum period (maximum length of an interval)
	// (2) U: minimum number of unique cell IDs within an interval
	//
	// Algorithm walkthrough:
	// - initalize an empty collection W (working set)
	// - initalize an empty collection I (interval collection) (set of intervals)
	// - while there are timestamps left
	// - fetch next <timestamp,cellId> tuple
	// - add the tuple to W (W += tuple)
	// - maintain W by removing all tuple older then T (oldest first)
	// - if there are U unique IDs in W, remove the oldest tuples until W
	// contains fewer than U unique cell IDs and add the interval from the
	// last removed timestamp to the newest timestamp in W to I
	// - return I (set of intervals)
	private TreeMap<Long, Long> buildIntervals(TreeMap<Long, Integer> cellIds,
			int t, int u) {

		TreeMap<Long, Long> intervals = new TreeMap<Long, Long>();
		TreeMap<Long, Integer> W = new TreeMap<Long, Integer>();
		HashSet<Integer> hS = new HashSet<Integer>(u);

		for (Long ts : cellIds.keySet()) {
			Logger.logInfo(this.logTag,
					"TimeStamp to add: " + DateUtil.formatDateTime(ts)
							+ " Cell ID: " + cellIds.get(ts));

			// add the new timestamp to the working set
			W.put(ts, cellIds.get(ts));

			// add the cell id of the new timestamp to hashset
			hS.add(cellIds.get(ts));

			// is threshold in time exceeded?
			boolean isMaxTReached = false;
			// The window only shrinks from the oldest side when the newest timestamp is more than
			// t past the first one.
			if (ts - W.firstKey() > t) {
				isMaxTReached = true;
			}

			// remove oldest timestamps;
			while (ts - W.firstKey() > t) {
				Long firstKey = W.firstKey();
				Logger.logInfo(this.logTag,
						"TimeStamp to remove: "
								+ DateUtil.formatDateTime(firstKey));
				W.remove(firstKey);
			}

			// The cell set is rebuilt only after old entries were dropped; otherwise the
			// incremental set is still exact.
			if (isMaxTReached) {
				
				// re-build hashset after removal of oldest timestamps
				hS = this.uniqueCells(W);

				Logger.logInfo(this.logTag,
						"The max. duration was reached!");
			}

			if (hS.size() >= u) {

				Logger.logInfo(this.logTag,
						".");
				Logger.logInfo(this.logTag,
						"There are "
								+ u
								+ " unique cells in the hashset!");

				// so u unique cells are seen

				// remove oldest timestamps + cell ids
				Long firstKey;
				// After this loop firstKey holds the last removed timestamp, which is the
				// interval's lower bound; the newest remaining timestamp is its upper bound.
				do {
					firstKey = W.firstKey();
					W.remove(firstKey);

					// re-build hashset after removal
					hS = this.uniqueCells(W);

				} while (hS.size() >= u);

				intervals.put(firstKey, W.lastKey());

				Logger.logInfo(this.logTag,
						"==========");
				Logger.logInfo(
						this.logTag,
						"Result after iterative algorithm interval: [ "
								+ DateUtil.formatDateTime(firstKey)
								+ " , "
								+ DateUtil
										.formatDateTime(W
												.lastKey()) + " ]");
				Logger.logInfo(this.logTag,
						"==========");
			}
		}

		return intervals;
	}

	private HashSet<Integer> uniqueCells(TreeMap<Long, Integer> cellMap) {
		HashSet<Integer> hS = new HashSet<Integer>();
		for (Long ts : cellMap.keySet()) {
			hS.add(cellMap.get(ts));
		}
		return hS;
	}

	/** STEP TWO: merging overlapping intervals **/

	// ALGORITHM:
	// - represent each interval with two variables (lowerBound: a, upperBound:
	// b)
	// - iteratively take the lowerBound and upperBound (==timestamps) out
	// from the TreeMap and check if an an already existing interval overlap in
	// the way that:
	// - lowerBound is in the last interval
	// - upperBound is in the last interval
	// - the last interval is contained in the new interval
	// - the new interval is contained in the last interval
	// - an overlap has been detected: merge these two intervals
	///////////////////////////////////////////////////
	// - no overlap has been detected:
	// create a new interval
	private TreeMap<Integer, CellInterval> mergeIntervals(
			TreeMap<Long, Long> rawIntervals) {

		TreeMap<Integer, CellInterval> mergedIntervals = new TreeMap<Integer, CellInterval>();

		// Raw intervals come in ascending lower bound order, and each one joins the first merged
		// interval it overlaps.
		for (Long a : rawIntervals.keySet()) {
			Long b = rawIntervals.get(a);

			int overlapIndex = -1;
			CellInterval currentInterval = null;
			// Containment tests use strict comparisons, so bounds that are exactly equal fall
			// through to the last test.
			for (Integer i : mergedIntervals.keySet()) {
				currentInterval = mergedIntervals.get(i);

				if ((a < currentInterval.getLowerBound())
						&& (currentInterval.getUpperBound() < b)) {// last
																	// interval
																	// that
																	// contained
																	// in the new
																	// interval
					overlapIndex = i;
					currentInterval.setLowerBound(a);
					currentInterval.setUpperBound(b);
					break;
				}
				if ((currentInterval.getLowerBound() < a)
						&& (a <= currentInterval.getUpperBound())
						&& (currentInterval.getUpperBound() < b)) {// lowerBound
																	// is in the
																	// interval
					overlapIndex = i;
					currentInterval.setUpperBound(b);
					break;
				}
				if ((a < currentInterval.getLowerBound())
						&& (currentInterval.getLowerBound() <= b)
						&& (b < currentInterval.getUpperBound())) {// upperBound
																	// is in the
																	// interval
					overlapIndex = i;
					currentInterval.setLowerBound(a);
					break;
				}
				if ((currentInterval.getLowerBound() <= a)
						&& (b <= currentInterval.getUpperBound())) {// the new
																	// interval
																	// is
																	// already
																	// contained
																	// in the
																	// interval
					overlapIndex = i;
					break;
				}
			}

			if (overlapIndex >= 0) {
				if (currentInterval != null) {// merge interval
					currentInterval.setMergedCount(currentInterval
							.getMergedCount() + 1);
					mergedIntervals.put(overlapIndex, currentInterval);

					Logger.logInfo(
							this.logTag,
							"Merged Interval: ["
									+ DateUtil.formatDateTime(currentInterval
											.getLowerBound())
									+ " , "
									+ DateUtil.formatDateTime(currentInterval
											.getUpperBound()) + " ]");
				}
			} else if (overlapIndex == -1) {// add a new interval
				// New keys equal the current size, so indexes stay 0, 1, 2 while nothing is
				// removed.
				mergedIntervals.put(mergedIntervals.size(), new CellInterval(a,
						b, 1));

				Logger.logInfo(
						this.logTag,
						"Add new Interval: [" + DateUtil.formatDateTime(a)
								+ " , " + DateUtil.formatDateTime(b) + " ]");
			}
		}

		// DEBUG
		for (Integer key : mergedIntervals.keySet()) {
			Logger.logInfo(this.logTag,
					"==========");
			Logger.logInfo(
					this.logTag,
					"Result after merging algorithm interval "
							+ key
							+ ": [ "
							+ DateUtil.formatDateTime(mergedIntervals.get(key)
									.getLowerBound())
							+ " , "
							+ DateUtil.formatDateTime(mergedIntervals
									.get(key).getUpperBound()) + " ]");
			Logger.logInfo(this.logTag,
					"==========");
		}

		return mergedIntervals;
	}

	/** STEP THREE: filling cell intervals with useful data **/
	private void fillIntervalMaps(
			TreeMap<Integer, CellInterval> mergedIntervals,
			TreeMap<Long, Integer> cellIds) {
		// the sub map excludes the upper bound, so its cell ID is passed
		// separately
		for (Integer index : mergedIntervals.keySet()) {
			CellInterval actualInterval = mergedIntervals.get(index);
			Long lastUpperBound = actualInterval.getUpperBound();
			// The sub map excludes its upper key, so the upper bound's cell ID is added by itself;
			// it is null if that timestamp is missing from the map.
			actualInterval.fillTimeline(
					cellIds.subMap(actualInterval.getLowerBound(),
							lastUpperBound),
					cellIds.get(lastUpperBound));

			// DEBUG timeline and additional data
			Logger.logInfo(this.logTag,
					"MAP:");
			for (Long ts : actualInterval.getTimeline().keySet()) {
				Logger.logInfo(this.logTag,
						"Timestamp: " + DateUtil.formatDateTime(ts) + " Cell ID: "
								+ actualInterval.getTimeline().get(ts));
			}
			mergedIntervals.put(index, actualInterval);

			Logger.logInfo(this.logTag,
					".");
			Logger.logInfo(
					this.logTag,
					"Index: "
							+ index
							+ " LowerBound: "
							+ DateUtil.formatDateTime(mergedIntervals
									.get(index).getLowerBound())
							+ " UpperBound: "
							+ DateUtil.formatDateTime(mergedIntervals
									.get(index).getUpperBound())
							+ " NumberOfUniqueCellIDs: "
							+ mergedIntervals.get(index).getUniqueCellCount()
							+ " NumberOfMergedIntervals: "
							+ mergedIntervals.get(index).getMergedCount());
			Logger.logInfo(this.logTag,
					"FirstSeenCells:");
			for (Integer cellId : mergedIntervals.get(index)
					.getFirstSeenCells().keySet()) {
				Logger.logInfo(
						this.logTag,
						"Cell ID: "
								+ cellId
								+ " Timestamp: "
								+ DateUtil
										.formatDateTime(mergedIntervals
												.get(index).getFirstSeenCells()
												.get(cellId)));
			}

			Logger.logInfo(this.logTag,
					"LastSeenCells:");
			for (Integer cellId : mergedIntervals.get(index)
					.getLastSeenCells().keySet()) {
				Logger.logInfo(
						this.logTag,
						"Cell ID: "
								+ cellId
								+ " Timestamp: "
								+ DateUtil.formatDateTime(mergedIntervals
										.get(index).getLastSeenCells()
										.get(cellId)));
			}
		}
	}

	/** STEP FOUR: FOT-Test **/
	private void applyFotTest(TreeMap<Integer, CellInterval> mergedIntervals) {
		if (mergedIntervals == null)
			return;

		List<Integer> selector = new ArrayList<Integer>();

		Logger.logInfo(this.logTag,
				"===================");
		Logger.logInfo(this.logTag, "FOT-Test:");
		for (Integer index : mergedIntervals.keySet()) {
			int nMerged = mergedIntervals.get(index).getMergedCount();
			// The required distinct cell count grows with the number of merged intervals: 1 gives
			// round(5.43)=5, 2 gives 6, and 9 gives 10.
			long f = Math.round(6D + ((4D / 7D) * ((double) nMerged - 2D)));

			int nUnique = mergedIntervals.get(index).getUniqueCellCount();
			Logger.logInfo(this.logTag, ".");
			Logger.logInfo(this.logTag, "Number of merged intervals: "
					+ nMerged + " Number of unique Cell IDs: " + nUnique
					+ " Threshold: " + f);

			if (nUnique < f) {
				Logger.logInfo(this.logTag,
						"Remove this interval.");
				selector.add(index);
			}
		}

		// Removal is done after the loop so the key set is not changed while it is iterated.
		for (Integer index : selector) {
			if (mergedIntervals.containsKey(index)) {
				mergedIntervals.remove(index);
			}
		}

		Logger.logInfo(this.logTag,
				"===================");
		Logger.logInfo(this.logTag,
				"Results after the FOT-Test:");
		for (Integer index : mergedIntervals.keySet()) {
			Logger.logInfo(this.logTag, ".");
			Logger.logInfo(
					this.logTag,
					"Index: "
							+ index
							+ " LowerBound: "
							+ DateUtil.formatDateTime(mergedIntervals
									.get(index).getLowerBound())
							+ " UpperBound: "
							+ DateUtil.formatDateTime(mergedIntervals
									.get(index).getUpperBound())
							+ " NumberOfUniqueCellIDs: "
							+ mergedIntervals.get(index).getUniqueCellCount()
							+ " NumberOfMergedIntervals: "
							+ mergedIntervals.get(index).getMergedCount());
		}
	}

	/** STEP FIVE: FOD-Test **/
	private void applyFodTest(TreeMap<Integer, CellInterval> mergedIntervals) {
		if (mergedIntervals == null)
			return;

		Logger.logInfo(this.logTag,
				"===================");
		Logger.logInfo(this.logTag, "FOD-Test:");
		for (Integer index : mergedIntervals.keySet()) {
			// computes and caches the mobility probability
			mergedIntervals.get(index).getMobilityProbability();
		}

		Logger.logInfo(this.logTag,
				"===================");
		Logger.logInfo(this.logTag,
				"Results after the FOD-Test:");
		for (Integer index : mergedIntervals.keySet()) {
			Logger.logInfo(this.logTag, ".");
			Logger.logInfo(
					this.logTag,
					"Index: "
							+ index
							+ " LowerBound: "
							+ DateUtil.formatDateTime(mergedIntervals
									.get(index).getLowerBound())
							+ " UpperBound: "
							+ DateUtil.formatDateTime(mergedIntervals
									.get(index).getUpperBound())
							+ " Mobility probability: "
							+ mergedIntervals.get(index)
									.getMobilityProbability());
		}
	}

	private class CellInterval {
		private long lowerBound;
		private long upperBound;
		private TreeMap<Long, Integer> timeline = null;
		private int mergedCount;
		private Integer uniqueCellCount = null;
		private HashMap<Integer, Long> firstSeenCells = null;
		private HashMap<Integer, Long> lastSeenCells = null;
		private Double firstMedian = null;
		private Double lastMedian = null;
		private ArrayList<Long> firstDurations = null;
		private ArrayList<Long> lastDurations = null;
		private Double mobilityProbability = null;

		public CellInterval(long lowerBound, long upperBound, int mergedCount) {
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			this.mergedCount = mergedCount;
		}

		public long getLowerBound() {
			return this.lowerBound;
		}

		public void setLowerBound(long value) {
			this.lowerBound = value;
		}

		public long getUpperBound() {
			return this.upperBound;
		}

		public void setUpperBound(long value) {
			this.upperBound = value;
		}

		public long getSpan() {
			return this.upperBound - this.lowerBound;
		}

		public int getMergedCount() {
			return this.mergedCount;
		}

		public void setMergedCount(int value) {
			this.mergedCount = value;
		}

		public TreeMap<Long, Integer> getTimeline() {
			return this.timeline;
		}

		public boolean fillTimeline(SortedMap<Long, Integer> boundMap,
				Integer lastCellId) {
			if (boundMap == null)
				return false;

			// The timeline is filled once; later calls leave it and return false.
			if (this.timeline == null) {
				this.timeline = new TreeMap<Long, Integer>();
				for (Long ts : boundMap.keySet()) {
					this.timeline.put(ts, boundMap.get(ts));
				}
				this.timeline.put(this.upperBound, lastCellId);

				return true;
			} else {
				return false;
			}
		}

		public HashMap<Integer, Long> getFirstSeenCells() {
			if ((this.firstSeenCells == null) && (this.timeline != null)) {
				this.firstSeenCells = new HashMap<Integer, Long>();
				for (Long ts : this.timeline.keySet()) {
					if (!this.firstSeenCells.containsKey(this.timeline.get(ts)))
						this.firstSeenCells.put(this.timeline.get(ts), ts);
				}
			}

			return this.firstSeenCells;
		}

		public HashMap<Integer, Long> getLastSeenCells() {
			if ((this.lastSeenCells == null) && (this.timeline != null)) {
				this.lastSeenCells = new HashMap<Integer, Long>();
				for (Long ts : this.timeline.keySet()) {
					// Later timestamps overwrite earlier ones, so each cell keeps its last time
					// seen.
					this.lastSeenCells.put(this.timeline.get(ts), ts);
				}
			}

			return this.lastSeenCells;
		}

		public Integer getUniqueCellCount() {
			if ((this.uniqueCellCount == null)
					&& (getLastSeenCells() != null)) {
				this.uniqueCellCount = this.lastSeenCells.size();
			}

			return this.uniqueCellCount;
		}

		/**
		 * Durations are measured back from the latest seen time, so the latest cell has duration
		 * 0. For seen times 10, 40 and 100 the durations are 90, 60 and 0, and the median is 60.
		 * An empty map makes Collections.max throw.
		 */
		public Double medianDuration(HashMap<Integer, Long> cellTimestamps,
				int actionType) /* actionTypes: 1=First, 2=Last */{
			if (cellTimestamps == null)
				return null;

			// create list and add all "seen" timestamps to list
			List<Long> timeStampList = new ArrayList<Long>(
					cellTimestamps.size());
			Logger.logInfo(logTag, ".");
			Logger.logInfo(
					logTag,
					"Put the timestamps to the list:");
			for (Integer cellId : cellTimestamps.keySet()) {
				Long seenTimeStamp = cellTimestamps.get(cellId);
				timeStampList.add(seenTimeStamp);

				Logger.logInfo(logTag, "Cell ID: "
						+ cellId + " SeenTimestamp: " + seenTimeStamp);
			}

			// fetch the maximum
			Long maxTS = Collections.max(timeStampList);
			Logger.logInfo(logTag, "MAX: "
					+ maxTS);

			// replace the seen timestamps with their duration and save it
			// accordingly to the actionType
			Logger.logInfo(logTag, ".");
			Logger.logInfo(logTag,
					"Calculate SeenDuration:");
			ArrayList<Long> durationList = new ArrayList<Long>(
					cellTimestamps.size());
			for (Long seenTimestamp : timeStampList) {
				durationList.add((maxTS - seenTimestamp));

				Logger.logInfo(logTag, "SeenTimestamp: "
						+ seenTimestamp + " SeenDuration: "
						+ (maxTS - seenTimestamp));
			}

			// Each list is stored for durationBalance before it is sorted in place; the sum does
			// not depend on order.
			if (actionType == 1)
				this.firstDurations = durationList;

			if (actionType == 2)
				this.lastDurations = durationList;

			// sort
			Collections.sort(durationList);

			Logger.logInfo(logTag, ".");
			Logger.logInfo(logTag,
					"After Sort:");
			for (Long sd : durationList) {
				Logger.logInfo(logTag, "SeenDuration: "
						+ sd);
			}

			// calcute median
			Logger.logInfo(logTag, ".");
			Logger.logInfo(logTag,
					"Calculate the median:");
			int sizeOfList = durationList.size();
			int middleIndex = sizeOfList / 2;
			Double median;

			Logger.logInfo(logTag, "Middle index: "
					+ middleIndex);

			if (sizeOfList % 2 == 1) {
				median = (double) durationList.get(middleIndex);
				Logger.logInfo(logTag, "MEDIAN: "
						+ median);
				return median;
			} else {
				median = (durationList.get(middleIndex - 1) + durationList
						.get(middleIndex)) / 2D;
				Logger.logInfo(logTag, "MEDIAN: "
						+ median);
				return median;
			}

		}

		public double getMobilityProbability() {
			// The result is computed once and cached; later changes to the bounds do not update
			// it.
			if (this.mobilityProbability == null) {
				// Calculate Median
				if ((this.firstMedian == null) || (this.firstDurations == null))
					this.firstMedian = this
							.medianDuration(getFirstSeenCells(), 1);

				if ((this.lastMedian == null) || (this.lastDurations == null))
					this.lastMedian = this.medianDuration(getLastSeenCells(), 2);

				// Calculate p1
				double p1 = this.timeScore(this.firstMedian);

				// Calculate p2
				double p2 = this.timeScore(this.lastMedian);

				// Calculate p3
				double p3 = durationBalance();

				// Final p
				this.mobilityProbability = (p1 + p2 + p3) / 3D;

				Logger.logInfo(logTag, "p1 = " + p1 + " p2 = "
						+ p2 + " p3 = " + p3 + " p = "
						+ this.mobilityProbability);
			}

			return this.mobilityProbability;
		}

		/**
		 * Trapezoid score over the span. For a span of 1000, the thresholds are 100, 250, 750 and
		 * 900. A median of 175 gives 0.5, a median in (250, 750] gives 1, a median of 825 gives
		 * 0.5, and medians outside (100, 900) give 0. Exactly 750 matches both middle tests and
		 * still gives 1.
		 */
		private double timeScore(double median) {
			double result = 0D;

			// Get thresholds
			// NOTE: this span has to be the actual duration of the interval
			double t1 = (10D / 100D) * getSpan();
			double t2 = (25D / 100D) * getSpan();
			double t3 = (75D / 100D) * getSpan();
			double t4 = (90D / 100D) * getSpan();

			if ((t1 < median) && (median <= t2)) {
				result = 0 + ((1 / (t2 - t1)) * (median - t1));
			}

			if ((t2 < median) && (median <= t3)) {
				result = 1D;
			}

			if ((t3 <= median) && (median < t4)) {
				result = 1 + ((-1 / (t4 - t3)) * (median - t3));
			}

			Logger.logInfo(
					logTag,
					"T1 = " + t1 + " T2 = " + t2 + " T3 = " + t3 + " T4 = "
							+ t4 + " Median = " + median + " Result = " + result);
			return result;
		}

		private double durationBalance() {
			long sumFirstDuration = 0;
			if (this.firstDurations != null) {
				for (Long fd : this.firstDurations) {
					sumFirstDuration += fd;
				}
			}

			long sumLastDuration = 0;
			if (this.lastDurations != null) {
				for (Long ld : this.lastDurations) {
					sumLastDuration += ld;
				}
			}

			double halfFirst = sumFirstDuration / 2D;

			double result = 0D;

			// Yields 1 when both sums match and falls below zero once they differ by more than
			// half the first sum; a zero first sum gives 0.
			if (halfFirst > 0) {
				result = 1D - ((Math.abs(sumFirstDuration - sumLastDuration)) / halfFirst);
			}

			Logger.logInfo(logTag, "Sum First: "
					+ sumFirstDuration + " Sum Last: "
					+ sumLastDuration + " Result: " + result);
			return result;
		}
	}
}
