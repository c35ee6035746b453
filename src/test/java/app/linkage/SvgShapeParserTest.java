/*
 * Checks that the shape parser turns a line element, or a path of one straight segment, into one
 * line command with transformed points while keeping the raw coordinates as attributes, drops
 * other paths, names the element when a coordinate is bad, and accepts only lines and plain paths.
 * element wraps each fragment in an svg root and parses it, and parse runs the parser into a new
 * sink under a parent transform.
 */
package app.linkage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SvgShapeParserTest {
    private static Element element(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The root declares the sodipodi prefix so that, with namespace awareness on, the arc
        // attribute in the last test parses.
        String svg = "<svg xmlns:sodipodi=\"http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd\">" + xml + "</svg>";
        // The fragment follows the root tag with no whitespace, so the root's first child is the
        // element itself and not a text node.
        return (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement().getFirstChild();
    }

    private static ElementSink parse(String xml, Transform2D parent) throws Exception {
        ElementSink sink = new ElementSink();
        new SvgShapeParser().parse(new ParseContext(), element(xml), sink, parent);
        return sink;
    }

    @Test
    void twoPointPathBecomesATransformedLineKeepingItsOwnCoordinates() throws Exception {
        ElementSink sink = parse("<path id=\"p\" d=\"M 10,20 L 30,40\" transform=\"translate(5, 6)\"/>", Transform2D.scale(2, 2));
        assertEquals(1, sink.size());
        DrawCommand command = sink.get(0);
        assertEquals(DrawCommand.TYPE_LINE, command.getType());
        // Each point takes its own translate first and the parent's scale second: (10, 20) becomes
        // (15, 26) and then (30, 52), and (30, 40) becomes (70, 92).
        assertArrayEquals(new float[] {30, 52, 70, 92}, command.getGeometry().getPoints(), 1e-4f);
        // The attributes keep the untransformed path coordinates as x1 to y2, written as floats.
        assertEquals("10.0", command.getAttributes().get("x1"));
        assertEquals("40.0", command.getAttributes().get("y2"));
    }

    @Test
    void lineElementUsesItsEndpointAttributes() throws Exception {
        ElementSink sink = parse("<line x1=\"1\" y1=\"2\" x2=\"3\" y2=\"4\" style=\"stroke:#ff0000\"/>", new Transform2D());
        // Under an identity parent the endpoint attributes come out unchanged, and the stroke in
        // the style attribute is picked up.
        assertArrayEquals(new float[] {1, 2, 3, 4}, sink.get(0).getGeometry().getPoints(), 1e-4f);
        assertTrue(sink.get(0).getAttributes().hasStroke());
    }

    @Test
    void pathsThatAreNotSingleStraightSegmentsAreDropped() throws Exception {
        // Three points, or a curve, do not make a single straight segment, so nothing is emitted.
        assertEquals(0, parse("<path d=\"M 0,0 L 1,1 L 2,2\"/>", new Transform2D()).size());
        assertEquals(0, parse("<path d=\"M 0,0 C 1,1 2,2 3,3\"/>", new Transform2D()).size());
    }

    @Test
    void badCoordinateFailsNamingTheElement() {
        // A non-numeric coordinate raises ParseFailure carrying the element's id.
        ParseFailure failure = assertThrows(ParseFailure.class, () -> parse("<path id=\"broken\" d=\"M 10,x L 3,4\"/>", new Transform2D()));
        assertEquals("broken", failure.getElementId());
    }

    @Test
    void acceptsLinesAndPathsButNotArcs() throws Exception {
        SvgShapeParser parser = new SvgShapeParser();
        assertTrue(parser.accepts(element("<line/>")));
        // An empty d still counts as a path; a path marked as a sodipodi arc, and a rect, are
        // refused.
        assertTrue(parser.accepts(element("<path d=\"\"/>")));
        assertFalse(parser.accepts(element("<path sodipodi:type=\"arc\"/>")));
        assertFalse(parser.accepts(element("<rect/>")));
    }
}
