/*
 * A CONTENT element box; paints its children like any box.
 */
package org.wellarel.html.box;

import java.util.HashMap;

public class ContentNode extends BoxElement {

    public ContentNode(Node parent, HashMap styles, Context ctx) {
        super(parent, styles, CONTENT, ctx);
    }
}
