package com.tm.common;

import android.util.Base64;

import com.tm.config.TMCoreMediator;

/**
 * Custom data (tag and text) that the ext-meta store adds to the next report, or to each report.
 */
public class StoredMessage {

    /** Whether the message is also kept in the store's file, so that it outlives a restart. */
    public enum Persistence {
        PERSISTENT,
        TRANSIENT
    }

    /** Stored by ordinal: new values go at the end. */
    public enum SendMode {
        /**
         * Reordering these constants would change the meaning of values already stored.
         */
        TO_NEXT_MESSAGE,
        TO_EACH_MESSAGE
    }

    public String tag;
    public String payload;
    public Persistence persistence = Persistence.PERSISTENT;
    public SendMode sendMode = SendMode.TO_NEXT_MESSAGE;

    /** The share of the store's capacity this message takes. */
    public int size() {
        // Counts characters, not bytes. Throws when tag or payload is null.
        return tag.length() + payload.length();
    }

    /** tag{payload as Base64}, so that the payload may hold any character. */
    public String toEncodedString() {
        // The payload is encoded with the platform's default charset. The tag is written as it is,
        // so it must not contain '{' or '}'.
        return tag + "{" + Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP) + "}";
    }

    /** Hands the message to the core's ext-meta store; throws when the store is full. */
    public void persist() throws Exception {
        TMCoreMediator.getInstance().getExtMetaStore().addEntry(this);
    }
}
