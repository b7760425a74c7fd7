/*
 * Keeps a foreground service running that asks the floating indicator to check the current app
 * every 200 ms. On O and later it posts a minimum-priority notification in onCreate so it may run
 * in the foreground. The polling loop starts on the first start command, and onDestroy calls
 * stopPolling.
 */
package obvovio.calltimer.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.calltimer.full.R;

import obvovio.calltimer.activities.SplashActivity;
import obvovio.calltimer.hangup.FloatIndicator;

public class FloatIndicatorService extends Service {

    private final String tag = "FloatIndicatorService";
    /**
     * Null until the first start command, so it also marks whether polling has begun.
     */
    private Handler handler;
    private Runnable pollRunnable;

    @Override
    public void onCreate() {
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One loop per service: a repeated start command keeps the one that runs.
        if (handler == null) {
            startPolling();
        }

        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void startPolling() {
        handler = new Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                FloatIndicator.getInstance(getApplicationContext())
                        .checkCurrentApp();
                // Reposting itself makes a loop that repeats every 200 ms on the main thread's
                // looper.
                handler.postDelayed(this, 200);
            }
        };

        // The first check runs at once rather than after 200 ms.
        handler.post(pollRunnable);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        stopPolling();

        super.onDestroy();

    }

    private void stopPolling() {
        if (handler != null) {
            //cancel all
            handler.removeMessages(0);
        }
    }


    private void showForegroundNotification() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String title = getString(R.string.notification_float_title);
        String text = getString(R.string.notification_float_text);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Notification notification = new NotificationCompat.Builder(this, "ch_id_pe")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_data_usage)
                .setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_MIN).build();

        // Id 87 differs from the usage notification's 86, so both can show at once.
        startForeground(87, notification);
    }
}
