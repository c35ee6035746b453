/*
 * Syntax token for a new expression that tells object creation from array creation through
 * newArray and keeps a dimension. Each constructor stores a fresh BaseToken built from the passed
 * token as content, which getChild returns. getTarget and getInner read the content of the
 * enclosing element, and getAttachment looks two enclosing levels up. An attachment passed in is
 * linked to the expression, and accept dispatches to Visitor3.visit.
 */
package app.linkage;

public class NewExpression extends BaseToken implements Describable2
{
    protected int dimension;
    private static final long serialVersionUID = 1L;
    protected boolean newArray;
    
    public BaseToken getTarget() {
        return (BaseToken)this.getEnclosing().getContent();
    }
    
    public static NewExpression create(final BaseToken baseToken, final BaseToken baseToken2, final Attachment attachment) {
        final NewExpression newExpression = new NewExpression(baseToken, baseToken2);
        // The two-token constructor sets newArray false, so create overrides it here and keeps
        // that constructor's dimension of 307.
        newExpression.newArray = true;
        if (attachment != null) {
            link((BaseToken)newExpression, (Attribute)attachment);
        }
        return newExpression;
    }
    
    public BaseToken getInner() {
        return this.getTarget();
    }
    
    public int getDimension() {
        return this.dimension;
    }
    
    public NewExpression(final int dimension, final BaseToken baseToken, final Attachment attachment) {
        // This form has no first token; only the copied content token is passed up.
        super(null, new BaseToken(baseToken));
        this.newArray = true;
        this.dimension = dimension;
        if (attachment != null) {
            link((BaseToken)this, (Attribute)attachment);
        }
    }
    
    public Attachment getAttachment() {
        // The attachment is the content of the element two levels up, or null when that level is
        // missing.
        final Attribute attribute = this.getEnclosing().getEnclosing();
        if (attribute == null) {
            return null;
        }
        return (Attachment)attribute.getContent();
    }
    
    public BaseToken getChild() {
        return (BaseToken)this.getContent();
    }
    
    public NewExpression(final BaseToken baseToken, final BaseToken baseToken2) {
        super(baseToken, new BaseToken(baseToken2));
        this.newArray = false;
        this.dimension = 307;
    }
    
    public boolean isNewArray() {
        return this.newArray;
    }
    
    @Override
    public void accept(final Visitor3 visitor3) throws CompileException {
        visitor3.visit(this);
    }
    
    @Override
    protected String describe() {
        return this.newArray ? "new[]" : "new";
    }
}
