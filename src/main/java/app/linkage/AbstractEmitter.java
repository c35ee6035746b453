package app.linkage;

/** Emits the code that gives a field its first value. */
abstract class AbstractEmitter {
    /** Emits the value into the static field fieldName, and returns the stack size it needs. */
    abstract int emitNew(Operand type, String fieldName, CodeBuilder code, Context context) throws GenerationException;

    /**
     * Emits the value into the instance field fieldName, in a constructor taking args, and
     * returns the stack size it needs.
     */
    abstract int emitNewWithArgs(Operand type, String fieldName, CodeBuilder code, Operand[] args, Context context)
            throws GenerationException;

    /** The pool index of the field's constant value, or 0 when it has none. */
    int evaluate(ConstantPool2 pool, Operand type) {
        return 0;
    }

    /** Throws when the value cannot be held by a field of that descriptor. */
    void checkType(String descriptor) throws GenerationException {
    }
}
