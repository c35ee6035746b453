/*
 * A Bindings type with no members, reached through one shared INSTANCE.
 */
package app.linkage;

public class EntityManager implements Bindings {
    public static final EntityManager INSTANCE = new EntityManager();
}
