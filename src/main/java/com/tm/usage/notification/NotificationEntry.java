package com.tm.usage.notification;

public class NotificationEntry
{
    public long   timestamp;
    public String packageName;


    public NotificationEntry (long timestamp, String packageName)
    {
        this.timestamp   = timestamp;
        // A null package name is stored as empty so that grouping and equality checks never see
        // null.
        this.packageName = packageName != null ? packageName : "";
    }

}
