/*
 * Base visitor with one overload per node type, each allowed to throw CompileException; a subclass
 * overrides only the overloads it needs. Java picks an overload from the argument's static type at
 * compile time, so a caller holding a node as a supertype reaches that supertype's overload, not
 * the one for its runtime class.
 */
package app.linkage;

/** Visits the nodes of the syntax tree; every visit does nothing unless overridden. */
public class Visitor3 {
    public void visit(BaseToken node) throws CompileException {}
    public void visit(Token node) throws CompileException {}
    public void visit(WrappedNode node) throws CompileException {}
    public void visit(Message node) throws CompileException {}
    public void visit(AttachedMessage node) throws CompileException {}
    public void visit(ChainedNode node) throws CompileException {}
    public void visit(QualifiedName node) throws CompileException {}
    public void visit(NewExpression node) throws CompileException {}
    public void visit(Attachment node) throws CompileException {}
    public void visit(TextNode node) throws CompileException {}
    public void visit(ValueHolder node) throws CompileException {}
    public void visit(LabeledValue node) throws CompileException {}
    public void visit(LongValue node) throws CompileException {}
    public void visit(NumericNode node) throws CompileException {}
}
