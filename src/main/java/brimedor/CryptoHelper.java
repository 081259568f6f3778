package brimedor;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * authenticated encryption for {@link SecureStorage}: AES/CBC/PKCS5Padding with a random IV,
 * then HMAC-SHA256 over IV and cipher text (encrypt-then-MAC); keys derived with PBKDF2
 */
public class CryptoHelper {
	static final String HMAC_ALGORITHM = "HmacSHA256";
	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String PBE_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final int PBE_ITERATIONS = 10000;
	private static final int AES_KEY_BYTES = 32;
	private static final int HMAC_KEY_BYTES = 32;
	private static final int IV_BYTES = 16;

	private static volatile boolean providerChecked = false;

	private CryptoHelper() {
	}

	/**
	 * derives the AES and HMAC keys (256 bits each) from the password and salt
	 */
	public static CryptoKey createKey(String password, byte[] salt) throws GeneralSecurityException {
		// 512 bits are asked for: (32 + 32) * 8. The first 32 bytes become the AES key and the
		// next 32 the HMAC key, so the two keys share no bytes.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBE_ITERATIONS, (AES_KEY_BYTES + HMAC_KEY_BYTES) * 8);
		byte[] bytes = SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(spec).getEncoded();
		return(new CryptoKey(Arrays.copyOfRange(bytes, 0, AES_KEY_BYTES), Arrays.copyOfRange(bytes, AES_KEY_BYTES, AES_KEY_BYTES + HMAC_KEY_BYTES)));
	}

	/**
	 * @return "aesKey:hmacKey", both Base64
	 */
	public static String keyToString(CryptoKey key) {
		return(Base64.encodeToString(key.confidentialityKey.getEncoded(), Base64.NO_WRAP) + ":"
				+ Base64.encodeToString(key.integrityKey.getEncoded(), Base64.NO_WRAP));
	}

	/**
	 * @param s the form written by {@link #keyToString(CryptoKey)}
	 * @throws InvalidKeyException if s is not of that form
	 */
	public static CryptoKey stringToKey(String s) throws InvalidKeyException {
		// null gives zero parts. The limit -1 turns "x:" into two parts, which the length check
		// then refuses, so every malformed string ends in InvalidKeyException.
		String[] parts = s == null ? new String[0] : s.split(":", -1);
		if (parts.length != 2) {
			throw (new InvalidKeyException("not a key pair"));
		}
		try {
			byte[] aesKey = Base64.decode(parts[0], Base64.NO_WRAP);
			byte[] hmacKey = Base64.decode(parts[1], Base64.NO_WRAP);
			// Both keys must be 32 bytes, the sizes createKey produces. A shorter key is refused
			// here and does not fail later in Cipher.init.
			if (aesKey.length != AES_KEY_BYTES || hmacKey.length != HMAC_KEY_BYTES) {
				throw (new InvalidKeyException("wrong key length"));
			}
			return(new CryptoKey(aesKey, hmacKey));
		} catch (IllegalArgumentException e) {
			throw (new InvalidKeyException("not Base64", e));
		}
	}

	/**
	 * encrypts the UTF-8 bytes of the text with a fresh random IV and signs IV and cipher text
	 */
	public static CipherText encrypt(String plaintext, CryptoKey key) throws UnsupportedEncodingException, GeneralSecurityException {
		byte[] iv = new byte[IV_BYTES];
		// Every call gets a new IV. With the same key and IV, equal plaintext prefixes would give
		// equal cipher-text blocks.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key.confidentialityKey, new IvParameterSpec(iv));
		byte[] cipherText = cipher.doFinal(plaintext.getBytes("UTF-8"));
		// The MAC covers the cipher text, not the plaintext, so decrypt can check it before
		// anything is decrypted.
		return(new CipherText(iv, mac(iv, cipherText, key), cipherText));
	}

	/**
	 * checks the MAC, then decrypts
	 * @throws GeneralSecurityException if the MAC does not match (tampered data or another key)
	 */
	public static String decrypt(CipherText ct, CryptoKey key) throws UnsupportedEncodingException, GeneralSecurityException {
		// The MAC is checked before the cipher runs, so changed IVs or cipher texts are refused
		// without being decrypted or unpadded.
		if (!constantTimeEquals(mac(ct.iv, ct.cipherText, key), ct.mac)) {
			throw (new GeneralSecurityException("MAC mismatch"));
		}
		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key.confidentialityKey, new IvParameterSpec(ct.iv));
		return(new String(cipher.doFinal(ct.cipherText), "UTF-8"));
	}

	/**
	 * called before SecureStorage asks for SHA1PRNG of the provider "Crypto"; registers nothing:
	 * where that provider is missing (Android P and later, plain JVMs) SecureStorage itself falls back to the
	 * default SHA1PRNG, and the platform's SecureRandom is seeded by the system
	 */
	public static void initProvider() {
		// The provider is looked up and logged only on the first call in a process.
		if (!providerChecked) {
			providerChecked = true;
			AppLog.logDebug("provider Crypto " + (Security.getProvider("Crypto") == null ? "not available, default used" : "available"));
		}
	}

	private static byte[] mac(byte[] iv, byte[] cipherText, CryptoKey key) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(HMAC_ALGORITHM);
		mac.init(key.integrityKey);
		// The IV goes in first, so the MAC binds the IV too: putting another IV in front of a
		// stored cipher text fails the check.
		mac.update(iv);
		return(mac.doFinal(cipherText));
	}

	private static boolean constantTimeEquals(byte[] a, byte[] b) {
		// HMAC-SHA256 output is always 32 bytes, so a length mismatch means the stored MAC is
		// malformed.
		if (a.length != b.length) {
			return(false);
		}
		int diff = 0;
		for (int i = 0; i < a.length; i++) {
			// The XORs are ORed over all bytes with no early exit, so the time taken does not
			// depend on where the first difference is.
			diff |= a[i] ^ b[i];
		}
		return(diff == 0);
	}
}
