/*
 * Single-method contract: fire performs an action and returns a boolean result.
 */
package app.linkage;

public interface Action {
  boolean fire();
}
