/*
 * Attribute that holds one object. It is constructed with code 18 and reports kind 0x9. copy
 * builds a new instance sharing the same object and then applies copyFrom. writeTo hands the
 * object to the visitor before writeNext.
 */
package app.linkage;

import java.util.Map;

public class TaggedValue extends Attribute{

	public Object x;
	
	@Override
	public Attribute copy(Map<Symbol, Symbol> map) {
		return new TaggedValue(x).copyFrom(this);
	}

	public TaggedValue(Object value){
		super(18);
		this.x = value;
	}
	
	@Override
	public int getKind(){
		return 0x9;
	}
	
	@Override
	public void writeTo(Visitor2 n){
		n.visitValue(x);
		writeNext(n);
	}
}
