/*
 * Decodes the peer's reply Intent into a remote folder on a background thread and sorts its
 * entries with the same helper that local listings use. On the main thread it closes the loading
 * dialog before showing the rows. A remote listing is never marked as excluded from media.
 */
package com.dorraren.qpair.dropair.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.dorraren.qpair.dropair.Dropair;
import com.dorraren.qpair.dropair.entities.FileListing;
import com.dorraren.qpair.dropair.entities.RemoteFile;
import com.dorraren.qpair.dropair.ui.FilesFragment;
import com.dorraren.qpair.dropair.util.RemoteFileListingHelper;

/**
 * Turns the peer's answer into a RemoteFile folder and its sorted rows, then closes the loading
 * dialog and hands them to the fragment.
 */
public class RemoteFileListingTask extends AsyncTask<Intent, Void, FileListing> {

    private final FilesFragment filesFragment;
    private final Dropair activity;
    private RemoteFile dir;

    public RemoteFileListingTask(FilesFragment filesFragment, Dropair activity) {
        this.filesFragment = filesFragment;
        this.activity = activity;
    }

    @Override
    protected FileListing doInBackground(Intent... results) {
        dir = RemoteFileListingHelper.intentToFile(results[0]);
        return new FileListing(LocalFileListingTask.sortedEntries(dir.listFiles(), activity), false);
    }

    @Override
    protected void onPostExecute(FileListing listing) {
        // Dismissed first, so the dialog is gone by the time the new rows are shown.
        filesFragment.dismissLoadingDialog();
        filesFragment.setCurrentDirAndChildren(dir, listing);
    }
}
