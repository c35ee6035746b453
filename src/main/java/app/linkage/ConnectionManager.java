/*
 * Keeps one connection to the social server, through a single-thread Netty event loop. Outgoing
 * packets pass through a packet encoder and a length-prefix encoder. Incoming bytes are split into
 * frames, decoded by the registry, and passed to receive. There a pending answer for a request
 * takes the packet first; if none does, the handlers registered for its exact class get it. The
 * channel field is volatile, and every sender reads it once into a local, so a disconnect on
 * another thread can null it at any time.
 */
package app.linkage;

import com.google.common.net.HostAndPort;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The socket connection to the social server: frames and codecs, handlers of incoming packets and answers to requests. */
public class ConnectionManager {
    public static final ConnectionManager INSTANCE = new ConnectionManager();
    private final SessionManager sessionManager = new SessionManager();

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * The same list of packet types is registered for both directions, so this registry decodes
     * what the server sends and encodes what is sent to it.
     */
    final PacketRegistry registry = protocol();
    private final Timer config = new Timer();
    /**
     * Keyed by concrete packet class. Each list is copy-on-write, so handlers can be added while
     * receive iterates on the event loop thread.
     */
    private final Map<Class<?>, List<Consumer<Packet>>> handlers = new ConcurrentHashMap<>();
    /**
     * Pending request callbacks, oldest first, guarded by synchronizing on the deque itself.
     */
    private final Deque<Answer> answers = new ArrayDeque<>();
    private InputHandler inputHandler;
    private final OneShotFlag status = new OneShotFlag(this, null);
    private EventLoopGroup group;
    volatile Channel channel;

    /**
     * Reads host and port from the app's server option and connects on one event-loop thread.
     * sync() blocks until the connection is made and rethrows its failure. The timer is reset only
     * after a successful connect.
     */
    public void initialize() throws InterruptedException {
        HostAndPort address = HostAndPort.fromString(AppController.current.getConfig().server().address());
        group = new NioEventLoopGroup(1);
        channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                setUpPipeline(ch);
            }
        }).connect(address.getHostText(), address.getPort()).sync().channel();
        config.reset();
    }

    private static PacketRegistry protocol() {
        PacketRegistry registry = new PacketRegistry();
        for (PacketDirection direction : PacketDirection.values()) {
            registry.register(direction, UserStatePacket.class, UserStatePacket::new)
                    .register(direction, VisibilityPacket.class, VisibilityPacket::new)
                    .register(direction, ShowUsernamePacket.class, ShowUsernamePacket::new)
                    .register(direction, ProfileIdPacket.class, ProfileIdPacket::new)
                    .register(direction, PlayerInfo.class, PlayerInfo::new)
                    .register(direction, FriendRequestCodec.class, FriendRequestCodec::new)
                    .register(direction, GroupInvite.class, GroupInvite::new)
                    .register(direction, Result2.class, Result2::new)
                    .register(direction, GroupInviteResponse.class, GroupInviteResponse::new)
                    .register(direction, InviteResult2.class, InviteResult2::new)
                    .register(direction, GroupLeaderPacket.class, GroupLeaderPacket::new)
                    .register(direction, BlockPos2.class, BlockPos2::new)
                    .register(direction, HeldSlot.class, HeldSlot::new)
                    .register(direction, PingResult.class, PingResult::new)
                    .register(direction, FriendRequestUpdate.class, FriendRequestUpdate::new)
                    .register(direction, FriendRequestAnswer.class, FriendRequestAnswer::new)
                    .register(direction, ChatMessagePacket.class, ChatMessagePacket::new)
                    .register(direction, ChatReply.class, ChatReply::new)
                    .register(direction, PacketCodec.class, PacketCodec::new)
                    .register(direction, SlotInventory.class, SlotInventory::new)
                    .register(direction, LeaveGroupPacket.class, LeaveGroupPacket::new)
                    .register(direction, CreateGroupPacket.class, CreateGroupPacket::new)
                    .register(direction, GroupOutcome.class, GroupOutcome::new)
                    .register(direction, FriendRequestPacket.class, FriendRequestPacket::new)
                    .register(direction, FriendRequestResult.class, FriendRequestResult::new)
                    .register(direction, UsernameChangePacket.class, UsernameChangePacket::new)
                    .register(direction, UsernameChangeResult.class, UsernameChangeResult::new);
        }
        return registry;
    }

    void setUpPipeline(Channel ch) {
        // The registry is attached to the channel under this key before any handler is added.
        ch.attr(CallSiteLinker33.attributeKey).set(registry);
        addReaders(ch.pipeline());
        // Netty runs outbound handlers from the tail back, so PacketEncoder turns a packet into
        // bytes first and LengthPrefixEncoder then frames them.
        ch.pipeline().addLast(new LengthPrefixEncoder()).addLast(new PacketEncoder(PacketDirection.TO_SERVER, false));
    }

    void addReaders(ChannelPipeline pipeline) {
        // Inbound order matters: frames are cut by length before the packet decoder sees them, and
        // only decoded packets reach the handler.
        pipeline.addLast(new LengthPrefixDecoder())
                .addLast(new PacketDecoder(registry, PacketDirection.TO_CLIENT))
                .addLast(new SimpleChannelInboundHandler<Packet>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, Packet packet) {
                        receive(packet);
                    }
                });
    }

    @SuppressWarnings("unchecked")
    public <T extends Packet> void addHandler(Class<T> type, Consumer<? super T> handler) {
        // Each handler is wrapped into a Consumer of Packet with an unchecked cast. This is sound
        // because receive looks the list up by the packet's own class.
        handlers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(packet -> handler.accept((T) packet));
    }

    /**
     * With no channel, the packet is dropped without notice.
     */
    public void send(Packet packet) {
        Channel current = channel;
        if (current != null) {
            current.writeAndFlush(packet);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Packet> void send(BasePacket<T> request, Class<T> answerType, Consumer<? super T> onAnswer) {
        Channel current = channel;
        if (current == null) {
            return;
        }
        synchronized (answers) {
            answers.add(new Answer(answerType, packet -> onAnswer.accept((T) packet)));
        }
        current.writeAndFlush(request);
    }

    /**
     * Scans pending answers in request order and takes the first whose type accepts the packet, by
     * instanceof. For example, with two PingResult requests waiting, the first PingResult that
     * arrives goes to the older request only, and the second waits. A matched packet never reaches
     * the class handlers. The callback runs outside the lock, so it may send new requests.
     */
    void receive(Packet packet) {
        Consumer<Packet> answer = null;
        synchronized (answers) {
            for (Iterator<Answer> it = answers.iterator(); it.hasNext(); ) {
                Answer next = it.next();
                if (next.type.isInstance(packet)) {
                    it.remove();
                    answer = next.callback;
                    break;
                }
            }
        }
        if (answer != null) {
            answer.accept(packet);
            return;
        }
        // Handler lookup uses getClass(), so a subclass of a registered type gets no handlers.
        for (Consumer<Packet> handler : handlers.getOrDefault(packet.getClass(), List.of())) {
            handler.accept(packet);
        }
    }

    /**
     * The field is cleared before close, so concurrent senders stop using the channel. The pending
     * answers are discarded and their callbacks never run.
     */
    public void disconnect() {
        Channel current = channel;
        channel = null;
        if (current != null) {
            current.close();
        }
        if (group != null) {
            group.shutdownGracefully();
            group = null;
        }
        synchronized (answers) {
            answers.clear();
        }
    }

    public ServerState getServerState() {
        Channel current = channel;
        // ONLINE needs both a channel and an active one; a closed channel that was not yet cleared
        // counts as OFFLINE.
        return current != null && current.isActive() ? ServerState.ONLINE : ServerState.OFFLINE;
    }

    public OneShotFlag getStatus() {
        return status;
    }

    /**
     * Created lazily, once, under the instance lock.
     */
    public synchronized InputHandler getInputHandler() {
        if (inputHandler == null) {
            inputHandler = new InputHandler();
        }
        return inputHandler;
    }

    public Timer getConfig() {
        return config;
    }

    /**
     * One pending request: the packet type that answers it and the callback that receives that
     * packet.
     */
    private static final class Answer {
        final Class<?> type;
        final Consumer<Packet> callback;

        Answer(Class<?> type, Consumer<Packet> callback) {
            this.type = type;
            this.callback = callback;
        }
    }
}
