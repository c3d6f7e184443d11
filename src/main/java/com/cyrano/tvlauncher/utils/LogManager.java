/*
 * Static level-and-keyword gate for logging, shared by the whole app. init() runs once: it reads
 * the build's DEBUG flag into sIsDebugMode and sets the level to LEVEL_NONE, so no level passes
 * until setLogLevel lowers it. Each v/d/i/w/e overload checks isLoggable against the shared
 * sLogLevel and, only if that passes, hands the message to shouldLog. shouldLog requires a debug
 * build and then matches the message against LogKeywordConfig.FILTER_KEYWORDS. printStackTrace and
 * longLog apply the same DEBUG gate before building frame text or cutting a message into chunks.
 */
package com.cyrano.tvlauncher.utils;

import logconfig.LogKeywordConfig;

import com.cyrano.tvlauncher.BuildConfig;

/**
 * 日志管理器 - 提供全局级别控制
 */
public class LogManager {

    /** 日志级别：VERBOSE */
    public static final int LEVEL_VERBOSE = 0;
    /** 日志级别：DEBUG */
    public static final int LEVEL_DEBUG = 1;
    /** 日志级别：INFO */
    public static final int LEVEL_INFO = 2;
    /** 日志级别：WARN */
    public static final int LEVEL_WARN = 3;
    /** 日志级别：ERROR */
    public static final int LEVEL_ERROR = 4;
    /** 日志级别：NONE（关闭日志） */
    public static final int LEVEL_NONE = 5;

    private static final String DEFAULT_TAG = "CyranoTV";
    /**
     * Chunk size for longLog; a message must be longer than this many chars before it is split.
     */
    private static final int MAX_LOG_LENGTH = 3000;

    /**
     * Until init() runs, the level is LEVEL_DEBUG and debug mode is false, so shouldLog rejects
     * every message.
     */
    private static boolean sInitialized = false;
    private static int sLogLevel = LEVEL_DEBUG;
    private static boolean sIsDebugMode = false;

    // ==================== 初始化 ====================

    /**
     * 初始化日志管理器
     * 自动检测是否为debug构建，默认关闭日志
     */
    public static void init() {
        // Later calls return here, so a level set through setLogLevel after the first init() is
        // not reset to LEVEL_NONE.
        if (sInitialized) {
            return;
        }

        // 检测是否为debug构建
        sIsDebugMode = isDebugBuild();
        // 默认日志级别关闭
        sLogLevel = LEVEL_NONE;

        sInitialized = true;
    }

    /**
     * 检测是否为debug构建
     */
    private static boolean isDebugBuild() {
        // Reads the static DEBUG field by reflection with a null receiver; any exception, such as
        // a missing field, counts as a debug build.
        try {
            // 通过BuildConfig.DEBUG判断
            return BuildConfig.class.getField("DEBUG").getBoolean(null);
        } catch (Exception e) {
            // 如果无法获取BuildConfig，默认为debug模式
            return true;
        }
    }

    // ==================== 核心判断方法 ====================

    /**
     * 判断某个日志级别是否应该输出
     * @param level 要检查的日志级别
     * @return true表示应该输出
     */
    public static boolean isLoggable(int level) {
        // Passes levels from the threshold up to ERROR, and LEVEL_NONE itself never passes. With
        // sLogLevel = LEVEL_WARN (3), ERROR (4) and WARN (3) pass and INFO (2) fails; with
        // LEVEL_NONE (5), nothing passes.
        return level >= sLogLevel && level < LEVEL_NONE;
    }

    /**
     * 获取当前日志级别
     */
    public static int getLogLevel() {
        return sLogLevel;
    }

    // ==================== 设置方法 ====================

    /**
     * 设置日志级别
     * @param level LEVEL_VERBOSE/DEBUG/INFO/WARN/ERROR/LEVEL_NONE
     */
    public static void setLogLevel(int level) {
        // No range check: a negative value lets every real level through, and any value of 5 or
        // more blocks them all.
        sLogLevel = level;
    }

    // ==================== 日志方法 ====================

    /**
     * VERBOSE级别日志
     */
    public static void v(String msg) {
        // Every overload below follows this pattern with only the level constant changed;
        // shouldLog receives msg alone, so keyword filtering never looks at the tag or Throwable.
        if (isLoggable(LEVEL_VERBOSE)) {
            shouldLog(msg);
        }
    }

    /**
     * VERBOSE级别日志
     */
    public static void v(String tag, String msg) {
        if (isLoggable(LEVEL_VERBOSE)) {
            shouldLog(msg);
        }
    }

    /**
     * VERBOSE级别日志（带异常）
     */
    public static void v(String tag, String msg, Throwable t) {
        if (isLoggable(LEVEL_VERBOSE)) {
            shouldLog(msg);
        }
    }

    /**
     * DEBUG级别日志
     */
    public static void d(String msg) {
        if (isLoggable(LEVEL_DEBUG)) {
            shouldLog(msg);
        }
    }

    /**
     * DEBUG级别日志
     */
    public static void d(String tag, String msg) {
        if (isLoggable(LEVEL_DEBUG)) {
            shouldLog(msg);
        }
    }

    /**
     * DEBUG级别日志（带异常）
     */
    public static void d(String tag, String msg, Throwable t) {
        if (isLoggable(LEVEL_DEBUG)) {
            shouldLog(msg);
        }
    }

    /**
     * INFO级别日志
     */
    public static void i(String msg) {
        if (isLoggable(LEVEL_INFO)) {
            shouldLog(msg);
        }
    }

    /**
     * INFO级别日志
     */
    public static void i(String tag, String msg) {
        if (isLoggable(LEVEL_INFO)) {
            shouldLog(msg);
        }
    }

    /**
     * INFO级别日志（带异常）
     */
    public static void i(String tag, String msg, Throwable t) {
        if (isLoggable(LEVEL_INFO)) {
            shouldLog(msg);
        }
    }

    /**
     * WARN级别日志
     */
    public static void w(String msg) {
        if (isLoggable(LEVEL_WARN)) {
            shouldLog(msg);
        }
    }

    /**
     * WARN级别日志
     */
    public static void w(String tag, String msg) {
        if (isLoggable(LEVEL_WARN)) {
            shouldLog(msg);
        }
    }

    /**
     * WARN级别日志（带异常）
     */
    public static void w(String tag, String msg, Throwable t) {
        if (isLoggable(LEVEL_WARN)) {
            shouldLog(msg);
        }
    }

    /**
     * ERROR级别日志
     */
    public static void e(String msg) {
        if (isLoggable(LEVEL_ERROR)) {
            shouldLog(msg);
        }
    }

    /**
     * ERROR级别日志
     */
    public static void e(String tag, String msg) {
        if (isLoggable(LEVEL_ERROR)) {
            shouldLog(msg);
        }
    }

    /**
     * ERROR级别日志（带异常）
     */
    public static void e(String tag, String msg, Throwable t) {
        if (isLoggable(LEVEL_ERROR)) {
            shouldLog(msg);
        }
    }

    // ==================== 特殊日志方法 ====================

    /**
     * 构建StackTrace文本（仅DEBUG级别可用时）
     */
    public static void printStackTrace(String tag) {
        if (!isLoggable(LEVEL_DEBUG)) return;
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append("StackTrace:\n");
        // Skips the first three frames and stops before index 15, so at most 12 frames are
        // appended.
        for (int i = 3; i < Math.min(stack.length, 15); i++) {
            sb.append("  at ").append(stack[i].toString()).append("\n");
        }
    }

    /**
     * 长日志分段处理（仅DEBUG级别可用时）
     */
    public static void longLog(String tag, String msg) {
        if (!isLoggable(LEVEL_DEBUG)) return;
        // Messages of 3000 chars or less return here; msg must be non-null once the DEBUG check
        // passes, because length() is called on it.
        if (msg.length() <= MAX_LOG_LENGTH) {
            return;
        }
        int offset = 0;
        // Ceiling division: a 7000-char message gives (7000 + 2999) / 3000 = 3 parts.
        int part = (msg.length() + MAX_LOG_LENGTH - 1) / MAX_LOG_LENGTH;
        for (int i = 0; i < part; i++) {
            // For that example the chunks are [0,3000), [3000,6000) and [6000,7000), with the last
            // clipped to the message length, tagged tag[1/3] to tag[3/3].
            int end = Math.min(offset + MAX_LOG_LENGTH, msg.length());
            String sub = msg.substring(offset, end);
            String partTag = tag + "[" + (i + 1) + "/" + part + "]";
            offset = end;
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 判断是否应该输出日志（只输出debug构建）
     */
    private static boolean shouldLog(String tag) {
        // 只在debug构建下输出
        if (!sIsDebugMode) {
            return false;
        }
        
        String[] keywords = LogKeywordConfig.FILTER_KEYWORDS;
        // A null or empty keyword list, or a null message, lets everything through; otherwise any
        // non-null keyword found as a substring accepts the message, and no match returns false.
        if (keywords == null || keywords.length == 0) return true;
        if (tag == null) return true;
        for (String keyword : keywords) {
            if (keyword != null && tag.contains(keyword)) return true;
        }
        return false;
    }

    /**
     * 获取日志级别名称
     */
    private static String getLevelName(int level) {
        // Any value outside 0..5 gives UNKNOWN.
        switch (level) {
            case LEVEL_VERBOSE: return "VERBOSE";
            case LEVEL_DEBUG: return "DEBUG";
            case LEVEL_INFO: return "INFO";
            case LEVEL_WARN: return "WARN";
            case LEVEL_ERROR: return "ERROR";
            case LEVEL_NONE: return "NONE";
            default: return "UNKNOWN";
        }
    }
}
