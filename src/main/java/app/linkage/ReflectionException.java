/*
 * Checked exception that also holds a static enabled flag, false until set; isDisabled returns the
 * negation of isEnabled.
 */
package app.linkage;

public class ReflectionException extends Exception {

	private static boolean enabled;
	private static final long serialVersionUID = 1L;

	private static HookException unwrap(HookException e) {
		return e;
	}

	static {
		if (isEnabled()) {
			setEnabled(true);
		}
	}

	public ReflectionException(String message, Exception e2) {

		// The cause's text is appended to the message but not chained as a cause; e2 must be
		// non-null, since e2.toString() is called.
		super(message + " because of " + e2.toString());
	}

	public static void setEnabled(boolean b) {
		enabled = b;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isDisabled() {
		boolean enabled = isEnabled();
		_care: {
			try {
				if (enabled)
					break _care;

				return true;
			} catch(HookException e) {
				throw unwrap(e);
			}
		}

		return false;
	}

	public ReflectionException(String message) {
		super(message);
	}

}
