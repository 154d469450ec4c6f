package com.dorraren.qpair.dropair;

/**
 * Holds the storage permission group name and this app's own permission as constants for this
 * package.
 */
public final class Manifest {
    public static final class permission {
        /** Held by this app alone (signature), so other apps can't send it file requests. */
        public static final String TRANSFER = "com.dorraren.qpair.dropair.permission.TRANSFER";
    }
    public static final class permission_group {
        public static final String STORAGE = "android.permission-group.STORAGE";
    }
}
