package com.ixvoza.netperform;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.ixvoza.netperform.NetPerformContext.NetPerformEnvironment;
import com.ixvoza.netperform.NetPerformContext.Permissions;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.tm.concurrent.Schedulers;
import com.tm.config.StateMachine;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's core jobs as a host app calls them: create from the config asset or an environment,
 * init, start and stop collection, the state queries, the user id and reported exceptions. The
 * SDK's messages go to 127.0.0.1, where nothing needs to answer for these jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class NetPerformContextTest {

    private static final String CONFIG = "netperform_local.cfg";
    /** What PermissionChecker requires with the asset's flags (no phone state, no call log). */
    private static final String[] REQUIRED = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED};
    private static final String HEADER = "\"header.os\":\"android\",\"header.version\":3,\"core.config.sdk.compat\":\"5.1\"";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Listener listener = new Listener();

    /**
     * As on a phone, the active mobile network names its subtype. The SDK keeps its platform
     * registry and its preferences for the process; here each test's app has its own.
     */
    @Before
    public void device() throws Exception {
        app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()
                .setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        ReflectionHelpers.setStaticField(ServiceRegistry.class, "instance", null);
        ReflectionHelpers.setStaticField(Class.forName("com.tm.prefs.PrefsStore"), "prefs", null);
    }

    @Test
    public void createsFromTheConfigAssetOrTheCachedRemoteConfig() throws Exception {
        new NetPerformContext(app, CONFIG);
        assertEquals("http://127.0.0.1:8089", TMCoreMediator.getSettings().getUrlCfg());
        assertFalse(NetPerformContext.isUsingProductionConfig());
        assertSame(app, NetPerformContext.getApplicationContext());

        // a config downloaded by the last run replaces the asset's once
        try (FileOutputStream out = app.openFileOutput("ro_core_rem.cfg", 0)) {
            out.write(config("{" + HEADER + ",\"core.config.id\":7}"));
        }
        new NetPerformContext(app, CONFIG);
        assertEquals(7, TMCoreMediator.getSettings().getConfigId());
        new NetPerformContext(app, CONFIG);
        assertEquals(1, TMCoreMediator.getSettings().getConfigId());
    }

    @Test
    public void configLoaderRefusesBadConfigs() throws Exception {
        addAssets("os.cfg", "{\"header.os\":\"ios\",\"header.version\":3,\"core.config.sdk.compat\":\"5.1\"}",
                "key.cfg", "{" + HEADER + ",\"core.no.such.key\":1}",
                "old.cfg", "{\"header.os\":\"android\",\"header.version\":2,\"core.config.sdk.compat\":\"5.1\"}");
        new NetPerformContext(app, CONFIG);
        TMCoreMediator core = TMCoreMediator.getInstance();

        assertRefused("missing.cfg", FileNotFoundException.class, "missing.cfg");
        assertRefused("os.cfg", NetPerformException.class, "Invalid OS for config.");
        assertRefused("key.cfg", NetPerformException.class, "Could not successfully load all keys of embedded config file.");
        assertRefused("old.cfg", NetPerformException.class, "Invalid config file version for NetPerform SDK");
        assertSame(core, TMCoreMediator.getInstance());
    }

    @Test
    public void environmentsFollowTheAllowList() throws Exception {
        try {
            new NetPerformContext(app, NetPerformEnvironment.PRODUCTION);
            fail("this app is on no allow-list");
        } catch (NetPerformException e) {
            assertTrue(e.getMessage().startsWith("Invalid NetPerform initialization for PRODUCTION environment"));
        }

        // the resolver's own pre-production config; its servers are not this machine: no init
        new NetPerformContext(app, NetPerformEnvironment.PRE_PRODUCTION);
        assertNotEquals("", TMCoreMediator.getSettings().getUrlCfg());
        assertFalse(NetPerformContext.isUsingProductionConfig());
    }

    @Test
    public void initChecksTheManifestThenStartsMonitoring() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        ServiceInfo[] services = info.services;
        String[] permissions = info.requestedPermissions;
        NetPerformContext netPerform = new NetPerformContext(app, CONFIG);

        List<ServiceInfo> withoutJobService = new ArrayList<>(Arrays.asList(services));
        withoutJobService.removeIf(s -> s.name.equals(NetPerformJobService.class.getName()));
        info.services = withoutJobService.toArray(new ServiceInfo[0]);
        assertInitRefused(netPerform, "Missing service declaration(s)");
        info.services = services;
        info.requestedPermissions = Arrays.stream(permissions)
                .filter(p -> !p.equals(Manifest.permission.ACCESS_WIFI_STATE)).toArray(String[]::new);
        assertInitRefused(netPerform, "Missing permission declaration(s)");
        assertNull(shadowOf(app).getNextStartedService());
        info.requestedPermissions = permissions;

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        netPerform.enableDeveloperLogging(true);
        netPerform.init();
        netPerform.enableDeveloperLogging(false);
        assertEquals(NetPerformService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(StateMachine.State.INACTIVE, TMCoreMediator.getStateController().getState());
        assertTrue(ShadowLog.getLogsForTag("NetPerform.CONFIGURATION").stream().anyMatch(l -> l.msg.contains("Initializing NetPerform SDK")));
    }

    @Test
    public void autoOptInConfigCollectsFromInitButKeepsAnOptOut() throws Exception {
        addAssets("auto.cfg", "{" + HEADER + ",\"core.flag.optin.auto\":1}");
        shadowOf(app).grantPermissions(REQUIRED);
        NetPerformContext netPerform = new NetPerformContext(app, "auto.cfg");
        netPerform.init();
        assertTrue(NetPerformContext.isDataCollectionActive());

        NetPerformContext.stop(null);
        netPerform.init();
        assertFalse(NetPerformContext.isOptedIn());
        assertFalse(NetPerformContext.isDataCollectionActive());
    }

    @Test
    public void permissionHelpersTellWhatIsMissing() throws Exception {
        new NetPerformContext(app, CONFIG).init();
        assertEquals(Arrays.asList(REQUIRED), Arrays.asList(Permissions.getRequiredPermissionsNotGranted()));
        assertFalse(Permissions.hasRequiredPermissionsGranted());
        assertEquals(Permissions.UsageAccessState.GRANTED, Permissions.getUsageAccessState());

        shadowOf(app).grantPermissions(REQUIRED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(0, Permissions.getRequiredPermissionsNotGranted().length);
        assertTrue(Permissions.hasRequiredPermissionsGranted());
        assertTrue(Permissions.isUsageAccessPermissionRequired());
        assertEquals(Permissions.UsageAccessState.PERMISSION_NOT_GRANTED, Permissions.getUsageAccessState());
    }

    @Test
    public void startAndStopCollectionAgainAndAgain() throws Exception {
        shadowOf(app).grantPermissions(REQUIRED);
        new NetPerformContext(app, CONFIG).init();
        screen(Display.STATE_ON, Intent.ACTION_SCREEN_ON);

        NetPerformContext.start(listener);
        idle();
        assertTrue(NetPerformContext.isDataCollectionActive());
        assertTrue(NetPerformContext.isOptedIn());
        assertFalse(NetPerformContext.isDisabledRemotely());
        NetPerformContext.start(listener);
        NetPerformContext.stop(listener);
        idle();
        assertFalse(NetPerformContext.isDataCollectionActive());
        assertFalse(NetPerformContext.isOptedIn());
        assertNull(TMCoreMediator.getSession());
        NetPerformContext.stop(listener);
        assertEquals("started started stopped stopped ", listener.calls.toString());

        // a new session; the core's own listeners still hear the display
        NetPerformContext.start(null);
        idle();
        assertNotNull(TMCoreMediator.getSession().getAutoTestManager());
        screen(Display.STATE_OFF, Intent.ACTION_SCREEN_OFF);
        assertFalse(TMCoreMediator.getInstance().getScreenState().isScreenOn());
    }

    /** The display changes; the SDK hears of it on its computation thread. */
    private void screen(int state, String action) throws InterruptedException {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(state);
        app.sendBroadcast(new Intent(action));
        idle();
        CountDownLatch notified = new CountDownLatch(1);
        Schedulers.computationThread().schedule(notified::countDown);
        assertTrue(notified.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void serviceRetriesWhilePermissionsAreMissing() throws Exception {
        new NetPerformContext(app, CONFIG).init();
        // what the system does with init's start request
        Robolectric.buildService(NetPerformService.class).create();
        NetPerformContext.start(listener);
        idle();
        assertEquals("error MISSING_PERMISSIONS ", listener.calls.toString());
        assertEquals(StateMachine.State.WAITING_FOR_PERMISSIONS, TMCoreMediator.getStateController().getState());

        shadowOf(app).grantPermissions(REQUIRED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(NetPerformContext.isDataCollectionActive());

        // a permission taken back: the next battery broadcast at least 20 s on notices it
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle();
        assertEquals(StateMachine.State.WAITING_FOR_PERMISSIONS, TMCoreMediator.getStateController().getState());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle();
        assertTrue(NetPerformContext.isDataCollectionActive());
    }

    @Test
    public void userIdAndReportedExceptions() throws Exception {
        shadowOf(app).grantPermissions(REQUIRED);
        new NetPerformContext(app, CONFIG).init();
        String userId = NetPerformContext.getUserID();
        assertTrue(userId, userId.matches("[0-9A-F]{16}"));
        new NetPerformContext(app, CONFIG);
        assertEquals(userId, NetPerformContext.getUserID());

        Exception e = new IllegalStateException("from the host");
        NetPerformContext.onException(e);
        assertTrue(ShadowLog.getLogsForTag("RO.TMErrors").stream().anyMatch(l -> l.throwable == e));

        // switched off by the backend: the app is told, and no user id is handed out
        AppPrefs.setHeartBeatState(true);
        NetPerformContext.start(listener);
        idle();
        assertEquals("error DEACTIVATED_REMOTELY ", listener.calls.toString());
        assertTrue(NetPerformContext.isDisabledRemotely());
        assertFalse(NetPerformContext.isDataCollectionActive());
        assertNull(NetPerformContext.getUserID());
    }

    private void assertRefused(String asset, Class<? extends Exception> type, String message) {
        try {
            new NetPerformContext(app, asset);
            fail(asset + " was accepted");
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            assertEquals(message, e.getMessage());
        }
    }

    private static void assertInitRefused(NetPerformContext netPerform, String message) {
        try {
            netPerform.init();
            fail("init passed");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    /** A config file as the loader reads it: Base64 of header 00000004 (plain) and the JSON. */
    private static byte[] config(String json) {
        byte[] body = json.getBytes();
        byte[] data = new byte[4 + body.length];
        data[3] = 4;
        System.arraycopy(body, 0, data, 4, body.length);
        return Base64.getEncoder().encode(data);
    }

    /** Adds config assets (name, JSON pairs) to the app's assets, as a package of assets. */
    private void addAssets(String... namesAndJson) throws Exception {
        File zip = File.createTempFile("configs", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndJson.length; i += 2) {
                out.putNextEntry(new ZipEntry("assets/" + namesAndJson[i]));
                out.write(config(namesAndJson[i + 1]));
            }
        }
        app.getAssets().addAssetPath(zip.getPath());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class Listener implements NetPerformStateListener {
        final StringBuilder calls = new StringBuilder();

        @Override public void onStarted() { calls.append("started "); }
        @Override public void onStopped() { calls.append("stopped "); }
        @Override public void onError(Error errorId) { calls.append("error ").append(errorId).append(' '); }
        @Override public void onPersonalizedStarted() { calls.append("personalized "); }
        @Override public void onPersonalizationUpdated() { calls.append("updated "); }
        @Override public void onPersonalizedStopped() { calls.append("unpersonalized "); }
    }
}
