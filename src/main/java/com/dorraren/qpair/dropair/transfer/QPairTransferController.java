/*
 * Coordinates file transfers with a paired peer device. Requests and control messages travel as
 * broadcasts sent on the peer through IPeerContext, while file data moves over a Bluetooth or
 * Wi-Fi socket set up by the inherited AbstractController helpers. One BroadcastReceiver,
 * registered in the constructor, turns incoming peer broadcasts and notification actions into
 * calls on the transfer thread or on this controller. setupConnection starts a local server and
 * tells the peer where to connect, and the peer answers ACTION_INIT_REMOTE_SLAVE by connecting
 * back. A put request waits until the peer replies with ACTION_SLAVE_READY_TO_RECEIVE, which the
 * receiver records through setRemoteIsReadyState.
 */
package com.dorraren.qpair.dropair.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.lge.qpair.api.r1.IPeerContext;
import com.lge.qpair.api.r1.IPeerIntent;
import com.dorraren.qpair.dropair.DropairApp;
import com.dorraren.qpair.dropair.Manifest;
import com.dorraren.qpair.dropair.R;
import com.dorraren.ultimatefiletransfer.transfer.AbstractController;
import com.dorraren.ultimatefiletransfer.transfer.Transfer;
import com.dorraren.ultimatefiletransfer.transfer.TransferThread;

import java.io.File;
import java.util.UUID;

public class QPairTransferController extends AbstractController {

    private static final String TAG = "QPairTransferController";
    IPeerContext mIPeerContext;
    BroadcastReceiver transferControllerReceiver;
    /**
     * Volatile so that the wait loop in sendPutRequest sees the write made by
     * setRemoteIsReadyState when the receiver handles the peer's ready message.
     */
    private volatile boolean remoteIsReady = false;
    // 0 = bluetooth, 1 = wifi
    private int transferMethod = Transfer.METHOD_BT;
    /**
     * Holds the file-exists flag carried by the peer's ready message.
     */
    private boolean isAlreadyExistsOnRemote = false;
    Context defaultContext;

    public QPairTransferController(Context context, IPeerContext pairContext) {
        super(context);
        mIPeerContext = pairContext;
        defaultContext = context;
        transferControllerReceiver = getControllerReceiver();
        // This registration has no permission, so broadcasts arriving from the peer and the
        // connection-failure report reach onReceive.
        context.registerReceiver(transferControllerReceiver, getTransferControllerIntentFilter());
        // The notifications' own actions: only senders holding the app's permission
        IntentFilter notificationActions = new IntentFilter(ACTION_CONFLICT_RESOLVE_OVERWRITE);
        notificationActions.addAction(ACTION_CONFLICT_RESOLVE_SKIP);
        notificationActions.addAction(ACTION_RECONNECT);
        // The same receiver object is registered a second time, so a single onReceive serves both
        // filters. The one unregisterReceiver call in unregister removes both registrations.
        context.registerReceiver(transferControllerReceiver, notificationActions, Manifest.permission.TRANSFER, null);
    }

    public void unregister() {
        if (transferControllerReceiver != null) {
            defaultContext.unregisterReceiver(transferControllerReceiver);
        }
    }

    /**
     * Lists the actions exchanged with the peer, which are registered without a permission.
     */
    public IntentFilter getTransferControllerIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DropairApp.ACTION_REPORT_CONNECTION_FAILED);
        filter.addAction(ACTION_GET_FILE);
        filter.addAction(ACTION_PUT_FILE);
        filter.addAction(ACTION_INIT_REMOTE_SLAVE);
        filter.addAction(ACTION_SLAVE_READY_TO_RECEIVE);
        filter.addAction(ACTION_BYE);
        return filter;
    }

    @Override
    public boolean add(Transfer transfer) {
        // The toast is shown only when the base class accepted the transfer. The transfer's
        // filename fills the format placeholder in the string resource.
        boolean retval = super.add(transfer);
        if (retval) {
            Toast.makeText(defaultContext,
                    String.format(defaultContext.getText(R.string.file_transfer_added_to_queue).
                                    toString(),transfer.filename),
                    Toast.LENGTH_LONG).show();
        }
        return retval;
    }

    @Override
    public int getTransferMethod() {
        return transferMethod;
    }

    public void setTransferMethod(int transferMethod) {
        this.transferMethod = transferMethod;
    }

    private BroadcastReceiver getControllerReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(ACTION_CONFLICT_RESOLVE_SKIP)) {
                    // A missing transfer id arrives as -1.
                    onSkipTransfer(intent.getIntExtra(Transfer.EXTRA_TRANSFER_ID,
                            -1));
                } else if (action.equals(ACTION_CONFLICT_RESOLVE_OVERWRITE)) {
                    // An overwrite first skips the pending conflicting transfer and then rebuilds
                    // a Transfer from the same intent's extras. Only receive-type transfers go any
                    // further, so a send-type overwrite ends after the skip.
                    onSkipTransfer(intent.getIntExtra(Transfer.EXTRA_TRANSFER_ID,
                            -1));
                    Transfer overwriteTransfer = Transfer.intentToTransfer(intent);
                    if (overwriteTransfer.transferType == Transfer.TYPE_RECEIVE) {
                        // The local copy sits at destinationPath/filename. For example,
                        // "/sdcard/Download" and "a.txt" give /sdcard/Download/a.txt.
                        File file = new File(overwriteTransfer.destinationPath,
                                overwriteTransfer.filename);
                        // File.delete returns false when the file cannot be removed or does not
                        // exist, and in that case the transfer is not queued again.
                        if (file.delete()) {
                            // Goes through this class's add, so the queued toast is shown again
                            // for the re-added transfer.
                            QPairTransferController.this.add(overwriteTransfer);
                        } else {
                            Log.e(TAG, "Failed to delete file for overwrite! can't add file to queue");
                        }
                    }
                } else if (action.equals(ACTION_INIT_REMOTE_SLAVE)) {
                    // This overwrites the local transferMethod with the peer's choice. The
                    // Bluetooth announcement in setupConnection carries no method extra, so it
                    // falls back to METHOD_BT here, while the Wi-Fi announcement sends METHOD_WIFI
                    // together with a port.
                    transferMethod = intent.getIntExtra(EXTRA_TRANSFER_METHOD, Transfer.METHOD_BT);
                    switch (transferMethod) {
                        case Transfer.METHOD_BT:
                            // The UUID string is the one produced by uuid.toString() in the peer's
                            // onBluetoothServerListening.
                            connectToBluetoothServer(context,
                                    intent.getStringExtra(EXTRA_SERVER_ADDRESS),
                                    UUID.fromString(intent.getStringExtra(EXTRA_BLUETOOTH_UUID)));
                            break;
                        case Transfer.METHOD_WIFI:
                            // A missing port extra arrives as -1.
                            connectToWifiServer(intent.getStringExtra(EXTRA_SERVER_ADDRESS),
                                    intent.getIntExtra(EXTRA_SERVER_PORT, -1));
                    }
                } else if (action.equals(ACTION_GET_FILE)) {
                    // The Transfer is rebuilt from the extras written by transferToPeerIntent on
                    // the requesting side.
                    getTransferThread().onRequestFromMaster(
                            TransferThread.GET_REQUEST,
                            Transfer.intentToTransfer(intent));
                } else if (action.equals(ACTION_PUT_FILE)) {
                    getTransferThread().onRequestFromMaster(
                            TransferThread.PUT_REQUEST,
                            Transfer.intentToTransfer(intent));
                } else if (action.equals(ACTION_SLAVE_READY_TO_RECEIVE)) {
                    // A missing id defaults to 0, and a missing file-exists flag defaults to
                    // false.
                    setRemoteIsReadyState(
                            intent.getIntExtra(Transfer.EXTRA_TRANSFER_ID,
                                    0),
                            intent.getBooleanExtra(EXTRA_FILE_EXISTS_ON_REMOTE, false));
                } else if (action.equals(ACTION_BYE)) {
                    // BYE carries no transfer, so null is passed.
                    getTransferThread().onRequestFromMaster(TransferThread.BYE_REQUEST,
                            null);
                } else if (action.equals(DropairApp.ACTION_REPORT_CONNECTION_FAILED)) {
                    // The peer's handleConnectionFailed sent this action.
                    onRemoteDeviceReportedConnectedFailure();
                } else if (action.equals(ACTION_RECONNECT)) {
                    // Comes from the notification action registered under the TRANSFER permission.
                    forceReconnect();
                }
            }
        };
    }

    @Override
    protected void setRemoteIsReadyState(int transferId, boolean isAlreadyExistsOnRemote) {
        // The flag is written before remoteIsReady. Because remoteIsReady is volatile, a waiter
        // that sees true is also guaranteed to see isAlreadyExistsOnRemote.
        this.isAlreadyExistsOnRemote = isAlreadyExistsOnRemote;
        remoteIsReady = true;
    }

    @Override
    protected void handleConnectionFailed() {
        // Forwards the failure to the peer, whose receiver handles ACTION_REPORT_CONNECTION_FAILED
        // by calling onRemoteDeviceReportedConnectedFailure. A RemoteException is only printed.
        Log.d(TAG, "Reporting connection failure to remote!");
        try {
            IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
            pairIntent.setAction(DropairApp.ACTION_REPORT_CONNECTION_FAILED);
            mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null string fields are left out, so the peer sees those extras as absent. The int fields are
     * always written. Every value goes under Transfer's extra keys, which lets
     * Transfer.intentToTransfer rebuild it, as this receiver does for GET and PUT.
     */
    private static IPeerIntent transferToPeerIntent(IPeerIntent pairIntent, Transfer transfer)
            throws RemoteException {
        if (transfer.filename != null)
            pairIntent.putStringExtra(Transfer.EXTRA_FILENAME, transfer.filename);
        if (transfer.destinationPath != null)
            pairIntent.putStringExtra(Transfer.EXTRA_DESTINATION_PATH, transfer.destinationPath);
        if (transfer.sourcePath != null)
            pairIntent.putStringExtra(Transfer.EXTRA_SOURCE_PATH, transfer.sourcePath);
        pairIntent.putIntExtra(Transfer.EXTRA_TRANSFER_ID, transfer.transferId);
        pairIntent.putIntExtra(Transfer.EXTRA_TRANSFER_TYPE, transfer.transferType);
        pairIntent.putIntExtra(Transfer.EXTRA_TRANSFER_GROUP, transfer.transferGroup);
        pairIntent.putIntExtra(Transfer.EXTRA_TRANSFER_STATE, transfer.transferState);
        pairIntent.putIntExtra(Transfer.EXTRA_TRANSFER_METHOD, transfer.transferMethod);
        return pairIntent;
    }

    @Override
    public void setupConnection() {
        // This side acts as the server. The peer is only told to connect once the server reports
        // that it is listening.
        if (transferMethod == Transfer.METHOD_BT) {
            initAsBluetoothServer(defaultContext,
                    new OnBluetoothServerListening() {
                        @Override
                        public void onBluetoothServerListening(String bluetoothMacAddress, UUID uuid) {
                            try {
                                IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
                                pairIntent.setAction(ACTION_INIT_REMOTE_SLAVE);
                                // Sends the MAC address and UUID but no method extra, which the
                                // peer reads as METHOD_BT.
                                pairIntent.putStringExtra(EXTRA_SERVER_ADDRESS, bluetoothMacAddress);
                                pairIntent.putStringExtra(EXTRA_BLUETOOTH_UUID, uuid.toString());
                                mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onBluetoothServerConnected() {
                            //nothing to do
                        }

                        @Override
                        public void onBluetoothServerDisconnected() {
                            //nothing to do
                        }
                    });
        } else if (transferMethod == Transfer.METHOD_WIFI) {
            // The port actually bound is the one later reported to onWifiServerListening and
            // forwarded to the peer as EXTRA_SERVER_PORT.
            initAsWifiServer(defaultContext,
                    0, //set to 0 to bind dynamically
                    new OnWifiServerListening() {
                        @Override
                        public void onWifiServerListening(String address, int port) {
                            try {
                                IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
                                pairIntent.setAction(ACTION_INIT_REMOTE_SLAVE);
                                pairIntent.putStringExtra(EXTRA_SERVER_ADDRESS, address);
                                // The method extra is needed here because the peer defaults to
                                // Bluetooth when it is missing.
                                pairIntent.putIntExtra(EXTRA_TRANSFER_METHOD,
                                        Transfer.METHOD_WIFI);
                                pairIntent.putIntExtra(EXTRA_SERVER_PORT, port);
                                mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onWifiServerConnected() {
                            // nothing to do
                        }

                        @Override
                        public void onWifiServerDisconnected() {
                            // nothing to do
                        }
                    });
        }
    }

    @Override
    public void sendGetRequest(Transfer transfer) {
        try {
            // Sends the request and returns without waiting for any answer from the peer.
            IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
            pairIntent.setAction(ACTION_GET_FILE);
            pairIntent = transferToPeerIntent(pairIntent, transfer);
            mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean sendPutRequest(Transfer transfer) {
        // Cleared before sending, so a ready message from an earlier put cannot satisfy this
        // request's wait.
        remoteIsReady = false;
        try {
            IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
            pairIntent.setAction(ACTION_PUT_FILE);
            pairIntent = transferToPeerIntent(pairIntent, transfer);
            mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            // The peer never got the request, so it won't answer.
            return false;
        }
        // Spins until the receiver handles ACTION_SLAVE_READY_TO_RECEIVE and setRemoteIsReadyState
        // sets the flag, then returns true.
        while (!remoteIsReady) {
            /* wait for remote to be ready */
        }
        return true;
    }

    @Override
    public void sendSlaveReadyRequest(int transferId, boolean remoteIsReady) {
        // The boolean parameter is sent as EXTRA_FILE_EXISTS_ON_REMOTE. The other side stores it
        // in isAlreadyExistsOnRemote through setRemoteIsReadyState, which also releases its
        // waiting sendPutRequest.
        try {
            IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
            pairIntent.setAction(ACTION_SLAVE_READY_TO_RECEIVE);
            pairIntent.putIntExtra(Transfer.EXTRA_TRANSFER_ID, transferId);
            pairIntent.putBooleanExtra(EXTRA_FILE_EXISTS_ON_REMOTE, remoteIsReady);
            mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendShutdownRequest() {
        // The peer's receiver turns ACTION_BYE into a BYE_REQUEST with a null transfer on its
        // transfer thread.
        try {
            IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
            pairIntent.setAction(ACTION_BYE);
            mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
