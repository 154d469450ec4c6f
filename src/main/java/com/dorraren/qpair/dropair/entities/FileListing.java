package com.dorraren.qpair.dropair.entities;

import java.util.List;

/**
 * The sorted rows of one folder, and whether the folder is kept out of the media scan.
 */
public class FileListing {

    private final List<FileEntry> children;
    private final boolean excludeFromMedia;

    public FileListing(List<FileEntry> children, boolean excludeFromMedia) {
        // The list is kept as given, so later changes by the caller show through getChildren.
        this.children = children;
        this.excludeFromMedia = excludeFromMedia;
    }

    public List<FileEntry> getChildren() {
        return children;
    }

    public boolean isExcludeFromMedia() {
        return excludeFromMedia;
    }
}
