/*
 * Caches an Operand for each dotted class name, read from the class file that the loader's
 * resource lookup finds, keeping only its superclass and its fields. Parsing stops after the field
 * table, so methods and class attributes are never read. Primitive and array names are answered
 * without any file. Cache access is synchronized, and the shared default pool uses this class's
 * own loader.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Reads classes of the class model from the class files that a class loader finds, once each. */
public class ClassPool {
    private static ClassPool defaultPool;

    private final ClassLoader loader;
    private final Map<String, Operand> classes = new HashMap<>();

    public ClassPool(ClassLoader loader) {
        this.loader = loader;
    }

    public static synchronized ClassPool getDefault() {
        if (defaultPool == null) {
            defaultPool = new ClassPool(ClassPool.class.getClassLoader());
        }
        return defaultPool;
    }

    /** The class of that dotted name; a primitive or array name gives a class with no fields. */
    public synchronized Operand get(String name) throws ReflectionException {
        Operand known = classes.get(name);
        if (known == null) {
            // A name whose descriptor is a single character is treated as primitive.
            boolean primitive = TypeDescriptors.descriptorOf(new Operand(name)).length() == 1;
            known = primitive || name.endsWith("[]") ? new Operand(name, this, null) : read(name);
            // Only successful reads are cached: when read throws, nothing is stored and the next
            // call tries again.
            classes.put(name, known);
        }
        return known;
    }

    private Operand read(String name) throws ReflectionException {
        String file = TypeDescriptors.canonicalName(name) + ".class";
        try (InputStream stream = loader.getResourceAsStream(file)) {
            if (stream == null) {
                throw new ReflectionException("no class file " + file);
            }
            DataInputStream in = new DataInputStream(stream);
            // The four-byte magic number is read and discarded.
            in.readInt();
            in.readUnsignedShort();
            ConstantPool2 pool = ConstantPool2.read(in, in.readUnsignedShort());
            // Access flags are skipped; the next short is this class's pool index.
            in.readUnsignedShort();
            pool.setThisClassInfo(in.readUnsignedShort());
            // A super_class index of zero means no superclass, which the class file format allows
            // only for java.lang.Object.
            int superIndex = in.readUnsignedShort();
            Operand type = new Operand(name, this, superIndex == 0 ? null : pool.getClassInfo(superIndex));
            // Interfaces are skipped: a count, then two bytes per interface index.
            in.skipBytes(2 * in.readUnsignedShort());
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                int access = in.readUnsignedShort();
                String fieldName = pool.getUtf8Info(in.readUnsignedShort());
                String descriptor = pool.getUtf8Info(in.readUnsignedShort());
                // Each field attribute is skipped by its two-byte name index and four-byte length.
                for (int a = in.readUnsignedShort(); a > 0; a--) {
                    in.readUnsignedShort();
                    in.skipBytes(in.readInt());
                }
                // Fields are kept in class-file order, with raw access flags and descriptor.
                type.fields.add(new KeyedEntry(type, fieldName, descriptor, access));
            }
            return type;
        } catch (IOException e) {
            throw new ReflectionException("cannot read " + file, e);
        }
    }
}
