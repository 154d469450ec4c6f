/*
 * Receives broadcasts delivered to it and does nothing in response.
 */
package com.dorraren.qpair.dropair.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileEntryQueryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
