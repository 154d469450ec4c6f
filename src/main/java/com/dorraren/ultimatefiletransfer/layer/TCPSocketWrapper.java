/*
 * Adapts a java.net.Socket to SocketWrapper by passing every call straight to it.
 */
package com.dorraren.ultimatefiletransfer.layer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TCPSocketWrapper extends SocketWrapper {

    private Socket socket;

    public TCPSocketWrapper(Socket socket)
    {
        this.socket = socket;
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also closes both of its streams.
        this.socket.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    @Override
    public boolean isClosed() {
        return this.socket.isClosed();
    }

    @Override
    public boolean isConnected() {
        // Once the socket has connected this stays true even after close, so use isClosed to tell
        // whether it can still be used.
        return this.socket.isConnected();
    }
}
