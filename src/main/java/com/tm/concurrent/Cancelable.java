/*
 * Lets a caller stop work it scheduled earlier, whether it is still pending or repeating.
 */
package com.tm.concurrent;

public interface Cancelable {

    void cancel();
}
