/*
 * Runs the speed-test stages of one AutoTask through a SpeedTestController and reports start,
 * progress, success or abort to a TaskListener. onRunStart checks network and battery conditions,
 * takes a wake lock, registers with the controller and posts message 9999. handleMessage receives
 * that message on the given looper and calls runNextTest. runNextTest first runs stage nextType
 * and then, one call at a time, each enabled entry of pendingStages in RostType order. Controller
 * events arriving in onProgress drive the next call. Event 1 ends the run through finish, while
 * abortTask and onCancel set cancelled and tear everything down through onRunEnd.
 */
package com.tm.autotest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tm.common.Logger;
import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.trace.battery.BatteryRecord;
import com.tm.device.ServiceRegistry;
import com.tm.network.NetworkUtil;
import com.tm.speedtest.ProgressListener;
import com.tm.speedtest.SpeedTestController;
import com.tm.netprobe.WebTestClient;

/**
 * Executes and monitors scheduled speed tests.
 *
 */
public class SpeedTestHandler implements android.os.Handler.Callback, TaskRunCallbacks, ProgressListener
{
    /**
     * Constant order matters: ordinals index pendingStages and are written to task.stageIndex as the
     * index of the stage in progress.
     */
    public enum RostType
    {
        ROSTTypeDownload,
        ROSTTypeUpload,
        ROSTTypePingHttp,
        ROSTTypePing,
        ROSTTypeWebsite,
        ROSTTypeVideo
    }

    /**
     * Bound to the looper passed in, with this object as its callback, so handleMessage runs on
     * that looper's thread.
     */
    private final android.os.Handler            handler;
    private AutoTask                            task;
    /**
     * Main-thread handler, used because the WebView for the website stage has to be created on the
     * UI thread.
     */
    private final android.os.Handler            uiHandler;
    private SpeedTestConfig                     config;
    private TaskListener                        listener;
    // stage code to run for each test type, indexed by RostType ordinal; 0 once started or disabled
    private int[]                               pendingStages = new int[] { 0, 0, 0, 0, 0, 0 };
    /**
     * The two most recent INSTANT_MEASURE values, filled alternately; Integer.MIN_VALUE means no
     * value yet.
     */
    private int[]                               instantMeasureValues = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
    private int                                 instantMeasureIndex = 0;
    /**
     * Gate for event 400: runWebTest sets it to 0, and only the first event 400 after that moves
     * on to the next test.
     */
    private int                                 instantMeasureState;
    /**
     * Battery level below which the device must be plugged in; -1 when the task has no speed-test
     * config.
     */
    private int                                 batteryThreshold;
    /**
     * Stage code run on the first pass of runNextTest; reset to -1 after use so later passes walk
     * pendingStages.
     */
    private int                                 nextType;
    private SpeedTestController                 speedTestEngine;
    private Context                             context;
    private PowerManager.WakeLock               wakeLock;
    /**
     * Set by onCancel and cleared by onRunStart; it stops runNextTest and keeps finish from
     * reporting success.
     */
    private boolean                             cancelled;

    /**
     * Each enabled test type writes its stage code into its RostType slot. For example, download
     * plus ping gives {2,0,0,4,0,0}, and those codes later go to runStage.
     */
    SpeedTestHandler(final TaskListener listener, final AutoTask tsk, final Looper looper)
    {
        task = tsk;
        context = TMCoreMediator.getContext();
        this.listener = listener;
        handler = new android.os.Handler(looper, this);
        uiHandler = Schedulers.mainThread().getHandler();
        config = task != null ? task.speedTest : null;
        batteryThreshold = config != null ? config.getBatteryLimit() : -1;

        speedTestEngine = SpeedTestController.createDefault(context, config);
        speedTestEngine.setListener(this);

        final int dl = RostType.ROSTTypeDownload.ordinal();

        if (config.isDownloadEnabled())
        {
            pendingStages[dl] = 2;
        }
        if (config.isUploadEnabled())
        {
            final int ul = RostType.ROSTTypeUpload.ordinal();
            pendingStages[ul] = 3;
        }
        if (config.isPingHttpEnabled())
        {
            final int ph = RostType.ROSTTypePingHttp.ordinal();
            pendingStages[ph] = 6;
        }
        if (config.isPingEnabled())
        {
            final int p = RostType.ROSTTypePing.ordinal();
            pendingStages[p] = 4;
        }
        if (config.isWebDownloadEnabled())
        {
            final int wt = RostType.ROSTTypeWebsite.ordinal();
            pendingStages[wt] = 5;
        }
        if (config.isQualityTestEnabled())
        {
            final int vid = RostType.ROSTTypeVideo.ordinal();
            pendingStages[vid] = 8;
        }

        // The first runNextTest pass runs stage 0 before the enabled stages are walked.
        nextType = 0;
    }

    private AutoTestTypes.ConditionResult checkRunConditions()
    {
        final BatteryRecord bs = TMCoreMediator.getInstance().getBatteryState();
        final int plugged = bs.getPlugged();
        final int level = bs.getLevel();

        // No network fails as RADIO_OFF whatever the battery state. With threshold 20 and level
        // 15, being unplugged gives FAILED_REASON_BATTERY_LEVEL, and AC, USB or wireless power
        // gives PASSED.
        if (NetworkUtil.isNetworkConnected())
        {
            /*
             * below the configured battery limit the device must be plugged in
             */
            if (level < batteryThreshold)
            {
                if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                        plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                {
                    return AutoTestTypes.ConditionResult.PASSED;
                }
                else
                {
                    return AutoTestTypes.ConditionResult.FAILED_REASON_BATTERY_LEVEL;
                }
            }
            return AutoTestTypes.ConditionResult.PASSED;
        }
        else
        {
            return AutoTestTypes.ConditionResult.FAILED_REASON_RADIO_OFF;
        }
    }

    @Override
    public void onRunStart()
    {
        Logger.logInfo("RO.AutoTest.SpeedTest", "start speedtest");
        final AutoTestTypes.ConditionResult res = checkRunConditions();
        // On a failed check no wake lock is taken and no message is posted. When task is null,
        // nothing is reported either.
        if (res != AutoTestTypes.ConditionResult.PASSED)
        {
            /*
             * not meeting all run conditions
             */
            if (task != null)
            {
                abortTask(res);
            }
            return;
        }

        cancelled = false;

        acquireWakeLock();

        speedTestEngine.registerListener();
        // message handler as starter
        handler.sendEmptyMessage(9999);
        if (listener != null)
        {
            listener.onTaskStarted(task);
        }

        Logger.logInfo("RO.AutoTest.SpeedTest", "speedtest started");
    }

    private void finish()
    {
        releaseWakeLock();
        // A cancelled run gets no SUCCESS and no onTaskFinished, but its resources are still
        // released.
        if (!cancelled)
        {
            task.status = AutoTestTypes.TaskStatus.SUCCESS;
            if (listener != null)
            {
                listener.onTaskFinished(task);
            }
        }
        onRunEnd();
    }

    /**
     * Marks the task as failed on its run conditions, tells the listener and tears the test down.
     */
    private void abortTask(AutoTestTypes.ConditionResult reason)
    {
        task.status = AutoTestTypes.TaskStatus.RUN_CONDITION_FAILED;
        task.conditionResult = reason;
        if (listener != null)
        {
            listener.onTaskAborted(task);
        }
        // onCancel sets cancelled, so a later event 1 cannot mark this aborted task as SUCCESS.
        onCancel();
    }

    @Override
    public void onCancel()
    {
        cancelled = true;
        releaseWakeLock();
        try
        {
            if (speedTestEngine != null)
            {
                // If cancel or stopTest throws, the exception is reported and the onRunEnd call in
                // this block does not run.
                speedTestEngine.cancel();
                speedTestEngine.stopTest();
            }
            onRunEnd();
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    public void onRunEnd()
    {
        // The null check lets this run twice, for example after finish and then onCancel; the
        // second call only clears handler messages.
        if (speedTestEngine != null)
        {
            speedTestEngine.clearListener();
            speedTestEngine.unregisterListener();
            speedTestEngine.cancelPendingMessages();
            speedTestEngine = null;
        }
        // A null token removes every pending message and callback, including a 9999 start message
        // not yet handled.
        handler.removeCallbacksAndMessages(null);
    }

    private void runNextTest()
    {
        if (cancelled)
        {
            return;
        }
        if (nextType >= 0)
        {
            speedTestEngine.runStage(nextType);
            nextType = -1;
        }
        else
        {
            // Each walking pass starts with empty instant measurements, so values never carry over
            // from the previous stage.
            instantMeasureValues[0] = Integer.MIN_VALUE;
            instantMeasureValues[1] = Integer.MIN_VALUE;
            instantMeasureIndex = 0;
            for (int i = 0; i < pendingStages.length; i++)
            {
                if (pendingStages[i] > 0)
                {
                    final int type = pendingStages[i];
                    // The slot is cleared before the stage runs, so each enabled stage runs at
                    // most once per handler. With {2,0,0,4,0,0}, successive passes run 2 with
                    // stageIndex 0, then 4 with stageIndex 3, then reach stopTest.
                    pendingStages[i] = 0;
                    if (NetworkUtil.isNetworkConnected())
                    {
                        // work on this one
                        task.stageIndex = i;
                        if (listener != null)
                        {
                            listener.onTaskProgress(task);
                        }

                        // the website stage runs inside a WebView
                        if (type == 5)
                        {
                            runWebTest();
                        }
                        else
                        {
                            speedTestEngine.runStage(type);
                        }
                    }
                    else
                    {
                        // A network loss between stages aborts the whole task as RADIO_OFF instead
                        // of skipping only this stage.
                        abortTask(AutoTestTypes.ConditionResult.FAILED_REASON_RADIO_OFF);
                    }
                    return;
                }
            }
            // there are no more tests to be executed. clean up.
            speedTestEngine.stopTest();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void runWebTest()
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final RelativeLayout layout = new RelativeLayout(context);

                    final WebView wv = new WebView(context);

                    layout.addView(wv);

                    final WebTestClient client = speedTestEngine.createSessionMonitor();

                    wv.setOnTouchListener(null);

                    wv.setWebViewClient(client);

                    wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

                    wv.clearCache(true);

                    // The stage is started before the page loads, and JavaScript is turned on only
                    // when the controller then has a result and the config allows it.
                    speedTestEngine.runStage(5);

                    if (speedTestEngine.getResult() != null && config.isJavaScriptEnabled())
                    {
                        wv.getSettings().setJavaScriptEnabled(true);
                    }

                    // Re-arms the event 400 gate so that the first such event after this load
                    // continues the sequence.
                    instantMeasureState = 0;

                    wv.loadUrl(speedTestEngine.getTestUrl());
                }
                catch (Throwable t)
                {
                    TMCoreMediator.reportException(t);
                }

            }
        });
    }

    private static RostType typeForCode(final int eventCode)
    {
        // Bounds are exclusive except for the upper website bound. For example, 150 gives
        // Download, 312 gives null and 403 gives Website.
        if ((100 < eventCode) && (eventCode < 200))
        {
            return RostType.ROSTTypeDownload;
        }

        if ((200 < eventCode) && (eventCode < 300))
        {
            return RostType.ROSTTypeUpload;
        }

        if ((300 < eventCode) && (eventCode < 312))
        {
            return RostType.ROSTTypePing;
        }

        if ((312 < eventCode) && (eventCode < 400))
        {
            return RostType.ROSTTypePingHttp;
        }

        if ((400 < eventCode) && (eventCode <= 403))
        {
            return RostType.ROSTTypeWebsite;
        }

        return null;
    }

    private void onEvent102()
    {
        runNextTest();
    }

    private void onEvent202()
    {
        runNextTest();
    }

    private void onEvent312()
    {
        runNextTest();
    }

    private void onEvent300()
    {
        runNextTest();
    }

    /**
     * Continues with the next test only on the first event after the web test was started.
     */
    private void onEvent400()
    {
        if (instantMeasureState == 0)
        {
            ++instantMeasureState;
            runNextTest();
        }
    }

    private void onEvent709()
    {
        runNextTest();
    }

    @Override
    public void onProgress(int eventCode, int errorCode, Bundle data)
    {
        switch (eventCode)
        {
            case 24:
                // A missing key stores 0. The index cycles 0, 1, 0, so the two slots always hold
                // the last two values.
                instantMeasureValues[instantMeasureIndex] = data.getInt("INSTANT_MEASURE", 0);
                instantMeasureIndex = (instantMeasureIndex + 1) % 2;
                break;

            case 102:
                onEvent102();
                break;

            case 202:
                onEvent202();
                break;

            case 300:
                onEvent300();
                break;

            case 312:
                onEvent312();
                break;

            case 400:
                onEvent400();
                break;

            case 709:
                onEvent709();
                break;

            case 1000:
                runNextTest();
                break;

            default:
                break;
        }

        // Events 501 to 507 return here; 500 and 508 fall through to the checks below.
        if ((500 < eventCode) && (eventCode <= 507))
        {
            return;
        }

        // Event 1 ends the run: the controller listener is unregistered, and finish reports
        // success unless cancelled.
        if (eventCode == 1)
        {
            speedTestEngine.unregisterListener();
            finish();
            return;
        }

        typeForCode(eventCode);
    }

    @Override
    public boolean handleMessage(final Message msg)
    {
        try
        {
            switch (msg.what)
            {
                case 9999:
                    runNextTest();
                    break;
            }
        }
        catch (final Exception e)
        {
            TMCoreMediator.reportException(e);
        }
        // Returning false lets Handler also call its own handleMessage after this callback.
        return false;
    }

    @SuppressLint("Wakelock")
    private void acquireWakeLock()
    {
        try
        {
            // Any earlier lock is released first, so repeated starts do not leave locks held.
            if (wakeLock != null)
            {
                wakeLock.release();
            }
            // The flags keep the screen fully on, wake the device when acquired, and keep the
            // screen on a short while after release.
            wakeLock = ServiceRegistry.getPowerApi().newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AutoSpeedTest Wakelock");
            if (wakeLock != null)
            {
                wakeLock.acquire();
            }
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }
    }

    private void releaseWakeLock()
    {
        try
        {
            if (wakeLock != null)
            {
                wakeLock.release();
            }
            // Nulling the field makes a second release call a no-op.
            wakeLock = null;
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }
    }
}
