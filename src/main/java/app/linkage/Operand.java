package app.linkage;

/** A class of the bytecode library's class model. */
public class Operand {
    public static final Operand BOOLEAN = new Operand("boolean");
    public static final Operand CONSTANT = new Operand("float");
    public static final Operand EMPTY = new Operand("void");

    private final String name;

    public Operand(String name) {
        this.name = name;
    }

    /** The dotted class name, "int" for a primitive, "a.B[]" for an array. */
    public String getName() {
        return name;
    }
}
