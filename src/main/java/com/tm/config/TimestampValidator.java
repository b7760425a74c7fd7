/*
 * Checks a start/stop pair of timestamps and throws IllegalArgumentException naming every rule
 * broken.
 */
package com.tm.config;

public class TimestampValidator {

  static void validateTimestamps(long start, long stop) {
    String msg = "";
    if (start <= 0) {
      msg += "start timestamp have to be in a positive range; ";
    }

    if (stop <= 0) {
      msg += "stop timestamp have to be in a positive range; ";
    }

    if (stop <= start) {
      msg += "stop timestamp should be bigger than the start timestamp; ";
    }

    // Every rule message is longer than one character, so any failed rule throws; e.g. start 5,
    // stop 5 fails only the ordering rule.
    if (msg.length() > 1) {
      throw new IllegalArgumentException("Invalid timestamps " + msg);
    }
  }
}
