package app.linkage;

/**
 * Makes the generated classes that let an accessor or invoker reach its game member without
 * reflection. None are generated here: both calls answer null, and the accessors and invokers
 * keep to their reflective path, as their callers do when no class comes back.
 */
public final class ClassLinker {
    private ClassLinker() {
    }

    public static Class<?> defineDelegate(Class<?> owner, ReflectiveInvoker3 invoker) {
        return null;
    }

    public static Class<?> resolveWrapperClass(BaseLink link, FieldAccessor accessor) {
        return null;
    }
}
