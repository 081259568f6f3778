/*
 * Finishes the login activity when a dialog button wired to this listener is pressed; the dialog
 * and the button index are ignored.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;

/**
 * Allows the user to finish the activity.
 */
class FinishActivityClickListener implements DialogInterface.OnClickListener {

    final LoginActivity activity;

    FinishActivityClickListener(final LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }

}
