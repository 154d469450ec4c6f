// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

/** Told once when a discovery started by {@link BTWiz#startDiscoveryAsync} has ended. */
public interface IDiscoveryCompletionListener {

    void onDiscoveryComplete();
}
