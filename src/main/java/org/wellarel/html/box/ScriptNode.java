/*
 * A <script> element: takes no space and paints nothing.
 */
package org.wellarel.html.box;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

public class ScriptNode extends BoxElement {

    public ScriptNode(Node parent, HashMap styles, Context ctx) {
        super(parent, styles, SKIPPED, ctx);
    }

    public void draw(int x, int y, Rectangle clip, Graphics g) {
    }
}
