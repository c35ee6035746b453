package app.linkage;

import java.util.function.Consumer;

/** Requests to the social server that wait for its answer, sent over the {@link ConnectionManager}'s connection. */
public class ServerConnector {
    private static final ServerConnector INSTANCE = new ServerConnector(ConnectionManager.INSTANCE);
    private final PingService pingService;
    private final Manager manager;

    ServerConnector(ConnectionManager connection) {
        this.pingService = new PingService(connection);
        this.manager = new Manager(connection);
    }

    public static ServerConnector getInstance() {
        return INSTANCE;
    }

    public PingService getPingService() {
        return pingService;
    }

    public Manager getManager() {
        return manager;
    }

    /** Pings the party sees; the server answers whether it takes each one. */
    public static class PingService {
        private final ConnectionManager connection;

        PingService(ConnectionManager connection) {
            this.connection = connection;
        }

        public void submit(BlockPos2 ping, Consumer<? super PingResult> onAnswer) {
            connection.send(ping, PingResult.class, onAnswer);
        }
    }

    /** Friend requests, chat messages, the party and the user name. */
    public static class Manager {
        private final ConnectionManager connection;

        Manager(ConnectionManager connection) {
            this.connection = connection;
        }

        public void sendRequest(String name, Consumer<? super FriendRequestResult> onAnswer) {
            connection.send(new FriendRequestPacket(name), FriendRequestResult.class, onAnswer);
        }

        /** Asks for a new user name; onDone runs after the answer, or at once when there is no connection. */
        public void changeUsername(String username, Consumer<? super UsernameChangeResult> onAnswer, Runnable onDone) {
            request(new UsernameChangePacket(username), UsernameChangeResult.class, onAnswer, onDone);
        }

        public void updateRequest(long key, boolean accepted, Consumer<? super FriendRequestAnswer> onAnswer) {
            connection.send(new FriendRequestUpdate(key, accepted), FriendRequestAnswer.class, onAnswer);
        }

        public void send(PacketHandle receiver, String message, Consumer<? super ChatReply> onReply) {
            connection.send(new ChatMessagePacket(receiver, message), ChatReply.class, onReply);
        }

        /** Answers the invite of the given leader; onDone runs after the answer, or at once when there is no connection. */
        public void respondToInvite(long leaderId, boolean accepted, Consumer<? super InviteResult2> onAnswer, Runnable onDone) {
            request(new GroupInviteResponse(leaderId, accepted), InviteResult2.class, onAnswer, onDone);
        }

        /** Invites a player to the party; onDone runs after the answer, or at once when there is no connection. */
        public void invite(PacketHandle invitee, Consumer<? super Result2> onAnswer, Runnable onDone) {
            request(new GroupInvite(invitee), Result2.class, onAnswer, onDone);
        }

        /** Starts a party for the player, so that others can be invited; onDone runs after the answer, or at once when there is no connection. */
        public void listenForInvite(Consumer<? super GroupOutcome> onAnswer, Runnable onDone) {
            request(new CreateGroupPacket(), GroupOutcome.class, onAnswer, onDone);
        }

        /** Leaves the party; onDone runs after the answer, or at once when there is no connection. */
        public void leaveGroup(Consumer<? super GroupOutcome> onAnswer, Runnable onDone) {
            request(new LeaveGroupPacket(), GroupOutcome.class, onAnswer, onDone);
        }

        /** Tells the server whether to show the player as online, after that setting changed. */
        public void refresh() {
            boolean online = connection.getInputHandler().getOnlineSettings().getCurrent();
            connection.send(new UserStatePacket(online ? UserState.ONLINE : UserState.OFFLINE));
        }

        private <T extends Packet> void request(BasePacket<T> request, Class<T> answerType, Consumer<? super T> onAnswer, Runnable onDone) {
            if (connection.getServerState() != ServerState.ONLINE) {
                onDone.run();
                return;
            }
            connection.send(request, answerType, answer -> {
                try {
                    onAnswer.accept(answer);
                } finally {
                    onDone.run();
                }
            });
        }
    }
}
