/*
 * Turns the fields of a finished ThroughputAnalyzer into one pipe-separated e{...} record,
 * followed by tagged signal, Wi-Fi, audio, screen, score and top-app sections. The result is sent
 * under the given tag only when BandwidthMonitor.isAvailable is true. The analyzer's fields must
 * be filled before report is called.
 */
package com.tm.background;

import com.tm.common.DateUtil;
import com.tm.common.ProcessInfo;
import com.tm.common.TrafficTypes;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.report.ReportBuilder;
import com.tm.wifi.WifiStats;

class ThroughputReporter {
    private ThroughputAnalyzer analyzer;
    private String tag;

    ThroughputReporter(ThroughputAnalyzer analyzer, String tag) {
        this.tag = tag;
        this.analyzer = analyzer;
    }

    void report() {
        if (BandwidthMonitor.isAvailable()) {
            StringBuilder out = new StringBuilder();
            appendReport(out);
            TMCoreMediator.getInstance().sendPayload(tag, out.toString());
        }
    }

    private void appendReport(StringBuilder out) {
        // Without bounding samples there is nothing to report, so an empty payload is sent.
        if (analyzer.first == null || analyzer.last == null) {
            return;
        }
        out.append("e{").append(
                DateUtil.formatTimestamp(analyzer.first.timestamp));
        /* Epoch duration */
        out.append("|").append(analyzer.last.timestamp - analyzer.first.timestamp);
        // Kilobytes are byte deltas divided by 1000; bit rates are bits per millisecond over the
        // whole window.
        out.append("|").append(analyzer.rxKilobytes);
        out.append("|").append(analyzer.txKilobytes);
        out.append("|").append(analyzer.rxBitrate);
        out.append("|").append(analyzer.txBitrate);
        out.append("|").append(analyzer.first.networkState);
        out.append("|").append(analyzer.first.operatorName);
        out.append("|").append(analyzer.first.networkRoaming ? "1" : "0");
        out.append("|").append(analyzer.first.networkType);
        out.append("|").append(analyzer.first.roaming ? "1" : "0");

        // Both branches append six fields, so the column layout is the same with or without a
        // dominant app.
        if (analyzer.hasTopApp()) {
            int uid = analyzer.getTopApp().uid;
            // The uid is mapped to a package or traffic-type name and escaped before going into
            // the pipe-separated record.
            out.append("|").append(ReportBuilder.escapeSpecialChars(TrafficTypes.getTypeName(
                    ServiceRegistry.getPackageInfoProvider().getPackageNameForUid(uid), uid)));
            out.append("|").append(ProcessInfo.importanceToLevel(analyzer.getTopApp().importance));
            out.append("|").append(analyzer.appRxKilobytes);
            out.append("|").append(analyzer.appTxKilobytes);
            out.append("|").append(analyzer.appRxBitrate);
            out.append("|").append(analyzer.appTxBitrate);
        } else {
            out.append("|").append("Unknown");
            out.append("|").append(-1);
            out.append("|").append(0);
            out.append("|").append(0);
            out.append("|").append(0);
            out.append("|").append(0);
        }
        // pollLast drains the analyzer's peak set from largest to smallest, so a second report
        // would carry no peaks. Zero rates are skipped, so the number of peak fields varies.
        while (analyzer.peaks != null && !analyzer.peaks.isEmpty()) {
            Integer x = analyzer.peaks.pollLast();
            if (x == null) {
                break;
            }
            if (x > 0) {
                out.append("|").append(x);
            }
        }

        out.append("}");

        if (analyzer.first.cellInfo != null) {
            // Gives the signal's age in whole seconds. Example: timestamp 10,500 and signalTime
            // 7,000 give 3,500 ms, written as sigt{3}. The field is left out when the age is zero.
            long signalAge = analyzer.first.timestamp - analyzer.first.signalTime;
            if (signalAge != 0) {
                out.append("sigt{").append(signalAge / 1000).append("}");
            }
            out.append(analyzer.first.cellInfo);
        }
        // The Wi-Fi dump and state are added only when a WifiStats instance exists.
        WifiStats wifi = WifiStats.getInstance();
        if (wifi != null) {
            out.append(wifi.getDump());
            out.append("ws{").append(wifi.getWifiState()).append("}");
        }
        out.append("aud{").append(analyzer.maxAudioMode).append("}");
        out.append("dis{").append(analyzer.startScreenFlag).append("}");
        out.append("state{").append(analyzer.score).append("}");
        out.append("hsa{").append(analyzer.hasTopApp() ? "1" : "0").append("}");

    }
}
