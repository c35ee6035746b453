/*
 * Defines a class by calling ClassLoader's protected defineClass(String, byte[], int, int,
 * ProtectionDomain) through reflection on the given loader. Every failure except a
 * ClassFormatError becomes a GenerationException.
 */
package app.linkage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

/** Defines a class through the loader's own defineClass method. */
class ClassDefinerBase extends DefineHook {
    ClassDefinerBase(Marker7 marker) {
        super(marker);
    }

    @Override
    Class<?> defineClass(String name, byte[] bytes, int offset, int length, Class<?> neighbor, ClassLoader loader,
            ProtectionDomain protectionDomain) throws ClassFormatError, GenerationException {
        try {
            Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class,
                    int.class, ProtectionDomain.class);
            // setAccessible can throw a RuntimeException when the module system denies access, and
            // the last catch wraps it like any other failure.
            define.setAccessible(true);
            return (Class<?>) define.invoke(loader, name, bytes, offset, length, protectionDomain);
        } catch (InvocationTargetException e) {
            // A ClassFormatError from the loader passes out unchanged, so callers can tell
            // malformed bytes apart; any other cause is wrapped.
            if (e.getCause() instanceof ClassFormatError) {
                throw (ClassFormatError) e.getCause();
            }
            throw new GenerationException(e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new GenerationException(e);
        }
    }
}
