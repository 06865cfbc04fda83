/*
 * Kinds of style values kept in an element's style map.
 */
package org.wellarel.html.box.style;

public interface StyleValue {

    /** A width given relative to another length: getValue is the factor, 0.5 for 50%. */
    interface WidthStyle extends StyleValue {
        double getValue();
    }
}
