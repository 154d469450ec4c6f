/*
 * Adapts an Android BluetoothSocket to SocketWrapper so callers use the same stream and state
 * calls as for other connections. Most methods check for a null socket: close then does nothing,
 * getInputStream returns null and isConnected returns false.
 */
package com.dorraren.ultimatefiletransfer.layer;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothSocketWrapper extends SocketWrapper {

    private BluetoothSocket socket;

    public BluetoothSocketWrapper(BluetoothSocket socket)
    {
        this.socket = socket;
    }
    @Override
    public void close() throws IOException {
        if(this.socket != null)
            this.socket.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if(this.socket!= null)
            return this.socket.getInputStream();
        else
            return null;
    }

    @Override
    public OutputStream getOutputStream() throws IOException{
        return this.socket.getOutputStream();
    }

    @Override
    public boolean isClosed(){
        // Closed is read as not connected, so a socket that never connected also reports closed. A
        // null socket prints a message and reports false.
        if (this.socket != null) {
            return !this.socket.isConnected();
        }
        else{
            System.out.println("SOCKET IS NULL!!!");
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        if(this.socket != null)
            return this.socket.isConnected();
        else
            return false;

    }

}
