package obvovio.calltimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.calltimer.full.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import obvovio.calltimer.AreaCodeValidator;
import obvovio.calltimer.BuildFlavor;
import obvovio.calltimer.Numbering.NumberingFactory;

/** Caller ID: the numbering data check from the Tools page, its settings screen, the debug country. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread, so the data import has finished before the
        // assertions that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs.edit().putBoolean("sp_cfg_cpt", true).putInt("sp_rt_stt", 2).commit();
    }

    @Test
    public void supportedCountryGetsItsDataThenTheSettingsWithTheAreaCode() {
        prefs.edit().putString("sp_cou_iso", "mx").commit();
        Activity main = toolsPage();
        Intent next = openCallerIdRow(main);
        // In other flavours the row opens LearnMoreActivity and the settings are never reached.
        if (!BuildFlavor.isFreeFull()) {
            assertEquals(LearnMoreActivity.class.getName(), next.getComponent().getClassName());
            return;
        }
        // the data was imported behind a progress dialog, which is gone
        assertEquals(CallerIdActivity.class.getName(), next.getComponent().getClassName());
        // The latest dialog is the import's progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Activity settings = Robolectric.buildActivity(CallerIdActivity.class, next).setup().get();
        Switch callerId = settings.findViewById(R.id.main_switch);
        callerId.performClick();
        assertTrue(prefs.getBoolean("sp_tl_cl_id_act", false));

        // Mexico's numbers are dialled with an area code: the toolbar asks for it
        assertEquals(app.getString(R.string.AreaCodeExampleMx), enterAreaCode(settings, "5"));
        assertEquals(app.getString(R.string.InvalidAreaCode), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("sp_tl_cl_id_cd"));
        enterAreaCode(settings, "33");
        // The code is stored as an int.
        assertEquals(33, prefs.getInt("sp_tl_cl_id_cd", 0));

        // turning it off asks first
        callerId.performClick();
        // Turning the switch off only takes effect after the confirmation dialog's positive
        // button.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("sp_tl_cl_id_act", true));
    }

    @Test
    public void unsupportedCountryOpensNothing() {
        prefs.edit().putString("sp_cou_iso", "us").commit();
        Activity main = toolsPage();

        Intent next = openCallerIdRow(main);

        // Only the free-full flavour is checked here. Other flavours go to LearnMoreActivity, as
        // in the previous test.
        if (BuildFlavor.isFreeFull()) {
            assertNull(next);
            assertEquals(app.getString(R.string.tool_caller_id_unsupported), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void debugScreenSetsTheCountryOfTheNumberingRules() {
        prefs.edit().putString("sp_cou_iso", "us").commit();
        // Debug mode is enabled before DebugActivity is built.
        AreaCodeValidator.enableDebugMode(app);
        Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        EditText country = debug.findViewById(R.id.debug_country_iso);
        // The field opens showing the stored country.
        assertEquals("us", country.getText().toString());

        country.setText("BR");
        debug.findViewById(R.id.debug_save).performClick();
        // The override is stored in lower case, whatever case is typed.
        assertEquals("br", NumberingFactory.getCountryIso(app));
        assertTrue(debug.isFinishing());

        // empty: the override is gone
        debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ((EditText) debug.findViewById(R.id.debug_country_iso)).setText("");
        debug.findViewById(R.id.debug_save).performClick();
        // Saving an empty field removes the override, and the stored "sp_cou_iso" applies again.
        assertEquals("us", NumberingFactory.getCountryIso(app));
    }

    private Activity toolsPage() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("main_cust_pos", 1)).setup().get();
    }

    private static Intent openCallerIdRow(Activity main) {
        RecyclerView tools = main.findViewById(R.id.recycler_tools);
        // Position 2 of the tools list is the caller ID row. setup() has laid out the list, so its
        // view holder exists.
        tools.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Runs the click's posted work, including any import and the start of the next activity.
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the area code dialog from the toolbar, enters the code, confirms; returns the example shown. */
    private static String enterAreaCode(Activity settings, String code) {
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        // Triggers the menu item without opening the overflow.
        toolbar.getMenu().performIdentifierAction(R.id.action_caller_id_area_code, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The example is read before confirming, because the positive button closes the dialog.
        String example = ((TextView) dialog.findViewById(R.id.area_code_example)).getText().toString();
        ((EditText) dialog.findViewById(R.id.area_code_edittext)).setText(code);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        return example;
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
