/*
 * Edges that space a table's cells from its border: the table's padding is its cell spacing.
 */
package org.wellarel.html.geom;

public class Spacing extends Edges {

    public Spacing(int left, int top, int right, int bottom) {
        super(left, top, right, bottom);
    }
}
