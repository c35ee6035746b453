/*
 * Generic class that declares a type parameter T and has no fields or methods.
 */
package app.linkage;

public class ValueHolder3<T> {
}
