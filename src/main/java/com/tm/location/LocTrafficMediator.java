/*
 * Splits the device's daily traffic counts by where the device is: home, work, out or roaming.
 * Wifi state changes and data-capable cell changes drive resolvePlace. It matches the connected
 * BSSID against the stored home and work BSSIDs and, when wifi is not enabled, matches the last
 * cell against cells learned at those places. Every place change first calls flushTraffic, which
 * reads today's usage from the UsageTracker, subtracts what was already counted and adds the
 * increment to the TrafficStore of the place being left. Home and work identities persist in
 * preferences, and per-place counters go through each store's Persistable cycle.
 */
package com.tm.location;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.DataHelper;
import com.tm.common.Logger;
import com.tm.common.Persistable;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.t.platform.WifiProvider;
import com.tm.monitor.CellInfoListener;
import com.tm.monitor.ConnectionListener;
import com.tm.monitor.ListenerRegistry;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.signal.CellSignal;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.trace.TrafficCounters;
import com.tm.x.usage.UsageTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

public class LocTrafficMediator implements ConnectionListener, CellInfoListener, Persistable {

    /**
     * Each value has its own TrafficStore. ROAMING persists through wifi changes until
     * handleCellLocation sees that roaming has ended.
     */
    public enum Place {
        SPENT_OUT,
        HOME,
        WORK,
        ROAMING
    }

    private Place currentPlace = Place.SPENT_OUT;
    private String homeBssid;
    private String homeName;
    /**
     * Cells seen while connected to the home or work BSSID; they let the place be recognised when
     * wifi is off.
     */
    private ArrayList<CellState> homeCells = new ArrayList<>(5);
    private String workBssid;
    private String workName;
    private ArrayList<CellState> workCells = new ArrayList<>(5);

    /**
     * Scratch calendar reused by flushTraffic for the current time.
     */
    private final Calendar calendar = new GregorianCalendar();
    private final WifiProvider wifi;
    private final UsageTracker usageTracker;
    private final TrafficStore homeTraffic;
    private final TrafficStore workTraffic;
    private final TrafficStore spentOutTraffic;
    private final TrafficStore roamingTraffic;
    /**
     * Time of the previous flush, and the day usage already attributed; flushTraffic uses both to
     * compute increments.
     */
    private Calendar lastCalendar;
    private TrafficCounters lastDayTraffic;
    /**
     * Wifi state from the latest resolvePlace call, reused when a cell change re-resolves the
     * place.
     */
    private int lastWifiState;
    private CellState lastCell;

    /**
     * The increment baseline starts at today's usage, so traffic from before construction goes to
     * no place. Listener registration is skipped when the network monitor is absent.
     */
    public LocTrafficMediator(UsageTracker usageTracker) {
        wifi = ServiceRegistry.getWifiApi();
        this.usageTracker = usageTracker;


        homeTraffic = new TrafficStore(Place.HOME);
        workTraffic = new TrafficStore(Place.WORK);
        spentOutTraffic = new TrafficStore(Place.SPENT_OUT);
        roamingTraffic = new TrafficStore(Place.ROAMING);
        lastCalendar = new GregorianCalendar();
        lastCalendar.setTimeInMillis(SystemInfo.getCurrentTimeMillis());
        lastDayTraffic = this.usageTracker.getUsageForDay(lastCalendar);
        ListenerRegistry networkMonitor = TMCoreMediator.getInstance().getNetworkMonitor();
        if (networkMonitor != null) {
            networkMonitor.addCellInfoListener(this);
            networkMonitor.addConnectionListener(this);
        }
    }

    @Override
    public void onWifiStateChanged(int state) {
        try {
            Logger.logInfo("RO.LocationTraffic", "Wifi state changed: " + state);
            // The resolved place flushes traffic only if it differs from the current one.
            Place resolvedPlace = resolvePlace(state);
            setPlace(resolvedPlace);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * A null cell is replaced by the current cell from telephony. When not roaming, the place is
     * first forced to SPENT_OUT, which also leaves ROAMING, so resolvePlace can choose a fresh
     * place. Each setPlace that changes the place flushes traffic first.
     */
    private void handleCellLocation(CellState cell) {
        try {
            if (cell == null) {
                final TelephonyProvider tapi = ServiceRegistry.getSimApi();
                cell = TMCoreMediator.getCellState(tapi);
            }
            Logger.logInfo("RO.LocationTraffic", "Cell location changed ");

            if (NetworkUtil.isRoaming()) {
                setPlace(Place.ROAMING);
            } else {
                setPlace(Place.SPENT_OUT);
                lastCell = cell;
                Place resolvedPlace = resolvePlace(lastWifiState);
                setPlace(resolvedPlace);
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    public void onCellLocationChanged(CellState cell) {
        // Only cells that support data change the place; the cell must be non-null because it is
        // dereferenced here.
        if (cell.supportsNetworkType(CellRecord.NetworkType.DATA))
            handleCellLocation(cell);
    }

    /**
     * With wifi enabled and a BSSID, home is checked before work, and the last cell is recorded
     * for a matched place; an unknown or missing BSSID gives SPENT_OUT. With wifi in any other
     * state, the last cell (fetched from telephony if unset) is matched against home cells, then
     * work cells. While the current place is ROAMING it is returned at once, and lastWifiState is
     * not updated.
     */
    private Place resolvePlace(int wifiState) {
        Place place = Place.SPENT_OUT;
        String bssid = null;
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            bssid = info.getBSSID();
        }

        if (currentPlace == Place.ROAMING) {
            return Place.ROAMING;
        }
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            if (bssid != null) {
                if (bssid.equals(homeBssid)) {
                    place = Place.HOME;
                } else if (bssid.equals(workBssid)) {
                    place = Place.WORK;
                }

                if (lastCell != null) {
                    recordCell(lastCell, place);
                }
            }
        } else {
            if (lastCell == null) {
                final TelephonyProvider tapi = ServiceRegistry.getSimApi();
                lastCell = TMCoreMediator.getCellState(tapi);
            }
            if (containsCell(homeCells, lastCell)) {
                place = Place.HOME;
            } else if (containsCell(workCells, lastCell)) {
                place = Place.WORK;
            } else {
                place = Place.SPENT_OUT;
            }
        }

        lastWifiState = wifiState;
        return place;
    }

    /**
     * Clears home counters and identity, then re-resolves the place from the last cell, so a
     * device counted as home moves to whichever place still matches.
     */
    public void resetHome() {
        homeTraffic.clearDaily();
        homeBssid = null;
        homeName = null;
        homeCells.clear();
        handleCellLocation(lastCell);
    }


    /**
     * Same as resetHome, for the work identity and store.
     */
    public void resetWork() {
        workTraffic.clearDaily();
        workBssid = null;
        workName = null;
        workCells.clear();
        handleCellLocation(lastCell);
    }

    /**
     * Only the stored counters are cleared; the place is not re-resolved.
     */
    public void resetSpentOut() {
        spentOutTraffic.clearDaily();
    }


    /**
     * Only the stored counters are cleared; the place is not re-resolved.
     */
    public void resetRoaming() {
        roamingTraffic.clearDaily();
    }


    @Override
    public void onRssiChanged(int rssi) {
    }

    @Override
    public void onCellInfoChanged(CellRecord cellInfo) {
    }

    @Override
    public void onSignalStrengthChanged(CellSignal signalStrength) {
    }


    @Override
    public void onNetworkInfoChanged(NetworkInfo info) {
    }

    @Override
    public void onScanResultsAvailable(List<ScanResult> list) {
    }

    /**
     * Adds the cell to the HOME or WORK list unless an equal cell is already there; any other
     * place records nothing.
     */
    private void recordCell(CellState cell, Place place) {
        boolean found = false;
        if (place == Place.HOME) {
            for (CellState dbCell : homeCells) {
                if (dbCell.equals(cell)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                homeCells.add(cell);
            }
        } else if (place == Place.WORK) {
            for (CellState dbCell : workCells) {
                if (dbCell.equals(cell)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                workCells.add(cell);
            }
        }
    }

    public Place getPlace() {
        return currentPlace;
    }


    /**
     * Flushing before the switch charges traffic since the last flush to the place being left.
     * Setting the same place again does not flush.
     */
    void setPlace(Place place) {
        if (place != currentPlace)
            flushTraffic();
        currentPlace = place;
    }

    /**
     * A null list or null cell never matches; comparison uses CellState.equals.
     */
    private boolean containsCell(ArrayList<CellState> cells, CellState cell) {
        if (cells == null || cell == null) return false;
        for (CellState dbCell : cells) {
            if (cell.equals(dbCell)) return true;
        }
        return false;
    }

    /**
     * Tracker usage is a running daily total, so each flush subtracts the previous total to get
     * the increment. On a day change, yesterday's remainder goes to yesterday's entry and today's
     * full total so far goes to today, both under the current place. Example: a baseline of 80 MB
     * taken yesterday and a final yesterday total of 100 MB add 20 MB to yesterday.
     */
    public void flushTraffic() {
        long timestamp = SystemInfo.getCurrentTimeMillis();
        calendar.setTimeInMillis(timestamp);
        if (lastCalendar.get(Calendar.DAY_OF_YEAR) != calendar.get(Calendar.DAY_OF_YEAR)) {
            TrafficCounters yesterdayTraffic = usageTracker.getUsageForDay(lastCalendar);
            diffTraffic(lastDayTraffic, yesterdayTraffic);
            recordTraffic(lastCalendar.getTimeInMillis(), yesterdayTraffic);
            TrafficCounters todayTraffic = usageTracker.getUsageForDay(calendar);
            //no diff required for day-change
            recordTraffic(calendar.getTimeInMillis(), todayTraffic);
            lastDayTraffic = todayTraffic;
        } else {
            TrafficCounters todayUsage = usageTracker.getUsageForDay(calendar);
            diffTraffic(lastDayTraffic, todayUsage);
            recordTraffic(calendar.getTimeInMillis(), todayUsage);
        }
        lastCalendar.setTimeInMillis(timestamp);
    }

    /**
     * Uses currentPlace, which setPlace has not yet changed when it flushes.
     */
    private void recordTraffic(long timestamp, TrafficCounters usage) {
        switch (currentPlace) {
            case HOME:
                homeTraffic.addSample(timestamp, usage);
                break;
            case WORK:
                workTraffic.addSample(timestamp, usage);
                break;
            case SPENT_OUT:
                spentOutTraffic.addSample(timestamp, usage);
                break;
            case ROAMING:
                roamingTraffic.addSample(timestamp, usage);
                break;
        }
    }

    /**
     * Turns each counter in current into its increment over old, and sets old to current's raw
     * value so it becomes the next baseline. A counter that did not grow gives 0 rather than a
     * negative number. Example: old 100 and current 150 leave current at 50 and old at 150.
     */
    private static void diffTraffic(TrafficCounters old, TrafficCounters current) {
        long lastMobileRx = current.mobileRx;
        current.mobileRx = current.mobileRx > old.mobileRx ? current.mobileRx - old.mobileRx : 0;
        old.mobileRx = lastMobileRx;
        long lastMobileTx = current.mobileTx;
        current.mobileTx = current.mobileTx > old.mobileTx ? current.mobileTx - old.mobileTx : 0;
        old.mobileTx = lastMobileTx;

        long lastWifiRx = current.wifiRx;
        current.wifiRx = current.wifiRx > old.wifiRx ? current.wifiRx - old.wifiRx : 0;
        old.wifiRx = lastWifiRx;

        long lastWifiTx = current.wifiTx;
        current.wifiTx = current.wifiTx > old.wifiTx ? current.wifiTx - old.wifiTx : 0;
        old.wifiTx = lastWifiTx;
    }

    /**
     * Returns the chosen store's counters grouped by day between minTime and maxTime, or an empty
     * map if no store matches.
     */
    public TreeMap<Long, TrafficCounters> getTrafficMap(Place place, long minTime, long maxTime) {
        TreeMap<Long, TrafficCounters> seriesData = new TreeMap<>();
        TrafficStore theStorage = null;
        switch (place) {
            case HOME:
                theStorage = homeTraffic;
                break;
            case WORK:
                theStorage = workTraffic;
                break;
            case SPENT_OUT:
                theStorage = spentOutTraffic;
                break;
            case ROAMING:
                theStorage = roamingTraffic;
                break;
        }
        if (theStorage != null) {
            seriesData = theStorage.getRange(minTime, maxTime);
        }
        return seriesData;
    }

    @Override
    public String getTag() {
        return "RO.LocationTraffic";
    }

    @Override
    public void persist(DataHelper dataHelper) throws Exception {
        spentOutTraffic.persist(dataHelper);
        workTraffic.persist(dataHelper);
        homeTraffic.persist(dataHelper);
        roamingTraffic.persist(dataHelper);
    }

    @Override
    public boolean shouldSerialize() {
        // Flushing first makes the snapshots include pending traffic. Home and work cells are
        // saved as each cell's toString followed by "|", and each store then prunes and copies its
        // counters for persist.
        flushTraffic();
        PrefsEditor prefs = new PrefsEditor();
        prefs.put("loctraffic.bssid_home", homeBssid);
        prefs.put("loctraffic.name_home", homeName);
        StringBuffer homeCellsString = new StringBuffer();
        for (CellState cell : homeCells) {
            homeCellsString.append(cell.toString());
            homeCellsString.append("|");
        }
        prefs.put("loctraffic.servingcells_home", homeCellsString.toString());

        prefs.put("loctraffic.bssid_work", workBssid);
        prefs.put("loctraffic.name_work", workName);
        StringBuffer workCellsString = new StringBuffer();
        for (CellState cell : workCells) {
            workCellsString.append(cell.toString());
            workCellsString.append("|");
        }
        prefs.put("loctraffic.servingcells_work", workCellsString.toString());
        prefs.apply();
        spentOutTraffic.shouldSerialize();
        workTraffic.shouldSerialize();
        homeTraffic.shouldSerialize();
        roamingTraffic.shouldSerialize();
        return true;
    }

    @Override
    public void finish() {
        // Drops each store's saved copy once persisting is over.
        spentOutTraffic.finish();
        workTraffic.finish();
        homeTraffic.finish();
        roamingTraffic.finish();
    }

    /**
     * Rebuilds home and work identity from preferences, splitting cell lists on "|" and parsing
     * only non-empty tokens, so the trailing separator adds no cell. Cells are appended to the
     * existing lists without clearing them. Per-place counters load into each store's live daily
     * map, and a load failure is logged after the preferences have already been restored.
     */
    public void restoreFrom(DataHelper dataHelper) {
        homeBssid = AppPrefs.getString("loctraffic.bssid_home", null);
        homeName = AppPrefs.getString("loctraffic.name_home", null);
        String cellsHomeStr = AppPrefs.getString("loctraffic.servingcells_home", "");
        if (cellsHomeStr != null && cellsHomeStr.length() > 0) {
            String[] cellsTokensHome = cellsHomeStr.split("\\|");
            for (String cellStr : cellsTokensHome) {
                if (cellStr != null && cellStr.length() > 0) {
                    CellState cellHome = CellState.parse(cellStr);
                    homeCells.add(cellHome);
                }
            }
        }

        Logger.logInfo("RO.LocationTraffic", "Restore_DB");
        workBssid = AppPrefs.getString("loctraffic.bssid_work", null);
        Logger.logInfo("RO.LocationTraffic", "Restore_DB BSSID_WORK: " + (workBssid == null ? "null" : workBssid));
        workName = AppPrefs.getString("loctraffic.name_work", null);
        String cellsWorkStr = AppPrefs.getString("loctraffic.servingcells_work", "");
        if (cellsWorkStr != null && cellsWorkStr.length() > 0) {
            String[] cellsTokensWork = cellsWorkStr.split("\\|");
            for (String cellStr : cellsTokensWork) {
                if (cellStr != null && cellStr.length() > 0) {
                    CellState cellWork = CellState.parse(cellStr);
                    workCells.add(cellWork);
                }
            }
        }

        try {
            dataHelper.loadTrafficByPlace(spentOutTraffic.getDailyTraffic(), Place.SPENT_OUT);
            dataHelper.loadTrafficByPlace(workTraffic.getDailyTraffic(), Place.WORK);
            dataHelper.loadTrafficByPlace(homeTraffic.getDailyTraffic(), Place.HOME);
            dataHelper.loadTrafficByPlace(roamingTraffic.getDailyTraffic(), Place.ROAMING);
        } catch (Exception e) {
            Logger.logExceptionWithMessage("RO.LocationTraffic", e, "store to database: LocTrafficMediator");
        }
    }
}
