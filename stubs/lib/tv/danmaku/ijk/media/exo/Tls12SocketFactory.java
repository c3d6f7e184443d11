/*
 * Stand-in for the Tls12SocketFactory that ijkplayer's ExoPlayer module ships (ijkplayer is not
 * served by any registry). Only applyAsDefault(), which this project calls: HTTPS connections made
 * through HttpsURLConnection's default factory then enable TLS 1.2 on each socket.
 */
package tv.danmaku.ijk.media.exo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class Tls12SocketFactory extends SSLSocketFactory {

    private static final String TLS_1_2 = "TLSv1.2";
    private final SSLSocketFactory base;

    private Tls12SocketFactory(SSLSocketFactory base) {
        this.base = base;
    }

    /** Wraps the current default factory, once. */
    public static synchronized void applyAsDefault() {
        SSLSocketFactory current = HttpsURLConnection.getDefaultSSLSocketFactory();
        if (!(current instanceof Tls12SocketFactory)) HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory(current));
    }

    private Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket && Arrays.asList(((SSLSocket) socket).getSupportedProtocols()).contains(TLS_1_2)) {
            SSLSocket ssl = (SSLSocket) socket;
            Set<String> protocols = new LinkedHashSet<>(Arrays.asList(ssl.getEnabledProtocols()));
            protocols.add(TLS_1_2);
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return base.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return base.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls12(base.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(base.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(base.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(base.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(base.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(base.createSocket(address, port, localAddress, localPort));
    }
}
