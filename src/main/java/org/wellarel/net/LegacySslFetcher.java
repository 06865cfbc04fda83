/*
 * Fetches https: URLs from servers that only speak old TLS versions: the sockets of its
 * SSLContext enable TLSv1 and TLSv1.1 in addition to the default protocols. The JDK security
 * property jdk.tls.disabledAlgorithms may still veto these versions.
 */
package org.wellarel.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class LegacySslFetcher extends HttpsFetcher
{
    /**
     * HttpsFetcher.fetch calls this hook before reading. It replaces the socket factory of this
     * one connection only, so only requests sent through this fetcher get the wider protocol set.
     */
    protected void prepare(HttpsURLConnection connection) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments select the default key managers, trust managers and random source, so
            // certificate checking works as in the default TLS setup.
            context.init(null, null, null);
            connection.setSSLSocketFactory(new LegacyFactory(context.getSocketFactory()));
        } catch (GeneralSecurityException e) {
            throw new IOException("can not set up TLS: " + e.getMessage(), e);
        }
    }

    /** Wraps a socket factory and adds the old protocol versions to every socket it makes. */
    private static class LegacyFactory extends SSLSocketFactory
    {
        private final SSLSocketFactory base;

        LegacyFactory(SSLSocketFactory base) {
            this.base = base;
        }

        /**
         * Widens the enabled protocols of an SSLSocket in place. Any other socket is returned
         * unchanged.
         */
        private Socket enable(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) socket;
                // The LinkedHashSet keeps the already enabled protocols first, in their order, and
                // ignores a version that is already among them. This means no duplicate name is
                // passed on.
                Set<String> protocols = new LinkedHashSet<>(Arrays.asList(ssl.getEnabledProtocols()));
                List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
                for (String p : new String[] { "TLSv1.1", "TLSv1" }) {
                    // Only versions the socket reports as supported are added, because
                    // setEnabledProtocols throws IllegalArgumentException for a name that
                    // getSupportedProtocols does not list.
                    if (supported.contains(p)) {
                        protocols.add(p);
                    }
                }
                ssl.setEnabledProtocols(protocols.toArray(new String[0]));
            }
            return socket;
        }

        /**
         * Cipher suites pass through from the wrapped factory unchanged; only the protocol list
         * differs.
         */
        public String[] getDefaultCipherSuites() {
            return base.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return base.getSupportedCipherSuites();
        }

        /**
         * Each createSocket overload delegates to the wrapped factory and then calls enable. Every
         * socket the connection builds gets the same protocols, whether it starts unconnected,
         * connects by host name or address, or is layered over an existing socket.
         */
        public Socket createSocket() throws IOException {
            return enable(base.createSocket());
        }

        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException {
            return enable(base.createSocket(s, host, port, autoClose));
        }

        public Socket createSocket(String host, int port) throws IOException {
            return enable(base.createSocket(host, port));
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return enable(base.createSocket(host, port, localHost, localPort));
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enable(base.createSocket(host, port));
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                   int localPort) throws IOException {
            return enable(base.createSocket(address, port, localAddress, localPort));
        }
    }
}
