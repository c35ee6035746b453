package app.linkage;

import java.util.StringTokenizer;
import org.w3c.dom.Element;

/** Reads transforms, numbers and drawing attributes off SVG elements. */
public class SvgUtil {
    private static final String[] STYLE_NAMES = {"fill", "stroke", "stroke-width", "opacity"};

    public static float parseFloat(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? 0f : Float.parseFloat(value.replace("px", ""));
    }

    /** The element's "transform" attribute as one matrix; identity when it has none. */
    public static Transform2D parseTransform(Element element) {
        Transform2D result = new Transform2D();
        String text = element.getAttribute("transform").trim();
        while (!text.isEmpty()) {
            int open = text.indexOf('(');
            int close = text.indexOf(')');
            if (open < 0 || close < open) {
                break;
            }
            String kind = text.substring(0, open).trim().replace(",", "");
            float[] a = numbers(text.substring(open + 1, close));
            Transform2D step;
            if (kind.equals("translate")) {
                step = Transform2D.translate(a[0], a.length > 1 ? a[1] : 0);
            } else if (kind.equals("scale")) {
                step = Transform2D.scale(a[0], a.length > 1 ? a[1] : a[0]);
            } else if (kind.equals("rotate")) {
                step = Transform2D.rotate((float) Math.toRadians(a[0]));
                if (a.length == 3) {
                    step = new Transform2D(Transform2D.translate(a[1], a[2]), new Transform2D(step, Transform2D.translate(-a[1], -a[2])));
                }
            } else if (kind.equals("matrix")) {
                step = new Transform2D(a[0], a[2], a[4], a[1], a[3], a[5]);
            } else {
                step = new Transform2D();
            }
            result = new Transform2D(result, step);
            text = text.substring(close + 1).trim();
        }
        return result;
    }

    private static float[] numbers(String text) {
        StringTokenizer tokens = new StringTokenizer(text, ", ");
        float[] result = new float[tokens.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Float.parseFloat(tokens.nextToken());
        }
        return result;
    }

    /** Fill, stroke, stroke width and opacity, from attributes or from the "style" attribute, which wins. */
    public static AttributeSet parseAttributes(Element element) {
        AttributeSet result = new AttributeSet();
        for (String name : STYLE_NAMES) {
            if (element.hasAttribute(name)) {
                result.put(name, element.getAttribute(name));
            }
        }
        for (String entry : element.getAttribute("style").split(";")) {
            int colon = entry.indexOf(':');
            if (colon > 0) {
                result.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
            }
        }
        return result;
    }
}
