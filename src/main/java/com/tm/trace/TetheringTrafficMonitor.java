/*
 * Detects which tethering interface is active and records byte counts for it, relative to a
 * baseline taken when that interface starts being counted. detectInterface is the entry point.
 * Below SDK 24 it asks the connectivity service for tethered interfaces by reflection and maps the
 * name to Wi-Fi (1), USB (2), Bluetooth (3) or unknown (4). Otherwise it probes /sys/class/net for
 * the known names of each type. It then compares the name and type with the previous call to keep
 * or reset the baseline, and logs a CSV row through recordTraffic. Every name found by reflection
 * goes into a set that is persisted '#'-joined in preferences and reloaded by the constructor.
 */
package com.tm.trace;

import com.tm.common.DateUtil;
import com.tm.common.Logger;
import com.tm.common.ReflectionHelper;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.WifiProvider;
import com.tm.network.SystemInfo;
import com.tm.system.NetStats;
import com.tm.prefs.AppPrefs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TetheringTrafficMonitor {
	private final String logTag = "RO.TetheringTraffic";

	private ReflectionHelper connectivityTarget;
	private WifiProvider wifiApi;
	/**
	 * Key 1 holds the rx baseline and key 2 the tx baseline; an empty map makes the next
	 * recordTraffic take a new baseline.
	 */
	private HashMap<Integer, Long> baselineCounters;
	private HashSet<String> interfaceNames;
	
	/**
	 * 0 inactive, 1 Wi-Fi, 2 USB, 3 Bluetooth, 4 active with a name matching no list.
	 */
	private int tetheringType = 0;
	/**
	 * Type seen by the previous detectInterface call, used together with interfaceName to decide
	 * whether the baseline continues.
	 */
	private int previousType = 0;
	private long deltaRx = 0;
	private long deltaTx = 0;
	/**
	 * Interface counted on the previous call, or "unknown" when none was found.
	 */
	private String interfaceName = "unknown";
	/**
	 * Maps a tethering type to the interface names probed for it; the three lists share no name.
	 */
	private HashMap<Integer, List<String>> typeInterfaces;

	public TetheringTrafficMonitor() {
		connectivityTarget = ServiceRegistry.getConnectivityProvider().getReflectionHelper();
		baselineCounters = new HashMap<Integer, Long>(2);
		interfaceNames = new HashSet<String>();
		loadInterfaceNames();
		wifiApi = ServiceRegistry.getWifiApi();

		typeInterfaces = new HashMap<Integer, List<String>>(3);

		// Interfaces for Wi-Fi tethering
		List<String> wifi = new ArrayList<String>();
		wifi.add("wlan0");
		wifi.add("wl0.1");
		wifi.add("swlan0");
		typeInterfaces.put(1, wifi);

		// Interfaces for USB tethering
		List<String> usb = new ArrayList<String>();
		usb.add("rndis0");
		usb.add("usb0");
		typeInterfaces.put(2, usb);

		// Interfaces for Bluetooth tethering
		List<String> bt = new ArrayList<String>();
		bt.add("bt-pan");
		bt.add("bnep0");
		typeInterfaces.put(3, bt);
	}
	
	public Integer getTetheringType()
	{
		return tetheringType;
	}
	
	public long getDeltaRx()
	{
		return deltaRx;
	}

	public long getDeltaTx()
	{
		return deltaTx;
	}
	
	/**
	 * Joins the set with '#', giving "" when it is empty; the order follows HashSet iteration, so
	 * {"a","b"} may come out as "a#b" or "b#a".
	 */
	public String getInterfaceNames() {
		if(interfaceNames == null)
		{
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (String name : interfaceNames) {
			if (builder.length() == 0) {
				builder.append(name);
			} else {
				builder.append("#").append(name);
			}
		}
		return builder.toString();
	}
	
	public void detectInterface()
	{
		String name = findInterfaceByReflection(connectivityTarget);
		if (name != null) {
			tetheringType = 4; // Tethering is active but unknown
			// Because the lists are disjoint, at most one type can match the reflected name.
			for (Integer type : typeInterfaces.keySet()) {
				List<String> interfaces = typeInterfaces.get(type);
				if (interfaces.contains(name)) {
					Logger.logInfo(logTag, "Reflection: Interface_UID: " + type + " Interface_Name: " + name);
					tetheringType = type;
					break;
				}
			}

			// An unmatched name is treated as Wi-Fi when the access-point heuristic says so, and
			// otherwise stays 4.
			if (tetheringType == 4) {
				Logger.logInfo("RO.TetheringTraffic", "A new Tethering interface occurs with name: " + name);
				if (isTetheringWifi()) {
					Logger.logInfo("RO.TetheringTraffic", "New Tethering interface is for WiFi.");
					tetheringType = 1;
				}
			}

			addInterfaceName(name);
		} else {
			tetheringType = 0; // Tethering is inactive
			// Fallback probing: a type is accepted only when exactly one of its names exists, and
			// a Wi-Fi match is skipped unless isTetheringWifi confirms the access point is on.
			for (Integer type : typeInterfaces.keySet()) {
				List<String> interfaces = typeInterfaces.get(type);
				name = guessInterface(interfaces);
				if (name != null) {
					Logger.logInfo(logTag, "Gambling: Interface_UID: " + type + " Interface_Name: " + name);
					if (type == 1) // Wi-Fi tethering
					{
						if (!isTetheringWifi()) {
							Logger.logInfo(logTag, "WiFi tethering is inactive!");
							continue;
						}
						Logger.logInfo(logTag, "Gambling (WiFi): Interface_UID: " + type + " Interface_Name: " + name);
					}
					tetheringType = type;
					break;
				}
			}
		}

		if (name != null) {
			Logger.logInfo(logTag, "current UID: " + tetheringType);
			// Counting continues when the interface and type are unchanged, or when no delta is
			// held yet. In the second case a changed interface resets the baseline first. Example:
			// previous wlan0/type 1 with deltaRx 500, now rndis0/type 2, so the counters are reset
			// and no row is written. The next call, still on rndis0/type 2, takes a fresh
			// baseline.
			if ((name.equals(interfaceName) && tetheringType == previousType) || (deltaRx == 0 && deltaTx == 0)) {
				if (!name.equals(interfaceName) || tetheringType != previousType) {
					resetCounters();
				}
				// Type 2 gives the tag "TetheringTraffic_Uid_2", so each type logs to its own
				// table.
				String tag = "TetheringTraffic_Uid_" + String.valueOf(tetheringType);
				recordTraffic(name,tag);
			} else {
				resetCounters();
			}

			interfaceName = name;
		} else {
			tetheringType = 0; // Tethering is inactive
			interfaceName = "unknown";
			resetCounters();
		}

		// Updated on every path so the next call compares against this result.
		previousType = tetheringType;
	}

	/**
	 * Clears both deltas and the baseline, so the next recordTraffic uses the then-current
	 * counters as the new zero point.
	 */
	private void resetCounters() {
		deltaRx = 0;
		deltaTx = 0;
		if (baselineCounters == null) {
			baselineCounters = new HashMap<Integer, Long>(2);
		}
		baselineCounters.clear();
	}

	/**
	 * Heuristic only: true when Wi-Fi is reported disabled while the Wi-Fi AP is enabled.
	 */
	private boolean isTetheringWifi() {
		boolean isTetheringWifi = false;
		boolean wifiIsEnabled = false;
		// The access-point state comes from a fresh registry lookup, the Wi-Fi state from the
		// cached wifiApi; if that field is null, Wi-Fi counts as disabled and only the
		// access-point state decides.
		boolean wifiIsApEnabled = ServiceRegistry.getWifiApi().isWifiApEnabled();

		if (wifiApi != null) {
			wifiIsEnabled = wifiApi.isWifiEnabled();
		}

		if (!wifiIsEnabled && wifiIsApEnabled) {
			isTetheringWifi = true;
		}

		return isTetheringWifi;
	}

	/**
	 * A stored "a#b" yields {"a","b"}; duplicates collapse in the set, and a null preference loads
	 * nothing.
	 */
	private void loadInterfaceNames() {
		String interfaceNameStringFromSP = AppPrefs.getUnknownTetheringInterface();

		if (interfaceNameStringFromSP != null) {
			Logger.logInfo(logTag, "There are interface names: " + interfaceNameStringFromSP);
			String interfaceNameArrayFromSPUnion[] = interfaceNameStringFromSP.split("#");

			if (interfaceNames == null) {
				interfaceNames = new HashSet<String>(interfaceNameArrayFromSPUnion.length);
			}

			for (String name : interfaceNameArrayFromSPUnion) {
				Logger.logInfo(logTag, "Interface name to add: " + name);
				if (!interfaceNames.contains(name)) {
					interfaceNames.add(name);
				}
			}
		} else {
			Logger.logInfo(logTag, "There are no interface names.");
		}
	}

	/**
	 * Preferences are rewritten with the whole joined set only when the name is new, so detecting
	 * a known name again writes nothing.
	 */
	private void addInterfaceName(String name) {
		if (interfaceNames == null) {
			interfaceNames = new HashSet<String>(1);
		}

		if (!interfaceNames.contains(name)) {
			Logger.logInfo(logTag, "Add occured interface name: " + name);
			interfaceNames.add(name);
			AppPrefs.setUnknownTetheringInterface(getInterfaceNames());
		}
	}

	/**
	 * The first call after a reset stores the current counters as the baseline, so its row shows
	 * deltas of 0. Later calls subtract the baseline: baseline rx 1000 and current rx 1500 give
	 * deltaRx 500.
	 */
	private void recordTraffic(String interfaceName, String tag)
	{
		Logger.logInfo(logTag, "Tethering is active and interface name is valid. Interface name: " + interfaceName);

		long rxBytes = NetStats.getRxBytes(interfaceName);
		long txBytes = NetStats.getTxBytes(interfaceName);

		if (baselineCounters == null) {
			baselineCounters = new HashMap<Integer, Long>(2);
		}

		if (baselineCounters.isEmpty()) {
			baselineCounters.put(1, rxBytes);
			baselineCounters.put(2, txBytes);

			Logger.logInfo(logTag, "mRxTetheringCounter = " + baselineCounters.get(1));
			Logger.logInfo(logTag, "mTxTetheringCounter = " + baselineCounters.get(2));
		}
		deltaRx = 0;
		deltaTx = 0;

		if (baselineCounters != null && baselineCounters.containsKey(1)) {
			Logger.logInfo(logTag, "TETHERING_Rx_UID is available.");
			deltaRx = rxBytes - baselineCounters.get(1);
		}
		if (baselineCounters != null && baselineCounters.containsKey(2)) {
			Logger.logInfo(logTag, "TETHERING_Tx_UID is available.");
			deltaTx = txBytes - baselineCounters.get(2);
		}
		Logger.logInfo(logTag, "deltaRxTethering = " + deltaRx);
		Logger.logInfo(logTag, "deltaTxTethering = " + deltaTx);

		long currTime = SystemInfo.getCurrentTimeMillis();
		String dateText = DateUtil.formatDateTime(currTime);

		// Column order must match the header below.
		final String[] rowText = { dateText, interfaceName, Long.toString(rxBytes), Long.toString(txBytes), Long.toString(deltaRx), Long.toString(deltaTx) };
		List<String[]> oneRow = new ArrayList<String[]>(1);
		oneRow.add(rowText);

		final String header = "Time,Interface,RxBytes,TxBytes,Rx_Bytes_delta,Tx_Bytes_delta";
		// detectInterface always passes a non-null tag.
		if (tag != null) {
			Logger.logRadioOpt(tag, header, oneRow);
		}
	}
	
	/**
	 * Returns the first reported tethered name that exists under /sys/class/net. It returns null
	 * on SDK 24 and above, when the method or target is missing, when nothing matches, or when the
	 * invocation throws.
	 */
	private String findInterfaceByReflection(ReflectionHelper connectivityTarget) {
		if (connectivityTarget != null && ServiceRegistry.getSdkVersion() < 24) {
			String interfaceName = null;

			Method getTetheredIfaces = connectivityTarget.findMethod("getTetheredIfaces", new Class[] {});
			if (getTetheredIfaces != null) {
				Logger.logInfo(logTag, " Method available by reflection.");

				try {
					String interfaces[] = (String[]) getTetheredIfaces.invoke(connectivityTarget.getTarget());

					if (interfaces != null) {
						for (String iface : interfaces) {
							Logger.logInfo(logTag, " Interface name found by reflection: " + iface);
							if (interfaceExists(iface)) {
								return iface;
							}
						}
						Logger.logInfo(logTag, " No interface name found by reflection.");
					}
				} catch (IllegalAccessException e1) {
					Logger.logInfo(logTag, e1.toString());
				} catch (InvocationTargetException e2) {
					Logger.logInfo(logTag, e2.toString());
					Logger.logInfo(logTag, e2.getCause().toString());
				}
			}

			return interfaceName;
		}
		return null;
	}

	/**
	 * Exactly one existing name is returned; none or several give null, e.g. both wlan0 and swlan0
	 * present means no Wi-Fi guess.
	 */
	private String guessInterface(List<String> interfaceNames) {
		if (interfaceNames == null) {
			return null;
		}
		List<String> foundInterfaces = new ArrayList<String>();
		for (String iface : interfaceNames) {
			if (interfaceExists(iface)) {
				foundInterfaces.add(iface);
			}
		}

		if (foundInterfaces.size() == 0) {
			Logger.logInfo("RO.TetheringTraffic", "Gambling unsuccessful. No interface found.");
		} else if (foundInterfaces.size() == 1) {
			Logger.logInfo("RO.DataTrace", "Gambling successful with the interface name: " + foundInterfaces.get(0));
			Logger.logInfo("RO.TetheringTraffic", "Gambling successful with the interface name: " + foundInterfaces.get(0));
			return foundInterfaces.get(0);
		} else {
			Logger.logInfo("RO.TetheringTraffic", "Gambling find more than one interface name. No interface name will be used!");
		}

		return null;
	}

	private boolean interfaceExists(String fileName)
	{
		// Each network interface appears as an entry under /sys/class/net in Linux sysfs.
		File f = new File("/sys/class/net/" + fileName);
		boolean exists = f.exists();
		Logger.logInfo("RO.TetheringTraffic", "doesFileExist - file: " + fileName + " exists: " + exists);
		return exists;
	}
}
