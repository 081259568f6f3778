/*
 * Drives MainActivity and AddressSearchActivity under Robolectric. It checks that the map centre
 * is turned into an address in the panel, that address search holds back requests while typing and
 * returns the picked match, that booking then asks for a drop-off, and that the sliding menu opens
 * its screens. Each test starts from signedInMap, which returns only once the activity reports its
 * map ready. It then polls with waitForAddress until an address object exists and the panel text
 * matches. Delayed work is advanced with pass, which idles the main looper, and request counts are
 * read from RequestFactory's private counter by reflection.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.GeoLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import nl.bizdrive.android.passenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** The map screen and the address search, against the maps stand-ins. */
public class MapJobTest extends AppTestSupport {
    /**
     * DAM is what the map shows with neither a device location nor a saved place. AMSTEL and
     * CENTRAAL are what it resolves for the two points the tests move the camera to.
     */
    private static final String DAM = "Dam 1, 1012 JS Amsterdam, Netherlands";
    private static final String AMSTEL = "Amstel 51, 1018 EJ Amsterdam, Netherlands";
    private static final String CENTRAAL = "Stationsplein 1, 1012 AB Amsterdam, Netherlands";
    /**
     * Robolectric's application, whose shadows grant the permission and seed the location service
     * below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mapCentresOnDeviceAndShowsAddressOfNewCentre() {
        // A GPS fix stamped with the current time is made the last known location, and fine
        // location is granted, before the activity is built. The activity can therefore centre on
        // it at once.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.35997);
        here.setLongitude(4.88521);
        here.setTime(System.currentTimeMillis());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = signedInMap();
        // The first address comes from the device fix, not from the fleet default.
        waitForAddress(main, "Museumstraat 1, 1071 XX Amsterdam, Netherlands");
        // A direct camera move must also trigger a new lookup for the new centre.
        main.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.3652, 4.9024)));
        waitForAddress(main, AMSTEL);
        // A tap goes through the same listener chain the map uses, so it both recentres and
        // resolves CENTRAAL. The latitude check shows the camera target is exactly the tapped
        // point.
        new MapClickListener(new MapReadyCallback(main)).onMapClick(new LatLng(52.3789, 4.9003));
        waitForAddress(main, CENTRAAL);
        assertEquals(52.3789, main.map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void withoutDeviceLocationMapCentresOnUserAddressElseFleetDefault() {
        // Without a fix the first activity falls back to DAM. After a place is saved on the
        // account, a freshly built activity centres on that place instead.
        waitForAddress(signedInMap(), DAM);
        UserAccountManager.getInstance(app).setPlace(new Address("home", new GeoLocation(52.37518, 4.88398)));
        waitForAddress(Robolectric.buildActivity(MainActivity.class).setup().get(), "Prinsengracht 263, 1016 GV Amsterdam, Netherlands");
    }

    @Test
    public void addressSearchListsMatchesAndReturnsThePickedAddress() throws Exception {
        MainActivity main = signedInMap();
        waitForAddress(main, DAM);
        // The panel starts the search for a result. Its intent is replayed into a separately built
        // AddressSearchActivity, since Robolectric does not launch it.
        main.addressPanel.performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        AddressSearchActivity search = Robolectric.buildActivity(AddressSearchActivity.class, started.intent).setup().get();
        EditText input = (EditText) search.findViewById(R.id.input_address_search);
        // Baseline of the counter, so only requests caused by the typing are compared.
        int sent = requestsSent();
        // Six keystrokes 150 ms apart form one burst, and the 800 ms pause afterwards lets the
        // delayed search for the last text run.
        for (String typed : new String[] {"A", "Am", "Ams", "Amst", "Amste", "Amstel"}) {
            input.setText(typed);
            pass(150);
        }
        pass(800);
        waitFor("matches listed", () -> search.resultsAdapter.getCount() == 2);
        assertEquals("Amstel 3, 1011 PN Amsterdam, Netherlands", search.resultsAdapter.getItem(0));
        // the first key after a pause searches at once, the end of the burst once more
        assertEquals(sent + 2, requestsSent());
        // Clearing empties the field. Typing the same text again afterwards must send nothing, as
        // the count stays at sent + 2.
        search.findViewById(R.id.button_address_search_clear).performClick();
        assertEquals("", input.getText().toString());
        pass(800);
        input.setText("Amstel");
        pass(800);
        assertEquals(sent + 2, requestsSent());
        ((ListView) search.findViewById(R.id.list_address_search)).performItemClick(null, 1, 1);
        // Picking row 1 finishes the search with a result, which is handed back to MainActivity as
        // Android would.
        waitFor("address picked", search::isFinishing);
        shadowOf(main).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The picked address is captured before the camera moves. Once skipNextCameraChange
        // clears, the same object must still be shown, so the move did not start a new lookup that
        // replaced it.
        Address shown = main.centerAddress;
        waitFor("map moved", () -> !main.skipNextCameraChange);
        assertSame(shown, main.centerAddress);
        assertEquals(AMSTEL, main.addressText.getText().toString());
        assertEquals(52.3653, main.map.getCameraPosition().target.latitude, 1e-9);

        // A second search is opened and cancelled: it must finish with RESULT_CANCELED and no
        // data.
        main.addressPanel.performClick();
        Activity cancelled = Robolectric.buildActivity(AddressSearchActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        cancelled.findViewById(R.id.button_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    @Test
    public void requiredDropoffIsAskedAfterPickupAndBothAreConfirmed() {
        MainActivity main = signedInMap();
        waitForAddress(main, DAM);
        // With only a pickup set, booking switches the screen to drop-off mode. The 600 ms pass
        // lets the delayed switch run before the flag is polled.
        main.bookButton.performClick();
        pass(600);
        waitFor("drop-off mode", () -> main.dropoffMode);
        assertEquals(main.getString(R.string.confirmation_dropoff_location), main.confirmationTitle.getText().toString());
        assertEquals(main.getString(R.string.map_book_button_pre_payment_dropoff), main.bookButton.getText().toString());
        // The drop-off is chosen by moving the map. The next tap opens ConfirmBookingActivity,
        // whose visible texts must hold both addresses.
        main.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.3789, 4.9003)));
        waitForAddress(main, CENTRAAL);
        main.bookButton.performClick();
        Intent confirm = shadowOf(main).getNextStartedActivityForResult().intent;
        String texts = visibleTexts(Robolectric.buildActivity(ConfirmBookingActivity.class, confirm).setup().get());
        assertTrue(texts, texts.contains(DAM) && texts.contains(CENTRAAL));
    }

    @Test
    public void slidingMenuOpensProfileAndPaymentAndSignsOut() {
        MainActivity main = signedInMap();
        // Each menu item must close the menu and start its screen.
        openFromMenu(main, R.id.button_menu_profile, UserProfileActivity.class);
        openFromMenu(main, R.id.button_menu_payment, PaymentManagementActivity.class);
        main.menuButton.performClick();
        // Signing out must start LoginActivity, finish the map and leave the account no longer
        // logged in.
        main.findViewById(R.id.button_menu_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(UserAccountManager.getInstance(app).getState() == UserAccountManager.STATE.LOGGED_IN);
    }

    /**
     * Opens the menu, taps button, and checks that the menu closed and that screen was started. It
     * then builds that screen from the intent, so a failure in its setup fails the test.
     */
    private static void openFromMenu(MainActivity main, int button, Class<? extends Activity> screen) {
        main.menuButton.performClick();
        assertTrue(main.slidingMenu.isMenuShowing());
        main.findViewById(button).performClick();
        assertFalse(main.slidingMenu.isMenuShowing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(screen, next).setup();
    }

    /** The number of requests the app has sent so far (RequestFactory numbers them). */
    private static int requestsSent() throws Exception {
        // Reads the static requestIdCounter by reflection. The search test compares differences of
        // this value before and after the typing.
        Field counter = com.dorsavia.passenger.network.RequestFactory.class.getDeclaredField("requestIdCounter");
        counter.setAccessible(true);
        return ((java.util.concurrent.atomic.AtomicInteger) counter.get(null)).get();
    }

    private MainActivity signedInMap() {
        // Signs up through the inherited signUp, then builds a fresh MainActivity. It waits for
        // mapReady so later calls on main.map have a map to act on.
        signUp("map@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("map ready", () -> main.mapReady);
        return main;
    }

    private static void waitForAddress(MainActivity main, String text) {
        // Both parts are needed: the panel text alone could match before centerAddress is set.
        waitFor("address " + text, () -> main.centerAddress != null && text.equals(main.addressText.getText().toString()));
    }

    /** Lets the given time pass on the main looper (delayed searches, animations). */
    private static void pass(long millis) {
        // Advances the main looper's clock by millis and runs everything due in that span, so
        // delayed posts fire without real waiting.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
