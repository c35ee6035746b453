/*
 * Registers a hook with two constant values and the primary default.
 */
package app.linkage;

public class ToggleState extends BaseHook {
  private boolean enabled = false;

  public ToggleState() {
    super(Constants.get(4255), Defaults.primary, Constants.get(4256));
  }
}
