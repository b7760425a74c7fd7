package obvovio.calltimer.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.calltimer.full.R;

import obvovio.calltimer.e.DoneListener;
import obvovio.calltimer.fragments.PlanConfigFragment;

/**
 * The plan form reached from Settings: saving it returns RESULT_OK to the main screen, which asked
 * for the result with request code 86.
 */
public class ConfigPlanActivity extends AppCompatActivity implements DoneListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must have a toolbar and a fragment_container for the lookups below.
        setContentView(R.layout.activity_fragment_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_data);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After a rotation the fragment manager restores the form by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, PlanConfigFragment.newInstance(false))
                    .commit();
        }
    }

    @Override
    public void onDone() {
        // Only a save returns RESULT_OK. Leaving with back gives RESULT_CANCELED, so MainActivity
        // keeps its pages as they are.
        setResult(RESULT_OK);
        finish();
    }
}
