package com.tm.common;

import com.tm.config.ChangeListener;
import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.report.ReportListener;

/**
 * The {@code OptInManager} implements the logic to handle the user opt-in state and its OptInOut reports.
 */
public class OptInManager implements ChangeListener {

  /**
   * Values written to AppPrefs. They are read back as a Boolean, where null means the user has
   * never chosen.
   */
  private final int optInValue = 1;
  private final int optOutValue = 0;

  /**
   * Checks whether the user has already opted in, is opted out or if the user has not yet opted. If not opted
   * before and the SDK is enabled, the user is opted in.
   */
  public void checkOptIn() {
    // Only the never-chosen state can lead to an automatic opt-in, and only while the SDK is
    // enabled. An explicit opt-out is never overridden.
    switch (currentState()) {
      case UNKNOWN:
        if (TMCoreMediator.getSettings().isOptInAuto()) optIn();
        break;
      case OPT_IN:
        break;
      case OPT_OUT:
        break;
    }
  }

  /**
   * Is called whenever an optIn update is needed. If not opted in before, it sets the preference for optIn/out
   */
  public void optIn() {
    // Skips the write when already opted in. A stored opt-out is overwritten with opt-in.
    if (!isOptedIn()) AppPrefs.setOptInOut(optInValue);
  }

  /**
   * Is called whenever an optOut update is needed. If opted in before, it sets the preference for optIn/out
   */
  public void optOut() {
    // Only an opted-in user is switched to opt-out. The never-chosen state stays unset.
    if (!isOptedIn()) return;
    AppPrefs.setOptInOut(optOutValue);
  }

  /**
   * Will send an optIn on no prior timestamp and storing the time at the time of sending.
   */
  public void sendStatusIfUnset() {
    // A negative timestamp means nothing was sent yet. reportStatusTo sets it to -1, so the next
    // call sends again.
    if (AppPrefs.getOptInTimestamp() >= 0) return;
    final long now = SystemInfo.getCurrentTimeMillis();
    final String opt = buildRecord(optInValue, now, 0);
    TMCoreMediator.getInstance().sendMessage(opt);
    // The timestamp is stored only after sendMessage returns, so a throwing send leaves it unset.
    AppPrefs.setOptInTimestamp(now);
  }

  /**
   * Sends an optOut record and resets the stored timestamp.
   */
  public void reportStatus() {
    reportStatusTo(null);
  }

  /**
   * Sends an opt-out record with start 0 and end now, then marks the status unsent with -1. The
   * listener may be null.
   */
  public void reportStatusTo(final ReportListener listener) {
    final String opt = buildRecord(optOutValue, 0, SystemInfo.getCurrentTimeMillis());
    TMCoreMediator.getInstance().sendMessage(opt, listener);
    AppPrefs.setOptInTimestamp(-1);
  }

  /**
   * Builds the "OptInOut" record.
   */
  private static String buildRecord(final int optStatus, final long startTime, final long endTime) {
    final String start = DateUtil.formatTimestamp(startTime);
    final String end = DateUtil.formatTimestamp(endTime);
    final StringBuilder opt = new StringBuilder();
    opt.append("OptInOut{");
    opt.append(optStatus);
    opt.append('|').append(start);
    opt.append('|').append(end);
    opt.append('}');
    return opt.toString();
  }

  public static boolean isOptedIn() {
    final Boolean aBoolean = AppPrefs.getOptInOut();
    if (aBoolean == null) return false;
    return aBoolean;
  }

  private static OptState currentState() {
    final Boolean optInOut = AppPrefs.getOptInOut();
    if (optInOut == null) {
      return OptState.UNKNOWN;
    } else if (optInOut) {
      return OptState.OPT_IN;
    } else {
      return OptState.OPT_OUT;
    }
  }

  @Override
  public void onUpdated(final int changeId, final int type) {
    // Every change with an id below 724 restamps the opt-in time, regardless of type.
    if (changeId < 724) {
      AppPrefs.setOptInTimestamp(SystemInfo.getCurrentTimeMillis());
    }
  }

  @Override
  public void onInstalled(final int changeId) {
  }

  private static enum OptState {
    OPT_IN,
    OPT_OUT,
    UNKNOWN
  }
}
