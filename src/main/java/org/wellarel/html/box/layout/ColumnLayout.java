/*
 * Column widths of a table under the names the table's layout calls them by; the constraints
 * are solved by ColumnWidths. Column ranges are half-open, from the first column up to the one
 * after the last.
 */
package org.wellarel.html.box.layout;

import org.wellarel.html.box.CellElement;
import org.wellarel.html.box.table.ColumnWidths;

public class ColumnLayout extends ColumnWidths {

    public ColumnLayout(int columns, int width, int available, int spacing,
                        boolean widthAuto, int mode) {
        super(columns, width, available, spacing, widthAuto, mode);
    }

    public void setFixedWidth(int from, int to, int width) {
        addAttr(from, to, width);
    }

    /** value is the fraction of the table width, hSpace the cell's borders and paddings. */
    public void setWidth(int from, int to, double value, int hSpace) {
        addPercent(from, to, value, hSpace);
    }

    public void setPreferredWidth(int from, int to, int width) {
        addMax(from, to, width);
    }

    public void setMinimumWidth(int from, int to, int width) {
        addMin(from, to, width);
    }

    public int getCellWidth(CellElement[] row, CellElement cell) {
        return getSlack(row, cell);
    }

    public int getCellX(CellElement[] row, CellElement cell) {
        return getPosition(row, cell);
    }
}
