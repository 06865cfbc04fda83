/*
 * PdfGraphicsTest: paging, page breaks and bookmarks of PdfGraphics, read back with PdfReader.
 */
package org.wellarel.pd4ml.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.wellarel.font.FontSpec;

public class PdfGraphicsTest {

    /** Paints a small document the way the engine does: once per page. */
    private static void paint(PdfGraphics pdf) {
        pdf.setFont(new FontSpec(new String[] {"serif"}, 0, 16, true));
        // Bookmarks take a y position and a level; this level-1 entry sits on the first page.
        pdf.addBookmark(80, 1, "Chapter", 1);
        pdf.drawString("Alpha", 20, 100);
        // Forces a page boundary at y = 400, so anything drawn below it belongs to the next page.
        pdf.pageBreak(400);
        // Level 2 nests this entry under the preceding level-1 bookmark.
        pdf.addBookmark(480, 2, "Section", 2);
        pdf.drawString("Omega", 20, 500);
    }

    @Test
    public void writesPagesTextAndOutline() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfGraphics pdf = new PdfGraphics(out, 595);
        // The whole document is painted again for each page. nextPage(1000) moves on and reports
        // whether another page follows, and here the loop runs twice, matching the two-page count
        // below.
        do {
            paint(pdf);
        } while (pdf.nextPage(1000));
        pdf.close();

        PdfReader reader = new PdfReader(out.toByteArray());
        assertEquals(2, reader.getNumberOfPages());
        PdfTextExtractor text = new PdfTextExtractor(reader);
        // Each string must appear only on the page that holds its y position: Alpha at 100 on page
        // 1, Omega at 500 on page 2.
        assertTrue(text.getTextFromPage(1).contains("Alpha"));
        assertFalse(text.getTextFromPage(1).contains("Omega"));
        assertTrue(text.getTextFromPage(2).contains("Omega"));
        assertFalse(text.getTextFromPage(2).contains("Alpha"));

        // The outline has one top-level entry, with Section as its child.
        List<Map<String, Object>> marks = SimpleBookmark.getBookmarkList(reader);
        assertEquals(1, marks.size());
        assertEquals("Chapter", marks.get(0).get("Title"));
        List<?> kids = (List<?>) marks.get(0).get("Kids");
        assertEquals("Section", ((Map<?, ?>) kids.get(0)).get("Title"));
        // SimpleBookmark writes the destination as a string starting with the page number, so "2 "
        // means page 2.
        assertTrue(((String) ((Map<?, ?>) kids.get(0)).get("Page")).startsWith("2 "));
    }

    @Test
    public void pageRulesAfterBreak() {
        PdfGraphics pdf = new PdfGraphics(new ByteArrayOutputStream(), 595);
        pdf.pageBreak(300);
        // The break is exclusive: y = 299 is still on the page, and y = 300 is not.
        assertTrue(pdf.isInPage(299, 0));
        assertFalse(pdf.isInPage(300, 0));
        // An item at 200 with height 100 ends exactly at 300 and fits, while height 101 crosses
        // the break.
        assertTrue(pdf.canFit(200, 100));
        assertFalse(pdf.canFit(200, 101));
        // An item starting at the page top is reported as fitting even at 5000 high.
        assertTrue(pdf.canFit(0, 5000));
        assertTrue(pdf.nextPage(1000));
        assertEquals(2, pdf.getPageNumber());
        // The second page begins at the break position, 300.
        assertEquals(300, pdf.getPageTop());
        assertTrue(pdf.isInPage(300, 0));
        pdf.close();
    }
}
