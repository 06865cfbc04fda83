/*
 * Models one styled element as a box: it holds the element's style map, its parent link and its
 * resolved margin, border and padding. It also provides property lookup, sizing and background and
 * border painting for concrete subclasses. createBox picks the subclass from the display type, and
 * the constructor registers the new box with its parent unless display is none. Getters read the
 * element's own styles first and fall back to the parent chain when isInheritable allows it. Edge
 * widths are resolved once, under the stylesResolved flag, by the first of layoutWithin,
 * getHorizontalBoxSpace, getOuterHeight or the outer setters to run. Painting then reads those
 * resolved fields together with contentSize.
 */
package org.wellarel.html.box;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.wellarel.font.FontSpec;
import org.wellarel.html.geom.Box;
import org.wellarel.html.geom.Edges;
import org.wellarel.html.box.image.ImageResource;
import org.wellarel.html.box.style.values.LengthValue;
import org.wellarel.pd4ml.pdf.PdfGraphics;

public abstract class BoxElement extends DisplayTypes implements Node, Element {

    // element properties
    private DisplayType displayType;
    /**
     * Set only through setElementId after construction; the constructor never reads an id from the
     * style map.
     */
    private String elementId;
    protected String href;
    protected boolean initialized = false;
    /**
     * Maps property names to values, which may be Strings, Colors, Integers, Doubles, LengthValues
     * or String arrays; each getter accepts only some of these types. When the map is null, every
     * getter returns its default and never consults the parent.
     */
    protected HashMap styles;
    private Context context;

    // box dimensions
    protected Box contentSize = new Box(-1, -1, -1, -1);
    /**
     * Becomes true after the first resolveBoxEdges call made with the instance edge fields. Until
     * then margin, border and padding stay at zero, so any caller reading them directly must first
     * go through one of the lazy entry points.
     */
    protected boolean stylesResolved = false;
    /**
     * Resolved outer edge widths in pixels, filled in by resolveBoxEdges; the painting and
     * outer-size code reads these fields directly.
     */
    protected Edges margin = new Edges(0, 0, 0, 0);
    protected Edges border = new Edges(0, 0, 0, 0);
    protected Edges padding = new Edges(0, 0, 0, 0);
    /**
     * Stays -1 until getFontSize computes a positive size. After that the cached value is returned
     * without looking at styles again, so later style changes are not seen.
     */
    protected int cachedFontSize = -1;

    /**
     * Background image, loaded lazily by loadImage. Together with imageFailed it ensures the
     * resource lookup runs at most once: each path either stores an image or sets the failure
     * flag.
     */
    private ImageResource image;
    private boolean imageFailed = false;
    /**
     * Font cached by the first loadFont call; the text passed on later calls is ignored once this
     * is set.
     */
    protected FontSpec font = null;

    /**
     * Node this box registered with at construction. Property inheritance walks this link, and the
     * table-cell border code reaches the table as the parent of this node's parent.
     */
    private Node parent;
    /**
     * Cleared when the resolved visibility is hidden; draw then skips this whole subtree.
     */
    private boolean visible = true;
    /**
     * Resolved white-space value, possibly inherited from ancestors; null when no element in the
     * chain sets it.
     */
    private String whiteSpace = null;

    /**
     * Sizing and registration happen here, so a box is part of the tree as soon as it exists
     * unless its own display is none. A box with visibility hidden is still added, so it keeps its
     * place in layout and is only skipped when painting.
     */
    public BoxElement(Node parent, HashMap styles,
            DisplayType displayType, Context context) {
        this.parent = parent;
        this.styles = styles;
        this.displayType = displayType;
        this.context = context;

        if (styles != null) {

            // getInt does not consult the parent here because height and width are never
            // inheritable. Only positive values are stored, so a missing or zero height leaves
            // contentSize at -1.
            int height = getInt("height", 0);
            if (height > 0) {
                contentSize.setHeight(height);
            }

            int width = getInt("width", 0);
            if (width > 0) {
                contentSize.setWidth(width);
            }

        }

        // The "undefined" default keeps the value non-null for equalsIgnoreCase. Display is never
        // inherited, so only this element's own styles decide whether the box joins its parent.
        String display = getStringProperty("display", "undefined", true);
        if (parent != null && !display.equalsIgnoreCase("none")) {
            parent.addChild(this);
        }

        // Visibility is inheritable, so a box under a hidden ancestor is also hidden unless its
        // own styles set a different value.
        String visibility = getStringProperty("visibility", "undefined", true);
        if (visibility.equalsIgnoreCase("hidden")) {
            visible = false;
        }

        // Keeps null when neither this element nor any ancestor sets white-space.
        whiteSpace = getStringProperty("white-space", null, true);
    }

    /**
     * Maps a display type to a concrete box subclass. The order of the checks matters: an INPUT
     * whose type is image becomes an ImageNode before the general INPUT branch is reached. A
     * hidden input, and any non-block type with no branch, yields null, so callers must handle a
     * null result.
     */
    public static BoxElement createBox(Node parent, HashMap styles,
            DisplayType contentType, Context context) {

        if (contentType == TABLE) {
            return new TableElement(parent, styles, contentType, context);
        }

        // Boxes made directly under a table or a row, as the table of contents makes them, become
        // its rows and cells.
        if (contentType == TABLE_ROW || parent instanceof TableElement) {
            return new RootNode(parent, styles, false, context);
        }

        if (contentType == TABLE_CELL || contentType == TABLE_HEADER_CELL
                || parent instanceof RowElement) {
            return new CellElement(parent, styles, contentType, context);
        }

        if (contentType == IMAGE) {
            return new ImageNode(parent, styles, context);
        }

        if (contentType == TABLE_NODE) {
            return new TableNode(parent, styles, context);
        }

        // For INPUT the style map must be non-null, because its type attribute is read from it
        // without a null check.
        if (contentType == INPUT
                && "image".equalsIgnoreCase((String) styles.get("type"))) {
            return new ImageNode(parent, styles, context);
        }

        if (contentType == SELECT || contentType == TEXTAREA) {
            return new InputElement(parent, styles, contentType, context);
        }

        if (contentType == LINE_BREAK) {
            return new LineBreakNode(parent, context);
        }

        // Hidden inputs get no box at all. Every other input type not handled above, like a
        // BUTTON, becomes a CommentNode.
        if (contentType == INPUT) {
            if ("hidden".equalsIgnoreCase((String) styles.get("type"))) {
                return null;
            }
            return new CommentNode(parent, styles, contentType, context);
        }

        if (contentType == CONTENT) {
            return new ContentNode(parent, styles, context);
        }

        if (contentType == BUTTON) {
            return new CommentNode(parent, styles, contentType, context);
        }

        if (contentType == BREAK) {
            return new BreakNode(parent, styles, context);
        }

        if (contentType == INLINE || contentType == INLINE_BLOCK) {
            return new InlineElement(parent, styles, contentType, context);
        }

        if (contentType == STYLE) {
            return new StyleNode(parent, styles, context);
        }

        // A floated block becomes a FloatNode, which its block places at the side.
        if (contentType.isBlock() && styles != null
                && ("left".equals(styles.get("float")) || "right".equals(styles.get("float")))) {
            return new FloatNode(parent, styles, contentType, context);
        }

        if (contentType == ORDERED_LIST || contentType == UNORDERED_LIST) {
            return new ListRoot(parent, styles, contentType, context);
        }

        // This is the fallback for every remaining display type that reports itself as a block.
        if (contentType.isBlock()) {
            return new BlockElement(parent, styles, contentType, context);
        }

        return null;

    }

    /**
     * Resolves the edges into local Edges objects and does not set stylesResolved, so every call
     * recomputes them. Only the content box origin is moved; its width and height are untouched.
     */
    public void setPosition(int x, int y) {
        // the content box starts inside margin, border and padding
        Edges localMargin = new Edges(0, 0, 0, 0);
        Edges localBorder = new Edges(0, 0, 0, 0);
        Edges localPadding = new Edges(0, 0, 0, 0);
        resolveBoxEdges(localMargin, localBorder, localPadding);
        // For example, x=10 with margin-left 5, border-left 1 and padding-left 4 gives a content X
        // of 20.
        contentSize.setX(x + localMargin.getLeft()
                + localBorder.getLeft() + localPadding.getLeft());
        contentSize.setY(y + localMargin.getTop()
                + localBorder.getTop() + localPadding.getTop());

    }

    public Context getContext() {
        return context;
    }

    public Node getParent() {
        return parent;
    }

    /**
     * Looks up the value in the element's own map first. If it is missing and inheritance is
     * allowed, the parent's getString repeats the search with searchParent true, so the lookup
     * climbs until some ancestor has the value or an edge blocks inheritance.
     */
    public String getStringProperty(String propertyName, String defaultValue,
            boolean searchParent) {
        if (styles == null) {
            return defaultValue;
        }
        Object objProp = styles.get(propertyName);
        if (objProp == null) {
            if (searchParent && parent != null
                    && isInheritable(propertyName, parent.getDisplayType(),
                            getDisplayType())) {
                // The parent is assumed to be a BoxElement; any other Node implementation would
                // cause a ClassCastException here.
                return ((BoxElement) parent).getString(propertyName,
                        defaultValue);
            } else {
                return defaultValue;
            }
        } else {
            // A value that is present is returned through toString whatever its type, so a Color
            // or number here yields its string form.
            return objProp.toString();
        }
    }

    public String getString(String propertyName, String defaultValue) {
        return getStringProperty(propertyName, defaultValue, true);
    }

    /**
     * Unlike the string and int lookups, this does not consult isInheritable. A missing color,
     * such as background-color or a border color, climbs to the parent whenever searchParent is
     * true.
     */
    public Color getColorProperty(String attrName, Color defaultValue,
            boolean searchParent) {
        if (styles == null) {
            return defaultValue;
        }
        Object attrValue = styles.get(attrName);
        if (attrValue == null) {
            if (searchParent && parent != null) {
                return parent.getColorProperty(attrName, defaultValue, true);
            }
            return defaultValue;
        }

        // "transparent" yields null rather than the default value, and callers treat null as
        // "paint nothing".
        if ("transparent".equals(attrValue.toString())) {
            return null;
        }

        if (attrValue instanceof Color) {
            return (Color) attrValue;
        }

        // A value that is neither a Color nor "transparent", such as an unparsed string, falls
        // back to the default.
        return defaultValue;
    }

    /**
     * A single String is wrapped in a one-element array, a String[] is returned as stored, and any
     * other type gives null.
     */
    public String[] getStringArray(String name, boolean searchParent) {
        if (styles == null) {
            return null;
        }
        Object obj = styles.get(name);

        // When searchParent is false, a missing value skips the parent and reaches the null return
        // below.
        if (obj == null && searchParent) {
            if (parent != null
                    && isInheritable(name, parent.getDisplayType(), getDisplayType())) {
                return parent.getStringArray(name, true);
            } else {
                return null;
            }
        }

        if (obj == null) {
            return null;
        }

        if (obj instanceof String) {
            return new String[] { (String) obj };
        }

        if (obj instanceof String[]) {
            return (String[]) obj;
        }

        return null;
    }

    /**
     * Integer and Double values are read directly, and font-relative LengthValues are resolved
     * against this element's font size. A missing value is taken from the parent only when
     * isInheritable permits it.
     */
    public int getIntProperty(String propertyName, int defaultValue,
            boolean includeParent) {

        if (styles == null) {
            return defaultValue;
        }
        Object objProp = styles.get(propertyName);
        if (objProp == null) {

            if (includeParent && parent != null
                    && isInheritable(propertyName, parent.getDisplayType(),
                            getDisplayType())) {
                int result = parent.getInt(propertyName, defaultValue);
                // This pairs with the border-width rule in isInheritable. For example, a table
                // with border-top-width 5 and a row with none gives the row 1. A cell then
                // inherits 1 from that row, because 1 is not greater than 1.
                if (result > 1
                        && propertyName.endsWith("width")
                        && ((parent.getDisplayType() == TABLE_ROW
                                && (getDisplayType() == TABLE_CELL || getDisplayType() == TABLE_HEADER_CELL))
                                || parent.getDisplayType() == TABLE && getDisplayType() == TABLE_ROW)) {
                    return 1;
                }
                return result;
            }
            return defaultValue;

        } else {
            if (objProp instanceof Integer) {
                return ((Integer) objProp).intValue();
            }
            if (objProp instanceof Double) {
                // Doubles are truncated toward zero, so 12.7 becomes 12.
                return ((int) ((Double) objProp).doubleValue());
            }

            // font-size is excluded because resolving it would call getFontSize, which reads
            // font-size again through getInt. Non-relative LengthValues and other types fall
            // through to the default.
            if (objProp instanceof LengthValue
                    && ((LengthValue) objProp).isFontRelative()
                    && !"font-size".equals(propertyName)) {
                return ((LengthValue) objProp).resolve(getFontSize());
            }

        }

        return defaultValue;
    }

    public int getInt(String propertyName, int defaultValue) {
        return getIntProperty(propertyName, defaultValue, true);
    }

    /**
     * Reads only this element's own map and never the parent. orValue is returned when the value
     * is missing or of an unhandled type. defaultValue serves as the reference that LengthValues
     * are resolved against.
     */
    public int getIntOr(String propertyName, int defaultValue, int orValue) {

        if (styles == null) {
            return orValue;
        }

        Object objProp = styles.get(propertyName);
        if (objProp == null) {
            return orValue;
        }

        if (objProp instanceof Integer) {
            return ((Integer) objProp).intValue();
        }

        if (objProp instanceof Double) {
            return ((int) ((Double) objProp).doubleValue());
        }

        // A font-relative font-size resolves against defaultValue, which getFontSize passes as the
        // parent's size. Other font-relative lengths use this element's own font size, and
        // non-relative lengths resolve against defaultValue.
        if (objProp instanceof LengthValue) {
            if (((LengthValue) objProp).isFontRelative()) {
                if ("font-size".equals(propertyName)) {
                    return ((LengthValue) objProp).resolve(defaultValue);
                } else {
                    return ((LengthValue) objProp).resolve(getFontSize());
                }

            } else {
                return ((LengthValue) objProp).resolve(defaultValue);
            }
        }

        return orValue;
    }

    /**
     * Without an own line-height, the line height equals the font size. line-height is read
     * through getLengthProperty, so it is not inherited from ancestors.
     */
    public int getLineHeight() {
        int fontSize = getFontSize();

        LengthValue lineHeight = getLengthProperty("line-height");
        if (lineHeight != null) {
            return lineHeight.resolve(fontSize);
        } else {
            return fontSize;
        }
    }

    /**
     * Tries, in order: an own or inherited numeric font-size, then this element's own font-size
     * resolved against the parent's size, then the parent's size unchanged. A root with no
     * font-size falls back to 16.
     */
    public int getFontSize() {
        if (cachedFontSize > 0) {
            return cachedFontSize;
        }
        // A font-relative own value returns -1 here, because getIntProperty refuses to resolve
        // font-size lengths. That sends control into the parent-based path below.
        int fontSize = getInt("font-size", -1);
        if (fontSize < 0) {
            if (parent != null) {
                fontSize = parent.getFontSize();

                // For example, with a parent size of 16 and an own font-size that resolves against
                // it to 24, the element gets 24. When the value is missing, getIntOr returns -1
                // and the parent's 16 is kept.
                int value = getIntOr("font-size", fontSize, -1);

                if (value > 0) {
                    fontSize = value;
                }

            }

        }

        if (fontSize == -1) {
            fontSize = 16;
        }

        // A result of 0 or less is stored but ignored by the positive check at the top, so it is
        // recomputed on the next call.
        cachedFontSize = fontSize;
        return fontSize;
    }

    /**
     * Reads only this element's own map and never the parent. Values that are neither LengthValue
     * nor Double give null.
     */
    public LengthValue getLengthProperty(String propertyName) {
        if (styles == null) {
            return null;
        }

        Object objProp = styles.get(propertyName);
        if (objProp instanceof LengthValue) {
            return (LengthValue) objProp;
        } else if (objProp instanceof Double) {
            LengthValue result = new LengthValue(((Double) objProp)
                    .doubleValue(), false);
            // The converted value replaces the Double in the style map, so later calls return the
            // same LengthValue object without converting again.
            styles.put(propertyName, result);
            return result;
        }

        return null;
    }

    /**
     * Decides whether a missing property may be taken from the parent. Sizes, margins, paddings,
     * display and background-color never inherit, and border properties inherit only in the table
     * cases below. text-align and vertical-align do not pass from a table to its direct child;
     * everything else inherits.
     */
    private static boolean isInheritable(String propertyName, DisplayType parentType,
            DisplayType childType) {

        if (propertyName.equals("height")) {
            return false;
        }

        if (propertyName.equals("width")) {
            return false;
        }

        if (propertyName.equals("text-align") && parentType == TABLE) {
            return false;
        }

        if (propertyName.equals("vertical-align") && parentType == TABLE) {
            return false;
        }

        // Border styles and colors never inherit. Only border widths pass down, from table to row
        // and from row to cell, and getIntProperty clamps such inherited widths to at most 1.
        if (propertyName.startsWith("border")) {
            if (propertyName.endsWith("width")
                    && ((parentType == TABLE_ROW && (childType == TABLE_CELL || childType == TABLE_HEADER_CELL)) || (parentType == TABLE && childType == TABLE_ROW))) {
                return true;
            }
            return false;
        }

        if (propertyName.startsWith("margin")) {
            return false;
        }

        if (propertyName.startsWith("padding")) {
            return false;
        }

        if (propertyName.equals("display")) {
            return false;
        }

        if (propertyName.equals("background-color")) {
            return false;
        }

        return true;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public Node getChild(int num) {
        return (Node) children.elementAt(num);
    }

    public int getChildCount() {
        return children.size();
    }

    public void layout(Box box, int offset) {
        layoutWithin(box);
    }

    /**
     * Recurses through all children and paints nothing of its own. A hidden box stops the
     * recursion for its whole subtree. Every child must be a BoxElement, because each one is
     * cast.
     */
    public void draw(int originX, int originY, Rectangle clip,
            Graphics graphics) {
        if (isHidden()) {
            return;
        }

        for (int x = 0; x < getChildCount(); x++) {
            BoxElement box = (BoxElement) getChild(x);
            box.draw(originX, originY, clip, graphics);
        }
    }

    public String getElementId() {
        return elementId;
    }

    public String getHref() {
        return href;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public void setHref(String href) {
        this.href = href;
    }

    /**
     * Maps dotted to 1, dashed to 2 and anything else to 0, including a missing value, solid,
     * inset and outset. Border styles are not inheritable, so only the element's own style counts.
     */
    private int getBorderStyleCode(String key) {
        String style = getString(key, null);
        if (style != null) {
            if ("dotted".equals(style)) {
                return 1;
            }
            if ("dashed".equals(style)) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Returns the start offsets of dots or dashes of length bw along a line, spreading the
     * leftover space so the first mark starts at 0 and the last ends at the far end. btype 1 means
     * dotted and any other value dashed. shift shrinks the dotted pitch, and callers pass the
     * extra-pixel flag as shift.
     */
    public static int[] computeDashPositions(int btype, int bw, int pp,
            int shift) {
        // pp becomes a pixel count rather than a distance between end coordinates.
        pp++;

        // Dotted marks wider than 7 always use the tighter pitch, even in PDF output where the
        // caller passes 0.
        if (shift == 0 && bw > 7) {
            shift = 1;
        }

        int offset = 0;
        // Dotted pitch is 2*bw with shift 1 or 3*bw with shift 0. Dashed pitch is 1.5*bw,
        // truncated; for example bw 4 gives 6.
        int dx = (btype == 1 ? bw * (3 - shift) : (int) (bw * 1.5));
        // For example, dashed with bw 4 and 21 pixels gives (21+6-4)/6 = 3 marks. When pp is below
        // bw, the count is 0 and an empty array is returned.
        int count = (pp + dx - bw) / dx;

        // accomodate lines shorter than bw + gap
        if (count == 1) {
            // When only one mark fits by pitch but two would span the line, the pitch is stretched
            // so one mark sits at each end. Lines shorter than 2.5*bw+1 get no marks at all; for
            // example, bw 4 with 9 pixels returns an empty array.
            if (bw + dx > pp) {
                dx = pp - bw;
                count = 2;
            }

            if (bw * 2 + bw / 2 + 1 > pp) {
                return new int[0];
            }

        }

        // compute dash offsets
        int[] values = new int[count];
        // After the loop, offset holds the pixels left after the last mark, because the last index
        // always meets the condition.
        for (int x = 0; x < count; x++) {
            values[x] = x * dx;
            if (x == count - 1 || values[x] + bw < pp) {
                offset = pp - values[x] - bw;
            }
        }

        // Widens gaps one pixel at a time, starting from the last gap and cycling backward. For
        // example, [0,6,12] with 5 spare pixels and bw 4 becomes [0,8,17], and the last mark then
        // ends exactly at 21.
        if (offset > 0) {
            int a = count - 1;
            while (a > 0) {
                advanceDashes(values, a);
                offset--;
                if (offset == 0) {
                    break;
                }
                if (a == 1 && offset > 0) {
                    a = count;
                }
                a--;
            }
        }

        return values;

    }

    /**
     * Moves the mark at from and every later mark by one pixel. This widens only the gap before
     * from, and all later gaps keep their size.
     */
    private static void advanceDashes(int[] array, int from) {
        for (int x = from; x < array.length; x++) {
            array[x]++;
        }
    }

    /**
     * Paints the four sides with a shared base color that is black for images. All solid sides are
     * drawn first and dotted or dashed sides after, so styled marks end up on top where corners
     * overlap. The graphics color is restored at the end.
     */
    protected void paintBorders(int originX, int originY, Graphics graphics,
            int dx) {
        // default colors
        Color high = new Color(0xece9d8);
        Color low = new Color(0xaca899);

        Color neutral = new Color(0xece9d8);
        if (this instanceof ImageNode) {
            neutral = Color.black;
        }

        Color leftColor = neutral;
        Color topColor = neutral;
        Color rightColor = neutral;
        Color bottomColor = neutral;

        // no extra pixel for PDF output
        int da = 1;
        if (graphics instanceof PdfGraphics) {
            da = 0;
        }

        boolean useOffsets = false;
        if (this instanceof CellElement) {
            useOffsets = true;
        }

        Color savedColor = graphics.getColor();

        // Each side's style is read once here to choose the drawing pass. The side painters read
        // it again to choose the mark shape.
        int leftStyle = getBorderStyleCode("border-left-style");
        int topStyle = getBorderStyleCode("border-top-style");
        int rightStyle = getBorderStyleCode("border-right-style");
        int bottomStyle = getBorderStyleCode("border-bottom-style");

        // flat
        if (leftStyle == 0) {
            paintLeftBorder(originX, originY, graphics, high, low, leftColor,
                    da, useOffsets);
        }

        if (topStyle == 0) {
            paintTopBorder(originX, originY, graphics, high, low, topColor, da,
                    useOffsets);
        }

        if (rightStyle == 0) {
            paintRightBorder(originX, originY, graphics, high, low, rightColor,
                    da, useOffsets);
        }

        if (bottomStyle == 0) {
            paintBottomBorder(originX, originY, graphics, high, low,
                    bottomColor, da, useOffsets);
        }
        // styled
        if (leftStyle > 0) {
            paintLeftBorder(originX, originY, graphics, high, low, leftColor,
                    da, useOffsets);
        }

        if (rightStyle > 0) {
            paintRightBorder(originX, originY, graphics, high, low, rightColor,
                    da, useOffsets);
        }

        if (topStyle > 0) {
            paintTopBorder(originX, originY, graphics, high, low, topColor, da,
                    useOffsets);
        }

        if (bottomStyle > 0) {
            paintBottomBorder(originX, originY, graphics, high, low,
                    bottomColor, da, useOffsets);
        }

        // Restores the color that was active before this call, since every side painter changes
        // it.
        graphics.setColor(savedColor);
    }

    /**
     * A color from border-bottom-color wins; otherwise a cell takes its table's bordercolor and a
     * table its own, with the inset or outset shade as fallback. A resolved null, as for
     * transparent, skips the side. One-pixel borders use lines or small marks, and wider ones use
     * computeDashPositions or a filled trapezoid.
     */
    private void paintBottomBorder(int originX, int originY, Graphics graphics,
            Color high, Color low, Color neutral, int da, boolean useOffsets) {
        if (border.getBottom() > 0) {
            // The shade arguments are swapped compared with the top and left sides. As a result
            // inset and outset give the bottom and right sides the opposite shade from the top and
            // left.
            Color bottomColor = pickBorderColor(low, high, neutral,
                    "border-bottom-style");
            Color customBottom = getColorProperty("border-bottom-color", null,
                    false);
            if (customBottom != null) {
                bottomColor = customBottom;
            } else if (this instanceof CellElement) {
                // A cell's parent of its parent is used as the table, so cells are expected to sit
                // two levels below their table.
                bottomColor = getParent().getParent().getColorProperty("bordercolor",
                        bottomColor, false);
            } else if (this instanceof TableElement) {
                bottomColor = getColorProperty("bordercolor", bottomColor,
                        false);
            }

            int bottomStyle = getBorderStyleCode("border-bottom-style");
            int left, right, bw, row;

            if (bottomColor != null) {
                graphics.setColor(bottomColor);

                // Here left and right are the outer ends of the side and row is its row.
                if (border.getBottom() == 1) { // 1 pixel
                    left = originX - padding.getLeft() - border.getLeft();
                    right = originX + contentSize.getWidth() + padding.getRight()
                            + border.getRight() - 1;
                    row = originY + contentSize.getHeight() + padding.getBottom();

                    if (bottomStyle > 0) {
                        // the first gaps take one extra pixel to use up the remainder
                        int rest = (right - left + 1 + 4 - border.getBottom() - da) % 4;
                        int previous;
                        // Marks are placed from the right end toward the left. Each step is 5
                        // while the previous rest was at least 1, then 4.
                        for (int a = right - da; a >= left; a -= 4 + (previous < 1 ? 0 : 1)) {
                            if (bottomStyle == 2) {
                                graphics.fillRect(a, row, border.getBottom()
                                        + da, border.getBottom());
                            } else {
                                graphics.fillOval(a, row, border.getBottom()
                                        + da, border.getBottom());
                            }

                            previous = rest;
                            rest = previous - 1;
                        }

                    } else {
                        graphics.drawLine(left, row, right, row);
                    }

                } else {
                    if (bottomStyle > 0) {
                        left = originX - padding.getLeft() - border.getLeft();
                        right = originX + contentSize.getWidth() + padding.getRight()
                                + border.getRight() - 1;
                        row = originY + contentSize.getHeight() + padding.getBottom();
                        bw = border.getBottom();
                        // Dotted marks are bw square and dashed marks are 2*bw long. The mark
                        // length is passed as the pitch base, and positions are offsets from the
                        // left outer edge.
                        int[] positions = computeDashPositions(bottomStyle,
                                bottomStyle == 1 ? bw : bw * 2, right - left, da);
                        for (int a = 0; a < positions.length; a++) {
                            if (bottomStyle == 1) { // dotted
                                // On screen, 2-pixel dots are drawn as squares instead of ovals.
                                if (da == 1 && bw == 2) {
                                    graphics.fillRect(positions[a] + left, row, bw,
                                            bw);
                                } else {
                                    graphics.fillOval(positions[a] + left, row, bw,
                                            bw);
                                }
                            } else {
                                graphics.fillRect(positions[a] + left, row, bw * 2,
                                        bw);
                            }

                        }
                    } else { // generic code
                        // Fills a trapezoid whose outer edge spans the full border box and whose
                        // inner edge is inset by the left and right widths, so corners meet the
                        // adjacent sides diagonally. For example, originX 100, width 50, padding 5
                        // and 5, and borders 2 and 3 give x values 93, 158, 155 and 95.
                        int ax[] = new int[4];
                        int ay[] = new int[4];

                        ax[0] = originX - padding.getLeft() - border.getLeft();
                        ax[1] = originX + contentSize.getWidth() + padding.getRight()
                                + border.getRight();
                        ax[2] = ax[1] - border.getRight();
                        ax[3] = ax[0] + border.getLeft();

                        ay[0] = originY + contentSize.getHeight() + padding.getBottom()
                                + border.getBottom();
                        ay[1] = ay[0];
                        ay[2] = ay[0] - border.getBottom();
                        ay[3] = ay[2];

                        graphics.fillPolygon(ax, ay, 4);
                    }

                }
            }
        }
    }

    /**
     * Works like the bottom side, turned vertical: x is the column, and y and y1 are the top and
     * bottom outer ends, including the top and bottom border widths.
     */
    private void paintRightBorder(int originX, int originY, Graphics graphics,
            Color high, Color low, Color neutral, int da, boolean useOffsets) {
        if (border.getRight() > 0) {

            Color rightColor = pickBorderColor(low, high, neutral,
                    "border-right-style");
            Color customRight = getColorProperty("border-right-color", null,
                    false);
            if (customRight != null) {
                rightColor = customRight;
            } else if (this instanceof CellElement) {
                rightColor = getParent().getParent().getColorProperty("bordercolor",
                        rightColor, false);
            } else if (this instanceof TableElement) {
                rightColor = getColorProperty("bordercolor", rightColor, false);
            }

            int rightStyle = getBorderStyleCode("border-right-style");
            int x, y, bw, y1;

            if (rightColor != null) {
                graphics.setColor(rightColor);

                // The one-pixel case draws marks upward from the bottom end, using the same 4-or-5
                // pixel stepping as the bottom side.
                if (border.getRight() == 1) { // 1 pixel
                    x = originX + contentSize.getWidth() + padding.getRight();
                    y = originY - padding.getTop() - border.getTop();
                    y1 = originY + contentSize.getHeight() + padding.getBottom()
                            + border.getBottom() - 1;

                    if (rightStyle > 0) {
                        // the first gaps take one extra pixel to use up the remainder
                        int rest = (y1 - y + 1 + 4 - border.getRight() - da) % 4;
                        int previous;
                        for (int a = y1 - da; a >= y; a -= 4 + (previous < 1 ? 0 : 1)) {

                            if (rightStyle == 2) { // dashed
                                graphics.fillRect(x, a, border
                                        .getRight(), border.getRight()
                                        + da);
                            } else {
                                graphics.fillOval(x, a, border
                                        .getRight(), border.getRight()
                                        + da);
                            }
                            previous = rest;
                            rest = previous - 1;
                        }

                    } else {
                        graphics.drawLine(x, y, x, y1);
                    }

                } else {
                    if (rightStyle > 0) {
                        x = originX + contentSize.getWidth() + padding.getRight();
                        y = originY - padding.getTop() - border.getTop();
                        y1 = originY + contentSize.getHeight() + padding.getBottom()
                                + border.getBottom() - 1;
                        bw = border.getRight();
                        // Offsets are measured from the top outer edge; dashes are bw wide and
                        // 2*bw tall.
                        int[] positions = computeDashPositions(rightStyle,
                                rightStyle == 1 ? bw : bw * 2, y1 - y, da);

                        for (int a = 0; a < positions.length; a++) {
                            if (rightStyle == 1) {
                                if (da == 1 && bw == 2) {
                                    graphics.fillRect(x, positions[a] + y, bw,
                                            bw);
                                } else {
                                    graphics.fillOval(x, positions[a] + y, bw,
                                            bw);
                                }
                            } else {
                                graphics.fillRect(x, positions[a] + y, bw,
                                        bw * 2);
                            }
                        }
                    } else { // generic code
                        // The outer edge spans the full height, and the inner edge is shortened by
                        // the top and bottom widths to form mitred corners.
                        int ax[] = new int[4];
                        int ay[] = new int[4];

                        ax[0] = originX + contentSize.getWidth() + padding.getRight()
                                + border.getRight();
                        ax[1] = ax[0];
                        ax[2] = ax[1] - border.getRight();
                        ax[3] = ax[2];

                        ay[0] = originY - padding.getTop() - border.getTop();
                        ay[1] = originY + contentSize.getHeight() + padding.getBottom()
                                + border.getBottom();
                        ay[2] = ay[1] - border.getBottom();
                        ay[3] = ay[0] + border.getTop();

                        graphics.fillPolygon(ax, ay, 4);
                    }

                }
            }
        }
    }

    /**
     * Works like the bottom side but with the unswapped shade order. As with the bottom side, left
     * and right are the ends and row is the row at the outer top edge.
     */
    private void paintTopBorder(int originX, int originY, Graphics graphics,
            Color high, Color low, Color neutral, int da, boolean useOffsets) {
        if (border.getTop() > 0) {

            Color topColor = pickBorderColor(high, low, neutral,
                    "border-top-style");
            Color customTop = getColorProperty("border-top-color", null, false);
            if (customTop != null) {
                topColor = customTop;
            } else if (this instanceof CellElement) {
                topColor = getParent().getParent().getColorProperty("bordercolor",
                        topColor, false);
            } else if (this instanceof TableElement) {
                topColor = getColorProperty("bordercolor", topColor, false);
            }

            int topStyle = getBorderStyleCode("border-top-style");
            int left, right, bw, row;

            if (topColor != null) {
                graphics.setColor(topColor);

                // Marks are placed from the right end toward the left, with the same rest-based
                // 5-then-4 pixel stepping used for the bottom side.
                if (border.getTop() == 1) { // 1 pixel
                    left = originX - padding.getLeft() - border.getLeft();
                    right = originX + contentSize.getWidth() + padding.getRight()
                            + border.getRight() - 1;
                    row = originY - padding.getTop() - border.getTop();

                    if (topStyle > 0) { // styles 1,2
                        // the first gaps take one extra pixel to use up the remainder
                        int rest = (right - left + 1 + 4 - border.getTop() - da) % 4;
                        int previous;
                        for (int a = right - da; a >= left; a -= 4 + (previous < 1 ? 0 : 1)) {
                            if (topStyle == 2) { // dashed
                                graphics.fillRect(a, row, border.getTop()
                                        + da, border.getTop());
                            } else {
                                graphics.fillOval(a, row, border.getTop()
                                        + da, border.getTop());
                            }

                            previous = rest;
                            rest = previous - 1;
                        }

                    } else {
                        graphics.drawLine(left, row, right, row);
                    }

                } else {
                    if (topStyle > 0) {
                        left = originX - padding.getLeft() - border.getLeft();
                        right = originX + contentSize.getWidth() + padding.getRight()
                                + border.getRight() - 1;
                        row = originY - padding.getTop() - border.getTop();
                        bw = border.getTop();
                        int[] positions = computeDashPositions(topStyle,
                                topStyle == 1 ? bw : bw * 2, right - left, da);

                        for (int a = 0; a < positions.length; a++) {
                            if (topStyle == 1) {
                                if (da == 1 && bw == 2) {
                                    graphics.fillRect(positions[a] + left, row, bw,
                                            bw);
                                } else {
                                    graphics.fillOval(positions[a] + left, row, bw,
                                            bw);
                                }
                            } else {
                                graphics.fillRect(positions[a] + left, row, bw * 2,
                                        bw);
                            }
                        }
                    } else { // generic code
                        int ax[] = new int[4];
                        int ay[] = new int[4];

                        ax[0] = originX - padding.getLeft() - border.getLeft();
                        ax[1] = originX + contentSize.getWidth() + padding.getRight()
                                + border.getRight();
                        ax[2] = ax[1] - border.getRight();
                        ax[3] = ax[0] + border.getLeft();

                        ay[0] = originY - padding.getTop() - border.getTop();
                        ay[1] = ay[0];
                        ay[2] = ay[0] + border.getTop();
                        ay[3] = ay[2];

                        graphics.fillPolygon(ax, ay, 4);
                    }
                }
            }
        }
    }

    /**
     * Left side painter, drawing at the outer left column. Its one-pixel solid line stops at the
     * bottom of the padding box, while the styled variants extend through the bottom border.
     */
    private void paintLeftBorder(int originX, int originY, Graphics graphics,
            Color high, Color low, Color neutral, int da, boolean useOffsets) {
        if (border.getLeft() > 0) {
            Color leftColor = pickBorderColor(high, low, neutral,
                    "border-left-style");
            Color customLeft = getColorProperty("border-left-color", null, false);
            if (customLeft != null) {
                leftColor = customLeft;
            } else if (this instanceof CellElement) {
                leftColor = getParent().getParent().getColorProperty("bordercolor",
                        leftColor, false);
            } else if (this instanceof TableElement) {
                leftColor = getColorProperty("bordercolor", leftColor, false);
            }

            int leftStyle = getBorderStyleCode("border-left-style");
            int x, y, bw, y1;

            if (leftColor != null) {
                graphics.setColor(leftColor);

                if (border.getLeft() == 1) { // 1 pixel
                    x = originX - padding.getLeft() - border.getLeft();
                    y = originY - padding.getTop() - border.getTop();
                    y1 = originY + contentSize.getHeight() + padding.getBottom() - 1;

                    if (leftStyle > 0) {
                        // end extends the mark run through the bottom border, so the dotted or
                        // dashed column covers the full outer height.
                        int end = y1 + border.getBottom();
                        // the first gaps take one extra pixel to use up the remainder
                        int rest = (end - y + 1 + 4 - border.getLeft() - da) % 4;
                        int previous;
                        for (int a = end - da; a >= y; a -= 4 + (previous < 1 ? 0 : 1)) {

                            if (leftStyle == 2) { // dashed
                                graphics.fillRect(x, a, border
                                        .getLeft(), border.getLeft()
                                        + da);
                            } else {
                                graphics.fillOval(x, a, border
                                        .getLeft(), border.getLeft()
                                        + da);
                            }
                            previous = rest;
                            rest = previous - 1;
                        }

                    } else {
                        graphics.drawLine(x, y, x, y1);
                    }

                } else {
                    if (leftStyle > 0) {
                        x = originX - padding.getLeft() - border.getLeft();
                        y = originY - padding.getTop() - border.getTop();
                        y1 = originY + contentSize.getHeight() + padding.getBottom() - 1
                                + border.getBottom();
                        bw = border.getLeft();
                        int[] positions = computeDashPositions(leftStyle,
                                leftStyle == 1 ? bw : bw * 2, y1 - y, da);

                        for (int a = 0; a < positions.length; a++) {
                            if (leftStyle == 1) { // dotted
                                if (da == 1 && bw == 2) {
                                    graphics.fillRect(x, positions[a] + y, bw,
                                            bw);
                                } else {
                                    graphics.fillOval(x, positions[a] + y, bw,
                                            bw);
                                }
                            } else {
                                graphics.fillRect(x, positions[a] + y, bw,
                                        bw * 2);
                            }
                        }
                    } else { // generic code
                        int ax[] = new int[4];
                        int ay[] = new int[4];

                        ax[0] = originX - padding.getLeft() - border.getLeft();
                        ax[1] = ax[0];
                        ax[2] = originX - padding.getLeft();
                        ax[3] = ax[2];

                        ay[0] = originY - padding.getTop() - border.getTop();
                        // ay[1] is the outer bottom; the inner points are pulled in by the bottom
                        // and top widths, so ay[3] equals the outer top plus the top width.
                        ay[1] = ay[0] + padding.getTop() + border.getTop()
                                + contentSize.getHeight() + padding.getBottom()
                                + border.getBottom();
                        ay[2] = ay[1] - border.getBottom();
                        ay[3] = ay[2] - contentSize.getHeight() - padding.getTop()
                                - padding.getBottom();

                        graphics.fillPolygon(ax, ay, 4);
                    }

                }
            }
        }
    }

    /**
     * Returns the low argument for inset, the high argument for outset and the neutral color
     * otherwise, including when no style is set.
     */
    private Color pickBorderColor(Color high, Color low, Color neutral,
            String styleName) {
        String borderStyle = getString(styleName, null);
        if (borderStyle == null) {
            return neutral;
        } else {
            Color result = neutral;
            if (borderStyle.equals("inset")) {
                result = low;
            } else if (borderStyle.equals("outset")) {
                result = high;
            }
            return result;
        }
    }

    // position flags of a table cell, overridden by cells
    boolean isFirstRow() {
        return false;
    }

    boolean isLastRow() {
        return false;
    }

    boolean isFirstColumn() {
        return false;
    }

    boolean isLastColumn() {
        return false;
    }

    /**
     * Writes margins, borders and padding into the given Edges. Margins come from own values, with
     * a default of 0. Cells and tables first derive border defaults from the table's border, frame
     * and rules values. Explicit border-*-width values, read from the element's own styles only,
     * then override those defaults.
     */
    protected void resolveBoxEdges(Edges margin, Edges border, Edges padding) {
        int fontSize = getFontSize();

        // Margins are resolved against this element's font size, and missing or unsupported values
        // give 0.
        margin.setLeft(getIntOr("margin-left", fontSize, 0));
        margin.setTop(getIntOr("margin-top", fontSize, 0));
        margin.setRight(getIntOr("margin-right", fontSize, 0));
        margin.setBottom(getIntOr("margin-bottom", fontSize, 0));

        if (this instanceof CellElement) {
            // -1 means the table gives no table-border value at all, and 0 turns off the whole
            // frame and rules handling below.
            int tableBorder = getParent().getParent().getIntProperty("table-border", -1,
                    false);
            if (tableBorder != 0) {
                String rules = getParent().getParent().getStringProperty("rules", null, false);
                String frame = getParent().getParent().getStringProperty("frame", null, false);

                // default rules and frame
                if (rules == null && tableBorder > 0) {
                    rules = "all";
                }
                if (frame == null && tableBorder > 0) {
                    frame = "box";
                }

                // position packs the cell's place at the table's edges in the side bits of the frame
                // mask (4 first row, 2 last column, 1 last row, 8 first column), so that the two
                // combine bit by bit, and applyCollapsedBorders reads the result as its side bits.
                int position = 0;
                int mask = 0;

                if (isFirstRow()) {
                    position += 4;
                }
                if (isLastColumn()) {
                    position += 2;
                }
                if (isLastRow()) {
                    position += 1;
                }
                if (isFirstColumn()) {
                    position += 8;
                }

                // Unknown frame values leave mask at 0; box and border also default rules to all.
                if (frame != null) { // 1 - bottom, 2 - right, 4 - top, 8 - left
                    if ("above".equalsIgnoreCase(frame)) {
                        mask = 4;
                    } else if ("below".equalsIgnoreCase(frame)) {
                        mask = 1;
                    } else if ("hsides".equalsIgnoreCase(frame)) {
                        mask = 5;
                    } else if ("vsides".equalsIgnoreCase(frame)) {
                        mask = 10;
                    } else if ("lhs".equalsIgnoreCase(frame)) {
                        mask = 8;
                    } else if ("rhs".equalsIgnoreCase(frame)) {
                        mask = 2;
                    } else if ("void".equalsIgnoreCase(frame)) {
                        mask = 0;
                    } else if ("box".equalsIgnoreCase(frame)
                            || "border".equalsIgnoreCase(frame)) {
                        mask = 15;
                        if (rules == null) {
                            rules = "all";
                        }
                    }

                    if (tableBorder < 0 && mask > 0) {
                        tableBorder = 1;
                    }
                }

                if (tableBorder < 0 && rules != null
                        && "all".equalsIgnoreCase(rules)) {
                    tableBorder = 1;
                }

                // For example, with rules all and mask 15, position 9 gives (9&15)|(9^15) = 9|6 =
                // 15, and position 0 gives 0|15 = 15. With frame void, mask 0 and position 9 give
                // 6.
                if (rules != null) {
                    if ("none".equalsIgnoreCase(rules)) {
                        applyCollapsedBorders(position & mask);
                    } else if ("rows".equalsIgnoreCase(rules)) {
                        applyCollapsedBorders((position & mask)
                                | ((position & 5) ^ 5));
                    } else if ("cols".equalsIgnoreCase(rules)) {
                        applyCollapsedBorders((position & mask)
                                | ((position & 10) ^ 10));
                    } else if ("all".equalsIgnoreCase(rules)) {
                        if (mask == 0 && !"void".equalsIgnoreCase(frame)) {
                            mask = 0x0f;
                        }
                        applyCollapsedBorders((position & mask)
                                | (position ^ 0x0f));
                    } else if ("groups".equalsIgnoreCase(rules)) {
                    }
                } else if (mask > 0) {
                    applyCollapsedBorders((position & mask));
                }

            }

            // applyCollapsedBorders changes the instance border field, while these lines read and
            // write the border parameter. The two results combine only when the caller passes the
            // instance fields, as layoutWithin does.
            border.setLeft(getIntProperty("border-left-width", border.getLeft(),
                    false));
            border.setTop(getIntProperty("border-top-width", border.getTop(),
                    false));
            border.setRight(getIntProperty("border-right-width", border.getRight(),
                    false));
            border.setBottom(getIntProperty("border-bottom-width", border.getBottom(),
                    false));

        } else {

            if (this instanceof TableElement) {
                // Tables read their own table-border, frame and rules values. A positive border or
                // rules all implies a box frame.
                int tableBorder = getIntProperty("table-border", -1, false);
                String frame = getStringProperty("frame", null, false);
                String rules = getStringProperty("rules", null, false);

                if (frame == null) {
                    if (tableBorder > 0 || "all".equalsIgnoreCase(rules)) {
                        frame = "box";
                    }
                }

                // Every side starts at the table-border width (0 when missing) unless an explicit
                // side width is given.
                int wDef = getIntProperty("table-border", 0, false);
                border.setLeft(getIntProperty("border-left-width", wDef, false));
                border.setTop(getIntProperty("border-top-width", wDef, false));
                border.setRight(getIntProperty("border-right-width", wDef, false));
                border.setBottom(getIntProperty("border-bottom-width", wDef,
                        false));

                // With a frame, sides in the frame's mask are raised to at least 1 and the others
                // are zeroed. Explicit side widths are then reapplied. For example, table-border 3
                // with no frame keeps all four sides at 3.
                if (tableBorder != 0) {

                    // 1 - bottom, 2 - right, 4 - top, 8 - left
                    if (frame != null) {
                        if ("void".equalsIgnoreCase(frame)) {
                            applyCollapsedBorders(0);
                        } else if ("above".equalsIgnoreCase(frame)) {
                            applyCollapsedBorders(4);
                        } else if ("below".equalsIgnoreCase(frame)) {
                            applyCollapsedBorders(1);
                        } else if ("hsides".equalsIgnoreCase(frame)) {
                            applyCollapsedBorders(5);
                        } else if ("vsides".equalsIgnoreCase(frame)) {
                            applyCollapsedBorders(10);
                        } else if ("lhs".equalsIgnoreCase(frame)) {
                            applyCollapsedBorders(8);
                        } else if ("rhs".equalsIgnoreCase(frame)) {
                            applyCollapsedBorders(2);
                        } else if ("box".equalsIgnoreCase(frame)
                                || "border".equalsIgnoreCase(frame)) {
                            applyCollapsedBorders(15);
                        }

                        border.setLeft(getIntProperty("border-left-width",
                                border.getLeft(), false));
                        border.setTop(getIntProperty("border-top-width",
                                border.getTop(), false));
                        border.setRight(getIntProperty("border-right-width",
                                border.getRight(), false));
                        border.setBottom(getIntProperty("border-bottom-width",
                                border.getBottom(), false));
                    }
                }

            } else {
                border.setLeft(getIntProperty("border-left-width", 0, false));
                border.setTop(getIntProperty("border-top-width", 0, false));
                border.setRight(getIntProperty("border-right-width", 0, false));
                border.setBottom(getIntProperty("border-bottom-width", 0, false));
            }
        }

        // Padding is skipped when null, as it is for tables in layoutWithin, leaving the padding
        // field at its initial zeros. Padding is never inherited, so only the element's own values
        // count.
        if (padding != null) {
            padding.setLeft(getIntProperty("padding-left", padding.getLeft(), true));
            padding.setTop(getIntProperty("padding-top", padding.getTop(), true));
            padding.setRight(getIntProperty("padding-right", padding.getRight(), true));
            padding.setBottom(getIntProperty("padding-bottom", padding.getBottom(), true));
        }

    }

    /**
     * For each set bit, the matching side is raised to at least 1 while larger widths are kept.
     * For each clear bit, the side is set to 0. This always writes the instance border field.
     */
    private void applyCollapsedBorders(int position) {
        // 1 - bottom, 2 - right, 4 - top, 8 - left
        if ((position & 1) > 0) {
            if (border.getBottom() < 1) {
                border.setBottom(1);
            }
        } else if ((position & 1) == 0) {
            border.setBottom(0);
        }

        if ((position & 2) > 0) {
            if (border.getRight() < 1) {
                border.setRight(1);
            }
        } else if ((position & 2) == 0) {
            border.setRight(0);
        }

        if ((position & 4) > 0) {
            if (border.getTop() < 1) {
                border.setTop(1);
            }
        } else if ((position & 4) == 0) {
            border.setTop(0);
        }

        if ((position & 8) > 0) {
            if (border.getLeft() < 1) {
                border.setLeft(1);
            }
        } else if ((position & 8) == 0) {
            border.setLeft(0);
        }
    }

    /**
     * Fills the padding box with this element's own background color. It then draws the background
     * image tiled, or scaled with the scale-x, scale-y and scale-xy repeat values. Drawing is
     * clipped to the padding box, whose width is at least dx.
     */
    public void paintBackground(int originX, int originY, Graphics graphics,
            int dx) {
        int w = Math.max(contentSize.getWidth() + padding.getLeft()
                + padding.getRight(), dx);
        int h = contentSize.getHeight() + padding.getTop() + padding.getBottom();
        Color saved = graphics.getColor();
        // background-color is looked up without the parent, so only the element's own color is
        // painted.
        Color bgColor = getColorProperty("background-color", null, false);
        if (bgColor != null) {
            graphics.setColor(bgColor);
            graphics.fillRect(originX - padding.getLeft(), originY
                    - padding.getTop(), w, h);
            graphics.setColor(saved);

        }

        String backgroundImage = getStringProperty("background-image", null,
                false);
        if (backgroundImage != null && !backgroundImage.equals("none")) {
            String repeat = getStringProperty("background-repeat", "repeat",
                    false);

            // Background positions are inheritable and are added to every tile's origin, so a
            // positive offset shifts all tiles and leaves the leading area uncovered.
            int bx = getInt("background-position-x", 0);
            int by = getInt("background-position-y", 0);

            // painting background image
            boolean repeatx, repeaty, scalex, scaley;
            repeatx = repeaty = false;
            scalex = scaley = false;
            // Loads once per box. After a failure, image stays null and the image is skipped on
            // every later paint.
            loadImage(backgroundImage);
            if (repeat.equals("repeat")) {
                repeatx = repeaty = true; // repeat
            } else if (repeat.equals("repeat-x")) {
                repeatx = true;
            } else if (repeat.equals("repeat-y")) {
                repeaty = true;
            } else if (repeat.equals("scale-x")) {
                scalex = true;
            } else if (repeat.equals("scale-y")) {
                scaley = true;
            } else if (repeat.equals("scale-xy")) {
                scalex = scaley = true;
            }

            if (image != null && image.height > 0
                    && image.width > 0) {

                // When the context reports PDF, graphics must be a PdfGraphics. Compression is
                // forced on while the image is drawn, and the previous setting is restored
                // afterwards.
                boolean compressDefault = true;
                if (getContext().isCompact()) {
                    PdfGraphics pdfg = (PdfGraphics) graphics;
                    compressDefault = pdfg.isCompressed();
                    pdfg.setCompressed(true);
                }

                Shape clip = graphics.getClip();
                try {
                    if (scalex == false && scaley == false) {

                        graphics.setClip(originX - padding.getLeft(), originY
                                - padding.getTop(), w, h);

                        int hStep;
                        int vStep;

                        hStep = vStep = 1;

                        // Uses one tile more than fits, to cover the remainder. For example, a
                        // width of 250 with 100-pixel tiles gives 3 columns covering 300 pixels,
                        // clipped back to 250.
                        if (repeatx) {
                            hStep = w / image.width + 1;
                        }
                        if (repeaty) {
                            vStep = h / image.height + 1;
                        }

                        for (int hx = 0; hx < hStep; hx++) {
                            for (int vy = 0; vy < vStep; vy++) {
                                if (getContext().isCompact()) {
                                    PdfGraphics pdfg = (PdfGraphics) graphics;
                                    // Encoded image data is passed through to the PDF, together
                                    // with its mask. Otherwise the decoded image is drawn if one
                                    // exists.
                                    if (image.isEncoded()) {
                                        pdfg.drawEncodedImage(image.getData(), image
                                                .getFormat(), image.getId(), originX
                                                - padding.getLeft()
                                                + image.width * hx + bx,
                                                originY
                                                        - padding.getTop()
                                                        + image.height
                                                        * vy + by,
                                                image.width,
                                                image.height, image.width,
                                                image.height, image.getId(), image
                                                        .getMask());
                                    } else if (image.getImage() != null) {
                                        pdfg.drawAwtImage(image.getImage(), originX
                                                - padding.getLeft()
                                                + image.width * hx + bx,
                                                originY
                                                        - padding.getTop()
                                                        + image.height
                                                        * vy + by,
                                                image.width,
                                                image.height, image
                                                        .getId());
                                    }
                                } else if (image.getImage() != null) {
                                    graphics.drawImage(image.getImage(), originX
                                            - padding.getLeft() + image.width
                                            * hx + bx, originY
                                            - padding.getTop() + image.height
                                            * vy + by, image.width,
                                            image.height, null);
                                }
                            }
                        }

                        graphics.setClip(clip);

                    } else {
                        // stretch and scale

                        double aspect = (double) image.width
                                / image.height;

                        // With scale-x only, the width fills the box and the height keeps the
                        // aspect ratio. For example, a 200x100 image in a 300-pixel width becomes
                        // 150 tall. The computed size is passed to each draw call.
                        int imageWidth = w;
                        int imageHeight = h;

                        if (scalex == true && scaley == true) {
                            imageWidth = w;
                            imageHeight = h;
                        } else if (scalex == true) {
                            imageWidth = w;
                            imageHeight = (int) (w / aspect);
                        } else if (scaley == true) {
                            imageHeight = h;
                            imageWidth = (int) (h * aspect);
                        }

                        graphics.setClip(originX - padding.getLeft(), originY
                                - padding.getTop(), w, h);

                        if (getContext().isCompact()) {
                            PdfGraphics pdfg = (PdfGraphics) graphics;
                            if (image.isEncoded()) {
                                pdfg.drawEncodedImage(image.getData(), image.getFormat(),
                                        image.getId(), originX
                                                - padding.getLeft() + bx, originY
                                                - padding.getTop() + by,
                                        imageWidth, imageHeight, image.width,
                                        image.height, image.getId(), image
                                                .getMask());
                            } else if (image.getImage() != null) {
                                pdfg.drawAwtImage(image.getImage(), originX
                                        - padding.getLeft() + bx, originY
                                        - padding.getTop() + by, imageWidth,
                                        imageHeight, image.getId());
                            }

                        } else if (image.getImage() != null) {
                            graphics.drawImage(image.getImage(), originX
                                    - padding.getLeft() + bx, originY
                                    - padding.getTop() + by, imageWidth, imageHeight,
                                    null);
                        }

                        graphics.setClip(clip);

                    }
                } catch (java.lang.IllegalArgumentException e) {
                    graphics.setClip(clip);
                }

                // Runs after the try block, so the compression setting is restored even when
                // drawing threw an IllegalArgumentException.
                if (getContext().isCompact()) {
                    ((PdfGraphics) graphics).setCompressed(compressDefault);
                }

            }
        }
    }

    /**
     * Resolves edges once; tables skip padding. If the content box has not been positioned yet, it
     * is derived from the available box minus margins, borders and paddings.
     */
    protected void layoutWithin(Box box) {
        if (!stylesResolved) { // once to resolve all styles
            if (this instanceof TableElement) {
                resolveBoxEdges(margin, border, null);
            } else {
                resolveBoxEdges(margin, border, padding);
            }
            stylesResolved = true;
        }

        // An explicit width from the constructor overrides the width of the caller's box object.
        if (contentSize.getWidth() > 0) {
            box.setWidth(contentSize.getWidth());
        }

        // X stays negative only until setPosition or this method places the box. For example, box
        // x 0 and width 200 with margin 10, border 1 and padding 4 per side give content x 15 and
        // width 170. Widths and heights below zero are clamped to 0.
        if (contentSize.getX() < 0) {
            contentSize = new Box(
                    box.getX() + margin.getLeft() + border.getLeft()
                            + padding.getLeft(),
                    box.getY() + margin.getTop() + border.getTop()
                            + padding.getTop(),
                    Math
                            .max(
                                    0,
                                    box.getWidth() - margin.getRight() - border.getRight()
                                            - padding.getRight() - margin.getLeft()
                                            - border.getLeft() - padding.getLeft()),
                    Math
                            .max(
                                    0,
                                    box.getHeight() - margin.getTop() - border.getTop()
                                            - padding.getTop() - margin.getBottom()
                                            - border.getBottom() - padding.getBottom()));

        }

    }

    /**
     * Sum of the left and right margins, borders and paddings, resolving the edges first if
     * needed.
     */
    public int getHorizontalBoxSpace() {
        if (!stylesResolved) { // once to resolve all styles
            resolveBoxEdges(margin, border, padding);
            stylesResolved = true;
        }

        return margin.getLeft() + margin.getRight() + border.getLeft() + border.getRight()
                + padding.getLeft() + padding.getRight();
    }

    /**
     * The content height becomes the larger of maxHeight and the element's own height value.
     */
    protected void applyHeightStyle(int maxHeight) {
        int height = getInt("height", maxHeight);
        contentSize.setHeight(Math.max(maxHeight, height));
    }

    /**
     * Total height of the margin box: the content height plus top and bottom margins, borders and
     * paddings.
     */
    public int getOuterHeight() {
        if (!stylesResolved) { // once to resolve all styles
            resolveBoxEdges(margin, border, padding);
            stylesResolved = true;
        }

        return contentSize.getHeight() + margin.getTop() + margin.getBottom()
                + border.getTop() + border.getBottom() + padding.getTop()
                + padding.getBottom();
    }

    /**
     * Goes through getHorizontalBoxSpace, so the edges are resolved before the content width is
     * read.
     */
    public int getOuterWidth() {
        return contentSize.getWidth() + getHorizontalBoxSpace();
    }

    public void setOuterWidth(int outerWidth) {
        if (!stylesResolved) { // once to resolve all styles
            resolveBoxEdges(margin, border, padding);
            stylesResolved = true;
        }
        contentSize.setWidth(Math
                .max(
                        0,
                        outerWidth - margin.getLeft() - margin.getRight()
                                - border.getLeft() - border.getRight()
                                - padding.getLeft() - padding.getRight()));
    }

    public void setOuterHeight(int outerHeight) {
        if (!stylesResolved) { // once to resolve all styles
            resolveBoxEdges(margin, border, padding);
            stylesResolved = true;
        }
        contentSize.setY(Math.max(0, outerHeight + margin.getTop() + border
                .getTop()
                + padding.getTop()));
    }

    public int getAvailableHeight() {
        return contentSize.getY() - border.getTop() - margin.getTop()
        - padding.getTop();
    }

    public int getContentWidth() {
        return contentSize.getWidth();
    }

    public int getContentHeight() {
        return contentSize.getHeight();
    }

    /**
     * data:image sources are handed to the resource loader unchanged. Other sources are resolved
     * against the context's base URL, so relative paths depend on that URL being set. Any failure
     * sets imageFailed.
     */
    private void loadImage(String src) {
        if (image == null && !imageFailed) {
            URL baseURL = getContext().getUrl();
            String lCased = src.toLowerCase();
            // Only the prefix check uses the lowercased string; the original source string is
            // passed on.
            if (lCased.startsWith("data:image")) {
                image = getContext().getConfig().loadImage(src);
            } else {
                URL imageURL = null;
                try {
                    // A malformed URL is logged only in debug mode, and it marks the load as
                    // failed without calling the loader.
                    imageURL = new URL(baseURL, src);
                } catch (MalformedURLException e1) {
                    if (getContext().isDebug()) {
                        System.out.println("invalid image URL: " + src);
                    }
                    imageFailed = true;
                    return;
                }

                image = getContext().getConfig().loadImage(imageURL.toString());

            }

            // A null result from the loader marks the failure so later paints do not retry.
            if (image == null) {
                logMessage("can not load image: " + src);
                imageFailed = true;
                return;
            }
        }
    }

    /**
     * Builds the font once from the inherited weight, style, family and size. Style bit 1 means
     * bold and bit 2 means italic. The text is passed to the loader only on the first call.
     */
    protected void loadFont(String text) {
        if (font == null) {
            int fontSize = getFontSize();
            int style = 0; // plain
            // Any weight that starts with bold, such as bolder, counts as bold, while numeric
            // weights stay plain. Only the exact value italic sets the italic bit.
            if (getString("font-weight", "normal").toLowerCase().startsWith(
                    "bold")) {
                style = style | 1;
            }
            if (getString("font-style", "normal").toLowerCase().equals("italic")) {
                style = style | 2;
            }

            // The family list is inherited, and a single family string becomes a one-element
            // array.
            String[] family = getStringArray("font-family", true);
            font = getContext().getConfig().getFont(family, style, fontSize,
                    getContext().isCompact(), text);

        }
    }

    /**
     * Anchor properties are inheritable, so every descendant of an anchored element reports the
     * same title, target and name.
     */
    public String getAnchorTitle() {
        return getStringProperty("pd4ml-anchor-title", null, true);
    }

    public String getAnchorHref() {
        return getStringProperty("pd4ml-anchor-href", null, true);
    }

    public String getAnchorName() {
        return getStringProperty("pd4ml-anchor-name", null, true);
    }

    /**
     * Prints only when the context is in debug mode; otherwise the message is dropped.
     */
    protected void logMessage(String str) {
        if (getContext().isDebug()) {
            System.out.println(str);
        }
    }

    public boolean isHidden() {
        return !visible;
    }

    public String getWhiteSpace() {
        return whiteSpace;
    }

    /**
     * The base version only passes the style sheet and level unchanged to every child, each of
     * which must be a BoxElement.
     */
    public void applyStyles(Map styleSheet, int level) {
        for (int x = 0; x < getChildCount(); x++) {
            BoxElement child = (BoxElement) getChild(x);
            child.applyStyles(styleSheet, level);
        }

    }

    /** Child nodes in document order, as addChild registers them. */
    protected Vector children = new Vector();

    /** The CSS class name given by the parser; ancestor selectors match on it. */
    private String className;

    public void addChild(Node child) {
        children.addElement(child);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /** The width the box takes: a block beside its parent's floats needs this much room. */
    public int getMinWidth() {
        return getOuterWidth();
    }

    public int getAscent() {
        loadFont(null);
        return font.getAscent();
    }

    public int getDescent() {
        loadFont(null);
        return font.getDescent();
    }

    /** The width of a typical character of the element's font. */
    public int getCharWidth() {
        loadFont(null);
        return font.stringWidth("m");
    }

    /** Text under a pre-formatted white-space value is kept as it is written. */
    public boolean isRawText() {
        return whiteSpace != null && whiteSpace.toLowerCase().startsWith("pre");
    }

    /** Blank text is dropped where it would start the content or follow a nested box. */
    public boolean skipsBlankText() {
        return children.isEmpty() || !(children.lastElement() instanceof TextNode);
    }

    public boolean endsWithSpace() {
        if (children.isEmpty() || !(children.lastElement() instanceof TextNode)) {
            return false;
        }
        String text = ((TextNode) children.lastElement()).getText();
        return text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1));
    }

}
