package com.dorsavia.passenger;

import static org.junit.Assert.assertTrue;

import nl.bizdrive.android.passenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): starts the stand-in servers and the launcher activity under Robolectric, on a device
 * with a Google account and Play Services, and prints what the screen shows after the splash.
 */
public class StartApp extends AppTestSupport {
    @Test
    public void start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The launcher opens in SPLASH_SCREEN; reading the screen before it leaves that state
        // would miss the sign-in button.
        waitFor("splash finished", () -> activity.state != LoginActivity.STATE.SPLASH_SCREEN);
        String texts = visibleTexts(activity);
        System.out.println(texts);
        assertTrue(texts, texts.contains(activity.getString(R.string.login_button_sign_in)));
    }
}
