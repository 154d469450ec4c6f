/*
 * Declares a constant of 1024 and a millisecond default of 100000, with no methods.
 */
package com.dorraren.qpair.dropair.util;

public class RemoteFileEntryCache {

    private final static int FILE_CACHE_SIZE = 1024;
    private long defaultFileTTLInMS = 100000;

}
