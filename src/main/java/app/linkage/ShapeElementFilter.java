/*
 * Accepts SVG ellipse elements, and path elements whose sodipodi type attribute equals a fixed
 * value, turning each into one DrawCommand. The element's own transform is combined with its
 * parent's. Four float attributes build a BoundsShape mapped through that transform, and the same
 * four values are copied into the parsed attribute set passed to the sink.
 */
package app.linkage;

import org.w3c.dom.Element;

public class ShapeElementFilter
implements ElementFilter {
    @Override
    public boolean accepts(Element e) {
        if (e.getNodeName().equals("ellipse")) {
            return true;
        }
        if (!e.getNodeName().equals("path")) {
            return false;
        }
        return "".equals(e.getAttributeNS("http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd", "type"));
    }

    @Override
    public void parse(ParseContext context, Element element, ElementSink sink, Transform2D parentTransform) throws ParseFailure {
        Transform2D localTransform = SvgUtil.parseTransform(element);
        Transform2D transform = new Transform2D(parentTransform, localTransform);
        float f = SvgUtil.parseFloat(element, "");
        float f2 = SvgUtil.parseFloat(element, "");
        float f3 = SvgUtil.parseFloat(element, "");
        float f4 = SvgUtil.parseFloat(element, "");
        Context3 shape = new BoundsShape(f, f2, f3, f4).transform(transform);
        AttributeSet attributeSet = SvgUtil.parseAttributes(element);
        attributeSet.put("", "" + f);
        attributeSet.put("", "" + f2);
        attributeSet.put("", "" + f3);
        attributeSet.put("", "" + f4);
        sink.accept(new DrawCommand(1, shape, attributeSet, transform));
    }
}
