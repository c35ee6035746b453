package app.linkage;

/** The host's handler of one connection, handed in by the host. */
public interface ItemStack {
    boolean isClosed();

    GlChannelHolder getLink();
}
