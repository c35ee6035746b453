/*
 * Plays a decoder's stream on the audio manager's source 0. Seeking stops that source, unqueues
 * its buffers, repositions the decoder and installs it as the manager's stream, while range, speed
 * and completion queries are answered by the decoder or the manager.
 */
package app.linkage;

import java.io.IOException;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

public class OggSource extends OpenAlSource {
    private OggDecoder decoder;

    @Override // app.linkage.OpenAlSource
    public boolean isInRange(float f) {
        return this.decoder.isInRange(f);
    }

    /**
     * The last three arguments are ignored; this behaves exactly as advanceTo(f, f2, z).
     */
    @Override // app.linkage.OpenAlSource
    public int advance(float f, float f2, boolean z, float f3, float f4, float f5) {
        return advanceTo(f, f2, z);
    }

    /**
     * Stops source 0 before unqueuing. It then unqueues once per count read from the source,
     * reusing a one-element buffer, and finally sets a source property to 0.
     */
    private void clearBuffers() {
        AudioManager manager = AudioManager.getInstance();
        AL10.alSourceStop(manager.getSource(0));
        IntBuffer createIntBuffer = BufferUtils.createIntBuffer(1);
        int alGetSourcei = AL10.alGetSourcei(manager.getSource(0), 4117);
        try {
            for (int i = 0; i < alGetSourcei; i++) {
                AL10.alSourceUnqueueBuffers(manager.getSource(0), createIntBuffer);
            }
            AL10.alSourcei(manager.getSource(0), 4105, 0);
        } catch (RenderException e) {
            throw toUnchecked(e);
        }
    }

    private static RenderException toUnchecked(RenderException renderException) {
        return renderException;
    }

    @Override // app.linkage.OpenAlSource
    public float getSpeed() {
        return this.decoder.getSpeed();
    }

    @Override // app.linkage.OpenAlSource
    public boolean isDone() {
        return AudioManager.getInstance().isFinished(this.decoder);
    }

    @Override // app.linkage.OpenAlSource
    public void reset() {
        // Clears the manager's stream by passing null; the decoder is kept for a later advanceTo.
        AudioManager.getInstance().setStream((OggDecoder) null);
    }

    @Override // app.linkage.OpenAlSource
    public int findIndex(float f, float f2, boolean z) {
        return advanceTo(f, f2, z);
    }

    /**
     * Buffers are cleared before the decoder is moved, so none queued for the old position stay on
     * the source. An IOException is logged with the decoder's name.
     */
    @Override // app.linkage.OpenAlSource
    public int advanceTo(float f, float f2, boolean z) {
        try {
            clearBuffers();
            this.decoder.setPosition(f);
            this.decoder.setLooping(z);
            AudioManager.getInstance().setStream(this.decoder);
        } catch (IOException e) {
            Log.error("Failed to read OGG source: " + this.decoder.getName());
        }
        // Returns source 0's id whether or not the seek succeeded.
        return AudioManager.getInstance().getSource(0);
    }

    public OggSource(OggDecoder oggDecoder) {
        this.decoder = oggDecoder;
    }
}
