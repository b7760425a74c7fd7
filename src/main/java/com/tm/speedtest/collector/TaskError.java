/*
 * Records why a task stopped, when it happened, and optional extra values, and writes them as
 * JSON. fill adds an "irq" object holding the reason code as "rsn", the creation time as "ts", and
 * the extras list as "ext" when there is at least one. fromException stores INNER_EXCEPTION with
 * the stage code as a string and the exception message.
 */
package com.tm.speedtest.collector;

import com.tm.json.JsonBuildable;
import com.tm.json.JsonObject;

import java.util.Arrays;

/**
 * Class to represent an error in the task
 */
public class TaskError implements JsonBuildable {

  public enum StopReason {
    UNKNOWN(-1), DATA_LIMIT_REACHED(0), DURATION_LIMIT_REACHED(1), INNER_EXCEPTION(2);

    private int code;

    StopReason(int code) {
      this.code = code;
    }

    int getCode() {
      return this.code;
    }
  }

  private StopReason reason;
  private final long timestamp;
  private Object[] extras;

  public TaskError(StopReason reason) {
    this.reason = reason;
    this.timestamp = System.currentTimeMillis();
  }

  public TaskError withExtras(Object... extras) {
    this.extras = extras;
    return this;
  }

  public static TaskError fromException(int code, Exception e) {
    return new TaskError(StopReason.INNER_EXCEPTION).withExtras(String.valueOf(code), e.getMessage());
  }

  @Override
  public void fill(JsonObject target) {
    JsonObject base = new JsonObject().put("rsn", reason.getCode()).putTimestamp("ts", timestamp);
    if (extras != null && extras.length > 0) {
      base.putHashList("ext", Arrays.asList(extras));
    }

    target.putObject("irq", base);
  }
}
