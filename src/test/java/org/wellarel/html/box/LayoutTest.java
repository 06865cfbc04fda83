/*
 * Lays out HTML at a fixed width and checks box sizes, or paints it onto a white image and checks
 * pixel colours for table spans, skipped rows, text flowing around floats, border styles,
 * background scaling and table rules. The layout helper parses and sizes the document, paint draws
 * it, and collect finds boxes of a given class in the tree. A last test runs Convert.main on the
 * sample file.
 */
package org.wellarel.html.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;

public class LayoutTest {

    /**
     * Uses "screen" media and the working directory as base, so examples/picture.png resolves.
     */
    private static Context layout(String html, int width) throws Exception {
        Context context = new HtmlDocumentParser(html, new File(".").toURI().toURL(), null,
                "screen", null, null, false, null, null, false, null, -1).buildContext();
        context.renderWidth(width);
        return context;
    }

    /**
     * The image is filled white first, so any pixel the document leaves unpainted reads
     * 0xffffffff, which the rules test relies on.
     */
    private static BufferedImage paint(Context context, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        context.renderRegion(0, 0, new Rectangle(0, 0, width, height), g);
        return image;
    }

    /**
     * Pre-order walk that adds every descendant that is an instance of type. The starting node
     * itself is never added.
     */
    private static void collect(Node node, Class type, List found) {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (type.isInstance(node.getChild(i))) {
                found.add(node.getChild(i));
            }
            collect(node.getChild(i), type, found);
        }
    }

    @Test
    public void tableCellsSpanTheirColumnsAndRowsKeepWholeWordsAndSkipRows() throws Exception {
        // The leading empty table is index 0, so the table under test is index 1 and the
        // skipped-row table is index 2. width=1 makes the table narrower than its heading, so the
        // cell must still be at least as wide as the word "Unbreakable".
        Context context = layout("<table></table><table cellspacing=0 cellpadding=0 width=1>"
                + "<tr><td colspan=2>Unbreakable heading</td></tr>"
                + "<tr><td rowspan=3>tall</td><td width=5>b</td></tr><tr><td>cc</td></tr><tr><td>d</td></tr>"
                + "</table><table cellspacing=0><tr><td style='background-color:#ff0000'>skipped</td>"
                + "</tr><tr><td>drawn</td></tr></table>", 600);
        List tables = new ArrayList();
        collect(context.getRenderer(), TableElement.class, tables);
        TableElement table = (TableElement) tables.get(1);
        Node[] rows = {table.getChild(0), table.getChild(1), table.getChild(2), table.getChild(3)};
        CellElement wide = (CellElement) rows[0].getChild(0);
        CellElement tall = (CellElement) rows[1].getChild(0);
        CellElement b = (CellElement) rows[1].getChild(1);
        CellElement c = (CellElement) rows[2].getChild(0);
        CellElement d = (CellElement) rows[3].getChild(0);
        int word = ((TextNode) wide.getChild(0)).getFontSpec().stringWidth("Unbreakable");
        assertTrue(wide.getContentWidth() >= word);
        // With no spacing or padding, the spanning cell is as wide as its two columns, b and c
        // share a column, and the rowspan cell is as tall as the three rows it covers.
        assertEquals(wide.getOuterWidth(), tall.getOuterWidth() + b.getOuterWidth());
        assertEquals(b.getOuterWidth(), c.getOuterWidth());
        assertEquals(tall.getHeight(), b.getHeight() + c.getHeight() + d.getHeight());
        ((TableElement) tables.get(2)).setSkipRows(1);
        BufferedImage image = paint(context, 600, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 600; x++) {
                assertTrue("skipped row drawn at " + x + "," + y, image.getRGB(x, y) != 0xffff0000);
            }
        }
    }

    @Test
    public void textWrapsBesideAFloatAndTakesTheWholeWidthBelowIt() throws Exception {
        StringBuilder text = new StringBuilder();
        // Forty words wrap over many lines at 300px, long enough to run past both 40px floats.
        for (int i = 0; i < 40; i++) {
            text.append("word ");
        }
        Context context = layout("<div style='float:left;width:100px;height:40px;"
                + "background-color:#0000ff'></div><div style='float:right;width:80px;height:40px;"
                + "background-color:#00ff00'>right box</div>"
                + "<p style='color:#ff0000'>" + text + "</p>", 300);
        List floats = new ArrayList();
        collect(context.getRenderer(), FloatNode.class, floats);
        FloatNode right = (FloatNode) floats.get(1);
        assertTrue(right.getComputedHeight() < 2 * ((TextNode) right.getChild(0)).getTextHeight());
        BufferedImage image = paint(context, 300, 400);
        boolean besideFloat = false;
        boolean belowFloat = false;
        for (int y = 0; y < 400; y++) {
            // leftRow marks rows where the blue left float shows at x=50, and rightRow marks rows
            // where the green right float shows at x=290. Red text may not appear left of x=100 in
            // the first case or right of x=200 in the second.
            boolean leftRow = image.getRGB(50, y) == 0xff0000ff;
            boolean rightRow = image.getRGB(290, y) == 0xff00ff00;
            for (int x = 0; x < 300; x++) {
                boolean red = image.getRGB(x, y) == 0xffff0000;
                assertFalse("text under a float at " + x + "," + y,
                        red && (leftRow && x < 100 || rightRow && x > 200));
                besideFloat |= red && leftRow;
                // besideFloat needs red text in a row the left float covers. belowFloat needs red
                // text left of x=100, which only happens once the text runs below the float.
                belowFloat |= red && x < 100;
            }
        }
        assertTrue(besideFloat);
        assertTrue(belowFloat);
    }

    @Test
    public void shadesInsetAndOutsetSidesDotsDottedOnesAndScalesBackgrounds() throws Exception {
        // The sampled rows assume the boxes start at y=8. The inset box has borders at 8-11 and
        // 32-35, the outset box at 36-39 and 60-63, and the dotted top sits at 64-65.
        Context context = layout("<div style='border:4px inset;height:20px'></div>"
                + "<div style='border:4px outset;height:20px'></div>"
                + "<div style='border:2px dotted #ff0000;height:20px'></div>", 200);
        BufferedImage image = paint(context, 200, 100);
        int insetTop = image.getRGB(100, 9);
        int insetBottom = image.getRGB(100, 33);
        assertTrue(insetTop != insetBottom);
        // The inset top shade must match the outset bottom, and the inset bottom must match the
        // outset top.
        assertEquals(insetTop, image.getRGB(100, 61));
        assertEquals(insetBottom, image.getRGB(100, 37));
        int dots = 0;
        for (int x = 8; x < 60; x++) {
            dots += image.getRGB(x, 65) == 0xffff0000 ? 1 : 0;
        }
        // Between 11 and 39 red pixels across x=8 to x=59 means the dotted line is broken, neither
        // solid nor absent.
        assertTrue(dots > 10 && dots < 40);

        image = paint(layout("<div style='background-image:url(examples/picture.png);"
                + "background-repeat:scale-x;height:150px'></div>", 100), 100, 170);
        // The mask drops the alpha byte. The picture's colour is expected at y=50 and white at
        // y=130, so the image stretches across the width but does not repeat down the 150px box.
        assertEquals(0x3366cc, image.getRGB(50, 50) & 0xffffff);
        assertEquals(0xffffff, image.getRGB(50, 130) & 0xffffff);
    }

    @Test
    public void tableRulesDrawOnlyTheInnerSidesTheyName() throws Exception {
        // frame=void and rules=cols should leave the outer frame off and draw only the rule
        // between the two cells.
        Context context = layout("<table></table><table border=1 frame=void rules=cols><tr>"
                + "<td style='width:50px;height:20px'></td><td style='width:50px;height:20px'></td>"
                + "</tr></table>", 200);
        BufferedImage image = paint(context, 200, 60);
        int ruled = 0;
        int top = 0;
        for (int x = 0; x < 200; x++) {
            ruled += image.getRGB(x, 20) != 0xffffffff ? 1 : 0;
            top += image.getRGB(x, 9) != 0xffffffff ? 1 : 0;
        }
        // Row y=9 crosses where the top frame would be and must stay white. Row y=20 should meet
        // only the thin vertical rule, so fewer than ten pixels are not white.
        assertEquals(0, top);
        assertTrue(ruled > 0 && ruled < 10);
    }

    @Test
    public void exampleWritesThePdfAndThePng() throws Exception {
        File pdf = File.createTempFile("sample", ".pdf");
        File png = File.createTempFile("sample", ".png");
        Convert.main(new String[] {"examples/sample.html", pdf.getPath(), png.getPath(), "600"});
        PdfReader reader = new PdfReader(pdf.getPath());
        assertTrue(reader.getNumberOfPages() > 1);
        assertEquals(1, SimpleBookmark.getBookmarkList(reader).size());
        assertEquals(600, ImageIO.read(png).getWidth());
        pdf.delete();
        png.delete();
    }
}
