package app.linkage;

/** Told each time the keys of its key bind are matched. */
public interface ItemListener {
    void onMatched();
}
