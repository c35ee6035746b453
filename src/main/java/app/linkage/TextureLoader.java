package app.linkage;

import java.security.AccessController;

public class TextureLoader {

	private static boolean initialized = false;
	private static boolean enabled = true;
	static final String LOADER_PACKAGE = "org.newdawn.slick.pngloader";

	/**
	 * Return the loader for a particular type of texture data
	 * 
	 * @param format
	 *            The file format we want a loader for
	 * @return The loader associated with the format specified
	 */
	public static ByteBufferReader getLoader(String format) {
		// Runs the privileged configuration action the first time any loader is requested.
		initOnce();

		// Matching is case-insensitive and by suffix only; a null format throws here.
		format = format.toLowerCase();

		if (format.endsWith(".tga")) {
			return new TgaLoader();
		}

		if (format.endsWith(".png")) {
			PngLoader pngLoader = new PngLoader();

			// When enabled, PngOptions is added ahead of DefaultLoader in the same PngLoader.
			if (enabled) {
				pngLoader.addLoader(new PngOptions());
			}

			pngLoader.addLoader(new DefaultLoader());

			return pngLoader;
		}

		// Any suffix other than .tga or .png gets a plain DefaultLoader.
		return new DefaultLoader();
	}

	/**
	 * Sets whether the advanced PNG loader is used, enabled by default.
	 * 
	 * @param enabled
	 *            True if the advanced PNG loading is enabled
	 * 
	 * @return The value that was set
	 */
	static boolean setEnabled(boolean enabled) {
		TextureLoader.enabled = enabled;
		return enabled;
	}

	/**
	 * Check if the advance PNG loader was enabled
	 * 
	 * @return True if the advanced PNG loader was enabled
	 */
	static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Runs the loader configuration action. This takes place exactly once.
	 */
	private static void initOnce() {
		if (!initialized) {
			// Set before the action runs, so a failing action is never retried.
			initialized = true;

			// Any failure, including errors, is swallowed, and loading goes on with whatever
			// configuration is in place.
			try {
				AccessController.doPrivileged(new PngLoaderConfigAction());

			} catch (Throwable e) {
			}
		}
	}
}
