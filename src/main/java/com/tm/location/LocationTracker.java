package com.tm.location;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import com.tm.cell.CellState;
import com.tm.cell.CellRecord;
import com.tm.common.ConnectionState;
import com.tm.common.Logger;
import com.tm.config.CoreConfig;
import com.tm.config.ReportSource;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.device.ServiceRegistry;
import com.tm.monitor.CellInfoListener;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.signal.CellSignal;
import com.tm.wifi.WifiStats;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The LocationTracker class holds the latest GPS, network and passive
 * locations and collects the filtered location traces.
 */
public class LocationTracker implements ReportSource,
		ReportSource.MessageHeader, CellInfoListener {

	private final String traceVersion = "v{5}";

	// Options

	private boolean traceMode = false; // true: each record is sent directly
										// and the buffer is not used;
	// false: records are kept in the in-memory buffer
	private ArrayList<LocationRecord> traces = null;

	private ReentrantLock traceLock = null;

	private WifiStats wifiStats = null;

	private boolean wifiScanEnabled = true;

	// Location Handling

	private Location gpsLocation;
	private Location networkLocation;
	private Location passiveLocation;

	private GpsStatus gpsStatus;

	private boolean useSparseFilter = false;

	// Filter Options

	private static int maxAccuracy = 1000;
	private static long minIntervalMs = 55000; // minimum interval between
												// measurements
	private static double distanceThreshold = 15.0; // minimum distance
													// between
													// measurements
	private static long maxIntervalMs = 600000; // interval after which a
												// location is taken anyway
	private static int accuracyDivisor = 2; // accuracy relation between the
											// last and the new one
	private Location lastLocation;

	private static long sparseGapMs = 2000; // 2 seconds

	private int traceCount;

	private int traceLength;

	/**
	 * Construct a new LocationTracker object
	 *
	 * @param wifi
	 *            the source of the Wi-Fi dump added to network locations
	 */
	public LocationTracker(WifiStats wifi) {

		CoreConfig options = null;

		this.wifiStats = null;
		this.wifiScanEnabled = true;
		this.useSparseFilter = false;
		this.signalInfo = null;

		options = TMCoreMediator.getSettings();

		if (options != null) {
			traceMode = options.isLocationsPersistent();
			if (isTraceMode()) {
				traces = null;
				traceLock = null;
				traceCount = 0;
				traceLength = 0; // length of the trace String
			} else {
				traces = new ArrayList<LocationRecord>(options.getLocationsMax());
				traceLock = new ReentrantLock();
			}

			this.wifiStats = wifi;

			wifiScanEnabled = options.isLocationsWifiScan();
			maxAccuracy = options.getCritAccMin();
			minIntervalMs = options.getCritDur();
			distanceThreshold = options.getCritDist();
			maxIntervalMs = options.getCritDistShort();
			accuracyDivisor = options.getCritAcc();
			useSparseFilter = options.isCritForce();

			TMCoreMediator.getInstance().getNetworkMonitor().addCellInfoListener(this);

		}
	}

	/**
	 * Synchronized so the filter state in lastLocation and the trace count see one caller at a
	 * time; the options are read again on each call, so getSettings must not return null here.
	 */
	public synchronized void recordLocation(Location newLocation) {

		final CoreConfig mOptions = TMCoreMediator.getSettings();

		final int maxTraces = mOptions.getLocationsMax();

		final String locProvider = newLocation.getProvider();

		// 0) filter only while the trace count is below the configured maximum
		if (traceCount < maxTraces) {

			final float newAccuracy = newLocation.getAccuracy();
			float newDistance = 0.0F;
			long newTimeDiff = 0;

			// With no earlier accepted location, distance and time difference stay zero, so the
			// sparse filter cannot fire on the first fix.
			if (lastLocation != null) {
				newDistance = newLocation.distanceTo(lastLocation);
				newTimeDiff = Math.abs(newLocation.getTime()
						- lastLocation.getTime());
			}

			boolean accepted = false;

			// 1) if config option says to use sparse filter use different
			// filter
			if (useSparseFilter
					&& newTimeDiff >= LocationTracker.sparseGapMs)
				accepted = true;

			// 2) check accuracy of new location
			if ((!accepted) && (newAccuracy <= maxAccuracy)) {
				if (this.lastLocation == null) {
					// accuracy OK and no last location saved
					accepted = true;
				} else if (newTimeDiff >= minIntervalMs && newDistance >= distanceThreshold) {
					// enough time and distance since the last location
					accepted = true;
				} else if ((newTimeDiff >= maxIntervalMs)) {
					// too long since the last location
					accepted = true;
				} else if (newAccuracy < (this.lastLocation.getAccuracy() / accuracyDivisor)) {
					// accuracy clearly better than the one before
					accepted = true;
				}
			}

			if (accepted) {
				// The location becomes the new reference even when no session exists and no record
				// is built below.
				this.lastLocation = newLocation;
				StringBuilder wifiDump = null;

				// only network locations carry the Wi-Fi dump
				if (wifiScanEnabled
						&& locProvider.equals(LocationManager.NETWORK_PROVIDER)) {
					wifiDump = wifiStats.getDump();
				}

				LocationRecord locationRecord = null;
				final TraceMonitor traceMonitor = TMCoreMediator.getSession();
				// Signal data is attached only when its timestamp lies within 120000 ms of the fix
				// time; a zero or missing timestamp means no signal data.
				if ((traceMonitor != null) && (signalInfo != null) && (signalInfo.getTimestamp() > 0) && (Math.abs(signalInfo.getTimestamp() - newLocation.getTime()) <= 120000)) {
					locationRecord = new LocationRecord(
							newLocation, ConnectionState.currentKey(), traceMonitor.getServiceState(), NetworkTypeResolver.getNetworkSubtype(),
							signalInfo, signalInfo.getTimestamp(), wifiDump);

					Logger.logVerbose("RO.Location","add location w/ cell and signal level, trace size: " + getTraceCount());
				} else {
					if (traceMonitor != null) {
						locationRecord = new LocationRecord(
								newLocation, ConnectionState.currentKey(), traceMonitor.getServiceState(),
								wifiDump);
					}
					Logger.logVerbose("RO.Location", "add location w/o cell and signal level, trace size: " + getTraceCount());
				}
				// addTrace ignores a null record, which happens when there is no session.
				addTrace(locationRecord);

				Logger.logInfo(
						"RO.Location",
						new StringBuilder().append("Location[mProvider=")
								.append(newLocation.getProvider())
								.append(",mTime=").append(newLocation.getTime())
								.append(",mLatitude=")
								.append(newLocation.getLatitude())
								.append(",mLongitude=")
								.append(newLocation.getLongitude())
								.append(",mHasAltitude=")
								.append(newLocation.hasAltitude())
								.append(",mAltitude=")
								.append(newLocation.getAltitude())
								.append(",mHasSpeed=")
								.append(newLocation.hasSpeed())
								.append(",mSpeed=")
								.append(newLocation.getSpeed())
								.append(",mHasBearing=")
								.append(newLocation.hasBearing())
								.append(",mBearing=")
								.append(newLocation.getBearing())
								.append(",mHasAccuracy=")
								.append(newLocation.hasAccuracy())
								.append(",mAccuracy=")
								.append(newLocation.getAccuracy())
								.append(",mExtras=")
								.append(newLocation.getExtras()).append("]")
								.toString());
			}
		}

		// remember the latest location of each provider
		if (locProvider.equals(LocationManager.GPS_PROVIDER)) {
			this.gpsLocation = newLocation;
		} else if (locProvider.equals(LocationManager.NETWORK_PROVIDER)) {
			this.networkLocation = newLocation;
		} else {
			this.passiveLocation = newLocation;
		}
	}

	private CellSignal signalInfo;

	public void handleGpsEvent(int event) {
		// update additional GPS information
		if (event == 4) {
			try {
				gpsStatus = ServiceRegistry.getLocationProvider().getGpsStatus(gpsStatus);
			} catch (Exception e) {
				gpsStatus = null;
			}
		}

	}

	/**
	 * Gets the last Location
	 *
	 * @return the last location that passed the filter
	 */
	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Gets the stored provider location with the earliest time.
	 *
	 * @return the selected Location
	 */
	public Location getBestLocation() {

		Location mBestLocation = null;

		// start with the passive location
		if (passiveLocation != null)
			mBestLocation = passiveLocation;

		// take the network location if none is set yet or it is older
		if (networkLocation != null) {
			if (mBestLocation == null
					|| networkLocation.getTime() < mBestLocation.getTime())
				mBestLocation = networkLocation;
		}

		// take the GPS location if none is set yet or it is older
		if (gpsLocation != null) {
			if (mBestLocation == null
					|| gpsLocation.getTime() < mBestLocation.getTime())
				mBestLocation = gpsLocation;
		}

		return mBestLocation;
	}

	public boolean isTraceMode() {

		return traceMode;
	}

	public int getTraceCount() {

		if (isTraceMode()) {
			return traceCount;
		} else {
			if (traces != null)
				return traces.size();
			else
				return 0;
		}
	}

	/**
	 * In trace mode each record is sent at once and only counted; otherwise it is kept in the
	 * buffer, which exists only in that mode.
	 */
	private void addTrace(LocationRecord record) {

		if (record != null) {
			if (isTraceMode()) {
				String traceValue = null;
				StringBuilder mBuffer = new StringBuilder();
				record.appendTo(mBuffer);
				traceValue = mBuffer.toString();

				if (traceValue != null && traceValue.length() > 0) {
					TMCoreMediator.getInstance().sendPayload(getTag(),
							traceValue);
					traceLength += traceValue.length();
					traceCount++;
				}
			} else {
				traces.add(record);
			}
		}
	}

	@Override
	public StringBuilder buildHeader() {

		// Resets only the trace mode counters; the buffered list is left untouched.
		traceCount = 0;
		traceLength = 0;

		StringBuilder trace = new StringBuilder();

		return trace;
	}

	public void writeTrace(StringBuilder buffer, boolean clearBuffer) {

		if (null == buffer)
			return;

		// With nothing buffered no "LocT{" block is written at all, so an empty trace adds
		// nothing.
		if (traces == null || traces.size() <= 0)
			return;

		this.traceLock.lock();

		try {
			// Records are appended until the buffer reaches its starting length minus one; since
			// appending only grows the buffer, this stops after the first record whenever the
			// buffer was not empty on entry.
			int partlySpillIndex = buffer.length() - 1;
			buffer.append("LocT{");
			buffer.append(getVersion());
			for (LocationRecord trace : this.traces) {
				trace.appendTo(buffer);

				if (partlySpillIndex > 0
						&& buffer.length() >= partlySpillIndex) {
					break;
				}

			}

		} catch (Exception e) {
			// the trace is still closed below
		} finally {
			buffer.append("}");
			if (clearBuffer) {
				// Clearing happens even if the loop stopped early, so records not yet written are
				// dropped.
				this.traces.clear();
			}

			this.traceLock.unlock();

		}
	}

	@Override
	public void onCellLocationChanged(CellState locationState) {

	}

	@Override
	public void onCellInfoChanged(CellRecord record) {

	}

	@Override
	public void onSignalStrengthChanged(CellSignal signal) {
		signalInfo = signal;

	}

	@Override
	public String getVersion() {
		return traceVersion;
	}

	@Override
	public MessageHeader getMetadata() {
		return this;
	}

	@Override
	public String getTag() {
		return "LocT";
	}
}
