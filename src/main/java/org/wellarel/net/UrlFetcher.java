/*
 * Fetches file:, http: and other URLs the JDK knows through a plain URLConnection, applying the
 * timeouts, proxy and user agent of the connection settings. The https fetchers extend it.
 */
package org.wellarel.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class UrlFetcher implements ContentFetcher
{
    protected ConnectionSettings settings = new ConnectionSettings();

    public void setSettings(ConnectionSettings settings) {
        this.settings = settings;
    }

    public byte[] fetch(String url) throws IOException {
        return read(open(new URL(url)));
    }

    /** Opens the connection through the proxy (http/https only) and applies the settings. */
    protected URLConnection open(URL url) throws IOException {
        String proxy = settings.getProxy();
        String protocol = url.getProtocol().toLowerCase();
        URLConnection connection;
        if (proxy != null && (protocol.equals("http") || protocol.equals("https"))) {
            int colon = proxy.lastIndexOf(':');
            String host = colon < 0 ? proxy : proxy.substring(0, colon);
            int port = colon < 0 ? 80 : Integer.parseInt(proxy.substring(colon + 1).trim());
            connection = url.openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host.trim(), port)));
        } else {
            connection = url.openConnection();
        }
        connection.setConnectTimeout(settings.getConnectTimeout());
        connection.setReadTimeout(settings.getReadTimeout());
        if (settings.getUserAgent() != null) {
            connection.setRequestProperty("User-Agent", settings.getUserAgent());
        }
        return connection;
    }

    protected byte[] read(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
