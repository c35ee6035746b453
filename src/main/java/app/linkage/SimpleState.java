/*
 * Adds nothing; its implicit constructor gives a TrackedState with enabled false.
 */
package app.linkage;

public class SimpleState extends TrackedState {
}
