/*
 * Lets the user type an address, asks AddressSearchService for matching suggestions, and resolves
 * a picked suggestion into full address details. scheduleSearch delays and merges search triggers
 * by posting a single searchRunnable on the activity handler. performSearch sends the current
 * text, biased by an optional location taken from the launching intent, and
 * AddressTextSearchCallback receives the reply. A tap on a list row picks the entry at the same
 * position in results and starts a details request. close leaves with RESULT_CANCELED.
 */
package com.dorsavia.passenger;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.model.AddressSuggestion;
import com.dorsavia.passenger.network.AddressSearchService;

import java.util.ArrayList;
import java.util.List;

import nl.bizdrive.android.passenger.R;
import brimedor.AppLog;

public class AddressSearchActivity extends PassengerBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    String[] items = new String[]{};

    /**
     * Suggestions are indexed by list row in onItemClick; a null list or a row past its end is
     * ignored.
     */
    List results;
    // UI
    private EditText searchInput;
    private ListView resultsList;
    private ImageButton clearButton;
    private Button cancelButton;
    ArrayAdapter resultsAdapter;

    // search/autocomplete
    private long lastSearchTime = 0;
    private String lastQuery;
    private LatLng queryLocation; // or null if not chosen / not available
    /**
     * A single instance is kept so that scheduleSearch can remove an earlier pending post before
     * it posts again.
     */
    private Runnable searchRunnable = new AddressSearchRunnable(this);

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_address_search;
    }

    @Override
    protected int getKeyboardRootId() {
        return R.id.root_layout_address_search_activity;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // read UI elements
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        clearButton = (ImageButton) findViewById(R.id.button_address_search_clear);
        clearButton.setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.input_address_search);
        searchInput.addTextChangedListener(new SearchTextWatcher(this));
        resultsList = (ListView) findViewById(R.id.list_address_search);
        // The adapter starts empty; rows appear only as items are added to it.
        resultsAdapter = new ArrayAdapter<>(this, R.layout.list_item_address_search, R.id.text1, new ArrayList<>());
        resultsList.setAdapter(resultsAdapter);
        resultsList.setOnItemClickListener(this);

        // initialize state
        try {
            // The location is optional; without the extra, queryLocation stays null and searches
            // are sent without a radius.
            if (getIntent().hasExtra("asr_query_loc")) {
                queryLocation = getIntent().getParcelableExtra("asr_query_loc");
            }
        } catch (Exception e) {
            // After a failed read, queryLocation keeps whatever value it had, which is null unless
            // the read above already succeeded.
            AppLog.logError("Failed in reading query location for address search");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (itemId == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the address search without a result
     */
    public void close() {
        // close address search activity and return to the top activity

        hideCurrentKeyboard();

        // return from activity
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Used to calculate the correct time for a new search trigger (with a delay)
     */
    public void scheduleSearch() {
        // Any search still waiting is cancelled, so a burst of calls leads to at most one pending
        // run.
        getHandler().removeCallbacks(searchRunnable);
        long now = System.currentTimeMillis();
        // The gap is measured from the previous call to this method, not from the previous search
        // sent.
        long delta = (now - lastSearchTime);
        lastSearchTime = now;
        // If the previous call was 300 ms ago, the run waits 477 ms; if it was 1000 ms ago, the
        // run is posted with no delay.
        if (delta <= 777L) {
            delta = 777L - delta;
        } else {
            delta = 0;
        }
        getHandler().postDelayed(searchRunnable, delta);
    }

    /**
     * Sends a request to the server
     */
    public void performSearch() {
        String query = searchInput.getText().toString();
        if (TextUtils.isEmpty(query)) {
            AppLog.logDebug("search string empty");
        } else if (query.equals(lastQuery)) {
            AppLog.logDebug("search string didn't changed");
        } else {
            lastQuery = query;
            AddressTextSearchCallback callback = new AddressTextSearchCallback(this, query);
            showBusySpinner(500);
            // The 25000 radius is passed only together with a location; without one, both are
            // null.
            Integer searchRadius = (queryLocation == null) ? null : Integer.valueOf(25000);
            AddressSearchService.searchAddresses(getFleetCache(), lastQuery, queryLocation, searchRadius, callback);
        }
    }

    /**
     * Click events
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                close();
                break;
            case R.id.button_address_search_clear:
                searchInput.setText("");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (results != null) {
            // Clicks on rows beyond results do nothing.
            if (position < results.size()) {
                // fetch the full address details for the picked suggestion
                hideCurrentKeyboard();

                AddressSuggestion addressSuggestion = (AddressSuggestion) results.get(position);
                AppLog.logDebug("[onItemClick - address autocomplete] starting SearchDetails API call");
                runAddressDetailsSearch(addressSuggestion);
            }
        }
    }

    /**
     * Fetches the full address details of a suggestion
     *
     * @param suggestion
     */
    public void runAddressDetailsSearch(AddressSuggestion suggestion) {
        if (suggestion == null) {
            AppLog.logError("[runAddressDetailsSearch] invalid parameter");
        }
        AddressDetailsCallback callback = new AddressDetailsCallback(this, suggestion);
        showBusySpinner();
        AddressSearchService.fetchAddressDetails(getFleetCache(), suggestion, callback);
    }

    /**
     * Runs an address text search for a suggestion
     *
     * @param suggestion
     */
    public void runAddressTextSearch(AddressSuggestion suggestion) {
        // A null suggestion only logs, and no request is sent.
        if (suggestion == null) {
            AppLog.logError("[runAddressTextSearch] invalid parameter");
        } else {
            // Unlike runAddressDetailsSearch, this uses the text search endpoint, and
            // AddressSelectionCallback handles the reply.
            AddressSelectionCallback callback = new AddressSelectionCallback(this, suggestion);
            showBusySpinner();
            AddressSearchService.textSearch(getFleetCache(), suggestion, callback);
        }
    }

}
