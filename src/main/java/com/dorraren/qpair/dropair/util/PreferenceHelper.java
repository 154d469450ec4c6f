/*
 * Wraps the default SharedPreferences with typed getters and setters. Folder defaults are worked
 * out from the current external storage path at each read. Every write uses commit(), so the value
 * is stored when the call returns.
 */
package com.dorraren.qpair.dropair.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dorraren.qpair.dropair.entities.RemoteFile;
import com.dorraren.qpair.dropair.entities.VirtualFile;

import java.io.File;
import java.util.UUID;

/**
 * Reads and writes the app's settings in the default shared preferences, under the keys that
 * SettingsFragment uses and with the same defaults.
 */
public class PreferenceHelper {

    public enum SortField {
        NAME, MTIME, SIZE
    }

    private final SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String externalStorage() {
        // Absolute path of the primary external storage, read fresh on each call, so the defaults
        // follow the current mount.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private static String externalDownloads() {
        // DIRECTORY_DOWNLOADS is "Download", so storage at /sdcard gives /sdcard/Download.
        return externalStorage() + "/" + Environment.DIRECTORY_DOWNLOADS;
    }

    public File getLocalStartDir() {
        return new File(getPrefDefaultLocalFolder());
    }

    /**
     * The remote start folder is reported as a readable directory, as a restored one is.
     */
    public File getRemoteStartDir() {
        RemoteFile remoteStartDir = new RemoteFile(getPrefDefaultRemoteFolder());
        remoteStartDir.setACL(VirtualFile.ACL_READ | VirtualFile.ACL_WRITE | VirtualFile.ACL_EXEC);
        remoteStartDir.setFileType(VirtualFile.TYPE_DIRECTORY);
        return remoteStartDir;
    }

    public boolean isShowDirsOnTop() {
        return prefs.getBoolean("prefDirsOnTop", true);
    }

    public SortField getSortField() {
        // The stored text must be exactly NAME, MTIME or SIZE; valueOf throws
        // IllegalArgumentException for anything else, including lower case.
        return SortField.valueOf(prefs.getString("prefSortField", SortField.NAME.name()));
    }

    /**
     * 1 for ascending, -1 for descending.
     */
    public int getSortDir() {
        // Any stored value other than "desc" counts as ascending, so a missing or unknown value
        // gives 1.
        return "desc".equals(prefs.getString("prefSortDir", "asc")) ? -1 : 1;
    }

    public boolean focusOnParent() {
        return prefs.getBoolean("prefFocusOnParent", true);
    }

    public boolean isEulaAccepted() {
        return prefs.getBoolean("prefEulaAccepted", false);
    }

    public void setEulaAccepted(boolean accepted) {
        prefs.edit().putBoolean("prefEulaAccepted", accepted).commit();
    }

    public String getPrefDefaultLocalFolder() {
        return prefs.getString("prefDefaultLocalFolder", externalStorage());
    }

    public String getPrefDownloadFolder() {
        return prefs.getString("prefDownloadFolder", externalDownloads());
    }

    public String getPrefDefaultRemoteFolder() {
        return prefs.getString("prefDefaultRemoteFolder", externalStorage());
    }

    public void setPrefDefaultRemoteFolder(String folder) {
        prefs.edit().putString("prefDefaultRemoteFolder", folder).commit();
    }

    public String getPrefRemoteDownloadFolder() {
        return prefs.getString("prefRemoteDownloadFolder", externalDownloads());
    }

    public void setPrefRemoteDownloadFolder(String folder) {
        prefs.edit().putString("prefRemoteDownloadFolder", folder).commit();
    }

    /**
     * One id for this install, made on first use.
     */
    public int getDeviceId() {
        // First use is decided by contains, not by the 0 default, so a stored id that happens to
        // be 0 is still kept.
        if (!prefs.contains("prefDeviceId")) {
            // A random UUID reduced to an int by hashCode, stored once and returned unchanged on
            // every later call.
            prefs.edit().putInt("prefDeviceId", UUID.randomUUID().hashCode()).commit();
        }
        return prefs.getInt("prefDeviceId", 0);
    }
}
