package obvovio.calltimer.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.calltimer.full.R;

/**
 * What the call and SMS features do, for the builds that leave them out; opened where those
 * features are tapped.
 */
public class LearnMoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared with AboutActivity and PrivacyActivity; only the title and the text differ.
        setContentView(R.layout.activity_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.learn_more_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow acts as the system back.
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.info_text)).setText(R.string.learn_more_text);
    }
}
