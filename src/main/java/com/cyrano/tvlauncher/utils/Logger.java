/*
 * Keyword gate on message text, separate from LogManager. Every d/i/w/e/v overload passes only msg
 * to shouldLog and returns when it is rejected; tag and Throwable arguments play no part.
 * shouldLog reads three public static fields shared by all callers in this order: ENABLED, then
 * EXCLUDE_KEYWORDS, then FILTER_KEYWORDS. The add, clear and set methods replace those arrays
 * rather than editing them in place.
 */
package com.cyrano.tvlauncher.utils;

/**
 * 日志工具类 - 支持关键字过滤
 * 使用方法:
 * 1. Logger.ENABLED = false; - 全局禁用日志
 * 2. Logger.addFilterKeyword("SKIP"); - 添加过滤关键字
 * 3. 在代码中使用 Logger.d("[SKIP]...") 会自动匹配
 */
public class Logger {
    private static final String TAG = "CyranoTV";
    
    // 全局开关
    public static boolean ENABLED = true;
    
    // 过滤关键字列表（包含其中任意一个关键字才打印）
    public static String[] FILTER_KEYWORDS = {
        "解析响应",
        "后台返回参数",
        "设置超时时间",
        "Maxtimeout无效",
        "播放错误",
        "换源",
        "切换软解码",
        "4K视频",
        "硬解码失败",
        "VideoPlay",
        "ProgressSave",
        "DBSave",
        "SeekPosition",
        "PlayError",
        "SourceSwitch",
        // 模块关键字
        "[PLAYER]",
        "[DANMAKU]",
        "[DANMAKU_FETCH]",
        "[SKIP]",
        "[RENDER]",
        "[SOURCE]",
        "[MENU]",
        "[VIDEO]",
        "[AUDIO]",
        "[HISTORY]",
        "[EMBEDDED]",
        "[HOME_CATEGORY]",
        "[HOME_CATEGORY_FOCUS]",
        "首页分类视频区",
        "分类按钮",
        "筛选页",
        "焦点区域",
        "dispatchKeyEvent",
        "loadCategoryContent",
        "toggleEmbeddedFilter",
        "[SPLASH_BG]",
        "小窗播放器",
        "解码降级",
        "开始播放",
        "源内容损坏",
        "渲染超时"
    };
    
    // 排除关键字列表（包含其中任意一个关键字则不打印）
    // 默认不排除任何日志
    public static String[] EXCLUDE_KEYWORDS = {};
    
    /**
     * 标准日志方法
     */
    public static void d(String msg) { 
        // 调试模式：按 Logger.FILTER_KEYWORDS 配置输出
        if (!shouldLog(msg)) return; 
    }
    public static void i(String msg) { 
        if (!shouldLog(msg)) return; 
    }
    public static void w(String msg) { 
        if (!shouldLog(msg)) return; 
    }
    public static void e(String msg) { 
        if (!shouldLog(msg)) return; 
    }
    public static void v(String msg) { 
        if (!shouldLog(msg)) return; 
    }
    
    public static void d(String tag, String msg) { 
        if (!shouldLog(msg)) return; 
    }
    public static void i(String tag, String msg) { 
        if (!shouldLog(msg)) return; 
    }
    public static void w(String tag, String msg) { 
        if (!shouldLog(msg)) return; 
    }
    public static void e(String tag, String msg) { 
        if (!shouldLog(msg)) return; 
    }
    public static void v(String tag, String msg) { 
        if (!shouldLog(msg)) return; 
    }
    
    public static void e(String msg, Throwable tr) { 
        if (!shouldLog(msg)) return; 
    }
    public static void e(String tag, String msg, Throwable tr) { 
        if (!shouldLog(msg)) return; 
    }
    
    /**
     * 判断是否应该打印日志（关键字过滤）
     */
    private static boolean shouldLog(String msg) {
        // Checked first, so with ENABLED false even a null message is rejected.
        if (!ENABLED) return false;
        // A null message passes without any keyword check, exclusions included.
        if (msg == null) return true;
        
        // 排除关键字优先级最高
        for (String keyword : EXCLUDE_KEYWORDS) {
            // An exclusion beats any filter match: with EXCLUDE_KEYWORDS = {"SKIP"}, "[SKIP]
            // intro" is rejected even though "[SKIP]" is a filter keyword.
            if (msg.contains(keyword)) {
                return false;  // 包含排除关键字，不打印
            }
        }
        
        // 如果没有过滤关键字，全部打印
        if (FILTER_KEYWORDS == null || FILTER_KEYWORDS.length == 0) {
            // After clearFilterKeywords() or setFilterKeywords() with no arguments, the list is
            // empty, so every message that is not excluded passes.
            return true;
        }
        
        // 如果消息包含任意一个过滤关键字，则打印
        for (String keyword : FILTER_KEYWORDS) {
            // Plain case-sensitive substring test: with the default list, "[VIDEO] ready" passes
            // and "hello" falls through to false.
            if (msg.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 添加过滤关键字
     */
    public static void addFilterKeyword(String keyword) {
        if (FILTER_KEYWORDS == null) {
            FILTER_KEYWORDS = new String[]{keyword};
        } else {
            // 检查是否已存在
            boolean exists = false;
            for (String k : FILTER_KEYWORDS) {
                // Duplicates are found with equals, so an exact repeat is skipped while a case
                // variant is added.
                if (k.equals(keyword)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // Grows by copying into an array one longer: the 41 default keywords become 42,
                // with the new one last.
                String[] newKeywords = new String[FILTER_KEYWORDS.length + 1];
                System.arraycopy(FILTER_KEYWORDS, 0, newKeywords, 0, FILTER_KEYWORDS.length);
                newKeywords[FILTER_KEYWORDS.length] = keyword;
                FILTER_KEYWORDS = newKeywords;
            }
        }
    }
    
    /**
     * 清空过滤关键字（清空后不再按关键字过滤）
     */
    public static void clearFilterKeywords() {
        FILTER_KEYWORDS = new String[0];
    }
    
    /**
     * 设置过滤关键字
     */
    public static void setFilterKeywords(String... keywords) {
        // Stores the array it is given, so a caller who later changes that array changes the
        // filter too; passing null lets every message through, just as an empty array does.
        FILTER_KEYWORDS = keywords;
    }
    
    /**
     * 设置排除关键字
     */
    public static void setExcludeKeywords(String... keywords) {
        // Stores the given array the same way; shouldLog checks these before the filter keywords.
        EXCLUDE_KEYWORDS = keywords;
    }
    
    /**
     * 全局启用/禁用日志
     */
    public static void setEnabled(boolean enabled) {
        ENABLED = enabled;
    }
    
    // ==================== 模块调试日志标签常量 ====================
    
    /** 弹幕获取调试日志 */
    public static final String DANMAKU_FETCH = "[DANMAKU_FETCH]";
}
