package brimedor;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * the key pair used by {@link CryptoHelper}: an AES key for the cipher and an HMAC-SHA256 key for the integrity check
 */
public class CryptoKey {
	final SecretKey confidentialityKey;
	final SecretKey integrityKey;

	/**
	 * No length check is made here; createKey and stringToKey both pass 32-byte keys.
	 */
	CryptoKey(byte[] aesKey, byte[] hmacKey) {
		this.confidentialityKey = new SecretKeySpec(aesKey, "AES");
		this.integrityKey = new SecretKeySpec(hmacKey, CryptoHelper.HMAC_ALGORITHM);
	}
}
