// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

/** Whether RFCOMM sockets are created with authentication/encryption (SECURE) or without. */
public enum SecureMode {
    SECURE,
    INSECURE
}
