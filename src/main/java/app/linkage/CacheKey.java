/*
 * Reduces a ViewFloats to one int and uses it as key identity. Two keys are equal when their ints
 * match, and hashCode is derived from that int; a null ViewFloats gives 0.
 */
package app.linkage;

import java.util.Objects;

class CacheKey {

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CacheKey) {
			return ((CacheKey) obj).hashValue() == hashValue();
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(hashValue());
	}

	public CacheKey(ViewFloats viewFloats) {
		if (viewFloats == null) {
			hash = 0;
			return;
		}

		// Values of the adapter type hash their adapted content's value. Any other value hashes
		// only its handle's class, so all such handles of one class share a key.
		if (viewFloats.isInstanceOf(Constants.ADAPTER_TYPE))
			hash = new ViewFloatsAdapter(viewFloats).getContent().getValue().hashCode();
		else
			hash = viewFloats.getHandle().getClass().hashCode();

	}

	public int hashValue() {

		return hash;
	}

	private final int hash;
	boolean dirty = false;
}
