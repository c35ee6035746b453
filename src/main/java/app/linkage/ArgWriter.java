/*
 * Generates bytecode through a CodeBuilder that builds an Object[] from a method's parameters,
 * which are read from consecutive local slots. wrapperOf maps a primitive type name to its wrapper
 * class. writeArgs walks the parameters in order, stores each one at its index, and moves the
 * local slot forward by as many slots as each value takes. Primitives are boxed by constructing
 * their wrapper.
 */
package app.linkage;

/** Emits code that gathers parameters into an Object[]. */
final class ArgWriter {
    private ArgWriter() {
    }

    /**
     * Returns null for any name other than the eight primitive names, and writeArgs then loads
     * that parameter as a plain reference.
     */
    private static String wrapperOf(String primitive) {
        switch (primitive) {
            case "boolean": return "java.lang.Boolean";
            case "byte": return "java.lang.Byte";
            case "char": return "java.lang.Character";
            case "short": return "java.lang.Short";
            case "int": return "java.lang.Integer";
            case "long": return "java.lang.Long";
            case "float": return "java.lang.Float";
            case "double": return "java.lang.Double";
            default: return null;
        }
    }

    /**
     * Pushes an Object[] holding params, read from the locals from slot on, primitives boxed.
     * Returns the stack size it needs.
     */
    static int writeArgs(CodeBuilder code, Operand[] params, int slot) {
        int n = params == null ? 0 : params.length;
        code.pushInt(n);
        code.newArray("java.lang.Object");
        // A null params still yields an empty array, so there is always one Object[] on the stack;
        // that single reference is the only stack need.
        if (params == null) {
            return 1;
        }
        for (int i = 0; i < n; i++) {
            code.insn(89);
            code.pushInt(i);
            // The name that Operand reports for the parameter selects the wrapper; a non-primitive
            // name leaves wrapper null.
            String wrapper = wrapperOf(params[i].getName());
            if (wrapper == null) {
                // A reference parameter takes exactly one local slot, so slot advances by one.
                code.loadLocal(slot++);
            } else {
                code.newObject(new Operand(wrapper));
                code.insn(89);
                // Adds whatever load reports as the value's slot count, so the next parameter is
                // read from the right place; e.g. if load returns 2 for a value at slot 1, the
                // next parameter comes from slot 3.
                slot += code.load(slot, params[i]);
                // The constructor descriptor wraps the primitive's own descriptor, so the wrapper
                // constructor taking that primitive is called.
                code.invokeSpecial(wrapper, "<init>", "(" + TypeDescriptors.descriptorOf(params[i]) + ")V");
            }
            code.insn(83);
        }
        // The stack size is the fixed figure 8 for any non-null params, even an empty one; it is
        // not computed from n.
        return 8;
    }
}
