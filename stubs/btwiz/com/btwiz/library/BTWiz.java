// Part of this project's stand-in for the BTWiz Bluetooth library (outside code that no
// package registry serves); a small working implementation over android.bluetooth.
package com.btwiz.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * Static entry point: adapter checks, discovery, client connect and server accept.
 * Connect and accept run on their own background threads and call their listeners there;
 * discovery listeners are called from a broadcast receiver (the main thread).
 */
public final class BTWiz {

    private static BluetoothAdapter adapter;
    private static UUID uuid;
    private static Context discoveryContext;
    private static DiscoveryReceiver discoveryReceiver;
    private static volatile BluetoothServerSocket serverSocket;
    private static volatile Object listenToken;

    private BTWiz() {
    }

    /** Finds the Bluetooth adapter; throws if the device has none. */
    public static synchronized void init(Context context) throws DeviceNotSupportBluetooth {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new DeviceNotSupportBluetooth();
        }
    }

    /** The service UUID that clients connect to and the server listens on. */
    public static synchronized void setUuid(UUID newUuid) {
        uuid = newUuid;
    }

    public static boolean isEnabled(Context context) throws DeviceNotSupportBluetooth {
        init(context);
        return adapter.isEnabled();
    }

    /** Returns the intent that asks the user to turn Bluetooth on; nothing is started here. */
    public static Intent enableBTIntent() {
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    /**
     * Starts discovery: each found device goes to deviceListener, and completionListener is told
     * when discovery finishes (or cleanup ends it). Returns false if discovery could not start.
     */
    public static synchronized boolean startDiscoveryAsync(Context context,
            IDiscoveryCompletionListener completionListener, IDeviceDiscoveredListener deviceListener) {
        endDiscovery();
        discoveryContext = context.getApplicationContext();
        discoveryReceiver = new DiscoveryReceiver(completionListener, deviceListener);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        discoveryContext.registerReceiver(discoveryReceiver, filter);
        if (adapter == null || !adapter.startDiscovery()) {
            discoveryContext.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
            return false;
        }
        return true;
    }

    /**
     * Connects to the device's RFCOMM service on a new thread, then calls
     * listener.onConnectSuccess, or listener.onConnectionError(e, device address) on failure.
     */
    public static void connectAsClientAsync(Context context, final BluetoothDevice device,
            final IDeviceConnectionListener listener, final SecureMode mode, final UUID serviceUuid) {
        new Thread() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = mode == SecureMode.INSECURE
                            ? device.createInsecureRfcommSocketToServiceRecord(serviceUuid)
                            : device.createRfcommSocketToServiceRecord(serviceUuid);
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    socket.connect();
                } catch (IOException e) {
                    closeQuietly(socket);
                    listener.onConnectionError(e, device.getAddress());
                    return;
                }
                listener.onConnectSuccess(new BTSocket(socket));
            }
        }.start();
    }

    /**
     * Opens an RFCOMM server socket on the UUID from setUuid and, on a new thread, accepts
     * connections until stopListening: each one goes to listener.onNewConnectionAccepted. A
     * failure while listening goes to listener.onError and ends it.
     */
    public static void listenForConnectionsAsync(final String name, final IAcceptListener listener,
            final SecureMode mode) {
        final Object token = new Object();
        stopListening();
        listenToken = token;
        new Thread() {
            @Override
            public void run() {
                String where = "listen";
                BluetoothServerSocket server = null;
                try {
                    BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                    server = mode == SecureMode.INSECURE
                            ? a.listenUsingInsecureRfcommWithServiceRecord(name, uuid)
                            : a.listenUsingRfcommWithServiceRecord(name, uuid);
                    serverSocket = server;
                    where = "accept";
                    while (listenToken == token) {
                        listener.onNewConnectionAccepted(new BTSocket(server.accept()));
                    }
                } catch (IOException e) {
                    if (listenToken == token) {
                        listenToken = null;
                        listener.onError(e, where);
                    }
                }
                closeQuietly(server);
            }
        }.start();
    }

    /** Stops accepting: closes the server socket; the accept thread ends without callbacks. */
    public static void stopListening() {
        listenToken = null;
        closeQuietly(serverSocket);
        serverSocket = null;
    }

    /** Stops listening and ends a running discovery, marking it complete. */
    public static synchronized void cleanup(Context context) {
        stopListening();
        endDiscovery();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    private static synchronized void endDiscovery() {
        if (discoveryReceiver != null) {
            discoveryContext.unregisterReceiver(discoveryReceiver);
            discoveryReceiver.completionListener.onDiscoveryComplete();
            discoveryReceiver = null;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static final class DiscoveryReceiver extends BroadcastReceiver {

        final IDiscoveryCompletionListener completionListener;
        private final IDeviceDiscoveredListener deviceListener;

        DiscoveryReceiver(IDiscoveryCompletionListener completionListener,
                IDeviceDiscoveredListener deviceListener) {
            this.completionListener = completionListener;
            this.deviceListener = deviceListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                deviceListener.onDeviceDiscovered(
                        (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else {
                endDiscovery();
            }
        }
    }
}
