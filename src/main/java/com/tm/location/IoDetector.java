/*
 * Samples proximity, light, cell signal strength, network type and radio service state for ten
 * seconds per request, then sends each requester a text summary of those readings.
 * triggerDetection posts a start message to a handler on the computation thread. The first running
 * detection clears the shared sample buffer and registers the sensors and the cell listener, and
 * each start schedules its own completion ten seconds later. Sensor and signal callbacks append
 * Sample snapshots to the buffer under a lock. On completion, the samples recorded since that
 * request started are reduced to time-weighted sums, wrapped by buildReport and sent to the
 * Handler registered under the request's id.
 */
package com.tm.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.DateUtil;
import com.tm.common.Logger;
import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.NetworkInfoProvider;
import com.tm.t.platform.SensorProvider;
import com.tm.t.platform.TelephonyProvider;
import com.tm.monitor.CellInfoListener;
import com.tm.monitor.ListenerRegistry;
import com.tm.network.SystemInfo;
import com.tm.signal.CellSignal;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Detects inside/outside
 */

public class IoDetector implements SensorEventListener, Handler.Callback, CellInfoListener {
    private final static String separator = ",";

    /**
     * Each constant carries a fixed integer code.
     */
    private enum SensorKind {
        UNKNOWN(-1),
        PROX(0),
        LIGHT(1),
        GYRO(2),
        ACC(3),
        ROT(4),
        MAGN(5),
        SIG(6),
        WIFI(7),
        BtnLoc(8),
        BtnMob(9);

        private final int code;

        SensorKind(int code) {
            this.code = code;
        }
    }
    // ------------------------------------------------------
    private class Sample {
        /**
         * One reading of every tracked value at a wall-clock time in milliseconds; summarize
         * treats these values as holding until the next sample's timestamp.
         */
        private long timestamp = 0;
        private int proximity = 0;
        private int light = 0;
        private int signal = 0;
        private int networkType = 0;
        private int extra = 0;

        public Sample(long timestamp, int proximity, int light, int signal, int type, int extra) {
            this.timestamp = timestamp;
            this.proximity = proximity;
            this.light = light;
            this.signal = signal;
            this.networkType = type;
            this.extra = extra;
        }

        /**
         * Copy constructor used by copySamples, so the snapshot holds its own Sample objects
         * rather than those in the live buffer.
         */
        public Sample(Sample sample) {
            this.timestamp = sample.getTimestamp();
            this.proximity = sample.getProximity();
            this.light = sample.getLight();
            this.signal = sample.getSignal();
            this.networkType = sample.getNetworkType();
            this.extra = sample.getExtra();
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getProximity() {
            return proximity;
        }

        public int getLight() {
            return light;
        }


        public int getSignal() {
            return signal;
        }

        public int getNetworkType() {
            return networkType;
        }

        public int getExtra() {
            return extra;
        }

        @Override
        public String toString() {
            // The fields are printed in declaration order, separated by " | ", after the formatted
            // timestamp.
            String stamp = DateUtil.formatDateTime(timestamp);
            return stamp + " | " + proximity + " | " + light + " | " + signal + " | " + networkType + " | " + extra;
        }
    }

    // ------------------------------------------------------
    private List<Sample> samples = new ArrayList<>(10);
    /**
     * Covered duration in milliseconds of the latest summary; every start message resets it to 0.
     */
    private long totalTime;
    Sensor proximitySensor;
    Sensor lightSensor;
    /**
     * Latest accepted readings and the sensors' maximum ranges, or unavailableValue when a sensor
     * is missing; each new Sample copies the current values.
     */
    int proximityValue = 0;
    int proximityMax = 0;
    int lightValue = 0;
    int lightMax = 0;
    private Context context;
    /**
     * Guards the samples list, because callbacks append to it while the handler thread clears,
     * sizes and copies it.
     */
    private final Object lock = new Object();
    /**
     * Compared with SensorEvent.timestamp, which is in nanoseconds, so 200000000 means more than
     * 0.2 s must pass between accepted events of one sensor.
     */
    private long minEventInterval = 200000000L; // 5 counts per sec
    private long lastProxTime;
    private long lastLightTime;
    private int proxEventCount;
    private int lightEventCount;
    TelephonyProvider telephonyInfo;
    NetworkInfoProvider networkInfoProvider;
    private final int unavailableValue = -9999; // will be reported if sensor does not exist
    /**
     * Type from NetworkInfo.getType of the active network, or -1 when there is none.
     */
    private int networkType = -1;
    /**
     * This is the start value of the signal field until the first onSignalStrengthChanged call
     * replaces it.
     */
    private int signalStrength = 99;
    /**
     * Set while a signal update is being recorded; an update arriving in that time is logged and
     * dropped.
     */
    boolean signalLocked = false;
    /**
     * Number of detections started and not yet completed. Only handleMessage changes it, on the
     * handler thread, and the sensors stay registered until it returns to 0.
     */
    private int activeDetections = 0;

    private Handler handler;
    /**
     * Reply Handler and reply what-code for each requester id; addListener fills both maps
     * together, and completion reads them.
     */
    ConcurrentHashMap<String, Handler> listeners;
    ConcurrentHashMap<String, Integer> listenerTypes;

    /**
     * The handler runs on the computation thread's looper, so handleMessage and its bookkeeping
     * run there whichever thread calls triggerDetection.
     */
    public IoDetector(Context context) {
        this.context = context;
        this.handler = new Handler(Schedulers.computationThread().getHandler().getLooper(), this);
        listeners = new ConcurrentHashMap<>();
        listenerTypes = new ConcurrentHashMap<>();
        networkInfoProvider = ServiceRegistry.getConnectivityProvider();
        telephonyInfo = ServiceRegistry.getSimApi();
    }

    /**
     * A null id or handler is ignored, and a repeated id replaces the earlier handler and type. If
     * no entry exists for an id when its detection completes, the result is dropped.
     */
    public void addListener(String id, Handler handler, int type) {
        if (id != null && handler != null) {
            listeners.put(id, handler);
            listenerTypes.put(id, type);
            Logger.logInfo("IODetector", "added listener: " + id);
        }
    }

    /**
     * Posts message code 1 carrying the requester id; that id is copied into the completion
     * message so the result goes back to the same requester.
     */
    public void triggerDetection(String id) {
        Message msg = handler.obtainMessage(1);
        msg.obj = id;
        handler.sendMessage(msg);
        Logger.logInfo("IODetector", id + " triggered IO detection");
    }

    /*
     * Sensor
     */

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading is taken only if more than minEventInterval has passed since that sensor's
        // last accepted event; registerSensors resets the last times to 0.
        try {
            SensorKind sensorKind = SensorKind.UNKNOWN;
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                if ((event.timestamp - lastProxTime) > minEventInterval) {
                    proximityValue = (int) event.values[0];
                    lastProxTime = event.timestamp;
                    sensorKind = SensorKind.PROX;
                    proxEventCount++;
                }
            } else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                if ((event.timestamp - lastLightTime) > minEventInterval) {
                    lightValue = (int) event.values[0];
                    lastLightTime = event.timestamp;
                    sensorKind = SensorKind.LIGHT;
                    lightEventCount++;
                }
            }
            // A sample is recorded for every event, including throttled ones and other sensor
            // types, and holds the latest accepted values.
            recordSample();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The output has the form io{v{1}det{<summary>}}, and det is left out when detection is null.
     * numFormat is built here but never used.
     */
    private StringBuilder buildReport(String detection) {
        // summarize returns an empty string rather than null for an empty window, so that report
        // is io{v{1}det{}}; a summary "3,5000" gives io{v{1}det{3,5000}}.
        StringBuilder report = new StringBuilder();
        DecimalFormat numFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        numFormat.applyPattern("##.###");

        report.append("io{");
        report.append("v{").append("1").append("}");

        if (detection != null) {
            report.append("det{").append(detection).append("}");
        }
        report.append("}");
        return report;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Exceptions are reported rather than rethrown. Returning false lets the Handler's own
        // handleMessage run afterwards.
        try {
            SensorProvider sensorProvider = ServiceRegistry.getSensorApi();
            ListenerRegistry networkMonitor = TMCoreMediator.getInstance().getNetworkMonitor();
            switch (msg.what) {
                // Only a start with no detection running resets the samples. Overlapping
                // triggers share the buffer, and each reads it from its own start index.
                case 1: // start detection
                    // totalTime is reset on every start, even while another detection is running.
                    totalTime = 0;
                    if (activeDetections == 0) {
                        synchronized (lock) {
                            if (samples == null) samples = new ArrayList<>(10);
                            samples.clear();
                        }
                        // Only the first of overlapping detections registers, so later starts
                        // reuse the running sensors and cell listener.
                        registerSensors(sensorProvider);
                        // register for network listeners, fetch will be triggered by events
                        networkMonitor.addCellInfoListener(this);
                    }
                    activeDetections++;
                    // send detector result after 10s
                    Message detectComplete = handler.obtainMessage(2);
                    detectComplete.obj = msg.obj; // add the listener id
                    synchronized (lock) {
                        // For example, a request that starts while the buffer holds 12 samples is
                        // summarized from index 12 onward.
                        detectComplete.arg1 = samples.size(); // first sample of this detection
                    }
                    // Each start gets its own completion 10 s later, so overlapping requests
                    // finish independently.
                    handler.sendMessageDelayed(detectComplete, 10 * 1000);
                    break;
                case 2: // detection complete
                    // When the last running detection completes, sensors and the cell listener
                    // are unregistered before summarizing.
                    activeDetections--;
                    if (activeDetections == 0) {
                        sensorProvider.unregisterSensor(this);
                        networkMonitor.removeCellInfoListener(this);
                    }
                    // build the report
                    ArrayList<Sample> snapshot = copySamples();
                    List<Sample> own = snapshot == null ? null
                            : snapshot.subList(Math.min(msg.arg1, snapshot.size()), snapshot.size());
                    StringBuilder report = buildReport(summarize(own));
                    // find the listener
                    String listenerID = (String) msg.obj;
                    Handler clientHandler = listeners.get(listenerID);

                    // send sampled data to listener
                    if (clientHandler != null) {
                        // addListener stores the type together with the handler. The type becomes
                        // the reply's what-code, and the report StringBuilder becomes its obj.
                        int msgType = listenerTypes.get(listenerID);
                        Message result = clientHandler.obtainMessage(msgType);
                        result.obj = report;
                        clientHandler.sendMessage(result);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        return false;
    }

    @Override
    public void onCellInfoChanged(CellRecord cellRecord) {

    }

    @Override
    public void onCellLocationChanged(CellState cellState) {

    }

    @Override
    public void onSignalStrengthChanged(CellSignal cellSignal) {
        // A null signal clears the guard and records nothing.
        if (cellSignal == null) {
            signalLocked = false;
            return;
        }
        try {
            // The finally block clears the guard on every path, so only an update that overlaps
            // one in progress is dropped.
            if (!signalLocked) {
                signalLocked = true;
                signalStrength = cellSignal.getDbm();
                NetworkInfo networkInfo = networkInfoProvider.getActiveNetworkInfo();
                // With no active network the sample records -1, which summarize never counts as
                // wifi.
                networkType = (networkInfo == null) ? -1 : networkInfo.getType();
                recordSample();
            } else {
                Logger.logInfo("IODetector", "onSignalStrengthsChanged already locked");
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logInfo("IODetector", "onSignalStrengthChanged listener exception");
        } finally {
            signalLocked = false;
        }
    }


    /*
     * Registration
     */

    private void registerSensors(SensorProvider sensorProvider) {
        // A missing sensor leaves its value and maximum at unavailableValue (-9999), so samples
        // and the summary show it. A present proximity sensor starts at its maximum range until an
        // event arrives.
        proximitySensor = sensorProvider.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (proximitySensor == null) {
            proximityValue = unavailableValue;
            proximityMax = unavailableValue;
        } else {
            sensorProvider.registerSensor(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Resetting the last event time lets the first event after registration pass the
            // throttle.
            lastProxTime = 0;
            proximityValue = (int) proximitySensor.getMaximumRange();
            proximityMax = (int) proximitySensor.getMaximumRange();
        }
        lightSensor = sensorProvider.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor == null) {
            lightValue = unavailableValue;
            lightMax = unavailableValue;
        } else {
            sensorProvider.registerSensor(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            lastLightTime = 0;
            // Unlike proximity, lightValue is not reset here, so samples keep the previous light
            // reading until a new light event is accepted.
            lightMax = (int) lightSensor.getMaximumRange();
        }
    }

    /*
     * Data aggregation
     */

    private void recordSample() {
        // Timestamps are wall-clock milliseconds, so summary durations are in milliseconds. The
        // extra field is the current radio service state.
        long timestamp = SystemInfo.getCurrentTimeMillis();
        Sample sample = new Sample(timestamp, proximityValue, lightValue, signalStrength, networkType, getRadioState());
        synchronized (lock) {
            samples.add(sample);
        }
    }

    /**
     * Each sample's readings are weighted by the milliseconds until the next sample, so the last
     * sample only closes the final interval. The output lists, comma-separated, wifi intervals,
     * proximity·ms, light·ms, signal·ms, summed radio states, total ms and the proximity maximum.
     * Example: samples at 0 ms (prox 5), 1000 ms (prox 0) and 3000 ms (prox 5) give 5·1000 +
     * 0·2000 = 5000 and a duration of 3000. A single sample gives zeros except the maximum, and
     * none gives an empty string.
     */
    private String summarize(List<Sample> samples) {
        if (samples == null) return "";
        if (samples.size() < 1) return "";
        Sample first = samples.get(0);
        long last = first.getTimestamp();
        int lastProxValue = first.getProximity();
        double lastProxMax = proximityMax;
        int lastLightValue = first.getLight();
        int lastSignalValue = first.getSignal();
        int lastNetworkValue = first.getNetworkType();
        int lastExtra = first.getExtra();
        int[] sum = new int[]{0, 0, 0, 0, 0, 0, 0};
        for (int i = 1; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            int duration = (int) (sample.getTimestamp() - last);

            sum[0] += (lastNetworkValue == 1) ? 1 : 0; // network type: true = wifi, false = other, e.g. mobile
            sum[1] += lastProxValue * duration;
            sum[2] += lastLightValue * duration;
            sum[3] += lastSignalValue * duration;
            // Radio state is added once per interval without weighting; STATE_IN_SERVICE adds 0.
            sum[4] += lastExtra;
            sum[5] += duration; // duration

            last = sample.getTimestamp();
            lastProxValue = sample.getProximity();
            lastLightValue = sample.getLight();
            lastSignalValue = sample.getSignal();
            lastNetworkValue = sample.getNetworkType();
            lastExtra = sample.getExtra();
        }
        // The maximum is read from the field at summary time, not from the samples.
        sum[6] = (int) lastProxMax; // maximum proximity range
        String result = String.format("%d", sum[0]) + separator
                + String.format("%d", sum[1]) + separator
                + String.format("%d", sum[2]) + separator
                + String.format("%d", sum[3]) + separator
                + String.format("%d", sum[4]) + separator
                + String.format("%d", sum[5]) + separator
                + String.format("%d", sum[6]);
        // Records the covered duration of the detection just summarized.
        totalTime = sum[5];
        return result;
    }

    /**
     * Copies are taken under the lock, so later appends or a clear do not change the returned
     * list.
     */
    private ArrayList<Sample> copySamples() {
        if (samples == null) return null;

        synchronized (lock) {
            ArrayList<Sample> copy = new ArrayList<>(samples.size());
            for (Sample sample : samples) {
                copy.add(new Sample(sample));
            }
            return copy;
        }
    }

    /**
     * Falls back to STATE_IN_SERVICE when no service state is known, so those samples add 0 to the
     * radio-state sum.
     */
    private int getRadioState() {

        ServiceState state = TMCoreMediator.getInstance().getServiceState();
        return state != null ? state.getState() : ServiceState.STATE_IN_SERVICE;
    }


}
