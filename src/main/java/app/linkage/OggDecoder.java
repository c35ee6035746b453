package app.linkage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Reads a sound file as 16-bit little-endian PCM, piece by piece, through the audio readers the
 * Java runtime has. It can seek and loop by opening the kept file data again.
 */
public class OggDecoder {
    private final String name;
    private final byte[] data;
    private AudioInputStream pcm;
    private AudioFormat format;
    private boolean looping;
    private long position;

    public OggDecoder(String name, byte[] data) throws IOException {
        this.name = name;
        this.data = data;
        open();
    }

    private void open() throws IOException {
        if (pcm != null) pcm.close();
        AudioInputStream source;
        try {
            source = AudioSystem.getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(data)));
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("Unsupported sound format: " + name, e);
        }
        AudioFormat in = source.getFormat();
        format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, in.getSampleRate(), 16, in.getChannels(), in.getChannels() * 2, in.getSampleRate(), false);
        pcm = AudioSystem.getAudioInputStream(format, source);
        position = 0;
    }

    public String getName() {
        return name;
    }

    public int getChannels() {
        return format.getChannels();
    }

    public int getRate() {
        return (int) format.getSampleRate();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** The playing position in seconds. */
    public float getSpeed() {
        return position / (float) format.getFrameSize() / format.getSampleRate();
    }

    public void setPosition(float seconds) throws IOException {
        open();
        long bytes = (long) (seconds * format.getSampleRate()) * format.getFrameSize();
        while (position < bytes) {
            long skipped = pcm.skip(bytes - position);
            if (skipped <= 0) throw new IOException("Position past the end of " + name);
            position += skipped;
        }
    }

    public boolean isInRange(float seconds) {
        try {
            setPosition(seconds);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fills the buffer with the next samples, starting again from the beginning at the end when
     * looping. Returns the number of bytes put, 0 at the end of a sound that does not loop.
     */
    public int read(ByteBuffer out) throws IOException {
        byte[] chunk = new byte[out.remaining() - out.remaining() % format.getFrameSize()];
        int filled = 0;
        while (filled < chunk.length) {
            int n = pcm.read(chunk, filled, chunk.length - filled);
            if (n > 0) {
                filled += n;
                position += n;
            } else if (looping && position > 0) {
                open();
            } else {
                break;
            }
        }
        out.put(chunk, 0, filled);
        return filled;
    }
}
