/*
 * Turns one HTML document into a tree of layout boxes plus a collected style sheet, and builds a
 * table of contents from the document's headings. A constructor records where the HTML comes from,
 * and initialize prepares the resource loader and style builder. buildContext then calls
 * parseSource, which fetches or reads the markup and re-parses when the markup asks for a
 * different encoding. The normalized token list is walked once while two stacks stay in step: one
 * of open box elements and one of merged style maps. createNode and mergeStyles turn each tag's
 * attributes into these maps, and buildTocEntry fills the first table with one row per heading
 * after the walk.
 */
package org.wellarel.html.box;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.wellarel.net.LegacySslFetcher;
import org.wellarel.net.JavaResourceFetcher;
import org.wellarel.net.ConnectionSettings;
import org.wellarel.html.box.css.AttributeStyles;
import org.wellarel.html.box.css.StyleBuilder;
import org.wellarel.html.parser.HtmlParser;
import org.wellarel.html.parser.ParsedDocument;
import org.wellarel.pd4ml.pdf.PdfGraphics;

/**
 * Keeps per-document parse state in instance fields, so each instance is meant for one
 * buildContext run. The display-type constants compared throughout (BODY, TABLE, H1 and so on)
 * come from DisplayTypes.
 */
public class HtmlDocumentParser extends DisplayTypes
{
    /**
     * Set only by the URL constructor. When it is non-null, each parseSource attempt fetches the
     * bytes again and builds its own reader.
     */
    private URL sourceUrl     = null;
    /**
     * Supplied by the reader and string constructors; parseSource replaces it with a reader over
     * fetched bytes when sourceUrl is set.
     */
    private Reader reader     = null;
    /**
     * Base for resolving stylesheet links and for naming additional styles. buildContext defaults
     * it to "file:." when null, and an absolute href on an ANCHOR tag can replace it unless
     * baseUrlExplicit is set.
     */
    private URL baseUrl       = null;
    /**
     * True only when a reader or string constructor got a non-null base URL. The URL constructor
     * leaves it false, so an ANCHOR href can still override the source location.
     */
    private boolean baseUrlExplicit = false;
    private org.wellarel.net.ResourceLoader loader;
    private ConnectionSettings settings;
    /**
     * Copied from the shrink argument and handed to the Context built in buildContext.
     */
    private boolean lenient;
    private StyleBuilder styleBuilder;
    private boolean encodingFixed   = false;
    /**
     * Null means parseSource decodes fetched bytes with the platform default charset and then
     * records that charset's name here.
     */
    private String encoding;
    private boolean timing   = false;
    private boolean debug    = false;
    private long startTime   = 0;
    /**
     * Passed to StyleBuilder and to AttributeStyles.convert so attribute-derived sizes are scaled.
     */
    private double scale = -1;
    /**
     * Scanned by applyAdditionalStyles; the scan stops at the first null entry.
     */
    private AdditionalStyle[] additionalStyles;

    /**
     * The third string argument is forwarded to initialize in the media-type position, and the
     * browser name is passed as null. The encoding is stored after initialize so parseSource
     * starts with it.
     */
    public HtmlDocumentParser(URL inputURL, String imageRepository, String cssAppliedOnLoad, String proxy,
                              String encoding, boolean shrink, String userAgent, ConnectionSettings settings, boolean  debug, org.wellarel.net.ResourceLoader loader, double scale
    )
    {
        sourceUrl = inputURL;
        baseUrl = sourceUrl;
        initialize(imageRepository, shrink, userAgent, settings, debug, loader, cssAppliedOnLoad,
                null, proxy, scale);
        this.encoding = encoding;
    }

    /**
     * A non-null baseUrl here is treated as explicit, so ANCHOR hrefs in the markup cannot replace
     * it.
     */
    public HtmlDocumentParser(java.io.Reader htmlContent, URL baseUrl, String imageRepository,
                              String mediaType, String browserName, String proxy, boolean shrink,
                              String userAgent, ConnectionSettings settings, boolean  debug,
                              org.wellarel.net.ResourceLoader loader, double scale
    )
    {
        reader = htmlContent;
        this.baseUrl = baseUrl;
        if (baseUrl != null) {
            baseUrlExplicit = true;
        }
        initialize(imageRepository, shrink, userAgent, settings, debug, loader, mediaType, 
                browserName, proxy, scale
        );
    }

    /**
     * Wraps the string in a StringReader. That reader supports reset(), which parseSource needs to
     * re-read the text when the markup declares a different encoding.
     */
    public HtmlDocumentParser(String htmlDocument, URL baseUrl, String imageRepository,
                              String mediaType, String browserName, String proxy, boolean shrink,
                              String userAgent, ConnectionSettings settings, boolean  debug,
                              org.wellarel.net.ResourceLoader loader, double scale
    )
    {
        reader = new StringReader(htmlDocument);
        this.baseUrl = baseUrl;
        if (baseUrl != null) {
            baseUrlExplicit = true;
        }
        initialize(imageRepository, shrink, userAgent, settings, debug, loader, mediaType,
                browserName, proxy, scale
        );
    }

    /**
     * Shared setup for all constructors; it must run before buildContext because it creates the
     * loader and styleBuilder that the parse depends on.
     */
    private void initialize(String imageStore, boolean shrink, String userAgent,
                            ConnectionSettings settings, boolean debug, org.wellarel.net.ResourceLoader loader,
                            String mediaType, String browserName, String proxy, double scale
    )
    {
        lenient = shrink;
        this.debug = debug;
        this.scale = scale;
        // A null settings object is replaced with defaults so the fetchers in parseSource can
        // always receive one.
        if (settings == null) {
            settings = new ConnectionSettings();
        }
        this.settings = settings;
        // A caller-supplied loader is used as is; otherwise one is built from the user agent,
        // image store, media type, browser name and proxy arguments.
        if (loader != null) {
            this.loader = loader;
        } else {
            this.loader = new org.wellarel.net.ResourceLoader(
                    null, null,
                    userAgent, settings, imageStore, mediaType,
                    browserName, proxy, false, this.debug
            );
        }

        // Only checks that the CSS parser class can be loaded; on failure it prints a message and
        // setup continues.
        try {
            Class.forName("com.steadystate.css.parser.SACParser");
        } catch ( ClassNotFoundException e ) {
            System.err.println("\nError. ss_css2.jar is not in the classpath. See README.txt\n");
        }
        styleBuilder =  new StyleBuilder(this.loader, this.debug, scale);

        // A FileNotFoundException from loading the image store is printed and otherwise ignored.
        if ( imageStore != null ) {
            try {
                org.wellarel.image.ImageStore.load(imageStore, this.loader, debug);
            } catch ( FileNotFoundException e ) {
                System.err.println(e.getMessage());
            }
        }
        // Reference point for the elapsed milliseconds printed by logTime.
        startTime = System.currentTimeMillis();
    }

    public void setTiming(boolean timing) {
        this.timing = timing;
    }

    /**
     * Returns null when parsing fails, after printing the stack trace. Otherwise it returns a
     * Context holding the box tree, meta attributes, the first-table contents tree and the
     * collected style sheet.
     */
    public Context buildContext()
    {
        // The MalformedURLException is ignored, so baseUrl could stay null, though "file:." parses
        // with the standard URL handlers.
        if (baseUrl == null) {
            try {
                baseUrl = new URL("file:.");
            } catch ( MalformedURLException e ) {
            }
        }

        Context context = new Context(new org.wellarel.config.Config(loader), lenient);
        context.setDebug(debug);
        context.setUrl(baseUrl);

        // parse and normalize the document into the memory tree
        ParsedDocument document;
        try {
            // The attempt counter starts at 1, which allows the initial parse plus up to two
            // re-parses for declared encodings.
            document = parseSource(1, getEncoding(), isEncodingFixed());
            logTime("parsed");
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
            return null;
        } catch ( IOException e ) {
            e.printStackTrace();
            return null;
        } catch ( org.wellarel.html.parser.ParseException e ) {
            e.printStackTrace();
            return null;
        }
        // Read after parsing because parseSource may have replaced the encoding with the platform
        // default or with the one the markup declared.
        context.setEncoding(getEncoding());

        java.util.List tokens;
        tokens = TreeNormalizer.normalize(document, debug);
        logTime("normalized");

        // Applies additional styles whose applied flag is false before any token is seen; the
        // others wait for the first BODY start tag.
        applyAdditionalStyles(true);

        boolean bodyFound = false;
        // elementStack holds open container boxes; its top is the parent for new boxes and text.
        // styleStack holds one merged style map per open tag, and it is seeded with an empty map
        // so the root tag has a frame to merge with.
        Stack elementStack = new Stack();
        Stack styleStack = new Stack();
        HashMap map = new HashMap();
        styleStack.push(map);
        boolean inHead = false;
        // Set after text or an inserted space, and cleared by every start and end tag. It decides
        // whether later text may be joined to the previous text and whether a line break becomes a
        // space.
        boolean wantSpace = false;
        // Only the first TABLE start tag becomes the contents table; headers collects the heading
        // boxes whose rows are added to it after the walk.
        TableElement firstTable = null;
        ArrayList headers = new ArrayList();
        HashMap tocTableStyles = null;
        int tocAnchorIndex = 0;
        BoxElement parentElement = null;
        for (ParsedDocument.Token token : (List<ParsedDocument.Token>) tokens) {
            if (token == null) {
                continue;
            }
            if (elementStack.size() == 0 &&
                    !(token instanceof ParsedDocument.StartTag)
            ) {
            }

            // The parent is taken before the token is handled, so a box pushed by this token only
            // becomes a parent for later tokens.
            parentElement = !elementStack.isEmpty()? (BoxElement)elementStack.peek() : null;
            if (token instanceof ParsedDocument.StyleBlock) {
                ParsedDocument.StyleBlock styleBlock = (ParsedDocument.StyleBlock)token;
                String rulesText = styleBlock.content.toString();
                String rulesMedia = styleBlock.tag.attributes.getValue("media");
                // Only a style block with no media attribute, or one exactly equal to "screen" or
                // "all" ignoring case, is used. For example, media="screen, print" is skipped.
                if (rulesMedia != null && !rulesMedia.equalsIgnoreCase("screen") && !rulesMedia.equalsIgnoreCase("all")) {
                    continue;
                }
                styleBuilder.addStyleSheet(rulesText, baseUrl, false);
            } else if (token instanceof ParsedDocument.Comment) {
                // ignore
            } else if (token instanceof ParsedDocument.StartTag) {
                ParsedDocument.StartTag tag = (ParsedDocument.StartTag)token;
                DisplayType tagDisplay = tag.type;
                wantSpace = false;

                // set baseUrl from the tag's href unless it was given explicitly
                if (tagDisplay == ANCHOR) {
                    // new URL(href) accepts only absolute URLs; a relative href throws
                    // MalformedURLException and leaves baseUrl unchanged.
                    String href = tag.attributes.getValue("href");
                    if (href != null && !baseUrlExplicit) {
                        try {
                            baseUrl = new URL(href);
                            context.setUrl(baseUrl);
                        } catch ( MalformedURLException e ) {
                        }
                    }
                }

                // check if <body> tag found in the html
                if (tagDisplay == BODY) {
                    // A BODY start tag always ends the head. The body-phase additional styles are
                    // applied only at the first one, so repeated body tags do not add them twice.
                    inHead = false;
                    if (!bodyFound) {
                        applyAdditionalStyles(false);
                        bodyFound = true;
                    }
                }

                // Meta names are lower-cased before storage, so <meta name="Author"> and <meta
                // name="author"> share one key.
                if ( inHead && tagDisplay == META) {
                    if (tag.attributes != null) {
                        String metaName = tag.attributes.getValue("name");
                        String metaContent = tag.attributes.getValue("content");
                        if (metaName != null && metaContent != null) {
                            context.addAttribute(metaName.toLowerCase(), metaContent);
                        }
                    }
                }

                // A LINK tag in the head is handled only here and pushes no style frame; the
                // matching end-tag branch skips the pop for the same case.
                if ( inHead && tagDisplay == LINK ) {
                    String rel = tag.attributes == null ? null : tag.attributes.getValue("rel");
                    if (rel != null && rel.equalsIgnoreCase("stylesheet")) {
                        String type = tag.attributes.getValue("type");
                        if (type != null && !type.equalsIgnoreCase("text/css")) {
                            continue;
                        }
                        String media = tag.attributes.getValue("media");
                        if (media != null && !media.equalsIgnoreCase("screen") && !media.equalsIgnoreCase("all")) {
                            continue;
                        }
                        String href = tag.attributes.getValue("href");
                        if (href != null) {
                            try {
                                // The href is resolved against baseUrl, so relative stylesheet
                                // paths work here, unlike ANCHOR hrefs.
                                URL uRef = new URL(baseUrl, href);
                                log("loading CSS file " + uRef.toString());
                                try {
                                    byte[] buffer = loader.loadBytes(uRef.toString());
                                    if (buffer == null) {
                                        log("can not read " + uRef.toString());
                                        continue;
                                    }
                                    // Decoded with the platform default charset, whatever the
                                    // document encoding is.
                                    String ccs = new String(buffer);
                                    styleBuilder.addStyleSheet(ccs, uRef, true);
                                } catch ( Throwable e ) {
                                    System.err.println("processing " + uRef.toString());
                                    e.printStackTrace(System.err);
                                }
                            } catch ( MalformedURLException e ) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // normal processing tag
                    if (tagDisplay == H1 || tagDisplay == H2 || tagDisplay == H3 ||
                            tagDisplay == H4 || tagDisplay == H5 || tagDisplay == H6)
                    {
                        // Numbers headings in document order as ptoc-0, ptoc-1 and so on. The
                        // attribute is added before createNode so it flows into the heading's
                        // style map, and buildTocEntry later reads the same key back from the
                        // heading.
                        tag.attributes.add(new ParsedDocument.Attribute("pd4ml-anchor-name", "ptoc-"+(tocAnchorIndex++)));
                    }
                    HashMap att_style = createNode(
                            tagDisplay,
                            tag.attributes,
                            elementStack
                    );
                    DisplayType dForParent = null;
                    if (parentElement != null) {
                        dForParent = parentElement.getDisplayType();
                    }
                    // A frame is pushed for every tag reaching this branch, leaf and skipped tags
                    // included, because the end-tag branch pops one frame for each of them.
                    HashMap allStyle = mergeStyles(dForParent,
                            styleStack.isEmpty()? null : (HashMap)styleStack.peek(),
                            att_style
                    );
                    styleStack.push(allStyle);

                    if (!tagDisplay.isSkipped()) {
                        if (tagDisplay == HEAD) {
                            inHead = true;
                        }
                        String cName = tag.attributes == null ? null : tag.attributes.getValue("class");
                        String idName = tag.attributes == null ? null : tag.attributes.getValue("id");
                        if (tagDisplay == BODY) {
                            inHead = false;
                            if (tag.attributes != null) {
                                String dir = tag.attributes.getValue("dir");
                                if (dir != null && dir.equalsIgnoreCase("rtl")) {
                                    context.setVisible(true);
                                }
                            }
                        }
                        // The first table gets cellspacing 0 and is resolved with the fixed class
                        // "ptoc-table" instead of its own class. tocTableStyles keeps its merged
                        // frame as the root style for the rows buildTocEntry adds.
                        if (tagDisplay == TABLE && firstTable == null) {
                            att_style.put("cellspacing", new Integer(0));
                            HashMap map1 = styleBuilder.resolveStyle(
                                    TABLE_ELEMENT,
                                    "ptoc-table",
                                    null, elementStack, att_style, ""
                            );
                            Element elm = BoxElement.createBox(
                                    parentElement,
                                    map1, TABLE_ELEMENT,
                                    context
                            );
                            if (elm != null) {
                                elm.setElementId(idName);
                                elm.setClassName("ptoc-table");
                                firstTable = (TableElement)elm;
                                elementStack.push(elm);
                                tocTableStyles = allStyle;
                                // An integer value under "pncorr" in the resolved map is passed to
                                // context.setLevel.
                                Object o = map1.get("pncorr");
                                if (o instanceof Integer) {
                                    context.setLevel(((Integer)o).intValue());
                                }
                            }
                        } else if (!tagDisplay.isLeaf()) {
                            // Container boxes created inside the head get no parent box.
                            if (inHead) {
                                // elements in the head get no parent
                                parentElement = null;
                            }
                            // allStyle keeps every key of the enclosing frame, so a display of
                            // none set on an ancestor shows up here too. The map is copied before
                            // writing, so the map already given to mergeStyles stays unchanged.
                            if (tagDisplay == DIV &&
                                    "none".equalsIgnoreCase((String)allStyle.get("display")))
                            {
                                att_style = (HashMap)att_style.clone();
                                att_style.put("display", "none");
                            }
                            Element elm = BoxElement.createBox(
                                    parentElement,
                                    att_style, tagDisplay,
                                    context
                            );
                            if (elm != null) {
                                elm.setElementId(idName);
                                elm.setClassName(cName);
                                // The first container box created while the element stack is empty
                                // becomes the context's renderer, the root of the box tree.
                                if (elementStack.size() == 0) {
                                    context.setRenderer((BoxElement)elm);
                                }
                                elementStack.push(elm);
                                if (tagDisplay == H1 || tagDisplay == H2 || tagDisplay == H3 ||
                                        tagDisplay == H4 || tagDisplay == H5 || tagDisplay == H6)
                                {
                                    headers.add(elm);
                                }
                            }
                        } else {
                            if (tagDisplay == B || tagDisplay == I || tagDisplay == INHERIT_SPAN) {
                                att_style.putAll(allStyle);  // these take over the merged styles
                            }
                            Element elm = BoxElement.createBox(
                                    parentElement,
                                    att_style, tagDisplay,
                                    context
                            );
                            if (elm != null) {
                                elm.setElementId(idName);
                                elm.setClassName(cName);
                            }
                        }
                    }
                }
            } else if (token instanceof ParsedDocument.EndTag) {
                ParsedDocument.EndTag tag = (ParsedDocument.EndTag)token;
                wantSpace = false;
                if (tag.type == HEAD) {
                    inHead = false;
                }
                // Matches the start-tag branch, where a head LINK pushed no style frame.
                if (inHead && tag.type == LINK) {
                    // no style frame was pushed for it
                    continue;
                }
                styleStack.pop();

                // Leaf and skipped tags have no entry on elementStack, so popping one here would
                // remove their parent.
                if (tag.type.isLeaf() || tag.type.isSkipped()) {
                    continue;
                }
                Node node = (Node)elementStack.pop();
                if (tag.type != node.getDisplayType()) {
                }
                if (node.getDisplayType() == TABLE_ELEMENT) {
                    ((TableElement)node).finish();
                }
            } else if (token instanceof ParsedDocument.Text) {
                ParsedDocument.Text text = (ParsedDocument.Text)token;
                // Text directly inside a SPAN_TEXT parent in the head is joined into the context
                // label with single spaces; "A" then "B" gives "A B".
                if (inHead && parentElement.getDisplayType() == SPAN_TEXT) {
                    context.setLabel(context.getLabel() == null?
                            text.text : context.getLabel() + " " + text.text
                    );
                } else {
                    HashMap att_style = (HashMap)styleStack.peek();
                    // ignoring text under the stopped element
                    if (att_style != null &&
                            "none".equalsIgnoreCase((String)att_style.get("display")))
                    {
                        continue;
                    }
                    // Text inside a textarea is stored on the textarea box as an entry, with the
                    // box's hash code as its value, instead of becoming a text node.
                    if (parentElement != null && !inHead && parentElement.getDisplayType() == TEXTAREA) {
                        ((InputElement)parentElement).addAttribute(
                                text.text, 
                                "" + parentElement.hashCode(),
                                null
                        );
                        continue;
                    }
                    // Option text is added to the enclosing select as an entry. The option's value
                    // property is used, or the option box's hash code if it has none, together
                    // with its selected property.
                    if (parentElement != null && !inHead && parentElement.getDisplayType() == OPTION && 
                          parentElement.getParent().getDisplayType() == SELECT)
                    {
                        String value = parentElement.getStringProperty("value", null, false);
                        String selected = parentElement.getStringProperty("selected", null, false);
                        if (value == null) {
                            value = "" + parentElement.hashCode();
                        } 
                        ((InputElement)parentElement.getParent()).addAttribute(
                                text.text,
                                value,
                                selected
                        );
                        continue;
                    }
                    // Text is dropped when there is at most one open container, that is when it
                    // sits directly under the root box or outside any box.
                    if (elementStack.size() <= 1) {
                        continue;
                    }
                    boolean ignoreLF;
                    ignoreLF = !("pre".equalsIgnoreCase(parentElement.getWhiteSpace()));
                    // Outside pre white-space, text that follows earlier text in a normal block is
                    // first offered to the block's appendText. A new text node is created only if
                    // the block declines.
                    if (ignoreLF && wantSpace &&
                            parentElement instanceof BlockElement &&
                            !parentElement.isRawText() 
                    ) {
                        if (!((BlockElement)parentElement).appendText(text.text)) {
                            new TextNode(parentElement, 
                                    (HashMap)styleStack.peek(),
                                    DisplayTypes.TEXT, 
                                    text.text,
                                    context
                            );
                        }
                        continue;
                    }

                    boolean alloc = true;
                    // In blocks that skip blank text, a run made only of whitespace, such as "\n
                    // ", creates no node and does not set wantSpace.
                    if (ignoreLF &&
                            parentElement instanceof BlockElement &&
                            parentElement.skipsBlankText()
                    )
                    {
                        alloc = false;
                        for (int iText = 0; iText < text.text.length(); iText++) {
                            if (!Character.isWhitespace(text.text.charAt(iText))) {
                                alloc = true;
                            }
                        }
                    }

                    if (alloc) {
                        wantSpace = true;
                        new TextNode(parentElement,
                                (HashMap)styleStack.peek(),
                                DisplayTypes.TEXT, 
                                text.text,
                                context
                        );
                    }
                }
            } else if (token instanceof ParsedDocument.LineBreak) {
                // Line breaks inside the head, and those with at most one open container, produce
                // nothing.
                if (!inHead) {
                    if (elementStack.size() <= 1) {
                        continue;
                    }
                    boolean normalize;
                    normalize = !("pre".equalsIgnoreCase(parentElement.getWhiteSpace()));
                    if (normalize) {
                        if (parentElement instanceof BlockElement && !parentElement.isRawText()) {
                            // After text, a space is added only if the block does not already end
                            // with one and is neither NO_WHITESPACE nor HEAD. Right after a tag,
                            // where wantSpace is false, one space is added and wantSpace is set.
                            if (wantSpace) {
                                if (!parentElement.endsWithSpace() && 
                                        parentElement instanceof BlockElement &&
                                        parentElement.getDisplayType() != NO_WHITESPACE &&
                                        parentElement.getDisplayType() != HEAD                                        
                                )
                                {
                                    new TextNode(parentElement, 
                                            (HashMap)styleStack.peek(),
                                            DisplayTypes.TEXT, 
                                            " ",
                                            context
                                    );                                    
                                }
                            } else {
                                wantSpace = true;
                                new TextNode(parentElement, 
                                        (HashMap)styleStack.peek(),
                                        DisplayTypes.TEXT, 
                                        " ",
                                        context
                                );
                            }
                        }
                    } else {
                        // Under pre white-space the break is kept as a line-break node rather than
                        // turned into a space.
                        new LineBreakNode(parentElement, context);
                    }
                }
            }
        }
        // Contents rows are built only when both a first table and at least one heading exist. The
        // table is finished after its rows are added and then registered with the context through
        // setParent.
        if (firstTable != null && !headers.isEmpty()) {
            context.setModified(true);
            for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
                BlockElement header = (BlockElement) iterator.next();
                buildTocEntry(firstTable, header, tocTableStyles);
            }
            firstTable.finish();
            context.setParent(firstTable);
        }
        logTime("structured");
        // Taken after the walk so it includes style blocks, linked stylesheets and both phases of
        // additional styles.
        context.setStyleSheet(styleBuilder.getStyleSheet());
        return context;
    }

    // applies the additional styles whose flag differs from the given one
    private void applyAdditionalStyles(boolean before) {
        // Entries are run in array order and each adds a sheet to styleBuilder, so later entries
        // come later in the collected style sheet.
        if (additionalStyles == null) {
            return;
        }
        for (int i = 0; i < additionalStyles.length; i++) {
            AdditionalStyle as = additionalStyles[i];
            if (as == null) {
                break;
            }
            if (as.applied != before) {
                URL u = baseUrl;
                try {
                    // Inline text gets a made-up location "addStyle[i]" resolved against baseUrl,
                    // which names it in logs and in the style builder. If that URL cannot be
                    // built, baseUrl itself is used.
                    u = new URL(baseUrl, "addStyle[" + i + "]");
                } catch ( MalformedURLException e ) {
                }
                String css = null;
                boolean path = false;
                if (as.hasUrl()) {
                    path = true;
                    u = as.cssUrl;
                    log("loading additional CSS file " + u.toString());
                    // A URL entry whose content cannot be loaded is logged and skipped; the
                    // remaining entries are still processed.
                    byte[] buffer = loader.loadBytes(u.toString());
                    if (buffer == null) {
                        log("can not read " + u.toString());
                        continue;
                    }
                    css = new String(buffer);
                } else {
                    css = as.cssText;
                    log("loading additional stylesheet " + u.toString());
                }

                try {
                    // The third argument is true only for sheets loaded from a URL, the same as
                    // for linked stylesheets in buildContext.
                    styleBuilder.addStyleSheet(css, u, path);
                } catch ( Throwable e ) {
                    System.err.println("processing " + u.toString());
                    e.printStackTrace(System.err);
                }
            }
        }

    }

    /**
     * Text placed in the right column of each contents row when page numbers are shown.
     */
    static private final String PAGE_NUMBER_PREFIX = "###";

    // adds one table-of-contents row (caption and page number) for a heading
    private void buildTocEntry(
            TableElement toc, BlockElement header,
            HashMap map
    )
    {
        // Maps H1 to H6 to 1 to 6, which picks the row classes ptoc1-style-left through
        // ptoc6-style-right. Any other box adds no row.
        int level = 0;

        if (header.getDisplayType() == H1) {
            level = 1;
        } else if (header.getDisplayType() == H2) {
            level = 2;
        } else if (header.getDisplayType() == H3) {
            level = 3;
        } else if (header.getDisplayType() == H4) {
            level = 4;
        } else if (header.getDisplayType() == H5) {
            level = 5;
        } else if (header.getDisplayType() == H6) {
            level = 6;
        } else {
            return;
        }
        String title = header.getTextContent();
        String anchor = header.getStringProperty("pd4ml-anchor-name", null, false);
        // A heading without the anchor name added in buildContext adds no row, since the links and
        // the handler key depend on it.
        if (anchor == null) {
            return;
        }

        Stack ml = new Stack();
        ml.push(toc);
        Stack stack = new Stack();
        stack.push(map);
        ParsedDocument.AttributeList table_attributes = new ParsedDocument.AttributeList();
        // createNode reads table_attributes during the call, so the list can be cleared and reused
        // for each following part of the row.
        HashMap att_style = createNode(DIV, table_attributes, ml);

        HashMap allStyle = mergeStyles(TABLE_ELEMENT, (HashMap)stack.peek(), att_style);
        stack.push(allStyle);
        Element divElement = BoxElement.createBox(
                toc,
                att_style, DIV,
                toc.getContext()
        );
        ml.push(divElement);

        table_attributes.clear();
        // If the heading's "pd4toc" string contains "nopagenum", the row uses the "-justcaption"
        // column classes and empty page-number text. For example, "pd4toc: nopagenum" gives a
        // caption-only row.
        String om = header.getString("pd4toc","");
        boolean nopagenum = false;
        if (om.indexOf("nopagenum") >= 0) {
            nopagenum = true;
        }

        String pnLink = PAGE_NUMBER_PREFIX;
        if (nopagenum) {
            pnLink = "";
            table_attributes.add(new ParsedDocument.Attribute("class", "ptoc-left-col-justcaption"));
        } else {
            table_attributes.add(new ParsedDocument.Attribute("class", "ptoc-left-col"));
        }
        HashMap leftColumnStyle = createNode(BLOCK, table_attributes, ml);
        stack.push(mergeStyles(DIV, (HashMap)stack.peek(), leftColumnStyle));
        Element leftColumn = BoxElement.createBox(
                divElement,
                leftColumnStyle, BLOCK,
                toc.getContext()
        );

        if (leftColumn != null) {
            if (nopagenum) {
                leftColumn.setClassName("ptoc-left-col-justcaption");
            } else {
                leftColumn.setClassName("ptoc-left-col");
            }
        }
        ml.push(leftColumn);
        table_attributes.clear();
        table_attributes.add(new ParsedDocument.Attribute("href", "#"+anchor));
        table_attributes.add(new ParsedDocument.Attribute("pd4ml-anchor-href", "#"+anchor));
        table_attributes.add(new ParsedDocument.Attribute("class", "ptoc-link"));
        // The link's style is resolved and merged as a frame for the caption span, but no link box
        // is created.
        HashMap leftLinkStyle = createNode(INLINE_LINK, table_attributes, ml);
        stack.push(mergeStyles(
                BLOCK, (HashMap)stack.peek(),
                leftLinkStyle
        ));

        table_attributes.clear();
        table_attributes.add(new ParsedDocument.Attribute("class", "ptoc"+level+"-style-left"));
        HashMap leftSpanStyle = createNode(SPAN, table_attributes, ml);
        stack.push(mergeStyles(
                BLOCK, (HashMap)stack.peek(),
                leftSpanStyle
        ));
        Element leftSpan = BoxElement.createBox(
                leftColumn,
                leftSpanStyle, SPAN,
                toc.getContext()
        );
        if (leftSpan != null) {
            leftSpan.setClassName("ptoc"+level+"-style-left");
        }
        ml.push(leftSpan);
        TextNode titleNode = new TextNode(
                leftSpan,
                (HashMap)stack.peek(),
                DisplayTypes.TEXT, 
                title,
                toc.getContext()
        );

        table_attributes.clear();
        if (nopagenum) {
            table_attributes.add(new ParsedDocument.Attribute("nopagenum", "true"));
        }
        // The italic box carries a nopagenum attribute when page numbers are off. Its merged
        // result is discarded and not pushed.
        HashMap italicStyle = createNode(I, table_attributes, ml);
        mergeStyles(SPAN, (HashMap)stack.peek(), italicStyle);
        BoxElement.createBox(
                leftSpan,
                italicStyle, I,
                toc.getContext()
        );

        // Three pops leave the stack at the row DIV frame, and two pops on ml leave toc and the
        // row DIV. The right column is therefore resolved as a sibling of the left one.
        stack.pop(); // span
        stack.pop(); // link
        stack.pop(); // left column

        ml.pop(); // span
        ml.pop(); // block

        table_attributes.clear();
        if (nopagenum) {
            table_attributes.add(new ParsedDocument.Attribute("class", "ptoc-right-col-justcaption"));
        } else {
            table_attributes.add(new ParsedDocument.Attribute("class", "ptoc-right-col"));
        }
        HashMap rightColumnStyle = createNode(BLOCK, table_attributes, ml);

        // The right half mirrors the left: column, link frame, span, then the page-number text.
        HashMap rightColumnMerged = mergeStyles(DIV, (HashMap)stack.peek(), rightColumnStyle);
        stack.push(rightColumnMerged);
        Element rightColumn = BoxElement.createBox(
                divElement,
                rightColumnStyle, BLOCK,
                toc.getContext()
        );
        if (rightColumn != null) {
            if (nopagenum) {
                rightColumn.setClassName("ptoc-right-col-justcaption");
            } else {
                rightColumn.setClassName("ptoc-right-col");
            }
        }
        ml.push(rightColumn);

        table_attributes.clear();
        table_attributes.add(new ParsedDocument.Attribute("href", "#"+anchor));
        table_attributes.add(new ParsedDocument.Attribute("pd4ml-anchor-href", "#"+anchor));
        table_attributes.add(new ParsedDocument.Attribute("class", "ptoc-link"));
        HashMap rightLinkStyle = createNode(INLINE_LINK, table_attributes, ml);
        stack.push(mergeStyles(
                BLOCK, (HashMap)stack.peek(),
                rightLinkStyle
        ));

        table_attributes.clear();
        table_attributes.add(new ParsedDocument.Attribute("class", "ptoc"+level+"-style-right"));
        HashMap rightSpanStyle = createNode(SPAN, table_attributes, ml);
        stack.push(mergeStyles(
                BLOCK, (HashMap)stack.peek(),
                rightSpanStyle
        ));
        Element rightSpan = BoxElement.createBox(
                rightColumn,
                rightSpanStyle, SPAN,
                toc.getContext()
        );
        if (rightSpan != null) {
            rightSpan.setClassName("ptoc"+level+"-style-right");
        }
        ml.push(rightSpan);
        TextNode pageNumberNode = new TextNode(
                rightSpan,
                (HashMap)stack.peek(),
                DisplayTypes.TEXT, 
                pnLink,
                toc.getContext()
        );

        // The page-number text node is registered with the context under the heading's anchor
        // name, the same name the row's links target.
        toc.getContext().putHandler(anchor, pageNumberNode);
    }

    /**
     * Returns a new map, and neither argument is modified. It copies prop, removes
     * background-color if display drops backgrounds, then copies from parent only the keys
     * StyleBuilder.isInherited accepts. For example, prop {color: red, margin: 5} and parent
     * {color: green, width: 10} give {color: green, margin: 5} if color is inherited and width is
     * not. prop must be non-null because it is cloned.
     */
    private HashMap mergeStyles(DisplayType display, HashMap prop, HashMap parent) {
        HashMap map = (HashMap)prop.clone();
        if (display != null && display.dropsBackground()) {
            map.remove("background-color");
        }
        // take over only the inherited properties
        for (Iterator iterator = parent.keySet().iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            if (StyleBuilder.isInherited(name)) {
                map.put(name, parent.get(name));
            }
        }
        return map;
    }

    /**
     * Turns a tag's attributes into its resolved style map. id, class and style are taken out, and
     * everything else goes through AttributeStyles.convert. resolveStyle then combines that map
     * with the class, id, ancestor stack and inline style text.
     */
    private HashMap createNode(DisplayType element, ParsedDocument.AttributeList attrs, Stack ml) {
        HashMap map = null;
        String styleText = null;
        String className = null;
        String idName = null;
        map = new HashMap();
        if (attrs != null)
        {
            for (Iterator iterator = attrs.iterator(); iterator.hasNext();) {
                ParsedDocument.Attribute attr = (ParsedDocument.Attribute) iterator.next();
                // An attribute written without a value is stored as the string "UNDEFINED"; others
                // are decoded first.
                String value = attr.noValue? "UNDEFINED" : ParsedDocument.decodeValue(attr.value);
                // Empty id, class or style values are not taken out. They stay in the map under
                // their own names, so class="" still reaches AttributeStyles.convert.
                if (attr.name.equals("id") && !attr.noValue && !"".equals(value)) {
                    idName = value;
                } else if (attr.name.equals("class") && !attr.noValue && !"".equals(value)) {
                    className = value;
                } else if (attr.name.equals("style") && !attr.noValue && !"".equals(value)) {
                    styleText = value;
                } else {
                    map.put(attr.name, value);
                }
            }
            // Runs only when an attribute list is given; with null attributes, resolveStyle gets
            // an empty map.
            map = AttributeStyles.convert(
                element, 
                map,
                styleBuilder.getStyleSettings(), 
                scale
            );
        }
        HashMap att_style = styleBuilder.resolveStyle(
                element, className, idName,
                ml, map, styleText
        );
        return att_style;
    }

    /**
     * Returns the parsed document. When the markup declares a different encoding, it calls itself
     * with that encoding and encodingFixed true. The attempt count aint is compared before it is
     * incremented: calls with 1 and 2 proceed, and a third re-parse with 3 throws
     * UnsupportedEncodingException.
     */
    public ParsedDocument parseSource(int aint, String encoding, boolean encodingFixed)
            throws UnsupportedEncodingException, IOException, org.wellarel.html.parser.ParseException
    {
        if (aint++ > 2) {
            throw new UnsupportedEncodingException(
                    "can not parse '" + encoding + "' encoded document"
            );
        }

        if (sourceUrl != null) {
            String location = sourceUrl.toString();
            org.wellarel.net.ContentFetcher fetcher;
            // The fetcher is chosen by scheme, compared without case: "java:" uses
            // JavaResourceFetcher, "https:" uses the legacy or the normal HTTPS fetcher as
            // PdfGraphics.useLegacySsl() decides, and anything else uses UrlFetcher.
            if (location.toLowerCase().startsWith("java:")) {
                fetcher = new JavaResourceFetcher();
            } else if (location.toLowerCase().startsWith("https:")) {
                if (PdfGraphics.useLegacySsl())
                {
                    fetcher = new LegacySslFetcher();
                }
                else
                {
                    fetcher = new org.wellarel.net.HttpsFetcher();
                }
            } else {
                fetcher = new org.wellarel.net.UrlFetcher();
            }
            fetcher.setSettings(settings);

            
            byte[] buffer = null;
            try
            {
                try
                {
                    buffer = fetcher.fetch(location);
                }
                catch (IOException e)
                {
                    // An IOException with exactly the message "older ssl version" causes one retry
                    // with LegacySslFetcher. Any other IOException, or a failure of that retry, is
                    // passed on.
                    if ("older ssl version".equals(e.getMessage()))
                    {
                        fetcher = new LegacySslFetcher();
                        fetcher.setSettings(settings);
                        buffer = fetcher.fetch(location);
                    }
                    else
                    {
                        throw e;
                    }
                }
                // A null buffer is turned into an IOException, so the caller never parses missing
                // content.
                if (buffer == null) {
                    throw new IOException("empty content: " + location);
                }
            }
            catch (IOException e) {
                log(location + " not found.");
                throw e;
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
            // With no encoding given, the platform default charset decodes the bytes, and its name
            // becomes the encoding passed on and stored.
            if (encoding == null)
            {
                InputStreamReader ipr = new InputStreamReader(stream);
                reader = ipr;
                encoding = ipr.getEncoding();
            } else
            {
                reader = new InputStreamReader(stream, encoding);
            }
        }

        // With encodingFixed false, the parser may report a declared encoding by throwing a
        // ParseException whose message starts with "ENCODING_CHANGE: ".
        HtmlParser parser = new HtmlParser(reader, encoding, encodingFixed);
        ParsedDocument doc;
        try {
            doc = parser.parse();
            reader.close();
            setEncoding(encoding);
        } catch ( org.wellarel.html.parser.ParseException e ) {
            String message = e.getMessage();
            // Everything after the "ENCODING_CHANGE: " prefix is taken as the new encoding name.
            if (message != null && message.startsWith("ENCODING_CHANGE: ")) {
                String newEncoding = message.substring("ENCODING_CHANGE: ".length());
                // Reader input is re-read from the start through reset(), which works for the
                // string constructor's StringReader. A reader that cannot reset ends with an
                // IOException. Fetched input is closed instead, because the recursive call fetches
                // the bytes again.
                if (sourceUrl == null) {
                    try {
                        reader.reset();
                    } catch ( IOException e2 ) {
                        throw new IOException(
                                "can not change default encoding " +
                                encoding + " to " + newEncoding +
                                " as specified in the source HTML: " +
                                "the given input stream reader does not support reset()"
                        );
                    }
                } else {
                    reader.close();
                }

                log("new parse attempt with: " + newEncoding);
                // Stored before the retry, so getEncoding reports the declared encoding even if
                // the retry fails.
                setEncoding(newEncoding);
                doc = parseSource(aint, newEncoding, true);
            } else {
                throw e;
            }
        }
        return doc;
    }

    /**
     * Prints only when debug is on.
     */
    private void log(String message) {
        if (debug) {
            System.out.println(message);
        }
    }

    /**
     * Prints milliseconds since initialize with a label, only after setTiming(true).
     */
    public void logTime(String comment) {
        if (timing) {
            System.out.println((System.currentTimeMillis()-startTime)+": "+comment);
        }
    }

	public boolean isEncodingFixed()
	{
		return encodingFixed;
	}

	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * buildContext reads this value after parsing to set the context encoding, so a value set here
	 * before parsing is also the first encoding tried.
	 */
	public void setEncoding(String newEncoding)
	{
		encoding = newEncoding;
	}

    public org.wellarel.net.ResourceLoader getLoader()
    {
        return loader;
    }

    public URL getBaseUrl()
    {
        return baseUrl;
    }

    /**
     * Must be called before buildContext, since both phases are applied during it.
     */
    public void setAdditionalStyles(AdditionalStyle[] custom)
    {
        this.additionalStyles = custom;
    }

    /**
     * One extra stylesheet given either by URL or as text. applied chooses its phase: false means
     * it is added before the token walk, and true means it is added at the first BODY start tag.
     */
    public static class AdditionalStyle
    {
        public boolean applied = false;
        public URL cssUrl;
        public String cssText;

        public AdditionalStyle(URL url, boolean applied)
        {
            this.cssUrl = url;
            this.applied = applied;
        }

        public AdditionalStyle(String text, boolean applied)
        {
            this.cssText = text;
            this.applied = applied;
        }

        /**
         * A URL entry is loaded through the resource loader; otherwise cssText is used directly.
         */
        boolean hasUrl()
        {
            return null != cssUrl;
        }
    }
}
