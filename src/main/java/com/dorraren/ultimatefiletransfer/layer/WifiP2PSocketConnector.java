/*
 * Sets up Wi-Fi Direct to reach one peer, chosen by device address, and opens a TCP socket to it
 * once a group forms. The constructor registers a broadcast receiver. connect(listener) stores the
 * listener and starts discovery. Each peers-changed broadcast asks for the peer list, and
 * connectPeerFromList requests a connection to the matching peer. When the connection-changed
 * broadcast reports a link, the group owner accepts on a worker thread in connectAsServer and a
 * member dials in connectAsClient. Both report the shared socket field to the stored listener, and
 * cleanUp undoes discovery, the connect request and the registration.
 */
package com.dorraren.ultimatefiletransfer.layer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;

/**
 * Holds the manager, channel and receiver created in the constructor, plus the listener and socket
 * filled in later by callbacks.
 */
public class WifiP2PSocketConnector extends SocketConnector {
    
    private static final String TAG = "WifiP2pSocketConnector";
    
    /**
     * Address of the peer to reach. connectPeerFromList matches all but its first three characters
     * against each discovered address and does nothing while it is null.
     */
    String peerDeviceAddress;
    
    /**
     * Port used both by the group owner's server socket and by the member's client socket, so both
     * devices must be built with the same value.
     */
    int port;

    BroadcastReceiver receiver;
    Channel channel;
    WifiP2pManager wifiP2pManager;
    IntentFilter wifiReceiverIntentFilter;

    /**
     * Written by each state-changed broadcast: true only when the reported state equals
     * WIFI_P2P_STATE_ENABLED.
     */
    boolean isWifiP2pEnabled;
    
    Context mContext;
    
    /**
     * Assigned on a worker thread by connectAsServer or connectAsClient before the listener is
     * told, and returned by the blocking connect.
     */
    SocketWrapper socket;

    /**
     * True once a connect request is accepted; false after that request fails or the channel
     * disconnects.
     */
    boolean isConnected = false;

    /**
     * Volatile so the blocking connect's loop sees the write made from a callback on another
     * thread; it starts true and either listener outcome clears it.
     */
    volatile boolean blockedUntilConnectedOrFailed = true;
    
    /**
     * Set by connect; every socket result and connect failure is reported here.
     */
    OnSocketReadyListener onSocketReadyListener;
    
    /**
     * The receiver is registered right away, so broadcasts can arrive before connect is called.
     */
    public WifiP2PSocketConnector(Context context, String peerDeviceAddress, int port) {
        this.port = port;
        this.mContext = context;
        this.peerDeviceAddress = peerDeviceAddress;
        
        initWifiDirect();
    }
    
    private void initWifiDirect() {
        wifiP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        // Passing the main looper makes channel and action callbacks run on the main thread.
        channel = wifiP2pManager.initialize(mContext, mContext.getMainLooper(), new ChannelListener() {

            @Override
            public void onChannelDisconnected() {
                isConnected = false;
            }
            
        });

        receiver = setUpBroadcastReceiver();

        wifiReceiverIntentFilter = new IntentFilter();
        wifiReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wifiReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        wifiReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        wifiReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // Stays registered until cleanUp unregisters it.
        mContext.registerReceiver(receiver, wifiReceiverIntentFilter);
    }
    
    /**
     * Requests a connection by the peer's address. Success only means the request was accepted;
     * the socket work starts on the later connection-changed broadcast.
     */
    public void connectToPeer(WifiP2pDevice wifiPeer) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = wifiPeer.deviceAddress;
        
        wifiP2pManager.connect(channel, config, new ActionListener() {

            @Override
            public void onSuccess() {
                // The socket follows on the connection-changed broadcast: the group owner
                // accepts it in connectAsServer, a member dials it in connectAsClient.
                isConnected = true;
            }

            @Override
            public void onFailure(int reason) {
                isConnected = false;
                // The framework reason is translated first, so a BUSY failure reaches the listener
                // as WIFI_P2P_BUSY.
                onSocketReadyListener.onSocketFailed(parseP2PReasonCode(reason), "Connection failed!");
            }
        });
    }

    public void connectPeerFromList(WifiP2pDeviceList peers) {
        // The receiver is registered before connect, which sets the listener; no peer is
        // connected until then.
        if(peerDeviceAddress != null && onSocketReadyListener != null) {
            Collection<WifiP2pDevice> peersList = peers.getDeviceList();
            Iterator<WifiP2pDevice> iterator = peersList.iterator();
            while(iterator.hasNext()) {
                final WifiP2pDevice peer = iterator.next();
                Log.d(TAG, "peer - " + peer.deviceName + " - " + peer.deviceAddress);
                // Drops the first three characters of the stored address and accepts any peer
                // whose address contains the rest.
                if(peer.deviceAddress.contains(peerDeviceAddress.substring(3))) {
                    connectToPeer(peer);
                    // Only the first matching peer is connected, even if several match.
                    break;
                }
            }
        }
    }

    @Override
    public void connect(final OnSocketReadyListener listener) {
        this.onSocketReadyListener = listener;
        wifiP2pManager.discoverPeers(channel, new ActionListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Started Discovery...");
            }

            @Override
            public void onFailure(int reasonCode) {
                Log.d(TAG, "Discovery failed...");
                listener.onSocketFailed(parseP2PReasonCode(reasonCode), "Discovery failed");
            }
        });
    }

    @Override
    public SocketWrapper connect() {
        // Starts discovery as the asynchronous connect does, with a listener that replaces any set
        // before, so only this blocking call sees the result. Callbacks arrive on the main
        // thread, so this must be called from another one.
        connect(new OnSocketReadyListener() {
            
            @Override
            public void onSocketReady(SocketWrapper socket) {
                // The socket field was assigned before this callback, so the waiting caller can
                // return it.
                blockedUntilConnectedOrFailed = false;
            }
            
            @Override
            public void onSocketFailed(int errorCode, String errorMessage) {
                // Clearing the flag here ends the wait with the socket still unset.
                blockedUntilConnectedOrFailed = false;
                
            }

            @Override
            public void onServerWaitingForConnection() {
                
            }
        });
        
        // Busy-waits until the listener reports success or failure
        while (blockedUntilConnectedOrFailed) {
            
        }
        
        // Set before the listener reports success; null after a failure.
        return socket;
    }

    @Override
    public void stopListening() {
        
    }
    
    @Override
    public void shutdown() { }

    // Waits for a peer to connect while acting as the group owner
    public void connectAsServer() {
        // Declared outside the try so the finally block can close it on both paths.
        ServerSocket welcomeSocket = null;
        try {
            welcomeSocket = new ServerSocket(port);
            // Blocks until one client connects. Only that one connection is taken; the listening
            // socket is then closed in finally while the accepted socket stays open.
            socket = new TCPSocketWrapper(welcomeSocket.accept());
            onSocketReadyListener.onSocketReady(socket);
        } catch (IOException e) {
            e.printStackTrace();
            // Any failure to bind or accept is reported as SERVER_SOCKET_IO_EXCEPTION with the
            // exception's message.
            onSocketReadyListener.onSocketFailed(SERVER_SOCKET_IO_EXCEPTION, e.getMessage());
        } finally {
            // Errors while closing the listening socket are ignored so they cannot replace the
            // result already reported.
            if (welcomeSocket != null) {
                try {
                    welcomeSocket.close();
                } catch (IOException ignore) { }
            }
        }
    }
    
    /**
     * Does nothing when this device owns the group. Otherwise it dials the owner's address on the
     * shared port; I/O errors map to CLIENT_SOCKET_IO_EXCEPTION and anything else to
     * ERROR_UNKNOWN.
     */
    public void connectAsClient(WifiP2pInfo wifiInfo) {
        if(!wifiInfo.isGroupOwner) {
            InetAddress targetIP = wifiInfo.groupOwnerAddress;
            Socket clientSocket;
            try {
                clientSocket = new Socket(targetIP, port);
                socket = new TCPSocketWrapper(clientSocket);
                onSocketReadyListener.onSocketReady(socket);
            } catch (IOException e) {
                onSocketReadyListener.onSocketFailed(CLIENT_SOCKET_IO_EXCEPTION, e.getMessage());
            } catch (Exception e) {
                onSocketReadyListener.onSocketFailed(ERROR_UNKNOWN, e.getMessage());
            }
        }
    }

    private void setWifiP2pState(boolean state) {
        isWifiP2pEnabled = state;
    }
    
    /**
     * Routes each of the four registered actions; only peers-changed and connection-changed lead
     * toward a socket.
     */
    private BroadcastReceiver setUpBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                    // The default of -1 for a missing extra falls to the else branch and counts as
                    // disabled.
                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        setWifiP2pState(true);
                    } else {
                        setWifiP2pState(false);
                    }
                } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                    Log.d(TAG, "peers changed!");
                    if (wifiP2pManager != null) {
                        Log.d(TAG, "peers not null!");
                        // The list arrives through the channel, on the main thread, and goes to
                        // connectPeerFromList, which may start a connect request.
                        wifiP2pManager.requestPeers(channel, new PeerListListener() {

                            @Override
                            public void onPeersAvailable(WifiP2pDeviceList peers) {
                                connectPeerFromList(peers);
                            }
                        });
                    }
                } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                    if (wifiP2pManager != null) {
                        NetworkInfo networkInfo = intent.getParcelableExtra(
                                WifiP2pManager.EXTRA_NETWORK_INFO);
                        // Only a connected state triggers work; a disconnection broadcast is
                        // ignored here.
                        if (networkInfo.isConnected()) {
                            wifiP2pManager.requestConnectionInfo(channel,
                                    new WifiP2pManager.ConnectionInfoListener() {

                                        @Override
                                        public void onConnectionInfoAvailable(
                                                final WifiP2pInfo wifiP2pInfo) {
                                            // IP of the group owner device
                                            String groupOwnerAddress = wifiP2pInfo.groupOwnerAddress
                                                    .getHostAddress();

                                            // The owner must be the server because members know
                                            // only the owner's address, taken from
                                            // groupOwnerAddress when they dial.
                                            if (wifiP2pInfo.groupFormed && wifiP2pInfo.isGroupOwner) {
                                                // The group owner acts as the server
                                                Log.d(TAG, "should connect as server");
                                                // Accept and dial block, so they run off the main thread.
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        connectAsServer();
                                                    }
                                                }.start();

                                            } else if (wifiP2pInfo.groupFormed) {
                                                // Other group members connect as clients
                                                Log.d(TAG, "should connect as client");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        connectAsClient(wifiP2pInfo);
                                                    }
                                                }.start();
                                            }
                                        }
                                    });
                        }
                    }
                } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                }
            }
        };
    }
    
    /**
     * Stops discovery and cancels any pending connect, ignoring both outcomes, then unregisters
     * the receiver added in the constructor.
     */
    public void cleanUp() {
        wifiP2pManager.stopPeerDiscovery(channel, new ActionListener() {

            @Override
            public void onSuccess() { }

            @Override
            public void onFailure(int reason) { }
        });
        wifiP2pManager.cancelConnect(channel, new ActionListener() {

            @Override
            public void onSuccess() { }

            @Override
            public void onFailure(int reason) { }
        });
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
    }
    
    /**
     * Maps framework failure codes to this app's negative codes, for example BUSY to
     * WIFI_P2P_BUSY; unknown codes become ERROR_UNKNOWN.
     */
    private int parseP2PReasonCode(int p2pReasonCode) {
        int customReasonCode;
        switch (p2pReasonCode) {
        case WifiP2pManager.P2P_UNSUPPORTED:
            customReasonCode = WIFI_P2P_UNSUPPORTED;
            break;
        case WifiP2pManager.ERROR:
            customReasonCode = WIFI_P2P_ERROR;
            break;
        case WifiP2pManager.BUSY:
            customReasonCode = WIFI_P2P_BUSY;
            break;
        case WifiP2pManager.NO_SERVICE_REQUESTS:
            customReasonCode = WIFI_P2P_NO_SERVICE_REQUESTS;
            break;
        // Any code not listed above becomes ERROR_UNKNOWN, so callers always get one of this app's
        // codes.
        default:
            customReasonCode = ERROR_UNKNOWN;
            break;
        }
        return customReasonCode;
    }
}
