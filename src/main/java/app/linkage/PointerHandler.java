/*
 * Callbacks taking two, three or four int arguments, with setup through setInputSource, reset and
 * start, and an isActive query.
 */
package app.linkage;

public interface PointerHandler {
    void setInputSource(InputState input);

    boolean isActive();

    void reset();

    void start();

    void onPair(int x, int y);

    void onRange(int x, int y);

    void onTriple(int a, int b, int c);

    void onTriB(int a, int b, int c);

    void onQuad(int a, int b, int c, int d);

    void onQuadA(int a, int b, int c, int d);

    void onQuadB(int a, int b, int c, int d);
}
