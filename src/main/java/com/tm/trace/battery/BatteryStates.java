/*
 * Groups three parallel enums for battery optimization, doze and power save, each coding UNKNOWN
 * as 0, INACTIVE as 1 and ACTIVE as 2. getCode gives the number written into compact battery
 * records, and fromCode maps it back.
 */
package com.tm.trace.battery;

public class BatteryStates {
  public enum OptimizationState {
    UNKNOWN(0),
    INACTIVE(1),
    ACTIVE(2);

    private final int code;

    OptimizationState(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    /**
     * fromCode(getCode()) returns the same constant for each value; any other code, such as 7 or
     * -1, reads back as UNKNOWN.
     */
    public static OptimizationState fromCode(int code) {
      switch (code) {
        case 1:
          return INACTIVE;
        case 2:
          return ACTIVE;
        case 0:
        default:
          return UNKNOWN;
      }
    }

  }

  public enum DozeState {
    UNKNOWN(0),
    INACTIVE(1),
    ACTIVE(2);

    private final int code;

    DozeState(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public static DozeState fromCode(int code) {
      switch (code) {
        case 1:
          return INACTIVE;
        case 2:
          return ACTIVE;
        case 0:
        default:
          return UNKNOWN;
      }
    }

  }

  public enum PowerSaveState {
    UNKNOWN(0),
    INACTIVE(1),
    ACTIVE(2);

    private final int code;

    PowerSaveState(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public static PowerSaveState fromCode(int code) {
      switch (code) {
        case 1:
          return INACTIVE;
        case 2:
          return ACTIVE;
        case 0:
        default:
          return UNKNOWN;
      }
    }

  }

}
