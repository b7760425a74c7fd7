/*
 * Shows a removable list of contacts, each row with an avatar, a name and a number, and loads each
 * avatar's photo off the main thread. Contacts come in through the constructor or addContact,
 * which skips numbers already listed. Tapping a row's action view removes that row. Each bind
 * starts a ContactAvatarTask and marks the avatar view with it through the view tag. When a
 * recycled row is rebound, a late result from an older task is then dropped instead of overwriting
 * the newer contact's image.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calltimer.full.R;

import java.util.ArrayList;

import obvovio.calltimer.models.ContactModel;

public class ContactAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<ContactModel> contacts;
    private Drawable placeholderAvatar;

    /**
     * Starts with an empty list of its own; contacts arrive later through addContact.
     */
    public ContactAdapter(Context context) {
        this.context = context;
        this.contacts = new ArrayList<>();
        placeholderAvatar = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_person_black_24dp);
    }


    /**
     * Keeps the given list itself, not a copy, so additions and row removals made here show up in
     * the caller's list.
     */
    public ContactAdapter(Context context, ArrayList<ContactModel> contacts) {
        this.context = context;
        this.contacts = contacts;
        placeholderAvatar = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_person_black_24dp);
    }

    /**
     * Appends model unless a contact with the same number text is already present; adding a second
     * entry for a listed number changes nothing and sends no notification.
     */
    public void addContact(ContactModel model) {
        for (ContactModel contactModel : contacts)
            if (contactModel.getNumber().contentEquals(model.getNumber()))
                return;

        int position = contacts.size();
        contacts.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Notifies only the removed position, so the view animates the single removal.
     */
    private void removeItem(int position) {
        contacts.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the live backing list, so the caller sees the current contents, including rows
     * removed by taps.
     */
    public ArrayList<ContactModel> getContacts() {
        return contacts;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mainView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_avatar_two_line_item, parent, false);

        return new ContactViewHolder(mainView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ContactModel model = contacts.get(position);
        String uri = model.getPhotoUri();
        // With a photo URI the placeholder shows until the task finishes, and the tag must be set
        // before execute so onPostExecute can tell whether the view still belongs to this task;
        // without a URI the tag is cleared so a task still running for this recycled view discards
        // its result.
        if (uri != null) {
            ContactAvatarTask task = new ContactAvatarTask(context, ((ContactViewHolder) holder).avatar);
            ((ContactViewHolder) holder).avatar.setTag(task);
            ((ContactViewHolder) holder).avatar.setImageDrawable(placeholderAvatar);
            task.execute(uri);
        } else {
            ((ContactViewHolder) holder).avatar.setTag(null);
            ((ContactViewHolder) holder).avatar.setImageDrawable(placeholderAvatar);
        }

        ((ContactViewHolder) holder).primaryText.setText(model.getName());
        ((ContactViewHolder) holder).secondaryText.setText(model.getNumber());

        ((ContactViewHolder) holder).actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time rather than at bind, since earlier removals shift rows;
                // NO_POSITION means the row is already gone or awaiting layout, and the click is
                // ignored.
                int adapterPosition = ((ContactViewHolder) holder).getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION)
                    removeItem(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public TextView primaryText, secondaryText;
        public View actionView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.row_avatar);
            primaryText = (TextView) itemView.findViewById(R.id.row_primary_text);
            secondaryText = (TextView) itemView.findViewById(R.id.row_secondaty_text);
            actionView = itemView.findViewById(R.id.row_item);
        }
    }

    private class ContactAvatarTask extends AsyncTask<String, Void, Bitmap> {
        Context context;
        ImageView avatar;

        private ContactAvatarTask(Context context, ImageView avatar) {
            this.context = context;
            this.avatar = avatar;
        }

        @Override
        protected Bitmap doInBackground(String[] params) {
            Bitmap bitmap;
            // Queries only the Photo.PHOTO column at the URI; a null cursor, no first row or a
            // null blob all yield null, which onPostExecute turns into the placeholder.
            Uri url = Uri.parse(params[0]);
            Cursor cur = context.getContentResolver().query(url, new String[]
                            {ContactsContract.CommonDataKinds.Photo.PHOTO},
                    null, null, null);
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
                // Runs on every path out of the try, including the early return for a null blob.
                cur.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap photo) {
            // A different tag means the view was rebound to another contact after this task
            // started, so the result is dropped.
            if (avatar.getTag() != this)
                return;
            if (photo != null)
                avatar.setImageBitmap(photo);
            else
                avatar.setImageDrawable(placeholderAvatar);
        }
    }
}
