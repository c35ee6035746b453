package app.linkage;

/** The state of generating code inside one class. */
public class Context {
    private final Operand thisClass;

    public Context(Operand thisClass) {
        this.thisClass = thisClass;
    }

    public Operand getThisClass() {
        return thisClass;
    }
}
