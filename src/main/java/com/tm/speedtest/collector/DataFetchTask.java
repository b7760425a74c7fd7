/*
 * Fetches from the status URL that RouterRequests.buildStatusUrl derives from the given URL. The
 * reply is posted as message 98 with the text as obj, or as an empty 98 when nothing came back or
 * an exception occurred. The loop makes at most one fetch, and interrupt only prevents that fetch
 * when it runs before run starts.
 */
package com.tm.speedtest.collector;

import android.os.Handler;

import com.tm.common.DataCodec;
import com.tm.config.TMCoreMediator;
import com.tm.v.d.router.RouterRequests;

/**
 * Fetches data from a URL built from the given one and posts the response to the handler.
 */
public class DataFetchTask extends BaseTask {

  private boolean running = true;
  private final Handler handler;
  private final String url;

  public DataFetchTask(Handler handler, String url) {
    this.handler = handler;
    this.url = url;
  }

  @Override
  public void run() {

    try {
      String url = RouterRequests.buildStatusUrl(this.url);

      byte[] fetched = null;
      while (running) {
        fetched = DataCodec.decryptString(url, 1000);
        running = false;
      }
      String response;
      if (fetched != null && fetched.length > 0) {
        response = new String(fetched);
        handler.obtainMessage(98, response).sendToTarget();
      } else {
        handler.sendEmptyMessage(98);
      }
    } catch (Exception e) {
      TMCoreMediator.reportException(e);
      handler.sendEmptyMessage(98);
    }
  }

  @Override
  public void interrupt() {
    running = false;
  }
}
