/*
 * Base activity that wraps its context for Calligraphy fonts, logs onCreate and onResume screen
 * events to Answers, and stays registered on the EventBus only while resumed. It serves a
 * CompanyConfig loaded from FleetManager and refreshed lazily: a FLEET_DATA_UPDATED event puts the
 * new config in pendingFleet, and the next getFleetCache call swaps it in. It also manages one
 * notification dialog, shown on resume or on an event and hidden through HideNotificationRunnable,
 * and one busy spinner fragment. The show and hide paths synchronize on the activity and stop
 * early once canShowDialog reports that the activity can no longer host dialogs.
 */
package com.dorsavia.passenger;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.EventAttributes;
import com.dorsavia.passenger.fragment.BusySpinnerFragment;
import com.dorsavia.passenger.fragment.NotificationDialogFragment;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.CompanyConfig;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import brimedor.AndroidUtils;
import brimedor.AppLog;
import brimedor.CommonUtils;
import brimedor.KeyboardActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class PassengerBaseActivity extends KeyboardActivity implements View.OnClickListener {
    /**
     * Config returned by getFleetCache; loaded from FleetManager on the first call.
     */
    private CompanyConfig fleetCache;
    /**
     * Config from the latest FLEET_DATA_UPDATED event, waiting to replace fleetCache on the next
     * getFleetCache call; null when none is waiting.
     */
    private CompanyConfig pendingFleet;
    /**
     * Guards fleetCache and pendingFleet together, apart from the activity monitor that the dialog
     * and spinner code uses.
     */
    private Object lock;
    protected BusySpinnerFragment busySpinner;
    /**
     * Package-private so that HideNotificationRunnable can dismiss it and clear it.
     */
    NotificationDialogFragment notificationDialog;

    /**
     * Set by showNotificationDialog and cleared by HideNotificationRunnable, both through
     * compareAndSet, so each show is paired with at most one hide.
     */
    AtomicBoolean notificationVisible;

    public PassengerBaseActivity() {
        lock = new Object();
        busySpinner = null;
        notificationVisible = new AtomicBoolean(false);
    }

    @Override
    protected void attachBaseContext(final Context context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        final String currentScreenName = CommonUtils.getSimpleClassName(getClass());
        Answers.getInstance().logEvent(currentScreenName,
                new EventAttributes().put("lifecycle", "onCreate()"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        final String currentScreenName = CommonUtils.getSimpleClassName(getClass());
        Answers.getInstance().logEvent(currentScreenName,
                new EventAttributes().put("lifecycle", "onResume()"));

        // The registration is guarded because onResume runs on every return to the foreground;
        // onPause unregisters, so events reach the activity only while it is resumed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Picks up a notification message already pending in AppController, which could have been
        // posted while the activity was unregistered.
        if (AppController.getInstance().hasNotificationMessage()) {
            showNotificationDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    // app events
    //-----------------------------------------------------------------------------------------------------------------------------

    /**
     * Handles app events: shows the notification dialog or picks up updated fleet data.
     */
    public void onEventMainThread(AppEvent event) {
        AppLog.logDebug("[FRAGMENT ACTIVITY BASE] Received AppEvent: " + event.type);
        if (event.type == AppEvent.TYPE.NOTIFICATION_MESSAGE_AVAILABLE) {
            showNotificationDialog();
        } else if (event.type == AppEvent.TYPE.FLEET_DATA_UPDATED) {
            // Only records the new config; fleetCache keeps its value until getFleetCache next
            // runs.
            synchronized (lock) {
                pendingFleet = FleetManager.getInstance(this).getCompanyConfig();
            }
        }
    }

    /**
     * The first call loads the config from FleetManager. Later calls swap in a pending config if
     * one exists and clear it. Example: after a FLEET_DATA_UPDATED event, the next call returns
     * the new config, and later calls keep returning it without going back to FleetManager.
     */
    public CompanyConfig getFleetCache() {
        synchronized (lock) {
            if (fleetCache == null) {
                fleetCache = FleetManager.getInstance(this).getCompanyConfig();
            } else if (pendingFleet != null) {
                fleetCache = pendingFleet;
                pendingFleet = null;
            }
        }

        return fleetCache;
    }

    public String getLocalizedString(int id) {
        return AppController.getInstance().getLocalizedString(id);
    }

    private void showNotificationDialog() {
        try {
            synchronized (this) {
                if (!AndroidUtils.canShowDialog(this)) {
                    AppLog.logDebug("[FRAGMENT ACTIVITY BASE] cannot be added (anymore)");
                    return;
                }

                // Only a caller that flips the flag from false to true goes on, so repeated events
                // while the dialog is up do nothing.
                if (notificationVisible.compareAndSet(false, true)) {
                    hideBusySpinner();

                    if (notificationDialog != null && notificationDialog.isAdded()) {
                        AppLog.logWarning("[FRAGMENT ACTIVITY BASE] notification dialog already visible");
                        return;
                    }

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // A fragment still registered under the same tag is removed in the same
                    // transaction that adds the new dialog.
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("notification_dialog");
                    if (prev != null) {
                        // Remove old fragment
                        fragmentTransaction.remove(prev);
                    }

                    notificationDialog = NotificationDialogFragment.newInstance();
                    notificationDialog.show(fragmentTransaction, "notification_dialog");
                }
            }
        } catch (Exception e) {
            AppLog.logException("[FRAGMENT ACTIVITY BASE] Error in showing a notification dialog", e);
        }

    }

    /**
     * Defers the hide to the activity's handler instead of running it at once.
     */
    public void hideNotificationDialogLater() {
        getHandler().post(new HideNotificationRunnable(this));
    }

    /**
     * Uses a delay of 1000, passed on to BusySpinnerFragment.newInstance.
     */
    public void showBusySpinner() {  // 1 sec default delay
        showBusySpinner(1000);
    }

    /**
     * Adds a new BusySpinnerFragment over android.R.id.content under the tag "busy_spinner",
     * passing the delay through unchanged. It does nothing if a spinner is already added or the
     * activity cannot host dialogs. Exceptions are logged, not rethrown.
     */
    public void showBusySpinner(int delay) {
        try {
            synchronized (this) {
                if (!AndroidUtils.canShowDialog(this)) {
                    AppLog.logDebug("[FRAGMENT ACTIVITY BASE] cannot be added (anymore)");
                    return;
                }

                if (busySpinner != null && busySpinner.isAdded()) {
                    AppLog.logWarning("[FRAGMENT ACTIVITY BASE] busy spinner already visible");
                    return;
                }

                busySpinner = BusySpinnerFragment.newInstance(delay);
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, busySpinner, "busy_spinner").commit();
            }
        } catch (Exception e) {
            AppLog.logException("[FRAGMENT ACTIVITY BASE] Error in showing a busy spinner", e);
        }

    }

    /**
     * Removes the spinner if it is added, and drops the reference on both the dying path and the
     * normal path, so the next showBusySpinner creates a fresh fragment.
     */
    public void hideBusySpinner() {
        try {
            synchronized (this) {
                if (!AndroidUtils.canShowDialog(this)) {
                    AppLog.logDebug("[FRAGMENT ACTIVITY BASE] activity already dying");
                    busySpinner = null;
                    return;
                }

                if (busySpinner != null && busySpinner.isAdded())
                    getSupportFragmentManager().beginTransaction().remove(busySpinner).commit();
                else
                    AppLog.logDebug("[FRAGMENT ACTIVITY BASE] mBusySpinner == null or not added anymore");

                busySpinner = null;
            }
        } catch (Exception e) {
            AppLog.logException("[FRAGMENT ACTIVITY BASE] Error in hiding a busy spinner", e);
        }
    }
}
