/*
 * Lists AppInfo rows with an icon, a label and a checkbox so the user can pick apps, using its own
 * row layout. Each toggle, whether on the box or elsewhere on the row, writes the new state to the
 * item. It also adds or removes the package name in the set the caller passed in, so the caller
 * learns the choice by reading that set afterwards.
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

import com.calltimer.full.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import obvovio.calltimer.models.AppInfo;

/**
 * Same selection logic as AppEnableAdapter but with no toasts. The checked state is held in the
 * AppInfo selected flag and mirrored into the shared selected set.
 */
public class FreeAppSelectAdapter extends RecyclerView.Adapter {

    private List<AppInfo> items;
    /**
     * Owned by the caller and changed in place. Package names are the keys, so two AppInfo entries
     * with the same package would share one entry.
     */
    private HashSet<String> selected;
    private LayoutInflater inflater;
    private Context context;

    public FreeAppSelectAdapter(Context context, ArrayList<AppInfo> items, HashSet<String> selected) {
        super();
        this.items = items;
        this.selected = selected;
        this.context = context.getApplicationContext();
        inflater = LayoutInflater.from(context);
    }

    class FreeAppRowHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView name;
        CheckBox checkBox;
        public FreeAppRowHolder(final View itemView) {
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
        bindRow((FreeAppRowHolder) holder, position);
    }

    public FreeAppRowHolder createRowHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_select_free_app, parent, false);
        return new FreeAppRowHolder(v);
    }

    public void bindRow(FreeAppRowHolder holder, int position) {
        // Captured by both listeners. Rebinding a recycled holder replaces those listeners with
        // ones bound to the new item.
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
                // The CheckBox flips its own state before calling this listener, so isChecked
                // already reflects the user's tap.
                CheckBox checkBox = (CheckBox) v;
                app.setSelected(checkBox.isChecked());
                if (checkBox.isChecked()) {
                    selected.add(app.getPackageName());
                } else {
                    selected.remove(app.getPackageName());
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps do not reach the checkbox, so the state is flipped here. A checked row
                // becomes unchecked and its name is removed, or the reverse.
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.row_checkbox);
                boolean enableApp = !checkBox.isChecked();
                checkBox.setChecked(enableApp);
                app.setSelected(enableApp);
                if (enableApp) {
                    selected.add(app.getPackageName());
                } else {
                    selected.remove(app.getPackageName());
                }
            }
        });
    }

}
