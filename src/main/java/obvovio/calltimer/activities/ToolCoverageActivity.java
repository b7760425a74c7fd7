package obvovio.calltimer.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.calltimer.full.R;

import obvovio.calltimer.Numbering.NumberingFactory;
import obvovio.calltimer.fragments.MapCoverageFragment;

/**
 * Hosts the coverage map. The fragment runs its permission, location and network checks when its
 * view is made, so a retry replaces it with a new one.
 */
public class ToolCoverageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.tool_coverage_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After a recreation the fragment manager restores the map fragment; making one here too
        // would run the checks twice.
        if (savedInstanceState == null) {
            refreshCoverageFragment();
        }
    }

    /**
     * Public so the fragment can ask for a retry. replace, not add, keeps a single map fragment in
     * the container.
     */
    public void refreshCoverageFragment() {
        // The country picks the network code the map shows.
        String countryIso = NumberingFactory.getCountryIso(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, MapCoverageFragment.newInstance(countryIso))
                .commit();
    }
}
