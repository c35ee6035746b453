package app.linkage;

public class FriendRequestHolder implements Pinger {
}
