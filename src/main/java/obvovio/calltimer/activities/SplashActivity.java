package obvovio.calltimer.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calltimer.full.R;

/**
 * Launcher: creates the notification channel both foreground services post to, then opens the
 * setup wizard until a plan has been saved, and the main screen after that.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Channels exist only from API 26. Creating one with an existing id on each launch leaves
        // the channel in place. The id must match the one the services post with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ch_id_pe",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // PlanConfigFragment sets this flag once the first plan is saved.
        boolean configComplete = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE)
                .getBoolean("sp_cfg_cpt", false);
        // Either way the splash is finished below, so back from the next screen does not return
        // here.
        Intent intent = new Intent(this, configComplete ? MainActivity.class : InitConfigActivity.class);
        startActivity(intent);
        finish();
    }
}
