/*
 * PdfGraphics: a java.awt.Graphics that writes A4 PDF pages through OpenPDF. The engine paints
 * the whole document once per page in document pixel coordinates; every operation is kept for
 * the current page and written when the page ends, clipped to the page's band [pageTop,
 * pageBottom) (which a page break may shorten) and to the clip set by the engine. Also carries
 * the PDF extras the engine asks for: page breaks, anchors, bookmarks and image embedding.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lowagie.text.Document;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfWriter;

import org.wellarel.font.FontSpec;

/**
 * Callers draw in user space. Adding the translation tx, ty gives document pixels, and px and py
 * turn those into PDF points on the current page.
 */
public class PdfGraphics extends Graphics {

    /**
     * A4 size in PDF points. The layout width is stretched to 595 points, and the page height in
     * document pixels follows from the same scale.
     */
    private static final float PAGE_WIDTH = 595f;
    private static final float PAGE_HEIGHT = 842f;

    /** Off-screen graphics for AWT font metrics (works headless). */
    private static final Graphics2D MEASURE =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

    /** A drawing operation kept until the page ends. */
    private interface Paint {
        /**
         * Runs later inside flush, after the page and op clips are in place. Any exception it
         * throws is wrapped in ExceptionConverter there.
         */
        void paint(PdfContentByte cb) throws Exception;
    }

    /**
     * The bounds decide which pages an op is written on. The clip object is shared with the
     * graphics that recorded it, which works because this class only ever replaces clip shapes and
     * never changes one in place.
     */
    private static class Op {
        Rectangle bounds; // document coordinates
        Shape clip; // document coordinates, null = none
        Paint paint;
    }

    /** A pending anchor (title == null) or bookmark, committed when the page ends. */
    private static class Mark {
        /**
         * "a:" plus the anchor name or "b:" plus the bookmark key, so anchors and bookmarks never
         * share a key.
         */
        String key;
        /**
         * Document pixels, with the translation already added.
         */
        int y;
        String name;
        int level;
        String title;
    }

    /** State shared by a PdfGraphics and the views made with create(). */
    private static class Doc {
        Document document;
        PdfWriter writer;
        PdfContentByte cb;
        /**
         * Layout width in document pixels.
         */
        int width;
        /**
         * PDF points per document pixel. A width of 800 gives 595 / 800 = 0.74375.
         */
        float scale;
        /**
         * Page height in document pixels. For width 800 it is round(842 / 0.74375) = 1132.
         */
        int pageHeight;
        /**
         * The current band is [pageTop, pageBottom) in document pixels. pageBreak may lower
         * pageBottom, and nextPage moves both down.
         */
        int pageTop;
        int pageBottom;
        int pageNumber = 1;
        boolean compressed = true;
        List<Op> ops = new ArrayList<>();
        List<Mark> marks = new ArrayList<>();
        Set<String> done = new HashSet<>(); // committed anchor/bookmark keys
        /**
         * PDF images by id, kept across pages, so a repeated id places the same Image object again
         * instead of building a new one.
         */
        Map<String, Image> images = new HashMap<>();
        /**
         * Together with outlines this is a stack of open bookmark entries: outlines.get(i) is the
         * entry at level outlineLevels.get(i). Both lists are always pushed and popped together.
         */
        List<Integer> outlineLevels = new ArrayList<>();
        List<PdfOutline> outlines = new ArrayList<>();
    }

    private final Doc doc;
    private Color color = Color.black;
    private Font awtFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private FontSpec fontSpec;
    private Shape clip; // document coordinates, null = none
    private int tx;
    private int ty;

    /**
     * @param out receives the PDF
     * @param width layout width in pixels, mapped onto the A4 page width
     */
    public PdfGraphics(OutputStream out, int width) {
        // Set up in this order because pageHeight depends on scale, and the direct content exists
        // only after the writer is created and the document is opened.
        doc = new Doc();
        doc.width = width;
        doc.scale = PAGE_WIDTH / width;
        doc.pageHeight = Math.round(PAGE_HEIGHT / doc.scale);
        doc.pageTop = 0;
        doc.pageBottom = doc.pageHeight;
        // Zero margins make the whole A4 area drawable, with py's origin at the top edge of the
        // page.
        doc.document = new Document(PageSize.A4, 0, 0, 0, 0);
        try {
            doc.writer = PdfWriter.getInstance(doc.document, out);
        } catch (Exception e) {
            // Checked exceptions from PdfWriter.getInstance leave the constructor as unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(e);
        }
        doc.document.open();
        doc.cb = doc.writer.getDirectContent();
    }

    private PdfGraphics(PdfGraphics g) {
        // Views share the Doc, so ops, marks, images and paging are common. Colour, fonts, clip
        // and translation are copied, so later changes in a view do not reach its parent.
        doc = g.doc;
        color = g.color;
        awtFont = g.awtFont;
        fontSpec = g.fontSpec;
        clip = g.clip;
        tx = g.tx;
        ty = g.ty;
    }

    public static boolean useLegacySsl() {
        // True only when the system property pd4ml.ssl.legacy equals "true", ignoring case.
        return Boolean.getBoolean("pd4ml.ssl.legacy");
    }

    // ---- paging ----

    public int getPageHeight() {
        return doc.pageHeight;
    }

    public int getPageNumber() {
        return doc.pageNumber;
    }

    public int getPageTop() {
        return doc.pageTop;
    }

    public int getPageBottom() {
        return doc.pageBottom;
    }

    /** Ends the current page at y when y lies inside it. */
    public void pageBreak(int y) {
        // Converts y to document pixels before comparing it with the band.
        y += ty;
        // Both bounds are strict, so a break at the page top, or at or below the bottom, changes
        // nothing. With band [1132, 2264) and ty 0, pageBreak(1500) sets pageBottom to 1500, and
        // the next page then starts at 1500.
        if (doc.pageTop < y && y < doc.pageBottom) {
            doc.pageBottom = y;
        }
    }

    public boolean isInPage(int y, int h) {
        y += ty;
        // Only the translated start row is tested against the band.
        return doc.pageTop <= y && y < doc.pageBottom;
    }

    public boolean canFit(int y, int h) {
        y += ty;
        // A box that starts at or above the page top always counts as fitting, whatever its
        // height. With band [0, 1132), a box at y 1100 with h 50 reaches 1150 and does not fit.
        return y <= doc.pageTop || y + h <= doc.pageBottom;
    }

    /** Writes the current page and starts the next one when content remains below it. */
    public boolean nextPage(int contentHeight) {
        // contentHeight is in document pixels. Once the band reaches it, nothing is written here
        // and close writes the last page.
        if (doc.pageBottom >= contentHeight) {
            return false;
        }
        // Flushing must come before newPage, because ops are written to the page that is open in
        // the writer.
        flush();
        doc.document.newPage();
        // The next band starts exactly where this one ended, shortened or not, so content cut off
        // by pageBreak appears at the top of the next page.
        doc.pageTop = doc.pageBottom;
        doc.pageBottom = doc.pageTop + doc.pageHeight;
        doc.pageNumber++;
        return true;
    }

    /** Writes the last page and closes the document. */
    public void close() {
        // Writes the ops of the last page before the document is closed.
        flush();
        doc.document.close();
    }

    private void flush() {
        PdfContentByte cb = doc.cb;
        Rectangle page = new Rectangle(0, doc.pageTop, doc.width, doc.pageBottom - doc.pageTop);
        try {
            for (Op op : doc.ops) {
                // Ops wholly outside the band are skipped. An op straddling the page edge is
                // written on both pages, clipped to each band.
                if (!page.intersects(op.bounds)) {
                    continue;
                }
                // The saveState and restoreState pair keeps each op's clip, colours and line
                // settings from reaching the next op.
                cb.saveState();
                addPath(page);
                // The clip takes effect only when the path is ended, and newPath ends it without
                // painting anything.
                cb.clip();
                cb.newPath();
                if (op.clip != null) {
                    addPath(op.clip);
                    cb.clip();
                    cb.newPath();
                }
                op.paint.paint(cb);
                cb.restoreState();
            }
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
        for (Mark m : doc.marks) {
            // A mark left below a shortened pageBottom is dropped without entering done. Because
            // the engine repaints the whole document for each page, the next page's pass can add
            // it again.
            if (m.y < doc.pageBottom) {
                commit(m);
            }
        }
        doc.ops.clear();
        doc.marks.clear();
        // Marks the page as used, so newPage and close write it even when no op reached it.
        doc.writer.setPageEmpty(false);
    }

    private void commit(Mark m) {
        doc.done.add(m.key);
        // An XYZ destination at the left edge and at the mark's height on this page; zoom 0 keeps
        // the viewer's current zoom.
        PdfDestination dest = new PdfDestination(PdfDestination.XYZ, 0, py(m.y), 0);
        if (m.title == null) {
            doc.cb.localDestination(m.name, dest);
            return;
        }
        List<Integer> levels = doc.outlineLevels;
        // Pops entries at the same or a deeper level, so the new entry nests under the nearest
        // lower level. With levels [1, 2], a level-2 entry pops the 2 and hangs under the level-1
        // entry; a level-1 entry pops both and hangs under the root.
        while (!levels.isEmpty() && levels.get(levels.size() - 1) >= m.level) {
            levels.remove(levels.size() - 1);
            doc.outlines.remove(doc.outlines.size() - 1);
        }
        PdfOutline parent = doc.outlines.isEmpty() ? doc.cb.getRootOutline()
                : doc.outlines.get(doc.outlines.size() - 1);
        // The outline destination needs its page set explicitly. commit runs inside flush before
        // newPage, so the current page is the one being written.
        dest.addPage(doc.writer.getCurrentPage());
        doc.outlines.add(new PdfOutline(parent, dest, m.title));
        levels.add(m.level);
    }

    private void addMark(String key, int y, String name, int level, String title) {
        // The engine repaints the whole document for every page, so the same anchor or bookmark
        // arrives on each pass. It is kept only on the pass whose band contains it, and never
        // after it has been committed.
        if (!isInPage(y, 0) || doc.done.contains(key)) {
            return;
        }
        // Ignores a second request with the same key during the same page.
        for (Mark m : doc.marks) {
            if (m.key.equals(key)) {
                return;
            }
        }
        Mark m = new Mark();
        m.key = key;
        m.y = y + ty;
        m.name = name;
        m.level = level;
        m.title = title;
        doc.marks.add(m);
    }

    /** A named destination at y, once per name, when y is on the current page. */
    public void addAnchor(int y, String name) {
        addMark("a:" + name, y, name, 0, null);
    }

    /** An outline entry at y, once per key, nested under the last entry of a lower level. */
    public void addBookmark(int y, int level, String title, int key) {
        addMark("b:" + key, y, null, level, title);
    }

    // ---- coordinates and recording ----

    private float px(double x) {
        return (float) (x * doc.scale);
    }

    private float py(double y) {
        // Flips y, because PDF's origin is the bottom-left corner. At width 800, pageTop maps to
        // 842 and pageTop + 1132 maps to 0.075.
        return (float) (PAGE_HEIGHT - (y - doc.pageTop) * doc.scale);
    }

    /** Appends a document-coordinate shape as the current PDF path. */
    private void addPath(Shape s) {
        PdfContentByte cb = doc.cb;
        double[] c = new double[6];
        double lx = 0;
        double ly = 0;
        for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    cb.moveTo(px(c[0]), py(c[1]));
                    lx = c[0];
                    ly = c[1];
                    break;
                case PathIterator.SEG_LINETO:
                    cb.lineTo(px(c[0]), py(c[1]));
                    lx = c[0];
                    ly = c[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    // Converts the quadratic curve to a cubic one. Each cubic control point lies
                    // two thirds of the way from an end point towards the quadratic control point,
                    // which gives the same curve.
                    cb.curveTo(px(lx + 2 * (c[0] - lx) / 3), py(ly + 2 * (c[1] - ly) / 3),
                            px(c[2] + 2 * (c[0] - c[2]) / 3), py(c[3] + 2 * (c[1] - c[3]) / 3),
                            px(c[2]), py(c[3]));
                    lx = c[2];
                    ly = c[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    cb.curveTo(px(c[0]), py(c[1]), px(c[2]), py(c[3]), px(c[4]), py(c[5]));
                    lx = c[4];
                    ly = c[5];
                    break;
                default:
                    // Only SEG_CLOSE is left.
                    cb.closePath();
            }
        }
    }

    /** Keeps an operation covering the user-space box (x, y, w, h) unless it is not visible. */
    private void record(int x, int y, int w, int h, Paint paint) {
        // The box is translated to document pixels and made at least 1 x 1, because
        // Rectangle.intersects is false for an empty rectangle, so a zero-width line would
        // otherwise never match the page.
        Rectangle b = new Rectangle(x + tx, y + ty, Math.max(w, 1), Math.max(h, 1));
        // An op is dropped only when it lies wholly below the band, wholly above it, or outside
        // the clip. A box partly on the page is kept.
        if (b.y >= doc.pageBottom || b.y + b.height <= doc.pageTop
                || (clip != null && !clip.intersects(b))) {
            return;
        }
        Op op = new Op();
        op.bounds = b;
        // Takes the clip as it is now, so later setClip or clipRect calls do not affect ops
        // already recorded.
        op.clip = clip;
        op.paint = paint;
        doc.ops.add(op);
    }

    private void stroke(PdfContentByte cb, Color c) {
        cb.setColorStroke(c);
        // One document pixel wide, expressed in points.
        cb.setLineWidth(doc.scale);
        // Projecting caps extend each end by half the line width, so the stroke covers its end
        // pixels.
        cb.setLineCap(PdfContentByte.LINE_CAP_PROJECTING_SQUARE);
    }

    // ---- state ----

    public Graphics create() {
        return new PdfGraphics(this);
    }

    public void dispose() {
    }

    public void translate(int x, int y) {
        // The translation accumulates. Drawing adds it when an op is recorded, and setClip and
        // clipRect store the clip already translated.
        tx += x;
        ty += y;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        // A null colour is ignored and the current one kept.
        if (c != null) {
            color = c;
        }
    }

    public void setPaintMode() {
    }

    public void setXORMode(Color c) {
    }

    public Font getFont() {
        return awtFont;
    }

    /** Sets an AWT font; text is drawn with the matching PDF base font. */
    public void setFont(Font f) {
        if (f == null) {
            return;
        }
        awtFont = f;
        // Bold gives 1 and italic gives 2, combined with OR.
        int style = (f.isBold() ? 1 : 0) | (f.isItalic() ? 2 : 0);
        fontSpec = new FontSpec(new String[] {f.getName()}, style, f.getSize(), true);
    }

    /** Sets the text font used by drawString. */
    public void setFont(FontSpec f) {
        fontSpec = f;
        // Keeps the AWT font in step, so getFont and metrics match the font drawString uses.
        awtFont = f.getFont().deriveFont((f.isBold() ? Font.BOLD : 0)
                | (f.isItalic() ? Font.ITALIC : 0));
    }

    public FontMetrics getFontMetrics(Font f) {
        // Metrics come from a 1 x 1 off-screen image and do not depend on the PDF.
        return MEASURE.getFontMetrics(f);
    }

    public boolean isCompressed() {
        return doc.compressed;
    }

    public void setCompressed(boolean compressed) {
        // Shared by all views. It affects only images converted by toPdfImage after the call.
        doc.compressed = compressed;
    }

    // ---- clip ----

    public Shape getClip() {
        // The clip is stored in document pixels. The caller gets a copy moved back by the
        // translation, in user space, and a Rectangle stays a Rectangle.
        if (clip == null) {
            return null;
        }
        if (clip instanceof Rectangle) {
            Rectangle r = new Rectangle((Rectangle) clip);
            r.translate(-tx, -ty);
            return r;
        }
        return AffineTransform.getTranslateInstance(-tx, -ty).createTransformedShape(clip);
    }

    public void setClip(Shape s) {
        if (s == null) {
            clip = null;
        } else if (s instanceof Rectangle) {
            Rectangle r = new Rectangle((Rectangle) s);
            // The reverse of getClip: the stored copy is moved into document pixels.
            r.translate(tx, ty);
            clip = r;
        } else {
            clip = AffineTransform.getTranslateInstance(tx, ty).createTransformedShape(s);
        }
    }

    public void setClip(int x, int y, int w, int h) {
        clip = new Rectangle(x + tx, y + ty, w, h);
    }

    public void clipRect(int x, int y, int w, int h) {
        Rectangle r = new Rectangle(x + tx, y + ty, w, h);
        if (clip == null) {
            clip = r;
        } else if (clip instanceof Rectangle) {
            // Disjoint rectangles give an empty rectangle. record's intersects test then rejects
            // every op, so nothing is drawn until the clip is replaced.
            clip = ((Rectangle) clip).intersection(r);
        } else {
            // Any other shape is intersected through Area, so the clip stays exact rather than
            // becoming its bounds.
            Area a = new Area(clip);
            a.intersect(new Area(r));
            clip = a;
        }
    }

    public Rectangle getClipBounds() {
        Shape s = getClip();
        return s == null ? null : s.getBounds();
    }

    // ---- drawing ----

    public void drawLine(int x1, int y1, int x2, int y2) {
        Color c = color;
        // Adding half a pixel puts a one-pixel stroke on the centre of the pixel row, as AWT lines
        // do.
        double ax = x1 + tx + 0.5;
        double ay = y1 + ty + 0.5;
        double bx = x2 + tx + 0.5;
        double by = y2 + ty + 0.5;
        // The +1 includes both end pixels in the bounds.
        record(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1,
                Math.abs(y2 - y1) + 1, cb -> {
                    stroke(cb, c);
                    cb.moveTo(px(ax), py(ay));
                    cb.lineTo(px(bx), py(by));
                    cb.stroke();
                });
    }

    public void fillRect(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Colour and position are captured now, because the paint runs at flush, after later
        // setColor and translate calls.
        Color c = color;
        int dx = x + tx;
        int dy = y + ty;
        record(x, y, w, h, cb -> {
            cb.setColorFill(c);
            // PDF rectangles start at their lower-left corner, which is py(dy + h). At width 800
            // with pageTop 0, fillRect(0, 0, 100, 50) becomes x 0, y 804.8125, width 74.375,
            // height 37.1875.
            cb.rectangle(px(dx), py(dy + h), px(w), px(h));
            cb.fill();
        });
    }

    /** Fills with white, the page background. */
    public void clearRect(int x, int y, int w, int h) {
        Color saved = color;
        // The colour is swapped only while fillRect captures it, then restored.
        color = Color.white;
        fillRect(x, y, w, h);
        color = saved;
    }

    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        Color c = color;
        double dx = x + tx + 0.5;
        double dy = y + ty + 0.5;
        record(x, y, w + 1, h + 1, cb -> {
            stroke(cb, c);
            // The corner radius is half of aw, in points.
            cb.roundRectangle(px(dx), py(dy + h), px(w), px(h), px(aw / 2.0));
            cb.stroke();
        });
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        Color c = color;
        int dx = x + tx;
        int dy = y + ty;
        record(x, y, w, h, cb -> {
            cb.setColorFill(c);
            cb.roundRectangle(px(dx), py(dy + h), px(w), px(h), px(aw / 2.0));
            cb.fill();
        });
    }

    public void drawOval(int x, int y, int w, int h) {
        Color c = color;
        double dx = x + tx + 0.5;
        double dy = y + ty + 0.5;
        record(x, y, w + 1, h + 1, cb -> {
            stroke(cb, c);
            // ellipse takes two opposite corners of the bounding box, already in points.
            cb.ellipse(px(dx), py(dy + h), px(dx + w), py(dy));
            cb.stroke();
        });
    }

    public void fillOval(int x, int y, int w, int h) {
        Color c = color;
        int dx = x + tx;
        int dy = y + ty;
        record(x, y, w, h, cb -> {
            cb.setColorFill(c);
            cb.ellipse(px(dx), py(dy + h), px(dx + w), py(dy));
            cb.fill();
        });
    }

    public void drawArc(int x, int y, int w, int h, int start, int extent) {
    }

    public void fillArc(int x, int y, int w, int h, int start, int extent) {
    }

    private void polygon(int[] xs, int[] ys, int n, boolean close, boolean fill) {
        if (n <= 0) {
            return;
        }
        Color c = color;
        // The half-pixel offset applies to strokes only; fills keep exact pixel edges.
        double off = fill ? 0 : 0.5;
        double[] dx = new double[n];
        double[] dy = new double[n];
        for (int i = 0; i < n; i++) {
            dx[i] = xs[i] + tx + off;
            dy[i] = ys[i] + ty + off;
        }
        // Bounds are taken from the untranslated points, because record adds the translation
        // itself.
        Rectangle b = new Polygon(xs, ys, n).getBounds();
        record(b.x, b.y, b.width + 1, b.height + 1, cb -> {
            if (fill) {
                cb.setColorFill(c);
            } else {
                stroke(cb, c);
            }
            cb.moveTo(px(dx[0]), py(dy[0]));
            for (int i = 1; i < n; i++) {
                cb.lineTo(px(dx[i]), py(dy[i]));
            }
            if (close) {
                cb.closePath();
            }
            if (fill) {
                // Fills use the even-odd rule, so self-crossing polygons leave alternate regions
                // empty.
                cb.eoFill();
            } else {
                cb.stroke();
            }
        });
    }

    public void drawPolyline(int[] xs, int[] ys, int n) {
        polygon(xs, ys, n, false, false);
    }

    public void drawPolygon(int[] xs, int[] ys, int n) {
        polygon(xs, ys, n, true, false);
    }

    public void fillPolygon(int[] xs, int[] ys, int n) {
        polygon(xs, ys, n, true, true);
    }

    /** Draws text with its baseline at y in the current font. */
    public void drawString(String text, int x, int y) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (fontSpec == null) {
            // If no FontSpec has been set yet, one is built from the AWT font.
            setFont(awtFont);
        }
        FontSpec f = fontSpec;
        Color c = color;
        int dx = x + tx;
        int dy = y + ty;
        // The box runs from the top of the ascent to the bottom of the descent, with the
        // FontSpec's width for the text.
        record(x, y - f.getAscent(), f.stringWidth(text), f.getAscent() + f.getDescent(), cb -> {
            BaseFont bf = f.getBaseFont();
            cb.setColorFill(c);
            cb.beginText();
            // Font size in pixels, converted to points.
            cb.setFontAndSize(bf, f.getSize() * doc.scale);
            // The text matrix places the baseline start at (dx, dy) on the page.
            cb.setTextMatrix(px(dx), py(dy));
            cb.showText(text);
            cb.endText();
        });
    }

    public void drawString(AttributedCharacterIterator it, int x, int y) {
        StringBuilder sb = new StringBuilder();
        // Only the characters are collected; attributes are dropped and the current font and
        // colour are used.
        for (char ch = it.first(); ch != AttributedCharacterIterator.DONE; ch = it.next()) {
            sb.append(ch);
        }
        drawString(sb.toString(), x, y);
    }

    public void copyArea(int x, int y, int w, int h, int dx, int dy) {
    }

    // ---- images ----

    private Image toPdfImage(java.awt.Image img) {
        try {
            Image pi = Image.getInstance(img, null, false);
            // 9 is the strongest compression level and 0 is none.
            pi.setCompressionLevel(doc.compressed ? 9 : 0);
            return pi;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot embed image", e);
        }
    }

    private void placeImage(Image pi, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int dx = x + tx;
        int dy = y + ty;
        // The matrix scales the unit image to w x h points and puts its lower-left corner at py(dy
        // + h).
        record(x, y, w, h, cb -> cb.addImage(pi, px(w), 0, 0, px(h), px(dx), py(dy + h)));
    }

    /**
     * Draws encoded image data (JPEG/PNG) as it is, scaled to w x h; the embedded image is
     * shared per id. A mask, when given, is image data whose gray levels become the mask.
     */
    public void drawEncodedImage(byte[] data, String format, String id, int x, int y, int w,
            int h, int imgW, int imgH, String id2, byte[] mask) {
        // Cached per id: data and mask are read only on the first draw with an id, and later calls
        // with the same id place that first image whatever bytes they pass.
        Image pi = doc.images.get(id);
        if (pi == null) {
            try {
                pi = Image.getInstance(data);
                if (mask != null) {
                    Image m = Image.getInstance(mask);
                    // makeMask turns the mask image into an image mask, which setImageMask then
                    // attaches to the picture.
                    m.makeMask();
                    pi.setImageMask(m);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot embed image " + id, e);
            }
            doc.images.put(id, pi);
        }
        placeImage(pi, x, y, w, h);
    }

    /** Draws a decoded image scaled to w x h; the embedded image is shared per id. */
    public void drawAwtImage(java.awt.Image img, int x, int y, int w, int h, String id) {
        // The "awt:" prefix keeps these ids apart from the ids of drawEncodedImage.
        Image pi = doc.images.get("awt:" + id);
        if (pi == null) {
            pi = toPdfImage(img);
            doc.images.put("awt:" + id, pi);
        }
        placeImage(pi, x, y, w, h);
    }

    public boolean drawImage(java.awt.Image img, int x, int y, int w, int h,
            ImageObserver observer) {
        // Not cached: each call converts and embeds the image again.
        placeImage(toPdfImage(img), x, y, w, h);
        return true;
    }

    public boolean drawImage(java.awt.Image img, int x, int y, ImageObserver observer) {
        int w = img.getWidth(observer);
        int h = img.getHeight(observer);
        // A negative size means the observer does not know the size yet. The call then returns
        // false and draws nothing.
        if (w < 0 || h < 0) {
            return false;
        }
        return drawImage(img, x, y, w, h, observer);
    }

    public boolean drawImage(java.awt.Image img, int x, int y, Color bg,
            ImageObserver observer) {
        int w = img.getWidth(observer);
        int h = img.getHeight(observer);
        if (w < 0 || h < 0) {
            return false;
        }
        return drawImage(img, x, y, w, h, bg, observer);
    }

    public boolean drawImage(java.awt.Image img, int x, int y, int w, int h, Color bg,
            ImageObserver observer) {
        // The background is filled first, so it lies under the image.
        if (bg != null) {
            Color saved = color;
            color = bg;
            fillRect(x, y, w, h);
            color = saved;
        }
        return drawImage(img, x, y, w, h, observer);
    }

    public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1,
            int sy1, int sx2, int sy2, ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    /** Draws the source rectangle into the destination one by scaling the whole image under a clip. */
    public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1,
            int sy1, int sx2, int sy2, Color bg, ImageObserver observer) {
        int iw = img.getWidth(observer);
        int ih = img.getHeight(observer);
        // A zero-width or zero-height source range would divide by zero below.
        if (iw < 0 || ih < 0 || sx2 == sx1 || sy2 == sy1) {
            return false;
        }
        // Destination pixels per source pixel. For a destination 0 to 100, a source 50 to 100 and
        // an image 200 wide: fx 2, the whole image is drawn at x -100 and 400 wide, and the clip
        // keeps only 0 to 100.
        double fx = (double) (dx2 - dx1) / (sx2 - sx1);
        double fy = (double) (dy2 - dy1) / (sy2 - sy1);
        Shape saved = clip;
        clipRect(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1),
                Math.abs(dy2 - dy1));
        boolean done = drawImage(img, (int) Math.round(dx1 - sx1 * fx),
                (int) Math.round(dy1 - sy1 * fy), (int) Math.round(iw * fx),
                (int) Math.round(ih * fy), bg, observer);
        // The previous clip comes back, while the recorded ops keep the narrowed one.
        clip = saved;
        return done;
    }
}
