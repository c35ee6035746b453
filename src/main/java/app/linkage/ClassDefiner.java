package app.linkage;

import java.lang.invoke.MethodHandles;

/** Defines class files as classes of the running program. */
final class ClassDefiner {
    private ClassDefiner() {
    }

    /** Defines bytes as a class in the package, loader and module of neighbor. */
    static Class<?> defineInModuleOf(Class<?> neighbor, byte[] bytes) throws GenerationException {
        try {
            return MethodHandles.privateLookupIn(neighbor, MethodHandles.lookup()).defineClass(bytes);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new GenerationException(e);
        }
    }
}
