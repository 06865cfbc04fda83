/*
 * Checks how Context picks stored floats and inline blocks by page number and page scope, and how
 * it compares charset names and collects attributes. The floatOn helper builds a FloatNode and
 * lays it out on a given page before it is handed to addFloat or addInline. The finders take a
 * page range and a third page number, which the scope checks test against.
 */
package org.wellarel.html.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.wellarel.html.geom.Box;

public class ContextTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so floats added in one test do not
     * reach another.
     */
    private final Context context = new Context(null, false);

    /**
     * The page handed to layout is the page that findFloat and findInline later compare. A null
     * scope puts no "scope" key in the styles.
     */
    private FloatNode floatOn(int page, String scope) {
        HashMap styles = new HashMap();
        if (scope != null) {
            styles.put("scope", scope);
        }
        FloatNode node = new FloatNode(null, styles, DisplayTypes.DIV, context);
        node.layout(new Box(0, 0, 100, 100), page);
        return node;
    }

    @Test
    public void findFloatTakesTheHighestUsablePageAndFallsBackBeforeTheRange() {
        FloatNode two = floatOn(2, null);
        FloatNode five = floatOn(5, null);
        FloatNode nine = floatOn(9, null);
        context.addFloat(two);
        context.addFloat(five);
        context.addFloat(nine);
        // With floats on pages 2, 5 and 9, the range 3 to 10 yields the highest, page 9. With an
        // upper bound of 5, page 5 is not taken and the result falls back to page 2, below the
        // range.
        assertSame(nine, context.findFloat(3, 10, 4));
        assertSame(two, context.findFloat(3, 5, 4));
        assertNull(context.findFloat(0, 2, 4));
        FloatNode replacement = floatOn(5, null);
        // A second float on page 5 is the one expected for that page afterwards.
        context.addFloat(replacement);
        assertSame(replacement, context.findFloat(5, 6, 5));
        // Floats and inline blocks are kept apart, so addFloat leaves findInline empty.
        assertNull(context.findInline(0, 10, 1));
    }

    @Test
    public void scopesExcludePages() {
        // Scope "odd,1+" is expected to reject page 4 and to admit page 3.
        context.addFloat(floatOn(1, "odd,1+"));
        assertNull(context.findFloat(0, 5, 4));
        assertTrue(context.findFloat(0, 5, 3) != null);
        // After a second float on page 1 with scope "odd,4", page 3 finds nothing.
        context.addFloat(floatOn(1, "odd,4"));
        assertNull(context.findFloat(0, 5, 3));
        context.addInline(floatOn(1, "4,odd"));
        assertTrue(context.findInline(0, 5, 4) != null);
        context.addInline(floatOn(1, "2-5"));
        assertTrue(context.findInline(0, 5, 5) != null);
        assertNull(context.findInline(0, 5, 6));
        context.addInline(floatOn(1, "3+"));
        assertTrue(context.findInline(0, 5, 30) != null);
        assertNull(context.findInline(0, 5, 2));
        context.addInline(floatOn(1, "even"));
        assertNull(context.findInline(0, 5, 2));
    }

    @Test
    public void charsetAliasesAndAttributes() {
        assertTrue(Context.sameCharset("LATIN1", "ISO-8859-1"));
        assertTrue(Context.sameCharset("IBM-850", "IBM850"));
        assertFalse(Context.sameCharset("EUC-KR", "KOREAN"));
        // Names differing only in case are expected to count as different charsets.
        assertFalse(Context.sameCharset("utf-8", "UTF-8"));
        assertEquals("UTF8", Context.canonicalCharset("UTF-8"));
        context.addAttribute("class", "a");
        // A repeated attribute name keeps both values, joined by a comma.
        context.addAttribute("class", "b");
        assertEquals("a,b", context.getAttribute("class"));
    }
}
