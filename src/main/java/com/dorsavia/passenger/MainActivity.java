/*
 * Runs the passenger map screen through three states: choosing a pickup under the map centre,
 * optionally choosing a drop-off, and tracking one booking. Map positions land in mapCenter,
 * requestCenterAddress turns that into centerAddress, and onBookClicked writes it into the cached
 * draft booking before it either switches to drop-off mode or opens the confirmation screen. A
 * confirmed booking id, a notification intent or saved state all go through onAction
 * TRACK_BOOKING. That call tracks a cached booking at once, or fetches it and waits for a
 * BookingEvent naming pendingTrackId. While the screen is resumed, refreshRunnable polls the
 * tracked booking, and panel changes run as chained slide and fade animations whose listeners
 * receive the follow-up animation.
 */
package com.dorsavia.passenger;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.manager.BookingCache;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.network.AddressSearchService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import nl.bizdrive.android.passenger.R;

import brimedor.AppLog;

/**
 * The map screen: pick the pickup (and, when the fleet requires it, the drop-off) address under the centre pin,
 * book it through ConfirmBookingActivity, then track the booking.
 */
public class MainActivity extends PassengerBaseActivity implements ActionListener {

    /**
     * PICKUP and DROPOFF decide which draft address the centre pin edits; TRACKING swaps the
     * address panel for the booking panel and makes back stop tracking instead of leaving the
     * screen.
     */
    public enum STATE { PICKUP, DROPOFF, TRACKING }

    /**
     * Dispatched through onAction; only TRACK_BOOKING reads its data argument, as a booking id.
     */
    public enum ACTION { SHOW_PROFILE, SHOW_PAYMENT, LOGOUT, TRACK_BOOKING }

    /**
     * Read by handleIntent and removed once read, so the same intent does not start tracking
     * twice.
     */
    static final String EXTRA_BOOKING_ID = "m_book_id";
    /**
     * Both request codes are matched in onActivityResult, which ignores any other code.
     */
    static final int REQUEST_ADDRESS_SEARCH = 7301;
    static final int REQUEST_CONFIRM_BOOKING = 7302;
    private static final String MAP_TAG = "main_map";
    private static final long ANIMATION_MS = 250;
    /**
     * Floor for the poll delay in refreshViews: a fleet rate of 3 gives 10 seconds, a rate of 30
     * gives 30.
     */
    private static final int MIN_REFRESH_SECONDS = 10;

    // map state
    GoogleMap map;
    /**
     * startTracking checks this to decide between moving the camera now and only presetting
     * mapCenter.
     */
    boolean mapReady = false;
    LatLng mapCenter;
    /**
     * Set wherever mapCenter is assigned here from an address or saved state rather than from the
     * user dragging the map.
     */
    boolean skipNextCameraChange = false;
    /**
     * centerOnDevice prefers this over map.getMyLocation.
     */
    Location lastLocation;

    // booking state
    STATE state = STATE.PICKUP;
    /**
     * Kept apart from state because TRACKING overwrites state; this value is saved and restored
     * across recreation and reset to false by stopTracking.
     */
    boolean dropoffMode = false;
    /**
     * Replaced by the fresh cache copy on each updateTrackingViews, so callers see the latest
     * phase and ETA.
     */
    Booking trackedBooking;
    Booking pendingBooking;
    Address centerAddress;
    /**
     * Non-null only while the requested booking was missing from the cache; cleared on the next
     * cache hit or by stopTracking.
     */
    private String pendingTrackId;
    /**
     * Last phase shown, so the status banner appears only on a change; startTracking resets it so
     * the first display shows no banner.
     */
    private Booking.PHASE shownPhase;
    /**
     * A single instance, so removeCallbacks in onPause and refreshViews can cancel the pending
     * run.
     */
    private final Runnable refreshRunnable = new MainActivityRunnable(this);

    // views
    View addressPanel, trackingPanel, centerPin, bookingControls, locateButton, menuButton, backButton;
    TextView addressText, bookButton, confirmationTitle, overlayView, statusView;
    SlidingMenu slidingMenu;
    private View addressProgress;
    private TextView trackingStatus, trackingReference, trackingPickup;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getKeyboardRootId() {
        return R.id.root_layout_main_activity;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // the sliding menu is the layout root: it holds the screen and shows the menu over it
        slidingMenu = (SlidingMenu) findViewById(R.id.root_layout_main_activity);
        addressPanel = findViewById(R.id.container_main_address_panel);
        addressText = (TextView) findViewById(R.id.text_main_address);
        addressProgress = findViewById(R.id.progress_main_address);
        confirmationTitle = (TextView) findViewById(R.id.text_main_address_title);
        trackingPanel = findViewById(R.id.container_main_tracking_panel);
        trackingStatus = (TextView) findViewById(R.id.text_main_tracking_status);
        trackingReference = (TextView) findViewById(R.id.text_main_tracking_reference);
        trackingPickup = (TextView) findViewById(R.id.text_main_tracking_pickup);
        centerPin = findViewById(R.id.image_main_center_pin);
        bookingControls = findViewById(R.id.container_main_booking_controls);
        bookButton = (TextView) findViewById(R.id.button_main_book);
        locateButton = findViewById(R.id.button_main_locate);
        menuButton = findViewById(R.id.button_main_menu);
        backButton = findViewById(R.id.button_main_back);
        overlayView = (TextView) findViewById(R.id.text_main_overlay);
        statusView = (TextView) findViewById(R.id.text_main_status);
        // These five views share the id-based dispatch in onClick.
        for (View view : new View[] { addressPanel, bookButton, locateButton, menuButton, backButton }) {
            view.setOnClickListener(this);
        }

        // Inflated against slidingMenu for its layout params but not attached; setMenu attaches
        // it.
        View menuView = getLayoutInflater().inflate(R.layout.menu_main_sliding, slidingMenu, false);
        menuView.findViewById(R.id.button_menu_profile).setOnClickListener(this);
        menuView.findViewById(R.id.button_menu_payment).setOnClickListener(this);
        menuView.findViewById(R.id.button_menu_logout).setOnClickListener(this);
        slidingMenu.setMenu(menuView);
        // Starts in pickup wording; a restored drop-off state below overrides it.
        showModeTexts(false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the map fragment, so it is looked up
        // by tag; adding unconditionally would stack a second map.
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag(MAP_TAG);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.container_main_map, mapFragment, MAP_TAG).commit();
        }
        // Called on every creation because each activity instance needs its own callback.
        mapFragment.getMapAsync(new MapReadyCallback(this));

        if (savedInstanceState != null) {
            // the map callback starts from the saved centre when skipNextCameraChange is set
            mapCenter = savedInstanceState.getParcelable("main_center");
            skipNextCameraChange = mapCenter != null;
            // The drop-off UI is restored directly, without the switchMode animations.
            if (savedInstanceState.getBoolean("main_dropoff")) {
                dropoffMode = true;
                state = STATE.DROPOFF;
                showModeTexts(true);
                menuButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                slidingMenu.setSlidingEnabled(false);
            }
            String trackedId = savedInstanceState.getString("main_tracked_id");
            if (trackedId != null) {
                // Only the id is kept, so the booking comes from the cache or is fetched through
                // the pending path.
                onAction(ACTION.TRACK_BOOKING, trackedId);
            }
        } else {
            // The intent is handled only on a fresh start; on recreation the saved tracked id
            // takes its place.
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent reflects the latest notification.
        setIntent(intent);
        handleIntent(intent);
    }

    /** A booking notification starts this activity with the booking id; show that booking. */
    private void handleIntent(Intent intent) {
        String bookingId = intent == null ? null : intent.getStringExtra(EXTRA_BOOKING_ID);
        if (bookingId != null) {
            intent.removeExtra(EXTRA_BOOKING_ID);
            onAction(ACTION.TRACK_BOOKING, bookingId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counterpart of the reset in onPause: the tracked booking, if any, is registered
        // again while this screen is visible.
        AppController.getInstance().setCurrentBookingPk(trackedBooking != null ? trackedBooking.getBookingId() : null);
        // Runs refreshViews at once, which then reschedules itself.
        getHandler().post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling loop while paused; onResume restarts it.
        getHandler().removeCallbacks(refreshRunnable);
        // notifications of the tracked booking are shown again while this screen is away
        AppController.getInstance().setCurrentBookingPk(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("main_center", mapCenter);
        outState.putBoolean("main_dropoff", dropoffMode);
        if (trackedBooking != null) {
            outState.putString("main_tracked_id", trackedBooking.getBookingId());
        }
    }

    @Override
    public void onAction(ACTION action, String data) {
        switch (action) {
            case SHOW_PROFILE:
            case SHOW_PAYMENT:
                // The menu is closed first, so returning from the opened screen shows the map.
                slidingMenu.showContent();
                startActivity(new Intent(this, action == ACTION.SHOW_PROFILE ? UserProfileActivity.class
                        : PaymentManagementActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case LOGOUT:
                // finish removes this screen, so back from the login screen does not return to the
                // map.
                UserAccountManager.getInstance(this).logout(true);
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            case TRACK_BOOKING:
                Booking booking = BookingCache.getInstance(this).getBookingById(data);
                // A cache miss stores the id and fetches it: for an uncached id "B1",
                // pendingTrackId becomes "B1", and a later BookingEvent containing "B1" calls here
                // again, now hits the cache, clears pendingTrackId and starts tracking.
                pendingTrackId = booking == null ? data : null;
                if (booking == null) {
                    // tracked as soon as the fetched booking arrives in the cache
                    BookingCache.getInstance(this).fetchBooking(data);
                } else {
                    startTracking(booking);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_main_menu:
                slidingMenu.toggle();
                break;
            case R.id.button_main_back:
                onBackPressed();
                break;
            case R.id.button_main_locate:
                centerOnDevice();
                break;
            case R.id.container_main_address_panel:
                openAddressSearch();
                break;
            case R.id.button_main_book:
                onBookClicked();
                break;
            case R.id.button_menu_profile:
                onAction(ACTION.SHOW_PROFILE, null);
                break;
            case R.id.button_menu_payment:
                onAction(ACTION.SHOW_PAYMENT, null);
                break;
            case R.id.button_menu_logout:
                onAction(ACTION.LOGOUT, null);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open menu closes first, then tracking stops, then drop-off returns to
        // pickup, and only plain pickup leaves the screen.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        } else if (state == STATE.TRACKING) {
            // While the header buttons cross-fade both are disabled, so back is swallowed rather
            // than starting a second transition.
            if (backButton.isEnabled()) {
                stopTracking();
            }
        } else if (dropoffMode) {
            if (backButton.isEnabled()) {
                switchMode(false);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results are ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_ADDRESS_SEARCH) {
            // The address arrives as a JSON string; a parse failure is logged and the current
            // address is kept.
            try {
                Address address = Address.fromJson(new JSONObject(data.getStringExtra("asr_address")));
                // An address without a location cannot move the map, so it is dropped.
                if (address != null && address.hasLocation()) {
                    showAddress(address);
                }
            } catch (Exception e) {
                AppLog.logException("invalid address search result", e);
            }
        } else if (requestCode == REQUEST_CONFIRM_BOOKING && data.getStringExtra("cb_new_id") != null) {
            onAction(ACTION.TRACK_BOOKING, data.getStringExtra("cb_new_id"));
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(BookingEvent event) {
        // Error events and events without ids change nothing.
        if (event.bookingIds == null || event.type == BookingEvent.TYPE.ERROR) {
            return;
        }
        // A pending id takes priority; otherwise only an event naming the tracked booking
        // refreshes the panel.
        if (pendingTrackId != null && event.bookingIds.contains(pendingTrackId)) {
            onAction(ACTION.TRACK_BOOKING, pendingTrackId);
        } else if (trackedBooking != null && event.bookingIds.contains(trackedBooking.getBookingId())) {
            updateTrackingViews();
        }
    }

    void requestCenterAddress() {
        if (mapCenter == null) {
            return;
        }
        // Cleared before the lookup, so a book tap during the lookup opens the address search
        // instead of booking a stale address.
        centerAddress = null;
        addressText.setText(getLocalizedString(R.string.address_search_generic_hint));
        addressProgress.setVisibility(View.VISIBLE);
        // The centre at request time is handed to the callback together with this activity.
        AddressSearchService.reverseGeocode(getFleetCache(), mapCenter, new PlaceDetailsCallback(this, mapCenter));
    }

    void hideAddressProgress() {
        addressProgress.setVisibility(View.GONE);
    }

    private void centerOnDevice() {
        Location location = lastLocation;
        // Falls back to the map's own location layer when no location has been stored.
        if (location == null && map != null) {
            location = map.getMyLocation();
        }
        if (location != null && map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    private void openAddressSearch() {
        Intent intent = new Intent(this, AddressSearchActivity.class);
        if (mapCenter != null) {
            intent.putExtra("asr_query_loc", mapCenter);
        }
        startActivityForResult(intent, REQUEST_ADDRESS_SEARCH);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /** Shows a known address and moves the map there without a reverse lookup. */
    private void showAddress(Address address) {
        centerAddress = address;
        addressText.setText(address.getText());
        hideAddressProgress();
        mapCenter = address.getLocation().toLatLng();
        skipNextCameraChange = true;
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(mapCenter));
        }
    }

    private void onBookClicked() {
        // Taps are ignored while the address panel is still sliding, since mode switches and
        // tracking animate that panel.
        if (addressPanel.getAnimation() != null && !addressPanel.getAnimation().hasEnded()) {
            return;
        }
        if (centerAddress == null) {
            openAddressSearch();
            return;
        }
        // With REQUIRED, the first tap saves the pickup and switches to drop-off, and the second
        // tap saves the drop-off and opens confirmation; otherwise the pickup is saved, any
        // drop-off is cleared and confirmation opens at once.
        boolean dropoffRequired = getFleetCache().getDropoffMode() == CommonParams.DROPOFF_MODE.REQUIRED;
        BookingCache cache = BookingCache.getInstance(this);
        Booking draft = cache.getDraftBooking();
        if (dropoffMode) {
            draft.setDropoffAddress(centerAddress);
        } else {
            draft.setPickupAddress(centerAddress);
            if (!dropoffRequired) {
                // Clears a drop-off left from an earlier draft when the fleet does not require
                // one.
                draft.setDropoffAddress(null);
            }
        }
        // Saved before either branch, so setDropoffMode and the confirmation screen read the
        // updated draft.
        cache.saveBooking(draft);
        if (!dropoffMode && dropoffRequired) {
            switchMode(true);
        } else {
            startActivityForResult(new Intent(this, ConfirmBookingActivity.class), REQUEST_CONFIRM_BOOKING);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    private void switchMode(boolean toDropoff) {
        Animation in = slide(1f, 0f);
        Animation out = slide(0f, 1f);
        // The out animation hides the address panel, and its mode-specific listener receives the
        // in animation.
        out.setAnimationListener(toDropoff ? new DropoffModeAnimationListener(this, in) : new PickupModeAnimationListener(this, in));
        if (toDropoff) {
            // Sliding is disabled here only for drop-off; this method does not re-enable it.
            slidingMenu.setSlidingEnabled(false);
        }
        swapHeaderButtons(toDropoff);
        addressPanel.startAnimation(out);
    }

    /** Switches between the pickup and the drop-off address; the map returns to the address kept in the draft. */
    void setDropoffMode(boolean dropoff) {
        dropoffMode = dropoff;
        state = dropoff ? STATE.DROPOFF : STATE.PICKUP;
        Booking draft = BookingCache.getInstance(this).getDraftBooking();
        Address saved = null;
        // Returning to pickup shows the pickup chosen earlier; when the draft has no address with
        // a location for that mode, the map stays where it is.
        if (dropoff && draft.hasDropoffAddress()) {
            saved = draft.getDropoffAddress();
        } else if (!dropoff && draft.hasPickupAddress()) {
            saved = draft.getPickupAddress();
        }
        if (saved != null && saved.hasLocation()) {
            showAddress(saved);
        }
    }

    private void showModeTexts(boolean dropoff) {
        confirmationTitle.setText(dropoff ? R.string.confirmation_dropoff_location : R.string.confirmation_pickup_location);
        bookButton.setText(getLocalizedString(dropoff ? R.string.map_book_button_pre_payment_dropoff
                : R.string.map_book_button_pre_payment_pickup));
    }

    private void startTracking(Booking booking) {
        // Switching from one tracked booking to another only refreshes the panel and moves the
        // camera, with no panel animation.
        boolean wasTracking = state == STATE.TRACKING;
        trackedBooking = booking;
        shownPhase = null;
        state = STATE.TRACKING;
        AppController.getInstance().setCurrentBookingPk(booking.getBookingId());
        updateTrackingViews();
        if (wasTracking) {
            if (map != null && mapReady) {
                showBooking(booking);
            }
            return;
        }
        // Before the map is ready only mapCenter is preset, so the map can open at the pickup.
        if (!mapReady && booking.hasPickupAddress() && booking.getPickupAddress().hasLocation()) {
            mapCenter = booking.getPickupAddress().getLocation().toLatLng();
            skipNextCameraChange = true;
        }
        // The menu is closed and locked, the header swaps to back, and the locate button fades
        // out.
        slidingMenu.showContent();
        slidingMenu.setSlidingEnabled(false);
        swapHeaderButtons(true);
        showLocateButton(false);
        Animation in = slide(1f, 0f);
        // The in animation carries the booking to its listener; the out animation on the address
        // panel chains to it.
        in.setAnimationListener(new BookingAnimationListener(this, booking));
        Animation out = slide(0f, 1f);
        out.setAnimationListener(new ShowBookingAnimationListener(this, in));
        addressPanel.startAnimation(out);
    }

    /** Called once the tracking panel is in and the map is ready. */
    void showBooking(Booking booking) {
        // The camera moves only for a pickup with a location; the overlay is updated either way.
        if (booking.hasPickupAddress() && booking.getPickupAddress().hasLocation()) {
            map.animateCamera(CameraUpdateFactory.newLatLng(booking.getPickupAddress().getLocation().toLatLng()));
        }
        updateOverlay(booking);
    }

    private void stopTracking() {
        // All tracking state is cleared and the screen returns to pickup, not drop-off, whatever
        // mode preceded tracking.
        trackedBooking = null;
        shownPhase = null;
        pendingTrackId = null;
        AppController.getInstance().setCurrentBookingPk(null);
        dropoffMode = false;
        state = STATE.PICKUP;
        showModeTexts(false);
        slidingMenu.setSlidingEnabled(true);
        swapHeaderButtons(false);
        showLocateButton(true);
        // The overlay fades only when it is showing.
        if (overlayView.getVisibility() == View.VISIBLE) {
            Animation fade = fade(1f, 0f);
            fade.setAnimationListener(new MapOverlayAnimationListener(this));
            overlayView.startAnimation(fade);
        }
        Animation out = slide(0f, 1f);
        // The tracking panel slides out, and the slide back in is handed to the listener.
        out.setAnimationListener(new CenterOnLocationAnimationListener(this, slide(1f, 0f)));
        trackingPanel.startAnimation(out);
    }

    private void updateTrackingViews() {
        // Requires trackedBooking to be non-null; a booking missing from the cache keeps the
        // previous copy.
        Booking cached = BookingCache.getInstance(this).getBookingById(trackedBooking.getBookingId());
        if (cached != null) {
            trackedBooking = cached;
        }
        Booking booking = trackedBooking;
        trackingReference.setText(String.format(getLocalizedString(R.string.main_tracking_reference_fmt), booking.getReference()));
        trackingPickup.setText(booking.hasPickupAddress() ? booking.getPickupAddress().getText() : "");
        Booking.PHASE phase = booking.getPhase();
        // A null phase shows an empty label.
        String label = phase == null ? "" : getLocalizedString(phase.getStringResId());
        trackingStatus.setText(label);
        // The banner shows only on a real change, e.g. INCOMING then ACCEPTED; the first display
        // after startTracking, with shownPhase null, shows none.
        if (phase != null && shownPhase != null && phase != shownPhase) {
            showStatus(label);
        }
        shownPhase = phase;
        // A finished booking fades out a visible overlay; otherwise updateOverlay runs, which also
        // hides the overlay for a finished booking.
        if (isFinished(booking) && overlayView.getVisibility() == View.VISIBLE) {
            Animation fade = fade(1f, 0f);
            fade.setAnimationListener(new MainAnimationListener(this));
            overlayView.startAnimation(fade);
        } else {
            updateOverlay(booking);
        }
    }

    /** Shows the pickup time (or the phase) of the tracked booking above the map centre; hides it otherwise. */
    void updateOverlay(Booking booking) {
        // Hidden when nothing is tracked, outside TRACKING, or once the booking is completed or
        // cancelled.
        if (booking == null || state != STATE.TRACKING || isFinished(booking)) {
            overlayView.setVisibility(View.GONE);
            return;
        }
        Booking.PHASE phase = booking.getPhase();
        if (booking.hasEta() && (phase == Booking.PHASE.INCOMING || phase == Booking.PHASE.ACCEPTED)) {
            // Minutes are truncated and clamped: an ETA 5.5 minutes ahead shows 5, and an ETA
            // already past shows 0.
            long minutes = Math.max(0, TimeUnit.MILLISECONDS.toMinutes(booking.getEta() - System.currentTimeMillis()));
            overlayView.setText(String.format(Locale.getDefault(), getLocalizedString(R.string.main_overlay_eta_fmt), minutes));
        } else {
            overlayView.setText(phase == null ? "" : getLocalizedString(phase.getStringResId()));
        }
        overlayView.setVisibility(View.VISIBLE);
    }

    /** A short banner for a phase change of the tracked booking. */
    private void showStatus(String text) {
        // Cancels a running banner fade so a new phase restarts the full display time.
        statusView.clearAnimation();
        statusView.setText(text);
        statusView.setVisibility(View.VISIBLE);
        Animation fade = fade(1f, 0f);
        // The banner stays fully visible for 3 seconds and then fades over ANIMATION_MS.
        fade.setStartOffset(TimeUnit.SECONDS.toMillis(3));
        fade.setAnimationListener(new HideStatusAnimationListener(this));
        statusView.startAnimation(fade);
    }

    private static boolean isFinished(Booking booking) {
        return booking.getPhase() == Booking.PHASE.COMPLETED || booking.getPhase() == Booking.PHASE.CANCELLED;
    }

    /** Periodic refresh (MainActivityRunnable): polls the tracked booking and schedules the next run. */
    void refreshViews() {
        // Removed first so only one run stays queued, even when this is reached outside the
        // runnable.
        getHandler().removeCallbacks(refreshRunnable);
        if (pendingTrackId != null) {
            onAction(ACTION.TRACK_BOOKING, pendingTrackId);
        } else if (trackedBooking != null) {
            updateTrackingViews();
            // Finished bookings are no longer fetched, but the loop keeps rescheduling.
            if (!isFinished(trackedBooking)) {
                BookingCache.getInstance(this).fetchBooking(trackedBooking.getBookingId());
            }
        }
        // The fleet refresh rate is taken as seconds and raised to at least MIN_REFRESH_SECONDS.
        int seconds = Math.max(MIN_REFRESH_SECONDS, getFleetCache().getRefreshRate());
        getHandler().postDelayed(refreshRunnable, TimeUnit.SECONDS.toMillis(seconds));
    }

    /** Fades the menu button out and the back button in (or the reverse); each is enabled when its fade-in ends. */
    private void swapHeaderButtons(boolean showBack) {
        View from = showBack ? menuButton : backButton;
        // When the button being replaced is already hidden, the swap has happened and nothing
        // runs; startTracking from drop-off mode, where back already shows, takes this path.
        if (from.getVisibility() != View.VISIBLE) {
            return;
        }
        // Both buttons stay disabled until the swap ends, which is why onBackPressed checks
        // isEnabled.
        menuButton.setEnabled(false);
        backButton.setEnabled(false);
        Animation in = fade(0f, 1f);
        in.setAnimationListener(showBack ? new ShowPanelAnimationListener(this) : new EnablePanelAnimationListener(this));
        Animation out = fade(1f, 0f);
        out.setAnimationListener(showBack ? new PanelSwapAnimationListener(this, in) : new ShowPanelSwapAnimationListener(this, in));
        from.startAnimation(out);
    }

    private void showLocateButton(boolean show) {
        // Hiding an already hidden button is skipped; showing always animates.
        if (!show && locateButton.getVisibility() != View.VISIBLE) {
            return;
        }
        locateButton.setEnabled(false);
        Animation animation = show ? fade(0f, 1f) : fade(1f, 0f);
        animation.setAnimationListener(show ? new EnableButtonAnimationListener(this) : new HidePanelAnimationListener(this));
        // Made visible before the animation starts, so a fade-in is seen.
        locateButton.setVisibility(View.VISIBLE);
        locateButton.startAnimation(animation);
    }

    /**
     * Alpha fade from one opacity to another over ANIMATION_MS.
     */
    private static Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(ANIMATION_MS);
        return animation;
    }

    /** Vertical slide of a bottom panel, in multiples of its own height. */
    private static Animation slide(float fromY, float toY) {
        // X stays at 0; slide(0, 1) moves a panel down by its full height and slide(1, 0) brings
        // it back.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(ANIMATION_MS);
        return animation;
    }
}
