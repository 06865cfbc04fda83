/*
 * A table cell: a block whose padding defaults to the table's cellpadding, whose border depends
 * on its place in the grid, and which the table measures (preferred and minimum width), sizes to
 * its rows' height and aligns vertically.
 */
package org.wellarel.html.box;

import java.util.HashMap;

import org.wellarel.html.geom.Box;
import org.wellarel.html.geom.Spacing;

public class CellElement extends BlockElement {

    private int layoutMode;
    private int minimumWidth = -1;
    private int offsetY;
    private int rowSpan = 1;
    private int colSpan = 1;

    public CellElement(Node parent, HashMap styles, DisplayType type, Context ctx) {
        super(parent, styles, type, ctx);
    }

    private TableElement getTable() {
        return (TableElement) getParent().getParent();
    }

    boolean isFirstRow() {
        return getTable().isTopRow(this);
    }

    boolean isLastRow() {
        return getTable().isBottomRow(this);
    }

    boolean isFirstColumn() {
        return getTable().isLeftmost(this);
    }

    boolean isLastColumn() {
        return getTable().isRightmost(this);
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    /**
     * Forgets the last measures and lays the cell out unbounded, so that the content width is the
     * width the cell prefers.
     */
    public void resetLayout() {
        if (!stylesResolved) {
            int cellPadding = getTable().getIntProperty("cellpadding", 1, false);
            padding = new Spacing(cellPadding, cellPadding, cellPadding, cellPadding);
        }
        minimumWidth = -1;
        topOffset = 0;
        super.layout(new Box(0, 0, 0x10000, 0x7fff), layoutMode);
        contentSize.setWidth(contentWidth);
    }

    /** The narrowest outer width the content fits in. */
    public int getMinimumWidth() {
        if (minimumWidth < 0) {
            // the preferred content width of resetLayout is kept for the balancer
            int preferred = contentSize.getWidth();
            super.layout(new Box(0, 0, 1, 0x7fff), layoutMode);
            minimumWidth = getTotalHeight();
            contentSize.setWidth(preferred);
        }
        return minimumWidth;
    }

    public void layout(Box box, int mode) {
        topOffset = 0;
        super.layout(box, mode);
    }

    /** The explicit pixel width of the cell, which fixes its column's width; -1 when none. */
    public int getMinWidth() {
        return getInt("width", -1);
    }

    /** A cell fills its column, which the table has sized from the cell's own width. */
    public int getIntOr(String propertyName, int defaultValue, int orValue) {
        if ("width".equals(propertyName)) {
            return orValue;
        }
        return super.getIntOr(propertyName, defaultValue, orValue);
    }

    public int getHeight() {
        return getOuterHeight();
    }

    public void setHeight(int height) {
        contentSize.setHeight(contentSize.getHeight() + height - getOuterHeight());
    }

    /** Height the content leaves free in the cell. */
    public int getFreeHeight() {
        return Math.max(0, contentSize.getHeight() - getComputedHeight());
    }

    /** Moves the content down by half (1, middle) or all (2, bottom) of the free height. */
    public void setVerticalAlign(int align, int free) {
        topOffset = align == 1 ? free / 2 : free;
    }

    public int getRowExtra() {
        return 0;
    }

    public void setOffsetY(int y) {
        offsetY = y;
        contentSize.setY(y + margin.getTop() + border.getTop() + padding.getTop());
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }
}
