package app.linkage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The add-on's background jobs, and the signed-in user's friends, party and chats. */
public class AppContext {
    public static final ExecutorService taskExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    private final EntryCache controllers = new EntryCache();
    private final InviteManager groups = new InviteManager();
    private final FriendRequestRegistry requests = new FriendRequestRegistry();
    private final Set<PingTarget> friends = ConcurrentHashMap.newKeySet();
    private final Set<PingTarget> blocked = ConcurrentHashMap.newKeySet();
    private volatile long profileId = -1L;

    public AppContext() {
        ConnectionManager.INSTANCE.addHandler(ProfileIdPacket.class, packet -> profileId = packet.getProfileId());
        ConnectionManager.INSTANCE.addHandler(FriendRequestCodec.class, packet -> receiveRequest(packet.getRequest()));
    }

    /** Whether the connection to the social server is down. */
    public boolean isOffline() {
        return ConnectionManager.INSTANCE.getServerState() != ServerState.ONLINE;
    }

    /** The friends that are in the same game as the player. */
    public EventBridge getPlayerDirectory() {
        return EventBridge.instance;
    }

    /** The chat windows with friends and the users they talk to, by profile. */
    public EntryCache getControllers() {
        return controllers;
    }

    /** The party the player is in and the invites to other parties. */
    public InviteManager getGroups() {
        return groups;
    }

    /** The friend requests this user got and sent. */
    public FriendRequestRegistry getRequests() {
        return requests;
    }

    /** The signed-in user's friends. */
    public Set<PingTarget> getFriends() {
        return friends;
    }

    /** The users the signed-in user has blocked. */
    public Set<PingTarget> getBlocked() {
        return blocked;
    }

    /** A request sent to this user is an incoming one; any other is one this user sent. */
    void receiveRequest(FriendRequest request) {
        requests.storeRequest(request.getSecondary().getId() == profileId ? new DefaultLayer(request) : new LabelItem(request));
    }

    /** The signed-in user, once the server has told its profile id and sent its profile. */
    public PingTarget getSelf() {
        return controllers.getHandle(profileId);
    }

    public PingTarget getLocalUser() {
        return getSelf();
    }

    /** Stops a job that was handed out and not yet finished. */
    public static void dispose(Object job) {
        if (job instanceof Future) {
            ((Future<?>) job).cancel(true);
        }
    }
}
