/*
 * Runs one HTTP GET download and feeds its timing to a ThroughputCollector. run records setup
 * milestones 0 to 4 as elapsed time plus total received bytes. It then reads the body in 128 KiB
 * chunks, adding each read's start, end and size to the SampleBuffer, until the stream ends, the
 * task is stopped, or the collector reports its limit. The remote IP and the DNS servers go into
 * the list and set passed in. A failure stores a TaskError and stops the task, and every path ends
 * in a single onTaskFinished call with the status and message.
 */
package com.tm.speedtest.collector;

import android.net.TrafficStats;

import com.tm.common.DataCodec;
import com.tm.common.DnsServers;
import com.tm.common.Logger;
import com.tm.netprobe.PingUtils;
import com.tm.network.SystemInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Downloads data over an HTTP connection and records throughput samples.
 */
public class DownloadTask extends BaseTask {

  private static final String TAG = "RO.DLMultiTask";
  /**
   * 128 KiB per read, which caps the byte count of each recorded sample.
   */
  private static final int DL_BUFFER_SIZE = 131072;

  private final List<TaskError> errors;
  private final Set<InetAddress> addresses;
  private final ArrayList<String> remoteIps;
  private final ThroughputCollector monitor;
  private final ThroughputCollector.SampleBuffer recorder;
  private final String url;

  private boolean running = true;
  private InputStream inputStream = null;
  private HttpURLConnection connection = null;

  DownloadTask(ThroughputCollector monitor, ThroughputCollector.SampleBuffer recorder, String url, ArrayList<String> remoteIps, Set<InetAddress> addresses, List<TaskError> errors) {
    this.monitor = monitor;
    this.recorder = recorder;
    this.url = url;
    this.remoteIps = remoteIps;
    this.addresses = addresses;
    this.errors = errors;
  }

  @Override
  public void run() {
    Thread myThread = Thread.currentThread();

    byte[] buffer = new byte[DL_BUFFER_SIZE];

    // Stays 0 on success; 501 marks a bad URL, 502 opening or connecting, 503 getting the input
    // stream, and 505 reading the body.
    int status = 0;
    String message = "";

    // The do-while(false) makes a single pass, so every break jumps straight to onTaskFinished.
    do {
      // check if we have been interrupted
      if (myThread.isInterrupted() || !running) {
        break;
      }

      long t1 = SystemInfo.getElapsedRealtime();
      long rx1 = TrafficStats.getTotalRxBytes();

      // Milestones 0 to 4 bracket URL parsing, opening, connecting and getting the input stream,
      // which lets the collector separate setup time from transfer time.
      monitor.recordSampleAt(0, t1, rx1);

      URL urlCon = null;

      try {
        urlCon = new URL(this.url);

        long rx2 = TrafficStats.getTotalRxBytes();
        long t2 = SystemInfo.getElapsedRealtime();

        monitor.recordSampleAt(1, t2, rx2);
      } catch (Exception e) {
        status = 501;
        message = e.getMessage();

        Logger.logException(TAG, e);
        // addError also calls interrupt, so the stream and connection are released before
        // onTaskFinished runs.
        addError(TaskError.fromException(501, e));
        break;
      }

      // try to connect
      try {
        connection = (HttpURLConnection) urlCon.openConnection();
        connection.setRequestMethod("GET");

        long rx3 = TrafficStats.getTotalRxBytes();
        long t3 = SystemInfo.getElapsedRealtime();

        monitor.recordSampleAt(2, t3, rx3);

        connection.connect();
      } catch (Exception e) {
        status = 502;
        message = e.getMessage();

        Logger.logException(TAG, e);
        addError(TaskError.fromException(502, e));
        break;
      }

      remoteIps.add(PingUtils.resolveHostAddress(urlCon));

      addresses.addAll(DnsServers.getDnsServers());

      // open the input stream
      try {
        long rx4 = TrafficStats.getTotalRxBytes();
        long t4 = SystemInfo.getElapsedRealtime();

        monitor.recordSampleAt(3, t4, rx4);

        inputStream = connection.getInputStream();

        long rx = TrafficStats.getTotalRxBytes();
        long t = SystemInfo.getElapsedRealtime();

        monitor.recordSampleAt(4, t, rx);
      } catch (Exception e) {
        status = 503;
        message = e.getMessage();

        Logger.logException(TAG, e);
        addError(TaskError.fromException(503, e));

        break;
      }

      // stream the Data..
      try {
        long t1_ = SystemInfo.getElapsedRealtime(), t2_;
        // The first read is recorded before any check, so even an immediate end of stream (size
        // -1) is passed to addSample.
        int size = inputStream.read(buffer);

        t2_ = SystemInfo.getElapsedRealtime();
        recorder.addSample(t1_, t2_, size);

        do {
          if (size <= 0 || myThread.isInterrupted() || !running) {
            break;
          }

          t1_ = SystemInfo.getElapsedRealtime();
          size = inputStream.read(buffer);

          t2_ = SystemInfo.getElapsedRealtime();
          recorder.addSample(t1_, t2_, size);
        } while (!monitor.hasReachedLimit());
      } catch (Exception e) {
        status = 505;
        message = e.getMessage();
        addError(TaskError.fromException(505, e));
        break;
      }

      // Releases the stream and connection after a normal finish as well.
      interrupt();
    } while (false);

    monitor.onTaskFinished(status, message);
  }

  /**
   * Clears running so the loops stop at their next check, then releases the stream and connection.
   * run and addError both call it as well, and the null check with connection = null lets it run
   * again after a disconnect.
   */
  @Override
  public void interrupt() {
    running = false;
    Logger.logVerbose(TAG, "Interrupt()");

    DataCodec.closeQuietly(inputStream);

    if (connection != null) {
      Logger.logVerbose(TAG, "Disconnect HttpURLConnection.");
      try {
        connection.disconnect();
        connection = null;
      } catch (Exception e) {
        Logger.logExceptionDetailed(TAG, e, "Could not disconnect.", false);
      }
    }

    Logger.logVerbose(TAG, "Interrupt done.");
  }

  /**
   * The error goes into the shared list only when both the list and the error are non-null;
   * interrupt runs either way.
   */
  public void addError(TaskError error) {
    if (errors != null && error != null) {
      errors.add(error);
    }
    interrupt();
  }
}
