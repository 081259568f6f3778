/*
 * Checks under Robolectric that ErrorLogger.parsePrice reads a price by the given locale's
 * grouping and decimal marks, with a currency symbol or code before or after the number, and gives
 * null for input that is not one whole price.
 */
package com.dorsavia.passenger.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * ErrorLogger.parsePrice for prices formatted for en_US, nl_NL and de_DE, and garbage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorLoggerTest {
    private static final Locale NL = new Locale("nl", "NL");

    @Test
    public void readsUsPrices() {
        // A delta of 0 demands the exact double, so "$12.50" must come back as 12.5 with no
        // rounding slack.
        assertEquals(12.5, ErrorLogger.parsePrice(Locale.US, "$12.50"), 0);
        assertEquals(1234.56, ErrorLogger.parsePrice(Locale.US, "$1,234.56"), 0);
        assertEquals(7.0, ErrorLogger.parsePrice(Locale.US, "USD 7.00"), 0);
        assertEquals(3.0, ErrorLogger.parsePrice(Locale.US, "3"), 0);
    }

    @Test
    public void readsDutchAndGermanPrices() {
        assertEquals(12.5, ErrorLogger.parsePrice(NL, "€ 12,50"), 0);
        assertEquals(12.5, ErrorLogger.parsePrice(NL, "€\u00a012,50"), 0);
        // Dutch groups with the dot and marks decimals with the comma, the reverse of en_US, so
        // 1.234,56 must read as 1234.56.
        assertEquals(1234.56, ErrorLogger.parsePrice(NL, "€ 1.234,56"), 0);
        assertEquals(41.5, ErrorLogger.parsePrice(NL, "41,50"), 0);
        assertEquals(12.5, ErrorLogger.parsePrice(Locale.GERMANY, "12,50 €"), 0);
        assertEquals(1234.56, ErrorLogger.parsePrice(Locale.GERMANY, "1.234,56\u00a0€"), 0);
        assertEquals(9.99, ErrorLogger.parsePrice(Locale.GERMANY, "9,99 EUR"), 0);
    }

    @Test
    public void garbageIsNull() {
        assertNull(ErrorLogger.parsePrice(Locale.US, null));
        assertNull(ErrorLogger.parsePrice(Locale.US, ""));
        assertNull(ErrorLogger.parsePrice(Locale.US, "abc"));
        assertNull(ErrorLogger.parsePrice(NL, "€"));
        assertNull(ErrorLogger.parsePrice(Locale.US, "12 apples"));
        // A second decimal point makes the whole string invalid instead of giving the 1.2 before
        // it.
        assertNull(ErrorLogger.parsePrice(Locale.US, "1.2.3"));
        assertNull(ErrorLogger.parsePrice(Locale.GERMANY, "12,5,0 €"));
    }
}
