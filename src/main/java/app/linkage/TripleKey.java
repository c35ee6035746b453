/*
 * Holds three ints fixed at construction, readable by subclasses through protected fields.
 */
package app.linkage;

/** A key of three numbers. */
public class TripleKey {
    protected final int first;
    protected final int second;
    protected final int third;

    public TripleKey(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
