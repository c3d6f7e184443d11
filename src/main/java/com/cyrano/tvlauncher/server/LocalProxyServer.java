/*
 * Runs one HTTP server on the loopback port for the whole app. The static builders wrap a remote
 * address into a /video, /live or /ext link on that port, and serve answers such a link by opening
 * the address again and streaming the reply back. Other paths hand out files from the app's files
 * folder, external storage or the APK assets. start(Context) must run first, since serve reads the
 * stored context for local files and assets.
 */
package com.cyrano.tvlauncher.server;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import app.http.HttpServer;

import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 本地代理服务器（127.0.0.1:9978）：/video、/live、/ext 转发 url 参数指向的远程地址（header_* 参数作为
 * 上游请求头，Range 原样转发），/local（应用文件目录）、/assets、/file（外部存储）提供本地文件，/ping 供自检。
 */
public class LocalProxyServer extends HttpServer {

    private static final String TAG = "LocalProxyServer";
    /**
     * Must match the host and port given to the superclass, since the get*Url builders hand out
     * links to it.
     */
    private static final String BASE = "http://127.0.0.1:9978";

    private static LocalProxyServer instance;
    private Context context;

    private LocalProxyServer() {
        super("127.0.0.1", 9978);
    }

    /**
     * Synchronized so two first callers cannot each build a server for the same port.
     */
    public static synchronized LocalProxyServer getInstance() {
        if (instance == null) {
            instance = new LocalProxyServer();
        }
        return instance;
    }

    /** 启动代理，播放设置选择「禁用代理」(disable_local_proxy) 时不启动 */
    public synchronized void start(Context context) {
        // Kept even when the server is already running or disabled, so the latest application
        // context is the one serve uses.
        this.context = context.getApplicationContext();
        // A second call does nothing while the server is alive; the disable setting is read only
        // here, so turning it on later does not stop a running server.
        if (isAlive() || SharePreferenceDataUtil.getSharedBooleanData(context, "disable_local_proxy", false)) return;
        try {
            start(SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Logger.e(TAG, "本地代理启动失败", e);
        }
    }

    public boolean isRunning() {
        return isAlive();
    }

    public static String getProxyUrl(String url) {
        // The whole target address goes into one encoded parameter so its own ? and & survive;
        // forward reads it back as url.
        return BASE + "/video?url=" + Uri.encode(url);
    }

    public static String getLiveProxyUrl(String url) {
        return BASE + "/live?url=" + Uri.encode(url);
    }

    public static String getExtensionProxyUrl(String targetUrl, String extId) {
        return BASE + "/ext?id=" + Uri.encode(extId) + "&url=" + Uri.encode(targetUrl);
    }

    @Override
    public Response serve(Session session) {
        // Decoded once so that a percent-encoded path still matches the prefixes below.
        String uri = Uri.decode(session.getUri());
        try {
            if (uri.equals("/ping")) {
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "pong");
            } else if (uri.equals("/video") || uri.equals("/live") || uri.equals("/ext")) {
                return forward(session);
            } else if (uri.startsWith("/local/")) {
                // For example /local/logo.png becomes filesDir/logo.png; the canonical file has ..
                // and links resolved before the inside check.
                File target = new File(context.getFilesDir(), uri.substring(7)).getCanonicalFile();
                if (isInside(context.getFilesDir(), target)) return file(target);
            } else if (uri.startsWith("/file/")) {
                // substring(5) keeps the leading slash, so /file/x resolves as the absolute path
                // /x and is served only if it lies under external storage.
                File target = new File(uri.substring(5)).getCanonicalFile();
                if (isInside(Environment.getExternalStorageDirectory(), target)) return file(target);
            } else if (uri.startsWith("/assets/")) {
                // Streamed chunked because no length is taken; the MIME type comes from the path's
                // extension.
                return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(uri), context.getAssets().open(uri.substring(8)));
            }
        } catch (IOException e) {
            Logger.e(TAG, "代理请求失败: " + uri, e);
        }
        // Reached for unknown paths, for local files outside their folder and after any
        // IOException.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }

    private Response forward(Session session) throws IOException {
        Map<String, String> params = session.getParameters();
        String url = params.get("url");
        // A request without url fails in new URL, an IOException, and ends in the 404 of serve.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().startsWith("header_")) {
                // header_User-Agent=x becomes the upstream header User-Agent: x; substring(7)
                // drops the prefix.
                conn.setRequestProperty(param.getKey().substring(7), param.getValue());
            }
        }
        // Copied so a player can seek; the upstream Content-Range and Accept-Ranges copied below
        // complete a partial reply.
        String range = session.getHeaders().get("range");
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        int code = conn.getResponseCode();
        // Replies of 400 and up are read from the error stream, so their body and status still
        // reach the client.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        // Without an upstream Content-Type the type is guessed from the extension of the target
        // path.
        String type = conn.getContentType() != null ? conn.getContentType() : getMimeTypeForFile(Uri.parse(url).getPath());
        Response response = newFixedLengthResponse(Response.Status.fromCode(code), type, in, conn.getContentLength());
        for (String name : new String[]{"Content-Range", "Accept-Ranges"}) {
            if (conn.getHeaderField(name) != null) {
                response.addHeader(name, conn.getHeaderField(name));
            }
        }
        return response;
    }

    /** Whether the canonical file lies inside dir, once dir's own links are resolved too. */
    private static boolean isInside(File dir, File canonicalFile) throws IOException {
        // The separator is appended so dir itself, and a sibling such as files2 beside files, do
        // not count as inside.
        return canonicalFile.getPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    private static Response file(File file) throws IOException {
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
    }
}
