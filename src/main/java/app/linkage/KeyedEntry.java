/*
 * An immutable record of a field: its declaring class, name, descriptor and modifier bits, all
 * fixed when it is built.
 */
package app.linkage;

/** A field of a class in the class model. */
public class KeyedEntry {
    private final Operand declaringClass;
    private final String name;
    private final String descriptor;
    private final int modifiers;

    /**
     * Package-private, so entries are created only from code in app.linkage.
     */
    KeyedEntry(Operand declaringClass, String name, String descriptor, int modifiers) {
        this.declaringClass = declaringClass;
        this.name = name;
        this.descriptor = descriptor;
        this.modifiers = modifiers;
    }

    public Operand getDeclaringClass() {
        return declaringClass;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public int getModifiers() {
        return modifiers;
    }
}
