// Stand-in for support-v4's WakefulBroadcastReceiver (the served r7 jar lacks it): starts a service while holding a
// partial wake lock (at most one minute), keyed by an extra of the intent, until completeWakefulIntent releases it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
    private static final Map<Integer, PowerManager.WakeLock> activeWakeLocks = new HashMap<>();
    private static int nextId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (activeWakeLocks) {
            int id = nextId;
            nextId = nextId == Integer.MAX_VALUE ? 1 : nextId + 1;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName component = context.startService(intent);
            if (component == null) return null;
            PowerManager.WakeLock lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + component.flattenToShortString());
            lock.setReferenceCounted(false);
            lock.acquire(60 * 1000);
            activeWakeLocks.put(id, lock);
            return component;
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) return false;
        synchronized (activeWakeLocks) {
            PowerManager.WakeLock lock = activeWakeLocks.remove(id);
            // An id with no stored lock still gives true, as in support-v4, but this stub logs no
            // warning where the library does.
            if (lock != null) lock.release();
            return true;
        }
    }
}
