/*
 * Gathers the providers that ServiceRegistry hands out. Callers may set any public field before
 * calling build, and build fills each field that is still null with a default implementation
 * backed by the given Context. The builder then passes itself to ServiceRegistry.create, which
 * keeps the first registry it creates, so fields set on a later builder have no effect once a
 * registry exists.
 */
package com.tm.device;

import android.content.Context;

import com.tm.t.platform.ActivityManagerProxy;
import com.tm.t.platform.AlarmScheduler;
import com.tm.t.platform.Counter;
import com.tm.t.platform.DefaultDisplayProvider;
import com.tm.t.platform.DisplayProvider;
import com.tm.t.platform.JobSchedulerProxy;
import com.tm.t.platform.LocationProvider;
import com.tm.t.platform.NetworkInfoProvider;
import com.tm.t.platform.NetworkStatsProvider;
import com.tm.t.platform.PackageInfoProvider;
import com.tm.t.platform.PermissionLookup;
import com.tm.t.platform.PowerStateProvider;
import com.tm.t.platform.SensorProvider;
import com.tm.t.platform.StorageStatsProvider;
import com.tm.t.platform.SubscriptionProvider;
import com.tm.t.platform.Tag;
import com.tm.t.platform.TelephonyProvider;
import com.tm.t.platform.TimeProvider;
import com.tm.t.platform.UsageStatsProvider;
import com.tm.t.platform.WifiProvider;

public class RegistryBuilder {
    /**
     * build overwrites this with its argument, so a value set here beforehand is not used.
     */
    public Context context = null;
    public TimeProvider timeSource = null;
    public WifiProvider wifiInfoProvider = null;
    public TelephonyProvider telephonyProvider = null;
    public Tag tagProvider = null;
    public SubscriptionProvider subscriptionProvider = null;
    public Counter counter = null;
    public NetworkInfoProvider networkInfoProvider = null;
    public AlarmScheduler alarmScheduler = null;
    public PowerStateProvider powerStateProvider = null;
    public LocationProvider locationProvider = null;
    public UsageStatsProvider usageStatsProvider = null;
    public ActivityManagerProxy activityManagerProxy = null;
    public DisplayProvider displayProvider = null;
    public NetworkStatsProvider networkStatsProvider = null;
    public SensorProvider sensorProvider = null;
    public DefaultDisplayProvider defaultDisplayProvider = null;
    public PermissionLookup permissionLookup = null;
    public JobSchedulerProxy jobSchedulerProxy = null;
    public StorageStatsProvider storageStatsProvider = null;
    public PackageInfoProvider packageInfoProvider = null;
    
    /**
     * The same context goes to every default that takes one. The wrappers shown in this package
     * only store it in their constructors and fetch their system services on first use.
     */
    public ServiceRegistry build(Context context) {
        this.context = context;
        // Each field is checked on its own, so a caller can replace any subset, for example only
        // networkInfoProvider, and keep the defaults for the rest.
        if (timeSource == null) {
            // SystemClockSource is the only default created without the context.
            timeSource = new SystemClockSource();
        }
        if (wifiInfoProvider == null) {
            wifiInfoProvider = new WifiInfoProvider(context);
        }
        if (telephonyProvider == null) {
            telephonyProvider = new TelephonyWrapper(context);
        }
        if (tagProvider == null) {
            tagProvider = new ContextHolder(context);
        }
        if (subscriptionProvider == null) {
            subscriptionProvider = new SimSubscriptions(context);
        }
        if (counter == null) {
            counter = new AudioManagerWrapper(context);
        }
        if (networkInfoProvider == null) {
            networkInfoProvider = new ConnectivityWrapper(context);
        }
        if (alarmScheduler == null) {
            alarmScheduler = new AlarmSchedulerWrapper(context);
        }
        if (powerStateProvider == null) {
            powerStateProvider = new PowerManagerWrapper(context);
        }
        if (locationProvider == null) {
            locationProvider = new LocationManagerWrapper(context);
        }
        if (usageStatsProvider == null) {
            usageStatsProvider = new UsageStatsWrapper(context);
        }
        if (activityManagerProxy == null) {
            activityManagerProxy = new ActivityManagerWrapper(context);
        }
        if (displayProvider == null) {
            displayProvider = new DisplayManagerWrapper(context);
        }
        if (networkStatsProvider == null) {
            networkStatsProvider = new NetworkStatsWrapper(context);
        }
        if (sensorProvider == null) {
            sensorProvider = new SensorManagerWrapper(context);
        }
        if (defaultDisplayProvider == null) {
            defaultDisplayProvider = new DefaultDisplayWrapper(context);
        }
        if (permissionLookup == null) {
            permissionLookup = new AppOpsWrapper(context);
        }
        if (jobSchedulerProxy == null) {
            jobSchedulerProxy = new JobSchedulerWrapper(context);
        }
        if (storageStatsProvider == null) {
            storageStatsProvider = new StorageStatsWrapper(context);
        }
        if (packageInfoProvider == null) {
            packageInfoProvider = new PackageManagerWrapper(context);
        }
        // If a registry already exists, create returns it unchanged, and the providers filled in
        // here are discarded.
        return ServiceRegistry.create(this);
    }
}
