/*
 * Forwards a few ActivityManager queries, fetching the system service from the stored context on
 * first use and keeping it once it is non-null. Each method calls obtainActivityManager before it
 * reads the field. If the service lookup gives null, the method returns an empty list, an empty
 * array or false instead of calling the platform.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.tm.t.platform.ActivityManagerProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes only the parts of ActivityManager we actually need.
 */
public class ActivityManagerWrapper implements ActivityManagerProxy {
    private Context context;
    private ActivityManager activityManager;

    ActivityManagerWrapper(Context context) {
        this.context = context;
    }

    /**
     * Looks the service up only while the field is null, so a null result is tried again on the
     * next call rather than kept.
     */
    private ActivityManager obtainActivityManager() {
        if (this.activityManager == null) {
            this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return this.activityManager;
    }


    @Override
    public List<ActivityManager.RunningServiceInfo> getRunningServices(
            int maxNum) {
        // The call sits in the condition so that it fills the field. The next line then reads the
        // field directly, and the field is non-null at that point.
        if (obtainActivityManager() != null) {
            return activityManager.getRunningServices(maxNum);
        } else {
            return new ArrayList<>();
        }
    }
    
    @Override
    public Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        if (obtainActivityManager() != null) {
            return activityManager.getProcessMemoryInfo(pids);
        } else {
            return new Debug.MemoryInfo[0];
        }
    }

    @Override
    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        if (obtainActivityManager() != null) {
            return activityManager.getRunningAppProcesses();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags) {
        if (obtainActivityManager() != null) {
            return activityManager.getRecentTasks(maxNum, flags);
        } else {
            return new ArrayList<>();
        }
    }

    @TargetApi(19)
    @Override
    public boolean isLowRamDevice() {
        // isLowRamDevice exists only from API 19, so older devices report false without calling
        // it.
        if (obtainActivityManager() != null && ServiceRegistry.getSdkVersion() >= 19) {
            return activityManager.isLowRamDevice();
        } else {
            return false;
        }
    }

    @Override
    public boolean isRunningInTestHarness() {
       // The test-harness check and the monkey check below are both static platform calls, but
       // they still report false when the ActivityManager lookup gives null.
       return obtainActivityManager() != null && ActivityManager.isRunningInTestHarness();
    }

    @Override
    public boolean isUserAMonkey() {
        return obtainActivityManager() != null && ActivityManager.isUserAMonkey();
    }
}
