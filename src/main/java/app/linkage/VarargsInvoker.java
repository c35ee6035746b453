/*
 * Single-method interface that takes a target object and any number of arguments, and returns an
 * Object.
 */
package app.linkage;

public interface VarargsInvoker {
  Object invoke(Object instance, Object... arguments);
}
