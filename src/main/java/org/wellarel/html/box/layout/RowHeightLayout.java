/*
 * Heights of the rows of a table: each cell asks for a height over the rows it spans, rows grow
 * to the tallest single-row cell, spanning cells stretch the last row they cover, and a table
 * height leaves its surplus spread over all rows. Rows are separated by the cell spacing.
 */
package org.wellarel.html.box.layout;

import java.util.ArrayList;
import java.util.List;

import org.wellarel.html.box.CellElement;

public class RowHeightLayout {

    private final int[] heights;
    private final int[] extras;
    private final int spacing;
    private final int minHeight;
    /** Height ranges asked for by spanning cells, as {from, to, height}. */
    private final List spans = new ArrayList();

    public RowHeightLayout(int rows, int spacing, int minHeight) {
        heights = new int[rows];
        extras = new int[rows];
        this.spacing = spacing;
        this.minHeight = minHeight;
    }

    /** Rows the cell spans from row r down, or 0 when the cell starts in an earlier row. */
    public int getRowSpan(CellElement[][] cells, int r, CellElement cell) {
        int c = 0;
        while (c < cells[r].length && cells[r][c] != cell) {
            c++;
        }
        if (c == cells[r].length || (r > 0 && cells[r - 1][c] == cell)) {
            return 0;
        }
        int span = 1;
        while (r + span < cells.length && cells[r + span][c] == cell) {
            span++;
        }
        return span;
    }

    public void setRowHeightRange(int from, int to, int height) {
        if (to - from == 1) {
            heights[from] = Math.max(heights[from], height);
        } else {
            spans.add(new int[] {from, to, height});
        }
    }

    public void setRowExtra(int from, int to, int extra) {
        extras[to - 1] = Math.max(extras[to - 1], extra);
    }

    public void layout() {
        for (int i = 0; i < heights.length; i++) {
            heights[i] += extras[i];
        }
        for (int i = 0; i < spans.size(); i++) {
            int[] span = (int[]) spans.get(i);
            int missing = span[2] - getRangeHeight(span[0], span[1]);
            if (missing > 0) {
                heights[span[1] - 1] += missing;
            }
        }
        int missing = minHeight - getTotalHeight();
        for (int i = 0; missing > 0 && i < heights.length; i++) {
            heights[i] += missing / (heights.length - i);
            missing -= missing / (heights.length - i);
        }
    }

    private int getRangeHeight(int from, int to) {
        int h = (to - from - 1) * spacing;
        for (int i = from; i < to; i++) {
            h += heights[i];
        }
        return h;
    }

    public int getCellHeight(CellElement[][] cells, int r, int span, CellElement cell) {
        return getRangeHeight(r, r + span);
    }

    public int getCellOffset(CellElement[][] cells, int r, int span, CellElement cell) {
        return r == 0 ? 0 : getRangeHeight(0, r) + spacing;
    }

    /** Height of all rows with a spacing after each. */
    public int getTotalHeight() {
        return getRangeHeight(0, heights.length) + spacing;
    }
}
