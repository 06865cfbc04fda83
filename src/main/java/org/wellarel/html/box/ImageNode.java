/*
 * An <img> (or image input): loads its src through the configuration and paints it at the size
 * given by the width/height styles, keeping the aspect ratio when only one is given.
 */
package org.wellarel.html.box;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;
import java.util.HashMap;

import org.wellarel.html.box.image.ImageResource;
import org.wellarel.pd4ml.pdf.PdfGraphics;

/**
 * Its content size is fixed once, in the constructor. Painting then scales the image into that
 * size.
 */
public class ImageNode extends BoxElement {

    /**
     * Stays null when there is no src, when resolving the URL throws, or when loadImage returns
     * null. In that case the size comes from the width and height styles alone.
     */
    private ImageResource image;

    public ImageNode(Node parent, HashMap styles, Context ctx) {
        super(parent, styles, IMAGE, ctx);
        String src = getString("src", null);
        if (src != null) {
            try {
                URL base = ctx.getUrl();
                // A data: src is passed through unchanged. Any other src is resolved against the
                // document URL, or used raw when the document has no URL.
                String url = src.toLowerCase().startsWith("data:") ? src
                        : (base != null ? new URL(base, src).toString() : src);
                // A null result (unreadable or undecodable data) throws nothing, so no message is
                // logged; only an exception reaches the catch.
                image = ctx.getConfig().loadImage(url);
            } catch (Exception e) {
                logMessage("can not load image: " + src);
            }
        }
        int w = getInt("width", -1);
        int h = getInt("height", -1);
        int iw = image != null ? image.width : 0;
        int ih = image != null ? image.height : 0;
        // With a 200x100 image and only width 50, h = round(100*50/200) = 25. With only height 30,
        // w = round(200*30/100) = 60. Without an image, one given dimension is copied to the
        // other, making a square.
        if (w <= 0 && h <= 0) {
            w = iw;
            h = ih;
        } else if (w <= 0) {
            w = ih > 0 ? (int) Math.round((double) iw * h / ih) : h;
        } else if (h <= 0) {
            h = iw > 0 ? (int) Math.round((double) ih * w / iw) : w;
        }
        contentSize.setWidth(w);
        contentSize.setHeight(h);
    }

    /** Outer width: the image plus margins, borders and paddings. */
    public int getWidth() {
        // Returns the outer width, so the line reserves room for margins, borders and paddings.
        return getOuterWidth();
    }

    public int getHeight() {
        return getOuterHeight();
    }

    /** Draws the image with its outer box's top left corner at (x, y). */
    public void draw(int x, int y, Rectangle clip, Graphics g) {
        if (isHidden()) {
            return;
        }
        // Called only for its side effect of resolving the edges before margin, border and padding
        // are read below.
        getHorizontalBoxSpace(); // resolves the edges
        int cx = x + margin.getLeft() + border.getLeft() + padding.getLeft();
        int cy = y + margin.getTop() + border.getTop() + padding.getTop();
        int w = contentSize.getWidth();
        int h = contentSize.getHeight();
        if (image != null && w > 0 && h > 0) {
            // In compact mode on PdfGraphics, encoded data goes to drawEncodedImage with its
            // format and mask, otherwise the AWT image is used. Any other Graphics always draws
            // the AWT image scaled to w by h.
            if (getContext().isCompact() && g instanceof PdfGraphics) {
                PdfGraphics pg = (PdfGraphics) g;
                if (image.isEncoded()) {
                    pg.drawEncodedImage(image.getData(), image.getFormat(), image.getId(),
                            cx, cy, w, h, image.width, image.height, image.getId(),
                            image.getMask());
                } else if (image.getImage() != null) {
                    pg.drawAwtImage(image.getImage(), cx, cy, w, h, image.getId());
                }
            } else {
                Image img = image.getImage();
                if (img != null) {
                    g.drawImage(img, cx, cy, w, h, null);
                }
            }
        }
        // Borders are painted even when there is no image. They are drawn after the image, so they
        // lie on top of it.
        paintBorders(cx, cy, g, w);
    }

    public String toString() {
        return "ImageNode(" + getString("src", "") + ")";
    }
}
