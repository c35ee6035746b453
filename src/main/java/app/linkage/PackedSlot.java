/*
 * Plain holder of a payload, two short hints, an index, a flag and a boxed index, with no
 * behaviour.
 */
package app.linkage;

public class PackedSlot {
    public Object payload;
    public short widthHint;
    public short heightHint;
    int index;
    boolean enabled;
    Short boxedIndex;

    PackedSlot() {}
}
