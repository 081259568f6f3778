package com.dorsavia.passenger.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import nl.bizdrive.android.passenger.R;

import brimedor.AppLog;

/**
 * Error reporting, plus the locale helpers that the screens use: price parsing and country flags.
 */
public final class ErrorLogger {

    /**
     * Up to four uppercase letters or currency signs are allowed, for example "EUR" or "€". An
     * empty mark is allowed, so a bare number passes.
     */
    private static final String CURRENCY_MARK = "[\\p{Lu}\\p{Sc}]{0,4}";

    private ErrorLogger() {
    }

    public static void log(Exception e, String message) {
        AppLog.logWarningWithException(message, e);
    }

    public static void logException(Exception e, String message) {
        AppLog.logWarningWithException(message, e);
    }

    public static void report(Exception e, String message) {
        AppLog.logWarningWithException(message, e);
    }

    /**
     * Reads a price formatted for the locale, with or without a currency sign or code before or after the number
     * (e.g. "$1,234.50" for en_US, "€ 1.234,50" for nl_NL, "1.234,50 €" for de_DE).
     *
     * @return the amount, or null when the text is not such a price
     */
    public static Double parsePrice(Locale locale, String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        int start = 0;
        int end = t.length();
        // A leading minus stays with the number. Everything before the first digit or minus is the
        // prefix to check.
        while (start < end && !isAsciiDigit(t.charAt(start)) && t.charAt(start) != '-') {
            start++;
        }
        // Trailing non-digits are the suffix, for example " €". A trailing decimal separator goes
        // into the suffix too and makes it fail.
        while (end > start && !isAsciiDigit(t.charAt(end - 1))) {
            end--;
        }
        // Text with no digits, or with a prefix or suffix that is not a currency mark (such as
        // "abc12"), is rejected.
        if (start == end || !isCurrencyMark(t.substring(0, start)) || !isCurrencyMark(t.substring(end))) {
            return null;
        }
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        StringBuilder number = new StringBuilder();
        for (char c : t.substring(start, end).toCharArray()) {
            // For nl_NL, "1.234,50" drops the grouping dot and turns the comma into a point,
            // giving "1234.50". Spaces used as grouping are dropped by isSpaceChar.
            if (c == symbols.getDecimalSeparator()) {
                number.append('.');
            } else if (c != symbols.getGroupingSeparator() && !Character.isSpaceChar(c)) {
                number.append(c);
            }
        }
        String value = number.toString();
        // This catches stray characters left inside the number, such as two decimal points or a
        // minus in the middle.
        return value.matches("-?[0-9]+(\\.[0-9]+)?") ? Double.valueOf(value) : null;
    }

    private static boolean isAsciiDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isCurrencyMark(String s) {
        // Spaces between the sign and the number are removed before matching, including
        // non-breaking ones.
        return s.replaceAll("\\p{Z}|\\s", "").matches(CURRENCY_MARK);
    }

    /**
     * @param region ISO 3166 region code, e.g. "NL"
     * @return the flag drawable R.drawable.flag_&lt;region&gt;, or the placeholder flag when none ships
     */
    public static Drawable getFlagDrawable(Context context, String region) {
        // The region is lowercased because resource names are lowercase. getIdentifier returns 0
        // when no such drawable exists.
        int id = region == null ? 0 : context.getResources().getIdentifier(
                "flag_" + region.toLowerCase(Locale.US), "drawable", context.getPackageName());
        return context.getResources().getDrawable(id != 0 ? id : R.drawable.flag_placeholder);
    }
}
