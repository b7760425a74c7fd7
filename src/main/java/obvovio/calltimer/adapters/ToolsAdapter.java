package obvovio.calltimer.adapters;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.calltimer.full.R;

import obvovio.calltimer.BuildFlavor;
import obvovio.calltimer.Numbering.NumberingListener;
import obvovio.calltimer.NumberingCheckTask;
import obvovio.calltimer.activities.CallerIdActivity;
import obvovio.calltimer.activities.FloatMainActivity;
import obvovio.calltimer.activities.FreeNumbersActivity;
import obvovio.calltimer.activities.LearnMoreActivity;
import obvovio.calltimer.activities.ToolCoverageActivity;
import obvovio.calltimer.services.UsageNotificationService;

/**
 * The Tools page, a fixed list: the four tools, each opening its screen (the free numbers row
 * also lists the saved numbers), then three switches kept in preferences that are on by default.
 */
public class ToolsAdapter extends RecyclerView.Adapter<ToolsAdapter.ToolViewHolder> {

    private final int floatIndex = 0;
    private final int freeNumbersIndex = 1;
    private final int callerIdIndex = 2;
    private final int coverageIndex = 3;
    private final int hangUpDialogIndex = 4;
    private final int notificationIndex = 5;

    private Context context;
    private SharedPreferences prefs;
    private int[] titles = {R.string.float_title, R.string.tool_free_numbers_title,
            R.string.tool_caller_id_title, R.string.tool_coverage_title,
            R.string.tool_hang_up_dialog_title, R.string.tool_notification_title,
            R.string.tool_usage_notification_title};
    private int[] descriptions = {R.string.tool_float_desc, R.string.tool_free_numbers_desc,
            R.string.tool_caller_id_desc, R.string.tool_coverage_desc,
            R.string.tool_hang_up_dialog_desc, R.string.tool_notification_desc,
            R.string.tool_usage_notification_desc};
    /**
     * The switch rows, from hangUpDialogIndex on: the post-call dialog, the usage notification
     * service (also restarted at boot), and the refresh of the usage it shows.
     */
    private String[] switchKeys = {"sp_hang_up_dialog", "sp_tool_not_act", "sp_us_not"};

    public ToolsAdapter(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    @Override
    public ToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tool, parent, false);
        return new ToolViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ToolViewHolder holder, int position) {
        final int toolPosition = holder.getAdapterPosition();
        holder.titleView.setText(titles[toolPosition]);
        holder.descriptionView.setText(descriptions[toolPosition]);

        if (toolPosition == freeNumbersIndex) {
            holder.listView.setVisibility(View.VISIBLE);
            holder.listView.setLayoutManager(new LinearLayoutManager(context));
            holder.listView.setAdapter(new FreeNumberAdapter(context));
        } else {
            holder.listView.setVisibility(View.GONE);
        }

        if (toolPosition >= hangUpDialogIndex) {
            final String key = switchKeys[toolPosition - hangUpDialogIndex];
            holder.toolSwitch.setVisibility(View.VISIBLE);
            // The stored state is set before the listener, so binding writes nothing.
            holder.toolSwitch.setOnCheckedChangeListener(null);
            holder.toolSwitch.setChecked(prefs.getBoolean(key, true));
            holder.toolSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putBoolean(key, isChecked).apply();
                    if (toolPosition == notificationIndex) {
                        Intent service = new Intent(context, UsageNotificationService.class);
                        if (isChecked) {
                            ContextCompat.startForegroundService(context, service);
                        } else {
                            context.stopService(service);
                            // the service's pending one-minute refresh would start it again
                            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                                    .cancel(UsageNotificationService.refreshIntent(context));
                        }
                    }
                }
            });
        } else {
            holder.toolSwitch.setVisibility(View.GONE);
        }

        // The row is the only control: it opens the tool or flips the switch.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls are watched only in the freeFull flavor, so the call tools lead to "learn
                // more" in the others, as the call limits do.
                if (!BuildFlavor.isFreeFull() && (toolPosition == freeNumbersIndex
                        || toolPosition == callerIdIndex || toolPosition == hangUpDialogIndex)) {
                    context.startActivity(new Intent(context, LearnMoreActivity.class));
                } else if (toolPosition >= hangUpDialogIndex) {
                    holder.toolSwitch.setChecked(!holder.toolSwitch.isChecked());
                } else if (toolPosition == floatIndex) {
                    context.startActivity(new Intent(context, FloatMainActivity.class));
                } else if (toolPosition == freeNumbersIndex) {
                    context.startActivity(new Intent(context, FreeNumbersActivity.class));
                } else if (toolPosition == callerIdIndex) {
                    openCallerId();
                } else if (toolPosition == coverageIndex) {
                    context.startActivity(new Intent(context, ToolCoverageActivity.class));
                }
            }
        });
    }

    /**
     * Caller ID needs the numbering data of the country: it is imported first, and the settings
     * open only when the country is supported.
     */
    private void openCallerId() {
        new NumberingCheckTask(context, new NumberingListener() {
            @Override
            public void onChanged(boolean supported) {
                if (supported) {
                    context.startActivity(new Intent(context, CallerIdActivity.class));
                } else {
                    Toast.makeText(context, R.string.tool_caller_id_unsupported, Toast.LENGTH_LONG).show();
                }
            }
        }).execute();
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public class ToolViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, descriptionView;
        Switch toolSwitch;
        RecyclerView listView;

        public ToolViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tool_title);
            descriptionView = (TextView) itemView.findViewById(R.id.tool_desc);
            toolSwitch = (Switch) itemView.findViewById(R.id.tool_switch);
            listView = (RecyclerView) itemView.findViewById(R.id.tool_list);
        }
    }
}
