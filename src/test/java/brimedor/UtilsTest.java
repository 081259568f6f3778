/*
 * Checks three helpers under Robolectric. HmacUrlSigner is compared with an HMAC-SHA1 computed
 * here with javax.crypto, AndroidUtils.getLanguageCode is tried under different default locales,
 * and CommonUtils.formatPhoneNumber is given Dutch numbers in national, spaced and 00-prefixed
 * forms.
 */
package brimedor;

import android.app.Application;

import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * HmacUrlSigner, AndroidUtils language code and CommonUtils phone formatting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

	@Test
	public void signatureIsUrlSafeHmacSha1OfPathAndQuery() throws Exception {
		byte[] keyBytes = {-14, -110, 0x4f, 0x70, 37, 114, 94, 63, 50, 61, 57, 84, 11, 60, 3, 18};
		String key = Base64.getUrlEncoder().encodeToString(keyBytes); // URL-safe, as the signing keys are given
		String path = "/maps/api/geocode/json?latlng=52.37,4.89&key=abc";
		// The signer takes the full URL, but the signature covers only the path and query, not the
		// scheme and host.
		String signed = new HmacUrlSigner(key).signUrl("https://maps.example.com" + path);

		String prefix = "https://maps.example.com" + path + "&signature=";
		assertTrue(signed, signed.startsWith(prefix));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(keyBytes, "HmacSHA1"));
		// Computes the expected signature here: HMAC-SHA1 over the UTF-8 path and query, then
		// URL-safe Base64, to be compared with the text after signature=.
		String expected = Base64.getUrlEncoder().encodeToString(mac.doFinal(path.getBytes("UTF-8")));
		assertEquals(expected, signed.substring(prefix.length()));
		// a URL without a query is signed with an empty one
		String bare = "/maps/api/staticmap?";
		// With no query, the signed text is the path plus a lone question mark, and the signature
		// is still appended after an ampersand.
		assertEquals("https://maps.example.com" + bare + "&signature="
				+ Base64.getUrlEncoder().encodeToString(mac.doFinal(bare.getBytes("UTF-8"))),
				new HmacUrlSigner(key).signUrl("https://maps.example.com/maps/api/staticmap"));
	}

	@Test
	public void languageCodeIsLanguageAndCountryWithoutVariant() {
		// The default locale is saved and restored in finally so that the change does not leak
		// into other tests in the same JVM.
		Locale device = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("de", "DE", "POSIX"));
			// The POSIX variant is dropped, leaving language_country.
			assertEquals("de_DE", AndroidUtils.getLanguageCode());
			// a numeric region, as Latin American Spanish has, is no country code
			Locale.setDefault(new Locale("es", "419"));
			assertNull(AndroidUtils.getLanguageCode());
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void phoneNumbersAreFormattedAsE164() {
		Application app = RuntimeEnvironment.getApplication();
		// For region NL, the national number's leading 0 is replaced by +31.
		assertEquals("+31612345678", CommonUtils.formatPhoneNumber("0612345678", "NL", app));
		assertEquals("+31201234567", CommonUtils.formatPhoneNumber("020 123 4567", "NL", app));
		// 00 stands for +, and the number's own country wins over the given region
		assertEquals("+31612345678", CommonUtils.formatPhoneNumber("0031612345678", "DE", app));
		// A number too short to be valid gives null.
		assertNull(CommonUtils.formatPhoneNumber("123", "NL", app));
	}
}
