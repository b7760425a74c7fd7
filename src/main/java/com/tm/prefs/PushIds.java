/*
 * Static accessors for push messaging identifiers. Each value is stored with the encoded-string
 * helpers of PrefsStore and read back with the decoded counterpart, and "" is returned when unset.
 * clearIds blanks the channel ID and named user but leaves the FCM instance ID.
 */
package com.tm.prefs;

public class PushIds extends PrefsStore {

    public static String getChannelId() {
        return getDecodedString("KEY_UA_CHANNEL_ID", "");
    }

    public static String getNamedUser() {
        return getDecodedString("KEY_UA_NAMED_USER", "");
    }

    public static void setChannelId(String value) {
        putEncodedString("KEY_UA_CHANNEL_ID", value);
    }

    public static void setNamedUser(String value) {
        putEncodedString("KEY_UA_NAMED_USER", value);
    }
	
	public static String getFcmInstanceId() {
		return getDecodedString("KEY_FCM_INSTANCE_ID", "");
	}

	public static void setFcmInstanceId(String token) {
		putEncodedString("KEY_FCM_INSTANCE_ID", token);
	}
	
    public static void clearIds() {
    	setChannelId("");
    	setNamedUser("");
    }
	
}
