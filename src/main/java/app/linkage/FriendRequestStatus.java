package app.linkage;

/** How the server took a friend request sent by player name. */
public enum FriendRequestStatus {
    SENT, ALREADY_SENT, SELF_REQUEST, ALREADY_FRIENDS, INVALID_USER
}
