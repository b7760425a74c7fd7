package obvovio.calltimer.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import obvovio.calltimer.fragments.CallerIdFragment;

/**
 * Hosts the caller ID settings; the fragment brings its own toolbar.
 */
public class CallerIdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a recreation the fragment manager restores the fragment,
        // and adding it again would stack two.
        if (savedInstanceState == null) {
            // android.R.id.content is used, so this activity needs no layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, CallerIdFragment.newInstance())
                    .commit();
        }
    }
}
