/*
 * Maps type names to substitute names, passing keys and values through
 * TypeDescriptors.canonicalName and, on a lookup miss, asking the parent map. put never replaces
 * an entry that maps a name to itself, so identities recorded by putSelf or putIdentity stick,
 * while putIfMissing writes only when neither this map nor any ancestor holds the key.
 */
package app.linkage;

import java.util.HashMap;

public class ChainedStringMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	private ChainedStringMap parent = null;
	
	
	public static String keyOf(String prefix) {
		return TypeDescriptors.toKey(prefix);
	}

	protected final String putRaw(String k, String v) {
		return super.put(k, v);
	}
	
	public ChainedStringMap() {
	}
	
	ChainedStringMap(ChainedStringMap p) {
		this.parent = p;
	}

	public void putMapping(Operand from, Operand to) {
		this.put(from.getName(), to.getName());
	}

	@Override
	public String get(Object key) {
		String subst = super.get(key);

        if(subst == null && this.parent != null)
           subst = this.parent.get(key);

		return subst;
	}

	public void putIdentity(Operand aclass) {
		putSelf(aclass.getName());
	}

	@Override
	public String put(String from, String to) {
		if(from == to) return from;

		from = canonicalKey(from);
		
		String prev = get(from);
		// A self-mapping, even one found in a parent, wins over the new value and is returned
		// unchanged.
		if(prev != null && prev.equals(from)) return prev;
			
		return super.put(from, canonicalKey(to));
	}

	public void putIfMissing(String from, String to) {
		if(from == to) return;

		from = canonicalKey(from);
		
		String prev = get(from);
		if(prev == null)
			super.put(from, canonicalKey(to));
	}

	public void putSelf(String name) {
		name = canonicalKey(name);
		
		super.put(name, name);
	}

	public static String canonicalKey(String className) {
		return TypeDescriptors.canonicalName(className);
	}
}
