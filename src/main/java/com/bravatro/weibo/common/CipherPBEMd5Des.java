/*
 * Encrypts and decrypts strings with password-based MD5/DES, returning Base64 text. Each encrypt
 * call draws a fresh random salt and keeps it in the instance. The caller reads that salt with
 * getSaltStr right after encrypting and passes it, with the same password, to decrypt. The
 * iteration count is shared by both directions.
 */
package com.bravatro.weibo.common;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/** 使用基于口令的加密算法PBE - password-based encryption */
@SuppressWarnings("deprecation")
public class CipherPBEMd5Des {
	public static final String ALGORITHM = "PBEWITHMD5ANDDES";
	/**
	 * Encryption and decryption must use the same count, or the derived key differs and decryption
	 * fails.
	 */
	private static final int ITERATIONCOUNT = 190;
	private String saltStr;

	@SuppressLint("TrulyRandom")
	private byte[] getSalt() throws Exception {
		// Gives 32 seed bytes, a new value on every call, so encrypting the same text twice gives
		// different ciphertext.
		return new SecureRandom().generateSeed(32); // 返回指定数量的种子字节
	}

	private Key getPBEKey(String password) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);	// Key工厂
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());		// PBEKeySpec（由口令生成）
		SecretKey secretKey = factory.generateSecret(keySpec);				// SecretKey（密钥）
		return secretKey;
	}

	public String encrypt(String plaintext, String password) throws Exception {
		Key secretKey = getPBEKey(password);					// Key
		byte[] salt = getSalt();
		// Each encrypt call overwrites this field, so it must be read before the instance encrypts
		// again.
		saltStr = Base64.encodeToString(salt, Base64.DEFAULT);	// Base64.decode(saltStr, Base64.DEFAULT) -> salt
		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATIONCOUNT); // 参数规范
		Cipher cipher = Cipher.getInstance(ALGORITHM);				// Cipher 对象
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);		// 初始化Cipher类
		byte[] ciphertextBytes = cipher.doFinal(plaintext.getBytes("UTF-8")); // 加密
		return Base64.encodeToString(ciphertextBytes, Base64.DEFAULT);
	}

	public String getSaltStr() {
		return saltStr;
	}
	
	public String decrypt(String ciphertext, String password, String saltStr) throws Exception {

		Key secretKey = getPBEKey(password);	// Key
		byte[] salt = Base64.decode(saltStr, Base64.DEFAULT);
		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATIONCOUNT); // 参数规范
		Cipher cipher = Cipher.getInstance(ALGORITHM);				// Cipher 对象
		cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);		// 初始化Cipher类
		byte[] passDec = cipher.doFinal(Base64.decode(ciphertext, Base64.DEFAULT));

		// The plaintext was encoded as UTF-8 before encrypting; here the bytes are decoded with
		// the platform default charset.
		return new String(passDec);
	}
}
