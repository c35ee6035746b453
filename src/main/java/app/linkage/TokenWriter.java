package app.linkage;

/** The code generator's visitor of the syntax tree. */
public abstract class TokenWriter extends Visitor3 {
    public abstract void endMessage() throws CompileException;
}
