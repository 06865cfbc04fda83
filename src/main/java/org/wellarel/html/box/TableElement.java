/*
 * Lays out and draws a table built from RowElement children. compactGrid turns the parsed rows
 * into a rectangular grid of CellElement references and drops rows and columns that add nothing.
 * layout then sizes columns, through ColumnWidthBalancer in layoutNew or ColumnLayout in
 * layoutOld, and sizes rows with RowHeightLayout. draw paints the rows, then the cells, then the
 * border, and when the page info is compact it breaks pages on a PdfGraphics. A cell that spans
 * several slots is stored as the same object in each of them, so most methods find spans by
 * comparing references. compactGrid must run before layout, and layout before draw.
 */
package org.wellarel.html.box;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.geom.Box;
import org.wellarel.html.geom.Spacing;
import org.wellarel.html.box.layout.ColumnLayout;
import org.wellarel.html.box.layout.ColumnWidthBalancer;
import org.wellarel.html.box.layout.RowHeightLayout;
import org.wellarel.html.box.style.StyleValue.WidthStyle;
import org.wellarel.pd4ml.pdf.PdfGraphics;

/**
 * Table box whose grid state (cells, columnCount) is filled by compactGrid and read by layout,
 * draw and the edge tests below.
 */
public class TableElement extends BoxElement {

    /**
     * Number of grid columns; -1 until getColumnCount reads it from the first row, and lowered by
     * compactGrid as columns are merged away.
     */
    private int columnCount = -1;
    /**
     * Compacted grid, indexed [row][column]; a cell spanning several rows or columns appears as
     * the same reference in each slot it covers.
     */
    private CellElement[][] cells = null;
    /**
     * Gap between cells in pixels; -1 until the first layout resolves it, after which it is kept
     * for later layouts.
     */
    private int cellSpacing = -1;
    /**
     * Static, so one counter is shared by every table instance; both layout variants decrement it.
     */
    private static int layoutDepth = 0;
    /**
     * Copy of the box passed to the last layout, kept so relayout can repeat it.
     */
    private Box containerBox;
    private int layoutMode = 0;
    /**
     * Maximum number of rows whose cells draw paints; -1 or 0 means no limit.
     */
    private int rowLimit = -1;
    /**
     * Rows whose cells draw passes over before painting; -1 means none.
     */
    private int skipRows = -1;
    private static boolean newBalancer;
    /**
     * Cached result of hasEmptyCells: -1 not yet looked up, 1 for "show", 0 otherwise.
     */
    private int emptyCellsShown = -1;
    /** The display type of the children a table keeps. */
    private DisplayType rowDisplayType = TABLE_ROW;

    static {
        // Both branches below leave newBalancer true, so layout dispatches to layoutNew whatever
        // the pd4ml.column.width.balancer property holds.
        newBalancer = true;
        // The try block guards the property lookup, since System.getProperty can throw a
        // SecurityException when property access is denied.
        try {
            if ("new".equalsIgnoreCase(System.getProperty("pd4ml.column.width.balancer",
                                                          "old"))) {
                newBalancer = true;
            }
        } catch (Throwable th) {
        }
    }

    public TableElement(Node owner, HashMap styleMap, DisplayType displayType,
                        Context pageInfo) {
        super(owner, styleMap, displayType, pageInfo);
    }

    /** Closes the parsed table by compacting its grid. */
    public void finish() {
        compactGrid();
    }

    public String toString() {
        return new StringBuffer().append("TableElement(").
               append(getDisplayType()).append(") ").toString();
    }

    /**
     * This method reduces the virtual grid to actual one, removes
     * redundant rows and columns.
     * It should be called after all the columns and rows have been parsed.
     */
    public void compactGrid() {
        // One counter per child row is handed to every computeSpan call, so state can pass from
        // one row to the next.
        int wasRows[] = new int[children.size()]; // each zero now
        Arrays.fill(wasRows, 0);
        int maxCols = 0;

        // calculate the columns in each row
        for (int r = 0; r < children.size(); r++) {
            RowElement row = getRow(r);
            // The widest span reported by any row becomes the grid width that each row is padded
            // to below.
            maxCols = Math.max(row.computeSpan(wasRows), maxCols);
        }

        for (int r = 0; r < children.size(); r++) {
            RowElement row = getRow(r);
            row.setMaxSpan(maxCols);
        }

        // Each row builds its cell array only after it knows the common width, so all arrays come
        // out the same length.
        for (int r = 0; r < children.size(); r++) {
            RowElement row = getRow(r);
            row.calculateCells();
        }

        // Holds the previous row's cells. A row is dropped when each of its non-span cells is the
        // same object as the cell above it, which means rowspans from the row above already cover
        // it. A row made only of SpanCellElement entries, or an empty one, is dropped as well.
        CellElement[] prev = new CellElement[getColumnCount()];

        Iterator it = children.iterator();
        while (it.hasNext()) {
            RowElement row = (RowElement)it.next();
            CellElement[] cc = row.getCells();
            boolean different = false;
            boolean areAllSpanCells = true;
            for (int col = 0; col < cc.length; col++) {
                if (!(cc[col] instanceof SpanCellElement)) {
                    areAllSpanCells = false;
                    if (prev[col] != cc[col]) {
                        different = true;
                        break;
                    }
                }
            }
            if (!different || areAllSpanCells) {
                it.remove();
            }
            // prev moves forward even when a row is removed, so the next row is compared with the
            // row directly before it in the original order.
            prev = cc;
        }

        // Rebuilt from the rows that survived, so cells has one entry per remaining child row.
        cells = new CellElement[children.size()][];
        int nr = 0;
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            RowElement rowElement = (RowElement)iter.next();
            cells[nr++] = rowElement.getCells();
        }

        // Compares each column with the one to its right across all rows; if every row holds the
        // same reference in both, the pair is one merged column and one copy is removed.
        for (int c = 0; c < getColumnCount() - 1; c++) {
            boolean different = false;
            boolean areAllSpanCells = true;
            for (int r = 0; r < children.size(); r++) {
                // A column made only of span cells is noted so that it, rather than its left
                // neighbour, gets removed.
                if (!(cells[r][c + 1] instanceof SpanCellElement)) {
                    areAllSpanCells = false;
                }
                // One differing row is enough to keep both columns, and areAllSpanCells is cleared
                // so the removal test depends only on different.
                if (cells[r][c] != cells[r][c + 1]) {
                    different = true;
                    areAllSpanCells = false;
                    break;
                }
            }
            if (!different || areAllSpanCells) {
                if (areAllSpanCells) {
                    // Moves the removal index onto the right-hand column of the pair.
                    c++;
                }

                columnCount--;
                for (int r = 0; r < children.size(); r++) {
                    RowElement rowElement = getRow(r);
                    CellElement[] newElements = new CellElement[columnCount];
                    // Copies the slots before c and after it, leaving out column c. For example
                    // [A, A, B] with c = 0 becomes [A, B], and columnCount goes from 3 to 2.
                    System.arraycopy(cells[r], 0, newElements, 0, c);
                    if (c + 1 < cells[r].length)
                        System.arraycopy(cells[r], c + 1, newElements, c,
                                         newElements.length - c);
                    cells[r] = newElements;
                    // The row is given the same shortened array, so the row and the grid stay in
                    // step.
                    rowElement.setCells(newElements);
                }

                if (areAllSpanCells) {
                    c--;
                }

                // Steps back so that, after the loop increment, the same index is compared again
                // with the column that has shifted into place beside it.
                c--;
            }
        }
    }

    /**
     * Returns an index to whom the <code>row</code> as in the
     * children vector. It is index into children vector.
     */
    public int indexOfRow(RowElement row) {

        // Matches by reference, not equals, and returns -1 when the row is not a child of this
        // table.
        for (int i = 0; i < children.size(); i++) {
            if (row == getRow(i)) {
                return i;
            }
        }
        return -1;

    }

    /**
     * Returns the row element at the given index, or null if there is none
     * or the child at that index is not a row.
     */
    public RowElement getRow(int index) {
        // A negative index is not checked here and reaches elementAt.
        if (index >= children.size()) {
            return null;
        }
        BoxElement ret = (BoxElement)children.elementAt(index);
        if (ret instanceof RowElement) {
            return (RowElement)ret;
        } else {
            return null;
        }
    }

    /**
     * Returns the number of cells in each row of the table.
     * It works only after the rows and cells have been parsed.
     * The grid, as it has to have equal number of cells in every row,
     * is created according to the number of cells in the first row
     */
    public int getColumnCount() {
        // Computed once from the first child, which must be a RowElement because of the cast; an
        // empty table returns 0 without caching, so columnCount stays -1.
        if (columnCount < 0) {
            if (children.size() <= 0) {
                return 0;
            }

            RowElement row = (RowElement)children.elementAt(0);
            columnCount = row.getColumnCount();
        }
        return columnCount;
    }

    public void addChild(Node child) {
        // Only children whose display type is rowDisplayType are kept; all others are dropped.
        if (child.getDisplayType() == rowDisplayType) {
            children.addElement(child);
        }
        // children of other display types are ignored
    }

    public void relayout() {
        // Repeats the last layout with the saved container box and mode, for example after the
        // page info reports a change.
        layout(containerBox, layoutMode);
    }

    public void layout(Box box, int mode) {

        // newBalancer is set only by the static block.
        if (newBalancer) {
            layoutNew(box, mode);
        } else {
            layoutOld(box, mode);
        }

    }

    public void layoutNew(Box box, int mode) {

        // Row skipping and the row limit are cleared, since a new layout starts drawing from the
        // first row again.
        skipRows = -1;
        rowLimit = -1;
        // The box is cloned because box.setWidth below changes the caller's box, while relayout
        // needs the original one.
        containerBox = (Box)box.clone();

        layoutMode = mode;

        if (cellSpacing < 0) {
            // The cellspacing length defaults to 2 and is clamped to zero or more; a
            // border-spacing of zero or more overrides it.
            cellSpacing = getInt("cellspacing", 2);
            cellSpacing = Math.max(0, cellSpacing);
            int borderSpacing = getInt("border-spacing", -1);
            if (borderSpacing >= 0) {
                cellSpacing = borderSpacing;
            }
        }
        if (!stylesResolved) {
            resolveBoxEdges(margin, border, null);
            // The table's padding is the cell spacing on all four sides, so the outer cells sit
            // one spacing in from the border.
            padding = new Spacing(cellSpacing, cellSpacing, cellSpacing,
                                  cellSpacing);
            stylesResolved = true;
        }

        int hMargins = (margin.getLeft() + margin.getRight());
        int max = box.getWidth();
        int marginTop = 0;
        boolean widthAuto = false;
        int width;

        // In mode 1 any styled width is ignored and the table takes the available width; for
        // example a 600 wide box with 10 + 10 margins gives width 580 and widthAuto true.
        if ((getLengthProperty("width") != null) && (mode == 1)) {
            widthAuto = true;
            width = max - hMargins;
        } else {
            // A negative result means no width was resolved, and the same auto width as above is
            // used.
            width = getIntOr("width", max, -1);
            if (width < 0) {
                widthAuto = true;
                width = max - hMargins;
            } else
            if (getLengthProperty("width") != null) {
                // the width is kept as given
            } else {
                // When a width was resolved but no "width" style value exists, the margins are
                // added so the box covers them as well.
                width = width + hMargins;
            }
        }

        box.setWidth(width);

        contentSize.setX(-1);
        contentSize.setWidth( -1);
        layoutWithin(box);

        // columnCount is still -1 only when getColumnCount never found a first row, so the table
        // gets zero height and nothing else is laid out.
        if (columnCount < 0) {
            // this means the table is empty
            contentSize.setHeight(0);
            return;
        }

        // Unless the caller forced mode 2, the mode becomes 1 when the table has no positive width
        // of its own and 0 otherwise.
        if (mode != 2) {
            if (getIntProperty("width", -1, false) <= 0 &&
                (mode == 1 ||
                 getIntOr("width", max, -1) <= 0)) {
                mode = 1;
            } else {
                mode = 0;
            }
        }

        // rows[r] lists the cells to lay out for grid row r, with each column span taken once and
        // a cell left out when it also stands in the row directly above.
        List[] rows = new List[cells.length];
        // save the cells actually to be laid out in separated list, pointers
        for (int r = 0; r < cells.length; r++) {
            rows[r] = new ArrayList();
            int ce;
            for (int c = 0; c < cells[r].length; c=(ce+1)) {
                CellElement cell = cells[r][c];
                {
                    // ce is the last slot in this row that holds the same cell, found by scanning
                    // from the right, so c jumps past the whole colspan; for [A, A, B], c = 0
                    // gives ce = 1 and the next c is 2.
                    ce = c;
                    for (int i = cells[r].length - 1; i >= c; i--) {
                        if (cells[r][i] == cell) { ce = i; break;}
                    }
                }
                if (r <= 0 || cells[r - 1][c] != cell) {
                    // Each listed cell has its layout reset and gets the table's mode before its
                    // spans are counted from the grid.
                    cell.resetLayout();
                    cell.setLayoutMode(mode);
                    rows[r].add(cell);
                    setSpans(cell, r, c);
                }
            }
        }

        int wsb = border.getLeft() + border.getRight();
        // The balancer gets the grid, the table width plus left and right padding, the container
        // width, the margins, the left plus right border width and the spacing, and works out each
        // cell's width and x offset.
        ColumnWidthBalancer balancer =
            new ColumnWidthBalancer(rows, cells, columnCount,
                                    contentSize.getWidth() + padding.getLeft() +
                                    padding.getRight(),
                                    containerBox.getWidth(),
                                    hMargins, wsb, cellSpacing,
                                    widthAuto, mode);
        balancer.balance();

        // One height slot per child row, with the spacing and any height length, which defaults to
        // 0.
        RowHeightLayout rowHeights =
            new RowHeightLayout(children.size(), cellSpacing,
                                getIntProperty("height", 0, false));

        for (int r = 0; r < children.size(); r++) {
            RowElement row = (RowElement)children.get(r);
            Iterator it = row.children.iterator();
            while (it.hasNext()) {
                CellElement cell = (CellElement)it.next();
                int colWidth = balancer.getCellWidth(cell, r);
                int offsetX = balancer.getCellX(cell, r);
                // Each cell is laid out in its balanced width and at its x offset; a table in mode
                // 1 passes mode 2 to its cells, and any other mode passes 0.
                cell.layout(new Box(offsetX, 0, colWidth,
                                    contentSize.getHeight()),
                            mode == 1 ? 2 : 0);
                // Only cells for which getRowSpan returns a positive span add their height, and
                // any extra row height, to the rows they cover.
                int rowspan = rowHeights.getRowSpan(cells, r, cell);
                if (rowspan > 0) {
                    rowHeights.setRowHeightRange(r, r + rowspan,
                                                 cell.getHeight());
                    if (cell.getRowExtra() > 0) {
                        rowHeights.setRowExtra(r, r + rowspan,
                                               cell.getRowExtra());
                    }
                }
            }
        }

        // Row heights are settled only after every cell has reported, so a tall spanning cell can
        // stretch all the rows it covers.
        rowHeights.layout();

        int innerWidth = balancer.getTotalWidth() -
            (border.getLeft() + border.getRight());

        // Rows start one spacing left of the table's x position, so each row box reaches under the
        // padding.
        int innerX = (contentSize.getX() - cellSpacing);

        for (int r = 0; r < children.size(); r++) {
            RowElement row = (RowElement)children.get(r);
            int offsetY = 0;
            int innerHeight = 0;

            Iterator it = row.children.iterator();
            while (it.hasNext()) {
                CellElement cell = (CellElement)it.next();
                int rowspan = rowHeights.getRowSpan(cells, r, cell);
                if (rowspan > 0) {
                    int finalCellHeight =
                        rowHeights.getCellHeight(cells, r, rowspan, cell);
                    int cellOffY = rowHeights.getCellOffset(cells, r,
                        rowspan, cell);
                    offsetY = Math.max(offsetY, cellOffY);
                    innerHeight = Math.max(innerHeight, finalCellHeight);
                    cell.setHeight(finalCellHeight);
                    cell.setOffsetY(cellOffY);
                    int freeSpace = cell.getFreeHeight();
                    // vertical-align defaults to "center". "middle" and "center" use alignment 1,
                    // "bottom" uses 2, and any other value leaves the cell's alignment unchanged,
                    // with the free height passed as the space to shift by.
                    String valign =
                        cell.getStringProperty("vertical-align", "center", true);
                    if ("middle".equalsIgnoreCase(valign) ||
                        "center".equalsIgnoreCase(valign)) {
                        cell.setVerticalAlign(1,
                                              freeSpace);
                    } else
                    if ("bottom".equalsIgnoreCase(valign)) {
                        cell.setVerticalAlign(2,
                                              freeSpace);
                    }
                }
            }
            row.contentSize = new Box(innerX, offsetY, innerWidth, innerHeight);
        }

        // The table height is the RowHeightLayout total less one cell spacing, and its width is
        // the balancer's total width.
        contentSize.setHeight(rowHeights.getTotalHeight() - cellSpacing);
        contentSize.setWidth(balancer.getTotalWidth());

        layoutDepth--;
    }

    /**
     * Same steps as layoutNew, except that column widths come from ColumnLayout, which is fed the
     * size limits of every cell in the grid.
     */
    public void layoutOld(Box box, int mode) {

        skipRows = -1;
        rowLimit = -1;
        containerBox = (Box)box.clone();

        layoutMode = mode;

        // Spacing and padding are resolved here exactly as in layoutNew.
        if (cellSpacing < 0) {
            cellSpacing = getInt("cellspacing", 2);
            cellSpacing = Math.max(0, cellSpacing);
            int borderSpacing = getInt("border-spacing", -1);
            if (borderSpacing >= 0) {
                cellSpacing = borderSpacing;
            }
        }
        if (!stylesResolved) {
            resolveBoxEdges(margin, border, null);
            padding = new Spacing(cellSpacing, cellSpacing, cellSpacing,
                                  cellSpacing);
            stylesResolved = true;
        }

        int hMargins = (margin.getLeft() + margin.getRight());
        int max = box.getWidth();
        int marginTop = 0;
        boolean widthAuto = false;
        int width;

        // Width and widthAuto are chosen by the same rules as in layoutNew.
        if ((getLengthProperty("width") != null) && (mode == 1)) {
            widthAuto = true;
            width = max - hMargins;
        } else {
            width = getIntOr("width", max, -1);
            if (width < 0) {
                widthAuto = true;
                width = max - hMargins;
            } else
            if (getLengthProperty("width") != null) {
                // the width is kept as given
            } else {
                width = width + hMargins;
            }
        }

        box.setWidth(width);

        contentSize.setX(-1);
        contentSize.setWidth( -1);
        layoutWithin(box);

        // A table without rows gets zero height here too.
        if (columnCount < 0) {
            // this means the table is empty
            contentSize.setHeight(0);
            return;
        }

        if (mode != 2) {
            if (getIntProperty("width", -1, false) <= 0 &&
                (mode == 1 ||
                 getIntOr("width", max, -1) <= 0)) {
                mode = 1;
            } else {
                mode = 0;
            }
        }

        // ColumnLayout gets the column count, the table width, the available width less the
        // margins, the spacing, widthAuto and the mode.
        ColumnLayout widthLayout =
            new ColumnLayout(columnCount, contentSize.getWidth(), max - hMargins,
                             cellSpacing, widthAuto, mode);

        for (int r = 0; r < cells.length; r++) {
            int ce;
            // Here every grid row passes its cells in, including cells that also appear in the row
            // above, with ce marking the end of each column span.
            for (int c = 0; c < cells[r].length; c=(ce+1)) {
                CellElement cell = cells[r][c];
                {
                    ce = c;
                    for (int i = cells[r].length - 1; i >= c; i--) {
                        if (cells[r][i] == cell) { ce = i; break;}
                    }
                }
                cell.resetLayout();
                cell.setLayoutMode(mode);
                // hSpace is the cell's left plus right border and padding, passed with a styled
                // width so the layout can allow for them.
                int hSpace = (cell.border.getLeft() + cell.border.getRight()) +
                    (cell.padding.getLeft() + cell.padding.getRight());
                int cellMin =
                    cell.
                    getMinWidth();
                // A positive minimum width fixes the span's width, and it also sets the preferred
                // width to the larger of that value and getMinimumWidth. Without one, the content
                // width is preferred.
                if (cellMin > 0) {
                    widthLayout.setFixedWidth(c, ce + 1, cellMin);
                }
                WidthStyle viaStyle = cell.getLengthProperty("width");
                if (viaStyle != null) {
                    widthLayout.setWidth(c, ce + 1, viaStyle.getValue(), hSpace);
                }

                if (cellMin > 0) {
                    widthLayout.setPreferredWidth(c, ce + 1,
                                                  Math.max(cellMin,
                        cell.getMinimumWidth()));
                } else {
                    widthLayout.setPreferredWidth(c, ce + 1, cell.getContentWidth());
                }

                // Column ranges are half-open: columns c up to ce + 1, exclusive.
                widthLayout.setMinimumWidth(c, ce + 1, cell.getMinimumWidth());
            }
        }
        widthLayout.layout();

        RowHeightLayout rowHeights =
            new RowHeightLayout(children.size(), cellSpacing,
                                getIntProperty("height", 0, false));

        for (int r = 0; r < children.size(); r++) {
            RowElement row = (RowElement)children.get(r);
            Iterator it = row.children.iterator();
            while (it.hasNext()) {
                CellElement cell = (CellElement)it.next();
                // The cell is found in its own grid row to read its width and x offset.
                int colWidth = widthLayout.getCellWidth(cells[r], cell);
                int offsetX = widthLayout.getCellX(cells[r], cell);
                cell.layout(new Box(offsetX, 0, colWidth,
                                    contentSize.getHeight()),
                            mode == 1 ? 2 : 0);
                int rowspan = rowHeights.getRowSpan(cells, r, cell);
                if (rowspan > 0) {
                    rowHeights.setRowHeightRange(r, r + rowspan,
                                                 cell.getHeight());
                    if (cell.getRowExtra() > 0) {
                        rowHeights.setRowExtra(r, r + rowspan,
                                               cell.getRowExtra());
                    }
                }
            }
        }

        rowHeights.layout();

        // Row height settling and per-cell alignment follow the same steps as in layoutNew.
        int innerWidth = widthLayout.getTotalWidth() -
            (border.getLeft() + border.getRight());

        int innerX = contentSize.getX() - cellSpacing;

        for (int r = 0; r < children.size(); r++) {
            RowElement row = (RowElement)children.get(r);
            int offsetY = 0;
            int innerHeight = 0;

            Iterator it = row.children.iterator();
            while (it.hasNext()) {
                CellElement cell = (CellElement)it.next();
                int rowspan = rowHeights.getRowSpan(cells, r, cell);
                if (rowspan > 0) {
                    int finalCellHeight =
                        rowHeights.getCellHeight(cells, r, rowspan, cell);
                    int cellOffY = rowHeights.getCellOffset(cells, r,
                        rowspan, cell);
                    offsetY = Math.max(offsetY, cellOffY);
                    innerHeight = Math.max(innerHeight, finalCellHeight);
                    cell.setHeight(finalCellHeight);
                    cell.setOffsetY(cellOffY);
                    int freeSpace = cell.getFreeHeight();
                    String valign =
                        cell.getStringProperty("vertical-align", "center", true);
                    if ("middle".equalsIgnoreCase(valign) ||
                        "center".equalsIgnoreCase(valign)) {
                        cell.setVerticalAlign(1,
                                              freeSpace);
                    } else
                    if ("bottom".equalsIgnoreCase(valign)) {
                        cell.setVerticalAlign(2,
                                              freeSpace);
                    }
                }
            }
            row.contentSize = new Box(innerX, offsetY, innerWidth, innerHeight);
        }

        contentSize.setHeight(rowHeights.getTotalHeight() - cellSpacing);
        contentSize.setWidth(widthLayout.getTotalWidth());

        layoutDepth--;
    }

    /**
     * Counts identical references down from (r, c) and to the right of it; a cell filling slots
     * (0,0), (1,0), (0,1) and (1,1) gets rowSpan 2 and colSpan 2.
     */
    private void setSpans(CellElement cell, int r, int c) {
        int rowSpan = 1;
        int colSpan = 1;
        for (int i = r + 1; i < cells.length; i++) {
            if (cells[i][c] == cell) {
                rowSpan++;
            } else {
                break;
            }
        }
        for (int i = c + 1; i < cells[r].length; i++) {
            if (cells[r][i] == cell) {
                colSpan++;
            } else {
                break;
            }
        }
        cell.setRowSpan(rowSpan);
        cell.setColSpan(colSpan);
    }

    public int getHorizontalExtent() {
        // Adds the totals of the table's margin, border and padding.
        return margin.getTotal() + border.getTotal() + padding.getTotal();
    }

    public void draw(int x, int y, Rectangle region, Graphics g) {
        // A changed page state triggers a fresh layout only when this table is the page info's
        // parent element.
        if (getContext().isModified() && this == getContext().getParent()) {
            relayout();
        }

        // In compact mode g is cast to PdfGraphics, so it must be one. A styled break of "always"
        // moves the table to a new page, and the table is not drawn in this call.
        if (getContext().isCompact() &&
            "always".equals(getStringProperty("XXpage-break-before", "inherit",
                                           false))) {
            ((PdfGraphics)g).pageBreak(y);
            return;
        }

        int xleft = x + contentSize.getX();
        int yleft = y + contentSize.getY();

        if (getContext().isCompact() && contentSize.getHeight() > 0 &&
            "avoid".equals(getStringProperty("page-break-inside", "auto", false))) {
            // Under page-break-inside avoid, a table that cannot fit from its outer top edge, its
            // y less the margin and border totals, goes to the next page.
            if (! ( (PdfGraphics)g).canFit(yleft - margin.getTotal() -
                                           border.getTotal(), getOuterHeight())) {
                ( (PdfGraphics)g).
                    pageBreak(yleft - margin.getTotal() - border.getTotal());
                return;
            } else {
                // When the table fits but its first row can break, the first two rows with their
                // spacing must fit, or the page breaks at the table's top.
                RowElement row = getRow(0);
                if (row != null) {
                    if (row.canBreak()) {
                        int partialHeight = row.getHeight() + getCellSpacing();
                        row = getRow(1);
                        if (row != null) {
                            partialHeight += row.getHeight() + getCellSpacing();
                            if (!((PdfGraphics)g).canFit(yleft, partialHeight)) {
                                ( (PdfGraphics)g).pageBreak(yleft);
                                return;
                            }
                        }
                    }
                }
            }
        }

        if (isHidden()) {
            return;
        }

        // The background is painted before the rows so that rows and cells cover it.
        paintBackground(xleft, yleft, g, contentSize.getWidth());

        int rc = 0;

        Iterator it = children.iterator();
        while (it.hasNext()) {
            RowElement row = (RowElement)it.next();
            // The first pass draws the rows. Rows wholly above the region, with a 2 pixel margin,
            // are passed over, and the loop stops at the first row that starts below the region.
            if (yleft + row.getOffsetY() + row.getHeight() + 2 < region.getY()) {
                continue;
            }

            if (yleft + row.getOffsetY() - 2 >
                region.getY() + region.getHeight()) {
                break;
            }

            row.draw(xleft, yleft, region, g);
        }

        rc = 0;
        boolean pageChanged = false;
        it = children.iterator();
        // The second pass draws the cells row by row, honouring skipRows and rowLimit.
        while (it.hasNext()) {
            RowElement row = (RowElement)it.next();
            // Once a row has moved drawing onto a new page, every later row is set invisible
            // before its cells are drawn.
            if (pageChanged) {
                row.setVisible(false);
            }
            if (rc++ < getSkipRows()) {
                continue;
            }
            if (rowLimit > 0 && rc > rowLimit) {
                break;
            }

            int page = 0;
            if (getContext().isCompact()) {
                // The page number is read before the row's cells are drawn, so a change after them
                // shows that this row crossed a page.
                page = ( (PdfGraphics)g).getPageNumber();
            }

            Iterator it2 = row.children.iterator();
            while (it2.hasNext()) {
                CellElement cell = (CellElement)it2.next();
                // With no graphics, each cell's text is printed instead of being drawn.
                if (g == null) {
                    System.out.println(cell.toString());
                    continue;
                }

                // Cells are clipped to the region with the same 2 pixel margin as rows.
                if (yleft + cell.getOffsetY() + cell.getHeight() + 2 <
                    region.getY()) {
                    continue;
                }

                if (yleft + cell.getOffsetY() - 2 >
                    region.getY() + region.getHeight()) {
                    break;
                }

                cell.draw(xleft, yleft, region, g);

            }

            if (getContext().isCompact() &&
                page != ( (PdfGraphics)g).getPageNumber()) {
                // The row limit is cleared when the page changes.
                setRowLimit( -1);
                pageChanged = true;
            }

        }

        // The border is drawn last, on top of the cells.
        paintBorders(xleft, yleft, g, contentSize.getWidth());
    }

    /**
     * Draws the first table row and its cells
     * @return the maximum height of the drawn cells, or 0 if the row
     * lies outside the region
     */
    public int drawRows(int x, int y, Rectangle region, PdfGraphics g) {

        // Only the first child row is used; for a table with no rows the result is 0.
        int ret = 0;

        Iterator it = children.iterator();
        if (it.hasNext()) {
            RowElement row = (RowElement)it.next();
            if (y + row.getOffsetY() + row.getHeight() + 2 < region.getY()) {
                return 0;
            }

            if (y + row.getOffsetY() - 2 > region.getY() + region.getHeight()) {
                return 0;
            }
            row.draw(x, y, region, g);
        }

        it = children.iterator();
        if (it.hasNext()) {
            RowElement row = (RowElement)it.next();
            Iterator it2 = row.children.iterator();
            while (it2.hasNext()) {
                CellElement cell = (CellElement)it2.next();
                if (g == null) {
                    System.out.println(cell.toString());
                    continue;
                }

                if (y + cell.getOffsetY() + cell.getHeight() + 2 <
                    region.getY()) {
                    // Any first-row cell outside the region makes the whole method return 0, even
                    // after earlier cells were drawn.
                    return 0;
                }

                if (y + cell.getOffsetY() - 2 >
                    region.getY() + region.getHeight()) {
                    return 0;
                }

                cell.draw(x, y, region, g);
                // The result is the tallest drawn cell, which callers can use as the height the
                // first row took up.
                ret = Math.max(ret, cell.getHeight());
            }
        }
        return ret;
    }

    /**
     * Returns true if the cell given by its parameter is in leftmost column
     * and false otherwise
     */
    boolean isLeftmost(CellElement cell) {
        // Needs compactGrid to have built cells, and matches by reference, so a cell spanning into
        // column 0 from any row counts.
        for (int r = 0; r < cells.length; r++) {
            if (cells[r][0] == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same as the above, but for rightmost column
     */
    boolean isRightmost(CellElement cell) {
        for (int r = 0; r < cells.length; r++) {
            // Checks the last slot of each grid row for this cell.
            if (cells[r][cells[r].length - 1] == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same as the above, but for bottom row
     */
    boolean isBottomRow(CellElement cell) {
        // Looks only at the last grid row, so a cell that spans down into it counts too; the grid
        // must not be empty.
        for (int c = 0; c < cells[cells.length - 1].length; c++) {
            if (cells[cells.length - 1][c] == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same as the above, but for top row
     */
    boolean isTopRow(CellElement cell) {
        // Reads cells[0], so the grid must have at least one row.
        for (int c = 0; c < cells[0].length; c++) {
            if (cells[0][c] == cell) {
                return true;
            }
        }
        return false;
    }

    public int getRowLimit() {
        return rowLimit;
    }

    public void setRowLimit(int i) {
        rowLimit = i;
    }

    public int getCellSpacing() {
        return cellSpacing;
    }

    public int getSkipRows() {
        return skipRows;
    }

    public void setSkipRows(int i) {
        skipRows = i;
    }

    public boolean hasEmptyCells() {
        if (emptyCellsShown < 0) {
            // Only the exact value "show" enables empty cells, and the answer is cached after the
            // first call.
            if ("show".equals(getStringProperty("empty-cells", "inherit", false))) {
                emptyCellsShown = 1;
            } else {
                emptyCellsShown = 0;
            }
        }
        return emptyCellsShown > 0;
    }

}
