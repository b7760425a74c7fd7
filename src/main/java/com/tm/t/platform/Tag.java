/*
 * Marker interface with no methods; it only gives implementing types a common type.
 */
package com.tm.t.platform;

public interface Tag {
}
