package com.tm.facetime;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.os.Build;

/**
 * One app usage event as the platform's usage statistics record it: when, for which package and
 * of which kind.
 */
public class AppEvent {

    /**
     * The kinds of event the usage reports read; every other platform event type is OTHER.
     */
    public enum EventType {
        USER_INTERACTION(7),
        SCREEN_INTERACTIVE(15),
        SCREEN_NON_INTERACTIVE(16),
        OTHER(-1);

        private final int code;

        EventType(int code) {
            this.code = code;
        }

        /** The type of a UsageEvents.Event type code. */
        static EventType fromCode(int code) {
            for (EventType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    private final long timestamp;
    private final String packageName;
    private final EventType type;

    private AppEvent(long timestamp, String packageName, EventType type) {
        this.timestamp = timestamp;
        this.packageName = packageName;
        this.type = type;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static AppEvent fromUsageEvent(UsageEvents.Event event) {
        return new AppEvent(event.getTimeStamp(), event.getPackageName(), EventType.fromCode(event.getEventType()));
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPackageName() {
        return packageName;
    }

    public EventType getType() {
        return type;
    }
}
