/*
 * The two mouse buttons a pressed point is reported with.
 */
package app.linkage;

public enum MouseButton { LEFT_CLICK, RIGHT_CLICK }
