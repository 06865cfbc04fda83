/*
 * Loads the bytes of a resource URL for the document: java: (class path), https:, data: and
 * everything else the JDK can open (file:, http:). Failures give null.
 */
package org.wellarel.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ResourceLoader
{
    private final ConnectionSettings settings;
    private final boolean debug;

    /**
     * Only userAgent, settings, proxy and debug are used; the other arguments are accepted for
     * the callers' sake. A non-null proxy overrides the proxy of the settings.
     */
    public ResourceLoader(String a, String b, String userAgent, ConnectionSettings settings,
                          String imageStore, String mediaType, String browserName, String proxy,
                          boolean flag, boolean debug)
    {
        // a private copy, so the proxy and user agent do not leak into the caller's settings
        this.settings = new ConnectionSettings();
        if (settings != null) {
            this.settings.setConnectTimeout(settings.getConnectTimeout());
            this.settings.setReadTimeout(settings.getReadTimeout());
            this.settings.setProxy(settings.getProxy());
            this.settings.setUserAgent(settings.getUserAgent());
        }
        if (proxy != null) {
            this.settings.setProxy(proxy);
        }
        if (userAgent != null) {
            this.settings.setUserAgent(userAgent);
        }
        this.debug = debug;
    }

    /** The content of url, or null when it can not be loaded. */
    public byte[] loadBytes(String url) {
        try {
            String lower = url.toLowerCase();
            if (lower.startsWith("data:")) {
                return decodeData(url);
            }
            ContentFetcher fetcher;
            if (lower.startsWith("java:")) {
                fetcher = new JavaResourceFetcher();
            } else if (lower.startsWith("https:")) {
                fetcher = new HttpsFetcher();
            } else {
                fetcher = new UrlFetcher();
            }
            fetcher.setSettings(settings);
            try {
                return fetcher.fetch(url);
            } catch (IOException e) {
                if (!"older ssl version".equals(e.getMessage())) {
                    throw e;
                }
                fetcher = new LegacySslFetcher();
                fetcher.setSettings(settings);
                return fetcher.fetch(url);
            }
        } catch (Exception e) {
            if (debug) {
                System.out.println("can not load " + url + ": " + e);
            }
            return null;
        }
    }

    /** data:[type][;base64],payload; a plain payload is percent-decoded. */
    private static byte[] decodeData(String url) throws IOException {
        int comma = url.indexOf(',');
        if (comma < 0) {
            throw new IOException("malformed data URL");
        }
        String header = url.substring(5, comma).toLowerCase();
        String payload = url.substring(comma + 1);
        if (header.endsWith(";base64")) {
            return Base64.getMimeDecoder().decode(payload);
        }
        byte[] raw = payload.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length) {
                out.write(Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(raw[i]);
            }
        }
        return out.toByteArray();
    }
}
