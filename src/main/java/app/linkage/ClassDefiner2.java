package app.linkage;

import java.security.ProtectionDomain;

class ClassDefiner2 extends ClassDefinerBase {
    private ClassDefiner2() {
        super(null);
    }

    // With a neighbor class, define the bytes next to it; otherwise use the default path.
    @Override
    Class<?> defineClass(
            String name,
            byte[] bytes,
            int offset,
            int length,
            Class<?> neighbor,
            ClassLoader loader,
            ProtectionDomain protectionDomain
    ) throws ClassFormatError, GenerationException {
        // In the neighbor branch only the full bytes array is passed, so offset and length are
        // ignored and bytes must hold exactly one class.
        return neighbor != null ? ClassDefiner.defineInModuleOf(neighbor, bytes) : super.defineClass(
                name, bytes, offset, length, neighbor, loader, protectionDomain
        );
    }

    ClassDefiner2(Marker7 marker) {
        this();
    }
}
