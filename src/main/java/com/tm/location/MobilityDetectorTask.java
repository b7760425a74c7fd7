package com.tm.location;

import android.os.AsyncTask;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;

import java.util.TreeMap;

public class MobilityDetectorTask
    extends AsyncTask<TreeMap<Long, Integer>, Void, String> {

  private final String tag = "RO.MobDetector.AsyncTask";

  private String            storeKey;

  @Override
  protected String doInBackground(TreeMap<Long, Integer>[] cellIds) {
    return detectInBackground(cellIds);
  }

  @Override
  protected void onPostExecute(String response) {
    onDetectionDone(response);
  }

  public MobilityDetectorTask(String storeKey) {

    this.storeKey = storeKey;
  }

  /**
   * Only the first map in the array is used; the result is always an empty string, and errors are
   * reported instead of thrown.
   */
  protected String detectInBackground(TreeMap<Long, Integer>[] cellIds) {
    try {
      Logger.logInfo(this.tag,
          "DoInBackground starts.");

      MobilityDetector detector = new MobilityDetector(this.storeKey);
      if (cellIds != null && cellIds.length > 0) {
        detector.detect(cellIds[0]);
      }
    } catch (Exception e) {
      TMCoreMediator.reportException(e);
    }

    return "";
  }

  protected void onDetectionDone(String response) {
  }
}
