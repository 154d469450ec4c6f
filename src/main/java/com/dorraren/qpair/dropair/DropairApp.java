/*
 * Application subclass holding the shared names of intent actions, extras and request codes, plus
 * one process-wide slot for a file-attach intent. Dropair uses ACTION_SERVICE_ERROR_DIALOG
 * together with EXTRA_ERROR_CODE to receive error reports from the sync service.
 */
package com.dorraren.qpair.dropair;

import android.app.Application;
import android.content.Intent;

public class DropairApp extends Application {
    /**
     * Action names for requests and results around remote file entries, transfers, timeouts,
     * connectivity checks, remote preferences and callbacks; each ends in a distinct suffix so
     * receivers can tell them apart.
     */
    public static final String ACTION_REQUEST_REMOTE_FILE_ENTRY = "com.dorraren.qpair.dropair.action.REQUEST_REMOTE_FILE_ENTRY";
    public static final String ACTION_REMOTE_FILE_ENTRY_RESULT = "com.dorraren.qpair.dropair.action.REMOTE_FILE_ENTRY_RESULT";
    public static final String ACTION_REPORT_CONNECTION_FAILED = "com.dorraren.qpair.dropair.action.REPORT_CONNECTION_FAILED";
    public static final String ACTION_SERVICE_ERROR_DIALOG = "com.dorraren.qpair.dropair.action.SERVICE_ERROR_DIALOG";
    public static final String ACTION_FILE_TRANSFER_CALLBACK = "com.dorraren.qpair.dropair.action.FILE_TRANSFER_CALLBACK";
    public static final String ACTION_REQUEST_REMOTE_FILE_TRANSFER = "com.dorraren.qpair.dropair.action.REQUEST_REMOTE_FILE_TRANSFER";
    public static final String ACTION_REMOTE_REQUEST_TIMEOUT = "com.dorraren.qpair.dropair.action.ACTION_REMOTE_REQUEST_TIMEOUT";
    public static final String ACTION_REMOTE_FILE_ENTRY_QUERY = "com.dorraren.qpair.dropair.action.REMOTE_FILE_ENTRY_QUERY";
    public static final String ACTION_CHECK_CONNECTIVITY = "com.dorraren.qpair.dropair.action.CHECK_CONNECTIVITY";
    public static final String ACTION_GET_REMOTE_PREF = "com.dorraren.qpair.dropair.action.GET_REMOTE_PREF";
    public static final String ACTION_SEND_CALLBACK = "com.dorraren.qpair.dropair.action.SEND_CALLBACK";
    public static final String EXTRA_DESTINATION_PATH = "com.dorraren.qpair.dropair.extra.DEST_PATH";
    public static final String EXTRA_TRANSFER_TYPE = "com.dorraren.qpair.dropair.extra.TRANSFER_TYPE";
    public static final String EXTRA_DEVICE_ID = "com.dorraren.qpair.dropair.extra.DEVICE_ID";
    public static final String EXTRA_REMOTE_PATH = "com.dorraren.qpair.dropair.extra.REMOTE_PATH";
    public static final String EXTRA_OVERWRITE_DESTINATION = "com.dorraren.qpair.dropair.extra.OVERWRITE_DESTINATION";
    public static final String EXTRA_SOURCE_PATH = "com.dorraren.qpair.dropair.extra.SOURCE_PATH";
    public static final String EXTRA_ERROR_CODE = "com.dorraren.qpair.dropair.extra.ERROR_CODE";
    /**
     * These four names use a different package prefix from the rest, so they can't be matched
     * against the com.dorraren action and extra names.
     */
    public static final String ACTION_OPEN_BOOKMARK = "net.appositedesigns.fileexplorer.action.OPEN_BOOKMARKS";
    public static final String ACTION_OPEN_FOLDER = "net.appositedesigns.fileexplorer.action.OPEN_FOLDER";
    public static final String EXTRA_SELECTED_BOOKMARK = "net.appositedesigns.fileexplorer.extra.SELECTED_BOOKMARK";
    public static final String EXTRA_IS_PICKER = "net.appositedesigns.fileexplorer.extra.IS_PICKER";
    public static final String EXTRA_FOLDER = "com.dorraren.qpair.dropair.extra.FOLDER";

    /**
     * Four distinct request codes, 10 to 13, so activity results for picking a bookmark, picking a
     * file, sending and receiving can be told apart.
     */
    public static final int REQ_PICK_BOOKMARK = 11;
    public static final int REQ_PICK_FILE = 10;
    public static final int REQ_SEND = 12;
    public static final int REQ_RECEIVE = 13;


    /**
     * Stored on the Application object, so it lasts as long as the process and is shared by every
     * activity; it stays null until setFileAttachIntent is called.
     */
    private Intent fileAttachIntent;

    public Intent getFileAttachIntent() {
        return fileAttachIntent;
    }

    /**
     * Stores the reference as given, without copying it.
     */
    public void setFileAttachIntent(Intent fileAttachIntent) {
        this.fileAttachIntent = fileAttachIntent;
    }
}
