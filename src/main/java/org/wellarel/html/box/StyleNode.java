/*
 * A <style> element: takes no space and paints nothing.
 */
package org.wellarel.html.box;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

public class StyleNode extends BoxElement {

    public StyleNode(Node parent, HashMap styles, Context ctx) {
        super(parent, styles, STYLE, ctx);
    }

    public void draw(int x, int y, Rectangle clip, Graphics g) {
    }
}
