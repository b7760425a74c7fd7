package com.tm.usage.packages;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.PackageInfoProvider;
import com.tm.network.SystemInfo;
import com.tm.monitor.ReceiverListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InstalledPackageCache implements ReceiverListener
{
    /**
     * Also used as the monitor for getPackages, while refresh itself is guarded by the separate
     * lock.
     */
    private final List<PackageInfos.PackageSummary> packages        = new ArrayList<>();
    private final Lock                        lock            = new ReentrantLock();
    /**
     * The refresh interval is measured with SystemInfo.getElapsedRealtime, both here and in
     * getPackages.
     */
    private       long                        lastRefresh     = SystemInfo.getElapsedRealtime();


    //##### Public methods .........................................................................................................................

    public List<PackageInfos.PackageSummary> getPackages ()
    {
        synchronized (packages)
        {
            final long currentTs = SystemInfo.getElapsedRealtime();

            // Refreshes when nothing is cached or the value has moved more than 20000 in either
            // direction; Math.abs covers the value going backwards.
            if (packages.isEmpty() || Math.abs(currentTs - lastRefresh) > 20_000)
            {
                refresh();
                lastRefresh = currentTs;
            }
            // A copy, so readers never iterate the list while a refresh refills it.
            return new ArrayList<>(packages);
        }
    }


    //##### Private methods ........................................................................................................................

    private void refresh()
    {
        // tryLock skips the refresh when another thread is already running one instead of queuing
        // behind it; callers then get the current contents.
        if (lock.tryLock())
        {
            try
            {
                // Registers for package add/remove callbacks on each refresh, which is how later
                // installs and removals trigger a refresh.
                if (TMCoreMediator.getInstance() != null)
                    TMCoreMediator.getInstance().getNetworkMonitor().addReceiverListener(this);

                PackageInfoProvider provider = ServiceRegistry.getPackageInfoProvider();
                if (provider != null)
                {
                    List<PackageInfo> installedPkgs = provider.getInstalledPackages2(PackageManager.GET_META_DATA | PackageManager.GET_SERVICES);
                    // An empty result keeps the previous list rather than clearing the cache.
                    if (! installedPkgs.isEmpty())
                    {
                        synchronized (packages)
                        {
                            packages.clear();

                            for (PackageInfo packageInfo : installedPkgs)
                                packages.add(PackageInfos.PackageSummary.fromPackageInfo(packageInfo));
                        }
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
        }
    }


    //##### Listener methods .......................................................................................................................

    @Override
    public void onPackageRemoved (Intent intent)
    {
        refresh();
    }


    @Override
    public void onPackageAdded (Intent intent)
    {
        refresh();
    }


    public void refreshNow ()
    {
        refresh();
    }

}
