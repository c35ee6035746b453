package app.linkage;

/** Token codes of the source compiler. Codes 350 to 371 are the operators named in tokenNames. */
public interface Describable2 {
    String[] tokenNames = {
        "*=", "/=", "%=", "+=", "-=", "<<=", ">>=", ">>>=", "&=", "^=", "|=",
        "==", "<=", ">=", "!=", "++", "--", "<<", ">>", ">>>", "&&", "||"
    };
}
