package app.linkage;

/** Stand-in for the game's buffer source that text is drawn into; finishing it ends any open batch. */
public class VertexArrayHolder {
    private final ParticleEmitter emitter;

    private VertexArrayHolder(ParticleEmitter emitter) {
        this.emitter = emitter;
    }

    public static VertexArrayHolder create(ParticleEmitter buffers) {
        return new VertexArrayHolder(buffers);
    }

    public void finish() {
        emitter.stop();
    }
}
