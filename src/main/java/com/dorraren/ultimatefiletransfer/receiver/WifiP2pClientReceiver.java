/*
 * Forwards Wi-Fi P2P broadcasts to a WifiP2pListener and leaves decisions to it. A state change
 * becomes onWiFiStateReport, and a peer change triggers a peer-list request whose result goes to
 * onPeersAvailable. On a connected link the listener gets startConnectionAsClient, with the P2P
 * info and device, and then onWiFiPeerConnected. On a lost link it gets onWiFiPeerDisconnected,
 * and the pending connect is cancelled on the same channel.
 */
package com.dorraren.ultimatefiletransfer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;

public class WifiP2pClientReceiver extends BroadcastReceiver {

    /**
     * Manager and channel must be the pair the caller uses for discovery and connect, since peer
     * requests and cancellation go through them.
     */
    private WifiP2pManager manager;
    private Channel channel;
    private WifiP2pListener listener;

    public WifiP2pClientReceiver(WifiP2pManager manager, Channel channel,
            WifiP2pListener listener) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra defaults to -1, which is reported as disabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                listener.onWiFiStateReport(true);
            } else {
                listener.onWiFiStateReport(false);
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            manager.requestPeers(channel, new PeerListListener() {

                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    listener.onPeersAvailable(peers);
                }
            });
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pInfo wifiInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra
                    (WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            if (networkInfo.isConnected()) {
                // Called on every connected broadcast, owner or member; the listener must use the
                // group-owner flag in the info to choose its role.
                listener.startConnectionAsClient(wifiInfo, wifiP2pDevice);
                listener.onWiFiPeerConnected();
            } else {
                listener.onWiFiPeerDisconnected();
                // A null action listener means the cancellation's outcome is not observed.
                manager.cancelConnect(channel, null);
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
        }
    }

}
