/*
 * Thrown by HtmlParser when a document can not be parsed as it is, e.g. when a meta tag asks for
 * another encoding ("ENCODING_CHANGE: <encoding>").
 */
package org.wellarel.html.parser;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
