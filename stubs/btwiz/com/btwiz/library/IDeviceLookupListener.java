// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

import android.bluetooth.BluetoothDevice;

/** Result of looking up a device; onDeviceFound returns true to keep looking. */
public interface IDeviceLookupListener {

    boolean onDeviceFound(BluetoothDevice device, boolean byDiscovery);

    void onDeviceNotFound(boolean byDiscovery);
}
