package brimedor;

import android.util.Base64;

/**
 * an encrypted value: initialisation vector, MAC over IV and cipher text, and the cipher text;
 * the text form is their Base64 forms joined by ':'
 */
public class CipherText {
	final byte[] iv;
	final byte[] mac;
	final byte[] cipherText;

	CipherText(byte[] iv, byte[] mac, byte[] cipherText) {
		this.iv = iv;
		this.mac = mac;
		this.cipherText = cipherText;
	}

	/**
	 * @param serialized the form written by {@link #toString()}
	 * @throws IllegalArgumentException if it is not of that form
	 */
	public CipherText(String serialized) {
		// The limit -1 keeps trailing empty fields, so "a:b:" gives three parts with the last one
		// empty; any count other than three is refused.
		String[] parts = serialized.split(":", -1);
		if (parts.length != 3) {
			throw (new IllegalArgumentException("not a cipher text"));
		}
		// Base64.decode throws IllegalArgumentException on bad input, which is the documented
		// exception.
		this.iv = Base64.decode(parts[0], Base64.NO_WRAP);
		this.mac = Base64.decode(parts[1], Base64.NO_WRAP);
		this.cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
	}

	@Override
	public String toString() {
		return(Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mac, Base64.NO_WRAP) + ":"
				+ Base64.encodeToString(cipherText, Base64.NO_WRAP));
	}
}
