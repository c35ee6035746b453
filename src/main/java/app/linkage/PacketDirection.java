package app.linkage;

/** Which way a packet of the social server's protocol travels. */
public enum PacketDirection {
    TO_SERVER, TO_CLIENT
}
