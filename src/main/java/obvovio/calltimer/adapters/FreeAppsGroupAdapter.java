/*
 * Lists app groups, each row showing the group's apps in a nested vertical list, its formatted
 * limit and a delete button. The delete button changes nothing itself: it reports the row index to
 * the IndexListener. The list changes only through addItem, removeItem or insertItem, which edit
 * the shared model list and notify the view.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calltimer.full.R;

import java.util.ArrayList;

import obvovio.calltimer.e.IndexListener;
import obvovio.calltimer.models.FreeAppsModel;

public class FreeAppsGroupAdapter extends RecyclerView.Adapter {

    private Context context;
    private IndexListener listener;
    private ArrayList<FreeAppsModel> models;

    /**
     * Stores the caller's list itself, so the add, remove and insert methods change that same
     * list.
     */
    public FreeAppsGroupAdapter(Context context, ArrayList<FreeAppsModel> models, IndexListener listener) {
        this.context = context;
        this.models = models;
        this.listener = listener;
    }

    @Override
    public FreeAppsGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mainView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_config_free_apps_group, parent, false);

        return new FreeAppsGroupViewHolder(mainView);
    }

    /**
     * The delete index is read at click time; a row already removed has no position and is
     * skipped.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FreeAppsModel model = models.get(position);

        ((FreeAppsGroupViewHolder) holder).recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Each bind gives the nested list a fresh layout manager and an AppIconAdapter built from
        // this group's app names, so a recycled row does not keep a previous group's apps.
        AppIconAdapter adapter = new AppIconAdapter(model.getAppNames(), context.getPackageManager());
        ((FreeAppsGroupViewHolder) holder).recyclerView.setAdapter(adapter);

        ((FreeAppsGroupViewHolder) holder).limitText
                .setText(model.formatLimit(context));

        ((FreeAppsGroupViewHolder) holder).deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int adapterPosition = ((FreeAppsGroupViewHolder) holder).getAdapterPosition();
                Log.d("onClick: ", "position: " + adapterPosition);
                if (adapterPosition != RecyclerView.NO_POSITION)
                    listener.onIndex(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Position is taken before the add, so for a list of 3 the new row is announced at index 3.
     */
    public void addItem(FreeAppsModel model) {
        int position = models.size();
        models.add(model);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, models.size());
    }

    /**
     * After the removal, rows from position onward are asked to rebind so each shows the data now
     * at its index.
     */
    public void removeItem(int position) {
        Log.d("FreeAppsGroupAdapter", "removeItem: " + position);
        models.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, models.size());
    }

    class FreeAppsGroupViewHolder extends RecyclerView.ViewHolder {
        TextView limitText;
        RecyclerView recyclerView;
        ImageView deleteButton;

        public FreeAppsGroupViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.group_recycler);
            limitText = (TextView) itemView.findViewById(R.id.group_limit);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete_group);
        }
    }

    /**
     * Puts a group at a given index and shifts later rows down; an index equal to the size behaves
     * like addItem.
     */
    public void insertItem(FreeAppsModel model, int position) {
        models.add(position, model);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, models.size());
    }
}
