package com.tm.x.usage;

import com.tm.x.usage.DataUsageReader.UsageBucket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class TrafficRecordMerger {

    /**
     * Mutates records in place. Rows starting at currentTs are pulled out, then re-added either as
     * deltas against previous rows with the same uid or with their start moved to previousTs.
     */
    public static List<UsageBucket> mergeRecords(List<UsageBucket> records, List<UsageBucket> previous,
                                                 long currentTs, long previousTs) {

        HashMap<Integer, List<UsageBucket>> cachedRecords = UsageReportWriter.groupByUid(previous);

        List<UsageBucket> deltas = extractByTime(records, currentTs);

        // Matched rows must be extracted first, since that step removes them from deltas and
        // leaves only unmatched rows for the next step.
        records.addAll(extractMatched(deltas, cachedRecords));

        records.addAll(extractUnmatched(deltas, cachedRecords, previousTs));

        return records;
    }

    /**
     * @param records
     *            the records to extract from
     * @param cache
     *            the map of cached records
     * @return the records found as list and removed them if present in cache
     */
    static List<UsageBucket> extractMatched(List<UsageBucket> records,
                                            Map<Integer, List<UsageBucket>> cache) {

        List<UsageBucket> result = new ArrayList<>();
        // With an empty cache nothing is removed, so extractUnmatched then takes every record.
        if (records.size() > 0 && cache.size() > 0) {
            Iterator<UsageBucket> recordIterator = records.iterator();
            while (recordIterator.hasNext()) {
                UsageBucket currentRecord = recordIterator.next();
                // A uid found in the cache is removed even if no previous row shares its roaming
                // and state, and in that case it is returned unchanged.
                if (cache.containsKey(currentRecord.getUid())) {
                    recordIterator.remove();
                    UsageBucket cachedValue = matchRecord(cache
                            .get(currentRecord.getUid()), currentRecord);
                    result.add(cachedValue);
                }
            }
        }
        return result;
    }

    /**
     * @param records
     *            the records to extract from
     * @param cache
     *            the map of cached records
     * @param time
     *            the start time of the new records
     * @return the records not found as list and removes them from records
     */
    static List<UsageBucket> extractUnmatched(List<UsageBucket> records,
                                              Map<Integer, List<UsageBucket>> cache, long time) {

        List<UsageBucket> result = new ArrayList<>();
        Iterator<UsageBucket> recordIterator = records.iterator();
        while (recordIterator.hasNext()) {
            UsageBucket currentRecord = recordIterator.next();
            if (!cache.containsKey(currentRecord.getUid())) {
                recordIterator.remove();
                UsageBucket unCachedValue = new UsageBucket(
                        currentRecord.getUid(), time, currentRecord.getEndTs(),
                        currentRecord.getRxBytes(), currentRecord.getTxBytes(), currentRecord.getRoaming(),
                        currentRecord.getState());
                result.add(unCachedValue);
            }
        }
        return result;
    }

    /**
     * Searches the records for a matching one and subtracts its values
     *
     * @param cachedRecords
     *            the cached trace records of UIDs to be searched from
     * @param key
     *            the record to search for
     * @return the subtracted record, or the key if none matches
     */
    private static UsageBucket matchRecord(
            List<UsageBucket> cachedRecords, UsageBucket key) {

        UsageBucket result = key;

        for (UsageBucket value : cachedRecords) {
            if (sameKey(key, value)) {
                // Only the first previous row with the same uid, roaming and state is used.
                result = subtractRecord(key, value);
                break;
            }
        }

        return result;
    }

    private static boolean sameKey(UsageBucket key, UsageBucket value) {
        return key.getUid() == value.getUid() &&
                key.getRoaming() == value.getRoaming() &&
                key.getState() == value.getState();
    }

    /**
     * @param value
     *            the key record to subtract from
     * @param previous
     *            the record to subtract
     * @return the new record with the subtracted values
     */
    static UsageBucket subtractRecord(UsageBucket value, UsageBucket previous) {

        // The deltas are not clamped, so a counter smaller than the previous one gives a negative
        // value. For example, 80 minus 100 is -20.
        long deltaRx = value.getRxBytes() - previous.getRxBytes();
        long deltaTx = value.getTxBytes() - previous.getTxBytes();

        // The new row starts at the previous row's end and ends at the current row's end.
        return new UsageBucket(value.getUid(), previous.getEndTs(),
                value.getEndTs(), deltaRx, deltaTx, value.getRoaming(), value.getState());

    }

    /**
     * @param records
     *            the records to extract from
     * @param time
     *            the time period to match
     * @return the records extracted and removes them from records
     */
    static List<UsageBucket> extractByTime(List<UsageBucket> records,
                                           long time) {

        List<UsageBucket> result = new ArrayList<>();

        Iterator<UsageBucket> recordIterator = records.iterator();
        while (recordIterator.hasNext()) {
            UsageBucket value = recordIterator.next();
            // Needs an exact start time match; rows with any other start stay in records.
            if (value.getStartTs() == time) {
                recordIterator.remove();
                result.add(value);
            }
        }

        return result;
    }
}
