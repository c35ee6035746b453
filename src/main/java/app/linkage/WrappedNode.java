/*
 * A Token whose leaf attribute is wrapped in a fresh BaseToken by create, the only way to
 * construct it, before it reaches Token's constructor.
 */
package app.linkage;

public class WrappedNode extends Token {

  public static WrappedNode create(int type, Attribute content, Attribute leaf) {
      return new WrappedNode(type, content, new BaseToken(leaf));
  }
  
  private WrappedNode(int type, Attribute content, BaseToken child) {
      super(type, content, child);
  }
  
  @Override
  public void accept(Visitor3 visitor) throws CompileException {
      visitor.visit(this);
  }
  private static final long serialVersionUID = 1L;
}
