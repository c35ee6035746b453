/*
 * Keeps the raw string attributes of one SVG element in a map and interprets them on request. It
 * reports whether fill and stroke are present, parses colors into Color2 with the opacity as
 * alpha, extracts ids from url(#id) references and reads numbers with "px" removed. A later put
 * for the same name replaces the earlier value.
 */
package app.linkage;

import java.util.HashMap;
import java.util.Map;

/** The drawing attributes of one SVG element: fill, stroke and the values they refer to. */
public class AttributeSet {
    private final Map<String, String> values = new HashMap<>();

    public void put(String name, String value) {
        values.put(name, value);
    }

    public String get(String name) {
        return values.get(name);
    }

    public boolean hasFill() {
        return isSet("fill");
    }

    public boolean hasStroke() {
        return isSet("stroke");
    }

    private boolean isSet(String name) {
        String value = values.get(name);
        // The value "none" counts as unset, just like a missing one.
        return value != null && !value.equals("none");
    }

    public boolean isColor(String name) {
        String value = values.get(name);
        // Only the prefix is checked, so a named color such as "red" is not a color here.
        return value != null && (value.startsWith("#") || value.startsWith("rgb("));
    }

    /** Reads "#rrggbb", "#rgb" or "rgb(r,g,b)"; the element's opacity becomes the alpha. */
    public Color2 getColor(String name) {
        // Throws NullPointerException when name has no value, so check isColor first.
        String value = values.get(name).trim();
        int r, g, b;
        if (value.startsWith("rgb(")) {
            String[] parts = value.substring(4, value.indexOf(')')).split(",");
            r = Integer.parseInt(parts[0].trim());
            g = Integer.parseInt(parts[1].trim());
            b = Integer.parseInt(parts[2].trim());
        } else if (value.length() == 4) {
            int rgb = Integer.parseInt(value.substring(1), 16);
            r = (rgb >> 8 & 0xF) * 17;
            g = (rgb >> 4 & 0xF) * 17;
            b = (rgb & 0xF) * 17;
        } else {
            // Any other length is read as "#rrggbb"; e.g. "#ff8000" gives 255, 128 and 0.
            int rgb = Integer.parseInt(value.substring(1), 16);
            r = rgb >> 16 & 0xFF;
            g = rgb >> 8 & 0xFF;
            b = rgb & 0xFF;
        }
        String opacity = values.get("opacity");
        float alpha = opacity == null ? 1f : Float.parseFloat(opacity);
        // Channels are scaled to 0..1, e.g. 128 becomes about 0.502; alpha is 1 when no opacity is
        // set.
        return new Color2(r / 255f, g / 255f, b / 255f, alpha);
    }

    /** The id inside "url(#id)", or null when the value is no reference. */
    public String getReference(String name) {
        String value = values.get(name);
        if (value == null || !value.startsWith("url(#") || !value.endsWith(")")) {
            return null;
        }
        // Drops the five-character prefix and the closing parenthesis, so "url(#grad1)" gives
        // "grad1".
        return value.substring(5, value.length() - 1);
    }

    public float getFloat(String name) {
        String value = values.get(name);
        if (value == null) {
            // A missing value reads as 0.
            return 0f;
        }
        return Float.parseFloat(value.trim().replace("px", ""));
    }
}
