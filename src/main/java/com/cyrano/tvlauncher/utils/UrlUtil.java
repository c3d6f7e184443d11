package com.cyrano.tvlauncher.utils;

import android.net.Uri;

import com.cyrano.tvlauncher.server.LocalProxyServer;

// ==================== UrlUtil.java ====================
public class UrlUtil {
    public static String convert(String url) {
        if (url == null || url.isEmpty()) return url;
        String proxy = scheme(url);
        if ("proxy".equals(proxy)) return LocalProxyServer.getProxyUrl(url.substring(8));
        else if ("live".equals(proxy)) return LocalProxyServer.getLiveProxyUrl(url.substring(7));
        else if ("ext".equals(proxy)) {
            String eu = url.substring(6);
            int i = eu.indexOf('/');
            if (i > 0) {
                String extId = eu.substring(0, i), tu = eu.substring(i + 1);
                return LocalProxyServer.getExtensionProxyUrl(tu, extId);
            }
        } else if ("local".equals(proxy))
            return "http://127.0.0.1:9978/local/" + url.substring(8);
        else if ("assets".equals(proxy))
            return "http://127.0.0.1:9978/assets/" + url.substring(9);
        else if ("file".equals(proxy))
            return "http://127.0.0.1:9978/file/" + url.substring(7);
        else if ("clan".equals(proxy)) return convert(fixUrl(url));
        return url;
    }

    public static String fixUrl(String url) {
        if (url == null) return "";
        if (url.contains("/localhost/")) url = url.replace("/localhost/", "/");
        if (url.startsWith("clan")) url = "file" + url.substring(4);
        return url;
    }

    public static String getProxyUrlIfNeeded(String url) {
        return needProxy(url) ? convert(url) : url;
    }

    public static String host(String url) {
        if (url == null) return "";
        try { return host(Uri.parse(url)); } catch (Exception e) { return ""; }
    }

    /**
     * "file" is not listed, so getProxyUrlIfNeeded returns file URLs unchanged, even though
     * convert would rewrite them.
     */
    public static boolean needProxy(String url) {
        if (url == null || url.isEmpty()) return false;
        String scheme = scheme(url);
        return "proxy".equals(scheme) || "live".equals(scheme) || "ext".equals(scheme) ||
                "local".equals(scheme) || "assets".equals(scheme) || "clan".equals(scheme);
    }

    /**
     * Lower-cased and trimmed; it returns "" for null, for no scheme, or if parsing throws.
     */
    public static String scheme(String url) {
        if (url == null) return "";
        try { return scheme(Uri.parse(url)); } catch (Exception e) { return ""; }
    }

    public static String host(Uri uri) {
        if (uri == null) return "";
        String host = uri.getHost();
        return host != null ? host.toLowerCase().trim() : "";
    }

    public static String scheme(Uri uri) {
        if (uri == null) return "";
        String s = uri.getScheme();
        return s != null ? s.toLowerCase().trim() : "";
    }

    public static Uri uri(String url) {
        // Backslashes are removed before parsing; a null URL gives null rather than an empty Uri.
        return url == null ? null : Uri.parse(url.trim().replace("\\", ""));
    }
}
