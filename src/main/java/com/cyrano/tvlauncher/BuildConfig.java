package com.cyrano.tvlauncher;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "zhui.guang.tv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 120;
    public static final String VERSION_NAME = "9.95";
}
