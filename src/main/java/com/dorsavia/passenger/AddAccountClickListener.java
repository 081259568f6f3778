/*
 * Launches the system add-account settings screen when a dialog button is pressed, whichever
 * button index arrives, then clears the login activity's addAccountDialogShown flag.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import brimedor.AppLog;

/**
 * Opens the system settings page to add a new account.
 */
class AddAccountClickListener implements DialogInterface.OnClickListener {

    final LoginActivity activity;

    AddAccountClickListener(final LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppLog.logDebug("Open an settings activity for adding google account");
        activity.startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT));
        // Cleared after the launch so the flag no longer marks the add-account prompt as showing.
        activity.addAccountDialogShown = false;
    }

}
