// Stand-in for betterpickers (not served by any registry), under its obfuscated name: TimePickerDialogHandler,
// whose a(reference, hourOfDay, minute) is onDialogTimeSet.
package com.doomonafireball.betterpickers.timepicker;

public interface c {
    void a(int reference, int hourOfDay, int minute);
}
