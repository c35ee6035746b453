/*
 * Constructs a CachedHandle from the given FriendRequest, with the flag always set to true.
 */
package app.linkage;

public class DefaultLayer extends CachedHandle {

    public DefaultLayer(FriendRequest pos) {
        super(pos, true);
    }

}
