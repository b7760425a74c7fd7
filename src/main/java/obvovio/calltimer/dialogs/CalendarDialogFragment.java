/*
 * Shows a calendar dialog that lays out a CalendarAdapter in a seven-column grid, starting from
 * the integer date passed to newInstance through the fragment arguments. The host must set a
 * target fragment that implements ValueListener before onCreate runs, because onCreate casts the
 * target to that interface. The adapter receives this fragment, which implements ProgressListener,
 * and onProgress rewrites the title with the day number it is given. OK passes the adapter's
 * selected day to the target and closes the dialog; CANCEL only closes it.
 */
package obvovio.calltimer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calltimer.full.R;

import obvovio.calltimer.adapters.CalendarAdapter;
import obvovio.calltimer.e.ProgressListener;
import obvovio.calltimer.e.ValueListener;

public class CalendarDialogFragment extends DialogFragment implements ProgressListener {

    private TextView calendarTitle;
    private RecyclerView calendarRecycler;
    /**
     * Target fragment cast in onCreate; only the OK button uses it.
     */
    private ValueListener dateListener;

    public static CalendarDialogFragment newInstance(int currentDate) {
        Bundle args = new Bundle();
        args.putInt("currentDate", currentDate);
        CalendarDialogFragment calendarDialogFragment = new CalendarDialogFragment();
        calendarDialogFragment.setArguments(args);
        return calendarDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A target that does not implement ValueListener fails here with ClassCastException,
        // before any dialog is built.
        dateListener = (ValueListener) getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.calendar_view, null);
        final int date;
        Bundle args = getArguments();
        // Without arguments, for example when built by the plain constructor instead of
        // newInstance, both the title and the adapter start at 1.
        if (args != null) {
            date = args.getInt("currentDate");
        } else {
            date = 1;
        }
        calendarTitle = (TextView) rootView.findViewById(R.id.calendar_title);
        calendarTitle.setText(String.valueOf(date));
        calendarRecycler = (RecyclerView) rootView.findViewById(R.id.calendar_recycler);
        final CalendarAdapter adapter = new CalendarAdapter(this, date);
        // Each row holds seven adapter items, so 31 items fill four full rows and three cells of a
        // fifth.
        calendarRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 7));
        calendarRecycler.setAdapter(adapter);
        // Lets the RecyclerView skip re-measuring itself when the adapter's contents change.
        calendarRecycler.setHasFixedSize(true);
        return new AlertDialog.Builder(getActivity())
                .setView(rootView)
                .setCancelable(false)
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selected day is read only at the moment OK is pressed, so it
                        // reflects the last pick made in the grid.
                        dateListener.onValue(adapter.getSelectedDay());
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onProgress(int day) {
        // Only the title changes here; the value handed to the target still comes from
        // getSelectedDay when OK is pressed.
        calendarTitle.setText(String.valueOf(day));
    }
}
