package com.dorraren.ultimatefiletransfer.transfer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;

import com.dorraren.ultimatefiletransfer.layer.BluetoothSocketConnector;
import com.dorraren.ultimatefiletransfer.layer.SocketConnector;
import com.dorraren.ultimatefiletransfer.layer.SocketWrapper;
import com.dorraren.ultimatefiletransfer.layer.TCPSocketConnector;
import com.dorraren.ultimatefiletransfer.ui.TransferReportHandler;
import com.dorraren.ultimatefiletransfer.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Owns the connector, transfer thread and report handler for one session, and turns transfer
 * events into numbered messages for the report handler.
 */
public abstract class AbstractController implements Transfer.TransferControllerListener, Transfer.TransferReportListener{
    private SocketConnector connector;
    private TransferThread transferThread;
    private TransferReportHandler transferReportHandler;
    public static final String ACTION_INIT_REMOTE_SLAVE=
            "com.dorraren.ultimatefiletransfer.action.INIT_REMOTE_SLAVE";
    public static final String ACTION_PUT_FILE=
            "com.dorraren.ultimatefiletransfer.action.PUT_FILE";
    public static final String ACTION_GET_FILE=
            "com.dorraren.ultimatefiletransfer.action.GET_FILE";
    public static final String ACTION_BYE=
            "com.dorraren.ultimatefiletransfer.action.BYE";
    public static final String ACTION_RECONNECT=
            "com.dorraren.ultimatefiletransfer.action.RECONNECT";
    public static final String ACTION_SLAVE_READY_TO_RECEIVE=
            "com.dorraren.ultimatefiletransfer.action.SLAVE_READY_TO_RECEIVE";

    public static final String ACTION_CONFLICT_RESOLVE_SKIP=
            "com.dorraren.ultimatefiletransfer.action.CONFLICT_RESOLVE_SKIP";
    public static final String ACTION_CONFLICT_RESOLVE_OVERWRITE=
            "com.dorraren.ultimatefiletransfer.action.CONFLICT_RESOLVE_OVERWRITE";
    public static final String ACTION_CONFLICT_RESOLVE_RESUME=
            "com.dorraren.ultimatefiletransfer.action.CONFLICT_RESOLVE_RESUME";

    public static final String EXTRA_BLUETOOTH_UUID=
            "com.dorraren.ultimatefiletransfer.extra.BLUETOOTH_UUID";

    public static final String EXTRA_SERVER_ADDRESS=
            "com.dorraren.ultimatefiletransfer.extra.SERVER_ADDRESS";
    public static final String EXTRA_SERVER_PORT=
            "com.dorraren.ultimatefiletransfer.extra.SERVER_PORT";
    public static final String EXTRA_FILE_EXISTS_ON_REMOTE=
            "com.dorraren.ultimatefiletransfer.extra.FILE_EXISTS_ON_REMOTE";
    public static final String EXTRA_TRANSFER_METHOD=
            "com.dorraren.ultimatefiletransfer.extra.TRANSFER_METHOD";
    private Context mContext;
    private static final String TAG="AbstractController";
    private boolean isInitialized=false;
    private boolean isSilentMode=false;
    /**
     * Accepted transfers get ids counting up from 0, while conflicting ones take ids counting down
     * from -1, so the two sets never clash.
     */
    private int globalTransferId =0;
    private int globalConflictsId=-1;

    public AbstractController(Context context){
        mContext=context;
    }

    /**
     * Creates and starts the report handler and transfer thread unless they are already running.
     */
    public void init(){
        restartTransferThreadsIfNeeded();

        isInitialized=true;
    }

    /**
     * Returns true only when the transfer is queued. A receive whose name escapes the destination
     * is dropped, and one whose file already exists is passed on as a conflict.
     */
    public synchronized boolean add(Transfer transfer){
        // Must run first so that both the transferThread and the handler used below are live, even
        // after an earlier shutdown.
        restartTransferThreadsIfNeeded();
        // Every transfer is stamped with the current id first. A queued one keeps it, and only
        // then is the counter advanced.
        transfer.transferId= globalTransferId;
        Log.d(TAG, "Destination Path: " + transfer.destinationPath + " filename: " + transfer.filename);
        if (transfer.transferType==Transfer.TYPE_RECEIVE
                && !isInsideDestination(transfer.destinationPath, transfer.filename)) {
            Log.d(TAG, "filename resolves outside of destination path");
            return false;
        }
        // check if file exists in destination
        if (transfer.transferType==Transfer.TYPE_RECEIVE && (new File(transfer.destinationPath,
                transfer.filename)).exists()) {
            // FILE EXISTS;
            Message msg=Message.obtain();
            // REPORT_CONFLICT reports a name clash to the report handler. The transfer carries a
            // negative id, e.g. -1, then -2, and so on, so it can be told apart from queued ones.
            msg.what=TransferReportHandler.REPORT_CONFLICT;
            transfer.transferId= globalConflictsId;
            globalConflictsId--;
            msg.obj=transfer;
            transferReportHandler.getHandler().sendMessage(msg);
            return false;
        }

        // add to thread.. The thread may have ended on an empty queue since the check above, so
        // it is checked again under its lock, which it holds while it checks its queue.
        synchronized (transferThread) {
            restartTransferThreadsIfNeeded();
            transferThread.add(transfer);
        }
        globalTransferId++;
        return true;
    }

    protected TransferThread getTransferThread(){
        return transferThread;
    }

    private AbstractController getThis(){return this;}

    /**
     * True only if the canonical form of destinationPath/filename lies somewhere below the
     * canonical destination. A name like "../x" or a symlink leading out gives false. A null name
     * or a path that fails to resolve also gives false.
     */
    private static boolean isInsideDestination(String destinationPath, String filename) {
        if (filename == null) {
            return false;
        }
        try {
            // Appending "." and canonicalizing makes the base directory comparable to the
            // canonical parents walked below.
            File base = new File(destinationPath, ".").getCanonicalFile();
            File parent = new File(destinationPath, filename).getCanonicalFile().getParentFile();
            // Walks up from the file's parent, so a file nested several folders deep inside the
            // base still matches.
            while (parent != null) {
                if (parent.equals(base)) {
                    return true;
                }
                parent = parent.getParentFile();
            }
        } catch (IOException e) {
            Log.d(TAG, "could not resolve destination: " + e.getMessage());
        }
        return false;
    }

    protected interface OnBluetoothServerListening{
        public void onBluetoothServerListening(String address, UUID uuid);
        public void onBluetoothServerConnected();
        public void onBluetoothServerDisconnected();
    }
    protected interface OnWifiServerListening{
        public void onWifiServerListening(String address, int port);
        public void onWifiServerConnected();
        public void onWifiServerDisconnected();
    }

    /**
     * Each call listens on a fresh random UUID, which the peer must be given through the listener.
     * The new connector replaces the stored one, so later shutdowns reach it.
     */
    public void initAsBluetoothServer(Context context,final OnBluetoothServerListening listener){
        if(connector!=null) {
            connector.stopListening();
            connector.shutdown();
        }
        final UUID uuid=UUID.randomUUID();
        final BluetoothSocketConnector socketConnector = new BluetoothSocketConnector(context, uuid);
        connector = socketConnector;
        socketConnector.connect(new SocketConnector.OnSocketReadyListener() {
            @Override
            public void onSocketReady(SocketWrapper socketWrapper) {
                Log.d(TAG, "Connected as master, passing to TransferThread");
                // The threads may have stopped since an earlier session, so they are rebuilt
                // before the socket is handed over. The true flag marks this side as master.
                restartTransferThreadsIfNeeded();
                transferThread.onConnected(true, socketWrapper);
            }

            @Override
            public void onSocketFailed(int errorCode, String errorMsg) {
                // error..
                // TODO -> NO HANDLE?
            }

            @Override
            public void onServerWaitingForConnection() {
                listener.onBluetoothServerListening(BluetoothAdapter.getDefaultAdapter().getAddress(),uuid);
            }
        });
    }

    /**
     * The port comes from the caller, but the listener is told socketConnector.getPort(), which is
     * the port actually bound. The new connector replaces the stored one, so later shutdowns reach
     * it. The IOException from opening the server socket is only printed.
     */
    public void initAsWifiServer(final Context context,int port,final OnWifiServerListening listener){
        if(connector!=null) {
            connector.stopListening();
            connector.shutdown();
        }
        try {
            final TCPSocketConnector socketConnector = new TCPSocketConnector(port);
            connector = socketConnector;
            socketConnector.connect(new SocketConnector.OnSocketReadyListener() {
                @Override
                public void onSocketReady(SocketWrapper socketWrapper) {
                    Log.d(TAG, "Connected as master, passing to TransferThread");
                    restartTransferThreadsIfNeeded();
                    transferThread.onConnected(true, socketWrapper);
                }

                @Override
                public void onSocketFailed(int errorCode, String errorMsg) {
                    // error..
                    // TODO -> NO HANDLE?
                }

                @Override
                public void onServerWaitingForConnection() {
                    WifiManager wifiManager =
                            (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // getIpAddress returns an int that Utils.intIPv4toString turns into the dotted
                    // form sent to the listener.
                    int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                    listener.onWifiServerListening(Utils.intIPv4toString(ipAddress),socketConnector.getPort());
                }
            });
        } catch (IOException e) {
            // no WIFI?
            e.printStackTrace();
        }
    }

    /**
     * Client side: the new connector replaces the stored one, so later shutdowns reach it. A
     * failure goes to the subclass through handleConnectionFailed.
     */
    protected void connectToBluetoothServer(Context context,String serverAddress,UUID uuid){
        if(connector!=null) {
            connector.stopListening();
            connector.shutdown();
        }
        connector =new BluetoothSocketConnector(context,serverAddress,uuid);
        // The master may send its first request as soon as it accepts, so the slave's thread
        // must exist before the socket is ready.
        restartTransferThreadsIfNeeded();
        connector.connect(new SocketConnector.OnSocketReadyListener() {
            @Override
            public void onSocketReady(SocketWrapper socketWrapper) {
                Log.d(TAG, "Connected as slave, passing to TransferThread");
                restartTransferThreadsIfNeeded();
                // The false flag marks this side as the slave of the connection.
                transferThread.onConnected(false, socketWrapper);
            }

            @Override
            public void onSocketFailed(int errorCode, String errorMsg) {
                handleConnectionFailed();
            }

            @Override
            public void onServerWaitingForConnection() {
            }
        });
    }

    protected void connectToWifiServer(String serverAddress,int port){
        if(connector!=null) {
            connector.stopListening();
            connector.shutdown();
        }

        connector =new TCPSocketConnector(serverAddress,port);
        restartTransferThreadsIfNeeded();
        connector.connect(new SocketConnector.OnSocketReadyListener() {
            @Override
            public void onSocketReady(SocketWrapper socketWrapper) {
                Log.d(TAG, "Connected as slave (WIFI), passing to TransferThread");
                restartTransferThreadsIfNeeded();
                transferThread.onConnected(false, socketWrapper);
            }

            @Override
            public void onSocketFailed(int errorCode, String errorMsg) {
                handleConnectionFailed();
            }

            @Override
            public void onServerWaitingForConnection() {
            }
        });
    }

    public abstract int getTransferMethod();
    /**
     * Force Reconnect
     */
    public void forceReconnect(){
        if(getTransferThread()!=null) {
            getTransferThread().forceConnect();
            // DISMISS_NOTIFICATION dismisses the connect failure notification, posted under
            // Integer.MIN_VALUE.
            transferReportHandler.getHandler().obtainMessage(TransferReportHandler.DISMISS_NOTIFICATION,Integer.MIN_VALUE,-1).sendToTarget();
        }

    }

    /**
     * FAILURE_REPORTED reports that the peer failed to connect. Listening stops but the connector
     * stays open, and the thread goes back to idle.
     */
    public void onRemoteDeviceReportedConnectedFailure(){
        transferReportHandler.getHandler().sendEmptyMessage(TransferReportHandler.FAILURE_REPORTED);
        if(connector!=null) {
            connector.stopListening();
        }
        transferThread.resetStateToIdle();
    }

    protected abstract void handleConnectionFailed();
    /**
     * DISMISS_NOTIFICATION tells the report handler which transfer id was skipped.
     */
    public void onSkipTransfer(int transferId){
        Message msg=Message.obtain();
        msg.what=TransferReportHandler.DISMISS_NOTIFICATION;
        msg.arg1=transferId;
        transferReportHandler.getHandler().sendMessage(msg);
    }

    /**
     * Subclasses record whether the remote side is ready for the given transfer group.
     */
    protected abstract void setRemoteIsReadyState(int remoteTransferGroup,boolean isReady);

    @Override
    public void onTransferStart(TransferProgress progress){
        // The method is stamped on every report so the UI can tell Bluetooth and Wi-Fi transfers
        // apart. PROGRESS_START marks a start and PROGRESS_UPDATE marks progress.
        progress.transferMethod=getTransferMethod();
        Message message=Message.obtain();
        message.what= TransferReportHandler.PROGRESS_START;
        message.obj=progress;
        transferReportHandler.getHandler().sendMessage(message);
    }

    @Override
    public void onTransferProgress(TransferProgress progress){
        progress.transferMethod=getTransferMethod();
        Message message=Message.obtain();
        message.what= TransferReportHandler.PROGRESS_UPDATE;
        message.obj=progress;
        transferReportHandler.getHandler().sendMessage(message);
    }

    @Override
    public void onTransferCompleted(TransferResult result){
        result.transferMethod=getTransferMethod();
        Log.d(TAG, "transfer is " + (result.transferType==Transfer.TYPE_RECEIVE ? "receive":"send"));
        // A whole received file lands under another name first and is moved to
        // destination/filename only after the path check passes. If that fails, the receive is
        // reported as failed.
        if(result.transferType==Transfer.TYPE_RECEIVE && result.transferState==Transfer.STATE_COMPLETED){
            File finalFile=new File(result.destinationPath,result.filename);
            if(isInsideDestination(result.destinationPath, result.filename)
                    && result.transferredFile.renameTo(finalFile)){
                Log.d(TAG, "rename succeeded!!!");
                result.transferredFile=finalFile;
            } else {
                Log.d(TAG, "rename failed, reporting the receive as failed");
                result.transferState=Transfer.STATE_FAILED;
                result.resultCode=Transfer.RESULT_UNDEFINED;
            }
        }

        Message message=Message.obtain();
        // PROGRESS_COMPLETED marks completion, failed or not.
        message.what= TransferReportHandler.PROGRESS_COMPLETED;
        message.obj=result;
        transferReportHandler.getHandler().sendMessage(message);
    }

    /**
     * Synchronized so that concurrent socket callbacks and add() cannot build two thread pairs.
     * The old handler is stopped with SHUTDOWN before it is replaced.
     */
    private synchronized void restartTransferThreadsIfNeeded(){
        if(transferThread==null || !transferThread.isRunning()){
            Log.d(TAG, "Restarting TransferThread and ReportHandler...");
            // stop report handler
            if(transferReportHandler!=null){
                transferReportHandler.getHandler().sendEmptyMessage(TransferReportHandler.SHUTDOWN);
            }
            // create new instances
            transferReportHandler=new TransferReportHandler(mContext);
            transferReportHandler.start();
            // The controller passes itself as both the controller listener and the report
            // listener.
            transferThread=new TransferThread(getThis(),getThis());
            // start transfer thread
            transferThread.start();
        }
    }

    // shutting down...
    @Override
    public void onShutdown(){
        // Stop order: first the report handler (SHUTDOWN), then the transfer thread, then the
        // connector. The fields are kept, so restartTransferThreadsIfNeeded rebuilds them on the
        // next use. A controller that never started them has only the connector to stop.
        if(transferThread!=null) {
            transferReportHandler.getHandler().sendEmptyMessage(TransferReportHandler.SHUTDOWN);
            transferThread.interrupt();
        }
        if(connector!=null) {
            connector.stopListening();
            connector.shutdown();
        }
    }

}
