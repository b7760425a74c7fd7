package obvovio.calltimer.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calltimer.full.R;

/**
 * Offers to call a free number again after the alert ended the call; the number comes in the
 * String extra "redialNumber".
 */
public class RedialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redial);

        // Null when the extra is absent.
        final String number = getIntent().getStringExtra("redialNumber");
        ((TextView) findViewById(R.id.redial_message)).setText(getString(R.string.redial_message, number));

        Button callButton = (Button) findViewById(R.id.redial_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without CALL_PHONE the dialer opens with the number instead of calling at once.
                boolean canCall = ContextCompat.checkSelfPermission(RedialActivity.this,
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
                // ACTION_CALL needs CALL_PHONE, hence the check above; ACTION_DIAL needs no
                // permission.
                Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                        Uri.parse("tel:" + number));
                startActivity(intent);
                // Finished once the call or dialer is started, so back does not return to this
                // prompt.
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.redial_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes; nothing is dialled.
                finish();
            }
        });
    }
}
