package com.tm.common;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.tm.usage.packages.PackageInfos;

import java.util.List;

@SuppressWarnings("unused")
public class ProcessInfo extends ActivityManager.RunningAppProcessInfo
{
    private ProcessSource source;


    // #### Constructors ...........................................................................................................................

    public ProcessInfo (ActivityManager.RunningAppProcessInfo procInfo)
    {
        this.source = ProcessSource.RUNNING_APP_PROC_INFO;
        importance = procInfo.importance;
        importanceReasonCode = procInfo.importanceReasonCode;
        importanceReasonComponent = procInfo.importanceReasonComponent;
        lru = procInfo.lru;
        pid = procInfo.pid;
        pkgList = procInfo.pkgList;
        processName = procInfo.processName;
        uid = procInfo.uid;
    }


    public ProcessInfo (ActivityManager.RunningServiceInfo serviceInfo)
    {
        this.source = ProcessSource.RUNNING_SERVICE_INFO;
        // -1 marks an importance value that this source does not provide.
        importance = -1;
        pid = serviceInfo.pid;
        pkgList = new String[]{serviceInfo.process};
        processName = serviceInfo.process;
        uid = serviceInfo.uid;
    }


    public ProcessInfo (int usageStatsPid, String packageName, List<PackageInfos.PackageSummary> packageSummaries)
    {
        this.source = ProcessSource.PROCESS_STATS;
        importance = -1;
        pid = usageStatsPid;
        pkgList = new String[]{packageName};
        processName = packageName;
        // uid stays 0 when no summary matches the package name.
        for (PackageInfos.PackageSummary ps : packageSummaries)
        {
            if (ps.packageName.equals(packageName))
            {
                uid = ps.uid;
                break;
            }
        }
    }


    public ProcessInfo (String packageName, int uid)
    {
        this.source = ProcessSource.SIG_TRAFFIC;
        importance = -1;
        // Traffic-derived entries have no process id, so -1 is used.
        pid       = -1;
        pkgList = new String[]{packageName};
        processName = packageName;
        this.uid    = uid;
    }


    /**
     * Used only by CREATOR. readFromParcel fills only the inherited fields, so source stays null.
     */
    private ProcessInfo (Parcel source)
    {
        readFromParcel(source);
    }


    // ############ Parcelable Creator ##############################################################################################################

    static final Parcelable.Creator<ProcessInfo> CREATOR = new Parcelable.Creator<ProcessInfo>() {
        @Override
        public ProcessInfo      createFromParcel (Parcel source)    { return new ProcessInfo(source); }
        @Override
        public ProcessInfo[]    newArray   (int size)         { return new ProcessInfo[size]; }
    };


    // ############ Static Methods ##################################################################################################################

    // maps a process importance value to a level, -1 for unknown values
    public static int importanceToLevel (int importance) {
        switch (importance) {
            case 100: return 3;
            case 130: return 4;
            case 200: return 6;
            case 300: return 5;
            case 400: return 1;
            case 500: return 2;
            default: return -1;
        }
    }


    // ############ Enums ###########################################################################################################################

    public enum ProcessSource {
        RUNNING_APP_PROC_INFO,
        RUNNING_SERVICE_INFO,
        PROCESS_STATS,
        SIG_TRAFFIC
    }

}
