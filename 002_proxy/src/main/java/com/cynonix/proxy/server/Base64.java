package com.cynonix.proxy.server;

/**
 * Base64 text for the bytes that the Axis object serializers carry.
 */
public class Base64 {

	public static String encode(byte[] bytes) {
		// No line breaks are written; decode would accept them anyway.
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
