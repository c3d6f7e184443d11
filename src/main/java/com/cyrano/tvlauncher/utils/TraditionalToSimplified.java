package com.cyrano.tvlauncher.utils;

import chinese.ChineseConverter;

public class TraditionalToSimplified {
    public static String convert(String title) {
        if (title == null || title.trim().isEmpty()) return title;
        try {
            return ChineseConverter.toSimplified(title);
        } catch (Exception e) {
            return title;
        }
    }
}
