/*
 * A small forgiving HTML tokenizer. It reads the whole document and turns it into the flat token
 * list of a ParsedDocument: tags (lower-case names, attributes), text split at newlines with
 * entities decoded, comments and <style> blocks. DOCTYPE, processing instructions and <script>
 * elements are dropped. A <meta> charset that differs from the reader's encoding (unless the
 * encoding is fixed) stops parsing with ParseException("ENCODING_CHANGE: <charset>").
 */
package org.wellarel.html.parser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.wellarel.html.box.Context;
import org.wellarel.html.box.DisplayTypes;

/**
 * One parser per reader. parse reads the reader to its end, then resets src, pos and tokens, which
 * are the cursor state every helper shares: each one reads src at pos, advances pos and appends to
 * tokens.
 */
public class HtmlParser {

    private final Reader reader;
    private final String encoding;
    /**
     * When true, a meta charset never stops parsing.
     */
    private final boolean encodingFixed;

    private String src;
    private int pos;
    private List tokens;

    public HtmlParser(Reader reader, String encoding, boolean encodingFixed) {
        this.reader = reader;
        this.encoding = encoding;
        this.encodingFixed = encodingFixed;
    }

    public ParsedDocument parse() throws ParseException, IOException {
        StringBuffer buffer = new StringBuffer();
        char[] chunk = new char[8192];
        int n;
        // Reading stops as soon as read returns 0 or -1.
        while ((n = reader.read(chunk)) > 0) {
            buffer.append(chunk, 0, n);
        }
        src = buffer.toString();
        pos = 0;
        tokens = new ArrayList();

        while (pos < src.length()) {
            // A '<' that is the last character is kept as text.
            if (src.charAt(pos) == '<' && pos + 1 < src.length()) {
                char next = src.charAt(pos + 1);
                // This is tested before the '!' case because "<!--" also starts with "<!". An
                // unterminated comment takes the rest of the document.
                if (src.startsWith("<!--", pos)) {
                    int end = src.indexOf("-->", pos + 4);
                    ParsedDocument.Comment comment = new ParsedDocument.Comment();
                    comment.text = src.substring(pos + 4, end < 0 ? src.length() : end);
                    tokens.add(comment);
                    pos = end < 0 ? src.length() : end + 3;
                    continue;
                }
                // DOCTYPE, CDATA and processing instructions are skipped up to the first '>' and
                // give no token.
                if (next == '!' || next == '?') {
                    skipPast(">");
                    continue;
                }
                // An end tag needs a letter after "</"; otherwise "</" falls through to text.
                // Anything between the name and '>' is discarded.
                if (next == '/' && pos + 2 < src.length() && Character.isLetter(src.charAt(pos + 2))) {
                    pos += 2;
                    ParsedDocument.EndTag end = new ParsedDocument.EndTag();
                    end.name = readName();
                    end.type = DisplayTypes.forTag(end.name);
                    tokens.add(end);
                    skipPast(">");
                    continue;
                }
                // A '<' followed by anything other than a letter, such as "<3" or "< b", becomes
                // text.
                if (Character.isLetter(next)) {
                    pos++;
                    startTag();
                    continue;
                }
            }
            // text up to the next '<' that is not the first character
            int end = src.indexOf('<', pos + 1);
            addText(src.substring(pos, end < 0 ? src.length() : end));
            pos = end < 0 ? src.length() : end;
        }
        return new ParsedDocument(tokens);
    }

    // reads a start tag whose name starts at pos, plus the content of script and style elements
    private void startTag() throws ParseException {
        ParsedDocument.StartTag tag = new ParsedDocument.StartTag();
        tag.name = readName();
        tag.type = DisplayTypes.forTag(tag.name);
        boolean selfClosing = false;
        // The loop ends at '>', at "/>" or at the end of input. Whitespace and a lone '/' between
        // attributes are skipped.
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (c == '>') {
                pos++;
                break;
            }
            if (c == '/' && src.startsWith("/>", pos)) {
                selfClosing = true;
                pos += 2;
                break;
            }
            if (Character.isWhitespace(c) || c == '/') {
                pos++;
                continue;
            }
            int start = pos;
            while (pos < src.length() && "=>/".indexOf(src.charAt(pos)) < 0
                    && !Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
            if (pos == start) {
                pos++; // a stray '=' without a name
                continue;
            }
            String name = src.substring(start, pos).toLowerCase();
            // Whitespace is allowed around '=', so a = "b" works. A name without '=', such as
            // checked, gets an empty value and noValue set.
            skipWhitespace();
            if (pos < src.length() && src.charAt(pos) == '=') {
                pos++;
                skipWhitespace();
                tag.attributes.add(new ParsedDocument.Attribute(name, readValue()));
            } else {
                ParsedDocument.Attribute attribute = new ParsedDocument.Attribute(name, "");
                attribute.noValue = true;
                tag.attributes.add(attribute);
            }
        }

        // Script content is dropped entirely: neither the start tag nor the end tag produces a
        // token.
        if (tag.name.equals("script")) {
            if (!selfClosing) {
                rawContent("script");
            }
            return;
        }
        // Style content is stored raw, without entity decoding. Only the StyleBlock is added, not
        // a StartTag or an EndTag.
        if (tag.name.equals("style")) {
            ParsedDocument.StyleBlock block = new ParsedDocument.StyleBlock();
            block.tag = tag;
            if (!selfClosing) {
                block.content.append(rawContent("style"));
            }
            tokens.add(block);
            return;
        }
        // The check runs before the tag is added, so when it throws, the meta tag is not in the
        // token list.
        if (tag.name.equals("meta")) {
            checkCharset(tag.attributes);
        }
        tokens.add(tag);
        // For example, <br/> yields a StartTag followed by an EndTag with the same name and type.
        if (selfClosing) {
            ParsedDocument.EndTag end = new ParsedDocument.EndTag();
            end.name = tag.name;
            end.type = tag.type;
            tokens.add(end);
        }
    }

    // the text up to </name ...> (any case); pos moves past the end tag
    private String rawContent(String name) {
        // Only the characters of name after "</" are compared, ignoring case. If no match is
        // found, the rest of the document becomes the content and pos reaches the end.
        int end = src.indexOf("</", pos);
        while (end >= 0 && !src.regionMatches(true, end + 2, name, 0, name.length())) {
            end = src.indexOf("</", end + 2);
        }
        if (end < 0) {
            end = src.length();
        }
        String content = src.substring(pos, end);
        pos = end;
        skipPast(">");
        return content;
    }

    /**
     * The charset attribute is used first. Failing that, an http-equiv content-type gives the text
     * after "charset=" up to ';': content="text/html; charset=utf-8" gives "utf-8".
     */
    private void checkCharset(ParsedDocument.AttributeList attributes) throws ParseException {
        String charset = attributes.getValue("charset");
        if (charset == null && "content-type".equalsIgnoreCase(attributes.getValue("http-equiv"))) {
            String content = attributes.getValue("content");
            // The search ignores case, but the substring is taken from the original content, so
            // the charset keeps its case.
            int at = content == null ? -1 : content.toLowerCase().indexOf("charset=");
            if (at >= 0) {
                charset = content.substring(at + "charset=".length());
                int semi = charset.indexOf(';');
                if (semi >= 0) {
                    charset = charset.substring(0, semi);
                }
            }
        }
        if (charset == null) {
            return;
        }
        charset = charset.trim().replace("\"", "").replace("'", "");
        // No exception is thrown for an empty value, a fixed encoding, an unknown reader encoding
        // or an equivalent charset.
        if (charset.length() == 0 || encodingFixed || encoding == null || sameCharset(charset, encoding)) {
            return;
        }
        throw new ParseException("ENCODING_CHANGE: " + charset);
    }

    /**
     * Three tests are tried in turn: equality ignoring case, Context.sameCharset on the
     * upper-cased names, and finally Java's charset aliases, so "UTF8" and "UTF-8" match.
     */
    private static boolean sameCharset(String a, String b) {
        if (a.equalsIgnoreCase(b) || Context.sameCharset(a.toUpperCase(), b.toUpperCase())) {
            return true;
        }
        try {
            return Charset.forName(a).equals(Charset.forName(b));
        } catch ( Exception e ) {
            return false;
        }
    }

    // a tag name: letters, digits, '-', ':' and '_', lower-cased
    private String readName() {
        int start = pos;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != ':' && c != '_') {
                break;
            }
            pos++;
        }
        return src.substring(start, pos).toLowerCase();
    }

    // a quoted or unquoted attribute value, raw
    private String readValue() {
        if (pos >= src.length()) {
            return "";
        }
        // A quoted value ends at the matching quote, and an unclosed one runs to the end. An
        // unquoted value ends only at '>' or whitespace, so in href=a/> the value is "a/" and the
        // tag does not self-close.
        char quote = src.charAt(pos);
        if (quote == '"' || quote == '\'') {
            int end = src.indexOf(quote, pos + 1);
            if (end < 0) {
                end = src.length();
            }
            String value = src.substring(pos + 1, end);
            // Math.min keeps pos at the end when the quote was never closed.
            pos = Math.min(end + 1, src.length());
            return value;
        }
        int start = pos;
        while (pos < src.length() && src.charAt(pos) != '>' && !Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
        return src.substring(start, pos);
    }

    private void skipWhitespace() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    private void skipPast(String marker) {
        // A missing marker moves pos to the end, which ends the main loop.
        int end = src.indexOf(marker, pos);
        pos = end < 0 ? src.length() : end + marker.length();
    }

    // splits text at newlines into Text and LineBreak tokens; '\r' is dropped
    private void addText(String text) {
        // Each '\n' yields one LineBreak and empty pieces yield no Text, so "a\r\nb" gives Text
        // "a", LineBreak, Text "b".
        int start = 0;
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            String part = text.substring(start, nl < 0 ? text.length() : nl).replace("\r", "");
            if (part.length() > 0) {
                ParsedDocument.Text token = new ParsedDocument.Text();
                // Entities are decoded one piece at a time, so a reference split by a newline
                // stays undecoded.
                token.text = ParsedDocument.decodeValue(part);
                tokens.add(token);
            }
            if (nl < 0) {
                break;
            }
            tokens.add(new ParsedDocument.LineBreak());
            start = nl + 1;
        }
    }
}
