/*
 * A node of the box tree: its display type, its place among parent and children, and the style
 * lookups that children make on their ancestors.
 */
package org.wellarel.html.box;

import java.awt.Color;

public interface Node {

    DisplayType getDisplayType();

    Node getParent();

    void addChild(Node child);

    Node getChild(int num);

    int getChildCount();

    Color getColorProperty(String name, Color defaultValue, boolean searchParent);

    String[] getStringArray(String name, boolean searchParent);

    int getInt(String name, int defaultValue);

    int getIntProperty(String name, int defaultValue, boolean searchParent);

    String getStringProperty(String name, String defaultValue, boolean searchParent);

    String getString(String name, String defaultValue);

    int getFontSize();

    int getLineHeight();

    int getContentWidth();
}
