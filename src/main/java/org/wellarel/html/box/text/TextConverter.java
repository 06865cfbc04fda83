/*
 * Turns logical text into display text: right-to-left text is put into visual (reversed)
 * character order, other text stays as it is.
 */
package org.wellarel.html.box.text;

public class TextConverter
{
    private final String text;
    private final boolean rightToLeft;

    public TextConverter(String text, boolean rightToLeft) {
        this.text = text;
        this.rightToLeft = rightToLeft;
    }

    public String convert() {
        if (!rightToLeft || text == null) {
            return text;
        }
        // StringBuilder.reverse keeps surrogate pairs together
        return new StringBuilder(text).reverse().toString();
    }
}
