/*
 * Collects a phone plan from the user and stores it in a single private SharedPreferences file.
 * The plan is postpaid with a monthly or custom cycle, or prepaid with a start and a length in
 * days, plus a data amount or unlimited data, optional hotspot, call and SMS limits, and a list of
 * free-app groups. onCreateView wires every widget and listener, then restoreSavedPlan fills the
 * form from stored values once the completion flag is set. Pickers and popup menus write into
 * shared fields (planType, billCycleType, dataUnit, hotspotUnit, billDate, startDate), which the
 * save path reads after isPlanValid passes. Saving writes the plan, the limits and the free apps,
 * sets the completion flag last and notifies the host through DoneListener.onDone.
 */
package obvovio.calltimer.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calltimer.full.R;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import obvovio.calltimer.BuildFlavor;
import obvovio.calltimer.DataUnit;
import obvovio.calltimer.PermissionChecks;
import obvovio.calltimer.activities.FreeAppsConfigActivity;
import obvovio.calltimer.activities.LearnMoreActivity;
import obvovio.calltimer.adapters.FreeAppsGroupAdapter;
import obvovio.calltimer.dialogs.CalendarDialogFragment;
import obvovio.calltimer.hangup.UsageTracker;
import obvovio.calltimer.e.DoneListener;
import obvovio.calltimer.e.IndexListener;
import obvovio.calltimer.e.ValueListener;
import obvovio.calltimer.models.CallCounts;
import obvovio.calltimer.models.CallStatistics;
import obvovio.calltimer.models.FreeAppsModel;

/**
 * Implements ValueListener so the bill-day dialog can deliver its day through onValue, and
 * IndexListener so the free-apps adapter can report a removal through onIndex.
 */
public class PlanConfigFragment extends Fragment implements ValueListener, IndexListener {
    /**
     * Request code for the READ_SMS prompt; openFreeAppsConfig also passes this value to
     * startActivityForResult, and onActivityResult does not look at the request code.
     */
    private final int REQUEST_SMS = 86;
    /**
     * Request code for the READ_CALL_LOG prompt, matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CALL_LOG = 87;

    /**
     * Read from the "args" bundle entry in onCreate; when false, the next button is relabelled as
     * save.
     */
    private boolean nextStep;
    /**
     * The Requested flags mark that a direct request was made; once a PermanentlyDenied flag is
     * set, the next tap on that checkbox opens the app's system settings page instead of asking
     * again.
     */
    private boolean smsRequested;
    private boolean smsPermanentlyDenied;
    private boolean callLogRequested;
    private boolean callLogPermanentlyDenied;

    private Context context;
    /**
     * Cast from the host activity in onCreate, so the activity must implement DoneListener or the
     * cast throws ClassCastException.
     */
    private DoneListener callback;

    private View prepaidLayout, postpaidLayout, postpaidMonthlyView, postpaidCustomView;
    private TextView dataLimitTitleView, dataUnitText,
            billCycleText, planTypeText, hotspotTitleView, hotspotUnitText,
            callLimitTitleView, callUnitText, smsLimitTitleView, smsUnitText,
            prepaidStartDateText, prepaidStartTimeText, billDateText,
            postpaidCustomDateText;
    private ImageView dataDropIcon, hotspotDropIcon;
    private LinearLayout dataUnitContainer, planTypeContainer, billCycleContainer, billDateContainer,
            postpaidCustomStartContainer, prepaidStartDateContainer, prepaidStartTimeContainer,
            hotspotUnitContainer;
    private CheckBox unlimitedCheckBox, hotspotCheckBox, callLimitCheckBox, smsLimitCheckBox;
    private EditText dataQtyEdit, prepaidDurationEdit,
            hotspotLimitEdit, callLimitEdit, smsLimitEdit,
            postpaidCustomDurationEdit;
    private RecyclerView freeAppsRecycler;
    private FreeAppsGroupAdapter freeAppsAdapter;
    private ArrayList<FreeAppsModel> freeAppsList;

    /**
     * Selections written by menus and dialogs: billCycleType 0 is monthly and 3 is custom,
     * dataUnit and hotspotUnit 0 is MB and 1 is GB, planType 0 is postpaid and 1 is prepaid.
     * billDate starts at 1, so a fresh monthly plan passes validation.
     */
    private int billCycleType = 0, dataUnit = 0, planType = 0, billDate = 1, hotspotUnit = 0;

    /**
     * prepaidStartMillis is recomputed by updatePrepaidDisplay from the shown start date.
     */
    private long prepaidStartMillis = 0L, prepaidEndMillis = 0L;

    /**
     * startDate holds the chosen start as separate year, month (zero-based, as in Calendar), day,
     * hour and minute. It is created lazily by updatePrepaidDisplay, showPostpaidCustom or the
     * prepaid restore, and the pickers and both save methods read it. endDate is filled only by
     * the prepaid restore.
     */
    private CallCounts startDate, endDate;
    /**
     * Replaced with a new object on every save by savePostpaidPlan or savePrepaidPlan.
     */
    private CallStatistics planConfig;

    private Paint dividerPaint = new Paint();
    /**
     * Both menus are built once in onCreateView and only shown on a container click; the data and
     * hotspot unit menus are built anew on each click instead.
     */
    private PopupMenu billCycleMenu, planTypeMenu;

    public PlanConfigFragment() {}

    /**
     * Passes the flag through the arguments bundle, which the fragment framework keeps when it
     * re-creates the fragment.
     */
    public static PlanConfigFragment newInstance(boolean nextStep) {
        Bundle args = new Bundle();
        args.putBoolean("args", nextStep);
        PlanConfigFragment fragment = new PlanConfigFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both references point at the activity the fragment is attached to when onCreate runs.
        context = getActivity();
        callback = (DoneListener) getActivity();

        Bundle args = getArguments();
        // Without arguments, nextStep keeps its default of false.
        if (args != null) nextStep = args.getBoolean("args", false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the prepaid and postpaid views are looked
        // up inside their own sub-layouts.
        View view = inflater.inflate(R.layout.fragment_planconfig, container, false);

        postpaidLayout = view.findViewById(R.id.postpaid_layout);
        prepaidLayout = view.findViewById(R.id.prepaid_layout);
        prepaidStartDateText = prepaidLayout.findViewById(R.id.prepaid_start_date);
        prepaidStartTimeText = prepaidLayout.findViewById(R.id.prepaid_start_time);

        RelativeLayout freeAppsContainerTitle = view.findViewById(R.id.free_apps_container);

        // Layout manager that reports vertical scrolling as always possible for the free-apps
        // list.
        LinearLayoutManager appsLayoutManager = new LinearLayoutManager(context) {

            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };

        dataLimitTitleView = view.findViewById(R.id.data_limit_title);

        unlimitedCheckBox = view.findViewById(R.id.checkbox_unlimited);

        freeAppsRecycler = view.findViewById(R.id.recycler_free_apps);

        freeAppsRecycler.setLayoutManager(appsLayoutManager);
        freeAppsRecycler.setItemAnimator(new DefaultItemAnimator());
        freeAppsList = new ArrayList<>();
        freeAppsAdapter = new FreeAppsGroupAdapter(context, freeAppsList, this);
        freeAppsRecycler.setAdapter(freeAppsAdapter);

        DividerItemDecoration dividerDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerDecoration.setDrawable(context.getDrawable(R.drawable.divider));
        freeAppsRecycler.addItemDecoration(dividerDecoration);

        // Opens the free-apps picker; a chosen group returns through onActivityResult.
        freeAppsContainerTitle.setOnClickListener(view1 -> {
            openFreeAppsConfig();
        });

        billDateText = postpaidLayout.findViewById(R.id.postpaid_bill_date);

        dataQtyEdit = view.findViewById(R.id.data_qty);
        dataUnitText = view.findViewById(R.id.data_unit);
        dataDropIcon = view.findViewById(R.id.data_drop_ic);
        billCycleText = view.findViewById(R.id.bill_cycle);
        planTypeText = view.findViewById(R.id.plan_type);
        postpaidMonthlyView = view.findViewById(R.id.postpaid_monthly);
        postpaidCustomView = view.findViewById(R.id.postpaid_custom);

        // Toggling unlimited enables or disables the data inputs through setDataUnlimited.
        unlimitedCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            setDataUnlimited(isChecked);
        });

        // Hides the soft keyboard when the amount field loses focus.
        dataQtyEdit.setOnFocusChangeListener((view1, focused) -> {

            if (!dataQtyEdit.hasFocus()) hideKeyboard(view1);
        });

        postpaidCustomDurationEdit = postpaidCustomView.findViewById(R.id.postpaid_custom_duration);
        postpaidCustomStartContainer = postpaidCustomView.findViewById(R.id.postpaid_custom_start_date_container);
        postpaidCustomDateText = postpaidCustomView.findViewById(R.id.postpaid_custom_date);

        // Reads startDate, so it must already exist. The custom panel is only shown after the
        // custom menu item or a restored custom plan, and both of those call showPostpaidCustom,
        // which creates it.
        postpaidCustomStartContainer.setOnClickListener(view1 -> {
            int year = startDate.getYear();
            int month = startDate.getMonth();
            int day = startDate.getDay();
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, (datePicker, pickedYear, pickedMonth, pickedDay) -> {
                startDate.setYear(pickedYear);
                startDate.setMonth(pickedMonth);
                startDate.setDay(pickedDay);
                // Redraws the start date from startDate. Because a freshly loaded saved plan is
                // passed in, the duration field is also reset to the saved day count.
                showPostpaidCustom(new UsageTracker(context).loadPlan());
            }, year, month, day);
            // The latest pickable date is the current moment, so a start date in the future cannot
            // be chosen.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
        });

        dataUnitContainer = view.findViewById(R.id.data_unit_container);
        // The picked item sets the label and dataUnit (gb gives 1, mb gives 0), the codes that
        // toBytes and restoreSavedPlan expect.
        dataUnitContainer.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(getActivity(), dataUnitContainer);
            popup.getMenuInflater().inflate(R.menu.menu_drop_data_options, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> {
                dataUnitText.setText(item.getTitle());
                switch (item.getItemId()) {
                    case R.id.gb:
                        dataUnit = 1;
                        break;
                    case R.id.mb:
                        dataUnit = 0;
                        break;
                }

                return true;
            });
            popup.show();
        });

        billCycleContainer = view.findViewById(R.id.bill_cycle_container);
        // billCycleMenu is assigned just below, and this click can only happen after onCreateView
        // returns, so it is set by then.
        billCycleContainer.setOnClickListener(view1 -> billCycleMenu.show());

        billCycleMenu = new PopupMenu(getActivity(), billCycleContainer);
        billCycleMenu.getMenuInflater().inflate(R.menu.menu_drop_data_cycle, billCycleMenu.getMenu());
        // Monthly stores 0 and custom stores 3. Custom also fills the custom panel from the saved
        // plan, creating startDate if needed.
        billCycleMenu.setOnMenuItemClickListener(item -> {
            billCycleText.setText(item.getTitle());
            switch (item.getItemId()) {
                case R.id.monthly:
                    billCycleType = 0;
                    updatePostpaidPanels();
                    break;
                case R.id.custom:
                    billCycleType = 3;
                    updatePostpaidPanels();
                    UsageTracker tracker = new UsageTracker(context);
                    showPostpaidCustom(tracker.loadPlan());
                    break;
            }
            return true;
        });

        billDateContainer = view.findViewById(R.id.bill_date_container);
        // Opens the calendar dialog at the current billDate. setTargetFragment lets the dialog
        // reach this fragment, whose onValue stores the picked day.
        billDateContainer.setOnClickListener(view1 -> {
            DialogFragment fragment = CalendarDialogFragment.newInstance(billDate);
            fragment.setTargetFragment(PlanConfigFragment.this, 0);
            fragment.show(getActivity().getSupportFragmentManager(), "CalendarDialog");
        });

        prepaidDurationEdit = view.findViewById(R.id.prepaid_duration);

        prepaidStartDateContainer = view.findViewById(R.id.start_date_container);
        // Writes the picked date into startDate and refreshes the prepaid texts. Every path that
        // shows the prepaid panel first runs updatePrepaidDisplay or the prepaid restore, so
        // startDate exists here.
        prepaidStartDateContainer.setOnClickListener(view12 -> {
            int year = startDate.getYear();
            int month = startDate.getMonth();
            int day = startDate.getDay();

            DatePickerDialog datePickerDialog = new DatePickerDialog(context, (datePicker, pickedYear, pickedMonth, pickedDay) -> {
                startDate.setYear(pickedYear);
                startDate.setMonth(pickedMonth);
                startDate.setDay(pickedDay);
                updatePrepaidDisplay();
            }, year, month, day);
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
        });

        prepaidStartTimeContainer = view.findViewById(R.id.start_time_container);
        // Opens a 24-hour time picker. Only hour and minute go into startDate; savePrepaidPlan
        // uses them for the start instant.
        prepaidStartTimeContainer.setOnClickListener(view13 -> {
            int hour = startDate.getHour();
            int min = startDate.getMinute();

            TimePickerDialog timePickerDialog = new TimePickerDialog(context, (timePicker, pickedHour, pickedMinute) -> {
                startDate.setHour(pickedHour);
                startDate.setMinute(pickedMinute);
                updatePrepaidDisplay();
            }, hour, min, true);
            timePickerDialog.show();
        });

        planTypeContainer = view.findViewById(R.id.plan_type_container);
        planTypeContainer.setOnClickListener(view14 -> planTypeMenu.show());

        planTypeMenu = new PopupMenu(getActivity(), planTypeContainer);
        planTypeMenu.getMenuInflater().inflate(R.menu.menu_drop_plan_type, planTypeMenu.getMenu());
        // Switching the type swaps which panel is visible and refreshes the one shown: postpaid
        // stores 0 and prepaid stores 1.
        planTypeMenu.setOnMenuItemClickListener(item -> {
            planTypeText.setText(item.getTitle());
            switch (item.getItemId()) {
                case R.id.postpaid_type:
                    planType = 0;
                    prepaidLayout.setVisibility(View.GONE);
                    postpaidLayout.setVisibility(View.VISIBLE);
                    updatePostpaidPanels();
                    break;
                case R.id.prepaid_type:
                    planType = 1;
                    prepaidLayout.setVisibility(View.VISIBLE);
                    postpaidLayout.setVisibility(View.GONE);
                    updatePrepaidDisplay();
                    break;
            }

            return true;
        });

        Button nextBtn = view.findViewById(R.id.button_next);
        if (!nextStep)
            nextBtn.setText(R.string.save);

        // Nothing is written unless isPlanValid passes. The plan is saved by type, then each
        // optional limit's on/off flag is stored every time, but its value only when on. An older
        // value can therefore stay under its key while the flag is false.
        nextBtn.setOnClickListener(v -> {
            if (isPlanValid()) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
                if (planType == 0) savePostpaidPlan();
                else savePrepaidPlan();

                sharedPreferences.edit().putBoolean("sp_pl_hs_st", hotspotCheckBox.isChecked()).apply();
                if (hotspotCheckBox.isChecked()) saveHotspotLimit(sharedPreferences);

                sharedPreferences.edit().putBoolean("sp_pl_call_st", callLimitCheckBox.isChecked()).apply();
                if (callLimitCheckBox.isChecked()) saveCallLimit(sharedPreferences);

                sharedPreferences.edit().putBoolean("sp_pl_sms_st", smsLimitCheckBox.isChecked()).apply();
                if (smsLimitCheckBox.isChecked()) saveSmsLimit(sharedPreferences);

                saveFreeApps();

                // Set after all other writes of this save; restoreSavedPlan reads nothing else
                // until this flag is true.
                sharedPreferences.edit().putBoolean("sp_cfg_cpt", true).apply();
                callback.onDone();
            }
        });

        hotspotCheckBox = view.findViewById(R.id.hotspot_checkbox);
        hotspotTitleView = view.findViewById(R.id.set_hotspot_title);
        hotspotLimitEdit = view.findViewById(R.id.hotspot_limit);
        hotspotUnitText = view.findViewById(R.id.hotspot_unit);
        hotspotDropIcon = view.findViewById(R.id.hotspot_drop_ic);
        hotspotUnitContainer = view.findViewById(R.id.hotspot_unit_container);
        // Uses the same MB/GB menu as the data unit, but writes hotspotUnit; saveHotspotLimit
        // stores it beside the limit.
        hotspotUnitContainer.setOnClickListener(v -> {
            PopupMenu hotspotUnitMenu = new PopupMenu(getActivity(), hotspotUnitContainer);
            hotspotUnitMenu.getMenuInflater().inflate(R.menu.menu_drop_data_options, hotspotUnitMenu.getMenu());
            hotspotUnitMenu.setOnMenuItemClickListener(item -> {
                hotspotUnitText.setText(item.getTitle());
                switch (item.getItemId()) {
                    case R.id.gb:
                        hotspotUnit = 1;
                        break;
                    case R.id.mb:
                        hotspotUnit = 0;
                        break;
                }

                return true;
            });
            hotspotUnitMenu.show();
        });

        // Toggling hotspot enables the hotspot inputs; turning it off clears the typed limit.
        hotspotCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            setHotspotEnabled(isChecked);
        });

        callLimitCheckBox = view.findViewById(R.id.call_limit_checkbox);
        callLimitTitleView = view.findViewById(R.id.set_call_limit_title);
        callLimitEdit = view.findViewById(R.id.call_limit);
        callUnitText = view.findViewById(R.id.call_unit);

        // When BuildFlavor.isFreeFull is false, the call-limit checkbox cannot stay on: a click
        // unchecks it and opens LearnMoreActivity, and the fields start disabled.
        if (!BuildFlavor.isFreeFull()) {

            callLimitCheckBox.setOnClickListener(v -> {
                callLimitCheckBox.setChecked(false);
                Intent intent = new Intent(getActivity(), LearnMoreActivity.class);
                startActivity(intent);
            });
            callLimitCheckBox.setChecked(false);
            setCallLimitEnabled(false);
        } else {
            // On API 26 and up, the call limit needs READ_CALL_LOG. Without it, the checkbox keeps
            // its new state but the fields stay as they were while a request starts;
            // onRequestPermissionsResult enables them on a grant.
            callLimitCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (PermissionChecks.hasCallLogPermission(context))
                        setCallLimitEnabled(isChecked);
                    else requestCallLogPermission();
                } else setCallLimitEnabled(isChecked);
            });
        }

        smsLimitCheckBox = view.findViewById(R.id.sms_limit_checkbox);
        smsLimitTitleView = view.findViewById(R.id.set_sms_limit_title);
        smsLimitEdit = view.findViewById(R.id.sms_limit);
        smsUnitText = view.findViewById(R.id.sms_unit);

        // Same flavor gate as the call limit: in the other flavor the SMS checkbox is forced off
        // and leads to LearnMoreActivity.
        if (!BuildFlavor.isFreeFull()) {

            smsLimitCheckBox.setOnClickListener(v -> {
                smsLimitCheckBox.setChecked(false);
                Intent intent = new Intent(getActivity(), LearnMoreActivity.class);
                startActivity(intent);
            });
            smsLimitCheckBox.setChecked(false);
            setSmsLimitEnabled(false);
        } else {
            // Unlike the call limit, the SMS permission is checked on every Android version.
            smsLimitCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (PermissionChecks.hasSmsPermission(context))
                    setSmsLimitEnabled(isChecked);
                else requestSmsPermission();
            });
        }

        // Runs after every listener is attached, so its setChecked calls go through the same
        // handlers as user taps.
        restoreSavedPlan();

        return view;
    }

    /**
     * Fills the form from stored values when the completion flag is set; otherwise it only
     * prepares today's start date and the default monthly panel.
     */
    private void restoreSavedPlan() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        boolean configComplete = sharedPreferences.getBoolean("sp_cfg_cpt", false);

        boolean unlimitedData = sharedPreferences.getBoolean("sp_pl_unl_da", false);
        boolean hotspotStatus = sharedPreferences.getBoolean("sp_pl_hs_st", false);
        boolean callStatus = sharedPreferences.getBoolean("sp_pl_call_st", false);
        boolean smsStatus = sharedPreferences.getBoolean("sp_pl_sms_st", false);

        if (configComplete) {
            UsageTracker usageTracker = new UsageTracker(context);
            // Plan fields come from UsageTracker.loadPlan, while the unlimited, hotspot, call and
            // SMS flags and limits come straight from the preferences file.
            CallStatistics savedPlan = usageTracker.loadPlan();

            // Whole amounts are shown without a fraction, so a saved 5 reads "5" and 1.5 "1.5".
            float dataAmount = savedPlan.getDataAmount();
            dataQtyEdit.setText(dataAmount % 1 == 0 ? String.valueOf((int) dataAmount) : String.valueOf(dataAmount));
            // Only unit codes 0 and 1 are handled; any other value leaves the label and dataUnit
            // unchanged.
            switch (savedPlan.getDataUnit()) {
                case 0:
                    dataUnitText.setText("MB");
                    dataUnit = 0;
                    break;
                case 1:
                    dataUnitText.setText("GB");
                    dataUnit = 1;
                    break;
            }

            planType = savedPlan.getPlanType();
            switch (planType) {
                case 0:
                    planTypeText.setText(R.string.postpaid);
                    // billCycleType is set before updatePostpaidPanels so the matching monthly or
                    // custom panel is shown.
                    billCycleType = savedPlan.getBillCycle();
                    updatePostpaidPanels();
                    switch (billCycleType) {
                        case 0:
                            billCycleText.setText(R.string.frag_plan_monthly);
                            billDate = savedPlan.getBillDay();
                            billDateText.setText(String.valueOf(billDate));
                            break;
                        case 3:
                            billCycleText.setText(R.string.frag_plan_custom);
                            showPostpaidCustom(savedPlan);
                            break;
                    }

                    prepaidLayout.setVisibility(View.GONE);
                    postpaidLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    planTypeText.setText(R.string.prepaid);
                    // The stored start instant is split into startDate's fields, including hour
                    // and minute; only the date part of the end instant goes into endDate.
                    long billStart = savedPlan.getFirstTime();
                    long billEnd = savedPlan.getLastTime();
                    int prepaidTime = savedPlan.getCachedDays();

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(billStart);
                    if (startDate == null)
                        startDate = new CallCounts();
                    startDate.setYear(calendar.get(Calendar.YEAR));
                    startDate.setMonth(calendar.get(Calendar.MONTH));
                    startDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                    startDate.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    startDate.setMinute(calendar.get(Calendar.MINUTE));

                    // restorePrepaidDuration further down replaces this text with the duration
                    // stored in the preferences file, which defaults to 1.
                    prepaidDurationEdit.setText(String.valueOf(prepaidTime));

                    calendar.setTimeInMillis(billEnd);
                    if (endDate == null)
                        endDate = new CallCounts();
                    endDate.setYear(calendar.get(Calendar.YEAR));
                    endDate.setMonth(calendar.get(Calendar.MONTH));
                    endDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));

                    prepaidLayout.setVisibility(View.VISIBLE);
                    postpaidLayout.setVisibility(View.GONE);

                    updatePrepaidDisplay();

                    restorePrepaidDuration(sharedPreferences);
                    break;
            }

            // setChecked only fires its listener when the state changes, so the explicit
            // setHotspotEnabled and setDataUnlimited calls apply the restored state even when the
            // box already matches. When unlimitedData is true, the amount text set above is
            // cleared.
            unlimitedCheckBox.setChecked(unlimitedData);
            hotspotCheckBox.setChecked(hotspotStatus);
            setHotspotEnabled(hotspotStatus);
            setDataUnlimited(unlimitedData);

            if (hotspotStatus) {
                // The limit is stored in bytes and divided by the stored unit's byte size.
                // Entering 3 with GB saved 3 GB worth of bytes, which reads back as 3. The unit
                // defaults to 1, GB.
                long hotspotLimit = sharedPreferences.getLong("sp_pl_hs_lm", 0);
                int hotspotUnit = sharedPreferences.getInt("sp_pl_hs_un", 1);
                DataUnit dataUnit = hotspotUnit == 1 ? DataUnit.GB : DataUnit.MB;

                int limit = (int) (hotspotLimit / dataUnit.getBytes());
                hotspotLimitEdit.setText(String.valueOf(limit));

                switch (hotspotUnit) {
                    case 0:
                        hotspotUnitText.setText("MB");
                        // this. is required because the local hotspotUnit shadows the field.
                        this.hotspotUnit = 0;
                        break;
                    case 1:
                        hotspotUnitText.setText("GB");
                        this.hotspotUnit = 1;
                        break;
                }
            }

            // Call and SMS limits are restored only when BuildFlavor.isFreeFull is true; otherwise
            // both are forced off and cleared.
            if (BuildFlavor.isFreeFull()) {
                // A state change here fires the checkbox listener, which may start a permission
                // request if the permission is missing.
                callLimitCheckBox.setChecked(callStatus);
                setCallLimitEnabled(callStatus);

                if (callStatus) {
                    long callLimit = sharedPreferences.getLong("sp_pl_call_lm", 0);
                    // The limit is stored in seconds, so 1800 reads back as 30 minutes.
                    int limit = (int) TimeUnit.SECONDS.toMinutes(callLimit);
                    callLimitEdit.setText(String.valueOf(limit));
                }

                smsLimitCheckBox.setChecked(smsStatus);
                setSmsLimitEnabled(smsStatus);

                if (smsStatus) {
                    int smsLimit = sharedPreferences.getInt("sp_pl_sms_lm", 0);
                    smsLimitEdit.setText(String.valueOf(smsLimit));
                }
            } else {
                callLimitCheckBox.setChecked(false);
                setCallLimitEnabled(false);

                smsLimitCheckBox.setChecked(false);
                setSmsLimitEnabled(false);
            }

            // Appends the stored free-app groups to the adapter, which shares freeAppsList.
            loadFreeApps();
        } else {
            // On a first run, startDate is created from today, and the panels match the default
            // monthly cycle.
            updatePrepaidDisplay();
            updatePostpaidPanels();
        }
    }

    /**
     * Shows the custom postpaid duration and start date. startDate is created when it is still
     * null, from the saved start or else today, so the date pickers can read it afterwards.
     */
    private void showPostpaidCustom(CallStatistics savedPlan) {
        // The duration text always comes from the given plan's cached day count, even when
        // startDate already exists.
        postpaidCustomDurationEdit.setText(String.valueOf(savedPlan.getCachedDays()));

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd / MMM / yyyy");
        String startStamp;

        // On first use, the start comes from the plan's stored first time when it is positive,
        // else from today. Later calls rebuild the shown date from startDate's year, month and
        // day.
        if (startDate == null) {
            if (savedPlan.getFirstTime() > 0) calendar.setTimeInMillis(savedPlan.getFirstTime());
            startDate = new CallCounts();
            startDate.setYear(calendar.get(Calendar.YEAR));
            startDate.setMonth(calendar.get(Calendar.MONTH));
            startDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        } else calendar.set(startDate.getYear(), startDate.getMonth(), startDate.getDay());

        startStamp = formatter.format(calendar.getTime());
        postpaidCustomDateText.setText(startStamp);
    }

    /**
     * Gson writes the whole list as one JSON array. An empty list removes the key instead, so
     * loadFreeApps then adds nothing.
     */
    private void saveFreeApps() {

        if (!freeAppsList.isEmpty()) {
            Gson gson = new Gson();
            String freeAppsJson = gson.toJson(freeAppsList);
            SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("sp_free_apps", freeAppsJson).apply();
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
            sharedPreferences.edit().remove("sp_free_apps").apply();
        }
    }

    /**
     * isPlanValid has already confirmed a whole number of at least 1. The amount goes to bytes
     * through toBytes and is stored with its unit; 500 with MB stores 500 MB worth of bytes and
     * unit 0.
     */
    private void saveHotspotLimit(SharedPreferences sharedPreferences) {
        int hotspot = Integer.parseInt(hotspotLimitEdit.getText().toString());
        int unit = hotspotUnit;
        long total = toBytes(hotspot, unit);
        sharedPreferences.edit().putLong("sp_pl_hs_lm", total).putInt("sp_pl_hs_un", unit).apply();
    }

    /**
     * Stored in seconds: 30 minutes becomes 1800. restoreSavedPlan converts it back to minutes.
     */
    private void saveCallLimit(SharedPreferences sharedPreferences) {
        int callLimit = Integer.parseInt(callLimitEdit.getText().toString());
        long seconds = minutesToSeconds(callLimit);
        sharedPreferences.edit().putLong("sp_pl_call_lm", seconds).apply();
    }

    /**
     * The SMS count is stored as entered, after isPlanValid checked it is at least 1.
     */
    private void saveSmsLimit(SharedPreferences sharedPreferences) {
        int smsLimit = Integer.parseInt(smsLimitEdit.getText().toString());
        sharedPreferences.edit().putInt("sp_pl_sms_lm", smsLimit).apply();
    }

    /**
     * Turning hotspot off clears the typed limit. restoreSavedPlan enables the field before
     * writing the stored limit, so that text is kept.
     */
    private void setHotspotEnabled(boolean status) {
        hotspotTitleView.setEnabled(status);
        hotspotLimitEdit.setEnabled(status);
        hotspotUnitText.setEnabled(status);
        hotspotUnitContainer.setEnabled(status);
        hotspotDropIcon.setEnabled(status);

        if (!status) hotspotLimitEdit.setText("");
    }

    /**
     * Turning the call limit off clears its text; the unit label is only greyed.
     */
    private void setCallLimitEnabled(boolean status) {
        callLimitTitleView.setEnabled(status);
        callLimitEdit.setEnabled(status);
        callUnitText.setEnabled(status);

        if (!status) callLimitEdit.setText("");
    }

    /**
     * Same pattern as the call limit: turning it off clears the SMS count text.
     */
    private void setSmsLimitEnabled(boolean status) {
        smsLimitTitleView.setEnabled(status);
        smsLimitEdit.setEnabled(status);
        smsUnitText.setEnabled(status);

        if (!status) smsLimitEdit.setText("");
    }

    /**
     * True disables the data inputs and clears the amount.
     */
    private void setDataUnlimited(boolean unlimited) {
        dataLimitTitleView.setEnabled(!unlimited);
        dataQtyEdit.setEnabled(!unlimited);
        dataUnitText.setEnabled(!unlimited);
        dataUnitContainer.setEnabled(!unlimited);
        dataDropIcon.setEnabled(!unlimited);

        // Turning unlimited off leaves the field empty or as it was; no amount is restored.
        if (unlimited) dataQtyEdit.setText("");
    }

    /**
     * Shows the SMS permission prompt or sends the user to the app settings, depending on the
     * rationale state and the earlier result.
     */
    private void requestSmsPermission() {

        // The rationale check is true after an earlier plain denial, so the prompt can simply be
        // shown again.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
            requestPermissions(new String[]{Manifest.permission.READ_SMS}, REQUEST_SMS);
        } else {

            // smsPermanentlyDenied is set only when a denial follows a recorded direct request;
            // then the prompt is skipped and the app's details page in system settings is opened.
            if (smsPermanentlyDenied) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package: URI with this app's package name tells the settings screen which app
                // to show.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_SMS}, REQUEST_SMS);
                smsRequested = true;
            }
        }
    }

    /**
     * Same shape as the SMS flow, but the direct-request branch sets callLogPermanentlyDenied
     * itself, so the next tap that reaches this branch opens the settings page.
     */
    private void requestCallLogPermission() {

        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG)) {
            requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, REQUEST_CALL_LOG);
        } else {

            if (callLogPermanentlyDenied) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, REQUEST_CALL_LOG);
                callLogPermanentlyDenied = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is examined, since each request asks for one permission. A grant
        // enables the matching limit fields; a denial marks permanent denial only when the
        // matching Requested flag is set.
        switch (requestCode) {
            case REQUEST_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSmsLimitEnabled(true);
                } else {
                    if (smsRequested) smsPermanentlyDenied = true;
                }
                break;
            case REQUEST_CALL_LOG:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setCallLimitEnabled(true);
                } else {
                    if (callLogRequested) callLogPermanentlyDenied = true;
                }
                break;
        }
    }

    /**
     * Started with REQUEST_SMS as its request code; the picked group arrives in onActivityResult.
     */
    private void openFreeAppsConfig() {
        Intent intent = new Intent(context, FreeAppsConfigActivity.class);
        startActivityForResult(intent, REQUEST_SMS);
    }

    @Override
    public void onIndex(int index) {
        // The model is captured before removal so the undo action can put the same object back at
        // the same index.
        final FreeAppsModel removedModel = freeAppsList.get(index);
        freeAppsAdapter.removeItem(index);
        final Snackbar snackbar = Snackbar.make(freeAppsRecycler, R.string.group_removed, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.undo), v -> freeAppsAdapter.insertItem(removedModel, index));
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onValue(int value) {
        // Called with the day picked in the calendar dialog; it updates the label and the billDate
        // used by validation and savePostpaidPlan.
        billDateText.setText(String.valueOf(value));
        billDate = value;
    }

    private void updatePostpaidPanels() {

        // Only codes 3 and 0 change visibility; any other billCycleType leaves both panels as they
        // are.
        if (billCycleType == 3) {
            postpaidCustomView.setVisibility(View.VISIBLE);
            postpaidMonthlyView.setVisibility(View.GONE);
        } else if (billCycleType == 0) {
            postpaidMonthlyView.setVisibility(View.VISIBLE);
            postpaidCustomView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates startDate from today if needed, then recomputes prepaidStartMillis from its date and
     * shows it as "dd / MMM / yyyy" together with the start time.
     */
    private void updatePrepaidDisplay() {

        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat formatter = new SimpleDateFormat("dd / MMM / yyyy");
        String dateStamp;

        if (startDate == null) {
            startDate = new CallCounts();
            startDate.setYear(calendar.get(Calendar.YEAR));
            startDate.setMonth(calendar.get(Calendar.MONTH));
            startDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));
            prepaidStartMillis = calendar.getTimeInMillis();
            dateStamp = formatter.format(calendar.getTime());
            prepaidStartDateText.setText(dateStamp);
        } else {
            // calendar.set changes only year, month and day, so prepaidStartMillis keeps the
            // current time of day.
            calendar.set(startDate.getYear(), startDate.getMonth(), startDate.getDay());
            prepaidStartMillis = calendar.getTimeInMillis();
            dateStamp = formatter.format(calendar.getTime());
            prepaidStartDateText.setText(dateStamp);
        }

        // Locale.US keeps the digits ASCII, and %02d pads each part, so hour 9 and minute 5 show
        // as "09:05".
        String time = String.format(Locale.US, "%02d:%02d", startDate.getHour(), startDate.getMinute());
        prepaidStartTimeText.setText(time);
    }

    private void restorePrepaidDuration(SharedPreferences sharedPreferences) {
        // With no stored duration, the field shows 1.
        int savedDuration = sharedPreferences.getInt("sp_pl_cy_du", 1);
        prepaidDurationEdit.setText(String.valueOf(savedDuration));
    }

    /**
     * Parses the stored JSON array back into models and appends each through the adapter; a
     * missing key adds nothing.
     */
    private void loadFreeApps() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        String freeAppsJson = sharedPreferences.getString("sp_free_apps", null);

        if (freeAppsJson != null) {
            Gson gson = new Gson();
            FreeAppsModel[] appsArray = gson.fromJson(freeAppsJson, FreeAppsModel[].class);
            for (FreeAppsModel model : appsArray)
                freeAppsAdapter.addItem(model);
        }
    }

    /**
     * Checks hotspot, call and SMS limits, then the data amount, then the plan-specific duration
     * or bill day. The first failure shows its toast and returns false, so at most one message
     * appears per tap.
     */
    private boolean isPlanValid() {
        int planType = this.planType;

        if (hotspotCheckBox.isChecked()) {
            if (hotspotLimitEdit.getText().length() == 0) {
                Toast.makeText(context, R.string.frag_plan_invalid_hotspot_limit, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                int hotspotLimit = Integer.parseInt(hotspotLimitEdit.getText().toString());

                if (hotspotLimit < 1) {
                    Toast.makeText(context, R.string.frag_plan_invalid_hotspot_limit, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        if (callLimitCheckBox.isChecked()) {
            if (callLimitEdit.getText().length() == 0) {
                Toast.makeText(context, R.string.frag_plan_invalid_call_limit, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                int callLimit = Integer.parseInt(callLimitEdit.getText().toString());

                if (callLimit < 1) {
                    Toast.makeText(context, R.string.frag_plan_invalid_call_limit, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        if (smsLimitCheckBox.isChecked()) {
            if (smsLimitEdit.getText().length() == 0) {
                Toast.makeText(context, R.string.frag_plan_invalid_sms_limit, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                int smsLimit = Integer.parseInt(smsLimitEdit.getText().toString());

                if (smsLimit < 1) {
                    Toast.makeText(context, R.string.frag_plan_invalid_sms_limit, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        // Unlimited data skips the amount check, because the save methods then store 0 for both
        // amount and bytes.
        if (!unlimitedCheckBox.isChecked()) {
            // Text such as "." that is not a number is read as NaN. A NaN result fails
            // the greater-than-zero check because any comparison with NaN is false.
            if (dataQtyEdit.getText().length() == 0 || !(parseDataAmount(dataQtyEdit.getText().toString()) > 0)) {
                Toast.makeText(context, R.string.frag_plan_invalid_data_amount, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Monthly postpaid needs billDate above 0; custom postpaid and prepaid each need a
        // positive whole number of days in their duration field.
        if (planType == 0) {
            if (billCycleType == 0) {
                if (billDate > 0) {
                    return true;
                } else {
                    Toast.makeText(context, R.string.frag_plan_invalid_billdate, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                String customDuration = postpaidCustomDurationEdit.getText().toString();

                if (!customDuration.isEmpty()) {
                    int duration = Integer.parseInt(customDuration);

                    if (duration > 0) {
                        return true;
                    } else {
                        Toast.makeText(context, R.string.frag_plan_postpaid_custom_invalid_duration, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    Toast.makeText(context, R.string.frag_plan_postpaid_custom_invalid_duration, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        } else {
            String prepaidDuration = prepaidDurationEdit.getText().toString();

            if (!prepaidDuration.isEmpty()) {
                int duration = Integer.parseInt(prepaidDuration);

                if (duration > 0) {
                    return true;
                } else {
                    Toast.makeText(context, R.string.frag_plan_invalid_duration, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Toast.makeText(context, R.string.frag_plan_invalid_duration, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Writes the keys shared with prepaid, then either the custom duration and start instant or
     * the monthly bill day. No end date is written for postpaid.
     */
    private void savePostpaidPlan() {
        planConfig = new CallStatistics();

        boolean isUnlimited = unlimitedCheckBox.isChecked();
        float dataAmount = isUnlimited ? 0f : Float.parseFloat(dataQtyEdit.getText().toString());
        int dataUnit = this.dataUnit;
        // Unlimited stores 0 bytes and a 0 amount; otherwise toBytes converts the amount in the
        // chosen unit.
        long totalData = isUnlimited ? 0 : toBytes(dataAmount, dataUnit);

        int billDate = this.billDate;
        int planType = this.planType;
        int billCycle = billCycleType;

        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("sp_pl_unl_da", isUnlimited).apply();
        sharedPreferences.edit().putFloat("sp_pl_da_am", dataAmount).apply();
        sharedPreferences.edit().putInt("sp_pl_da_un", dataUnit).apply();
        sharedPreferences.edit().putLong("sp_pl_raw_da", totalData).apply();
        sharedPreferences.edit().putInt("sp_pl_ty", planType).apply();
        sharedPreferences.edit().putInt("sp_pl_cy", billCycle).apply();

        planConfig.setUnlimited(isUnlimited);
        planConfig.setDataAmount(dataAmount);
        planConfig.setDataUnit(dataUnit);
        planConfig.setPlanType(planType);
        planConfig.setBillCycle(billCycle);

        if (billCycleType == 3) {
            Calendar calendar = Calendar.getInstance();
            // The custom start is 00:00:00 on the chosen day, whatever hour and minute startDate
            // holds.
            calendar.set(startDate.getYear(), startDate.getMonth(), startDate.getDay(), 0, 0, 0);
            long startDateMillis = calendar.getTimeInMillis();
            int customDuration = Integer.parseInt(postpaidCustomDurationEdit.getText().toString());

            sharedPreferences.edit().putInt("sp_pl_cy_du", customDuration).apply();
            sharedPreferences.edit().putLong("sp_pl_st_da", startDateMillis).apply();

            planConfig.setCachedDays(customDuration);
            planConfig.setFirstTime(startDateMillis);
        } else if (billCycleType == 0) {
            sharedPreferences.edit().putInt("sp_pl_bi_da", billDate).apply();

            planConfig.setBillDay(billDate);
        }
    }

    /**
     * Computes the prepaid start instant and the end instant from startDate and the duration, then
     * writes both with the shared keys and the duration.
     */
    private void savePrepaidPlan() {
        planConfig = new CallStatistics();

        boolean isUnlimited = unlimitedCheckBox.isChecked();
        float dataAmount = isUnlimited ? 0f : Float.parseFloat(dataQtyEdit.getText().toString());
        int dataUnit = this.dataUnit;
        long totalData = isUnlimited ? 0 : toBytes(dataAmount, dataUnit);
        int billDate = this.billDate;
        int planType = this.planType;
        int billCycle = billCycleType;
        int duration = Integer.parseInt(prepaidDurationEdit.getText().toString());
        Calendar calendar = Calendar.getInstance();
        calendar.set(startDate.getYear(), startDate.getMonth(), startDate.getDay(), 0, 0, 0);
        // The end is 00:00 on the start day plus duration + 1 days. A duration of 30 ends at
        // midnight 31 days after the start day.
        calendar.add(Calendar.DAY_OF_YEAR, duration + 1);
        long prepaidEndDate = calendar.getTimeInMillis();

        int hour = startDate.getHour();
        int minute = startDate.getMinute();

        // The same Calendar is reset to the start day with the picked hour and minute, giving the
        // start instant that restoreSavedPlan splits back into startDate.
        calendar.set(startDate.getYear(), startDate.getMonth(), startDate.getDay(), hour, minute, 0);
        long prepaidStartDate = calendar.getTimeInMillis();

        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("sp_pl_unl_da", isUnlimited).apply();
        sharedPreferences.edit().putFloat("sp_pl_da_am", dataAmount).apply();
        sharedPreferences.edit().putInt("sp_pl_da_un", dataUnit).apply();
        sharedPreferences.edit().putLong("sp_pl_raw_da", totalData).apply();
        sharedPreferences.edit().putLong("sp_pl_st_da", prepaidStartDate).apply();
        sharedPreferences.edit().putLong("sp_pl_en_da", prepaidEndDate).apply();
        sharedPreferences.edit().putInt("sp_pl_ty", planType).apply();
        sharedPreferences.edit().putInt("sp_pl_cy", billCycle).apply();
        sharedPreferences.edit().putInt("sp_pl_cy_du", duration).apply();

        planConfig.setUnlimited(isUnlimited);
        planConfig.setDataAmount(dataAmount);
        planConfig.setDataUnit(dataUnit);
        planConfig.setPlanType(planType);
        planConfig.setBillCycle(billCycle);
        planConfig.setFirstTime(prepaidStartDate);
        planConfig.setLastTime(prepaidEndDate);
        planConfig.setCachedDays(duration);
    }

    /**
     * Whole amounts are multiplied in their own unit: 2 with GB gives 2 × GB bytes. Fractional
     * amounts are scaled by 1000 into the next smaller unit and truncated, so 1.2345 GB gives 1234
     * × MB bytes and 0.25 MB gives 250 × KB bytes.
     */
    private long toBytes(float rawDataAmount, int dataUnit) {

        int dataTotal;
        DataUnit unit;

        // fractional amounts are converted to the next smaller unit
        if (rawDataAmount % 1 != 0) {
            dataTotal = (int) (rawDataAmount * 1000);
            unit = dataUnit == 1 ? DataUnit.MB : DataUnit.KB;
        } else {
            dataTotal = (int) rawDataAmount;
            unit = dataUnit == 1 ? DataUnit.GB : DataUnit.MB;
        }

        return dataTotal * unit.getBytes();
    }

    private long minutesToSeconds(int minutes) {
        return TimeUnit.MINUTES.toSeconds(minutes);
    }

    /**
     * Returns NaN instead of throwing, so isPlanValid can reject non-numeric text with a toast.
     */
    private float parseDataAmount(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Requires the fragment to be attached, since it uses getActivity for the input method
     * service.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK; the request code is not checked, and the "model" extra is
        // appended to the free-apps list.
        if (resultCode == -1) {
            FreeAppsModel model = data.getParcelableExtra("model");
            freeAppsAdapter.addItem(model);
        }
    }
}
