package app.linkage;

/** The kinds of on-screen elements the add-on keeps count of in its storage. */
public enum ElementType {
    PING
}
