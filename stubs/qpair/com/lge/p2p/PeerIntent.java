/*
 * Plain stand-in for LG's QPair app (a host program, package com.lge.p2p) used by the
 * Robolectric tests and the app's start command. It is not the real QPair.
 */
package com.lge.p2p;

import android.content.Intent;

import com.lge.qpair.api.r1.IPeerIntent;

/**
 * An IPeerIntent that collects its action and extras into a plain Intent. The binder is
 * in-process, so IPeerIntent.Stub.asInterface hands back this very object.
 */
public class PeerIntent extends IPeerIntent.Stub {
    private final Intent intent = new Intent();

    /** Returns a copy of the collected intent. */
    public synchronized Intent getIntent() {
        return new Intent(intent);
    }

    @Override
    public synchronized void setAction(String action) {
        intent.setAction(action);
    }

    @Override
    public synchronized void putStringExtra(String name, String value) {
        intent.putExtra(name, value);
    }

    @Override
    public synchronized void putIntExtra(String name, int value) {
        intent.putExtra(name, value);
    }

    @Override
    public synchronized void putLongExtra(String name, long value) {
        intent.putExtra(name, value);
    }

    @Override
    public synchronized void putBooleanExtra(String name, boolean value) {
        intent.putExtra(name, value);
    }
}
