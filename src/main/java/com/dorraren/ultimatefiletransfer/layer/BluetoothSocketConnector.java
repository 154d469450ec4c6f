/*
 * Opens Bluetooth connections through the BTWiz library. It acts either as a client to a known
 * device address or as a server that accepts incoming connections, and hands each result to an
 * OnSocketReadyListener as a BluetoothSocketWrapper. Both constructors call setup, which
 * initialises BTWiz with the context and sets the transfer UUID. Whether a remote address was
 * given decides the role when connect(listener) runs. The client first connects straight to the
 * address. On its first connection error it runs discovery once and, if the address is found,
 * connects again. The listener field is set only by connect, and every callback uses it, so
 * connect must run before discovery or any callback.
 */
package com.dorraren.ultimatefiletransfer.layer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.btwiz.library.BTSocket;
import com.btwiz.library.BTWiz;
import com.btwiz.library.DeviceMajorComparator;
import com.btwiz.library.DeviceNotSupportBluetooth;
import com.btwiz.library.GetAllDevicesListener;
import com.btwiz.library.IAcceptListener;
import com.btwiz.library.IDeviceComparator;
import com.btwiz.library.IDeviceConnectionListener;
import com.btwiz.library.IDeviceLookupListener;
import com.btwiz.library.MarkCompletionListener;
import com.btwiz.library.SecureMode;
import com.btwiz.library.Utils;

import java.util.ArrayList;
import java.util.UUID;

public class BluetoothSocketConnector extends SocketConnector {

    private static final String TAG = "BluetoothSocketConnector";

    private final boolean DISCOVER_IF_NEEDED = true;
    private Context mContext;
    private UUID transferUUID;
    private String remoteDeviceAddress;
    private boolean isServer;
    private OnSocketReadyListener listener;
    IDeviceLookupListener lookupListener;
    IDeviceConnectionListener deviceConnectionListener;
    IDeviceComparator comparator;
    /**
     * Counts rediscovery attempts after a connection error. It is only ever incremented, so each
     * connector instance gets at most one retry.
     */
    private int retries = 0;

    /**
     * Constructor for bluetooth client connection
     * @param context
     * @param remoteDeviceAddress
     * @param transferUUID
     */
    public BluetoothSocketConnector(Context context, String remoteDeviceAddress, UUID transferUUID) {
        // Client role: a non-null remoteDeviceAddress makes connect(listener) take the client
        // path.
        setup(context, remoteDeviceAddress, transferUUID);
    }

    /**
     * Constructor for bluetooth server connection
     * @param context
     * @param transferUUID
     */
    public BluetoothSocketConnector(Context context, UUID transferUUID) {
        //mark this connector as server
        setup(context, null, transferUUID);
        comparator = new IDeviceComparator() {
            @Override
            public boolean match(BluetoothDevice device) {
                return device.getAddress().equals(remoteDeviceAddress);
            }
        };
    }

    /**
     * If BTWiz.init throws DeviceNotSupportBluetooth, the error is only logged and setup goes on
     * to set the UUID.
     */
    private void setup(Context context, String remoteDeviceAddress, UUID transferUUID) {
        this.remoteDeviceAddress = remoteDeviceAddress;
        this.transferUUID = transferUUID;
        this.mContext = context;
        try {
            BTWiz.init(this.mContext);
        } catch (DeviceNotSupportBluetooth e) {
            e.printStackTrace();
            handleDeviceNotSupportBluetooth();
        }
        // The same UUID is also passed explicitly to every connectAsClientAsync call below.
        BTWiz.setUuid(this.transferUUID);
    }


    @Override
    public void connect(OnSocketReadyListener listener) {
        this.listener = listener;
        // A null address means server mode, listening in SECURE mode. Otherwise the client path
        // connects to the stored address.
        if(this.remoteDeviceAddress == null){
            setupServer(SecureMode.SECURE);
        }
        else {
            setupClient();
        }
    }

    @Override
    public SocketWrapper connect() {
        // This connector only works through the listener-based connect, and this form always
        // returns null.
        return null;
    }

    private void handleDeviceNotSupportBluetooth() {
        Log.d(TAG, "ERROR: This device doesn't have bluetooth support!");
    }

    /**
     * When Bluetooth is off, it asks for it to be enabled and at once reports
     * COULD_NOT_START_BLUETOOTH_DISCOVERY instead of waiting for the user's answer.
     */
    public void discoverNearbyDevices(final Context context) {
        try {
            if (!BTWiz.isEnabled(context)) {
                BTWiz.enableBTIntent();
                listener.onSocketFailed(SocketConnector.COULD_NOT_START_BLUETOOTH_DISCOVERY, null);
                return;
            }
        } catch (DeviceNotSupportBluetooth e) {
            // On a device without Bluetooth, the listener is not notified here; only a log line is
            // written.
            handleDeviceNotSupportBluetooth();
            return;
        }

        //TODO create custom listeners which inherit from these so we can construct results back...

        final MarkCompletionListener completeListener = new MarkCompletionListener();
        final GetAllDevicesListener deviceDiscoveredListener = new GetAllDevicesListener();

        // A false result means discovery never started, and the failure is reported to the
        // listener at once.
        boolean success = BTWiz.startDiscoveryAsync(context, completeListener,
                deviceDiscoveredListener);

        if (!success) {
            listener.onSocketFailed( SocketConnector.COULD_NOT_START_BLUETOOTH_DISCOVERY, null);
        }
        else
        {
            // Waits for discovery to complete on its own thread, so the calling thread returns at
            // once and the listener is called from this thread.
            new Thread()
            {
                @Override
                public void run() {
                    completeListener.blockUntilCompletion();
                    ArrayList<BluetoothDevice> allDiscoveredDevices = deviceDiscoveredListener
                            .getAll();
                    // In server mode the address is null, so the scan is skipped and discovery
                    // always ends in BLUETOOTH_DISCOVERY_FAILED.
                    if(remoteDeviceAddress != null) {
                        // A match means a discovered device equals the adapter's device for
                        // remoteDeviceAddress. setupClient then makes the second and last direct
                        // connect attempt, and the thread returns without reporting failure.
                        for (BluetoothDevice d : allDiscoveredDevices) {
                            d.getName();
                            d.getAddress();
                            int major = d.getBluetoothClass().getMajorDeviceClass();
                            Utils.majorToString(major);
                            //check if found device address matchs remote device address
                            if (d.equals(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(remoteDeviceAddress))) {
                                //matching device found! proccessing...
                                setupClient();
                                return;
                            }

                        }
                    }
                    // if we reached here, it means matching device was not found
                    //mark connection as failed
                    listener.onSocketFailed(SocketConnector.BLUETOOTH_DISCOVERY_FAILED,"");
                    //cleanup
                    BTWiz.cleanup(mContext);
                    // Reached only when no discovered device matched. BTWiz is cleaned up after
                    // the failure has been reported.
                    return;

                }
            }.start();
        }

    }


    //---------------------------------------------------
    // Client setup

    private void setupClient() {
        // Each call builds fresh callbacks. Errors and success from this attempt go to the
        // listener set by connect.
        deviceConnectionListener = new IDeviceConnectionListener() {

            @Override
            public void onConnectionError(Exception e, String mAddress) {
                Log.e(TAG, "Connection error: " + e + " at " + mAddress);
                // With retries at 0, the first error triggers one rediscovery. A later error
                // reaches BLUETOOTH_CONNECTION_ERROR with the exception message.
                if(retries < 1) {
                    Log.e(TAG, "retrying..");
                    retries++;
                    discoverNearbyDevices(mContext);
                }
                else {
                    listener.onSocketFailed(SocketConnector.BLUETOOTH_CONNECTION_ERROR, e.getMessage());
                }
            }

            @Override
            public void onConnectSuccess(BTSocket btSocket) {
                Log.d(TAG, "Connected to " + btSocket.getName() + " using Bluetooth");
                // Hands the raw BluetoothSocket inside the BTSocket to the listener in a wrapper,
                // so callers use only SocketWrapper methods.
                listener.onSocketReady(new BluetoothSocketWrapper(btSocket.getBluetoothSocket()));
            }
        };

        lookupListener = new IDeviceLookupListener() {

            @Override
            public boolean onDeviceFound(BluetoothDevice device, boolean byDiscovery) {
                String name = device.getName();
                String address = device.getAddress();
                BluetoothClass btc = device.getBluetoothClass();
                int major = btc.getMajorDeviceClass(); // Classic Bluetooth
                String majorString = Utils.majorToString(major);
                Log.d(TAG, "Discovered device: " + name+", "+ address + ", " + majorString);
                comparator = new DeviceMajorComparator(major,name);

                BTWiz.connectAsClientAsync(mContext, device, deviceConnectionListener, SecureMode.SECURE, transferUUID);
                return false;
            }

            @Override
            public void onDeviceNotFound(boolean byDiscovery) {
                Log.d(TAG, "Failed to discover device");
                listener.onSocketFailed(SocketConnector.BLUETOOTH_CONNECTION_ERROR,"Discovery failed!");
            }
        };
        //prefer direct connection to the known remote address.
        BTWiz.connectAsClientAsync(mContext, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(remoteDeviceAddress), deviceConnectionListener, SecureMode.SECURE, transferUUID);
    }

    //---------------------------------------------------
    // Server setup

    private void setupServer(SecureMode mode) {
        // Every connection BTWiz accepts is wrapped and passed to onSocketReady. Accept errors are
        // reported as BLUETOOTH_FAILED_TO_ACCEPT_CONNECTION, with the where text as the message.
        IAcceptListener acceptListener = new IAcceptListener() {

            @Override
            public void onNewConnectionAccepted(BTSocket btSocket) {
                BluetoothDevice device = btSocket.getRemoteDevice();
                String name = device.getName();
                String address = device.getAddress();
                BluetoothClass btc = device.getBluetoothClass();
                int major = btc.getMajorDeviceClass(); // Classic Bluetooth
                String majorString = Utils.majorToString(major);
                Log.d(TAG, "New Bluetooth connection: " + name + ", " + address + ", " + majorString);
                //wrap the accepted connection as a socket wrapper, notify listener.
                listener.onSocketReady(new BluetoothSocketWrapper(btSocket.getBluetoothSocket()));
            }
            @Override
            public void onError(Exception e, String where) {
                Log.e(TAG, "Connection error " + e + " at " + where);
                listener.onSocketFailed(SocketConnector.BLUETOOTH_FAILED_TO_ACCEPT_CONNECTION, where);
            }
        };

        // Listening starts asynchronously under the app's SERVICE_NAME.
        // onServerWaitingForConnection is called straight after, before any accept has finished.
        BTWiz.listenForConnectionsAsync(com.dorraren.ultimatefiletransfer.utils.Utils.SERVICE_NAME, acceptListener, mode);
        Log.d(TAG,"BT Server waiting...");
        //mark server as waiting for connection
        listener.onServerWaitingForConnection();
    }


    @Override
    public void stopListening() {
        // Stops accepting new connections but leaves BTWiz itself initialised. shutdown does the
        // full cleanup with the stored context.
        BTWiz.stopListening();
    }

    @Override
    public void shutdown() {
        BTWiz.cleanup(mContext);
    }
}
