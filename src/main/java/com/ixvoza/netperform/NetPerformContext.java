/*
 * Public entry point that builds the core mediator from a named config file or from an
 * environment, then checks declared services and manifest permissions before it initializes the
 * core and starts monitoring. Nearly every static method reads shared state through
 * TMCoreMediator's static accessors, so a constructor must run first, and init() throws unless a
 * mediator instance exists. Remote deactivation is the HEARTBEAT state, and it cuts short the
 * personalization and user-ID calls. Personalization first starts data collection when it is
 * inactive, then adds a user-only personalization state that carries the MSISDN. Many methods
 * catch exceptions, report them and fall back to false, null or no callback.
 */
package com.ixvoza.netperform;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tm.common.Logger;
import com.tm.common.NetPerformSdk;
import com.tm.common.Preconditions;
import com.tm.common.timing.Timing;
import com.tm.concurrent.Schedulers;
import com.tm.config.ConfigLoader;
import com.tm.config.CoreConfig;
import com.tm.config.DataUsageState;
import com.tm.config.StateMachine;
import com.tm.config.TMCoreMediator;
import com.tm.config.UserIdListener;
import com.tm.config2.PermissionChecker;
import com.tm.config2.PersonalizationManager;
import com.tm.config2.PersonalizationState;
import com.tm.config2.UserOnlyPersonalizationState;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.PackageInfoProvider;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.report.ReportListener;
import com.tm.report.ServerResult;
import com.tm.prefs.AppPrefs;
import com.tm.usage.packages.PackageInfos;
import com.ixvoza.netperform.event.NetPerformEventListener;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.ixvoza.netperform.runtime.NetPerformService;

import java.util.List;

public class NetPerformContext {
   public static final String TAG = "NetPerform";

   /**
    * Loads the config by file name and creates the mediator from it. Timing is reported in
    * finally, so it is logged even when a null argument or a failed load throws.
    */
   public NetPerformContext(Context context, String configFile) throws Exception {
      long startTime = Timing.now();
      try {
         Preconditions.requireNotNull(context, "context");
         Preconditions.requireNotNull(configFile, "configFile");
         CoreConfig config = ConfigLoader.loadConfigByName(context, configFile);
         TMCoreMediator.create(context, config);
      } finally {
         Timing.report("NetPerformContext", "NetPerformContext", startTime, Timing.now());
      }
   }

   /**
    * Asks the loader for a config for either known environment. If no config comes back, the
    * constructor throws a NetPerformException whose message depends on the environment, and
    * TMCoreMediator.create is never reached.
    */
   public NetPerformContext(Context context, NetPerformEnvironment environment) throws Exception {
      long startTime = Timing.now();
      try {
         Preconditions.requireNotNull(context, "context");
         Preconditions.requireNotNull(environment, "environment");
         CoreConfig config = null;
         if (environment == NetPerformEnvironment.PRE_PRODUCTION || environment == NetPerformEnvironment.PRODUCTION) {
            config = ConfigLoader.loadConfigByEnvironment(context, environment);
         }
         // A null config ends construction here; the default branch gives a generic message for
         // any other environment value.
         if (config == null) {
            switch (environment) {
               case PRE_PRODUCTION:
                  throw new NetPerformException("Invalid NetPerform initialization for PRE_PRODUCTION environment, please verify that your app's package name and debug build settings are in line with the pre-prod initialization policies.");

               case PRODUCTION:
                  throw new NetPerformException("Invalid NetPerform initialization for PRODUCTION environment, please set your app's PlayStore package name in your build environment.");

               default:
                  throw new NetPerformException("Invalid NetPerform initialization, please choose a proper environment.");
            }
         }
         TMCoreMediator.create(context, config);
      } finally {
         Timing.report("NetPerformContext", "NetPerformContext", startTime, Timing.now());
      }
   }

   /**
    * Enables or disables developer logging.
    */
   public void enableDeveloperLogging(boolean active) {
      // Passes the context held by the mediator, so this only works after a constructor has run.
      NetPerformSdk.init(TMCoreMediator.getContext(), active);
   }

   /**
    * Checks run in order: the mediator exists, the required services are declared, then the
    * manifest permissions are present. Any failure throws before core.initialize(), so nothing is
    * started, and monitoring starts only after initialization.
    */
   public void init() throws Exception {
      TMCoreMediator core = TMCoreMediator.getInstance();
      if (core == null) {
         throw new NetPerformException("Invalid NetPerform initialization.");
      }
      if (!hasRequiredServices()) {
         // The failure reason is logged with timing before the throw, so it is visible even if the
         // caller swallows the exception.
         Timing.report("NetPerformContext", "init", "missing service", Timing.now());
         throw new NetPerformException("Missing service declaration(s), Check if all required services are declared in your Manifest file.");
      }
      if (!TMCoreMediator.getPermissionChecker().hasManifestPermissions()) {
         Timing.report("NetPerformContext", "init", "missing permission", Timing.now());
         throw new NetPerformException("Missing permission declaration(s), Check if all required permissions are declared in your Manifest file.");
      }
      Timing.report("NetPerformContext", "init", Timing.now());
      core.initialize();
      core.startMonitoring();
      NetPerformSdk.logStartup();
   }

   /**
    * Indicates whether or not the configuration in use is intended for production use.
    *
    * @return true if the configuration is intended for production use and false otherwise.
    */
   public static boolean isUsingProductionConfig() {
      CoreConfig config = TMCoreMediator.getSettings();
      // With no settings loaded yet, this reports false rather than failing.
      return config != null && config.isProduction();
   }

   /**
    * Indicates whether or not the data collection is active at the moment.
    *
    * @return true if the data collection is active and false otherwise.
    */
   public static boolean isDataCollectionActive() {
      try {
         // Only the ACTIVE state counts; HEARTBEAT and any other state give false, as does an
         // exception, which is reported.
         return TMCoreMediator.getStateController().getState() == StateMachine.State.ACTIVE;
      } catch (Exception e) {
         TMCoreMediator.reportException(e);
      }
      return false;
   }

   /**
    * Any exception from the state controller is reported and treated as not opted in.
    */
   public static boolean isOptedIn() {
      try {
         return TMCoreMediator.getStateController().isOptedIn();
      } catch (Exception e) {
         TMCoreMediator.reportException(e);
         return false;
      }
   }

   /**
    * Reads this app's own package info with its service list, and a lookup failure is logged and
    * counts as missing. NetPerformService is always required, and from API 21 NetPerformJobService
    * is required too. For example, with only NetPerformService declared, API 19 gives true and API
    * 23 gives false.
    */
   private static boolean hasRequiredServices() {
      String packageName = TMCoreMediator.getContext().getPackageName();
      PackageInfoProvider packageApi = ServiceRegistry.getPackageInfoProvider();
      PackageInfos.PackageSummary pkgSummary;
      try {
         pkgSummary = packageApi.getPackageInfo(packageName, PackageManager.GET_SERVICES);
      } catch (Exception e) {
         Logger.logException(TAG, e);
         return false;
      }
      boolean main = isServiceDeclared(pkgSummary, NetPerformService.class);
      //noinspection RedundantIfStatement
      if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
         if (main && isServiceDeclared(pkgSummary, NetPerformJobService.class)) {
            return true;
         } else {
            return false;
         }
      }
      return main;
   }

   /**
    * Compares the fully qualified class name with each declared service name and scans every entry
    * without stopping early; an empty service array gives false.
    */
   private static boolean isServiceDeclared(PackageInfos.PackageSummary pkgSummary, Class<? extends Service> service) {
      String serviceName = service.getName();
      boolean found = false;
      if (pkgSummary.services.length > 0) {
         for (PackageInfos.ServiceSummary serviceSummary : pkgSummary.services) {
            if (serviceSummary.name.equals(serviceName)) {
               found = true;
            }
         }
      }
      return found;
   }

   public static Context getApplicationContext(){
      try {
         // Returns null instead of throwing when the mediator has no context yet, after the
         // exception is reported.
         return TMCoreMediator.getContext();
      } catch (Exception e) {
         TMCoreMediator.reportException(e);
      }
      return null;
   }

   /**
    * When already opted in and a listener is given, onStarted is called at once and the mediator
    * is not touched. Otherwise, including when the listener is null, the listener is handed to the
    * mediator's startListening.
    */
   public static void start(NetPerformStateListener listener) {
      Timing.report("NetPerformContext", "start", Timing.now());
      if (isOptedIn() && listener != null) {
         listener.onStarted();
      } else {
         TMCoreMediator.getInstance().startListening(listener);
      }
   }

   /**
    * Mirrors start(): when already opted out and a listener is given, onStopped fires at once;
    * otherwise the mediator's stopListening gets the listener.
    */
   public static void stop(NetPerformStateListener listener) {
      Timing.report("NetPerformContext", "stop", Timing.now());
      if (!isOptedIn() && listener != null) {
         listener.onStopped();
      } else {
         TMCoreMediator.getInstance().stopListening(listener);
      }
   }

   /**
    * The listener is told of each event the server's event tasks validate; call after init().
    */
   public static void addEventListener(NetPerformEventListener listener) {
      TMCoreMediator.getInstance().addEventListener(listener);
   }

   /**
    * Reports the given exception to the SDK.
    *
    * @param e Exception occurred
    */
   public static void onException(final Exception e) {
      if (e != null) {
         TMCoreMediator.reportException(e);
      }
   }

   /**
    * A null listener throws; remote deactivation is reported as DEACTIVATED_REMOTELY with no
    * further work. When data collection is inactive, collection is started first and
    * personalization is requested only once onStarted arrives.
    */
   public static void startPersonalized(final NetPerformStateListener listener, String msisdn) throws NetPerformException {
      if (listener == null) {
         Timing.report("NetPerformContext", "startPersonalized", "listener is null", Timing.now());
         throw new NetPerformException("The NetPerformStateListener must not be null!");
      } else if (isDisabledRemotely()) {
         listener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      } else {
         if (!isDataCollectionActive()) {
            // Wrapper that chains start into personalization: onStarted continues with the
            // caller's listener and msisdn, and errors are forwarded to the caller.
            NetPerformStateListener myListener = new NetPerformStateListener() {
               @Override
               public void onStarted() {
                  requestPersonalization(listener, msisdn);
               }

               @Override
               public void onError(Error error) {
                  listener.onError(error);
               }

               // Stop and personalization callbacks from the start step are dropped, so the caller
               // hears about personalization only through requestPersonalization.
               @Override
               public void onStopped() {
               }

               @Override
               public void onPersonalizedStarted() {
               }

               @Override
               public void onPersonalizationUpdated() {
               }

               @Override
               public void onPersonalizedStopped() {
               }
            };
            start(myListener);
         } else {
            requestPersonalization(listener, msisdn);
         }
      }
   }

   /**
    * Missing runtime or background permissions end with MISSING_PERMISSIONS. If personalization is
    * already on, onPersonalizedStarted fires at once; otherwise a new user-only state is added.
    * With no mediator instance nothing is called back, and exceptions are reported, not rethrown.
    */
   private static void requestPersonalization(final NetPerformStateListener listener, final String msisdn) {
      Timing.report("NetPerformContext", "startPersonalized", describeMsisdn(msisdn), Timing.now());
      try {
         if (!TMCoreMediator.getPermissionChecker().hasRequiredPermissions() || !TMCoreMediator.getPermissionChecker().hasBackgroundPermissions()) {
            listener.onError(NetPerformStateListener.Error.MISSING_PERMISSIONS);
         } else {
            TMCoreMediator core = TMCoreMediator.getInstance();
            if (core != null) {
               PersonalizationManager personalization = core.getPersonalization();
               if (isPersonalized()) {
                  listener.onPersonalizedStarted();
               } else {
                  PersonalizationState config = new UserOnlyPersonalizationState();
                  // A null MSISDN is stored as an empty string, so the state never holds null.
                  config.extraText = msisdn == null ? "" : msisdn;
                  config.y1Enabled = true;
                  config.y2Enabled = true;
                  config.y3Enabled = true;
                  config.status = PersonalizationState.PersonalizationStatus.ON;
                  // addIfAbsent receives the listener, so the result of this request reaches the
                  // caller through it.
                  personalization.addIfAbsent(config, listener);
               }
            }
         }
      } catch (Exception e) {
         TMCoreMediator.reportException(e);
      }
   }

   /**
    * Logs only whether a number was given, never the number itself; null and empty both count as
    * absent.
    */
   private static String describeMsisdn(String msisdn) {
      return msisdn != null && msisdn.length() > 0 ? "with MSISDN" : "no MSISDN";
   }

   /**
    * Deactivation is reported only when a listener is given; with a null listener the method
    * carries on. Nothing happens unless personalization is on, in which case the existing
    * USER_ONLY state gets the new number and updateConfig is called with the listener.
    */
   public static void updatePhoneNumber(final NetPerformStateListener listener, final String msisdn) {
      if (isDisabledRemotely() && listener != null) {
         listener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      } else {
         Timing.report("NetPerformContext", "updatePhoneNumber", describeMsisdn(msisdn), Timing.now());
         try {
            if (!isPersonalized()) {
               return;
            }
            TMCoreMediator core = TMCoreMediator.getInstance();
            if (core != null) {
               PersonalizationManager configManager = core.getPersonalization();
               PersonalizationState config = configManager.findByType(PersonalizationState.ConfigType.USER_ONLY);
               config.extraText = msisdn == null ? "" : msisdn;
               configManager.updateConfig(config, listener);
            }
         } catch (Exception e) {
            TMCoreMediator.reportException(e);
         }
      }
   }

   /**
    * Keeps the current user ID by passing generateNewId as false.
    */
   public static void stopPersonalized(final NetPerformStateListener listener) throws NetPerformException {
      stopPersonalized(listener, false);
   }

   /**
    * Checks in order: null listener throws, remote deactivation reports DEACTIVATED_REMOTELY, and
    * when personalization is already off onPersonalizedStopped fires at once. Only then is the
    * USER_ONLY state changed through setConfigEnabled, with generateNewId and the listener passed
    * along.
    */
   public static void stopPersonalized(final NetPerformStateListener listener, boolean generateNewId) throws NetPerformException {
      long time = Timing.now();
      if (listener == null) {
         Timing.report("NetPerformContext", "stopPersonalized", "listener is null", time);
         throw new NetPerformException("The NetPerformStateListener must not be null!");
      } else {
         // Records whether the caller asked for a new ID or to keep the current one.
         Timing.report("NetPerformContext", "stopPersonalized", generateNewId ? "new ID" : "keep ID", time, Timing.now());
         if (isDisabledRemotely()) {
            listener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
         } else if (!isPersonalized()) {
            listener.onPersonalizedStopped();
         } else {
            try {
               TMCoreMediator core = TMCoreMediator.getInstance();
               if (core != null) {
                  core.getPersonalization().setConfigEnabled(PersonalizationState.ConfigType.USER_ONLY, generateNewId, listener);
               }
            } catch (Exception e) {
               TMCoreMediator.reportException(e);
            }
         }
      }
   }

   /**
    * Returns false when remotely deactivated, before any timing is taken. Otherwise it returns the
    * mediator's user-tracking flag, and an exception is reported and gives false. The finally
    * block logs timing on both paths.
    */
   public static boolean isPersonalized() {
      if (isDisabledRemotely()) {
         return false;
      }
      long time = Timing.now();
      try {
         return TMCoreMediator.isUserTrackingEnabled();
      } catch (Exception e) {
         TMCoreMediator.reportException(e);
      } finally {
         Timing.report("NetPerformContext", "isPersonalized", time, Timing.now());
      }
      return false;
   }

   public static boolean isDisabledRemotely() {
      try {
         // The HEARTBEAT state is how remote deactivation shows up; an exception is reported and
         // counts as not deactivated.
         return TMCoreMediator.getStateController().getState() == StateMachine.State.HEARTBEAT;
      } catch (Exception e) {
         TMCoreMediator.reportException(e);
      }
      return false;
   }

   /**
    * Null when remotely deactivated or when reading the stored ID throws.
    */
   public static String getUserID() {
      if (isDisabledRemotely()) {
         return null;
      }
      long time = Timing.now();
      try {
         return AppPrefs.getRandomId2();
      } catch (Exception e) {
         TMCoreMediator.reportException(e);
      } finally {
         Timing.report("NetPerformContext", "getUserID", time, Timing.now());
      }
      return null;
   }

   /**
    * The deactivation callback needs a listener, so a null listener always reaches the throw.
    * Errors come in priority order: PERSONALIZED first, then INACTIVE when collection is not
    * active or no mediator instance exists.
    */
   public static void resetUserId(UserIdChangeListener resetListener) throws NetPerformException {
      if (isDisabledRemotely() && resetListener != null) {
         resetListener.onError(UserIdChangeListener.Error.DISABLED_REMOTELY);
      } else {
         long time = Timing.now();
         if (resetListener == null) {
            Timing.report("NetPerformContext", "resetUserID", "listener is null", time);
            throw new NetPerformException("The listener listener must not be null!");
         } else {
            Timing.report("NetPerformContext", "resetUserID", time);
            try {
               if (isPersonalized()) {
                  resetListener.onError(UserIdChangeListener.Error.PERSONALIZED);
               } else if (!isDataCollectionActive()) {
                  resetListener.onError(UserIdChangeListener.Error.INACTIVE);
               } else {
                  TMCoreMediator core = TMCoreMediator.getInstance();
                  if (core != null) {
                     core.resetUserId(resetListener);
                  } else {
                     resetListener.onError(UserIdChangeListener.Error.INACTIVE);
                  }
               }
            } catch (Exception e) {
               TMCoreMediator.reportException(e);
            }
         }
      }
   }

   /**
    * Returns true only when the reset was handed to the mediator. A null listener throws when not
    * deactivated. Deactivation, personalization or inactive collection give false with no
    * callback, and onResetFailed fires only when the mediator instance is missing.
    */
   @Deprecated
   public static boolean resetUserID(ResetUserIDListener listener) throws IllegalArgumentException {
      if (isDisabledRemotely()) {
         return false;
      } else {
         long time = Timing.now();
         if (listener == null) {
            Timing.report("NetPerformContext", "resetUserID_deprecated", "listener is null", time);
            throw new NetPerformException("The listener listener must not be null!");
         } else {
            Timing.report("NetPerformContext", "resetUserID_deprecated", time);
            try {
               if (isDataCollectionActive() && !isPersonalized()) {
                  TMCoreMediator core = TMCoreMediator.getInstance();
                  if (core != null) {
                     core.resetUserId(listener);
                     return true;
                  } else if (listener != null) {
                     listener.onResetFailed();
                  }
               }
            } catch (Exception e) {
               TMCoreMediator.reportException(e);
            }
         }
      }
      return false;
   }

   /**
    * Returns silently when collection is inactive, before the listener null check runs. Then no
    * network gives NO_DATA_COVERAGE with an empty message, and a missing data-usage state does
    * nothing. Less than 900000 ms since the last timestamp gives onTransmissionSkipped; otherwise
    * a transmission starts.
    */
   public static void uploadMeasurements(final MessageTransmissionListener listener) throws NetPerformException {
      Timing.report("NetPerformContext", "uploadMeasurements", Timing.now());
      if (!isDataCollectionActive()) {
         return;
      }
      Preconditions.requireNotNull(listener, "listener");
      if (NetworkUtil.isNetworkConnected()) {
         DataUsageState config = TMCoreMediator.getDataUsageState();
         if (config != null) {
            long lastTimestamp = config.getLt();
            // abs keeps delta positive even when the stored timestamp is later than the current
            // clock.
            long delta = Math.abs(SystemInfo.getCurrentTimeMillis() - lastTimestamp);
            // uploads are allowed at most every 15 minutes
            if (delta >= 900000L) {
               // Listener callbacks are posted to the main thread. Success is signalled from
               // onTransmissionSuccess, and onTransmissionStart does nothing.
               ReportListener sdkReportListener = new ReportListener() {
                  @Override
                  public void onConfigReceived(long configVersion) {
                  }

                  @Override
                  public void onTaskDefReceived(long taskDefVersion) {
                  }

                  @Override
                  public void onTransmissionFailed(final ServerResult result) {
                     if (listener != null) {
                        Schedulers.mainThread().schedule(new Runnable() {
                           @Override
                           public void run() {
                              listener.onTransmissionFailed(TransmissionFailedReason.SERVER_ERROR, result.getError());
                           }
                        });
                     }
                  }

                  @Override
                  public void onTransmissionStart(ServerResult serverResult) {
                  }

                  @Override
                  public void onTransmissionSuccess(ServerResult result) {
                     if (listener != null) {
                        Schedulers.mainThread().schedule(new Runnable() {
                           @Override
                           public void run() {
                              listener.onTransmissionSuccess();
                           }
                        });
                     }
                  }
               };
               TMCoreMediator.getInstance().transmit(sdkReportListener);
            } else {
               // The wait left in the window: a last timestamp 10 minutes ago gives delta 600000,
               // so 300000 ms are reported.
               listener.onTransmissionSkipped(Math.abs(900000L - delta));
            }
         }
      } else {
         listener.onTransmissionFailed(TransmissionFailedReason.NO_DATA_COVERAGE, "");
      }
   }

   /**
    * Callbacks for uploadMeasurements; failures and skips for no network or a short interval are
    * delivered on the calling thread, while server results arrive on the main thread.
    */
   public interface MessageTransmissionListener {
      void onTransmissionFailed(TransmissionFailedReason reason, String message);

      /**
       * Milliseconds left until the 15-minute upload window opens again.
       */
      void onTransmissionSkipped(long millisUntilReadyToReportAgain);

      void onTransmissionSuccess();
   }

   /**
    * Static permission checks that all go through the mediator's permission checker, each with
    * timing logged in finally.
    */
   public static class Permissions {
      @Deprecated
      public static void logManifestPermissionsForDevelop() {
         long time = Timing.now();
         try {
            TMCoreMediator.getPermissionChecker().logManifestCheck();
         } catch (Exception e) {
            TMCoreMediator.reportException(e);
         } finally {
            Timing.report("NetPerform.Permissions", "logManifestPermissionsForDevelop", time, Timing.now());
         }
      }

      /**
       * Never required below API 23. From API 24 it is required whenever the usage-stats app-op is
       * not granted. On API 23 it is required only when not granted and the checker says usage
       * access is required. Exceptions are not caught here.
       */
      public static boolean isUsageAccessPermissionRequired() {
         long time = Timing.now();
         try {
            int sdkVersion = ServiceRegistry.getSdkVersion();
            if (sdkVersion < Build.VERSION_CODES.M) {
               return false;
            }
            boolean granted = TMCoreMediator.getPermissionChecker().checkUsageStatsAppOp();
            if (sdkVersion >= Build.VERSION_CODES.N && !granted) {
               return true;
            }
            // Example: on API 23 with the app-op not granted and the checker answering false, the
            // result is false.
            return !granted && TMCoreMediator.getPermissionChecker().isUsageAccessRequired(true);
         } finally {
            Timing.report("NetPerform.Permissions", "isUsageAccessPermissionRequired", time, Timing.now());
         }
      }

      /**
       * Returns null, not an empty array, when the checker throws.
       */
      public static String[] getRequiredPermissionsNotGranted() {
         long time = Timing.now();
         try {
            List<String> missingPermissions = TMCoreMediator.getPermissionChecker().getMissingPermissions();
            return missingPermissions.toArray(new String[missingPermissions.size()]);
         } catch (Exception e) {
            TMCoreMediator.reportException(e);
         } finally {
            Timing.report("NetPerform.Permissions", "getRequiredPermissionsNotGranted", time, Timing.now());
         }
         return null;
      }

      public static boolean hasRequiredPermissionsGranted() {
         long time = Timing.now();
         try {
            return TMCoreMediator.getPermissionChecker().hasRequiredPermissions();
         } catch (Exception e) {
            TMCoreMediator.reportException(e);
         } finally {
            Timing.report("NetPerform.Permissions", "hasRequiredPermissionsGranted", time, Timing.now());
         }
         return false;
      }

      /**
       * Reports GRANTED whenever usage access is not required. Otherwise the manifest declarations
       * are checked before the app-op grant, so a missing declaration hides the grant state.
       */
      public static UsageAccessState getUsageAccessState() {
         if (Permissions.isUsageAccessPermissionRequired()) {
            PermissionChecker netInfo = TMCoreMediator.getPermissionChecker();
            if (!netInfo.hasPackageUsageStats() || !netInfo.hasNetworkUsageHistory()) {
               return UsageAccessState.MISSING_MANIFEST_DECLARATION;
            }
            if (!netInfo.checkUsageStatsAppOp()) {
               return UsageAccessState.PERMISSION_NOT_GRANTED;
            }
         }
         return UsageAccessState.GRANTED;
      }

      public enum UsageAccessState {
         GRANTED,
         MISSING_MANIFEST_DECLARATION,
         PERMISSION_NOT_GRANTED
      }
   }

   /**
    * Chooses which config the environment constructor asks the loader for.
    */
   public enum NetPerformEnvironment {
      PRE_PRODUCTION,
      PRODUCTION
   }

   /**
    * NO_DATA_COVERAGE is raised when no network is connected, and SERVER_ERROR comes from the
    * report listener.
    */
   public enum TransmissionFailedReason {
      NO_DATA_COVERAGE,
      SERVER_ERROR
   }

   /**
    * Listener for the deprecated resetUserID; onResetFailed fires only when no mediator instance
    * exists.
    */
   @Deprecated
   public interface ResetUserIDListener extends UserIdListener {
      @Override
      void onUserIDChanged(String newUserID);

      void onResetFailed();
   }

   /**
    * Listener for resetUserId; INACTIVE covers both inactive collection and a missing mediator
    * instance.
    */
   public interface UserIdChangeListener extends UserIdListener {
      @Override
      void onUserIDChanged(String newUserID);

      void onError(Error error);

      enum Error {
         DISABLED_REMOTELY,
         PERSONALIZED,
         INACTIVE
      }
   }
}
