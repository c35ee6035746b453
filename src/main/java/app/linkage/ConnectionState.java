package app.linkage;

public enum ConnectionState {
    ONLINE, OFFLINE;

    public static ConnectionState fromState(UserState state) {
        return state == UserState.OFFLINE ? OFFLINE : ONLINE;
    }
}
