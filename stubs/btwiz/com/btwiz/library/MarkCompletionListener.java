// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

import java.util.concurrent.CountDownLatch;

/** Remembers that discovery ended, so another thread can wait for it. */
public class MarkCompletionListener implements IDiscoveryCompletionListener {

    private final CountDownLatch done = new CountDownLatch(1);

    @Override
    public void onDiscoveryComplete() {
        done.countDown();
    }

    /** Blocks until discovery is marked complete (or the calling thread is interrupted). */
    public void blockUntilCompletion() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
