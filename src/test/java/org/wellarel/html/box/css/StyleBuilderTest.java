/*
 * Cascade, selector matching and media handling of StyleBuilder.
 */
package org.wellarel.html.box.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Stack;

import org.junit.Test;
import org.wellarel.html.box.BoxElement;
import org.wellarel.html.box.DisplayTypes;

/**
 * Each test builds a StyleBuilder from one stylesheet string and resolves the style of one element
 * from its display type, classes, id, ancestor stack and inline style.
 */
public class StyleBuilderTest {

    private StyleBuilder builder(String css) {
        StyleBuilder b = new StyleBuilder(null, false, -1);
        b.addStyleSheet(css, null, false);
        return b;
    }

    @Test
    public void cascadeOrdersClassIdAndInline() {
        StyleBuilder b = builder("#i { color: red } .c { color: blue; margin: 1px 2px }");
        Stack none = new Stack();
        // Classes "x c" with id "i" match both rules, and the id rule's red wins. With the class
        // alone the result is blue, and the shorthand "1px 2px" gives margin-left 2.
        assertEquals(Color.red, b.resolveStyle(DisplayTypes.DIV, "x c", "i", none, null, null).get("color"));
        assertEquals(Color.blue, b.resolveStyle(DisplayTypes.DIV, "c", null, none, null, null).get("color"));
        assertEquals(Integer.valueOf(2), b.resolveStyle(DisplayTypes.DIV, "c", null, none, null, null).get("margin-left"));
        // An inline style beats the id rule, and #008000 is expected as Color(0, 128, 0).
        assertEquals(new Color(0, 128, 0),
                b.resolveStyle(DisplayTypes.DIV, "c", "i", none, null, "color: #008000").get("color"));
    }

    @Test
    public void descendantSelectorNeedsMatchingAncestor() {
        StyleBuilder b = builder("div.box p { text-indent: 5px }");
        Stack stack = new Stack();
        // With an "other" ancestor and a null on top, no div.box ancestor exists. Inserting a
        // "box" ancestor at the bottom of the stack makes the rule match.
        stack.push(ancestor("other"));
        stack.push(null);
        assertNull(b.resolveStyle(DisplayTypes.BLOCK, null, null, stack, null, null).get("text-indent"));
        stack.insertElementAt(ancestor("box"), 0);
        assertEquals(Integer.valueOf(5),
                b.resolveStyle(DisplayTypes.BLOCK, null, null, stack, null, null).get("text-indent"));
    }

    /**
     * Builds a DIV ancestor that carries only a class name.
     */
    private static BoxElement ancestor(String className) {
        BoxElement e = new BoxElement(null, null, DisplayTypes.DIV, null) {
        };
        e.setClassName(className);
        return e;
    }

    @Test
    public void printMediaRuleIsIgnored() {
        // The print rule comes later but is expected not to apply, so the screen rule's lime,
        // Color(0, 255, 0), wins.
        StyleBuilder b = builder("@media screen { h2 { color: lime } } @media print { h2 { color: red } }");
        assertEquals(new Color(0, 255, 0),
                b.resolveStyle(DisplayTypes.H2, null, null, new Stack(), null, null).get("color"));
    }

    @Test
    public void colorIsInheritedMarginIsNot() {
        assertTrue(StyleBuilder.isInherited("color"));
        assertFalse(StyleBuilder.isInherited("margin-left"));
    }
}
