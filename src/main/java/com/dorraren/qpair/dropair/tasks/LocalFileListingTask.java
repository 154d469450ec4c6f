/*
 * Lists one local folder on a background thread and sorts its entries by the user's sort settings.
 * It also notes whether a .nomedia file marks the folder to be skipped by the media scanner, and
 * hands the result to FilesFragment on the main thread. Each instance runs once, as every
 * AsyncTask does.
 */
package com.dorraren.qpair.dropair.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorraren.qpair.dropair.entities.FileEntry;
import com.dorraren.qpair.dropair.entities.FileListing;
import com.dorraren.qpair.dropair.ui.FilesFragment;
import com.dorraren.qpair.dropair.util.FileListSorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists a local folder off the main thread and hands the sorted rows to the fragment.
 */
public class LocalFileListingTask extends AsyncTask<File, Void, FileListing> {

    private final FilesFragment filesFragment;
    private final Activity activity;
    private File dir;

    public LocalFileListingTask(FilesFragment filesFragment, Activity activity) {
        this.filesFragment = filesFragment;
        this.activity = activity;
    }

    /**
     * One row for each file, in the order of the sort settings.
     */
    static List<FileEntry> sortedEntries(File[] files, Activity activity) {
        List<FileEntry> entries = new ArrayList<FileEntry>();
        // listFiles returns null when the path is not a readable directory, which gives an empty
        // listing instead of a NullPointerException.
        if (files != null) {
            for (File file : files) {
                entries.add(new FileEntry(file));
            }
        }
        Collections.sort(entries, new FileListSorter(activity));
        return entries;
    }

    @Override
    protected FileListing doInBackground(File... dirs) {
        // Only the first argument is used; dir is kept so that onPostExecute, on the main thread,
        // can pass it along with the listing.
        dir = dirs[0];
        return new FileListing(sortedEntries(dir.listFiles(), activity),
                new File(dir, ".nomedia").exists());
    }

    @Override
    protected void onPostExecute(FileListing listing) {
        filesFragment.setCurrentDirAndChildren(dir, listing);
    }
}
