/*
 * Holds six Component2 references, fixed by the constructor because the fields are final. Each one
 * is exposed through a static package-level accessor that takes the item as its argument. The
 * accessors return exactly what was passed in, null included.
 */
package app.linkage;

/** An entry whose root and cells are switched on and off together with its toggle. */
public class TreeItem {
    private final Component2 root;
    private final Component2 cellC;
    private final Component2 cellD;
    private final Component2 cellE;
    private final Component2 cellH;
    private final Component2 cellI;

    public TreeItem(Component2 root, Component2 cellC, Component2 cellD, Component2 cellE, Component2 cellH, Component2 cellI) {
        this.root = root;
        this.cellC = cellC;
        this.cellD = cellD;
        this.cellE = cellE;
        this.cellH = cellH;
        this.cellI = cellI;
    }

    static Component2 getRoot(TreeItem item) {
        return item.root;
    }

    static Component2 getCellC(TreeItem item) {
        return item.cellC;
    }

    static Component2 getCellD(TreeItem item) {
        return item.cellD;
    }

    static Component2 getCellE(TreeItem item) {
        return item.cellE;
    }

    static Component2 getCellH(TreeItem item) {
        return item.cellH;
    }

    static Component2 getCellI(TreeItem item) {
        return item.cellI;
    }
}
