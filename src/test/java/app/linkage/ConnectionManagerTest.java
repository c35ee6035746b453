/*
 * Runs ConnectionManager end to end over loopback. A Netty server frames raw packet bodies with
 * LengthPrefixEncoder, and the client pipeline uses the manager's own readers. send registers a
 * waiter for the next FriendRequestAnswer, and the packets the test writes check that the first
 * answer goes to that waiter while later packets reach the registered handlers in arrival order.
 * The test also checks that the server state flips from ONLINE to OFFLINE on disconnect.
 */
package app.linkage;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionManagerTest {
    /**
     * Two event-loop threads serve both the server and the client; they are shut down after each
     * test.
     */
    private final NioEventLoopGroup group = new NioEventLoopGroup(2);

    @AfterEach
    void stop() {
        group.shutdownGracefully();
    }

    /**
     * Writes a packet as the server would send it: the varint id that the registry gives for
     * TO_CLIENT, then the payload. Framing is left to the server's encoder.
     */
    private static ByteBuf body(PacketRegistry registry, Packet packet) {
        ByteBufAccessor body = new ByteBufAccessor(Unpooled.buffer());
        body.writeVarInt(registry.getPacketId(PacketDirection.TO_CLIENT, packet));
        packet.write(body);
        return body.buffer();
    }

    @Test
    void serverPacketsGoToTheWaitingAnswerThenToTheHandlers() throws Exception {
        ConnectionManager connection = new ConnectionManager();
        CompletableFuture<Channel> accepted = new CompletableFuture<>();
        Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        // The server only encodes and never reads the request; channelActive hands
                        // the accepted channel to the test.
                        ch.pipeline().addLast(new LengthPrefixEncoder(), new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelActive(ChannelHandlerContext ctx) {
                                accepted.complete(ctx.channel());
                            }
                        });
                    }
                }).bind("127.0.0.1", 0).sync().channel();
        // The server was bound to port 0, so the real port chosen by the system is read back.
        int port = ((InetSocketAddress) server.localAddress()).getPort();
        // The channel is set on the manager directly before any handler is added or anything is
        // sent.
        connection.channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        connection.addReaders(ch.pipeline());
                    }
                }).connect("127.0.0.1", port).sync().channel();

        CompletableFuture<RequestStatus> answered = new CompletableFuture<>();
        // A copy-on-write list, because handlers add to it on an event-loop thread while the test
        // thread reads it.
        List<Object> handled = new CopyOnWriteArrayList<>();
        // Counts the two packets that should reach handlers: the profile id and the second answer.
        CountDownLatch bothHandled = new CountDownLatch(2);
        connection.addHandler(ProfileIdPacket.class, packet -> {
            handled.add(packet.getProfileId());
            bothHandled.countDown();
        });
        connection.addHandler(FriendRequestAnswer.class, packet -> {
            handled.add(packet.getStatus());
            bothHandled.countDown();
        });
        // The callback completes answered with the status of the awaited answer.
        connection.send(new FriendRequestUpdate(5L, true), FriendRequestAnswer.class, answer -> answered.complete(answer.getStatus()));

        // Waits until the server has the connection before writing to it.
        Channel client = accepted.get(5, TimeUnit.SECONDS);
        // The first ACCEPTED answer should satisfy the waiter; the profile id and the DECLINED
        // answer should go to the handlers.
        for (Packet packet : List.of(new FriendRequestAnswer(RequestStatus.ACCEPTED), new ProfileIdPacket(7L),
                new FriendRequestAnswer(RequestStatus.DECLINED))) {
            client.writeAndFlush(body(connection.registry, packet));
        }

        assertEquals(RequestStatus.ACCEPTED, answered.get(5, TimeUnit.SECONDS));
        assertTrue(bothHandled.await(5, TimeUnit.SECONDS));
        // The ACCEPTED answer is missing from the list, so the one taken by the waiter was not
        // also passed to the FriendRequestAnswer handler.
        assertEquals(List.of(7L, RequestStatus.DECLINED), handled);
        assertEquals(ServerState.ONLINE, connection.getServerState());
        connection.disconnect();
        assertEquals(ServerState.OFFLINE, connection.getServerState());
        // The client side is closed by disconnect above, and the server channel is closed here.
        server.close().sync();
    }
}
