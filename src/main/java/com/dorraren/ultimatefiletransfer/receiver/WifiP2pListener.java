/*
 * Callbacks for Wi-Fi P2P events: enabled state, link up and down, peer lists, and the start of a
 * socket connection in either role, with the group info and remote device passed along.
 */
package com.dorraren.ultimatefiletransfer.receiver;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;

/**
 * Callbacks for Wi-Fi P2P state, peer and connection events.
 */
public interface WifiP2pListener {

    void onWiFiStateReport(boolean isEnabled);
    
    void onWiFiPeerConnected();
    
    void onWiFiPeerDisconnected();

    void onPeersAvailable(WifiP2pDeviceList peers);

    void startConnectionAsServer(WifiP2pInfo wifiInfo, WifiP2pDevice remote);

    void startConnectionAsClient(WifiP2pInfo wifiInfo, WifiP2pDevice remote);
    
    
}
