/*
 * Reacts to QPair broadcasts. A connection-changed broadcast that reports connected starts
 * QPairSyncService and shows a toast. One that reports disconnected only shows a toast. A
 * state-changed broadcast has its is_on extra read but causes no further action.
 */
package com.dorraren.qpair.dropair.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorraren.qpair.dropair.service.QPairSyncService;

public class QPairReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Service intent
        final Intent mQPairServiceIntent = new Intent(context, QPairSyncService.class);

        if ("com.lge.qpair.CONNECTION_CHANGED".equals(action)) {
            // A missing extra defaults to false, so a broadcast without it is reported as
            // disconnected and starts nothing.
            final boolean isConnected = intent.getBooleanExtra("com.lge.qpair.connected", false);
            if (isConnected) {
                context.startService(mQPairServiceIntent);
                Toast.makeText(context, "QPair is Connected", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "QPair is Disconnected", Toast.LENGTH_SHORT).show();
            }
        } else if ("com.lge.qpair.STATE_CHANGED".equals(action)) {
            final boolean isServiceRunning = intent.getBooleanExtra("com.lge.qpair.is_on", false);
            if (isServiceRunning) {
            }
        }
    }
}
