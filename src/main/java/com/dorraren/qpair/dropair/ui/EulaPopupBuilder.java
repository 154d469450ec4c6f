/*
 * Builds the licence dialog without showing it, so the caller must call show. The text is
 * SettingsFragment's English EULA, and acceptance is stored through PreferenceHelper.
 */
package com.dorraren.qpair.dropair.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorraren.qpair.dropair.R;
import com.dorraren.qpair.dropair.util.PreferenceHelper;

/**
 * The EULA popup: accepting records it, declining ends the activity; it can't be cancelled.
 */
public class EulaPopupBuilder {

    public static AlertDialog create(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(SettingsFragment.getEULA_en())
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit() writes synchronously, so isEulaAccepted reads true as soon as
                        // this returns.
                        new PreferenceHelper(activity).setEulaAccepted(true);
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining stores nothing; the flag stays at its false default.
                        activity.finish();
                    }
                })
                .create();
    }
}
