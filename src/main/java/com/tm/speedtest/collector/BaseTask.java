package com.tm.speedtest.collector;

/**
 * Base class for the speedtest worker tasks; {@link #interrupt()} stops a running task.
 */
public abstract class BaseTask implements Runnable {

  /**
   * Stops the task; for the download, upload, warmup and ping tasks this also closes the streams
   * or process, so a blocked read or write ends early.
   */
  public abstract void interrupt();
}
