/*
 * Keeps per-task run counters in app preferences. Each record stores the task's type code and adds
 * one to its success, attempt or fail counter, keyed by prefix plus task id. It also adds the id
 * to a pipe-separated key set, so clear can find every counter it made. Reads go through AppPrefs
 * and writes through the PrefsEditor.
 */
package com.tm.autotest;

import java.util.ArrayList;
import java.util.List;

import com.tm.config.TMCoreMediator;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;

/**
 * Collects and manages AutoTest run statistics
 */
public class TaskStatistics {

    /**
     * Holds all recorded ids as one string, e.g. ids 5 and 9 are stored as 5|9.
     */
    private String keySetKey = "KEY_CNT_KEYSET";

    private String typePrefix = "CNT_TYPE_";
    private String successPrefix = "CNT_SUCCESS_";
    private String attemptPrefix = "CNT_ATTEMPT_";
    private String failPrefix = "CNT_FAIL_";
    private PrefsEditor store;

    public enum Outcome {
        ATTEMPT,
        SUCCESS,
        FAIL
    }

    TaskStatistics() {
        store = new PrefsEditor();
    }

    /**
     * Records statistics for tasks
     *
     * @param task - task to be recorded
     * @param out  - task outcome
     */
    void record(AutoTask task, Outcome out) {
        // A null task records nothing.
        if (task == null) return;

        this.addTaskId(task.taskId);
        String sKey = String.valueOf(task.taskId);
        store.put(typePrefix + sKey, task.getType().getCode());

        if (out == Outcome.SUCCESS) {
            // A missing counter starts at 0, so the first success for id 7 stores CNT_SUCCESS_7 =
            // 1.
            int value = AppPrefs.getInt(successPrefix + sKey, 0) + 1;
            store.put(successPrefix + sKey, value);
        }

        if (out == Outcome.ATTEMPT) {
            int value = AppPrefs.getInt(attemptPrefix + sKey, 0) + 1;
            store.put(attemptPrefix + sKey, value);
        }

        if (out == Outcome.FAIL) {
            int value = AppPrefs.getInt(failPrefix + sKey, 0) + 1;
            store.put(failPrefix + sKey, value);
        }

        store.apply();
    }

    /**
     * Resets all recorded stats
     */
    void clear() {
        // With no recorded ids, nothing is removed and nothing applied.
        List<Long> ids = loadTaskIds();

        if (ids != null && !ids.isEmpty()) {
            for (Long id : ids) {
                store.remove(typePrefix + id);
                store.remove(successPrefix + id);
                store.remove(attemptPrefix + id);
                store.remove(failPrefix + id);
            }

            store.remove(keySetKey);
            store.apply();
        }
    }

    private void addTaskId(long id) {
        List<Long> ids = loadTaskIds();

        // An id already present is not added again, keeping the key set free of duplicates.
        if (!ids.contains(id)) {
            ids.add(id);
            this.saveTaskIds(ids);
        }
    }

    private List<Long> loadTaskIds() {
        String string = AppPrefs.getString(keySetKey, "");
        List<Long> ret = new ArrayList<>();
        // An empty string gives an empty list; entries that don't parse as longs are reported and
        // skipped.
        if (string.length() > 0) {
            if (string.contains("|")) {
                String[] keys = string.split("\\|");
                for (String key : keys)
                    try {
                        ret.add(Long.valueOf(key));
                    } catch (NumberFormatException ex) {
                        TMCoreMediator.reportException(ex);
                    }
            } else {
                try {
                    ret.add(Long.valueOf(string));
                } catch (NumberFormatException ex) {
                    TMCoreMediator.reportException(ex);
                }
            }
        }

        return ret;
    }

    private void saveTaskIds(List<Long> ids) {
        // An empty list writes nothing, so the stored set is never blanked here.
        if (ids != null && !ids.isEmpty()) {
            String string = "";
            for (int i = 0; i < ids.size(); i++) {
                if (i == 0)
                    string = String.valueOf(ids.get(i));
                else
                    string += "|" + String.valueOf(ids.get(i));
            }

            store.put(keySetKey, string);
            store.apply();
        }
    }
}
