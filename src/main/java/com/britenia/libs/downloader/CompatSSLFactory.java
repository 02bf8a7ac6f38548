/*
 * Wraps the platform's default SSL socket factory so that every socket it hands out also has
 * TLSv1.1 and TLSv1.2 enabled when the socket supports them. Callers go through ensureHttps, which
 * lazily builds one shared instance and installs it on each https connection. Every createSocket
 * overload forwards to the delegate and then passes the result through enableProtocols, so the
 * protocol change applies whichever overload the connection uses. Cipher suites are reported by
 * the delegate unchanged.
 */
package com.britenia.libs.downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's SSL socket factory with TLSv1.1 and TLSv1.2 enabled, which old Android ships
 * disabled. Trust stays the platform's.
 */
public class CompatSSLFactory extends SSLSocketFactory {
    /**
     * Added to, never replacing, the protocols a socket already enables.
     */
    private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};
    /**
     * Created once, on the first https connection, and reused for all later ones.
     */
    private static CompatSSLFactory instance;

    private final SSLSocketFactory delegate;

    private CompatSSLFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Installs the factory on an https connection; http is left as it is.
     */
    public static void ensureHttps(HttpURLConnection connection) {
        // Plain http connections have no socket factory to set, so only https ones are touched.
        if (connection instanceof HttpsURLConnection) {
            // The class lock makes concurrent first calls agree on a single instance, which wraps
            // whatever default factory exists at that moment.
            synchronized (CompatSSLFactory.class) {
                if (instance == null) {
                    instance = new CompatSSLFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                }
            }
            ((HttpsURLConnection) connection).setSSLSocketFactory(instance);
        }
    }

    /**
     * Non-SSL sockets are returned as they are.
     */
    private Socket enableProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // A LinkedHashSet keeps the socket's own order and drops duplicates. For example,
            // enabled [TLSv1] with supported [TLSv1, TLSv1.1, TLSv1.2] becomes [TLSv1, TLSv1.1,
            // TLSv1.2].
            Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            for (String protocol : PROTOCOLS) {
                // Only supported names are added, because setEnabledProtocols rejects any protocol
                // the socket does not support.
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }
}
