/*
 * Shows a saved list of free numbers as rows that place a call when tapped. The list is read once,
 * from a JSON string in SharedPreferences, when the adapter is built. It is written back in full
 * by SaveContactsTask after each delete made from a row's long-press menu. Avatars load in
 * FreeNumberAvatarTask, which tags the view with itself so that only the newest task for a view
 * may set its image.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calltimer.full.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import obvovio.calltimer.models.ContactModel;

public class FreeNumberAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<ContactModel> contacts;
    private Drawable placeholderAvatar;

    /**
     * The list is loaded only here, so numbers saved elsewhere later appear only in a new adapter.
     */
    public FreeNumberAdapter(Context context) {
        this.context = context;
        this.contacts = loadContacts();
        placeholderAvatar = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_person_black_24dp);
    }

    @Override
    public FreeNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mainView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_free_num, parent, false);

        return new FreeNumberViewHolder(mainView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ContactModel model = contacts.get(position);
        // Captured at bind time and passed to the long-press menu, which removes the row at that
        // index when delete is chosen.
        final int adapterPosition = ((FreeNumberViewHolder) holder).getAdapterPosition();

        // Clearing the tag first makes any earlier task for this recycled view discard its result;
        // a new task's constructor then sets the tag to itself.
        String uri = model.getPhotoUri();
        ((FreeNumberViewHolder) holder).avatar.setTag(null);
        if (uri != null)
            new FreeNumberAvatarTask(context, ((FreeNumberViewHolder) holder).avatar).execute(uri);
        else
            ((FreeNumberViewHolder) holder).avatar.setImageDrawable(placeholderAvatar);

        ((FreeNumberViewHolder) holder).primaryText.setText(model.getName());
        ((FreeNumberViewHolder) holder).secondaryText.setText(model.getNumber());

        ((FreeNumberViewHolder) holder).actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the stored number directly with ACTION_CALL, so an entry with number
                // 5551234 dials tel:5551234.
                Uri number = Uri.parse("tel:" + model.getNumber());
                Intent callIntent = new Intent(Intent.ACTION_CALL, number);
                context.startActivity(callIntent);
            }
        });

        ((FreeNumberViewHolder) holder).itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showContextMenu(((FreeNumberViewHolder) holder).itemView, adapterPosition);
                // Returning true consumes the long press.
                return true;
            }
        });
    }

    /**
     * Builds a popup from menu_drop_free_num anchored to the row; the delete item removes the row
     * and then saves the shortened list, and other items are consumed with no effect.
     */
    private void showContextMenu(View view, final int position) {

        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_drop_free_num, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.delete) {
                    removeItem(position);
                    saveContacts();
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Rows after the removed one are rebound so they show the data now at their indices.
     */
    private void removeItem(int position) {
        contacts.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * Persists the whole current list, not only the change, on a background task.
     */
    private void saveContacts() {
        new SaveContactsTask(context, contacts).execute();
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * The TypeToken keeps the generic element type so Gson rebuilds ContactModel entries; with no
     * saved entry the result is an empty list.
     */
    private ArrayList<ContactModel> loadContacts() {

        SharedPreferences preferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        String json = preferences.getString("sp_fr_num_list", null);

        ArrayList<ContactModel> contacts = new ArrayList<>();
        if (json != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ContactModel>>() {
            }.getType();
            contacts = gson.fromJson(json, type);
        }
        return contacts;
    }

    /**
     * Serializes its list to JSON under the same preferences file and key that loadContacts reads.
     */
    private class SaveContactsTask extends AsyncTask<Void, Void, Void> {

        /**
         * The adapter's own list, not a copy, so it is serialized in whatever state it has when
         * the background step runs.
         */
        private ArrayList<ContactModel> contacts;
        private Context context;
        private SharedPreferences preferences;

        public SaveContactsTask(Context context, ArrayList<ContactModel> contacts) {
            this.context = context;
            this.contacts = contacts;
            preferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        }

        @Override
        protected Void doInBackground(Void[] params) {
            Gson gson = new Gson();
            String json = gson.toJson(contacts);
            preferences.edit().putString("sp_fr_num_list", json).apply();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private class FreeNumberAvatarTask extends AsyncTask<String, Void, Bitmap> {
        Context context;
        ImageView avatar;

        private FreeNumberAvatarTask(Context context, ImageView avatar) {
            this.context = context;
            this.avatar = avatar;
            // Tagging the view at creation lets onPostExecute reject results once the view has
            // been rebound.
            avatar.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String[] params) {
            Bitmap bitmap;
            // A null cursor, no first row or a null blob all give null, and onPostExecute then
            // shows the placeholder.
            Uri url = Uri.parse(params[0]);
            Cursor cur = context.getContentResolver().query(url,
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
            if (cur == null) {
                return null;
            }
            try {
                if (cur.moveToFirst()) {
                    byte[] data = cur.getBlob(0);
                    if (data == null) {
                        return null;
                    }
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    return bitmap;
                }
            } finally {
                cur.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap photo) {
            // A tag other than this task means the row was rebound, so the bitmap is dropped.
            if (avatar.getTag() != this)
                return;
            if (photo != null)
                avatar.setImageBitmap(photo);
            else
                avatar.setImageDrawable(placeholderAvatar);
        }
    }

    public class FreeNumberViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView primaryText, secondaryText;
        View actionView;

        public FreeNumberViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.item_avatar);
            primaryText = (TextView) itemView.findViewById(R.id.item_primary_text);
            secondaryText = (TextView) itemView.findViewById(R.id.item_secondary_text);
            actionView = itemView.findViewById(R.id.item_action);
        }
    }
}
