package com.tm.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the Android system UIDs (the platform's fixed AIDs) that show up in traffic statistics.
 */
class TypeRegistry {

    private static final Map<Integer, String> TYPES = new HashMap<>();

    static {
        String[] names = {"0:root", "1000:system", "1001:radio", "1002:bluetooth", "1010:wifi",
                "1012:install", "1013:media", "1014:dhcp", "1016:vpn", "1019:drm", "1020:mdnsr",
                "1021:gps", "1027:nfc", "1029:clat", "2000:shell", "9999:nobody"};
        for (String entry : names) {
            // Each entry is "uid:name". For example, "1000:system" maps 1000 to
            // system.android.system.
            String[] idAndName = entry.split(":");
            TYPES.put(Integer.parseInt(idAndName[0]), "system.android." + idAndName[1]);
        }
    }

    static Map<Integer, String> getTypeMap() {
        // This is the shared map itself, so changes to it affect every later lookup.
        return TYPES;
    }

    /** Null for a UID that is not a known system UID. */
    static String getTypeName(int typeId) {
        return TYPES.get(typeId);
    }
}
