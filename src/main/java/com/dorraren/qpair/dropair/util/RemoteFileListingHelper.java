/*
 * Turns a java.io.File, plus one level of its directory listing, into extras on an IPeerIntent,
 * and rebuilds a RemoteFile with child RemoteFile entries from a received Intent that carries the
 * same keys. The root entry uses the bare key names. Child number i uses the key plus "_" and i,
 * and REMOTE_FILE_LIST_FILES_COUNT_EXTRA tells the reader how many indices to read. Permissions
 * and type are packed as int bit flags built from VirtualFile constants. fileToIntent returns null
 * when the peer intent throws RemoteException, and intentToFile falls back to zero, false or the
 * current time for missing keys.
 */
package com.dorraren.qpair.dropair.util;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.lge.qpair.api.r1.IPeerIntent;
import com.dorraren.qpair.dropair.entities.RemoteFile;
import com.dorraren.qpair.dropair.entities.VirtualFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Helper class to handle conversion between File to Intent & vice versa.
 */
public class RemoteFileListingHelper {
    /**
     * Both the writer and the reader go by these key strings, not by the constant names. Child
     * entries append "_" and an index, so the first child's path sits under
     * REMOTE_FILE_PATH_EXTRA_0.
     */
    public static final String REMOTE_FILE_LISTING_TIMESTAMP_EXTRA = "REMOTE_FILE_LISTING_TIMESTAMP_EXTRA";
    public static final String REMOTE_FILE_PATH_EXTRA = "REMOTE_FILE_PATH_EXTRA";
    public static final String REMOTE_FILE_TYPE_EXTRA = "REMOTE_FILE_TYPE_EXTRA";
    public static final String REMOTE_FILE_EXISTS_EXTRA = "REMOTE_FILE_EXISTS_TYPE_EXTRA";
    public static final String REMOTE_FILE_ACL_EXTRA = "REMOTE_FILE_ACL_EXTRA";
    public static final String REMOTE_FILE_LENGTH_EXTRA = "REMOTE_FILE_LENGTH_EXTRA";
    public static final String REMOTE_FILE_LAST_MODIFIED_EXTRA = "REMOTE_FILE_LAST_MODIFIED_EXTRA";
    public static final String REMOTE_FILE_FREESPACE_EXTRA = "REMOTE_FILE_FREESPACE_EXTRA";
    public static final String REMOTE_FILE_LIST_FILES_COUNT_EXTRA = "REMOTE_FILE_LIST_FILES_COUNT_EXTRA";
    private static final String TAG = "RemoteFileListingHelper";

    /**
     * Writes the extras into destPeerIntent itself and returns that same object. The timestamp is
     * the sender's clock at the moment of serializing.
     */
    public static IPeerIntent fileToIntent(File srcFile, IPeerIntent destPeerIntent) {
        try {
            destPeerIntent.putLongExtra(REMOTE_FILE_LISTING_TIMESTAMP_EXTRA, System.currentTimeMillis());
            destPeerIntent.putStringExtra(REMOTE_FILE_PATH_EXTRA, srcFile.getPath());
            destPeerIntent.putIntExtra(REMOTE_FILE_ACL_EXTRA, getACLInt(srcFile));
            destPeerIntent.putIntExtra(REMOTE_FILE_TYPE_EXTRA, getFileTypeInt(srcFile));
            destPeerIntent.putLongExtra(REMOTE_FILE_LENGTH_EXTRA, srcFile.length());
            destPeerIntent.putLongExtra(REMOTE_FILE_LAST_MODIFIED_EXTRA, srcFile.lastModified());
            destPeerIntent.putBooleanExtra(REMOTE_FILE_EXISTS_EXTRA, srcFile.exists());
            // Free space is written only for the root entry. The child loop below writes no
            // free-space key.
            destPeerIntent.putLongExtra(REMOTE_FILE_FREESPACE_EXTRA, srcFile.getFreeSpace());
            // listFiles gives null for a non-directory or on an I/O error. The count then stays 0
            // and no child keys are written. Only direct children are listed, with no recursion
            // into subfolders.
            File[] folderContent = srcFile.listFiles();
            int folderContentLength = 0;
            if (folderContent != null) {
                folderContentLength = folderContent.length;
            }
            destPeerIntent.putIntExtra(REMOTE_FILE_LIST_FILES_COUNT_EXTRA, folderContentLength);
            for (int i = 0; i < folderContentLength; i++) {
                //generating file list for listed folder directly to remote file
                //this will make complex parsing of SubFiles unnecessary here,
                //and even better... on remote side.
                File currentFile = folderContent[i];
                //each entry is stored under the extra key with an index suffix
                String suffix = "_" + Integer.toString(i);
                // For the third child, suffix is "_2", so this key becomes
                // REMOTE_FILE_PATH_EXTRA_2.
                destPeerIntent.putStringExtra(REMOTE_FILE_PATH_EXTRA + suffix, currentFile.getPath());
                destPeerIntent.putIntExtra(REMOTE_FILE_ACL_EXTRA + suffix, getACLInt(currentFile));
                destPeerIntent.putIntExtra(REMOTE_FILE_TYPE_EXTRA + suffix, getFileTypeInt(currentFile));
                destPeerIntent.putLongExtra(REMOTE_FILE_LENGTH_EXTRA + suffix, currentFile.length());
                destPeerIntent.putLongExtra(REMOTE_FILE_LAST_MODIFIED_EXTRA + suffix, currentFile.lastModified());
                destPeerIntent.putBooleanExtra(REMOTE_FILE_EXISTS_EXTRA + suffix, currentFile.exists());
            }

            return destPeerIntent;
        } catch (RemoteException e) {
            // A RemoteException from any put stops the whole method. Extras already put stay on
            // destPeerIntent, but the caller only gets null.
            e.printStackTrace();
            //null indicates inability to create remote intent, and so we keep it as such,
            //to let the caller create an error.
            Log.d(TAG, "WARNING! fileToIntent had exception and will return null!");
            return null;
        }
    }

    /**
     * Reads the root entry and then the count of child entries from srcIntent. Any missing key
     * takes the default given in its get call, so a bare Intent yields a RemoteFile with a null
     * path, zeroed fields and an empty child list.
     */
    public static RemoteFile intentToFile(Intent srcIntent) {

        RemoteFile remoteFile = new RemoteFile(srcIntent.getStringExtra(REMOTE_FILE_PATH_EXTRA));
        // With no timestamp present, the receiver's current time is used in place of the sender's.
        remoteFile.setValidatedTimestamp(srcIntent.getLongExtra(REMOTE_FILE_LISTING_TIMESTAMP_EXTRA, System.currentTimeMillis()));
        remoteFile.setFileType(srcIntent.getIntExtra(REMOTE_FILE_TYPE_EXTRA, 0));
        remoteFile.setACL(srcIntent.getIntExtra(REMOTE_FILE_ACL_EXTRA, 0));
        remoteFile.setDates(srcIntent.getLongExtra(REMOTE_FILE_LAST_MODIFIED_EXTRA, 0));
        remoteFile.setFileLength(srcIntent.getLongExtra(REMOTE_FILE_LENGTH_EXTRA, 0));
        // The sender's exists flag becomes the validated flag, and it is false when the key is
        // absent.
        remoteFile.setIsValidated(srcIntent.getBooleanExtra(REMOTE_FILE_EXISTS_EXTRA, false));
        remoteFile.setReportedFreeSpace(srcIntent.getLongExtra(REMOTE_FILE_FREESPACE_EXTRA, 0));
        int remoteFileCount = srcIntent.getIntExtra(REMOTE_FILE_LIST_FILES_COUNT_EXTRA, 0);
        ArrayList<VirtualFile> folderContents = new ArrayList<VirtualFile>();
        // A count of 0, or a negative one, skips the loop and leaves folderContents empty.
        if (remoteFileCount > 0) {
            for (int i = 0; i < remoteFileCount; i++) {
                String suffix = "_" + Integer.toString(i);
                // Each child is rebuilt under the same suffix scheme fileToIntent writes. A
                // missing path key gives a child with a null path.
                RemoteFile contentsFile = new RemoteFile(srcIntent.getStringExtra(REMOTE_FILE_PATH_EXTRA + suffix));
                contentsFile.setFileType(srcIntent.getIntExtra(REMOTE_FILE_TYPE_EXTRA + suffix, 0));
                contentsFile.setACL(srcIntent.getIntExtra(REMOTE_FILE_ACL_EXTRA + suffix, 0));
                contentsFile.setDates(srcIntent.getLongExtra(REMOTE_FILE_LAST_MODIFIED_EXTRA + suffix, 0));
                contentsFile.setFileLength(srcIntent.getLongExtra(REMOTE_FILE_LENGTH_EXTRA + suffix, 0));
                contentsFile.setIsValidated(srcIntent.getBooleanExtra(REMOTE_FILE_EXISTS_EXTRA + suffix, false));
                contentsFile.setReportedFreeSpace(srcIntent.getLongExtra(REMOTE_FILE_FREESPACE_EXTRA + suffix, 0));
                folderContents.add(contentsFile);
            }
        }
        // The list is set even when empty, so the file list holds a list rather than null after
        // this call.
        remoteFile.setFileList(folderContents);
        return remoteFile;
    }

    /**
     * ORs one flag for each permission the File reports. A readable, writable, non-executable file
     * gives ACL_READ | ACL_WRITE. A missing file gives 0, because canRead, canWrite and canExecute
     * return false for it.
     */
    private static int getACLInt(File file) {
        //converts canRead, canWrite, canExecute to an int value
        int result = 0;
        if (file.canRead()) {
            result |= VirtualFile.ACL_READ;
        }
        if (file.canWrite()) {
            result |= VirtualFile.ACL_WRITE;
        }
        if (file.canExecute()) {
            result |= VirtualFile.ACL_EXEC;
        }
        return result;
    }

    /**
     * A plain, visible file gives 0. A directory sets TYPE_DIRECTORY, and a hidden file adds
     * TYPE_HIDDEN, so a hidden directory carries both bits.
     */
    private static int getFileTypeInt(File file) {
        //converts file, directory, hidden to an int value
        int result = 0;
        if (file.isFile()) {
        }//redundant but serves readability.
        if (file.isDirectory()) {
            result |= VirtualFile.TYPE_DIRECTORY;
        }
        if (file.isHidden()) {
            result |= VirtualFile.TYPE_HIDDEN;
        }

        return result;

    }

}
