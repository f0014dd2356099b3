/*
 * Encrypts strings with AES in CBC mode without padding. Input is zero-filled to a whole number of
 * blocks, and the ciphertext is returned as Base64. Decryption cuts the trailing zero bytes off
 * again. The singleton holds a prepared encrypt/decrypt cipher pair built from one key. The
 * two-argument methods instead build a new cipher from a given key on each call.
 */
package com.widget.crypt;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptPython
{
	private static String AES  = "AES";
	private static String AES_MODE = "AES/CBC/NoPadding";
	
	private static AESCryptPython _Instance;

	//IV Seed
	private final static byte[] ivBytes = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	Cipher cipherEncrypt ;
	Cipher cipherDecrypt ;

	//Singleton
	public synchronized static AESCryptPython getInstance( String aesKey ){
		// A non-null key always replaces the shared instance with a new one. A null key only
		// returns the current instance, which is null before the first keyed call.
		if(  aesKey != null ) _Instance = new AESCryptPython( aesKey );
		return _Instance ;
	}
	
	private AESCryptPython( String aesKey ){
		try{
			
			// The key's UTF-8 bytes must be 16, 24 or 32 long. Otherwise init throws, the error is
			// only printed, and both cipher fields stay null.
			SecretKeySpec keySpecEncrypt = new SecretKeySpec( aesKey.getBytes( "utf-8" ), AES );
			Cipher encryptCipher = Cipher.getInstance( AES_MODE );
			
			IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
			encryptCipher.init( Cipher.ENCRYPT_MODE, keySpecEncrypt, ivParameterSpec ) ;
			cipherEncrypt = encryptCipher ;

			SecretKeySpec keySpecDecrypt = new SecretKeySpec( aesKey.getBytes( "utf-8" ), AES );
			Cipher decryptCipher = Cipher.getInstance( AES_MODE );
			decryptCipher.init( Cipher.DECRYPT_MODE, keySpecDecrypt, new IvParameterSpec(ivBytes) ) ;
			cipherDecrypt = decryptCipher ;
		}catch( Exception ex ){
			ex.printStackTrace();
		}
	}
	
	public synchronized String encrypt( String input ){
		// NoPadding is used, so zero-pad the data to the AES block size
		int blockSize = cipherEncrypt.getBlockSize();
		// The plaintext uses the platform default charset, while the key uses UTF-8.
		byte[] plainTextBytes = input.getBytes();
		// For example, 20 bytes with a 16-byte block gives 20 + (16 - 4) = 32. An exact multiple
		// such as 32 gets no extra bytes.
		int paddedLength = plainTextBytes.length ;
		if( ( paddedLength % blockSize ) != 0 )
			paddedLength += ( blockSize - ( paddedLength % blockSize ) );
		byte[] plainTexts = new byte[ paddedLength ];
		System.arraycopy( plainTextBytes, 0, plainTexts, 0, plainTextBytes.length );
		try{
			byte[] encryptBytes = cipherEncrypt.doFinal( plainTexts );
			return new String( Base64.encode( encryptBytes, Base64.NO_WRAP ) );  // no '\r' and '\n' chars in the output
		}catch( Exception ex ){
			ex.printStackTrace();
		}
		return null ;
	}
	
	/**
	 * This takes raw ciphertext bytes, not Base64, so output from encrypt(String) must be
	 * Base64-decoded before it is passed in.
	 */
	public synchronized String decrypt( byte[] bytes )
	{
		try{
			byte[] bs = cipherDecrypt.doFinal( bytes );
			// Strip the trailing zero padding
            int lastRealIdx = bs.length;
            for (int i = bs.length - 1; i > 0; i--) {
                if (bs[i] == 0) {
                    continue;
                } else {
                    // For "abc" decrypted into 16 bytes, indexes 15 down to 3 are zero and index 2
                    // is not, so the string is built from the first 3 bytes.
                    lastRealIdx = i + 1;
                    break;
                }
            }
			return new String( bs, 0, lastRealIdx );
		}catch( Exception ex ){
			ex.printStackTrace();
		}
		return null ;
	}
	
	/**
	 * Builds a new cipher on each call and touches no shared field, so it needs no lock. The
	 * padding rules match encrypt(String).
	 */
	public String encrypt(String input, String key) {
		try {
			// NoPadding is used, so zero-pad the data to the AES block size
			Cipher cipher = Cipher.getInstance(AES_MODE);
			int blockSize = cipher.getBlockSize();
			byte[] plainTextBytes = input.getBytes();
			int paddedLength = plainTextBytes.length;
			if ((paddedLength % blockSize) != 0)
				paddedLength += (blockSize - (paddedLength % blockSize));
			byte[] plainTexts = new byte[paddedLength];
			System.arraycopy(plainTextBytes, 0, plainTexts, 0, plainTextBytes.length);

			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), AES),
					new IvParameterSpec(ivBytes));
			byte[] encryptBytes = cipher.doFinal(plainTexts);
			return new String(Base64.encode(encryptBytes, Base64.NO_WRAP));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public String decrypt(String base64, String key) {
		try {
			// Unlike decrypt(byte[]), this accepts the Base64 text produced by the encrypt
			// methods.
			byte[] encryptBytes = Base64.decode(base64, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(AES_MODE);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), AES),
					new IvParameterSpec(ivBytes));
			byte[] bs = cipher.doFinal(encryptBytes);
			// Strip the trailing zero padding
			int lastRealIdx = bs.length;
			for (int i = bs.length - 1; i > 0; i--) {
				if (bs[i] == 0) {
					continue;
				} else {
					lastRealIdx = i + 1;
					break;
				}
			}
			return new String(bs, 0, lastRealIdx);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
