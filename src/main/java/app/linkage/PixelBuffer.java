package app.linkage;

/** The pixels a {@link ValueFunction} reads. */
public interface PixelBuffer {
}
