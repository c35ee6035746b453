package app.linkage;

/** A named value that an effect reads its settings from. */
public interface PropertyEntry {
    String getName();

    Object getValue();
}
