/*
 * A named TextNode that carries a QualifiedName target, prints as the name, a colon and the
 * target's modifiers, and dispatches itself to a Visitor3.
 */
package app.linkage;

public class LabeledValue extends TextNode
{
	private static final long serialVersionUID = 1L;
	protected QualifiedName target;
	@Override
	public String toString(){return name+":"+target.getModifiers();}
	@Override
	public void accept(Visitor3 v) throws CompileException
	{v.visit(this);}
	public QualifiedName getTarget(){return target;}
	public LabeledValue(String name, QualifiedName t)
	{
		super(name);
		target=t;
	}
}
