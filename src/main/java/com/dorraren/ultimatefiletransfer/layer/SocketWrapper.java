package com.dorraren.ultimatefiletransfer.layer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connected socket of any transport (TCP, Bluetooth), as the transfer thread uses it.
 */
public abstract class SocketWrapper {

    public abstract void close() throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * Asked separately from isConnected: a TCP socket once connected still reports connected after
     * close.
     */
    public abstract boolean isClosed();

    public abstract boolean isConnected();
}
