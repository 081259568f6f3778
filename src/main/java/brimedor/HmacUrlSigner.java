package brimedor;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public class HmacUrlSigner implements UrlSigner {
	private byte[]	secretKey;

	public HmacUrlSigner(String key) throws IOException {
		// The key arrives in URL-safe Base64; mapping '-' and '_' back to '+' and '/' lets the
		// standard decoder read it.
		String encodedKey = key.replace('-','+').replace('_','/');
		AppLog.logDebug("Private key loaded");
		secretKey = Base64.decode(encodedKey);
	}

	@Override
	public String signUrl(String url) {
		String signedUrl = null;
		try {
			URL inputUrl = new URL(url);
			// Only path and query are signed, never scheme or host. Without a query the path keeps
			// a bare '?', so "/p" becomes "/p?&signature=...".
			String resourcePath = inputUrl.getPath() + '?' + (inputUrl.getQuery() == null ? "" : inputUrl.getQuery());
			String signedResource = signResource(resourcePath);
			signedUrl = inputUrl.getProtocol() + "://" + inputUrl.getAuthority() + signedResource;
			AppLog.logDebug("signed url: " + signedUrl);
		} catch (Exception e) {
			AppLog.logException("Failed in signing the url", e);
		}
		// Null on any failure, including a malformed URL.
		return signedUrl;
	}

	private String signResource(String resource) throws InvalidKeyException, NoSuchAlgorithmException {
		// Build the result string
		String result = resource;

		// Get an hmac_sha1 key from the raw key bytes
		SecretKeySpec signingKey = new SecretKeySpec(secretKey, "HmacSHA1");

		// Get an hmac_sha1 Mac instance and initialize with the signing key
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signingKey);

		// Compute the hmac on input data bytes
		byte[] rawHmac = mac.doFinal(result.getBytes());

		// Base64-encode the hmac
		String signature = Base64.encodeBytes(rawHmac);

		// base64 is not friend with url
		signature = signature.replace('+','-').replace('/','_');

		// Concatenated the base64 encoded signature
		result += "&signature=" + signature;

		return result;
	}
}
