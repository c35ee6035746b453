/*
 * Text node holding an optional KeyedEntry, null until setValue is called, that dispatches itself
 * to Visitor3.visit.
 */
package app.linkage;

public class ValueHolder extends TextNode
{
    private KeyedEntry value;
    private static final long serialVersionUID = 1L;
    
    public void setValue(final KeyedEntry value) {
        this.value = value;
    }
    
    public ValueHolder(final String s) {
        super(s);
        this.value = null;
    }
    
    public KeyedEntry getValue() {
        return this.value;
    }
    
    @Override
    public void accept(final Visitor3 visitor3) throws CompileException {
        visitor3.visit(this);
    }
}
