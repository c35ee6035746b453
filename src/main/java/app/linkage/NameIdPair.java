/*
 * Pairs a name with an int id; equality and hashing both use the two fields, so equal pairs hash
 * alike and can serve as map keys.
 */
package app.linkage;

import java.util.Objects;

class NameIdPair {
	String name;
	int id;

	@Override
	public int hashCode() {
		return Objects.hash(getName(), getId());
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so a subclass instance with the same name and id counts as equal; the
		// other pair's name is compared first.
		try {
			if (!(obj instanceof NameIdPair))
				return false;
			if (!((NameIdPair) obj).getName().equals(getName()))
				return false;
			if (((NameIdPair) obj).getId() != getId())
				return false;
			return true;
		} catch (HookException m) {
			throw m;
		}
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public NameIdPair(String name, int id) {
		this.name = name;
		this.id = id;
	}

}
