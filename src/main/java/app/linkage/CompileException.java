/*
 * A checked exception that holds a message and an optional ErrorInfo detail; toString puts
 * "compile error: " before the message. It also keeps a static int state that class initialization
 * may change.
 */
package app.linkage;

public class CompileException extends Exception {
	private static final long serialVersionUID = 1L;
	private String message;
	private ErrorInfo detail;
	/**
	 * One value for the whole class, not per instance; only setState writes it.
	 */
	private static int state;

	static {
		// This runs when the class is initialized: while state is still 0, checkCode returns 104,
		// so state becomes 13.
		if (checkCode() != 0) {
			CompileException.setState(13);
		}
	}

	public CompileException(String message) {
		this.message = message;
		this.detail = null;
	}

	/**
	 * The chained message is prefixed with "cannot find ".
	 */
	public CompileException(ChainedException x) {
		this(new StringBuilder().append("cannot find ")
				.append(x.getMessage()).toString());
	}

	public CompileException(CheckedFault x) {
		this(x.getMessage());
	}

	/**
	 * Only this constructor sets detail; every other constructor leaves it null.
	 */
	public CompileException(String message, ErrorInfo detail) {
		this.message = message;
		this.detail = detail;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("compile error: ")
				.append(this.message).toString();
	}

	public static void setState(int n) {
		CompileException.state = n;
	}

	/**
	 * Returns 104 while state is 0, and 0 for any other state.
	 */
	public static int checkCode() {
		int n = CompileException.getState();
		try {
			if (n == 0) {
				return 104;
			}
		} catch (RenderException ex) {
			throw keepException(ex);
		}
		return 0;
	}

	public ErrorInfo getDetail() {
		return this.detail;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	public static int getState() {
		return CompileException.state;
	}

	private static RenderException keepException(RenderException x) {
		return x;
	}
}
