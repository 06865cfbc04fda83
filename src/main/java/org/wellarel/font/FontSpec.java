/*
 * FontSpec: a resolved font (family, bold/italic, pixel size) with its measurements. For PDF
 * output the widths and vertical metrics come from the standard PDF font the page is drawn with,
 * otherwise from AWT font metrics.
 */
package org.wellarel.font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.lowagie.text.pdf.BaseFont;

public class FontSpec {

    /** Shared off-screen graphics for AWT metrics (works headless). */
    private static final Graphics2D MEASURE =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

    private static final int SANS = 0;
    private static final int SERIF = 1;
    private static final int MONO = 2;

    private final int style;
    private final int size;
    private final boolean pdf;
    private final int kind;
    private final Font font;
    private BaseFont baseFont;
    private FontMetrics metrics;

    /**
     * @param family font family names in order of preference (may be null)
     * @param style bit 1 bold, bit 2 italic
     * @param size size in pixels
     * @param pdf measure with the PDF base font
     */
    public FontSpec(String[] family, int style, int size, boolean pdf) {
        this.style = style;
        this.size = size;
        this.pdf = pdf;
        this.kind = classify(family);
        String name = kind == SERIF ? Font.SERIF : kind == MONO ? Font.MONOSPACED : Font.SANS_SERIF;
        this.font = new Font(name, Font.PLAIN, size);
        if (pdf) {
            baseFont = createBaseFont();
        } else {
            int awtStyle = (isBold() ? Font.BOLD : 0) | (isItalic() ? Font.ITALIC : 0);
            metrics = MEASURE.getFontMetrics(font.deriveFont(awtStyle));
        }
    }

    /** The first family name that names a known kind decides; sans-serif by default. */
    private static int classify(String[] family) {
        if (family != null) {
            for (String f : family) {
                String n = f == null ? "" : f.trim().toLowerCase();
                if (n.contains("sans") || n.contains("helvetica") || n.contains("arial")) {
                    return SANS;
                }
                if (n.contains("mono") || n.contains("courier")) {
                    return MONO;
                }
                if (n.contains("serif") || n.contains("times")) {
                    return SERIF;
                }
            }
        }
        return SANS;
    }

    private BaseFont createBaseFont() {
        String[][] names = {
            {BaseFont.HELVETICA, BaseFont.HELVETICA_BOLD, BaseFont.HELVETICA_OBLIQUE,
                BaseFont.HELVETICA_BOLDOBLIQUE},
            {BaseFont.TIMES_ROMAN, BaseFont.TIMES_BOLD, BaseFont.TIMES_ITALIC,
                BaseFont.TIMES_BOLDITALIC},
            {BaseFont.COURIER, BaseFont.COURIER_BOLD, BaseFont.COURIER_OBLIQUE,
                BaseFont.COURIER_BOLDOBLIQUE}};
        try {
            return BaseFont.createFont(names[kind][style & 3], BaseFont.WINANSI, false);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load PDF font", e);
        }
    }

    /** The AWT font in plain style; callers derive bold/italic. */
    public Font getFont() {
        return font;
    }

    /** The PDF font drawn with (created on first use when not measuring for PDF). */
    public BaseFont getBaseFont() {
        if (baseFont == null) {
            baseFont = createBaseFont();
        }
        return baseFont;
    }

    public int getSize() {
        return size;
    }

    public boolean isBold() {
        return (style & 1) != 0;
    }

    public boolean isItalic() {
        return (style & 2) != 0;
    }

    public int stringWidth(String text) {
        if (pdf) {
            return Math.round(baseFont.getWidthPoint(text, size));
        }
        return metrics.stringWidth(text);
    }

    public int getAscent() {
        if (pdf) {
            return Math.round(baseFont.getFontDescriptor(BaseFont.ASCENT, size));
        }
        return metrics.getAscent();
    }

    public int getDescent() {
        if (pdf) {
            return Math.round(-baseFont.getFontDescriptor(BaseFont.DESCENT, size));
        }
        return metrics.getDescent();
    }

    /** Ascent plus descent plus leading (no leading for PDF fonts). */
    public int getHeight() {
        return getAscent() + getDescent() + (pdf ? 0 : metrics.getLeading());
    }

    /**
     * The longest prefix of text that fits in maxWidth, cut before a blank when one lies inside
     * it; at least one character.
     */
    public String wrapText(String text, int maxWidth) {
        if (text.length() == 0 || stringWidth(text) <= maxWidth) {
            return text;
        }
        int n = 1;
        while (n < text.length() && stringWidth(text.substring(0, n + 1)) <= maxWidth) {
            n++;
        }
        for (int i = Math.min(n, text.length() - 1); i > 0; i--) {
            if (Character.isWhitespace(text.charAt(i))) {
                return text.substring(0, i);
            }
        }
        return text.substring(0, n);
    }
}
