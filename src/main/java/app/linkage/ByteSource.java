package app.linkage;

/** A source of bytes read in order: where the reader stands, how many bytes there are, and whether it was closed. */
public interface ByteSource {
    int getPosition();

    int getLength();

    boolean isClosed();
}
