/*
 * Lazily built singleton that turns Wi-Fi callbacks into text payloads tagged "Wifi" and sent
 * through TMCoreMediator.sendPayload. Connection changes pass through handleStateChange to
 * onConnected or onDisconnected, which fill the shared WifiSession and send it with save.
 * onConnected also sets dirty, so the next scan refines the session from fresh results and sends
 * it again. Scan callbacks store the results and timestamps that processPending, sample and
 * buildDump read. Samples accumulate only while a sampler exists, between startSession and
 * endSession; buildHeader closes a reporting period and reopens the snapshot limit.
 */
package com.tm.wifi;

import android.annotation.SuppressLint;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.SparseIntArray;

import com.tm.common.DateUtil;
import com.tm.config.ReportSource;
import com.tm.config.TMCoreMediator;
import com.tm.config2.FeatureFlags;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.WifiProvider;
import com.tm.monitor.ConnectionListener;
import com.tm.network.SystemInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

/**
 * WifiStats manages Wifi reporting. WifiStats derives from {@link ReportSource} and receives
 * scan results and network info updates. While Wifi is turned on, WifiStats performs 'samples':
 * at most every 30 seconds a histogram is created from the current scan results and stored with a
 * timestamp. The samples are reported to the backend when Wifi is turned off and every 15
 * minutes. When a Wifi connection is established or lost, WifiStats also reports snapshots of the
 * network information and environment.
 */
@SuppressLint("UseSparseArrays")
public class WifiStats implements ReportSource, ReportSource.MessageHeader, ConnectionListener {

    /**
     * Scan results older than this many milliseconds (five minutes) are ignored by buildDump.
     */
    private static final int SCAN_TIMEOUT = 5 * 60 * 1000;

    /**
     * Incremented by every save, including those from processPending, so snapshots sent after
     * scans also count toward the limit.
     */
    protected int sessionCount = 0;
    protected List<WifiSession> history;
    private boolean wifiOn;
    private WifiSession session;
    /**
     * Last CONNECTED or DISCONNECTED state acted on. Intermediate states never replace it, so a
     * CONNECTING in between does not make a repeated CONNECTED count as a new connection.
     */
    private NetworkInfo.State lastState;
    private List<ScanResult> scanResults;
    private long lastScanResultsTime;
    private long lastFlushTime;
    private long lastSampleTime;
    /**
     * Samples recorded since the last reset; sample stops recording once this passes 200, and only
     * reset clears it.
     */
    private int sampleCount = 0;
    private static WifiStats instance;
    private boolean includeSsid;

    private WifiProvider wifiService;

    /**
     * Whether the next sample is recorded: it drops to false after a sample with a score of 0 is
     * recorded, and returns to true on a nonzero score.
     */
    private boolean firstSample = true;
    /**
     * Traffic counter readings at the start of the current connection or reporting period; 0 means
     * no start reading is held.
     */
    private long wifiRxStart = 0;
    private long wifiTxStart = 0;
    private long connectTime;
    private TrafficSource trafficSource;

    /**
     * Whether Wifi sampling is enabled
     */
    private boolean statsEnabled;
    /**
     * Whether access point details should be reported on connection or not
     */
    private boolean linkDetailsEnabled;
    /**
     * Whether traffic volume information should be reported or not
     */
    private boolean trafficEnabled;

    /**
     * Keeps track whether relevant information changed and needs to be saved
     */
    private boolean dirty;
    private WifiRxLevelHistogram sampler = null;
    private HashMap<Long, String> samples = new HashMap<Long, String>();
    /**
     * Wall-clock time of the last scan, used as the t{} timestamp in buildDump, while
     * lastScanResultsTime is the elapsed-realtime value used for age checks.
     */
    private long lastScanTime;

    private WifiStats() {
        lastState = NetworkInfo.State.UNKNOWN;
        session = new WifiSession();
        history = new ArrayList<WifiSession>();
        // Timestamps compared against lastScanResultsTime, lastSampleTime, lastFlushTime and
        // connectTime all come from SystemInfo.getElapsedRealtime, so they must stay on that same
        // source.
        lastScanResultsTime = SystemInfo.getElapsedRealtime();
        scanResults = null;

        // Feature flags are read only here, so later configuration changes do not reach this
        // singleton.
        FeatureFlags featureFlags = TMCoreMediator.getConfiguration();

        includeSsid = featureFlags.isWifiSsid();
        statsEnabled = featureFlags.isWifiMobility();
        trafficEnabled = featureFlags.isDataTotalWifi();
        linkDetailsEnabled = featureFlags.isJourneyCellularMobility();

        wifiService = ServiceRegistry.getWifiApi();

        // Read before startSession, so a session started below builds its first histogram from the
        // current results.
        scanResults = wifiService.getScanResults();

        wifiOn = wifiService.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
        if (statsEnabled && wifiOn) {
            startSession();
        }

        // Registered after all fields are set, so callbacks arriving after registration find them
        // in place.
        TMCoreMediator.getInstance().getNetworkMonitor().addConnectionListener(this);
        TMCoreMediator.getInstance().startListening(this);
    }

    /**
     * Starts the sampling. Called when WiFi is turned on.
     */
    private void startSession() {
        // Both timers start now, so the first sample comes only after 30 seconds and the first
        // periodic flush only after 15 minutes.
        lastSampleTime = SystemInfo.getElapsedRealtime();
        lastFlushTime = SystemInfo.getElapsedRealtime();
        samples = new HashMap<Long, String>();
        sampler = new WifiRxLevelHistogram(scanResults);
    }

    /**
     * Stops the sampling. Called when WiFi is turned off.
     */
    private void endSession() {
        // When turning WiFi off this will flush remaining samples to the backend
        flush();
        // With sampler null, processPending no longer calls sample until startSession runs again.
        sampler = null;
    }

    /**
     * Gets external traffic source to see incoming and outgoing data, and returns singleton instance
     * of WifiStats
     *
     * @param trafficSource source to check for how much data has been sent/received
     * @return singleton instance of WifiStats
     */
    public static WifiStats getInstance(TrafficSource trafficSource) {
        if (instance == null) {
            instance = new WifiStats();
        }

        // A null source leaves any previously set source in place.
        if (trafficSource != null) {
            instance.trafficSource = trafficSource;
        }


        return instance;
    }

    /**
     * Returns singleton instance of WifiStats
     *
     * @return singleton instance of WifiStats
     */
    public static WifiStats getInstance() {
        if (instance == null) {
            instance = new WifiStats();
        }
        return instance;
    }

    /**
     * Called when the network changed, to be able to store the state
     */
    @Override
    public void onNetworkInfoChanged(NetworkInfo networkInfo) {
        // State handling runs even when sampling is disabled; only the Wi-Fi on/off tracking that
        // starts and ends sampling depends on statsEnabled.
        handleStateChange(networkInfo);
        if (statsEnabled) {
            checkWifiState();
        }
    }

    /**
     * Called when a Wifi scan got completed.
     */
    @Override
    public void onScanResultsAvailable(List<ScanResult> scanResults) {
        // Kept and shared with processPending, onConnected and buildDump until the next scan
        // replaces it.
        this.scanResults = scanResults;

        lastScanResultsTime = SystemInfo.getElapsedRealtime();
        lastScanTime = SystemInfo.getCurrentTimeMillis();
        processPending();
    }

    /**
     * Saves the pending connection snapshot and takes a sample if one is due
     */
    private void processPending() {
        // dirty is set by onConnected, so the first scan after a connection re-reads frequency,
        // level and SSID for the connected BSSID (if within five minutes of connecting) and sends
        // an updated snapshot once.
        if (dirty) {
            session.updateFromScan(scanResults, lastScanResultsTime, connectTime, includeSsid);
            save();
            dirty = false;
        }
        if (sampler != null) {
            // Check if more than 30 seconds passed since last sample
            if (((SystemInfo.getElapsedRealtime() - lastSampleTime) > 30000L)) {
                sample();
            }
        }
    }

    /**
     * Performs a "sample" of Wifi data, meaning a histogram is created of the current status of the
     * spectrum and stored in a {@link HashMap} with a unique timestamp. Then checks whether the
     * samples should be flushed to the backend.
     */
    private void sample() {
        if (sampler == null) {
            return;
        }
        // After the 201st recording, lastSampleTime stays unchanged until reset, so processPending
        // calls this on every scan without effect and no periodic flush happens here.
        if (sampleCount <= 200) {
            lastSampleTime = SystemInfo.getElapsedRealtime();
            sampler.update(scanResults);

            // Trace: scores 5, 0, 0, 3 record the first, second and fourth samples. The first 0 is
            // recorded and turns firstSample off, so the next 0 is skipped until a nonzero score
            // turns it back on.
            long score = sampler.getSimilarityScore();
            if (score > 0 && !firstSample) {
                firstSample = true;
            }

            if (firstSample) {
                if (score == 0) {
                    firstSample = false;
                }
                if (samples != null) {
                    samples.put(SystemInfo.getCurrentTimeMillis(), sampler.getHistogramString());
                }
                sampleCount++;
            }

            // Measured on elapsed realtime from startSession or the previous periodic flush; for
            // example, a sample 900001 ms after lastFlushTime sends everything collected.
            if ((lastSampleTime - lastFlushTime) > 900000L) {
                lastFlushTime = lastSampleTime;
                flush();
            }
        }
    }

    /**
     * Clears the recorded data and resets some inner variables (e.g. sampleCount, lastFlushTime,
     * firstSample).
     */
    public void reset() {
        // Pending samples are sent before the counter is cleared, so none are dropped by the
        // reset.
        flush();
        sampleCount = 0;
        lastFlushTime = SystemInfo.getElapsedRealtime();
        firstSample = true;
    }

    /**
     * Flushes the stored samples {@link HashMap} to the backend and clears the data stored therein.
     */
    private void flush() {
        // With nothing recorded no payload is sent, and the map is still recreated, so a null map
        // becomes empty.
        if (samples == null || samples.size() <= 0) {
            samples = new HashMap<Long, String>();
            return;
        }

        long time = SystemInfo.getCurrentTimeMillis();

        StringBuilder builder = new StringBuilder();
        builder.append("mobW");
        builder.append("{v{1}t{");
        builder.append(DateUtil.formatTimestamp(time));
        builder.append("}");

        // HashMap iteration order is unspecified, so entries need not appear in time order.
        for (long t : samples.keySet()) {
            // Each entry carries its age at flush time in whole seconds, in hexadecimal; for
            // example, a sample taken 90500 ms earlier gives 90 seconds, written "5a".
            String delta = Long.toHexString((time - t) / 1000L);
            builder.append("e{");
            builder.append(delta);
            builder.append(samples.get(t));
            builder.append("}");
        }
        builder.append("}");
        TMCoreMediator.getInstance().sendPayload(getTag(), builder.toString());
        samples = new HashMap<Long, String>();
    }

    private void handleStateChange(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return;
        }
        try {
            NetworkInfo.State newState = networkInfo.getState();
            // Only a change to CONNECTED or DISCONNECTED is acted on; other states, and repeats of
            // lastState, are ignored without updating lastState.
            if (lastState.ordinal() != newState.ordinal()) {
                if (newState == NetworkInfo.State.CONNECTED || newState == NetworkInfo.State.DISCONNECTED) {
                    // Once 200 snapshots have been sent since the last buildHeader, changes are
                    // dropped and lastState is not updated, so the same transition is handled when
                    // it next arrives after the count is reset.
                    if (sessionCount < 200) {
                        // The session is cleared and timestamped before onConnected or
                        // onDisconnected fills it, so each snapshot describes only this
                        // transition.
                        session.reset();
                        session.state = newState;
                        session.startTime = SystemInfo.getCurrentTimeMillis();
                        session.state = networkInfo.getState();
                        if (newState == NetworkInfo.State.CONNECTED) {
                            onConnected();
                        } else {
                            onDisconnected();
                        }
                        lastState = newState;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is reported rather than thrown back into the listener callback.
            TMCoreMediator.reportException(e);
        }
    }

    private void onConnected() {
        WifiInfo info = wifiService.getConnectionInfo();
        // Recorded even if info is null; updateFromScan compares scan times against it to reject
        // scans five minutes or more after connecting.
        connectTime = SystemInfo.getElapsedRealtime();
        if (info != null) {
            session.updateFromWifiInfo(info, includeSsid);
            session.updateFromScan(scanResults, lastScanResultsTime, connectTime, includeSsid);
            // The snapshot is sent at once with whatever scan results exist, and dirty asks
            // processPending to refine and resend it on the next scan.
            save();
            dirty = true;
            if (trafficSource != null && trafficEnabled) {
                // A start reading is taken only if none is held, so a second connect without a
                // disconnect in between keeps the earlier baseline.
                if (wifiRxStart == 0) {
                    wifiRxStart = trafficSource.getReceivedBytes();
                }
                if (wifiTxStart == 0) {
                    wifiTxStart = trafficSource.getSentBytes();
                }
            }
        }
        if (linkDetailsEnabled) {
            // Access point entries use the session start time, so their timestamps match the
            // connection snapshot.
            collectAccessPoints(session.startTime, scanResults, wifiService.getConfiguredNetworks());
        }
    }

    /**
     * Handles a change to {@link NetworkInfo.State#DISCONNECTED}.
     * Updates the traffic if it is enabled and a traffic source is set.
     */
    private void onDisconnected() {
        if (trafficSource != null && trafficEnabled) {
            // Traffic is the difference from the start reading taken at connection or at the last
            // buildHeader; for example, start 1000 and now 5000 give 4000 bytes. A start of 0
            // means none was taken, so nothing is set.
            if (wifiRxStart > 0) {
                long rx = trafficSource.getReceivedBytes();
                rx = rx - wifiRxStart;
                session.setRxBytes(rx);
                wifiRxStart = 0;
            }
            if (wifiTxStart > 0) {
                long tx = trafficSource.getSentBytes();
                tx = tx - wifiTxStart;
                session.setTxBytes(tx);
                wifiTxStart = 0;
            }
        }
        // The disconnect snapshot is sent straight away, and dirty is cleared so a later scan does
        // not resend a connect snapshot.
        save();
        dirty = false;
    }

    /**
     * Checks the state of the Wifi. When a Wifi connection is turned on, startSession is called, in
     * the case of Wifi turning off, endSession is called.
     */
    private void checkWifiState() {
        try {
            // Wi-Fi on/off is detected by polling getWifiState on network changes; wifiOn keeps
            // startSession and endSession paired, each running only on a transition.
            if (!wifiOn && wifiService.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                startSession();
                wifiOn = true;
            } else if (wifiOn && wifiService.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                wifiOn = false;
                endSession();
            }
        } catch (Exception e) {

        }
    }


    /**
     * Merges scan results and configured networks into one entry per BSSID and SSID pair, so a
     * network seen in both gets both capabilities and configuration. All entries are then reported
     * in one payload.
     */
    private void collectAccessPoints(long time, List<ScanResult> scanResults, List<WifiConfiguration> configuredNetworks) {
        HashMap<String, WifiAccessPointInfo> accessPointInfos = new HashMap<String, WifiAccessPointInfo>();

        if (scanResults != null &&
                scanResults.size() > 0) {
            for (ScanResult scanResult : scanResults) {
                if (scanResult != null && scanResult.SSID != null) {
                    // The scan SSID is wrapped in double quotes so its key takes the quoted form
                    // used by WifiConfiguration.SSID and matches configured entries.
                    String key = makeKey(scanResult.BSSID, "\"" + scanResult.SSID +
                            "\"");

                    if (!accessPointInfos.containsKey(key)) {
                        // Without includeSsid the entry gets a null SSID, so toLogString omits it,
                        // while the key still uses the SSID for matching.
                        accessPointInfos.put(key, new WifiAccessPointInfo(time, scanResult.BSSID, includeSsid ? scanResult.SSID : null));
                    }

                    WifiAccessPointInfo accessPointInfo = accessPointInfos.get(key);
                    // If several scan results share a key, the last one's capabilities win.
                    accessPointInfo.setCapabilities(scanResult.capabilities);
                }
            }
        }

        if (configuredNetworks != null &&
                configuredNetworks.size() > 0) {
            for (WifiConfiguration configuration : configuredNetworks) {
                if (configuration != null) {
                    String key = makeKey(configuration.BSSID, configuration.SSID);

                    if (!accessPointInfos.containsKey(key)) {
                        accessPointInfos.put(key, new WifiAccessPointInfo(time, configuration.BSSID, includeSsid ? configuration.SSID : null));
                    }

                    WifiAccessPointInfo accessPointInfo = accessPointInfos.get(key);
                    accessPointInfo.setConfiguration(configuration);
                }
            }
        }
        if (accessPointInfos.size() > 0) {
            report(accessPointInfos.values());
        }
    }

    /**
     * Missing or empty parts are replaced by placeholders; for example, a null BSSID and the SSID
     * x give noBssid_x.
     */
    private String makeKey(String bssid, String ssid) {
        String key = "";

        // Construct key
        if (bssid != null && bssid.length() != 0) {
            key += bssid;
        } else {
            key += "noBssid";
        }

        key += "_";

        if (ssid != null && ssid.length() != 0) {
            key += ssid;
        } else {
            key += "noSsid";
        }

        return key;
    }

    /**
     * Sends the current session immediately as a single e{...} entry.
     */
    private void save() {
        StringBuilder rb = new StringBuilder();
        appendSession(rb, session);
        TMCoreMediator.getInstance().sendPayload(getTag(), rb.toString());
        // sessionCount limits handled connection changes to 200 between snapshots; buildHeader()
        // resets it.
        sessionCount++;
    }

    /**
     * All access points go into one payload, concatenated with no separator, and each is also
     * dumped to the log under RO.Wifi.
     */
    private void report(Collection<WifiAccessPointInfo> accessPointInfos) {
        if (accessPointInfos != null &&
                accessPointInfos.size() > 0) {
            StringBuilder builder = new StringBuilder();

            for (WifiAccessPointInfo accessPointInfo : accessPointInfos) {
                if (accessPointInfo != null) {
                    accessPointInfo.appendDump("RO.Wifi");
                    builder.append(accessPointInfo.toLogString());
                }
            }

            TMCoreMediator.getInstance().sendPayload(getTag(), builder.toString());
        }
    }

    /**
     * Returns null when there is neither a connected BSSID nor fresh scan results.
     */
    public StringBuilder getDump() {
        return buildDump(5, true);
    }

    /**
     * With fresh scans, builds wi{v{4}...} holding the topResults strongest access points, the
     * connected one marked s and the others w, each as bssid|ssid|frequency|level|speed, then an
     * f{} frequency histogram. Without fresh scans but with a connection, it holds only the
     * connected AP, with frequency -1 and its current RSSI.
     */
    private StringBuilder buildDump(int topResults, boolean includeFrequencyDistribution) {
        boolean validBssid = false;
        boolean validScanResults = false;

        WifiInfo info = wifiService.getConnectionInfo();
        if (info != null && info.getBSSID() != null &&
                info.getBSSID().length() > 0) {
            validBssid = true;
        }

        long now = SystemInfo.getElapsedRealtime();
        long timeSinceLastScan = now - lastScanResultsTime;
        // Scans count as fresh only if received less than SCAN_TIMEOUT ago and not empty.
        if (timeSinceLastScan < SCAN_TIMEOUT && scanResults != null && scanResults.size() > 0) {
            validScanResults = true;
        }

        StringBuilder rb = null;
        if (validBssid || validScanResults) {
            rb = new StringBuilder();
            rb.append("wi");
            rb.append("{v{4}");

            String connectedBSSID = "";
            int speed = -1;

            if (validBssid) {
                connectedBSSID = info.getBSSID();
                speed = info.getLinkSpeed();

            }

            if (validScanResults) {
                boolean found = false;
                rb.append("t");
                rb.append("{");
                rb.append(DateUtil.formatTimestamp(lastScanTime));
                rb.append("}");

                // The comparator puts stronger levels first, so polling yields, for example, -40,
                // then -55, then -70.
                PriorityQueue<ScanResult> queue = new PriorityQueue<ScanResult>(10, new SignalLevelComparator());
                SparseIntArray freqMap = new SparseIntArray();

                for (ScanResult result : scanResults) {
                    queue.add(result);

                    // Frequency processing
                    int count = freqMap.get(result.frequency, 0);
                    count++;
                    freqMap.put(result.frequency, count);
                }

                int tempSpeed;
                // Stops at topResults or when the queue runs out, so fewer scan results than
                // topResults is fine.
                for (int i = 0; i < topResults && !queue.isEmpty(); i++) {
                    ScanResult result = queue.poll();
                    boolean isCurrentAp = false;
                    tempSpeed = -1;
                    if (result.BSSID != null && result.BSSID.equals(connectedBSSID)) {
                        rb.append("s");
                        isCurrentAp = true;
                        tempSpeed = speed;
                        found = true;
                    } else {
                        rb.append("w");
                    }
                    rb.append("{");
                    appendBssid(rb, result.BSSID);
                    appendSsid(rb, result.SSID);

                    rb.append("|");
                    rb.append(result.frequency);
                    rb.append("|");
                    rb.append(result.level);
                    rb.append("|");
                    // Link speed is known only for the connected AP; every other AP gets -1.
                    rb.append(isCurrentAp ? tempSpeed : -1);

                    rb.append("}");
                }

                // make sure, that the currently connected AP is included
                if (!found) {
                    ScanResult result = null;
                    // Drains the remaining, weaker results looking for the connected BSSID, so it
                    // is reported even when outside the top ones.
                    while ((result = queue.poll()) != null) {
                        if (result.BSSID != null && result.BSSID.equals(connectedBSSID)) {
                            rb.append("s");
                            rb.append("{");
                            appendBssid(rb, result.BSSID);
                            appendSsid(rb, result.SSID);
                            rb.append("|");
                            rb.append(result.frequency);
                            rb.append("|");
                            rb.append(result.level);
                            rb.append("|");
                            rb.append(speed);
                            rb.append("}");
                        }
                    }
                }
                queue.clear();
                if (includeFrequencyDistribution) {
                    if (freqMap.size() > 0) {
                        rb.append("f{");
                        // SparseIntArray keeps keys sorted, so frequencies are written in
                        // ascending order.
                        for (int i = 0; i < freqMap.size(); i++) {
                            rb.append("e");
                            rb.append("{");
                            rb.append(freqMap.keyAt(i));
                            rb.append("|");
                            rb.append(freqMap.valueAt(i));
                            rb.append("}");
                        }
                        rb.append("}");
                    }
                }
            } else if (validBssid && !validScanResults) {
                // if there are no scan results available, just report the current rssi of the connected AP
                rb.append("t");
                rb.append("{");
                rb.append(DateUtil.formatTimestamp(SystemInfo.getCurrentTimeMillis()));
                rb.append("}");

                rb.append("s");
                rb.append("{");
                appendBssid(rb, info.getBSSID());
                appendSsid(rb, info.getSSID());
                rb.append("|");
                rb.append(-1); // frequency unknown
                rb.append("|");
                rb.append(info.getRssi());
                rb.append("|");
                rb.append(info.getLinkSpeed());
                rb.append("}");
            }
            rb.append("}");
        }
        return rb;
    }

    /**
     * Writes the BSSID without colons, for example 00:11:22:33:44:55 becomes 001122334455; a null
     * BSSID writes nothing.
     */
    private void appendBssid(StringBuilder rb, String bssid) {
        if (bssid != null) {
            for (int i = 0; i < bssid.length(); i++) {
                if (bssid.charAt(i) != ':') {
                    rb.append(bssid.charAt(i));
                }
            }
        }
    }

    /**
     * Writes e{bssid|ssid|start|rssi|frequency|linkSpeed|state|rx|tx}, with the BSSID stripped of
     * colons and a single space for a null SSID. An f{} block of per-frequency counts follows when
     * any exist, and a null session or BSSID writes nothing.
     */
    private void appendSession(StringBuilder rb, WifiSession ses) {
        if (ses == null || ses.bssid == null) {
            return;
        }
        rb.append("e{");
        for (int i = 0; i < ses.bssid.length(); i++) {
            if (ses.bssid.charAt(i) != ':') {
                rb.append(ses.bssid.charAt(i));
            }
        }

        if (ses.ssid != null) {
            rb.append("|");
            rb.append(ses.ssid);
        } else {
            rb.append("| ");
        }

        rb.append("|");
        rb.append(DateUtil.formatTimestamp(ses.startTime));

        rb.append("|");
        rb.append(ses.rssi);

        rb.append("|");
        rb.append(ses.frequency);

        rb.append("|");
        rb.append(ses.linkSpeed);

        rb.append("|");
        rb.append(stateCode(ses.state));

        rb.append("|");
        rb.append(ses.getRxBytesText());
        rb.append("|");
        rb.append(ses.getTxBytesText());

        rb.append("}");

        if (ses.frequencyCounts != null && ses.frequencyCounts.size() > 0) {
            rb.append("f{");
            for (int i = 0; i < ses.frequencyCounts.size(); i++) {
                rb.append("e");
                rb.append("{");
                rb.append(ses.frequencyCounts.keyAt(i));
                rb.append("|");
                rb.append(ses.frequencyCounts.valueAt(i));
                rb.append("}");
            }
            rb.append("}");
        }
    }

    /**
     * Maps states to fixed report codes: DISCONNECTED is 2 and CONNECTING is 3, and any other
     * state, including UNKNOWN, is 6.
     */
    private static int stateCode(NetworkInfo.State networkState) {
        switch (networkState) {
            case CONNECTED:
                return 1;
            case CONNECTING:
                return 3;
            case DISCONNECTED:
                return 2;
            case DISCONNECTING:
                return 4;
            case SUSPENDED:
                return 5;
            default:
                return 6;
        }
    }

    @Override
    public StringBuilder buildHeader() {
        // Starts a new period with the session start set to now. While connected, rx and tx since
        // the previous start reading go into the session and the start readings move to the
        // current counters; for example, start 1000 and now 5000 report 4000, and the next period
        // starts from 5000.
        session.startTime = SystemInfo.getCurrentTimeMillis();
        if (lastState == NetworkInfo.State.CONNECTED && trafficSource != null && trafficEnabled) {
            if (wifiRxStart > 0) {
                long rx = trafficSource.getReceivedBytes();
                rx = rx - wifiRxStart;
                session.setRxBytes(rx);
            }
            wifiRxStart = trafficSource.getReceivedBytes();

            if (wifiTxStart > 0) {
                long tx = trafficSource.getSentBytes();
                tx = tx - wifiTxStart;
                session.setTxBytes(tx);
            }
            wifiTxStart = trafficSource.getSentBytes();
        }

        // The header carries the session with this period's traffic; bytes are zeroed before save
        // sends another copy, so the traffic is reported only in the header.
        StringBuilder rb = new StringBuilder();
        appendSession(rb, session);
        session.setRxBytes(0);
        session.setTxBytes(0);
        save();
        // Reset after save, because save increments the count; starting the period at 0 lets
        // handleStateChange take up to 200 snapshots again.
        sessionCount = 0;
        return rb;
    }

    @Override
    public String getVersion() {
        return "v{4}";
    }

    @Override
    public MessageHeader getMetadata() {
        return this;
    }

    /**
     * @return current state of the Wifi
     */
    public int getWifiState() {
        return wifiService.getWifiState();
    }

    /**
     * Always writes a leading separator, so the field position holds even when the SSID is left
     * out; without includeSsid it writes what SsidUtil.resolveSsid returns.
     */
    private void appendSsid(StringBuilder builder, String ssid) {
        if (includeSsid) {
            builder.append("|");
            builder.append(ssid);
        } else {
            String resolvedSsid = SsidUtil.resolveSsid(ssid);
            if(resolvedSsid.length() > 0) {
                builder.append("|");
                builder.append(resolvedSsid);
            } else {
                builder.append("|");
            }
        }
    }

    @Override
    public String getTag() {
        return "Wifi";
    }

    /**
     * Left empty; Wi-Fi on/off changes are detected in checkWifiState instead.
     */
    @Override
    public void onWifiStateChanged(int wifiState) {

    }

    @Override
    public void onRssiChanged(int rssi) {

    }
}
