/*
 * Narrow view of Android's ActivityManager, covering running processes, services, recent tasks,
 * per-process memory info and device-mode flags such as low-RAM, test harness and monkey.
 */
package com.tm.t.platform;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.List;

public interface ActivityManagerProxy {
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses();

    List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum);

    List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags);

    Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids);

    boolean isLowRamDevice();

    boolean isRunningInTestHarness();

    boolean isUserAMonkey();
}
