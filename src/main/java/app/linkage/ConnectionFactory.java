package app.linkage;

/** Stand-in for a player entity that the add-on makes in the game's world. There is no game here. */
public class ConnectionFactory extends Entity2 {
    public ConnectionFactory(Object handle) {
        super(handle);
    }

    public static ConnectionFactory create(World world, PlayerProfile profile) {
        throw new IllegalStateException("no game is running");
    }
}
