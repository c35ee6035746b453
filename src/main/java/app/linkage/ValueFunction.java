/*
 * Maps a tile cost, a pixel buffer and four integers to a float.
 */
package app.linkage;

public interface ValueFunction {

    float compute(TileCost tileCost, PixelBuffer pixelBuffer, int x, int y, int width, int height);

}
