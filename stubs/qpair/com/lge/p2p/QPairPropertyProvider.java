/*
 * Plain stand-in for LG's QPair app (a host program, package com.lge.p2p) used by the
 * Robolectric tests and the app's start command. It is not the real QPair.
 */
package com.lge.p2p;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * QPair's property provider (authority com.lge.qpair.property), seen from this device:
 * /local/<path> is this device's value, /peer/<path> is the paired device's /local/<path>.
 * Values are written under the empty column name "".
 */
public class QPairPropertyProvider extends ContentProvider {
    private static final String LOCAL = "/local";
    private static final String PEER = "/peer";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Returns the device a uri points at, or null (no stand-in installed, no peer, bad uri). */
    private static QPairStandIn.Device deviceFor(Uri uri) {
        QPairStandIn standIn = QPairStandIn.installed();
        String path = uri.getPath();
        if (standIn == null || path == null) {
            return null;
        }
        QPairStandIn.Device device = standIn.thisDevice();
        if (path.startsWith(LOCAL + "/")) {
            return device;
        }
        if (path.startsWith(PEER + "/")) {
            return device.peer();
        }
        return null;
    }

    /** Returns the key after /local or /peer, like "/qpair/is_on". */
    private static String keyFor(Uri uri) {
        String path = uri.getPath();
        return path.startsWith(LOCAL + "/") ? path.substring(LOCAL.length())
                : path.substring(PEER.length());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
        QPairStandIn.Device device = deviceFor(uri);
        if (device != null) {
            String value = device.get(keyFor(uri));
            if (value != null) {
                cursor.addRow(new Object[] {value});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        QPairStandIn.Device device = deviceFor(uri);
        if (device == null) {
            return null;
        }
        device.set(keyFor(uri), values == null ? null : values.getAsString(""));
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return replaceExisting(uri, values == null ? null : values.getAsString(""));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return replaceExisting(uri, null);
    }

    /** Sets (null removes) a value that exists; returns the number of values changed. */
    private static int replaceExisting(Uri uri, String value) {
        QPairStandIn.Device device = deviceFor(uri);
        if (device == null || device.get(keyFor(uri)) == null) {
            return 0;
        }
        device.set(keyFor(uri), value);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
