/*
 * Draws a list of draw commands onto a canvas, filling and stroking each one, and keeps the result
 * in a GL display list. For each element, renderElements draws a solid color fill with a smoothed
 * outline and a referenced fill shape through a radial or boundary projector with its mask. It
 * also draws a color stroke at its stroke-width. render compiles these calls into a list the first
 * time and replays that list on every call, so later changes to elements do not show.
 */
package app.linkage;

public class FillStrokeRenderer {

    public ElementSink elements;
    /**
     * Shared GL context, taken from the registry when the class initializes.
     */
    protected static GlContext engine = RendererRegistry.getRenderer();
    /**
     * Display list id, -1 until render first compiles the list.
     */
    public int state = -1;

    public static void renderElements(Canvas2 canvas, ElementSink elements) {
		for (int ix=0; ix<elements.size(); ix++) {
			final DrawCommand el = elements.get(ix);
			if (el.getAttributes().hasFill()) {
				// A color fill is filled, then outlined with smoothing on, and smoothing is
				// switched off again afterward.
				if (el.getAttributes().isColor("fill")) {
					canvas.setColor(el.getAttributes().getColor("fill"));
					canvas.fill(elements.get(ix).getGeometry());
                    canvas.setSmoothing(true);
                    canvas.drawOutline(elements.get(ix).getGeometry());
                    canvas.setSmoothing(false);
				}
				// A solid fill still goes on to the pattern and shape lookup.
				String gradId = el.getAttributes().getReference("fill");
				if (elements.getPattern(gradId) != null) {
					System.out.println("PATTERN");
				}
				// A fill that references a shape is drawn through a projector chosen by isRadial,
				// with white applied before the masked draw.
				if (elements.getShape(gradId) != null) {
					Shape2 grad = elements.getShape(gradId);
					Context3 geometry = elements.get(ix).getGeometry();
					Projector segment;
					if (grad.isRadial()) {
						segment = new RadialSegment(geometry, elements.get(ix).getMatrix(), grad);
					} else {
						segment = new BoundarySegment(geometry, elements.get(ix).getMatrix(), grad);
					}
                    Color2.WHITE.apply();
					ShapeRenderer.drawShapeWithMask(geometry, grad.getMask(), segment);
				}
			}
			if (el.getAttributes().hasStroke()) {
				// Only color strokes are drawn. The line width comes from the stroke-width
				// attribute, and endStroke closes the outline.
				if (el.getAttributes().isColor("stroke")) {
					canvas.setColor(el.getAttributes().getColor("stroke"));
					canvas.setLineWidth(el.getAttributes().getFloat("stroke-width"));
                    canvas.setSmoothing(true);
                    canvas.drawOutline(elements.get(ix).getGeometry());
                    canvas.setSmoothing(false);
                    canvas.endStroke();
				}
			}
		}
	}

    public FillStrokeRenderer(ElementSink elements) {
        this.elements = elements;
    }

    // Records the elements into a display list once, then replays it.
    public void render(Canvas2 canvas) {
        if (state == -1) {
            state = engine.genLists(1);
            engine.newList(state, 4864); // GL_COMPILE
            renderElements(canvas, elements);
            engine.endList();
        }
        engine.callList(state);
        // Clears the texture binding after replay, so later drawing starts with no texture bound.
        GlState.bindTexture(0);
    }

}
