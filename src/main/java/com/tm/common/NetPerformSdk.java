package com.tm.common;

import android.content.Context;
import android.util.Log;

import com.tm.config.TMCoreMediator;
import com.tm.config.StateMachine.State;
import com.tm.config.StateMachine.StateListener;
import com.tm.network.SystemInfo;
import com.tm.report.NetworkSender;
import com.tm.report.ReportListener;
import com.tm.report.ServerResult;
import com.ixvoza.netperform.NetPerformContext;

import java.util.List;

import static com.tm.common.NetPerformSdk.SdkLog.LogCategory.CONFIGURATION;
import static com.tm.common.NetPerformSdk.SdkLog.LogCategory.LIFECYCLE;
import static com.tm.common.NetPerformSdk.SdkLog.LogCategory.PERMISSIONS;
import static com.tm.common.NetPerformSdk.SdkLog.LogCategory.TRANSMISSION;

public class NetPerformSdk {

    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static class SdkLog {
        public static void log(LogCategory logCategory, String message) {
            if (enabled) {
                Log.d("NetPerform." + logCategory.name(), message);
            }
        }

        public enum LogCategory {
            LIFECYCLE,
            PERMISSIONS,
            CONFIGURATION,
            TRANSMISSION,
            SPEEDTEST
        }
    }

    public static void init(Context context, boolean enabled) {
        // Logging runs only when the caller asks for it and the app is debuggable.
        NetPerformSdk.enabled = enabled && SystemInfo.isDebuggable(context);
        // Listeners are attached only if the core is already initialised; otherwise logging stays
        // on but no lifecycle or transmission events are logged.
        if (NetPerformSdk.enabled && TMCoreMediator.isInitialized()) {
            TMCoreMediator.getStateController().addListener(new LifecycleLogger());
            NetworkSender.addListener(new TransmissionLogger());
        }
    }

    public static void logStartup() {
        SdkLog.log(CONFIGURATION, " \n" +
                "#############################################\n" +
                "## Initializing NetPerform SDK 5.1.0 ##\n" +
                "#############################################\n" +
                "## configuration file:   " + (TMCoreMediator.getSettings().isProduction() ? "production" : "pre-production") + "\n" +
                "## anonymized opt-in:    " + NetPerformContext.isOptedIn() + "\n" +
                "## personalized opt-in:  " + NetPerformContext.isPersonalized() + "\n" +
                "#############################################");

        SdkLog.log(PERMISSIONS, "Checking required permissions");
        TMCoreMediator.getPermissionChecker().refreshPermissions();
        List<String> missingPermissions = TMCoreMediator.getPermissionChecker().getMissingPermissions();
        // With no missing permissions an empty message is still logged.
        StringBuilder sb = missingPermissions.isEmpty()
                ? new StringBuilder() : new StringBuilder("Permissions required but not granted: \n");
        for (String permission : missingPermissions) {
            sb.append("   -> ").append(permission).append(" \n");
        }
        SdkLog.log(PERMISSIONS, sb.toString());

        SdkLog.log(PERMISSIONS, "Checking \"usage access\" permission");
        String usageAccessMessage = "";
        switch (NetPerformContext.Permissions.getUsageAccessState()) {
            case GRANTED:
                usageAccessMessage = "\"Usage access\" is granted.";
                break;
            case MISSING_MANIFEST_DECLARATION:
                usageAccessMessage = "\"Usage access\" not granted due to missing manifest declaration.";
                break;
            case PERMISSION_NOT_GRANTED:
                usageAccessMessage = "\"Usage access\" not granted by the user.";
                break;
            // Any other state logs an empty line.
            default:
                break;
        }
        SdkLog.log(PERMISSIONS, usageAccessMessage);
    }

    // #### Logs message transmission events
    private static class TransmissionLogger implements ReportListener {

        @Override
        public void onConfigReceived(long configVersion) {}

        @Override
        public void onTaskDefReceived(long taskDefVersion) {}

        @Override
        public void onTransmissionStart(ServerResult serverResult) {
            SdkLog.log(TRANSMISSION, "Message transmission to: " + serverResult.getHost() + " started!");
        }

        @Override
        public void onTransmissionFailed(ServerResult serverResult) {
            SdkLog.log(TRANSMISSION, "Message transmission to: " + serverResult.getHost() + " failed!");
        }

        @Override
        public void onTransmissionSuccess(ServerResult serverResult) {
            SdkLog.log(TRANSMISSION, "Message transmission to: " + serverResult.getHost() + "  successful!");
        }
    }

    private static class LifecycleLogger implements StateListener {

        @Override
        public void onEnter(State state) {
            String loggedState = "";
            switch (state) {
                case UNKNOWN:
                    loggedState = "unknown";
                    break;
                case INACTIVE:
                // The HEARTBEAT state is reported the same way as inactive.
                case HEARTBEAT:
                    loggedState = "inactive";
                    break;
                case WAITING_FOR_PERMISSIONS:
                    loggedState = "waiting for permissions";
                    break;
                case ACTIVE:
                    loggedState = "active";
                    break;
            }
            SdkLog.log(LIFECYCLE, "NetPerform is now " + loggedState);
        }

        @Override
        public void onExit(State state) {
        }

        @Override
        public void onNoTransition() {
        }
    }
}
