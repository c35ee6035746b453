/*
 * Screen transition that splits the target event's rendering into halves moving apart. advance
 * adds each delta to offset and marks the effect finished once offset passes half the height.
 * render draws the target twice: once clipped to the top half and shifted up by offset, and once
 * clipped to the bottom half and shifted down. setTarget must be called before render, since
 * target starts null.
 */
package app.linkage;

/**
 * Scrolling screen transition.
 *
 *
 */
public class ScrollingBackground implements Effect {
	/** Current scroll offset */
	private float offset;

	/** Event rendered during the transition. */
	private Event2 target;

	/** Optional color filled over each half. */
	private Color2 clip;
	
	/** Return TRUE if effect done */
	private boolean finished;
	
	/**
	 * A single renderer shared by all instances, fetched when the class loads.
	 */
	protected static GlContext renderer = RendererRegistry.getRenderer();

	/**
	 * Default ctor.
	 */
	public ScrollingBackground() {
	}

	/**
	 * Specialized ctor.
	 * 
	 * @param clip
	 *            Optional color filled over the view
	 */
	public ScrollingBackground(Color2 clip) {
		this.clip = clip;
	}
	
	@Override
	public void setup(AbstractStateManager g, Bounds3 c, Canvas2 canvas) throws BaseException {
	}

	@Override
	public void render(AbstractStateManager g, Bounds3 c, Canvas2 canvas) throws BaseException {
		canvas.translate(0, -offset);

		// The clip starts at -offset in the translated space, so it stays on the top half of the
		// screen while the content moves up.
		canvas.setClip(0, (int)-offset, c.getWidth(), c.getHeight() / 2);
		
		if (clip != null) {
			Color2 prev = canvas.getColor();
			canvas.setColor(clip);
			canvas.fillRect(0,0,c.getWidth(),c.getHeight());
			canvas.setColor(prev);
		}
		
		// push and pop around the target's render keep its renderer state changes from leaking
		// into the second half.
		renderer.push();
		target.render(c, g, canvas);
		renderer.pop();
		
		canvas.clearClip();

		// The transform is reset so the downward shift starts from identity rather than from the
		// earlier upward shift.
		canvas.resetTransform();

		canvas.translate(0, offset);
		
		// The clip starts half a screen below the shifted origin, covering the bottom half.
		canvas.setClip(0, (int)(offset+(c.getHeight() / 2)), c.getWidth(), c.getHeight() / 2);
		
		if (clip != null) {
			Color2 prev = canvas.getColor();
			canvas.setColor(clip);
			canvas.fillRect(0,0,c.getWidth(),c.getHeight());
			canvas.setColor(prev);
		}
		
		renderer.push();
		target.render(c, g, canvas);
		renderer.pop();
		
		canvas.clearClip();
		
		// This cancels the downward shift, leaving the canvas at the identity set by
		// resetTransform.
		canvas.translate(0, -offset);
	}

	@Override
	public void advance(AbstractStateManager g, Bounds3 c, int delta) throws BaseException {
		// With height 600, integer division gives 300, so the effect finishes once offset exceeds
		// 300.
		offset+=(float)delta;
		if (offset > c.getHeight() / 2) {
			finished = true;
		}
	}
		
	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void setTarget(Event2 ic, Event2 target) {
		this.target = target;
	}
	
}
