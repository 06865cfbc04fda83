/*
 * The result of HtmlParser: the flat list of tokens of a document (start tags, end tags, text,
 * line breaks, comments and style blocks) in source order, plus the token classes themselves and
 * the decoding of HTML character entities.
 */
package org.wellarel.html.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.box.DisplayType;

public class ParsedDocument {

    private final List tokens;

    public ParsedDocument(List tokens) {
        this.tokens = tokens;
    }

    /** The tokens in source order (ParsedDocument.Token objects). */
    public List getTokens() {
        return tokens;
    }

    private static final HashMap ENTITIES = new HashMap();

    static {
        String[] names = {
            "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
            "copy", "\u00a9", "reg", "\u00ae", "trade", "\u2122", "euro", "\u20ac",
            "pound", "\u00a3", "yen", "\u00a5", "cent", "\u00a2", "sect", "\u00a7",
            "deg", "\u00b0", "plusmn", "\u00b1", "times", "\u00d7", "divide", "\u00f7",
            "middot", "\u00b7", "bull", "\u2022", "hellip", "\u2026", "ndash", "\u2013",
            "mdash", "\u2014", "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c",
            "rdquo", "\u201d", "laquo", "\u00ab", "raquo", "\u00bb", "shy", "\u00ad",
            "auml", "\u00e4", "ouml", "\u00f6", "uuml", "\u00fc", "Auml", "\u00c4",
            "Ouml", "\u00d6", "Uuml", "\u00dc", "szlig", "\u00df", "eacute", "\u00e9",
            "egrave", "\u00e8", "aacute", "\u00e1", "agrave", "\u00e0", "ccedil", "\u00e7",
        };
        for (int i = 0; i < names.length; i += 2) {
            ENTITIES.put(names[i], names[i + 1]);
        }
    }

    /**
     * Replaces the character references (&amp;name; &amp;#NNN; &amp;#xHH;) in a text or attribute
     * value; unknown or malformed references are kept as written.
     */
    public static String decodeValue(String value) {
        if (value == null || value.indexOf('&') < 0) {
            return value;
        }
        StringBuffer out = new StringBuffer(value.length());
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            int semi = c == '&' ? value.indexOf(';', i + 1) : -1;
            String decoded = null;
            if (semi > i + 1 && semi - i <= 12) {
                decoded = decodeEntity(value.substring(i + 1, semi));
            }
            if (decoded == null) {
                out.append(c);
                i++;
            } else {
                out.append(decoded);
                i = semi + 1;
            }
        }
        return out.toString();
    }

    // the text of one reference without '&' and ';', or null when unknown
    private static String decodeEntity(String name) {
        if (name.charAt(0) != '#') {
            return (String) ENTITIES.get(name);
        }
        try {
            int code;
            if (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')) {
                code = Integer.parseInt(name.substring(2), 16);
            } else {
                code = Integer.parseInt(name.substring(1));
            }
            if (code <= 0 || !Character.isValidCodePoint(code)) {
                return null;
            }
            return new String(Character.toChars(code));
        } catch ( NumberFormatException e ) {
            return null;
        }
    }

    /** Base class of all tokens. */
    public static class Token {
    }

    public static class StartTag extends Token {
        public DisplayType type;
        public String name;
        /** Never null. */
        public AttributeList attributes = new AttributeList();

        public String toString() {
            return "<" + name + ">";
        }
    }

    public static class EndTag extends Token {
        public DisplayType type;
        public String name;

        public String toString() {
            return "</" + name + ">";
        }
    }

    /** A piece of text without line breaks, entities decoded. */
    public static class Text extends Token {
        public String text;

        public String toString() {
            return "\"" + text + "\"";
        }
    }

    /** One newline in the text. */
    public static class LineBreak extends Token {
        public String toString() {
            return "\\n";
        }
    }

    public static class Comment extends Token {
        public String text;

        public String toString() {
            return "<!--" + text + "-->";
        }
    }

    /** A &lt;style&gt; element: its CSS text and its start tag. */
    public static class StyleBlock extends Token {
        public StringBuffer content = new StringBuffer();
        public StartTag tag;

        public String toString() {
            return "<style>" + content + "</style>";
        }
    }

    /** One attribute: lower-case name and raw (not decoded) value; "" when it has no value. */
    public static class Attribute {
        public String name;
        public String value;
        public boolean noValue;

        public Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class AttributeList {
        private final ArrayList list = new ArrayList();

        public AttributeList() {
        }

        public void add(Attribute attribute) {
            list.add(attribute);
        }

        public void clear() {
            list.clear();
        }

        public Iterator iterator() {
            return list.iterator();
        }

        /** The raw value of the first attribute with the name (any case), "" when it has none, or null. */
        public String getValue(String name) {
            for (int i = 0; i < list.size(); i++) {
                Attribute attribute = (Attribute) list.get(i);
                if (attribute.name.equalsIgnoreCase(name)) {
                    return attribute.noValue ? "" : attribute.value;
                }
            }
            return null;
        }
    }
}
