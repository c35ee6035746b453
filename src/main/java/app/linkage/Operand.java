package app.linkage;

/** A class of the bytecode library's class model. */
public class Operand {
}
