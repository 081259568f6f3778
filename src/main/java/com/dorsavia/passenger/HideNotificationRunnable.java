package com.dorsavia.passenger;

import brimedor.AndroidUtils;
import brimedor.AppLog;

/**
 * Dismisses the activity's notification dialog when run, normally after being posted to the
 * activity's handler. It clears notificationVisible first, so a later showNotificationDialog can
 * open a new dialog.
 */
class HideNotificationRunnable implements Runnable {
   final PassengerBaseActivity activity;

   HideNotificationRunnable(PassengerBaseActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      try {
         synchronized (this) {
            // ok, the notification dialog is there
            if (activity.notificationVisible.compareAndSet(true, false)) {
               if (activity.notificationDialog != null) {
                  // Leaves early if the activity can no longer host dialogs; the flag is already
                  // false by this point.
                  if (!AndroidUtils.canShowDialog(activity)) {
                     AppLog.logDebug("[FRAGMENT ACTIVITY BASE] cannot be removed (anymore), activity is dying");
                     return;
                  }

                  if (!activity.notificationDialog.isDetached() && !activity.notificationDialog.isRemoving()) {
                     activity.notificationDialog.dismiss();
                  } else {
                     AppLog.logDebug("[FRAGMENT ACTIVITY BASE] already cancelled/removed");
                  }
                  // The reference is dropped even when the dialog was already detached or being
                  // removed.
                  activity.notificationDialog = null;
               }
            }
         }
      } catch (Exception e) {
         AppLog.logException("[FRAGMENT ACTIVITY BASE] Error in hiding a notification dialog", e);
      }
   }
}
