package com.zallalio.ttn.misc;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode with PKCS5 padding and a zero IV. The key is the first 32 UTF-8 bytes of
 * the key string, zero padded when shorter. Cipher text is Base64 without line breaks.
 */
public class AES256Cipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_LENGTH = 32;
    private static final byte[] IV = new byte[16];

    /** Encrypts the UTF-8 text and returns it as Base64. */
    public static String AES_Encode(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(IV));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /** Decrypts Base64 cipher text made by AES_Encode and returns the original text. */
    public static String AES_Decode(String cipherText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(IV));
        byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec keySpec(String key) {
        byte[] keyBytes = new byte[KEY_LENGTH];
        byte[] source = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(source, 0, keyBytes, 0, Math.min(source.length, KEY_LENGTH));
        return new SecretKeySpec(keyBytes, "AES");
    }
}
