package obvovio.calltimer.hangup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calltimer.full.R;

import obvovio.calltimer.AreaCodeValidator;
import obvovio.calltimer.PermissionChecks;

/**
 * Caller ID: the carrier and place of a number, from the numbering database, drawn over the call
 * screen. The overlay removes itself: after a few seconds, or after a ring's length when it sticks,
 * and at once when it is tapped.
 */
public class CallerIdOverlay {

    private static final long SHOW_MILLIS = 5000;
    private static final long STICK_MILLIS = 30000;

    /**
     * One instance for the process, so the overlay shown by any call is the one that hide() and
     * the timeout remove.
     */
    private static CallerIdOverlay instance;

    private Context appContext;
    private WindowManager windowManager;
    /**
     * The timeout runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private View overlayView;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public static synchronized CallerIdOverlay getInstance(Context context) {
        if (instance == null) {
            // The application context, since the instance outlives any activity or service that
            // asks for it.
            instance = new CallerIdOverlay(context.getApplicationContext());
        }
        return instance;
    }

    private CallerIdOverlay(Context appContext) {
        this.appContext = appContext;
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Replaces any overlay still shown. Nothing is shown for a number the data does not know, or
     * when the app may not draw over other apps.
     */
    public void showCallerId(String number, boolean stick) {
        if (!PermissionChecks.canDrawOverlays(appContext)) {
            return;
        }
        String[] info = AreaCodeValidator.lookupCompanyInfo(appContext, number);
        // info[0] is the carrier and info[1] the place; one known part is enough, and the other is
        // set as null text.
        if (info[0] == null && info[1] == null) {
            return;
        }
        // Removes the earlier overlay and cancels its timeout, so that timeout cannot remove this
        // new view early.
        hide();

        overlayView = LayoutInflater.from(appContext).inflate(R.layout.caller_id_overlay, null);
        ((TextView) overlayView.findViewById(R.id.caller_id_overlay_number)).setText(number);
        ((TextView) overlayView.findViewById(R.id.caller_id_overlay_company)).setText(info[0]);
        ((TextView) overlayView.findViewById(R.id.caller_id_overlay_place)).setText(info[1]);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                HangUpDialogController.getWindowType(),
                // Keys stay with the call screen; only the overlay's own area takes touches.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(overlayView, params);
        // The one shared runnable is posted again for this view: 30 s when it sticks, 5 s
        // otherwise.
        handler.postDelayed(hideRunnable, stick ? STICK_MILLIS : SHOW_MILLIS);
    }

    private void hide() {
        // Calling this with nothing shown only clears the timeout.
        handler.removeCallbacks(hideRunnable);
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }
}
