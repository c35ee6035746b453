package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import org.lwjgl.opengl.GL11;

/** An image, or a region of one, backed by a texture that is read when first needed. */
public class GlyphInfo {
    private InputStream stream;
    private String ref;
    private Color2 transparent;
    private int filter = GL11.GL_LINEAR;
    protected Texture texture;
    private int regionX;
    private int regionY;
    private int width = -1;
    private int height = -1;

    public GlyphInfo(InputStream stream, String ref, boolean flipped) throws BaseException {
        this.stream = stream;
        this.ref = ref;
    }

    /** Reads the image from the class path; pixels of the transparent colour, when given, lose their alpha. */
    public GlyphInfo(String ref, boolean flipped, int filter, Color2 transparent) throws BaseException {
        this.ref = ref;
        this.filter = filter;
        this.transparent = transparent;
    }

    public GlyphInfo(GlyphInfo other) {
        other.ensureLoaded();
        texture = other.texture;
        regionX = other.regionX;
        regionY = other.regionY;
        width = other.width;
        height = other.height;
    }

    private GlyphInfo(Texture texture, int x, int y, int width, int height) {
        this.texture = texture;
        this.regionX = x;
        this.regionY = y;
        this.width = width;
        this.height = height;
    }

    public void ensureLoaded() {
        if (texture != null) {
            return;
        }
        InputStream in = stream != null ? stream : GlyphInfo.class.getResourceAsStream(ref.startsWith("/") ? ref : "/" + ref);
        if (in == null) {
            throw new BaseException("Image not found: " + ref);
        }
        try (InputStream source = in) {
            Texture loaded = TextureManager.getInstance().load(source, ref + "." + filter, false, filter);
            if (transparent != null) {
                loaded = clearColor(loaded, transparent);
            }
            setTexture(loaded);
        } catch (IOException e) {
            throw new BaseException("Failed to load image: " + ref, e);
        }
        init();
    }

    private static Texture clearColor(Texture source, Color2 color) {
        byte[] pixels = new byte[source.getWidth() * source.getHeight() * 4];
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int[] p = source.getPixel(x, y);
                int i = (y * source.getWidth() + x) * 4;
                boolean clear = p[0] == color.getRed() && p[1] == color.getGreen() && p[2] == color.getBlue();
                pixels[i] = (byte) p[0];
                pixels[i + 1] = (byte) p[1];
                pixels[i + 2] = (byte) p[2];
                pixels[i + 3] = clear ? 0 : (byte) p[3];
            }
        }
        return new Texture(source.getWidth(), source.getHeight(), pixels, GL11.GL_LINEAR);
    }

    protected void init() {
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
        regionX = 0;
        regionY = 0;
        width = texture.getWidth();
        height = texture.getHeight();
    }

    public int getWidth() {
        ensureLoaded();
        return width;
    }

    public int getHeight() {
        ensureLoaded();
        return height;
    }

    public Color2 getPixel(int x, int y) {
        ensureLoaded();
        int[] p = texture.getPixel(regionX + x, regionY + y);
        return new Color2(p[0] / 255f, p[1] / 255f, p[2] / 255f, p[3] / 255f);
    }

    public GlyphInfo getRegion(int x, int y, int width, int height) {
        ensureLoaded();
        return new GlyphInfo(texture, regionX + x, regionY + y, width, height);
    }

    public void bind() {
        ensureLoaded();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        texture.bind();
    }

    /** Sends the texture coordinate of the point u, v of this image, each from 0 to 1 across it. */
    public void texCoord(float u, float v) {
        GL11.glTexCoord2f((regionX + u * width) / texture.getWidth(), (regionY + v * height) / texture.getHeight());
    }

    /** Binds the texture and opens a batch of quads. */
    public void beginUse() {
        bind();
        GL11.glBegin(GL11.GL_QUADS);
    }

    public void endUse() {
        GL11.glEnd();
    }

    public void draw(float x, float y, Color2 tint) {
        (tint == null ? Color2.WHITE : tint).apply();
        beginUse();
        quad(x, y, getWidth(), getHeight());
        endUse();
    }

    public void drawAt(float x, float y, float width, float height) {
        beginUse();
        quad(x, y, width, height);
        endUse();
    }

    private void quad(float x, float y, float drawWidth, float drawHeight) {
        float u0 = (float) regionX / texture.getWidth();
        float v0 = (float) regionY / texture.getHeight();
        float u1 = (float) (regionX + width) / texture.getWidth();
        float v1 = (float) (regionY + height) / texture.getHeight();
        GL11.glTexCoord2f(u0, v0);
        GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(u0, v1);
        GL11.glVertex2f(x, y + drawHeight);
        GL11.glTexCoord2f(u1, v1);
        GL11.glVertex2f(x + drawWidth, y + drawHeight);
        GL11.glTexCoord2f(u1, v0);
        GL11.glVertex2f(x + drawWidth, y);
    }
}
