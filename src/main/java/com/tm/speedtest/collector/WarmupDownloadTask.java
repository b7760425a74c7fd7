/*
 * Downloads a test file once, discards its contents, and then posts 320 to the handler. A failure
 * or an interrupt just ends the download and reports no status, so 320 only signals that the task
 * finished.
 */
package com.tm.speedtest.collector;

import android.os.Handler;

import com.tm.common.DataCodec;
import com.tm.common.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Downloads a test file once before the measurement starts.
 */
public class WarmupDownloadTask extends BaseTask {

  private static final String TAG = "RO.PreDLMultiTask";
  private static final int DL_BUFFER_SIZE = 131072;

  private final Handler handler;

  private final String url;

  private boolean running = true;
  private InputStream inputStream = null;
  private HttpURLConnection connection = null;

  public WarmupDownloadTask(Handler handler, String baseUrl) {
    // Each instance adds its own random query value, which may be negative, so repeated warm-ups
    // request different URLs.
    String testUrl = baseUrl + "/testfolder/testvec_00512.bin?param=" + new Random().nextInt();

    this.url = testUrl;
    this.handler = handler;
  }

  @Override
  public void run() {

    Thread myThread = Thread.currentThread();
    byte[] buffer = new byte[DL_BUFFER_SIZE];

    do {
      // check if we have been interrupted
      if (myThread.isInterrupted() || !running) {
        break;
      }

      URL urlCon = null;

      try {
        urlCon = new URL(url);
        connection = (HttpURLConnection) urlCon.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        inputStream = connection.getInputStream();

      } catch (Exception e) {
        interrupt();
        Logger.logException(TAG, e);
        break;
      }

      // stream the Data
      try {
        // The data is thrown away; reading stops at end of stream, on a zero-size read, or once
        // the task is interrupted.
        int size = inputStream.read(buffer);

        while (size > 0 && !myThread.isInterrupted() && running) {
          size = inputStream.read(buffer);
        }
      } catch (Exception e) {
        interrupt();
        break;
      }

      // Releases the stream and connection after a successful read as well.
      interrupt();
    } while (false);

    handler.obtainMessage(320, null).sendToTarget();
    Logger.logInfo("Speedtest_Speed", "Init DL done");
  }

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

}
