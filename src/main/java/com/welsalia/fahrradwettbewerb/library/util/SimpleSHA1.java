/*
 * Hashes a string's UTF-8 bytes with SHA-1 and renders the 20-byte digest as 40 lowercase hex
 * characters. convertToHex turns each byte into two digits, high nibble first.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleSHA1 {

	private static final Logger logger = Logger.getLogger(SimpleSHA1.class);

	public static String sha1(String msg) {
		
		// Stays null when either checked exception is caught and logged, so callers receive null
		// instead of an exception.
		String sha1 = null;
		
		try {
			MessageDigest cript = MessageDigest.getInstance("SHA-1");
			byte[] msgBytes = msg.getBytes("UTF-8");
			cript.update(msgBytes, 0, msgBytes.length);
			sha1 = convertToHex(cript.digest());
		} catch (NoSuchAlgorithmException e) {
			logger.e("failed to create sha1 checksum hash! ", e);
		} catch (UnsupportedEncodingException e) {
			logger.e("failed to create sha1 checksum hash! ", e);
		}
		
		return sha1;
	}
	
	private static String convertToHex(byte[] data) { 
        StringBuilder buf = new StringBuilder();
        for (byte inByte : data) { 
            // The mask keeps the high nibble correct for negative bytes after sign extension.
            int halfbyte = (inByte >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                // Values 10–15 map to 'a'–'f'; e.g. byte 0x3C appends '3', then the second pass
                // appends 'c'.
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = inByte & 0x0F;
            } while (two_halfs++ < 1);
        } 
        return buf.toString();
    } 
}
