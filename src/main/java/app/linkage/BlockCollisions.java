package app.linkage;

/** Block shape and hardness queries; they read the game's block states. */
public final class BlockCollisions {
    private BlockCollisions() {
    }

    public static double getHardness(ValueHandle item) {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the player's feet are in the block at the position. */
    public static boolean isStandingIn(TextField2 player, BlockPos3 pos) {
        return MathUtil.floor(player.getPosX()) == pos.getX() && MathUtil.floor(player.getPosY()) == pos.getY()
                && MathUtil.floor(player.getPosZ()) == pos.getZ();
    }

    public static boolean matchesPattern(RemoteHandle state) {
        throw new IllegalStateException("no game is running");
    }

    public static boolean isPassable(RemoteHandle state) {
        throw new IllegalStateException("no game is running");
    }

    public static boolean isFullCube(RemoteHandle state) {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the block's material is solid. */
    public static boolean isSolid(RemoteHandle state) {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the block is a solid full cube that can be stood on. */
    public static boolean isFullSolid(RemoteHandle state) {
        throw new IllegalStateException("no game is running");
    }

    public static boolean isAirBlock(RemoteHandle state) {
        throw new IllegalStateException("no game is running");
    }
}
