/*
 * Holds the per-element state of an HTML box node: a renderer that layout, drawing and rendering
 * calls are forwarded to, attributes whose repeated values are joined with commas, named text
 * handlers, and a set of boolean and numeric flags. Float and inline nodes are kept in two
 * separate sets, each holding at most one node per page. findFloat and findInline pick the nearest
 * usable node for a page range, and isExcluded filters candidates by each node's "scope" property.
 * A static alias table maps charset spellings to one target name, so canonicalCharset and
 * sameCharset can compare encodings. The render methods do nothing until setRenderer has supplied
 * a renderer.
 */
package org.wellarel.html.box;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.wellarel.config.Config;
import org.wellarel.html.geom.Box;

/**
 * HTML element node context
 * Information associated with a &lt;HTML&gt; element node
 */
public class Context {

    /** The renderer of this node, may be null. */
    private BoxElement renderer;

    /** The label of this node, may be null. */
    private String label;

    /** The class name of this node, may be null. */
    private String className;

    /** The URL of this HTML resource. */
    private URL url;

    /** The page index of this HTML resource. */
    private int pageIndex;

    /** The size of this HTML page, may be null. */
    private String size;

    /** The display scale, -1 by default. */
    private double scale = -1;

    /** The table of text handlers for this element. */
    private HashMap handlers = new HashMap();

    /** The modified status of this node. */
    private boolean modified = false;

    /** The parent table element of this node, may be null */
    private TableElement parent;

    /** The level of this node, default 0 */
    private int level = 0;

    /** The visibility status of the this node. */
    private boolean visible = false;

    /** The child renderers of this node, may be null. */
    private List children;

    /** The attributes of this node, may be null. */
    private HashMap attributes = null;

    /** The floats of this node, may be null. */
    private HashSet floats = null;

    /** The inlines of this node, may be null. */
    private HashSet inlines = null;

    /** The compact status of this node. */
    private boolean compact;

    /** The selection status of this node, default false. */
    private boolean selected = false;

    /** The word wrapping status of this node, default false. */
    private boolean wrapped = false;

    /** The auto sizing status of this node, default false. */
    private boolean autoSize = false;

    /** The locked status of this node, default false. */
    private boolean locked = false;

    /** The configuration information. */
    private Config config;

    /** Whether messages are printed, as the parser's debug flag says. */
    private boolean debug = false;

    /** The encoding the document was read with. */
    private String encoding;

    /** The style sheet the document was styled with. */
    private Object styleSheet;

    /** Whether this node is enabled */
    private boolean enabled = true;

    /**
     * Maps charset alias spellings to a single target encoding name. It is filled once in the
     * static block below and afterwards only read by canonicalCharset. Keys are matched exactly
     * and are case-sensitive, so "UTF-8" finds "UTF8" but "utf-8" is returned unchanged. If a key
     * is put twice, the later put wins.
     */
    private static final HashMap CHARSET_ALIASES = new HashMap();

    static {
        // set up IBM and Windows aliases for some encodings:
        CHARSET_ALIASES.put("BIG5", "Big5");
        // Many target names are also keys that map to themselves, as with "CP037" here. This makes
        // a canonical name canonicalize to itself, so sameCharset("IBM037", "CP037") is true.
        CHARSET_ALIASES.put("CSBIG5", "Big5");
        CHARSET_ALIASES.put("CP037", "CP037");
        CHARSET_ALIASES.put("IBM037", "CP037");
        CHARSET_ALIASES.put("CSIBM037", "CP037");
        CHARSET_ALIASES.put("EBCDIC-CP-US", "CP037");
        CHARSET_ALIASES.put("EBCDIC-CP-CA", "CP037");
        CHARSET_ALIASES.put("EBCDIC-CP-NL", "CP037");
        CHARSET_ALIASES.put("EBCDIC-CP-WT", "CP037");
        CHARSET_ALIASES.put("IBM273", "CP273");
        CHARSET_ALIASES.put("CP273", "CP273");
        CHARSET_ALIASES.put("CSIBM273", "CP273");
        CHARSET_ALIASES.put("IBM277", "CP277");
        CHARSET_ALIASES.put("CP277", "CP277");
        CHARSET_ALIASES.put("CSIBM277", "CP277");
        CHARSET_ALIASES.put("EBCDIC-CP-DK", "CP277");
        CHARSET_ALIASES.put("EBCDIC-CP-NO", "CP277");
        CHARSET_ALIASES.put("IBM278", "CP278");
        CHARSET_ALIASES.put("CP278", "CP278");
        CHARSET_ALIASES.put("CSIBM278", "CP278");
        CHARSET_ALIASES.put("EBCDIC-CP-FI", "CP278");
        CHARSET_ALIASES.put("EBCDIC-CP-SE", "CP278");
        CHARSET_ALIASES.put("IBM280", "CP280");
        CHARSET_ALIASES.put("CP280", "CP280");
        CHARSET_ALIASES.put("CSIBM280", "CP280");
        CHARSET_ALIASES.put("EBCDIC-CP-IT", "CP280");
        CHARSET_ALIASES.put("IBM284", "CP284");
        CHARSET_ALIASES.put("CP284", "CP284");
        CHARSET_ALIASES.put("CSIBM284", "CP284");
        CHARSET_ALIASES.put("EBCDIC-CP-ES", "CP284");
        // Within a group the aliases can appear in any order, because each put is independent.
        // Only the key-to-target pairs matter to lookups.
        CHARSET_ALIASES.put("EBCDIC-CP-GB", "CP285");
        CHARSET_ALIASES.put("IBM285", "CP285");
        CHARSET_ALIASES.put("CP285", "CP285");
        CHARSET_ALIASES.put("CSIBM285", "CP285");
        CHARSET_ALIASES.put("EBCDIC-JP-KANA", "CP290");
        CHARSET_ALIASES.put("IBM290", "CP290");
        CHARSET_ALIASES.put("CP290", "CP290");
        CHARSET_ALIASES.put("CSIBM290", "CP290");
        CHARSET_ALIASES.put("EBCDIC-CP-FR", "CP297");
        CHARSET_ALIASES.put("IBM297", "CP297");
        CHARSET_ALIASES.put("CP297", "CP297");
        CHARSET_ALIASES.put("CSIBM297", "CP297");
        CHARSET_ALIASES.put("EBCDIC-CP-AR1", "CP420");
        CHARSET_ALIASES.put("IBM420", "CP420");
        CHARSET_ALIASES.put("CP420", "CP420");
        CHARSET_ALIASES.put("CSIBM420", "CP420");
        CHARSET_ALIASES.put("EBCDIC-CP-HE", "CP424");
        CHARSET_ALIASES.put("IBM424", "CP424");
        CHARSET_ALIASES.put("CP424", "CP424");
        CHARSET_ALIASES.put("CSIBM424", "CP424");
        CHARSET_ALIASES.put("IBM437", "CP437");
        CHARSET_ALIASES.put("437", "CP437");
        CHARSET_ALIASES.put("CP437", "CP437");
        CHARSET_ALIASES.put("CSPC8CODEPAGE437", "CP437");
        CHARSET_ALIASES.put("EBCDIC-CP-CH", "CP500");
        CHARSET_ALIASES.put("IBM500", "CP500");
        CHARSET_ALIASES.put("CP500", "CP500");
        CHARSET_ALIASES.put("CSIBM500", "CP500");
        CHARSET_ALIASES.put("EBCDIC-CP-CH", "CP500");
        CHARSET_ALIASES.put("EBCDIC-CP-BE", "CP500");
        CHARSET_ALIASES.put("IBM775", "CP775");
        CHARSET_ALIASES.put("CP775", "CP775");
        CHARSET_ALIASES.put("CSPC775BALTIC", "CP775");
        CHARSET_ALIASES.put("IBM850", "CP850");
        CHARSET_ALIASES.put("850", "CP850");
        CHARSET_ALIASES.put("CP850", "CP850");
        CHARSET_ALIASES.put("CSPC850MULTILINGUAL", "CP850");
        CHARSET_ALIASES.put("IBM852", "CP852");
        CHARSET_ALIASES.put("852", "CP852");
        CHARSET_ALIASES.put("CP852", "CP852");
        CHARSET_ALIASES.put("CSPCP852", "CP852");
        CHARSET_ALIASES.put("IBM855", "CP855");
        CHARSET_ALIASES.put("855", "CP855");
        CHARSET_ALIASES.put("CP855", "CP855");
        CHARSET_ALIASES.put("CSIBM855", "CP855");
        CHARSET_ALIASES.put("IBM857", "CP857");
        CHARSET_ALIASES.put("857", "CP857");
        CHARSET_ALIASES.put("CP857", "CP857");
        CHARSET_ALIASES.put("CSIBM857", "CP857");
        CHARSET_ALIASES.put("IBM00858", "CP858");
        CHARSET_ALIASES.put("CP00858", "CP858");
        CHARSET_ALIASES.put("CCSID00858", "CP858");
        CHARSET_ALIASES.put("IBM860", "CP860");
        CHARSET_ALIASES.put("860", "CP860");
        CHARSET_ALIASES.put("CP860", "CP860");
        CHARSET_ALIASES.put("CSIBM860", "CP860");
        CHARSET_ALIASES.put("IBM861", "CP861");
        CHARSET_ALIASES.put("861", "CP861");
        CHARSET_ALIASES.put("CP861", "CP861");
        CHARSET_ALIASES.put("CP-IS", "CP861");
        CHARSET_ALIASES.put("CSIBM861", "CP861");
        CHARSET_ALIASES.put("IBM862", "CP862");
        CHARSET_ALIASES.put("862", "CP862");
        CHARSET_ALIASES.put("CP862", "CP862");
        CHARSET_ALIASES.put("CSPC862LATINHEBREW", "CP862");
        CHARSET_ALIASES.put("IBM863", "CP863");
        CHARSET_ALIASES.put("863", "CP863");
        CHARSET_ALIASES.put("CP863", "CP863");
        CHARSET_ALIASES.put("CSIBM863", "CP863");
        CHARSET_ALIASES.put("IBM864", "CP864");
        CHARSET_ALIASES.put("CP864", "CP864");
        CHARSET_ALIASES.put("CSIBM864", "CP864");
        CHARSET_ALIASES.put("IBM865", "CP865");
        CHARSET_ALIASES.put("865", "CP865");
        CHARSET_ALIASES.put("CP865", "CP865");
        CHARSET_ALIASES.put("CSIBM865", "CP865");
        CHARSET_ALIASES.put("IBM866", "CP866");
        CHARSET_ALIASES.put("866", "CP866");
        CHARSET_ALIASES.put("CP866", "CP866");
        CHARSET_ALIASES.put("CSIBM866", "CP866");
        CHARSET_ALIASES.put("IBM868", "CP868");
        CHARSET_ALIASES.put("CP868", "CP868");
        CHARSET_ALIASES.put("CSIBM868", "CP868");
        CHARSET_ALIASES.put("CP-AR", "CP868");
        CHARSET_ALIASES.put("IBM869", "CP869");
        CHARSET_ALIASES.put("CP869", "CP869");
        CHARSET_ALIASES.put("CSIBM869", "CP869");
        CHARSET_ALIASES.put("CP-GR", "CP869");
        CHARSET_ALIASES.put("IBM870", "CP870");
        CHARSET_ALIASES.put("CP870", "CP870");
        CHARSET_ALIASES.put("CSIBM870", "CP870");
        CHARSET_ALIASES.put("EBCDIC-CP-ROECE", "CP870");
        CHARSET_ALIASES.put("EBCDIC-CP-YU", "CP870");
        CHARSET_ALIASES.put("IBM871", "CP871");
        CHARSET_ALIASES.put("CP871", "CP871");
        CHARSET_ALIASES.put("CSIBM871", "CP871");
        CHARSET_ALIASES.put("EBCDIC-CP-IS", "CP871");
        CHARSET_ALIASES.put("IBM918", "CP918");
        CHARSET_ALIASES.put("CP918", "CP918");
        CHARSET_ALIASES.put("CSIBM918", "CP918");
        CHARSET_ALIASES.put("EBCDIC-CP-AR2", "CP918");
        CHARSET_ALIASES.put("IBM00924", "CP924");
        CHARSET_ALIASES.put("CP00924", "CP924");
        CHARSET_ALIASES.put("CCSID00924", "CP924");
        CHARSET_ALIASES.put("EBCDIC-LATIN9--EURO", "CP924");
        CHARSET_ALIASES.put("IBM1026", "CP1026");
        CHARSET_ALIASES.put("CP1026", "CP1026");
        CHARSET_ALIASES.put("CSIBM1026", "CP1026");
        CHARSET_ALIASES.put("IBM01140", "Cp1140");
        CHARSET_ALIASES.put("CP01140", "Cp1140");
        CHARSET_ALIASES.put("CCSID01140", "Cp1140");
        CHARSET_ALIASES.put("IBM01141", "Cp1141");
        CHARSET_ALIASES.put("CP01141", "Cp1141");
        CHARSET_ALIASES.put("CCSID01141", "Cp1141");
        CHARSET_ALIASES.put("IBM01142", "Cp1142");
        CHARSET_ALIASES.put("CP01142", "Cp1142");
        CHARSET_ALIASES.put("CCSID01142", "Cp1142");
        CHARSET_ALIASES.put("IBM01143", "Cp1143");
        CHARSET_ALIASES.put("CP01143", "Cp1143");
        CHARSET_ALIASES.put("CCSID01143", "Cp1143");
        CHARSET_ALIASES.put("IBM01144", "Cp1144");
        CHARSET_ALIASES.put("CP01144", "Cp1144");
        CHARSET_ALIASES.put("CCSID01144", "Cp1144");
        CHARSET_ALIASES.put("IBM01145", "Cp1145");
        CHARSET_ALIASES.put("CP01145", "Cp1145");
        CHARSET_ALIASES.put("CCSID01145", "Cp1145");
        CHARSET_ALIASES.put("IBM01146", "Cp1146");
        CHARSET_ALIASES.put("CP01146", "Cp1146");
        CHARSET_ALIASES.put("CCSID01146", "Cp1146");
        CHARSET_ALIASES.put("IBM01147", "Cp1147");
        CHARSET_ALIASES.put("CP01147", "Cp1147");
        CHARSET_ALIASES.put("CCSID01147", "Cp1147");
        CHARSET_ALIASES.put("IBM01148", "Cp1148");
        CHARSET_ALIASES.put("CP01148", "Cp1148");
        CHARSET_ALIASES.put("CCSID01148", "Cp1148");
        CHARSET_ALIASES.put("IBM01149", "Cp1149");
        CHARSET_ALIASES.put("CP01149", "Cp1149");
        CHARSET_ALIASES.put("CCSID01149", "Cp1149");

        // The multibyte Asian encodings follow. Each group maps its registered names and their
        // "CS" variants to one target, e.g. "CSEUCKR" and "EUC-KR" both give "KSC5601".
        CHARSET_ALIASES.put("EUC-JP", "EUCJIS");
        CHARSET_ALIASES.put("CSEUCPKDFMTJAPANESE", "EUCJIS");
        CHARSET_ALIASES.put("EXTENDED_UNIX_CODE_PACKED_FORMAT_FOR_JAPANESE", "EUCJIS");

        CHARSET_ALIASES.put("EUC-KR", "KSC5601");
        CHARSET_ALIASES.put("CSEUCKR", "KSC5601");

        // "KS_C_5601-1987" maps to itself, so this group stays separate from the "EUC-KR" group
        // above. sameCharset("EUC-KR", "KOREAN") is therefore false, because one gives "KSC5601"
        // and the other gives "KS_C_5601-1987".
        CHARSET_ALIASES.put("KS_C_5601-1987", "KS_C_5601-1987");
        CHARSET_ALIASES.put("ISO-IR-149", "KS_C_5601-1987");
        CHARSET_ALIASES.put("KS_C_5601-1989", "KS_C_5601-1987");
        CHARSET_ALIASES.put("KSC_5601", "KS_C_5601-1987");
        CHARSET_ALIASES.put("KOREAN", "KS_C_5601-1987");
        CHARSET_ALIASES.put("CSKSC56011987", "KS_C_5601-1987");

        CHARSET_ALIASES.put("GB2312", "GB2312");
        CHARSET_ALIASES.put("CSGB2312", "GB2312");

        CHARSET_ALIASES.put("ISO-2022-JP", "JIS");
        CHARSET_ALIASES.put("CSISO2022JP", "JIS");

        CHARSET_ALIASES.put("ISO-2022-KR", "ISO2022KR");
        CHARSET_ALIASES.put("CSISO2022KR", "ISO2022KR");

        CHARSET_ALIASES.put("ISO-2022-CN", "ISO2022CN");

        CHARSET_ALIASES.put("X0201", "JIS0201");
        CHARSET_ALIASES.put("CSISO13JISC6220JP", "JIS0201");

        CHARSET_ALIASES.put("X0208", "JIS0208");
        CHARSET_ALIASES.put("ISO-IR-87", "JIS0208");
        CHARSET_ALIASES.put("X0208dbiJIS_X0208-1983", "JIS0208");
        CHARSET_ALIASES.put("CSISO87JISX0208", "JIS0208");

        CHARSET_ALIASES.put("X0212", "JIS0212");
        CHARSET_ALIASES.put("ISO-IR-159", "JIS0212");
        CHARSET_ALIASES.put("CSISO159JISX02121990", "JIS0212");


        // "GB18030" and "GBK" are separate targets, so sameCharset("GB18030", "GBK") is false,
        // while "CP936", "MS936" and "WINDOWS-936" all match "GBK".
        CHARSET_ALIASES.put("GB18030", "GB18030");

        CHARSET_ALIASES.put("GBK", "GBK");
        CHARSET_ALIASES.put("CP936", "GBK");
        CHARSET_ALIASES.put("MS936", "GBK");
        CHARSET_ALIASES.put("WINDOWS-936", "GBK");


        // Both "SHIFT_JIS" and "WINDOWS-31J" exist, but they go to different targets ("SJIS" and
        // "MS932"), so they do not compare as the same charset.
        CHARSET_ALIASES.put("SHIFT_JIS", "SJIS");
        CHARSET_ALIASES.put("CSSHIFTJIS", "SJIS");
        CHARSET_ALIASES.put("MS_KANJI", "SJIS");


        CHARSET_ALIASES.put("WINDOWS-31J", "MS932");
        CHARSET_ALIASES.put("CSWINDOWS31J", "MS932");

        // Only the "WINDOWS-125x" spellings are keys here. A bare "CP1252" is not a key, so it is
        // returned unchanged and does not match "WINDOWS-1252".
        CHARSET_ALIASES.put("WINDOWS-1250", "Cp1250");
        CHARSET_ALIASES.put("WINDOWS-1251", "Cp1251");
        CHARSET_ALIASES.put("WINDOWS-1252", "Cp1252");
        CHARSET_ALIASES.put("WINDOWS-1253", "Cp1253");
        CHARSET_ALIASES.put("WINDOWS-1254", "Cp1254");
        CHARSET_ALIASES.put("WINDOWS-1255", "Cp1255");
        CHARSET_ALIASES.put("WINDOWS-1256", "Cp1256");
        CHARSET_ALIASES.put("WINDOWS-1257", "Cp1257");
        CHARSET_ALIASES.put("WINDOWS-1258", "Cp1258");
        CHARSET_ALIASES.put("TIS-620", "TIS620");

        // ISO 8859 basics, some aliases, and Latin-1-5
        CHARSET_ALIASES.put("ISO-8859-1", "ISO8859_1");
        // Every ISO 8859 part gets its hyphenated name, its ISO-IR number, its underscore form,
        // its Latin or script name and its "CS" form. For example "L1", "LATIN1" and "ISO_8859-1"
        // all resolve to "ISO8859_1".
        CHARSET_ALIASES.put("ISO-IR-100", "ISO8859_1");
        CHARSET_ALIASES.put("ISO_8859-1", "ISO8859_1");
        CHARSET_ALIASES.put("LATIN1", "ISO8859_1");
        CHARSET_ALIASES.put("CSISOLATIN1", "ISO8859_1");
        CHARSET_ALIASES.put("L1", "ISO8859_1");
        CHARSET_ALIASES.put("IBM819", "ISO8859_1");
        CHARSET_ALIASES.put("CP819", "ISO8859_1");

        CHARSET_ALIASES.put("ISO-8859-2", "ISO8859_2");
        CHARSET_ALIASES.put("ISO-IR-101", "ISO8859_2");
        CHARSET_ALIASES.put("ISO_8859-2", "ISO8859_2");
        CHARSET_ALIASES.put("LATIN2", "ISO8859_2");
        CHARSET_ALIASES.put("CSISOLATIN2", "ISO8859_2");
        CHARSET_ALIASES.put("L2", "ISO8859_2");

        CHARSET_ALIASES.put("ISO-8859-3", "ISO8859_3");
        CHARSET_ALIASES.put("ISO-IR-109", "ISO8859_3");
        CHARSET_ALIASES.put("ISO_8859-3", "ISO8859_3");
        CHARSET_ALIASES.put("LATIN3", "ISO8859_3");
        CHARSET_ALIASES.put("CSISOLATIN3", "ISO8859_3");
        CHARSET_ALIASES.put("L3", "ISO8859_3");

        CHARSET_ALIASES.put("ISO-8859-4", "ISO8859_4");
        CHARSET_ALIASES.put("ISO-IR-110", "ISO8859_4");
        CHARSET_ALIASES.put("ISO_8859-4", "ISO8859_4");
        CHARSET_ALIASES.put("LATIN4", "ISO8859_4");
        CHARSET_ALIASES.put("CSISOLATIN4", "ISO8859_4");
        CHARSET_ALIASES.put("L4", "ISO8859_4");

        CHARSET_ALIASES.put("ISO-8859-5", "ISO8859_5");
        CHARSET_ALIASES.put("ISO-IR-144", "ISO8859_5");
        CHARSET_ALIASES.put("ISO_8859-5", "ISO8859_5");
        CHARSET_ALIASES.put("CYRILLIC", "ISO8859_5");
        CHARSET_ALIASES.put("CSISOLATINCYRILLIC", "ISO8859_5");

        CHARSET_ALIASES.put("ISO-8859-6", "ISO8859_6");
        CHARSET_ALIASES.put("ISO-IR-127", "ISO8859_6");
        CHARSET_ALIASES.put("ISO_8859-6", "ISO8859_6");
        CHARSET_ALIASES.put("ECMA-114", "ISO8859_6");
        CHARSET_ALIASES.put("ASMO-708", "ISO8859_6");
        CHARSET_ALIASES.put("ARABIC", "ISO8859_6");
        CHARSET_ALIASES.put("CSISOLATINARABIC", "ISO8859_6");

        CHARSET_ALIASES.put("ISO-8859-7", "ISO8859_7");
        CHARSET_ALIASES.put("ISO-IR-126", "ISO8859_7");
        CHARSET_ALIASES.put("ISO_8859-7", "ISO8859_7");
        CHARSET_ALIASES.put("ELOT_928", "ISO8859_7");
        CHARSET_ALIASES.put("ECMA-118", "ISO8859_7");
        CHARSET_ALIASES.put("GREEK", "ISO8859_7");
        CHARSET_ALIASES.put("CSISOLATINGREEK", "ISO8859_7");
        CHARSET_ALIASES.put("GREEK8", "ISO8859_7");

        CHARSET_ALIASES.put("ISO-8859-8", "ISO8859_8");
        CHARSET_ALIASES.put("ISO-8859-8-I", "ISO8859_8");
        CHARSET_ALIASES.put("ISO-IR-138", "ISO8859_8");
        CHARSET_ALIASES.put("ISO_8859-8", "ISO8859_8");
        CHARSET_ALIASES.put("HEBREW", "ISO8859_8");
        CHARSET_ALIASES.put("CSISOLATINHEBREW", "ISO8859_8");

        CHARSET_ALIASES.put("ISO-8859-9", "ISO8859_9");
        CHARSET_ALIASES.put("ISO-IR-148", "ISO8859_9");
        CHARSET_ALIASES.put("ISO_8859-9", "ISO8859_9");
        CHARSET_ALIASES.put("LATIN5", "ISO8859_9");
        CHARSET_ALIASES.put("CSISOLATIN5", "ISO8859_9");
        CHARSET_ALIASES.put("L5", "ISO8859_9");

        // ISO 8859-13 and -15
        CHARSET_ALIASES.put("ISO-8859-13", "ISO8859_13");

        // Part 15 is listed under three spellings here, all mapping to the same target, while part
        // 13 has only its single hyphenated name.
        CHARSET_ALIASES.put("ISO-8859-15", "ISO8859_15_FDIS");
        CHARSET_ALIASES.put("ISO_8859-15", "ISO8859_15_FDIS");
        CHARSET_ALIASES.put("LATIN-9", "ISO8859_15_FDIS");

        // KOI8-R
        CHARSET_ALIASES.put("KOI8-R", "KOI8_R");
        CHARSET_ALIASES.put("CSKOI8R", "KOI8_R");


        // ASCII
        CHARSET_ALIASES.put("US-ASCII", "ASCII");
        // The ASCII group includes the bare key "US", so a charset value of exactly "US" is
        // treated as ASCII.
        CHARSET_ALIASES.put("ISO-IR-6", "ASCII");
        CHARSET_ALIASES.put("ANSI_X3.4-1968", "ASCII");
        CHARSET_ALIASES.put("ANSI_X3.4-1986", "ASCII");
        CHARSET_ALIASES.put("ISO_646.IRV:1991", "ASCII");
        CHARSET_ALIASES.put("ASCII", "ASCII");
        CHARSET_ALIASES.put("CSASCII", "ASCII");
        CHARSET_ALIASES.put("ISO646-US", "ASCII");
        CHARSET_ALIASES.put("US", "ASCII");
        CHARSET_ALIASES.put("IBM367", "ASCII");
        CHARSET_ALIASES.put("CP367", "ASCII");


        // UTF8, UTF16, UTF16BE and UTF16LE
        CHARSET_ALIASES.put("UTF-8", "UTF8");
        // "UTF-16" maps to itself, while the byte-order variants map to different targets. So
        // sameCharset("UTF-16", "UTF-16BE") is false.
        CHARSET_ALIASES.put("UTF-16", "UTF-16");
        CHARSET_ALIASES.put("UTF-16BE", "UnicodeBig");
        CHARSET_ALIASES.put("UTF-16LE", "UnicodeLittle");

        // IBM Variations of standard EBCDIC, and IBM-style names for some encodings
        CHARSET_ALIASES.put("IBM-1047", "Cp1047");
        // The three spellings of 1047 share "Cp1047" as their target. Note the lower-case "p",
        // which differs from the "CP" prefix used by most of the earlier targets.
        CHARSET_ALIASES.put("IBM1047", "Cp1047");
        CHARSET_ALIASES.put("CP1047", "Cp1047");

        // The hyphenated "IBM-nnn" spellings map to the same targets as the unhyphenated "IBMnnn"
        // keys above. For example, "IBM-850" and "IBM850" both give "CP850", so the two compare as
        // equal.
        CHARSET_ALIASES.put("IBM-37", "CP037");
        CHARSET_ALIASES.put("IBM-273", "CP273");
        CHARSET_ALIASES.put("IBM-277", "CP277");
        CHARSET_ALIASES.put("IBM-278", "CP278");
        CHARSET_ALIASES.put("IBM-280", "CP280");
        CHARSET_ALIASES.put("IBM-284", "CP284");
        CHARSET_ALIASES.put("IBM-285", "CP285");
        CHARSET_ALIASES.put("IBM-290", "CP290");
        CHARSET_ALIASES.put("IBM-297", "CP297");
        CHARSET_ALIASES.put("IBM-420", "CP420");
        CHARSET_ALIASES.put("IBM-424", "CP424");
        CHARSET_ALIASES.put("IBM-437", "CP437");
        CHARSET_ALIASES.put("IBM-500", "CP500");
        CHARSET_ALIASES.put("IBM-775", "CP775");
        CHARSET_ALIASES.put("IBM-850", "CP850");
        CHARSET_ALIASES.put("IBM-852", "CP852");
        CHARSET_ALIASES.put("IBM-855", "CP855");
        CHARSET_ALIASES.put("IBM-857", "CP857");
        CHARSET_ALIASES.put("IBM-858", "CP858");
        CHARSET_ALIASES.put("IBM-860", "CP860");
        CHARSET_ALIASES.put("IBM-861", "CP861");
        CHARSET_ALIASES.put("IBM-862", "CP862");
        CHARSET_ALIASES.put("IBM-863", "CP863");
        CHARSET_ALIASES.put("IBM-864", "CP864");
        CHARSET_ALIASES.put("IBM-865", "CP865");
        CHARSET_ALIASES.put("IBM-866", "CP866");
        CHARSET_ALIASES.put("IBM-868", "CP868");
        CHARSET_ALIASES.put("IBM-869", "CP869");
        CHARSET_ALIASES.put("IBM-870", "CP870");
        CHARSET_ALIASES.put("IBM-871", "CP871");
        CHARSET_ALIASES.put("IBM-918", "CP918");
        CHARSET_ALIASES.put("IBM-924", "CP924");
        CHARSET_ALIASES.put("IBM-1026", "CP1026");

        // The targets here use the "Cp" prefix, like the "IBM011xx" groups earlier, so "IBM-1140"
        // and "IBM01140" both resolve to "Cp1140".
        CHARSET_ALIASES.put("IBM-1140", "Cp1140");
        CHARSET_ALIASES.put("IBM-1141", "Cp1141");
        CHARSET_ALIASES.put("IBM-1142", "Cp1142");
        CHARSET_ALIASES.put("IBM-1143", "Cp1143");
        CHARSET_ALIASES.put("IBM-1144", "Cp1144");
        CHARSET_ALIASES.put("IBM-1145", "Cp1145");
        CHARSET_ALIASES.put("IBM-1146", "Cp1146");
        CHARSET_ALIASES.put("IBM-1147", "Cp1147");
        CHARSET_ALIASES.put("IBM-1148", "Cp1148");
        CHARSET_ALIASES.put("IBM-1149", "Cp1149");

        // These two hyphenated forms join the ISO-8859-1 and ASCII groups, matching "IBM819" and
        // "IBM367" above.
        CHARSET_ALIASES.put("IBM-819", "ISO8859_1");
        CHARSET_ALIASES.put("IBM-367", "ASCII");
    }

    /**
     * @param config the configuration info
     * @param compact the compact status of this node
     */
    public Context(Config config, boolean compact) {
        // Only config and compact are set here, and neither has a setter, so both are fixed for
        // the life of the object. url, renderer, label and the other references stay null until
        // their setters run, and the attribute, float and inline collections are created only on
        // first add.
        this.config = config;
        this.compact = compact;
    }

    /**
     * Adds an attribute value; an existing value gets the new one appended after a comma.
     * @param name
     * @param value
     */
    public void addAttribute(String name, String value) {
        // The map is created lazily, so getAttribute has to handle a map that is still null.
        if (attributes == null) {
            attributes = new HashMap();
        }
        // A repeated name concatenates its values instead of replacing them. For example, adding
        // "class"="a" and then "class"="b" stores "a,b". A null value passed to an existing name
        // is appended as the text "null", because StringBuffer.append turns null into that text.
        String existing = (String) attributes.get(name);
        String newValue;
        if (existing != null) {
            newValue = new StringBuffer().append(existing).append(",").append(value).toString();
             attributes.put(name, newValue);
        } else {
            attributes.put(name, value);
        }
    }

    /**
     * Adds a float, replacing any float with the same page.
     * @param fc
     */
    public void addFloat(FloatNode fc) {
        // The set is created on first use, which is why findFloat returns null early while it is
        // still null.
        if (floats == null) {
            floats = new HashSet();
        }
        
        // Every float whose page equals the new one's page is dropped through the iterator's own
        // remove. Removing through the set directly during iteration would raise
        // ConcurrentModificationException.
        Iterator i = floats.iterator();
        while (i.hasNext()) {
            FloatNode f = (FloatNode) i.next();
            if (f.getPage() == fc.getPage()) {
                i.remove();
            }
        }
        // The new node is added only after the loop, so it replaces any earlier float for its
        // page. As long as each node's getPage stays fixed, the set holds at most one float per
        // page.
        floats.add(fc);
    }

    /**
     * Uses the same replace-by-page rule as addFloat, but on the separate inlines set. A page can
     * therefore carry both one float and one inline.
     */
    public void addInline(FloatNode fc) {
        if (inlines == null) {
            inlines = new HashSet();
        }
        
        Iterator i = inlines.iterator();
        while (i.hasNext()) {
            FloatNode f = (FloatNode) i.next();
            if (f.getPage() == fc.getPage()) {
                i.remove();
            }
        }
        
        inlines.add(fc);
    }

    /**
     * Find the float with the highest page between start (inclusive) and end (exclusive)
     * that is not excluded by its print scope; if there is none, the highest one before start.
     * @param start
     * @param end
     * @param currPage
     * @return the float found, or null
     */
    public FloatNode findFloat(int start, int end, int currPage) {
        // No float has ever been added, so there is nothing to search.
        if (floats == null) {
            return null;
        }
        // First pass: keep the highest-paged float with start <= page < end that isExcluded does
        // not reject for currPage. With floats on pages 2, 5 and 9 and a range of 3 to 10, the
        // result is 5 or 9, whichever is higher and not excluded, which is 9. Because the page
        // comparison runs before the exclusion test, a rejected float never becomes ret.
        FloatNode ret = null;
        Iterator i = floats.iterator();
        while (i.hasNext()) {
            FloatNode f = (FloatNode) i.next();
            if (f.getPage() >= start && f.getPage() < end) {
                if (ret == null || f.getPage() > ret.getPage()) {
                    if (!isExcluded(currPage, f)) {
                        ret = f;
                    }
                }
            }
        }

        // Second pass, run only if the range gave nothing: take the highest-paged non-excluded
        // float before start. With pages 2, 5 and 9 and a range of 3 to 5, page 5 is outside the
        // range because end is exclusive, so the search falls back to 2. Floats at or after end
        // are never returned.
        if (ret == null) {
            i = floats.iterator();
            while (i.hasNext()) {
                FloatNode f = (FloatNode) i.next();
                if (f.getPage() < start) {
                    if (ret == null || f.getPage() > ret.getPage()) {
                        if (!isExcluded(currPage, f)) {
                            ret = f;
                        }
                    }
                }
            }
        }

        return ret;
    }

     /**
      * Same two-pass search as findFloat, applied to the inlines set: first the highest usable
      * page in [start, end), then the highest usable page before start, and null if neither pass
      * finds one.
      */
     public FloatNode findInline(int start, int end, int currPage) {
        if (inlines == null) {
            return null;
        }
        FloatNode ret = null;
        Iterator i = inlines.iterator();
        while (i.hasNext()) {
            FloatNode f = (FloatNode) i.next();
            if (f.getPage() >= start && f.getPage() < end) {
                if (ret == null || f.getPage() > ret.getPage()) {
                    if (!isExcluded(currPage, f)) {
                        ret = f;
                    }
                }
            }
        }

        if (ret == null) {
            i = inlines.iterator();
            while (i.hasNext()) {
                FloatNode f = (FloatNode) i.next();
                if (f.getPage() < start) {
                    if (ret == null || f.getPage() > ret.getPage()) {
                        if (!isExcluded(currPage, f)) {
                            ret = f;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * See if the specified float is excluded based on print scope settings
     * @param page the current page number
     * @param f the node to test
     * @return true if it is excluded, false otherwise
     */
    private boolean isExcluded(int page, FloatNode f) {
        // A null node counts as excluded, so the find methods never return it.
        if (f == null) {
            return true;
        }

        // hasOption becomes true only when a scope string exists. A node without a scope falls
        // through to return false and is never excluded.
        boolean hasOption = false;
        // A null scope here means the node carries no scope restriction.
        String scope = f.getStringProperty("scope", null, false);
        if (scope != null) {
            // Tokens are read left to right, and the first token that decides returns immediately,
            // so order matters. On page 4, "odd,4" excludes because the odd test fires first,
            // while "4,odd" includes because 4 matches first. Tokens are not trimmed, so in "1, 3"
            // the token " 3" fails parseInt and is ignored.
            StringTokenizer st = new StringTokenizer(scope, ",");
            hasOption = true;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // The odd and even tokens can only exclude: a mismatch returns true at once. A
                // match continues to the parsing branches below, where parseInt fails on the word.
                // Inclusion therefore needs a matching number, range or open-ended token later in
                // the list.
                if ("odd".equalsIgnoreCase(token) && (page % 2 != 1)) {
                    return true;
                } else if ("even".equalsIgnoreCase(token) && (page % 2 == 1)) {
                    return true;
                }
                int ind = -1;
                // Requiring an index greater than 0 means a leading minus is not a range
                // separator. "-3" goes to the single-number branch and parses as -3.
                if ((ind = token.indexOf('-')) > 0) {
                    // range
                    try {
                        // Both ends are inclusive. "2-5" includes pages 2 through 5, a reversed
                        // range such as "5-2" includes nothing, and an unparseable side such as
                        // "a-b" is skipped.
                        String startText = token.substring(0, ind);
                        String endText = token.substring(ind + 1);
                        int firstPage = Integer.parseInt(startText);
                        int lastPage = Integer.parseInt(endText);
                        if (firstPage <= page && lastPage >= page) {
                            return false;
                        }
                    } catch (Exception e) {
                        // parse failed
                    } 
                } else if (token.endsWith("+")) {
                    try {
                        // The trailing plus gives an open-ended range. "3+" includes page 3 and
                        // every page after it.
                        String startText = token.substring(0, token.length() - 1);
                        int firstPage = Integer.parseInt(startText);
                        if (firstPage <= page) {
                            return false;
                        }
                    } catch (Exception e) {
                        // parse failed
                    }
                } else {
                    // a page number
                    try {
                        // A bare number includes exactly that page.
                        int pg = Integer.parseInt(token);
                        if (pg == page) {
                            return false;
                        }
                    } catch (Exception e) {
                        // parse failed
                    }
                }
            }
        }
        // Reaching this line means no token included the page. With a scope present the node is
        // excluded, and with no scope it is kept.
        return hasOption;
    }

    /**
     * Returns null both before any attribute is added and for an unknown name. A repeated name
     * returns the comma-joined string built by addAttribute.
     */
    public String getAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        return (String) attributes.get(name);
    }

    public URL getUrl() {
        return url;
    }

    /**
     * The URL is stored as given, and getUrl returns that same reference.
     */
    public void setUrl(URL pageUrl) {
        this.url = pageUrl;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Null until setRenderer is called. While it is null, renderWidth, renderRegion and renderWith
     * return without doing anything.
     */
    public BoxElement getRenderer() {
        return renderer;
    }

    public void setRenderer(BoxElement renderer) {
        this.renderer = renderer;
    }

    /**
     * The list reference is stored as given and is not copied.
     */
    public void setChildren(List children) {
        this.children = children;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Lays out the renderer at the given width with unbounded height.
     * @param w
     */
    public void renderWidth(int w) {
        // The layout box starts at the origin with the given width and Integer.MAX_VALUE as its
        // height, so only the width constrains the layout.
        if (renderer != null) {
            renderer.layout(new Box(0, 0, w, Integer.MAX_VALUE),
                    0);
        }
    }

    /**
     * @param layedOutWidth
     * @param layedOutHeight
     * @param clip
     * @param g
     */
    public void renderRegion(int layedOutWidth, int layedOutHeight,
            Rectangle clip, Graphics g) {
        // Passes the already laid-out size, the clip and the graphics context straight to the
        // renderer's draw method.
        if (renderer != null) {
            renderer.draw(layedOutWidth, layedOutHeight, clip, g);
        }
    }

    /**
     * @param attributes
     * @param pageIndex
     */
    public void renderWith(Map attributes, int pageIndex) {
        // Both parameters shadow fields of the same names. The caller's map and page index go to
        // the renderer, not this context's own attribute map or stored pageIndex.
        if (renderer != null) {
            renderer.applyStyles(attributes, pageIndex);
        }
    }

    /**
     * Sets whether this element is currently enabled.
     * @param enabled <code>true</code> if enabled
     */
    public void setEnabled(boolean enabled) {
        // enabled starts out true, unlike the selected, wrapped, autoSize, locked, modified and
        // visible flags, which all start out false.
        this.enabled = enabled;
    }

    /**
     * @return <code>true</code> if this element is currently enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the Config given to the constructor. There is no setter, so it never changes.
     */
    public Config getConfig() {
        return config;
    }

    /**
     * Fixed at construction time, because there is no setter for compact.
     */
    public boolean isCompact() {
        return compact;
    }

    /**
     * @return the autosize status
     */
    public boolean isAutoSize() {
        // A plain flag that is false until setAutoSize(true) is called.
        return autoSize;
    }

    /**
     * @param autoSize <code>true</code> if auto sizing
     */
    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    /**
     * @return the word wrapping status
     */
    public boolean isWrapped() {
        // A plain flag that is false until setWrapped(true) is called.
        return wrapped;
    }

    /**
     * @param wrapped <code>true</code> if wrapped
     */
    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * @return the selected status
     */
    public boolean isSelected() {
        // A plain flag that is false until setSelected(true) is called.
        return selected;
    }

    /**
     * @param selected <code>true</code> if selected
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @return the visible status
     */
    public boolean isVisible() {
        // A plain flag that is false until setVisible(true) is called.
        return visible;
    }

    /**
     * @param visible <code>true</code> if visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

     /**
     * Test to see whether two charset names are equal, accounting for aliases
     * @param charsetName1 Name of charset 1
     * @param charsetName2 Name of charset 2
     * @return <code>true</code> if they are the same charset
     */
    public static boolean sameCharset(String charsetName1, String charsetName2) {
        // Both names are canonicalized and then compared exactly. "LATIN1" and "ISO-8859-1" both
        // give "ISO8859_1", so they match. Names missing from the table are compared as written,
        // so "latin1" does not match "LATIN1". A null first name makes canonicalCharset return
        // null, and the equals call then throws NullPointerException; a null second name just
        // yields false.
        return canonicalCharset(charsetName1).equals(canonicalCharset(charsetName2));
    }

    /**
     * Canonicalize the charset name, returning it unchanged if not known
     * @param charsetName
     * @return the name
     */
    public static String canonicalCharset(String charsetName) {
        // The lookup is exact and case-sensitive. A null name finds no entry in the HashMap and is
        // returned as null.
        String canonicalName = (String) CHARSET_ALIASES.get(charsetName);
        if (canonicalName != null) {
            return canonicalName;
        } else {
            return charsetName;
        }
    }

    /**
     * Register a text node handler
     * @param childname
     * @param handler
     */
    public void putHandler(String childname, TextNode handler) {
        // The handlers map is created with the object, so no null check is needed. Registering a
        // name again replaces the earlier handler.
        handlers.put(childname, handler);
    }

    /**
     * Return the handler registered under the specified name
     * @param childname
     * @return the handler, or null
     */
    public TextNode getHandler(String childname) {
        // Returns null when no handler was registered under that name.
        return (TextNode) handlers.get(childname);
    }

    /**
     * Whether this element has been modified
     * @return true if modified, else false
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Set the modification status of this element
     * @param modified the status
     */
    public void setModified(boolean modified) {
        // Only stores the flag. This class takes no action of its own when the flag changes.
        this.modified = modified;
    }

    /**
     * @return the parent (table element) of the element
     */
    public TableElement getParent() {
        return parent;
    }

    /**
     * @param parent the parent table element to set
     */
    public void setParent(TableElement parent) {
        // The reference is stored as given, and it is null until this is called.
        this.parent = parent;
    }

    /**
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    /**
     * @param level the level to set
     */
    public void setLevel(int level) {
        // Sets the same level that getLevel returns, which starts at 0.
        this.level = level;
    }

    /**
     * @return pageIndex
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @param pageIndex the page index
     */
    public void setPageIndex(int pageIndex) {
        // Stored independently of the page index passed to renderWith, which does not update this
        // field.
        this.pageIndex = pageIndex;
    }

    /**
     * @return the size 'WidthxHeight' or null if not set yet
     */
    public String getSize() {       
        // Null until setSize is called, and afterwards a string of the form "WidthxHeight".
        return size;
    }

    /**
     * @param width Width of object
     * @param height Height of object
     */
    public void setSize(int width, int height) {
        // Builds the size string from the two ints. For example, setSize(640, 480) stores
        // "640x480", and a negative width keeps its minus sign, as in "-1x480".
        size = new StringBuffer().append("").append(width).append("x").append(height).toString();
    }

    public boolean isLocked() {
        // The locked flag starts out false.
        return locked;
    }

    public void setLocked(boolean locked) {
        // Only stores the flag. This class attaches no other behaviour to it.
        this.locked = locked;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setStyleSheet(Object styleSheet) {
        this.styleSheet = styleSheet;
    }
}
