/*
 * Applies the notes dialog's text to the draft booking. The text is trimmed and cut to the fleet's
 * maximum notes length, then stored on the draft and shown on the notes button. Empty text clears
 * the notes and restores the button's default title.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import nl.bizdrive.android.passenger.R;

/**
 * Listener when OK is clicked in the notes dialog.
 *
 */
class NotesDialogOkListener  implements DialogInterface.OnClickListener {
   final ConfirmBookingActivity activity; // caller's class
   final EditText notesInput;

   NotesDialogOkListener(ConfirmBookingActivity activity, EditText notesInput) {
      this.notesInput = notesInput;
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      String notes = notesInput.getText().toString().trim();

      // Example: with a maximum of 5, the trimmed input "hello world" is stored as "hello".
      if (notes.length() > activity.getFleetCache().getMaxNotesLength()) {
         notes = notes.substring(0, activity.getFleetCache().getMaxNotesLength());
      }

      // Locks the draft booking, as the other listeners do around its setters.
      synchronized (activity.draftBooking) {
         if (!TextUtils.isEmpty(notes)) {
            activity.draftBooking.setNotes(notes);
            activity.notesButton.setText(notes);
         } else {
            activity.draftBooking.setNotes(null);
            activity.notesButton.setText(R.string.new_booking_dialog_notes_editor_title);
         }
      }

      activity.hideKeyboard(notesInput);
      activity.notesDialogVisible = false;
   }
}
