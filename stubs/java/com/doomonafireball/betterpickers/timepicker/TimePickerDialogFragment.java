// Stand-in for betterpickers (not served by any registry): a support DialogFragment around the framework's
// TimePickerDialog, starting at the current time, that tells the handlers the chosen time when OK is pressed.
package com.doomonafireball.betterpickers.timepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePickerDialogFragment extends DialogFragment {
    List<c> handlers = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
            for (c handler : handlers) handler.a(-1, hourOfDay, minute);
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }
}
