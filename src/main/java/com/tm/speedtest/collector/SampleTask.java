/*
 * Measures HTTP latency by repeating a timed request up to count times. The constructor already
 * posts 310. Each successful probe result gets the remote IP and DNS servers, is added to the
 * list, and triggers a 311 progress message. The first failure adds an error entry and ends the
 * series, and the list is then posted as 312.
 */
package com.tm.speedtest.collector;

import android.os.Handler;

import com.tm.common.DnsServers;
import com.tm.netprobe.HttpTimingProbe;
import com.tm.netprobe.PingUtils;
import com.tm.v.query.QueryRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class SampleTask extends BaseTask {

  /**
   * Timeout in milliseconds passed to each HttpTimingProbe.
   */
  private static final int SPEED_TIMEOUT = 2000;

  private final Handler handler;
  private final String url;
  private final int count;

  private boolean running = true;
  private int total = 0;

  public SampleTask(Handler handler, String url, int count) {
    this.handler = handler;
    this.url = url;
    this.count = count;

    // Posted at construction, before run is called on any thread.
    this.handler.sendEmptyMessage(310);
  }

  @Override
  public void run() {
    URL urlCon;
    HttpTimingProbe probe;
    QueryRequest req;

    // 5 is only the starting capacity; the list grows when count is larger.
    List<QueryRequest> result = new ArrayList<>(5);
    Exception exc;
    int i = 0;
    int status = 0;

    // Create a N HttpProbe Call in order to build an avg latency
    do {
      // A failure adds one entry only when fewer than count requests have succeeded, so the list
      // never holds more than count entries.
      if (!running || i >= count) break;
      try {
        urlCon = new URL(url);
      } catch (MalformedURLException e) {
        status = 501;
        exc = e;
        addFailure(result, status, exc.getMessage());
        break;
      }

      probe = new HttpTimingProbe(urlCon, SPEED_TIMEOUT);

      try {
        probe.connect();
      } catch (Exception e) {
        status = 502;
        exc = e;
        addConnFailure(result, probe, status, exc.getMessage());
        break;
      }

      try {
        probe.sendRequest();
        probe.readResponseHeaders();
        probe.parseResponseHeaders();
      } catch (Exception e) {
        status = 503;
        exc = e;
        addConnFailure(result, probe, status, exc.getMessage());
        break;
      }

      try {
        probe.readContent();
      } catch (Exception e) {
        status = 504;
        exc = e;
        addConnFailure(result, probe, status, exc.getMessage());
        break;
      }

      probe.disconnect();
      req = probe.getResult();
      req.setRemoteIp(PingUtils.resolveHostAddress(urlCon)).setDnsServers(DnsServers.getDnsServers());

      result.add(req);

      reportProgress(req, i);
      i++;
    } while (true);

    handler.obtainMessage(312, result).sendToTarget();
  }

  private void addFailure(List<QueryRequest> result, int status, String description) {
    QueryRequest req;
    req = new QueryRequest();
    req.setErrorCode(status).setErrorMessage(description);
    result.add(req);
  }

  /**
   * The probe is disconnected before its error result is built.
   */
  private void addConnFailure(List<QueryRequest> result, HttpTimingProbe probe, int status, String description) {
    probe.disconnect();
    QueryRequest req;
    req = probe.buildResult(status, description);
    result.add(req);
  }

  /**
   * i arrives zero-based, so after the increment it is the number of successes so far. The
   * percentage is computed against 5 requests: durations 40 then 60 give, on the second call, 40
   * percent, 60 and an average of 100 / 2 = 50.
   */
  private void reportProgress(QueryRequest req, int i) {
    i++;

    total += req.getDurationMs();

    int avgLat = total / i;

    int[] progress = new int[] { Math.round(100 * i / 5), req.getDurationMs(), avgLat };

    handler.obtainMessage(311, progress).sendToTarget(); // progress
  }

  @Override
  public void interrupt() {
    running = false;
  }
}
