/*
 * Works on a clone of the given bytes, so each patched index refers to the destination pool.
 */
package app.linkage;

import java.util.Map;

/** Rebuilds the bytes of a type-annotations attribute against another pool, renaming classes. */
class DualNameTransformer extends AnnotationWalker {
    private final ConstantPool2 dest;

    DualNameTransformer(byte[] data, ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames) {
        super(data.clone(), src, classNames);
        this.dest = dest;
    }

    @Override
    int descriptorIndex(int index) {
        // Reads the descriptor from the source pool, renames its classes and returns its index in
        // the destination pool.
        return dest.addUtf8Info(TypeDescriptors.renameClasses(pool.getUtf8Info(index), classNames));
    }

    @Override
    void patchOther(int at) {
        // Copies the source entry named by the two bytes at this offset into the destination pool
        // and writes its new index back over them.
        ByteReader.writeShort(pool.copyEntry(ByteReader.readShort(code, at), dest, null), code, at);
    }

    byte[] toByteArray() {
        return code;
    }
}
