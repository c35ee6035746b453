package app.linkage;

/** What a window onto a shared pixel buffer belongs to. */
public interface BufferOwner {
}
