/*
 * Feeds WifiP2pClientReceiver three intents straight through onReceive: P2P enabled, P2P disabled,
 * and a connected P2P network with group owner info. Each WifiP2pListener callback is recorded as
 * a string. The expected list shows that each state change is reported as a flag. It also shows
 * that for a connected network where this device is not group owner, startConnectionAsClient is
 * called with the owner's address before onWiFiPeerConnected.
 */
package com.dorraren.ultimatefiletransfer.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WifiP2pClientReceiverTest {

    @Test
    public void reportsStateAndConnectedPeer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manager and a channel from it come from the application's system service, as the
        // receiver's constructor needs.
        WifiP2pManager manager = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        List<String> calls = new ArrayList<>();
        WifiP2pClientReceiver receiver = new WifiP2pClientReceiver(manager,
                manager.initialize(app, app.getMainLooper(), null), recorder(calls));

        receiver.onReceive(app, new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        receiver.onReceive(app, new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        WifiP2pInfo info = new WifiP2pInfo();
        // isGroupOwner keeps its default of false, so the receiver takes the client path for this
        // address.
        info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        // onReceive is called directly, so every callback runs synchronously and in the order
        // sent.
        receiver.onReceive(app, new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0,
                        true, NetworkInfo.State.CONNECTED))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));

        // Order matters: the client start precedes the connected report.
        assertEquals(Arrays.asList("enabled true", "enabled false",
                "client 192.168.49.1", "connected"), calls);
    }

    /**
     * Only three callbacks record anything. Calls to the other three would go unnoticed.
     */
    private static WifiP2pListener recorder(List<String> calls) {
        return new WifiP2pListener() {
            @Override
            public void onWiFiStateReport(boolean isEnabled) {
                calls.add("enabled " + isEnabled);
            }

            @Override
            public void onWiFiPeerConnected() {
                calls.add("connected");
            }

            @Override
            public void onWiFiPeerDisconnected() {
            }

            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
            }

            @Override
            public void startConnectionAsServer(WifiP2pInfo wifiInfo, WifiP2pDevice remote) {
            }

            @Override
            public void startConnectionAsClient(WifiP2pInfo wifiInfo, WifiP2pDevice remote) {
                calls.add("client " + wifiInfo.groupOwnerAddress.getHostAddress());
            }
        };
    }
}
