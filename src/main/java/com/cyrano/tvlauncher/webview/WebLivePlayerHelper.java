package com.cyrano.tvlauncher.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import com.cyrano.tvlauncher.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 网页直播JS注入工具类
 *
 * URL格式：weblive://{playerId}?{params}
 * - weblive://cctv?id=xxx 加载 https://tv.cctv.com/live/xxx
 *
 * 播放器类型：
 * - ysp: playerId 为 ysp，加载央视频页面
 * - simple: playerId 为 simple/m3u8/common，加载本地 simple_player.html
 * - base: 其它 playerId，按 playerId 构建直播页面URL
 *
 * 脚本位于 assets/weblive/js 下，脚本中的 {{paramName}} 会被URL参数替换
 */
public class WebLivePlayerHelper {

    private static final String TAG = "WebLivePlayerHelper";

    // URL scheme前缀
    public static final String WEB_LIVE_PREFIX = "weblive://";

    // 播放器类型常量
    public static final String PLAYER_TYPE_BASE = "base"; //直播页面（如 cctv）
    public static final String PLAYER_TYPE_YSP = "ysp"; //央视频
    public static final String PLAYER_TYPE_SIMPLE = "simple"; //本地简单播放器

    // JS脚本缓存
    private static final Map<String, String> SCRIPT_CACHE = new HashMap<>();

    /**
     * 直播配置对象
     */
    public static class WebLiveConfig {
        /**
         * Set only by parseWebLiveUrl to one of the three PLAYER_TYPE constants; getLoadUrl,
         * getInitScript and getPlayScript switch on it and return null for any other value.
         */
        public String playerType;              // 播放器类型（base/ysp/simple）
        /**
         * For simple-type URLs this is normalized to "simple". For base it keeps the raw segment
         * after the scheme, which becomes an asset folder name and is compared with "cctv".
         */
        public String playerId;                // 子播放器ID（如cctv、ysp、simple）
        /**
         * Built by parseQuery: keys as written, values URL-decoded. After parseWebLiveUrl it is
         * never null, though it may be empty.
         */
        public Map<String, String> params;     // URL查询参数

        /** 获取参数值 */
        public String getParam(String key) {
            // Null-safe so a hand-built config without params answers null instead of throwing.
            return params != null ? params.get(key) : null;
        }
    }

    /**
     * 配置WebView支持直播播放
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebViewForLive(IWebViewWrapper webViewWrapper) {
        // A null wrapper is ignored, so callers may pass a view that failed to create.
        if (webViewWrapper == null) return;

        // Settings go through the wrapper interface, so the same calls apply to whichever engine
        // sits behind IWebViewWrapper.
        IWebSettingsWrapper settings = webViewWrapper.getSettings();

        // 基本设置
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(-1); // LOAD_DEFAULT
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // 本地文件访问（支持 file:// 加载 HTML/JS/CSS）
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // 媒体播放
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(false);
        // Pop-ups opened by script are allowed, but with multiple windows off they do not become
        // separate windows.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);

        // 数据库存储
        settings.setDatabaseEnabled(true);

        // 允许混合内容（HTTP视频流在HTTPS页面中）
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 设置UA
        String ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
        // The desktop Chrome UA string presents the WebView to sites as a desktop browser rather
        // than as a mobile WebView.
        settings.setUserAgentString(ua);

        // 视图设置：黑色背景，不获取焦点
        View view = webViewWrapper.getView();
        if (view != null) {
            view.setBackgroundColor(Color.BLACK);
            // With focus disabled on the web view, D-pad and key focus stay with the surrounding
            // views and never move into the page.
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        }

        // 后台预解析直播域名
        final String[] cctvDomains = {"tv.cctv.com", "yangshipin.cn", "m.yangshipin.cn"};
        // Lookups run on a separate thread because InetAddress.getAllByName blocks. The results
        // are discarded and every exception is swallowed, so this warm-up can never affect setup
        // or delay the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String domain : cctvDomains) {
                    try {
                        InetAddress.getAllByName(domain);
                    } catch (Exception e) {}
                }
            }
        }).start();

    }

    /**
     * 解析 weblive:// URL
     * @param url weblive:// 格式的直播URL
     * @return 直播配置对象，null表示解析失败
     */
    public static WebLiveConfig parseWebLiveUrl(String url) {
        // Rejects null and any string not starting with the scheme prefix, logging the raw value.
        if (!isWebLiveUrl(url)) {
            Logger.e(TAG, "parseWebLiveUrl: 非weblive URL: " + url);
            return null;
        }

        try {
            String path = url.substring(WEB_LIVE_PREFIX.length()); // 去掉 weblive://

            // In that example qMark is 4, so playerId becomes "cctv" and the query "id=cctv1".
            int qMark = path.indexOf('?');
            String playerId = (qMark > 0) ? path.substring(0, qMark) : path;  // 子播放器ID
            String query = (qMark > 0) ? path.substring(qMark + 1) : "";      // 查询参数

            // parseQuery never returns null, so the params of a config returned from here are
            // always non-null.
            Map<String, String> params = parseQuery(query);

            WebLiveConfig config = new WebLiveConfig();
            config.playerId = playerId;
            config.params = params;

            // 根据 playerId 确定 playerType
            // 不认识的参数默认走 base，而非报错
            if ("ysp".equals(playerId)) {
                config.playerType = PLAYER_TYPE_YSP;
            } else if ("simple".equals(playerId) || "m3u8".equals(playerId) || "common".equals(playerId)) {
                config.playerType = PLAYER_TYPE_SIMPLE;
                // Aliases m3u8 and common are folded into "simple", so code that reads playerId
                // sees a single name for this mode.
                config.playerId = "simple";
            } else {
                // cctv 及其他未知参数都走 base
                config.playerType = PLAYER_TYPE_BASE;
            }

            return config;

        } catch (Exception e) {
            Logger.e(TAG, "解析网页直播URL失败: " + url, e);
            return null;
        }
    }

    /**
     * 获取直播页面URL
     * @return 页面URL，null表示无法确定
     */
    public static String getLoadUrl(Context context, WebLiveConfig config) {
        if (config == null) return null;

        // Assumes playerType was set, as parseWebLiveUrl always does.
        switch (config.playerType) {
            case PLAYER_TYPE_YSP:
                // 央视频播放器：加载央视频网页
                String yspUrl = "https://www.yangshipin.cn/tv/home";
                Logger.d(TAG, "getLoadUrl: ysp类型 -> " + yspUrl);
                return yspUrl;

            case PLAYER_TYPE_SIMPLE:
                // 简单播放器：加载本地文件
                String simpleUrl = "file:///android_asset/weblive/simple_player.html";
                Logger.d(TAG, "getLoadUrl: simple类型 -> " + simpleUrl);
                return simpleUrl;

            case PLAYER_TYPE_BASE:
                // Base播放器：加载实际直播页面
                String baseUrl = buildBaseUrl(config);
                Logger.d(TAG, "getLoadUrl: base类型(" + config.playerId + ") -> " + baseUrl);
                return baseUrl;

            default:
                Logger.e(TAG, "getLoadUrl: 未知playerType=" + config.playerType);
                return null;
        }
    }

    /**
     * 获取自动全屏脚本（仅 base 类型的 cctv 频道）
     * @return 注入脚本，null表示无需注入
     */
    public static String getAutoFullscreenScript(Context context, WebLiveConfig config) {
        if (config == null) return null;
        // Only the cctv base page gets a fullscreen script; ysp, simple and other base ids get
        // null.
        if (PLAYER_TYPE_BASE.equals(config.playerType) && "cctv".equals(config.playerId)) {
            String script = loadAssetFile(context, "weblive/js/cctv/auto_fullscreen.js");
            // The loaded template is filled with the URL parameters; a failed asset read passes
            // through as null.
            return script != null ? replaceParams(script, config.params) : script;
        }
        return null;
    }

    /**
     * 根据 playerType 获取初始化 JS 脚本
     * @param context Android 上下文
     * @param config 直播配置
     * @return 注入脚本，null表示无需注入
     */
    public static String getInitScript(Context context, WebLiveConfig config) {
        if (config == null) return null;
        String filename = null;

        switch (config.playerType) {
            case PLAYER_TYPE_BASE:
                // Path comes straight from playerId, e.g. cctv -> weblive/js/cctv/init.js. An id
                // with no matching folder makes the asset read fail, which is logged below and
                // returns null.
                filename = "weblive/js/" + config.playerId + "/init.js";
                break;

            case PLAYER_TYPE_YSP:
                filename = "weblive/js/ysp/init.js";
                break;

            case PLAYER_TYPE_SIMPLE:
                // Simple mode reads its scripts from the common folder, not from a folder named
                // simple.
                filename = "weblive/js/common/init.js";
                break;

        }

        // filename stays null only when playerType matched none of the three cases.
        if (filename == null) {
            Logger.w(TAG, "getInitScript: 无对应脚本, playerType=" + config.playerType);
            return null;
        }

        String script = loadAssetFile(context, filename);
        if (script != null) {
            Logger.d(TAG, "getInitScript: 加载成功, path=" + filename + ", 长度=" + script.length());
            // 替换参数模板变量
            script = replaceParams(script, config.params);
        } else {
            Logger.e(TAG, "getInitScript: 加载失败, path=" + filename);
        }
        return script;
    }

    /**
     * 根据 playerType 获取播放逻辑 JS 脚本
     * @param context Android 上下文
     * @param config 直播配置
     * @return 注入脚本，null表示无需注入
     */
    public static String getPlayScript(Context context, WebLiveConfig config) {
        if (config == null) return null;
        String filename = null;

        switch (config.playerType) {
            case PLAYER_TYPE_BASE:
                // Same path scheme as getInitScript, with play.js in place of init.js; the two
                // scripts come from the same folder for a given config.
                filename = "weblive/js/" + config.playerId + "/play.js";
                break;
            case PLAYER_TYPE_YSP:
                filename = "weblive/js/ysp/play.js";
                break;
            case PLAYER_TYPE_SIMPLE:
                filename = "weblive/js/common/play.js";
                break;

        }

        // Reached only for an unrecognized playerType.
        if (filename == null) {
            Logger.w(TAG, "getPlayScript: 无对应脚本, playerType=" + config.playerType);
            return null;
        }

        String script = loadAssetFile(context, filename);
        if (script != null) {
            Logger.d(TAG, "getPlayScript: 加载成功, path=" + filename + ", 长度=" + script.length());
            // 替换参数模板变量
            script = replaceParams(script, config.params);
        } else {
            Logger.e(TAG, "getPlayScript: 加载失败, path=" + filename);
        }
        return script;
    }

    /**
     * 判断是否为 weblive URL
     */
    public static boolean isWebLiveUrl(String url) {
        return url != null && url.startsWith(WEB_LIVE_PREFIX);
    }

    /**
     * 判断页面是否需要重新加载（切换模式时）
     * @param oldConfig 旧配置
     * @param newConfig 新配置
     * @return true表示需要重新加载页面
     */
    public static boolean needReloadPage(WebLiveConfig oldConfig, WebLiveConfig newConfig) {
        // No previous config means nothing is loaded yet, so a page load is always needed.
        if (oldConfig == null) {
            Logger.d(TAG, "needReloadPage=true (首次进入)");
            return true;
        }
        // Any change between base, ysp and simple needs a different page, since each mode loads
        // its own URL.
        if (!oldConfig.playerType.equals(newConfig.playerType)) {
            // playerType 变化：需要重新加载
            Logger.d(TAG, "needReloadPage=true (模式切换: " + oldConfig.playerType + " -> " + newConfig.playerType + ")");
            return true;
        }
        // ysp 和 simple 模式下切换频道：不需要重新加载页面
        if (PLAYER_TYPE_YSP.equals(newConfig.playerType) ||
                PLAYER_TYPE_SIMPLE.equals(newConfig.playerType)) {
            Logger.d(TAG, "needReloadPage=false (同模式切换: " + newConfig.playerType + ")");
            return false;
        }
        // base 模式：频道切换需要加载新页面
        Logger.d(TAG, "needReloadPage=true (base类型频道切换)");
        // Base mode answers true even when playerId and params are unchanged; the page URL is
        // built from the id parameter.
        return true;
    }

    /**
     * PreHide脚本：隐藏页面内容并禁用指针事件，只显示视频播放相关元素
     * JS setInterval 双重保险：body 变为可见时重新强制隐藏
     */
    public static String getPreHideScript() {
        // The id check makes repeated injection a no-op. The intercept methods insert a style with
        // the same id, so on a page they rewrote this script returns at once and adds neither its
        // pointer-events rules nor its own 100 ms poll. Otherwise the style hides the body but
        // keeps the listed video elements visible, and the interval re-hides the body whenever its
        // computed visibility is not hidden, for as long as the page lives.
        return "(function(){"
                + "try{"
                + "var id='__wl_prehide__';"
                + "if(document.getElementById(id))return;"

                + "var style=document.createElement('style');"
                + "style.id=id;"
                + "style.textContent='html,body{background:#000!important;pointer-events:none!important;}"
                + "body{visibility:hidden!important;}"
                + "video,#video,#loading,.tv-main-con-l-vid,#h5player_player{visibility:visible!important;pointer-events:none!important;}';"
                + "(document.head||document.documentElement).appendChild(style);"

                + "setInterval(function(){"
                + "try{"
                + "if(document.body){"
                + "var cs=window.getComputedStyle?window.getComputedStyle(document.body,null):null;"
                + "var v=cs?cs.getPropertyValue('visibility'):'';"
                + "if(v&&v!=='hidden'){document.body.style.setProperty('visibility','hidden','important');"
                + "}}"
                + "}catch(e){}},100);"

                + "}catch(e){}"
                + "})();";
    }

    /**
     * 构建 base 播放器的直播页面 URL
     */
    private static String buildBaseUrl(WebLiveConfig config) {
        if ("cctv".equals(config.playerId)) {
            String id = config.params.get("id");
            // A missing id is logged, and the method then falls through to null.
            if (id != null) {
                return "https://tv.cctv.com/live/" + id;
            }
            Logger.e(TAG, "buildBaseUrl: CCTV频道缺少id参数");
        }

        // Null for every other playerId; getLoadUrl passes it on to the caller.
        return null;
    }

    /**
     * 从 assets 加载文件内容
     */
    private static String loadAssetFile(Context context, String path) {
        // 检查缓存
        String cached = SCRIPT_CACHE.get(path);
        // A cache hit skips the asset read; on a miss the context must be non-null, because the
        // asset manager comes from it.
        if (cached != null) {
            return cached;
        }

        try {
            // Reads in 1 KB chunks into a growing buffer until read reports end of stream (-1).
            InputStream is = context.getAssets().open(path);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int nRead;
            while ((nRead = is.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            is.close();
            buffer.close();

            // Asset bytes are decoded as UTF-8.
            String content = buffer.toString("UTF-8");
            // Only successful reads are cached, so a failed path is retried on the next call.
            SCRIPT_CACHE.put(path, content);
            return content;
        } catch (Exception e) {
            // Any read or open failure becomes null; callers log it and skip injection.
            Logger.e(TAG, "加载assets文件失败: " + path, e);
            return null;
        }
    }

    /**
     * 替换JS脚本中的模板参数
     * 支持 {{paramName}} 格式，值为空时替换为空字符串
     */
    private static String replaceParams(String script, Map<String, String> params) {
        // With no params the template goes back unchanged, placeholders included.
        if (script == null || params == null) return script;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            // A null value still replaces its placeholder, with an empty string.
            if (value == null) value = "";
            // 转义JS特殊字符
            value = value.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");
            // Only keys present in params are replaced; a {{name}} with no matching key stays in
            // the script literally. Because of the escaping above, a value such as it's becomes
            // it\'s, so it can sit inside a single- or double-quoted JS string literal.
            script = script.replace("{{" + entry.getKey() + "}}", value);
        }
        return script;
    }

    /**
     * 解析URL查询参数
     */
    private static Map<String, String> parseQuery(String query) {
        // Always returns a fresh map, empty for a null or empty query.
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;

        // Example: "id=cctv1&x&=5&id=2" splits into four pairs.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int eqIndex = pair.indexOf('=');
            // Pairs without '=' ("x") or with an empty key ("=5") are dropped. A repeated key
            // keeps its last value, so the example ends with id=2.
            if (eqIndex > 0) {
                String key = pair.substring(0, eqIndex);
                String value = pair.substring(eqIndex + 1);
                try {
                    // Keys are not decoded; values are, so "+" becomes a space and %XX sequences
                    // become characters.
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {
                    // On a decode failure the raw, still-encoded value is stored.
                    Logger.e(TAG, "URL解码失败: " + value, e);
                }
                params.put(key, value);
            }
        }
        return params;
    }

    /**
     * HTML拦截：当WebView请求HTML页面时，下载并注入CSS/JS内容再返回
     */
    public static WebResourceResponse interceptHtmlAndInjectCss(
            String url, Map<String, String> headers) {
        // Local and inline schemes are never fetched; null tells the WebView to handle them
        // itself.
        if (url == null || url.startsWith("file://") || url.startsWith("about:") ||
            url.startsWith("data:")) return null;

        // 判断是否为 HTML 页面请求：Accept 头含 text/html
        String accept = headers != null ? headers.get("Accept") : null;
        // The test is case-sensitive and looks only at the header key "Accept" exactly as spelled.
        boolean isHtmlRequest = accept != null && accept.contains("text/html");
        if (!isHtmlRequest) {
            // With headers that lack text/html the request is skipped. Only a null header map
            // falls back to the live-page host check.
            if (headers != null) return null; // 有请求头但 Accept 不含 text/html，跳过
            // 请求头为空时，只拦截直播页面
            if (!isLivePageUrl(url)) return null;
        }
        // 跳过视频/静态资源 URL
        String ul = url.toLowerCase();
        // The extension filter sees the whole URL, so a resource URL with a query string passes
        // it; only ".m3u8?" is caught inside the URL.
        if (ul.endsWith(".js") || ul.endsWith(".css") || ul.endsWith(".png") ||
                ul.endsWith(".jpg") || ul.endsWith(".gif") || ul.endsWith(".mp4") ||
                ul.endsWith(".m3u8") || ul.endsWith(".ts") || ul.endsWith(".woff") ||
                ul.endsWith(".woff2") || ul.endsWith(".ttf") || ul.endsWith(".ico") ||
                ul.endsWith(".svg") || ul.contains(".m3u8?")) return null;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // Connect and each read may take up to 1 s; the body also has a 1.5 s overall cap
            // below.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.setInstanceFollowRedirects(true);

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    // These headers are left to HttpURLConnection, which sets them itself for the
                    // new connection.
                    if (!"Host".equalsIgnoreCase(key) && !"Connection".equalsIgnoreCase(key)
                            && !"Content-Length".equalsIgnoreCase(key)) {
                        try {
                            conn.setRequestProperty(key, entry.getValue());
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // 获取 Cookie
            String cookies = null;
            try {
                // The system cookie store is tried first, then the X5 store when it has nothing
                // for this URL.
                cookies = CookieManager.getInstance().getCookie(url);
            } catch (Exception ignored) {
            }

            // 系统 Cookie 为空时使用 X5 内核的 Cookie
            if (cookies == null || cookies.isEmpty()) {
                try {
                    cookies = com.tencent.smtt.sdk.CookieManager.getInstance().getCookie(url);
                } catch (Exception ignored) {
                }
            }

            if (cookies != null && !cookies.isEmpty()) {
                conn.setRequestProperty("Cookie", cookies);
            }

            conn.connect();
            // Redirects are followed, so this is the final response's status; anything but 200
            // hands loading back to the WebView.
            if (conn.getResponseCode() != 200) return null;

            // 确认是 HTML 响应
            String contentType = conn.getContentType();
            // A non-HTML body is not rewritten; returning null lets the WebView fetch it again
            // itself.
            if (contentType == null || !contentType.toLowerCase().contains("text/html")) return null;

            // 从 Content-Type 提取 charset（默认 utf-8）
            String charset = "utf-8";
            // Example: "text/html; charset=GBK; x" -> "GBK; x" after the 8-character "charset=",
            // then cut at ';' -> "GBK".
            int charsetIdx = contentType.toLowerCase().indexOf("charset=");
            if (charsetIdx >= 0) {
                charset = contentType.substring(charsetIdx + 8).trim();
                // 去除可能的分号和后续内容
                int semiIdx = charset.indexOf(';');
                if (semiIdx >= 0) charset = charset.substring(0, semiIdx).trim();
            }

            // 总体下载时间限制：1.5s；超时放弃下载
            long startTime = System.currentTimeMillis();

            // 下载 HTML 内容
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int len;
            while ((len = is.read(buf)) != -1) {
                // The limit is checked only after a read returns, so one stalled read can still
                // wait up to its 1 s timeout; exceeding 1.5 s discards everything read so far.
                if (System.currentTimeMillis() - startTime > 1500) {
                    try { is.close(); } catch (Exception ignored) {}
                    return null;
                }
                baos.write(buf, 0, len);
            }
            is.close();
            // An unsupported charset name throws here and ends in the catch, which returns null.
            String html = baos.toString(charset);

            // PreHideStyle：隐藏 body 内容，放行视频元素
            String preHideStyle = "<style id='__wl_prehide__'>"
                    + "html,body{background:#000!important;}"
                    + "body{visibility:hidden!important;}"
                    // 放行视频相关内容
                    + "video,#video,#loading,.tv-main-con-l-vid,#h5player_player{visibility:visible!important;}"
                    + "</style>"
                    // setInterval 保险：body 变为可见时重新强制隐藏
                    + "<script>"
                    + "(function(){"
                    + "setInterval(function(){"
                    + "try{"
                    + "if(document.body){"
                    + "var cs=window.getComputedStyle?window.getComputedStyle(document.body,null):null;"
                    + "var v=cs?cs.getPropertyValue('visibility'):'';"
                    + "if(v&&v!=='hidden'){document.body.style.setProperty('visibility','hidden','important');}"
                    + "}"
                    + "}catch(e){}"
                    + "},100);"
                    + "})();"
                    + "</script>";

            // 注入到 <head> 开头；无 <head> 时注入到 <html> 之后，否则放在最前面
            String htmlLower = html.toLowerCase();
            // Example: for "<html><head><title>", headIdx is 6 and 6 + 6 (the length of "<head>")
            // puts the block right after the tag. Indices found in the lowercased copy are applied
            // to the original text.
            int headIdx = htmlLower.indexOf("<head>");
            if (headIdx >= 0) {
                html = html.substring(0, headIdx + 6) + preHideStyle + html.substring(headIdx + 6);
            } else {
                int headAttrIdx = htmlLower.indexOf("<head ");
                if (headAttrIdx >= 0) {
                    // For "<head lang=..>" the block goes after the first '>' following the tag
                    // start; if there is no '>' the HTML is left unchanged.
                    int endTag = html.indexOf(">", headAttrIdx);
                    if (endTag >= 0) {
                        html = html.substring(0, endTag + 1) + preHideStyle + html.substring(endTag + 1);
                    }
                } else {
                    int htmlIdx = htmlLower.indexOf("<html");
                    if (htmlIdx >= 0) {
                        int htmlEnd = html.indexOf(">", htmlIdx);
                        if (htmlEnd >= 0) {
                            html = html.substring(0, htmlEnd + 1) + preHideStyle + html.substring(htmlEnd + 1);
                        }
                    } else {
                        // With neither head nor html tag the block is simply prepended.
                        html = preHideStyle + html;
                    }
                }
            }

            // 保存响应中的 Cookie
            try {
                String cookieUrl = conn.getURL().toString();
                // Walks header fields by index until the first index with no field.
                for (int i = 0; conn.getHeaderField(i) != null; i++) {
                    if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
                        // Each Set-Cookie is stored under the final URL after redirects, so later
                        // WebView requests to that page send them.
                        CookieManager.getInstance().setCookie(cookieUrl, conn.getHeaderField(i));
                    }
                }
            } catch (Exception ignored) {
            }

            // 用响应的 charset 编码内容，防止乱码
            return new WebResourceResponse("text/html", charset, new ByteArrayInputStream(html.getBytes(charset)));

        } catch (Exception e) {
            // 下载失败时返回 null —— 让 WebView 自己加载 URL 作为兜底
            return null;
        } finally {
            // Runs on every exit, early returns included, so the connection is always released.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * X5 兼容版 HTML 拦截：返回已注入 CSS 的 HTML 输入流
     */
    public static InputStream interceptHtmlAndInjectCssStream(
            String url, Map<String, String> headers) {
        // Same steps as interceptHtmlAndInjectCss. It differs in returning a bare stream without
        // mime type or charset, and in storing response cookies in the X5 store.
        if (url == null || url.startsWith("file://") || url.startsWith("about:") ||
            url.startsWith("data:")) return null;

        String accept = headers != null ? headers.get("Accept") : null;
        boolean isHtmlRequest = accept != null && accept.contains("text/html");
        if (!isHtmlRequest) {
            // As above: only a null header map allows the live-page host fallback.
            if (headers != null) return null;
            if (!isLivePageUrl(url)) return null;
        }
        String ul2 = url.toLowerCase();
        if (ul2.endsWith(".js") || ul2.endsWith(".css") || ul2.endsWith(".png") ||
                ul2.endsWith(".jpg") || ul2.endsWith(".gif") || ul2.endsWith(".mp4") ||
                ul2.endsWith(".m3u8") || ul2.endsWith(".ts") || ul2.endsWith(".woff") ||
                ul2.endsWith(".woff2") || ul2.endsWith(".ttf") || ul2.endsWith(".ico") ||
                ul2.endsWith(".svg") || ul2.contains(".m3u8?")) return null;

        HttpURLConnection conn = null;  // 当前连接引用，所有出口都会关闭
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.setInstanceFollowRedirects(true);

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    if (!"Host".equalsIgnoreCase(key) && !"Connection".equalsIgnoreCase(key)
                            && !"Content-Length".equalsIgnoreCase(key)) {
                        // The same header forwarding as the response variant, skipping Host,
                        // Connection and Content-Length.
                        try { conn.setRequestProperty(key, entry.getValue()); } catch (Exception ignored) {}
                    }
                }
            }

            String cookies = null;
            try { cookies = CookieManager.getInstance().getCookie(url); } catch (Exception ignored) {}
            // X5 内核 Cookie 作为兜底
            if (cookies == null || cookies.isEmpty()) {
                // Cookie lookup order matches the response variant: system store first, X5 second.
                try { cookies = com.tencent.smtt.sdk.CookieManager.getInstance().getCookie(url); } catch (Exception ignored) {}
            }

            if (cookies != null && !cookies.isEmpty()) {
                conn.setRequestProperty("Cookie", cookies);
            }

            conn.connect();
            // Non-200 final status returns null so the WebView loads the page itself.
            if (conn.getResponseCode() != 200) return null;

            String contentType = conn.getContentType();
            if (contentType == null || !contentType.toLowerCase().contains("text/html")) return null;

            String charset = "utf-8";
            int charsetIdx = contentType.toLowerCase().indexOf("charset=");
            if (charsetIdx >= 0) {
                charset = contentType.substring(charsetIdx + 8).trim();
                int semiIdx = charset.indexOf(';');
                // Same charset parsing as above, defaulting to utf-8.
                if (semiIdx >= 0) charset = charset.substring(0, semiIdx).trim();
            }

            // 总体下载时间限制：1.5s；超时放弃下载
            long startTime = System.currentTimeMillis();

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int len;
            while ((len = is.read(buf)) != -1) {
                // Same 1.5 s cap, checked after each read; a partial page is discarded.
                if (System.currentTimeMillis() - startTime > 1500) {
                    try { is.close(); } catch (Exception ignored) {}
                    return null;
                }
                baos.write(buf, 0, len);
            }
            is.close();
            String html = baos.toString(charset);

            // PreHideStyle：隐藏 body 内容，放行视频元素
            String preHideStyle = "<style id='__wl_prehide__'>"
                    + "html,body{background:#000!important;}"
                    + "body{visibility:hidden!important;}"
                    + "video,#video,#loading,.tv-main-con-l-vid,#h5player_player{visibility:visible!important;}"
                    + "</style>"
                    + "<script>"
                    + "(function(){"
                    + "setInterval(function(){"
                    + "try{"
                    + "if(document.body){"
                    + "var cs=window.getComputedStyle?window.getComputedStyle(document.body,null):null;"
                    + "var v=cs?cs.getPropertyValue('visibility'):'';"
                    + "if(v&&v!=='hidden'){document.body.style.setProperty('visibility','hidden','important');}"
                    + "}"
                    + "}catch(e){}"
                    + "},100);"
                    + "})();"
                    + "</script>";

            String htmlLower2 = html.toLowerCase();
            // Same insertion order as the response variant: after <head>, after <head ...>, after
            // <html...>, or at the very start.
            int headIdx2 = htmlLower2.indexOf("<head>");
            if (headIdx2 >= 0) {
                html = html.substring(0, headIdx2 + 6) + preHideStyle + html.substring(headIdx2 + 6);
            } else {
                int headAttrIdx = htmlLower2.indexOf("<head ");
                if (headAttrIdx >= 0) {
                    int endTag = html.indexOf(">", headAttrIdx);
                    if (endTag >= 0) {
                        html = html.substring(0, endTag + 1) + preHideStyle + html.substring(endTag + 1);
                    }
                } else {
                    int htmlIdx = htmlLower2.indexOf("<html");
                    if (htmlIdx >= 0) {
                        int htmlEnd = html.indexOf(">", htmlIdx);
                        if (htmlEnd >= 0) {
                            html = html.substring(0, htmlEnd + 1) + preHideStyle + html.substring(htmlEnd + 1);
                        }
                    } else {
                        html = preHideStyle + html;
                    }
                }
            }

            // 保存响应中的 Cookie（X5 内核）
            try {
                String cookieUrl = conn.getURL().toString();
                for (int i = 0; conn.getHeaderField(i) != null; i++) {
                    if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
                        // Cookies go to the X5 store here, where the response variant writes them
                        // to the system store.
                        com.tencent.smtt.sdk.CookieManager.getInstance().setCookie(cookieUrl, conn.getHeaderField(i));
                    }
                }
            } catch (Exception ignored) {}

            // The bytes are in the charset parsed from Content-Type, or utf-8 when none is given.
            return new ByteArrayInputStream(html.getBytes(charset));

        } catch (Exception e) {
            // 下载失败时返回 null —— 让 WebView 自己加载 URL 作为兜底
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // 判断是否为直播页面URL
    private static boolean isLivePageUrl(String url) {
        // A null URL is never treated as a live page.
        if (url == null) return false;
        String u = url.toLowerCase();
        // Matching is by substring on the lowercased URL, so these names also match when they
        // appear in the path or query.
        return u.contains("tv.cctv.com") || u.contains("yangshipin.cn") ||
               u.contains("cctv.com");
    }
}
