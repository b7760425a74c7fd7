/*
 * Makes one HTTP request with HttpTimingProbe and reports it to the handler twice. A 322 message,
 * sent 3 s later, carries the start timestamp and a QueryRequest result. An immediate 911 message
 * carries 40 for failure or 0 for success. The failing stage sets status 501 for the URL, 502 for
 * connect, 503 for request and headers, and 504 for the body.
 */
package com.tm.speedtest.collector;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tm.netprobe.HttpTimingProbe;
import com.tm.v.query.QueryRequest;

import java.net.URL;

/**
 * Fetches the given URL once using the HTTP timing probe and reports the connection result.
 */

public class HttpFetchTask extends BaseTask {

  private static final String EXTRA_TASK_INIT = "TASK_INIT_TS";
  private static final String EXTRA_CONN_RESULT = "CONN_RESULT";

  private long initMillis = 0;
  private final Handler handler;
  private String url = "";
  private boolean running = true;

  public HttpFetchTask(Handler handler, String url, long initMillis) {
    this.handler = handler;
    this.url = url;
    this.initMillis = initMillis;
  }

  @Override
  public void run() {
    int status = 0;
    int responseCode = 0;
    String message = "";
    HttpTimingProbe timing = null;

    // Runs at most once: each failure breaks and success clears running. If interrupt came first,
    // no request is made and the result holds status 0 with an empty message.
    while (running) {
      URL urlCon;
      try {
        urlCon = new URL(url);
      } catch (Exception e1) {
        status = 501;
        message = e1.getMessage();
        break;
      }

      timing = new HttpTimingProbe(urlCon);

      try {
        timing.connect();
      } catch (Exception e1) {
        status = 502;
        message = e1.getMessage();
        break;
      }

      try {
        timing.sendRequest();
        timing.readResponseHeaders();
        timing.parseResponseHeaders();
      } catch (Exception e1) {
        status = 503;
        message = e1.getMessage();
        break;
      }

      try {
        timing.readContent();
      } catch (Exception e1) {
        status = 504;
        message = e1.getMessage();
        break;
      }

      responseCode = timing.getHeaders().getStatusCode();
      running = false;
    }

    // Without a probe (bad URL or an early interrupt), a bare QueryRequest carries the error code
    // and message instead.
    if (timing != null) {
      timing.disconnect();
      sendResult(initMillis, timing.buildResult(status, message));
    } else {
      sendResult(initMillis, new QueryRequest().setErrorCode(status).setErrorMessage(message));
    }

    // Failure means a stage error or any status code other than 200 or 304; for example, a 404
    // with status 0 gives 40.
    Integer resultCode = status > 0 || responseCode != 200 && responseCode != 304 ? 40 : 0;
    if (handler != null) handler.obtainMessage(911, resultCode).sendToTarget();
  }

  private void sendResult(long ts, QueryRequest result) {
    Message msg = new Message();
    msg.what = 322;
    Bundle bundle = new Bundle();
    bundle.putLong(EXTRA_TASK_INIT, ts);
    bundle.putParcelable(EXTRA_CONN_RESULT, result);
    msg.setData(bundle);
    if (handler != null) handler.sendMessageDelayed(msg, 3000);
  }

  @Override
  public void interrupt() {
    running = false;
  }
}
