// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

/** Callbacks of {@link BTWiz#listenForConnectionsAsync}; called on the listening thread. */
public interface IAcceptListener {

    void onNewConnectionAccepted(BTSocket btSocket);

    void onError(Exception e, String where);
}
