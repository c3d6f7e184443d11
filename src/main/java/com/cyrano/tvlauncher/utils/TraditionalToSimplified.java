/*
 * Converts a title through TextConverter and returns the input unchanged when it is null, blank,
 * or the conversion throws.
 */
package com.cyrano.tvlauncher.utils;

import text.convert.TextConverter;

public class TraditionalToSimplified {
    public static String convert(String title) {
        if (title == null || title.trim().isEmpty()) return title;
        try {
            return TextConverter.create().convert(title);
        } catch (Exception e) {
            return title;
        }
    }
}
