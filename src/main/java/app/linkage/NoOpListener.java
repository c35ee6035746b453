/*
 * Gives each Drawable callback shown here an empty body, so events delivered to it have no effect.
 * Only isActive does anything, returning a flag that starts as true and that setEnabled changes.
 * Because of this, callers that check isActive treat a new instance as active until
 * setEnabled(false) is called.
 */
package app.linkage;

public class NoOpListener implements Drawable {
	private boolean enabled;

	@Override
	public void onSelect(int buttond) {
	}

	@Override
	public void onRelease(int reason) {
	}

	@Override
	public void onCharKey(int reason, char c) {
	}

	@Override
	public void onFocus(int notch) {
	}

	@Override
	public void onTriB(int timeout, int margin, int xOffset) {
	}

	@Override
	public void onChange(int direction) {
	}

	@Override
	public void onQuad(int milliseconds, int wheelX, int wheelY, int direction) {
	}

	@Override
	public void onTriple(int milliseconds, int wheelX, int wheelY) {
	}

	@Override
	public void onQuadB(int button, int dx, int dy, int intensity) {
	}

	@Override
	public void onIndexed(int notch) {
	}

	@Override
	public void onQuadA(int threshold, int clicks, int released, int timeout) {
	}

	@Override
	public void onPair(int period, int cursor) {
	}

	@Override
	public void setInputSource(InputState cb) {
	}

	@Override
	public void onDepth(int drop) {
	}

	@Override
	public boolean isActive() {
		// Reports the flag set by the constructor or by setEnabled.
		return enabled;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	@Override
	public void onDelta(int threshold) {
	}

	@Override
	public void onHeight(int threshold) {
	}

	@Override
	public void onSingle(int threshold) {
	}

	@Override
	public void onKey(int reason, char c) {
	}

	@Override
	public void onRange(int sample, int reason) {
	}

	@Override
	public void start() {
	}

	@Override
	public void reset() {
	}

	public NoOpListener() {
		enabled = true;
	}
}
