package app.linkage;

/** A filter by component type, as the step filters name it. */
public abstract class HandlerBase<T extends Component2> extends Filter<T> {
    public HandlerBase(Class<T> type) {
        super(type);
    }

    public Class<T> getHandledClass() {
        return getType();
    }
}
