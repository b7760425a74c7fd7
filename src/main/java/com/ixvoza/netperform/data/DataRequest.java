/*
 * Handle to a pending asynchronous request, which cancelRequest may stop.
 */
package com.ixvoza.netperform.data;

public interface DataRequest {

    boolean cancelRequest();
}
