package app.linkage;

/** A grid of tiles that a {@link TileCost} rates. */
public interface TileMap {
}
