package com.tm.common;

import android.os.AsyncTask;

import com.ixvoza.netperform.data.DataRequest;

/**
 * Wraps an AsyncTask as a cancellable data request.
 */
public class AsyncTaskRequest implements DataRequest {
  private AsyncTask task;

  public AsyncTaskRequest(final AsyncTask task) {
    this.task = task;
  }

  @Override
  public boolean cancelRequest() {
    // Returns false when there is no task or it could not be cancelled. It interrupts a running
    // task.
    return null != task && task.cancel(true);
  }
}
