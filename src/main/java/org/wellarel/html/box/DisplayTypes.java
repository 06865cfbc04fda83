/*
 * The display types of the box tree and the mapping from HTML tag names to them.
 */
package org.wellarel.html.box;

import java.util.HashMap;

/**
 * Holds one shared DisplayType object per display type, plus the table that maps tag names to
 * them. Code compares the constants with ==, so an alias such as TABLE_ELEMENT or SPAN matches its
 * target.
 */
public class DisplayTypes {

    /**
     * Short names for the DisplayType flag bits, so each constant below fits on one line.
     */
    private static final int BOX = DisplayType.BLOCK_FLAG;
    private static final int SKIP = DisplayType.SKIPPED_FLAG;
    private static final int LEAF = DisplayType.LEAF_FLAG;

    /**
     * Flagged LEAF, so it is never pushed on the element stack.
     */
    public static final DisplayType TEXT = new DisplayType("TEXT", LEAF);
    public static final DisplayType NO_WHITESPACE = new DisplayType("NO_WHITESPACE", BOX);
    public static final DisplayType HEAD = new DisplayType("HEAD", BOX);
    public static final DisplayType BODY = new DisplayType("BODY", BOX);
    public static final DisplayType SPAN_TEXT = new DisplayType("SPAN_TEXT", BOX);
    public static final DisplayType META = new DisplayType("META", LEAF);
    public static final DisplayType LINK = new DisplayType("LINK", LEAF);
    public static final DisplayType ANCHOR = new DisplayType("ANCHOR", LEAF);
    public static final DisplayType STYLE = new DisplayType("STYLE", LEAF);
    public static final DisplayType DIV = new DisplayType("DIV", BOX);
    public static final DisplayType BLOCK = new DisplayType("BLOCK", BOX);
    public static final DisplayType PRE = new DisplayType("PRE", BOX);
    public static final DisplayType H1 = new DisplayType("H1", BOX);
    public static final DisplayType H2 = new DisplayType("H2", BOX);
    public static final DisplayType H3 = new DisplayType("H3", BOX);
    public static final DisplayType H4 = new DisplayType("H4", BOX);
    public static final DisplayType H5 = new DisplayType("H5", BOX);
    public static final DisplayType H6 = new DisplayType("H6", BOX);
    public static final DisplayType LIST_ITEM = new DisplayType("LIST_ITEM", BOX);
    public static final DisplayType ORDERED_LIST = new DisplayType("ORDERED_LIST", BOX);
    public static final DisplayType UNORDERED_LIST = new DisplayType("UNORDERED_LIST", BOX);
    /**
     * TABLE has no flags: it is neither skipped nor a leaf. Because it is not BLOCK either,
     * createBox cannot fall back to a plain BlockElement for it.
     */
    public static final DisplayType TABLE = new DisplayType("TABLE", 0);
    /**
     * TABLE_ELEMENT is the same object as TABLE, so both names compare equal with ==.
     */
    public static final DisplayType TABLE_ELEMENT = TABLE;
    /**
     * Flagged SKIP, so thead, tbody and tfoot make no box. Their rows then sit directly under the
     * table, which is what CellElement.getTable relies on when it takes getParent().getParent().
     */
    public static final DisplayType TABLE_SECTION = new DisplayType("TABLE_SECTION", SKIP);
    public static final DisplayType TABLE_ROW = new DisplayType("TABLE_ROW", 0);
    public static final DisplayType TABLE_CELL = new DisplayType("TABLE_CELL", 0);
    public static final DisplayType TABLE_HEADER_CELL = new DisplayType("TABLE_HEADER_CELL", 0);
    public static final DisplayType TABLE_NODE = new DisplayType("TABLE_NODE", 0);
    public static final DisplayType IMAGE = new DisplayType("IMAGE", LEAF);
    public static final DisplayType INPUT = new DisplayType("INPUT", LEAF);
    public static final DisplayType SELECT = new DisplayType("SELECT", 0);
    public static final DisplayType OPTION = new DisplayType("OPTION", BOX);
    public static final DisplayType TEXTAREA = new DisplayType("TEXTAREA", 0);
    public static final DisplayType BUTTON = new DisplayType("BUTTON", LEAF);
    public static final DisplayType LINE_BREAK = new DisplayType("LINE_BREAK", LEAF);
    public static final DisplayType BREAK = new DisplayType("BREAK", LEAF);
    public static final DisplayType CONTENT = new DisplayType("CONTENT", LEAF);
    public static final DisplayType INLINE = new DisplayType("INLINE", 0);
    /**
     * SPAN is the same object as INLINE. The "span" tag itself is not in TAGS, so forTag("span")
     * returns INHERIT_SPAN, not SPAN.
     */
    public static final DisplayType SPAN = INLINE;
    public static final DisplayType INLINE_BLOCK = new DisplayType("INLINE_BLOCK", 0);
    public static final DisplayType INLINE_LINK = new DisplayType("INLINE_LINK", LEAF);
    public static final DisplayType B = new DisplayType("B", LEAF);
    public static final DisplayType I = new DisplayType("I", LEAF);
    /**
     * INHERIT_SPAN is also what forTag returns for every unlisted tag.
     */
    public static final DisplayType INHERIT_SPAN = new DisplayType("INHERIT_SPAN", LEAF);
    public static final DisplayType SKIPPED = new DisplayType("SKIPPED", SKIP);

    /**
     * Maps a lower-case tag name to its DisplayType and is filled once by the static block below.
     * If a name were listed twice, the later put would replace the earlier one.
     */
    private static final HashMap TAGS = new HashMap();

    static {
        // The html element maps to NO_WHITESPACE, a block type.
        put(NO_WHITESPACE, "html");
        put(HEAD, "head");
        put(BODY, "body");
        put(SPAN_TEXT, "title");
        put(META, "meta");
        put(LINK, "link");
        put(ANCHOR, "base");
        put(STYLE, "style");
        put(DIV, "div");
        put(PRE, "pre");
        // The two string pieces join into one space-separated list. The leading space in " header"
        // keeps "aside" from running into the next word.
        put(BLOCK, "p blockquote address center form dl dt dd fieldset legend section article"
                + " header footer nav main aside figure figcaption");
        put(H1, "h1");
        put(H2, "h2");
        put(H3, "h3");
        put(H4, "h4");
        put(H5, "h5");
        put(H6, "h6");
        put(LIST_ITEM, "li");
        put(ORDERED_LIST, "ol");
        put(UNORDERED_LIST, "ul menu dir");
        put(TABLE, "table");
        put(TABLE_SECTION, "thead tbody tfoot");
        put(TABLE_ROW, "tr");
        put(TABLE_CELL, "td");
        put(TABLE_HEADER_CELL, "th");
        put(IMAGE, "img");
        put(INPUT, "input");
        put(SELECT, "select");
        put(OPTION, "option");
        put(TEXTAREA, "textarea");
        put(BUTTON, "button");
        put(LINE_BREAK, "br");
        put(BREAK, "hr");
        put(INLINE_LINK, "a");
        put(B, "b strong");
        put(I, "i em cite var dfn");
        // These tags make no box, but their styles still reach their content.
        put(SKIPPED, "caption colgroup col optgroup noscript");
    }

    /**
     * Splits on single spaces, so a doubled space would store an empty-string key. Names must be
     * written in lower case, because forTag lowercases before the lookup.
     */
    private static void put(DisplayType type, String tags) {
        String[] names = tags.split(" ");
        for (int i = 0; i < names.length; i++) {
            TAGS.put(names[i], type);
        }
    }

    /**
     * The display type of a tag name (any case); a tag without its own type passes its styles to
     * its content as INHERIT_SPAN does.
     */
    public static DisplayType forTag(String tagName) {
        // The name is lowercased first, so "TD" finds TABLE_CELL. A null tagName throws
        // NullPointerException.
        DisplayType type = (DisplayType) TAGS.get(tagName.toLowerCase());
        return type == null ? INHERIT_SPAN : type;
    }
}
