// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/** A connected RFCOMM socket. */
public class BTSocket {

    private final BluetoothSocket socket;

    public BTSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

    public BluetoothSocket getBluetoothSocket() {
        return socket;
    }

    public BluetoothDevice getRemoteDevice() {
        return socket.getRemoteDevice();
    }

    /** The remote device's name (may be null if unknown). */
    public String getName() {
        return socket.getRemoteDevice().getName();
    }
}
