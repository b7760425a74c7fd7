/*
 * Edits the three options tied to free numbers (a timed alert, an automatic hang-up and redial)
 * and then stores the contacts handed in by the launching intent. Option flags and durations live
 * in the "sp_sh_pr_87" preferences file. onCreate wires the rows and the minute/second pickers,
 * refreshOptions copies the stored values into the rows, and each checkbox listener writes its
 * flag back whenever its box changes state. Tapping an unchecked row opens its dialog, whose OK
 * button checks the box and stores the duration, and the alert checkbox gates the other two rows
 * through setOptionsEnabled. Save runs SaveContactsTask, which appends the contacts to a JSON list
 * in "sp_my_sh_pr_86" and restarts MainActivity.
 */
package obvovio.calltimer.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calltimer.full.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import obvovio.calltimer.models.ContactModel;

public class FreeNumAlertsActivity extends AppCompatActivity {
    private TextView alertTitle;
    private View alertConfigView;
    private TextView alertDesc;
    private CheckBox alertCheckbox;
    private TextView hangUpTitle;
    private TextView hangUpDesc;
    private CheckBox hangUpCheckbox;
    private TextView redialTitle;
    private TextView redialDesc;
    private CheckBox redialCheckbox;
    private SharedPreferences prefs;
    private View timePickerView;
    private NumberPicker minutesPicker;
    private NumberPicker secondsPicker;
    private AlertDialog alertDialog;
    private ArrayList<ContactModel> selectedContacts;
    /**
     * Row titles indexed 0 for alert, 1 for hang-up and 2 for redial; the switch in refreshOptions
     * relies on this order.
     */
    private int[] optionTitles = new int[]{
            R.string.free_num_alerts_alert_title,
            R.string.free_num_alerts_hangup_title,
            R.string.free_num_alerts_redial_title
    };
    private View hangUpView;
    private View redialView;
    private AlertDialog hangUpDialog;
    /**
     * Shared by the three rows. On an unchecked row it opens that row's setup dialog, and only the
     * dialog's OK checks the box. On a checked row it just unchecks the box, which fires that
     * checkbox's listener to save false and show the disabled text.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.alert_config) {
                if (!alertCheckbox.isChecked()) {
                    showAlertDialog();
                } else {
                    alertCheckbox.setChecked(false);
                }
            } else if (view.getId() == R.id.alert_hang_up) {
                if (!hangUpCheckbox.isChecked()) {
                    showHangUpDialog();
                } else {
                    hangUpCheckbox.setChecked(false);
                }
            } else if (view.getId() == R.id.alert_redial) {
                if (!redialCheckbox.isChecked()) {
                    onRedialClicked();
                } else {
                    redialCheckbox.setChecked(false);
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_num_alerts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Holds option flags and durations; the contact list itself is kept in the separate file
        // read by loadContacts and SaveContactsTask.
        prefs = getSharedPreferences("sp_sh_pr_87", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        if (intent != null) {
            // Stays null when the intent lacks the extra; the save button then only goes back and
            // saves no contacts.
            selectedContacts = intent.getParcelableArrayListExtra("ins_f_num");
        }
        alertConfigView = findViewById(R.id.alert_config);
        hangUpView = findViewById(R.id.alert_hang_up);
        redialView = findViewById(R.id.alert_redial);
        alertConfigView.setOnClickListener(clickListener);
        hangUpView.setOnClickListener(clickListener);
        redialView.setOnClickListener(clickListener);
        alertTitle = ((TextView) alertConfigView.findViewById(R.id.title));
        alertDesc = ((TextView) alertConfigView.findViewById(R.id.desc));
        alertCheckbox = ((CheckBox) alertConfigView.findViewById(R.id.checkbox));
        // With the box not clickable, taps land on the row and go through clickListener, so
        // ticking the alert always passes through its dialog first.
        alertCheckbox.setClickable(false);
        // Fires on every real state change, including setChecked calls from refreshOptions and the
        // dialogs. Saving the flag and enabling the hang-up and redial rows therefore follow the
        // box itself rather than any single code path.
        alertCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                saveToggle("sp_fr_num_al", isChecked);
                setOptionsEnabled(isChecked);
                if (!isChecked){
                    alertDesc.setText(R.string.disabled);
                }
            }
        });
        hangUpTitle = ((TextView) hangUpView.findViewById(R.id.title));
        hangUpDesc = ((TextView) hangUpView.findViewById(R.id.desc));
        hangUpCheckbox = ((CheckBox) hangUpView.findViewById(R.id.checkbox));
        hangUpCheckbox.setClickable(false);
        hangUpCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                saveToggle("sp_fr_num_au_hu", isChecked);
                if (!isChecked) {
                    hangUpDesc.setText(R.string.disabled);
                }
            }
        });

        redialTitle = ((TextView) redialView.findViewById(R.id.title));
        redialDesc = ((TextView) redialView.findViewById(R.id.desc));
        redialCheckbox = ((CheckBox) redialView.findViewById(R.id.checkbox));
        redialCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                saveToggle("sp_fr_num_rdl", isChecked);
                if (!isChecked) {
                    redialDesc.setText(R.string.disabled);
                }
            }
        });
        // Inflated once and reused by every alert dialog, so the pickers keep their last values
        // between openings, even after CANCEL. showAlertDialog detaches it from the previous
        // dialog first.
        timePickerView = LayoutInflater.from(this).inflate(R.layout.time_picker, null);
        minutesPicker = ((NumberPicker) timePickerView.findViewById(R.id.picker_minutes));
        secondsPicker = ((NumberPicker) timePickerView.findViewById(R.id.picker_seconds));
        // The default of 270 seconds splits into 4 minutes and 30 seconds for the pickers.
        int time_in_sec = prefs.getInt("sp_fr_num_al_sec", 270);
        int mins = time_in_sec / 60;
        int secs = time_in_sec % 60;
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setValue(mins);
        minutesPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Zero-pads picker labels, e.g. 5 shows as "05".
                return String.format("%02d", i);
            }
        });
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        secondsPicker.setValue(secs);
        secondsPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });

        ((Button) findViewById(R.id.save_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedContacts != null) {
                    new SaveContactsTask(FreeNumAlertsActivity.this, selectedContacts).execute();
                } else {
                    onBackPressed();
                }
            }
        });
        // Runs after the listeners are set, so loading a true flag into an unchecked box also
        // saves the flag and enables the dependent rows through the listeners.
        refreshOptions();
    }

    /**
     * Copies each stored option into its row's title, description and checkbox. The loop with a
     * switch simply visits indices 0, 1 and 2 in order, one case per row.
     */
    private void refreshOptions() {
        for (int i = 0; i < optionTitles.length; i++) {
            switch (i) {
                case 0:
                    boolean freeNumAlert = prefs.getBoolean("sp_fr_num_al", false);
                    int time_in_sec = prefs.getInt("sp_fr_num_al_sec", 270);
                    // E.g. a stored 270 gives "Alert set to 04:30".
                    String desc0 = freeNumAlert ? "Alert set to " + formatTime(time_in_sec) : getString(R.string.disabled);
                    alertTitle.setText(optionTitles[i]);
                    alertDesc.setText(desc0);
                    alertCheckbox.setChecked(freeNumAlert);
                    // Called directly because setChecked(false) on a box that is already unchecked
                    // fires no listener, and the dependent rows would otherwise stay enabled.
                    setOptionsEnabled(freeNumAlert);
                    break;
                case 1:
                    boolean freeNumAutoHangUp = prefs.getBoolean("sp_fr_num_au_hu", false);
                    // The hang-up delay defaults to 5 seconds, the same default showHangUpDialog
                    // uses.
                    int time_in_sec2 = prefs.getInt("sp_fr_num_au_hu_sec", 5);
                    String desc = freeNumAutoHangUp ? formatSeconds(time_in_sec2) : getString(R.string.disabled);
                    hangUpTitle.setText(optionTitles[i]);
                    hangUpDesc.setText(desc);
                    hangUpCheckbox.setChecked(freeNumAutoHangUp);
                    break;
                case 2:
                    boolean freeRedial = prefs.getBoolean("sp_fr_num_rdl", false);
                    String desc2 = getString(freeRedial ? R.string.enabled : R.string.disabled);
                    redialTitle.setText(optionTitles[i]);
                    redialDesc.setText(desc2);
                    redialCheckbox.setChecked(freeRedial);
                    break;
            }
        }
    }

    private void onRedialClicked() {

    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following read already sees the new value.
     */
    private void saveToggle(String key, boolean checked) {
        prefs.edit().putBoolean(key, checked).apply();
    }

    /**
     * Splits seconds into zero-padded mm:ss, e.g. 270 gives "04:30" and 605 gives "10:05". Minutes
     * are not capped, so 3600 gives "60:00".
     */
    private String formatTime(int time_in_sec) {
        int mins = time_in_sec / 60;
        int secs = time_in_sec % 60;
        return (mins < 10 ? "0" + mins : mins) + ":" + (secs < 10 ? "0" + secs : secs);
    }

    private void showAlertDialog() {
        // A view can have only one parent. Without detaching it from the last dialog, adding it to
        // the new dialog would throw when the dialog is shown.
        if (timePickerView.getParent() != null) {
            ((ViewGroup) timePickerView.getParent()).removeView(timePickerView);
        }
        alertDialog = new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setView(timePickerView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int mins = minutesPicker.getValue();
                        int secs = secondsPicker.getValue();
                        // Picker values 4 and 30 store 270.
                        prefs.edit().putInt("sp_fr_num_al_sec", toSeconds(mins, secs)).apply();
                        prefs.edit().putBoolean("sp_fr_num_al", true).apply();
                        // Checking the box fires its listener, which saves true again and enables
                        // the dependent rows. refreshOptions then rewrites the description with
                        // the new time.
                        alertCheckbox.setChecked(true);
                        dialog.dismiss();
                        refreshOptions();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The box is already unchecked here, because the dialog opens only for an
                        // unchecked row. setChecked(false) therefore fires no listener and nothing
                        // is written.
                        alertDesc.setText(R.string.disabled);
                        alertCheckbox.setChecked(false);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Builds a fresh seekbar view on each call, so unlike the alert dialog nothing needs
     * detaching. The bar runs from 0 to 60 seconds, starts at the stored delay and updates its
     * label live while it moves.
     */
    private void showHangUpDialog() {
        View seekbarView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_seekbar, null);
        final TextView timeText = (TextView) seekbarView.findViewById(R.id.textview_seekbar);
        final SeekBar bar = (SeekBar) seekbarView.findViewById(R.id.seekbar);
        int sec = prefs.getInt("sp_fr_num_au_hu_sec", 5);
        timeText.setText(formatSeconds(sec));
        bar.setMax(60);
        // Key presses move the bar 2 seconds at a time.
        bar.setKeyProgressIncrement(2);
        bar.setProgress(sec);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeText.setText(formatSeconds(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        hangUpDialog = new AlertDialog.Builder(this)
                .setTitle("Auto hang up")
                .setView(seekbarView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int time = bar.getProgress();
                        // Checking the box fires its listener, which saves the hang-up flag as
                        // true before the delay itself is stored two lines below.
                        hangUpCheckbox.setChecked(true);
                        hangUpDesc.setText(formatSeconds(time));
                        prefs.edit().putInt("sp_fr_num_au_hu_sec", time).apply();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    // CANCEL leaves the box unchecked and stores nothing.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Greys out the hang-up and redial rows and their parts. A disabled row no longer receives
     * clicks, so these options can be changed only while the alert is on.
     */
    private void setOptionsEnabled(boolean enabled) {
        hangUpView.setEnabled(enabled);
        hangUpTitle.setEnabled(enabled);
        hangUpDesc.setEnabled(enabled);
        hangUpCheckbox.setEnabled(enabled);
        redialView.setEnabled(enabled);
        redialTitle.setEnabled(enabled);
        redialDesc.setEnabled(enabled);
        redialCheckbox.setEnabled(enabled);
    }

    /**
     * Builds the hang-up description from string resources. 0 gives the immediate text, 1 uses the
     * singular unit and anything larger uses the plural, e.g. 5 gives "5 ", then the plural unit,
     * a space and the after-suffix.
     */
    private String formatSeconds(int sec) {
        String second = getString(sec > 1 ? R.string.seconds : R.string.second);
        return sec == 0 ? getString(R.string.hang_up_immediately) : sec + " " + second + " " + getString(R.string.hangup_after);
    }

    /**
     * Reads the stored free-number list as JSON from the second preferences file and parses it
     * with Gson. When nothing is stored it returns a new empty list, so the caller can add to the
     * result.
     */
    private ArrayList<ContactModel> loadContacts() {
        SharedPreferences prefs1 = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        String f_num_contacts = prefs1.getString("sp_fr_num_list", null);
        if (f_num_contacts != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ContactModel>>() {
            }.getType();
            return gson.fromJson(f_num_contacts, type);

        } else {
            return new ArrayList<>();
        }
    }

    /**
     * E.g. 4 minutes and 30 seconds give 270.
     */
    private int toSeconds(int minutes, int seconds) {
        return minutes * 60 + seconds;
    }

    /**
     * Runs the read, append and write of the contact list off the main thread, then restarts
     * MainActivity from onPostExecute, which runs on the main thread. Being an inner class, it
     * calls the activity's loadContacts directly.
     */
    private class SaveContactsTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private SharedPreferences prefs;
        private ArrayList<ContactModel> contacts;

        public SaveContactsTask(Context context, ArrayList<ContactModel> contacts) {
            this.context = context;
            this.contacts = contacts;
            // This is the same file that loadContacts reads, so the write in saveContacts replaces
            // the list just loaded.
            this.prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return saveContacts(voids);
        }

        protected Void saveContacts(Void[] voids) {
            ArrayList<ContactModel> free_nums = loadContacts();
            // Stored entries are kept and the new ones are appended after them; the new contacts
            // are not matched against the stored ones.
            free_nums.addAll(contacts);
            Gson gson = new Gson();
            String contacts_json = gson.toJson(free_nums);
            prefs.edit().putString("sp_fr_num_list", contacts_json).apply();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            returnToMain(aVoid);
        }

        protected void returnToMain(Void aVoid) {
            super.onPostExecute(aVoid);
            Intent intent = new Intent(FreeNumAlertsActivity.this, MainActivity.class);
            // Opens the main screen at position 1. NEW_TASK plus CLEAR_TASK drop this screen and
            // the contact list screen from the back stack.
            intent.putExtra("main_cust_pos", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
