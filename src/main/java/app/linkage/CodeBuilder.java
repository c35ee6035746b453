/*
 * Appends JVM bytecode for one method to a byte array, picking the shortest instruction form for
 * locals and constants. Constants, classes, fields and methods are added to the shared constant
 * pool as they are referenced. A null owner operand means the class named by the pool's this_class
 * entry. Max stack and locals are not derived from the code; build() wraps the values given with
 * the bytes into a Code attribute.
 */
package app.linkage;

import java.util.Arrays;

/** A growing buffer of bytecode for one method, with helpers that emit typed instructions. */
public class CodeBuilder {
    /** Owner arguments that stand for the class the code is built in. */
    public static final Operand FIELD_OWNER = null;
    public static final Operand INVOKE_OP = null;
    public static final Operand FLOAT_KIND = null;
    public static final Operand PUTFIELD = null;

    private final ConstantPool2 pool;
    /**
     * Starts at 64 bytes; insn doubles it when full.
     */
    private byte[] code = new byte[64];
    private int length;
    private int maxStack;
    private int maxLocals;

    public CodeBuilder(ConstantPool2 pool, int maxStack, int maxLocals) {
        this.pool = pool;
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
    }

    public ConstantPool2 getPool() {
        return pool;
    }

    public int currentOffset() {
        return length;
    }

    public void setStack(int maxStack) {
        this.maxStack = maxStack;
    }

    public void setLocals(int maxLocals) {
        this.maxLocals = maxLocals;
    }

    public void insn(int opcode) {
        if (length == code.length) {
            code = Arrays.copyOf(code, length * 2);
        }
        code[length++] = (byte) opcode;
    }

    public void emitShort(int value) {
        // High byte first, as class files store numbers; insn keeps only the low eight bits of
        // each.
        insn(value >> 8);
        insn(value);
    }

    /** Kind of a type: 'I' for int-like, 'J', 'F', 'D', 'V' for void, 'A' for a reference. */
    private static char kind(Operand type) {
        if (type == null) {
            return 'V';
        }
        char c = TypeDescriptors.descriptorOf(type).charAt(0);
        switch (c) {
            case 'Z': case 'B': case 'C': case 'S': case 'I': return 'I';
            case 'J': case 'F': case 'D': case 'V': return c;
            default: return 'A';
        }
    }

    /**
     * Position in the int, long, float, double, reference order that the load, store and return
     * opcode families follow.
     */
    private static int kindOffset(char kind) {
        return "IJFDA".indexOf(kind);
    }

    private void local(int opcode, int shortForm, int index) {
        // Slots 0 to 3 have one-byte forms, slots up to 255 a one-byte operand, and higher slots
        // need the wide prefix 196 with a two-byte index.
        if (index < 4) {
            insn(shortForm + index);
        } else if (index < 256) {
            insn(opcode);
            insn(index);
        } else {
            insn(196);
            insn(opcode);
            emitShort(index);
        }
    }

    public void loadLocal(int index) {
        local(25, 42, index);
    }

    /** Loads local index as type, and returns the stack words it takes. */
    public int load(int index, Operand type) {
        char k = kind(type);
        // For example, a long in slot 5 gives lload 22 with operand 5 and two words, and an int in
        // slot 2 gives iload_2, 26 + 2.
        local(21 + kindOffset(k), 26 + 4 * kindOffset(k), index);
        return k == 'J' || k == 'D' ? 2 : 1;
    }

    public void store(int index, Operand type) {
        char k = kind(type);
        local(54 + kindOffset(k), 59 + 4 * kindOffset(k), index);
    }

    public void storeInt(int index) {
        local(54, 59, index);
    }

    public void storeLong(int index) {
        local(55, 63, index);
    }

    public void storeFloat(int index) {
        local(56, 67, index);
    }

    public void storeDouble(int index) {
        local(57, 71, index);
    }

    public void storeReference(int index) {
        local(58, 75, index);
    }

    /** Loads params from slot first on, and returns the stack words they take. */
    public int reserveSlots(Operand[] params, int first) {
        // Long and double take two slots, so params (int, long, Object) from slot 1 load slots 1,
        // 2 and 4 and return 4.
        int words = 0;
        for (Operand param : params) {
            words += load(first + words, param);
        }
        return words;
    }

    /** Pushes zero, false or null of type. */
    public void pushDefault(Operand type) {
        // A void type pushes nothing; the others use iconst_0, lconst_0, fconst_0, dconst_0 or
        // aconst_null.
        switch (kind(type)) {
            case 'I': insn(3); break;
            case 'J': insn(9); break;
            case 'F': insn(11); break;
            case 'D': insn(14); break;
            case 'A': insn(1); break;
            default: break;
        }
    }

    public void returnValue(Operand type) {
        char k = kind(type);
        // Void gives return (177); other kinds shift ireturn 172, so a reference gives 176.
        insn(k == 'V' ? 177 : 172 + kindOffset(k));
    }

    private void ldc(int index) {
        // Pool indexes below 256 fit ldc's one-byte operand; larger ones use ldc_w.
        if (index < 256) {
            insn(18);
            insn(index);
        } else {
            insn(19);
            emitShort(index);
        }
    }

    public void pushInt(int value) {
        // Picks the shortest form: iconst for -1 to 5 (3 + value, so -1 gives 2), bipush for a
        // byte, sipush for a short, otherwise an Integer constant. For example, 200 becomes sipush
        // 0 200.
        if (value >= -1 && value <= 5) {
            insn(3 + value);
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            insn(16);
            insn(value);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            insn(17);
            emitShort(value);
        } else {
            ldc(pool.addInteger(value));
        }
    }

    public void pushLong(long value) {
        // Only 0 and 1 have lconst forms; any other long uses ldc2_w with a two-byte index.
        if (value == 0 || value == 1) {
            insn(9 + (int) value);
        } else {
            insn(20);
            emitShort(pool.addLong(value));
        }
    }

    public void pushFloat(float value) {
        if (value == 0f || value == 1f || value == 2f) {
            insn(11 + (int) value);
        } else {
            ldc(pool.addFloat(value));
        }
    }

    public void pushString(String value) {
        ldc(pool.addString(value));
    }

    private int classIndex(Operand owner) {
        // A null owner, like the null constants above, means this class, taken from the pool's
        // this_class entry.
        return owner == null ? pool.getThisClassInfo() : pool.addClassInfo(owner.getName());
    }

    public void newObject(Operand type) {
        insn(187);
        emitShort(classIndex(type));
    }

    public void newArray(String className) {
        insn(189);
        emitShort(pool.addClassInfo(className));
    }

    /**
     * Field and method references share one layout: the opcode, then the two-byte pool index of
     * the reference.
     */
    private void field(int opcode, Operand owner, String name, String desc) {
        insn(opcode);
        emitShort(pool.addFieldref(classIndex(owner), name, desc));
    }

    public void getStatic(Operand owner, String name, String desc) {
        field(178, owner, name, desc);
    }

    public void putStatic(Operand owner, String name, String desc) {
        field(179, owner, name, desc);
    }

    public void getField(Operand owner, String name, String desc) {
        field(180, owner, name, desc);
    }

    public void putField(Operand owner, String name, String desc) {
        field(181, owner, name, desc);
    }

    private void invoke(int opcode, int classIndex, String name, String desc) {
        insn(opcode);
        emitShort(pool.addMethodref(classIndex, name, desc));
    }

    public void invokeVirtual(Operand owner, String name, String desc) {
        invoke(182, classIndex(owner), name, desc);
    }

    public void invokeSpecial(Operand owner, String name, String desc) {
        invoke(183, classIndex(owner), name, desc);
    }

    public void invokeSpecial(String ownerName, String name, String desc) {
        invoke(183, pool.addClassInfo(ownerName), name, desc);
    }

    public void invokeStatic(Operand owner, String name, String desc) {
        invoke(184, classIndex(owner), name, desc);
    }

    public byte[] toBytes() {
        return Arrays.copyOf(code, length);
    }

    public CodeAttribute build() {
        // Max stack and locals are used as set, not computed, so they must cover the emitted code.
        return new CodeAttribute(pool, maxStack, maxLocals, toBytes());
    }
}
