package com.cyrano.tvlauncher.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding (cipher mode 2). The app holds one key, the public one (X.509 DER in hex),
 * and uses it both ways: it encrypts requests with it and decrypts answers that the server
 * encrypted with the private key. The server passes its private key (PKCS#8 DER in hex) to the
 * same two methods. Text is UTF-8, cut into blocks of (key bytes - 11) before encryption; the
 * cipher text is the encrypted blocks one after the other, in lowercase hex (see SignUtils). Free
 * of Android classes, so a server on a plain JVM can use it.
 */
public class Rsa {

    public static String encrypt_Rsa(String data, String key) throws Exception {
        Key k = key(key);
        return SignUtils.hex(run(Cipher.ENCRYPT_MODE, k, data.getBytes(StandardCharsets.UTF_8), size(k) - 11));
    }

    /** Returns null when the text does not decrypt with this key. */
    public static String decrypt_Rsa(String data, String key) {
        byte[] bytes = SignUtils.unhex(data);
        if (bytes == null) return null;
        try {
            Key k = key(key);
            return new String(run(Cipher.DECRYPT_MODE, k, bytes, size(k)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] run(int mode, Key key, byte[] input, int block) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < input.length; i += block) {
            byte[] part = cipher.doFinal(input, i, Math.min(block, input.length - i));
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static int size(Key key) {
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static Key key(String hex) throws GeneralSecurityException {
        byte[] der = SignUtils.unhex(hex);
        if (der == null) throw new GeneralSecurityException("key is not hex");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        try {
            return factory.generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException e) {
            return factory.generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }
}
