/*
 * A run of document text inside a box; LineBox places and paints it with the font and color of
 * the styles it was created with.
 */
package org.wellarel.html.box;

import java.util.HashMap;

import org.wellarel.font.FontSpec;

public class TextNode extends BoxElement {

    private String text;

    public TextNode(Node parent, HashMap styles, DisplayType type, String text, Context ctx) {
        super(parent, styles, type, ctx);
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Appends more to the text. */
    public void setLabel(String more) {
        text = text + more;
    }

    /** The font of this text, loaded on first use. */
    public FontSpec getFontSpec() {
        loadFont(text);
        return font;
    }

    /** Height of a line of this text: the line-height when one is set, else the font height. */
    public int getTextHeight() {
        if (styles != null && styles.get("line-height") != null) {
            return getLineHeight();
        }
        return getFontSpec().getHeight();
    }

    /** The text's own white-space setting, or pre text of an ancestor. */
    public boolean isRawText() {
        String ws = getWhiteSpace();
        return ws != null && ws.toLowerCase().startsWith("pre");
    }

    public String toString() {
        return text;
    }

    /** Baseline offset from the top of a line of the font's height. */
    public static int baselineOffset(FontSpec font, int ascent, int descent) {
        int h = font == null ? ascent + descent : font.getHeight();
        return (h - ascent - descent) / 2 + ascent;
    }

    /**
     * Display text: non-breaking spaces become spaces, and white-space runs collapse to one space
     * unless keepSpaces.
     */
    public static String toText(String text, boolean keepSpaces) {
        if (text == null) {
            return "";
        }
        if (keepSpaces) {
            return text.replace('\u00a0', ' ');
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
            } else {
                sb.append(c == '\u00a0' ? ' ' : c);
                space = false;
            }
        }
        return sb.toString();
    }
}
