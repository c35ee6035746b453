package app.linkage;

/** Makes the boxes that mark found blocks. */
final class EntityBoxes {
    private EntityBoxes() {
    }

    static EntityBox create(int x, int y, int z, int blockId, SessionState filter, boolean visible, int segments) {
        return new EntityBox(x, y, z, blockId, filter, visible, segments);
    }

    /** The box is no longer drawn; it is not kept. */
    static void release(EntityBox box) {
    }
}
