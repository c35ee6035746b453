/*
 * Declares control of a displayed element: an activity query, size and bounds, enabled state,
 * visibility, opacity, and reset and apply calls.
 */
package app.linkage;

public abstract interface DisplayControl {
  public abstract boolean isActive();

  public abstract void setSize(float width, float height);

  public abstract void reset();

  public abstract void apply();

  public abstract void setBounds(float x, float y, float width, float height);

  public abstract void setEnabled(boolean enabled);

  public abstract void setOpacity(float opacity);

  public abstract void setVisible(boolean visible);
}
