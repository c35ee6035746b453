/*
 * Wraps a handle for a look-ray result, but each accessor throws IllegalStateException because no
 * game is running; isValid and isBlockHit call those accessors, so they throw too.
 */
package app.linkage;

/** Stand-in for the game's ray trace result: what the look ray hit, and where. There is no game here. */
public class HitResult {
    private final Object handle;

    public HitResult(Object handle) {
        this.handle = handle;
    }

    public Object getType() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isMiss() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * Throws just as isMiss does, since it only negates that call.
     */
    public boolean isValid() {
        return !this.isMiss();
    }

    /**
     * getType throws first, so HitType.primary is never reached.
     */
    public boolean isBlockHit() {
        return this.getType().equals(HitType.primary());
    }

    public int getBlockX() {
        throw new IllegalStateException("no game is running");
    }

    public int getBlockY() {
        throw new IllegalStateException("no game is running");
    }

    public int getBlockZ() {
        throw new IllegalStateException("no game is running");
    }

    public int getSide() {
        throw new IllegalStateException("no game is running");
    }

    public Vec32 getHitVec() {
        throw new IllegalStateException("no game is running");
    }

    public BlockPos getBlockPos() {
        throw new IllegalStateException("no game is running");
    }
}
