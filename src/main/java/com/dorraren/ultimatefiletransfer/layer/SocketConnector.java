package com.dorraren.ultimatefiletransfer.layer;

/**
 * 
 * This class is responsible for connecting a TCP or other Socket connection.
 * 
 *
 */
public abstract class SocketConnector {

    /**
     * Error and status codes to be returned to listener {@link OnSocketReadyListener#onSocketFailed(int, String)}
     *
     */
    public static final int ERROR_UNKNOWN = -1;
    /**
     * Codes are negative and grouped by transport: -1 unknown, -2x Bluetooth, -3x Wi-Fi P2P, -4x
     * TCP socket I/O.
     */
    public static final int SERVER_SOCKET_IO_EXCEPTION = -40;
    public static final int CLIENT_SOCKET_IO_EXCEPTION = -41;

    public static final int WIFI_P2P_ERROR = -30;
    public static final int WIFI_P2P_BUSY = -31;
    public static final int WIFI_P2P_NO_SERVICE_REQUESTS = -32;
    public static final int WIFI_P2P_UNSUPPORTED = -33;


    public static final int COULD_NOT_START_BLUETOOTH_DISCOVERY = -20;
    public static final int BLUETOOTH_DISCOVERY_FAILED = -21;
    public static final int BLUETOOTH_CONNECTION_ERROR = -22;
    public static final int BLUETOOTH_FAILED_TO_ACCEPT_CONNECTION = -23;

    /**
     * 
     * on connection returns listener will be notified on success, and should retrieve the wrapped socket.
     *
     */
    public interface OnSocketReadyListener
    {
        /**
         * will be called upon successful connection
         * @param wrappedSocket the wrapped socket
         */
        void onSocketReady(SocketWrapper wrappedSocket);

        /**
         * will be called upon socket failure,
         * the socketState code will indicate of the reason.
         * any error message from exception will be transferred as well if possible.
         * TODO implement more detailed achnowledgements perhaps,.. 
         * @param socketState state
         * @param errorMessage errorMessage
         */
        void onSocketFailed(int socketState, String errorMessage);

        /**
         * will be called as soon as a (particular) server socket was successfully created
         * and is awaiting for incoming connection. to indicate it's now listening.
         * UI may make use of this by updsting some icon/text.
         */
        void onServerWaitingForConnection();
    }

    /**
     * generates a socket on the available interface,
     *  wrapping it inside a simple wrapper and returning it on success,
     *  otherwise returning a null.
     * keep in mind, that if returning a null, it'll be wise to show error/toast
     * @return null or socket.
     */
    public abstract SocketWrapper connect();
    /**
     * Asynchronous connect; the outcome arrives on listener, possibly from another thread. The TCP
     * and Bluetooth connectors return null from connect() and work only through this form.
     */
    public abstract void connect(OnSocketReadyListener listener);
    /**
     * Stops waiting for incoming connections.
     */
    public abstract void stopListening();
    /**
     * Releases what the connector holds, including any pending client attempt.
     */
    public abstract void shutdown();
}
