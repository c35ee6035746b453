package app.linkage;

/** The kinds of on-screen alerts, each with the colour of its text and progress bar. */
public enum AlertKind {
    INFO(0x55AAFF),
    WARNING(0xFFAA00),
    ALERT(0xFF5555),
    FRIENDS_GENERAL(0x55FF55),
    FRIENDS_ONLINE(0x55FF55),
    FRIENDS_NEW_CHAT(0x55FFFF),
    FRIENDS_NEW_REQUEST(0xFFFF55),
    FRIENDS_PARTY_INVITE(0xFF55FF);

    private final int rgb;

    AlertKind(int rgb) {
        this.rgb = rgb;
    }

    public int getRgb() {
        return rgb;
    }
}
