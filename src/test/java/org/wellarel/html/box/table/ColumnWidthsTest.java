/*
 * Checks how ColumnWidths shares a table width between two columns. It covers a percentage column,
 * a width below the columns' minimums, auto layout, and one cell spanning both columns. The string
 * form lists the column boundaries, and getTotalWidth gives the width actually used.
 */
package org.wellarel.html.box.table;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColumnWidthsTest {

    /**
     * Builds two columns: column 0 has its min and max from minMax[0..1], and column 1 has them
     * from minMax[2..3].
     */
    private static ColumnWidths columns(int width, boolean auto, int mode, int[] minMax) {
        ColumnWidths widths = new ColumnWidths(2, width, width, 0, auto, mode);
        widths.addMin(0, 1, minMax[0]);
        widths.addMax(0, 1, minMax[1]);
        widths.addMin(1, 2, minMax[2]);
        widths.addMax(1, 2, minMax[3]);
        return widths;
    }

    @Test
    public void columnsReachTheTargetOrTheirMinimumOrMaximum() {
        ColumnWidths percent = columns(400, false, 0, new int[] {30, 60, 40, 80});
        // Column 0 is 25% of 400, so 100, and column 1 takes the remaining 300, giving boundaries
        // 0, 100, 400.
        percent.addPercent(0, 1, 0.25, 0);
        percent.layout();
        assertEquals("0 | 100 | 400 |", percent.toString().trim());
        assertEquals(400, percent.getTotalWidth());

        ColumnWidths tooNarrow = columns(100, false, 0, new int[] {70, 90, 60, 80});
        // The minimums add to 70 + 60 = 130, which is above the 100 available, so each column
        // keeps its minimum.
        tooNarrow.layout();
        assertEquals("0 | 70 | 130 |", tooNarrow.toString().trim());

        ColumnWidths auto = columns(400, true, 1, new int[] {30, 60, 40, 80});
        auto.layout();
        // In auto mode the widths are the maxima, 60 + 80 = 140, not the full 400.
        assertEquals(140, auto.getTotalWidth());

        ColumnWidths spanned = new ColumnWidths(2, 400, 400, 0, true, 1);
        spanned.addMin(0, 2, 50);
        spanned.addMax(0, 2, 80);
        spanned.layout();
        // A single cell spanning both columns with max 80 sets the total to 80.
        assertEquals(80, spanned.getTotalWidth());
    }
}
