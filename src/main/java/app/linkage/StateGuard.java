/*
 * Keeps a static level and maps it through checkLevel: a level of 0 yields 20, any other level
 * yields 0; the class initializer runs this check once.
 */
package app.linkage;

public class StateGuard extends BaseLink {

	private static int level;

	static {
		// level starts at 0, so checkLevel returns 20 and the level is set to 11 when the class
		// loads.
		if (checkLevel() != 0) {
			setLevel(11);
		}
	}

	public StateGuard() {
		super(Constants.DEFAULT_LEVEL);

	}

	public static void setLevel(int level) {
		StateGuard.level = level;
	}

	public static int getLevel() {
		return level;
	}

	public static int checkLevel() {
		int current = getLevel();
		try {
			return current == 0 ? 20 : 0;
		} catch (RenderException e) {
			throw propagate(e);
		}
	}

	private static RenderException propagate(RenderException wrapped) {
		return wrapped;
	}
}
