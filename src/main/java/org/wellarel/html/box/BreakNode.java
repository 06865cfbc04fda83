/*
 * An <hr>: a 2px horizontal rule across the line plus its margins, drawn grey or with its own
 * border when it has one.
 */
package org.wellarel.html.box;

import java.awt.Color;
import java.awt.Graphics;
import java.util.HashMap;

public class BreakNode extends BoxElement {

    public BreakNode(Node parent, HashMap styles, Context ctx) {
        super(parent, styles, BREAK, ctx);
        if (contentSize.getHeight() <= 0) {
            contentSize.setHeight(2);
        }
    }

    /** Draws the rule with its outer box's top left corner at (x, y), w wide. */
    public void drawRule(int x, int y, int w, Graphics g) {
        if (isHidden()) {
            return;
        }
        int space = getHorizontalBoxSpace();
        int cx = x + margin.getLeft() + border.getLeft() + padding.getLeft();
        int cy = y + margin.getTop() + border.getTop() + padding.getTop();
        int cw = Math.max(0, w - space);
        int explicit = getInt("width", -1);
        if (explicit > 0 && explicit < cw) {
            cw = explicit;
        }
        int h = contentSize.getHeight();
        if (border.getTop() + border.getBottom() + border.getLeft() + border.getRight() > 0) {
            int saved = contentSize.getWidth();
            contentSize.setWidth(cw);
            paintBorders(cx, cy, g, cw);
            contentSize.setWidth(saved);
        } else {
            Color c = getColorProperty("color", Color.gray, false);
            g.setColor(c);
            g.fillRect(cx, cy, cw, h);
        }
    }

    public String toString() {
        return "BreakNode";
    }
}
