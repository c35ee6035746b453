/*
 * Mutable holder for one method of the class model: its access flags, constant pool, name,
 * descriptor and Code attribute. getAccessFlags and getAccess return the same field. The
 * no-argument constructor leaves flags at 0 and every reference null until the setters or the
 * other constructor fill them.
 */
package app.linkage;

/** A method of a class in the bytecode library's class model: its access flags. */
public class Attributes2 {
    private int accessFlags;
    private ConstantPool2 pool;
    private String name;
    private String descriptor;
    private CodeAttribute code;

    public Attributes2() {
    }

    public Attributes2(ConstantPool2 pool, String name, String descriptor) {
        this.pool = pool;
        this.name = name;
        this.descriptor = descriptor;
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    public int getAccess() {
        return accessFlags;
    }

    public void setAccess(int accessFlags) {
        this.accessFlags = accessFlags;
    }

    public ConstantPool2 getConstantPool() {
        return pool;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public CodeAttribute getCode() {
        return code;
    }

    public void setCode(CodeAttribute code) {
        this.code = code;
    }
}
