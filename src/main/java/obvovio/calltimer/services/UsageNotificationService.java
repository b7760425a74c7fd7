/*
 * Keeps an ongoing foreground notification that shows data usage as a progress bar, a usage text
 * and the days remaining. onCreate first shows it at 0 percent with empty text. Each start command
 * reruns the background task that fills the fields from UsageTracker, as long as the preference
 * and permissions allow, and the task then rebuilds the notification. Each start also schedules an
 * exact alarm to restart the service a minute later, so the refresh repeats.
 */
package obvovio.calltimer.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.calltimer.full.R;

import java.util.Locale;

import obvovio.calltimer.DataUnit;
import obvovio.calltimer.PermissionChecks;
import obvovio.calltimer.activities.SplashActivity;
import obvovio.calltimer.hangup.UsageTracker;

public class UsageNotificationService extends Service {

    /**
     * Percent of the allowance shown on a bar whose maximum is 100.
     */
    private int usagePercent;
    private String daysText;
    private String usageText;
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        usageText = "";
        usagePercent = 0;
        daysText = "";
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read again on every start, so a change to the switch takes effect at the next refresh.
        prefs = getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        boolean prefActive = prefs.getBoolean("sp_us_not", true);
        boolean phonePermissionOn = PermissionChecks.hasRequiredPermissions(this);
        if (prefActive && phonePermissionOn){
            new UsageTask().execute();
        }

        // Scheduled even when the task is skipped, so the minute-by-minute restarts go on.
        scheduleNextUpdate();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showNotification() {
        Log.d("UsageNotificationServic", "showNotification: ");
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_calltimer_notification);

        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.notification_data_usage);
        smallView.setImageViewResource(R.id.notification_data_usage_icon, R.mipmap.ic_launcher);
        smallView.setProgressBar(R.id.notification_data_usage_bar, 100, usagePercent, false);
        smallView.setTextViewText(R.id.notification_data_usage_text, usageText);
        smallView.setTextViewText(R.id.notification_days_text, daysText);

        Notification notification = new NotificationCompat.Builder(this, "ch_id_pe")


                .setSmallIcon(R.drawable.ic_calltimer_notification)
                .setLargeIcon(iconBitmap)
                .setContentIntent(pendingIntent).setOngoing(true).setVisibility(1)
                .setPriority(-2).setContent(smallView).build();

        // Using the same id each time updates the notification in place.
        startForeground(86, notification);
    }

    /**
     * The pending refresh: request code 86 with FLAG_UPDATE_CURRENT keeps one, which each start
     * replaces and the Tools page's switch cancels.
     */
    public static PendingIntent refreshIntent(Context context) {
        Intent intent = new Intent(context, UsageNotificationService.class);
        return PendingIntent.getService(context, 86, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void scheduleNextUpdate() {
        PendingIntent pendingIntent = refreshIntent(this);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Schedule the intent to update the progress notification
        long updateFrequency = 60 * 1000; // Update every 1 minute
        // Example: at 1,000,000 ms since boot the next refresh is due at 1,060,000 ms.
        long timeToRefresh = SystemClock.elapsedRealtime() + updateFrequency;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KITKAT on, set is inexact, so setExact keeps the one-minute spacing.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToRefresh, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToRefresh, pendingIntent);
        }
    }


    private class UsageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Void aVoid = null;
            Void returnValue = aVoid;
            // Without the permission only the error text is written, and percent and days keep
            // their earlier values.
            if (PermissionChecks.hasPhonePermission(UsageNotificationService.this)) {
                UsageTracker usageTracker = new UsageTracker(getApplicationContext());
                String usage = usageTracker.formatUsage();
                // The cast drops the fraction, so 42.9 becomes 42.
                usagePercent = (int) usageTracker.getUsagePercent();
                DataUnit usageUnit = usageTracker.getDataUnit();
                usageTracker.getDaysRemaining();
                usageText = getString(R.string.UsageUsed,
                        String.format(Locale.US, "%s %s", usage, usageUnit));
                daysText = usageTracker.getDaysRemainingText();

            } else {
                usageText = getString(R.string.error_phone_permission_not_granted);
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the background work, so the rebuilt notification shows
            // the new fields.
            showNotification();
        }
    }
}
