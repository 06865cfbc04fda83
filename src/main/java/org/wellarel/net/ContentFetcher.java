/*
 * Reads the whole content of a URL into memory. Implementations differ by the scheme they serve.
 */
package org.wellarel.net;

import java.io.IOException;

public interface ContentFetcher
{
    void setSettings(ConnectionSettings settings);

    byte[] fetch(String url) throws IOException;
}
