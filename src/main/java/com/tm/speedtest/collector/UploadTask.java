/*
 * Uploads random data over one chunked HTTP connection and feeds its timing to a
 * ThroughputCollector. run records setup milestones 0 to 4 as elapsed time plus total transmitted
 * bytes. It then writes 1 KiB slices of a 600 KiB random buffer, adding each write as a sample,
 * until the collector reports its limit or the task is stopped. Afterwards it reads and discards
 * the server response, with a sample on each side of that read. Failures are stored as TaskError
 * entries in the shared list, and onTaskFinished is called once at the end with the status and
 * message.
 */
package com.tm.speedtest.collector;

import android.net.TrafficStats;

import com.tm.common.DataCodec;
import com.tm.common.DnsServers;
import com.tm.common.Logger;
import com.tm.netprobe.PingUtils;
import com.tm.network.SystemInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Upload task creating a HTTPConnection and streaming data.
 */
public final class UploadTask extends BaseTask {

  private static final String TAG = "RO.ULMultiTask";
  /**
   * The size of every write, and the byte count of every recorded sample.
   */
  private static final int UL_BUFFER_SIZE = 1024;

  private final List<TaskError> errors;
  private Set<InetAddress> addresses;
  private final ArrayList<String> remoteIps;
  private final ThroughputCollector monitor;
  private final ThroughputCollector.SampleBuffer recorder;
  private final String url;

  private boolean running = true;
  private OutputStream outputStream = null;
  private InputStream inputStream = null;
  private HttpURLConnection connection = null;

  UploadTask(ThroughputCollector monitor, ThroughputCollector.SampleBuffer recorder, String url, ArrayList<String> remoteIps, Set<InetAddress> addresses, List<TaskError> errors) {
    this.monitor = monitor;
    this.recorder = recorder;
    this.url = url;
    this.remoteIps = remoteIps;
    this.addresses = addresses;
    this.errors = errors;
  }

  @Override
  public void run() {
    Logger.logVerbose(TAG, "run()");
    Thread myThread = Thread.currentThread();
    int status = 0;
    String message = "";

    // 600 * 1024 = 614400 bytes, filled once and cycled through by the write loop.
    int bufferSize = 600 * UL_BUFFER_SIZE;
    int payload = bufferSize;

    // prepare and fill buffer
    byte[] buffer = new byte[payload];
    // Seeded from the current time, so each run sends different bytes.
    Random r = new Random(SystemInfo.getCurrentTimeMillis());
    r.nextBytes(buffer);

    do {
      if (myThread.isInterrupted() || !running) {
        break;
      }

      long t1 = SystemInfo.getElapsedRealtime();
      long tx1 = TrafficStats.getTotalTxBytes();
      monitor.recordSampleAt(0, t1, tx1);

      URL urlCon;
      try {
        Logger.logVerbose(TAG, "URL=" + this.url);
        urlCon = new URL(this.url);

        long t2 = SystemInfo.getElapsedRealtime();
        long tx2 = TrafficStats.getTotalTxBytes();
        monitor.recordSampleAt(1, t2, tx2);
      } catch (Exception e) {
        status = 501;
        message = e.getMessage();
        addError(TaskError.fromException(501, e));
        Logger.logException(TAG, e);
        break;
      }

      // try to connect
      try {
        connection = (HttpURLConnection) urlCon.openConnection();
        connection.setDoOutput(true);
        // A chunk length of 0 makes HttpURLConnection use its default chunk size, so the body
        // length does not have to be known in advance.
        connection.setChunkedStreamingMode(0);

        long t3 = SystemInfo.getElapsedRealtime();
        long tx3 = TrafficStats.getTotalTxBytes();
        monitor.recordSampleAt(2, t3, tx3);

        connection.connect();

        long t4 = SystemInfo.getElapsedRealtime();
        long tx4 = TrafficStats.getTotalTxBytes();
        monitor.recordSampleAt(3, t4, tx4);
      } catch (Exception e) {
        status = 502;
        message = e.getMessage();
        addError(TaskError.fromException(502, e));
        Logger.logException(TAG, e);
        break;
      }

      remoteIps.add(PingUtils.resolveHostAddress(urlCon));

      addresses.addAll(DnsServers.getDnsServers());

      // Take output stream
      try {
        outputStream = connection.getOutputStream();
        long t5 = SystemInfo.getElapsedRealtime();
        long tx5 = TrafficStats.getTotalTxBytes();
        monitor.recordSampleAt(4, t5, tx5);

      } catch (Exception e) {
        status = 504;
        message = e.getMessage();
        addError(TaskError.fromException(504, e));
        Logger.logException(TAG, e);
        break;
      }

      // stream the Data
      try {
        int index = 0;
        long t1_ = SystemInfo.getElapsedRealtime(), t2_;
        outputStream.write(buffer, 0, UL_BUFFER_SIZE);

        t2_ = SystemInfo.getElapsedRealtime();
        recorder.addSample(t1_, t2_, UL_BUFFER_SIZE);
        
        index += UL_BUFFER_SIZE;

        do {
          if (myThread.isInterrupted() || !running) {
            break;
          }

          t1_ = SystemInfo.getElapsedRealtime();
          outputStream.write(buffer, index, UL_BUFFER_SIZE);

          t2_ = SystemInfo.getElapsedRealtime();
          recorder.addSample(t1_, t2_, UL_BUFFER_SIZE);

          index += UL_BUFFER_SIZE;
          // Wraps before a slice would reach the end. With payload 614400, a write at 612352 moves
          // index to 613376, and 613376 + 1024 = 614400 >= payload, so index resets to 0; slices
          // therefore start at 0 through 612352.
          if (index + UL_BUFFER_SIZE >= payload) {
            index = 0; // restart
          }
        } while (!monitor.hasReachedLimit());

      } catch (Exception e) {
        status = 505;
        message = e.getMessage();
        addError(TaskError.fromException(505, e));
        Logger.logException(TAG, e);
        break;
      }

      // read the server response
      try {
        // A non-200 reply is read from the error stream, which can be null; the read loop checks
        // for that.
        if (connection.getResponseCode() != 200) {
          inputStream = connection.getErrorStream();
        } else {
          inputStream = connection.getInputStream();
        }

        byte[] result_data = new byte[10];
        // These two unindexed samples bracket the time spent reading the server's reply.
        monitor.recordSample(SystemInfo.getElapsedRealtime(), TrafficStats.getTotalTxBytes());
        while (inputStream != null && inputStream.read(result_data) > 0) {
        }
        monitor.recordSample(SystemInfo.getElapsedRealtime(), TrafficStats.getTotalTxBytes());
      } catch (Exception e) {
        // Errors while reading the response are only logged: the status stays unchanged and the
        // upload still counts.
        Logger.logException(TAG, e);
      }
      interrupt();
    } while (false);

    monitor.onTaskFinished(status, message);
  }

  @Override
  public void interrupt() {
    running = false;
    Logger.logVerbose(TAG, "Interrupt()");
    DataCodec.closeQuietly(inputStream);
    DataCodec.closeQuietly(outputStream);

    if (connection != null) {
      Logger.logVerbose(TAG, "Disconnect HttpURLConnection.");
      try {
        connection.disconnect();
        connection = null;
      } catch (Exception e) {
        Logger.logExceptionWithMessage(TAG, e, "Could not disconnect.");
      }
    }

    Logger.logVerbose(TAG, "Interrupt done.");
  }

  /**
   * The error goes into the shared list only when both the list and the error are non-null;
   * interrupt runs either way and stops the write loop.
   */
  public void addError(TaskError error) {
    if (errors != null && error != null) {
      errors.add(error);
    }
    interrupt();
  }
}
