package com.cyrano.tvlauncher.utils;

/** Secrets of the stored settings; one secret with PrefKeys.RC4_KEY. */
public class CryptoKeys {
    public static final String RC4_KEY = PrefKeys.RC4_KEY;
}
