// Stand-in for betterpickers (not served by any registry): a support DialogFragment around the framework's
// DatePickerDialog that passes the chosen date to the listener when OK is pressed.
package com.doomonafireball.betterpickers.calendardatepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class CalendarDatePickerDialog extends DialogFragment {
    private c listener;

    public static CalendarDatePickerDialog newInstance(c listener, int year, int monthOfYear, int dayOfMonth) {
        CalendarDatePickerDialog dialog = new CalendarDatePickerDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putIntArray("date", new int[] {year, monthOfYear, dayOfMonth});
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] date = getArguments().getIntArray("date");
        return new DatePickerDialog(getActivity(), (view, year, month, day) -> {
            if (listener != null) listener.onDateSet(this, year, month, day);
        }, date[0], date[1], date[2]);
    }
}
