package com.dorraren.ultimatefiletransfer.layer;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2PSocketConnectorTest.DiscoveringWifiP2pManager.class)
public class WifiP2PSocketConnectorTest {

    /** Robolectric's shadow lacks discoverPeers. */
    @Implements(WifiP2pManager.class)
    public static class DiscoveringWifiP2pManager extends ShadowWifiP2pManager {
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            l.onSuccess();
        }
    }

    @Test
    public void ownerAndMemberGetConnectedSockets() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        WifiP2PSocketConnector owner = new WifiP2PSocketConnector(app, null, port);
        WifiP2PSocketConnector member = new WifiP2PSocketConnector(app, null, port);
        BlockingQueue<SocketWrapper> ownerSockets = new LinkedBlockingQueue<>();
        BlockingQueue<SocketWrapper> memberSockets = new LinkedBlockingQueue<>();
        owner.connect(listener(ownerSockets));
        member.connect(listener(memberSockets));
        new Thread(owner::connectAsServer).start();

        WifiP2pInfo info = new WifiP2pInfo();
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        long deadline = System.currentTimeMillis() + 10000;
        while (member.socket == null && System.currentTimeMillis() < deadline) {
            member.connectAsClient(info);
        }
        SocketWrapper memberSocket = memberSockets.poll();
        assertNotNull(memberSocket);
        SocketWrapper ownerSocket = ownerSockets.poll(10, TimeUnit.SECONDS);
        assertNotNull(ownerSocket);

        memberSocket.getOutputStream().write(42);
        assertEquals(42, ownerSocket.getInputStream().read());
        memberSocket.close();
    }

    private static SocketConnector.OnSocketReadyListener listener(BlockingQueue<SocketWrapper> sockets) {
        return new SocketConnector.OnSocketReadyListener() {
            @Override
            public void onSocketReady(SocketWrapper socket) {
                sockets.add(socket);
            }

            @Override
            public void onSocketFailed(int state, String message) {
            }

            @Override
            public void onServerWaitingForConnection() {
            }
        };
    }
}
