/*
 * Shows a settings screen with a switch that turns a caller-ID flag on or off in shared
 * preferences, plus an area-code menu item that appears only when the NumberingFactory rule for
 * this context uses area codes. onCreate must run before onCreateView because it sets the context,
 * the preferences and the rule that the view code reads. Turning the switch on saves at once;
 * turning it off asks for confirmation first, and cancelling that dialog puts the switch back on.
 * Typed area codes go to AreaCodeValidator.saveAreaCode, whose false result is shown as an invalid
 * code.
 */
package obvovio.calltimer.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.calltimer.full.R;

import obvovio.calltimer.AreaCodeValidator;
import obvovio.calltimer.Numbering.NumberingFactory;

public class CallerIdFragment extends Fragment {

    private Context context;
    private SharedPreferences preferences;
    /**
     * Rule chosen for the device context in onCreate; it decides whether the area-code menu exists
     * and supplies the example text for its dialog.
     */
    private NumberingFactory.NumberingRule areaCodeHelper;
    /**
     * Kept as a field so the cancel button of the confirmation dialog can turn it back on.
     */
    private Switch callerIdSwitch;

    /**
     * The arguments bundle is empty; nothing in this class reads from it.
     */
    public static CallerIdFragment newInstance() {
        Bundle args = new Bundle();
        CallerIdFragment callerIdFragment = new CallerIdFragment();
        callerIdFragment.setArguments(args);
        return callerIdFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        preferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        areaCodeHelper = NumberingFactory.getRule(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_caller_id_main,container,false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // manage back click on toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // The back arrow defers to the activity's back handling, so the activity decides what
        // closing this screen means.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // add menu items for area codes, if needed.
        if (areaCodeHelper.usesAreaCode()) {
            // When usesAreaCode is false neither the menu nor its click listener is set, so
            // showAreaCodeDialog cannot be reached.
            toolbar.inflateMenu(R.menu.menu_caller_id);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.action_caller_id_area_code) {
                        showAreaCodeDialog();
                        return true;
                    }
                    // Returning false lets other handlers see items this listener does not own.
                    return false;
                }
            });
        }
        // main switch
        callerIdSwitch = (Switch) rootView.findViewById(R.id.main_switch);
        // Set before the listener is attached, so restoring the stored state does not call
        // setCallerIdEnabled or open its dialog.
        callerIdSwitch.setChecked(isCallerIdEnabled());
        callerIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCallerIdEnabled(isChecked);
            }
        });
        return rootView;
    }

    private void disableCallerId() {
        // Same key isCallerIdEnabled reads; apply writes asynchronously, but later reads through
        // the same preferences object already see the new value.
        preferences.edit().putBoolean("sp_tl_cl_id_act", false).apply();
    }

    private void enableCallerId() {
        preferences.edit().putBoolean("sp_tl_cl_id_act", true).apply();
    }

    /**
     * The switch has already flipped when this runs; switching off is stored only on OK, so until
     * then the stored value stays true.
     */
    private void setCallerIdEnabled(boolean enabled) {
        if (enabled) {
            enableCallerId();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.tool_caller_id_dialog_deactivate_title)
                    .setMessage(R.string.tool_caller_id_dialog_deactivate_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            disableCallerId();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // setChecked(true) fires the change listener again, which calls
                            // enableCallerId and rewrites the true value that was never cleared,
                            // so the stored flag is unchanged.
                            callerIdSwitch.setChecked(true);
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    private void showAreaCodeDialog() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_area_code, null);
        ((TextView) rootView.findViewById(R.id.area_code_example)).setText(areaCodeHelper.getExampleResId());
        final EditText input =  (EditText) rootView.findViewById(R.id.area_code_edittext);
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.tool_caller_id_area_code_title))
                .setView(rootView)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String areaCode = input.getText().toString();
                        // Empty and invalid input get the same message; a valid code is saved by
                        // saveAreaCode and closes the dialog.
                        if (!areaCode.isEmpty()){
                            if (AreaCodeValidator.saveAreaCode(context, areaCode)) {
                                dialog.dismiss();
                            } else {
                                Toast.makeText(context, R.string.InvalidAreaCode, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, R.string.InvalidAreaCode, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Default false: until the switch is first used, the screen shows caller ID as off.
     */
    private boolean isCallerIdEnabled() {
        return preferences.getBoolean("sp_tl_cl_id_act", false);
    }

}
