package app.linkage;

import java.util.Vector;

/** The ways to close one side of a route step, best first. */
public class ItemBag {
    final Direction2 direction;
    final Vector<Item> items;

    public ItemBag(Direction2 direction, Vector<Item> items) {
        this.direction = direction;
        this.items = items;
    }
}
