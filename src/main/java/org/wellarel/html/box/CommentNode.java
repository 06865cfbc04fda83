/*
 * A zero-size box that paints nothing (comments, buttons and other unsupported inputs).
 */
package org.wellarel.html.box;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

public class CommentNode extends BoxElement {

    public CommentNode(Node parent, HashMap styles, DisplayType type, Context ctx) {
        super(parent, styles, type, ctx);
    }

    public void draw(int x, int y, Rectangle clip, Graphics g) {
    }
}
