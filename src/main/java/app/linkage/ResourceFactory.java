package app.linkage;

/** Stand-in for the link that builds the game's ray test records. There is no game here to build them. */
public class ResourceFactory {
    static Object create(ResourceFactory factory, Object origin, Object target, Object shape, Object fluids, Object entity) {
        throw new IllegalStateException("no game is running");
    }
}
