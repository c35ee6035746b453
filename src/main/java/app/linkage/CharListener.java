package app.linkage;

/** Receives the characters typed while its screen is open. */
public interface CharListener {
    void onChar(char typedChar, int keyCode);
}
