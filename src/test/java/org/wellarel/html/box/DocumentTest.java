/*
 * End-to-end tests that run HTML through HtmlDocumentParser into a Context, then check the
 * resulting box tree, paint it into images, or write PDFs and read them back with the com.lowagie
 * PDF reader and text extractor. The parse, text and pdf helpers share this path. Some tests
 * instead read from a Reader, from a file URL, or from a local HTTP server. Rendering calls come
 * after buildContext, and renderWidth comes before renderRegion or writePdf.
 */
package org.wellarel.html.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;

public class DocumentTest {

    /**
     * The base URL is the working directory, so relative sources such as x.png resolve against it.
     * Only the html and compact arguments vary between callers.
     */
    private static Context parse(String html, boolean compact) throws Exception {
        return new HtmlDocumentParser(html, new File(".").toURI().toURL(), null, "screen", null,
                null, compact, null, null, false, null, -1).buildContext();
    }

    /**
     * Collects text depth first in child order, putting a TextNode's own text before that of its
     * children.
     */
    private static String text(Node node) {
        StringBuilder b = new StringBuilder();
        if (node instanceof TextNode) {
            b.append(((TextNode) node).getText());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            b.append(text(node.getChild(i)));
        }
        return b.toString();
    }

    /**
     * The same context is written twice: the first output is thrown away and only the second is
     * parsed. The page numbers in the contents are asserted against that second output.
     */
    private static PdfReader pdf(String html) throws Exception {
        Context context = parse(html, true);
        context.setSelected(true);
        context.renderWidth(600);
        Convert.writePdf(context, 600, new ByteArrayOutputStream());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Convert.writePdf(context, 600, out);
        return new PdfReader(out.toByteArray());
    }

    @Test
    public void readsHeadAndBodyIntoTheBoxTree() throws Exception {
        // The newline in the title is expected to become one space. The meta name Author is read
        // back under the lowercase key. The style's media=all still applies under "screen".
        Context context = parse("<html><head><title>The\ntitle</title><meta name=Author content=me>"
                + "<style media=all>p { color: #ff0000 }</style>"
                + "</head><body><div><p>Hello <b>bold</b> world</p><img src=x.png width=20 height=10>"
                + "</div><div style='display:none'>gone</div></body></html>", false);
        assertEquals("The title", context.getLabel());
        assertEquals("me", context.getAttribute("author"));
        BoxElement root = context.getRenderer();
        assertEquals(DisplayTypes.NO_WHITESPACE, root.getDisplayType());
        // The body is taken as the root's last child.
        BoxElement body = (BoxElement) root.getChild(root.getChildCount() - 1);
        assertEquals(DisplayTypes.BODY, body.getDisplayType());
        // Only one child is expected because the display:none div produces no box.
        assertEquals(1, body.getChildCount());
        Node div = body.getChild(0);
        assertTrue(div.getChild(0) instanceof BlockElement);
        // The stylesheet's #ff0000 is expected to come back equal to Color.red.
        assertEquals(Color.red, div.getChild(0).getColorProperty("color", null, false));
        // Whitespace is collapsed before comparing, because the text nodes may carry line breaks
        // or doubled spaces.
        assertEquals("Hello bold world", text(div.getChild(0)).replaceAll("\\s+", " ").trim());
        assertTrue(div.getChild(div.getChildCount() - 1) instanceof ImageNode);
    }

    @Test
    public void readsReadersUrlsAndReportsMissingFiles() throws Exception {
        Context fromReader = new HtmlDocumentParser(new StringReader("<p>from a reader</p>"), null,
                null, "screen", null, null, false, null, null, false, null, -1).buildContext();
        assertTrue(text(fromReader.getRenderer()).contains("from a reader"));
        File file = File.createTempFile("doc", ".html");
        // The bytes are ISO-8859-1 and the meta tag declares that charset, so the é must decode to
        // the same character.
        Files.write(file.toPath(), "<meta charset=ISO-8859-1><p>caf\u00e9</p>"
                .getBytes(StandardCharsets.ISO_8859_1));
        Context fromUrl = new HtmlDocumentParser(file.toURI().toURL(), null, "screen", null, null,
                false, null, null, false, null, -1).buildContext();
        assertTrue(text(fromUrl.getRenderer()).contains("caf\u00e9"));
        file.delete();
        // Once the file is deleted, buildContext is expected to return null rather than throw.
        assertNull(new HtmlDocumentParser(file.toURI().toURL(), null, "screen", null, null, false,
                null, null, false, null, -1).buildContext());
    }

    @Test
    public void loadsPagesAndStyleSheetsOverHttp() throws Exception {
        // Port 0 lets the system pick a free port. Any path ending in .css gets the stylesheet,
        // and every other path gets the page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".css")
                    ? "p { background-color: #00ff00 }"
                    : "<link rel=stylesheet href=s.css><style media=print>p {color: red}</style>"
                            + "<p style='height: 20px'>green</p>").getBytes();
            // The exact body length is sent as the Content-Length header.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Under "screen" media the print-only red rule is skipped. The linked s.css should
            // paint the 20px paragraph's background green.
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html");
            Context context = new HtmlDocumentParser(url, null, "screen", null, null, false, null,
                    null, false, null, -1).buildContext();
            context.renderWidth(200);
            BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            context.renderRegion(0, 0, new Rectangle(0, 0, 200, 60), g);
            boolean green = false;
            for (int y = 0; y < 60; y++) {
                // Scans column x=100 top to bottom. On a TYPE_INT_RGB image, getRGB reports an
                // opaque pixel, so pure green reads 0xff00ff00.
                green |= image.getRGB(100, y) == 0xff00ff00;
            }
            assertTrue(green);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void writesPagesBookmarksAndContentsPageNumbers() throws Exception {
        StringBuilder html = new StringBuilder("<table></table><h1>Alpha</h1><p>one</p>");
        // Sixty filler paragraphs push the h2 and the list past the first page, which is why at
        // least two pages are expected.
        for (int i = 0; i < 60; i++) {
            html.append("<p>filler line ").append(i).append("</p>");
        }
        html.append("<h2>Omega</h2><ol type=I><li>a<li>b<li>c</ol>");
        PdfReader reader = pdf(html.toString());
        assertTrue(reader.getNumberOfPages() >= 2);
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        String first = extractor.getTextFromPage(1);
        String last = extractor.getTextFromPage(reader.getNumberOfPages());
        assertTrue(first.contains("Alpha") && first.contains("Omega"));
        assertTrue(last.contains("Omega") && last.contains("III."));
        assertTrue(first.replaceAll("\\s+", " ").contains("Omega " + reader.getNumberOfPages()));
        int fillers = 0;
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            // Splitting on the phrase gives one more piece than there are matches. A total of 60
            // means no filler line is lost or repeated at a page break.
            fillers += extractor.getTextFromPage(p).split("filler line").length - 1;
        }
        assertEquals(60, fillers);
        // The first bookmark is expected to carry the h1 text.
        List bookmarks = SimpleBookmark.getBookmarkList(reader);
        assertEquals("Alpha", ((Map) bookmarks.get(0)).get("Title"));
    }

    @Test
    public void paintsTablesAndFormFields() throws Exception {
        // Covers a column span, a row span, a select that shows its selected option "two", and
        // textarea content.
        PdfReader reader = pdf("<table><tr><td>toc</td></tr></table>"
                + "<table border=1 width=50%><tr><th colspan=2>wide head</th></tr>"
                + "<tr><td rowspan=2>tall</td><td>b</td></tr><tr><td>c</td></tr></table>"
                + "<select><option>one<option selected>two</select>"
                + "<textarea rows=2>typed text</textarea>");
        String page = new PdfTextExtractor(reader).getTextFromPage(1);
        for (String s : new String[] {"wide head", "tall", "two", "typed text"}) {
            assertTrue(s, page.contains(s));
        }
    }

    @Test
    public void continuesATallTableOnTheNextPage() throws Exception {
        // Eighty bordered rows overflow one page. Row 0 must stay on page 1 and row 79 must appear
        // only on page 2.
        StringBuilder html = new StringBuilder("<table></table><table border=1>");
        for (int i = 0; i < 80; i++) {
            html.append("<tr><td>row ").append(i).append("</td></tr>");
        }
        PdfReader reader = pdf(html.append("</table>").toString());
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        String first = extractor.getTextFromPage(1);
        String second = extractor.getTextFromPage(2);
        assertTrue(first.contains("row 0") && !first.contains("row 79"));
        assertTrue(second.contains("row 79"));
    }

    @Test
    public void substitutesPlaceholdersInFormEntries() throws Exception {
        Context context = parse("<select><option>Qty $[n]</option></select>", false);
        BoxElement select = context.getRenderer();
        // Follows the last child at each level down to the select's InputElement.
        while (!(select instanceof InputElement)) {
            select = (BoxElement) select.getChild(select.getChildCount() - 1);
        }
        HashMap data = new HashMap();
        data.put("n", "5");
        // Supplies n=5 for the $[n] placeholder in the option, then lays out and paints. The
        // assertion only requires that the select ends up with a positive width.
        context.renderWith(data, 1);
        context.renderWidth(300);
        BufferedImage image = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
        context.renderRegion(0, 0, new Rectangle(0, 0, 300, 40), image.createGraphics());
        assertTrue(select.toString(), select.getOuterWidth() > 0);
    }

    @Test
    public void spacesDashesAndDotsAlongABorder() {
        // For arguments (2, 4, 20, 0) the dashes are expected at 0, 8 and 17. With 8 in place of
        // 20, no positions are expected.
        assertArrayEquals(new int[] {0, 8, 17}, BoxElement.computeDashPositions(2, 4, 20, 0));
        assertArrayEquals(new int[0], BoxElement.computeDashPositions(2, 4, 8, 0));
        // 1994 is M (1000) + CM (900) + XC (90) + IV (4).
        assertEquals("MCMXCIV", new BlockElement.RomanNumeral(1994).toString());
    }
}
