/*
 * Shows the settings list: a RecyclerView with a vertical linear layout whose rows all come from a
 * SettingsAdapter built with the host activity as context. newInstance attaches an empty argument
 * bundle. onCreate stores the activity before onCreateView hands it to both the adapter and the
 * layout manager.
 */
package obvovio.calltimer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calltimer.full.R;

import obvovio.calltimer.adapters.SettingsAdapter;

public class SettingsFragment extends Fragment {

    private Context context;
    public static SettingsFragment newInstance() {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        SettingsAdapter adapter = new SettingsAdapter(context);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // full layout pass when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        return view;
    }
}
