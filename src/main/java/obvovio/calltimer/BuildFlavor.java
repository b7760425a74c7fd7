/*
 * Compares the generated BuildConfig.FLAVOR with two fixed flavor names. The constant is the
 * receiver of equals, so a null flavor yields false.
 */
package obvovio.calltimer;

import com.calltimer.full.BuildConfig;

/**
 * Checks for the current build flavor
 */
public class BuildFlavor {
	private static final String FLAVOR_PRO = "pro";
	private static final String FLAVOR_FREEFULL = "freeFull";

	public static boolean isPro() {
		return FLAVOR_PRO.equals(BuildConfig.FLAVOR);
	}
	public static boolean isFreeFull() {
		return FLAVOR_FREEFULL.equals(BuildConfig.FLAVOR);
	}
}
