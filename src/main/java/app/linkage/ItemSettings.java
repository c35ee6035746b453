/*
 * Holds one item's layout options as plain fields, each with a one-letter setter and getter. Side
 * and corner start at NONE, wrap starts on, and every number starts at zero.
 */
package app.linkage;

public class ItemSettings {

    private Side2 side = Side2.NONE;
    private Corner corner = Corner.NONE;
    private boolean alignEnd;
    private boolean fillHeight;
    private boolean newColumn;
    private boolean wrap = true;
    private int weight;
    private int top;
    private int left;
    private int inset;

    /**
     * The overloads of a, b, c and d differ only in parameter type. So a(true) sets alignEnd, a(1)
     * sets weight, and a(Corner.NONE) sets corner.
     */
    public void a(Side2 side) {
        this.side = side;
    }

    public Side2 j() {
        return side;
    }

    public void a(Corner corner) {
        this.corner = corner;
    }

    public Corner d() {
        return corner;
    }

    public void a(boolean alignEnd) {
        this.alignEnd = alignEnd;
    }

    public boolean a() {
        return alignEnd;
    }

    public void b(boolean fillHeight) {
        this.fillHeight = fillHeight;
    }

    public boolean f() {
        return fillHeight;
    }

    public void c(boolean newColumn) {
        this.newColumn = newColumn;
    }

    public boolean g() {
        return newColumn;
    }

    public void d(boolean wrap) {
        this.wrap = wrap;
    }

    public boolean e() {
        return wrap;
    }

    public void a(int weight) {
        this.weight = weight;
    }

    public int k() {
        return weight;
    }

    /**
     * b(int) sets top, while b() with no argument returns it; c does the same for left.
     */
    public void b(int top) {
        this.top = top;
    }

    public int b() {
        return top;
    }

    public void c(int left) {
        this.left = left;
    }

    public int c() {
        return left;
    }

    /**
     * inset is set here, but no getter returns it.
     */
    public void d(int inset) {
        this.inset = inset;
    }

    /**
     * Returns true once a corner is set or either offset is nonzero. For example, corner NONE with
     * top 0 and left 5 gives true. Side, weight and the boolean flags play no part.
     */
    public boolean l() {
        return corner != Corner.NONE || top != 0 || left != 0;
    }
}
