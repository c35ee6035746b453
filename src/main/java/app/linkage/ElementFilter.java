package app.linkage;

import org.w3c.dom.Element;

/** Turns the SVG elements it accepts into draw commands. */
public interface ElementFilter {
    boolean accepts(Element node);

    void parse(ParseContext context, Element node, ElementSink sink, Transform2D matrix) throws ParseFailure;
}
