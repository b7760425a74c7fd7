package com.tm.t.platform;

/**
 * App-op check (AppOpsManager.checkOpNoThrow) keyed by op name, uid and package.
 */
public interface PermissionLookup {

    int checkOpNoThrow(String op, int uid, String packageName);
}
