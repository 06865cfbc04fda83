/*
 * Fills the grid slots of a row that no cell covers; it belongs to no row and has no size.
 */
package org.wellarel.html.box;

public class SpanCellElement extends CellElement {

    public SpanCellElement(Context ctx) {
        super(null, null, TABLE_CELL, ctx);
    }

    public void resetLayout() {
    }

    public int getMinimumWidth() {
        return 0;
    }
}
