/*
 * Maps numeric traffic type ids to names. Ids above 10000 are never known, a fixed set of ids have
 * built-in names, and other ids go to TypeRegistry. isKnownType accepts exactly the ids
 * getTypeName names itself, plus those with a registry entry.
 */
package com.tm.common;

public class TrafficTypes {
  public static int[] getSystemTypeIds() {
    return new int[]{1013, 1019, -5};
  }

  public static boolean isKnownType(final int typeId) {
    if (typeId > 10000) return false;

    if (typeId == 1013) return true;
    if (typeId == 1019) return true;
    if (typeId == -4) return true;
    if (typeId == -5) return true;
    if (typeId == 1) return true; //Total Traffic
    if (typeId == 5) return true; //Tethering via WiFi
    if (typeId == 7) return true; //Tethering via USB
    if (typeId == 10) return true; //Tethering via Bluetooth
    if (typeId == 11) return true; //Tethering
    if (typeId == 6) return true; //System Traffic

    // Other ids count as known only when the registry map holds a non-null value for them.
    if (TypeRegistry.getTypeMap().get(typeId) != null) return true;
    return false;
  }

  public static String getTypeName(final String fallbackName, final int typeId) {
    // Here the caller's fallbackName is returned unchanged, and the registry is not asked.
    if (typeId > 10000) return fallbackName;

    if (typeId == 1013) return "system.android.media";
    if (typeId == 1019) return "system.android.drm";
    if (typeId == -4) return "uninstalled";
    if (typeId == -5) return "Tethering Traffic";
    if (typeId == 1) return "Total Traffic";
    if (typeId == 5) return "Tethering WiFi";
    if (typeId == 7) return "Tethering USB";
    if (typeId == 10) return "Tethering Bluetooth";
    if (typeId == 11) return "Tethering";
    if (typeId == 6) return "System Traffic";

    return TypeRegistry.getTypeName(typeId);
  }

  /**
   * Ids 1, 5, 6, 7, 10 and 11 get no fixed text here, so they fall through to
   * TypeRegistry.getTypeName.
   */
  public static String getTypeDescription(final int typeId) {
    if (typeId > 10000) return null;
    if (typeId == 1013) return "Android Media Server";
    if (typeId == 1019) return "DRM server";
    if (typeId == -4) return "uninstalled";
    if (typeId == -5) return "Tethering Traffic";
    return TypeRegistry.getTypeName(typeId);
  }
}
