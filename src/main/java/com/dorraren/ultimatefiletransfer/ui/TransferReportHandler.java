/*
 * Runs a background message loop that turns transfer events posted from other threads into system
 * notifications. A caller starts the thread, obtains the handler, and sends messages whose what is
 * one of the code constants and whose obj carries a Transfer, TransferProgress or TransferResult.
 * Start, progress, conflict and completion for one transfer all use its transferId as the
 * notification id, so each replaces the one before. DISMISS_NOTIFICATION removes a notification by
 * id, and SHUTDOWN stops the loop.
 */
package com.dorraren.ultimatefiletransfer.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat.Builder;
import android.webkit.MimeTypeMap;

import com.dorraren.ultimatefiletransfer.R;
import com.dorraren.ultimatefiletransfer.transfer.AbstractController;
import com.dorraren.ultimatefiletransfer.transfer.Transfer;
import com.dorraren.ultimatefiletransfer.transfer.TransferProgress;
import com.dorraren.ultimatefiletransfer.transfer.TransferResult;
import com.dorraren.ultimatefiletransfer.utils.Utils;

/**
 * Worker thread with its own Looper that turns transfer events into notifications. getHandler()
 * waits until run() has created the handler.
 */
public class TransferReportHandler extends Thread {
    /**
     * Assigned on this thread inside run(). Until then it is null, and getHandler() blocks on
     * that.
     */
    private Handler handler;
    Context mContext;

    /**
     * Looked up once in the constructor and shared by every message case.
     */
    private NotificationManager notificationManager;

    /**
     * Values for Message.what. DISMISS_NOTIFICATION takes the notification id in arg1, SHUTDOWN
     * needs no payload, and the rest take their payload in obj, as read in run().
     */
    public static final int PROGRESS_UPDATE = 256;
    public static final int PROGRESS_START = 257;
    public static final int PROGRESS_COMPLETED = 258;
    public static final int SHUTDOWN = 259;
    public static final int DISMISS_NOTIFICATION = 260;
    public static final int FAILURE_REPORTED = 261;
    public static final int REPORT_CONFLICT = 255;
    
    public TransferReportHandler(Context context) {
        mContext = context;

        notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Loops on wait() so that a spurious wakeup does not end the wait before run() publishes the
     * handler and calls notifyAll(). If the calling thread is interrupted, it stops waiting and
     * returns the field as it is, which can still be null.
     */
    public synchronized Handler getHandler() {
        while (handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }
        return handler;
    }

    @Override
    public void run() {
        // Prepares a Looper only when this thread has none, since Looper.prepare() throws if
        // called twice on one thread.
        if (Looper.myLooper() == null)
            Looper.prepare();
        final Looper looper = Looper.myLooper();
        // The no-argument Handler binds to this thread's Looper, so every handleMessage call runs
        // here, one at a time, off the posting thread.
        handler = new Handler() {
            // Holds the Transfer of the latest conflict or start message. Each case that reads it
            // assigns it first.
            Transfer transfer;
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REPORT_CONFLICT:
                        this.transfer = (Transfer) msg.obj;
                        // report that conflict has occurred
                        Builder conflictBuilder = createFileConflictNotification(transfer);
                        Notification conflictNotification = conflictBuilder.build();
                        // Uses the transfer's id, so the conflict prompt takes the place of that
                        // transfer's progress notification.
                        notificationManager.notify(transfer.transferId, conflictNotification);
                        break;
                    case PROGRESS_UPDATE:
                        TransferProgress progress = (TransferProgress) msg.obj;
                        Builder updateBuilder = createProgressNotification(progress);
                        Notification updateNotification = updateBuilder.build();
                        // Same id as the start notification, so each update redraws it instead of
                        // adding a new entry.
                        notificationManager.notify(progress.transferId, updateNotification);
                        break;
                    case PROGRESS_START:
                        transfer = (Transfer) msg.obj;
                        Builder initBuilder = createStartProgressNotification(transfer);
                        Notification initNotification = initBuilder.build();
                        notificationManager.notify(transfer.transferId, initNotification);
                        break;
                    case PROGRESS_COMPLETED:
                        TransferResult result = (TransferResult) msg.obj;
                        Builder completionBuilder = createOnCompletionNotification(result);
                        Notification completionNotification = completionBuilder.build();
                        notificationManager.notify(result.transferId, completionNotification);
                        break;
                    case FAILURE_REPORTED:
                        // When no result is given, every connection failure shares the id
                        // Integer.MIN_VALUE, so a later one replaces an earlier one instead of
                        // stacking.
                        int notificationId = Integer.MIN_VALUE;
                        TransferResult failureResult = null;
                        if (msg.obj != null) {
                            failureResult = (TransferResult) msg.obj;
                            notificationId = failureResult.transferId;
                        }
                        Builder failureBuilder = createOnFailureNotification(failureResult);
                        Notification failureNotification = failureBuilder.build();
                        notificationManager.notify(notificationId, failureNotification);
                        break;
                    case DISMISS_NOTIFICATION:
                        // arg1 must hold the id the notification was posted with: the transferId,
                        // or Integer.MIN_VALUE for a connection failure.
                        notificationManager.cancel(msg.arg1);
                        break;
                    case SHUTDOWN:
                        // Quitting makes Looper.loop() return without handling any further queued
                        // messages, which ends run() and the thread. Control then falls through to
                        // the base handleMessage.
                        looper.quit();
                    default:
                        super.handleMessage(msg);
                }
            }
        };
        // Wakes the threads blocked in getHandler() only after the handler exists. Messages they
        // send before loop() starts simply wait in the queue.
        synchronized (this) {
            notifyAll();
        }
        Looper.loop();
    }

    private Builder createStartProgressNotification(Transfer transfer) {
        Builder mBuilder = new Builder(mContext);
        // Anything but TYPE_SEND is titled as receive. Only TYPE_SEND and TYPE_RECEIVE get an
        // icon. The indeterminate bar shows activity before any byte count is known.
        mBuilder.setContentTitle(mContext.getString(transfer.transferType == Transfer.TYPE_SEND
                    ? R.string.file_send_notification_title
                    : R.string.file_receive_notification_title) + " " + transfer.filename)
                .setProgress(100, 0, true)
                .setContentText(mContext.getString(R.string.file_init_notification_content));

        if (transfer.transferType == Transfer.TYPE_SEND)
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
        if (transfer.transferType == Transfer.TYPE_RECEIVE)
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        return mBuilder;
    }

    private Builder createProgressNotification(TransferProgress transfer) {
        Builder mBuilder = new Builder(mContext);
        // The percentage is drawn against a maximum of 100. For example, 1536 of 3145728 bytes at
        // 524288 bytes/s over METHOD_WIFI gives the text "1.5 KB of 3.0 MB (512.0 KB/s Wi-Fi)"
        // after the sent or received label.
        mBuilder.setCategory(Notification.CATEGORY_PROGRESS)
                .setContentTitle(mContext.getString(transfer.transferType == Transfer.TYPE_SEND
                        ? R.string.file_send_notification_title
                        : R.string.file_receive_notification_title) + " " + transfer.filename)
                .setProgress(100, transfer.percentage, false)
                .setContentText(mContext.getString(transfer.transferType == Transfer.TYPE_SEND ? R.string.sent : R.string.received) + " " +
                            Utils.getSizeStr(transfer.bytesTransferred) + " of " + Utils.getSizeStr(transfer.totalSizeInBytes) + " (" +
                            Utils.getSizeStr(transfer.transferSpeedInBytes) + "/s " + getMethod(transfer.transferMethod) + ")");

        if (transfer.transferType == Transfer.TYPE_SEND)
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
        if (transfer.transferType == Transfer.TYPE_RECEIVE)
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        return mBuilder;
    }

    private Builder createOnCompletionNotification(TransferResult transfer) {
        Builder mBuilder = new Builder(mContext);
        // Only STATE_COMPLETED and STATE_FAILED fill the builder. Any other state returns a builder
        // with no icon or text.
        if (transfer.transferState == Transfer.STATE_COMPLETED) {
            // Like the start and progress builders, only TYPE_SEND and TYPE_RECEIVE get an icon
            // here.
            if (transfer.transferType == Transfer.TYPE_SEND)
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
            if (transfer.transferType == Transfer.TYPE_RECEIVE)
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            // setProgress(0, 0, false) removes the bar left over from the progress notification
            // that had the same id.
            mBuilder.setContentText(transfer.filename + " " +
                    mContext.getString(transfer.transferType == Transfer.TYPE_RECEIVE ? R.string.received : R.string.sent) + "!\n" +
                    mContext.getString(R.string.click_to_open))
                    .setProgress(0, 0, false);

            // Only RESULT_OK makes the notification open the file; other codes just show the
            // text.
            if (transfer.resultCode == Transfer.RESULT_OK) {
                // Open the transferred file on click
                Intent intent = new Intent();
                // ACTION_VIEW on the file's Uri, wrapped in the chooser below, lets the user pick
                // any app that handles the type.
                intent.setAction(android.content.Intent.ACTION_VIEW);
                Uri fileURI = Uri.fromFile(transfer.transferredFile);
                // The extension comes from the Uri string. An unknown or missing extension makes
                // the lookup return null, which is why the wildcard type follows.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileURI.toString()));
                if (mimeType == null)
                    mimeType = "*/*";
                intent.setDataAndType(fileURI, mimeType);

                Intent openIntent = Intent.createChooser(intent, mContext.getString(R.string.open_using));
                // The request code is the transfer's own id, so each completion notification keeps
                // its own PendingIntent and opens its own file.
                PendingIntent pfIntent = PendingIntent.getActivity(mContext, transfer.transferId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(pfIntent);
            }
        } else if (transfer.transferState == Transfer.STATE_FAILED) {
            mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert);
            mBuilder.setContentTitle(mContext.getString(R.string.transfer_failed));
            // The localized format string receives two arguments: the file name and the numeric
            // result code.
            String description = String.format(transfer.transferType == Transfer.TYPE_SEND
                    ? mContext.getString(R.string.failed_to_send)
                    : mContext.getString(R.string.failed_to_receive),
                    transfer.filename, transfer.resultCode);
            mBuilder.setContentText(description);
        }

        return mBuilder;
    }

    private Builder createFileConflictNotification(Transfer transfer) {
        // Both intents are built from the same transfer and differ only in their action.
        Intent conflictResolveOverwriteIntent = Transfer.transferToIntent(AbstractController.ACTION_CONFLICT_RESOLVE_OVERWRITE, transfer);
        Intent conflictResolveSkipIntent = Transfer.transferToIntent(AbstractController.ACTION_CONFLICT_RESOLVE_SKIP, transfer);
        // The request code is the conflict's own id, so each conflict notification keeps its own
        // PendingIntents and extras. FLAG_ONE_SHOT lets each be fired only once.
        PendingIntent overwritePIntent = PendingIntent.getBroadcast(mContext, transfer.transferId, conflictResolveOverwriteIntent, PendingIntent.FLAG_ONE_SHOT);
        // Shares its request code with the overwrite intent, but the different action keeps the
        // two as separate PendingIntents.
        PendingIntent skipPIntent = PendingIntent.getBroadcast(mContext, transfer.transferId, conflictResolveSkipIntent, PendingIntent.FLAG_ONE_SHOT);

        Builder mBuilder = new Builder(mContext);
        // Auto-cancel clears the prompt when its body is tapped. The two actions offer overwrite
        // or skip.
        mBuilder.setAutoCancel(true)
            .setContentTitle(mContext.getString(R.string.file_conflict_title))
            .setContentText(String.format(mContext.getString(R.string.file_conflict_content), transfer.filename))
            .setDefaults(Notification.DEFAULT_SOUND)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .addAction(android.R.drawable.ic_menu_save, mContext.getString(R.string.overwrite), overwritePIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, mContext.getString(R.string.skip), skipPIntent);

        return mBuilder;
    }

    /**
     * A null result means the remote device failed to connect; a result names the failed transfer.
     */
    private Builder createOnFailureNotification(TransferResult transferResult) {
        Builder mBuilder = new Builder(mContext);
        // With no result, tapping fires a one-shot ACTION_RECONNECT broadcast under request code
        // 0.
        if (transferResult == null) {
            // We failed to connect to remote device.
            mBuilder.setAutoCancel(true)
                    .setContentTitle(mContext.getString(R.string.transfer_failed))
                    .setContentText(String.format(mContext.getString(R.string.remote_device_failed_to_connect)))
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentIntent(PendingIntent.getBroadcast(mContext, 0,  new Intent(AbstractController.ACTION_RECONNECT), PendingIntent.FLAG_ONE_SHOT));
        } else {
            // Shown as that transfer's failed completion.
            transferResult.transferState = Transfer.STATE_FAILED;
            // The line above changes the caller's own TransferResult to STATE_FAILED, so the
            // completion builder takes its failure branch, and the caller sees the changed state
            // afterwards.
            mBuilder = createOnCompletionNotification(transferResult).setAutoCancel(true);
        }
        return mBuilder;
    }

    /**
     * Unknown method codes fall back to their decimal value; for example, 9 gives "9".
     */
    private String getMethod(int transferMethod) {
        String method;
        switch (transferMethod) {
            case Transfer.METHOD_BT:
                method = "Bluetooth";
                break;
            case Transfer.METHOD_WIFI:
                method = "Wi-Fi";
                break;
            case Transfer.METHOD_WIFI_DIRECT:
                method = "Wi-Fi Direct";
                break;
            case Transfer.METHOD_NFC:
                method = "NFC";
                break;
            case Transfer.METHOD_USB:
                method = "USB";
                break;
            default:
                method = Integer.toString(transferMethod);
                break;
        }
        return method;
    }
}
