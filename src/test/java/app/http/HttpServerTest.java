/*
 * Starts an HttpServer subclass on a free local port. It checks that GET and POST requests reach
 * serve with their method, path, query value and body, and that a request with an unknown method
 * has its connection closed without a reply. EchoServer parses the body into a map and echoes four
 * fields; call sends a request with HttpURLConnection and reads back the reply text.
 */
package app.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HttpServerTest {

    /** Answers with the method, path, query value and POST body that it was given. */
    private static class EchoServer extends HttpServer {
        EchoServer(int port) {
            super(port);
        }

        @Override
        public Response serve(Session session) {
            Map<String, String> files = new HashMap<>();
            try {
                // parseBody fills the map. For a POST with a JSON body the raw body lands under
                // the postData key; a GET leaves that key absent, so the echo shows null.
                session.parseBody(files);
            } catch (Exception e) {
                // A parse failure becomes a 500 reply carrying the exception text, and the 200
                // check in call then fails the test.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
            }
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, session.getMethod() + " "
                    + session.getUri() + " " + session.getParameters().get("q") + " " + files.get("postData"));
        }
    }

    @Test
    public void answersGetAndPostWithBody() throws Exception {
        EchoServer server = startEchoServer();
        int port = server.getListeningPort();
        try {
            // The query value tv is echoed, and with no body postData is null.
            assertEquals("GET /ping tv null", call(port, "/ping?q=tv", null));
            // With no query string q is null, and the JSON body comes back verbatim.
            assertEquals("POST /search null {\"q\":\"news\"}", call(port, "/search", "{\"q\":\"news\"}"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRequestOfAnUnknownMethodGetsItsConnectionClosed() throws Exception {
        EchoServer server = startEchoServer();
        int port = server.getListeningPort();
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(3000);
            client.getOutputStream().write("BREW /pot HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // A read that returns -1 means the server closed the socket without writing a
            // response; the 3 s socket timeout keeps the test from blocking forever if the socket
            // stays open.
            assertEquals(-1, client.getInputStream().read());
        } finally {
            server.stop();
        }
    }

    private static EchoServer startEchoServer() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port; the probe socket is closed before the
        // server binds that same port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        EchoServer server = new EchoServer(port);
        server.start(HttpServer.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    private static String call(int port, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setReadTimeout(3000);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails here before the body is read.
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Stops at end of stream, where read returns -1; with a non-empty buffer, read blocks
            // until at least one byte arrives rather than returning 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
