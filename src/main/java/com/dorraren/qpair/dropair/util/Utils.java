/*
 * Small static helpers: file checks and row text for the file lists, plus calls that detect the
 * QPair app, open it, or open its store page.
 */
package com.dorraren.qpair.dropair.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateFormat;

import com.dorraren.qpair.dropair.R;
import com.dorraren.qpair.dropair.entities.FileEntry;

import java.io.File;

/**
 * File helpers for the lists, and the links to the QPair app.
 */
public class Utils {

    /**
     * Package name used both to detect the app and to build its launch and store intents.
     */
    public static final String QPAIR_PACKAGE = "com.lge.p2p";

    /**
     * A folder with no parent: "/" locally, "<remote>" remotely.
     */
    public static boolean isRoot(File dir) {
        // Also null for a relative path with a single name, such as "a", so the root test is only
        // meaningful for absolute paths.
        return dir.getParent() == null;
    }

    public static boolean isProtected(File file) {
        return !file.canRead();
    }

    public static Drawable getIcon(Context context, File file) {
        return context.getResources().getDrawable(file.isDirectory()
                ? R.drawable.filetype_dir : R.drawable.filetype_file);
    }

    /**
     * The row's second line: the size for files, then the last modification date.
     */
    public static String prepareMeta(FileEntry file, Context context) {
        String date = DateFormat.getDateFormat(context).format(file.getLastModified()) + " "
                + DateFormat.getTimeFormat(context).format(file.getLastModified());
        // File leaves a directory's length unspecified, so only files show a size.
        if (file.getPath().isDirectory()) {
            return date;
        }
        return com.dorraren.ultimatefiletransfer.utils.Utils.getSizeStr(file.getSize()) + " | " + date;
    }

    public static boolean isQPairInstalledOnDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QPAIR_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchQPairApp(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(QPAIR_PACKAGE);
        // Null when the app is missing or has no launcher activity; in that case nothing happens.
        if (launchIntent != null) {
            // NEW_TASK lets a context that is not an Activity, such as the application, start the
            // activity.
            context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void launchQPairOnGooglePlay(Context context) {
        // startActivity throws ActivityNotFoundException when no app handles market links, so
        // callers must be ready to catch it.
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + QPAIR_PACKAGE)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
