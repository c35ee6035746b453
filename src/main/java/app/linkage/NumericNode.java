/*
 * A numeric attribute that combines with a LongValue or another NumericNode under an arithmetic
 * operator character, producing a new node and leaving both operands unchanged.
 */
package app.linkage;

public class NumericNode extends Attribute
{
  protected double value;
  protected int kind;

  /**
   * Returns null when the operand is neither type or when the operator is not one of + - * / %.
   */
  public Attribute apply(int i, Attribute attribute) 
  {
    if (attribute instanceof LongValue)
    {
      return combineWithValue(i, (LongValue)attribute);
    } 
    if (attribute instanceof NumericNode)
    {
      return combineWithNode(i, (NumericNode)attribute);
    }
    return null;
  }

  public NumericNode(double d, int kind) {
    this.value = d; this.kind = kind;
  }

  private static NumericNode compute(int i, double l, double r, int kind) {
    double val;
    switch (i) {
      case '+':
        val = l + r;
        break;
      case '-':
        val = l - r;
        break;
      case '*':
        val = l * r;
        break;
      case '/':
        // This is double arithmetic, so dividing by zero gives Infinity or NaN rather than
        // throwing.
        val = l / r;
        break;
      case '%':
        val = l % r;
        break;
      default:
        return null;
    }
    return new NumericNode(val,kind);
  }

  private NumericNode combineWithNode(int operation, NumericNode numericNode)
  {
    int kind ;
    // Kind 405 wins if either side has it, so 404 with 405 yields 405, and in every other case the
    // result is 404, whatever the operands' kinds.
    if (this.kind == 405 || numericNode.kind == 405)
    {
      kind = 405;
    }
    else {
      kind = 404;
    }return compute(operation, this.value, numericNode.value, kind);
  }

  public int getKind()
  {
    return this.kind;
  }

  private NumericNode combineWithValue(int operation, LongValue longValue)
  {
    // Against a LongValue, the result keeps this node's kind.
    return compute(operation, this.value, longValue.value, this.kind);
  }

  @Override
  public String toString()
  {
    return Double.toString(this.value);
  }

  public void setValue(double v) {
    this.value = v;
  }

  public double getValue() {
    return this.value;
  }

  @Override
  public void accept(Visitor3 visitor)
      throws CompileException
  {
    visitor.visit(this);
  }

  private static final long serialVersionUID = 1L;
}
