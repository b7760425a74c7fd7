/*
 * Holds one battery snapshot: timestamp, readings from the battery intent, screen state and the
 * doze, power save and optimization states. The no-argument constructor gives -1 and unknown
 * values, and the short constructor fills technology, health, plugged and scale with those same
 * defaults. toCompactString builds the brace-tagged text that BatteryTracer sends as a payload,
 * while toString gives a readable log line.
 */
package com.tm.trace.battery;

import android.os.BatteryManager;

import com.tm.common.DateUtil;
import com.tm.trace.battery.BatteryStates.DozeState;
import com.tm.trace.battery.BatteryStates.OptimizationState;
import com.tm.trace.battery.BatteryStates.PowerSaveState;

public class BatteryRecord {

  private final String TAG = "RO.BatteryTrace";
  private long timestamp;
  private int level;
  private int status;
  private int voltage;
  private int temperature;
  private String technology;
  private int health;
  private int plugged;
  private int scale;
  private int displayState;
  private DozeState dozeMode;
  private PowerSaveState powerSaveMode;
  private OptimizationState batteryOptimization;

  /**
   * For when no battery intent is available; -1 marks numeric fields as not read and each state is
   * UNKNOWN.
   */
  public BatteryRecord() {
    this.timestamp = -1;
    this.level = -1;
    this.status = BatteryManager.BATTERY_STATUS_UNKNOWN;
    this.voltage = -1;
    this.temperature = -1;
    this.technology = "";
    this.health = BatteryManager.BATTERY_HEALTH_UNKNOWN;
    this.plugged = -1;
    this.scale = -1;
    this.displayState = 0;
    this.dozeMode = DozeState.UNKNOWN;
    this.powerSaveMode = PowerSaveState.UNKNOWN;
    this.batteryOptimization = OptimizationState.UNKNOWN;
  }

  public BatteryRecord(long timestamp, int level, int status, int voltage, int temperature,
      String technology,
      int health, int plugged, int scale, int displayState,
      DozeState dozeMode, PowerSaveState powerSaveMode, OptimizationState batteryOptimization) {
    super();
    this.timestamp = timestamp;
    this.level = level;
    this.status = status;
    this.voltage = voltage;
    this.temperature = temperature;
    this.technology = technology;
    this.health = health;
    this.plugged = plugged;
    this.scale = scale;
    this.displayState = displayState;
    this.dozeMode = dozeMode;
    this.powerSaveMode = powerSaveMode;
    this.batteryOptimization = batteryOptimization;
  }

  public BatteryRecord(long timestamp, int level, int status, int voltage, int temperature,
      int displayState,
      DozeState dozeMode, PowerSaveState powerSaveMode, OptimizationState batteryOptimization) {
    // Technology becomes empty, health unknown, plugged and scale -1, as in the no-argument
    // constructor.
    this(timestamp, level, status, voltage, temperature, "",
        BatteryManager.BATTERY_HEALTH_UNKNOWN, -1, -1, displayState,
        dozeMode, powerSaveMode, batteryOptimization);
  }


  public long getTimestamp() {
    return timestamp;
  }

  public int getLevel() {
    return level;
  }

  public int getStatus() {
    return status;
  }

  public int getVoltage() {
    return voltage;
  }

  public int getTemperature() {
    return temperature;
  }

  public int getPlugged() {
    return plugged;
  }

  public int getScale() {
    return scale;
  }

  public int getDisplayState() {
    return displayState;
  }

  public DozeState getDozeMode() {
    return dozeMode;
  }

  public PowerSaveState getPowerSaveMode() {
    return powerSaveMode;
  }

  public OptimizationState getBatteryOptimization() {
    return batteryOptimization;
  }

  /**
   * Each field is written as tag{value} inside bi{...}, with states as their BatteryStates codes,
   * and technology and scale left out; a level of 80 appears as lv{80}.
   */
  public String toCompactString() {
    StringBuilder sb = new StringBuilder(128);

    sb.append("bi{")
        .append("t{").append(DateUtil.formatTimestamp(timestamp)).append("}")
        .append("lv{").append(level).append("}")
        .append("st{").append(status).append("}")
        .append("vo{").append(voltage).append("}")
        .append("tp{").append(temperature).append("}")
        .append("he{").append(health).append("}")
        .append("pl{").append(plugged).append("}")
        .append("dis{").append(displayState).append("}")
        .append("doz{").append(dozeMode.getCode()).append("}")
        .append("psm{").append(powerSaveMode.getCode()).append("}")
        .append("opt{").append(batteryOptimization.getCode()).append("}")
        .append("}");

    return sb.toString();
  }

  @Override
  public String toString() {
    // Unlike the compact form, this includes technology, prints states by enum name and formats
    // the time with formatDateTime.
    StringBuilder sb = new StringBuilder(256);

    sb.append("t: ").append(DateUtil.formatDateTime(timestamp)).append(" ");
    sb.append("level: ").append(level).append(" ");
    sb.append("status: ").append(status).append(" ");
    sb.append("voltage: ").append(voltage).append(" ");
    sb.append("temperature: ").append(temperature).append(" ");
    sb.append("technology: ").append(technology).append(" ");
    sb.append("health: ").append(health).append(" ");
    sb.append("plugged: ").append(plugged).append(" ");
    sb.append("displaystate: ").append(displayState).append(" ");
    sb.append("dozeMode: ").append(dozeMode).append(" ");
    sb.append("powerSaveMode ").append(powerSaveMode).append(" ");
    sb.append("batteryOptimization ").append(batteryOptimization).append(" ");

    return sb.toString();
  }
}
