/*
 * A block with float left or right; its block places it at that side. The "align" property
 * answers the float value.
 */
package org.wellarel.html.box;

import java.util.HashMap;

import org.wellarel.html.geom.Box;

public class FloatNode extends BlockElement {

    private int page;

    public FloatNode(Node parent, HashMap styles, DisplayType type, Context ctx) {
        super(parent, styles, type, ctx);
    }

    public String getStringProperty(String name, String defaultValue, boolean searchParent) {
        if ("align".equals(name)) {
            return super.getStringProperty("float", defaultValue, false);
        }
        return super.getStringProperty(name, defaultValue, searchParent);
    }

    public void layout(Box area, int pageNumber) {
        page = pageNumber;
        super.layout(area, pageNumber);
    }

    /** The block places a float beside its other floats, so they do not indent its lines. */
    public int getLeftFloatWidth(int y) {
        int width = super.getLeftFloatWidth(y);
        if (getParent() instanceof BlockElement && !(getParent() instanceof RowElement)) {
            width -= ((BlockElement) getParent()).getLeftFloatWidth(contentSize.getY() + y);
        }
        return width;
    }

    public int getPage() {
        return page;
    }
}
