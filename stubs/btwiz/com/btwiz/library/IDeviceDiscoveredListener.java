// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

import android.bluetooth.BluetoothDevice;

/** Told about each device found by {@link BTWiz#startDiscoveryAsync}. */
public interface IDeviceDiscoveredListener {

    void onDeviceDiscovered(BluetoothDevice device);
}
