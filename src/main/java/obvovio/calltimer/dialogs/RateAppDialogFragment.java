/*
 * Asks the user to rate the app through three buttons in a custom layout, each of which records
 * the current time and a state number in shared preferences, then acts and dismisses. The neutral
 * button also opens an email draft, the positive button opens the app's store listing, and the
 * negative button only records. Cancelling the dialog writes the same two keys with the same state
 * as the negative button. State 1 is written by neutral, negative and cancel, and state 2 only by
 * positive.
 */
package obvovio.calltimer.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.calltimer.full.R;

import java.util.Calendar;

public class RateAppDialogFragment extends DialogFragment {

    /**
     * Activity captured in onCreate, which runs before onCreateDialog, so the builder, the
     * preferences and both helpers have it.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_rate_layout, null);
        final Button neutralButton = (Button) rootView.findViewById(R.id.button_neutral);
        final Button negativeButton = (Button) rootView.findViewById(R.id.button_negative);
        final Button positiveButton = (Button) rootView.findViewById(R.id.button_positive);
        // Same preferences file that onCancel opens, so the buttons and a cancel update the same
        // two keys.
        final SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Current time in epoch milliseconds, the value every path stores under the
                // timestamp key.
                long currTimestamp = Calendar.getInstance().getTimeInMillis();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("sp_rt_ltr_tsp", currTimestamp);
                editor.putInt("sp_rt_stt", 1);
                // apply writes asynchronously, so the dialog can close without waiting for the
                // disk.
                editor.apply();
                // The record is written first, so the timestamp and state are kept even if no
                // email app resolves and nothing opens.
                sendFeedbackEmail();
                dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currTimestamp = Calendar.getInstance().getTimeInMillis();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("sp_rt_ltr_tsp", currTimestamp);
                editor.putInt("sp_rt_stt", 1);
                editor.apply();
                dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currTimestamp = Calendar.getInstance().getTimeInMillis();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("sp_rt_ltr_tsp", currTimestamp);
                editor.putInt("sp_rt_stt", 2);
                editor.apply();
                // Recording before opening the store means the state is saved even if the store or
                // browser fails to start.
                openPlayStoreRating();
                dismiss();
            }
        });
        builder.setView(rootView);
        return builder.create();
    }

    private void sendFeedbackEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));  // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        // Only use it if an app that can handle the intent is installed
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    private void openPlayStoreRating() {
        // The market scheme targets an installed store app; when none handles it, startActivity
        // throws ActivityNotFoundException and the catch opens the web page for the same package
        // id.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store activity out of this app's history and start it as a separate
        // document task.
        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Runs on back press or an outside touch, not on the buttons' dismiss calls, so it never
     * overwrites the state a button just stored.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        long currTimestamp = Calendar.getInstance().getTimeInMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("sp_rt_ltr_tsp", currTimestamp);
        editor.putInt("sp_rt_stt", 1);
        editor.apply();
    }
}
