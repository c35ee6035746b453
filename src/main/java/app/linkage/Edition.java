package app.linkage;

/** The font family a language's texts are drawn with. */
public enum Edition {
    PROXIMA
}
