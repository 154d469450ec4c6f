// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

import android.bluetooth.BluetoothDevice;

/** Decides whether a device is the one being looked for. */
public interface IDeviceComparator {

    boolean match(BluetoothDevice device);
}
