/*
 * Gives the Robolectric job tests a shared base: one StandInServer per test class, and a device
 * with an account of type "com.google" and the "com.google.android.gms" package installed. Before
 * each test it waits until AppController reports itself initialised. Tests drive the app through
 * waitFor, which idles the main looper until a condition holds, and they read queued alerts with
 * takeAlert. After each test the app's request queue is stopped, static singletons are nulled by
 * reflection so the next getInstance builds them anew, and the server's data is reset.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertMessage;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Base of the job tests: the stand-in servers run, the device has a Google account and Play Services, the app
 * (AppController) starts as on a device, and each test ends with the app's singletons and the servers' data reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Password that signUp registers with; subclasses reuse it to sign in again with the same
     * account.
     */
    protected static final String PASSWORD = "secret-pw1";
    /**
     * Set once per class in startServers; after each test it is reset rather than replaced.
     */
    protected static StandInServer server;

    @BeforeClass
    public static void startServers() {
        server = StandInServer.get();
    }

    @Before
    public void startDevice() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(new Account("passenger@gmail.com", "com.google"));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // waitFor idles the main looper on each pass, so the initialisation work queued there can
        // finish before any test step runs.
        waitFor("app initialised", () -> AppController.getInstance().isInitialized());
    }

    @After
    public void resetApp() throws Exception {
        // Outstanding answers are drained first, so no callback runs after the singletons below
        // are cleared.
        waitForRequests();
        // The queue is read and stopped by reflection, so its type is not needed here; stopping it
        // keeps its workers from delivering into the next test.
        Object queue = field(AppController.class, "requestQueue").get(AppController.getInstance());
        queue.getClass().getMethod("stop").invoke(queue);
        for (String name : new String[] {"brimedor.SecureStorage", "com.dorsavia.passenger.manager.DeviceManager",
                "com.dorsavia.passenger.manager.BookingCache", "com.dorsavia.passenger.manager.PushManager", "com.dorsavia.passenger.manager.FleetManager",
                "com.dorsavia.passenger.manager.UserAccountManager", "com.dorsavia.passenger.manager.CardManager",
                "com.dorsavia.passenger.storage.BookingStore", "com.dorsavia.passenger.storage.CreditCardStore",
                "com.dorsavia.passenger.storage.VehicleTypeStore"}) {
            // Each listed class holds its singleton in a static "instance" field; nulling it makes
            // the next getInstance create a fresh one. If any class or field is renamed, this line
            // throws and teardown fails.
            field(Class.forName(name), "instance").set(null, null);
        }
        // This static flag is not part of the instance nulled above, so it is cleared on its own.
        field(Class.forName("com.dorsavia.passenger.manager.DeviceManager"), "gcmRegistrationStarted").set(null, false);
        // Dropping EventBus's default instance also drops every subscriber this test registered on
        // it.
        field(de.greenrobot.event.EventBus.class, "defaultInstance").set(null, null);
        server.reset();
    }

    /** Waits until every request the app has sent is answered. */
    public static void waitForRequests() throws Exception {
        // "inFlight" holds the requests the app has sent but not yet seen answered; the wait ends
        // when it is empty.
        Map<?, ?> inFlight = (Map<?, ?>) field(AppController.class, "inFlight").get(AppController.getInstance());
        waitFor("requests answered", inFlight::isEmpty);
    }

    /** @return the text of the first queued alert (null if none), taking it off the queue */
    protected static String takeAlert() {
        AlertMessage alert = AppController.getInstance().getNotificationMessage();
        // Clearing after reading takes this alert off the queue, so the next call sees the one
        // behind it.
        AppController.getInstance().clearNotificationMessage();
        return alert == null ? null : alert.getMessage();
    }

    protected static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        // setAccessible lets callers read and write private fields; for static fields they pass
        // null as the target.
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper until the condition holds (Volley, AsyncTask and EventBus results arrive there). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // A 15 s wall-clock budget; each pass idles the looper and then sleeps 10 ms, so work on
        // other threads can post its result.
        long deadline = System.currentTimeMillis() + 15000;
        try {
            // Boolean.TRUE.equals treats a null result as false instead of unboxing it.
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > deadline) {
                    // fail throws an AssertionError, which is not an Exception, so the catch below
                    // does not wrap it; only exceptions from the condition or the sleep are
                    // rewrapped.
                    fail("timed out waiting for: " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        // One more idle after success runs any tasks that were queued on the pass that met the
        // condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates an account on the stand-in through the app's UserAccountManager and waits until it is signed in. */
    protected UserAccountManager signUp(String email) {
        UserAccountManager manager = UserAccountManager.getInstance(RuntimeEnvironment.getApplication());
        manager.createAccount("Anna", "de Vries", email, "+31612345678", PASSWORD);
        // createAccount only sends the request; the state becomes LOGGED_IN after the answer is
        // handled on the looper.
        waitFor("signed in as " + email, () -> manager.getState() == UserAccountManager.STATE.LOGGED_IN);
        return manager;
    }

    /** The texts the activity's visible views show, one a line. */
    public static String visibleTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint, so the hint is collected instead; a view with neither
            // adds nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so the lines follow the layout's
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
