/*
 * Pairs a friend request's key with a PingTarget for either its primary or its secondary packet,
 * looked up by packet id through the current account's controllers.
 */
package app.linkage;

public class CachedHandle {
    private final PingTarget handle;
    private final long key;
    private static int flag;
    static {
        if (computeFlag() == 0) setFlag(63);
    }
    public static int computeFlag() {
        int flag;
        if ((flag = getFlag()) == 0) {
            return 7;
        }
        return 0;
    }
    public static void setFlag(int flag) { CachedHandle.flag = flag; }
    public PingTarget getHandle() { return handle; }
    public long getKey() { return key; }
    public static int getFlag() { return flag; }
    CachedHandle(FriendRequest request, boolean primary) {
        key = request.getKey();
        PacketHandle packet = primary ? request.getPrimary() : request.getSecondary();
        // The lambda builds a PingTarget from the chosen packet and is passed to getOrCreateHandle
        // rather than called here, so that call decides whether a new target is made for this
        // packet id.
        handle = AppController.current.getAccountData().getControllers().getOrCreateHandle(packet.getId(), () -> new PingTarget(packet));
    }
}
