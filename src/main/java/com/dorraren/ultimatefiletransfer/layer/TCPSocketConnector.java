package com.dorraren.ultimatefiletransfer.layer;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 *
 * providing wrapper to create a socket the easy way, and pass connected socket
 * to receiver immedietly, rather than waiting.
 *
 *
 */
public class TCPSocketConnector extends SocketConnector {
    private static final String TAG = "TCPSocketConnector";
    /**
     * Client connect timeout in milliseconds (5 s).
     */
    public final static int CONNECTION_TIMEOUT = 5000;
    private ServerSocket serverSocket;
    private boolean isServer;
    private int port;
    private Socket socket;
    private InetSocketAddress address;
    private ServerThread serverThread;
    private ClientThread clientThread;

    /**
     *
     * @param port for server, as 0 (zero) is the default equivelent port for TCP servers.
     *             in cases, when we wish the OS to tell us which random port we should hook over...
     *
     * @throws IOException in case attempting to hook socket to requested port failed.
     *
     */
    public TCPSocketConnector(int port) throws IOException {
        //indicating server
        this.isServer = true;
        // Any port of 0 or below becomes 0, so the OS picks a free port; read it back with
        // getPort.
        if(port > 0) {
            this.port = port;
        }
        else
        {
            this.port = 0;
        }
        // Binds here, so the constructor throws IOException if the port is taken.
        this.serverSocket = new ServerSocket(this.port);
        Log.d(TAG,"TCP Server listening on "+serverSocket.getLocalPort());
    }


    /**
     *
     * @param address the address to connect (hostname or IP address), it will be tested using {@link InetAddress#getByName(String)}
     * @param port the port to connect to.
     */
    public TCPSocketConnector(String address, int port)
    {
        // Resolving here only chooses a resolved or unresolved address. Connecting an unresolved
        // one later fails and is reported as CLIENT_SOCKET_IO_EXCEPTION.
        this.isServer = false;
        this.port = port;

        this.socket = new Socket();
        try {
            InetAddress.getByName(address);
            this.address = new InetSocketAddress(address,port);
            //if we here, it means this is a valid and resolved address
            //or at least it claims to be

        } catch (UnknownHostException e) {
            e.printStackTrace();
            //TODO handle correctly...
            Log.d(TAG,"Warning address is " + address + "unresolved?");
            this.address = InetSocketAddress.createUnresolved(address,port);
        }
    }


    /**
     * starts a connection thread: the server waits for a client's connection,
     * the client connects to the given address.
     * may be called more than once.
     * @param listener
     */
    @Override
    public void connect(OnSocketReadyListener listener) {
        if(this.isServer)
        {
            if(this.serverThread!=null) {
                this.serverThread.close();
                //the old thread's accept ends with the closed socket; listen again on the same port.
                try {
                    // getPort still returns the first bound port, even one the OS chose for port
                    // 0, so a restarted server keeps the same port.
                    this.serverSocket = new ServerSocket(getPort());
                } catch (IOException e) {
                    listener.onSocketFailed(SERVER_SOCKET_IO_EXCEPTION, e.getMessage());
                    return;
                }
            }
            this.serverThread = new ServerThread(listener);
            this.serverThread.start();
            //server waiting for connection
            listener.onServerWaitingForConnection();
        }
        else
        {
            if(this.clientThread!=null) {
                this.clientThread.close();
                //a closed socket can't connect again.
                this.socket = new Socket();
            }
            this.clientThread = new ClientThread(listener);
            this.clientThread.start();
        }
    }

    @Override
    public SocketWrapper connect() {
        return null;
    }

    public int getPort()
    {
        // Port 8080 gives 8080. Port 0 gives the port the OS assigned. With no server socket and
        // port 0, it gives -1.
        return (this.port!=0)? this.port: (this.serverSocket!=null)? this.serverSocket.getLocalPort():-1;
    }

    @Override
    public void stopListening() {
        if(this.serverThread != null)
        {
            this.serverThread.close();
        }
    }

    @Override
    public void shutdown() {
        this.stopListening();
        // Also closes the client socket, including one already passed to onSocketReady, since it
        // is the same Socket.
        if(this.clientThread != null)
        {
            this.clientThread.close();
        }

    }

    /**
     * Accepts a single connection and ends; call connect again to accept another.
     */
    private class ServerThread extends Thread
    {
        boolean socketCloseRequest = false;
        OnSocketReadyListener listener;
        public ServerThread(OnSocketReadyListener listener)
        {
            this.listener = listener;
        }
        public void run() {
            try {
                //wait for connection.
                socket = serverSocket.accept();
                listener.onSocketReady(new TCPSocketWrapper(socket));
            } catch (IOException e) {
                e.printStackTrace();
                //we only call if not protecting from SocketClosedException.
                if(!this.socketCloseRequest)
                    listener.onSocketFailed(SERVER_SOCKET_IO_EXCEPTION, e.getMessage());
            }
        }
        public void close()
        {
            if(isServer) {
                try {
                    // Set before closing so the exception this causes in accept is not reported as
                    // a failure.
                    socketCloseRequest = true;
                    serverSocket.close();
                } catch (IOException ignore)
                {

                }
            }
        }
    }

    private class ClientThread extends Thread
    {
        OnSocketReadyListener listener;
        public ClientThread(OnSocketReadyListener listener)
        {
            this.listener = listener;
        }
        public void run() {
            try {
                // Uses the outer socket field. connect replaces it with a new Socket before
                // starting another attempt.
                socket.connect(address,CONNECTION_TIMEOUT);
                listener.onSocketReady(new TCPSocketWrapper(socket));
            } catch (IOException e) {
                e.printStackTrace();
                listener.onSocketFailed(CLIENT_SOCKET_IO_EXCEPTION, e.getMessage());
            }
        }
        /**
         * Closing aborts a pending connect, and the thread then reports
         * CLIENT_SOCKET_IO_EXCEPTION; unlike the server, nothing suppresses it.
         */
        public void close(){
            try {
                socket.close();
            } catch (IOException ignore) {}
        }
    }

}
