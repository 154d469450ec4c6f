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
import com.dorraren.qpair.dropair.Manifest;
import com.dorraren.qpair.dropair.R;
import com.dorraren.ultimatefiletransfer.transfer.AbstractController;
import com.dorraren.ultimatefiletransfer.transfer.Transfer;

import java.io.File;
import java.util.UUID;

public class QPairTransferController extends AbstractController {

    private static final String TAG = "QPairTransferController";
    IPeerContext mIPeerContext;
    BroadcastReceiver transferControllerReceiver;
    private volatile boolean remoteIsReady = false;
    // 0 = bluetooth, 1 = wifi
    private int transferMethod = 0;
    private boolean isAlreadyExistsOnRemote = false;
    Context defaultContext;

    public QPairTransferController(Context context, IPeerContext pairContext) {
        super(context);
        mIPeerContext = pairContext;
        defaultContext = context;
        transferControllerReceiver = getControllerReceiver();
        context.registerReceiver(transferControllerReceiver, getTransferControllerIntentFilter());
        // The notifications' own actions: only senders holding the app's permission
        IntentFilter notificationActions = new IntentFilter("com.dorraren.ultimatefiletransfer.action.CONFLICT_RESOLVE_OVERWRITE");
        notificationActions.addAction("com.dorraren.ultimatefiletransfer.action.CONFLICT_RESOLVE_SKIP");
        notificationActions.addAction("com.dorraren.ultimatefiletransfer.action.RECONNECT");
        context.registerReceiver(transferControllerReceiver, notificationActions, Manifest.permission.TRANSFER, null);
    }

    public void unregister() {
        if (transferControllerReceiver != null) {
            defaultContext.unregisterReceiver(transferControllerReceiver);
        }
    }

    public IntentFilter getTransferControllerIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorraren.qpair.dropair.action.REPORT_CONNECTION_FAILED");
        filter.addAction("com.dorraren.ultimatefiletransfer.action.GET_FILE");
        filter.addAction("com.dorraren.ultimatefiletransfer.action.PUT_FILE");
        filter.addAction("com.dorraren.ultimatefiletransfer.action.INIT_REMOTE_SLAVE");
        filter.addAction("com.dorraren.ultimatefiletransfer.action.SLAVE_READY_TO_RECEIVE");
        filter.addAction("com.dorraren.ultimatefiletransfer.action.BYE");
        return filter;
    }

    @Override
    public boolean add(Transfer transfer) {
        boolean retval;
        retval = super.add(transfer);
        if (retval) {
            Toast.makeText(defaultContext,
                    String.format(defaultContext.getText(R.string.file_transfer_added_to_queue).
                                    toString(),transfer.filename),
                    1).show();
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
                if (action.equals("com.dorraren.ultimatefiletransfer.action.CONFLICT_RESOLVE_SKIP")) {
                    onSkipTransfer(intent.getIntExtra("com.dorraren.ultimatefiletransfer.transfer.TRANSFER_ID",
                            -1));
                } else if (action.equals("com.dorraren.ultimatefiletransfer.action.CONFLICT_RESOLVE_OVERWRITE")) {
                    onSkipTransfer(intent.getIntExtra("com.dorraren.ultimatefiletransfer.transfer.TRANSFER_ID",
                            -1));
                    Transfer overwriteTransfer = Transfer.intentToTransfer(intent);
                    if (overwriteTransfer.transferType == 11) {
                        File file = new File(overwriteTransfer.destinationPath,
                                overwriteTransfer.filename);
                        if (file.delete()) {
                            QPairTransferController.this.add(overwriteTransfer);
                        } else {
                            Log.e(TAG, "Failed to delete file for overwrite! can't add file to queue");
                        }
                    }
                } else if (action.equals("com.dorraren.ultimatefiletransfer.action.INIT_REMOTE_SLAVE")) {
                    transferMethod = intent.getIntExtra("com.dorraren.ultimatefiletransfer.extra.TRANSFER_METHOD", 0);
                    switch (transferMethod) {
                        case 0: // bluetooth
                            connectToBluetoothServer(context,
                                    intent.getStringExtra("com.dorraren.ultimatefiletransfer.extra.SERVER_ADDRESS"),
                                    UUID.fromString(intent.getStringExtra("com.dorraren.ultimatefiletransfer.extra.BLUETOOTH_UUID")));
                            break;
                        case 1: // wifi
                            connectToWifiServer(intent.getStringExtra("com.dorraren.ultimatefiletransfer.extra.SERVER_ADDRESS"),
                                    intent.getIntExtra("com.dorraren.ultimatefiletransfer.extra.SERVER_PORT", -1));
                    }
                } else if (action.equals("com.dorraren.ultimatefiletransfer.action.GET_FILE")) {
                    // 187: get request from master
                    getTransferThread().onRequestFromMaster(
                            187,
                            Transfer.intentToTransfer(intent));
                } else if (action.equals("com.dorraren.ultimatefiletransfer.action.PUT_FILE")) {
                    // 170: put request from master
                    getTransferThread().onRequestFromMaster(
                            170,
                            Transfer.intentToTransfer(intent));
                } else if (action.equals("com.dorraren.ultimatefiletransfer.action.SLAVE_READY_TO_RECEIVE")) {
                    setRemoteIsReadyState(
                            intent.getIntExtra("com.dorraren.ultimatefiletransfer.transfer.TRANSFER_ID",
                                    0),
                            intent.getBooleanExtra("com.dorraren.ultimatefiletransfer.extra.FILE_EXISTS_ON_REMOTE", false));
                } else if (action.equals("com.dorraren.ultimatefiletransfer.action.BYE")) {
                    // 204: shutdown request from master
                    getTransferThread().onRequestFromMaster(204,
                            null);
                } else if (action.equals("com.dorraren.qpair.dropair.action.REPORT_CONNECTION_FAILED")) {
                    onRemoteDeviceReportedConnectedFailure();
                } else if (action.equals("com.dorraren.ultimatefiletransfer.action.RECONNECT")) {
                    forceReconnect();
                }
            }
        };
    }

    @Override
    protected void setRemoteIsReadyState(int transferId, boolean isAlreadyExistsOnRemote) {
        this.isAlreadyExistsOnRemote = isAlreadyExistsOnRemote;
        remoteIsReady = true;
    }

    @Override
    protected void handleConnectionFailed() {
        Log.d(TAG, "Reporting connection failure to remote!");
        try {
            IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
            pairIntent.setAction("com.dorraren.qpair.dropair.action.REPORT_CONNECTION_FAILED");
            mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static IPeerIntent transferToPeerIntent(IPeerIntent pairIntent, Transfer transfer)
            throws RemoteException {
        if (transfer.filename != null)
            pairIntent.putStringExtra("com.dorraren.ultimatefiletransfer.transfer.EXTRA_FILENAME", transfer.filename);
        if (transfer.destinationPath != null)
            pairIntent.putStringExtra("com.dorraren.ultimatefiletransfer.transfer.DESTINATION_PATH", transfer.destinationPath);
        if (transfer.sourcePath != null)
            pairIntent.putStringExtra("com.dorraren.ultimatefiletransfer.transfer.SOURCE_PATH", transfer.sourcePath);
        pairIntent.putIntExtra("com.dorraren.ultimatefiletransfer.transfer.TRANSFER_ID", transfer.transferId);
        pairIntent.putIntExtra("com.dorraren.ultimatefiletransfer.transfer.TRANSFER_TYPE", transfer.transferType);
        pairIntent.putIntExtra("com.dorraren.ultimatefiletransfer.transfer.TRANSFER_GROUP", transfer.transferGroup);
        pairIntent.putIntExtra("com.dorraren.ultimatefiletransfer.transfer.TRANSFER_STATE", transfer.transferState);
        pairIntent.putIntExtra("com.dorraren.ultimatefiletransfer.transfer.TRANSFER_METHOD", transfer.transferMethod);
        return pairIntent;
    }

    @Override
    public void setupConnection() {
        if (transferMethod == 0) {
            initAsBluetoothServer(defaultContext,
                    new OnBluetoothServerListening() {
                        @Override
                        public void onBluetoothServerListening(String bluetoothMacAddress, UUID uuid) {
                            try {
                                IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
                                pairIntent.setAction("com.dorraren.ultimatefiletransfer.action.INIT_REMOTE_SLAVE");
                                pairIntent.putStringExtra("com.dorraren.ultimatefiletransfer.extra.SERVER_ADDRESS", bluetoothMacAddress);
                                pairIntent.putStringExtra("com.dorraren.ultimatefiletransfer.extra.BLUETOOTH_UUID", uuid.toString());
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
        } else if (transferMethod == 1) {
            initAsWifiServer(defaultContext,
                    0, //set to 0 to bind dynamically
                    new OnWifiServerListening() {
                        @Override
                        public void onWifiServerListening(String address, int port) {
                            try {
                                IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
                                pairIntent.setAction("com.dorraren.ultimatefiletransfer.action.INIT_REMOTE_SLAVE");
                                pairIntent.putStringExtra("com.dorraren.ultimatefiletransfer.extra.SERVER_ADDRESS", address);
                                pairIntent.putIntExtra("com.dorraren.ultimatefiletransfer.extra.TRANSFER_METHOD",
                                        1);
                                pairIntent.putIntExtra("com.dorraren.ultimatefiletransfer.extra.SERVER_PORT", port);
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
            IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
            pairIntent.setAction("com.dorraren.ultimatefiletransfer.action.GET_FILE");
            pairIntent = transferToPeerIntent(pairIntent, transfer);
            mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean sendPutRequest(Transfer transfer) {
        remoteIsReady = false;
        try {
            IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
            pairIntent.setAction("com.dorraren.ultimatefiletransfer.action.PUT_FILE");
            pairIntent = transferToPeerIntent(pairIntent, transfer);
            mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            // The peer never got the request, so it won't answer.
            return false;
        }
        while (!remoteIsReady) {
            /* wait for remote to be ready */
        }
        return true;
    }

    @Override
    public void sendSlaveReadyRequest(int transferId, boolean remoteIsReady) {
        try {
            IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
            pairIntent.setAction("com.dorraren.ultimatefiletransfer.action.SLAVE_READY_TO_RECEIVE");
            pairIntent.putIntExtra("com.dorraren.ultimatefiletransfer.transfer.TRANSFER_ID", transferId);
            pairIntent.putBooleanExtra("com.dorraren.ultimatefiletransfer.extra.FILE_EXISTS_ON_REMOTE", remoteIsReady);
            mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendShutdownRequest() {
        try {
            IPeerIntent pairIntent = mIPeerContext.newPeerIntent();
            pairIntent.setAction("com.dorraren.ultimatefiletransfer.action.BYE");
            mIPeerContext.sendBroadcastOnPeer2(pairIntent, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
