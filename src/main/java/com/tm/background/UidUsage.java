package com.tm.background;

/*
    Capture a record of network usage produced by one application 
*/
class UidUsage {
    long rxBytes;
    long txBytes;
    int uid;
    int importance;
    long time;
    /**
     * time is the moment of sampling; the byte counts are stored exactly as the caller passes
     * them.
     */
    UidUsage(long seenAt, int uid, int importance, long rxBytes, long txBytes) {
        this.time = seenAt;
        this.uid = uid;
        this.importance = importance;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}
