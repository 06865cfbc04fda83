/*
 * A left or right float of a block: an image or a laid out FloatNode, anchored to the line that
 * was current when it appeared and positioned by the block after its lines are measured.
 */
package org.wellarel.html.box.line;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.box.FloatNode;
import org.wellarel.html.box.ImageNode;
import org.wellarel.html.geom.Box;

public class FloatBox extends LineElement {

    /** The anchor line; the float starts below it. */
    public LineElement element;

    private final boolean right;
    private ImageNode image;
    private FloatNode node;
    /** Origin of the area the node was laid out in (its own coordinates include it). */
    private int layoutX;
    private int layoutY;
    private int px;
    private int py;

    public FloatBox(LineElement anchor, boolean right) {
        this.element = anchor;
        this.right = right;
    }

    public void setImage(ImageNode image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public void layout(FloatNode node, Box box, int page) {
        this.node = node;
        layoutX = box.getX();
        layoutY = box.getY();
        node.layout(box, page);
        width = node.getOuterWidth();
        height = node.getOuterHeight();
    }

    /** Places the float inside the block's content. */
    public void setPosition(int x, int y) {
        px = x;
        py = y;
        index = y;
    }

    public void paint(int x, int y, Rectangle clip, Graphics g) {
        if (image != null) {
            image.draw(x + px, y + py, clip, g);
        } else if (node != null) {
            node.draw(x + px - layoutX, y + py - layoutY, clip, g);
        }
    }

    public String toString() {
        return "FloatBox(" + (right ? "right" : "left") + ") at " + px + "," + py;
    }
}
