/*
 * A <br>: ends the current line; an empty line advances by the line height.
 */
package org.wellarel.html.box;

public class LineBreakNode extends BoxElement {

    public LineBreakNode(Node parent, Context ctx) {
        super(parent, null, LINE_BREAK, ctx);
    }

    public String toString() {
        return "LineBreakNode";
    }
}
