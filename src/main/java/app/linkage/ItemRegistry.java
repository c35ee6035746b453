package app.linkage;

/**
 * Declares no fields or methods, so instances hold no state.
 */
public class ItemRegistry {
}
