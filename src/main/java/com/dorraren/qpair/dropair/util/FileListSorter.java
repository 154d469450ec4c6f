/*
 * Orders FileEntry items for a file list using the sort settings read once when it is built. It
 * can put directories ahead of files, then compares by name, modification time or size, scaled by
 * a direction factor.
 */
package com.dorraren.qpair.dropair.util;

import android.app.Activity;

import com.dorraren.qpair.dropair.entities.FileEntry;

import java.util.Comparator;

public class FileListSorter implements Comparator<FileEntry> {

    private Activity mActivity;
    private boolean dirsOnTop = false;
    private PreferenceHelper.SortField sortField;
    private int dir;

    public FileListSorter(Activity activity) {
        mActivity = activity;
        // Settings are read once here; a sorter built earlier will not notice later preference
        // changes.
        PreferenceHelper util = new PreferenceHelper(mActivity);
        dirsOnTop = util.isShowDirsOnTop();
        sortField = util.getSortField();
        dir = util.getSortDir();
    }

    @Override
    public int compare(FileEntry file1, FileEntry file2) {
        // Only a directory paired with a file is decided here; two directories or two files fall
        // through to the field comparison.
        if (dirsOnTop) {
            if (file1.getPath().isDirectory() && file2.getPath().isFile())
                return -1;
            if (file2.getPath().isDirectory() && file1.getPath().isFile())
                return 1;
        }
        int i = 0;
        switch (sortField) {
            case NAME:
                // dir scales every comparison, so a negative value reverses the order and zero
                // makes all entries compare equal.
                i = dir * file1.getName().compareToIgnoreCase(file2.getName());
                break;
            case MTIME:
                i = dir * file1.getLastModified().compareTo(file2.getLastModified());
                break;
            case SIZE:
                i = dir * Long.valueOf(file1.getSize()).compareTo(file2.getSize());
                break;
        }
        return i;
    }
}
