package app.linkage;

/** Writes the code of a replaced call into the code generator or the type checker. */
public interface TokenEmitter {
    void writeTo(TokenWriter writer, BaseToken token) throws CompileException;

    void writeToBuffer(TokenBuffer buffer, CodeBuilder builder, BaseToken token) throws CompileException;
}
