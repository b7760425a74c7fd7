/*
 * Loads per-day voice usage off the main thread. load starts a LoadTask on the shared AsyncTask
 * pool, which builds one DailyUsage bucket per day of the range. It then adds each stored CDR in
 * range, after optional rounding, to its day's incoming or outgoing TrafficTotals. The listener
 * gets onLoadStarted before the work and onLoaded with the bucket list after it. selectValue,
 * pickCounters and sumInRange then reduce the delivered buckets.
 */
package com.tm.traffic.history;

import android.os.AsyncTask;

import com.tm.common.AsyncTaskRequest;
import com.tm.common.DateUtil;
import com.tm.config.CdrData;
import com.tm.config.TMCoreMediator;
import com.tm.quota.VoiceLimit.VoiceDirection;
import com.tm.quota.UsageLimit.RoamingType;
import com.ixvoza.netperform.data.DataRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class VoiceHistoryLoader {
	/**
	 * onPreExecute and onPostExecute run on the UI thread, and collect runs on a worker thread
	 * through doInBackground.
	 */
	private static class LoadTask extends AsyncTask<Object, Object, List<DailyUsage>> {
		Listener listener;
		long startTime;
		long endTime;

		LoadTask(Listener listener, long startTime, long endTime, TimeRounder rounder) {
			this.listener = listener;
			this.startTime = startTime;
			this.endTime = endTime;
			this.rounder = rounder;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Listener registered = listener;

			if (registered != null) {
				registered.onLoadStarted();
			}
		}

		TimeRounder rounder;

		protected List<DailyUsage> collect(Object... arg) {
			List<DailyUsage> result = new ArrayList<DailyUsage>();

			// Buckets start at the start of startTime's day and step by 24 hours while below
			// endTime, so a range from 10:00 on day 1 to 10:00 on day 3 gives three buckets.
			long day = DateUtil.startOfDay(startTime);

			// one empty bucket per day of the range
			while (day < endTime) {
				DailyUsage item = new DailyUsage();

				item.start = DateUtil.startOfDay(day);
				result.add(item);
				day += 86400000L;
			}

			TMCoreMediator tmCoreMediator = TMCoreMediator.getInstance();

			if (tmCoreMediator != null) {
				CdrData[] values = tmCoreMediator.getCdrData();

				if ((values != null) && (values.length > 0)) {
					for (CdrData cdr : values) {
						// Both bounds are inclusive here, while bucket creation stops before
						// endTime. A CDR stamped exactly at a day start equal to endTime finds no
						// bucket and gets a new one appended.
						if (cdr.timestamp >= startTime && cdr.timestamp <= endTime) {
							cdr = roundValue(cdr, rounder);
							addRecord(result, cdr);
						}
					}
				}
			}

			return result;
		}

		private CdrData roundValue(CdrData cdr, TimeRounder rounder) {
			// Only values with direction 0 and type 1, 6 or 9 are rounded up, and only when a
			// rounder was given. With minimum 60 and step 60, 30 becomes 60 and 61 becomes 120.
			// The CDR itself is changed through setValue.
			if (cdr.getDirection() == 0 && rounder != null) {
				int type = cdr.getType();

				if (type == 1 || type == 9 || type == 6) {
					cdr.setValue((int) rounder.roundUp(cdr.getValue()));
				}
			}

			return cdr;
		}

		private void addRecord(List<DailyUsage> result, CdrData cdr) {
			if (!result.isEmpty()) {
				DailyUsage item = findBucket(result, cdr.timestamp);

				if (item != null) {
					accumulate(cdr, item);
				} else
					createBucket(result, cdr);
			} else
				createBucket(result, cdr);
		}

		private DailyUsage findBucket(List<DailyUsage> result, long timestamp) {
			long dayStart = DateUtil.startOfDay(timestamp);

			for (DailyUsage item : result) {
				if (item.start == dayStart) {
					return item;
				}
			}

			return null;
		}

		private void createBucket(List<DailyUsage> result, CdrData cdr) {
			DailyUsage item = new DailyUsage();

			item.start = DateUtil.startOfDay(cdr.timestamp);
			accumulate(cdr, item);

			result.add(item);
		}

		private void accumulate(CdrData cdr, DailyUsage item) {
			// Direction 1 goes to incoming and every other direction to outgoing. Types 0, 5, 8
			// and 11 feed all and, except 0, the matching per-place usage field. Types 1, 6, 9 and
			// 12 feed total and, except 1, home, work or roaming. Other types are ignored; a type
			// 6 value of 120 adds 120 to both home and total.
			TrafficTotals tt = cdr.direction == 1 ? item.incoming : item.outgoing;

			switch (cdr.type) {
			case 0:
				tt.all += (long) cdr.getValue();
				break;

			case 1:
				tt.total += (long) cdr.getValue();
				break;

			case 5:
				tt.homeUsage += (long) cdr.getValue();
				tt.all += (long) cdr.getValue();
				break;

			case 6:
				tt.home += (long) cdr.getValue();
				tt.total += (long) cdr.getValue();
				break;

			case 8:
				tt.workUsage += (long) cdr.getValue();
				tt.all += (long) cdr.getValue();
				break;

			case 9:
				tt.work += (long) cdr.getValue();
				tt.total += (long) cdr.getValue();
				break;

			case 11:
				tt.roamingUsage += (long) cdr.getValue();
				tt.all += (long) cdr.getValue();
				break;

			case 12:
				tt.roaming += (long) cdr.getValue();
				tt.total += (long) cdr.getValue();
				break;
			}
		}

		@Override
		protected List<DailyUsage> doInBackground(Object[] params) {
			return collect(params);
		}

		protected void deliver(List<DailyUsage> result) {
			super.onPostExecute(result);

			Listener registered = listener;

			if (registered != null) {
				registered.onLoaded(result);
			}
		}

		@Override
		protected void onPostExecute(List<DailyUsage> result) {
			deliver(result);
		}
	}

	public static class DailyUsage {
		TrafficTotals incoming = new TrafficTotals();
		TrafficTotals outgoing = new TrafficTotals();

		public TrafficTotals getIncoming() {
			return incoming;
		}

		public TrafficTotals getOutgoing() {
			return outgoing;
		}

		long start = 0L;
		long end = 0L;
		/**
		 * count starts at 1 and each merge adds 1. end becomes the start of the last item merged,
		 * so items must be merged in day order for start and end to span the range.
		 */
		long count = 1L;

		public long getStart() {
			return start;
		}

		public void merge(DailyUsage o) {
			if (start == 0L)
				start = o.start;

			incoming.add(o.incoming);
			outgoing.add(o.outgoing);

			end = o.start;
			count++;
		}
	}

	public interface Listener {
		void onLoaded(List<DailyUsage> result);

		void onLoadStarted();
	}

	/**
	 * @param listener
	 * @param startTime
	 * @param endTime
	 * @param rounder
	 * @return activity
	 */
	public synchronized DataRequest load(Listener listener, long startTime, long endTime,
			TimeRounder rounder) {
		// Each call builds a fresh task, and the returned request wraps it. If the pool rejects
		// the task, it never runs and the listener is never called.
		LoadTask task = new LoadTask(listener, startTime, endTime, rounder);
		runTask(task);

		return new AsyncTaskRequest(task);
	}

	private void runTask(AsyncTask<?, ?, ?> task) {
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (RejectedExecutionException ex) {
			// the task is simply not run
		}
	}

	/**
	 * Selects the counter for the given roaming type.
	 *
	 * @param counters
	 * @param roamingType
	 *
	 * @return the counter for the roaming type
	 */
	public long selectValue(TrafficTotals counters, RoamingType roamingType) {
		// NON_ROAMING is total minus roaming, so total 300 and roaming 120 give 180.
		long value = counters.getTotal();

		switch (roamingType) {
		case HOME:
			value = counters.getHome();
			break;

		case ROAMING:
			value = counters.getRoaming();
			break;

		case NON_ROAMING:
			value = counters.getNonRoaming();
			break;

		case TOTAL:
			value = counters.getTotal();
			break;

		case WORK:
			value = counters.getWork();
			break;
		}

		return value;
	}

	/**
	 * Any direction other than MT or MO sums incoming and outgoing into a new object, so the
	 * item's own totals stay as they are.
	 */
	public TrafficTotals pickCounters(DailyUsage item,
			VoiceDirection direction) {
		TrafficTotals incoming = item.getIncoming();
		TrafficTotals outgoing = item.getOutgoing();

		// MT and MO return the item's own TrafficTotals, so changing the result changes the item.
		if (direction == VoiceDirection.MT)
			return incoming;
		else if (direction == VoiceDirection.MO)
			return outgoing;

		TrafficTotals both = new TrafficTotals();
		both.add(incoming);
		both.add(outgoing);

		return both;
	}

	public DailyUsage sumInRange(List<DailyUsage> result, long start, long end) {
		DailyUsage aggregate = new DailyUsage();

		if (result != null) {
			for (DailyUsage item : result) {
				// Both bounds apply inclusively to each bucket's start; a null list or no match
				// yields an empty aggregate with start 0.
				if (item.start >= start && item.start <= end) {
					aggregate.merge(item);
				}
			}
		}

		return aggregate;
	}
}
