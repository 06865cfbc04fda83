/*
 * Draws a form control as a boxed widget: a text area, a multi-row list or a drop-down.
 * addAttribute collects entries as Items, and a repeated key extends the text of the entry that
 * already holds it. Layout is lazy: size queries and paint trigger it once, pick a mode from the
 * display type and the rows/size attributes, and size the box from attributes or text metrics.
 * paint then draws the entries clipped to the box, followed by a right-hand strip with arrow icons
 * and the border. substitute rewrites "$[key]" placeholders in every entry.
 */
package org.wellarel.html.box;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.wellarel.html.box.image.ImageResource;
import org.wellarel.html.box.text.TextConverter;
import org.wellarel.html.geom.Box;
import org.wellarel.pd4ml.pdf.PdfGraphics;
import org.wellarel.pd4ml.pdf.TextUtil;

public class InputElement extends BoxElement {

    /**
     * Guards layout so it runs once; every size query and paint checks it first.
     */
    private boolean laidOut = false;
    private int mode; // 0: text area, 1: list, 2: drop-down
    /**
     * Entries in insertion order; addAttribute merges by key, so each key is meant to appear once.
     */
    private List items = new ArrayList();
    private int lineCount;

    /**
     * Loaded lazily on first paint and cached; the up arrow is only loaded outside drop-down mode.
     */
    private ImageResource arrowUpImage;
    private ImageResource arrowDownImage;

    /**
     * Index 0 is the up arrow and 1 the down arrow; each is prefixed with "java:" before it goes
     * to the config's image loader.
     */
    public static final String ICON_PATHS[] = {
            "/resources/icons/arrow-up.gif",
            "/resources/icons/arrow-dn.gif"      };

    public InputElement(
            Node node,
            HashMap styles,
            DisplayType displayType,
            Context context) {
        super(node, styles, displayType, context);
    }

    public String toString() {
        return "InputElement(" + getDisplayType() + ") " + styles;
    }

    /**
     * Lays the element out if needed and returns the box height plus the
     * top and bottom margins and paddings.
     */
    public int getMinHeight() {
        if (!laidOut) {
            layout();
        }
        // Sums the box height with the vertical margins and paddings, e.g. height 22, margins 2+2
        // and paddings 1+1 give 28.
        return contentSize.getHeight() +
                margin.getTop() + margin.getBottom() +
                padding.getTop() + padding.getBottom();
    }

    /**
     * Lays the element out if needed and returns the box width plus the
     * left and right margins and paddings.
     */
    public int getMinWidth() {
        if (!laidOut) {
            layout();
        }
        return contentSize.getWidth() +
                margin.getLeft() + margin.getRight() +
                padding.getLeft() + padding.getRight();
    }

    public int getBaselineOffset() {
        if (!laidOut) {
            layout();
        }
        // Puts the baseline descent pixels above the box bottom, shifted by the top margin and
        // padding, e.g. margin 3, padding 2, height 19 and descent 4 give 20.
        return margin.getTop() + padding.getTop() +
                contentSize.getHeight() - font.getDescent();
    }

    private void layout() {
        int charWidth = getCharWidth();
        // Any display type other than TEXTAREA or SELECT leaves mode at its default 0, so
        // text-area sizing and painting apply.
        if (getDisplayType() == DisplayType.TEXTAREA) {
            mode = 0;
            lineCount = getIntProperty("rows", 2, false);
        } else if (getDisplayType() == DisplayType.SELECT) {
            // size 1 (the default) selects drop-down and size above 1 selects list; size 0 or less
            // leaves mode and lineCount unchanged.
            int size = getIntProperty("size", 1, false);
            if (size == 1) {
                mode = 2; // drop-down
                lineCount = 1;
            } else if (size > 1) {
                mode = 1; // list
                lineCount = size;
            }
        }
        // Joins all entry texts with no separator into the element content.
        String allText = "";
        Item item;
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            item = (Item) i.next();
            allText += item.getText();
        }
        loadFont(allText);
        // A non-negative "width" attribute is stored as the box width directly; otherwise the
        // value is derived per mode below.
        int width = getInt("width", -1);
        if (width >= 0) {
            contentSize.setWidth(width);
        } else {
            switch (mode) {
                case 0:
                    int cols = getInt("cols", 20);
                    // Half a char width per column plus 17 and 5, where 17 matches the drawn icon
                    // size, e.g. charWidth 14 and 20 cols give 140+22 = 162.
                    contentSize.setWidth((int) (charWidth / 2.0 * cols) + 17 + 5);
                    break;
                case 1: // list
                case 2: // drop-down
                    // The widest entry is at least 10 pixels, so an empty list gives 10+22 = 32; a
                    // widest entry of 80 gives 102.
                    int maxTextWidth = computeMaxTextWidth();
                    contentSize.setWidth(maxTextWidth + 17 + 5);
                    break;
            }
        }
        // A non-negative "height" attribute is stored as the box height directly.
        int height = getInt("height", -1);
        if (height >= 0) {
            contentSize.setHeight(height);
        } else {
            int lineHeight = getLineHeight();
            switch (mode) {
                case 0:
                    int rows = getIntProperty("rows", 2, false);
                    // Floors at 38, e.g. lineHeight 16 with 2 rows gives 34, raised to 38, while 3
                    // rows give 50.
                    contentSize.setHeight(Math.max(38, (lineHeight * rows) + 2));
                    break;
                case 1:
                    int size = getIntProperty("size", 1, false);
                    contentSize.setHeight(Math.max(38, (lineHeight * size) + 2));
                    break;
                case 2: // drop-down
                    contentSize.setHeight(19);
                    break;
            }
        }
        resolveBoxEdges(margin, border, padding);
        laidOut = true;
    }

    /**
     * In compact mode g is cast to PdfGraphics without a check, so a compact context must paint
     * onto one.
     */
    public void draw(int parentLeft, int parentTop,
                      Rectangle clip, Graphics g) {
    	
    	/*
    	 * check if forced XXpage-break-before
    	 */
        if (getContext().isCompact() &&
            "always".equals(getStringProperty("XXpage-break-before", "inherit", false))) {
    		((PdfGraphics) g).pageBreak(parentTop);
    		// A forced break ends this call with nothing drawn.
    		return;
    	}

        /*
         * check if forced page-break-inside
         */
        if (getContext().isCompact() &&
        	contentSize.getHeight() > 0 &&
        	"avoid".equals(getStringProperty("page-break-inside", "auto", false)) &&
        	!((PdfGraphics) g).canFit(parentTop + contentSize.getY(), contentSize.getHeight())
        ) {
            ((PdfGraphics) g).pageBreak(parentTop + contentSize.getY());
    		// A box that must not be split and does not fit the remaining page breaks the page at
    		// its top and is not drawn in this call.
    		return;
        }

        if (isHidden()) {
            return;
        }
        if (!laidOut) {
            layout();
        }
        // A non-positive left counts as unplaced, so the box is offset by the left/top margin and
        // padding.
        if (contentSize.getX() <= 0) {
            contentSize.setX(margin.getLeft() + padding.getLeft());
            contentSize.setY(margin.getTop() + padding.getTop());
        }
        int left = parentLeft + contentSize.getX();
        int top = parentTop + contentSize.getY();

        paintBackground(left, top, g, contentSize.getWidth());

        int lineHeight = getLineHeight();
        // Centers the text baseline in a line, e.g. line height 18 and ascent 12 give (7)/2 + 12 -
        // 2 = 13.
        int y = (getLineHeight() - getAscent() + 1) / 2 + getAscent() - 2;
        if (items != null) {
            Color oldColor = g.getColor();
            Shape oldClip = g.getClip();

            // Clipping keeps long entries inside the box; the previous clip and color are restored
            // after the entries are drawn.
            g.setClip(left, top, contentSize.getWidth(), contentSize.getHeight());

            g.setColor(Color.black);
            if (getContext().isCompact()) {
                ((PdfGraphics) g).setFont(font);
            } else {
                // Outside compact mode the font gets its style bits from the bold and italic flags
                // of font.
                Font f = font.getFont();
                int fs = Font.PLAIN;
                if (font.isBold()) {
                    fs |= Font.BOLD;
                }
                if (font.isItalic()) {
                    fs |= Font.ITALIC;
                }
                f = f.deriveFont(fs);
                g.setFont(f);
            }
            Item item;
            switch (mode) {
                case 0:
                    // text area
                    boolean wrap = false;
                    // Any of these four values enables wrapping; anything else, or no attribute,
                    // draws each entry on one clipped line.
                    String wrapVal = getStringProperty("wrap", null, false);
                    if ("soft".equalsIgnoreCase(wrapVal) ||
                            "hard".equalsIgnoreCase(wrapVal) ||
                            "virtual".equalsIgnoreCase(wrapVal) ||
                            "physical".equalsIgnoreCase(wrapVal)
                    ) {
                        wrap = true;
                    }
                    for (Iterator i = items.iterator(); i.hasNext(); ) {
                        item = (Item) i.next();
                        String text = TextNode.toText(item.getText(), false);
                        String tline = toDisplayText(text);
                        // Wrapping is only used when display conversion left the text unchanged.
                        if (wrap && tline != null && tline.equals(text)) {
                            int padl = 2;
                            do {
                                // Each pass takes what fits in the box width less twice the
                                // 2-pixel padding and 14 more, e.g. width 162 leaves 144 pixels.
                                String substr = font.wrapText(tline,
                                        contentSize.getWidth() - 2 * padl - 14);
                                g.drawString(substr, padl + left, top + y);
                                int extra = 0;
                                // Skips whitespace after the chunk so the next line does not start
                                // with blanks.
                                while ((extra + substr.length() < tline.length()) &&
                                        Character.isWhitespace(
                                                tline.charAt(extra + substr.length()))) {
                                    extra++;
                                }
                                tline = tline.substring(substr.length() + extra);
                                y += lineHeight;
                            } while (tline != null && tline.length() > 0);
                        } else {
                            g.drawString(tline, 2 + left, top + y);
                            y += lineHeight;
                        }
                    }
                    break;
                case 1:
                    // list
                    int cnt = 0;
                    for (Iterator i = items.iterator(); i.hasNext(); ) {
                        item = (Item) i.next();
                        // An unflagged entry is drawn in black; a flagged one gets a blue row
                        // filled at cnt*lineHeight with white text.
                        if (!item.isFlag()) {
                            g.drawString(toDisplayText(TextNode.toText(item.getText(), false)),
                                    2 + left, top + y);
                        } else {
                            Color oldCol = g.getColor();
                            g.setColor(new Color(0x31, 0x6a, 0xc5));
                            g.fillRect(left, top + cnt * lineHeight,
                                    contentSize.getWidth(), lineHeight);
                            g.setColor(Color.white);
                            g.drawString(toDisplayText(TextNode.toText(item.getText(), false)),
                                    2 + left, top + y);
                            g.setColor(oldCol);
                        }
                        cnt++;
                        y += lineHeight;
                    }
                    break;
                case 2:
                    // drop-down
                    boolean selected = false;
                    // Shows the first flagged entry, else the first entry, and nothing for an
                    // empty list.
                    for (Iterator i = items.iterator(); i.hasNext(); ) {
                        item = (Item) i.next();
                        if (item.isFlag()) {
                            g.drawString(toDisplayText(TextNode.toText(item.getText(), false)),
                                    2 + left, top + y);
                            selected = true;
                            break;
                        }
                    }
                    if (!selected) {
                        Iterator itr = items.iterator();
                        if (itr.hasNext()) {
                            item = (Item) itr.next();
                            g.drawString(toDisplayText(TextNode.toText(item.getText(), false)),
                                2 + left, top + y);
                        }
                    }
                    break;
            }

            g.setClip(oldClip);
            g.setColor(oldColor);
        }
        // Paints an 18-pixel-wide strip over the full height at the right edge, after the box clip
        // was restored.
        g.setColor(new Color(0xf6, 0xf5, 0xf0));
        g.fillRect(left + contentSize.getWidth() - 18, top, 18, contentSize.getHeight());
        // A drop-down shows only the down arrow at the bottom of the strip.
        if (mode != 2) {
            if (arrowUpImage == null) {
                String path = ICON_PATHS[0];
                // A null load result stays null, so loading is tried again on the next paint.
                arrowUpImage = getContext().getConfig().loadImage("java:" + path);
            }
            if (arrowUpImage != null && arrowUpImage.getImage() != null) {
                g.drawImage(arrowUpImage.getImage(),
                        left + contentSize.getWidth() - 18, top, 17, 17, null);
            }
        }
        if (arrowDownImage == null) {
            String path = ICON_PATHS[1];
            arrowDownImage = getContext().getConfig().loadImage("java:" + path);
        }
        if (arrowDownImage != null && arrowDownImage.getImage() != null) {
            g.drawImage(arrowDownImage.getImage(),
                    left + contentSize.getWidth() - 18, top + contentSize.getHeight() - 18, 17, 17, null);
        }

        paintBorders(left, top, g, contentSize.getWidth());
    }

    /**
     * Passes the same data and level to each entry in turn.
     */
    public void substitute(Map data, int level) {
        Item item;
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            item = (Item) i.next();
            item.substitute(data, level);
        }
    }

    public void applyStyles(Map data, int level) {
        substitute(data, level);
    }

    public void applyStyle(Box box, int level) {
    }

    /**
     * One entry: its text, the key addAttribute merges by, and a flag set when it was added with a
     * non-null value.
     */
    private class Item {
        private String text;
        private String substitutedText;
        private String key;
        private boolean flag;

        /**
         * -1 makes the first substitute call run for any level other than -1.
         */
        private int substitutedLevel = -1;

        public Item(String text, String key, boolean flag) {
            this.text = text;
            this.key = key;
            this.flag = flag;
        }

        /**
         * Joins further text with a single space.
         */
        public void appendText(String text) {
            if (this.text == null) {
                this.text = text;
            } else {
                this.text = this.text + " " + text;
            }
        }

        public void substitute(Map data, int level) {
            String dataKey;
            String value;
            String text;
            // The first call snapshots the current text, and each later substitution starts from
            // that snapshot rather than from already replaced text.
            if (substitutedText == null) {
                substitutedText = this.text;
            }
            // Repeating the same level does nothing.
            if (level != substitutedLevel) {
                text = this.substitutedText;
                Set keySet = data.keySet();
                for (Iterator i = keySet.iterator(); i.hasNext(); ) {
                    dataKey = (String) i.next();
                    value = (String) data.get(dataKey);
                    // Each key in data replaces its placeholder, e.g. {n=5} turns "Qty $[n]" into
                    // "Qty 5"; values are cast to String.
                    text = TextUtil.replace(text, "$[" + dataKey + "]", value);
                }
                this.text = text;
                substitutedLevel = level;
            }
        }

        public String getText() {
            return text;
        }

        public String getKey() {
            return key;
        }

        public boolean isFlag() {
            return flag;
        }
    }

    private int computeMaxTextWidth() {
        int max = 10;
        Item item;
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            item = (Item) i.next();
            max = Math.max(max, font.stringWidth(item.getText()));
        }
        return max;
    }

    /**
     * A non-null value sets the flag on a new entry, while an existing entry with the key only
     * gains the text and keeps its flag.
     */
    public void addAttribute(String text, String key, String value) {
        Item existingItem = null;
        boolean flag = false;
        if (value != null) {
            flag = true;
        }
        Item item;
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            item = (Item) i.next();
            if (item.getKey().equals(key)) {
                existingItem = item;
            }
        }
        if (existingItem == null) {
            item = new Item(text, key, flag);
            items.add(item);
        } else {
            existingItem.appendText(text);
        }
    }
    
    /**
     * Null or empty input is returned as is; anything else goes through TextConverter with the
     * context's visibility setting.
     */
    private String toDisplayText(String s) {
        if (s != null && s.length() >= 1) {
            return new TextConverter(s, getContext().isVisible()).convert();
        }
        return s;
    }
}
