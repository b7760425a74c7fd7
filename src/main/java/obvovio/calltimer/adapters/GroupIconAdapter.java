/*
 * Shows up to four app icons for a group, taking each from its AppUsage model or, when that has
 * none, from the installed app with that package.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calltimer.full.R;

import java.util.ArrayList;

import obvovio.calltimer.models.AppUsage;

public class GroupIconAdapter extends RecyclerView.Adapter {

    private ArrayList<AppUsage> apps;
    private Context context;

    public GroupIconAdapter(Context context, ArrayList<AppUsage> appUsageList) {
        this.context = context;
        this.apps = appUsageList;
    }

    @Override
    public GroupIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mainView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_icon, parent, false);

        return new GroupIconViewHolder(mainView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A stored icon is used as is; only a null icon leads to a PackageManager lookup by
        // package name.
        Drawable icon = apps.get(((GroupIconViewHolder) holder).getAdapterPosition()).getIcon();

        if (icon == null) {
            try {
                icon = context.getPackageManager()
                        .getApplicationIcon(apps.get(((GroupIconViewHolder) holder).getAdapterPosition()).getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // When the package is not installed, the bundled default icon is shown instead.
                icon = context.getDrawable(R.drawable.ic_default_android);
            }
        }
        ((GroupIconViewHolder) holder).icon.setImageDrawable(icon);
    }

    @Override
    public int getItemCount() {
        // Caps the row count at four, so only the first apps of the list appear: 6 apps give 4
        // rows, 3 apps give 3.
        return apps.size() <= 4 ? apps.size() : 4;
    }

    class GroupIconViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        public GroupIconViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.group_icon);
        }
    }
}
