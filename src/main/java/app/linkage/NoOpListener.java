package app.linkage;

public class NoOpListener implements Drawable {
	private boolean enabled;

	@Override
	public void controllerButtonReleased(int buttond) {
	}

	@Override
	public void controllerButtonPressed(int reason) {
	}

	@Override
	public void keyReleased(int reason, char c) {
	}

	@Override
	public void controllerUpReleased(int notch) {
	}

	@Override
	public void mouseReleased(int timeout, int margin, int xOffset) {
	}

	@Override
	public void controllerLeftReleased(int direction) {
	}

	@Override
	public void drawOverlays(int milliseconds, int wheelX, int wheelY, int direction) {
	}

	@Override
	public void mousePressed(int milliseconds, int wheelX, int wheelY) {
	}

	@Override
	public void mouseDragged(int button, int dx, int dy, int intensity) {
	}

	@Override
	public void mouseWheelMoved(int notch) {
	}

	@Override
	public void mouseClicked(int threshold, int clicks, int released, int timeout) {
	}

	@Override
	public void cursorMoved(int period, int cursor) {
	}

	@Override
	public void setInput(InputSource cb) {
	}

	@Override
	public void controllerLeftPressed(int drop) {
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	@Override
	public void controllerRightPressed(int threshold) {
	}

	@Override
	public void controllerUpPressed(int threshold) {
	}

	@Override
	public void controllerRightReleased(int threshold) {
	}

	@Override
	public void keyPressed(int reason, char c) {
	}

	@Override
	public void cursorDragged(int sample, int reason) {
	}

	@Override
	public void inputStarted() {
	}

	@Override
	public void inputEnded() {
	}

	public NoOpListener() {
		enabled = true;
	}
}
