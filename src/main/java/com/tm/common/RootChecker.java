/*
 * Runs "su -v" on the computation scheduler and stores in AppPrefs, as the root state, whether it
 * exited with status zero.
 */
package com.tm.common;

import com.tm.concurrent.Schedulers;
import com.tm.prefs.AppPrefs;

import java.io.IOException;

/**
 * Provides utility methods to check whether the device has root access or not.
 */
public class RootChecker {

  public static void runRootCheckAsync() {
    Schedulers.computationThread().schedule(new Runnable() {
      @Override
      public void run() {
        final boolean rooted = isRooted();
        AppPrefs.setDeviceRootState(rooted);
      }
    });

  }

  private static boolean isRooted() {
    final String[] command = {"su", "-v"};
    try {
      final Process process = Runtime.getRuntime().exec(command);
      final int result = process.waitFor();
      return result == 0;
    } catch (final IOException | InterruptedException e) {
      return false;
    }
  }
}
