/*
 * A line of inline content: text pieces, images, tables and zero-size nodes placed left to right
 * from the line's x inside the block. Text is broken at spaces when the next word does not fit;
 * the line height and baseline follow the tallest fragment.
 */
package org.wellarel.html.box.line;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.wellarel.font.FontSpec;
import org.wellarel.html.box.BlockElement;
import org.wellarel.html.box.BreakNode;
import org.wellarel.html.box.ImageNode;
import org.wellarel.html.box.Node;
import org.wellarel.html.box.TableNode;
import org.wellarel.html.box.TextNode;
import org.wellarel.html.box.text.TextConverter;
import org.wellarel.html.geom.Box;
import org.wellarel.pd4ml.pdf.PdfGraphics;

public class LineBox extends LineElement {

    /** One placed piece of the line. */
    private static class Fragment {
        Node node;
        StringBuilder text; // null for non-text fragments
        int x;
        int width;
        int height;
        /** Baseline offset from the fragment top. */
        int ascent;
        boolean visible;
    }

    private final BlockElement owner;
    /** Left edge of the line inside the block's content. */
    private final int x;
    private final List fragments = new ArrayList();
    /** Next free x, relative to the line's left edge. */
    private int used;
    /** True while the line has no content or ends with a space (so spaces are skipped). */
    private boolean lastSpace = true;
    private boolean closed;
    private int baseline = -1;

    public LineBox(BlockElement owner, LineElement prev, int x, int y, int width,
            boolean afterFloat) {
        this.owner = owner;
        this.x = x;
        this.index = y;
        this.width = width;
    }

    /** First line of the block: applies text-indent. */
    public void initialize() {
        int indent = owner.getIntOr("text-indent", width, 0);
        if (indent > 0) {
            used = Math.min(indent, width);
        }
    }

    private boolean hasContent() {
        for (int i = 0; i < fragments.size(); i++) {
            if (((Fragment) fragments.get(i)).visible) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return !hasContent();
    }

    public void close() {
        closed = true;
    }

    public int getBaseline() {
        return baseline;
    }

    /** The width the line's content takes; the block measures its extent by it. */
    public int getWidth() {
        return used;
    }

    private void add(Fragment f) {
        f.x = used;
        fragments.add(f);
        used += f.width;
        measure();
    }

    /** Height and baseline from the fragments: the line fits the largest ascent and descent. */
    private void measure() {
        int asc = 0;
        int desc = 0;
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = (Fragment) fragments.get(i);
            asc = Math.max(asc, f.ascent);
            desc = Math.max(desc, f.height - f.ascent);
        }
        height = asc + desc;
        baseline = fragments.isEmpty() ? -1 : asc;
    }

    /** The last fragment when it is text of the given node, else a new one for it. */
    private Fragment textFragment(TextNode node, FontSpec font) {
        if (!fragments.isEmpty()) {
            Fragment last = (Fragment) fragments.get(fragments.size() - 1);
            if (last.node == node && last.text != null) {
                return last;
            }
        }
        Fragment f = new Fragment();
        f.node = node;
        f.text = new StringBuilder();
        f.height = node.getTextHeight();
        f.ascent = TextNode.baselineOffset(font, font.getAscent(), font.getDescent())
                + (f.height - font.getHeight()) / 2;
        add(f);
        return f;
    }

    private void append(TextNode node, FontSpec font, String s) {
        Fragment f = textFragment(node, font);
        f.text.append(s);
        int w = font.stringWidth(f.text.toString());
        used += w - f.width;
        f.width = w;
        if (s.trim().length() > 0) {
            f.visible = true;
        }
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * Appends text of node from index from. Returns the index to continue from on the next line
     * when this line is full, or -1 when all the rest fitted.
     */
    public int addText(int from, TextNode node, boolean noWrap) {
        String text = node.getText();
        FontSpec font = node.getFontSpec();
        int len = text.length();
        if (node.isRawText()) {
            return addRawText(from, node, font, text, noWrap);
        }
        int i = from;
        while (i < len) {
            char c = text.charAt(i);
            if (isSpace(c)) {
                while (i < len && isSpace(text.charAt(i))) {
                    i++;
                }
                if (!lastSpace) {
                    append(node, font, " ");
                    lastSpace = true;
                }
                continue;
            }
            int end = i;
            while (end < len && !isSpace(text.charAt(end))) {
                end++;
            }
            String word = text.substring(i, end).replace('\u00a0', ' ');
            int w = font.stringWidth(word);
            boolean content = hasContent();
            if (noWrap || used + w <= width) {
                append(node, font, word);
                lastSpace = false;
                i = end;
                continue;
            }
            if (content) {
                trimTrailingSpace();
                return i;
            }
            // a word wider than the empty line stays whole and overflows it
            append(node, font, word);
            lastSpace = false;
            i = end;
        }
        return -1;
    }

    /** Pre-formatted text: spaces are kept and every line feed ends the line. */
    private int addRawText(int from, TextNode node, FontSpec font, String text, boolean noWrap) {
        int nl = text.indexOf('\n', from);
        int end = nl < 0 ? text.length() : nl;
        String seg = text.substring(from, end).replace('\r', ' ').replace('\t', ' ')
                .replace('\u00a0', ' ');
        if (!noWrap && used + font.stringWidth(seg) > width) {
            String part = font.wrapText(seg, Math.max(0, width - used));
            if (hasContent() && font.stringWidth(part) > width - used) {
                return from;
            }
            append(node, font, part);
            return from + part.length();
        }
        append(node, font, seg);
        lastSpace = false;
        if (nl >= 0) {
            return nl + 1;
        }
        return -1;
    }

    private void trimTrailingSpace() {
        if (fragments.isEmpty()) {
            return;
        }
        Fragment last = (Fragment) fragments.get(fragments.size() - 1);
        if (last.text != null && last.text.length() > 0
                && last.text.charAt(last.text.length() - 1) == ' ') {
            last.text.setLength(last.text.length() - 1);
            FontSpec font = ((TextNode) last.node).getFontSpec();
            int w = font.stringWidth(last.text.toString());
            used += w - last.width;
            last.width = w;
        }
    }

    public boolean addImage(ImageNode image, boolean noWrap) {
        int w = image.getWidth();
        if (!noWrap && hasContent() && used + w > width) {
            return false;
        }
        Fragment f = new Fragment();
        f.node = image;
        f.width = w;
        f.height = image.getHeight();
        f.ascent = f.height;
        f.visible = true;
        add(f);
        lastSpace = false;
        return true;
    }

    public void addTable(TableNode table, boolean noWrap) {
        table.layout(new Box(0, 0, Math.max(0, width - used), 0x7fff), 0);
        Fragment f = new Fragment();
        f.node = table;
        f.width = table.getOuterWidth();
        f.height = table.getOuterHeight();
        f.ascent = f.height;
        f.visible = true;
        add(f);
        lastSpace = false;
    }

    public boolean addNode(Node node, boolean noWrap) {
        Fragment f = new Fragment();
        f.node = node;
        if (node instanceof BreakNode) {
            if (hasContent()) {
                return false;
            }
            f.width = Math.max(0, width - used);
            f.height = ((BreakNode) node).getOuterHeight();
            f.ascent = f.height;
            f.visible = true;
            lastSpace = true;
        }
        add(f);
        return true;
    }

    public void paint(int px, int py, Rectangle clip, Graphics g) {
        int shift = 0;
        String align = owner.getStringProperty("text-align", "left", true);
        // an unbounded block shrinks to its content, so its lines align within that width
        int free = Math.min(width, owner.getContentWidth() - x) - used;
        if (free > 0) {
            if ("right".equalsIgnoreCase(align)) {
                shift = free;
            } else if ("center".equalsIgnoreCase(align)) {
                shift = free / 2;
            }
        }
        int x0 = px + x + shift;
        int y0 = py + index;
        // on PDF a line that does not fit below the page's top starts the next page
        if (owner.getContext().isCompact() && !((PdfGraphics) g).canFit(y0, height)) {
            ((PdfGraphics) g).pageBreak(y0);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = (Fragment) fragments.get(i);
            int top = y0 + baseline - f.ascent;
            if (f.text != null) {
                paintText(f, x0 + f.x, y0 + baseline, g);
            } else if (f.node instanceof ImageNode) {
                ((ImageNode) f.node).draw(x0 + f.x, top, clip, g);
            } else if (f.node instanceof TableNode) {
                ((TableNode) f.node).draw(x0 + f.x, top, clip, g);
            } else if (f.node instanceof BreakNode) {
                ((BreakNode) f.node).drawRule(x0 + f.x, top, f.width, g);
            }
        }
    }

    private void paintText(Fragment f, int tx, int ty, Graphics g) {
        TextNode node = (TextNode) f.node;
        if (node.isHidden() || f.text.length() == 0) {
            return;
        }
        FontSpec font = node.getFontSpec();
        g.setColor((Color) node.getColorProperty("color", Color.black, true));
        if (owner.getContext().isCompact()) {
            ((PdfGraphics) g).setFont(font);
        } else {
            int style = 0;
            if (font.isBold()) {
                style |= Font.BOLD;
            }
            if (font.isItalic()) {
                style |= Font.ITALIC;
            }
            g.setFont(font.getFont().deriveFont(style));
        }
        String s = f.text.toString();
        if (node.getContext().isVisible()) {
            s = new TextConverter(s, true).convert();
        }
        g.drawString(s, tx, ty);
        String deco = node.getStringProperty("text-decoration", "none", true);
        if (deco != null && deco.contains("underline")) {
            g.fillRect(tx, ty + 1, f.width, 1);
        }
        if (deco != null && deco.contains("line-through")) {
            g.fillRect(tx, ty - font.getAscent() / 3, f.width, 1);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("LineBox at " + index + ":");
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = (Fragment) fragments.get(i);
            sb.append(' ').append(f.text != null ? "\"" + f.text + "\"" : String.valueOf(f.node));
        }
        return sb.toString();
    }
}
