/*
 * Checks that the decoder turns a small WAV file into 16-bit samples, reads until the end, seeks
 * and wraps round when looping, and that a deferred sound given no data refuses to report whether
 * it is done. getSpeed here follows the fraction read: 1 at the end, 0.5 after isInRange(0.5), 0.1
 * after wrapping.
 */
package app.linkage;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoundTest {
    /** One second of 8-bit mono sound at 1000 frames a second, as a WAV file. */
    private static byte[] wav() throws IOException {
        byte[] samples = new byte[1000];
        // Each sample is i cast to a byte, so the values wrap every 256 and the file holds more
        // than silence.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) i;
        // 1000 frames a second, 8 bits, one channel, signed, little-endian.
        AudioFormat format = new AudioFormat(1000f, 8, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    @Test
    void theDecoderTurnsTheFileInto16BitSamplesSeeksAndLoops() throws IOException {
        OggDecoder decoder = new OggDecoder("tone", wav());
        ByteBuffer all = ByteBuffer.allocate(4000);
        // 1000 frames become 2000 bytes once widened to 16 bits, and a read at the end returns 0.
        assertEquals(2000, decoder.read(all));
        assertEquals(1f, decoder.getSpeed(), 1e-3);
        assertEquals(0, decoder.read(ByteBuffer.allocate(100)));

        // 0.5 lies inside the sound and the reported fraction becomes 0.5; 2 lies outside.
        assertTrue(decoder.isInRange(0.5f));
        assertEquals(0.5f, decoder.getSpeed(), 1e-3);
        assertFalse(decoder.isInRange(2f));

        decoder.setPosition(0.9f);
        decoder.setLooping(true);
        // From 0.9, 100 frames, 200 bytes, are left; looping fills the other 200 bytes from the
        // start and ends at 0.1.
        assertEquals(400, decoder.read(ByteBuffer.allocate(400)));
        assertEquals(0.1f, decoder.getSpeed(), 1e-3);
    }

    @Test
    void aDeferredSoundRefusesPlaybackUntilLoaded() throws IOException {
        // Loading empty data does not throw, but isDone then throws a runtime exception; the file
        // name is still kept.
        DeferredSound sound = new DeferredSound("tone.wav", new ByteArrayInputStream(new byte[0]), DeferredSound.TYPE_MEMORY);
        sound.load();
        assertThrows(RuntimeException.class, sound::isDone);
        assertEquals("tone.wav", sound.getFileName());
    }
}
