/*
 * Type entry of kind 7 whose size is its name's constant-pool index; compatibility defers to wide
 * types, otherwise compares names.
 */
package app.linkage;

public abstract class Term extends TypeInfo {
	@Override
	public int computeSize(final ConstantPool2 constantPool) {
		return constantPool.indexOf(this.getName());
	}

	@Override
	public int getKind() {
		return 7;
	}

	public abstract void assign(final TypeInfo typeInfo);

	@Override
	public boolean isCompatible(final TypeInfo typeInfo) {
		if (typeInfo.isWide()) {
			return typeInfo.isCompatible(this);
		}
		return getName().equals(typeInfo.getName());
	}
}
