/*
 * A row made for a TABLE_ROW, or for a box created directly under a table, as the table of
 * contents creates its rows.
 */
package org.wellarel.html.box;

import java.util.HashMap;

public class RootNode extends RowElement {

    public RootNode(Node parent, HashMap styles, boolean hidden, Context ctx) {
        super(parent, styles, TABLE_ROW, ctx);
        setVisible(!hidden);
    }
}
