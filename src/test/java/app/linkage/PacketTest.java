/*
 * Checks that each packet type reads back exactly what it writes: a packet is written to bytes,
 * read into a freshly built empty instance of its class, and that instance is written again for
 * comparison.
 */
package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PacketTest {
    /**
     * Returns the bytes a packet writes, copied from a new buffer.
     */
    private static byte[] bytes(Packet packet) {
        ByteBuf buf = Unpooled.buffer();
        packet.write(new ByteBufAccessor(buf));
        return ByteBufUtil.getBytes(buf);
    }

    /**
     * The read must consume every written byte, and writing the read packet again must give the
     * same bytes; comparing bytes lets the check work without an equals method on each packet.
     */
    private static void assertReadsBack(Packet sent, Supplier<Packet> empty) {
        byte[] written = bytes(sent);
        ByteBuf buf = Unpooled.wrappedBuffer(written);
        Packet read = empty.get();
        read.read(new ByteBufAccessor(buf));
        // The class name is the assertion message, so a failure names the packet that broke.
        assertEquals(0, buf.readableBytes(), sent.getClass().getSimpleName());
        assertArrayEquals(written, bytes(read), sent.getClass().getSimpleName());
    }

    /**
     * Builds a FriendRequest from a buffer holding a long of 99 followed by the two handles, the
     * layout its constructor reads.
     */
    private static FriendRequest request(PacketHandle from, PacketHandle to) {
        ByteBufAccessor buf = new ByteBufAccessor(Unpooled.buffer());
        buf.writeLong(99L);
        from.write(buf);
        to.write(buf);
        return new FriendRequest(buf);
    }

    @Test
    void everyPacketReadsBackWhatItWrites() {
        PacketHandle alex = new PacketHandle(12L, "Alex");
        List<Packet> sent = List.of(new ProfileIdPacket(3L), new VisibilityPacket(alex, true), new ShowUsernamePacket(true),
                new UserStatePacket(UserState.ONLINE), new PlayerInfo(alex, "Alex"), new GroupInvite(alex),
                new GroupInviteResponse(alex, true), new GroupLeaderPacket(alex), new Result2(InviteResult.NOT_ONLINE),
                new InviteResult2(InviteResultCode.GROUP_FULL), BlockPos2.of(1, -64, 300),
                new FriendRequestCodec(request(alex, new PacketHandle(13L, "Sam"))), new PingResult(true, 2, 1_500_000_000L),
                new FriendRequestUpdate(99L, false), new FriendRequestAnswer(RequestStatus.DECLINED),
                new ChatMessagePacket(alex, "see you there"), new ChatReply("see you there"),
                new GroupOutcome(OutcomeCode.FAILURE), new FriendRequestPacket("Sam"),
                new FriendRequestResult(FriendRequestStatus.ALREADY_FRIENDS), new UsernameChangePacket("Alex2"),
                new UsernameChangeResult(AuthResult.COOLDOWN, "Alex", 60_000L));
        // The suppliers must be in the same order as the sent list, since the loop pairs them by
        // index; a missing or swapped entry pairs a packet with the wrong class.
        List<Supplier<Packet>> empty = List.of(ProfileIdPacket::new, VisibilityPacket::new, ShowUsernamePacket::new,
                UserStatePacket::new, PlayerInfo::new, GroupInvite::new, GroupInviteResponse::new, GroupLeaderPacket::new,
                Result2::new, InviteResult2::new, BlockPos2::new, FriendRequestCodec::new, PingResult::new,
                FriendRequestUpdate::new, FriendRequestAnswer::new, ChatMessagePacket::new, ChatReply::new,
                GroupOutcome::new, FriendRequestPacket::new, FriendRequestResult::new,
                UsernameChangePacket::new, UsernameChangeResult::new);
        for (int i = 0; i < sent.size(); i++) {
            assertReadsBack(sent.get(i), empty.get(i));
        }
    }
}
