/*
 * Closes the notes dialog without touching the draft booking: it hides the keyboard for the input
 * and clears the activity's notesDialogVisible flag.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Listener when CANCEL is clicked in the notes dialog.
 *
 */
class NotesDialogCancelListener implements DialogInterface.OnClickListener {
   final ConfirmBookingActivity activity; // caller's class
   /**
    * Input whose keyboard is hidden; its text is not read on cancel.
    */
   final EditText notesInput;

   NotesDialogCancelListener(ConfirmBookingActivity activity, EditText notesInput) {
      this.notesInput = notesInput;
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      activity.hideKeyboard(notesInput);
      activity.notesDialogVisible = false;
   }
}
