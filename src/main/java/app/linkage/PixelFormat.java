package app.linkage;

/** How decoded pixels are laid out: as read, or with every colour made white and the alpha kept. */
public enum PixelFormat {
    RGBA,
    WHITE
}
