/*
 * Argument checks that return the argument when it passes, so a call can wrap an assignment.
 * Otherwise they throw NetPerformException with a US-locale message that names the argument.
 */
package com.tm.common;

import com.ixvoza.netperform.NetPerformException;

import java.util.Locale;

/**
 * Utility class for common checks and to improve code readability.
 */

public class Preconditions {
  public static <T> T requireNotNull(final T arg, final String name) {
    if (null != arg) {
      return arg;
    }
    throw new NetPerformException(String.format(Locale.US, "%s must not be null!", name));
  }

  /**
   * Both bounds are inclusive: with min 1 and max 10, 10 passes and 11 throws.
   */
  public static int requireInRange(final int arg, final int min, final int max, final String name) {
    if (arg < min) {
      throw new NetPerformException(String.format(Locale.US, "%s:%s is out of range of [%d..%d] (too low)", name, arg, min, max));
    }
    if (arg > max) {
      throw new NetPerformException(String.format(Locale.US, "%s:%s is out of range of [%d..%d] (too high)", name, arg, min, max));
    }
    return arg;
  }
}
