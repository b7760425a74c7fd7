/*
 * Supplies a single int on demand through getValue.
 */
package com.tm.t.platform;

public interface ValueSource {

    int getValue();
}
