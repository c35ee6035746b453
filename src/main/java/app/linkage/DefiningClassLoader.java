/*
 * Defines classes from supplied bytecode under a per-class-name lock. defineFor is the entry
 * point. defineClassFrom defines the class and links it while holding the lock. When assertions
 * are enabled for ReflectiveLinker4, it first asks isLoadable whether the name already resolves
 * and fails if so.
 */
package app.linkage;

class DefiningClassLoader extends ClassLoader {
    
    static final boolean assertionsDisabled; 
    static {
        boolean disabled = false;
        try {
			// Assertion status is read from ReflectiveLinker4, so the duplicate-name check follows
			// that class's assertion setting.
			disabled = !ReflectiveLinker4.class.desiredAssertionStatus();
		} catch (RenderException m) {
			throw rethrow(m);
		}
        assertionsDisabled = disabled;
    }

    private static RenderException rethrow(RenderException m) {return m;}

    static {
            // Registering as parallel capable makes getClassLoadingLock hand out a separate lock
            // object per class name instead of the loader itself.
            ClassLoader.registerAsParallelCapable();
    }
    
    public DefiningClassLoader(ClassLoader parent) {
            super(parent);
    }
    
    static Class<?> defineFor(DefiningClassLoader loader, String name, byte[] code) {
            return loader.defineClassFrom(name, code);
    }
    
    @Override
    public Object getClassLoadingLock(String className) {
            return super.getClassLoadingLock(className);
    }
    
    private Class<?> defineClassFrom(String className, byte[] code) {
        final Class<?> generator;
        synchronized (getClassLoadingLock(className)) {
                // the class must not be loadable yet
                if (!assertionsDisabled && isLoadable(className)) {
                        throw new AssertionError();
                }
                generator = defineClass(className, code, 0, code.length);
                // Linking happens inside the same lock, so another thread cannot see the class
                // defined but not yet resolved.
                resolveClass(generator);
        }
        return generator;
    }

    public boolean isLoadable(String className) {
        synchronized (getClassLoadingLock(className)) {
                try {
                        // The one-argument Class.forName uses the caller's loader and initializes
                        // the class if it finds it.
                        Class.forName(className);
                        return true;
                } catch (ClassNotFoundException e) {
                        return false;
                }
        }
    }
}
