/*
 * Contract for turning a URL string into a signed one; HmacUrlSigner implements it.
 */
package brimedor;

public interface UrlSigner {
	String signUrl(String url); 
}
