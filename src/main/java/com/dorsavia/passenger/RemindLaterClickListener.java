package com.dorsavia.passenger;

import android.content.DialogInterface;

import brimedor.AppLog;

/**
 * Dismisses the add-account prompt so the user can do it later.
 */
class RemindLaterClickListener implements DialogInterface.OnClickListener {

    final LoginActivity activity;

    RemindLaterClickListener(final LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // User wants to do it later, don't bother them now
        AppLog.logDebug("User chose to do it later");
        // Only the flag is reset and no settings screen opens, so the prompt may be shown again
        // later.
        activity.addAccountDialogShown = false;
    }

}
