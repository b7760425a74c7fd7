package com.ixvoza.netperform.data;

import com.tm.common.Preconditions;
import com.ixvoza.netperform.NetPerformException;

/**
 * Process-wide component version info, unset until updateComponentInfo is called.
 */
public class NetPerformComponent {
	private static String version = "";
	private static int versionCode = -1;

	/**
	 * Provides the SDK component version and version code.
	 * 
	 * @param componentVersion
	 *            Component version.
	 * @param componentVersionCode
	 *            Component version code.
	 * @throws NetPerformException
	 *             If the version is invalid.
	 */
	public static void updateComponentInfo(String componentVersion, int componentVersionCode) throws NetPerformException {
		// If validation throws, neither field is changed, because the code is only assigned
		// afterwards.
		version = Preconditions.requireNotNull(componentVersion, "version");
		versionCode = componentVersionCode;
	}

	/**
	 * Returns the version name of the current component.
	 * 
	 * @return The version name.
	 */
	public static String getVersion() {
		return version;
	}

	/**
	 * Returns the version code of the current component.
	 * 
	 * @return The version code.
	 */
	public static int getVersionCode() {
		return versionCode;
	}

	/**
	 * Checks whether component information are set.
	 * 
	 * @return True if component information was set before, false if not.
	 */
	public static boolean hasInfo() {
		// Either field being set counts, so a version code alone, with no name, is enough.
		return !version.isEmpty() || versionCode != -1;
	}
}
