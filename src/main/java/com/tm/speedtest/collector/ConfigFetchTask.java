/*
 * Turns the speedtest configuration into Handler messages. run posts 1001, builds the config URL
 * from the core settings, passes it with a 5000 timeout to DataCodec.decryptString, and parses the
 * returned bytes as JSON. buildMessage packs the server URL lists into a 2001 message, and an
 * optional disclaimer text is posted as 2000. Errors are reported to TMCoreMediator rather than
 * thrown, and every run ends with a delayed 1000 message. interrupt does nothing, so a run that
 * has started always finishes.
 */
package com.tm.speedtest.collector;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tm.common.DataCodec;
import com.tm.config.ConfigLoader;
import com.tm.config.CoreConfig;
import com.tm.config.TMCoreMediator;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the speedtest server configuration and posts it to the handler.
 */
public class ConfigFetchTask extends BaseTask {

  /**
   * Delay in milliseconds before the closing 1000 message is posted.
   */
  private static final int RETRY_DELAY = 500;
  private final Handler handler;

  public ConfigFetchTask(Handler handler) {
    this.handler = handler;
  }

  @Override
  public void run() {
    try {
      handler.sendEmptyMessage(1001);

      CoreConfig settings = TMCoreMediator.getSettings();
      StringBuilder url = new StringBuilder();
      url.append(settings.getUrlCfg()).append("/mobile_clients/configs/").append(settings.getLocationCfgSpeedtest());
      byte[] reply = DataCodec.decryptString(url.toString(), 5000);
      // For an empty reply only 1001 and the closing 1000 reach the handler, and the failure is
      // reported as an IOException.
      if (reply.length == 0) {
        TMCoreMediator.reportException(new IOException("Invalid speedtest server config length."));
      } else {
        JSONObject conf = ConfigLoader.parseJson(reply);

        Message msg = buildMessage(conf);
        if (msg != null) handler.sendMessage(msg);

        if (conf.has("speedtest_data_notif")) {
          Bundle data = new Bundle();
          data.putString("SPEEDTEST_DISCLAIMER_TEXT", conf.get("speedtest_data_notif").toString());
          Message resultMsg = new Message();
          resultMsg.what = 2000;
          resultMsg.setData(data);
          handler.sendMessage(resultMsg);
        }
      }
    } catch (Exception e) {
      TMCoreMediator.reportException(e);
    }
    finally {
      // Kept in finally so the handler gets 1000 500 ms later whether the fetch succeeded, came
      // back empty or threw.
      handler.sendEmptyMessageDelayed(1000, RETRY_DELAY);
    }
  }

  /**
   * Returns null when the required key is missing, its array is null or empty, or anything throws,
   * so callers must check before sending.
   */
  public static Message buildMessage(JSONObject conf) {
    Message configMsg = null;
    try {
      // the server URL key is required, otherwise the config is ignored
      if (!conf.has("speedtest_server_url")) {
        TMCoreMediator.reportException(new JSONException("Can't update speedtest server config due to missing config key."));
        return configMsg;
      }

      Bundle bundle = new Bundle();
      String[] data = DataCodec.getStringArray(conf, "speedtest_server_url", null);
      if (data == null || data.length < 1) {
        return configMsg;
      }
      bundle.putStringArray("speedtest_server_url", data);

      // Each optional list is added only when present and non-empty, so a receiver must treat
      // every one of these keys as possibly absent.
      putServerUrls(conf, "speedtest_server_url_downlink", bundle);
      putServerUrls(conf, "speedtest_server_url_uplink", bundle);
      putServerUrls(conf, "speedtest_server_url_ping", bundle);
      putServerUrls(conf, "speedtest_server_url_website", bundle);

      configMsg = new Message();
      configMsg.what = 2001;
      configMsg.setData(bundle);
    } catch (Exception e) {
      TMCoreMediator.reportException(e);
    }

    return configMsg;
  }

  private static void putServerUrls(JSONObject conf, String paramName, Bundle bundle) {
    String[] serverUrls;
    serverUrls = DataCodec.getStringArray(conf, paramName, null);
    if (serverUrls != null && serverUrls.length > 0)
      bundle.putStringArray(paramName, serverUrls);
  }

  @Override
  public void interrupt() {
    // nothing to interrupt
  }
}
