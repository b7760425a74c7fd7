/*
 * Collects the measurements of one call in three phases: a pre-call MsisdnRecord, an in-call
 * SignalRecord and a post-call ServiceRecord. It also gathers a cell history, timestamped events,
 * the last call log entry, a cell summary and a redial check. Each phase setter stamps the new
 * record's start on the session time base and closes the previous record through copyTimes, so the
 * setters are meant to run in phase order. writeSummary emits the TCRL block and also stores
 * values in AppPrefs. writeFullDump emits the T block with network info, the tracker, events,
 * phase details and a cell network type histogram.
 */
package com.tm.calllog;

import com.tm.autotest.CallTicket;
import com.tm.cellinfo.CellInfo2;
import com.tm.common.DateUtil;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.json.JsonObject;
import com.tm.l.b.probe.CellInfoSummary;
import com.tm.l.b.probe.EncryptedProviderReader;
import com.tm.l.b.probe.ServiceProbe;
import com.tm.location.LocTrafficMediator;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.t.platform.TelephonyProvider;
import com.tm.common.aggregation.Aggregator;
import com.tm.common.aggregation.AggregationKey;
import com.tm.common.aggregation.AggregationType;
import com.tm.common.aggregation.CellNetworkTypeKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * <h1>Call Session</h1>
 */
public class CallSession {

    /**
     * Wall-clock time at construction. It is written as Tabs, serves as the base of toRelativeTime
     * and is the reference point that secondsSince measures from.
     */
    private long startTime;
    private long refTime;
    private LocTrafficMediator.Place place = LocTrafficMediator.Place.SPENT_OUT;
    private MsisdnRecord preCall;
    private SignalRecord inCall;
    private ServiceRecord postCall;
    private CallLogEntry lastRecord;
    private CellInfoSummary cellRecord;
    /**
     * Keyed by timestamp, so appendEvents writes events in ascending time order. A second event
     * with the same timestamp replaces the first.
     */
    private TreeMap<Long, String> events = new TreeMap<Long, String>();
    /**
     * -1 means no redial was detected; otherwise it holds the seconds between the previous call
     * time and this session's startTime.
     */
    private int redialDelta;
    /**
     * 0 when no comparison was possible, 1 for a matching number, 2 for a mismatch. Only 1 makes
     * appendRecords write TR.
     */
    private int redialMatch;
    /**
     * Filled from CallTicket in the constructor. When it is null, appendTracker writes no cTr
     * block.
     */
    private CallTicket tracker = null;

    private String debugDump = null;

    private CallStateTracker.CallPhase callPhase;

    private Boolean roaming;
    private String networkOperator;
    private String networkCountry;
    private String simOperator;
    private String simCountry;

    /**
     * The initial capacity of 100 is only a starting size. The list grows on each addCell and
     * feeds the histogram in appendCellHistogram.
     */
    private final List<CellInfo2> cellHistory = new ArrayList<CellInfo2>(100);
    private CtFlags ctFlags;
    private TreeMap<Long, CallLogEntry> timeline;
    private String vfuDump = null;

    /**
     * <p>
     * constructor
     * </p>
     */
    public CallSession(LocTrafficMediator.Place place) {
        this.place = place;
        startTime = SystemInfo.getCurrentTimeMillis();
        // refTime is the base that toRelativeTime subtracts from later getElapsedRealtime() readings.
        refTime = SystemInfo.getElapsedRealtime();
        this.preCall = null;
        this.inCall = null;
        this.postCall = null;
        ctFlags = new CtFlags();
        lastRecord = null;
        cellRecord = null;
        redialMatch = 0;
        redialDelta = -1;
        callPhase = CallStateTracker.CallPhase.UNKNOWN;
        debugDump = null;

        // Network and SIM values are captured once, when the session starts. Without a voice SIM
        // they stay null and buildNetworkInfo leaves them out; roaming is a Boolean so that null
        // can mean not captured.
        TelephonyProvider voiceSim = ServiceRegistry.getVoiceSim();
        if (voiceSim != null) {
            roaming = NetworkUtil.isRoamingOn(voiceSim);
            networkOperator = voiceSim.getNetworkOperator2();
            networkCountry = voiceSim.getNetworkCountryIso();
            simOperator = voiceSim.getSimOperator();
            simCountry = voiceSim.getSimCountryIso();
        }
        if (vfuDump == null) {
            vfuDump = EncryptedProviderReader.buildIdentifier(TMCoreMediator
                    .getContext());
        }
        // The stored ticket is read into this session, and null is saved right after it.
        tracker = CallTicket.load();
        CallTicket.save(null);
        timeline = null;
    }

    /**
     * Adding a Cell to History List
     *
     * @param actCellLocation
     */
    public void addCell(CellInfo2 actCellLocation) {
        cellHistory.add(actCellLocation);
    }

    /**
     * state of the model
     */
    public LocTrafficMediator.Place getState() {
        return place;
    }

    /**
     * Model::preCall()
     */
    MsisdnRecord getPreCall() {
        return preCall;
    }

    /**
     * set preCall record
     *
     * @param precall
     */
    public void setPreCall(MsisdnRecord precall) {
        this.preCall = precall;
        // precall must not be null, because it is dereferenced immediately.
        this.preCall.setStartTime(toRelativeTime(SystemInfo.getElapsedRealtime()));
    }

    /**
     * Model::inCall()
     */
    SignalRecord getInCall() {
        return inCall;
    }

    /**
     * add inCall data
     *
     * @param incall as SignalRecord
     */
    public void setInCall(SignalRecord incall) {
        this.inCall = incall;
        // The pre-call record is closed with this record's start values, so its end equals the
        // in-call start.
        this.inCall.setStartTime(toRelativeTime(SystemInfo.getElapsedRealtime()));
        if (preCall != null) {
            copyTimes(preCall, this.inCall);
        }
    }

    /**
     * Model::postCall()
     *
     * @return actual postCall as ServiceRecord
     */
    public ServiceRecord getPostCall() {
        return postCall;
    }

    /**
     * store actual postCall data
     *
     * @param postCall as ServiceRecord
     */
    public void setPostCall(ServiceRecord postCall) {
        this.postCall = postCall;
        long cur = toRelativeTime(SystemInfo.getElapsedRealtime());
        this.postCall.setStartTime(cur);
        // Closes the in-call record, or the pre-call record if there was no in-call phase.
        // copyTimes ignores a null source, so a session with neither phase simply closes nothing.
        if (inCall == null) {
            copyTimes(preCall, this.postCall);
        }
        else {
            copyTimes(inCall, this.postCall);
        }
    }

    void addEvent(long ts, String record) {

        // Recreated lazily if missing, so addEvent never fails on a null map.
        if (events == null) {
            events = new TreeMap<Long, String>();
        }
        events.put(ts, record);
    }

    int getRedialDelta() {
        return redialDelta;
    }

    /**
     * get the stage of a Call
     */
    public int getCallStage() {
        // A missing inCall gives 3 even when preCall is set. 2 means in-call without pre-call, and
        // 1 means both phases were present.
        if (inCall == null) {
            return 3;
        }
        else if (preCall == null) {
            return 2;
        }
        else {
            return 1;
        }
    }

    /**
     * Computes the call type value written as CT.
     */
    private int computeCtFlags() {

        // The call flag is 2 without a pre-call record and 1 with one.
        if (preCall == null) {
            ctFlags.setCallFlag(2);
        }
        else {
            ctFlags.setCallFlag(1);
        }

        if (inCall == null) {
            // ct flag = 10
            ctFlags.setFlag(10);
        }
        else {
            // With an in-call phase, flag 10 is set only when every available indicator agrees.
            // With both records, the minimum secondary cell id must be -1 and the log duration 0;
            // with only one of them, that single check decides. With neither record, no flag is
            // set.
            if (cellRecord != null && lastRecord != null) {
                if (cellRecord.getMinSecondaryCellId() == -1
                        && lastRecord.getDuration() == 0) {
                    ctFlags.setFlag(10);
                }
            }
            else if (cellRecord != null) {
                if (cellRecord.getMinSecondaryCellId() == -1) {
                    ctFlags.setFlag(10);
                }
            }
            else if (lastRecord != null) {
                if (lastRecord.getDuration() == 0) {
                    ctFlags.setFlag(10);
                }
            }
        }

        return ctFlags.getValue();
    }

    /**
     * @return the lastRecord
     */
    public CallLogEntry getLastRecord() {
        return lastRecord;
    }

    /**
     * @param lastRecord the lastRecord to set
     */
    public void setLastRecord(CallLogEntry lastRecord) {
        this.lastRecord = lastRecord;
    }

    public TreeMap<Long, CallLogEntry> getTimeline() {
        return timeline;
    }

    /**
     * @param timeline the timeline to set
     */
    void setTimeline(TreeMap<Long, CallLogEntry> timeline) {
        this.timeline = timeline;
    }

    /**
     * @return the msisdn
     */
    String getMsisdn() {
        // The hashed number from the call log entry takes precedence over the pre-call number, and
        // the result is null when neither exists.
        if (lastRecord != null) {
            return lastRecord.getHashedNumber();
        }
        else if (preCall != null) {
            return preCall.getMsisdn();
        }
        else {
            return null;
        }
    }

    /**
     * @return the startTime
     */
    long getStartTime() {
        return startTime;
    }

    public long getCallStartTime() {
        // The in-call start wins over the pre-call start; -1 means neither phase was recorded.
        long callStart = -1;

        if (inCall != null) {
            callStart = inCall.getStartTime();
        }
        else if (preCall != null) {
            callStart = preCall.getStartTime();
        }

        return callStart;
    }

    long getCallEndTime() {
        long callEnd = -1;

        // The post-call start is used first because setPostCall copies it into the previous
        // record's end time, so it marks the end of the call.
        if (postCall != null) {
            callEnd = postCall.getStartTime();
        }
        else if (inCall != null) {
            callEnd = inCall.getEndTime();
        }
        else if (preCall != null) {
            callEnd = preCall.getEndTime();
        }

        return callEnd;
    }

    /**
     * @return the cellRecord
     */
    CellInfoSummary getCellRecord() {
        return cellRecord;
    }

    /**
     * @param cellRecord the cellRecord to set
     */
    void setCellRecord(CellInfoSummary cellRecord) {
        this.cellRecord = cellRecord;
    }

    /**
     * @return the callPhase
     */
    public CallStateTracker.CallPhase getCallPhase() {
        return callPhase;
    }

    /**
     * @param callPhase the callPhase to set
     */
    public void setCallPhase(CallStateTracker.CallPhase callPhase) {

        this.callPhase = callPhase;
    }

    /**
     * @param debugDump the debugDump to set
     */
    void setDebugDump(String debugDump) {
        this.debugDump = debugDump;
    }

    void checkRedial(String previousMsisdn, long previousCallTime) {

        // Without a previous number or time, or when the previous number equals that one literal,
        // the redial state is reset to no match.
        if (previousMsisdn == null ||
                previousCallTime == -1 ||
                previousMsisdn.equals("19475306dcfaf8")
        ) {
            Logger.logInfo("MS_CALL0", "REDIALING CHECK with msisdn: " + previousMsisdn);
            redialDelta = -1;
            redialMatch = 0;
            return;
        }

        redialMatch = matchMsisdn(previousMsisdn);
        // result from matching msisdn
        if (redialMatch == 1) {
            // The delta is computed only for a match, so a mismatch (2) or a no-comparison result
            // (0) leaves it at -1.
            redialDelta = secondsSince(previousCallTime);
        }
        else {
            redialDelta = -1;
        }
    }

    /**
     * appends the TCRL block
     *
     * @param jsWriter
     */
    public void writeSummary(StringBuilder jsWriter) {
        // The TCRL block holds both time bases, then the records, the optional TR, CT and the
        // optional debug dump.
        jsWriter.append("TCRL{");
        jsWriter.append("Tabs{");
        jsWriter.append(DateUtil.formatTimestamp(startTime));
        jsWriter.append("}");
        jsWriter.append("Tref{");
        jsWriter.append(DateUtil.formatTimestamp(refTime));
        jsWriter.append("}");
        appendRecords(jsWriter);
        jsWriter.append("}");
    }

    /**
     * appends the T block
     *
     * @param jsWriter
     */
    public void writeFullDump(StringBuilder jsWriter, ServiceProbe.ProbeState probeStatus) {
        // The order inside T is fixed: time bases, Roa, cTr, events, phase details, then the
        // histogram JSON.
        jsWriter.append("T{");
        jsWriter.append("Tabs{");
        jsWriter.append(DateUtil.formatTimestamp(startTime));
        jsWriter.append("}");
        jsWriter.append("Tref{");
        jsWriter.append(DateUtil.formatTimestamp(refTime));
        jsWriter.append("}");
        jsWriter.append("Roa{");
        jsWriter.append(buildNetworkInfo());
        jsWriter.append("}");
        appendTracker(jsWriter);
        appendEvents(jsWriter);
        appendPhaseDetails(jsWriter, probeStatus);
        appendCellHistogram(jsWriter);
        jsWriter.append("}");
    }

    private void appendRecords(StringBuilder jsWriter) {

        if (lastRecord != null) {
            // dump laststate
            lastRecord.appendTo(jsWriter);
        }

        if (cellRecord != null) {
            // cells in T
            cellRecord.appendTo(jsWriter);
        }

        if (redialMatch == 1) {
            // redial delta in case of redial
            jsWriter.append("TR{");
            jsWriter.append(redialDelta);
            jsWriter.append("}");
        }

        // Writing the summary also stores the post-call start and the current number in AppPrefs,
        // so postCall must be set before writeSummary is called.
        AppPrefs.setLastNrHashTimestamp(postCall.getStartTime());
        AppPrefs.setLastNrHash(getMsisdn());

        Logger.logInfo("MS_CALL", "Last MSISDN stored in LocalPreferences: " + (getMsisdn()==null?"NULL" : getMsisdn()));

        // call type
        jsWriter.append("CT{");
        // The CT value is recomputed on each write from the current records.
        jsWriter.append(computeCtFlags());
        jsWriter.append("}");

        if (debugDump != null) {
            jsWriter.append("sDebugRLdump{");
            jsWriter.append(debugDump);
            jsWriter.append("}");
        }
    }

    private void appendPhaseDetails(StringBuilder jsWriter, ServiceProbe.ProbeState probeStatus) {
        // Phase details depend on callPhase. POSTCALL writes Pre, In, vfu, ra, tsOFF and du;
        // CLOSED writes only Post, and only when a post-call record exists.
        if (callPhase == CallStateTracker.CallPhase.POSTCALL) {
            if (this.preCall != null) {
                jsWriter.append("Pre{");
                preCall.writeTo(jsWriter);
                jsWriter.append("}");
            }
            if (this.inCall != null) {
                jsWriter.append("In{");
                inCall.writeTo(jsWriter);
                jsWriter.append("}");
            }
            if (vfuDump != null) {
                /* dump vfu */
                jsWriter.append("vfu{");
                jsWriter.append(vfuDump);
                jsWriter.append("}");
            }
            /* probe results */
            jsWriter.append("ra{");
            jsWriter.append(probeStatus.getValue());
            jsWriter.append("}");

            jsWriter.append("tsOFF{");
            // Without an in-call record, getInCallStart yields -1, and that value is what gets
            // formatted.
            jsWriter.append(DateUtil.formatTimestamp(getInCallStart()));
            jsWriter.append("}");

            jsWriter.append("du{");
            // du is 0 when there was no in-call phase.
            jsWriter.append(this.inCall == null ? 0 : this.inCall.getDurationSeconds());
            jsWriter.append("}");
        }

        if (callPhase == CallStateTracker.CallPhase.CLOSED && this.postCall != null) {
            jsWriter.append("Post{");
            postCall.writeTo(jsWriter);
            jsWriter.append("}");
        }
    }

    long toRelativeTime(long cur) {
        // Maps a getElapsedRealtime() reading onto the startTime scale, so all record start and end
        // times share one base. With startTime 1000 and refTime 500, a reading of 800 gives 1300.
        return startTime + (cur - refTime);
    }

    /**
     * start of the inCall phase, or -1 without one
     */
    public long getInCallStart() {

        if (inCall == null) {
            return -1;
        }
        else {
            return inCall.getStartTime();
        }
    }

    private int secondsSince(long ts) {

        // Float division before rounding gives whole seconds to the nearest value. For example, a
        // startTime of 65400 and a ts of 5000 give 60.4, which rounds to 60.
        float diff = startTime - ts;

        return Math.round(diff / 1000);
    }

    private int matchMsisdn(String previousMsisdn) {

        // This relies on getMsisdn, so lastRecord or preCall must be set before checkRedial for a
        // match to be possible.
        String currentMSISDN = getMsisdn();

        Logger.logInfo("RO.CALLMANAGER", "isTheSameMSISDN() currentMSISDN: " + currentMSISDN + " prevMSISDN: " + previousMsisdn);

        if (currentMSISDN == null || previousMsisdn == null) {
            return 0;
        }

        return compareNumbers(currentMSISDN, previousMsisdn);
    }

    private int compareNumbers(String msisdn1, String msisdn2) {

        int matchLimit;
        // Returns 0 when the shorter of two different-length numbers has fewer than 3 characters,
        // 1 for a match and 2 for a mismatch.
        int msisdnLen1 = msisdn1.length();
        int msisdnLen2 = msisdn2.length();

        // simple check
        if (msisdnLen2 != msisdnLen1) {
            // lengths differ
            if (msisdnLen1 < msisdnLen2) {
                matchLimit = msisdnLen1;
            }
            else {
                matchLimit = msisdnLen2;
            }

            if (matchLimit < 3) {
                // no meaningful comparison possible
                return 0;
            }
            else {
                // Only the last (shorter length minus 2) characters are compared. For "12345678"
                // and "0012345678" the limit drops from 8 to 6, and both suffixes are "345678",
                // which gives a match.
                --matchLimit;
                --matchLimit;
                String part1 = msisdn1.substring(msisdnLen1 - matchLimit);
                String part2 = msisdn2.substring(msisdnLen2 - matchLimit);
                if (part1.equals(part2)) {
                    // trailing parts match, the two leading characters are ignored
                    return 1;
                }
                else {
                    return 2;
                }
            }
        }
        else {
            // compare strings
            if (msisdn1.equals(msisdn2)) {
                // identical numbers
                return 1;
            }
            else {
                return 2;
            }
        }
    }

    private void copyTimes(CallRecord source, CallRecord target) {
        if (source != null) {
            // The source record's end values are taken from the target's start values, so
            // consecutive phases share one boundary instant and one set of byte counters.
            source.setEndTime(target.getStartTime());
            source.setRxBytesEnd(target.getRxBytesStart());
            source.setTxBytesEnd(target.getTxBytesStart());
            source.setEndNote(target.getStartNote());
            source.setEndSignal(target.getStartSignal());
        }
    }

    public int getDurationSeconds() {

        // Both ends come from the phase records. For example, a start of 1000 and an end of 62500
        // give 61.5 seconds, which rounds to 62.
        long start = getCallStartTime();
        long end = getCallEndTime();

        float diff = (end - start) / 1000f;

        return Math.round(diff);
    }

    private String buildNetworkInfo() {
        // Each value captured in the constructor is written as its own tagged field, and null
        // values are skipped. RoS is written as 1 or 0.
        StringBuilder netDump = new StringBuilder();
        if (roaming != null) {
            netDump.append("RoS{");
            netDump.append(roaming ? "1" : "0");
            netDump.append("}");
        }
        if (networkOperator != null) {
            netDump.append("NwO{");
            netDump.append(networkOperator);
            netDump.append("}");

        }
        if (networkCountry != null) {
            netDump.append("NwCC{");
            netDump.append(networkCountry);
            netDump.append("}");

        }
        if (simOperator != null) {
            netDump.append("SimO{");
            netDump.append(simOperator);
            netDump.append("}");

        }
        if (simCountry != null) {
            netDump.append("SimCC{");
            netDump.append(simCountry);
            netDump.append("}");

        }

        return netDump.toString();
    }

    private void appendEvents(StringBuilder jsWriter) {
        if (jsWriter != null) {
            if (events != null && !events.isEmpty()) {
                // events
                Set<Map.Entry<Long, String>> eventSet = events.entrySet();
                // Each event becomes a vost block with its formatted time t and its text i.
                for (Map.Entry<Long, String> curEvent : eventSet) {
                    jsWriter.append("vost{");
                    jsWriter.append("t{");
                    jsWriter.append(DateUtil.formatTimestamp(curEvent.getKey()));
                    jsWriter.append("}");
                    jsWriter.append("i{");
                    jsWriter.append(curEvent.getValue());
                    jsWriter.append("}");
                    jsWriter.append("}");
                }
            }
        }
    }

    private void appendCellHistogram(StringBuilder jsWriter) {
        // The collected cells are grouped by a CellNetworkTypeKey built from each cell, then
        // emitted as a JSON object with the type name and the grouped cells.
        final Aggregator<CellInfo2> netTypeHist = new Aggregator<>(
                new Aggregator.AggregatorSource<CellInfo2>() {
                    @Override
                    public AggregationKey toKey(CellInfo2 cell) {
                        return new CellNetworkTypeKey(cell);
                    }

                    @Override
                    public AggregationType getType() {
                        return AggregationType.CELL_NETWORK_TYPE;
                    }
                });

        netTypeHist.aggregate(cellHistory);
        jsWriter.append(new JsonObject()
                .putObject("cellNetworkTypeHistogram", new JsonObject()
                        .put("type", netTypeHist.getSource().getType().getName())
                        .putObject("cells", buildCellEntries(netTypeHist.getAggregates())))
                .toString());
    }

    private JsonObject buildCellEntries(HashMap<AggregationKey, List<CellInfo2>> groups) {
        JsonObject json = new JsonObject();
        // For each non-empty group, the first cell and the group size are written.
        for (AggregationKey key : groups.keySet()) {
            if (groups.get(key).size() > 0) {
                json.putObject("entry", new JsonObject()
                        .putBuilt("cellIdentity", groups.get(key).get(0))
                        .putLong("cnt", groups.get(key).size()));
            }
        }
        return json;
    }

    private void appendTracker(StringBuilder jsWriter) {
        // The cTr block writes the version 1 literal, the ticket type ordinal, the task id and the
        // formatted task init time.
        if (tracker != null) {
            jsWriter.append("cTr{");
            jsWriter.append("v{");
            jsWriter.append(1);
            jsWriter.append("}");
            jsWriter.append("type{");
            jsWriter.append(tracker.type.ordinal());
            jsWriter.append("}");
            jsWriter.append("id{");
            jsWriter.append(tracker.taskId);
            jsWriter.append("}");
            jsWriter.append("ts{");
            jsWriter.append(DateUtil.formatTimestamp(tracker.taskInit));
            jsWriter.append("}");
            jsWriter.append("}");
        }
    }

    public boolean isDisabled() {
        // This always returns false for a session.
        return false;
    }

    public int getLastRecordDuration() {
        // Returns 0 when there is no log entry.
        return lastRecord != null ? lastRecord.getDuration() : 0;
    }

    public boolean hasPreCall() {
        return this.preCall != null;
    }

    public boolean isInCallOnly() {
        // This is true only when the in-call phase was recorded without a pre-call phase.
        return this.preCall == null && this.inCall != null;
    }
}
