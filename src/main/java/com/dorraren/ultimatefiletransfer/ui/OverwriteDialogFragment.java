/*
 * Dialog fragment whose host activity must implement the nested three-button callback interface.
 * Attaching it to any other activity throws ClassCastException, before any dialog is built.
 */
package com.dorraren.ultimatefiletransfer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class OverwriteDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The message names the offending activity, so a wrong host shows up in the stack trace.
        if (!(activity instanceof DialogButtonsListener)) {
            throw new ClassCastException(activity.toString() + " must implement DialogButtonsListener");
        }
    }

    public interface DialogButtonsListener {
        public void onPositive();
        public void onNegative();
        public void onNeutral();
    }
}
