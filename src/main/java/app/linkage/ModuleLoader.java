/*
 * An empty class with no fields or methods.
 */
package app.linkage;

public class ModuleLoader {
}
