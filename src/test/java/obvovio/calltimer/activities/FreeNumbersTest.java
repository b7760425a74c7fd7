package obvovio.calltimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calltimer.full.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Free numbers: a contact picked, its alert set, the saved list on the Tools page with call and
 * delete, and the redial prompt after the alert ended a call.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeNumbersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // AsyncTasks run inline, so saving and loading the list complete before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs.edit().putBoolean("sp_cfg_cpt", true).putInt("sp_rt_stt", 2).commit();
    }

    @Test
    public void pickedNumberIsSavedWithItsAlertAndListedOnTheToolsPage() {
        // Contacts queries go to OneContact, so the picked URI resolves to "Ana" and her number.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new OneContact());
        Activity picker = Robolectric.buildActivity(FreeNumbersActivity.class).setup().get();

        picker.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result is delivered directly instead of through a picker UI. OneContact ignores the
        // id in the URI.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        // Once a contact is picked, the "no contacts" hint is hidden.
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.free_numbers_no_contacts).getVisibility());
        picker.findViewById(R.id.next_button).performClick();

        // alert options: the alert at the default 04:30, then save
        Activity alerts = Robolectric.buildActivity(FreeNumAlertsActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        alerts.findViewById(R.id.alert_config).performClick();
        // Confirms the time dialog without changing it, which keeps the default.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alerts.findViewById(R.id.save_button).performClick();
        idle();
        SharedPreferences alertPrefs = app.getSharedPreferences("sp_sh_pr_87", Context.MODE_PRIVATE);
        assertTrue(alertPrefs.getBoolean("sp_fr_num_al", false));
        // 270 seconds is 4 min 30 s, the 04:30 shown as the default.
        assertEquals(270, alertPrefs.getInt("sp_fr_num_al_sec", 0));
        Intent back = shadowOf(alerts).getNextStartedActivity();
        // Saving returns to the main screen on page 1, the tools page.
        assertEquals(1, back.getIntExtra("main_cust_pos", 0));

        // the main screen opens on Tools, where the free numbers row lists the saved number
        Activity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        RecyclerView numbers = freeNumbersList(main);
        View row = numbers.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ana", ((TextView) row.findViewById(R.id.item_primary_text)).getText());
        // "+52 (55) 1234-5678" is kept as "+525512345678": the spaces, parentheses and dash are
        // removed and the plus stays.
        assertEquals("+525512345678", ((TextView) row.findViewById(R.id.item_secondary_text)).getText());

        row.findViewById(R.id.item_action).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The row's call button starts ACTION_CALL directly. The redial screen below uses
        // ACTION_DIAL instead.
        assertEquals("tel:+525512345678", call.getDataString());

        // long press, "Delete"
        row.performLongClick();
        idle();
        // The long press menu is a popup window whose content is a ListView. Its first item is
        // "Delete".
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        idle();
        assertEquals(0, numbers.getAdapter().getItemCount());
        // The saved list is stored as JSON, so deleting the only number leaves an empty array.
        assertEquals("[]", prefs.getString("sp_fr_num_list", null));
    }

    @Test
    public void redialOffersToCallTheNumberAgain() {
        Activity redial = Robolectric.buildActivity(RedialActivity.class,
                new Intent(app, RedialActivity.class).putExtra("redialNumber", "5512345678")).setup().get();
        assertEquals("Call 5512345678 again?", ((TextView) redial.findViewById(R.id.redial_message)).getText());

        redial.findViewById(R.id.redial_call).performClick();

        Intent call = shadowOf(redial).getNextStartedActivity();
        // without CALL_PHONE the dialer gets the number
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5512345678", call.getDataString());
        // Redial closes itself once it has handed the number on.
        assertTrue(redial.isFinishing());
    }

    private static RecyclerView freeNumbersList(Activity main) {
        RecyclerView tools = main.findViewById(R.id.recycler_tools);
        // Position 1 of the tools list is the free numbers row, which holds its own nested list.
        return tools.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tool_list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The contacts provider with the one phone the user picks. */
    private static class OneContact extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true makes the provider usable once it is registered.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI});
            cursor.addRow(new Object[]{"+52 (55) 1234-5678", "Ana", null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The test never writes contacts, so the remaining methods return empty results.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
