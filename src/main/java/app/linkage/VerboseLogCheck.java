/*
 * Privileged action that reads the forceVerboseLog system property and calls Log.forceVerbose only
 * when the value is "true", ignoring case; null or any other value does nothing. It always returns
 * null.
 */
package app.linkage;

import java.security.PrivilegedAction;

final class VerboseLogCheck implements PrivilegedAction {
	@Override
	public Object run() {
		String val = System.getProperty("org.newdawn.slick.forceVerboseLog");

		try {
			if (val == null || !val.equalsIgnoreCase("true")) {
				return null;
			}
			Log.forceVerbose();
		} catch (RenderException m) {
			throw m;
		}

		return null;
	}

}
