package obvovio.calltimer.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calltimer.full.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import obvovio.calltimer.BuildFlavor;
import obvovio.calltimer.Numbering.NumberingFactory;
import obvovio.calltimer.activities.DebugActivity;
import obvovio.calltimer.activities.RedialActivity;
import obvovio.calltimer.hangup.CallerIdOverlay;
import obvovio.calltimer.hangup.UsageTracker;
import obvovio.calltimer.models.ContactModel;

/**
 * Call monitoring, a freeFull feature: the phone state broadcasts as Android sends them to the
 * receivers in the manifest. The receivers' package is instrumented so that its clock is
 * Robolectric's, which stands still while a call's duration is measured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallReceiverTest.ShadowEndingTelecomManager.class, instrumentedPackages = "obvovio.calltimer.receivers")
public class CallReceiverTest {

    /** Test shadow: the call in progress is ended when asked. */
    @Implements(TelecomManager.class)
    public static class ShadowEndingTelecomManager extends ShadowTelecomManager {
        static boolean callEnded;

        @Implementation
        @Override
        public boolean endCall() {
            callEnded = true;
            return true;
        }
    }

    // Mexican numbering data ships in res/raw/pnn1: this number's block is in Monterrey.
    private static final String NUMBER = "+52 1 81 8300 1234";

    private Application app;
    private ShadowWindowManagerImpl windows;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The receiver keeps the call state, and the overlay its window, across broadcasts.
        ReflectionHelpers.setStaticField(CallReceiver.class, "lastCallState", TelephonyManager.CALL_STATE_IDLE);
        ReflectionHelpers.setStaticField(CallReceiver.class, "callStartTime", null);
        ReflectionHelpers.setStaticField(CallerIdOverlay.class, "instance", null);
        ShadowEndingTelecomManager.callEnded = false;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
        prefs().edit().putString("sp_cou_iso", "mx").commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    private SharedPreferences alertPrefs() {
        return app.getSharedPreferences("sp_sh_pr_87", Context.MODE_PRIVATE);
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dial(String number) {
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void freeNumberCallIsEndedWhenTheAlertIsDueAndOffersRedial() {
        assumeTrue(BuildFlavor.isFreeFull());
        prefs().edit().putString("sp_fr_num_list",
                new Gson().toJson(Collections.singletonList(new ContactModel(null, "Ana", "5512345678")))).commit();
        alertPrefs().edit().putInt("sp_fr_num_al_sec", 90).putBoolean("sp_fr_num_rdl", true).commit();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // With the alert off no alarm is set; the receiver still watches calls for the dialog.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "55 1234 5678");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "55 1234 5678");

        alertPrefs().edit().putBoolean("sp_fr_num_al", true).commit();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "55 1234 5678");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 90000, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new long[]{0, 300, 200, 600, 200, 900},
                shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        assertTrue(ShadowEndingTelecomManager.callEnded);
        Intent redial = shadowOf(app).getNextStartedActivity();
        assertEquals(RedialActivity.class.getName(), redial.getComponent().getClassName());
        assertEquals("55 1234 5678", redial.getStringExtra("redialNumber"));
    }

    @Test
    public void dialogAfterTheCallShowsDurationCarrierPlaceAndPlanDays() {
        assumeTrue(BuildFlavor.isFreeFull());
        assertTrue(NumberingFactory.getRule(app).importData());

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        ReflectionHelpers.setStaticField(CallReceiver.class, "callStartTime", new Date(ShadowSystem.currentTimeMillis() - 65000));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        View view = dialog.getWindow().getDecorView();
        assertEquals(NUMBER, text(view, R.id.hang_up_dialog_view_contact_name));
        assertEquals("00:01:05", text(view, R.id.hang_up_dialog_view_duration));
        assertEquals("OPERADOR MOVIL EJEMPLO", text(view, R.id.hang_up_dialog_view_company_name));
        assertEquals("MONTERREY, NUEVO LEON", text(view, R.id.hang_up_dialog_view_company_place));
        assertEquals(new UsageTracker(app).getDaysRemainingText(), text(view, R.id.hang_up_dialog_plan_info));

        // A call that rang for 20 s and was not picked up.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        ReflectionHelpers.setStaticField(CallReceiver.class, "callStartTime", new Date(ShadowSystem.currentTimeMillis() - 20000));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        assertEquals("Not answered", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                R.id.hang_up_dialog_view_duration));
    }

    @Test
    public void ringingShowsTheCallerIdOverlayThatGoesByItself() {
        assumeTrue(BuildFlavor.isFreeFull());
        assertTrue(NumberingFactory.getRule(app).importData());
        prefs().edit().putBoolean("sp_tl_cl_id_act", true).commit();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertEquals(1, windows.getViews().size());
        View overlay = windows.getViews().get(0);
        assertEquals(NUMBER, text(overlay, R.id.caller_id_overlay_number));
        assertEquals("OPERADOR MOVIL EJEMPLO", text(overlay, R.id.caller_id_overlay_company));
        assertEquals("MONTERREY, NUEVO LEON", text(overlay, R.id.caller_id_overlay_place));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void debugCodeOpensTheDebugScreen() {
        assumeTrue(BuildFlavor.isFreeFull());
        prefs().edit().putString("sp_cou_iso", "br").commit();

        dial("#2871");
        Intent debug = shadowOf(app).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), debug.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, debug.getFlags());
        assertEquals("br", prefs().getString("debug_cou_iso", null));
    }

    @Test
    public void callsAreWatchedInFreeFullOnly() {
        dial("#2871");
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("redialNumber", "5512345678"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BuildFlavor.isFreeFull(), prefs().contains("debug_cou_iso"));
        assertEquals(BuildFlavor.isFreeFull(), ShadowEndingTelecomManager.callEnded);
        if (!BuildFlavor.isFreeFull()) {
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
