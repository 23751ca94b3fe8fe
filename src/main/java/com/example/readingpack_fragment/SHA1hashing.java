/*
 * Hashes text with SHA-1 and returns the digest as hex.
 */
package com.example.readingpack_fragment;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1hashing {

	/**
	 * Lower-case hex SHA-1 of the text's UTF-8 bytes, as the backend stores passwords.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			// %02x on a byte gives two unsigned digits, for example -1 as ff and 10 as 0a, so the
			// result is always 40 characters long.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
