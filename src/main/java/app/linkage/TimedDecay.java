package app.linkage;

/**
 * TimedDecay is an effect that simply fades out from a specific color.
 */
public class TimedDecay implements Effect {

	private Color2 fadingOut;
	private int steps;

	public TimedDecay() {
		this(Color2.BLACK, 500);
	}

	/**
	 * Creates a new fade from the given color
	 *
	 * @param color The color to fade from
	 */
	public TimedDecay(Color2 color) {
		this(color, 500);
	}
	
	/**
	 * Creates a new fade from the given color
	 *
	 * @param color The color to fade from
	 * @param time The time in milliseconds for the effect to complete
	 */
	public TimedDecay(Color2 color, int time) {
		steps = 500;
		
		fadingOut = new Color2(color);
		// Starts fully opaque whatever alpha the given color had.
		fadingOut.alpha = 1;
		
		this.steps = time;
	}
	
	@Override
	public void setup(AbstractStateManager g, Bounds3 c, Canvas2 canvas) {
	}

	@Override
	public void render(AbstractStateManager g, Bounds3 c, Canvas2 canvas) {
		Color2 prev = canvas.getColor();
		canvas.setColor(fadingOut);
		canvas.fillRect(0,0,c.getWidth()*2,c.getHeight()*2);
		canvas.setColor(prev);
	}
	
	@Override
	public void advance(AbstractStateManager g, Bounds3 c, int delta) {
		// Alpha falls linearly with elapsed time: with time 500 and delta 50, each advance removes
		// 0.1, so the fade ends after 500 ms.
		fadingOut.alpha -= delta * (1f / steps);
		// Clamped so render never uses a negative alpha and isFinished sees exactly 0.
		if (fadingOut.alpha < 0) {
			fadingOut.alpha = 0;
		}
	}
		
	@Override
	public boolean isFinished() {
		return (fadingOut.alpha <= 0);
	}

	
	@Override
	public void setTarget(Event2 prevEvent, Event2 newEvent) {}
}
