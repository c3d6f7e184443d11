package com.cyrano.tvlauncher.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs and encodes request fields. Free of Android classes, so a server on a plain JVM can use it.
 *
 * Wire encoding of the whole protocol (Rc4, AES, Rsa and this class): lowercase hexadecimal,
 * two digits a byte; text is UTF-8 before it is encrypted or encoded.
 * - sign(s) = makeSign(s) = MD5 of s, in hex (32 digits). The api.php calls send
 *   sign = sign(plain + "&" + appKey), where plain is the unencrypted k=v&k=v body.
 * - encode(s) = decode(s) = toBytes(s) = the UTF-8 bytes of s in hex. The home requests send
 *   data = AES.encrypt_Aes(encode(seed), encode(secret), seed) and sign = Base64(rot13(seed)).
 */
public class SignUtils {

    public static String sign(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The login's name for sign. */
    public static String makeSign(String text) {
        return sign(text);
    }

    public static String encode(String text) {
        return hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The category page's name for encode: its request carries the same data field. */
    public static String decode(String text) {
        return encode(text);
    }

    /** The ranking page's name for encode. */
    public static String toBytes(String text) {
        return encode(text);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    /** Returns null when the text is not an even run of hex digits. */
    static byte[] unhex(String text) {
        if (text == null || text.length() % 2 != 0) return null;
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), 16), lo = Character.digit(text.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
