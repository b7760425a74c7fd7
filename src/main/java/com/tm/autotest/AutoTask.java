/*
 * Builds one auto-test task from a JSON config and turns it back into JSON or a compact braced
 * state string. The constructor reads the common fields first. Each of the three loaders then
 * builds its sub-config only when the type code matches its own, applying the shared default JSON
 * first and the task's own section second, so task values win. An error while reading is reported,
 * and the fields after it keep their defaults. Runners and watchers read and set runner, status
 * and conditionResult from outside, and reset returns the task to INIT.
 */
package com.tm.autotest;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.tm.autotest.AutoTestTypes.ConditionResult;
import com.tm.autotest.AutoTestTypes.TaskStatus;
import com.tm.autotest.AutoTestTypes.TaskType;
import com.tm.config.TMCoreMediator;

/**
 * Represents a single AutoTest run configuration
 */
public class AutoTask {

    /*
      Config section
     */
    TaskType type;
    long taskId;
    /**
     * Random tag suffix used by buildTag; when the config lacks it, a value from 0 to 999 is
     * drawn.
     */
    private int taskRandom = 0;
    public long experimentPeriod;
    /**
     * -1 means no timeout; TimeoutWatcher returns at once for this value.
     */
    public long timeoutSeconds = -1;

    public DataConfig dataTask;

    public CallConfig callTask;

    public SpeedTestConfig speedTest;

    /* state section*/
    boolean running = false;
    boolean ready = false;
    AutoTestRunnable runner = null;
    NetworkSnapshot taskState;
    public TaskStatus status = TaskStatus.INIT;
    public ConditionResult conditionResult = ConditionResult.PASSED;

    public int stageIndex = -1;
    public boolean wlanOnly = false;


    public AutoTask(JSONObject config, JSONObject defaultSpeedTest, JSONObject defaultCall, JSONObject defaultData) {
        try {
            if (config.has("core.auto.cfg.task.type"))
                type = TaskType.fromCode(config.getInt("core.auto.cfg.task.type"));

            // A missing id is replaced by a random long, so two loads of the same config without
            // an id get different ids.
            if (config.has("core.auto.cfg.task.id"))
                taskId = config.getLong("core.auto.cfg.task.id");
            else
                taskId = new Random().nextLong();

            if (config.has("core.auto.cfg.task.rnd"))
                taskRandom = config.getInt("core.auto.cfg.task.rnd");
            else
                taskRandom = new Random().nextInt(1000);

            if (config.has("core.auto.cfg.task.exeper"))
                experimentPeriod = config.getLong("core.auto.cfg.task.exeper");

            if (config.has("core.auto.cfg.task.to"))
                timeoutSeconds = config.getLong("core.auto.cfg.task.to");

            // Each loader checks the type code itself, so only the sub-config matching this task's
            // type is created and the others stay null.
            loadCallTask(config, defaultCall);
            loadSpeedTest(config, defaultSpeedTest);
            loadDataTask(config, defaultData);

            // Only the value 1 turns WLAN-only on; any other value or a missing key leaves it
            // false.
            if (config.has("core.auto.cfg.task.wl"))
                wlanOnly = config.optInt("core.auto.cfg.task.wl", 0) == 1;

        } catch (Exception e) {
            // The first failing read stops the constructor, so the fields after it keep their
            // initial values.
            TMCoreMediator.reportException(e);
        }
    }

    private void loadDataTask(JSONObject config, JSONObject defaultConfig) throws JSONException {
        if ((config.has("core.auto.cfg.task.type") && config.getInt("core.auto.cfg.task.type") == TaskType.DATA_TRANSMISSION_TASK.getCode())) {
            dataTask = new DataConfig();

            // Defaults load first and the task's own section second, so a key present in both
            // takes the task's value.
            if (defaultConfig != null) dataTask.loadFromJson(defaultConfig);
            if (config.has("core.auto.cfg.task.data"))
                dataTask.loadFromJson(config.getJSONObject("core.auto.cfg.task.data"));
        }
    }

    private void loadSpeedTest(JSONObject config, JSONObject defaultConfig) throws JSONException {
        if ((config.has("core.auto.cfg.task.type") && config.getInt("core.auto.cfg.task.type") == TaskType.AUTOSPEEDTEST.getCode())) {
            // The base may already come from the settings (see createSpeedTest) before the
            // defaults and task values are layered on.
            speedTest = createSpeedTest(config);

            if (defaultConfig != null) speedTest.loadFromJson(defaultConfig);
            if (config.has("core.auto.cfg.task.st"))
                speedTest.loadFromJson(config.getJSONObject("core.auto.cfg.task.st"));
        }
    }

    private void loadCallTask(JSONObject config, JSONObject defaultConfig) throws JSONException {
        if ((config.has("core.auto.cfg.task.type") && config.getInt("core.auto.cfg.task.type") == TaskType.CALLEVENT.getCode())) {
            callTask = new CallConfig();

            if (defaultConfig != null) callTask.fromJson(defaultConfig);
            if (config.has("core.auto.cfg.task.call"))
                callTask.fromJson(config.getJSONObject("core.auto.cfg.task.call"));
        }
    }

    /**
     * A positive "def" flag seeds the speed test from the settings' speed test config, but only
     * when that config exists; otherwise an empty config is used.
     */
    private SpeedTestConfig createSpeedTest(JSONObject config) {
        if (config.has("core.auto.cfg.task.def") && config.optInt("core.auto.cfg.task.def") > 0 && TMCoreMediator.getSettings().getStConfig() != null)
            return new SpeedTestConfig(TMCoreMediator.getSettings().getStConfig().toJson());
        else
            return new SpeedTestConfig();
    }

    /**
     * Finishes any attached runner and puts the task back to INIT; the runner reference itself is
     * kept.
     */
    void reset() {
        if (runner != null)
            runner.finish();

        this.status = TaskStatus.INIT;
        this.ready = false;
        this.running = false;
    }

    /**
     * Joins the type's string form and the random suffix, e.g. a suffix of 42 gives
     * com.tm.autotest.<type>.42.
     */
    String buildTag() {
        return "com.tm.autotest." + type.toString() + "." + taskRandom;
    }


    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("core.auto.cfg.task.type", type.ordinal());
            ret.put("core.auto.cfg.task.id", taskId);
            ret.put("core.auto.cfg.task.rnd", taskRandom);
            ret.put("core.auto.cfg.task.exeper", experimentPeriod);
            ret.put("core.auto.cfg.task.to", timeoutSeconds);
            // wl is written as 1 or 0, the form the constructor turns back into the flag.
            ret.put("core.auto.cfg.task.wl", wlanOnly ? 1 : 0);

            // Sub-configs are written only when present, which for a loaded task is the one
            // matching its type.
            if (speedTest != null) ret.put("core.auto.cfg.task.st", speedTest.toJson());

            if (callTask != null) ret.put("core.auto.cfg.task.call", callTask.toJson());

            if (dataTask != null) ret.put("core.auto.cfg.task.data", dataTask.toJson());

        } catch (JSONException e) {
            TMCoreMediator.reportException(e);
        }
        return ret;
    }

    /**
     * Appends the common fields and then the present sub-config's own block, and returns the
     * builder's whole text, including anything it held before the call.
     */
    String appendState(StringBuilder sb) {
        sb.append("tt{");
        sb.append(type.getCode());
        sb.append("}");
        sb.append("ti{");
        sb.append(taskId);
        sb.append("}");
        sb.append("rnd{");
        sb.append(taskRandom);
        sb.append("}");
        sb.append("ex{");
        sb.append(experimentPeriod);
        sb.append("}");
        sb.append("to{");
        sb.append(timeoutSeconds);
        sb.append("}");
        sb.append("wl{");
        sb.append(wlanOnly ? "1" : "0");
        sb.append("}");


        if (speedTest != null) speedTest.appendTo(sb);
        if (callTask != null) callTask.appendState(sb);
        if (dataTask != null) dataTask.appendTo(sb);

        return sb.toString();
    }

    public TaskType getType() {
        return type;
    }

    /**
     * Speed tests add a two-minute margin (2 * 60 * 1000 = 120000 ms) to the test's own duration.
     * Calls convert the seconds of the active direction to milliseconds, e.g. an MT call of 90 s
     * gives 90000. Any other type, or a missing sub-config, gives 60000.
     */
    public long getDurationMillis() {
        if (type == TaskType.AUTOSPEEDTEST) {
            if (speedTest != null) return speedTest.getTestDurationMillis() + 2 * 60 * 1000;
        }

        if (type == TaskType.CALLEVENT) {
            if (callTask != null)
                return (callTask.getCallType() == CallConfig.CallType.MO_CALL ? callTask.getMoDuration() : callTask.getMtDuration()) * 1000;
        }

        return 60 * 1000;
    }
}
