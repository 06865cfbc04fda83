/*
 * Turns the token list of a ParsedDocument into a well-formed one: a single <html> around a <head>
 * (title, meta, link, base, style) and a <body>, both implied when missing, and an end tag for
 * every start tag. Elements whose end tag HTML lets authors omit (p, li, td, tr, option, dt/dd)
 * and void elements are closed here; stray end tags are dropped. One stack of open start tags
 * does it all.
 */
package org.wellarel.html.box;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.wellarel.html.parser.ParsedDocument;

public class TreeNormalizer {

    private static final HashSet VOID = set("br img meta link base hr input col area param wbr");
    private static final HashSet HEAD_TAGS = set("title meta link base");
    /** Start tags that close an open <p>; an open element of this kind also ends the search for it. */
    private static final HashSet CLOSES_P = set("div p h1 h2 h3 h4 h5 h6 ul ol li menu dir table pre"
            + " blockquote form hr dl dt dd address center section article header footer nav main aside"
            + " figure fieldset");

    private final List out = new ArrayList();
    private final List stack = new ArrayList();  // open StartTags, innermost last
    private final List pendingComments = new ArrayList();
    private boolean htmlOpen;
    private int headState;  // 0 not yet opened, 1 open, 2 closed
    private boolean bodyOpen;
    private boolean afterBody;  // </body> or </html> seen

    private TreeNormalizer() {
    }

    public static List normalize(ParsedDocument doc, boolean debug) {
        TreeNormalizer normalizer = new TreeNormalizer();
        List tokens = doc.getTokens();
        for (int i = 0; i < tokens.size(); i++) {
            normalizer.add((ParsedDocument.Token) tokens.get(i));
        }
        normalizer.ensureBody(null);
        normalizer.closeTo(0);
        if (debug) {
            normalizer.print();
        }
        return normalizer.out;
    }

    private void add(ParsedDocument.Token token) {
        if (token instanceof ParsedDocument.Comment) {
            if (htmlOpen) {
                out.add(token);
            } else {
                pendingComments.add(token);
            }
        } else if (token instanceof ParsedDocument.StyleBlock) {
            if (!bodyOpen) {
                openHead();
            }
            out.add(token);
        } else if (token instanceof ParsedDocument.Text || token instanceof ParsedDocument.LineBreak) {
            addText(token);
        } else if (token instanceof ParsedDocument.StartTag) {
            addStart((ParsedDocument.StartTag) token);
        } else if (token instanceof ParsedDocument.EndTag) {
            addEnd((ParsedDocument.EndTag) token);
        }
    }

    private void addText(ParsedDocument.Token token) {
        boolean blank = !(token instanceof ParsedDocument.Text)
                || ((ParsedDocument.Text) token).text.trim().length() == 0;
        if (bodyOpen) {
            if (!blank || !afterBody) {
                out.add(token);
            }
        } else if (headState == 1 && (blank || "title".equals(top().name))) {
            out.add(token);
        } else if (!blank) {
            ensureBody(null);
            out.add(token);
        }
        // blank text outside head and body is dropped
    }

    private void addStart(ParsedDocument.StartTag tag) {
        String name = tag.name;
        if (name.equals("html")) {
            ensureHtml(tag);
            return;
        }
        if (name.equals("head")) {
            if (headState == 0 && !bodyOpen) {
                ensureHtml(null);
                push(tag);
                headState = 1;
            }
            return;
        }
        if (name.equals("body")) {
            ensureBody(tag);
            return;
        }
        if (!bodyOpen && HEAD_TAGS.contains(name)) {
            openHead();
            closeTo(indexOf("head") + 1);  // e.g. an unclosed <title>
        } else {
            ensureBody(null);
            if (CLOSES_P.contains(name)) {
                closeOpen(set("p"), CLOSES_P);
            }
            if (name.equals("li")) {
                closeOpen(set("li"), set("ul ol menu dir"));
            } else if (name.equals("td") || name.equals("th")) {
                closeOpen(set("td th"), set("tr table"));
            } else if (name.equals("tr")) {
                closeOpen(set("tr"), set("table thead tbody tfoot"));
            } else if (name.equals("thead") || name.equals("tbody") || name.equals("tfoot")) {
                int table = indexOf("table");
                if (table >= 0) {
                    closeTo(table + 1);
                }
            } else if (name.equals("option")) {
                closeOpen(set("option"), set("select"));
            } else if (name.equals("dt") || name.equals("dd")) {
                closeOpen(set("dt dd"), set("dl"));
            }
        }
        if (VOID.contains(name)) {
            out.add(tag);
            out.add(endTag(tag));
        } else {
            push(tag);
        }
    }

    private void addEnd(ParsedDocument.EndTag tag) {
        String name = tag.name;
        if (name.equals("html") || name.equals("body")) {
            afterBody = bodyOpen;
            return;  // closed at the end of the document
        }
        if (name.equals("head")) {
            if (headState == 1) {
                closeTo(indexOf("head") + 1);  // the head itself stays open until the body starts
            }
            return;
        }
        int index = indexOf(name);
        if (index >= 0) {
            closeTo(index);
        }
    }

    private void ensureHtml(ParsedDocument.StartTag tag) {
        if (htmlOpen) {
            return;
        }
        push(tag != null ? tag : synthetic("html"));
        htmlOpen = true;
        out.addAll(pendingComments);
        pendingComments.clear();
    }

    private void openHead() {
        ensureHtml(null);
        if (headState == 0) {
            push(synthetic("head"));
            headState = 1;
        }
    }

    private void ensureBody(ParsedDocument.StartTag tag) {
        if (bodyOpen) {
            return;
        }
        openHead();
        if (headState == 1) {
            closeTo(indexOf("head"));
            headState = 2;
        }
        push(tag != null ? tag : synthetic("body"));
        bodyOpen = true;
    }

    // closes the innermost open element named in names unless an element named in stops comes first
    private void closeOpen(HashSet names, HashSet stops) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            String name = ((ParsedDocument.StartTag) stack.get(i)).name;
            if (names.contains(name)) {
                closeTo(i);
                return;
            }
            if (stops.contains(name) || name.equals("body")) {
                return;
            }
        }
    }

    // the innermost open element with the name inside html/head/body (which are never matched), or -1
    private int indexOf(String name) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            String open = ((ParsedDocument.StartTag) stack.get(i)).name;
            if (open.equals(name)) {
                return i;
            }
            if (open.equals("body") || open.equals("head") || open.equals("html")) {
                return -1;
            }
        }
        return -1;
    }

    // closes the open elements from the innermost one down to stack index 'index'
    private void closeTo(int index) {
        if (index < 0) {
            return;
        }
        while (stack.size() > index) {
            out.add(endTag((ParsedDocument.StartTag) stack.remove(stack.size() - 1)));
        }
    }

    private void push(ParsedDocument.StartTag tag) {
        out.add(tag);
        stack.add(tag);
    }

    private ParsedDocument.StartTag top() {
        return (ParsedDocument.StartTag) stack.get(stack.size() - 1);
    }

    private static ParsedDocument.StartTag synthetic(String name) {
        ParsedDocument.StartTag tag = new ParsedDocument.StartTag();
        tag.name = name;
        tag.type = DisplayTypes.forTag(name);
        return tag;
    }

    private static ParsedDocument.EndTag endTag(ParsedDocument.StartTag start) {
        ParsedDocument.EndTag end = new ParsedDocument.EndTag();
        end.name = start.name;
        end.type = start.type;
        return end;
    }

    private static HashSet set(String names) {
        return new HashSet(Arrays.asList(names.split(" ")));
    }

    private void print() {
        String indent = "";
        for (int i = 0; i < out.size(); i++) {
            Object token = out.get(i);
            if (token instanceof ParsedDocument.EndTag) {
                indent = indent.substring(2);
            }
            System.out.println(indent + token);
            if (token instanceof ParsedDocument.StartTag) {
                indent += "  ";
            }
        }
    }
}
