// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

/** Matches a device by its major device class and its name. */
public class DeviceMajorComparator implements IDeviceComparator {

    private final int major;
    private final String name;

    public DeviceMajorComparator(int major, String name) {
        this.major = major;
        this.name = name;
    }

    @Override
    public boolean match(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        BluetoothClass btc = device.getBluetoothClass();
        if (btc == null || btc.getMajorDeviceClass() != major) {
            return false;
        }
        String deviceName = device.getName();
        return name == null ? deviceName == null : name.equals(deviceName);
    }
}
