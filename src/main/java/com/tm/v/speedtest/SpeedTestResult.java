package com.tm.v.speedtest;

import com.tm.netprobe.NetworkSnapshot;
import com.tm.v.query.QueryResult;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

/**
 * The Class SpeedTestResult.
 */
public class SpeedTestResult {

    /** The thread count. */
    int threadCount = 0;
    /** The connection count. */
    int connectionCount = 0;
    /** The upload speed. */
    double uploadSpeed = 0;
    /** The download speed. */
    double downloadSpeed = 0;

    /** The calculation method. */
    ThroughputCalculationMethod calculationMethod = ThroughputCalculationMethod.AVERAGE;

    /** The network info. */
    private NetworkSnapshot networkInfo = new NetworkSnapshot();
    /** The timestamp. */
    protected long timestamp = 0;
    /** The average speed. */
    protected double averageSpeed = 0;
    /** The peak speed. */
    protected double peakSpeed = 0;
    /** The buffer size. */
    int bufferSize = 0;
    /** The buffer count. */
    int bufferCount = 0;
    /** The latency min. */
    double latencyMin = 0;
    /** The latency avg. */
    double latencyAvg = 0;
    /** The latency max. */
    double latencyMax = 0;
    /** The jitter min. */
    double jitterMin = 0;
    /** The jitter avg. */
    double jitterAvg = 0;
    /** The jitter max. */
    double jitterMax = 0;
    /** The server name. */
    String serverName = "";
    /** The error count. */
    int errorCount = 0;
    /** The success count. */
    int successCount = 0;
    /** The retry count. */
    int retryCount = 0;
    /** The timeout count. */
    int timeoutCount = 0;
    /** The fail count. */
    int failCount = 0;
    /** The status text. */
    String statusText = "";
    /** The query result. */
    private QueryResult queryResult = null;
    /** The server address. */
    String serverAddress = "";
    /** The download url. */
    protected String downloadUrl = "";
    /** The upload url. */
    protected String uploadUrl = "";
    /** The start time. */
    long startTime = 0L;
    /** The end time. */
    long endTime = 0L;
    /** The bytes downloaded. */
    long bytesDownloaded = 0L;
    /** The bytes uploaded. */
    long bytesUploaded = 0L;
    /** The duration. */
    long duration = 0L;
    /** The sample size. */
    int sampleSize = 0;
    /** The stream count. */
    int streamCount = 0;
    /** The chunk count. */
    int chunkCount = 0;
    /** The connect time. */
    long connectTime = 0;
    /** The secure. */
    boolean secure = false;
    /** The wifi. */
    boolean wifi = false;
    /** The mobile. */
    boolean mobile = false;
    /** The roaming. */
    boolean roaming = false;
    /** The cancelled. */
    boolean cancelled = false;
    /** The finished. */
    boolean finished = false;

    /** The marker. */
    private final ResultMarker marker = new ResultMarker();

    /**
     * Instantiates a new speed test result.
     *
     * @param timestamp the timestamp
     */
    public SpeedTestResult(long timestamp) {
        // Only the timestamp is set here. Every other field keeps its zero, empty-string or false
        // default until its setter runs.
        this.timestamp = timestamp;
    }

    /**
     * Gets the buffer size.
     *
     * @return the buffer size
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Sets the buffer size.
     *
     * @param bufferSize the new buffer size
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * Gets the buffer count.
     *
     * @return the buffer count
     */
    public int getBufferCount() {
        return bufferCount;
    }

    /**
     * Sets the buffer count.
     *
     * @param bufferCount the new buffer count
     */
    public void setBufferCount(int bufferCount) {
        this.bufferCount = bufferCount;
    }

    /**
     * Gets the server name.
     *
     * @return the server name
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Sets the server name.
     *
     * @param serverName the new server name
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Gets the error count.
     *
     * @return the error count
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Sets the error count.
     *
     * @param errorCount the new error count
     */
    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Gets the success count.
     *
     * @return the success count
     */
    public int getSuccessCount() {
        return successCount;
    }

    /**
     * Sets the success count.
     *
     * @param successCount the new success count
     */
    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    /**
     * Computes the throughput of the web test from the loaded kilobytes (error count) and the
     * loading time in milliseconds (success count).
     *
     * @return the web throughput in kbit/s, 0 without a loading time
     */
    public double computeWebThroughput() {
        return successCount > 0 ? errorCount * 8 * 1000d / successCount : 0;
    }

    /**
     * Sets the retry count.
     *
     * @param retryCount the new retry count
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Gets the retry count.
     *
     * @return the retry count
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Sets the timeout count.
     *
     * @param timeoutCount the new timeout count
     */
    public void setTimeoutCount(int timeoutCount) {
        this.timeoutCount = timeoutCount;
    }

    /**
     * Gets the timeout count.
     *
     * @return the timeout count
     */
    public int getTimeoutCount() {
        return timeoutCount;
    }

    /**
     * Sets the fail count.
     *
     * @param failCount the new fail count
     */
    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /**
     * Gets the fail count.
     *
     * @return the fail count
     */
    public int getFailCount() {
        return failCount;
    }

    /**
     * Gets the network name.
     *
     * @return the network name
     */
    public String getNetworkName() {
        // Network name, id and code are all kept in the snapshot, not in this object. After
        // setNetworkInfo they reflect the new snapshot.
        return networkInfo.getNetworkName();
    }

    /**
     * Sets the network name.
     *
     * @param networkInfoName the new network name
     */
    public void setNetworkName(String networkInfoName) {
        networkInfo.setNetworkName(networkInfoName);
    }

    /**
     * Gets the latency min.
     *
     * @return the latency min
     */
    public double getLatencyMin() {
        return latencyMin;
    }

    /**
     * Sets the latency min.
     *
     * @param latencyMin the new latency min
     */
    public void setLatencyMin(double latencyMin) {
        this.latencyMin = latencyMin;
    }

    /**
     * Gets the latency avg.
     *
     * @return the latency avg
     */
    public double getLatencyAvg() {
        return latencyAvg;
    }

    /**
     * Sets the latency avg.
     *
     * @param latencyAvg the new latency avg
     */
    public void setLatencyAvg(double latencyAvg) {
        this.latencyAvg = latencyAvg;
    }

    /**
     * Gets the latency max.
     *
     * @return the latency max
     */
    public double getLatencyMax() {
        return latencyMax;
    }

    /**
     * Sets the latency max.
     *
     * @param latencyMax the new latency max
     */
    public void setLatencyMax(double latencyMax) {
        this.latencyMax = latencyMax;
    }

    /**
     * Gets the jitter min.
     *
     * @return the jitter min
     */
    public double getJitterMin() {
        return jitterMin;
    }

    /**
     * Sets the jitter min.
     *
     * @param jitterMin the new jitter min
     */
    public void setJitterMin(double jitterMin) {
        this.jitterMin = jitterMin;
    }

    /**
     * Sets the jitter avg.
     *
     * @param jitterAvg the new jitter avg
     */
    public void setJitterAvg(double jitterAvg) {
        this.jitterAvg = jitterAvg;
    }

    /**
     * Gets the jitter avg.
     *
     * @return the jitter avg
     */
    public double getJitterAvg() {
        return jitterAvg;
    }

    /**
     * Gets the jitter max.
     *
     * @return the jitter max
     */
    public double getJitterMax() {
        return jitterMax;
    }

    /**
     * Sets the jitter max.
     *
     * @param jitterMax the new jitter max
     */
    public void setJitterMax(double jitterMax) {
        this.jitterMax = jitterMax;
    }

    /**
     * Sets the query result.
     *
     * @param queryResult the new query result
     */
    public void setQueryResult(QueryResult queryResult) {
        this.queryResult = queryResult;
    }

    /**
     * Gets the network id.
     *
     * @return the network id
     */
    public int getNetworkId() {
        // The network id maps to the snapshot's network type.
        return networkInfo.getNetworkType();
    }

    /**
     * Sets the network id.
     *
     * @param networkId the new network id
     */
    public void setNetworkId(int networkId) {
        networkInfo.setNetworkType(networkId);
    }

    /**
     * Gets the network code.
     *
     * @return the network code
     */
    public int getNetworkCode() {
        // The network code maps to the snapshot's sub type.
        return networkInfo.getSubType();
    }

    /**
     * Gets the bytes downloaded.
     *
     * @return the bytes downloaded
     */
    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    /**
     * Sets the network code.
     *
     * @param networkInfoCode the new network code
     */
    public void setNetworkCode(int networkInfoCode) {
        networkInfo.setSubType(networkInfoCode);
    }

    /**
     * Sets the network info.
     *
     * @param info the new network info
     */
    public void setNetworkInfo(NetworkSnapshot info) {
        // Replaces the whole snapshot, so name, id and code set earlier are dropped. Passing null
        // makes the network getters and setters throw NullPointerException.
        networkInfo = info;
    }

    /**
     * Gets the end time.
     *
     * @return the end time
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Sets the end time.
     *
     * @param endTime the new end time
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Sets the bytes downloaded.
     *
     * @param bytesDownloaded the new bytes downloaded
     */
    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    /**
     * Gets the stream count.
     *
     * @return the stream count
     */
    public int getStreamCount() {
        return streamCount;
    }

    /**
     * Sets the stream count.
     *
     * @param streamCount the new stream count
     */
    public void setStreamCount(int streamCount) {
        this.streamCount = streamCount;
    }

    /**
     * Gets the chunk count.
     *
     * @return the chunk count
     */
    public int getChunkCount() {
        return chunkCount;
    }

    /**
     * Sets the chunk count.
     *
     * @param chunkCount the new chunk count
     */
    public void setChunkCount(int chunkCount) {
        this.chunkCount = chunkCount;
    }

    /**
     * Gets the connect time.
     *
     * @return the connect time
     */
    public long getConnectTime() {
        return connectTime;
    }

    /**
     * Sets the connect time.
     *
     * @param connectTime the new connect time
     */
    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    /**
     * Gets the bytes uploaded.
     *
     * @return the bytes uploaded
     */
    public long getBytesUploaded() {
        return bytesUploaded;
    }

    /**
     * Sets the bytes uploaded.
     *
     * @param bytesUploaded the new bytes uploaded
     */
    public void setBytesUploaded(long bytesUploaded) {
        this.bytesUploaded = bytesUploaded;
    }

    /**
     * Gets the download url.
     *
     * @return the download url
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Sets the download url.
     *
     * @param downloadUrl the new download url
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Gets the upload url.
     *
     * @return the upload url
     */
    public String getUploadUrl() {
        return uploadUrl;
    }

    /**
     * Sets the upload url.
     *
     * @param uploadUrl the new upload url
     */
    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /**
     * Gets the sample size.
     *
     * @return the sample size
     */
    public int getSampleSize() {
        return sampleSize;
    }

    /**
     * Sets the sample size.
     *
     * @param sampleSize the new sample size
     */
    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    /**
     * Gets the duration.
     *
     * @return the duration
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Sets the duration.
     *
     * @param duration the new duration
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Gets the start time.
     *
     * @return the start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Sets the start time.
     *
     * @param startTime the new start time
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Gets the server address.
     *
     * @return the server address
     */
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Sets the server address.
     *
     * @param serverAddress the new server address
     */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Gets the upload speed.
     *
     * @return the upload speed
     */
    public double getUploadSpeed() {
        return uploadSpeed;
    }

    /**
     * Gets the download speed.
     *
     * @return the download speed
     */
    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    /**
     * Sets the upload speed.
     *
     * @param uploadSpeed the new upload speed
     */
    public void setUploadSpeed(double uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    /**
     * Sets the download speed.
     *
     * @param downloadSpeed the new download speed
     */
    public void setDownloadSpeed(double downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    /**
     * Sets the peak speed.
     *
     * @param peakSpeed the new peak speed
     */
    public void setPeakSpeed(double peakSpeed) {
        this.peakSpeed = peakSpeed;
    }

    /**
     * Sets the average speed.
     *
     * @param averageSpeed the new average speed
     */
    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    /**
     * Sets the thread count.
     *
     * @param threadCount the new thread count
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Sets the connection count.
     *
     * @param connectionCount the new connection count
     */
    public void setConnectionCount(int connectionCount) {
        this.connectionCount = connectionCount;
    }

    /**
     * Checks if is secure.
     *
     * @return true, if is secure
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Checks if is mobile.
     *
     * @return true, if is mobile
     */
    public boolean isMobile() {
        return mobile;
    }

    /**
     * Checks if is roaming.
     *
     * @return true, if is roaming
     */
    public boolean isRoaming() {
        return roaming;
    }

    /**
     * Checks if is wifi.
     *
     * @return true, if is wifi
     */
    public boolean isWifi() {
        return wifi;
    }

    /**
     * Checks if is finished.
     *
     * @return true, if is finished
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Checks if is cancelled.
     *
     * @return true, if is cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets the secure.
     *
     * @param secure the new secure
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Sets the mobile.
     *
     * @param mobile the new mobile
     */
    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    /**
     * Sets the roaming.
     *
     * @param roaming the new roaming
     */
    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    /**
     * Sets the wifi.
     *
     * @param wifi the new wifi
     */
    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    /**
     * Sets the finished.
     *
     * @param finished the new finished
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Sets the cancelled.
     *
     * @param cancelled the new cancelled
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Gets the flags.
     *
     * @return the flags
     */
    public int getFlags() {
        // Packs the six booleans into bits 0 to 5, with secure in the lowest bit and finished in
        // the highest. For example, secure, wifi and finished give 1 + 2 + 32 = 35. The highest
        // possible value is 63, so the byte casts never turn the result negative. The bit
        // positions must match setFlags, because stored values are read back through it.
        byte flags = 0;
        flags = (byte) (((isSecure() ? 1 : 0) << 0) | flags);
        flags = (byte) (((isWifi() ? 1 : 0) << 1) | flags);
        flags = (byte) (((isMobile() ? 1 : 0) << 2) | flags);
        flags = (byte) (((isRoaming() ? 1 : 0) << 3) | flags);
        flags = (byte) (((isCancelled() ? 1 : 0) << 4) | flags);
        flags = (byte) (((isFinished() ? 1 : 0) << 5) | flags);
        return flags;
    }

    /**
     * Sets the flags.
     *
     * @param flags the new flags
     */
    public void setFlags(int flags) {
        // Reads the same bit layout that getFlags writes, so setFlags(getFlags()) restores all six
        // flags. Bits above 5 are ignored. A value such as 35 sets secure, wifi and finished and
        // clears the rest.
        secure = (flags & 1) > 0; 				// 00 00 00 01
        wifi = ((flags >>1) & 1) > 0; 			// 00 00 00 10
        mobile = ((flags >>2) & 1) > 0;			// 00 00 01 00
        roaming = ((flags >>3) & 1) > 0;		// 00 00 10 00
        cancelled = ((flags >>4) & 1) > 0;		// 00 01 00 00
        finished = ((flags >>5) & 1) > 0;		// 00 10 00 00
    }

    /**
     * Gets the thread count.
     *
     * @return the thread count
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Gets the connection count.
     *
     * @return the connection count
     */
    public int getConnectionCount() {
        return connectionCount;
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp the new timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Gets the average speed.
     *
     * @return the average speed
     */
    public double getAverageSpeed() {
        return averageSpeed;
    }

    /**
     * Gets the peak speed.
     *
     * @return the peak speed
     */
    public double getPeakSpeed() {
        return peakSpeed;
    }

    /**
     * Gets the throughput.
     *
     * @return the throughput
     */
    public double getThroughput() {
    	// When both directions were measured, the slower one is reported. For example, 20 up and
    	// 50 down gives 20.
    	if (uploadSpeed > 0 && downloadSpeed >0)
    		return Math.min(uploadSpeed, downloadSpeed);
    	else {
    		// When only one direction is positive, that one is returned. Zero or negative speeds
    		// count as not measured.
    		if (uploadSpeed > 0)
    			return uploadSpeed;
    		if (downloadSpeed > 0)
    			return downloadSpeed;
    	}
    	// Neither direction has a positive speed.
    	return 0.0;
    }

    /**
     * Sets the calculation method.
     *
     * @param method the new calculation method
     */
    public void setCalculationMethod(ThroughputCalculationMethod method) {
        calculationMethod = method;
    }

    /**
     * Gets the calculation method.
     *
     * @return the calculation method
     */
    public ThroughputCalculationMethod getCalculationMethod() {
        return calculationMethod;
    }
}
