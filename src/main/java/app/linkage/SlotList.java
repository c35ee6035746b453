package app.linkage;

/** The host's handler of the player's connection to a server, handed in by the host. */
public interface SlotList extends ItemStack {
}
