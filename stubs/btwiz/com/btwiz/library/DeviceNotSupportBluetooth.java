// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

/** Thrown when the device has no Bluetooth adapter. */
public class DeviceNotSupportBluetooth extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceNotSupportBluetooth() {
        super("This device does not support Bluetooth");
    }
}
