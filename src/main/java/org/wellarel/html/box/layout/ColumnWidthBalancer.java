/*
 * Balances the column widths of a table: each cell listed for a grid row gives its fixed,
 * percentage, preferred and minimum width once for the columns it spans, and a ColumnLayout
 * places the columns within the table width, or within the container when the width is auto.
 */
package org.wellarel.html.box.layout;

import java.util.Iterator;
import java.util.List;

import org.wellarel.html.box.CellElement;
import org.wellarel.html.box.SpanCellElement;
import org.wellarel.html.box.style.values.LengthValue;

public class ColumnWidthBalancer {

    private final List[] rows;
    private final CellElement[][] cells;
    private final ColumnLayout columns;

    /**
     * width is the table width inside its borders, container the width the table sits in; the
     * columns get both less the spacing at the table's edges.
     */
    public ColumnWidthBalancer(List[] rows, CellElement[][] cells, int columnCount, int width,
                               int container, int hMargins, int borders, int spacing,
                               boolean widthAuto, int mode) {
        this.rows = rows;
        this.cells = cells;
        columns = new ColumnLayout(columnCount, width - 2 * spacing,
                                   container - hMargins - borders - 2 * spacing, spacing,
                                   widthAuto, mode);
    }

    public void balance() {
        for (int r = 0; r < rows.length; r++) {
            for (Iterator it = rows[r].iterator(); it.hasNext();) {
                CellElement cell = (CellElement) it.next();
                if (cell instanceof SpanCellElement) {
                    continue;
                }
                int c = 0;
                while (cells[r][c] != cell) {
                    c++;
                }
                int ce = c;
                while (ce + 1 < cells[r].length && cells[r][ce + 1] == cell) {
                    ce++;
                }
                int min = cell.getMinimumWidth();
                int fixed = cell.getMinWidth();
                if (fixed > 0) {
                    columns.setFixedWidth(c, ce + 1, fixed);
                }
                LengthValue width = cell.getLengthProperty("width");
                if (width != null && !width.isFontRelative()) {
                    columns.setWidth(c, ce + 1, width.getValue(), cell.getHorizontalBoxSpace());
                }
                int preferred = cell.getContentWidth() + cell.getHorizontalBoxSpace();
                columns.setPreferredWidth(c, ce + 1, Math.max(Math.max(fixed, min), preferred));
                columns.setMinimumWidth(c, ce + 1, min);
            }
        }
        columns.layout();
    }

    public int getCellWidth(CellElement cell, int row) {
        return columns.getCellWidth(cells[row], cell);
    }

    public int getCellX(CellElement cell, int row) {
        return columns.getCellX(cells[row], cell);
    }

    public int getTotalWidth() {
        return columns.getTotalWidth();
    }
}
