/*
 * Fetches https: URLs with the default TLS setup. A handshake that fails because the server only
 * speaks an old protocol version is reported as IOException("older ssl version"), which callers
 * answer by retrying with LegacySslFetcher.
 */
package org.wellarel.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class HttpsFetcher extends UrlFetcher
{
    public byte[] fetch(String url) throws IOException {
        URLConnection connection = open(new URL(url));
        if (!(connection instanceof HttpsURLConnection)) {
            throw new IOException("not an https URL: " + url);
        }
        prepare((HttpsURLConnection) connection);
        try {
            return read(connection);
        } catch (SSLException e) {
            // SSLHandshakeException is an SSLException too
            String message = e.getMessage();
            if (message != null && message.toLowerCase().contains("protocol")) {
                throw new IOException("older ssl version", e);
            }
            throw e;
        }
    }

    /** Hook for subclasses to adjust the TLS setup before connecting. */
    protected void prepare(HttpsURLConnection connection) throws IOException {
    }
}
