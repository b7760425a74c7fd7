package com.tm.v.speedtest;

import com.tm.netprobe.NetworkSnapshot;
import com.tm.v.query.QueryResult;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

/**
 * The Class SpeedTestResult.
 */
public class SpeedTestResult {

    /** The downlink throughput. */
    int downlinkThroughput = 0;
    /** The uplink throughput. */
    int uplinkThroughput = 0;
    /** The icmp ping min. */
    double icmpPingMin = 0;
    /** The http ping min. */
    double httpPingMin = 0;

    /** The calculation method. */
    ThroughputCalculationMethod calculationMethod = ThroughputCalculationMethod.AVERAGE;

    /** The network info. */
    private NetworkSnapshot networkInfo = new NetworkSnapshot();
    /** The timestamp. */
    protected long timestamp = 0;
    /** The longitude. */
    protected double longitude = 0;
    /** The latitude. */
    protected double latitude = 0;
    /** The download bytes. */
    int downloadBytes = 0;
    /** The upload bytes. */
    int uploadBytes = 0;
    /** The icmp ping avg. */
    double icmpPingAvg = 0;
    /** The icmp ping max. */
    double icmpPingMax = 0;
    /** The icmp ping mdev. */
    double icmpPingMdev = 0;
    /** The http ping avg. */
    double httpPingAvg = 0;
    /** The http ping max. */
    double httpPingMax = 0;
    /** The http ping deviation. */
    double httpPingDeviation = 0;
    /** The website url. */
    String websiteUrl = "";
    /** The website kilobytes. */
    int websiteKilobytes = 0;
    /** The website load time. */
    int websiteLoadTime = 0;
    /** The feedback download. */
    int feedbackDownload = 0;
    /** The feedback upload. */
    int feedbackUpload = 0;
    /** The feedback ping. */
    int feedbackPing = 0;
    /** The status text. */
    String statusText = "";
    /** The query result. */
    private QueryResult queryResult = null;
    /** The video title. */
    String videoTitle = "";
    /** The video url. */
    protected String videoUrl = "";
    /** The video resolution. */
    protected String videoResolution = "";
    /** The video duration. */
    long videoDuration = 0L;
    /** The video throughput. */
    long videoThroughput = 0L;
    /** The video bytes. */
    long videoBytes = 0L;
    /** The video load time. */
    long videoLoadTime = 0L;
    /** The video stall time. */
    long videoStallTime = 0L;
    /** The video stall count. */
    int videoStallCount = 0;
    /** The feedback video load time. */
    int feedbackVideoLoadTime = 0;
    /** The feedback video stall time. */
    int feedbackVideoStallTime = 0;
    /** The feedback video throughput. */
    long feedbackVideoThroughput = 0;
    /** The download enabled. */
    boolean downloadEnabled = false;
    /** The upload enabled. */
    boolean uploadEnabled = false;
    /** The ping http enabled. */
    boolean pingHttpEnabled = false;
    /** The ping enabled. */
    boolean pingEnabled = false;
    /** The quality test enabled. */
    boolean qualityTestEnabled = false;
    /** The web download enabled. */
    boolean webDownloadEnabled = false;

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
     * Gets the download bytes.
     *
     * @return the download bytes
     */
    public int getDownloadBytes() {
        return downloadBytes;
    }

    /**
     * Sets the download bytes.
     *
     * @param downloadBytes the new download bytes
     */
    public void setDownloadBytes(int downloadBytes) {
        this.downloadBytes = downloadBytes;
    }

    /**
     * Gets the upload bytes.
     *
     * @return the upload bytes
     */
    public int getUploadBytes() {
        return uploadBytes;
    }

    /**
     * Sets the upload bytes.
     *
     * @param uploadBytes the new upload bytes
     */
    public void setUploadBytes(int uploadBytes) {
        this.uploadBytes = uploadBytes;
    }

    /**
     * Gets the website url.
     *
     * @return the website url
     */
    public String getWebsiteUrl() {
        return websiteUrl;
    }

    /**
     * Sets the website url.
     *
     * @param websiteUrl the new website url
     */
    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    /**
     * Gets the website kilobytes.
     *
     * @return the website kilobytes
     */
    public int getWebsiteKilobytes() {
        return websiteKilobytes;
    }

    /**
     * Sets the website kilobytes.
     *
     * @param websiteKilobytes the new website kilobytes
     */
    public void setWebsiteKilobytes(int websiteKilobytes) {
        this.websiteKilobytes = websiteKilobytes;
    }

    /**
     * Gets the website load time.
     *
     * @return the website load time
     */
    public int getWebsiteLoadTime() {
        return websiteLoadTime;
    }

    /**
     * Sets the website load time.
     *
     * @param websiteLoadTime the new website load time
     */
    public void setWebsiteLoadTime(int websiteLoadTime) {
        this.websiteLoadTime = websiteLoadTime;
    }

    /**
     * Computes the throughput of the web test from the loaded kilobytes and the loading time in
     * milliseconds.
     *
     * @return the web throughput in kbit/s, 0 without a loading time
     */
    public double computeWebThroughput() {
        return websiteLoadTime > 0 ? websiteKilobytes * 8 * 1000d / websiteLoadTime : 0;
    }

    /**
     * Sets the feedback download.
     *
     * @param feedbackDownload the new feedback download
     */
    public void setFeedbackDownload(int feedbackDownload) {
        this.feedbackDownload = feedbackDownload;
    }

    /**
     * Gets the feedback download.
     *
     * @return the feedback download
     */
    public int getFeedbackDownload() {
        return feedbackDownload;
    }

    /**
     * Sets the feedback upload.
     *
     * @param feedbackUpload the new feedback upload
     */
    public void setFeedbackUpload(int feedbackUpload) {
        this.feedbackUpload = feedbackUpload;
    }

    /**
     * Gets the feedback upload.
     *
     * @return the feedback upload
     */
    public int getFeedbackUpload() {
        return feedbackUpload;
    }

    /**
     * Sets the feedback ping.
     *
     * @param feedbackPing the new feedback ping
     */
    public void setFeedbackPing(int feedbackPing) {
        this.feedbackPing = feedbackPing;
    }

    /**
     * Gets the feedback ping.
     *
     * @return the feedback ping
     */
    public int getFeedbackPing() {
        return feedbackPing;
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
     * Gets the icmp ping avg.
     *
     * @return the icmp ping avg
     */
    public double getIcmpPingAvg() {
        return icmpPingAvg;
    }

    /**
     * Sets the icmp ping avg.
     *
     * @param icmpPingAvg the new icmp ping avg
     */
    public void setIcmpPingAvg(double icmpPingAvg) {
        this.icmpPingAvg = icmpPingAvg;
    }

    /**
     * Gets the icmp ping max.
     *
     * @return the icmp ping max
     */
    public double getIcmpPingMax() {
        return icmpPingMax;
    }

    /**
     * Sets the icmp ping max.
     *
     * @param icmpPingMax the new icmp ping max
     */
    public void setIcmpPingMax(double icmpPingMax) {
        this.icmpPingMax = icmpPingMax;
    }

    /**
     * Gets the icmp ping mdev.
     *
     * @return the icmp ping mdev
     */
    public double getIcmpPingMdev() {
        return icmpPingMdev;
    }

    /**
     * Sets the icmp ping mdev.
     *
     * @param icmpPingMdev the new icmp ping mdev
     */
    public void setIcmpPingMdev(double icmpPingMdev) {
        this.icmpPingMdev = icmpPingMdev;
    }

    /**
     * Gets the http ping avg.
     *
     * @return the http ping avg
     */
    public double getHttpPingAvg() {
        return httpPingAvg;
    }

    /**
     * Sets the http ping avg.
     *
     * @param httpPingAvg the new http ping avg
     */
    public void setHttpPingAvg(double httpPingAvg) {
        this.httpPingAvg = httpPingAvg;
    }

    /**
     * Sets the http ping max.
     *
     * @param httpPingMax the new http ping max
     */
    public void setHttpPingMax(double httpPingMax) {
        this.httpPingMax = httpPingMax;
    }

    /**
     * Gets the http ping max.
     *
     * @return the http ping max
     */
    public double getHttpPingMax() {
        return httpPingMax;
    }

    /**
     * Gets the http ping deviation.
     *
     * @return the http ping deviation
     */
    public double getHttpPingDeviation() {
        return httpPingDeviation;
    }

    /**
     * Sets the http ping deviation.
     *
     * @param httpPingDeviation the new http ping deviation
     */
    public void setHttpPingDeviation(double httpPingDeviation) {
        this.httpPingDeviation = httpPingDeviation;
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
     * Gets the network type.
     *
     * @return the network type
     */
    public int getNetworkType() {
        // The network type is kept in the snapshot.
        return networkInfo.getNetworkType();
    }

    /**
     * Sets the network type.
     *
     * @param networkType the new network type
     */
    public void setNetworkType(int networkType) {
        networkInfo.setNetworkType(networkType);
    }

    /**
     * Gets the network subtype.
     *
     * @return the network subtype
     */
    public int getNetworkSubtype() {
        // The network subtype is kept in the snapshot.
        return networkInfo.getSubType();
    }

    /**
     * Gets the video bytes.
     *
     * @return the video bytes
     */
    public long getVideoBytes() {
        return videoBytes;
    }

    /**
     * Sets the network subtype.
     *
     * @param networkSubtype the new network subtype
     */
    public void setNetworkSubtype(int networkSubtype) {
        networkInfo.setSubType(networkSubtype);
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
     * Gets the video throughput.
     *
     * @return the video throughput
     */
    public long getVideoThroughput() {
        return videoThroughput;
    }

    /**
     * Sets the video throughput.
     *
     * @param videoThroughput the new video throughput
     */
    public void setVideoThroughput(long videoThroughput) {
        this.videoThroughput = videoThroughput;
    }

    /**
     * Sets the video bytes.
     *
     * @param videoBytes the new video bytes
     */
    public void setVideoBytes(long videoBytes) {
        this.videoBytes = videoBytes;
    }

    /**
     * Gets the feedback video load time.
     *
     * @return the feedback video load time
     */
    public int getFeedbackVideoLoadTime() {
        return feedbackVideoLoadTime;
    }

    /**
     * Sets the feedback video load time.
     *
     * @param feedbackVideoLoadTime the new feedback video load time
     */
    public void setFeedbackVideoLoadTime(int feedbackVideoLoadTime) {
        this.feedbackVideoLoadTime = feedbackVideoLoadTime;
    }

    /**
     * Gets the feedback video stall time.
     *
     * @return the feedback video stall time
     */
    public int getFeedbackVideoStallTime() {
        return feedbackVideoStallTime;
    }

    /**
     * Sets the feedback video stall time.
     *
     * @param feedbackVideoStallTime the new feedback video stall time
     */
    public void setFeedbackVideoStallTime(int feedbackVideoStallTime) {
        this.feedbackVideoStallTime = feedbackVideoStallTime;
    }

    /**
     * Gets the feedback video throughput.
     *
     * @return the feedback video throughput
     */
    public long getFeedbackVideoThroughput() {
        return feedbackVideoThroughput;
    }

    /**
     * Sets the feedback video throughput.
     *
     * @param feedbackVideoThroughput the new feedback video throughput
     */
    public void setFeedbackVideoThroughput(long feedbackVideoThroughput) {
        this.feedbackVideoThroughput = feedbackVideoThroughput;
    }

    /**
     * Gets the video load time.
     *
     * @return the video load time
     */
    public long getVideoLoadTime() {
        return videoLoadTime;
    }

    /**
     * Sets the video load time.
     *
     * @param videoLoadTime the new video load time
     */
    public void setVideoLoadTime(long videoLoadTime) {
        this.videoLoadTime = videoLoadTime;
    }

    /**
     * Gets the video url.
     *
     * @return the video url
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Sets the video url.
     *
     * @param videoUrl the new video url
     */
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Gets the video resolution.
     *
     * @return the video resolution
     */
    public String getVideoResolution() {
        return videoResolution;
    }

    /**
     * Sets the video resolution.
     *
     * @param videoResolution the new video resolution
     */
    public void setVideoResolution(String videoResolution) {
        this.videoResolution = videoResolution;
    }

    /**
     * Gets the video stall count.
     *
     * @return the video stall count
     */
    public int getVideoStallCount() {
        return videoStallCount;
    }

    /**
     * Sets the video stall count.
     *
     * @param videoStallCount the new video stall count
     */
    public void setVideoStallCount(int videoStallCount) {
        this.videoStallCount = videoStallCount;
    }

    /**
     * Gets the video stall time.
     *
     * @return the video stall time
     */
    public long getVideoStallTime() {
        return videoStallTime;
    }

    /**
     * Sets the video stall time.
     *
     * @param videoStallTime the new video stall time
     */
    public void setVideoStallTime(long videoStallTime) {
        this.videoStallTime = videoStallTime;
    }

    /**
     * Gets the video duration.
     *
     * @return the video duration
     */
    public long getVideoDuration() {
        return videoDuration;
    }

    /**
     * Sets the video duration.
     *
     * @param videoDuration the new video duration
     */
    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * Gets the video title.
     *
     * @return the video title
     */
    public String getVideoTitle() {
        return videoTitle;
    }

    /**
     * Sets the video title.
     *
     * @param videoTitle the new video title
     */
    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    /**
     * Gets the icmp ping min.
     *
     * @return the icmp ping min
     */
    public double getIcmpPingMin() {
        return icmpPingMin;
    }

    /**
     * Gets the http ping min.
     *
     * @return the http ping min
     */
    public double getHttpPingMin() {
        return httpPingMin;
    }

    /**
     * Sets the icmp ping min.
     *
     * @param icmpPingMin the new icmp ping min
     */
    public void setIcmpPingMin(double icmpPingMin) {
        this.icmpPingMin = icmpPingMin;
    }

    /**
     * Sets the http ping min.
     *
     * @param httpPingMin the new http ping min
     */
    public void setHttpPingMin(double httpPingMin) {
        this.httpPingMin = httpPingMin;
    }

    /**
     * Sets the latitude.
     *
     * @param latitude the new latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Sets the longitude.
     *
     * @param longitude the new longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Sets the downlink throughput.
     *
     * @param downlinkThroughput the new downlink throughput
     */
    public void setDownlinkThroughput(int downlinkThroughput) {
        this.downlinkThroughput = downlinkThroughput;
    }

    /**
     * Sets the uplink throughput.
     *
     * @param uplinkThroughput the new uplink throughput
     */
    public void setUplinkThroughput(int uplinkThroughput) {
        this.uplinkThroughput = uplinkThroughput;
    }

    /**
     * Checks if is download enabled.
     *
     * @return true, if is download enabled
     */
    public boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    /**
     * Checks if is ping http enabled.
     *
     * @return true, if is ping http enabled
     */
    public boolean isPingHttpEnabled() {
        return pingHttpEnabled;
    }

    /**
     * Checks if is ping enabled.
     *
     * @return true, if is ping enabled
     */
    public boolean isPingEnabled() {
        return pingEnabled;
    }

    /**
     * Checks if is upload enabled.
     *
     * @return true, if is upload enabled
     */
    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    /**
     * Checks if is web download enabled.
     *
     * @return true, if is web download enabled
     */
    public boolean isWebDownloadEnabled() {
        return webDownloadEnabled;
    }

    /**
     * Checks if is quality test enabled.
     *
     * @return true, if is quality test enabled
     */
    public boolean isQualityTestEnabled() {
        return qualityTestEnabled;
    }

    /**
     * Sets the download enabled.
     *
     * @param downloadEnabled the new download enabled
     */
    public void setDownloadEnabled(boolean downloadEnabled) {
        this.downloadEnabled = downloadEnabled;
    }

    /**
     * Sets the ping http enabled.
     *
     * @param pingHttpEnabled the new ping http enabled
     */
    public void setPingHttpEnabled(boolean pingHttpEnabled) {
        this.pingHttpEnabled = pingHttpEnabled;
    }

    /**
     * Sets the ping enabled.
     *
     * @param pingEnabled the new ping enabled
     */
    public void setPingEnabled(boolean pingEnabled) {
        this.pingEnabled = pingEnabled;
    }

    /**
     * Sets the upload enabled.
     *
     * @param uploadEnabled the new upload enabled
     */
    public void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
    }

    /**
     * Sets the web download enabled.
     *
     * @param webDownloadEnabled the new web download enabled
     */
    public void setWebDownloadEnabled(boolean webDownloadEnabled) {
        this.webDownloadEnabled = webDownloadEnabled;
    }

    /**
     * Sets the quality test enabled.
     *
     * @param qualityTestEnabled the new quality test enabled
     */
    public void setQualityTestEnabled(boolean qualityTestEnabled) {
        this.qualityTestEnabled = qualityTestEnabled;
    }

    /**
     * Gets the flags.
     *
     * @return the flags
     */
    public int getFlags() {
        // Packs the six booleans into bits 0 to 5, with downloadEnabled in the lowest bit and
        // webDownloadEnabled in the highest. For example, downloadEnabled, uploadEnabled and
        // webDownloadEnabled give 1 + 2 + 32 = 35. The highest possible value is 63, so the byte
        // casts never turn the result negative. The bit positions must match setFlags, because
        // stored values are read back through it.
        byte flags = 0;
        flags = (byte) (((isDownloadEnabled() ? 1 : 0) << 0) | flags);
        flags = (byte) (((isUploadEnabled() ? 1 : 0) << 1) | flags);
        flags = (byte) (((isPingHttpEnabled() ? 1 : 0) << 2) | flags);
        flags = (byte) (((isPingEnabled() ? 1 : 0) << 3) | flags);
        flags = (byte) (((isQualityTestEnabled() ? 1 : 0) << 4) | flags);
        flags = (byte) (((isWebDownloadEnabled() ? 1 : 0) << 5) | flags);
        return flags;
    }

    /**
     * Sets the flags.
     *
     * @param flags the new flags
     */
    public void setFlags(int flags) {
        // Reads the same bit layout that getFlags writes, so setFlags(getFlags()) restores all six
        // flags. Bits above 5 are ignored. A value such as 35 sets downloadEnabled, uploadEnabled
        // and webDownloadEnabled and clears the rest.
        downloadEnabled = (flags & 1) > 0; 				// 00 00 00 01
        uploadEnabled = ((flags >>1) & 1) > 0; 			// 00 00 00 10
        pingHttpEnabled = ((flags >>2) & 1) > 0;			// 00 00 01 00
        pingEnabled = ((flags >>3) & 1) > 0;		// 00 00 10 00
        qualityTestEnabled = ((flags >>4) & 1) > 0;		// 00 01 00 00
        webDownloadEnabled = ((flags >>5) & 1) > 0;		// 00 10 00 00
    }

    /**
     * Gets the downlink throughput.
     *
     * @return the downlink throughput
     */
    public int getDownlinkThroughput() {
        return downlinkThroughput;
    }

    /**
     * Gets the uplink throughput.
     *
     * @return the uplink throughput
     */
    public int getUplinkThroughput() {
        return uplinkThroughput;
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
     * Gets the longitude.
     *
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Gets the latitude.
     *
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Gets the smaller of the two ping minimums.
     *
     * @return the smaller ping minimum
     */
    public double getSmallerPingMin() {
    	// When both pings were measured, the smaller minimum is reported. For example, 20 (ICMP)
    	// and 50 (HTTP) give 20.
    	if (icmpPingMin > 0 && httpPingMin >0)
    		return Math.min(icmpPingMin, httpPingMin);
    	else {
    		// When only one minimum is positive, that one is returned. Zero or negative values
    		// count as not measured.
    		if (icmpPingMin > 0)
    			return icmpPingMin;
    		if (httpPingMin > 0)
    			return httpPingMin;
    	}
    	// Neither ping has a positive minimum.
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
