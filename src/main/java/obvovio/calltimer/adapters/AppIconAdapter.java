/*
 * Shows a read-only list of apps given only their package names, and resolves each name's icon and
 * label through the PackageManager at bind time. An app that cannot be found still gets a row,
 * with a stock Android icon and its raw package name as the label.
 */
package obvovio.calltimer.adapters;

import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calltimer.full.R;

import java.util.ArrayList;

public class AppIconAdapter extends RecyclerView.Adapter{

    private ArrayList<String> packageNames;
    private PackageManager packageManager;

    public AppIconAdapter(ArrayList<String> packageNames, PackageManager packageManager) {
        super();
        this.packageNames = packageNames;
        this.packageManager = packageManager;
    }

    class AppIconHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView label;

        public AppIconHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_imageview);
            label = (TextView) itemView.findViewById(R.id.app_name);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return packageNames.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindApp((AppIconHolder) holder, position);
    }

    public AppIconHolder createAppHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_config_free_app, parent, false);

        return new AppIconHolder(v);
    }

    public void bindApp(AppIconHolder holder, int position) {
        try {
            // Looked up on every bind rather than cached, so scrolling back to a row queries the
            // PackageManager again.
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(packageNames.get(position)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // For an unknown or uninstalled package, fall back to the bundled default icon so the
            // row does not keep a recycled holder's old image.
            holder.icon.setImageResource(R.drawable.ic_default_android);
        }

        String name;
        try {
            // Getting the label needs the ApplicationInfo first, and flags 0 asks for no extra
            // metadata.
            name = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageNames.get(position), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // With no resolvable label, show the package name itself, so a removed app appears as
            // its dotted package string.
            name = packageNames.get(position);
        }
        holder.label.setText(name);
    }

}
