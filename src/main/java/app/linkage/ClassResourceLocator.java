package app.linkage;

import java.io.InputStream;
import java.net.URL;

/**
 * Resource locator that loads class files through a root class
 */
public class ClassResourceLocator implements ResourceLocator {
	private Class<?> rootClass;
	
	/**
	 * Create a new resource locator relative to {@link Object}
	 */
	ClassResourceLocator() {
		this(Object.class);
	}
	
	/**
	 * Create a new resource locator based on the given class.
	 * 
	 * @param rootClass The class used to load resources.
	 */
	public ClassResourceLocator(Class<?> rootClass) {
		this.rootClass = rootClass;
	}

	@Override
	public String toString() {
		return rootClass.getName() + ".class";
	}

	@Override
	public URL findResource(String name) {
		// The leading slash makes the path absolute, so "a.b.C" becomes "/a/b/C.class" whatever
		// package rootClass is in.
		String path = '/' + name.replace('.', '/') + ".class";
		return rootClass.getResource(path);
	}

	@Override
	public InputStream openStream(String name) throws ChainedException {
		String path = '/' + name.replace('.', '/') + ".class";
		// Returns null when the resource is missing instead of throwing.
		return rootClass.getResourceAsStream(path);
	}
	
}
