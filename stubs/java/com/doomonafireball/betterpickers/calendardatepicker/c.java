// Stand-in for betterpickers (not served by any registry), under its obfuscated name: CalendarDatePickerDialog's
// OnDateSetListener.
package com.doomonafireball.betterpickers.calendardatepicker;

public interface c {
    void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
}
