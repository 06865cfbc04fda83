/*
 * Turns the presentational HTML attributes of an element (width, bgcolor, align, border, <font>
 * size/color/face ...) into style map values, so the cascade can overlay them with CSS rules.
 */
package org.wellarel.html.box.css;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.wellarel.html.box.DisplayType;
import org.wellarel.html.box.DisplayTypes;
import org.wellarel.html.box.style.values.LengthValue;

public class AttributeStyles {

    private static final HashSet INTEGERS = new HashSet(Arrays.asList(new String[] {
        "size", "rows", "cols", "colspan", "rowspan", "value", "start", "border", "cellspacing",
        "cellpadding", "pncorr", "maxlength", "tabindex", "hspace", "vspace", "span" }));

    /** Pixel sizes of <font size=1..7>. */
    private static final int[] FONT_SIZES = { 10, 13, 16, 18, 24, 32, 48 };

    private static final String[] SIDES = { "top", "right", "bottom", "left" };

    /** Returns a new map with the attributes converted; settings is the StyleBuilder (unused). */
    public static HashMap convert(DisplayType type, HashMap attrs, Object settings, double scale) {
        HashMap map = new HashMap();
        if (attrs == null) {
            return map;
        }
        for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            Object raw = entry.getValue();
            if (!(raw instanceof String)) {
                map.put(name, raw);
                continue;
            }
            String value = ((String) raw).trim();
            String lower = value.toLowerCase();
            map.put(name, raw);

            if (INTEGERS.contains(name)) {
                Integer n = toInteger(value);
                if (n != null) {
                    map.put(name, n);
                }
            }
            if (name.equals("width") || name.equals("height")) {
                put(map, name, size(value, scale));
            } else if (name.equals("bgcolor")) {
                put(map, "background-color", StyleBuilder.parseColor(value));
            } else if (name.equals("color") || name.equals("bordercolor")) {
                put(map, name, StyleBuilder.parseColor(value));
            } else if (name.equals("align")) {
                map.put("align", lower);
                if (type != DisplayTypes.IMAGE && type != DisplayTypes.INPUT) {
                    map.put("text-align", lower);
                }
            } else if (name.equals("valign")) {
                map.put("vertical-align", lower);
            } else if (name.equals("frame") || name.equals("rules")) {
                map.put(name, lower);
            } else if (name.equals("nowrap")) {
                map.put("white-space", "nowrap");
            } else if (name.equals("face")) {
                String[] names = value.split(",");
                for (int i = 0; i < names.length; i++) {
                    names[i] = names[i].trim();
                }
                map.put("font-family", names);
            } else if (name.equals("border")) {
                Integer n = toInteger(value);
                if (n == null) {
                    n = Integer.valueOf(1); // a bare border attribute
                }
                if (type == DisplayTypes.TABLE) {
                    map.put("table-border", n);
                } else if (type == DisplayTypes.IMAGE) {
                    for (int i = 0; i < SIDES.length; i++) {
                        map.put("border-" + SIDES[i] + "-width", n);
                        map.put("border-" + SIDES[i] + "-style", "solid");
                    }
                }
            } else if (name.equals("size") && type == DisplayTypes.INHERIT_SPAN) {
                Integer n = toInteger(value);
                if (n != null) {
                    int size = value.startsWith("+") || value.startsWith("-") ? 3 + n.intValue()
                            : n.intValue();
                    size = Math.max(1, Math.min(7, size));
                    map.put("font-size", Integer.valueOf(px(FONT_SIZES[size - 1], scale)));
                }
            } else if (name.equals("type") && (type == DisplayTypes.ORDERED_LIST
                    || type == DisplayTypes.UNORDERED_LIST || type == DisplayTypes.LIST_ITEM)) {
                // ordered types are case sensitive ("a" and "A"), bullets are not
                map.put("list-style-type", value.length() == 1 ? value : lower);
            }
        }
        return map;
    }

    private static void put(HashMap map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }

    /** "N" or "Npx" as scaled Integer pixels, "N%" as a LengthValue fraction, else null. */
    private static Object size(String value, double scale) {
        try {
            if (value.endsWith("%")) {
                return new LengthValue(
                        Double.parseDouble(value.substring(0, value.length() - 1).trim()) / 100, false);
            }
            String n = value.toLowerCase().endsWith("px") ? value.substring(0, value.length() - 2) : value;
            return Integer.valueOf(px(Double.parseDouble(n.trim()), scale));
        } catch ( NumberFormatException e ) {
            return null;
        }
    }

    private static int px(double value, double scale) {
        return (int) Math.round(scale > 0 ? value * scale : value);
    }

    /** An integer, optionally signed or followed by "px"; null otherwise. */
    private static Integer toInteger(String value) {
        String s = value.toLowerCase().endsWith("px") ? value.substring(0, value.length() - 2) : value;
        try {
            return Integer.valueOf(Integer.parseInt(s.trim()));
        } catch ( NumberFormatException e ) {
            return null;
        }
    }
}
