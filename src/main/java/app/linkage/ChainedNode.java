/*
 * A BaseToken node that sends visitors to its own visit overload and gives typed views of its
 * parent's attribute, its own attribute and element 2.
 */
package app.linkage;

public class ChainedNode extends BaseToken {
 
  public ChainedNode(Attribute content, BaseToken leaf) {
    super(content, leaf);
  }
  
  @Override
  public void accept(Visitor3 visitor) throws CompileException {
      visitor.visit(this);
  }
  
  public Attribute getLeaf() {
      return get(2).getAttribute();
  }
  
  /**
   * Throws ClassCastException unless the parent's attribute is a QualifiedName.
   */
  public QualifiedName getDeclaredNode() {
      return (QualifiedName) getParent().getAttribute();
  }
  public BaseToken getInner() {
      return (BaseToken) getAttribute();
  }
  private static final long serialVersionUID = 1L;
}
