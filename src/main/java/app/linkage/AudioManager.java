/*
 * Plays sound through OpenAL as a single shared instance that registers itself with the Dispatcher
 * when constructed. The device and eight sources are opened lazily on the first call that needs
 * them, and only once; after a failure, a null sources buffer marks sound as unavailable. Source 0
 * is reserved for either a whole buffer played as music or an Ogg stream. The stream starts with
 * up to three queued buffers, and onTick refills the ones that finished. Sources 1 to 7 go to
 * effects that are not playing. Loading decodes Ogg data either fully into one OpenAL buffer or
 * into a streaming OggSource.
 */
package app.linkage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;

/**
 * Plays sounds through OpenAL. Source 0 plays the music or the streamed sound; the others play
 * effects. Without a sound device nothing plays and loading fails.
 */
public class AudioManager implements Bindings {
    private static final AudioManager INSTANCE = new AudioManager();
    private static final int SOURCE_COUNT = 8;
    /**
     * Buffers that rotate through source 0 while a stream plays.
     */
    private static final int STREAM_BUFFERS = 3;
    /**
     * Bytes of 16-bit PCM per stream refill and per decoding chunk of a full load, 32768.
     */
    private static final int STREAM_BUFFER_SIZE = 4096 * 8;

    private boolean enabled = true;
    private boolean opened;
    private IntBuffer sources;
    private IntBuffer streamBuffers;
    private OggDecoder stream;

    private AudioManager() {
        Dispatcher.getInstance().register(this);
    }

    public static AudioManager getInstance() {
        return INSTANCE;
    }

    private boolean isAvailable() {
        if (!opened) {
            // Set before the attempt, so a failed AL.create is never retried.
            opened = true;
            try {
                AL.create();
                sources = BufferUtils.createIntBuffer(SOURCE_COUNT);
                AL10.alGenSources(sources);
                streamBuffers = BufferUtils.createIntBuffer(STREAM_BUFFERS);
                AL10.alGenBuffers(streamBuffers);
            } catch (LWJGLException | LinkageError e) {
                sources = null;
                Log.error("Sound is not available: " + e);
            }
        }
        return sources != null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getSourceId(int index) {
        // Returns -1 for a negative index or when sound never opened; an index of 8 or more makes
        // IntBuffer.get throw.
        if (index < 0 || sources == null) return -1;
        return sources.get(index);
    }

    public int getSource(int index) {
        return getSourceId(index);
    }

    /** Plays the buffer on a free effect source at the given place; returns the source's index, or -1. */
    public int play(int buffer, float pitch, float gain, boolean loop, float x, float y, float z) {
        if (!enabled || !isAvailable()) return -1;
        // Starts at 1 because source 0 belongs to music and streams; the first source that is not
        // playing is taken over, even a paused one.
        for (int i = 1; i < SOURCE_COUNT; i++) {
            int source = sources.get(i);
            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) continue;
            // OpenAL accepts a new AL_BUFFER only on a stopped or initial source, so a paused
            // source is stopped first.
            AL10.alSourceStop(source);
            AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
            AL10.alSourcef(source, AL10.AL_PITCH, pitch);
            AL10.alSourcef(source, AL10.AL_GAIN, gain);
            AL10.alSourcei(source, AL10.AL_LOOPING, loop ? AL10.AL_TRUE : AL10.AL_FALSE);
            AL10.alSource3f(source, AL10.AL_POSITION, x, y, z);
            AL10.alSourcePlay(source);
            return i;
        }
        // All seven effect sources are busy, so the sound is dropped.
        return -1;
    }

    public int play(int buffer, float pitch, float gain, boolean loop) {
        return play(buffer, pitch, gain, loop, 0f, 0f, 0f);
    }

    /** Plays the buffer as music on source 0, in place of the streamed sound. */
    public void playOnFirstSource(int buffer, float pitch, float gain, boolean loop) {
        if (!enabled || !isAvailable()) return;
        // Ends any stream first, so onTick stops refilling source 0 before its buffer is swapped.
        setStream(null);
        int source = sources.get(0);
        AL10.alSourceStop(source);
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
        AL10.alSourcef(source, AL10.AL_GAIN, gain);
        AL10.alSourcei(source, AL10.AL_LOOPING, loop ? AL10.AL_TRUE : AL10.AL_FALSE);
        AL10.alSourcePlay(source);
    }

    public boolean isDone(int index) {
        if (index < 0 || sources == null) return true;
        // An unknown index, or any index when sound never opened, counts as done.
        return AL10.alGetSourcei(sources.get(index), AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING;
    }

    public void stop(int index) {
        if (index >= 0 && sources != null) AL10.alSourceStop(sources.get(index));
    }

    public void pauseAll() {
        if (sources == null) return;
        for (int i = 0; i < SOURCE_COUNT; i++) {
            // Only playing sources are paused, so resumeAll restarts exactly those and leaves
            // stopped ones alone.
            if (AL10.alGetSourcei(sources.get(i), AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) AL10.alSourcePause(sources.get(i));
        }
    }

    public void resumeAll() {
        if (sources == null) return;
        for (int i = 0; i < SOURCE_COUNT; i++) {
            if (AL10.alGetSourcei(sources.get(i), AL10.AL_SOURCE_STATE) == AL10.AL_PAUSED) AL10.alSourcePlay(sources.get(i));
        }
    }

    /** Whether the decoder is no longer the one streamed on source 0. */
    public boolean isFinished(OggDecoder decoder) {
        // True once setStream replaced or cleared this decoder, or onTick found its stream
        // drained.
        return stream != decoder;
    }

    /** Streams the decoder on source 0, or stops the stream when it is null. */
    public void setStream(OggDecoder decoder) {
        // Cleared first, so onTick leaves source 0 alone even when sound is unavailable or
        // disabled.
        stream = null;
        if (!isAvailable()) return;
        int source = sources.get(0);
        AL10.alSourceStop(source);
        // Detaching with buffer 0 empties the source's queue, so only the new stream's buffers get
        // queued.
        AL10.alSourcei(source, AL10.AL_BUFFER, 0);
        if (decoder == null || !enabled) return;
        stream = decoder;
        for (int i = 0; i < STREAM_BUFFERS; i++) {
            // A short stream may fill fewer than three buffers, and queuing stops at the first
            // empty read.
            if (!fill(streamBuffers.get(i))) break;
            // Each id goes through its own one-element buffer, flipped so OpenAL reads just that
            // id.
            AL10.alSourceQueueBuffers(source, (IntBuffer) BufferUtils.createIntBuffer(1).put(streamBuffers.get(i)).flip());
        }
        AL10.alSourcePlay(source);
    }

    /** Refills the played buffers of the stream each tick while a stream plays. */
    @MethodHint
    public void onTick(TickEvent event) {
        if (stream == null || sources == null) return;
        int source = sources.get(0);
        // Each buffer OpenAL finished since the last tick is unqueued, refilled from the decoder
        // and queued again; a buffer that cannot be refilled stays out of the queue.
        int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        IntBuffer unqueued = BufferUtils.createIntBuffer(1);
        for (int i = 0; i < processed; i++) {
            unqueued.clear();
            AL10.alSourceUnqueueBuffers(source, unqueued);
            if (fill(unqueued.get(0))) {
                // Rewinds so that the queue call reads the id from the start of the buffer.
                unqueued.rewind();
                AL10.alSourceQueueBuffers(source, unqueued);
            }
        }
        // No queued buffers left means the decoder ran dry, so the stream ends and isFinished
        // reports it.
        if (AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED) == 0) {
            stream = null;
        } else if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
            // Restarts a source that stopped because every queued buffer had played before the
            // refill.
            AL10.alSourcePlay(source);
        }
    }

    private boolean fill(int buffer) {
        ByteBuffer pcm = BufferUtils.createByteBuffer(STREAM_BUFFER_SIZE);
        try {
            // A read of 0 bytes marks the end of the data; a read error is logged and also ends
            // the fill.
            if (stream.read(pcm) == 0) return false;
        } catch (IOException e) {
            Log.error("Failed to read " + stream.getName() + ": " + e.getMessage());
            return false;
        }
        // Flipping limits the buffer to the decoded bytes before they are handed to OpenAL.
        pcm.flip();
        // 16-bit PCM, stereo when there is more than one channel, at the decoder's sample rate.
        AL10.alBufferData(buffer, stream.getChannels() > 1 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16, pcm, stream.getRate());
        return true;
    }

    public ShapeSource loadFileSound(InputStream in) throws IOException {
        // The stream's toString serves as the decoder's name in error messages.
        return loadBuffer(new OggDecoder(in.toString(), readAll(in)));
    }

    public ShapeSource loadFileSound(String name) throws IOException {
        return loadBuffer(new OggDecoder(name, readAll(open(name))));
    }

    public ShapeSource loadStreamSound(InputStream in) throws IOException {
        return new OggSource(new OggDecoder(in.toString(), readAll(in)));
    }

    public ShapeSource loadStreamSound(String name) throws IOException {
        return new OggSource(new OggDecoder(name, readAll(open(name))));
    }

    public ShapeSource loadUrlSound(InputStream in) throws IOException {
        return loadFileSound(in);
    }

    public ShapeSource loadUrlSound(String url) throws IOException {
        return loadBuffer(new OggDecoder(url, readAll(new URL(url).openStream())));
    }

    private ShapeSource loadBuffer(OggDecoder decoder) throws IOException {
        // Fails before decoding anything when no sound device could be opened.
        if (!isAvailable()) throw new IOException("Sound is not available: " + decoder.getName());
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // A heap buffer so its backing array can be copied; position() is the byte count of the
        // last read.
        ByteBuffer chunk = ByteBuffer.allocate(STREAM_BUFFER_SIZE);
        while (decoder.read(chunk) > 0) {
            pcm.write(chunk.array(), 0, chunk.position());
            chunk.clear();
        }
        // LWJGL needs a direct buffer, so the collected bytes are copied into one.
        ByteBuffer data = BufferUtils.createByteBuffer(pcm.size());
        data.put(pcm.toByteArray()).flip();
        IntBuffer buffer = BufferUtils.createIntBuffer(1);
        AL10.alGenBuffers(buffer);
        AL10.alBufferData(buffer.get(0), decoder.getChannels() > 1 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16, data, decoder.getRate());
        return new OpenAlSource(this, buffer.get(0));
    }

    private static InputStream open(String name) throws IOException {
        // A file on disk wins over a class-path resource of the same name; resource names get a
        // leading slash so they resolve from the class-path root.
        if (new File(name).isFile()) return new FileInputStream(name);
        InputStream in = AudioManager.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) throw new IOException("Sound not found: " + name);
        return in;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed after reading, including when reading fails.
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }
}
