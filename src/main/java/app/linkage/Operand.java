package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** A class of the bytecode library's class model. */
public class Operand {
    public static final Operand BOOLEAN = new Operand("boolean");
    public static final Operand CONSTANT = new Operand("float");
    public static final Operand EMPTY = new Operand("void");

    private final String name;
    private final ClassPool pool;
    private final String superName;
    final List<KeyedEntry> fields = new ArrayList<>();

    public Operand(String name) {
        this(name, null, null);
    }

    Operand(String name, ClassPool pool, String superName) {
        this.name = name;
        this.pool = pool;
        this.superName = superName;
    }

    /** The dotted class name, "int" for a primitive, "a.B[]" for an array. */
    public String getName() {
        return name;
    }

    public ClassPool getClassPool() {
        return pool;
    }

    public ClassPool getPool() {
        return pool;
    }

    /** The superclass, or null for java.lang.Object, primitives and classes outside a pool. */
    public Operand getSuperclass() throws ReflectionException {
        return superName == null || pool == null ? null : pool.get(superName);
    }

    /** True if this class is other or extends it. */
    public boolean isSubclassOf(Operand other) {
        try {
            for (Operand c = this; c != null; c = c.getSuperclass()) {
                if (c == other || c.getName().equals(other.getName())) {
                    return true;
                }
            }
        } catch (ReflectionException e) {
            return false;
        }
        return false;
    }

    /** The field of that name declared in this class or the nearest superclass. */
    public KeyedEntry getField(String fieldName) throws ReflectionException {
        for (Operand c = this; c != null; c = c.getSuperclass()) {
            for (KeyedEntry field : c.fields) {
                if (field.getName().equals(fieldName)) {
                    return field;
                }
            }
        }
        throw new ReflectionException("no field " + fieldName + " in " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
