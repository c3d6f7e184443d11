/*
 * Stand-in for the TLS 1.2 socket factory that ExoVodPlayer takes from ijkplayer's exo package
 * (ijkplayer is not served by any registry). Only the member that the project calls.
 */
package tv.danmaku.ijk.media.exo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Wraps a socket factory so that every socket it makes has TLS 1.2 turned on (old systems leave it off). */
public final class Tls12SocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory base;

    private Tls12SocketFactory(SSLSocketFactory base) {
        this.base = base;
    }

    /** Makes the HTTPS connections' default factory one that turns TLS 1.2 on; once is enough. */
    public static synchronized void applyAsDefault() {
        SSLSocketFactory current = HttpsURLConnection.getDefaultSSLSocketFactory();
        if (!(current instanceof Tls12SocketFactory)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory(current));
        }
    }

    private static Socket tls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            java.util.Set<String> protocols = new java.util.LinkedHashSet<>(java.util.Arrays.asList(ssl.getEnabledProtocols()));
            if (java.util.Arrays.asList(ssl.getSupportedProtocols()).contains("TLSv1.2")) protocols.add("TLSv1.2");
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
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return tls12(base.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tls12(base.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tls12(base.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tls12(base.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tls12(base.createSocket(address, port, localAddress, localPort));
    }
}
