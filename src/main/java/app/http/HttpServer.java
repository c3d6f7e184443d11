/*
 * Serves HTTP over plain sockets. start binds a listening socket and runs an accept loop on its
 * own thread, handing each connection to a new thread. That thread parses the request line,
 * headers and any POST body into a RequestParser and passes it as a Session to the subclass's
 * serve. It then writes the returned Response and closes the connection, so each connection
 * carries at most one request. stop closes the listening socket, which ends the accept loop.
 */
package app.http;

import com.cyrano.tvlauncher.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class HttpServer {

    public static final String MIME_PLAINTEXT = "text/plain";

    public static final String MIME_HTML = "text/html";

    /**
     * In milliseconds when passed as start's timeout, since that value goes to
     * Socket.setSoTimeout.
     */
    public static final int SOCKET_READ_TIMEOUT = 5000;

    /**
     * Address to bind; null binds every local interface.
     */
    private final String hostname;

    private final int myPort;

    /**
     * Null until start; closing it is what ends the accept loop.
     */
    private ServerSocket myServerSocket;

    private Thread myThread;


    public HttpServer(int port) {
        this(null, port);
    }

    /** A server that listens on the given address only, such as 127.0.0.1. */
    public HttpServer(String hostname, int port) {
        this.hostname = hostname;
        myPort = port;
    }

    /**
     * Matches only the exact lowercase suffix at the very end of the string, so "logo.PNG" or
     * "app.js?v=2" falls through to application/octet-stream.
     */
    public static String getMimeTypeForFile(String uri) {
        String mimeType = null;
        if (uri.endsWith(".html") || uri.endsWith(".htm")) {
            mimeType = MIME_HTML;
        } else if (uri.endsWith(".css")) {
            mimeType = "text/css";
        } else if (uri.endsWith(".js")) {
            mimeType = "application/javascript";
        } else if (uri.endsWith(".json")) {
            mimeType = "application/json";
        } else if (uri.endsWith(".png")) {
            mimeType = "image/png";
        } else if (uri.endsWith(".jpg") || uri.endsWith(".jpeg")) {
            mimeType = "image/jpeg";
        } else if (uri.endsWith(".gif")) {
            mimeType = "image/gif";
        } else if (uri.endsWith(".mp4")) {
            mimeType = "video/mp4";
        } else if (uri.endsWith(".m3u8")) {
            mimeType = "application/vnd.apple.mpegurl";
        } else {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    public static Response newFixedLengthResponse(Response.Status status, String mimeType, String txt) {
        // Encodes with the platform default charset; null text gives an empty body with
        // Content-Length 0.
        return newFixedLengthResponse(status, mimeType, txt != null ? txt.getBytes() : new byte[0]);
    }

    /**
     * timeout bounds each read on an accepted client; daemon decides whether the accept thread
     * keeps the JVM running.
     */
    public void start(final int timeout, boolean daemon) throws IOException {
        myServerSocket = new ServerSocket();
        // Set before bind so that the option takes effect, letting a restart rebind a port whose
        // old connections linger.
        myServerSocket.setReuseAddress(true);
        myServerSocket.bind(hostname != null ? new InetSocketAddress(hostname, myPort) : new InetSocketAddress(myPort));
        myThread = new Thread(() -> {
            while (!myServerSocket.isClosed()) {
                try {
                    // accept blocks; after stop closes the socket it throws, the exception is
                    // swallowed and the isClosed check ends the loop, while other accept errors
                    // just retry.
                    final Socket client = myServerSocket.accept();
                    // Bounds every blocking read in readLine and readBody, so a stalled client
                    // gets a SocketTimeoutException instead of holding its thread forever.
                    client.setSoTimeout(timeout);
                    // One new thread per connection, with no pool or limit.
                    new Thread(new ClientHandler(client)).start();
                } catch (IOException ioe) {
                }
            }
        });
        myThread.setDaemon(daemon);
        myThread.start();
    }

    /**
     * Only closes the listening socket; connections already handed to handler threads run to
     * completion.
     */
    public void stop() {
        try {
            if (myServerSocket != null && !myServerSocket.isClosed()) {
                myServerSocket.close();
            }
        } catch (IOException e) {
            Logger.e("捕获异常", e);
        }
    }

    public static Response newFixedLengthResponse(Response.Status status, String mimeType, byte[] data) {
        // Length comes from the array, so Content-Length matches the bytes sent.
        return newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(data), (long) data.length);
    }

    public static Response newFixedLengthResponse(
            Response.Status status, String mimeType, InputStream fileStream, long length) {
        return new Response(status, mimeType, fileStream, length);
    }

    public static Response newChunkedResponse(Response.Status status, String mimeType, InputStream fileStream) {
        // -1 makes send omit Content-Length; the body is copied raw until the stream ends, and the
        // client sees its end only when the handler closes the connection.
        return new Response(status, mimeType, fileStream, -1L);
    }

    public int getListeningPort() {
        // Returns the port given to the constructor.
        return myPort;
    }

    public boolean isAlive() {
        // True only while the accept thread runs and the listening socket is open.
        return myThread != null
                && myThread.isAlive()
                && myServerSocket != null
                && !myServerSocket.isClosed();
    }

    /**
     * Called on a handler thread, possibly for several connections at once; returning null makes
     * the handler send a 500 plain-text response.
     */
    public abstract Response serve(Session session);

    public interface Session {

        void parseBody(Map<String, String> files) throws IOException;

        Map<String, String> getParameters();

        Map<String, String> getHeaders();

        Method getMethod();

        String getUri();
    }

    private class ClientHandler implements Runnable {

        private final Socket socket;

        ClientHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                // The whole request is parsed here, before serve runs; an empty line, an unknown
                // method, a non-numeric Content-Length or a malformed % escape throws and lands in
                // the catch below, so nothing is written back.
                Session session = new HttpServer.RequestParser(in);
                Response r = HttpServer.this.serve(session);
                if (r == null) {
                    r = HttpServer.newFixedLengthResponse(
                            HttpServer.Response.Status.INTERNAL_ERROR,
                            HttpServer.MIME_PLAINTEXT,
                            "Internal Server Error");
                }
                r.send(out);
                in.close();
                out.close();
                socket.close();

            } catch (Exception e) {
                // Any failure, including a read timeout, is only logged.
                Logger.e("捕获异常", e);
            } finally {
                try {
                    // Runs even when parsing or sending failed; closing an already closed socket
                    // does nothing.
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Parses the request eagerly in its constructor, so every getter just returns stored state.
     */
    private class RequestParser implements Session {

        private final BufferedInputStream inputStream;

        private final Map<String, String> headers = new HashMap();

        private final Map<String, String> params = new HashMap();

        private final Method method;

        private final String uri;

        private String postData;

        RequestParser(InputStream inputStream) throws IOException {
            this.inputStream = new BufferedInputStream(inputStream);
            this.inputStream.mark(8192);
            String request = this.readLine();
            // readLine gives null both at end of stream and for an empty line, so a connection
            // that closes at once or starts with a blank line is rejected.
            if (request == null) {
                throw new IOException("Empty request");
            } else {
                StringTokenizer st = new StringTokenizer(request);
                if (!st.hasMoreTokens()) {
                    throw new IOException("Invalid request");
                } else {
                    // Needs an exact uppercase name from Method; anything else, such as PATCH,
                    // throws IllegalArgumentException. The HTTP version token is never read.
                    this.method = HttpServer.Method.valueOf(st.nextToken());
                    if (!st.hasMoreTokens()) {
                        throw new IOException("Bad request");
                    } else {
                        String uri = st.nextToken();
                        // Cut at '?' (63): "/a?x=1" gives uri "/a" and parameter x=1; the path
                        // itself is not URL-decoded.
                        int qmi = uri.indexOf(63);
                        if (qmi >= 0) {
                            this.uri = uri.substring(0, qmi);
                            this.decodeParams(uri.substring(qmi + 1));
                        } else {
                            this.uri = uri;
                        }

                        // Stops at the blank line ending the headers, since readLine returns null
                        // for it, or at end of stream.
                        for (String line = this.readLine(); line != null && !line.isEmpty(); line = this.readLine()) {
                            // Split at the first ':' (58), so "Host: tv:8080" stores host=tv:8080;
                            // names are lowercased, a repeated header keeps its last value and
                            // lines without a colon are dropped.
                            int idx = line.indexOf(58);
                            if (idx >= 0) {
                                this.headers.put(line.substring(0, idx).trim().toLowerCase(), line.substring(idx + 1).trim());
                            }
                        }

                        // Only a POST with Content-Length has its body read; other requests leave
                        // any body unread.
                        if (this.method == HttpServer.Method.POST) {
                            String contentLength = this.headers.get("content-length");
                            if (contentLength != null) {
                                String postDataStr = this.readBody(contentLength);
                                this.postData = postDataStr;
                                // Decoded into the same map as the query, so a body key overrides
                                // a query key of the same name.
                                if (this.headers.get("content-type") != null && this.headers.get("content-type").contains("application/x-www-form-urlencoded")) {
                                    this.decodeParams(postDataStr);
                                }
                            }
                        }

                    }
                }
            }
        }

        /**
         * Reads up to Content-Length bytes in 8192-byte pieces and returns what arrived if the
         * stream ends early, decoding it with the platform default charset.
         */
        private String readBody(String contentLength) throws IOException {
            int remaining = Integer.parseInt(contentLength);
            if (remaining < 0) {
                throw new IOException("Bad request");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (remaining > 0) {
                int n = this.inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
                if (n < 0) {
                    break;
                }
                body.write(buffer, 0, n);
                remaining -= n;
            }
            return new String(body.toByteArray());
        }

        /**
         * Reads byte by byte up to '\n', dropping every '\r' and mapping each byte to one char, so
         * non-ASCII bytes are not decoded as UTF-8.
         */
        private String readLine() throws IOException {
            StringBuilder builder = new StringBuilder();

            int r;
            while ((r = this.inputStream.read()) >= 0 && r != '\n') {
                if (r != '\r') {
                    builder.append((char) r);
                }
            }

            return builder.length() > 0 ? builder.toString() : null;
        }

        /**
         * Splits on '&' and then at the first '=' (61); pairs without '=' are skipped and a
         * repeated key keeps its last value. Example: "q=a+b&x" yields q="a b" only.
         */
        private void decodeParams(String params) {
            StringTokenizer st = new StringTokenizer(params, "&");

            while (st.hasMoreTokens()) {
                String e = st.nextToken();
                int sep = e.indexOf(61);
                if (sep >= 0) {
                    try {
                        this.params.put(URLDecoder.decode(e.substring(0, sep), "UTF-8"), URLDecoder.decode(e.substring(sep + 1), "UTF-8"));
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
            }

        }

        /**
         * Hands over the body under the key "postData"; without a stored body the map is left
         * unchanged.
         */
        @Override
        public void parseBody(Map<String, String> files) throws IOException {
            // The body was read with the request; the stream holds no more of it.
            if (this.postData != null) {
                files.put("postData", this.postData);
            }
        }

        @Override
        public Map<String, String> getParameters() {
            // Returns the live map, not a copy.
            return this.params;
        }

        @Override
        public Map<String, String> getHeaders() {
            return this.headers;
        }

        @Override
        public Method getMethod() {
            return this.method;
        }

        @Override
        public String getUri() {
            return this.uri;
        }
    }

    public enum Method {
        GET, POST, PUT, DELETE, HEAD, OPTIONS
    }

    /**
     * Holds status, content type, body stream and extra headers until send writes them.
     */
    public static class Response {

        private final Status status;

        private final String mimeType;

        private final InputStream data;

        /**
         * Negative means no Content-Length header is written.
         */
        private final long contentLength;

        private final Map<String, String> headers = new HashMap();

        public Response(Status status, String mimeType, InputStream data, long contentLength) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.contentLength = contentLength;
        }

        protected void send(OutputStream outputStream) throws IOException {
            PrintWriter writer = new PrintWriter(outputStream);
            // The reason phrase is the enum constant's name, so NOT_FOUND goes out as "HTTP/1.1
            // 404 NOT_FOUND".
            writer.print("HTTP/1.1 " + this.status.getStatusCode() + " " + this.status + "\r\n");
            writer.print("Content-Type: " + this.mimeType + "\r\n");

            if (this.contentLength >= 0L) {
                writer.print("Content-Length: " + this.contentLength + "\r\n");
            }

            // Written after Content-Type and Content-Length, so adding either name here repeats it
            // rather than replacing it.
            for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                writer.print(entry.getKey() + ": " + entry.getValue() + "\r\n");
            }

            writer.print("\r\n");
            // The writer buffers header text, so it is flushed before the body bytes go straight
            // to outputStream; otherwise the body could precede the headers.
            writer.flush();

            if (this.data != null) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                // Copies until read returns -1; the body stream is closed only if copying finishes
                // without an exception.
                while ((bytesRead = this.data.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                this.data.close();
            }
        }

        public void addHeader(String name, String value) {
            // A name added twice keeps the last value; names are compared case-sensitively.
            this.headers.put(name, value);
        }

        public enum Status {
            OK(200),
            CREATED(201),
            ACCEPTED(202),
            NO_CONTENT(204),
            PARTIAL_CONTENT(206),
            REDIRECT(301),
            NOT_MODIFIED(304),
            BAD_REQUEST(400),
            UNAUTHORIZED(401),
            FORBIDDEN(403),
            NOT_FOUND(404),
            RANGE_NOT_SATISFIABLE(416),
            INTERNAL_ERROR(500);

            private final int statusCode;

            Status(int statusCode) {
                this.statusCode = statusCode;
            }

            public int getStatusCode() {
                return this.statusCode;
            }

            /**
             * Linear search; any code not listed, such as 302, maps to INTERNAL_ERROR.
             */
            public static Status fromCode(int statusCode) {
                for (Status s : Status.values()) {
                    if (s.getStatusCode() == statusCode) {
                        return s;
                    }
                }
                return INTERNAL_ERROR;
            }
        }
    }
}
