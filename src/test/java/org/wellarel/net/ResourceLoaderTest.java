/*
 * ResourceLoader.loadBytes over http, the class path, data: URLs, and a missing file.
 */
package org.wellarel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ResourceLoaderTest
{
    /**
     * The only setting the tests rely on is the user agent string, which the http test checks is
     * sent with requests.
     */
    private final ResourceLoader loader = new ResourceLoader(null, null, "test-agent",
            new ConnectionSettings(), null, null, null, null, false, false);

    @Test
    public void loadsOverHttp() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.css", exchange -> {
            // The handler echoes the User-Agent header, so the response body shows what the loader
            // sent.
            byte[] body = ("ua=" + exchange.getRequestHeaders().getFirst("User-Agent"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            byte[] data = loader.loadBytes("http://127.0.0.1:" + port + "/a.css");
            assertEquals("ua=test-agent", new String(data, StandardCharsets.UTF_8));
            // No context is registered for this path, so the server answers with a not-found
            // status, and loadBytes returns null instead of throwing.
            assertNull(loader.loadBytes("http://127.0.0.1:" + port + "/missing.css"));
        } finally {
            // A delay of zero stops the server at once so the test does not wait for open
            // exchanges.
            server.stop(0);
        }
    }

    @Test
    public void loadsClassPathResource() {
        // The java: scheme reads from the class path; every class file starts with the bytes
        // 0xCAFEBABE, so this checks the bytes came back unchanged.
        byte[] data = loader.loadBytes("java:/org/wellarel/net/ResourceLoaderTest.class");
        assertArrayEquals(new byte[] { (byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe },
                java.util.Arrays.copyOf(data, 4));
        // A resource missing from the class path yields null.
        assertNull(loader.loadBytes("java:/no/such/resource.txt"));
    }

    @Test
    public void decodesDataUrls() {
        // Base64 data URLs are decoded to their raw bytes.
        assertEquals("hi!", new String(loader.loadBytes("data:text/plain;base64,aGkh"),
                StandardCharsets.UTF_8));
        // Percent escapes are decoded (%20 becomes a space), while a plus sign stays literal.
        assertEquals("a b+c", new String(loader.loadBytes("data:,a%20b+c"),
                StandardCharsets.UTF_8));
    }

    @Test
    public void missingFileGivesNull() {
        // A file that does not exist yields null rather than an exception.
        assertNull(loader.loadBytes("file:/no/such/dir/file.css"));
    }
}
