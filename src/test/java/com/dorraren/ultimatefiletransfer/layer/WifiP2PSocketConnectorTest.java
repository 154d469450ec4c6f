/*
 * Exercises WifiP2PSocketConnector and TCPSocketConnector over loopback sockets under Robolectric.
 * A shadow adds discoverPeers to WifiP2pManager. The tests cover: an owner and a member connecting
 * through connectAsServer and connectAsClient; the owner accepting off the main thread when a
 * connection broadcast reports it as group owner; the blocking connect returning after refused
 * discovery or a failed dial; and TCP connectors connecting again on a second connect. The helpers
 * start daemon threads, pick free ports and wrap a consumer in a listener that ignores failures
 * and waiting.
 */
package com.dorraren.ultimatefiletransfer.layer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2PSocketConnectorTest.DiscoveringWifiP2pManager.class)
public class WifiP2PSocketConnectorTest {

    /** Robolectric's shadow lacks discoverPeers; busy makes it refuse as a busy framework does. */
    @Implements(WifiP2pManager.class)
    public static class DiscoveringWifiP2pManager extends ShadowWifiP2pManager {
        /**
         * Static, so it is shared by every connector.
         * blockingConnectReturnsWhenDiscoveryOrTheDialFails resets it in finally so later tests
         * discover normally.
         */
        static boolean busy;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            if (busy) {
                l.onFailure(WifiP2pManager.BUSY);
            } else {
                l.onSuccess();
            }
        }
    }

    @Test
    public void ownerAndMemberGetConnectedSockets() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int port;
        // Binding port 0 lets the system pick a free port, which is closed again and given to both
        // connectors.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        WifiP2PSocketConnector owner = new WifiP2PSocketConnector(app, null, port);
        WifiP2PSocketConnector member = new WifiP2PSocketConnector(app, null, port);
        BlockingQueue<SocketWrapper> ownerSockets = new LinkedBlockingQueue<>();
        BlockingQueue<SocketWrapper> memberSockets = new LinkedBlockingQueue<>();
        // Listeners go in before any socket exists, since each connected socket is handed to them.
        owner.connect(listener(ownerSockets::add));
        member.connect(listener(memberSockets::add));
        // Runs on its own thread because the owner waits in accept.
        new Thread(owner::connectAsServer).start();

        WifiP2pInfo info = new WifiP2pInfo();
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        long deadline = System.currentTimeMillis() + 10000;
        // Keeps dialling until the member holds a socket or 10 seconds pass, because the server
        // thread may not be listening yet.
        while (member.socket == null && System.currentTimeMillis() < deadline) {
            member.connectAsClient(info);
        }
        // A poll without waiting is enough: the member's listener was already called during the
        // successful connectAsClient on this thread.
        SocketWrapper memberSocket = memberSockets.poll();
        assertNotNull(memberSocket);
        SocketWrapper ownerSocket = ownerSockets.poll(10, TimeUnit.SECONDS);
        assertNotNull(ownerSocket);

        // The byte crossing from member to owner shows the two sockets are ends of one connection.
        memberSocket.getOutputStream().write(42);
        assertEquals(42, ownerSocket.getInputStream().read());
        memberSocket.close();
    }

    @Test
    public void groupOwnerAcceptsOffTheMainThreadOnTheConnectionBroadcast() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int port = freePort();
        WifiP2PSocketConnector owner = new WifiP2PSocketConnector(app, null, port);
        BlockingQueue<Thread> acceptedOn = new LinkedBlockingQueue<>();
        owner.connect(listener(socket -> acceptedOn.add(Thread.currentThread())));
        // Dials repeatedly until the owner listens, then closes. That connection is the one the
        // owner accepts.
        start(() -> {
            while (true) {
                try (Socket member = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    return;
                } catch (IOException notYetListening) {
                }
            }
        });
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        ((ShadowWifiP2pManager) Shadow.extract(owner.wifiP2pManager)).setConnectionInfo(owner.channel, info);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0,
                        true, NetworkInfo.State.CONNECTED)));
        // Delivers the broadcast. The accept that follows records the thread it ran on.
        shadowOf(app.getMainLooper()).idle();

        Thread acceptor = acceptedOn.poll(10, TimeUnit.SECONDS);
        assertNotNull(acceptor);
        assertNotSame(app.getMainLooper().getThread(), acceptor);
    }

    @Test
    public void blockingConnectReturnsWhenDiscoveryOrTheDialFails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Discovery is refused with BUSY, and connect must still return within 5 seconds.
        WifiP2PSocketConnector busy = new WifiP2PSocketConnector(app, null, freePort());
        DiscoveringWifiP2pManager.busy = true;
        try {
            assertReturns(start(busy::connect));
        } finally {
            DiscoveringWifiP2pManager.busy = false;
        }

        // freePort has closed its socket, so nothing listens there and this member's dial fails.
        WifiP2PSocketConnector member = new WifiP2PSocketConnector(app, null, freePort());
        Thread caller = start(member::connect);
        // Waits until connect has registered its listener before the dial is triggered.
        while (member.onSocketReadyListener == null) {
            Thread.sleep(10);
        }
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        member.connectAsClient(info);
        assertReturns(caller);
    }

    @Test
    public void tcpConnectorsConnectAgainWhenConnectIsCalledTwice() throws Exception {
        TCPSocketConnector server = new TCPSocketConnector(0);
        TCPSocketConnector client = new TCPSocketConnector("127.0.0.1", server.getPort());
        BlockingQueue<SocketWrapper> accepted = new LinkedBlockingQueue<>();
        BlockingQueue<SocketWrapper> dialled = new LinkedBlockingQueue<>();
        // The second round on the same connector objects shows that connect works again after the
        // first connection.
        for (int i = 0; i < 2; i++) {
            server.connect(listener(accepted::add));
            client.connect(listener(dialled::add));
            assertNotNull(dialled.poll(5, TimeUnit.SECONDS));
            assertNotNull(accepted.poll(5, TimeUnit.SECONDS));
        }
        server.shutdown();
        client.shutdown();
    }

    /**
     * Daemon threads, so a call that never returns does not keep the JVM running.
     */
    private static Thread start(Runnable call) {
        Thread caller = new Thread(call);
        caller.setDaemon(true);
        caller.start();
        return caller;
    }

    /**
     * Waits up to 5 seconds and fails if the thread is still running.
     */
    private static void assertReturns(Thread caller) throws InterruptedException {
        caller.join(5000);
        assertFalse(caller.isAlive());
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /**
     * Failure and waiting callbacks do nothing, so a failure shows up only as a missing socket.
     */
    private static SocketConnector.OnSocketReadyListener listener(Consumer<SocketWrapper> ready) {
        return new SocketConnector.OnSocketReadyListener() {
            @Override
            public void onSocketReady(SocketWrapper socket) {
                ready.accept(socket);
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
