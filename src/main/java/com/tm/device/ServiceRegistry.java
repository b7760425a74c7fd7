/*
 * Holds one process-wide set of platform providers behind static getters. RegistryBuilder.build
 * calls create, and the constructor stores the builder's providers and writes the static context.
 * After that, each getter goes through ensureInitialized, which throws NullPointerException while
 * no context is stored and builds a default registry if the instance is missing. The SIM getters
 * choose a TelephonyProvider for the voice, SMS or data subscription reported by the
 * DualSimManager. getSdkVersion supplies the API level that the wrappers use to gate newer
 * platform calls.
 */
package com.tm.device;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tm.config.TMCoreMediator;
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
import com.tm.t.platform.ValueSource;
import com.tm.t.platform.WifiProvider;
import com.tm.traffic.sim.DualSimManager;
import com.tm.traffic.sim.SimSubscription;

/**
 * Registry of the Android runtime environment wrappers, created lazily from the stored context.
 */
public class ServiceRegistry {
    /**
     * Static so the getters need no registry reference; the lint warning about a Context or
     * Context-holding object in a static field is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static ServiceRegistry instance;
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    /**
     * Not final, so getSdkVersion recreates it if the field is ever null.
     */
    private static ValueSource sdkVersionProvider = new SdkVersionProvider();

    private final TimeProvider timeApi;
    private final WifiProvider wifiApi;
    private final TelephonyProvider simApi;
    private final Tag tagApi;
    private final SubscriptionProvider radioApi;
    private final Counter audioApi;
    private final NetworkInfoProvider connectivityApi;
    private final AlarmScheduler alarmApi;
    private final PowerStateProvider powerApi;
    private final LocationProvider locationApi;
    private final UsageStatsProvider usageStatsApi;
    private final ActivityManagerProxy activityApi;
    private final DisplayProvider displayApi;
    private final NetworkStatsProvider networkStatsApi;
    private final SensorProvider sensorApi;
    private final DefaultDisplayProvider defaultDisplayApi;
    private final PermissionLookup appOpsApi;
    private final JobSchedulerProxy jobSchedulerApi;
    private final StorageStatsProvider storageStatsApi;
    private final PackageInfoProvider packageApi;
    
    private ServiceRegistry(RegistryBuilder builder) {
        // Writes the static context that ensureInitialized checks before every getter returns.
        context = builder.context;
        timeApi = builder.timeSource;
        wifiApi = builder.wifiInfoProvider;
        simApi = builder.telephonyProvider;
        tagApi = builder.tagProvider;
        radioApi = builder.subscriptionProvider;
        audioApi = builder.counter;
        connectivityApi = builder.networkInfoProvider;

        alarmApi = builder.alarmScheduler;
        powerApi = builder.powerStateProvider;
        locationApi = builder.locationProvider;
        usageStatsApi = builder.usageStatsProvider;
        activityApi = builder.activityManagerProxy;
        displayApi = builder.displayProvider;
        networkStatsApi = builder.networkStatsProvider;
        sensorApi = builder.sensorProvider;
        defaultDisplayApi = builder.defaultDisplayProvider;
        appOpsApi = builder.permissionLookup;
        jobSchedulerApi = builder.jobSchedulerProxy;
        storageStatsApi = builder.storageStatsProvider;
        packageApi = builder.packageInfoProvider;
    }

    /**
     * Only the first call builds the registry. Later builders are ignored and the existing
     * instance is returned.
     */
    static ServiceRegistry create(RegistryBuilder registryBuilder) {
        if (instance == null) {
            instance = new ServiceRegistry(registryBuilder);
        }
        return instance;
    }

    /**
     * Throws NullPointerException until a registry has stored a context. After that it returns the
     * existing instance, and builds a default one only if the instance is null.
     */
    private static ServiceRegistry ensureInitialized() {
        if (context == null) {
            throw new NullPointerException("The context must not be null while initialize the AndroidRE");
        }
        if (instance == null) {
            instance = new RegistryBuilder().build(context);
        }
        return instance;
    }
    
    /**
     * Every provider getter below goes through ensureInitialized, so each one throws until a
     * registry has stored its context.
     */
    public static WifiProvider getWifiApi() {
        return ensureInitialized().wifiApi;
    }

    public static TelephonyProvider getSimApi() {
        return ensureInitialized().simApi;
    }

    public static SubscriptionProvider getRadioApi() {
        return ensureInitialized().radioApi;
    }


    public static Counter getAudioApi() {
        return ensureInitialized().audioApi;
    }

    public static NetworkInfoProvider getConnectivityProvider(){
      return ensureInitialized().connectivityApi;
    }

    public static AlarmScheduler getAlarmApi() {
        return ensureInitialized().alarmApi;
    }

    public static PowerStateProvider getPowerApi() {
        return ensureInitialized().powerApi;
    }


    public static LocationProvider getLocationProvider() {
        return ensureInitialized().locationApi;
    }

    public static UsageStatsProvider getUsageStatsApi() {
        return ensureInitialized().usageStatsApi;
    }

    public static ActivityManagerProxy getActivityApi() {
        return ensureInitialized().activityApi;
    }

    public static DisplayProvider getDisplayApi() {
        return ensureInitialized().displayApi;
    }

    public static NetworkStatsProvider getNetworkStatsProvider() {
        return ensureInitialized().networkStatsApi;
    }

    public static SensorProvider getSensorApi() {
        return ensureInitialized().sensorApi;
    }

    public static DefaultDisplayProvider getDefaultDisplayApi() {
        return ensureInitialized().defaultDisplayApi;
    }

    public static PermissionLookup getAppOpsApi() {
        return ensureInitialized().appOpsApi;
    }

    public static JobSchedulerProxy getJobSchedulerApi() {
        return ensureInitialized().jobSchedulerApi;
    }

    public static StorageStatsProvider getStorageStatsApi() {
        return ensureInitialized().storageStatsApi;
    }

    public static PackageInfoProvider getPackageInfoProvider() {
        return ensureInitialized().packageApi;
    }

    public static TimeProvider getTimeApi() {
        return ensureInitialized().timeApi;
    }

    /**
     * Unlike the other getters, this one skips ensureInitialized, so it returns null rather than
     * throwing before a registry exists.
     */
    public static Context getContext() {
        return context;
    }
    
    /**
     * Each SIM getter resolves to a provider for the subscription that the DualSimManager
     * currently assigns to that role.
     */
    public static TelephonyProvider getDataSim() {
        return getProviderForSlot(SimSlot.DATA);
    }

    public static TelephonyProvider getSmsSim() {
        return getProviderForSlot(SimSlot.SMS);
    }

    public static TelephonyProvider getVoiceSim() {
        return getProviderForSlot(SimSlot.VOICE);
    }
    
    // Without known subscriptions the default telephony provider is returned.
    private static TelephonyProvider getProviderForSlot(SimSlot simSlot) {
        // Reads instance directly rather than through ensureInitialized, so a registry must
        // already exist. A null simApi gives null.
        if (instance.simApi == null) {
            return null;
        }
      
        DualSimManager dualSimManager = TMCoreMediator.getInstance().getDualSimManager();
        // A missing manager, a null list and an empty list all count as no known subscriptions.
        if (dualSimManager == null || dualSimManager.getSubscriptions() == null || dualSimManager.getSubscriptions().isEmpty()) {
            return instance.simApi;
        }
        // -1 remains for NONE and for a role with no assigned subscription, and it is passed to
        // forSubscription unchanged.
        int id = -1;
        switch (simSlot) {
        case VOICE:
            // For example, if the voice subscription has id 2, the method ends by calling
            // forSubscription(2).
            id = getSubscriptionIdOf(dualSimManager.getVoiceSubscription());
            break;
        case SMS:
            id = getSubscriptionIdOf(dualSimManager.getSmsSubscription());
            break;
        case DATA:
            id = getSubscriptionIdOf(dualSimManager.getDataSubscription());
            break;
        case NONE:
        default:
            break;
        }
        return instance.simApi.forSubscription(id);
    }
  
    /**
     * A null subscription maps to -1, the same value NONE ends with.
     */
    private static int getSubscriptionIdOf(SimSubscription simSubscription) {
        if (simSubscription != null) {
            return simSubscription.getSubscriptionId();
        }
        return -1;
    }

    /**
     * The wrappers shown call this before newer platform APIs. For example, on a device at API 22,
     * setDelayedAlarm takes the setExact branch because 22 lies in the range 19 to 22.
     */
    public static int getSdkVersion() {
        if(sdkVersionProvider == null) {
            sdkVersionProvider = new SdkVersionProvider();
        }
        return sdkVersionProvider.getValue();
    }

    /**
     * NONE has no branch of its own in getProviderForSlot, and none of the public getters pass it.
     */
    private enum SimSlot {
        NONE, VOICE, SMS, DATA
    }
}
