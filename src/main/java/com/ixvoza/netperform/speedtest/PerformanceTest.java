/*
 * Base for a network performance test that checks opt-in, remote deactivation and permissions
 * before running, then does the work through a Handler bound to itself. start() posts message
 * 9999; handleMessage() turns it into execute(), which subclasses override to run their tasks.
 * Subclasses share the cancelled and finished flags, and logEvent() writes to the SDK log and to
 * the TraceRecorder that getEventLog() exposes.
 */
package com.ixvoza.netperform.speedtest;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.tm.common.NetPerformSdk;
import com.tm.common.trace.TraceEntry;
import com.tm.common.trace.TraceRecorder;
import com.tm.config.TMCoreMediator;
import com.tm.speedtest.SpeedTestController;
import com.tm.speedtest.TestConfig;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

public abstract class PerformanceTest implements Handler.Callback {
    /**
     * No Looper is passed, so the Handler binds to the Looper of the thread that constructs the
     * test, and execute() runs on that thread.
     */
    private final Handler handler = new Handler(this);
    private TraceRecorder eventLog = new TraceRecorder();

    protected Context context;
    protected TestConfig config;
    boolean cancelled = false;
    boolean finished = false;

    protected PerformanceTest(Context context, TestConfig config) {

        if (TMCoreMediator.getInstance() == null) {
            throw new NetPerformException("NetPerform is not initialized!");
        }

        this.context = context;
        this.config = config;
    }

    protected boolean start() {
        if (!checkPreconditions()) {
            return false;
        }

        // The flag is cleared so a test cancelled earlier can run again. The message is posted, so
        // start returns true before execute() has run.
        cancelled = false;

        handler.obtainMessage(9999).sendToTarget();

        return true;
    }

    protected void cancel() {
        cancelled = true;

        if (NetPerformContext.isDisabledRemotely() || finished) {
            ;
        }

    }

    /**
     * The checks stop at the first failure, so only one skip reason is sent. For example, a user
     * who has not opted in and also lacks permissions gets only DATA_COLLECTION_INACTIVE.
     */
    private boolean checkPreconditions() {
        if (!NetPerformContext.isOptedIn()) {
            notifyNotStarted(SpeedTestListener.SkipReason.DATA_COLLECTION_INACTIVE);
            return false;
        }

        if (NetPerformContext.isDisabledRemotely()) {
            notifyNotStarted(SpeedTestListener.SkipReason.DEACTIVATED_REMOTELY);
            return false;
        }

        if (!hasPermissions()) {
            notifyNotStarted(SpeedTestListener.SkipReason.MISSING_PERMISSIONS);
            return false;
        }


        return true;
    }

    protected abstract void notifyNotStarted(SpeedTestListener.SkipReason reason);

    protected boolean hasPermissions() {
        // Below Android M (API 23) the permission checker is never consulted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || TMCoreMediator.getPermissionChecker().hasRequiredPermissions();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message returns false, and exceptions from execute() are reported instead of
        // reaching the Looper.
        try {
            if (NetPerformContext.isDisabledRemotely()) {
                return false;
            }

            if (msg.what == 9999) {
                execute();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        return false;
    }


    protected void execute() {
        if (cancelled) {
            return;
        }

    }

    protected static TestConfig getDefaultConfig() {
        return SpeedTestController.getConfig();
    }

    TraceRecorder getEventLog() {
        return eventLog;
    }


    /**
     * Extras become a bracketed list: ("x", 5, "y") gives "extras = [5, y]", and no extras give
     * "extras = []". Nothing is logged or recorded while the SDK is disabled.
     */
    void logEvent(String description, Object... extras) {
        if (NetPerformSdk.isEnabled()) {
            try {
                StringBuilder builder = new StringBuilder();
                builder.append("extras = [");
                for (int i = 0; i < extras.length; i++) {
                    builder.append(extras[i]);
                    if (i < extras.length - 1) {
                        builder.append(", ");
                    }
                }
                builder.append("]");

                NetPerformSdk.SdkLog.log(NetPerformSdk.SdkLog.LogCategory.SPEEDTEST, description + ": " + builder.toString());
                eventLog.record(new TraceEntry(System.currentTimeMillis(), description, builder.toString()));
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }

        }
    }


}
