/*
 * Callback interface of nine handlers, each receiving a single int, all of which an implementer
 * must define.
 */
package app.linkage;

public interface WheelHandler {
    void onSelect(int value);

    void onRelease(int value);

    void onFocus(int value);

    void onChange(int value);

    void onIndexed(int value);

    void onDepth(int value);

    void onDelta(int value);

    void onHeight(int value);

    void onSingle(int value);
}
