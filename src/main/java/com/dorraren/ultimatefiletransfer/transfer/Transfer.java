/*
 * Defines the shared record for one file transfer and the integer codes for its method, direction,
 * state and result. AbstractController.add hands each Transfer to TransferThread, and the
 * subclasses TransferProgress and TransferResult carry reports back through TransferReportListener
 * to the report handler. transferToIntent and intentToTransfer copy the public fields to and from
 * Intent extras, so a transfer can pass between Android components. The two listener interfaces
 * link TransferThread and a controller, and AbstractController passes itself to the thread as
 * both.
 */
package com.dorraren.ultimatefiletransfer.transfer;

import android.content.Intent;

public class Transfer {
    /**
     * Its key string differs from AbstractController.EXTRA_TRANSFER_METHOD, so an extra put under
     * one key is not found under the other.
     */
    public static final String EXTRA_TRANSFER_METHOD="com.dorraren.ultimatefiletransfer.transfer.TRANSFER_METHOD";
    public static final int METHOD_BT=0;
    public static final int METHOD_WIFI=1;
    public static final int METHOD_WIFI_DIRECT=2;
    public static final int METHOD_NFC=3;
    public static final int METHOD_USB = 4;

    public static final String EXTRA_TRANSFER_TYPE="com.dorraren.ultimatefiletransfer.transfer.TRANSFER_TYPE";
    /**
     * AbstractController runs the path check, the conflict check and the final rename only for
     * TYPE_RECEIVE.
     */
    public static final int TYPE_SEND =10;
    public static final int TYPE_RECEIVE =11;

    public static final String EXTRA_TRANSFER_STATE="com.dorraren.ultimatefiletransfer.transfer.TRANSFER_STATE";
    public static final int STATE_WAITING =0;
    public static final int STATE_PREPARING=1;
    public static final int STATE_STARTED =2;
    public static final int STATE_TRANSFERRING=3;
    public static final int STATE_VALIDATING=4;
    public static final int STATE_COMPLETED=5;
    public static final int STATE_RETRY=10;
    /**
     * This is the only negative state. AbstractController sets it, together with RESULT_UNDEFINED,
     * when a completed receive cannot be moved into place.
     */
    public static final int STATE_FAILED =-1;

    public static final String EXTRA_TRANSFER_GROUP="com.dorraren.ultimatefiletransfer.transfer.TRANSFER_GROUP";
    public static final String EXTRA_TRANSFER_ID="com.dorraren.ultimatefiletransfer.transfer.TRANSFER_ID";
    public static final String EXTRA_SOURCE_PATH="com.dorraren.ultimatefiletransfer.transfer.SOURCE_PATH";
    public static final String EXTRA_DESTINATION_PATH="com.dorraren.ultimatefiletransfer.transfer.DESTINATION_PATH";
    public static final String EXTRA_FILENAME="com.dorraren.ultimatefiletransfer.transfer.EXTRA_FILENAME";

    public static final int RESULT_UNDEFINED=199;
    public static final int RESULT_OK=100;
    public static final int RESULT_SOCKET_ERROR=101;
    public static final int RESULT_FILE_NOT_FOUND=102;
    public static final int RESULT_INVALID_HEADER=103;
    public static final int RESULT_CHECKSUM_FAILED=104;

    protected static final int LONG_SIZE_IN_BYTES = 8;
    protected static final int TRANSMISSION_HEADER_SIZE=26;
    protected static final int HEADER_LSB=0x55,HEADER_MSB=0x10;
    protected static final int SENDER_BUFFER_SIZE=8192,RECEIVER_BUFFER_SIZE=32768;
    protected static final int BUFFER_SIZE=8192;

    public static final Intent transferToIntent(String action,Transfer transfer){
        Intent intent=transferToIntent(transfer);
        intent.setAction(action);
        return intent;
    }



    /**
     * String extras are put only when they are non-null, while the five int fields are always put.
     * senderAddress, receiverAddress, port, retries and isCanceled are not copied.
     */
    public static final Intent transferToIntent(Transfer transfer){
        Intent transferIntent=new Intent();
        if(transfer.filename!=null) transferIntent.putExtra(EXTRA_FILENAME,transfer.filename);
        if(transfer.destinationPath!=null) transferIntent.putExtra(EXTRA_DESTINATION_PATH,transfer.destinationPath);
        if(transfer.sourcePath!=null) transferIntent.putExtra(EXTRA_SOURCE_PATH,transfer.sourcePath);
        transferIntent.putExtra(EXTRA_TRANSFER_ID, transfer.transferId);
        transferIntent.putExtra(EXTRA_TRANSFER_TYPE, transfer.transferType);
        transferIntent.putExtra(EXTRA_TRANSFER_GROUP, transfer.transferGroup);
        transferIntent.putExtra(EXTRA_TRANSFER_STATE, transfer.transferState);
        transferIntent.putExtra(EXTRA_TRANSFER_METHOD,transfer.transferMethod);
        return transferIntent;
    }

    public static final Transfer intentToTransfer(Intent transferIntent){
        Transfer transfer=new Transfer();
        if(transferIntent.getStringExtra(EXTRA_FILENAME)!=null) transfer.filename =transferIntent.getStringExtra(EXTRA_FILENAME);
        if(transferIntent.getStringExtra(EXTRA_DESTINATION_PATH)!=null) transfer.destinationPath =transferIntent.getStringExtra(EXTRA_DESTINATION_PATH);
        if(transferIntent.getStringExtra(EXTRA_SOURCE_PATH)!=null) transfer.sourcePath =transferIntent.getStringExtra(EXTRA_SOURCE_PATH);
        // A missing int extra falls back to the new object's value of 0. An absent type therefore
        // reads as neither TYPE_SEND nor TYPE_RECEIVE, and an absent state reads as STATE_WAITING.
        transfer.transferId=transferIntent.getIntExtra(EXTRA_TRANSFER_ID, transfer.transferId);
        transfer.transferType=transferIntent.getIntExtra(EXTRA_TRANSFER_TYPE, transfer.transferType);
        transfer.transferGroup =transferIntent.getIntExtra(EXTRA_TRANSFER_GROUP, transfer.transferGroup);
        transfer.transferState=transferIntent.getIntExtra(EXTRA_TRANSFER_STATE, transfer.transferState);
        transfer.transferMethod=transferIntent.getIntExtra(EXTRA_TRANSFER_METHOD, transfer.transferMethod);
        return transfer;
    }

    public String senderAddress, receiverAddress;
    public int port;
    public String sourcePath;
    public String destinationPath;
    public String filename;
    /**
     * AbstractController.add sets transferId to the next running count for a queued transfer, or
     * to -1, -2 and so on for a name conflict.
     */
    public int transferId, transferType, transferState, transferMethod,transferGroup;

    /**
     * TransferProgress declares its own retries field, which hides this one when it is reached
     * through that type.
     */
    public int retries;
    public boolean isCanceled =false;

    /**
     * AbstractController stamps its method on each report and posts it to the report handler, and
     * its onShutdown stops the handler, the thread and the connector.
     */
    public interface TransferReportListener {
        public void onTransferStart(TransferProgress progress);
        public void onTransferProgress(TransferProgress progress);
        public void onTransferCompleted(TransferResult result);
        public void onShutdown();
    }

    /**
     * AbstractController declares this interface without defining its methods, so each concrete
     * controller must supply them.
     */
    public interface TransferControllerListener {
        public void setupConnection();
        public boolean sendPutRequest(Transfer transfer);
        public void sendGetRequest(Transfer transfer);
        public void sendSlaveReadyRequest(int transferGroup,boolean isReady);
        public void sendShutdownRequest();
    }
}
