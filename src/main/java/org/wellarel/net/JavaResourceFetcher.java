/*
 * Fetches "java:/path" URLs from the class path.
 */
package org.wellarel.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class JavaResourceFetcher implements ContentFetcher
{
    public void setSettings(ConnectionSettings settings) {
        // nothing to configure for class-path resources
    }

    public byte[] fetch(String url) throws IOException {
        // Keeps everything after the first colon, so "java:/img/a.png" and "java:img/a.png" both
        // end up as "/img/a.png" once the check below adds the slash.
        String path = url.substring(url.indexOf(':') + 1);
        // A leading slash makes Class.getResourceAsStream search from the class-path root, not
        // from this class's package.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        try (InputStream in = JavaResourceFetcher.class.getResourceAsStream(path)) {
            // A missing resource gives a null stream, which becomes a FileNotFoundException.
            if (in == null) {
                throw new FileNotFoundException("class-path resource not found: " + path);
            }
            return in.readAllBytes();
        }
    }
}
