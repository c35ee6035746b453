/*
 * Contract reporting whether an implementing object is currently active.
 */
package app.linkage;

public interface Toggleable {

	public boolean isActive();
}
