/*
 * An inline or inline-block element: laid out like a block, but only as wide as its content.
 */
package org.wellarel.html.box;

import java.util.HashMap;

import org.wellarel.html.geom.Box;

public class InlineElement extends BlockElement {

    public InlineElement(Node parent, HashMap styles, DisplayType type, Context ctx) {
        super(parent, styles, type, ctx);
    }

    /**
     * Lays out with an unbounded width, which the block shrinks to its content, and again at the
     * given width when the content is wider than that.
     */
    public void layout(Box area, int page) {
        Box wide = (Box) area.clone();
        wide.setWidth(0x10000);
        super.layout(wide, page);
        if (getOuterWidth() > area.getWidth()) {
            super.layout((Box) area.clone(), page);
        }
    }

    /** The y of the content box of e inside its parent's content (for baseline alignment). */
    public static int contentTop(BoxElement e) {
        return e.contentSize.getY();
    }
}
