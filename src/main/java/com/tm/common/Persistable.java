package com.tm.common;

/**
 * A trace whose state is written to the database and restored from it.
 */
public interface Persistable {

    /** Name of the trace in logs and in the database. */
    String getTag();

    /**
     * Writes the trace's state with the given helper. Failures reach the caller as exceptions.
     */
    void persist(DataHelper helper) throws Exception;

    /** Whether there is state to be written by {@link #persist(DataHelper)}. */
    boolean shouldSerialize();

    /** Called once when the trace ends. */
    void finish();
}
