/*
 * Collects phone contacts picked in the system contacts app into a ContactAdapter list and shows
 * an empty-state label while the list has no items. The list is passed to FreeNumAlertsActivity
 * under the "ins_f_num" extra, and it survives recreation through the saved-instance bundle under
 * the same key.
 */
package obvovio.calltimer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calltimer.full.R;

import java.util.ArrayList;

import obvovio.calltimer.adapters.ContactAdapter;
import obvovio.calltimer.models.ContactModel;

public class FreeNumbersActivity extends AppCompatActivity {
    private RecyclerView.AdapterDataObserver dataObserver;
    private TextView emptyView;
    private ContactAdapter adapter;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_numbers);
        prefs = getSharedPreferences("sp_sh_pr_87", Context.MODE_PRIVATE);
        // After recreation the adapter is rebuilt from the list saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            ArrayList<ContactModel> parcelableArrayList = savedInstanceState.getParcelableArrayList("ins_f_num");
            adapter = new ContactAdapter(getApplicationContext(), parcelableArrayList);
        } else {
            adapter = new ContactAdapter(getApplicationContext());
        }
        final RecyclerView recyclerView;
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyView = (TextView) findViewById(R.id.free_numbers_no_contacts);
        // Watches only insertions and removals; each one rechecks the item count and toggles the
        // empty label.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyView();

            }
        };
        adapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setAdapter(adapter);
        // The observer reacts only to later changes, so the label is set here once for the
        // starting list, including a restored one.
        updateEmptyView();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentPick = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                // Request code 1 is matched in onActivityResult. The picker is limited to
                // phone-number rows, so the result URI points at a single number.
                startActivityForResult(intentPick, 1);
            }
        });
        Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<ContactModel> selected_contacts = adapter.getContacts();
                // At least one contact is needed before moving on; an empty list only shows a
                // toast.
                if (!selected_contacts.isEmpty()) {
                    Intent intent = new Intent(FreeNumbersActivity.this, FreeNumAlertsActivity.class);
                    intent.putParcelableArrayListExtra("ins_f_num", selected_contacts);
                    startActivity(intent);
                } else {
                    Toast.makeText(FreeNumbersActivity.this, R.string.free_num_select_one_number, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void updateEmptyView() {
        if (isListEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the label's space in the layout, unlike GONE.
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isListEmpty() {
        return adapter.getItemCount() == 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putParcelableArrayList("ins_f_num", adapter.getContacts());
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The returned URI names the chosen phone row. The cursor's first row supplies
                    // its number, display name and thumbnail URI, which become a new list entry.
                    Uri contactData = data.getData();

                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    c.moveToFirst();
                    final int col_number = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int col_name = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    int col_photo = c.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
                    String number = normalizePhone(c.getString(col_number));
                    String name = c.getString(col_name);
                    String photo = c.getString(col_photo);
                    ContactModel contactModel = new ContactModel(photo, name, number);
                    adapter.addContact(contactModel);
                }
                break;
        }

    }

    /**
     * Returns "" for null or empty input and otherwise keeps only digits, '*', '#' and '+', e.g.
     * "+1 (234) 567-89#" becomes "+123456789#".
     */
    private String normalizePhone(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        return number.replaceAll("[^0-9\\*#\\+]", "");
    }

}
