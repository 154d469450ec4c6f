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

    // Guarded by BTWiz.class.
    private static DiscoveryReceiver discoveryReceiver;
    private static BluetoothServerSocket serverSocket;
    private static Object listenToken;

    private BTWiz() {
    }

    /** Finds the Bluetooth adapter; throws if the device has none. */
    public static synchronized void init(Context context) throws DeviceNotSupportBluetooth {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new DeviceNotSupportBluetooth();
        }
    }

    /** UUID used when connectAsClientAsync gets none and by listenForConnectionsAsync. */
    public static synchronized void setUuid(UUID newUuid) {
        uuid = newUuid;
    }

    public static boolean isEnabled(Context context) throws DeviceNotSupportBluetooth {
        return requireAdapter().isEnabled();
    }

    /**
     * Returns the intent that asks the user to turn Bluetooth on. Nothing is started here;
     * an activity may pass it to startActivityForResult.
     */
    public static Intent enableBTIntent() {
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    /**
     * Starts discovery. Every found device goes to deviceListener; when discovery finishes
     * (or is ended by cleanup / a newer discovery) completionListener is told once.
     * Returns false if discovery could not be started (no listener is called then).
     */
    public static boolean startDiscoveryAsync(Context context,
                                              IDiscoveryCompletionListener completionListener,
                                              IDeviceDiscoveredListener deviceListener) {
        BluetoothAdapter a = getAdapter();
        if (a == null || context == null) {
            return false;
        }
        endDiscovery();

        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        DiscoveryReceiver receiver =
                new DiscoveryReceiver(appContext, completionListener, deviceListener);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        synchronized (BTWiz.class) {
            appContext.registerReceiver(receiver, filter);
            discoveryReceiver = receiver;
        }

        boolean started;
        try {
            if (a.isDiscovering()) {
                a.cancelDiscovery();
            }
            started = a.startDiscovery();
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) {
            synchronized (BTWiz.class) {
                if (discoveryReceiver == receiver) {
                    discoveryReceiver = null;
                }
            }
            receiver.unregister();
        }
        return started;
    }

    /**
     * Connects to the device on a new thread. Calls listener.onConnectSuccess with the
     * connected socket, or listener.onConnectionError(e, device address) on failure.
     */
    public static void connectAsClientAsync(Context context, final BluetoothDevice device,
                                            final IDeviceConnectionListener listener,
                                            final SecureMode mode, UUID serviceUuid) {
        final UUID target = serviceUuid != null ? serviceUuid : getUuid();
        new Thread("BTWiz-connect") {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = mode == SecureMode.INSECURE
                            ? device.createInsecureRfcommSocketToServiceRecord(target)
                            : device.createRfcommSocketToServiceRecord(target);
                    BluetoothAdapter a = getAdapter();
                    if (a != null) {
                        a.cancelDiscovery(); // discovery slows down / breaks connecting
                    }
                    socket.connect();
                } catch (Exception e) {
                    closeQuietly(socket);
                    listener.onConnectionError(e, device == null ? null : device.getAddress());
                    return;
                }
                listener.onConnectSuccess(new BTSocket(socket));
            }
        }.start();
    }

    /**
     * Opens an RFCOMM server socket (name + the UUID from setUuid) on a new thread and
     * accepts connections until stopListening/cleanup. Each accepted socket goes to
     * listener.onNewConnectionAccepted; a failure while not stopped goes to
     * listener.onError(e, "listen" or "accept") and ends listening.
     * A previous listener, if any, is stopped first.
     */
    public static void listenForConnectionsAsync(final String name,
                                                 final IAcceptListener listener,
                                                 final SecureMode mode) {
        final Object token = new Object();
        stopListening();
        synchronized (BTWiz.class) {
            listenToken = token;
        }
        new Thread("BTWiz-accept") {
            @Override
            public void run() {
                BluetoothServerSocket server;
                try {
                    BluetoothAdapter a = requireAdapter();
                    server = mode == SecureMode.INSECURE
                            ? a.listenUsingInsecureRfcommWithServiceRecord(name, getUuid())
                            : a.listenUsingRfcommWithServiceRecord(name, getUuid());
                } catch (Exception e) {
                    if (isCurrent(token)) {
                        clearListening(token);
                        listener.onError(e, "listen");
                    }
                    return;
                }
                synchronized (BTWiz.class) {
                    if (listenToken != token) { // stopped before the socket was open
                        closeQuietly(server);
                        return;
                    }
                    serverSocket = server;
                }
                while (true) {
                    BluetoothSocket socket;
                    try {
                        socket = server.accept();
                    } catch (Exception e) {
                        closeQuietly(server);
                        if (isCurrent(token)) {
                            clearListening(token);
                            listener.onError(e, "accept");
                        }
                        return;
                    }
                    if (!isCurrent(token)) {
                        closeQuietly(socket);
                        closeQuietly(server);
                        return;
                    }
                    listener.onNewConnectionAccepted(new BTSocket(socket));
                }
            }
        }.start();
    }

    /** Stops accepting: closes the server socket; the accept thread ends without callbacks. */
    public static void stopListening() {
        BluetoothServerSocket server;
        synchronized (BTWiz.class) {
            listenToken = null;
            server = serverSocket;
            serverSocket = null;
        }
        closeQuietly(server);
    }

    /** Stops listening, ends a running discovery (marking it complete) and cancels discovery. */
    public static void cleanup(Context context) {
        stopListening();
        endDiscovery();
        BluetoothAdapter a = getAdapter();
        if (a != null) {
            try {
                a.cancelDiscovery();
            } catch (SecurityException ignored) {
                // nothing to cancel without permission
            }
        }
    }

    // ---------------------------------------------------------------------------------

    private static synchronized BluetoothAdapter getAdapter() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }

    private static BluetoothAdapter requireAdapter() throws DeviceNotSupportBluetooth {
        BluetoothAdapter a = getAdapter();
        if (a == null) {
            throw new DeviceNotSupportBluetooth();
        }
        return a;
    }

    private static synchronized UUID getUuid() {
        return uuid;
    }

    private static synchronized boolean isCurrent(Object token) {
        return listenToken == token;
    }

    private static synchronized void clearListening(Object token) {
        if (listenToken == token) {
            listenToken = null;
            serverSocket = null;
        }
    }

    /** Unregisters the current discovery receiver, if any, and marks its discovery complete. */
    private static void endDiscovery() {
        DiscoveryReceiver receiver;
        synchronized (BTWiz.class) {
            receiver = discoveryReceiver;
            discoveryReceiver = null;
        }
        if (receiver != null) {
            receiver.finish();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // already closed or broken; nothing else to do
            }
        }
    }

    private static final class DiscoveryReceiver extends BroadcastReceiver {

        private final Context context;
        private final IDiscoveryCompletionListener completionListener;
        private final IDeviceDiscoveredListener deviceListener;
        private boolean registered = true;
        private boolean finished;

        DiscoveryReceiver(Context context, IDiscoveryCompletionListener completionListener,
                          IDeviceDiscoveredListener deviceListener) {
            this.context = context;
            this.completionListener = completionListener;
            this.deviceListener = deviceListener;
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && deviceListener != null && !isFinished()) {
                    deviceListener.onDeviceDiscovered(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                synchronized (BTWiz.class) {
                    if (discoveryReceiver == this) {
                        discoveryReceiver = null;
                    }
                }
                finish();
            }
        }

        private synchronized boolean isFinished() {
            return finished;
        }

        /** Unregisters without telling the completion listener; true if this call did it. */
        boolean unregister() {
            synchronized (this) {
                if (!registered) {
                    return false;
                }
                registered = false;
                finished = true;
            }
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
                // was not registered any more
            }
            return true;
        }

        /** Unregisters and tells the completion listener, once. */
        void finish() {
            if (unregister() && completionListener != null) {
                completionListener.onDiscoveryComplete();
            }
        }
    }
}
