package com.dorraren.qpair.dropair;

/**
 * Holds the storage permission group name as a constant for this package.
 */
public final class Manifest {
    public static final class permission_group {
        public static final String STORAGE = "android.permission-group.STORAGE";
    }
}
