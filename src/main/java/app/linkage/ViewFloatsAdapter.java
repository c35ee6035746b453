package app.linkage;

/** Stand-in for an entity of the game that holds an item slot (of the kind `Constants.ADAPTER_TYPE`). There is no game here. */
public class ViewFloatsAdapter extends ViewFloats {
    public ViewFloatsAdapter(ViewFloats entity) {
        super(entity.getHandle());
    }

    /** The slot the entity holds. */
    public ScoreAccessor getContent() {
        throw new IllegalStateException("no game is running");
    }
}
