/*
 * Tests the encoding switch of HtmlParser and the tree built by TreeNormalizer.
 */
package org.wellarel.html.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.wellarel.html.box.TreeNormalizer;

public class HtmlParserTest {

    /**
     * Setting the last flag to true lets parse finish even when a meta charset differs from the
     * given encoding.
     */
    private static ParsedDocument parse(String html, String encoding, boolean fixed) throws Exception {
        return new HtmlParser(new StringReader(html), encoding, fixed).parse();
    }

    @Test
    public void metaCharsetAsksForEncodingChange() throws Exception {
        String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">";
        // With the flag false, a meta tag naming a different charset stops parsing with a
        // ParseException whose message carries that charset.
        try {
            parse(html, "UTF8", false);
            fail("no encoding change");
        } catch ( ParseException e ) {
            assertEquals("ENCODING_CHANGE: ISO-8859-1", e.getMessage());
        }
        parse(html, "UTF8", true);
        // Naming utf-8 while reading as UTF8 raises no exception, so the two spellings count as
        // the same encoding here.
        parse("<meta charset=utf-8><p>x", "UTF8", false);
    }

    @Test
    public void normalizeClosesImpliedElements() throws Exception {
        // No encoding is given; normalize adds html, head and body, ends each p when the next p or
        // ul starts, and ends each li at the next li or at the closing ul.
        List tokens = TreeNormalizer.normalize(parse("<p>a<p>b<ul><li>x<li>y</ul>", null, false), false);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < tokens.size(); i++) {
            s.append(tokens.get(i));
        }
        // Text nodes print inside quotes, and element tokens print as their open and close tags.
        assertEquals("<html><head></head><body><p>\"a\"</p><p>\"b\"</p><ul><li>\"x\"</li><li>\"y\"</li></ul>"
                + "</body></html>", s.toString());
    }
}
