/*
 * Runs QPairTransferController and BluetoothSocketConnector over Robolectric's Bluetooth shadows,
 * reading BTWiz's private static serverSocket by reflection to see whether a Bluetooth server is
 * listening. The first test makes the controller a Bluetooth server and connects a peer, then
 * waits for the transfer thread to shut itself down. It next dials the announced UUID as a client
 * and ends that thread with onShutdown. Last, it checks that starting a Bluetooth server stops a
 * Wi-Fi one and that shutdown clears the server socket. The second test checks that a dial with
 * nothing listening, followed by a discovery retry, ends in BLUETOOTH_CONNECTION_ERROR.
 */
package com.dorraren.ultimatefiletransfer.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;

import com.btwiz.library.BTWiz;
import com.dorraren.qpair.dropair.AppHost;
import com.dorraren.qpair.dropair.transfer.QPairTransferController;
import com.dorraren.ultimatefiletransfer.layer.BluetoothSocketConnector;
import com.dorraren.ultimatefiletransfer.layer.SocketConnector;
import com.dorraren.ultimatefiletransfer.layer.SocketWrapper;
import com.lge.p2p.QPairStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

    @Test
    public void acceptedAndDialledSocketsReachTheTransferThreadAndShutdownEndsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        // The controller gets the peer context of the QPairStandIn device installed on this
        // application.
        QPairTransferController controller = new QPairTransferController(app,
                QPairStandIn.install(app).thisDevice().peerContext());
        // init starts the threads once, whether or not they exist yet.
        controller.init();
        controller.init();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(peer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PHONE_SMART));
        // A one-element array so the anonymous listener can store the UUID the server announces.
        // That UUID is dialled later.
        UUID[] announced = new UUID[1];
        AbstractController.OnBluetoothServerListening listener = new AbstractController.OnBluetoothServerListening() {
            public void onBluetoothServerListening(String address, UUID uuid) {
                announced[0] = uuid;
            }

            public void onBluetoothServerConnected() {
            }

            public void onBluetoothServerDisconnected() {
            }
        };
        controller.initAsBluetoothServer(app, listener);
        // The server socket appears asynchronously, so this waits on the static field.
        host.idleUntil(() -> ReflectionHelpers.getStaticField(BTWiz.class, "serverSocket") != null);
        BluetoothServerSocket server = ReflectionHelpers.getStaticField(BTWiz.class, "serverSocket");
        // The shadow reports the peer as connected, so the server's accept returns a socket.
        shadowOf(server).deviceConnected(peer);
        // A connected master with an empty queue says goodbye (to itself here) and ends.
        host.idleUntil(() -> controller.getTransferThread() != null
                && controller.getTransferThread().transferState == TransferThread.STATE_SHUTTING_DOWN
                && !controller.getTransferThread().isAlive());
        // Runs whatever is still queued before the client phase starts.
        host.idle();

        // Robolectric's dialled socket has no remote device, a phone's has the one it dialled.
        ReflectionHelpers.setField(peer.createRfcommSocketToServiceRecord(announced[0]), "mDevice", peer);
        controller.connectToBluetoothServer(app, peer.getAddress(), announced[0]);
        // Waits until the dialled thread reports it is connected, then keeps that thread to check
        // that it stops.
        host.idleUntil(() -> controller.getTransferThread().isConnected);
        TransferThread slave = controller.getTransferThread();
        controller.onShutdown();
        // onShutdown must end the thread within 5 seconds.
        slave.join(5000);
        assertFalse(slave.isAlive());

        // A listening server stops when another server starts, and at shutdown.
        int[] port = new int[1];
        // Port 0 lets the system choose a port, and the callback stores the one bound.
        controller.initAsWifiServer(app, 0, new AbstractController.OnWifiServerListening() {
            public void onWifiServerListening(String address, int p) {
                port[0] = p;
            }

            public void onWifiServerConnected() {
            }

            public void onWifiServerDisconnected() {
            }
        });
        controller.initAsBluetoothServer(app, listener);
        // A closing server may take one more connection while its accept ends.
        host.idleUntil(() -> refused(port[0])
                && ReflectionHelpers.getStaticField(BTWiz.class, "serverSocket") != null);
        controller.onShutdown();
        // After shutdown the static field is null again.
        assertNull(ReflectionHelpers.getStaticField(BTWiz.class, "serverSocket"));
    }

    /**
     * Only ConnectException, where nothing is listening, counts as refused. A 1000 ms timeout or
     * any other IO error returns false, so idleUntil keeps waiting.
     */
    private static boolean refused(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
            return false;
        } catch (ConnectException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void clientWhoseRetryFailsTooIsToldItFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled, so the connector is able to start discovery for its retry.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(peer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PHONE_SMART));
        UUID uuid = UUID.randomUUID();
        // Nothing listens: every dial fails.
        peer.createRfcommSocketToServiceRecord(uuid).close();
        // Zero means no failure reported yet; idleUntil below waits for a non-zero state.
        int[] failure = new int[1];
        new BluetoothSocketConnector(app, peer.getAddress(), uuid).connect(
                new SocketConnector.OnSocketReadyListener() {
                    public void onSocketReady(SocketWrapper socket) {
                    }

                    public void onSocketFailed(int state, String message) {
                        failure[0] = state;
                    }

                    public void onServerWaitingForConnection() {
                    }
                });
        // The retry discovers the peer and dials it again.
        host.idleUntil(adapter::isDiscovering);
        // The found and finished broadcasts complete the discovery the retry started, and the
        // second dial then fails too.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        host.idleUntil(() -> failure[0] != 0);
        assertEquals(SocketConnector.BLUETOOTH_CONNECTION_ERROR, failure[0]);
    }
}
