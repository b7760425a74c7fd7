/*
 * Builds the main usage screen as one RecyclerView: a single header row at position 0, then one
 * row per UsageTally group, then one row per AppUsage. The header takes one of three forms, chosen
 * from the UsageTracker: a two-page pager with plan and hotspot gauges, a summary with extra call
 * and SMS gauges, or a plain summary. Each group row nests two child lists over the group's
 * entries, an icon grid and an app list. Binding dispatches on the holder's class, so
 * getItemViewType and onCreateViewHolder must keep each type number paired with the holder it
 * creates.
 */
package obvovio.calltimer.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calltimer.full.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import obvovio.calltimer.BuildFlavor;
import obvovio.calltimer.activities.LearnMoreActivity;
import obvovio.calltimer.hangup.UsageTracker;
import obvovio.calltimer.models.AppUsage;
import obvovio.calltimer.models.PercentUsage;
import obvovio.calltimer.models.PlanShare;
import obvovio.calltimer.models.RatioUsage;
import obvovio.calltimer.models.UsageLevel;
import obvovio.calltimer.models.UsageTally;

public class UsageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Group rows: the group at index i is drawn at adapter position i + 1.
     */
    private ArrayList<UsageTally> usageItems;
    /**
     * Per-app rows, placed after every group row.
     */
    private ArrayList<AppUsage> apps;
    private DecimalFormat decimalFormat;

    /**
     * Queried on each bind for texts and feature switches, so a header shows the tracker's current
     * values whenever it is rebound.
     */
    private UsageTracker usageStore;
    /**
     * Plan-wide level, shown in whichever header form is used and as the first pager page.
     */
    private UsageLevel summary;
    /**
     * Second pager page. It stays null when showChart is false; the chart header is then never
     * created, so nothing reads it.
     */
    private UsageLevel chartSummary;
    private boolean showChart;

    /**
     * The hotspot chart is decided once, here, from isHotspotEnabled. A later change to that
     * setting is not picked up until a new adapter is built. When the plan is empty, the chart's
     * second page shows zero rather than the hotspot share.
     */
    public UsageListAdapter(Context context, UsageLevel summaryRow, ArrayList<UsageTally> items, ArrayList<AppUsage> apps, UsageTracker usageStore, boolean isEmptyPlan) {
        this.context = context;
        this.usageItems = items;
        this.summary = summaryRow;
        this.apps = apps;
        this.decimalFormat = new DecimalFormat();
        this.decimalFormat.setMaximumFractionDigits(2);

        this.usageStore = usageStore;
        this.showChart = usageStore.isHotspotEnabled();
        if (this.showChart) {
            if (isEmptyPlan) {
                this.chartSummary = new UsageLevel(false, 0, 0d, 0);
            } else {
                PlanShare hotspotUsage = usageStore.getHotspotUsage();
                // Wraps the hotspot share, as a whole and a fractional percent, together with its
                // limit into the same UsageLevel type the pager draws for the plan.
                this.chartSummary = new UsageLevel(false, hotspotUsage.getSharePercentInt(), hotspotUsage.getSharePercent(), hotspotUsage.getHotspotLimit());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type numbers must match getItemViewType: 1 is an app, 2 a group, 3 the chart, 4 the
        // summary with call and SMS gauges, and anything else, which is type 0, the plain summary.
        if (viewType == 1) {
            // app row
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage_list_app, parent, false);
            return new AppViewHolder(v);
        } else if (viewType == 2) {
            // group row
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage_list_group, parent, false);
            return new GroupViewHolder(v);
        } else if (viewType == 3) {
            // hotspot chart pager
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage_chart_pager, parent, false);
            return new ChartViewHolder(v);
        } else if (viewType == 4) {
            // summary with call and SMS usage
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_progress_full, parent, false);
            return new UsageViewHolder(v);
        } else {
            // plain summary header
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_progress, parent, false);
            return new SummaryViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches by holder class rather than view type; each holder class comes from exactly
        // one branch in onCreateViewHolder.
        if (holder instanceof UsageViewHolder) {
            final UsageViewHolder usageViewHolder = (UsageViewHolder) holder;
            // The days-left text and the carrier name are read again on each bind, and
            // getOperatorName turns a null carrier into an empty string.
            usageViewHolder.billDate.setText(usageStore.getDaysRemainingText());
            usageViewHolder.topBottom.setText(getOperatorName());

            if (summary.isUnlimited()) {
                //unlimited usage summary
                usageViewHolder.center.setText(summary.getAmountText());
                usageViewHolder.center.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                usageViewHolder.bottom.setText(context.getString(R.string.frag_plan_data_unlimited));
                usageViewHolder.bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                //limited usage summary
                usageViewHolder.center.setText(summary.getPercentText());
                usageViewHolder.bottom.setText(summary.getAmountText());
            }

            // The flavor decides whether the secondary gauges show real figures. In the other
            // flavor, each enabled gauge shows dashes with its bar filled to 100, and a disabled
            // gauge is removed from the layout with GONE.
            if (!BuildFlavor.isFreeFull()) {
                // placeholder values; tapping opens LearnMoreActivity
                if (usageStore.isCallEnabled()){
                    usageViewHolder.callUsageTop.setText("- %");
                    usageViewHolder.callUsageBottom.setText("- / -");
                    animateProgress(usageViewHolder.callUsageProgress, 100);

                    usageViewHolder.callUsageContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, LearnMoreActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    usageViewHolder.callUsageContainer.setVisibility(View.GONE);
                }
                if (usageStore.isSmsEnabled()){
                    usageViewHolder.smsUsageTop.setText("- %");
                    usageViewHolder.smsUsageBottom.setText("- / -");
                    animateProgress(usageViewHolder.smsUsageProgress, 100);

                    usageViewHolder.smsUsageContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, LearnMoreActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    usageViewHolder.smsUsageContainer.setVisibility(View.GONE);
                }
            } else {
                // actual call and SMS usage
                if (usageStore.isCallTrackingActive(context)) {
                    PercentUsage callUsage = usageStore.loadCallUsage();
                    usageViewHolder.callUsageTop.setText(callUsage.getPercentText());
                    usageViewHolder.callUsageBottom.setText(callUsage.getMinutesText());
                    animateProgress(usageViewHolder.callUsageProgress, callUsage.getPercentInt());
                } else {
                    usageViewHolder.callUsageContainer.setVisibility(View.GONE);
                }
                if (usageStore.isSmsEnabled()) {
                    // Like the call gauge, the SMS gauge gets a percent text, a count line and a
                    // fill animated to its own percentage.
                    RatioUsage smsUsage = usageStore.loadSmsUsage();
                    usageViewHolder.smsUsageTop.setText(smsUsage.getPercentText());
                    usageViewHolder.smsUsageBottom.setText(smsUsage.getMinutesText());
                    animateProgress(usageViewHolder.smsUsageProgress, smsUsage.getPercentInt());
                } else {
                    usageViewHolder.smsUsageContainer.setVisibility(View.GONE);
                }
            }

            // The main gauge is animated after the secondary gauges, in either flavor.
            animateProgress(usageViewHolder.progressBar, summary.getPercentInt());
        } else if (holder instanceof SummaryViewHolder) {
            SummaryViewHolder summaryViewHolder = (SummaryViewHolder) holder;
            summaryViewHolder.billDate.setText(usageStore.getDaysRemainingText());
            summaryViewHolder.topBottom.setText(getOperatorName());

            if (summary.isUnlimited()) {
                //unlimited usage summary
                summaryViewHolder.center.setText(summary.getAmountText());
                summaryViewHolder.center.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                summaryViewHolder.bottom.setText(context.getString(R.string.frag_plan_data_unlimited));
                summaryViewHolder.bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                //limited usage summary
                summaryViewHolder.center.setText(summary.getPercentText());
                summaryViewHolder.bottom.setText(summary.getAmountText());
            }

            animateProgress(summaryViewHolder.progressBar, summary.getPercentInt());
        } else if (holder instanceof ChartViewHolder) {
            ChartViewHolder chartViewHolder = (ChartViewHolder) holder;
            // The pager shows the plan first and the hotspot second. ChartPagerAdapter lays out
            // page 1 as the hotspot gauge, so this order must hold.
            chartViewHolder.billDate.setText(usageStore.getDaysRemainingText());

            // A new pager adapter is built on every bind, so the gauges animate again each time
            // the header is rebound.
            ChartPagerAdapter adapter = new ChartPagerAdapter(context);
            adapter.addItem(summary);
            adapter.addItem(chartSummary);
            chartViewHolder.pager.setAdapter(adapter);
            // Passing autoRefresh as true keeps the dot tabs in step with the pager's adapter.
            chartViewHolder.dots.setupWithViewPager(chartViewHolder.pager, true);
            // Opens on the hotspot page rather than the plan page.
            chartViewHolder.pager.setCurrentItem(1);
        } else if (holder instanceof GroupViewHolder) {
            // Position 0 is the header, so group i sits at position i + 1; for example, position 1
            // shows the first group.
            UsageTally group = usageItems.get(position - 1);
            // Both child adapters are rebuilt on each bind over the same entries list, one feeding
            // the icon grid and one the app list.
            GroupIconAdapter iconAdapter = new GroupIconAdapter(context, group.getEntries());
            GroupAppAdapter appAdapter = new GroupAppAdapter(context, group.getEntries());

            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            // Two-column icon grid. Fixed size tells each nested list that changes to its contents
            // do not change its own size.
            groupHolder.icons.setLayoutManager(new GridLayoutManager(context, 2));
            groupHolder.icons.setHasFixedSize(true);
            groupHolder.icons.setAdapter(iconAdapter);

            groupHolder.apps.setLayoutManager(new LinearLayoutManager(context));
            groupHolder.apps.setHasFixedSize(true);
            groupHolder.apps.setAdapter(appAdapter);

            groupHolder.limit.setText(group.getLimitText(context));
            groupHolder.usage.setText(group.getTotalText());
            groupHolder.totalUsage.setText(group.getOverageText());
        } else {
            // Skips the header and every group row. With 2 groups, position 3 maps to app 0 and
            // position 5 to app 2.
            int itemPosition = position - usageItems.size() - 1;
            AppUsage appUsage = apps.get(itemPosition);
            AppViewHolder itemHolder = (AppViewHolder) holder;
            itemHolder.icon.setImageDrawable(apps.get(itemPosition).getIcon());
            itemHolder.appName.setText(apps.get(itemPosition).getName());
            itemHolder.dataUsage.setText(appUsage.getTotalText());
            itemHolder.dataUsageUp.setText(appUsage.getOutgoingText());
            itemHolder.dataUsageDown.setText(appUsage.getIncomingText());
        }
    }

    /**
     * The same 1.5 s decelerating fill from 0 that ChartPagerAdapter uses, restarted on every
     * bind.
     */
    private void animateProgress(ProgressBar progressBar, int targetProgress) {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, targetProgress);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * With no app rows the count is 1, so only the header is drawn and no group row appears even
     * if usageItems has entries. Otherwise, for example, 2 groups and 3 apps give 6 rows.
     */
    @Override
    public int getItemCount() {
        // header row, then group rows, then app rows
        if (apps.size() > 0) return usageItems.size() + apps.size() + 1;
        else return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Chooses the header form: the chart pager if the hotspot chart was enabled at
        // construction. Otherwise it is the full summary if call tracking is active or SMS is
        // enabled, and the plain summary, type 0, if neither is.
        if (position == 0) {
            if (showChart){
                return 3;
            } else {
                if (usageStore.isCallTrackingActive(context) || usageStore.isSmsEnabled()) {
                    return 4;
                } else {
                    return 0;
                }
            }
        }
        else if (position <= usageItems.size()){
            return 2;
        } else {
            return 1;
        }
    }

    private String getOperatorName() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = manager.getNetworkOperatorName();
        // A null carrier name becomes an empty string, so setText never receives null.
        if (carrier == null) {
            return "";
        }
        return carrier;
    }

    /**
     * Holder for the plain header: the bill-date line, the main gauge and its three text lines.
     */
    class SummaryViewHolder extends RecyclerView.ViewHolder {
        TextView billDate;
        ProgressBar progressBar;
        TextView topBottom;
        TextView center;
        TextView bottom;

        public SummaryViewHolder(View itemView) {
            super(itemView);
            billDate = (TextView) itemView.findViewById(R.id.bill_date);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            topBottom = (TextView) itemView.findViewById(R.id.top_bottom);
            center = (TextView) itemView.findViewById(R.id.center);
            bottom = (TextView) itemView.findViewById(R.id.bottom);
        }
    }

    /**
     * Holder for the hotspot header: the bill-date line, a ViewPager of gauges and the TabLayout
     * used as page dots.
     */
    class ChartViewHolder extends RecyclerView.ViewHolder {
        TextView billDate;
        ViewPager pager;
        TabLayout dots;

        public ChartViewHolder(View itemView) {
            super(itemView);
            billDate = (TextView) itemView.findViewById(R.id.bill_date);
            pager = (ViewPager) itemView.findViewById(R.id.view_pager);
            dots = (TabLayout) itemView.findViewById(R.id.dots);
        }
    }

    /**
     * Holder for the full header: the plain header's views, plus a container, a bar and two text
     * lines for each of the call and SMS gauges. The containers are the views that get hidden or
     * made clickable.
     */
    class UsageViewHolder extends RecyclerView.ViewHolder {
        TextView billDate;
        ProgressBar progressBar;
        TextView topBottom;
        TextView center;
        TextView bottom;

        ConstraintLayout callUsageContainer;
        ProgressBar callUsageProgress;
        TextView callUsageTop;
        TextView callUsageBottom;

        ConstraintLayout smsUsageContainer;
        ProgressBar smsUsageProgress;
        TextView smsUsageTop;
        TextView smsUsageBottom;

        public UsageViewHolder(View itemView) {
            super(itemView);
            billDate = (TextView) itemView.findViewById(R.id.bill_date);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            topBottom = (TextView) itemView.findViewById(R.id.top_bottom);
            center = (TextView) itemView.findViewById(R.id.center);
            bottom = (TextView) itemView.findViewById(R.id.bottom);

            callUsageContainer = (ConstraintLayout) itemView.findViewById(R.id.call_usage_container);
            callUsageProgress = (ProgressBar) itemView.findViewById(R.id.call_usage_progressbar);
            callUsageTop = (TextView) itemView.findViewById(R.id.call_usage_top_text);
            callUsageBottom = (TextView) itemView.findViewById(R.id.call_usage_bottom_text);

            smsUsageContainer = (ConstraintLayout) itemView.findViewById(R.id.sms_usage_container);
            smsUsageProgress = (ProgressBar) itemView.findViewById(R.id.sms_usage_progressbar);
            smsUsageTop = (TextView) itemView.findViewById(R.id.sms_usage_top_text);
            smsUsageBottom = (TextView) itemView.findViewById(R.id.sms_usage_bottom_text);
        }
    }

    /**
     * Holder for an app row: icon, name, total, and upload and download traffic texts.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView appName;
        TextView dataUsage;
        TextView dataUsageUp;
        TextView dataUsageDown;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_icon);
            appName = (TextView) itemView.findViewById(R.id.item_app_name);
            dataUsage = (TextView) itemView.findViewById(R.id.item_data_usage);
            dataUsageUp = (TextView) itemView.findViewById(R.id.item_data_usage_up);
            dataUsageDown = (TextView) itemView.findViewById(R.id.item_data_usage_dn);
        }
    }

    /**
     * Holder for a group row: two nested RecyclerViews, one for icons and one for apps, and three
     * texts for limit, usage and overage.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {
        RecyclerView icons;
        RecyclerView apps;
        TextView limit;
        TextView usage;
        TextView totalUsage;

        public GroupViewHolder(View itemView) {
            super(itemView);
            icons = (RecyclerView) itemView.findViewById(R.id.recyclerview_icons);
            apps = (RecyclerView) itemView.findViewById(R.id.recyclerview_apps);
            limit = (TextView) itemView.findViewById(R.id.textview_limit);
            usage = (TextView) itemView.findViewById(R.id.textview_usage);
            totalUsage = (TextView) itemView.findViewById(R.id.textview_total_usage);
        }
    }
}
