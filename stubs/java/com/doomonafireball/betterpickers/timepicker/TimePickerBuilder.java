// Stand-in for betterpickers (not served by any registry): shows a TimePickerDialogFragment. The handler list is
// shared with the shown dialog, so handlers added after show() are told too, as with the real builder.
package com.doomonafireball.betterpickers.timepicker;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TimePickerBuilder {
    private final List<c> handlers = new ArrayList<>();
    private FragmentManager manager;

    public TimePickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    // betterpickers' own styles do not apply to the framework picker
    public TimePickerBuilder setStyleResId(int styleResId) {
        return this;
    }

    public TimePickerBuilder addTimePickerDialogHandler(c handler) {
        handlers.add(handler);
        return this;
    }

    public void show() {
        if (manager == null) {
            Log.e("TimePickerBuilder", "setFragmentManager must be called before show()");
            return;
        }
        TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        dialog.handlers = handlers;
        dialog.show(manager, "time_dialog");
    }
}
