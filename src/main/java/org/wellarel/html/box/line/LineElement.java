/*
 * One entry of a block's line list: a horizontal band starting at index (y inside the block's
 * content) with a width and a height, painted relative to the block's content origin.
 */
package org.wellarel.html.box.line;

import java.awt.Graphics;
import java.awt.Rectangle;

public abstract class LineElement {

    /** Top of the line inside its block's content. */
    protected int index;
    protected int width;
    protected int height;

    public int getIndex() {
        return index;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Offset of the baseline from the line top, -1 when the line has none. */
    public int getBaseline() {
        return -1;
    }

    /** The y where this line ends, for a block whose content starts at y0. */
    public int getTop(int y0) {
        return y0 + index + getHeight();
    }

    /** The y where this line starts, for a block whose content starts at y0. */
    public int getBottom(int y0) {
        return y0 + index;
    }

    /** Paints the line; (x, y) is the block's content origin. */
    public abstract void paint(int x, int y, Rectangle clip, Graphics g);
}
