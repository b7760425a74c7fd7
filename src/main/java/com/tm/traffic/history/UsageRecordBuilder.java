/*
 * Turns call sessions into CdrData records in one of two ways chosen by SDK level: per session,
 * with each usable call log entry mapped to count, duration or reject records, or by summing
 * in-range sessions into per-day sets of counters. Both paths label each record by place and by a
 * second constructor argument of 1 or 0. Both end in filterValid, so only records with a positive
 * value and a positive timestamp are returned.
 */
package com.tm.traffic.history;

import com.tm.common.DateUtil;
import com.tm.config.CdrData;
import com.tm.calllog.CallLogEntry;
import com.tm.calllog.CallSession;
import com.tm.device.ServiceRegistry;
import com.tm.location.LocTrafficMediator.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class UsageRecordBuilder
{
  /**
   * @param sessions
   * @param startTs
   * @param endTs
   * @return builds records
   */
  CdrData[] buildRecords(CallSession[] sessions, long startTs, long endTs)
  {
    // On SDK 16 and above the range bounds are ignored and each session is converted on its own;
    // below that, only sessions starting strictly between startTs and endTs are summed per day.
    if (ServiceRegistry.getSdkVersion() >= 16)
    {
      return buildFromSessions(sessions);
    }

    return buildFromRange(sessions, startTs, endTs);
  }

  /**
   * Uses each non-null session's last call log entry, or the session's own start time, duration
   * and call stage when it has none, and then the inner entries of its timeline. Records from all
   * sessions are concatenated in input order, so one session can contribute several groups of
   * records.
   */
  CdrData[] buildFromSessions(CallSession[] sessions)
  {
    ArrayList<CdrData> records = new ArrayList<CdrData>();

    for (CallSession session : sessions)
    {
      if (session == null)
        continue;

      Place place = session.getState();

      long startTime = 0;
      int duration = 0;
      CallLogEntry last = session.getLastRecord();
      int type = 0;

      if (last == null)
      {
        startTime = session.getCallStartTime();
        duration = session.getDurationSeconds();
        type = session.getCallStage();
      }
      else
      {
        startTime = last.getTimeStamp();
        duration = last.getDuration();
        type = last.getType();

        // Entry types above 7 are replaced by the session's call stage, so a type of 9 becomes
        // whatever getCallStage returns.
        if (type > 7)
        {
          type = session.getCallStage();
        }
      }

      // A zero duration or a missing start time yields no records for this part, but the timeline
      // below is still processed.
      if (duration > 0 && startTime > 0)
      {
        List<CdrData> segment = recordsForSession(startTime, duration, type, place);
        records.addAll(segment);
      }

      TreeMap<Long, CallLogEntry> timeline = session.getTimeline();

      // At least three entries are needed so that one remains after both ends are removed; with
      // five entries, the three middle ones are converted. The polls change the map that
      // getTimeline returned.
      if (timeline != null && !timeline.isEmpty() && timeline.size() > 2)
      {
        // only the entries between the first and the last one are used
        timeline.pollFirstEntry();
        timeline.pollLastEntry();

        for (Map.Entry<Long, CallLogEntry> entry : timeline.entrySet())
        {
          CallLogEntry e = entry.getValue();

          // Inner entries are skipped one by one when null or lacking a positive duration or
          // timestamp. Their type is used as is, without the call-stage fallback applied to the
          // last entry.
          if (e == null || e.getDuration() <= 0 || e.getTimeStamp() <= 0)
            continue;

          List<CdrData> segment = recordsForSession(e.getTimeStamp(),
              e.getDuration(), e.getType(), session.getState());
          records.addAll(segment);
        }
      }
    }

    CdrData[] cdrData = new CdrData[records.size()];
    records.toArray(cdrData);

    return cdrData;
  }

  /**
   * Maps one call to at most two records. Types 1 and 2 each give a count record with value 1 and
   * a duration record holding the duration, with second argument 1 for type 1 and 0 for type 2.
   * Type 3 gives one reject record with value 1. The place picks the first-argument codes: 0/1/2
   * for SPENT_OUT, 5/6/7 for HOME, 8/9/10 for WORK, 11/12/13 for ROAMING. Any other place or type
   * gives an empty list.
   */
  List<CdrData> recordsForSession(long start, int duration, int type, Place place)
  {
    CdrData recordCount = null;
    CdrData recordValue = null;
    CdrData recordReject = null;
    ArrayList<CdrData> records = new ArrayList<CdrData>();

    // An exception here is swallowed, so the caller gets whatever records were added before it,
    // possibly none.
    try
    {
      // every place has its own count, duration and reject record types
      if (place == Place.SPENT_OUT)
      {
        if (type == 1)
        {
          recordCount = new CdrData(0, 1);
          recordCount.value++;
          recordValue = new CdrData(1, 1);
          recordValue.value = duration;
        }
        else if (type == 2)
        {
          recordCount = new CdrData(0, 0);
          recordCount.value++;
          recordValue = new CdrData(1, 0);
          recordValue.value = duration;
        }
        else if (type == 3)
        {
          recordReject = new CdrData(2, 1);
          recordReject.value++;
        }
      }
      else if (place == Place.HOME)
      {
        // For example, type 1 at HOME with duration 45 and start T gives (5, 1) with value 1 and
        // (6, 1) with value 45, both stamped T.
        if (type == 1)
        {
          recordCount = new CdrData(5, 1);
          recordCount.value++;
          recordValue = new CdrData(6, 1);
          recordValue.value = duration;
        }
        else if (type == 2)
        {
          recordCount = new CdrData(5, 0);
          recordCount.value++;
          recordValue = new CdrData(6, 0);
          recordValue.value = duration;
        }
        else if (type == 3)
        {
          recordReject = new CdrData(7, 1);
          recordReject.value++;
        }
      }
      else if (place == Place.WORK)
      {
        if (type == 1)
        {
          recordCount = new CdrData(8, 1);
          recordCount.value++;
          recordValue = new CdrData(9, 1);
          recordValue.value = duration;
        }
        else if (type == 2)
        {
          recordCount = new CdrData(8, 0);
          recordCount.value++;
          recordValue = new CdrData(9, 0);
          recordValue.value = duration;
        }
        else if (type == 3)
        {
          recordReject = new CdrData(10, 1);
          recordReject.value++;
        }
      }
      else if (place == Place.ROAMING)
      {
        if (type == 1)
        {
          recordCount = new CdrData(11, 1);
          recordCount.value++;
          recordValue = new CdrData(12, 1);
          recordValue.value = duration;
        }
        else if (type == 2)
        {
          recordCount = new CdrData(11, 0);
          recordCount.value++;
          recordValue = new CdrData(12, 0);
          recordValue.value = duration;
        }
        else if (type == 3)
        {
          recordReject = new CdrData(13, 1);
          recordReject.value++;
        }
      }

      // All records built for one call share the call's start time as timestamp and are added in
      // the order count, duration, reject.
      if (recordCount != null)
      {
        recordCount.setTimestamp(start);
        records.add(recordCount);
      }

      if (recordValue != null)
      {
        recordValue.setTimestamp(start);
        records.add(recordValue);
      }

      if (recordReject != null)
      {
        recordReject.setTimestamp(start);
        records.add(recordReject);
      }
    }
    catch (Exception e)
    {
    }

    // A record whose timestamp is not positive is dropped here, so a non-positive start gives an
    // empty result even for known types.
    return filterValid(records);
  }

  /**
   * Sums sessions into per-day counter sets of 24 records each. Each set holds count, duration and
   * drop counters for four places, once for pre-call sessions (second argument 1) and once for
   * in-call-only sessions (second argument 0). Unlike recordsForSession, the third record of each
   * place counts sessions flagged disabled. A new set starts whenever the day differs from that of
   * the previous in-range session.
   */
  CdrData[] buildFromRange(CallSession[] sessions, long startTs, long endTs)
  {
    CdrData[] result = new CdrData[0];

    // If no sessions were passed in then we have completed our build
    if (sessions.length == 0)
      return result;

    // Create a new ArrayList to hold the records built in this method
    ArrayList<CdrData> records = new ArrayList<CdrData>();

    // records for incoming sessions
    CdrData recordOutCntIn = new CdrData(0, 1);
    // This first set is created before any session is seen. Because priorDay starts at 0, the
    // first in-range session replaces it, so it gets no counts and reaches filterValid untouched.
    CdrData recordHwmIn = new CdrData(1, 1);
    CdrData recordOutIn = new CdrData(2, 1);

    CdrData recordHomeCntIn = new CdrData(5, 1);
    CdrData recordHomeIn = new CdrData(6, 1);
    CdrData recordHomeRejectIn = new CdrData(7, 1);

    CdrData recordWorkCntIn = new CdrData(8, 1);
    CdrData recordWorkIn = new CdrData(9, 1);
    CdrData recordWorkRejectIn = new CdrData(10, 1);

    CdrData recordRoamCntIn = new CdrData(11, 1);
    CdrData recordRoamIn = new CdrData(12, 1);
    CdrData recordRoamRejectIn = new CdrData(13, 1);

    // records for outgoing sessions
    CdrData recordOutCntOut = new CdrData(0, 0);
    CdrData recordHwmOut = new CdrData(1, 0);
    CdrData recordOutOut = new CdrData(2, 0);

    CdrData recordHomeCntOut = new CdrData(5, 0);
    CdrData recordHomeOut = new CdrData(6, 0);
    CdrData recordHomeRejectOut = new CdrData(7, 0);

    CdrData recordWorkCntOut = new CdrData(8, 0);
    CdrData recordWorkOut = new CdrData(9, 0);
    CdrData recordWorkRejectOut = new CdrData(10, 0);

    CdrData recordRoamCntOut = new CdrData(11, 0);
    CdrData recordRoamOut = new CdrData(12, 0);
    CdrData recordRoamRejectOut = new CdrData(13, 0);

    // Add rcords for incoming calls to the record list
    records.add(recordOutCntIn);
    records.add(recordHwmIn);
    records.add(recordOutIn);

    records.add(recordHomeCntIn);
    records.add(recordHomeIn);
    records.add(recordHomeRejectIn);

    records.add(recordWorkCntIn);
    records.add(recordWorkIn);
    records.add(recordWorkRejectIn);

    records.add(recordRoamCntIn);
    records.add(recordRoamIn);
    records.add(recordRoamRejectIn);

    // Add rcords for outgoing calls to the record list
    records.add(recordOutCntOut);
    records.add(recordHwmOut);
    records.add(recordOutOut);

    records.add(recordHomeCntOut);
    records.add(recordHomeOut);
    records.add(recordHomeRejectOut);

    records.add(recordWorkCntOut);
    records.add(recordWorkOut);
    records.add(recordWorkRejectOut);

    records.add(recordRoamCntOut);
    records.add(recordRoamOut);
    records.add(recordRoamRejectOut);

    // The first record will have a value of zero. Initialize the day accordingly.
    long priorDay = 0;

    // Iterate each session
    for (CallSession session : sessions)
    {
      // Get the start time of the current session
      long startTimestamp = session.getInCallStart();

      // Only sessions that start strictly inside the range are aggregated
      if (startTs < startTimestamp && startTimestamp < endTs)
      {
        // Take the start of the session's day
        long startTimestampEoD = DateUtil.startOfDay(startTimestamp);

        // Each new day gets its own set of records
        if (priorDay != startTimestampEoD)
        {
          // Save off the current day
          priorDay = startTimestampEoD;

          // Day changes are detected only against the previous in-range session, so unsorted input
          // with days A, B, A gives three sets, two of them for day A. Earlier sets stay in the
          // list and keep their sums.
          recordOutCntIn = new CdrData(0, 1);
          recordHwmIn = new CdrData(1, 1);
          recordOutIn = new CdrData(2, 1);

          recordHomeCntIn = new CdrData(5, 1);
          recordHomeIn = new CdrData(6, 1);
          recordHomeRejectIn = new CdrData(7, 1);

          recordWorkCntIn = new CdrData(8, 1);
          recordWorkIn = new CdrData(9, 1);
          recordWorkRejectIn = new CdrData(10, 1);

          recordRoamCntIn = new CdrData(11, 1);
          recordRoamIn = new CdrData(12, 1);
          recordRoamRejectIn = new CdrData(13, 1);

          recordOutCntOut = new CdrData(0, 0);
          recordHwmOut = new CdrData(1, 0);
          recordOutOut = new CdrData(2, 0);

          recordHomeCntOut = new CdrData(5, 0);
          recordHomeOut = new CdrData(6, 0);
          recordHomeRejectOut = new CdrData(7, 0);

          recordWorkCntOut = new CdrData(8, 0);
          recordWorkOut = new CdrData(9, 0);
          recordWorkRejectOut = new CdrData(10, 0);

          recordRoamCntOut = new CdrData(11, 0);
          recordRoamOut = new CdrData(12, 0);
          recordRoamRejectOut = new CdrData(13, 0);

          records.add(recordOutCntIn);
          records.add(recordHwmIn);
          records.add(recordOutIn);

          records.add(recordHomeCntIn);
          records.add(recordHomeIn);
          records.add(recordHomeRejectIn);

          records.add(recordWorkCntIn);
          records.add(recordWorkIn);
          records.add(recordWorkRejectIn);

          records.add(recordRoamCntIn);
          records.add(recordRoamIn);
          records.add(recordRoamRejectIn);

          records.add(recordOutCntOut);
          records.add(recordHwmOut);
          records.add(recordOutOut);

          records.add(recordHomeCntOut);
          records.add(recordHomeOut);
          records.add(recordHomeRejectOut);

          records.add(recordWorkCntOut);
          records.add(recordWorkOut);
          records.add(recordWorkRejectOut);

          records.add(recordRoamCntOut);
          records.add(recordRoamOut);
          records.add(recordRoamRejectOut);
        }

        // Initialize the duration of the current session with a default value of zero
        int sessionDuration = 0;

        // Get the duration of the current session
        sessionDuration = session.getLastRecordDuration();
        // The call log's duration is used first, and the measured seconds only when it is 0.
        if (sessionDuration == 0)
        {
          // For example, a last-record duration of 0 and 42 measured seconds gives 42; a session
          // with both at 0 adds to no counter.
          sessionDuration = session.getDurationSeconds();
        }

        // Set a boolean for call drop to the value of the current session
        boolean callDrop = session.isDisabled();

        // Check for desired metrics and increment accordingly
        if (session.hasPreCall() && sessionDuration > 0
            && session.getState() == Place.SPENT_OUT)
        {
          // The branches are tried in order, so a session where both hasPreCall and isInCallOnly
          // hold is counted only in the second-argument-1 set. A session in another place, or with
          // a zero duration, adds nothing. For example, two SPENT_OUT pre-call sessions on one day
          // lasting 30 and 50 seconds, the second disabled, give count 2, duration 80 and drop
          // counter 1.
          recordOutCntIn.value++;
          recordHwmIn.value += sessionDuration;

          if (callDrop)
          {
            recordOutIn.value++;
          }

          // Every matched session overwrites the timestamp of all three records, so each carries
          // the start of the last session counted in that slot. The drop record gets a timestamp
          // even when its value stays 0.
          recordOutCntIn.timestamp = startTimestamp;
          recordHwmIn.timestamp = startTimestamp;
          recordOutIn.timestamp = startTimestamp;
        }
        else if (session.isInCallOnly() && sessionDuration > 0
            && session.getState() == Place.SPENT_OUT)
        {
          // In-call-only sessions fill the records built with second argument 0, following the
          // same count, duration and drop pattern.
          recordOutCntOut.value++;
          recordHwmOut.value += sessionDuration;

          if (callDrop)
          {
            recordOutOut.value++;
          }

          recordOutCntOut.timestamp = startTimestamp;
          recordHwmOut.timestamp = startTimestamp;
          recordOutOut.timestamp = startTimestamp;
        }
        else if (session.hasPreCall() && sessionDuration > 0
            && session.getState() == Place.HOME)
        {
          recordHomeCntIn.value++;
          recordHomeIn.value += sessionDuration;

          if (callDrop)
          {
            recordHomeRejectIn.value++;
          }

          recordHomeCntIn.timestamp = startTimestamp;
          recordHomeIn.timestamp = startTimestamp;
          recordHomeRejectIn.timestamp = startTimestamp;
        }
        else if (session.isInCallOnly() && sessionDuration > 0
            && session.getState() == Place.HOME)
        {
          recordHomeCntOut.value++;
          recordHomeOut.value += sessionDuration;
          if (callDrop)
          {
            recordHomeRejectOut.value++;
          }

          recordHomeCntOut.timestamp = startTimestamp;
          recordHomeOut.timestamp = startTimestamp;
          recordHomeRejectOut.timestamp = startTimestamp;
        }
        else if (session.hasPreCall() && sessionDuration > 0
            && session.getState() == Place.WORK)
        {
          recordWorkCntIn.value++;
          recordWorkIn.value += sessionDuration;

          if (callDrop)
          {
            recordWorkRejectIn.value++;
          }

          recordWorkCntIn.timestamp = startTimestamp;
          recordWorkIn.timestamp = startTimestamp;
          recordWorkRejectIn.timestamp = startTimestamp;
        }
        else if (session.isInCallOnly() && sessionDuration > 0
            && session.getState() == Place.WORK)
        {
          recordWorkCntOut.value++;
          recordWorkOut.value += sessionDuration;

          if (callDrop)
          {
            recordWorkRejectOut.value++;
          }

          recordWorkCntOut.timestamp = startTimestamp;
          recordWorkOut.timestamp = startTimestamp;
          recordWorkRejectOut.timestamp = startTimestamp;
        }
        else if (session.hasPreCall() && sessionDuration > 0
            && session.getState() == Place.ROAMING)
        {
          recordRoamCntIn.value++;
          recordRoamIn.value += sessionDuration;

          if (callDrop)
          {
            recordRoamRejectIn.value++;
          }

          recordRoamCntIn.timestamp = startTimestamp;
          recordRoamIn.timestamp = startTimestamp;
          recordRoamRejectIn.timestamp = startTimestamp;
        }
        else if (session.isInCallOnly() && sessionDuration > 0
            && session.getState() == Place.ROAMING)
        {
          recordRoamCntOut.value++;
          recordRoamOut.value += sessionDuration;
          if (callDrop)
          {
            recordRoamRejectOut.value++;
          }

          recordRoamCntOut.timestamp = startTimestamp;
          recordRoamOut.timestamp = startTimestamp;
          recordRoamRejectOut.timestamp = startTimestamp;
        }
      }
    }

    // Slots that no session touched, including drop counters left at zero, are left out; the
    // records that remain keep set-by-set creation order.
    result = filterValid(records).toArray(new CdrData[0]);

    return result;
  }

  /**
   * @param records
   * @return the records with a positive value and timestamp
   */
  private ArrayList<CdrData> filterValid(ArrayList<CdrData> records)
  {
    ArrayList<CdrData> result = new ArrayList<CdrData>();

    for (CdrData data : records)
    {
      // Both checks must hold: a record with a value but a zero timestamp is dropped, as is one
      // with a timestamp and value 0.
      if ((data.value > 0) && (data.timestamp > 0L))
      {
        result.add(data);
      }
    }

    return result;
  }
}
