/*
 * Marks a VirtualFile as remote by prefixing its path with REMOTE_ROOT_URI and a slash, so "a.txt"
 * becomes "<remote>/a.txt". It also stores a timestamp that starts at 0.
 */
package com.dorraren.qpair.dropair.entities;

public class RemoteFile extends VirtualFile {

    public static final String REMOTE_ROOT_URI = "<remote>";

    private long timestamp = 0;

    public RemoteFile(String pathname) {
        super(REMOTE_ROOT_URI + "/" + pathname);
    }

    public void setValidatedTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getValidatedTimestamp(long timestamp) {
        return this.timestamp;
    }
}
