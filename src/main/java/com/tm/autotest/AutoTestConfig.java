/*
 * Holds an automated test plan: a list of AutoTask entries plus run settings such as start time,
 * duration, a bounding area, and flags for queued execution, wake lock and logging. The settings
 * round-trip through a JSON object that is Base64-encoded and stored in AppPrefs. saveConfig goes
 * through toBase64Json, while loadConfig decodes the stored string and feeds it to parseJson,
 * which the JSON constructor also uses. parseJson appends to the current task list, so any tasks
 * already present are kept. AutoTestConfigBuilder sets fields on one instance and returns that
 * same instance from build.
 */
package com.tm.autotest;

import android.util.Base64;

import com.tm.common.DateUtil;
import com.tm.config.TMCoreMediator;
import com.tm.location.GeoBounds.BoundingBox;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auto test configuration holding the task list and its execution settings.
 *
 */
public class AutoTestConfig
{

    /**
     * When true, getTotalDuration adds up the task times; when false, it takes the longest single
     * task.
     */
    public boolean                                         queued             = false;
    boolean                                                acquireWakelock    = false;
    public List<AutoTask>                                  tasks              = new ArrayList<AutoTask>();
    boolean                                                loggingEnabled     = false;
    /**
     * -1 marks no assigned id; clearTasks resets to it. A parsed JSON without the id key yields 0,
     * because optLong's default is 0.
     */
    long                                                   id                 = -1L;
    long                                                   startTimestamp     = 0;
    /**
     * Read as minutes: getEndTime multiplies it by 60000 to get milliseconds.
     */
    long                                                   duration           = 0;
    boolean                                                autoStartTasks;
    BoundingBox                                            boundingArea       = null;
    /**
     * Reported only by appendDescription; toBase64Json does not write it.
     */
    private final int                                      configVersion      = 4;
    /**
     * Creation time of this object, replaced by the saved value only when that value is positive.
     */
    private long                                           configInitTs       = 0;

    public AutoTestConfig()
    {
        configInitTs = SystemInfo.getCurrentTimeMillis();
        boundingArea = new BoundingBox();
    }

    public AutoTestConfig(JSONObject json)
    {
        // Runs first so that boundingArea exists before parseJson calls its setters.
        this();
        try
        {
            parseJson(json);
        }
        catch (JSONException e)
        {
            // A JSONException is reported and not rethrown, so the object keeps whatever parseJson
            // set before the failure.
            TMCoreMediator.reportException(e);
        }
    }

    public void clearTasks()
    {
        if (tasks != null)
        {
            if (!tasks.isEmpty())
            {
                tasks.clear();
            }
        }
        // Only the id and queued flag are reset; start time, duration, bounds and the other flags
        // stay as they were.
        id = -1;
        queued = false;
    }

    public void addTask(AutoTask task)
    {
        if (tasks == null)
        {
            tasks = new ArrayList<AutoTask>();
        }
        tasks.add(task);
    }

    public void saveConfig()
    {
        // If encoding fails, toBase64Json returns an empty string, which is stored as is;
        // loadConfig then treats it as no saved config because of its length check.
        String data = toBase64Json();
        AppPrefs.setAutotestConfig(data);
    }

    public boolean loadConfig()
    {
        String data = AppPrefs.getAutotestConfig();
        // A null or zero-length value means nothing was saved, so nothing is parsed and the result
        // is false.
        if (data != null && data.length() > 0)
        {
            return parseConfig(data);
        }
        return false;
    }

    private boolean parseConfig(String data)
    {
        boolean res = false;
        try
        {
            // Throws IllegalArgumentException on bad Base64; the catch below turns that into a
            // false result.
            byte[] decoded = Base64.decode(data, Base64.NO_WRAP);
            // Decodes with the platform default charset, the same one that getBytes uses in
            // toBase64Json.
            String decodedDataStr = new String(decoded);

            // Fields set before a failure inside parseJson stay set, even though the method then
            // returns false.
            parseJson(new JSONObject(decodedDataStr));

            res = true;
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }
        return res;
    }

    private void parseJson(JSONObject json) throws JSONException
    {
        id = json.optLong("core.auto.cfg.id");
        startTimestamp = json.optLong("core.auto.cfg.start", -1L);
        duration = json.optLong("core.auto.cfg.dur", -1L);
        autoStartTasks = json.optInt("core.auto.cfg.autostart", 0) > 0;
        // The key is read twice; a stored value of 0 or a missing key (default -1) keeps the
        // timestamp set in the constructor.
        if (json.optLong("core.auto.cfg.intitts", -1L) > 0)
        {
            configInitTs = json.optLong("core.auto.cfg.intitts", -1L);
        }
        // Each missing bound key becomes -1.0, because toBase64Json leaves out all four when the
        // area is not valid.
        boundingArea.setCenterLat(json.optDouble("core.auto.cfg.bound.latcenter", -1.0))
                .setCenterLon(json.optDouble("core.auto.cfg.bound.loncenter", -1.0))
                .setRadiusLat(json.optDouble("core.auto.cfg.bound.latradius", -1.0))
                .setRadiusLon(json.optDouble("core.auto.cfg.bound.lonradius", -1.0));
        // toBase64Json writes these flags as the strings "1" and "0"; optInt converts such strings
        // to numbers, so "1" reads back as true.
        queued = (json.optInt("core.auto.cfg.seq.queued", 0) == 1 ? true : false);
        acquireWakelock = (json.optInt("core.auto.cfg.seq.wl", 0) == 1 ? true : false);
        loggingEnabled = (json.optInt("core.auto.cfg.log", 0) == 1 ? true : false);

        JSONObject global_speedTest = json.optJSONObject("core.auto.cfg.global.st");
        JSONObject globalCallTest = json.optJSONObject("core.auto.cfg.global.call");
        JSONObject globalDataTransfer = json.optJSONObject("core.auto.cfg.global.data");
        json.optJSONObject("core.auto.cfg.global.st");

        // Tasks are added to the existing list instead of replacing it, so parsing twice into the
        // same object duplicates them.
        if (json.has("core.auto.cfg.seq.tasks"))
        {
            JSONArray arr_tasks = json.getJSONArray("core.auto.cfg.seq.tasks");
            int ntasks = arr_tasks.length();
            for (int i = 0; i < ntasks; i++)
            {
                JSONObject o_task = arr_tasks.getJSONObject(i);

                // Each task receives the global speed, call and data objects, which are null when
                // their keys are absent.
                AutoTask task = new AutoTask(o_task, global_speedTest, globalCallTest, globalDataTransfer);
                this.addTask(task);
            }
        }
    }

    private String toBase64Json()
    {
        String res = "";
        JSONObject json;
        try
        {
            json = new JSONObject();
            json.put("core.auto.cfg.id", id);
            json.put("core.auto.cfg.start", startTimestamp);
            json.put("core.auto.cfg.dur", duration);
            json.put("core.auto.cfg.autostart", (autoStartTasks ? 1 : 0));
            json.put("core.auto.cfg.intitts", configInitTs);
            // The bounds are written only when valid, so an invalid area comes back as four -1.0
            // values after parsing.
            if (this.boundingArea != null)
            {
                if (this.boundingArea.isValid())
                {
                    json.put("core.auto.cfg.bound.latcenter", this.boundingArea.centerLat);
                    json.put("core.auto.cfg.bound.loncenter", this.boundingArea.centerLon);
                    json.put("core.auto.cfg.bound.latradius", this.boundingArea.radiusLat);
                    json.put("core.auto.cfg.bound.lonradius", this.boundingArea.radiusLon);
                }
            }
            json.put("core.auto.cfg.seq.queued", (queued ? "1" : "0"));
            json.put("core.auto.cfg.seq.wl", (acquireWakelock ? "1" : "0"));
            json.put("core.auto.cfg.log", (loggingEnabled ? "1" : "0"));

            if (tasks != null)
            {
                // An empty list leaves the tasks key out entirely, and parseJson then adds no
                // tasks.
                if (!tasks.isEmpty())
                {
                    JSONArray arr_tasks = new JSONArray();
                    for (AutoTask tsk : tasks)
                    {
                        JSONObject o_task = tsk.toJson();
                        // Tasks whose toJson returns null are skipped and are lost on the next
                        // load.
                        if (o_task != null)
                        {
                            arr_tasks.put(o_task);
                        }
                    }
                    json.put("core.auto.cfg.seq.tasks", arr_tasks);
                }
            }
            String dataStr = json.toString();
            // Uses NO_WRAP, matching the decode flag in parseConfig, so no line breaks enter the
            // stored string.
            res = Base64.encodeToString(dataStr.getBytes(), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }

        return res;
    }

    boolean hasBoundingArea()
    {
        return boundingArea != null && boundingArea.isValid();
    }

    @Override
    public String toString()
    {
        return "AutoTestConfig{" +
                "queuedTaskExecution=" + queued +
                ", acquireFullWakelockForSequence=" + acquireWakelock +
                ", tasks=" + tasks +
                ", loggingEnabled=" + loggingEnabled +
                ", configId='" + id + '\'' +
                ", startTimestamp=" + startTimestamp +
                ", duration=" + duration +
                ", autoStartTasks=" + autoStartTasks +
                ", boundingArea=" + boundingArea +
                ", configVersion=" + configVersion +
                ", configId=" + id +
                ", configInitTs=" + configInitTs +
                '}';
    }

    /**
     * Builds a compact tag{value} string, for example "v{4}...qe{1}wl{0}log{0}id{7}...", followed
     * by the bounding-area text when valid and one t<i>{...} block per task filled by appendState.
     */
    String appendDescription()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("v");
        sb.append("{");
        sb.append(this.configVersion);
        sb.append("}");
        sb.append("cits");
        sb.append("{");
        sb.append(DateUtil.formatDate(new Date(configInitTs)));
        sb.append("}");
        sb.append("qe");
        sb.append("{");
        sb.append(queued ? "1" : "0");
        sb.append("}");
        sb.append("wl");
        sb.append("{");
        sb.append(acquireWakelock ? "1" : "0");
        sb.append("}");
        sb.append("log");
        sb.append("{");
        sb.append(loggingEnabled ? "1" : "0");
        sb.append("}");
        sb.append("id");
        sb.append("{");
        sb.append(id);
        sb.append("}");
        sb.append("sts");
        sb.append("{");
        sb.append(DateUtil.formatDate(new Date(startTimestamp)));
        sb.append("}");
        sb.append("dur");
        sb.append("{");
        sb.append(duration);
        sb.append("}");
        sb.append("as");
        sb.append("{");
        sb.append((autoStartTasks ? "1" : "0"));
        sb.append("}");
        if (hasBoundingArea())
        {
            sb.append(boundingArea.describe());
        }
        if (tasks != null)
        {
            if (!tasks.isEmpty())
            {
                for (int i = 0; i < tasks.size(); i++)
                {
                    sb.append("t");
                    sb.append(i);
                    sb.append("{");
                    tasks.get(i).appendState(sb);
                    sb.append("}");
                }
            }
        }
        return sb.toString();
    }

    long getEndTime()
    {
        // Duration counts in minutes: a start of 1,000,000 ms with duration 5 gives 1,000,000 + 5
        // × 60000 = 1,300,000 ms.
        return this.startTimestamp + (this.duration * 60000L);
    }

    long getTotalDuration()
    {
        long totalDurationMs = 0;
        // sum the total duration in ms
        if (tasks != null)
        {
            if (!tasks.isEmpty())
            {
                for (AutoTask task : tasks)
                {
                    // Each task counts as the larger of its run time and its timeout, plus
                    // experimentPeriod. For example, task A (20 s run, 30 s timeout, period 1000)
                    // counts 31,000 ms and task B (50 s run, 10 s timeout, period 0) counts 50,000
                    // ms, so queued gives 81,000 and non-queued gives 50,000.
                    long taskDuration = Math.max(task.getDurationMillis(), (task.timeoutSeconds * 1000L));
                    if (queued)
                    {
                        totalDurationMs = totalDurationMs + (task.experimentPeriod + taskDuration);
                    }
                    else
                    {
                        totalDurationMs = Math.max(totalDurationMs, (task.experimentPeriod + taskDuration));
                    }
                }
            }
        }
        return totalDurationMs;
    }

    /**
     * Setters write straight into one shared config, and build hands out that instance without
     * copying, so setter calls made after build still change the built object.
     */
    public static class AutoTestConfigBuilder
    {

        AutoTestConfig config;

        public AutoTestConfigBuilder()
        {
            config = new AutoTestConfig();
            // Only the no-argument builder turns queued execution and the wake lock on; the JSON
            // builder keeps the parsed values.
            config.queued = true;
            config.acquireWakelock = true;
        }

        public AutoTestConfigBuilder(JSONObject jsonObject)
        {
            config = new AutoTestConfig(jsonObject);
        }

        public AutoTestConfigBuilder setConfigId(long configId)
        {
            this.config.id = configId;
            return this;
        }

        public AutoTestConfigBuilder setStartTime(long startTime)
        {
            this.config.startTimestamp = startTime;
            return this;
        }

        public AutoTestConfigBuilder setDuration(long duration)
        {
            this.config.duration = duration;
            return this;
        }

        public AutoTestConfigBuilder setAutoStart(boolean autoStart)
        {
            this.config.autoStartTasks = autoStart;
            return this;
        }

        public AutoTestConfigBuilder setBoundLatCenter(double centerLat)
        {
            // The constructor always creates a BoundingBox, so with the shown code this guard only
            // matters if the field is nulled elsewhere.
            if (this.config.boundingArea != null)
            {
                this.config.boundingArea.centerLat = centerLat;
            }
            return this;
        }

        public AutoTestConfigBuilder setBoundLonCenter(double centerLon)
        {
            if (this.config.boundingArea != null)
            {
                this.config.boundingArea.centerLon = centerLon;
            }
            return this;
        }

        public AutoTestConfigBuilder setBoundLatRadius(double radiusLat)
        {
            if (this.config.boundingArea != null)
            {
                this.config.boundingArea.radiusLat = radiusLat;
            }
            return this;
        }

        public AutoTestConfigBuilder setBoundLonRadius(double radiusLon)
        {
            if (this.config.boundingArea != null)
            {
                this.config.boundingArea.radiusLon = radiusLon;
            }
            return this;
        }

        public AutoTestConfig build()
        {
            return this.config;
        }

    }
}
