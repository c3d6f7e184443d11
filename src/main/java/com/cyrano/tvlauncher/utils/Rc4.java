package com.cyrano.tvlauncher.utils;

import java.nio.charset.StandardCharsets;

/**
 * RC4 as used by the api.php requests and answers (cipher mode 1) and by the stored settings.
 * Key and text are UTF-8; the cipher text is lowercase hex (see SignUtils). Free of Android
 * classes, so a server on a plain JVM can use it.
 */
public class Rc4 {

    /** Returns the hex cipher text, or null for a null text or an empty key. */
    public static String encry_RC4_string(String data, String key) {
        if (data == null || key == null || key.isEmpty()) return null;
        return SignUtils.hex(rc4(data.getBytes(StandardCharsets.UTF_8), key));
    }

    /** Returns the plain text, or "" for an empty or malformed cipher text or an empty key. */
    public static String decry_RC4(String data, String key) {
        byte[] bytes = SignUtils.unhex(data);
        if (bytes == null || key == null || key.isEmpty()) return "";
        return new String(rc4(bytes, key), StandardCharsets.UTF_8);
    }

    private static byte[] rc4(byte[] input, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[input.length];
        for (int n = 0, i = 0, j = 0; n < input.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (input[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
