/*
 * A nested box (block, table, input, inline element) placed as one line of its parent block.
 */
package org.wellarel.html.box.line;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.box.BlockElement;
import org.wellarel.html.box.BoxElement;
import org.wellarel.html.box.InlineElement;
import org.wellarel.html.box.InputElement;
import org.wellarel.html.geom.Box;

/**
 * A nested element that occupies one entry of the owner block's line list. Its index is the
 * element's top inside the block's content, and its width and height are the outer size (the
 * minimum size for inputs).
 */
public class InlineBox extends LineElement {

    private final BlockElement owner;
    private BoxElement element;
    /** Horizontal shift applied by alignment. */
    private int offset;

    /**
     * Before layout, index is placed just below prev: a prev at 20 with height 15 gives 35.
     * Without prev it stays 0.
     */
    public InlineBox(BlockElement owner, LineElement prev) {
        this.owner = owner;
        if (prev != null) {
            index = prev.getIndex() + prev.getHeight();
        }
    }

    public void layout(BoxElement element, Box box, int page) {
        this.element = element;
        element.layout(box, page);
        // Layout replaces the provisional index with the y of the box the element was laid out in.
        index = box.getY();
        if (element instanceof InputElement) {
            width = ((InputElement) element).getMinWidth();
            height = ((InputElement) element).getMinHeight();
        } else {
            width = element.getOuterWidth();
            height = element.getOuterHeight();
        }
    }

    public void shift(int dx) {
        offset += dx;
    }

    public int getBaseline() {
        if (element instanceof BlockElement) {
            // The block's baseline is shifted by InlineElement.contentTop and made relative to
            // this line's index. Non-block elements report -1, meaning no baseline.
            return ((BlockElement) element).getBaseline()
                    + InlineElement.contentTop(element) - index;
        }
        return -1;
    }

    public void paint(int x, int y, Rectangle clip, Graphics g) {
        if (element != null) {
            // Only the alignment offset accumulated by shift is added to x; nothing is painted
            // until layout has set the element.
            element.draw(x + offset, y, clip, g);
        }
    }

    public String toString() {
        return "InlineBox(" + element + ") at " + index;
    }
}
