/*
 * Feeds a RecyclerView with one row per AppInfo, each row showing an icon, a label and a checkbox.
 * Every toggle keeps three things in step: the row's checkbox, the item's flag and the
 * package-name set owned by the caller. The set is changed in place, so the caller reads the
 * user's choice from it afterwards. A tap on the checkbox and a tap on the rest of the row reach
 * the same result by different routes, and each ends with a toast naming the app.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calltimer.full.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import obvovio.calltimer.models.AppInfo;

/**
 * Checkbox list of apps. Checking a row adds its package name to the shared selected set, and
 * unchecking removes it. The AppInfo selected flag holds the checked state.
 */
public class AppEnableAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, so row positions index straight into the caller's list.
     */
    private List<AppInfo> items;
    private HashSet<String> selected;
    private LayoutInflater inflater;
    private Context context;

    public AppEnableAdapter(Context context, ArrayList<AppInfo> items, HashSet<String> selected) {
        super();
        this.items = items;
        this.selected = selected;
        // Toasts use the application context. The inflater below still takes the original context,
        // so the rows inflate with that context's theme.
        this.context = context.getApplicationContext();
        inflater = LayoutInflater.from(context);
    }

    class AppRowHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView name;
        CheckBox checkBox;
        public AppRowHolder(final View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.row_avatar);
            name = (TextView) itemView.findViewById(R.id.row_text);
            checkBox = (CheckBox) itemView.findViewById(R.id.row_checkbox);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((AppRowHolder) holder, position);
    }

    public AppRowHolder createRowHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.list_avatar_single_line_item, parent, false);
        return new AppRowHolder(v);
    }

    public void bindRow(AppRowHolder holder, int position) {
        // Final so that both listeners created below capture this position's item. Because a view
        // keeps only one click listener, each rebind of a recycled holder replaces the listeners
        // left by the previous row.
        final AppInfo app = items.get(position);
        holder.avatar.setImageDrawable(app.getIcon());
        holder.name.setText(app.getLabel());
        // Restores the saved state, since a recycled holder may still show another row's
        // checkmark.
        holder.checkBox.setChecked(app.isSelected());

        CheckBox rowCheckBox = holder.checkBox;
        rowCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox has already toggled itself when its click listener runs, so isChecked
                // here returns the new state.
                CheckBox checkBox = (CheckBox) v;
                app.setSelected(checkBox.isChecked());
                if (checkBox.isChecked()) {
                    // Adding a name already in the set, or removing one already absent, changes
                    // nothing, so repeated taps create no duplicates.
                    selected.add(app.getPackageName());
                    showEnabledToast(app.getLabel());
                } else {
                    selected.remove(app.getPackageName());
                    showDisabledToast(app.getLabel());
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row outside the checkbox does not toggle it, so the new state is
                // the negation of the current one and is applied by hand. For example, an
                // unchecked row becomes checked, its package name is added and the enabled toast
                // shows.
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.row_checkbox);
                boolean enableApp = !checkBox.isChecked();
                checkBox.setChecked(enableApp);
                app.setSelected(enableApp);
                if (enableApp) {
                    selected.add(app.getPackageName());
                    showEnabledToast(app.getLabel());
                } else {
                    selected.remove(app.getPackageName());
                    showDisabledToast(app.getLabel());
                }
            }
        });
    }

    private void showDisabledToast(String appLabel) {
        // The message is the app label, a space, then the localized disabled string.
        Toast.makeText(context, appLabel + " " + context.getString(R.string.toast_disabled), Toast.LENGTH_SHORT).show();
    }


    private void showEnabledToast(String appLabel) {
        Toast.makeText(context, appLabel + " " + context.getString(R.string.toast_enabled), Toast.LENGTH_SHORT).show();
    }

}
