/*
 * Declares the class-definition operation subclasses implement; subclasses must pass a Marker7,
 * since the no-argument constructor is private.
 */
package app.linkage;

import java.security.ProtectionDomain;

abstract class DefineHook {
    abstract Class<?> defineClass(
            String name, byte[] bytes, int offset, int length, Class<?> neighbor, ClassLoader loader,
            ProtectionDomain protectionDomain
    ) throws ClassFormatError, GenerationException;

    private DefineHook() {
    }

    DefineHook(Marker7 marker) {
        this();
    }
}
