/*
 * Works with the byte walker it extends: walkRepeat steps over each type annotation's target and
 * path before walkLookup reads the rest of it, and the walkTimes, walkFrom and walkMany hooks
 * patch indexes in place in code before the walk goes on. A patched descriptor index is replaced
 * by the pool's index for the same descriptor with its classes renamed through classNames.
 * patchOther does nothing here, so those indexes keep their entries.
 */
package app.linkage;

import java.util.Map;

/**
 * Walks the bytes of a type-annotations attribute and renames the classes that its type
 * descriptors name, adding the new descriptors to the same pool.
 */
class AnnotationWalker extends ByteCodeWalker {
    final ConstantPool2 pool;
    final Map<String, String> classNames;

    AnnotationWalker(byte[] data, ConstantPool2 pool, Map<String, String> classNames) {
        super(data);
        this.pool = pool;
        this.classNames = classNames;
    }

    @Override
    int walkRepeat(int position, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            position = walkLookup(skipTarget(position));
        }
        return position;
    }

    /** Skips target_type, target_info and type_path in front of each type annotation. */
    private int skipTarget(int position) {
        // The size of target_info depends on target_type: 0x40 and 0x41 hold a two-byte count of
        // six-byte entries, 0x47 and above take three bytes, the listed cases take two, 0x00, 0x01
        // and 0x16 take one, and the other types take none.
        int type = code[position++] & 0xff;
        if (type == 0x40 || type == 0x41) {
            position += 2 + 6 * ByteReader.readShort(code, position);
        } else if (type >= 0x47) {
            position += 3;
        } else if (type == 0x10 || type == 0x11 || type == 0x12 || type == 0x17 || type >= 0x42) {
            position += 2;
        } else if (type == 0x00 || type == 0x01 || type == 0x16) {
            position += 1;
        }
        // type_path is a one-byte length followed by two bytes per entry, so a path of length 2
        // whose length byte is at p ends at p + 5.
        return position + 1 + 2 * (code[position] & 0xff);
    }

    @Override
    int walkTimes(int target, int type, int max) throws Exception {
        // Rewrites the two-byte index four bytes before target, then lets the walk go on.
        patchDescriptor(target - 4);
        return super.walkTimes(target, type, max);
    }

    @Override
    int walkFrom(int position, int branch) throws Exception {
        patchOther(position - 2);
        patchValue(position);
        return super.walkFrom(position, branch);
    }

    @Override
    int walkMany(int position, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            patchValue(position);
            position = walkInstruction(position);
        }
        return position;
    }

    private void patchValue(int position) {
        int tag = code[position] & 0xff;
        // Tag 'e' holds a type descriptor and then a name index, and 'c' a class descriptor; '@'
        // and '[' hold no index at this point, and any other tag holds a constant index, which
        // goes to patchOther.
        if (tag == 'e') {
            patchDescriptor(position + 1);
            patchOther(position + 3);
        } else if (tag == 'c') {
            patchDescriptor(position + 1);
        } else if (tag != '@' && tag != '[') {
            patchOther(position + 1);
        }
    }

    private void patchDescriptor(int at) {
        ByteReader.writeShort(descriptorIndex(ByteReader.readShort(code, at)), code, at);
    }

    int descriptorIndex(int index) {
        // The index addUtf8Info returns for the renamed descriptor is written over the old one;
        // the old entry is not removed here.
        return pool.addUtf8Info(TypeDescriptors.renameClasses(pool.getUtf8Info(index), classNames));
    }

    /** Names and constant values keep their entries here. */
    void patchOther(int at) {
    }
}
