/*
 * Cuts an image into a grid of tileWidth by tileHeight sub-images, separated by spacing and inset
 * by margin. For the name, stream and colour constructors the image is this object itself.
 * Otherwise it is a wrapped GlyphInfo kept as source, and beginUse, endUse and setTexture then
 * delegate to it. init builds the grid once, and each cell is a region of source.
 */
package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SpriteSheet extends GlyphInfo {
  private GlyphInfo[][] subImages;

  private int tileWidth;
  private int tileHeight;

  private GlyphInfo source;

  private int spacing;

  private int margin;

  /**
   * Reads the grid directly, without getTile's bounds checks, so subImages must already be built.
   */
  public void drawTile(final int x, final int y, final int col, final int row) {
     subImages[col][row].drawAt(x,y,tileWidth,tileHeight);
  }

  @Override
  public void beginUse() {
    if (source == this) super.beginUse();
    else source.beginUse();
  }

  public SpriteSheet(final String x,
                     final InputStream stream,
                     final int w, final int h) throws BaseException {
    super(stream, x, false);
    source = this;
    tileWidth = w;
    tileHeight = h;
  }

  /**
   * Indices outside the built grid throw a RuntimeException naming both coordinates.
   */
  public GlyphInfo getTile(final int x, final int y) {
    ensureLoaded();
    if (x < 0 || x >= subImages.length) throw new RuntimeException("SubImage out of sheet bounds: "+x+","+y);
    if (y < 0 || y >= subImages[0].length) throw new RuntimeException("SubImage out of sheet bounds: "+x+","+y);
    return subImages[x][y];
  }

  public SpriteSheet(String x, int w, int h, Color2 shade, int space) throws BaseException {
    super(x, false, 2, shade);
    source = this;
    tileWidth = w;
    tileHeight = h;
    spacing = space;
  }

  public SpriteSheet(String x, int w, int h, int space) throws BaseException {
    this(x, w, h, null, space);
  }

  @Override
  public void setTexture(final Texture texture) {
    if (source == this) super.setTexture(texture);
    else source.setTexture(texture);
  }

  @Override
  public void endUse() {
    if (source == this) super.endUse();
    else source.endUse();
  }

  /**
   * The URL stream is wrapped in a new GlyphInfo, which becomes source.
   */
  public SpriteSheet(final URL url, final int w, final int h) throws BaseException, IOException {
    this(new GlyphInfo(url.openStream(), url.toString(), false),w,h);
  }

  public int getRowCount() {
    source.ensureLoaded();
    init();
    return subImages[0].length;
  }

  public SpriteSheet(final GlyphInfo glyphInfo, final int x, final int y,
                     final int spacing) {
    this(glyphInfo, x, y, spacing, 0);
  }

  public SpriteSheet(final GlyphInfo glyphInfo,
                     final int tileWidth,
                     final int tileHeight) {
    super(glyphInfo);
    source = glyphInfo;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    init();
  }

  public SpriteSheet(String x, int w, int h) throws BaseException {
    this(x, w, h, null);
  }

  @Override
  protected void init() {
    if (subImages != null) return;
    // With width 64, tile 16, spacing 0 and margin 0 this gives 48/16+1 = 4 columns.
    int tilesAcross = (getWidth() - margin*2-tileWidth) / (tileWidth+spacing) + 1;
    int tilesDown = (getHeight() - margin*2-tileHeight) / (tileHeight+spacing) + 1;

    // Adds a row when the height past the first tile is not a whole number of steps. For example,
    // height 40 with tile 16 and spacing 0 gives 2 rows, and 24 % 16 = 8 makes it 3, the last
    // starting at y 32.
    if ((getHeight()-tileHeight) % (tileHeight+spacing) != 0) tilesDown++;

    // The array is assigned before the loop, so the init call inside createTile returns at once
    // instead of recursing.
    this.subImages = new GlyphInfo[tilesAcross][tilesDown];
    for (int x=0;x<tilesAcross;x++) {
      for (int y=0;y<tilesDown;y++) {
        subImages[x][y] = createTile(x, y);
      }
    }
  }

  public GlyphInfo createTile(final int x, final int y) {
    source.ensureLoaded();
    init();
    if (x < 0 || x >= subImages.length) throw new RuntimeException("SubImage out of sheet bounds: "+x+","+y);
    if (y < 0 || y >= subImages[0].length) throw new RuntimeException("SubImage out of sheet bounds: "+x+","+y);
    // With width 16, spacing 1 and margin 0, column 2 begins at 2·17 = 34.
    return source.getRegion(x*(tileWidth+spacing)+margin, y*(tileHeight+spacing)+margin, tileWidth, tileHeight);
  }

  public SpriteSheet(String x, int w, int h, Color2 shade) throws BaseException {
    this(x, w, h, shade, 0);
  }

  public SpriteSheet(final GlyphInfo glyphInfo, int w, int h, int space, int m) {
    super(glyphInfo);
    source = glyphInfo;
    tileWidth = w;
    tileHeight = h;
    spacing = space;
    margin = m;
    init();
  }

  public int getColumnCount() {
    source.ensureLoaded();
    init();
    return subImages.length;
  }
}
