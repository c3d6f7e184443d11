/*
 * Runs a small HTTP server with the Apache HttpCore classes. start opens the listening socket and
 * a daemon accept thread, which hands each accepted connection to a new thread. serve binds that
 * socket and lets one shared HttpService, built by createService, answer request after request
 * with the single handler registered for every path. The static serverSocket is the only shared
 * state; start and stop are synchronized on the class, and closing the socket in stop is also what
 * ends the accept loop.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;

/**
 * 远程搜索服务：在设备的所有地址上监听 PORT，同一网络里的手机打开 http://电视IP:PORT/ 得到搜索页，
 * 提交的关键词由 RemoteSearchHandler 应答并发出 RemoteSearchEvent。
 */
public class RemoteSearchServer {

    private static final String TAG = "RemoteSearchServer";

    public static final int PORT = 9979;

    /**
     * Shared by the service and every bound connection: a 5000 ms socket read timeout, so an idle
     * keep-alive connection ends its thread, and an 8 KiB socket buffer.
     */
    private static final HttpParams PARAMS = new BasicHttpParams()
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);

    private static ServerSocket serverSocket;

    /** Starts once for the app's life; a port that is taken leaves remote search off. */
    public static synchronized void start(Context context) {
        // A non-null socket means the server is running, so repeated calls do nothing until stop
        // clears the field.
        if (serverSocket != null) return;
        // Built on the application context, which outlives any activity passed in as context.
        final HttpService service = createService(context.getApplicationContext());
        try {
            // No host is given, so the socket binds on every local address.
            serverSocket = new ServerSocket(PORT);
        } catch (IOException e) {
            Logger.e(TAG, "远程搜索服务启动失败: " + e.getMessage());
            return;
        }
        // The loop keeps its own reference, because stop sets the field to null and a later start
        // may put a new socket there.
        final ServerSocket listening = serverSocket;
        Thread accept = new Thread(() -> {
            // Once stop closes the socket, accept throws, the warning is logged, and this check
            // then ends the loop.
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    // One thread per connection, so a slow keep-alive client does not hold up
                    // accepting others.
                    new Thread(() -> serve(service, socket)).start();
                } catch (IOException e) {
                    Logger.w(TAG, "远程搜索连接失败: " + e.getMessage());
                }
            }
        }, TAG);
        // A daemon thread does not keep the VM alive on its own.
        accept.setDaemon(true);
        accept.start();
    }

    public static synchronized void stop() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        // Cleared so that a later start can bind the port again.
        serverSocket = null;
    }

    private static HttpService createService(Context context) {
        BasicHttpProcessor processor = new BasicHttpProcessor();
        processor.addInterceptor(new ResponseDate());
        processor.addInterceptor(new ResponseContent());
        processor.addInterceptor(new ResponseConnControl());
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // The "*" pattern routes every request path to the one handler.
        registry.register("*", new RemoteSearchHandler(context));
        HttpService service = new HttpService(processor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
        service.setHandlerResolver(registry);
        service.setParams(PARAMS);
        return service;
    }

    /** Answers the requests of one connection until the client closes it or it idles past the timeout. */
    private static void serve(HttpService service, Socket socket) {
        DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
        try {
            connection.bind(socket, PARAMS);
            // Each handleRequest call reads and answers one request. The loop repeats while
            // keep-alive leaves the connection open, and a read timeout throws into the catch
            // below.
            while (connection.isOpen()) {
                service.handleRequest(connection, new BasicHttpContext());
            }
        } catch (Exception e) {
            // Timeouts and clients hanging up also end here, which is why this logs at debug level
            // only.
            Logger.d(TAG, "远程搜索连接结束: " + e.getMessage());
        } finally {
            try {
                connection.shutdown();
            } catch (IOException ignored) {
            }
        }
    }
}
