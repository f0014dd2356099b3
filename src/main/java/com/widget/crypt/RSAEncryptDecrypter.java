/*
 * RSA helpers that use PKCS#1 v1.5 padding in ECB mode. A shared instance is built when the class
 * loads. It uses the Base64 public key returned by Jni and keeps a ready public-key encrypt cipher
 * for repeated calls. The static methods parse an X.509 public key or a PKCS#8 private key on
 * every call. They can also generate a fresh key pair.
 */
package com.widget.crypt;

import android.util.Base64;
import android.util.Log;

import com.widget.Jni;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAEncryptDecrypter {
    /**
     * Used only when generating a key pair; keys passed in may be of any size.
     */
    public static final int KEY_LENGTH = 2048;

    public static final String RSA = "RSA";

    public static final String ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";

    // Encrypting cipher initialized with the public key
    Cipher cipherEncrypt ;

    /**
     * A bad or undecodable key does not fail class loading. The constructor prints the error and
     * leaves cipherEncrypt null.
     */
    static RSAEncryptDecrypter _Instance = new RSAEncryptDecrypter(
            Base64.decode( new Jni().getRsaPublicKey(), Base64.DEFAULT ) );

    public static RSAEncryptDecrypter getInstance() {
        return _Instance ;
    }

    // Spec: X.509 encoded public key bytes
    public RSAEncryptDecrypter( byte[] pblc_keyspec_base64 ){
        // The argument must already be Base64-decoded X.509 (DER) bytes, as the static instance
        // shows.
        try{
            X509EncodedKeySpec  publicKeySpec = new X509EncodedKeySpec( pblc_keyspec_base64 );
            PublicKey           publicKey = KeyFactory.getInstance( RSA ).generatePublic( publicKeySpec );

            Cipher tmpCipher = Cipher.getInstance( ECB_PKCS1_PADDING );
            tmpCipher.init( Cipher.ENCRYPT_MODE, publicKey );
            cipherEncrypt = tmpCipher ;
        }catch( Exception ex ){
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized because one Cipher object is shared by all callers. With PKCS#1 padding and a
     * 2048-bit key, input can be at most 256 - 11 = 245 bytes. Any failure returns null.
     */
    public synchronized byte[] encrypt( byte[] plainBytes ) {
        try{
            return cipherEncrypt.doFinal( plainBytes );
        } catch( Exception ex ){
            ex.printStackTrace();
        }
        return null ;
    }

	/**
     * Encrypted by public key
     * @param plainTextData Plain data
     */
    public static byte[] encryptByPublicKey( byte[] plainTextData, byte[] pblc_keyspec_base64 ) {
        // Parses the key and creates a cipher on every call, so the method holds no state. Errors
        // are printed and null is returned.
        try {
            // 取得公钥
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec( pblc_keyspec_base64 ) ;
            KeyFactory keyFactory = KeyFactory.getInstance( RSA );
            PublicKey publicKey = keyFactory.generatePublic( x509KeySpec );

            // 对数据加密
            Cipher cipher = Cipher.getInstance( ECB_PKCS1_PADDING );
            cipher.init( Cipher.ENCRYPT_MODE, publicKey );
            return cipher.doFinal( plainTextData );
        } catch( Exception ex ){
            ex.printStackTrace();
        }
        return null ;
    }

    /**
     * Encrypted by private key
     * @param plainTextData Plain data
     */
    public static byte[] encryptByPrivateKey( byte[] plainTextData, byte[] prvt_keyspec_base64 ) {
        // Same flow as encryptByPublicKey, but the key is read as PKCS#8 private key bytes.
        try {
            // 取得私钥
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec( prvt_keyspec_base64 );
            KeyFactory keyFactory = KeyFactory.getInstance( RSA );
            PrivateKey privateKey = keyFactory.generatePrivate( pkcs8KeySpec );

            // Encrypt the data with the private key
            Cipher cipher = Cipher.getInstance( ECB_PKCS1_PADDING );
            cipher.init( Cipher.ENCRYPT_MODE, privateKey );
            return cipher.doFinal( plainTextData );
        } catch( Exception ex ){
            ex.printStackTrace();
        }
        return null ;
    }

    /**
     * Using private key decryption
     * @param encrypedData ciphertext
     * @return PlainText
     */
    public static byte[] decryptByPrivateKey( byte[] encrypedData, byte[] prvt_keyspec_base64 )
            throws Exception {
        // Unlike the other helpers, this one lets key-parsing and decryption exceptions reach the
        // caller instead of returning null.
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec( prvt_keyspec_base64 );
        KeyFactory keyFactory = KeyFactory.getInstance( RSA );
        PrivateKey privateKey = keyFactory.generatePrivate( pkcs8KeySpec );

        // Decrypt the data with the private key
        Cipher cipher = Cipher.getInstance( ECB_PKCS1_PADDING );
        cipher.init( Cipher.DECRYPT_MODE, privateKey );
        
        return cipher.doFinal( encrypedData );
    }

    /**
     * Generate public and private key pairs
     */
    public static KeyPair generateRSAKey() {
        KeyPairGenerator keyPairGen = null;
        try {
            // A missing RSA provider is logged and rethrown as an unchecked exception, so this
            // method never returns null.
            keyPairGen = KeyPairGenerator.getInstance(RSA);
        } catch (NoSuchAlgorithmException e) {
            Log.e(RSAEncryptDecrypter.class.getName(), e.getMessage(), e);
            throw new RuntimeException(e);
        }
        // Initialize the key length
        keyPairGen.initialize(KEY_LENGTH);
        return keyPairGen.genKeyPair();
    }

}
