/*
 * Keeps this device linked to its QPair peer. It binds to the QPair service, reads pairing state
 * and peer details from QPair's property content provider, and publishes this device's folders and
 * Wi-Fi BSSID and IP as properties. One BroadcastReceiver dispatches by action: local listing
 * requests are forwarded to the peer, peer queries are answered with a listing of a local path,
 * and transfer requests are queued on a QPairTransferController. The queue uses Wi-Fi when both
 * devices report the same access point and Bluetooth otherwise. The peer context, callback and
 * controller exist only after onServiceConnected, so the handlers that use them guard on them, and
 * onDestroy unbinds and unregisters what setup created.
 */
package com.dorraren.qpair.dropair.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.lge.qpair.api.r1.IPeerContext;
import com.lge.qpair.api.r1.IPeerIntent;
import com.dorraren.qpair.dropair.DropairApp;
import com.dorraren.qpair.dropair.Manifest;
import com.dorraren.qpair.dropair.entities.RemoteFile;
import com.dorraren.qpair.dropair.transfer.QPairTransferController;
import com.dorraren.qpair.dropair.util.PreferenceHelper;
import com.dorraren.qpair.dropair.util.RemoteFileListingHelper;
import com.dorraren.qpair.dropair.util.Utils;
import com.dorraren.ultimatefiletransfer.transfer.Transfer;

import java.io.File;

/**
 * Acts as its own ServiceConnection, so bindService(..., this, ...) delivers onServiceConnected
 * here and unbindService(this) in onDestroy releases that same binding.
 */
public class QPairSyncService extends Service implements ServiceConnection {

    /**
     * Error code for QPair communication
     */
    public static final int ERROR_QPAIR_BIND_FAILED = 1;
    /**
     * Codes travel as EXTRA_ERROR_CODE on ACTION_SERVICE_ERROR_DIALOG broadcasts; an unpaired peer
     * is reported with ERROR_QPAIR_NOT_CONNECTED, as validateQPairState shows.
     */
    public static final int ERROR_QPAIR_NOT_RUNNING = 2;
    public static final int ERROR_QPAIR_NOT_INSTALLED = 3;
    public static final int ERROR_QPAIR_NOT_CONNECTED = 4;
    public static final int ERROR_QPAIR_NOT_PAIRED = 5;
    public static final int ERROR_QPAIR_VER_MISMATCH = 6;


    // Log tag
    private static final String TAG = "QPairSyncService(Dropair)";

    public static final String DROPAIR_LOCAL_DOWNLOAD_FOLDER = "/local/com.dorraren.qpair.dropair/remote_download_folder";
    private static final String DROPAIR_REMOTE_DOWNLOAD_FOLDER = "/peer/com.dorraren.qpair.dropair/remote_download_folder";

    /**
     * The local path holds preferenceHelper.getPrefDefaultLocalFolder(), written in
     * initRemotePreferences.
     */
    public static final String DROPAIR_DEFAULT_LOCAL_FOLDER ="/local/com.dorraren.qpair.dropair/default_remote_folder";
    private static final String DROPAIR_DEFAULT_REMOTE_FOLDER ="/peer/com.dorraren.qpair.dropair/default_remote_folder";

    /**
     * Written on each CONNECTIVITY_ACTION while Wi-Fi is connected and deleted when it is not;
     * checkIfBothDevicesOnTheSameAccessPoint reads the matching /peer/ pair.
     */
    private static final String DROPAIR_LOCAL_DEVICE_WIFI_BSSID ="/local/com.dorraren.qpair.dropair/wifi_bssid";
    private static final String DROPAIR_LOCAL_DEVICE_WIFI_IP ="/local/com.dorraren.qpair.dropair/wifi_ip";

    private static final String DROPAIR_REMOTE_DEVICE_WIFI_BSSID ="/peer/com.dorraren.qpair.dropair/wifi_bssid";
    private static final String DROPAIR_REMOTE_DEVICE_WIFI_IP ="/peer/com.dorraren.qpair.dropair/wifi_ip";


    // QPAir values
    private static final String QPAIR_SERVICE_STATE_VALUE = "/local/qpair/is_on";
    /**
     * Properties kept by QPair itself; getCurrentQPairState compares the string ones with "true"
     * and reads the version ones as ints.
     */
    private static final String QPAIR_CONNECTION_STATE_VALUE = "/local/qpair/is_connected";
    private static final String QPAIR_LOCAL_VERSION_VALUE = "/local/qpair/version";
    private static final String QPAIR_LOCAL_DEVICE_TYPE_VALUE = "/local/qpair/device_type";
    private static final String QPAIR_REMOTE_DEVICE_TYPE_VALUE = "/peer/qpair/device_type";
    private static final String QPAIR_REMOTE_DEVICE_NAME_VALUE = "/peer/qpair/device_name";
    private static final String QPAIR_REMOTE_DEVICE_BLUETOOTH_ADDRESS_VALUE = "/peer/qpair/bluetooth_address";
    private static final String QPAIR_REMOTE_VERSION_VALUE = "/peer/qpair/version";

    // Service Elements
    IPeerContext peerContext;
    /**
     * peerContext and transferController stay null until onServiceConnected; callbackReceiver
     * stays null if setup stops before it is built.
     */
    QPairTransferController transferController;
    BroadcastReceiver callbackReceiver;
    WifiManager wifiManager;
    ConnectivityManager connectivityManager;
    PreferenceHelper preferenceHelper;

    // Flags and variables regarding QPair state
    boolean isWifiConnected = false;
    /**
     * isQPairServicePaired and localQPairVersion are refreshed only while QPair reports running,
     * so otherwise they keep their previous values.
     */
    boolean isQPairServiceConnected = false;
    boolean isQPairServiceRunning = false;
    boolean isQPairServicePaired = false;
    int localQPairVersion = 0;
    int remoteQPairVersion = 0;
    String localDeviceType = "";
    String remoteDeviceType = "";
    String remoteDeviceName = "";
    String remoteDeviceBluetoothAddress = "";
    /**
     * Set by checkIfBothDevicesOnTheSameAccessPoint: the peer's values on a match, null and -1
     * when the BSSIDs differ.
     */
    String remoteDeviceBSSID;
    int remoteDeviceWifiIP;

    // QPair Remote observer
    ContentObserver remotePreferencesObserver;


    // QPair callback for PeerIntents
    IPeerIntent callback = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients cannot bind; the service is run through startService, as QPairReceiver does.
        return null;
    }

    @Override
    public void onCreate() {
        // preferenceHelper must exist before setupQPair, because getCurrentQPairState inside it
        // stores peer folders. The managers are assigned afterwards; the receiver registered in
        // setupQPair gets its broadcasts on the main thread only after onCreate returns.
        preferenceHelper = new PreferenceHelper(getApplicationContext());
        setupQPair();
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    /**
     * Checks that QPair is installed, binds to it, reads and validates its state, rejects old
     * versions, then registers the receivers; every failure broadcasts an error code and calls
     * stopSelf.
     */
    private boolean setupQPair() {
        if (!Utils.isQPairInstalledOnDevice(this)) {
            // QPair is not installed
            sendBroadcast(new Intent(DropairApp.ACTION_SERVICE_ERROR_DIALOG).putExtra(DropairApp.EXTRA_ERROR_CODE, ERROR_QPAIR_NOT_INSTALLED));
            stopSelf();
        } else {
            try {
                // Bind to qpair
                Intent serviceIntent = new Intent("com.lge.qpair.api.r2.action_service")
                        .setPackage(Utils.QPAIR_PACKAGE);

                // Binding is asynchronous: peerContext arrives later in onServiceConnected, so the
                // state checks below read the content provider, not the binder.
                final boolean isServiceBound = bindService(serviceIntent, this, BIND_AUTO_CREATE);
                if (!isServiceBound) {
                    sendBroadcast(new Intent(DropairApp.ACTION_SERVICE_ERROR_DIALOG).putExtra(DropairApp.EXTRA_ERROR_CODE, ERROR_QPAIR_BIND_FAILED));
                    stopSelf();
                }


                // Get current QPair state
                getCurrentQPairState();
                // If QPair is neither running nor paired on the first run, both checks fail and
                // two error broadcasts go out.
                validateQPairState();

                // localQPairVersion is only read while QPair is running, so a stopped QPair or a
                // missing property leaves 0 here, which is below 4200251 and reported as a version
                // mismatch.
                if (localQPairVersion < 4200251) {
                    // QPair version mismatch
                    sendBroadcast(new Intent(DropairApp.ACTION_SERVICE_ERROR_DIALOG).putExtra(DropairApp.EXTRA_ERROR_CODE, ERROR_QPAIR_VER_MISMATCH));
                    stopSelf();
                }


                // Setup receiver
                callbackReceiver = setupQPairReceiver();
                IntentFilter callbackFilter = new IntentFilter();
                callbackFilter.addAction(DropairApp.ACTION_SEND_CALLBACK);
                callbackFilter.addAction(DropairApp.ACTION_REMOTE_FILE_ENTRY_QUERY);
                callbackFilter.addAction(DropairApp.ACTION_FILE_TRANSFER_CALLBACK);
                callbackFilter.addAction(DropairApp.ACTION_REPORT_CONNECTION_FAILED);
                // CONNECTIVITY_ACTION is sticky, so the last one is delivered right after
                // registration and the local Wi-Fi properties get published at startup.
                callbackFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                callbackFilter.addAction(DropairApp.ACTION_GET_REMOTE_PREF);
                callbackFilter.addAction("com.lge.qpair.CONNECTION_CHANGED");
                callbackFilter.addAction(DropairApp.ACTION_CHECK_CONNECTIVITY);

                registerReceiver(callbackReceiver, callbackFilter);
                // The app's own listing and transfer requests: only senders holding its permission
                IntentFilter requestFilter = new IntentFilter(DropairApp.ACTION_REQUEST_REMOTE_FILE_ENTRY);
                requestFilter.addAction(DropairApp.ACTION_REQUEST_REMOTE_FILE_TRANSFER);
                // The same receiver is registered a second time; this filter admits only senders
                // holding Manifest.permission.TRANSFER, and onDestroy's single unregisterReceiver
                // removes both registrations.
                registerReceiver(callbackReceiver, requestFilter, Manifest.permission.TRANSFER, null);


            } catch (Exception e) {
                // Setup broke off before the receivers were registered: report it as a failed bind
                sendBroadcast(new Intent(DropairApp.ACTION_SERVICE_ERROR_DIALOG).putExtra(DropairApp.EXTRA_ERROR_CODE, ERROR_QPAIR_BIND_FAILED));
                stopSelf();
            }
        }
        return false;
    }

    /**
     * Runs both checks independently, so one call can send two error broadcasts; it only reports
     * and never changes the cached flags.
     */
    private void validateQPairState() {
        Log.d("TEST", "validateQPairState");
        if (!isQPairServiceRunning) {
            // Error
            Log.d(TAG, "QPairService not running.");
            sendBroadcast(new Intent(DropairApp.ACTION_SERVICE_ERROR_DIALOG).putExtra(DropairApp.EXTRA_ERROR_CODE, ERROR_QPAIR_NOT_RUNNING));
            stopSelf();
        }
        if (!isQPairServicePaired) {
            // Error
            Log.d(TAG, "QPairService not paired.");
            sendBroadcast(new Intent(DropairApp.ACTION_SERVICE_ERROR_DIALOG).putExtra(DropairApp.EXTRA_ERROR_CODE, ERROR_QPAIR_NOT_CONNECTED));
            stopSelf();
        }
    }

    private void toastDebugQPair() {
        String qpairResultDebug = "";
        // Yields for example "running | device is <type> v<version> | paired | ".
        qpairResultDebug += isQPairServiceRunning ? "running | " : "not running! | ";
        qpairResultDebug += "device is " + this.localDeviceType + " v" + this.localQPairVersion + " | ";
        qpairResultDebug += isQPairServicePaired ? "paired | " : "not paired! | ";
        Toast.makeText(getApplicationContext(), qpairResultDebug, Toast.LENGTH_LONG).show();
    }

    private BroadcastReceiver setupQPairReceiver() {

        // Each action is tested in its own if, and every test compares a different action, so one
        // intent enters at most one branch.
        BroadcastReceiver callbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(DropairApp.ACTION_CHECK_CONNECTIVITY)) {
                    // Both connectivity-check and connection-changed broadcasts re-read the QPair
                    // properties and re-validate, which can broadcast errors and stop the service.
                    getCurrentQPairState();
                    validateQPairState();
                }
                if (intent.getAction().equals("com.lge.qpair.CONNECTION_CHANGED")) {
                    getCurrentQPairState();
                    validateQPairState();
                }
                if (intent.getAction().equals(DropairApp.ACTION_SEND_CALLBACK)) {
                    // Callback
                    String error = intent.getStringExtra("com.lge.qpair.api.r2.extra_cause");
                    Log.d(TAG, "QPair error caused: " + error);
                }
                if (intent.getAction().equals(DropairApp.ACTION_GET_REMOTE_PREF)) {
                    initRemotePreferences();
                }
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Publish local Wi-Fi details as QPair properties
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    Uri bssidPropertyUri = Uri.parse("content://com.lge.qpair.property" + DROPAIR_LOCAL_DEVICE_WIFI_BSSID);
                    Uri ipPropertyUri = Uri.parse("content://com.lge.qpair.property" + DROPAIR_LOCAL_DEVICE_WIFI_IP);

                    // Upsert: update returns 0 when no row exists yet, and only then is the value
                    // inserted, so the property is created once and overwritten afterwards.
                    if (wifiInfo.isConnected()) {
                        // Connected to Wi-Fi, set property to local wifiInfo
                        isWifiConnected = true;

                        ContentValues bssidValue = new ContentValues();
                        bssidValue.put("",
                                wifiManager.getConnectionInfo().getBSSID());

                        ContentValues ipValue = new ContentValues();
                        ipValue.put("",
                                wifiManager.getConnectionInfo().getIpAddress());

                        if (getContentResolver().update(bssidPropertyUri, bssidValue, null, null) == 0) {
                            getContentResolver().insert(bssidPropertyUri, bssidValue);
                        }
                        if (getContentResolver().update(ipPropertyUri, ipValue, null, null) == 0) {
                            getContentResolver().insert(ipPropertyUri, ipValue);
                        }
                    } else {
                        // No Wi-Fi, remove value from local
                        isWifiConnected = false;
                        // Deleting makes the peer read "" for these properties, so its
                        // same-access-point check fails and it falls back to Bluetooth.
                        getContentResolver().delete(bssidPropertyUri, null, null);
                        getContentResolver().delete(ipPropertyUri, null, null);
                    }
                }
                if (intent.getAction().equals(DropairApp.ACTION_REQUEST_REMOTE_FILE_ENTRY)) {
                    // Ask the peer for the file entry at the requested path
                    try {
                        String remoteFile = intent.getStringExtra(DropairApp.EXTRA_REMOTE_PATH);
                        Log.d(TAG, "Device calls for remote device folder - " + remoteFile);

                        // Not bound to QPair yet: nothing is asked and the request times out.
                        if (peerContext != null) {
                            IPeerIntent peerIntentToBeSent = peerContext.newPeerIntent();

                            peerIntentToBeSent.setAction(DropairApp.ACTION_REMOTE_FILE_ENTRY_QUERY);
                            peerIntentToBeSent.putStringExtra(DropairApp.EXTRA_REMOTE_PATH, remoteFile);
                            peerContext.sendBroadcastOnPeer2(peerIntentToBeSent, callback, null);
                        }

                        // The Handler is bound to the main looper because onReceive runs there;
                        // the timeout broadcast fires 4000 ms later whether or not a result
                        // arrived.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendBroadcast(new Intent(DropairApp.ACTION_REMOTE_REQUEST_TIMEOUT));
                            }
                        }, 4000);


                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // A listing query from the peer is answered only once bound, because
                // sendFileEntryToRemote uses peerContext directly.
                if (intent.getAction().equals(DropairApp.ACTION_REMOTE_FILE_ENTRY_QUERY) && peerContext != null) {
                    // We got request for files on the remote device
                    sendFileEntryToRemote(intent.getStringExtra(DropairApp.EXTRA_REMOTE_PATH));
                }
                // Without a QPair connection there is no transfer controller yet.
                if (intent.getAction().equals(DropairApp.ACTION_REQUEST_REMOTE_FILE_TRANSFER) && transferController != null) {
                    // Add file to transferController
                    Transfer transfer = new Transfer();
                    String sourcePath = intent.getStringExtra(DropairApp.EXTRA_SOURCE_PATH);

                    // REQ_SEND becomes a send, REQ_RECEIVE a receive from a "<remote>" path
                    switch (intent.getIntExtra(DropairApp.EXTRA_TRANSFER_TYPE, DropairApp.REQ_RECEIVE)) {
                        case DropairApp.REQ_SEND:
                            transfer.transferType = Transfer.TYPE_SEND;
                            // The peer's download folder, stored by getCurrentQPairState or the
                            // remote-preferences observer.
                            transfer.destinationPath = preferenceHelper.getPrefRemoteDownloadFolder();
                            break;
                        case DropairApp.REQ_RECEIVE:
                            transfer.transferType = Transfer.TYPE_RECEIVE;
                            // Example: REMOTE_ROOT_URI + "/sdcard/Music/song.mp3" becomes
                            // "/sdcard/Music/song.mp3".
                            sourcePath = sourcePath.substring(RemoteFile.REMOTE_ROOT_URI.length());
                            transfer.destinationPath = preferenceHelper.getPrefDownloadFolder();
                            break;
                    }

                    // Continuing the example, the filename is "song.mp3" and sourcePath is
                    // "/sdcard/Music"; a bare name without a slash gives a null parent.
                    File parseFile = new File(sourcePath);
                    // Set values to Transfer object
                    transfer.filename = parseFile.getName();
                    transfer.sourcePath = parseFile.getParent();


                    // The transfer method is set on the controller just before each add, from the
                    // access-point check made at that moment.
                    if (checkIfBothDevicesOnTheSameAccessPoint()) {
                        Log.d(TAG, "Both devices on the same Wi-Fi try to use Wi-Fi for transfers...");
                        transferController.setTransferMethod(Transfer.METHOD_WIFI);
                    } else {
                        Log.d(TAG, "Adding to queue\n" +
                                "File: " + transfer.filename +
                                " SourcePath: " + transfer.sourcePath +
                                " DestinationPath: " + transfer.destinationPath +
                                " Type: " + ((transfer.transferType == Transfer.TYPE_RECEIVE) ? "Receive" : "Send"));
                        transferController.setTransferMethod(Transfer.METHOD_BT);
                    }
                    transferController.add(transfer);
                }
                if (intent.getAction().equals(DropairApp.ACTION_REPORT_CONNECTION_FAILED)) {
                    Log.d(TAG, "connection failure NEED TO reported by remote client!");
                }
                if (intent.getAction().equals(DropairApp.ACTION_FILE_TRANSFER_CALLBACK)) {
                }
            }
        };
        return callbackReceiver;
    }

    /**
     * Precondition: peerContext is non-null, which the query branch checks. The method strips a
     * REMOTE_ROOT_URI prefix, with or without a leading slash, maps an empty result to "/", and
     * sends the listing built by RemoteFileListingHelper with this device's id.
     */
    private void sendFileEntryToRemote(String pathToBeSent) {
        try {
            IPeerIntent peerIntentToBeSent = peerContext.newPeerIntent();
            Log.d(TAG, "File to be sent is " + pathToBeSent);
            if (pathToBeSent.startsWith(RemoteFile.REMOTE_ROOT_URI))
                pathToBeSent = pathToBeSent.substring(RemoteFile.REMOTE_ROOT_URI.length());

            if (pathToBeSent.startsWith("/" + RemoteFile.REMOTE_ROOT_URI))
                pathToBeSent = pathToBeSent.substring(RemoteFile.REMOTE_ROOT_URI.length() + 1);


            // Example: a path equal to REMOTE_ROOT_URI strips to "", which becomes "/", so the
            // peer gets the root listing.
            if (pathToBeSent.length() == 0) {
                pathToBeSent = "/";
            }

            File fileToBeSent = new File(pathToBeSent);

            peerIntentToBeSent.setAction(DropairApp.ACTION_REMOTE_FILE_ENTRY_RESULT);
            peerIntentToBeSent.putIntExtra(DropairApp.EXTRA_DEVICE_ID, preferenceHelper.getDeviceId());
            peerIntentToBeSent = RemoteFileListingHelper.fileToIntent(fileToBeSent, peerIntentToBeSent);

            peerContext.sendBroadcastOnPeer2(peerIntentToBeSent, callback, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns true only when local Wi-Fi is connected and the peer's published BSSID equals this
     * device's current one. When Wi-Fi is down it returns false and leaves remoteDeviceBSSID and
     * remoteDeviceWifiIP unchanged.
     */
    private boolean checkIfBothDevicesOnTheSameAccessPoint() {
        boolean isOnSameAP = false;
        if (isWifiConnected) {
            // An absent IP property reads as 0, the default in getIntQPairProperty.
            int ipInt = getIntQPairProperty(DROPAIR_REMOTE_DEVICE_WIFI_IP);
            CharSequence rawBSSID = getStringQPairProperty(DROPAIR_REMOTE_DEVICE_WIFI_BSSID);

            // An absent property reads as "", not null; a different BSSID is another access point.
            if (rawBSSID.length() > 0 && rawBSSID.toString().equals(wifiManager.getConnectionInfo().getBSSID())) {
                remoteDeviceBSSID = rawBSSID.toString();
                remoteDeviceWifiIP = ipInt;
                isOnSameAP = true;
            } else {
                remoteDeviceWifiIP = -1;
                remoteDeviceBSSID = null;
            }

        }
        return isOnSameAP;
    }

    /**
     * Peer details and folders are read only while paired. With QPair not running, the paired flag
     * keeps its last value, so a previous pairing still lets that block run.
     */
    private void getCurrentQPairState() {
        isQPairServiceRunning = getStringQPairProperty(QPAIR_SERVICE_STATE_VALUE).equals("true");
        if (isQPairServiceRunning) {
            isQPairServicePaired = getStringQPairProperty(QPAIR_CONNECTION_STATE_VALUE).equals("true");
            localQPairVersion = getIntQPairProperty(QPAIR_LOCAL_VERSION_VALUE);
        }
        if (isQPairServicePaired) {
            remoteDeviceType = getStringQPairProperty(QPAIR_REMOTE_DEVICE_TYPE_VALUE).toString();
            localDeviceType = getStringQPairProperty(QPAIR_LOCAL_DEVICE_TYPE_VALUE).toString();
            remoteDeviceName = getStringQPairProperty(QPAIR_REMOTE_DEVICE_NAME_VALUE).toString();
            remoteQPairVersion = getIntQPairProperty(QPAIR_REMOTE_VERSION_VALUE);
            remoteDeviceBluetoothAddress = getStringQPairProperty(QPAIR_REMOTE_DEVICE_BLUETOOTH_ADDRESS_VALUE).toString();
            // Copies the peer's published folders into local preferences; a later send uses the
            // download folder as its destination.
            preferenceHelper.setPrefRemoteDownloadFolder(getStringQPairProperty(DROPAIR_REMOTE_DOWNLOAD_FOLDER).toString());
            preferenceHelper.setPrefDefaultRemoteFolder(getStringQPairProperty(DROPAIR_DEFAULT_REMOTE_FOLDER).toString());
        }
    }

    /**
     * Returns the first column of the first row as an int, or 0 when the query gives no cursor or
     * no row, so a missing property and a stored 0 look the same.
     */
    private int getIntQPairProperty(String uriString) {
        int returnValue = 0;
        Cursor c;
        Uri uri = Uri.parse("content://com.lge.qpair.property" + uriString);
        c = getContentResolver().query(uri, null, null, null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    returnValue = c.getInt(0);
                }
            } finally {
                c.close();
            }
        }
        return returnValue;
    }

    /**
     * Returns the first column of the first row, or "" when there is no cursor or no row; a
     * missing state property therefore never equals "true".
     */
    private CharSequence getStringQPairProperty(String uriString) {
        CharSequence returnValue = "";
        Cursor c;
        Uri uri = Uri.parse("content://com.lge.qpair.property" + uriString);
        c = getContentResolver().query(uri, null, null, null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    returnValue = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return returnValue;
    }

    /**
     * A single observer watches both peer folder URIs. Any change to either re-reads both and
     * stores them in preferenceHelper. notifyForDescendants is false, so only these exact URIs
     * trigger it, and onChange runs on the main thread through the Handler.
     */
    public void initRemotePreferencesObserver() {
        final Uri remoteDownloadFolderPrefObserverUri = Uri.parse("content://com.lge.qpair.property" + DROPAIR_REMOTE_DOWNLOAD_FOLDER);
        final Uri remoteDefaultFolderPrefObserverUri = Uri.parse("content://com.lge.qpair.property" + DROPAIR_DEFAULT_REMOTE_FOLDER);
        remotePreferencesObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Cursor c = getContentResolver().query(remoteDownloadFolderPrefObserverUri, null, null, null, null);
                Cursor c2;
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            // Store the remote download folder
                            preferenceHelper.setPrefRemoteDownloadFolder(c.getString(0));
                        }
                    } finally {
                        c.close();
                    }
                }
                c2 = getContentResolver().query(remoteDefaultFolderPrefObserverUri, null, null, null, null);
                if (c2 != null) {
                    try {
                        if (c2.moveToFirst()) {
                            // Store the default remote folder
                            preferenceHelper.setPrefDefaultRemoteFolder(c2.getString(0));
                        }
                    } finally {
                        c2.close();
                    }
                }

            }
        };
        getContentResolver().registerContentObserver(remoteDownloadFolderPrefObserverUri, false, remotePreferencesObserver);
        getContentResolver().registerContentObserver(remoteDefaultFolderPrefObserverUri, false, remotePreferencesObserver);

    }

    /**
     * Publishes this device's default local folder and download folder under /local/ paths; the
     * peer reads them as its /peer/ values. It also runs when ACTION_GET_REMOTE_PREF arrives.
     */
    public void initRemotePreferences() {
        ContentValues defaultRemoteFolder = new ContentValues();
        defaultRemoteFolder.put("",
                preferenceHelper.getPrefDefaultLocalFolder());
        final Uri defaultRemoteFolderUri = Uri.parse("content://com.lge.qpair.property" + DROPAIR_DEFAULT_LOCAL_FOLDER);
        // Same upsert as for the Wi-Fi properties: insert only when update changed no row.
        if (getContentResolver().update(defaultRemoteFolderUri, defaultRemoteFolder, null, null) == 0) {
            Log.d(TAG, "inserting new value");
            getContentResolver().insert(defaultRemoteFolderUri, defaultRemoteFolder);
        }

        ContentValues defaultLocalDownloadFolder = new ContentValues();
        defaultLocalDownloadFolder.put("",
                preferenceHelper.getPrefDownloadFolder());
        final Uri defaultLocalDownloadFolderUri = Uri.parse("content://com.lge.qpair.property" + DROPAIR_LOCAL_DOWNLOAD_FOLDER);
        if (getContentResolver().update(defaultLocalDownloadFolderUri, defaultLocalDownloadFolder, null, null) == 0) {
            getContentResolver().insert(defaultLocalDownloadFolderUri, defaultLocalDownloadFolder);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        isQPairServiceConnected = true;
        // From here on, the receiver's peerContext guards pass and listing requests and queries
        // are sent to the peer.
        peerContext = IPeerContext.Stub.asInterface(service);
        try {
            callback = peerContext.newPeerIntent();
            callback.setAction(DropairApp.ACTION_SEND_CALLBACK);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Creating the controller enables the transfer branch of the receiver, which is skipped
        // while transferController is null.
        transferController = new QPairTransferController(getApplicationContext(), peerContext);

        // Publish this device's folders before reading the peer's, so each side knows the other's.
        initRemotePreferences();
        getCurrentQPairState();
        initRemotePreferencesObserver();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag changes; peerContext, callback and transferController keep their objects.
        isQPairServiceConnected = false;
    }


    @Override
    public void onDestroy() {
        try {
            // unbindService throws IllegalArgumentException when nothing is bound; it is swallowed
            // so the remaining teardown still runs.
            unbindService(this);
        } catch (IllegalArgumentException e) {
        }

        // Each guard covers a member that may never have been created: the receiver when setup
        // stopped early, the observer and controller until onServiceConnected.
        if (callbackReceiver != null)
            unregisterReceiver(callbackReceiver);
        if (remotePreferencesObserver != null)
            getContentResolver().unregisterContentObserver(remotePreferencesObserver);
        if (transferController != null)
            transferController.unregister();
        super.onDestroy();
    }

}
