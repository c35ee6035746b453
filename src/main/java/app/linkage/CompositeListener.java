/*
 * Merges the pointer, key and wheel handler interfaces into one listener type.
 */
package app.linkage;

public interface CompositeListener extends PointerHandler, KeyHandler, WheelHandler {
   
}
