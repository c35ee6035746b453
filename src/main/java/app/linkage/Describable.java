/*
 * Declares a name and a description for implementing types.
 */
package app.linkage;

public abstract interface Describable {
  public abstract String getName();

  public abstract String getDescription();
}
