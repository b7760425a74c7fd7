/*
 * Runs a network throughput test over several parallel download or upload tasks and reports
 * progress and speed to a Handler. Each task thread writes timed byte samples into its own
 * SampleBuffer, and calls updateProgress, hasReachedLimit and onTaskFinished on this object. A
 * single monitor thread takes rising progress percentages and a stop signal from a bounded queue.
 * Each progress value makes it cut the samples into a time bucket and publish recent and trimmed
 * average speeds. startDownload or startUpload must come first, since they reset shared state,
 * start the monitor and build the task threads; writeReport later serialises the buckets and
 * samples.
 */
package com.tm.speedtest.collector;

import android.net.TrafficStats;
import android.os.Handler;
import android.util.Base64;

import com.tm.common.DataCodec;
import com.tm.common.DataTable;
import com.tm.common.DateUtil;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Collects samples from parallel download or upload tasks, groups them into
 * buckets and reports progress and speed through a {@link Handler}.
 */
public final class ThroughputCollector {

    private static final String STEP_DS_PHP = "/testfolder/ds3jhgs7.php";
    private static final String STEP_UL_01 = "/testfolder/ds3jhgs7_01.php";
    private static final String STEP_UL_02 = "/testfolder/ds3jhgs7_02.php";
    private static final String STEP_UL_03 = "/testfolder/ds3jhgs7_03.php";
    private static final String STEP_UL_04 = "/testfolder/ds3jhgs7_04.php";

    /**
     * Starting per-task sample capacity; SampleBuffer doubles it when full.
     */
    private static final int BUFFER_SIZE = 2048;
    /**
     * A bucket spans at least this many milliseconds past the previous cutoff.
     */
    private static final int BUCKET_MIN_MS = 100;
    /**
     * Caps both the sample arrays and the bucket arrays, so at most 150 buckets are kept per run.
     */
    private static final int MAX_LOG_BUCKETS = 150;
    /**
     * Duration limit, and the time denominator for progress, so 10 000 ms of transfer counts as
     * 100 percent.
     */
    private static final int SAMPLE_INTERVAL_MS = 10000;
    private static final int MERGED_BUCKET_MIN_MS = 200;
    private static final int RECENT_BUCKET_WINDOW = 15;
    /**
     * Upload speeds divide by at least this many milliseconds, which damps spikes from short first
     * buckets.
     */
    private static final int UL_MIN_BUCKET_MS = 750;

    /**
     * Progress values are 0 to 100, so -999 can never be mistaken for a progress update; equals
     * compares values, not identity.
     */
    private static final Integer QUEUE_STOP_SIGNAL = -999;

    private final Handler handler;
    private final ThroughputCalculationMethod method;
    private final SampleBuffer[] buffers;
    private final BaseTask[] tasks;
    private final Thread[] threads;
    private final int[] threadResults;
    private final String[] threadErrors;
    /**
     * Carries progress percentages and the stop signal from task threads to the monitor thread.
     */
    private final ArrayBlockingQueue<Integer> queue;
    private final ArrayList<String> remoteIps;
    private final Set<InetAddress> addresses;
    private final List<TaskError> errors;
    private int taskCount = 2;
    private String logTag;
    private int totalBytes;
    private String baseUrl;
    private long startTime;
    /**
     * End of the last cut bucket; the next bucket is measured from here.
     */
    private long baselineTime;
    private long cachedMinStart;
    private boolean running;
    private long startTimestamp;
    private int activeTasks;
    private int previousBytes;
    private int sampleCount;
    /**
     * Device-wide byte counter snapshots, one taken per published bucket and others recorded by
     * tasks; writeReport and getSpeedFromSamples read differences of neighbours.
     */
    private long[] sampleBytes;
    private long[] sampleTimes;
    private Bucket[] buckets;
    private Bucket[] sortedBuckets;
    private int bucketCount;
    private int sortedCount;
    private int lastSpeed;
    private boolean download;
    /**
     * Highest progress already queued, so each percentage is sent at most once per run.
     */
    private int maxProgress;

    private final Limits limits = new Limits();

    public ThroughputCollector(Handler handler, int numConnections, ThroughputCalculationMethod method, boolean download) {
        this.handler = handler;
        this.method = method;
        this.taskCount = numConnections;
        this.download = download;
        this.logTag = download ? "RO.STCollectorDL" : "RO.STCollectorUL";
        this.buffers = new SampleBuffer[taskCount];
        this.tasks = new BaseTask[taskCount];
        this.threads = new Thread[taskCount];
        this.threadResults = new int[taskCount];
        this.threadErrors = new String[taskCount];
        // Fixed-size arrays are reused across runs and zeroed by reset rather than reallocated.
        this.sampleBytes = new long[MAX_LOG_BUCKETS];
        this.sampleTimes = new long[MAX_LOG_BUCKETS];
        this.buckets = new Bucket[MAX_LOG_BUCKETS];
        this.sortedBuckets = new Bucket[MAX_LOG_BUCKETS];
        // Merged buckets are preallocated once and overwritten in place by fillSortedBuckets.
        for (int i = 0; i < sortedBuckets.length; i++) {
            sortedBuckets[i] = new Bucket();
        }
        this.queue = new ArrayBlockingQueue<>(100);
        this.remoteIps = new ArrayList<>(taskCount);
        this.addresses = new HashSet<>(taskCount);
        // The error list and the ip and address collections are handed to every task, so several
        // threads add to them; only the error list is wrapped for synchronisation.
        this.errors = Collections.synchronizedList(new ArrayList<>(taskCount));
    }

    public int getTotalMegabytes() {
        // The maxBytes argument is stored in totalBytes, and this shift divides it by 2^20.
        return totalBytes >> 20;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public ArrayList<String> getRemoteIps() {
        return remoteIps;
    }

    public Set<InetAddress> getAddresses() {
        return addresses;
    }

    public List<TaskError> getErrors() {
        return errors;
    }

    /**
     * Order matters: reset clears the queue and counters before the monitor starts polling. All
     * tasks are created before any thread starts.
     */
    public void startDownload(String hostUrl, int maxBytes) {
        startTimestamp = SystemInfo.getCurrentTimeMillis();
        startTime = SystemInfo.getElapsedRealtime();
        baseUrl = hostUrl;
        reset();
        startMonitorThread();
        totalBytes = maxBytes;
        for (int i = 0; i < taskCount; i++) {
            tasks[i] = new DownloadTask(this, buffers[i], hostUrl, remoteIps, addresses, errors);
            threads[i] = new Thread(tasks[i]);
        }
        for (int i = 0; i < taskCount; i++) {
            threads[i].start();
        }
    }

    public void startUpload(String hostUrl, int maxBytes) {
        Logger.logInfo(logTag, "upload");
        startTimestamp = SystemInfo.getCurrentTimeMillis();
        startTime = SystemInfo.getElapsedRealtime();
        reset();
        startMonitorThread();
        totalBytes = maxBytes;
        // The reported base URL is the single script path, while the tasks post to four rotating
        // endpoints: with six tasks, indices 0 to 5 get 01, 02, 03, 04, 01, 02.
        baseUrl = hostUrl + STEP_DS_PHP;
        for (int i = 0; i < taskCount; i++) {
            String step;
            switch (i % 4) {
                case 0: step = STEP_UL_01; break;
                case 1: step = STEP_UL_02; break;
                case 2: step = STEP_UL_03; break;
                default: step = STEP_UL_04; break;
            }
            String url = hostUrl + step;
            tasks[i] = new UploadTask(this, buffers[i], url, remoteIps, addresses, errors);
            threads[i] = new Thread(tasks[i]);
        }
        for (int i = 0; i < taskCount; i++) {
            threads[i].start();
        }
    }

    /**
     * put blocks while the queue is full, unlike the offer used for progress, so the stop signal
     * is never dropped.
     */
    public void stop() {
        try {
            queue.put(QUEUE_STOP_SIGNAL);
        } catch (Exception e) {
        }
    }

    /**
     * Tasks and threads are interrupted and their slots nulled, so the next start builds fresh
     * ones.
     */
    private void cleanUp() {
        Logger.logDebug(logTag, "cleanUp()");
        for (int i = 0; i < taskCount; i++) {
            if (tasks[i] != null) {
                Logger.logDebug(logTag, "interrupt task " + i);
                tasks[i].interrupt();
                tasks[i] = null;
            }
            if (threads[i] != null) {
                try {
                    Logger.logDebug(logTag, "interrupt thread " + i);
                    threads[i].interrupt();
                    threads[i] = null;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Called by a task thread when it ends. A positive reason is written only into slots still at
     * 0, so the first failure reported is kept and later ones do not overwrite it. When the count
     * of active tasks reaches zero, the monitor is told to finish.
     */
    void onTaskFinished(int reason, String errorMessage) {
        if (reason > 0) {
            for (int i = 0; i < taskCount; i++) {
                if (threadResults[i] == 0) {
                    threadResults[i] = reason;
                    threadErrors[i] = errorMessage;
                }
            }
        }
        activeTasks--;
        if (activeTasks <= 0) {
            try {
                queue.put(QUEUE_STOP_SIGNAL);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each task gets a new SampleBuffer here, so counts, sums and readIndex start from zero for
     * every run.
     */
    private void reset() {
        for (int i = 0; i < taskCount; i++) {
            buffers[i] = new SampleBuffer(BUFFER_SIZE);
        }
        Arrays.fill(sampleTimes, 0L);
        Arrays.fill(sampleBytes, 0L);
        Arrays.fill(buckets, null);
        Arrays.fill(threadResults, 0);
        Arrays.fill(threadErrors, null);
        sampleCount = 0;
        bucketCount = 0;
        previousBytes = 0;
        activeTasks = taskCount;
        maxProgress = 0;
        baselineTime = 0;
        cachedMinStart = 0;
        queue.clear();
    }

    /**
     * Progress is the larger of the time share and the byte share, capped at 100. With 2 500 ms
     * elapsed and 5 MB of a 20 MB limit, both shares are 25, giving 25; at 4 000 ms and 15 MB it
     * is max(40, 75) = 75.
     */
    private int computeProgress(int elapsed, int bytes) {
        double timeShare = (double) elapsed * 100.0 / (double) SAMPLE_INTERVAL_MS;
        double byteShare = (double) bytes * 100.0 / (double) totalBytes;
        return Math.min(100, Math.min(100, Math.max((int) timeShare, (int) byteShare)));
    }

    boolean hasReachedLimit() {
        updateProgress();
        return limits.isLimitReached();
    }

    /**
     * Refreshes the limits and queues a new progress value only when it rises. Elapsed time here
     * is the span from the earliest sample start to the latest sample end across tasks, not
     * wall-clock time.
     */
    void updateProgress() {
        limits.maxBytes = totalBytes;
        limits.maxDurationMs = SAMPLE_INTERVAL_MS;
        int elapsed = getElapsedMs();
        int bytes = getTotalBytes();
        int progress = computeProgress(elapsed, bytes);
        if (progress > maxProgress) {
            maxProgress = progress;
            try {
                // offer drops the value silently if the queue already holds 100 entries.
                queue.offer(Integer.valueOf(progress));
            } catch (Exception ignored) {
            }
        }
        limits.transferredBytes = bytes;
        limits.elapsedMs = elapsed;
    }

    public int getTotalBytes() {
        int total = 0;
        for (int i = 0; i < taskCount; i++) {
            total += buffers[i].bytesSum;
        }
        return total;
    }

    private int getElapsedMs() {
        return (int) (getMaxEndTime() - getMinStartTime());
    }

    /**
     * Returns the last slot's value, or 0 if that is not positive. Because onTaskFinished fills
     * every zero slot at once, the last slot carries the first failure reason reported.
     */
    public int getFinishedCode() {
        int code = 0;
        for (int r : threadResults) {
            code = r <= 0 ? 0 : r;
        }
        return code;
    }

    /**
     * The last non-null message wins; an empty string means no task reported one.
     */
    public String getLastError() {
        String err = null;
        for (String e : threadErrors) {
            if (e != null) {
                err = e;
            }
        }
        return err == null ? "" : err;
    }

    void recordSample(long endTime, long bytes) {
        if (sampleCount >= 0 && sampleCount < sampleTimes.length) {
            sampleTimes[sampleCount] = endTime;
            sampleBytes[sampleCount] = bytes;
            sampleCount++;
        }
    }

    /**
     * Writes only into an empty slot (bytes still 0) and extends sampleCount to cover it, so
     * samples may arrive out of order.
     */
    void recordSampleAt(int index, long endTime, long bytes) {
        if (index >= 0 && index < sampleBytes.length && sampleBytes[index] == 0L) {
            sampleTimes[index] = endTime;
            sampleBytes[index] = bytes;
            sampleCount = Math.max(sampleCount, index + 1);
        }
    }

    /**
     * The earliest start is cached once found, because firstStart of a buffer never changes after
     * its first sample; reset clears the cache. A result of 0 means no task has a sample yet.
     */
    private long getMinStartTime() {
        if (cachedMinStart > 0) {
            return cachedMinStart;
        }
        long min = 0L;
        for (int i = 0; i < taskCount; i++) {
            long t = buffers[i].firstStart;
            if (t > 0L && (min == 0L || t < min)) {
                min = t;
            }
        }
        cachedMinStart = min;
        return min;
    }

    /**
     * Not cached, since every new sample can move the latest end forward.
     */
    private long getMaxEndTime() {
        long max = 0L;
        for (int i = 0; i < taskCount; i++) {
            long t = buffers[i].lastEnd;
            if (t > 0L && (max == 0L || t > max)) {
                max = t;
            }
        }
        return max;
    }

    /**
     * Picks a cutoff, the latest among each task's first sample ending at least 100 ms after the
     * baseline, and consumes every sample ending by it. For example, with baseline 1 000, task A
     * ending at 1 050 and 1 120 and task B at 1 090 and 1 180, the candidates are 1 120 and 1 180;
     * the cutoff is 1 180, all four samples are taken and the bucket spans 180 ms. Tasks with no
     * candidate return 0 and are ignored; null means no task has one.
     */
    private Bucket buildBucket() {
        if (baselineTime == 0L) {
            baselineTime = getMinStartTime();
        }
        long cutoff = 0L;
        for (int i = 0; i < taskCount; i++) {
            SampleBuffer buf = buffers[i];
            long candidate = findFirstSampleAfter(buf, baselineTime, BUCKET_MIN_MS);
            if (cutoff == 0L) {
                cutoff = candidate;
            }
            if (candidate > cutoff) {
                cutoff = candidate;
            }
        }
        if (cutoff <= 0L) {
            return null;
        }
        int totalBytes = 0;
        for (int i = 0; i < taskCount; i++) {
            SampleBuffer buf = buffers[i];
            int n = buf.count;
            // readIndex marks samples already counted, so no sample lands in two buckets.
            while (buf.readIndex < n && buf.endTimes[buf.readIndex] <= cutoff) {
                totalBytes += buf.byteCounts[buf.readIndex];
                buf.readIndex++;
            }
        }
        int dt = (int) (cutoff - baselineTime);
        Bucket bucket = new Bucket();
        if (download) {
            bucket.update(dt, totalBytes);
        } else {
            bucket.update(dt, previousBytes);
            previousBytes = totalBytes;
        }
        // The baseline stays put on a zero-length bucket, so the next cut is measured from the
        // same point.
        if (dt > 0) {
            baselineTime = cutoff;
        }
        return bucket;
    }

    /**
     * -1 as floor means no minimum divisor, so only the buckets' own milliseconds count.
     */
    public int getAverageSpeed() {
        return getSpeedForMode(-1);
    }

    /**
     * Methods other than the two trimmed variants fall back to the plain overall average.
     */
    private int getSpeedForMode(int millisFloor) {
        switch (method) {
            case SKIP_BEST10_WORST40:
                return computeSkipBest10Worst40(millisFloor);
            case SKIP_BEST10_WORST30:
                return computeSkipBest10Worst30(millisFloor);
            default:
                return getOverallSpeed();
        }
    }

    public int getOverallSpeed() {
        return averageOfBuckets(buckets, 0, bucketCount, -1);
    }

    public int getSkipBest10Worst40Speed() {
        return computeSkipBest10Worst40(-1);
    }

    public int getSkipBest10Worst30Speed() {
        return computeSkipBest10Worst30(-1);
    }

    private int computeSkipBest10Worst40(int millisFloor) {
        return averageOfSortedBuckets(0.1d, 0.4d, millisFloor);
    }

    private int computeSkipBest10Worst30(int millisFloor) {
        return averageOfSortedBuckets(0.1d, 0.3d, millisFloor);
    }

    /**
     * Speed is bytes times 8 over milliseconds, that is bits per millisecond or kbit/s: 125 000
     * bytes in 1 000 ms gives 1 000. The end index is inclusive, and slots past the filled ones
     * are null and skipped. With the upload floor, 50 000 bytes in 400 ms divide by 750 and give
     * 533 instead of 1 000.
     */
    private static int averageOfBuckets(Bucket[] arr, int offset, int endExclusive, int millisFloor) {
        int start = Math.max(0, offset);
        int end = Math.min(arr.length - 1, endExclusive);
        int sumMillis = 0;
        int sumBytes = 0;
        for (int i = start; i <= end; i++) {
            Bucket b = arr[i];
            if (b != null) {
                sumMillis += b.millis;
                sumBytes += b.bytes;
            }
        }
        int divisor = Math.max(sumMillis, millisFloor);
        if (divisor > 0) {
            return (int) ((sumBytes * 8.0d) / divisor);
        }
        return 0;
    }

    /**
     * Fewer than ten merged buckets are too few to trim, so the plain average over all buckets is
     * returned instead. The copy is sorted fastest first.
     */
    private int averageOfSortedBuckets(double skipBestPct, double skipWorstPct, int millisFloor) {
        int totalMillis = fillSortedBuckets();
        if (sortedCount < 10) {
            return averageOfBuckets(buckets, 0, bucketCount, millisFloor);
        }
        Bucket[] subset = new Bucket[sortedCount];
        System.arraycopy(sortedBuckets, 0, subset, 0, sortedCount);
        Arrays.sort(subset, speedComparator);
        return trimmedAverage(subset, totalMillis, skipBestPct, skipWorstPct);
    }

    /**
     * Joins neighbouring buckets until a batch reaches 200 ms with some bytes; the final batch is
     * kept whatever its size. Buckets of 120, 90 and 150 ms become batches of 210 and 150 ms.
     * Returns the total milliseconds of all buckets.
     */
    private int fillSortedBuckets() {
        sortedCount = 0;
        int totalMillis = 0;
        int batchMillis = 0;
        int batchBytes = 0;
        for (int i = 0; i < bucketCount; i++) {
            Bucket b = buckets[i];
            totalMillis += b.millis;
            batchMillis += b.millis;
            batchBytes += b.bytes;
            boolean meetsMin = batchMillis >= MERGED_BUCKET_MIN_MS && batchBytes > 0;
            boolean isLast = i == bucketCount - 1;
            if (meetsMin || isLast) {
                sortedBuckets[sortedCount].update(batchMillis, batchBytes);
                sortedCount++;
                batchMillis = 0;
                batchBytes = 0;
            }
        }
        return totalMillis;
    }

    // Skips the fastest share of the buckets, then averages until the kept share is covered.
    private static int trimmedAverage(Bucket[] sorted, int totalMillis, double skipBestPct, double skipWorstPct) {
        double total = (float) totalMillis;
        // skipBestLimit is the milliseconds to drop from the fast end; skipWorstLimit is the
        // milliseconds to keep. With 10 000 ms, skipping 10 and 40 percent drops 1 000 ms and
        // keeps 5 000 ms, so the slowest 4 000 ms are never reached.
        int skipBestLimit = (int) (skipBestPct * total);
        int skipWorstLimit = (int) (total * (1.0d - skipBestPct - skipWorstPct));
        boolean skipping = skipBestLimit > 0;
        int sumMillis = 0;
        int sumBytes = 0;
        int millisSkipped = 0;
        for (Bucket b : sorted) {
            if (skipping) {
                millisSkipped += b.millis;
                // The bucket that crosses the skip limit is itself skipped, and the one that
                // crosses the keep limit is still counted.
                if (millisSkipped >= skipBestLimit) {
                    skipping = false;
                }
            } else {
                sumMillis += b.millis;
                sumBytes += b.bytes;
                if (sumMillis >= skipWorstLimit) {
                    break;
                }
            }
        }
        if (sumMillis > 0) {
            return (int) ((sumBytes * 8.0d) / sumMillis);
        }
        return 0;
    }

    public int getSpeedFromSamples() {
        return speedFromSamples(buckets, sampleBytes, 0, bucketCount);
    }

    /**
     * Pairs bucket i with the byte counter change between samples i+4 and i+5, matching the rows
     * writeReport writes after its four lead rows, and divides by the bucket's milliseconds.
     */
    private static int speedFromSamples(Bucket[] arr, long[] samples, int offset, int endExclusive) {
        int start = Math.max(0, offset);
        int end = Math.min(arr.length - 1, endExclusive);
        int sumMillis = 0;
        int sumBytes = 0;
        for (int i = start; i <= end; i++) {
            Bucket b = arr[i];
            int idx = i + 5;
            if (b != null && idx > 0 && idx < samples.length) {
                sumMillis += b.millis;
                sumBytes += (int) (samples[idx] - samples[idx - 1]);
            }
        }
        if (sumMillis > 0) {
            return (int) ((sumBytes * 8.0d) / sumMillis);
        }
        return 0;
    }

    /**
     * Scans only unconsumed samples, from readIndex on, and returns the first end time at least
     * minDelta after earliest, or 0 if none.
     */
    private static long findFirstSampleAfter(SampleBuffer buf, long earliest, int minDelta) {
        int n = buf.count;
        for (int i = buf.readIndex; i < n; i++) {
            if ((int) (buf.endTimes[i] - earliest) >= minDelta) {
                return buf.endTimes[i];
            }
        }
        return 0L;
    }

    /**
     * Message 102 or 202 means success; 103 or 203 means a task reported a positive reason. Both
     * carry the latest recent speed.
     */
    private void finish() {
        Logger.logDebug(logTag, "done()");
        int what = getFinishedCode() > 0 ? (download ? 103 : 203) : (download ? 102 : 202);
        handler.obtainMessage(what, Integer.valueOf(lastSpeed)).sendToTarget();
        cleanUp();
    }

    /**
     * Nothing is recorded or sent when no bucket can be cut yet; the next progress value tries
     * again. Each bucket adds a device-wide received or sent byte counter snapshot, which is later
     * compared with the task-measured bytes.
     */
    private void publishBucket(int progress) {
        Bucket bucket = buildBucket();
        if (bucket == null) {
            return;
        }
        if (sampleCount >= 0 && sampleCount < sampleTimes.length) {
            sampleTimes[sampleCount] = SystemInfo.getElapsedRealtime();
            if (download) {
                sampleBytes[sampleCount] = TrafficStats.getTotalRxBytes();
            } else {
                sampleBytes[sampleCount] = TrafficStats.getTotalTxBytes();
            }
            sampleCount++;
        }
        if (bucketCount >= 0 && bucketCount < buckets.length) {
            buckets[bucketCount] = bucket;
            bucketCount++;
        }
        int millisFloor = download ? 0 : UL_MIN_BUCKET_MS;
        // The recent speed covers at most the last 15 buckets; the start index is clamped to 0
        // when fewer exist.
        lastSpeed = averageOfBuckets(buckets, bucketCount - RECENT_BUCKET_WINDOW, bucketCount, millisFloor);
        int avg = getSpeedForMode(millisFloor);
        int[] payload = new int[]{progress, lastSpeed, avg};
        int what = download ? 101 : 201;
        handler.obtainMessage(what, payload).sendToTarget();
    }

    /**
     * Polls with a one-second timeout so the limits are checked even when no progress arrives; an
     * elapsed time over 20 000 ms ends the run regardless. Exceptions are swallowed and the loop
     * goes on.
     */
    private void runMonitorLoop() {
        Thread self = Thread.currentThread();
        while (running && !self.isInterrupted()) {
            try {
                Integer progress = queue.poll(1000L, TimeUnit.MILLISECONDS);
                if (progress == null) {
                    int elapsed = (int) (SystemInfo.getElapsedRealtime() - startTime);
                    updateProgress();
                    if (limits.isLimitReached() || elapsed > 20000) {
                        errors.add(buildResult(elapsed, limits));
                        finish();
                        break;
                    }
                }
                if (QUEUE_STOP_SIGNAL.equals(progress)) {
                    finish();
                    break;
                }
                if (progress != null) {
                    publishBucket(progress);
                }
            } catch (Exception ignored) {
            }
        }
        running = false;
    }

    /**
     * The data limit is checked first. If neither limit holds, the 20-second fallback is reported
     * as a duration stop with the measured elapsed time against 20 000.
     */
    private TaskError buildResult(int elapsed, Limits limits) {
        if (limits.isDataLimitReached()) {
            return new TaskError(TaskError.StopReason.DATA_LIMIT_REACHED).withExtras(Integer.valueOf(limits.transferredBytes), Integer.valueOf(limits.maxBytes));
        }
        if (limits.isDurationLimitReached()) {
            return new TaskError(TaskError.StopReason.DURATION_LIMIT_REACHED).withExtras(Integer.valueOf(limits.elapsedMs), Integer.valueOf(limits.maxDurationMs));
        }
        return new TaskError(TaskError.StopReason.DURATION_LIMIT_REACHED).withExtras(Integer.valueOf(elapsed), Integer.valueOf(20000));
    }

    private void startMonitorThread() {
        // running is set before start, so the loop's first check sees it; the loop clears it on
        // exit, which lets a later run start a new monitor.
        if (!running) {
            Thread monitor = new Thread(new Runnable() {
                @Override
                public void run() {
                    runMonitorLoop();
                }
            });
            running = true;
            monitor.start();
        }
    }

    /**
     * Appends mul{tasks#elapsed#bytes|first#last#count#durations#bytes...}, one bar-separated
     * group per task.
     */
    private void appendState(StringBuilder sb) {
        sb.append("mul{");
        sb.append(taskCount).append("#");
        sb.append(getElapsedMs()).append("#");
        sb.append(getTotalBytes());
        for (int i = 0; i < taskCount; i++) {
            sb.append("|");
            sb.append(buffers[i].firstStart).append("#");
            sb.append(buffers[i].lastEnd).append("#");
            sb.append(buffers[i].count).append("#");
            sb.append(buffers[i].durationSum).append("#");
            sb.append(buffers[i].bytesSum);
        }
        sb.append("}");
    }

    /**
     * Writes four parallel Base64 columns: four lead rows from the first five samples, one row per
     * bucket, and for upload two tail rows tagged -1 and -2 in the API column. Any exception is
     * reported and the table is left out, and the streams are closed in every case.
     */
    public void writeReport(StringBuilder sb) {
        appendState(sb);
        int requestedBuffer = download ? 131072 : 1024;
        DataOutputStream delayOut = null;
        DataOutputStream bufOut = null;
        DataOutputStream apiOut = null;
        DataOutputStream requestedOut = null;
        ByteArrayOutputStream delayData = null;
        ByteArrayOutputStream bufData = null;
        ByteArrayOutputStream apiData = null;
        ByteArrayOutputStream requestedData = null;
        try {
            String table = download ? "TableDL" : "TableUL";
            int gapCount = download ? 0 : 2;
            // rowCount only sizes the buffers; the actual rows are 4 lead rows, one per bucket and
            // gapCount tail rows.
            int rowCount = bucketCount + 4 + gapCount;

            sb.append("dt{").append(DateUtil.formatTimestamp(startTimestamp)).append("}");

            delayData = new ByteArrayOutputStream(rowCount * 2);
            bufData = new ByteArrayOutputStream(rowCount * 4);
            apiData = new ByteArrayOutputStream(rowCount * 4);
            requestedData = new ByteArrayOutputStream(rowCount * 4);

            delayOut = new DataOutputStream(delayData);
            bufOut = new DataOutputStream(bufData);
            apiOut = new DataOutputStream(apiData);
            requestedOut = new DataOutputStream(requestedData);

            // Rows for the samples taken before the first bucket.
            for (int i = 1; i < 5; i++) {
                int delayMs = (int) (sampleTimes[i] - sampleTimes[i - 1]);
                int apiBytes = (int) (sampleBytes[i] - sampleBytes[i - 1]);
                // writeShort keeps the low 16 bits, so delays above 65 535 ms wrap in the ui16
                // column.
                delayOut.writeShort(delayMs);
                bufOut.writeInt(0);
                apiOut.writeInt(apiBytes);
                requestedOut.writeInt(requestedBuffer);
            }

            for (int i = 0; i < bucketCount; i++) {
                Bucket b = buckets[i];
                delayOut.writeShort(b.millis);
                bufOut.writeInt(b.bytes);
                int idx = i + 5;
                int apiBytes = idx > 0 && idx < sampleCount
                        ? (int) (sampleBytes[idx] - sampleBytes[idx - 1])
                        : 0;
                apiOut.writeInt(apiBytes);
                requestedOut.writeInt(requestedBuffer);
            }

            if (!download) {
                // The tail rows use the last two samples only if they lie past the bucket-aligned
                // ones, otherwise zeros; their BUF value is the counter change.
                int idx = sampleCount - 2;
                if (idx > bucketCount && idx > 0) {
                    int delayMs = (int) (sampleTimes[idx] - sampleTimes[idx - 1]);
                    int apiBytes = (int) (sampleBytes[idx] - sampleBytes[idx - 1]);
                    delayOut.writeShort(delayMs);
                    bufOut.writeInt(apiBytes);
                    apiOut.writeInt(-1);
                    requestedOut.writeInt(requestedBuffer);
                } else {
                    delayOut.writeShort(0);
                    bufOut.writeInt(0);
                    apiOut.writeInt(-1);
                    requestedOut.writeInt(requestedBuffer);
                }

                int lastIdx = sampleCount - 1;
                if (lastIdx > bucketCount && lastIdx > 0) {
                    int delayMs = (int) (sampleTimes[lastIdx] - sampleTimes[lastIdx - 1]);
                    int apiBytes = (int) (sampleBytes[lastIdx] - sampleBytes[lastIdx - 1]);
                    delayOut.writeShort(delayMs);
                    bufOut.writeInt(apiBytes);
                    apiOut.writeInt(-2);
                    requestedOut.writeInt(requestedBuffer);
                } else {
                    delayOut.writeShort(0);
                    bufOut.writeInt(0);
                    apiOut.writeInt(-2);
                    requestedOut.writeInt(requestedBuffer);
                }
            }

            delayOut.flush();
            bufOut.flush();
            apiOut.flush();
            requestedOut.flush();

            // The table receives the same three row counts, buckets, lead rows and tail rows, as
            // written above.
            DataTable dataTable = new DataTable(table, bucketCount, 4, gapCount);
            dataTable.addColumn("Delay", "ms", "ui16",
                    Base64.encodeToString(delayData.toByteArray(), Base64.NO_WRAP));
            dataTable.addColumn("BUF", "bytes", "i32",
                    Base64.encodeToString(bufData.toByteArray(), Base64.NO_WRAP));
            dataTable.addColumn("API", "bytes", "i32",
                    Base64.encodeToString(apiData.toByteArray(), Base64.NO_WRAP));
            dataTable.addColumn("BUF requested", "bytes", "i32",
                    Base64.encodeToString(requestedData.toByteArray(), Base64.NO_WRAP));
            dataTable.appendTo(sb);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        } finally {
            DataCodec.closeQuietly(delayData);
            DataCodec.closeQuietly(bufData);
            DataCodec.closeQuietly(apiData);
            DataCodec.closeQuietly(requestedData);
            DataCodec.closeQuietly(delayOut);
            DataCodec.closeQuietly(bufOut);
            DataCodec.closeQuietly(apiOut);
            DataCodec.closeQuietly(requestedOut);
        }
    }

    public int getMaxDurationSeconds() {
        // Matches the 10 000 ms duration limit.
        return 10;
    }

    /**
     * Sorts by speed descending, with nulls last, so trimmedAverage meets the fastest buckets
     * first.
     */
    private final Comparator<Bucket> speedComparator = new Comparator<Bucket>() {
        @Override
        public int compare(Bucket lhs, Bucket rhs) {
            if (lhs != null && rhs != null) {
                if (rhs.speed == lhs.speed) {
                    return 0;
                }
                if (lhs.speed > rhs.speed) {
                    return -1;
                }
                return 1;
            }
            if (lhs == null && rhs == null) {
                return 0;
            }
            if (lhs == null) {
                return 1;
            }
            return -1;
        }
    };

    /**
     * Owned by one task for writing; the collector reads it and advances readIndex when cutting
     * buckets.
     */
    public class SampleBuffer {
        int bytesSum;
        int durationSum;
        long firstStart;
        long lastEnd;
        int count;
        int readIndex;
        int capacity;
        long[] startTimes;
        long[] endTimes;
        int[] byteCounts;

        SampleBuffer(int initialCapacity) {
            capacity = initialCapacity;
            int size = capacity;
            startTimes = new long[size];
            endTimes = new long[size];
            byteCounts = new int[size];
        }

        /**
         * When full, the three arrays double in size and keep their contents, so 2 048 samples
         * grow to 4 096. The running byte and duration sums feed progress and the state report.
         */
        public void addSample(long start, long end, int bytes) {
            int current = count;
            int cap = capacity;
            if (current >= cap) {
                int newCapacity = cap * 2;
                long[] oldStarts = startTimes;
                startTimes = new long[newCapacity];
                System.arraycopy(oldStarts, 0, startTimes, 0, oldStarts.length);
                long[] oldEnds = endTimes;
                endTimes = new long[newCapacity];
                System.arraycopy(oldEnds, 0, endTimes, 0, oldEnds.length);
                int[] oldCounts = byteCounts;
                byteCounts = new int[newCapacity];
                System.arraycopy(oldCounts, 0, byteCounts, 0, oldCounts.length);
                capacity = newCapacity;
            }
            long[] starts = startTimes;
            int index = count;
            starts[index] = start;
            endTimes[index] = end;
            byteCounts[index] = bytes;
            bytesSum += bytes;
            durationSum += (int) (end - start);
            // The first sample's start marks the task's start; later samples only move lastEnd.
            if (firstStart == 0L) {
                firstStart = start;
            }
            lastEnd = end;
            count++;
        }
    }

    /**
     * One interval of transfer: its length, its bytes and its speed in kbit/s.
     */
    private class Bucket {
        private int millis;
        private int bytes;
        private int speed;

        void computeSpeed() {
            int divisor = millis;
            speed = divisor > 0 ? (int) (bytes * 8.0 / divisor) : 0;
        }

        void update(int millis, int bytes) {
            this.millis = millis;
            this.bytes = bytes;
            computeSpeed();
        }
    }

    /**
     * Snapshot of transferred bytes and elapsed time against their maxima, refreshed by
     * updateProgress.
     */
    class Limits {
        int transferredBytes = 0;
        int maxBytes = 0;
        int elapsedMs = 0;
        int maxDurationMs = 0;

        boolean isDurationLimitReached() {
            return elapsedMs >= maxDurationMs;
        }

        boolean isDataLimitReached() {
            return transferredBytes >= maxBytes;
        }

        boolean isLimitReached() {
            return isDurationLimitReached() || isDataLimitReached();
        }
    }
}
