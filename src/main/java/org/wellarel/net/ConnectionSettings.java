/*
 * Connection parameters shared by the content fetchers: connect and read timeouts in
 * milliseconds, an optional HTTP proxy given as "host:port" and an optional User-Agent header.
 */
package org.wellarel.net;

public class ConnectionSettings
{
    private int connectTimeout = 10000;
    private int readTimeout = 30000;
    private String proxy;
    private String userAgent;

    public ConnectionSettings() {
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /** "host:port", or null for a direct connection. */
    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    /** Sent as the User-Agent header of http(s) requests when not null. */
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
