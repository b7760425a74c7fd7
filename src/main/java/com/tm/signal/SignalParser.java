/*
 * Pulls an LTE dBm value out of the text dump of a signal reading. The dump is split into tokens
 * on spaces, commas and semicolons. The value's position is found by looking for four consecutive
 * tokens that fit dBm, Ec/Io, a wide plausible range and SNR. That position is cached across calls
 * and reused while it still yields a dBm between -140 and -40, so the search runs again only when
 * the cached slot fails.
 */
package com.tm.signal;

class SignalParser {

    /**
     * -1 means no position has been found yet. The value is shared by every caller because it is
     * static.
     */
    private static int cachedIndex = -1;

    static int parseSignal(String signalStr) {
        if (signalStr == null || signalStr.isEmpty()) {
            return 99;
        }
        String[] parts = signalStr.replace(',', ' ').replace(';', ' ').split(" ");

        if (cachedIndex >= 0) {
            int result = parseIndexedValue(parts, cachedIndex);
            if (isValidDbm(result)) {
                return result;
            }
        }
        // If the search finds nothing, the index becomes -1 and parseIndexedValue returns 99.
        cachedIndex = findValidIndex(parts);
        return parseIndexedValue(parts, cachedIndex);
    }

    private static int parseIndexedValue(String[] parts, int idx) {
        if (parts == null || idx < 0 || idx >= parts.length) {
            return 99;
        }
        try {
            return Integer.parseInt(parts[idx]);
        } catch (Exception ex) {
            return 99;
        }
    }

    /**
     * Starts at token 3 and stops early enough that i+3 stays in bounds. Any token that fails to
     * parse moves the scan on to the next i.
     */
    static int findValidIndex(String[] parts) {
        if (parts == null) {
            return -1;
        }
        for (int i = 3; i < parts.length - 3; i++) {
            try {
                int dbm = Integer.parseInt(parts[i]);
                if (isValidDbm(dbm)) {
                    int ecio = Integer.parseInt(parts[i + 1]);
                    if (isValidEcio(ecio)) {
                        int val = Integer.parseInt(parts[i + 2]);
                        if (isPlausibleValue(val)) {
                            int snr = Integer.parseInt(parts[i + 3]);
                            if (isValidSnr(snr)) {
                                return i;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Ignore exception
            }
        }
        return -1;
    }

    private static boolean isValidSnr(int snr) {
        return (snr >= 0 && snr <= 15) || snr == -1 || snr == Integer.MAX_VALUE;
    }

    private static boolean isPlausibleValue(int value) {
        return (-200 <= value && value <= 300) || value == -1 || value == Integer.MAX_VALUE;
    }

    private static boolean isValidEcio(int ecio) {
        return (-20 <= ecio && ecio <= -3) || ecio == Integer.MAX_VALUE;
    }

    private static boolean isValidDbm(int dbm) {
        return -140 <= dbm && dbm <= -40;
    }

}
