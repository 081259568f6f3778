/*
 * Static helpers that check email addresses, normalise phone numbers through libphonenumber, list
 * region codes, format durations and prices, and build caller locations for AppLog. Phone
 * formatting picks a region code from a leading international prefix first, which overrides the
 * caller's argument, then from that argument, then from the device through AndroidUtils. It
 * returns null instead of throwing when a number can't be read. Price formatting falls back in
 * steps: a currency-aware format, then the currency code followed by the value, then the bare
 * value.
 */
package brimedor;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
	public static boolean isValidEmail(String input) {
		boolean isValid = false;
		if (input != null) {
			Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
			Matcher matcher = pattern.matcher(input);
			isValid = matcher.matches();
		}
		return isValid;
	}

	// returns the number in E164 format, or null if it can't be parsed
	public static String formatPhoneNumber(String input, String regionCode, Context context) {
		AppLog.logDebug("number: " + input + ", region code: " + regionCode);
		String value = null;
		// Null or empty input returns null at once.
		if (!TextUtils.isEmpty(input)) {
			// replace leading 00 with +
			if (input.startsWith("00")) {
				// An input of exactly "00" has nothing after the prefix and returns null;
				// "0049..." becomes "+49...".
				if (input.length() < 3) {
					// too short
					return value;
				} else {
					input = '+' + input.substring(2);
				}
			}
			// get region code if starts with + sign
			if (input.startsWith("+")) {
				// A number in international form carries its own country code, so the region taken
				// from it replaces the caller's regionCode. If that lookup fails it gives null,
				// and the device region is tried next.
				regionCode = getRegionCode(input);
			}
			// region code is still empty, lookup from the phone
			if (TextUtils.isEmpty(regionCode)) {
				regionCode = AndroidUtils.getRegionCode(context);
			}
			// no way to proceed now
			if (TextUtils.isEmpty(regionCode)) {
				AppLog.logError("Cannot get region code even from the Locale.getDefault()");
			} else {
				PhoneNumberUtil lib = PhoneNumberUtil.getInstance();
				try {
					// parse throws NumberParseException for text it can't read, which is caught
					// below and leaves value null.
					PhoneNumber phone = lib.parse(input, regionCode);
					if (phone == null) {
						AppLog.logDebug("invalid input");
					} else {
						// isPossibleNumber checks mainly the length for the region, a looser test
						// than the isValidNumber check used by formatNationalNumber.
						if (!lib.isPossibleNumber(phone)) {
							AppLog.logDebug("invalid number");
						} else {
							// E164 is '+' followed by the country code and national number, with
							// no spaces.
							value = lib.format(phone, PhoneNumberFormat.E164);
							AppLog.logDebug("validated number in E164 format: " + value);
						}
					}
				} catch (NumberParseException e) {
					AppLog.logDebug("wasn't able to validate/parse the given number: " + input);
				}
			}
		}
		return value;
	}

	public static String getRegionCode(String input) {
		String value = null;
		PhoneNumberUtil lib = PhoneNumberUtil.getInstance();
		PhoneNumber phone;
		try {
			// With a null default region, parse succeeds only when the number itself carries a
			// country code, so local numbers end here with null.
			phone = lib.parse(input, null);
		} catch (NumberParseException e) {
			AppLog.logDebug("wasn't able to get region code from the given number: " + input);
			return value;
		}
		if (phone == null) {
			AppLog.logDebug("invalid input");
		} else {
			// A country code shared by several regions maps to just one main region.
			value = lib.getRegionCodeForCountryCode(phone.getCountryCode());
		}
		return value;
	}
	
	public static String formatNationalNumber(String input, Context context) {
		String value = null;
		// check if valid number
		PhoneNumberUtil lib = PhoneNumberUtil.getInstance();
		PhoneNumber phone;
		try {
			// Unlike formatPhoneNumber, the region always comes from the device, and the stricter
			// isValidNumber check is applied.
			phone = lib.parse(input, AndroidUtils.getRegionCode(context));
			if (phone == null) {
				AppLog.logDebug("invalid input");
				return value;
			}
			if (!lib.isValidNumber(phone)) {
				AppLog.logDebug("invalid number");
				return value;
			}
		} catch (NumberParseException e) {
			AppLog.logDebug("wasn't able to validate/parse the given number: " + input);
			return value;
		}
		if (phone == null) {
			AppLog.logDebug("invalid input");
		} else {
			// NATIONAL format uses the region's own grouping and any trunk prefix.
			value = lib.format(phone, PhoneNumberFormat.NATIONAL);
		}
		return value;
	}
	
	/**
	 * @return list of all possible region codes
	 */
	public static ArrayList getSupportedRegions(Context context) {
		// A raw ArrayList of region-code Strings. The result is null only when an exception is
		// thrown, and an empty list if neither source gives any codes. The library's set is copied
		// without sorting.
		ArrayList regionList = new ArrayList();
		try {
			Set<String> supportedRegions = PhoneNumberUtil.getInstance().getSupportedRegions();
			if (supportedRegions == null || supportedRegions.size() == 0) {
				AppLog.logError("library didn't provided any region codes, falling back to locale");
				// use fallback (Locale.getISOCountries())
				String[] fallbackRegionCodes = Locale.getISOCountries();
				if (fallbackRegionCodes != null && fallbackRegionCodes.length > 0) {
					for (String code : fallbackRegionCodes) {
						regionList.add(code);
					}
				}
				AppLog.logDebug("got " + fallbackRegionCodes.length + " region codes from the locale");
			} else {
				AppLog.logDebug("got " + supportedRegions.size() + " region codes from the libphonenumber");
				regionList = new ArrayList(supportedRegions);
			}
		} catch (Exception e) {
			AppLog.logDebug("wasn't able to get region code list");
			regionList = null;
		}
		return regionList;
	}

	public static String formatDuration(long totalMs) {
		// Splits the total by successive division and subtraction. For example, 90061001 ms gives
		// 1 day (86400000), 1 hour (3600000), 1 minute (60000), 1 second and 1 ms, formatted as
		// "1d 1h 1m 1.001s".
		long days = totalMs / DateUtils.DAY_IN_MILLIS;
		totalMs -= days * DateUtils.DAY_IN_MILLIS;
		long hours = totalMs / DateUtils.HOUR_IN_MILLIS;
		totalMs -= hours * DateUtils.HOUR_IN_MILLIS;
		long mins = totalMs / DateUtils.MINUTE_IN_MILLIS;
		totalMs -= mins * DateUtils.MINUTE_IN_MILLIS;
		long seconds = totalMs / DateUtils.SECOND_IN_MILLIS;
		totalMs -= seconds * DateUtils.SECOND_IN_MILLIS;
		return String.format("%dd %dh %dm %d.%03ds", days, hours, mins, seconds, totalMs);
	}

	public static boolean isUnrestrictedCountry() {
		// Returns false only when the default locale's country equals one of the five listed
		// strings, and true for every other value, including an empty country.
		boolean res = true;
		String countryCode = Locale.getDefault().getCountry();
		if ("US".equals(countryCode) || 
				"UK".equals(countryCode) ||
				"GB".equals(countryCode) ||
				"LR".equals(countryCode) ||
				"MM".equals(countryCode)
				) {
			res = false;
		}
		return res;
	}
	
	/**
	 * formats the price in the given currency, falling back to a plain value if the currency is unknown
	 */
	public static String formatPrice(Locale locale, double price, String currencyCode) {
		// A null locale is replaced by the device default; Locale.US is used only if that lookup
		// throws.
		if (locale == null) {
			try {
				AppLog.logWarning("Locale not provided, using device's default locale");
				locale = Locale.getDefault();
			} catch (Exception e) {
				// Locale.getDefault() will not throw any exceptions, this is just to report for monitoring
				locale = Locale.US;// default locale will be helpful to avoid value being translated
				AppLog.logError("Fallback to US-locale, e = " + e.getMessage());
			}
		}
		Currency currency = null;
		// simple validation with using it inside a try-catch
		if (currencyCode != null) {
			try {
				// Currency.getInstance throws for codes that are not ISO 4217. That leaves
				// currency null and selects the code-plus-value fallback below.
				currency = Currency.getInstance(currencyCode);
			} catch (Exception e) {
				AppLog.logWarning("Wasn't able to get currency instance from currencyCode '" + currencyCode + "', e = " + e.getMessage());
			}
		}
		String formattedCurrency = null;
		if (currency == null) {
			AppLog.logError("Using fallback for price formatting");
			String startString = "";
			if(currencyCode != null && currencyCode.length()>0){
				startString = currencyCode;
			}
			// For code "ABC" and 3.5 this gives "ABC 3.50". A null or empty code gives " 3.50"
			// with a leading space. The decimal separator follows locale.
			formattedCurrency = String.format(locale, startString + " %.2f", price);
		} else {
			try {
				NumberFormat formatter = NumberFormat.getCurrencyInstance(locale);
				formatter.setCurrency(currency);
				// Only for Locale.US, negative amounts are forced to the form minus, symbol,
				// digits, with no suffix, so -5 in USD prints "-$5.00".
				if (locale.equals(Locale.US)) {
					try {
						((DecimalFormat) formatter).setNegativePrefix("-"
								+ ((DecimalFormat) formatter).getCurrency().getSymbol());
						((DecimalFormat) formatter).setNegativeSuffix("");
					} catch (Exception e) {
						AppLog.logError("Wasn't able to override negative number formatting for US-locale");
					}
				}
				// If anything in this block throws, formattedCurrency stays null and the
				// bare-value fallback below is used.
				formattedCurrency = formatter.format(price);
			} catch (Exception e) {
				// ignored, the value-only fallback below is used
			}
		}
		if (formattedCurrency == null) {
			AppLog.logError("Using ultimate fallback for price formatting, showing value only");
			formattedCurrency = String.format(locale, "%.2f", price);
		}
		return formattedCurrency;
	}

	public static String getSimpleClassName(Class clazz) {
		// Keeps the text after the last dot, so "a.b.Outer$Inner" gives "Outer$Inner"; a name with
		// no dot, or one ending in a dot, is returned unchanged.
		String className = clazz.getName();
		if (className == null) {
			className = "null";
		} else {
			int i = className.lastIndexOf(".");
			if (i >= 0 && i + 1 < className.length()) {
				className = className.substring(i + 1);
			}
		}
		return className;
	}

	public static String getCallerLocation() {
		String location = "UNKNOWN";
		StackTraceElement[] stackFrames = Thread.currentThread().getStackTrace();
		if (stackFrames.length >= 4) {
			// Reads the frame at index 4. When the call comes through one AppLog method, this is
			// expected to be AppLog's caller, so calling this directly from elsewhere reports a
			// different frame. The result looks like "File.java:12:method".
			String methodName = stackFrames[4].getMethodName();
			location = stackFrames[4].getFileName() + ":" + stackFrames[4].getLineNumber() + ":" + methodName;
		}
		return location;
	}
}
