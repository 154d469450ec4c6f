package com.dorraren.qpair.dropair.entities;

import java.io.File;
import java.util.Date;

/**
 * One row of a file list. Two entries for the same absolute path are equal.
 */
public class FileEntry {

    private final File path;

    public FileEntry(String path) {
        this(new File(path));
    }

    /**
     * Keeps the given File itself, so a RemoteFile keeps its reported type and permissions.
     */
    public FileEntry(File path) {
        this.path = path;
    }

    public File getPath() {
        return path;
    }

    public String getName() {
        return path.getName();
    }

    public long getSize() {
        return path.length();
    }

    public Date getLastModified() {
        // File.lastModified gives 0 for a missing file, which becomes the 1970 epoch date.
        return new Date(path.lastModified());
    }

    /**
     * Equal by absolute path alone: a RemoteFile and a plain File with the same path match.
     * hashCode uses the same string, so sets and maps agree with equals.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FileEntry
                && path.getAbsolutePath().equals(((FileEntry) o).path.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return path.getAbsolutePath().hashCode();
    }
}
