package app.linkage;

/** The type checker's visitor of the syntax tree. */
public abstract class TokenBuffer extends Visitor3 {
    public abstract void addAttribute(Attribute attribute) throws CompileException;

    public abstract void closeAttribute() throws CompileException;
}
