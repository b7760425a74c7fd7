package obvovio.calltimer.hangup;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calltimer.full.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import obvovio.calltimer.PermissionChecks;

/**
 * The floating data usage indicator. FloatIndicatorService calls checkCurrentApp every 200 ms; the
 * indicator is drawn over other apps while one of the apps picked in FloatMainActivity
 * ("sp_fialist") is in the foreground, and removed when any other app comes to the front.
 */
public class FloatIndicator {

    private static FloatIndicator instance;

    private Context appContext;
    private WindowManager windowManager;
    private UsageStatsManager usageStatsManager;
    private View indicatorView;
    // The app that last moved to the foreground, and when the usage events were last read.
    private String foregroundPackage;
    /**
     * 0 until the first read, which then looks an hour back.
     */
    private long lastCheckTime;

    public static synchronized FloatIndicator getInstance(Context context) {
        if (instance == null) {
            instance = new FloatIndicator(context.getApplicationContext());
        }
        return instance;
    }

    private FloatIndicator(Context appContext) {
        this.appContext = appContext;
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    public void checkCurrentApp() {
        // Read first, so the decision below uses the newest events.
        readForegroundPackage();

        // With no saved list the set is empty and the indicator is always hidden.
        Set<String> listedPackages = appContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE)
                .getStringSet("sp_fialist", new HashSet<String>());
        // foregroundPackage keeps the last event seen, so a check with no new events keeps the
        // previous decision. The permission is checked each time, so losing it removes the
        // indicator.
        if (foregroundPackage != null && listedPackages.contains(foregroundPackage)
                && PermissionChecks.canDrawOverlays(appContext)) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Reads the usage events since the last check (an hour back the first time) and keeps the app
     * of the latest move to the foreground. Two seconds are read again each time, since an event
     * can be recorded a little after it happened. Without usage access there are no events.
     */
    private void readForegroundPackage() {
        long now = System.currentTimeMillis();
        // Example: last check at 10 000 ms, now 10 200 ms: events from 8 000 to 10 200 are read.
        // An event read twice only sets the same package again, and a later event still wins.
        long begin = lastCheckTime == 0 ? now - DateUtils.HOUR_IN_MILLIS : lastCheckTime - 2000;
        // Stored before the query, so the next window is measured from this now.
        lastCheckTime = now;

        UsageEvents events = usageStatsManager.queryEvents(begin, now);
        // One event object is filled again for each read.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Other event types are skipped; events come in time order, so the last move to the
            // foreground wins.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foregroundPackage = event.getPackageName();
            }
        }
    }

    /**
     * Adds the indicator with the data used in the plan's cycle, read once each time it appears.
     */
    private void show() {
        // While shown, the usage text stays as it was read; it is read again only after the
        // indicator is hidden and shown again.
        if (indicatorView != null) {
            return;
        }
        // A new tracker each time, since a tracker reads the device's bytes only once.
        UsageTracker usageTracker = new UsageTracker(appContext);
        String usage = String.format(Locale.US, "%s %s", usageTracker.formatUsage(), usageTracker.getDataUnit());

        indicatorView = LayoutInflater.from(appContext).inflate(R.layout.float_indicator, null);
        ((TextView) indicatorView.findViewById(R.id.float_indicator_text))
                .setText(appContext.getString(R.string.UsageUsed, usage));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                HangUpDialogController.getWindowType(),
                // Touches and keys go on to the app below.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // Top right in left-to-right layouts, top left in right-to-left ones.
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(indicatorView, params);
    }

    private void hide() {
        if (indicatorView != null) {
            windowManager.removeView(indicatorView);
            indicatorView = null;
        }
    }
}
