// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

/** Callbacks of {@link BTWiz#connectAsClientAsync}; called on the connecting thread. */
public interface IDeviceConnectionListener {

    void onConnectionError(Exception e, String address);

    void onConnectSuccess(BTSocket btSocket);
}
