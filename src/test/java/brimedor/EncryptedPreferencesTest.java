/*
 * Checks under Robolectric that EncryptedPreferences over SecureStorage writes each primitive type
 * and reads it back, and that the raw file holds only hashed keys with ciphered values. It also
 * checks that encryption gives a different result each time and that a changed cipher text is
 * refused. The single test runs in this order because the tamper step at the end overwrites the
 * stored name entry.
 */
package brimedor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * EncryptedPreferences over a real SecureStorage (CryptoHelper, CipherText, CryptoKey).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptedPreferencesTest {
	/**
	 * Used both to build EncryptedPreferences and to open the same file raw, so both views see one
	 * store.
	 */
	private static final String NAME = "encrypted_preferences_test";

	@Test
	public void valuesAreEncryptedReadBackAndCheckedForTampering() {
		Application app = RuntimeEnvironment.getApplication();
		EncryptedPreferences prefs = new EncryptedPreferences(app, SecureStorage.getInstance(app), NAME);
		// commit returns true only when the write succeeded, so all five puts must land in one
		// batch.
		assertTrue(prefs.edit().putString("name", "Jan Jansen").putInt("count", 42).putLong("stamp", 1234567890123L)
				.putFloat("ratio", 0.75f).putBoolean("flag", true).commit());

		// each type reads back
		assertEquals("Jan Jansen", prefs.getString("name", null));
		assertEquals(42, prefs.getInt("count", 0));
		assertEquals(1234567890123L, prefs.getLong("stamp", 0));
		assertEquals(0.75f, prefs.getFloat("ratio", 0), 0f);
		assertTrue(prefs.getBoolean("flag", false));
		assertTrue(prefs.contains("name"));
		assertEquals("none", prefs.getString("missing", "none"));

		// the underlying preferences hold md5 keys and cipher texts only
		SharedPreferences raw = app.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		Map<String, ?> all = raw.getAll();
		// Five puts give exactly five raw entries, so the store adds no entries of its own.
		assertEquals(5, all.size());
		String[][] plain = {{"name", "Jan Jansen"}, {"count", "42"}, {"stamp", "1234567890123"}, {"ratio", "0.75"}, {"flag", "true"}};
		for (String[] kv : plain) {
			assertFalse(all.containsKey(kv[0]));
			// Each value is stored under SecureStorage.md5 of its plain key, and the plain key
			// itself must be absent.
			String stored = (String) all.get(SecureStorage.md5(kv[0]));
			assertNotNull(kv[0], stored);
			assertNotEquals(kv[1], stored);
			// The length guard skips very short plain texts such as 42, which could appear inside
			// a cipher text by chance.
			assertFalse(stored, kv[1].length() > 2 && stored.contains(kv[1]));
		}
		// a random IV: the same value encrypts differently each time
		SecureStorage storage = SecureStorage.getInstance(app);
		assertNotEquals(storage.encrypt("Jan Jansen"), storage.encrypt("Jan Jansen"));

		// a changed cipher text fails the MAC check
		String key = SecureStorage.md5("name");
		// The stored value splits on colons into three parts. The first character of the third
		// part is swapped between A and B, so exactly one character changes.
		String[] parts = raw.getString(key, null).split(":");
		parts[2] = (parts[2].charAt(0) == 'A' ? "B" : "A") + parts[2].substring(1);
		raw.edit().putString(key, parts[0] + ":" + parts[1] + ":" + parts[2]).commit();
		try {
			prefs.getString("name", null);
			fail("tampered value was decrypted");
		} catch (RuntimeException e) {
			// The failed check is expected to surface as a RuntimeException whose cause is a
			// GeneralSecurityException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof GeneralSecurityException);
		}
	}
}
