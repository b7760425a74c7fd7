/*
 * Serializes device, network, radio, package and usage state into a nested text format where every
 * field is a tag{value} pair and sections nest by braces, with some sections embedded as
 * JsonObject text. buildDeviceHeader and buildFullHeader wrap appendDeviceInfo in hd{...} or
 * h{...}, and the full header adds profile accounting, activity-manager flags, build properties
 * and locale. appendSnapshot and appendNamedSnapshot write a point-in-time connectivity and radio
 * snapshot into a caller's StringBuilder, while appendInstalledPackages and appendAppUsage add
 * package and usage blocks. Every method is static, and the only shared state is the caller's
 * builder and the static timestampFormat. Most sections catch their own exceptions and report them
 * through TMCoreMediator or Logger, so a failing source drops its own tags or the rest of its try
 * block while the surrounding braces are mostly still written.
 */
package com.tm.report;

import android.annotation.TargetApi;
import android.location.Location;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;

import com.tm.cell.CellIdentityHolder;
import com.tm.common.ApnDescriptor;
import com.tm.common.DataCodec;
import com.tm.common.DateUtil;
import com.tm.common.DnsServers;
import com.tm.common.Logger;
import com.tm.common.TrafficTypes;
import com.tm.common.props.DeviceProperties;
import com.tm.concurrent.NamedHandler;
import com.tm.concurrent.Schedulers;
import com.tm.config.CoreConfig;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.config2.FeatureFlags;
import com.tm.config2.PersonalizationManager;
import com.tm.config2.PersonalizationState;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.ActivityManagerProxy;
import com.tm.t.platform.NetworkInfoProvider;
import com.tm.t.platform.TelephonyProvider;
import com.tm.t.platform.WifiProvider;
import com.tm.json.JsonObject;
import com.tm.network.LocationUtil;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PushIds;
import com.tm.quota.DataLimit;
import com.tm.quota.SmsLimit;
import com.tm.quota.UsageLimitManager;
import com.tm.quota.VoiceLimit;
import com.tm.signal.CellSignal;
import com.tm.system.AppOptimizer;
import com.tm.system.DataSaverMonitor;
import com.tm.system.NetStats;
import com.tm.system.OperatorInfo;
import com.tm.system.ScreenState;
import com.tm.traffic.sim.DualSimManager;
import com.tm.task.TaskManager;
import com.tm.usage.packages.PackageInfos.ApplicationSummary;
import com.tm.usage.packages.PackageInfos.PackageSummary;
import com.tm.usage.packages.PackageInfos.ServiceSummary;
import com.tm.wifi.SsidUtil;
import com.ixvoza.netperform.data.NetPerformComponent;
import com.ixvoza.netperform.runtime.NetPerformService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReportBuilder {

    /**
     * Used as the logging tag and, in appendInstalledPackages, as the source prefix passed to
     * formatError, so it also appears inside exception text written into the report.
     */
    private static final String LOG_TAG = "RO.Tools";

    // Escapes braces so the value can be embedded in the brace-delimited report format.
    public static String escapeBraces(final String str) {
        // Null and empty strings come back unchanged. Each opening brace becomes #$b1$# and each
        // closing brace #$b2$#, so "a{b}" turns into "a#$b1$#b#$b2$#" and no brace from the value
        // can open or close a section of the report.
        if (str != null && str.length() != 0) {
            return str.replace("{", "#$b1$#").replace("}", "#$b2$#");
        }
        return str;
    }
    
    public static String escapeSpecialChars(final String str) {
        // Null and empty input is returned as is, as in escapeBraces; otherwise the replacements
        // run one after another in the order written, each working on the result of the previous
        // one.
        if (str != null && str.length() != 0) {
            return str.replace("{", "#$b1$#")
                      .replace("}", "#$b2$#")
                      .replace("#", "#$b3$#")
                      .replace("|", "#$b4$#");
        }
        return str;
    }
    
    // Collects the dumpsys usage stats of the days since the last submission.
    public static void appendAppUsage(final StringBuilder builder, long lastSubmitDate) {
        // Usage text is gathered in its own buffer so that nothing is written, not even an empty
        // AppUse block, when no day matches, the command yields nothing or it fails.
        StringBuilder usageBuilder = new StringBuilder();
        InputStreamReader in = null;
        BufferedReader buffIn = null;
        // last and current hold days as yyyymmdd integers so a day range can be checked with plain
        // integer comparison; last keeps its initial value when no earlier submission is known.
        int last = 20110800;
        int current = 20110800;
        // Tells whether the lines following the most recent Date header belong to a day inside the
        // wanted range.
        boolean show = false;
        Process p;
        try {
            Calendar calendar = new GregorianCalendar();
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            int date = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, hence month + 1: month index 2 and day 5 add 305 to
            // year * 10000, which gives an eight-digit yyyymmdd number.
            current = (year * 10000) + ((month + 1) * 100) + (date + 0);
            
            // A submit time of zero or less means there was no earlier submission, so last stays
            // at its default.
            if (lastSubmitDate > 0) {
                calendar.setTime(new Date(lastSubmitDate));
                month = calendar.get(Calendar.MONTH);
                year = calendar.get(Calendar.YEAR);
                date = calendar.get(Calendar.DAY_OF_MONTH);
                last = (year * 10000) + ((month + 1) * 100) + (date + 0);
            }
            // dumpsys only runs when the last submitted day lies before today, so a second call on
            // the same day writes nothing.
            if (last < current) {
                p = Runtime.getRuntime().exec(new String[] { "dumpsys", "usagestats" });
                in = new InputStreamReader(p.getInputStream());
                buffIn = new BufferedReader(in);
                String line = "";
                while ((line = buffIn.readLine()) != null) {
                    // The text after the first five characters of a Date header is trimmed and
                    // parsed as a yyyymmdd day. A header that does not parse throws
                    // NumberFormatException, which ends reading through the catch below while
                    // keeping what was gathered so far.
                    if (line.startsWith("Date")) {
                        int date_val = Integer.parseInt(line.substring(5).trim());
                        // The range includes the day of the last submission and excludes today.
                        if (date_val >= last && date_val < current) {
                            show = true;
                        } else {
                            show = false;
                        }
                        if (show == true) {
                            usageBuilder.append(line);
                            usageBuilder.append("\n");
                        }
                    } else if (show == true) {
                        // Body lines stop being added once the buffer holds 20000 characters, but
                        // Date headers in range are still added, so the buffer can grow past that
                        // size.
                        if (usageBuilder.length() < 20000) {
                            // Non-indented lines are always kept. Lines starting with three spaces
                            // are kept only when they mention com.tm., which drops indented lines
                            // about anything else.
                            if(!line.startsWith("   ") || line.contains("com.tm.")) {
                                usageBuilder.append(line);
                                usageBuilder.append("\n");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure to start the command or to read its output is reported, and the text
            // collected up to then is still written below.
            TMCoreMediator.reportException(e);
        } finally {
            // Readers are closed in reverse order of creation; both are still null when exec
            // failed, and closeQuietly receives them as they are.
            DataCodec.closeQuietly(buffIn);
            DataCodec.closeQuietly(in);
        }
        
        // The dumpsys text is brace-escaped because a brace in it would otherwise end the m{...}
        // field or the AppUse block early.
        if (usageBuilder.length() > 0) {
            builder.append("AppUse{");
            builder.append("v{1}");
            builder.append("m{");
            builder.append(escapeBraces(usageBuilder.toString()));
            builder.append("}");
            builder.append("}");
        }
    }
    
    /**
     * Writes one run of package tags per installed package inside
     * android.installedPackages{v{2}...}, followed by dl with the time the loop took. The outer
     * closing brace is written after the try, so the block is closed even when listing fails.
     */
    public static void appendInstalledPackages(final StringBuilder builder) {
        Logger.logDebug(LOG_TAG, "build installed SW message (start)");
        builder.append("android.installedPackages{v{2}");
        try {
            final long start = SystemInfo.getElapsedRealtime();
            final List<PackageSummary> packageInfoList = TMCoreMediator.getInstance().getInstalledPackages();
            // A null package list writes no package tags but still writes dl.
            if (packageInfoList != null) {
                for (PackageSummary packageInfo : packageInfoList) {
                    appendPackageInfo(builder, packageInfo);
                }
            }
            // Difference of two SystemInfo.getElapsedRealtime() readings taken around the package
            // loop, written as "dl".
            final long delay = SystemInfo.getElapsedRealtime() - start;
            builder.append("dl{");
            builder.append(delay);
            builder.append("}");
            Logger.logDebug(LOG_TAG, "build installed SW message (delay = " + delay + ")");
        } catch (Exception e) {
            // On failure the formatted exception text takes the place of dl, and package tags
            // written before the failure stay in the block.
            builder.append("exception{");
            builder.append(formatError(LOG_TAG, e, "get installed software failed"));
            builder.append("}");
            TMCoreMediator.reportException(e);
        }
        builder.append("}");
    }
    
    /**
     * Writes a package's fields as consecutive tags with no wrapper, so callers that need a
     * boundary add it themselves, as appendOwnPackageInfo does with pi{...}. Tags written before a
     * step throws stay in the builder; the remaining ones are skipped and the exception is
     * reported.
     */
    private static void appendPackageInfo(final StringBuilder builder, final PackageSummary packageInfo) {
        try {
            builder.append("pckN{");
            builder.append(packageInfo.packageName);
            builder.append("}");
            // Version name and code share one field separated by #, e.g. vnc{2.1#42}; a null
            // version name is appended by StringBuilder as the text null.
            builder.append("vnc{");
            builder.append(packageInfo.versionName);
            builder.append("#");
            builder.append(packageInfo.versionCode);
            builder.append("}");
            // The application summary is fetched again by package name with flag value 128,
            // because the SDK levels and the uid written below come from it and not from the
            // package summary.
            ApplicationSummary applicationInfo = ServiceRegistry.getPackageInfoProvider().getApplicationInfo(packageInfo.packageName, 128);
            // minSdk is only written when positive and targetSdk only when non-zero, so a value of
            // 0 leaves its tag out.
            if (applicationInfo.minSdk > 0) {
                builder.append("mSDK{");
                builder.append(String.valueOf(applicationInfo.minSdk));
                builder.append("}");
            }
            if (applicationInfo.targetSdk != 0) {
                builder.append("tSDK{");
                builder.append(String.valueOf(applicationInfo.targetSdk));
                builder.append("}");
            }
            builder.append("uid{");
            builder.append(applicationInfo.uid);
            builder.append("}");
            // The uid is mapped back to a package name and then to a traffic type name; uidN is
            // written only when that name is non-null and differs from this package's own name.
            final String uidName = TrafficTypes.getTypeName(ServiceRegistry.getPackageInfoProvider().getPackageNameForUid(applicationInfo.uid), applicationInfo.uid);
            if (uidName != null && !uidName.equals(packageInfo.packageName)) {
                builder.append("uidN{");
                builder.append(escapeBraces(uidName));
                builder.append("}");
            }
            // A shared user id is written brace-escaped only when the package declares one.
            if (packageInfo.sharedUserId != null) {
                builder.append("shUID{");
                builder.append(escapeBraces(packageInfo.sharedUserId));
                builder.append("}");
            }
            // From SDK 23 the JSON object of carrier-service names is appended directly after the
            // tags, even when no service matched.
            if (ServiceRegistry.getSdkVersion() >= 23) {
                JsonObject  jsonService = buildServicePermissions(packageInfo);
                builder.append(jsonService.toString());
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }
    
    /**
     * Records under srvcN the name of each service whose permission is BIND_CARRIER_SERVICES. A
     * service with a null permission throws on equals and the catch returns whatever was collected
     * before it; a null services array throws at once and yields an empty object the same way.
     */
    @TargetApi(23)
    private static JsonObject buildServicePermissions(PackageSummary packageInfo) {
        JsonObject jsonService = new JsonObject();
        try {
            ServiceSummary[] sInfo = packageInfo.services;
            if (sInfo.length > 0) {
                for (ServiceSummary info: sInfo) {
                    final String permission = "android.permission.BIND_CARRIER_SERVICES";
                    if (info.permission.equals(permission)) {
                        jsonService.put("srvcN", info.name);
                    }
                }
            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }
        return jsonService;
    }
    /**
     * Builds a multi-line error text. With source "RO.Tools", text "get installed software failed"
     * and an exception, it starts "RO.Tools>> get installed software failed: " followed by the
     * exception's toString, then adds one CRLF-separated line "RO.Tools    => frame" per stack
     * frame. A null or empty text drops the text and its colon, and a null exception ends the text
     * with "no exception transmitted".
     */
    public static String formatError(final String source, final Exception e, final String text) {
        String strError;
        if (text != null && text.length() > 0) {
            strError = source + ">> " + text + ": ";
        } else {
            strError = source + ">> ";
        }
        if (e != null) {
            strError += e.toString();
            final StackTraceElement[] stack = e.getStackTrace();
            for (final StackTraceElement element : stack) {
                strError += "\r\n" + source + "    => " + element.toString();
            }
        } else {
            strError += "no exception transmitted";
        }
        return strError;
    }
    
    /**
     * Writes a location as tag{v{1}x{lng#lat}t{time}q{type}...} with optional accuracy, altitude,
     * speed and bearing tags. A null location writes nothing at all; once the tag is opened, the
     * finally block always adds the closing brace, even after an exception.
     */
    private static void appendLocation(final StringBuilder builder, final String tag, final Location location) {
        if (location == null) {
            return;
        }
        try {
            builder.append(tag);
            builder.append("{");
            builder.append("v{1}");
            // Degrees are multiplied by 1E6 and truncated toward zero, keeping six decimal places:
            // longitude 13.5 becomes 13500000, written as hex cdfe60. Negative coordinates come
            // out as eight-digit two's-complement hex, the way -1 becomes ffffffff.
            final int lng = (int) (location.getLongitude() * 1E6);
            final int lat = (int) (location.getLatitude() * 1E6);
            builder.append("x{");
            builder.append(Integer.toHexString(lng));
            builder.append("#");
            builder.append(Integer.toHexString(lat));
            builder.append("}");
            builder.append("t{");
            // The fix time in epoch milliseconds is written as hex, not decimal.
            builder.append(Long.toHexString(location.getTime()));
            builder.append("}");
            final byte provider = LocationUtil.getProviderType(location);
            builder.append("q{");
            builder.append(provider);
            builder.append("}");
            // Only for provider type 0 is the provider's own name written as well.
            if (provider == 0) {
                builder.append("p{");
                builder.append(location.getProvider());
                builder.append("}");
            }
            if (location.hasAccuracy()) {
                builder.append("e{");
                // The optional values are cut to whole units by the int cast, so an accuracy of
                // 12.9 is written as 12.
                builder.append((int) location.getAccuracy());
                builder.append("}");
            }
            if (location.hasAltitude()) {
                builder.append("a{");
                builder.append((int) location.getAltitude());
                builder.append("}");
            }
            if (location.hasSpeed()) {
                builder.append("s{");
                builder.append((int) location.getSpeed());
                builder.append("}");
            }
            if (location.hasBearing()) {
                builder.append("b{");
                builder.append((int) location.getBearing());
                builder.append("}");
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            builder.append("}");
        }
    }
    
    /**
     * shortTags picks the short tags (zY, zG, zC) used inside the radio-state block instead of
     * the Cell/CellGsm/CellCdma tags used in the header. The content is the same otherwise.
     */
    public static String describeCellLocation(final CellLocation cellLocation, boolean shortTags) {
        if (shortTags) {
            if (cellLocation == null) {
                return "zY{null}";
            }
            if (cellLocation instanceof GsmCellLocation) {
                final GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
                // Lac 1234 and cid 5678 give zG{1234#5678}.
                return "zG{" + gsmLocation.getLac() + "#" + gsmLocation.getCid() + "}";
            } else if (cellLocation instanceof CdmaCellLocation) {
                final CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
                String location = "zC{" + cdmaLocation.getSystemId() + "#" + cdmaLocation.getNetworkId() + "#" + cdmaLocation.getBaseStationId();
                // Base-station longitude and latitude are appended unless both equal
                // Integer.MAX_VALUE; when only one of them is set, both are written.
                if (cdmaLocation.getBaseStationLongitude() != Integer.MAX_VALUE || cdmaLocation.getBaseStationLatitude() != Integer.MAX_VALUE) {
                    location += "#" + cdmaLocation.getBaseStationLongitude() + "#" + cdmaLocation.getBaseStationLatitude();
                }
                return location + "}";
            }
            // Any other CellLocation subclass gives a fixed marker instead of throwing.
            return "zY{invalid class}";
        }
        else {
            if (cellLocation == null) {
                return "Cell{null}";
            }
            if (cellLocation instanceof GsmCellLocation) {
                final GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
                return "CellGsm{" + gsmLocation.getLac() + "#" + gsmLocation.getCid() + "}";
            } else if (cellLocation instanceof CdmaCellLocation) {
                final CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
                String location = "CellCdma{" + cdmaLocation.getSystemId() + "#" + cdmaLocation.getNetworkId() + "#" + cdmaLocation.getBaseStationId();
                if (cdmaLocation.getBaseStationLongitude() != Integer.MAX_VALUE || cdmaLocation.getBaseStationLatitude() != Integer.MAX_VALUE) {
                    location += "#" + cdmaLocation.getBaseStationLongitude() + "#" + cdmaLocation.getBaseStationLatitude();
                }
                return location + "}";
            }
            return "Cell{invalid class}";
        }
    }
    
    /**
     * Returns the fields of a NetworkInfo as a JsonObject. A null input gives an empty object, and
     * an exception part way leaves the keys added up to that point.
     */
    public static JsonObject describeNetworkInfo(final NetworkInfo nwInfo) {
        JsonObject jsonNwInfo = new JsonObject();
        if (nwInfo == null) {
            return jsonNwInfo;
        }
        try {
            final long version = 1;
            jsonNwInfo.putLong("v", version);
            // t holds the type followed by the subtype, joined through a DelimitedList; a subtype
            // of 0 is left out, so t then has one element.
            JsonObject.DelimitedList typeList = new JsonObject.DelimitedList();
            typeList.append(nwInfo.getType());
            if ((nwInfo.getSubtype()) != 0) {
                typeList.append(nwInfo.getSubtype());
            }
            jsonNwInfo.putJoined("t", typeList);
            
            // Each boolean sets one bit and the sum is written in hex: available, connected and
            // connected-or-connecting give 0x07, written "7", and roaming on top of those gives
            // "17".
            int flags = 0;
            if (nwInfo.isAvailable()) {
                flags |= 0x01;
            }
            if (nwInfo.isConnected()) {
                flags |= 0x02;
            }
            if (nwInfo.isConnectedOrConnecting()) {
                flags |= 0x04;
            }
            if (nwInfo.isFailover()) {
                flags |= 0x08;
            }
            if (nwInfo.isRoaming()) {
                flags |= 0x10;
            }
            jsonNwInfo.put("f", Integer.toHexString(flags));
            jsonNwInfo.put("tn", nwInfo.getTypeName());
            String subTypeName = nwInfo.getSubtypeName();
            if (subTypeName != null && subTypeName.length() > 0) {
                jsonNwInfo.put("stn", subTypeName);
            }
            String state, detail;
            NetworkInfo.State stateE = nwInfo.getState();
            NetworkInfo.DetailedState detailE = nwInfo.getDetailedState();
            // A CONNECTED state or detailed state is shortened to C while any other keeps its enum
            // name; the ordinals are stored as well under strw and dstrw.
            state = (stateE == NetworkInfo.State.CONNECTED ? "C" : stateE.name());
            detail = (detailE == NetworkInfo.DetailedState.CONNECTED ? "C" : detailE.name());
            int stateRW = stateE.ordinal();
            int detailRW = detailE.ordinal();
            jsonNwInfo.put("st", state);
            jsonNwInfo.put("strw", stateRW);
            jsonNwInfo.put("dst", detail);
            jsonNwInfo.put("dstrw", detailRW);
            String rsnText = nwInfo.getReason();
            // An empty or null reason leaves rsn out.
            if (rsnText != null && rsnText.length() > 0){
                jsonNwInfo.put("rsn", rsnText);
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logExceptionWithMessage(LOG_TAG, e, null);
        }
        return jsonNwInfo;
    }
    
    /**
     * A null provider writes nothing. Otherwise the tag and v{1} are always written, and the
     * finally block closes the tag even when reading the neighbor list throws, which is only
     * logged and not reported.
     */
    private static void appendNeighboringCells(final StringBuilder builder, final String tag, final TelephonyProvider telMgr) {
        /*
         * neighborCellListL:
         * 1) nc{v{1}}
         * 2) nc{v{1}N{3}n0{t{20}c{5928#648932}p{76}s{10}}n1{t{5}c{6513#236244}p{78}s{21}}n2{t{4}c{539#311854}p{83}s{35}}}
         */
        if (telMgr == null) {
            return;
        }
        builder.append(tag);
        builder.append("{");
        builder.append("v{1}");
        try {
            final List<NeighboringCellInfo> cells = telMgr.getNeighboringCellInfo();
            // A null list writes only v{1}; otherwise N gives the list size, null entries
            // included.
            if (cells != null) {
                builder.append("N{");
                builder.append(cells.size());
                builder.append("}");
                NeighboringCellInfo nc = null;
                for (int i = 0; i < cells.size(); i++) {
                    nc = cells.get(i);
                    // Null entries are skipped without renumbering, so indices can have gaps, such
                    // as n0 and n2 under N{3}.
                    if (nc == null) {
                        continue;
                    }
                    builder.append("n");
                    builder.append(i);
                    builder.append("{");
                    builder.append("t{");
                    builder.append(nc.getNetworkType());
                    builder.append("}");
                    builder.append("c{");
                    builder.append(nc.getLac());
                    builder.append("#");
                    builder.append(nc.getCid());
                    builder.append("}");
                    builder.append("p{");
                    builder.append(nc.getPsc());
                    builder.append("}");
                    builder.append("s{");
                    builder.append(nc.getRssi());
                    builder.append("}");
                    builder.append("}");
                }
            }
        } catch (Exception e) {
            Logger.logExceptionWithMessage(LOG_TAG, e, null);
        } finally {
            builder.append("}");
        }
    }
    
    /**
     * Writes tag{pss#privateDirty#sharedDirty} from SystemInfo.getProcessMemory(). There is no
     * catch here, so a failure reaches the caller's handler.
     */
    static void appendProcessMemory(final StringBuilder builder, final String tag) {
        final SystemInfo.MemoryUsage memoryUsage = SystemInfo.getProcessMemory();
        builder.append(tag);
        builder.append("{");
        builder.append(memoryUsage.pss);
        builder.append("#");
        builder.append(memoryUsage.privateDirty);
        builder.append("#");
        builder.append(memoryUsage.sharedDirty);
        builder.append("}");
    }
    
    /**
     * Writes tag{v{1}extState{...}nC{...}nO{...}...} ending with the short-tag cell location. A
     * null provider writes nothing, and the finally block closes the tag after any exception,
     * keeping the fields written before it.
     */
    private static void appendRadioState(final StringBuilder builder, final String tag, final TelephonyProvider telMgr) {
        if (telMgr == null) {
            return;
        }
        try {
            builder.append(tag);
            builder.append("{");
            builder.append("v{1}");
            // Roaming and card presence are written as 1 or 0 inside extState, whose seven
            // #-separated values are, in order, call state, data activity, data state, network
            // type, SIM state, roaming and ICC card presence.
            final int isRoaming = NetworkUtil.isRoaming() == true ? 1 : 0;
            final int hasCard = telMgr.hasIccCard() == true ? 1 : 0;
            builder.append("extState{");
            builder.append(telMgr.getCallState());
            builder.append("#");
            builder.append(telMgr.getDataActivity());
            builder.append("#");
            builder.append(telMgr.getDataState());
            builder.append("#");
            builder.append(telMgr.getNetworkType());
            builder.append("#");
            builder.append(telMgr.getSimState());
            builder.append("#");
            builder.append(isRoaming);
            builder.append("#");
            builder.append(hasCard);
            builder.append("}");
            builder.append("nC{");
            builder.append(telMgr.getNetworkCountryIso());
            builder.append("}");
            builder.append("nO{");
            builder.append(telMgr.getNetworkOperator2());
            builder.append("}");
            final String networkOperatorName = telMgr.getNetworkOperatorName();
            // The operator name tag is left out when the name is null or empty.
            if ((networkOperatorName != null) && (networkOperatorName.length() > 0)) {
                builder.append("nN{");
                builder.append(networkOperatorName);
                builder.append("}");
            }
            // A negative subscription id is left out. The getter is called a second time for
            // the written value.
            if (telMgr.getSubscriptionId() > -1) {
                builder.append("sid{");
                builder.append(telMgr.getSubscriptionId());
                builder.append("}");
            }
            // When a SIM operator object is available its country, PLMN and name are used.
            // Otherwise the provider's own SIM country, PLMN and name are used (its getters
            // getSimCountryIso, getSimOperator and getSimOperatorName return these, as in
            // NetworkUtil.getSimOperator).
            final OperatorInfo simOperator = NetworkUtil.getSimOperator();
            if (simOperator != null) {
                builder.append("sC{");
                builder.append(simOperator.getCountryCode());
                builder.append("}");
                builder.append("sO{");
                builder.append(simOperator.getPlmn());
                builder.append("}");
                if ((simOperator.getOperatorName() != null) && (simOperator.getOperatorName().length() > 0)) {
                    builder.append("sN{");
                    builder.append(simOperator.getOperatorName());
                    builder.append("}");
                }
            } else {
                builder.append("sC{");
                builder.append(telMgr.getSimCountryIso());
                builder.append("}");
                builder.append("sO{");
                builder.append(telMgr.getSimOperator());
                builder.append("}");
                final String simOperatorName = telMgr.getSimOperatorName();
                if ((simOperatorName != null) && (simOperatorName.length() > 0)) {
                    builder.append("sN{");
                    builder.append(simOperatorName);
                    builder.append("}");
                }
            }
            // The short-tag form of the cell description is written inside this block.
            builder.append(describeCellLocation(TMCoreMediator.getCellState(telMgr).getLocation(), true));
        } catch (Exception e) {
            Logger.logExceptionWithMessage(LOG_TAG, e, null);
        } finally {
            builder.append("}");
        }
    }
    
    /**
     * Returns every entry of getAllCellInfo as its toString text, each followed by #, with all
     * braces removed so the text can sit inside cinfs{...}; two cells give "A#B#". Below SDK 17 it
     * returns null. A null list from getAllCellInfo throws, and appendSnapshot drops that
     * exception.
     */
    private static String collectCellIds() throws Exception {
        final TelephonyProvider telephony = ServiceRegistry.getSimApi();
        final StringBuilder sb = new StringBuilder();
        if (ServiceRegistry.getSdkVersion() >= 17) {
            for (final Object obj : telephony.getAllCellInfo()) {
                sb.append(obj.toString());
                sb.append("#");
            }
            return sb.toString().replace("{", "").replace("}", "");
        }
        return null;
    }
    
    /**
     * Wraps a snapshot in tag{...}. The lastSubmit argument is passed through as the snapshot's
     * last-submit time.
     */
    @Deprecated
    public static void appendNamedSnapshot(final StringBuilder builder, final String tag, final long lastSubmit, final CellSignal callSignal, final Location location) {
        // A null builder makes this a no-op.
        if (builder == null) {
            return;
        }
        builder.append(tag);
        builder.append("{");
        appendSnapshot(builder, lastSubmit, callSignal, location);
        builder.append("}");
    }
    
    /**
     * Writes a snapshot of connectivity, radio, cell, location and wifi state into builder with no
     * wrapper tag of its own. tsM is the last submission time and ts the current time, both
     * through DateUtil.formatTimestamp. An exception in any step skips every later section but
     * keeps the ones already written.
     */
    public static void appendSnapshot(final StringBuilder builder, final long lastSubmit, final CellSignal cellSignal, final Location lastLocation) {
        if (builder == null) {
            return;
        }
        builder.append("v{1}");
        builder.append("tsM{");
        builder.append(DateUtil.formatTimestamp(lastSubmit));
        builder.append("}");
        long timeStamp = SystemInfo.getCurrentTimeMillis();
        builder.append("ts{");
        builder.append(DateUtil.formatTimestamp(timeStamp));
        builder.append("}");
        try {
            final NetworkInfoProvider connManager = ServiceRegistry.getConnectivityProvider();
            if (connManager != null) {
                final NetworkInfo nwInfo = connManager.getActiveNetworkInfo();
                // aNwI wraps the JSON text of the active network, an empty object when no network
                // is active.
                builder.append("aNwI{");
                builder.append(describeNetworkInfo(nwInfo).toString());
                builder.append("}");
                
                builder.append("dsm{");
                // dsm is the background-restriction status value and mde the mobile-data-enabled
                // state; both are only written when the connectivity provider exists.
                builder.append(connManager.getRestrictBackgroundStatus().getValue());
                builder.append("}");
                
                builder.append("mde{");
                builder.append(NetworkUtil.getMobileDataEnabled());
                builder.append("}");
            }
            // Radio state and neighbor cells come from the data SIM's provider, whereas the device
            // header reads telephony values through getSimApi.
            final TelephonyProvider telMgr = ServiceRegistry.getDataSim();
            if (telMgr != null) {
                appendRadioState(builder, "tm", telMgr);
                appendNeighboringCells(builder, "nc", telMgr);
            }
            
            // A signal whose network type is below 0 writes nothing.
            if (cellSignal != null && cellSignal.getNetworkType() > -1) {
                builder.append(cellSignal.toLogString());
            }
            
            if (lastLocation != null) {
                appendLocation(builder, "loc", lastLocation);
            }
            
            // The buffer returned by NetworkUtil.getSharedBuffer is appended as is, with no tag of
            // its own.
            final StringBuilder extra = NetworkUtil.getSharedBuffer();
            if (extra != null) {
                builder.append(extra);
            }
            
            String cids = null;
            // Cell-info failures are dropped here so the remaining sections of the snapshot are
            // still written.
            try {
                cids = collectCellIds();
            } catch (Exception ignore) {}
            
            if (cids != null) {
                builder.append("cinfs{");
                builder.append(cids);
                builder.append("}");
            }
            
            // Network capabilities write nothing below Android M, and the service state writes
            // nothing when no ServiceState is held.
            appendNetworkCapabilities(builder);
            appendServiceState(builder);
            
            builder.append("apm{");
            builder.append(NetworkUtil.getAirplaneMode());
            builder.append("}");
            
            builder.append("dre{");
            builder.append(NetworkUtil.getDataRoamingState().getValue());
            builder.append("}");
            
            final WifiProvider wifiMgr = ServiceRegistry.getWifiApi();
            if (wifiMgr != null) {
                builder.append("ws{");
                builder.append(wifiMgr.getWifiState());
                builder.append("}");
            }
            // The registered cell's identity is written last as JSON; the holder is built even
            // when no registered cell is returned.
            CellInfo cInfo = NetworkUtil.getRegisteredCellInfo();
            CellIdentityHolder newId = new CellIdentityHolder(cInfo);
            JsonObject jCellId = new JsonObject();
            newId.fill(jCellId);
            builder.append(jCellId.toString());
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }
    
    /**
     * Writes ss{n} with the integer state of the ServiceState held by the mediator, or nothing
     * when it holds none.
     */
    private static void appendServiceState(StringBuilder builder) {
        ServiceState state = TMCoreMediator.getInstance().getServiceState();
        if (state != null) {
            int ssc = state.getState();
            builder.append("ss{");
            builder.append(ssc);
            builder.append("}");
        }
    }
    
    /**
     * Writes the flat tag list of the device header: app and library versions, ids, times and
     * zone, permission details and, only when isDataSIM is true, telephony, device and network
     * identifiers, followed for every call by location, wifi, system, profile, traffic, APN,
     * limit, task, personalization and process sections. predefinedDate is the time written as t1
     * and t1s. With a null builder or null settings nothing is written.
     */
    private static void appendDeviceInfo(StringBuilder builder, boolean isDataSIM, final Date predefinedDate) {
        final CoreConfig settings = TMCoreMediator.getSettings();

        if (builder == null || settings == null) {
            return;
        }
        
        try {
            // tm+ sits in its own try so a failure there does not stop the rest of the header.
            builder.append("tm+{");
            builder.append(settings.isTmPlus());
            builder.append("}");
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        builder.append("na{");
        builder.append(TMCoreMediator.getAppName());
        builder.append("}");
        
        builder.append("np{");
        builder.append(TMCoreMediator.getPackageName());
        builder.append("}");
        
        builder.append("cfgt{");
        // cfgt is 1 for a production configuration and 0 otherwise.
        builder.append(settings.isProduction() ? 1 : 0);
        builder.append("}");
        
        builder.append("aid{");
        builder.append(ReportIds.buildCode());
        builder.append("}");
        
        builder.append("v{");
        builder.append(settings.getAppVer());
        builder.append("}");
        
        builder.append("vc{");
        builder.append(TMCoreMediator.getStoredAppVersionCode());
        builder.append("}");
        
        String vname = settings.getAppVname();
        // vn is only written for a non-empty version name.
        if (vname != null && vname.length() > 0) {
            builder.append("vn{");
            builder.append(vname);
            builder.append("}");
        }
        
        builder.append("mfv{");
        builder.append(TMCoreMediator.getAppVersionName());
        builder.append("}");
        
        builder.append("mfvc{");
        builder.append(TMCoreMediator.getAppVersionCode());
        builder.append("}");
        
        builder.append("libv{");
        builder.append(settings.getVersionName());
        builder.append("}");
        
        builder.append("libvc{");
        builder.append(settings.getVersionCode());
        builder.append("}");
        
        builder.append("libid{");
        builder.append(CoreConfig.getBuildVersion());
        builder.append("}");
        
        appendOwnPackageInfo(builder);
        // NetPerform component versions are added only when the component reports that it has
        // info.
        if (NetPerformComponent.hasInfo()) {
            appendNetPerformInfo(builder);
        }
        
        builder.append("emact{");
        builder.append(AppPrefs.getEngineeringMode());
        builder.append("}");
        
        // t1 and t1s write the same predefinedDate in two formats, t1s through timestampFormat.
        // Both calls are outside any try, and SimpleDateFormat throws on a null date, so
        // predefinedDate must not be null or the whole method ends here.
        builder.append("t1{");
        builder.append(DateUtil.formatDate(predefinedDate));
        builder.append("}");
        
        builder.append("t1s{");
        builder.append(timestampFormat.format(predefinedDate));
        builder.append("}");
        
        builder.append("t1tz{");
        // The zone id comes from a new GregorianCalendar, which uses the device's default time
        // zone at the time of the call.
        final Calendar calendar = new GregorianCalendar();
        final TimeZone timeZone = calendar.getTimeZone();
        final String timeZoneName = timeZone.getID();
        builder.append(timeZoneName);
        builder.append("}");
        
        final Date currentDate = SystemInfo.getCurrentDate();
        // The DST flag is evaluated for the current date in the device's current zone, not for
        // predefinedDate.
        final boolean isDst = timeZone.inDaylightTime(currentDate);
        builder.append("t1dl{");
        builder.append(isDst ? "1" : "0");
        builder.append("}");
        
        try {
            // Permission details are appended first in this try, so a failure in them also skips
            // the carrier-privilege tags below.
            TMCoreMediator.getPermissionChecker().appendDetails(builder);
            
            final TelephonyProvider telMgr = ServiceRegistry.getSimApi();
            boolean carrierPrivileged = telMgr.hasCarrierPrivileges();
            int carrierPrivilegedInt = carrierPrivileged ? 1:0;
            // SimCA and SimCSBound are written as 1 or 0.
            builder.append("SimCA{");
            builder.append(carrierPrivilegedInt);
            builder.append("}");
            
            boolean isBoundedCarrierService = NetPerformService.isCarrierServiceBound();
            int isBoundedCarrierServiceInt = isBoundedCarrierService ? 1:0;
            builder.append("SimCSBound{");
            builder.append(isBoundedCarrierServiceInt);
            builder.append("}");
            
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        
        try {
            // A non-empty customer domain is written as ud{domain} in normal mode and as
            // fun{domain (device id) } in friendly-user mode, with a space before the closing
            // brace; an empty domain writes neither.
            if (AppPrefs.getCustomerDomain().length() != 0) {
                if (AppPrefs.getFriendlyUserMode() == 0) {
                    builder.append("ud{");
                    builder.append(AppPrefs.getCustomerDomain());
                    builder.append("}");
                }
                else {
                    builder.append("fun{");
                    builder.append(AppPrefs.getCustomerDomain());
                    builder.append(" (");
                    builder.append(AppPrefs.getDeviceId());
                    builder.append(") }");
                }
            }
        } catch (Exception e) {
            Logger.logException(LOG_TAG, e);
        }
        
        // The telephony, device-id, wifi and network tags up to the end of this block are written
        // only for the data SIM.
        if (isDataSIM) {
            // telMgr and deviceId are declared outside the try because the later sv/PhoneType
            // block and the ro.serialno check read them; if getSimApi fails, telMgr stays null and
            // the later telephony block throws into its own catch, while the cell-location block
            // below skips itself.
            TelephonyProvider telMgr = null;
            String deviceId = null;
            try {
                telMgr = ServiceRegistry.getSimApi();
                final PersonalizationManager personalizationManager = TMCoreMediator.getInstance().getPersonalization();
                PersonalizationState personalizationState = null;
                if (personalizationManager != null) {
                    // Only the user-only personalization state controls y1, y2 and y3 here;
                    // without a personalization manager it stays null and those tags other than
                    // the settings-driven y1 are left out.
                    personalizationState = personalizationManager.findByType(PersonalizationState.ConfigType.USER_ONLY);
                }
                // The device id and subscriber id are read only while the phone-state permission
                // is granted. Otherwise deviceId stays null, which later makes the y4 fallback
                // apply.
                if (TMCoreMediator.getPermissionChecker().hasPhoneState()) {
                    deviceId = telMgr.getDeviceId();
                    // Only the first 8 characters of the trimmed device id are written, and only when
                    // at least 8 remain.
                    if ((deviceId != null) && (deviceId.trim().length() >= 8)) {
                        builder.append("tac{");
                        builder.append(deviceId.trim().substring(0, 8));
                        builder.append("}");
                    }
                    
                    String imsi = telMgr.getSubscriberId();
                    // The last six characters are cut off, so a 15-character subscriber id leaves
                    // its first 9 in y2range; ids of six characters or fewer write nothing.
                    if (imsi != null && imsi.length() > 6) {
                        imsi = imsi.substring(0, imsi.length() - 6);
                        builder.append("y2range{");
                        builder.append(imsi);
                        builder.append("}");
                    }
                    
                    // The full device id is written when the user-only personalization enables y1 or
                    // the settings key enables it.
                    if (((personalizationState != null) && (personalizationState.y1Enabled)) || (settings.isKeyY1()))
                    {
                        if (deviceId != null) {
                            builder.append("y1{");
                            builder.append(deviceId);
                            builder.append("}");
                        }
                    }
                    // y2 writes the full subscriber id, read a second time from the provider.
                    if ((personalizationState != null) && (personalizationState.y2Enabled)) {
                        builder.append("y2{");
                        builder.append(telMgr.getSubscriberId());
                        builder.append("}");
                    }
                }
                // y3 carries the trimmed extra text Base64-encoded without line breaks, so it
                // holds no braces; unlike y1 and y2 it does not depend on the phone-state
                // permission.
                if ((personalizationState != null) && (personalizationState.y3Enabled) && (personalizationState.extraText != null) && (personalizationState.extraText.trim().length() > 0)) {
                    final String encodedExtraText = Base64.encodeToString(personalizationState.extraText.trim().getBytes(), Base64.NO_WRAP);
                    builder.append("y3{");
                    builder.append(encodedExtraText);
                    builder.append("}");
                }
                
                // Push ids are written as a JSON object; a failure there is caught by this block's
                // catch and reported.
                appendUserAgentIds(builder);
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
            
            try {
                // kdev is gated by the same settings key that can enable y1.
                if (settings.isKeyY1()) {
                    final String phoneDeviceId = ReportIds.getDeviceId();
                    if (phoneDeviceId != null) {
                         builder.append("kdev{");
                         builder.append(phoneDeviceId);
                         builder.append("}");
                    }
                }
                // Each of the three random ids is written only when present.
                final String rnd1 = AppPrefs.getRandomId1();
                if (rnd1 != null) {
                    builder.append("krnd{");
                    builder.append(rnd1);
                    builder.append("}");
                }
                
                final String rnd2 = AppPrefs.getRandomId2();
                if (rnd2 != null) {
                    builder.append("kprefixrnd1{");
                    builder.append(rnd2);
                    builder.append("}");
                }
                
                final String rnd3 = AppPrefs.getRandomId3();
                if (rnd3 != null) {
                    builder.append("kprefixrnd2{");
                    builder.append(rnd3);
                    builder.append("}");
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
            
            try {
                // ro.serialno is used only when no usable device id was read, meaning null or at
                // most 5 characters.
                if ((deviceId == null) || (deviceId.length() <= 5)) {
                    final String serialNumber = DeviceProperties.getProperty("ro.serialno");
                    if ((serialNumber != null) && (serialNumber.length() > 0)) {
                        builder.append("y4{");
                        builder.append(serialNumber);
                        builder.append("}");
                    }
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
            
            try {
                // A null wifi provider throws here and is caught, leaving y5 out.
                WifiInfo connectionInfo = ServiceRegistry.getWifiApi().getConnectionInfo();
                String macAddress = "";
                if (connectionInfo != null) {
                    macAddress = connectionInfo.getMacAddress();
                }
                if ((macAddress != null) && (macAddress.length() > 0)) {
                    builder.append("y5{");
                    builder.append(macAddress);
                    builder.append("}");
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
            
            try {
                // sv needs the phone-state permission while the other tags in this block do not,
                // but once any call throws, including on a null telMgr, the remaining tags of the
                // block are skipped.
                if (TMCoreMediator.getPermissionChecker().hasPhoneState()) {
                    builder.append("sv{");
                    builder.append(telMgr.getMultiSimConfiguration());
                    builder.append("}");
                }
                
                builder.append("PhoneType{");
                builder.append(telMgr.getPhoneType());
                builder.append("}");
                
                builder.append("NwOp{");
                builder.append(telMgr.getNetworkOperator2());
                builder.append("}");
                
                final String networkName = telMgr.getNetworkOperatorName();
                builder.append("NwOpName{");
                builder.append(networkName);
                builder.append("}");
                
                final String networkCountry = telMgr.getNetworkCountryIso();
                if (networkCountry != null) {
                    builder.append("NwCountryIso{");
                    builder.append(networkCountry);
                    builder.append("}");
                }
                
                builder.append("NwType{");
                builder.append(telMgr.getNetworkType());
                builder.append("}");
                
                final int preferredNetworkMode = NetworkUtil.getPreferredNetworkMode();
                // A negative preferred network mode is left out.
                if (preferredNetworkMode >= 0) {
                    builder.append("NwSetting{");
                    builder.append(preferredNetworkMode);
                    builder.append("}");
                }
                
                final NetworkUtil.RoamingSetting roamingSetting = NetworkUtil.getDataRoamingState();
                // rE is 1 or 0 for the ENABLED and DISABLED roaming settings and absent for any
                // other value.
                if (roamingSetting == NetworkUtil.RoamingSetting.ENABLED) {
                    builder.append("rE{1}");
                } else if (roamingSetting == NetworkUtil.RoamingSetting.DISABLED) {
                    builder.append("rE{0}");
                }
                
                final boolean isRoaming = NetworkUtil.isRoaming();
                builder.append("Roaming{");
                builder.append(isRoaming);
                builder.append("}");
                
                // A null SIM operator throws here, dropping the three SimOp tags while the earlier
                // ones stay.
                final OperatorInfo simOperator = NetworkUtil.getSimOperator();
                builder.append("SimOp{");
                builder.append(simOperator.getPlmn());
                builder.append("}");
                
                builder.append("SimOpName{");
                builder.append(simOperator.getOperatorName());
                builder.append("}");
                
                builder.append("SimCountryIso{");
                builder.append(simOperator.getCountryCode());
                builder.append("}");
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
            
            // NwInfo{ is opened and closed outside the try, so the block is always balanced even
            // when reading the active network fails.
            builder.append("NwInfo{");
            try {
                final NetworkInfo network = ServiceRegistry.getConnectivityProvider().getActiveNetworkInfo();
                if (network != null) {
                    // Unlike aNwI in the snapshot, these fields are plain tags with booleans
                    // written as true or false.
                    builder.append("Type{");
                    builder.append(network.getType());
                    builder.append("}");
                    
                    builder.append("TypeName{");
                    builder.append(network.getTypeName());
                    builder.append("}");
                    
                    builder.append("Subtype{");
                    builder.append(network.getSubtype());
                    builder.append("}");
                    
                    builder.append("SubtypeName{");
                    builder.append(network.getSubtypeName());
                    builder.append("}");
                    
                    builder.append("Available{");
                    builder.append(network.isAvailable());
                    builder.append("}");
                   
                    builder.append("Connected{");
                    builder.append(network.isConnected());
                    builder.append("}");
                    
                    builder.append("ConnectedOrIng{");
                    builder.append(network.isConnectedOrConnecting());
                    builder.append("}");
                    
                    builder.append("Roaming{");
                    builder.append(network.isRoaming());
                    builder.append("}");
                    
                    builder.append("Failover{");
                    builder.append(network.isFailover());
                    builder.append("}");
                    
                    // Reason is written only when non-null; an empty reason still gives Reason{}.
                    if (network.getReason() != null) {
                        builder.append("Reason{");
                        builder.append(network.getReason());
                        builder.append("}");
                    }
                    
                }
                
                DnsServers.appendDns(builder);
                // Data-saver mode and the metered flag are added from SDK 24 when a session and
                // its data-saver monitor exist.
                if (ServiceRegistry.getSdkVersion() >=  24) {
                    TraceMonitor tm = TMCoreMediator.getSession();
                    if (tm != null) {
                        DataSaverMonitor dataSaverMonitor = tm.getDataSaverMonitor();
                        if (dataSaverMonitor != null) {
                            builder.append("DataSaverMode{");
                            builder.append(dataSaverMonitor.getStatusCode());
                            builder.append("}");
                            
                            boolean metered = dataSaverMonitor.isActiveNetworkMetered();
                            String meteredFlag = metered ? "1":"0";
                            builder.append("IsMetered{");
                            builder.append(meteredFlag);
                            builder.append("}");
                        }
                    }
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
            builder.append("}");
            
            
            try {
                if (telMgr != null) {
                    // The header uses the long-tag form of the cell location, Cell, CellGsm or
                    // CellCdma.
                    final String cellState = describeCellLocation(TMCoreMediator.getCellState(telMgr).getLocation(), false);
                    builder.append(cellState);
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
            
            try {
               
                // Unlike the snapshot, the cell identity JSON is only written when a registered
                // cell exists.
                CellInfo cInfo = NetworkUtil.getRegisteredCellInfo();
                if (cInfo != null) {
                    CellIdentityHolder newId = new CellIdentityHolder(cInfo);
               
                    JsonObject jCellId = new JsonObject();
                    newId.fill(jCellId);
                    
                    builder.append(jCellId.toString());
                }
                
            } catch (Exception ignore) {
                TMCoreMediator.reportException(ignore);
            }
            
        }
        
        // The sections from here on are written for every SIM. An exception escaping their inner
        // catches, such as from appendProcessMemory or appendDataLimits, skips every remaining
        // section through the catch at the end.
        try {
            // Coordinates and time are written here as decimal doubles and milliseconds at full
            // precision, unlike the scaled hex form of appendLocation.
            builder.append("Location{");
            try {
                final Location location = TMCoreMediator.getLastLocation();
                if (location != null) {
                    builder.append("lat{");
                    builder.append(location.getLatitude());
                    builder.append("}");
                    
                    builder.append("lng{");
                    builder.append(location.getLongitude());
                    builder.append("}");
                    
                    builder.append("alt{");
                    builder.append(location.getAltitude());
                    builder.append("}");
                    
                    builder.append("date{");
                    builder.append(location.getTime());
                    builder.append("}");
                    
                    builder.append("provider{");
                    builder.append(location.getProvider());
                    builder.append("}");
                    
                    builder.append("acc{");
                    builder.append(location.getAccuracy());
                    builder.append("}");
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
            builder.append("}");
            
            builder.append("Wifi{");
            try {
                final WifiProvider wifiMgr = ServiceRegistry.getWifiApi();
                if (wifiMgr != null) {
                    builder.append("Enabled{");
                    builder.append(wifiMgr.isWifiEnabled());
                    builder.append("}");
                    
                    builder.append("State{");
                    builder.append(wifiMgr.getWifiState());
                    builder.append("}");
                    
                    builder.append("Tethering{");
                    // Tethering state is read through a second getWifiApi call.
                    builder.append(ServiceRegistry.getWifiApi().isWifiApEnabled());
                    builder.append("}");
                    
                    final WifiInfo connectionInfo = wifiMgr.getConnectionInfo();
                    final FeatureFlags featureFileSettings = TMCoreMediator.getConfiguration();
                    if (connectionInfo != null) {
                        builder.append("BSSID{");
                        builder.append(connectionInfo.getBSSID());
                        builder.append("}");
                        
                        // With the isWifiSsid flag on, the SSID is written as reported; otherwise
                        // it first passes through SsidUtil.resolveSsid.
                        if (featureFileSettings.isWifiSsid()) {
                            builder.append("SSID{");
                            builder.append(connectionInfo.getSSID());
                            builder.append("}");
                        }
                        else {
                            builder.append("SSID{");
                            final String inString = connectionInfo.getSSID();
                            final String wifiSSID = SsidUtil.resolveSsid(inString);
                            builder.append(wifiSSID);
                            builder.append("}");
                        }
                        
                        builder.append("LinkSpeed{");
                        builder.append(connectionInfo.getLinkSpeed());
                        builder.append("}");
                        
                        
                        builder.append("NetworkID{");
                        builder.append(connectionInfo.getNetworkId());
                        builder.append("}");
                        
                        builder.append("RSSI{");
                        builder.append(connectionInfo.getRssi());
                        builder.append("}");
                    }
                } else {
                    // A missing wifi provider writes the WifiMgr{null} marker inside Wifi{}.
                    builder.append("WifiMgr{null}");
                }
            } catch (Exception ignore) {
                TMCoreMediator.reportException(ignore);
            }
            builder.append("}");
            
            builder.append("sys{");
            try {
                builder.append("uptime{");
                // Both times are written in whole seconds by integer division, so 3723999 ms gives
                // 3723.
                builder.append(SystemInfo.getElapsedRealtime()/1000);
                builder.append("}");
                
                builder.append("waketime{");
                builder.append(SystemInfo.getUptimeMillis()/1000);
                builder.append("}");
                
                builder.append("StorageInternalAvailable{");
                builder.append(SystemInfo.getInternalAvailableSpace());
                builder.append("}");
                
                builder.append("StorageInternalFree{");
                builder.append(SystemInfo.getInternalFreeSpace());
                builder.append("}");
                
                builder.append("StorageInternalTotal{");
                builder.append(SystemInfo.getInternalTotalSpace());
                builder.append("}");
                
                // The external storage values are strings and each is left out when null.
                final String externalAvailableSpace = SystemInfo.getExternalAvailableSpace();
                if (externalAvailableSpace != null) {
                    builder.append("StorageExternalAvailable{");
                    builder.append(externalAvailableSpace);
                    builder.append("}");
                }
                
                final String externalFreeSpace = SystemInfo.getExternalFreeSpace();
                if (externalFreeSpace != null) {
                    builder.append("StorageExternalFree{");
                    builder.append(externalFreeSpace);
                    builder.append("}");
                }
                
                final String externalTotalSpace = SystemInfo.getExternalTotalSpace();
                if (externalTotalSpace != null) {
                    builder.append("StorageExternalTotal{");
                    builder.append(externalTotalSpace);
                    builder.append("}");
                }
                
                builder.append("StorageInternalPath{");
                builder.append(SystemInfo.getDataPath());
                builder.append("}");
                
                builder.append("StorageExternalPath{");
                builder.append(SystemInfo.getExternalPath());
                builder.append("}");
                
                builder.append("PrefsInitTs{");
                // The stored millisecond value is wrapped in a Date for DateUtil.formatDate.
                builder.append(DateUtil.formatDate(new Date(AppPrefs.getPrefsInitTs())));
                builder.append("}");
                
            } catch (Exception ignore) {
                TMCoreMediator.reportException(ignore);
            }
            builder.append("}");
            
            // profile has no try of its own, so a failure while reading memory or app sizes skips
            // the rest of the header through the outer catch.
            builder.append("profile{");
            appendProcessMemory(builder, "mem");
            appendAppSizes(builder);
            builder.append("}");
            builder.append("eval{");
            try {
                // eval holds traffic statistics; its braces are outside the try so they match even
                // when the statistics fail.
                NetStats.appendTrafficStats(builder);
            } catch (Exception ignore) {
                TMCoreMediator.reportException(ignore);
            }
            builder.append("}");
            try {
                // The cell-state summary is appended with no wrapper tag of its own, and a failure
                // is only logged.
                builder.append(TMCoreMediator.getCellState(ServiceRegistry.getSimApi()).getSummary());
            } catch (Exception e) {
                Logger.logException(LOG_TAG, e);
            }
            
            try {
                builder.append("APNS{");
                final HashSet<ApnDescriptor> apnSet = NetworkUtil.getApnSet(TMCoreMediator.getContext());
                if (apnSet != null) {
                    // APN descriptors are numbered from 0 in the HashSet's iteration order, which
                    // is not sorted.
                    int i = 0;
                    for (final ApnDescriptor descriptor : apnSet) {
                        descriptor.appendDescription(builder, i++);
                    }
                }
            } catch (Exception e) {
                Logger.logException(LOG_TAG, e);
            } finally {
                // The finally block closes APNS{ even when fetching the set fails.
                builder.append("}");
            }
            
            appendDataLimits(builder);
            appendLocationConfig(builder);
            TMCoreMediator mediator = TMCoreMediator.getInstance();
            
            
            final TaskManager taskManager = mediator.getTaskManager();
            if (taskManager != null) {
                taskManager.describeTasks(builder);
            }
            
            final PersonalizationManager personalizationManager = mediator.getPersonalization();
            if (personalizationManager != null) {
                personalizationManager.appendDetails(builder);
            }
            
            // prcInf writes e as 1 or 0 from the proc setting and t as the ordinal of the
            // process-info type.
            String procEnabled = TMCoreMediator.getSettings().isProc() ? "1" : "0";
            String processType = String.valueOf(SystemInfo.getProcessInfoType().ordinal());
            builder.append("prcInf{");
            builder.append("v{1}");
            builder.append("e{");
            builder.append(procEnabled);
            builder.append("}");
            builder.append("t{");
            builder.append(processType);
            builder.append("}");
            builder.append("}");
            
            
            final DualSimManager dualSimMgr = mediator.getDualSimManager();
            if (dualSimMgr != null) {
                dualSimMgr.appendState(builder);
            }

            final AppOptimizer sysOptimizer = mediator.getAppOptimizer();
            if (sysOptimizer != null) {
                sysOptimizer.appendTo(builder);
            }

            // Network capabilities appear in the header as well as in snapshots; below Android M
            // nothing is written.
            appendNetworkCapabilities(builder);
            appendSchedulerStats(builder);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }  
        
    
    /**
     * Writes one JSON object whose schedulerStats member holds logger0 for the main-thread handler
     * and logger1 for the IO-thread handler.
     */
    private static void appendSchedulerStats(final StringBuilder builder) {
        JsonObject loggers = new JsonObject();
        appendSchedulerLogger(loggers, Schedulers.mainThread().getHandler(), 0);
        appendSchedulerLogger(loggers, Schedulers.ioThread().getHandler(), 1);
        JsonObject schedulerStats = new JsonObject();
        schedulerStats.putObject("schedulerStats", loggers);
        builder.append(schedulerStats.toString());
    }
    
    private static void appendSchedulerLogger(final JsonObject loggers, final Handler handler, final int index) {
        final JsonObject loggerStats = new JsonObject();
        // A handler that is not a NamedHandler has no stats, so its key is left out and the inner
        // object can be empty.
        if (handler instanceof NamedHandler) {
            ((NamedHandler) handler).getStats().fill(loggerStats);
            loggers.putObject("logger" + index, loggerStats);
        }
    }

    /**
     * Writes the NetPerform component's version name and code as the JSON object npcomp{vn, vc};
     * failures are only logged.
     */
    private static void appendNetPerformInfo(final StringBuilder builder) {
        try {
            final JsonObject versionJson = new JsonObject().put("vn", NetPerformComponent.getVersion())
                    .put("vc", NetPerformComponent.getVersionCode());
            builder.append(new JsonObject().putObject("npcomp", versionJson).toString());
        } catch (Exception e) {
            Logger.logException(LOG_TAG, e);
        }
    }

    /**
     * Writes this app's own package fields inside pi{...}. If the package lookup throws, nothing
     * is written because pi{ is not yet opened; failures inside appendPackageInfo are caught
     * there, so pi is then still closed.
     */
    private static void appendOwnPackageInfo(final StringBuilder builder) {
        try {
            final PackageSummary pkgInfo = ServiceRegistry.getPackageInfoProvider().getPackageInfoWithMetaData(TMCoreMediator.getPackageName());
            builder.append("pi{");
            appendPackageInfo(builder, pkgInfo);
            builder.append("}");
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }
    
    /**
     * Writes code, data, cache and database sizes as four tags, and nothing when SystemInfo
     * returns no sizes.
     */
    private static void appendAppSizes(StringBuilder builder) {
        final SystemInfo.StorageSizes storageSizes = SystemInfo.getAppStorageSizes();
        if (storageSizes != null) {
            builder.append("appSize{");
            builder.append(storageSizes.codeBytes);
            builder.append("}");
            
            builder.append("dataSize{");
            builder.append(storageSizes.dataBytes);
            builder.append("}");
            
            builder.append("cacheSize{");
            builder.append(storageSizes.cacheBytes);
            builder.append("}");
            
            builder.append("dbSize{");
            builder.append(storageSizes.databaseBytes);
            builder.append("}");
        }
    }

    /**
     * Writes the push channel id, named user and FCM instance id as a JSON object, each
     * Base64-encoded without line breaks and left out when empty. The getters must not return
     * null, because contentEquals is called on the result and the exception would end the caller's
     * try block.
     */
    private static void appendUserAgentIds(final StringBuilder builder) {
        JsonObject uaIds = new JsonObject();
        
        final String channelID = PushIds.getChannelId();
        if (!channelID.contentEquals("")) {
            // getBytes uses the platform default charset before encoding.
            final String encodedID = Base64.encodeToString(channelID.getBytes(), Base64.NO_WRAP);
            uaIds.put("uaChnId", encodedID);
        }
        
        final String namedUser = PushIds.getNamedUser();
        if (!namedUser.contentEquals("")) {
            final String encodedID = Base64.encodeToString(namedUser.getBytes(), Base64.NO_WRAP);
            uaIds.put("uaNamUsr", encodedID);
        }
        
        final String FCMID = PushIds.getFcmInstanceId();
        if (!FCMID.contentEquals("")) {
            final String encodedID = Base64.encodeToString(FCMID.getBytes(), Base64.NO_WRAP);
            uaIds.put("fcmInstanceId", encodedID);
        }
        builder.append(uaIds.toString());
    }
    
    /**
     * Only when the data-location feature is on, writes locConf{...} with the home and work BSSID,
     * SSID and serving-cell preferences. The closing brace is outside the try, so it is written
     * even when reading the preferences fails.
     */
    private static void appendLocationConfig(final StringBuilder builder) {
        final FeatureFlags configuration = TMCoreMediator.getConfiguration();
        if (configuration.isDataLocation()) {
            builder.append("locConf{");
            try {
                // Each preference falls back to null, which like an empty string leaves its tag
                // out.
                final String bssidHome = AppPrefs.getString("loctraffic.bssid_home", null);
                final String ssidHome = AppPrefs.getString("loctraffic.name_home", null);
                final String cellsHome = AppPrefs.getString("loctraffic.servingcells_home", null);
                
                final String bssidWork = AppPrefs.getString("loctraffic.bssid_work", null);
                final String ssidWork = AppPrefs.getString("loctraffic.name_work", null);
                final String cellsWork = AppPrefs.getString("loctraffic.servingcells_work", null);
                
                if (bssidHome != null && bssidHome.length() > 0) {
                    builder.append("bssidHome{");
                    builder.append(bssidHome);
                    builder.append("}");
                }
                if (ssidHome != null && ssidHome.length() > 0) {
                    builder.append("ssidHome{");
                    builder.append(ssidHome);
                    builder.append("}");
                }
                if (cellsHome != null && cellsHome.length() > 0) {
                    builder.append("cellsHome{");
                    builder.append(cellsHome);
                    builder.append("}");
                }
                if (bssidWork != null && bssidWork.length() > 0) {
                    builder.append("bssidWork{");
                    builder.append(bssidWork);
                    builder.append("}");
                }
                if (ssidWork != null && ssidWork.length() > 0) {
                    builder.append("ssidWork{");
                    builder.append(ssidWork);
                    builder.append("}");
                }
                if (cellsWork != null && cellsWork.length() > 0) {
                    builder.append("cellsWork{");
                    builder.append(cellsWork);
                    builder.append("}");
                }
            } catch (Exception ignore) {
                TMCoreMediator.reportException(ignore);
            }
            builder.append("}");
        }
    }
    
    /**
     * Writes the data, voice and SMS limits of the session's usage-limit manager inside
     * limits{v{2}...}; with no session, no manager or no limits at all, nothing is written.
     */
    private static void appendDataLimits(StringBuilder builder) {
        final TraceMonitor sysMonitor = TMCoreMediator.getSession();
        if (sysMonitor == null) {
            return;
        }
        final UsageLimitManager phoneUsage = sysMonitor.getUsageLimitManager();
        if (phoneUsage == null) {
            return;
        }
        // Limits are collected in their own builder so the limits wrapper appears only when at
        // least one limit exists.
        final StringBuilder limitBuilder = new StringBuilder(1024);
        final List<DataLimit> dataLimits = phoneUsage.getDataLimits();
        if (dataLimits != null && !dataLimits.isEmpty()) {
            for (int index = 0; index < dataLimits.size(); ++index) {
                final DataLimit l = dataLimits.get(index);
                // Each data limit is indexed from 0 and holds seven |-separated fields: direction,
                // connection type, location and period ordinals, the limit, then the start and
                // period-end timestamps. Ordinals 0, 1, 0, 2 with limit 500 give
                // datalimit_0{0|1|0|2|500|start|end}.
                limitBuilder.append("datalimit_");
                limitBuilder.append(index);
                limitBuilder.append("{");
                limitBuilder.append(l.getDirection().ordinal());
                limitBuilder.append("|");
                limitBuilder.append(l.getConnectionType().ordinal());
                limitBuilder.append("|");
                limitBuilder.append(l.getLocation().ordinal());
                limitBuilder.append("|");
                limitBuilder.append(l.getPeriod().ordinal());
                limitBuilder.append("|");
                limitBuilder.append(l.getLimit());
                limitBuilder.append("|");
                limitBuilder.append(DateUtil.formatTimestamp(l.getStartTime()));
                limitBuilder.append("|");
                limitBuilder.append(DateUtil.formatTimestamp(l.getPeriodEnd()));
                limitBuilder.append("}");
            }
        }
        final List<VoiceLimit> voiceLimits = phoneUsage.getVoiceLimits();
        if (voiceLimits != null && !voiceLimits.isEmpty()) {
            for (int index = 0; index < voiceLimits.size(); ++index) {
                final VoiceLimit l = voiceLimits.get(index);
                // Voice limits have no connection type, so they carry six fields: direction,
                // location, period, limit, start and end.
                limitBuilder.append("voicelimit_");
                limitBuilder.append(index);
                limitBuilder.append("{");
                limitBuilder.append(l.getDirection().ordinal());
                limitBuilder.append("|");
                limitBuilder.append(l.getLocation().ordinal());
                limitBuilder.append("|");
                limitBuilder.append(l.getPeriod().ordinal());
                limitBuilder.append("|");
                limitBuilder.append(l.getLimit());
                limitBuilder.append("|");
                limitBuilder.append(DateUtil.formatTimestamp(l.getStartTime()));
                limitBuilder.append("|");
                limitBuilder.append(DateUtil.formatTimestamp(l.getPeriodEnd()));
                limitBuilder.append("}");
            }
        }
        final List<SmsLimit> smsLimits = phoneUsage.getSmsLimits();
        if (smsLimits != null && !smsLimits.isEmpty()) {
            for (int index = 0; index < smsLimits.size(); ++index) {
                final SmsLimit l = smsLimits.get(index);
                // SMS limits use the same six-field layout as voice limits.
                limitBuilder.append("smslimit_");
                limitBuilder.append(index);
                limitBuilder.append("{");
                limitBuilder.append(l.getDirection().ordinal());
                limitBuilder.append("|");
                limitBuilder.append(l.getLocation().ordinal());
                limitBuilder.append("|");
                limitBuilder.append(l.getPeriod().ordinal());
                limitBuilder.append("|");
                limitBuilder.append(l.getLimit());
                limitBuilder.append("|");
                limitBuilder.append(DateUtil.formatTimestamp(l.getStartTime()));
                limitBuilder.append("|");
                limitBuilder.append(DateUtil.formatTimestamp(l.getPeriodEnd()));
                limitBuilder.append("}");
            }
        }
        if (limitBuilder.length() > 0) {
           builder.append("limits{");
           builder.append("v{2}");
           builder.append(limitBuilder.toString());
           builder.append("}");
        }
    }
    
    /**
     * Returns the device section alone as hd{...}; with null settings the result is just hd{}.
     */
    public static String buildDeviceHeader(boolean dataSim, Date predefinedDate) {
        StringBuilder builder = new StringBuilder();
        builder.append("hd{");
        appendDeviceInfo(builder, dataSim, predefinedDate);
        return builder.append("}").toString();
    }
    
    /**
     * Returns h{...} holding the same device section followed by profile accounting,
     * activity-manager flags, build info and locale, in that order.
     */
    static String buildFullHeader(boolean dataSim, Date predefinedDate) {
        StringBuilder builder = new StringBuilder();
        builder.append("h{");
        appendDeviceInfo(builder, dataSim, predefinedDate);
        appendProfileAccounting(predefinedDate, builder);
        appendActivityState(builder);
        appendBuildInfo(builder);
        appendLocale(builder);
        return builder.append("}").toString();
    }
    
    /**
     * Writes profileAcc{...} only when the mediator has a data-usage state, which appends its own
     * accounting for the activation time and the current elapsed realtime; caut then gives the
     * mediator's elapsed seconds. A null activationTime throws inside the try, so the block is
     * still closed.
     */
    private static void appendProfileAccounting(final Date activationTime, final StringBuilder builder) {
        if (TMCoreMediator.getDataUsageState() != null) {
             builder.append("profileAcc{");
             try {
                 final long activationMillis = activationTime.getTime();
                 final long elapsedRealtime = SystemInfo.getElapsedRealtime();
                 TMCoreMediator.getDataUsageState().appendAccounting(builder, activationMillis, elapsedRealtime);
                 final long uptime = TMCoreMediator.getElapsedSeconds();
                 builder.append("caut{");
                 builder.append(uptime);
                 builder.append("}");
             } catch (Exception e) {
                 TMCoreMediator.reportException(e);
             }
             builder.append("}");
        }
    }
    
    /**
     * Writes activityMgr{...} from the activity-manager proxy; a null proxy gives an empty block.
     */
    private static void appendActivityState(final StringBuilder builder) {
        builder.append("activityMgr{");
        try {
            ActivityManagerProxy proxy = ServiceRegistry.getActivityApi();
            if (proxy != null) {
                // The first flag is only read from SDK 19.
                if (ServiceRegistry.getSdkVersion() >= 19) {
                    String testHarness = proxy.isRunningInTestHarness() ? "1" : "0";
                    builder.append("isLowRamDevice{");
                    builder.append(testHarness);
                    builder.append("}");
                }
                
                // The isLowRamDevice tag above carries isRunningInTestHarness and the
                // isRunningInTestHarness tag below carries isLowRamDevice; the tags form the report
                // format as it stands.
                String lowRam = proxy.isLowRamDevice() ? "1" : "0";
                builder.append("isRunningInTestHarness{");
                builder.append(lowRam);
                builder.append("}");
               
                String monkey = proxy.isUserAMonkey() ? "1" : "0";
                builder.append("isUserAMonkey{");
                builder.append(monkey);
                builder.append("}");
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        builder.append("}");
    }
    
    /**
     * Writes locale{...} from the context configuration's locale: its full string, country and
     * language codes, and their display names in the default locale.
     */
    private static void appendLocale(StringBuilder builder) {
        builder.append("locale{");
        try {
            final Locale defaultLocale = TMCoreMediator.getContext().getResources().getConfiguration().locale;
            
            builder.append("current{");
            builder.append(defaultLocale.toString());
            builder.append("}");
            
            builder.append("country{");
            builder.append(defaultLocale.getCountry());
            builder.append("}");
            
            builder.append("lang{");
            builder.append(defaultLocale.getLanguage());
            builder.append("}");
            
            builder.append("countryDisp{");
            builder.append(defaultLocale.getDisplayCountry());
            builder.append("}");
            
            builder.append("langDisp{");
            builder.append(defaultLocale.getDisplayLanguage());
            builder.append("}");
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        builder.append("}");
    }
    /**
     * Writes two blocks, android.os{...} with Build hardware fields, radio version and carrier
     * properties, and android.os.build{...} with version fields and the rooted flag. Each block's
     * braces sit outside its try, so both stay balanced after a failure.
     */
    private static void appendBuildInfo(StringBuilder builder) {
        builder.append("android.os{");
        try {
            builder.append("brand{");
            builder.append(Build.BRAND);
            builder.append("}");
            builder.append("manufacturer{");
            builder.append(Build.MANUFACTURER);
            builder.append("}");
            builder.append("model{");
            builder.append(Build.MODEL);
            builder.append("}");
            builder.append("product{");
            builder.append(Build.PRODUCT);
            builder.append("}");
            builder.append("board{");
            builder.append(Build.BOARD);
            builder.append("}");
            builder.append("bootloader{");
            builder.append(Build.BOOTLOADER);
            builder.append("}");
            builder.append("cpu_abi{");
            builder.append(Build.CPU_ABI);
            builder.append("}");
            builder.append("cpu_abi2{");
            builder.append(Build.CPU_ABI2);
            builder.append("}");
            builder.append("device{");
            builder.append(Build.DEVICE);
            builder.append("}");
            builder.append("display{");
            // display has its own try so that a failing screen-size read still leaves the
            // hardware, host and id tags to be written.
            try {
                builder.append("type{");
                builder.append(Build.DISPLAY);
                builder.append("}");
                builder.append("dimensions{");
                builder.append(ScreenState.getScreenSize());
                builder.append("}");
            } catch (Exception ignore) {
                TMCoreMediator.reportException(ignore);
            }
            builder.append("}");
            builder.append("hardware{");
            builder.append(Build.HARDWARE);
            builder.append("}");
            builder.append("host{");
            builder.append(Build.HOST);
            builder.append("}");
            builder.append("id{");
            builder.append(Build.ID);
            builder.append("}");
            appendRadioVersion(builder);
            appendCarrierCodes(builder);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        builder.append("}");
        
        builder.append("android.os.build{");
        try {
            builder.append("codename{");
            builder.append(Build.VERSION.CODENAME);
            builder.append("}");
            builder.append("sdk_int{");
            builder.append(Build.VERSION.SDK_INT);
            builder.append("}");
            builder.append("incremental{");
            builder.append(Build.VERSION.INCREMENTAL);
            builder.append("}");
            builder.append("release{");
            builder.append(Build.VERSION.RELEASE);
            builder.append("}");
            builder.append("root{");
            builder.append(AppPrefs.isDeviceRooted());
            builder.append("}");
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        builder.append("}");
    }
    
    /**
     * Adds four ro.csc system properties through appendSystemProperty, each under its own property
     * name as tag.
     */
    private static void appendCarrierCodes(StringBuilder builder) {
        final String countryCode = "ro.csc.country_code";
        appendSystemProperty(builder, countryCode);
        
        final String cscCode = "ro.csc.countryiso_code";
        appendSystemProperty(builder, cscCode);
        
        final String salesCode = "ro.csc.sales_code";
        appendSystemProperty(builder, salesCode);
        
        final String omcnwCode = "ro.csc.omcnw_code";
        appendSystemProperty(builder, omcnwCode);
    }
    
    /**
     * Missing or empty properties are left out; otherwise the full property name is the tag, as in
     * ro.csc.sales_code{value}.
     */
    private static void appendSystemProperty(StringBuilder builder, final String propertyName){
        final String systemProperty = DeviceProperties.getProperty(propertyName);
        if (systemProperty != null && systemProperty.length() > 0) {
            builder.append(propertyName);
            builder.append("{");
            builder.append(systemProperty);
            builder.append("}");
        }
    }
    
    /**
     * Below SDK 14 the static Build.RADIO is read and from 14 on Build.getRadioVersion(); a null
     * version is appended by StringBuilder as the text null.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void appendRadioVersion(StringBuilder builder) {
        if (ServiceRegistry.getSdkVersion() < 14) {
            builder.append("radio{");
            builder.append(Build.RADIO);
            builder.append("}");
        } else {
            builder.append("radio{");
            builder.append(Build.getRadioVersion());
            builder.append("}");
        }
    }
    
    /**
     * Writes nwcaps{v{1}ts{...}dl{...}ul{...}} with the active network's downstream and upstream
     * link bandwidth in kbps, only from Android M and only when capabilities are available.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void appendNetworkCapabilities(final StringBuilder builder) {
        if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.M) return;
        NetworkCapabilities nwCaps = NetworkUtil.getActiveNetworkCapabilities();
        if (nwCaps != null) {
            builder.append("nwcaps{");
            try {
                builder.append("v{1}");
                builder.append("ts{");
                builder.append(DateUtil.formatTimestamp(SystemInfo.getCurrentTimeMillis()));
                builder.append("}");
                builder.append("dl{");
                builder.append(nwCaps.getLinkDownstreamBandwidthKbps());
                builder.append("}");
                builder.append("ul{");
                builder.append(nwCaps.getLinkUpstreamBandwidthKbps());
                builder.append("}");
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
            builder.append("}");
        }
    }
   
    /**
     * Pattern yyyyMMddHHmmss gives 14 digits, year through second, in the default time zone; it is
     * used for t1s in appendDeviceInfo.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
}
