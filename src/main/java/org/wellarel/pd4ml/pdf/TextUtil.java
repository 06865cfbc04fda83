/*
 * TextUtil: plain-text string helpers.
 */
package org.wellarel.pd4ml.pdf;

public class TextUtil {

    /** Replaces every occurrence of from (plain text, not a pattern) by to; a null to removes. */
    public static String replace(String src, String from, String to) {
        if (src == null || from == null || from.length() == 0) {
            return src;
        }
        return src.replace(from, to == null ? "" : to);
    }
}
