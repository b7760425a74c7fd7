package com.tm.t.platform;

/**
 * Permission check keyed by permission name, process id and package.
 */
public interface PermissionLookup {

    int lookupPermission(String permission, int pid, String packageName);
}
