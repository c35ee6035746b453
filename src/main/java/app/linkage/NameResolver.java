package app.linkage;

/** Posted while the game asks for a player's shown name; its listeners see the player and the name. */
public class NameResolver extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final SourceAccessor player;
    private final NamedRef displayName;

    public NameResolver(SourceAccessor player, NamedRef displayName) {
        this.player = player;
        this.displayName = displayName;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public SourceAccessor getPlayer() {
        return player;
    }

    public NamedRef getDisplayName() {
        return displayName;
    }
}
