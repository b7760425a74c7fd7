package obvovio.calltimer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calltimer.full.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import obvovio.calltimer.BuildFlavor;
import obvovio.calltimer.DataUnit;
import obvovio.calltimer.activities.ConfigPlanActivity;
import obvovio.calltimer.activities.FreeAppsConfigActivity;
import obvovio.calltimer.activities.LearnMoreActivity;
import obvovio.calltimer.activities.MainActivity;

/** The plan form: reached from Settings, its validation, saving, free-app groups and flavour gates. */
@RunWith(RobolectricTestRunner.class)
public class PlanConfigFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // already rated: no prompt over the main screen
        prefs.edit().putInt("sp_rt_stt", 2).commit();
    }

    @Test
    public void settingsReopensTheSavedPlanAndSavingReloadsTheMainScreen() {
        long start = midnight(2024, Calendar.MARCH, 10);
        prefs.edit().putBoolean("sp_cfg_cpt", true).putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 3)
                .putInt("sp_pl_cy_du", 15).putLong("sp_pl_st_da", start)
                .putFloat("sp_pl_da_am", 1.5f).putInt("sp_pl_da_un", 1).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("main_cust_pos", 2)).setup();

        // Settings, "Data plan"
        RecyclerView settings = main.get().findViewById(R.id.recyclerview);
        settings.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ConfigPlanActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(86, request.requestCode);

        // the form shows the saved plan as it was saved
        Activity form = Robolectric.buildActivity(ConfigPlanActivity.class, request.intent).setup().get();
        assertEquals("1.5", text(form, R.id.data_qty));
        assertEquals("GB", text(form, R.id.data_unit));
        assertEquals("Custom", text(form, R.id.bill_cycle));
        assertEquals("15", text(form, R.id.postpaid_custom_duration));
        assertEquals("10 / Mar / 2024", text(form, R.id.postpaid_custom_date));
        assertEquals("Save", text(form, R.id.button_next));

        ((CheckBox) form.findViewById(R.id.checkbox_unlimited)).setChecked(true);
        form.findViewById(R.id.button_next).performClick();

        assertTrue(prefs.getBoolean("sp_pl_unl_da", false));
        assertEquals(0, prefs.getLong("sp_pl_raw_da", -1));
        // the cycle keeps its start
        assertEquals(start, prefs.getLong("sp_pl_st_da", 0), 999);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());

        MainActivity before = main.get();
        shadowOf(before).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        // the pages are built again, on the page the user was on
        assertTrue(before.isDestroyed());
        assertEquals(2, ((ViewPager) main.get().findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void monthlyPlanTakesItsBillDayFromTheCalendar() {
        Activity form = Robolectric.buildActivity(ConfigPlanActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.data_qty)).setText("2.5");
        ((CheckBox) form.findViewById(R.id.hotspot_checkbox)).setChecked(true);
        ((EditText) form.findViewById(R.id.hotspot_limit)).setText("500");

        form.findViewById(R.id.bill_date_container).performClick();
        idle();
        AlertDialog calendar = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView days = calendar.findViewById(R.id.calendar_recycler);
        days.findViewHolderForAdapterPosition(14).itemView.performClick();
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("15", text(form, R.id.postpaid_bill_date));

        form.findViewById(R.id.button_next).performClick();

        assertTrue(prefs.getBoolean("sp_cfg_cpt", false));
        assertEquals(0, prefs.getInt("sp_pl_cy", -1));
        assertEquals(15, prefs.getInt("sp_pl_bi_da", 0));
        // 2.5 MB is kept exactly, as 2500 KB
        assertEquals(2500 * DataUnit.KB.getBytes(), prefs.getLong("sp_pl_raw_da", 0));
        assertTrue(prefs.getBoolean("sp_pl_hs_st", false));
        assertEquals(500 * DataUnit.MB.getBytes(), prefs.getLong("sp_pl_hs_lm", 0));
    }

    @Test
    public void invalidFieldsAreReportedInOrderAndNothingIsSaved() {
        Activity form = Robolectric.buildActivity(ConfigPlanActivity.class).setup().get();
        EditText data = form.findViewById(R.id.data_qty);
        CheckBox hotspot = form.findViewById(R.id.hotspot_checkbox);

        // the hotspot limit is checked before the data amount
        hotspot.setChecked(true);
        assertSaveRefused(form, R.string.frag_plan_invalid_hotspot_limit);
        ((EditText) form.findViewById(R.id.hotspot_limit)).setText("0");
        assertSaveRefused(form, R.string.frag_plan_invalid_hotspot_limit);
        hotspot.setChecked(false);

        assertSaveRefused(form, R.string.frag_plan_invalid_data_amount);
        data.setText("0");
        assertSaveRefused(form, R.string.frag_plan_invalid_data_amount);
        data.setText(".");
        assertSaveRefused(form, R.string.frag_plan_invalid_data_amount);
        assertFalse(prefs.getBoolean("sp_cfg_cpt", false));
        // unlimited data needs no amount
        ((CheckBox) form.findViewById(R.id.checkbox_unlimited)).setChecked(true);
        form.findViewById(R.id.button_next).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void cycleLengthsMustBeAtLeastOneDay() {
        prefs.edit().putBoolean("sp_cfg_cpt", true).putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 3)
                .putInt("sp_pl_cy_du", 30).putFloat("sp_pl_da_am", 1).commit();
        Activity custom = Robolectric.buildActivity(ConfigPlanActivity.class).setup().get();
        ((EditText) custom.findViewById(R.id.postpaid_custom_duration)).setText("0");
        assertSaveRefused(custom, R.string.frag_plan_postpaid_custom_invalid_duration);

        prefs.edit().putInt("sp_pl_ty", 1).putLong("sp_pl_st_da", midnight(2024, Calendar.MAY, 1)).commit();
        Activity prepaid = Robolectric.buildActivity(ConfigPlanActivity.class).setup().get();
        assertEquals("30", text(prepaid, R.id.prepaid_duration));
        assertEquals("01 / May / 2024", text(prepaid, R.id.prepaid_start_date));
        ((EditText) prepaid.findViewById(R.id.prepaid_duration)).setText("");
        assertSaveRefused(prepaid, R.string.frag_plan_invalid_duration);
    }

    @Test
    public void freeAppGroupComesBackFromItsEditorAndDeletingCanBeUndone() {
        Activity form = Robolectric.buildActivity(ConfigPlanActivity.class).setup().get();
        form.findViewById(R.id.free_apps_container).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(FreeAppsConfigActivity.class.getName(), request.intent.getComponent().getClassName());

        // the editor lists the launchable apps (this one): pick it with a 100 MB limit
        Activity editor = Robolectric.buildActivity(FreeAppsConfigActivity.class, request.intent).setup().get();
        idle();
        RecyclerView apps = editor.findViewById(R.id.recyclerview);
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) editor.findViewById(R.id.data_qty)).setText(".");
        editor.findViewById(R.id.button_done).performClick();
        assertEquals(app.getString(R.string.free_apps_config_error_limit), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.data_qty)).setText("100");
        editor.findViewById(R.id.button_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
        RecyclerView groups = form.findViewById(R.id.recycler_free_apps);
        assertEquals(1, groups.getAdapter().getItemCount());

        groups.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_group).performClick();
        idle();
        assertEquals(0, groups.getAdapter().getItemCount());
        form.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(1, groups.getAdapter().getItemCount());

        ((EditText) form.findViewById(R.id.data_qty)).setText("1");
        form.findViewById(R.id.button_next).performClick();
        assertTrue(prefs.getString("sp_free_apps", "").contains(app.getPackageName()));
    }

    @Test
    public void callAndSmsLimitsWorkInFreeFullAndLeadToLearnMoreElsewhere() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        Activity form = Robolectric.buildActivity(ConfigPlanActivity.class).setup().get();
        CheckBox callBox = form.findViewById(R.id.call_limit_checkbox);
        CheckBox smsBox = form.findViewById(R.id.sms_limit_checkbox);

        callBox.performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(!BuildFlavor.isFreeFull(), next != null
                && LearnMoreActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(BuildFlavor.isFreeFull(), callBox.isChecked());
        assertEquals(BuildFlavor.isFreeFull(), form.findViewById(R.id.call_limit).isEnabled());
        if (!BuildFlavor.isFreeFull()) {
            Activity learnMore = Robolectric.buildActivity(LearnMoreActivity.class, next).setup().get();
            assertEquals(app.getString(R.string.learn_more_text), text(learnMore, R.id.info_text));
            return;
        }

        smsBox.performClick();
        ((EditText) form.findViewById(R.id.call_limit)).setText("100");
        ((EditText) form.findViewById(R.id.sms_limit)).setText("50");
        ((EditText) form.findViewById(R.id.data_qty)).setText("1");
        form.findViewById(R.id.button_next).performClick();

        assertEquals(6000, prefs.getLong("sp_pl_call_lm", 0));
        assertEquals(50, prefs.getInt("sp_pl_sms_lm", 0));
    }

    private void assertSaveRefused(Activity form, int message) {
        form.findViewById(R.id.button_next).performClick();
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long midnight(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
