/*
 * Has no members besides a private constructor that blocks creating instances.
 */
package app.linkage;

class ReflectiveLinker4 {
    private ReflectiveLinker4() {}
}
