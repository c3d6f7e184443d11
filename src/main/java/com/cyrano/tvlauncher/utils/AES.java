package com.cyrano.tvlauncher.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding (cipher mode 3). The key is the UTF-8 bytes of its text (16, 24 or 32
 * bytes), the IV the UTF-8 bytes of its text (16 bytes); the cipher text is lowercase hex (see
 * SignUtils). Free of Android classes, so a server on a plain JVM can use it.
 */
public class AES {

    /** Throws IllegalStateException when the key or IV does not fit AES. */
    public static String encrypt_Aes(String key, String data, String iv) {
        try {
            return SignUtils.hex(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the text does not decrypt with this key and IV. */
    public static String decrypt_Aes(String key, String data, String iv) {
        byte[] bytes = SignUtils.unhex(data);
        if (bytes == null) return null;
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(bytes), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
