/*
 * A length that is a multiple of another one: of the element's font size when font-relative
 * (2em is 2.0), otherwise of the length it is resolved against (50% is 0.5, a line-height of 1.5
 * is 1.5).
 */
package org.wellarel.html.box.style.values;

import org.wellarel.html.box.style.StyleValue;

public class LengthValue implements StyleValue.WidthStyle {

    private final double value;
    private final boolean fontRelative;

    public LengthValue(double value, boolean fontRelative) {
        this.value = value;
        this.fontRelative = fontRelative;
    }

    public boolean isFontRelative() {
        return fontRelative;
    }

    public int resolve(int base) {
        return (int) Math.round(value * base);
    }

    public double getValue() {
        return value;
    }

    public String toString() {
        return fontRelative ? value + "em" : (value * 100) + "%";
    }
}
