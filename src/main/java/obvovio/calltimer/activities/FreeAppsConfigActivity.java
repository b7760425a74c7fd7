/*
 * Screen for choosing launchable apps plus a data limit, in MB or GB or unlimited, and returning
 * them to the caller as a FreeAppsModel stored under the "model" extra. onCreate wires the unit
 * popup, the unlimited checkbox that disables the limit inputs, and the done button. A background
 * task lists the apps with selected ones first and gives FreeAppSelectAdapter a new, empty
 * selectedPackages set. The done handler reads that set, validates it, and then sets the result
 * and finishes.
 */
package obvovio.calltimer.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calltimer.full.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import obvovio.calltimer.adapters.FreeAppSelectAdapter;
import obvovio.calltimer.DataUnit;
import obvovio.calltimer.models.AppInfo;
import obvovio.calltimer.models.FreeAppsModel;

public class FreeAppsConfigActivity extends AppCompatActivity {

    private RecyclerView appRecyclerView;
    private PackageManager packageManager;
    private FreeAppSelectAdapter freeAppsAdapter;
    private HashSet<String> selectedPackages;
    private ArrayList<String> selectedPackageList;
    private ArrayList<AppInfo> appModels;
    private EditText dataQtyInput;
    private TextView dataUnitLabel;
    private ImageView dataDropIcon;
    private LinearLayout dataUnitContainer;
    private CheckBox unlimitedCheckbox;

    /**
     * 0 means MB and 1 means GB; it starts at MB and is changed only through the popup menu.
     */
    private int unitIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_free_apps_config);

        LinearLayout progressView = (LinearLayout) findViewById(R.id.app_selection_progressbar);

        Button selectionDone = (Button) findViewById(R.id.button_done);

        appRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        dataQtyInput = (EditText) findViewById(R.id.data_qty);
        dataUnitLabel = (TextView) findViewById(R.id.data_unit);
        dataDropIcon = (ImageView) findViewById(R.id.data_drop_ic);

        dataQtyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!dataQtyInput.hasFocus())
                    hideKeyboard(v);
            }
        });

        dataUnitContainer = (LinearLayout) findViewById(R.id.data_unit_container);

        dataUnitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(FreeAppsConfigActivity.this, dataUnitContainer);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_drop_data_options, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu items other than gb and mb update the label but leave unitIndex
                        // unchanged.
                        dataUnitLabel.setText(item.getTitle());
                        switch (item.getItemId()) {
                            case R.id.gb:
                                unitIndex = 1;
                                break;
                            case R.id.mb:
                                unitIndex = 0;
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        unlimitedCheckbox = (CheckBox) findViewById(R.id.checkbox_unlimited);

        unlimitedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box clears the typed amount; unchecking it re-enables the fields
                // but does not restore the old text.
                if (isChecked) {
                    dataQtyInput.setText("");
                    dataQtyInput.setEnabled(false);
                    dataUnitLabel.setEnabled(false);
                    dataDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_disabled);
                    dataUnitContainer.setEnabled(false);

                } else {
                    dataQtyInput.setEnabled(true);
                    dataUnitLabel.setEnabled(true);
                    dataDropIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
                    dataUnitContainer.setEnabled(true);
                }
            }
        });

        selectionDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read once so that validation and model building use the same value.
                boolean isUnlimited = isUnlimited();
                //validate
                if (isUnlimited) {
                    // Unlimited mode needs only a non-empty selection. Limited mode checks the
                    // amount before the selection, so at most one toast is shown per press.
                    if (selectedPackages == null || selectedPackages.isEmpty()) {
                        Toast.makeText(FreeAppsConfigActivity.this,
                                R.string.free_apps_config_error_select, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                } else {
                    // The length check comes first so that parseFloat never sees an empty string.
                    // Input such as "." that cannot be parsed counts as an invalid limit.
                    if (dataQtyInput.getText().length() == 0 ||
                            isLimitInvalid()) {
                        Toast.makeText(FreeAppsConfigActivity.this,
                                R.string.free_apps_config_error_limit, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    if (selectedPackages == null || selectedPackages.isEmpty()) {
                        Toast.makeText(FreeAppsConfigActivity.this,
                                R.string.free_apps_config_error_select, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }
                //all selection are valid, finish this activity
                // return the free app model containing data limit and selected packages
                resetState();
                Intent result = new Intent();
                // selectedPackageList is assigned only here, just before finish().
                selectedPackageList = new ArrayList<String>(selectedPackages);

                FreeAppsModel model;
                if (isUnlimited)
                    model = new FreeAppsModel(-1, selectedPackageList, true);
                else {
                    long limit = getLimitBytes();
                    model = new FreeAppsModel(limit, selectedPackageList, false);
                }

                result.putExtra("model", model);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        new FreeAppsLoadTask().execute(progressView);
    }

    private boolean isNotLaunchable(ApplicationInfo info) {

        return packageManager.getLaunchIntentForPackage(info.packageName) == null;
    }

    private void resetState() {
    }

    /**
     * Called only after isLimitInvalid returned false, so the parse cannot throw. For example,
     * "1.5" with unitIndex 1 gives 1.5 × DataUnit.GB.getBytes(), and the cast to long drops any
     * fraction.
     */
    private long getLimitBytes() {
        float amount = Float.parseFloat(dataQtyInput.getText().toString());
        if (unitIndex == 1) {
            return (long) (amount * DataUnit.GB.getBytes());
        } else {
            return (long) (amount * DataUnit.MB.getBytes());
        }
    }

    private boolean isUnlimited() {
        return unlimitedCheckbox.isChecked();
    }

    /**
     * Returns true for zero, negative or unparseable text; for example "0" and "abc" both count as
     * invalid, while "2.5" does not.
     */
    private boolean isLimitInvalid() {
        try {
            return Float.parseFloat(dataQtyInput.getText().toString()) <= 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }


    private class FreeAppsLoadTask extends AsyncTask<LinearLayout, Void, Void> {

        LinearLayout progressView;

        @Override
        protected Void doInBackground(LinearLayout... params) {
            progressView = params[0];
            // packageManager is assigned here, on the background thread, and isNotLaunchable
            // relies on it, so that helper can only run after this line.
            packageManager = getPackageManager();

            //get installed app info
            List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            appModels = new ArrayList<AppInfo>();
            AppInfo model;

            // A new empty set, shared with the adapter, which the done button later reads as the
            // user's selection.
            selectedPackages = new HashSet<String>();

            // Built from selectedPackageList when it has been set; otherwise it is empty and no
            // app starts selected.
            HashSet<String> preSelectedPkgs = selectedPackageList != null ?
                    new HashSet<String>(selectedPackageList) :
                    new HashSet<String>();

            //prepare the list
            for (ApplicationInfo app : applications) {
                if (!isNotLaunchable(app)) {
                    model = new AppInfo();
                    model.setAppName(app.loadLabel(packageManager).toString());
                    model.setPackageName(app.packageName);
                    model.setIcon(app.loadIcon(packageManager));
                    model.setSelected(preSelectedPkgs.contains(model.getPackageName()) ?
                            true : false);
                    appModels.add(model);
                }
            }

            Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo o1, AppInfo o2) {
                    return compareApps(o1, o2);
                }

                // selected apps first, then by name
                public int compareApps(AppInfo f1, AppInfo f2) {
                    // Selected apps come first, then names are ordered by case-sensitive
                    // String.compareTo. So a selected "Zeta" precedes an unselected "Alpha", and
                    // "Bank" precedes "apple" because uppercase letters sort first.
                    if (f1.isSelected() == f2.isSelected())
                        return f1.getAppName().compareTo(f2.getAppName());

                    return f1.isSelected() ? -1 : 1;
                }
            };

            Collections.sort(appModels, comparator);

            freeAppsAdapter = new FreeAppSelectAdapter(FreeAppsConfigActivity.this, appModels, selectedPackages);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground, so the views are touched only here.
            progressView.setVisibility(View.GONE);
            appRecyclerView.setAdapter(freeAppsAdapter);
            appRecyclerView.setLayoutManager(new LinearLayoutManager(FreeAppsConfigActivity.this));
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so the view passed in must still be attached to a
        // window.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
