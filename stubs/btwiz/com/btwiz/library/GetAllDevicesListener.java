// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/** Collects every discovered device (each once). */
public class GetAllDevicesListener implements IDeviceDiscoveredListener {

    private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    @Override
    public synchronized void onDeviceDiscovered(BluetoothDevice device) {
        if (device != null && !devices.contains(device)) {
            devices.add(device);
        }
    }

    /** Returns a copy of the devices found so far. */
    public synchronized ArrayList<BluetoothDevice> getAll() {
        return new ArrayList<BluetoothDevice>(devices);
    }
}
