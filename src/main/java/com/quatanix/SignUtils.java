/*
 * Turns a string into the lowercase hex form of its SHA-256 digest over UTF-8 bytes; sha256
 * digests raw bytes using a new MessageDigest per call, and toHexString renders the result.
 */
package com.quatanix;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignUtils {
	private static final String HEX_CHARS = "0123456789abcdef";
	private static final String UTF8 = "UTF-8";
	private static final String SHA256 = "SHA-256";
	
	private SignUtils() {}

	/**
	 * Two characters per byte, high nibble first; the mask drops sign-extended bits, so byte -1
	 * (0xFF) yields "ff", and a 32-byte digest gives 64 characters.
	 */
	private static String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {   
			sb.append(HEX_CHARS.charAt((b[i] >>> 4) & 0x0F));
			sb.append(HEX_CHARS.charAt(b[i] & 0x0F));
		} 
        return sb.toString();   	
	}
    /**
     * Returns null only when UTF-8 is unsupported; a null str throws.
     */
    public static String sha256Hex(String str) {  
        try {
			return toHexString(sha256(str.getBytes(UTF8)));
		} catch (UnsupportedEncodingException e) {
			System.out.println("MD5Util SHA256 \ufffd\ufffd\ufffd\u0733\ufffd\ufffd\ufffd" + e.getMessage());
		}  
		return null;
    }
    
    public static byte[] sha256(byte[] data) {
        return getDigestBySha().digest(data);
    }

    private static MessageDigest getDigestBySha() {
        try {
            return MessageDigest
                    .getInstance(SHA256);
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 provider surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
