/*
 * A table placed inline in a line of its block.
 */
package org.wellarel.html.box;

import java.util.HashMap;

public class TableNode extends TableElement {

    public TableNode(Node parent, HashMap styles, Context ctx) {
        super(parent, styles, TABLE_NODE, ctx);
    }
}
