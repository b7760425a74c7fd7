/*
 * Lists apps with a display name and a usage text, one row per AppUsage in the given list. When a
 * model has no name, the label is looked up from the installed app with that package. If that app
 * can't be found, the package name itself is shown.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calltimer.full.R;

import java.util.ArrayList;

import obvovio.calltimer.models.AppUsage;

public class GroupAppAdapter extends RecyclerView.Adapter {

    private ArrayList<AppUsage> apps;
    private Context context;

    public GroupAppAdapter(Context context, ArrayList<AppUsage> appUsageList) {
        this.apps = appUsageList;
        this.context = context;
    }

    @Override
    public GroupAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mainView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_app, parent, false);

        return new GroupAppViewHolder(mainView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        String label = apps.get(((GroupAppViewHolder) holder).getAdapterPosition()).getName();
        String packageName = apps.get(((GroupAppViewHolder) holder).getAdapterPosition()).getPackageName();

        // An empty name counts as missing, so an entry with an empty name whose package is
        // installed shows that app's label from PackageManager.
        if (label == null || label.isEmpty()) {
            try {
                label = context.getPackageManager().getApplicationLabel(
                        context.getPackageManager().getApplicationInfo(packageName, 0))
                        .toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // An unknown or uninstalled package falls back to the package name, so the row
                // still shows something identifying the app.
                label = packageName;
            }
        }

        ((GroupAppViewHolder) holder).appLabel.setText(label);
        ((GroupAppViewHolder) holder).usageText.setText(apps
                .get(((GroupAppViewHolder) holder).getAdapterPosition()).getTotalText());
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    class GroupAppViewHolder extends RecyclerView.ViewHolder {
        TextView appLabel;
        TextView usageText;

        public GroupAppViewHolder(View itemView) {
            super(itemView);
            appLabel = (TextView) itemView.findViewById(R.id.group_app_name);
            usageText = (TextView) itemView.findViewById(R.id.group_app_usage);
        }
    }
}
