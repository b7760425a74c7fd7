package com.tm.v.d.router;

import com.tm.prefs.AppPrefs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Caches routers based on their OUI (Organizationally Unique Identifier)
 *
 */
public class RouterCache {

    private HashMap<String, RouterType> routers = new HashMap<>();
    private static RouterCache instance;

    public enum RouterType {
        FRITZBOX, EASYBOX, UNKNOWN, NOT_SUPPORTED
    }

    /**
     * Make sure we have an active router cache available
     */
    private void ensureLoaded() {
        // Also true on a fresh instance, since the field starts as an empty map; the defaults or
        // the stored prefixes are loaded exactly once per instance in practice.
        if (routers == null || routers.isEmpty()) {
            loadDefaults();
        }
    }

    private RouterCache() {
        ensureLoaded();
    }

    /**
     * @return singleton object
     */
    public static RouterCache getInstance() {
        // Lazy creation without synchronization: two threads calling this at once can each build
        // an instance.
        if (instance == null) {
            instance = new RouterCache();
        }
        return instance;
    }

    /**
     * Add a router to the cache
     *
     * @param macAddress the mac address of the access point
     * @param type       the type of the router
     */
    public void addRouter(String macAddress, RouterType type) {
        if (macAddress == null) {
            return;
        }
        // Accepts "AA:BB:CC:DD:EE:FF" or plain 12 hex digits; any other separator or length is
        // rejected below.
        macAddress = macAddress.trim().replace(":", "");
        if (macAddress.length() != 12) {
            return;
        }
        // Example: "00:23:08:12:34:56" becomes "002308". Case is kept, so lowercase input forms a
        // different key than the uppercase defaults.
        macAddress = macAddress.substring(0, 6); // only first 3 bytes (OUI)

        // add only if required
        if (macAddress != null && routers != null && !routers.containsKey(macAddress)) {
            routers.put(macAddress, type);
        }

        // Persists even when nothing was added, so every call rewrites both preference strings.
        saveRouters();
    }

    /**
     * Get router type according to MAC address
     *
     * @param macAddress the access point mac address
     * @return the router type
     */
    public RouterType getRouterType(String macAddress) {
        if (macAddress == null) {
            return RouterType.UNKNOWN;
        }
        macAddress = macAddress.trim().replace(":", "");
        if (macAddress.length() != 12) {
            return RouterType.UNKNOWN;
        }
        // only first 3 bytes (OUI)
        macAddress = macAddress.substring(0, 6);
        if (!routers.containsKey(macAddress)) {
            macAddress = macAddress.toUpperCase(Locale.ROOT);
        }

        // The key must match the stored text exactly; the uppercase form is tried when the reported case has no entry.
        if (routers.containsKey(macAddress)) {
            return routers.get(macAddress);
        }
        return RouterType.UNKNOWN;
    }

    /**
     * Cache the default routers that we know
     */
    private void loadDefaults() {
        if (routers == null) {
            routers = new HashMap<>();
        }
        // An empty stored Easybox list is taken as "never saved", so the built-in table is written
        // out; otherwise the stored lists replace the defaults entirely.
        if (AppPrefs.getOuiEasybox().length() == 0) {
            // Easybox routers
            routers.put("002308", RouterType.EASYBOX);
            routers.put("8A252C", RouterType.EASYBOX);
            routers.put("944A0C", RouterType.EASYBOX);
            routers.put("507E5D", RouterType.EASYBOX);
            routers.put("00264D", RouterType.EASYBOX);

            // FritzBox routers
            routers.put("00040E", RouterType.FRITZBOX);
            routers.put("00150C", RouterType.FRITZBOX);
            routers.put("001A4F", RouterType.FRITZBOX);
            routers.put("001C4A", RouterType.FRITZBOX);
            routers.put("001F3F", RouterType.FRITZBOX);
            routers.put("0024FE", RouterType.FRITZBOX);
            routers.put("0896D7", RouterType.FRITZBOX);
            routers.put("246511", RouterType.FRITZBOX);
            routers.put("3431C4", RouterType.FRITZBOX);
            routers.put("3481C4", RouterType.FRITZBOX);
            routers.put("5C4979", RouterType.FRITZBOX);
            routers.put("9CC7A6", RouterType.FRITZBOX);
            routers.put("BC0543", RouterType.FRITZBOX);
            routers.put("C02506", RouterType.FRITZBOX);
            routers.put("C80E14", RouterType.FRITZBOX);
            saveRouters();
        } else {
            // Easybox prefixes are added first, so an OUI present in both stored lists ends up as
            // EASYBOX.
            addPrefixes(AppPrefs.getOuiEasybox(), RouterType.EASYBOX);
            addPrefixes(AppPrefs.getOuiFritzbox(), RouterType.FRITZBOX);
        }
    }

    /**
     * Helper method to load routers from preferences
     * @param prefixes the container with prefixes
     * @param value the router type of these prefixes
     */
    private void addPrefixes(String prefixes, RouterType value){
        if(prefixes != null && prefixes.length() > 0) {
            // The trailing "#" written by saveRouters yields no empty last token, since split
            // drops trailing empty strings.
            String[] psplit = prefixes.split("#");
            if (psplit.length > 0) {
                for (String s : psplit) {
                    // Prefixes are stored as read, with no trimming or length check.
                    if (s.length() > 0 && !routers.containsKey(s)) {
                        routers.put(s, value);
                    }
                }
            }
        }
    }

    /**
     * Store routers in application preferences
     * Routers are saved as OUIs separated by #,
     * at most 100 per router type
     * Saved as follows:
     * oui1#oui2#oui3#
     */
    private void saveRouters(){
        // With an empty map nothing is written, so previously stored lists stay as they were.
        if(routers != null && !routers.isEmpty()){
            StringBuilder easyboxList = new StringBuilder(256);
            StringBuilder fritzboxList = new StringBuilder(256);

            int easyboxCount = 0;
            int fritzCount = 0;

            for(Map.Entry<String, RouterType> entry : routers.entrySet()){
                // Beyond 100 entries per type the extra OUIs are only kept in memory; which ones
                // are dropped depends on HashMap iteration order.
                if(entry.getValue() == RouterType.EASYBOX && easyboxCount<100){
                    easyboxList.append(entry.getKey());
                    easyboxList.append("#");
                    easyboxCount++;
                } else if(entry.getValue() == RouterType.FRITZBOX && fritzCount<100){
                    fritzboxList.append(entry.getKey());
                    fritzboxList.append("#");
                    fritzCount++;
                }
            }

            AppPrefs.setOuiEasybox(easyboxList.toString());
            AppPrefs.setOuiFritzbox(fritzboxList.toString());
        }
    }


}
