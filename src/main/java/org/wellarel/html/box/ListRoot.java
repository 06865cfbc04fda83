/*
 * A list container block; it keeps the full available width regardless of a width attribute.
 */
package org.wellarel.html.box;

import java.util.HashMap;

public class ListRoot extends BlockElement {

    public ListRoot(Node parent, HashMap styles, DisplayType type, Context ctx) {
        super(parent, styles, type, ctx);
    }
}
