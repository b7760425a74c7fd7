/*
 * Runs the system ping command for a host and posts the parsed result. run sends 302 once the
 * process starts, waits for it to exit, reads its whole standard output into a buffer, and hands
 * the text, host, status and message to PingUtils.parsePingResult. The resulting builder, tagged
 * with the PingTarget, is posted as 304 even when it is null. interrupt closes the streams and
 * destroys the process.
 */
package com.tm.speedtest.collector;

import android.os.Handler;

import com.tm.common.DataCodec;
import com.tm.netprobe.PingUtils;
import com.tm.speedtest.TestConfig;
import com.tm.v.query.QueryResultBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs the system ping command and posts the parsed result to the handler.
 */
public final class PingTask extends BaseTask {

  public enum PingTarget {
    ICMP_URL, ICMP_GATEWAY
  }

  /**
   * Replaced in the constructor by the TestConfig ping options.
   */
  private static final String DEFAULT_PING_OPTIONS = "-c 5";

  private final Handler handler;
  private final String host;
  private PingTarget target;

  private boolean running = true;
  private Process process = null;
  private InputStream inputStream = null;
  private ByteArrayOutputStream output = null;
  private String pingOptions = DEFAULT_PING_OPTIONS;

  public PingTask(Handler handler, String host, PingTarget target, TestConfig testConfig) {
    this.handler = handler;
    this.host = host;
    this.target = target;
    this.pingOptions = testConfig.getPingOptions();
  }

  @Override
  public void run() {
    Thread myThread = Thread.currentThread();

    int status = 0;
    String message = "";

    do {
      // check if we have been interrupted
      if (myThread.isInterrupted() || !running) {
        break;
      }

      // execute the ping command
      Runtime runtime = Runtime.getRuntime();
      try {
        // Each array element is passed to ping as one argument, without shell parsing.
        process = runtime.exec(new String[] { "ping", this.pingOptions, this.host });
      } catch (Exception e) {
        status = 506;
        message = e.getMessage();
        running = false;
        break;
      }

      if (process != null) {
        try {
          handler.sendEmptyMessage(302); // start
          // The whole ping run finishes before any output is read; an exception during the wait
          // gives status 506.
          process.waitFor();
        } catch (Exception e) {
          status = 506;
          message = e.getMessage();
          running = false;
          break;
        }

        try {
          inputStream = process.getInputStream();
        } catch (Exception e) {
          status = 503;
          message = e.getMessage();
          running = false;
          break;
        }

        byte[] buffer = new byte[1024];
        int size = 0;
        output = new ByteArrayOutputStream();

        // Reads until read returns -1; a read error stops with 503 but keeps whatever was already
        // buffered.
        while (size > -1) {
          try {
            size = inputStream.read(buffer);
            if (size > 0) {
              output.write(buffer, 0, size);
            }
          } catch (Exception e) {
            status = 503;
            message = e.getMessage();
            running = false;
            break;
          }
        }
      } else {
        status = 503;
        message = "Ping failed";
      }

      running = false;
    } while (false);

    String result = null;

    // output stays null when the command never started, so the parser then receives null text
    // together with the error status.
    if (output != null) {
      result = output.toString();
    }

    QueryResultBuilder queryResultBuilder = PingUtils.parsePingResult(result, host, status, message);

    if (queryResultBuilder != null) {
      queryResultBuilder.setTarget(target);
    }

    handler.obtainMessage(304, queryResultBuilder).sendToTarget();
  }

  @Override
  public void interrupt() {
    running = false;
    DataCodec.closeQuietly(inputStream);
    DataCodec.closeQuietly(output);

    if (process != null) {
      process.destroy();
    }
  }
}
