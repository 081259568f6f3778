// Stand-in for the unpublished lib.context.base.wrapper library (not served by any registry): the ContextWrapper
// PassengerBaseActivity puts around its base context.
package lib.context.base.wrapper;

import android.content.Context;
import android.content.ContextWrapper;

public class BaseContextWrapper extends ContextWrapper {
    private BaseContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context base) {
        return new BaseContextWrapper(base);
    }
}
