package com.ixvoza.netperform.data;

import com.tm.common.StoredMessage;
import com.tm.common.timing.Timing;
import com.tm.config.TMCoreMediator;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.util.regex.Pattern;

public class DataCollector {

    /**
     * Is custom data collection enabled?
     * <p>
     * Can be used as precondition for {@linkplain #addCustomDataToNextMessage}.
     * </p>
     *
     * @return True if custom data collection is enabled, otherwise false.
     */
    public static boolean isCustomDataCollectionEnabled() {
        return TMCoreMediator.getConfiguration() == null || TMCoreMediator.getConfiguration().isExtData();
    }

    /**
     * Adds application specific data to the next message.
     *
     * @param key User-defined identifier for the data to be published. The key must only contain characters from the following ASCII table subset: [a-z] [0-9] [.].
     * @param data User-defined data to be published.
     * @return True if data was stored, false if data collection is disabled.
     * @throws NetPerformException If the key or the data is empty, the key is invalid or the data could not be stored.
     */
    public static boolean addCustomDataToNextMessage(String key, String data) throws NetPerformException {
        long t = Timing.now();
        // A missing configuration does not block collection; only an explicit disable from it
        // does.
        if (!NetPerformContext.isDataCollectionActive() || (TMCoreMediator.getConfiguration() != null && !TMCoreMediator.getConfiguration().isExtData())) {
            Timing.report("DataCollector", "addCustomDataToNextMessage", "collection disabled", t, Timing.now());
            return false;
        }

        // Empty keys are rejected here because the key pattern below accepts the empty string.
        if (key == null || key.length() < 1) {
            Timing.report("DataCollector", "addCustomDataToNextMessage", "empty key", t, Timing.now());
            throw new NetPerformException("key must not be null and length has to be > 0");
        }
        if (!isValidKey(key)) {
            Timing.report("DataCollector", "addCustomDataToNextMessage", "invalid key = " + key, t, Timing.now());
            throw new NetPerformException("Invalid character in key. The key must only contain characters from the following ASCII subset: [a-z] [0-9] [.]");
        }
        if (data == null || data.length() < 1) {
            Timing.report("DataCollector", "addCustomDataToNextMessage", "empty message", t, Timing.now());
            throw new NetPerformException("message must not be null and length has to be > 0");
        }

        try {
            StoredMessage msg = new StoredMessage();
            // custom keys are stored with the prefix "ext."
            msg.tag = "ext." + key;
            // Surrounding whitespace is removed before storing, so a payload of only spaces is
            // stored as empty.
            msg.payload = data.trim();
            msg.persist();

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            throw new NetPerformException(e.getMessage());
        } finally {
            // Runs on success and on failure alike; data is non-null here because it was checked
            // above.
            Timing.report("DataCollector", "addCustomDataToNextMessage", "length=" + data.length(), t, Timing.now());
        }
        return true;
    }

    private static boolean isValidKey(String key) {
        try {
            // The whole key must match, so one uppercase letter, space or dash makes it invalid.
            return Pattern.compile("[a-z0-9.]*").matcher(key).matches();
        } catch (Exception e) {
            throw new NetPerformException("invalid character: " + e.getMessage());
        }
    }

}
