/*
 * Receives keys as a code with its character, through two separate callbacks.
 */
package app.linkage;

public interface KeyHandler {
    void onKey(int keyCode, char c);

    void onCharKey(int keyCode, char c);
}
