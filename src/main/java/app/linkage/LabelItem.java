package app.linkage;

/** A friend request this user sent; the other side's profile is the one kept. */
public class LabelItem extends CachedHandle {
    public LabelItem(FriendRequest request) {
        super(request, false);
    }
}
