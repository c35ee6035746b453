/*
 * Checks that a session profile written to a Netty buffer reads back field by field, both with
 * every field set and with only the user model given, where the server is absent.
 */
package app.linkage;

import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SessionProfileTest {
    /**
     * Writes into a fresh unpooled buffer and builds the new profile from that same buffer.
     */
    private static SessionProfile roundTrip(SessionProfile profile) {
        ByteBufAccessor buf = new ByteBufAccessor(Unpooled.buffer());
        profile.write(buf);
        SessionProfile read = new SessionProfile(buf);
        // No bytes left over shows that reading used exactly what writing produced.
        assertEquals(0, buf.buffer().readableBytes());
        return read;
    }

    @Test
    void readsBackWhatItWrites() {
        UUID id = UUID.randomUUID();
        SessionProfile read = roundTrip(new SessionProfile(new PacketHandle(42L, "Alex"), UserState.ONLINE, id, "alex", true, "play.example"));
        assertEquals(42L, read.getModelId());
        assertEquals("Alex", read.getUserModel().getName());
        assertEquals(id, read.getUuid());
        assertEquals(UserState.ONLINE, read.getState());
        assertEquals(true, read.isUsernameVisible());
        assertEquals("play.example", read.getServer());
    }

    @Test
    void keepsMissingServerMissing() {
        // The one-argument constructor leaves the state OFFLINE and the server null, and both come
        // back the same after the round trip.
        SessionProfile read = roundTrip(new SessionProfile(new PacketHandle(7L, "Sam")));
        assertEquals(UserState.OFFLINE, read.getState());
        assertNull(read.getServer());
    }
}
