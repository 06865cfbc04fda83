/*
 * The example program: reads an HTML document (a file path or a file:, java:, http: or https:
 * URL), lays it out at the given width and paints it once as a PNG image and once as a PDF with
 * as many pages as the content needs, bookmarks for its headings and the page numbers of its
 * table of contents.
 */
package org.wellarel.html.box;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.imageio.ImageIO;

import org.wellarel.pd4ml.pdf.PdfGraphics;

public class Convert {

    /** java: URLs are read by JavaResourceFetcher; this handler only lets them be URLs. */
    private static final URLStreamHandler JAVA_URLS = new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
            throw new IOException("java: URLs are read through the resource loader: " + u);
        }
    };

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: Convert <input.html or URL> <output.pdf> <output.png> [width]");
            System.exit(2);
        }
        URL url;
        if (args[0].matches("(?i)(file|java|https?):.*")) {
            url = new URL(null, args[0], args[0].toLowerCase().startsWith("java:") ? JAVA_URLS : null);
        } else {
            File file = new File(args[0]);
            if (!file.isFile()) {
                System.err.println("Input file not found: " + args[0]);
                System.exit(1);
            }
            url = file.getAbsoluteFile().toURI().toURL();
        }
        int width = args.length > 3 ? Integer.parseInt(args[3]) : 800;

        Context screen = parse(url, false);
        screen.renderWidth(width);
        int height = Math.max(1, screen.getRenderer().getOuterHeight());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        screen.renderRegion(0, 0, new Rectangle(0, 0, width, height), g);
        g.dispose();
        ImageIO.write(image, "png", new File(args[2]));

        Context print = parse(url, true);
        print.setSelected(true);
        print.renderWidth(width);
        // the first run fills in the page numbers of the contents table, the second writes them
        writePdf(print, width, new ByteArrayOutputStream());
        try (OutputStream out = new FileOutputStream(args[1])) {
            writePdf(print, width, out);
        }
        System.out.println("wrote " + args[1] + " and " + args[2]);
    }

    private static Context parse(URL url, boolean compact) {
        Context context = new HtmlDocumentParser(url, null, "screen", null, null, compact, null,
                null, false, null, -1).buildContext();
        if (context == null || context.getRenderer() == null) {
            System.err.println("Could not read " + url);
            System.exit(1);
        }
        return context;
    }

    /** Paints the laid-out document page by page onto a new PDF. */
    public static void writePdf(Context context, int width, OutputStream out) {
        PdfGraphics pdf = new PdfGraphics(out, width);
        int height = context.getRenderer().getOuterHeight();
        do {
            context.renderRegion(0, 0, new Rectangle(0, pdf.getPageTop(), width,
                    pdf.getPageBottom() - pdf.getPageTop()), pdf);
        } while (pdf.nextPage(height));
        pdf.close();
    }
}
