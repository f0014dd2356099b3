package com.widget.util;

import com.widget.Jni;
import com.widget.LibApp;
import com.widget.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The "vdata" encoding shared with the server: AES/CBC/PKCS5 with key and vector, every byte then
 * xor-ed with the house pad, and Base64 text on the wire. Request parameters (vdata=), response
 * bodies typed application/x-vdata and the URL salt use it. Key, vector and house come from the
 * native library; while it is not loaded they stay all zero.
 */
public class vlk_code {
    private static final byte[] KEY = new byte[16], VECTOR = new byte[16], HOUSE = new byte[16];
    private static boolean inited;

    public vlk_code() {
        synchronized (KEY) {
            if (!inited) {
                new Jni().initVlkCode(LibApp.APP_CONTEXT, KEY, VECTOR, HOUSE);
                inited = true;
            }
        }
    }

    private static byte[] cipher(int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(VECTOR));
        return c.doFinal(data);
    }

    private static void house(byte[] data) {
        for (int i = 0; i < data.length; i++) data[i] ^= HOUSE[i % HOUSE.length];
    }

    public String encode(byte[] data) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, data);
            house(out);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            Logger.e(e);
            return null;
        }
    }

    /** Base64 text to the plain bytes, or null when it is not vdata. */
    public byte[] decode(String text) {
        try {
            byte[] in = Base64.getMimeDecoder().decode(text.trim());
            house(in);
            return cipher(Cipher.DECRYPT_MODE, in);
        } catch (Exception e) {
            Logger.e(e);
            return null;
        }
    }

    /** A body typed application/x-vdata to its UTF-8 text. */
    public String decode(byte[] body) {
        byte[] plain = decode(new String(body, StandardCharsets.US_ASCII));
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }
}
