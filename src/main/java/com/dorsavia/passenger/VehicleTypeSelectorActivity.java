package com.dorsavia.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.passenger.constant.CNetwork;
import com.dorsavia.passenger.util.ErrorLogger;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.VehicleType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import nl.bizdrive.android.passenger.R;

import brimedor.AppLog;

/**
 * An activity that contains a fragment for selecting a vehicle type.
 */
public class VehicleTypeSelectorActivity extends PassengerBaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Layout that handles pull-to-refresh of the vehicle type list.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Button that lets you cancel the current selection and go back.
     */
    private Button cancelButton;
    /**
     * The list view that displays the vehicleTypes.
     */
    private ListView vehicleTypeList;
    /**
     * The label that says "Pull down to refresh" or something similar.
     */
    private TextView pullToRefreshLabel;
    /**
     * The arrow icon shown next to the pull-to-refresh label.
     */
    private ImageView pullToRefreshArrow;
    /**
     * Adapter that formats the vehicleTypes.
     */
    VehicleTypeAdapter adapter;
    /**
     * This activity's list of vehicleTypes.
     */
    List vehicleTypes = new ArrayList();
    /**
     * This lock guards the signal used to wait for a request.
     */
    protected final Lock signalLock = new ReentrantLock();

    /**
     * This condition is used to notify any listeners that the request is done.
     */
    protected final Condition condition = signalLock.newCondition();

    /**
     * This signal exists to ensure the condition is actually met when the request is completed.
     */
    protected boolean signaled = true;

    /**
     * An attribute to indicate if a request is currently pending.
     */
    private boolean requestPending = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_vehicle_type_selector;
    }

    @Override
    protected int getKeyboardRootId() {
        return R.id.root_layout_vehicle_type_selector_activity;
    }

    @Override
    protected void initViews(final Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // check if the savedInstanceState is not empty to get data from its bundle
        if (savedInstanceState != null) {
            // The restored flag keeps pull-to-refresh disabled after recreation, and onResume
            // applies it.
            requestPending = savedInstanceState.getBoolean("vehicle_type_request_pending", false);
        }

        // get views from static xml layout
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);

        pullToRefreshLabel = (TextView) findViewById(R.id.label_vehicle_type_list_pull_to_refresh);
        pullToRefreshArrow = (ImageView) findViewById(R.id.icon_vehicle_type_list_pull_to_refresh_arrow);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_view_vehicle_type_list);
        refreshLayout.setOnRefreshListener(this);

        // get a list view
        vehicleTypeList = (ListView) findViewById(R.id.list_vehicle_types);
        // allow selection
        vehicleTypeList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // assign the list adapter
        adapter = new VehicleTypeAdapter(VehicleTypeSelectorActivity.this, VehicleTypeSelectorActivity.this, vehicleTypes);
        vehicleTypeList.setAdapter(adapter);
        // Let's listen to itemClicks
        vehicleTypeList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        // After super.onResume, the cached list is shown first and then a fresh fetch starts. This
        // fetch does not set requestPending.
        super.onResume();
        // Pull-to-refresh stays off while a manual refresh is still running.
        refreshLayout.setEnabled(!requestPending);
        // This is guarded because onResume runs on every return and EventBus throws when the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // load the current vehicle types into the list
        loadVehicleTypes();
        // request a fresh list from the api
        FleetManager.getInstance(VehicleTypeSelectorActivity.this).fetchVehicleTypes(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLog.logDebug("");
        super.onSaveInstanceState(outState);

        // save control data
        outState.putBoolean("vehicle_type_request_pending", requestPending);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                // leave without a selection
                close();
                break;

        }
    }

    @Override
    public void onRefresh() {
        // onRefresh is reached from a pull, so the layout already shows its refreshing indicator,
        // and the update event later stops it.
        requestPending = true;
        FleetManager.getInstance(VehicleTypeSelectorActivity.this).fetchVehicleTypes(null);
        // disable this until the vehicle type list request is done
        refreshLayout.setEnabled(false);
        pullToRefreshLabel.setText(getLocalizedString(R.string.pull_to_refresh_refreshing_label));
        pullToRefreshArrow.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        vehicleTypeList.setSelection(position);
        vehicleTypeList.setItemChecked(position, true);
        VehicleType vehicleType;
        // The item is read while holding the vehicleTypes monitor. This only excludes writers that
        // synchronize on the same list.
        synchronized (vehicleTypes) {
            vehicleType = (VehicleType) parent.getItemAtPosition(position);
        }
        // A null item returns nothing and leaves the list open.
        if (vehicleType != null) {
            // The user has selected a vehicle type, pass its id back to the caller and finish.
            Intent intent = new Intent();
            // Only the id goes back, under the extra key vt_id.
            intent.putExtra("vt_id", vehicleType.getId());
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); // custom animation
        }
    }

    /**
     * Closes this activity without a selection.
     */
    public void close() {
        // Cancel and back both return RESULT_CANCELED without extras.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); // custom animation
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        super.onEventMainThread(event);
        AppLog.logDebug("Received AppEvent: " + event.type);

        if (event.type == AppEvent.TYPE.FLEET_VEHICLE_TYPES_UPDATED) {
            AppLog.logDebug("Fetching all vehicleTypes successful");
            // Any update re-enables the layout, including one from the fetch in onResume, and it
            // ends a running manual refresh.
            refreshLayout.setEnabled(true);
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
                pullToRefreshLabel.setText(getLocalizedString(R.string.pull_to_refresh_pull_label));
                pullToRefreshArrow.setVisibility(View.VISIBLE);
            }
            loadVehicleTypes();
            // The flag is cleared after reloading, whichever fetch produced the update.
            requestPending = false;
        } else {
            AppLog.logDebug("event ignored");
            //ignore other events.
        }
    }

    /**
     * Starts an AsyncTask to add all vehicletypes from the User's fleet.
     */
    private void loadVehicleTypes() {
        // Each call starts a new LoadVehicleTypesTask.
        new LoadVehicleTypesTask(VehicleTypeSelectorActivity.this).execute();
    }

    /**
     * Wait for the completion of a request, has a timeout of the network timeout + 10%.
     *
     * @return true if the request timed out, otherwise false.
     */
    protected boolean awaitSignal() {
        // The wait is SOCKET_READ_TIMEOUT * 11 / 10 seconds in integer math, so 30 gives 33 and 5
        // gives 5. Each pass of the loop waits the full time again.
        signalLock.lock();
        try {
            final long start = System.currentTimeMillis();
            boolean timedOut = false;
            // The loop repeats on spurious wakeups. Because signaled is read under the lock, a
            // signal sent before waiting starts is not lost.
            while (!signaled && !timedOut) {
                timedOut = !condition.await(CNetwork.SOCKET_READ_TIMEOUT * 11 / 10, TimeUnit.SECONDS);
            }

            if (!timedOut) {
                // Consuming the signal means each signal() releases one awaitSignal(). Since
                // signaled starts true, the first call passes at once.
                signaled = false;
            }

            AppLog.logInfo("it took " + (System.currentTimeMillis() - start) + " ms.");

            return timedOut;

        } catch (InterruptedException e) {
            // An interruption ends up as a timeout through the final return true.
            AppLog.logError("interrupted");
            ErrorLogger.logException(e, "interrupted");
        } finally {
            signalLock.unlock();
        }
        return true;
    }

    /**
     * Signals the condition on which {@link #awaitSignal()} call is waiting for.
     */
    protected void signal() {
        signalLock.lock();
        try {
            // The flag is set under the same lock, so a caller that has not begun waiting yet
            // still sees it.
            signaled = true;
            condition.signal();
            AppLog.logDebug("signaled");
        } finally {
            signalLock.unlock();
        }
    }
}
