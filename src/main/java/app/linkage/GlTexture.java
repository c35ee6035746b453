/*
 * Loads an image from a stream into an OpenGL 2D texture and draws textured quads with the
 * fixed-function pipeline. The constructor decodes the image into an RGBA byte buffer and uploads
 * it under a new texture id. It then restores the texture binding and GL_TEXTURE_2D enable state
 * it found. The static draw methods bind the given texture and emit one quad from (x, y) to (x +
 * width, y + height), with texture coordinates spanning the whole image.
 */
package app.linkage;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_BASE_LEVEL;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL;
import static org.lwjgl.opengl.GL30.GL_MAJOR_VERSION;
import static org.lwjgl.opengl.GL30.glGenerateMipmap;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GLContext;

public class GlTexture {

    public int textureId;

    /**
     * Pixel size read from the image; the draw methods scale quad width by width/height.
     */
    public int width, height;

    public int target;


    public int minFilter;

    public int magFilter;

    public int wrapS;

    public int wrapT;

    public final int repeatWrap = GL_REPEAT;

    static public void drawGradientRect(GlTexture texture, float x, float y, float width, float height, Color topLeft, Color bottomLeft) {
        // Width is always scaled here, unlike drawRect: a 200x100 texture drawn 50 wide becomes
        // 100 wide.
        float aspectRatio = (float) texture.width / (float) texture.height;
        width = aspectRatio * width;

        texture.bind();

        float u0 = 0;
        float v0 = 0;
        float u1 = 1;
        float v1 = 1;
        // Smooth shading blends the two colors across the quad; flat shading is set again after
        // glEnd.
        glShadeModel(GL_SMOOTH);

        glBegin(GL_QUADS);

        // The first color goes to both top vertices and the second to both bottom ones, so the
        // gradient runs vertically; channels are scaled from 0-255 to 0-1.
        glColor4d(topLeft.getRed() / 255., topLeft.getGreen() / 255., topLeft.getBlue() / 255., topLeft.getAlpha() / 255.);

        // Vertices go top-right, top-left, bottom-left, bottom-right, with v = 0 on the row at y.
        glTexCoord2f(u1, v0);
        glVertex2f(x + width, y);

        glTexCoord2f(u0, v0);
        glVertex2f(x, y);

        glColor4d(bottomLeft.getRed() / 255., bottomLeft.getGreen() / 255., bottomLeft.getBlue() / 255., bottomLeft.getAlpha() / 255.);
        glTexCoord2f(u0, v1);
        glVertex2f(x, y + height);

        glTexCoord2f(u1, v1);
        glVertex2f(x + width, y + height);
        glEnd();

        glShadeModel(GL_FLAT);
    }

    public GlTexture(InputStream in, int filter, PixelFormat pixelFormat) throws IOException {
        this(in, filter, GL_CLAMP_TO_EDGE, pixelFormat);
    }

    /**
     * Uses GL_LINEAR filtering and RGBA decoding, and gets clamp-to-edge wrapping through the
     * three-argument constructor.
     */
    public GlTexture(InputStream in) throws IOException {
        this(in, GL_LINEAR, PixelFormat.RGBA);
    }

    static public void drawRect(GlTexture texture, float x, float y, float width, float height) {
        // square sizes are stretched to the texture's aspect ratio
        if (width == height) {
            // For example, a 200x100 texture with width = height = 40 gives width 80; non-square
            // sizes are drawn as given.
            float aspectRatio = (float) texture.width / (float) texture.height;
            width = aspectRatio * width;
        }

        texture.bind();

        float u0 = 0;
        float v0 = 0;
        float u1 = 1;
        float v1 = 1;
        glBegin(GL_QUADS);

        glTexCoord2f(u1, v0);
        glVertex2f(x + width, y);

        glTexCoord2f(u0, v0);
        glVertex2f(x, y);

        glTexCoord2f(u0, v1);
        glVertex2f(x, y + height);

        glTexCoord2f(u1, v1);
        glVertex2f(x + width, y + height);
        glEnd();
    }


    public GlTexture(InputStream in, int filter, int wrap, PixelFormat pixelFormat) throws IOException {
        target = GL_TEXTURE_2D;
        minFilter = GL_LINEAR;
        magFilter = GL_NEAREST;
        wrapS = GL_CLAMP;
        wrapT = GL_CLAMP_TO_EDGE;
        try {
            // The enable state and binding are saved here and restored after the upload, so the
            // caller's GL state is left as it was.
            boolean enabledBeforeCall = glIsEnabled(target);
            int boundTextureBeforeCall = GlState.getBoundTexture();
            if (!enabledBeforeCall)
                GlState.enableTexture2D();

            // The mipmapped filter is replaced when the GL major version is below 3, or when a
            // framebuffer renderer is set without ARB framebuffer object support.
            if (filter == GL_LINEAR_MIPMAP_LINEAR) {
                if (glGetInteger(GL_MAJOR_VERSION) < 3) {
                    filter = GL_CLAMP_TO_EDGE;
                }
                if (Constants.framebufferRenderer != null && !GLContext.getCapabilities().GL_ARB_framebuffer_object) {
                    filter = GL_CLAMP_TO_EDGE;
                }
            }


            ImageReader image;
            ByteBuffer buffer;

            image = new ImageReader(in);


            this.width = image.getWidth();
            this.height = image.getHeight();

            // Four bytes per pixel match the GL_RGBA/GL_UNSIGNED_BYTE upload: a 64x32 image needs
            // 8192 bytes, decoded with a row stride of 256.
            buffer = BufferUtils.createByteBuffer(4 * width * height);

            image.decode(buffer, width * 4, pixelFormat);
            // flip sets the limit to the written bytes and the position to zero, so the upload
            // reads from the start.
            buffer.flip();
            textureId = GlState.genTexture();


            // glTexParameteri and glTexImage2D act on the bound texture, so the new id must be
            // bound first.
            bind();
            TextureSetup.apply();
            glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
            glTexParameteri(target, GL_TEXTURE_MIN_FILTER, filter);
            glTexParameteri(target, GL_TEXTURE_MAG_FILTER, filter);
            glTexParameteri(target, GL_TEXTURE_WRAP_S, wrap);
            glTexParameteri(target, GL_TEXTURE_WRAP_T, wrap);
            if (filter == GL_LINEAR_MIPMAP_LINEAR) {
                glTexParameteri(target, GL_TEXTURE_BASE_LEVEL, 0);
                glTexParameteri(target, GL_TEXTURE_MAX_LEVEL, 1);
            }


            glTexImage2D(target, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
            if (filter == GL_LINEAR_MIPMAP_LINEAR)
                glGenerateMipmap(GL_TEXTURE_2D);


            GlState.bindTexture(boundTextureBeforeCall);
            if (!enabledBeforeCall) {
                GlState.disableTexture2D();
            }
        } finally {
            // The stream is closed whether loading succeeds or throws; an error from close is
            // ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static int boundTexture = 0;


    public void bind() {
        GlState.bindTexture(textureId);
        boundTexture = textureId;
    }
}
