/*
 * A table row. Before layout, computeSpan, setMaxSpan and calculateCells turn its cells into a
 * grid row in which a cell spanning several columns, or reaching down from a row above, fills
 * each slot it covers; the table sets the row's box after laying out the cells.
 */
package org.wellarel.html.box;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

public class RowElement extends BlockElement {

    private CellElement[] cells;
    private int maxSpan;
    private boolean visible = true;

    public RowElement(Node parent, HashMap styles, DisplayType type, Context ctx) {
        super(parent, styles, type, ctx);
    }

    public void addChild(Node child) {
        // only cells make up a row
        if (child instanceof CellElement) {
            children.addElement(child);
        }
    }

    private TableElement getTable() {
        return (TableElement) getParent();
    }

    /**
     * Slots this row needs: those taken by rowspans from above (carry, one counter per row) and
     * the colspans of its own cells; its rowspans are added to the counters of the rows below.
     */
    public int computeSpan(int[] carry) {
        int r = getTable().indexOfRow(this);
        int span = carry[r];
        for (int i = 0; i < children.size(); i++) {
            CellElement cell = (CellElement) children.get(i);
            int colspan = Math.max(1, cell.getIntProperty("colspan", 1, false));
            int rowspan = Math.max(1, cell.getIntProperty("rowspan", 1, false));
            span += colspan;
            for (int k = r + 1; k < r + rowspan && k < carry.length; k++) {
                carry[k] += colspan;
            }
        }
        return span;
    }

    public void setMaxSpan(int maxSpan) {
        this.maxSpan = maxSpan;
    }

    /**
     * Fills the grid row: slots still covered by a rowspan of the row above keep that cell, the
     * own cells take the free slots in order, and the slots left over get one span filler.
     */
    public void calculateCells() {
        TableElement table = getTable();
        int r = table.indexOfRow(this);
        CellElement[] above = r > 0 ? table.getRow(r - 1).getCells() : null;
        cells = new CellElement[maxSpan];
        for (int c = 0; above != null && c < maxSpan; c++) {
            CellElement cell = above[c];
            if (cell != null && !(cell instanceof SpanCellElement)) {
                int start = table.indexOfRow((RowElement) cell.getParent());
                if (start + cell.getIntProperty("rowspan", 1, false) > r) {
                    cells[c] = cell;
                }
            }
        }
        int c = 0;
        for (int i = 0; i < children.size(); i++) {
            CellElement cell = (CellElement) children.get(i);
            int colspan = Math.max(1, cell.getIntProperty("colspan", 1, false));
            while (c < maxSpan && cells[c] != null) {
                c++;
            }
            for (int k = 0; k < colspan && c < maxSpan; k++) {
                cells[c++] = cell;
            }
        }
        SpanCellElement filler = null;
        for (c = 0; c < maxSpan; c++) {
            if (cells[c] == null) {
                if (filler == null) {
                    filler = new SpanCellElement(getContext());
                }
                cells[c] = filler;
            }
        }
    }

    public CellElement[] getCells() {
        return cells;
    }

    public void setCells(CellElement[] cells) {
        this.cells = cells;
    }

    public int getColumnCount() {
        return cells == null ? 0 : cells.length;
    }

    public int getHeight() {
        return contentSize.getHeight();
    }

    public int getOffsetY() {
        return contentSize.getY();
    }

    /** A row may be split over pages unless page-break-inside avoids it. */
    public boolean canBreak() {
        return !"avoid".equals(getStringProperty("page-break-inside", "auto", false));
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Paints the row background; the table draws the cells. */
    public void draw(int x, int y, Rectangle region, Graphics g) {
        if (visible && !isHidden()) {
            paintBackground(x + contentSize.getX(), y + contentSize.getY(), g,
                            contentSize.getWidth());
        }
    }
}
