package obvovio.calltimer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calltimer.full.R;

import java.util.Locale;

/**
 * Debug screen, opened by dialling #2871: sets the country that NumberingFactory uses instead of
 * the SIM's ("debug_cou_iso"). Saving an empty country removes the override.
 */
public class DebugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // There is no back arrow: the screen ends through save or the system back, and only save
        // writes.
        toolbar.setTitle(R.string.debug_title);

        // Same file and key that AreaCodeValidator.enableDebugMode seeds with the current country.
        final SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        final EditText countryInput = (EditText) findViewById(R.id.debug_country_iso);
        // Empty when there is no override.
        countryInput.setText(prefs.getString("debug_cou_iso", ""));

        Button saveButton = (Button) findViewById(R.id.debug_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NumberingFactory compares lowercase codes such as "mx".
                String countryIso = countryInput.getText().toString().trim().toLowerCase(Locale.US);
                if (countryIso.isEmpty()) {
                    // After removal, the next AreaCodeValidator.enableDebugMode call seeds the key
                    // again from the current country.
                    prefs.edit().remove("debug_cou_iso").apply();
                } else {
                    prefs.edit().putString("debug_cou_iso", countryIso).apply();
                }
                finish();
            }
        });
    }
}
