/*
 * Reads network byte counters from the kernel's sysfs and /proc/net/dev files and reports any
 * failures through TMCoreMediator instead of throwing. Per-interface counts come from
 * /sys/class/net/<iface>/statistics: parseCounterFile reads the whole file through
 * readFileContents and parses it as a long, falling back to 0. appendTrafficStats writes the
 * Android TrafficStats totals plus a tagged copy of every /proc/net/dev line into a log buffer the
 * caller supplies. collectTrafficCounters parses the same file and adds the rows of known Wi-Fi
 * and mobile interfaces into a TrafficCounters accumulator.
 */
package com.tm.system;

import android.net.TrafficStats;

import com.tm.common.DataCodec;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Network statistics helper
 */
public abstract class NetStats {

    /**
     * Joins the file's lines with the platform line separator, with no trailing separator. Returns
     * "" for a null, missing or unreadable file. If reading fails partway, it returns whatever was
     * read before the exception.
     */
    private static String readFileContents(final File aFile) {
        if (aFile == null) {
            return "";
        }
        final StringBuilder contents = new StringBuilder();

        if (aFile.exists() && aFile.canRead()) {
            FileReader fstream = null;
            BufferedReader in = null;
            try {
                fstream = new FileReader(aFile);
                in = new BufferedReader(fstream);
                String str;
                // The flag puts a separator only between lines, so a one-line counter file yields
                // just its digits, which is what parseCounterFile needs.
                boolean first = true;
                while ((str = in.readLine()) != null) {
                    if (!first) {
                        contents.append(System.getProperty("line.separator"));
                    } else {
                        first = false;
                    }
                    contents.append(str);
                }
            } catch (final Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException("RO.Device", e);
            } finally {
                DataCodec.closeQuietly(fstream);
                DataCodec.closeQuietly(in);
            }
            return contents.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns the cumulative received byte count of the named interface, or 0 if it can't be read;
     * for example "wlan0" reads /sys/class/net/wlan0/statistics/rx_bytes.
     */
    public static long getRxBytes(final String aInterface) {
        // RX-Bytes
        return readRxBytes(aInterface);
    }

    public static long getTxBytes(final String aInterface) {
        // TX-Bytes
        return readTxBytes(aInterface);
    }

    /**
     * rx_bytes file location
     */
    private static long readRxBytes(final String aInterface) {
        return parseCounterFile(new File("/sys/class/net/" + aInterface + "/statistics/rx_bytes"));
    }

    /**
     * tx_bytes file location
     */
    private static long readTxBytes(final String aInterface) {
        return parseCounterFile(new File("/sys/class/net/" + aInterface + "/statistics/tx_bytes"));
    }

    /**
     * The result is 0 for a missing file, an empty file and an unparsable one alike, so callers
     * can't tell a zero counter from a failure. Content "12345" gives 12345. A file with two lines
     * keeps the separator, so parseLong throws; the exception is caught and 0 is returned.
     */
    private static long parseCounterFile(final File file) {
        try {
            if (file.exists()) {
                final String aFileContents = readFileContents(file);
                if (aFileContents != null && aFileContents.length() > 0) {
                    return Long.parseLong(aFileContents);
                }
            }
        } catch (final Exception ex) {
            TMCoreMediator.reportException(ex);
        }
        return 0;
    }

    /**
     * Appends the TrafficStats totals and the lines of "/proc/net/dev" to the log: tcproc- traffic stats container,
     * sdkt- total bytes, sdkm- mobile bytes, lnpX- header line X, lnX- data line X, lneX- line X without interface name,
     * exl- line read at the exception, exm- exception message
     * 
     * @param log
     */
    public static void appendTrafficStats(final StringBuilder log) {
        // Everything is wrapped in tcproc{...}. The closing brace is appended after the try block,
        // so the block stays balanced even when an exception cuts the reading short.
        log.append("tcproc{");
        String line = null;
        BufferedReader br = null;
        try {
            // Read the device statistics using provided SDK
            log.append("sdkt{");
            // TrafficStats values are appended as returned, so TrafficStats.UNSUPPORTED (-1) can
            // appear on devices without support.
            log.append(TrafficStats.getTotalRxBytes());
            log.append("#");
            log.append(TrafficStats.getTotalTxBytes());
            log.append("}");
            log.append("sdkm{");
            log.append(TrafficStats.getMobileRxBytes());
            log.append("#");
            log.append(TrafficStats.getMobileTxBytes());
            log.append("}");
            // Read the per-interface counters from the file
            br = new BufferedReader(new FileReader("/proc/net/dev"));
            // lineCounter counts every line, including the two headers, so the numbering of data
            // lines starts at 2.
            int lineCounter = 0;
            int delimiterPos = 0;
            while ((line = br.readLine()) != null) {
                // The first two lines of /proc/net/dev are column headers and are copied unchanged
                // as lnp0 and lnp1.
                if (lineCounter < 2) {
                    log.append("lnp");
                    log.append(lineCounter);
                    log.append("{");
                    log.append(line);
                    log.append("}");
                } else {
                    // interface is listed before the colon(":")
                    delimiterPos = line.indexOf(":");
                    // A position above 0 requires a non-empty name before the colon. Lines without
                    // a colon, or starting with one, are copied raw as lneX.
                    if (delimiterPos > 0) {
                        // get interface name (trim)
                        final String interfaceName = line.substring(0, delimiterPos).trim();
                        // advance to start of data
                        ++delimiterPos;
                        // squash multiple white space into #
                        final String data = line.substring(delimiterPos).trim().replaceAll("\\s+", "#");
                        // Example: "  wlan0: 1234 10 0 0 0 0 0 0 5678 20 ..." becomes
                        // ln2{1234#10#0#0#0#0#0#0#5678#20#...#wlan0}, which is the counters joined
                        // by # followed by the interface name.
                        log.append("ln");
                        log.append(lineCounter);
                        log.append("{");
                        log.append(data);
                        log.append("#");
                        log.append(interfaceName);
                        log.append("}");
                    } else {
                        log.append("lne");
                        log.append(lineCounter);
                        log.append("{");
                        log.append(line);
                        log.append("}");
                    }
                }
                ++lineCounter;
            }
        } catch (final Exception e) {
            TMCoreMediator.reportException(e);
            // line still holds the last line read when the exception struck, so exl shows the line
            // that failed. It is null if the failure came before the first line was read.
            if (null != line) {
                log.append("exl{");
                log.append(line);
                log.append("}");
            }
            log.append("exm{");
            log.append(e.toString());
            log.append("}");
        } finally {
            DataCodec.closeQuietly(br);
        }
        log.append("}");

    }

    /**
     * Read "/proc/net/dev" and sum up the received and transmitted bytes of the known Wi-Fi and mobile interfaces.
     * 
     * @param counters
     */
    public static void collectTrafficCounters(final TrafficCounters counters) {
        // Resetting first means each call yields fresh totals. If parsing fails midway, the catch
        // ends the loop and the counters keep the partial sums of the lines already processed.
        BufferedReader br = null;
        try {
            counters.reset();
            // Read the file
            br = new BufferedReader(new FileReader("/proc/net/dev"));
            String line;
            int lineCounter = 0;
            int delimiterPos = 0;
            while ((line = br.readLine()) != null) {
                if (lineCounter < 2) {
                    // first two lines are headers
                } else {
                    // interface is listed before the colon(":")
                    delimiterPos = line.indexOf(":");
                    if (delimiterPos > 0) {
                        // get interface name (trim) until colon
                        final String interfaceName = line.substring(0, delimiterPos).trim();

                        // Names starting with rmnet, and pdp0, count as mobile. eth0 and any name
                        // ending in wlan0 count as Wi-Fi. All other interfaces are skipped.
                        boolean isWifi = false;
                        boolean isMobile = false;
                        // see if the interface is one we know about
                        if (interfaceName.startsWith("rmnet")) {
                            isMobile = true;
                        } else if (interfaceName.contentEquals("eth0")) {
                            isWifi = true;
                        } else if (interfaceName.endsWith("wlan0")) {
                            isWifi = true;
                        } else if (interfaceName.contentEquals("pdp0")) {
                            isMobile = true;
                        }

                        if (isWifi || isMobile) {
                            // Advance to start of data
                            ++delimiterPos;
                            // Data columns are separated by multiple white space
                            final String[] data = line.substring(delimiterPos).trim().split("\\s+", 10);
                            if (data.length >= 10) {
                                // A non-numeric field throws to the catch, which stops the
                                // processing of all remaining lines.
                                final long rx = Long.parseLong(data[0]);
                                final long tx = Long.parseLong(data[8]);

                                // Interfaces of the same kind are summed; for example, rmnet0 and
                                // rmnet1 both add to the mobile totals.
                                if (isWifi) {
                                    counters.addWifiTraffic(rx, tx);
                                } else if (isMobile) {
                                    counters.addMobileTraffic(rx, tx);
                                }
                            }
                        }
                    }
                }
                ++lineCounter;
            }
        } catch (final Exception e) {
            TMCoreMediator.reportException(e);
        } finally {
            DataCodec.closeQuietly(br);
        }
    }

}
