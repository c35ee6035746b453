/*
 * Wraps a handle whose presence marks a hit, and reads its position, target, block coordinates and
 * direction from the shared nodes object. Most getters branch on Config3's cached value. At
 * exactly 13, coordinates and direction are read straight off the handle. At any other value they
 * are derived from getWindow's PackedPosition and getParams's Direction2. At 35 or above, the
 * target, window and factory methods switch to the newer calls, which check the handle's class
 * first.
 */
package app.linkage;

public class Node2 extends FeatureFlags {
    public Direction2 getParams() {
        try {
            // At 13 the direction is rebuilt from the raw right value through Direction2.ofKind;
            // otherwise the handle's params are wrapped directly.
            return Config3.getCachedValue() == 13 ? Direction2.ofKind(AppContext2.instance().nodes.getRight(handle)) : new Direction2(AppContext2.instance().nodes.getParams(handle));
        } catch (RenderException ex) {
            throw rethrow(ex);
        }
    }

    public Entity2 getTarget() {
        try {
            // From 35 on, resolveTarget checks the handle's class before reading; below 35 the
            // target is read unconditionally.
            return Config3.getCachedValue() >= 35 ? resolveTarget() : new Entity2(AppContext2.instance().nodes.getTarget(handle));
        } catch (RenderException ex) {
            throw rethrow(ex);
        }
    }

    public void setTarget(Entity2 target) {
        AppContext2.instance().nodes.setTarget(handle, target.getHandle());
    }

    public boolean isFixedType() {
        try {
            if (!isPresent()) return false;
            // Yields false when isPresent() is false, so an absent handle never reaches getType;
            // otherwise the type is compared against CachedRef.ofA().
            return getType().equals(CachedRef.ofA()) ? true : false;
        } catch (RenderException ex) { throw rethrow(ex); }
    }

    public static Node2 fromTarget(Entity2 entity, Vec32 position) {
        // Branches at 35 between fromTarget and fromTargetLegacy; both take the same two handles,
        // so callers need not know which one applies.
        return Config3.getCachedValue() >= 35 ? new Node2(AppContext2.instance().nodes.fromTarget(entity.getHandle(), position.getHandle())) : new Node2(AppContext2.instance().nodes.fromTargetLegacy(entity.getHandle(), position.getHandle()));
    }

    public boolean isFlexType() {
        try {
            if (!isPresent()) return false;
            return getType().equals(CachedRef.ofB()) ? true : false;
        } catch (RenderException ex) { throw rethrow(ex); }
    }

    // Only handles of the matching type carry a target; others yield an empty one
    private Entity2 resolveTarget() {
        try {
            return Constants.targetResultClass.isInstance(handle) ? new Entity2(AppContext2.instance().nodes.getTarget(handle)) : new Entity2(null);
        } catch (RenderException ex) { throw rethrow(ex); }
    }

    public PackedPosition getWindow() {
        try {
            if (Config3.getCachedValue() >= 35) {
                // From 35 on, a handle that is not a positionResultClass instance yields null
                // rather than a PackedPosition.
                return Constants.positionResultClass.isInstance(handle) ? new PackedPosition(AppContext2.instance().nodes.getWindow(handle)) : null;
            } else {
                return new PackedPosition(AppContext2.instance().nodes.getWindow(handle));
            }
        } catch (RenderException ex) { throw rethrow(ex); }
    }

    public CachedRef getType() {
        return new CachedRef(Dispatcher2.invokeInstance(AppContext2.instance().nodes, handle));
    }

    public int getLeft() {
        try {
            // Outside 13 the coordinate comes from the window: getBottom, getLeft and getTop map
            // to its X, Y and Z.
            return Config3.getCachedValue() == 13 ? AppContext2.instance().nodes.getLeft(handle) : getWindow().getY();
        } catch (RenderException ex) { throw rethrow(ex); }
    }

    public int getTop() {
        try {
            return Config3.getCachedValue() == 13 ? AppContext2.instance().nodes.getTop(handle) : getWindow().getZ();
        } catch (RenderException ex) { throw rethrow(ex); }
    }

    public BlockType2 getRegion() {
        // Coordinates go in bottom, left, top order; for example, outside 13 with a window of X 4,
        // Y 64 and Z -2, this asks Settings for the block type at (4, 64, -2).
        return Settings.getInstance().getBlockType(getBottom(), getLeft(), getTop());
    }

    public Vec32 getPosition() {
        return AppContext2.instance().nodes.getPosition(handle);
    }

    public int getRight() {
        try {
            if (Config3.getCachedValue() == 13) return AppContext2.instance().nodes.getRight(handle);
            Direction2 params = getParams();
            // Outside 13 the right value is the params' kind, or 0 when the params wrap nothing.
            return params.isPresent() ? params.getKind() : 0;
        } catch (RenderException ex) { throw rethrow(ex); }
    }

    public int getBottom() {
        try {
            return Config3.getCachedValue() == 13 ? AppContext2.instance().nodes.getBottom(handle) : getWindow().getX();
        } catch (RenderException ex) { throw rethrow(ex); }
    }

    public static Node2 fromParts(CachedRef ref, Vec32 position, Direction2 direction, PackedPosition blockPos) {
        // From 35 on the ref argument is ignored and false is passed as a fourth argument; below
        // 35 ref leads the legacy call.
        return Config3.getCachedValue() >= 35 ? new Node2(AppContext2.instance().nodes.fromParts(position.getHandle(), direction.getHandle(), blockPos.getHandle(), false)) : new Node2(AppContext2.instance().nodes.fromPartsLegacy(ref.getHandle(), position.getHandle(), direction.getHandle(), blockPos.getHandle()));
    }

    public Node2(Object handle) {
        super(handle);
    }

    /** Whether the trace hit something: the game hands no result for a miss. */
    public boolean isHit() {
        return isPresent();
    }

    public boolean hasHit() {
        // Gives the same answer as isHit.
        return isHit();
    }

    public boolean isMiss() {
        // True exactly when the handle is absent.
        return !isHit();
    }
    /**
     * Returns its argument, so each catch rethrows the same RenderException.
     */
    private static RenderException rethrow(RenderException ex) { return ex; }
}
