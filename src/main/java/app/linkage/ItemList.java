/*
 * Declares no fields or methods, so instances hold no state.
 */
package app.linkage;

/**
 * Only the default constructor exists, and it sets nothing.
 */
public class ItemList {
}
