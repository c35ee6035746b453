/*
 * Builds LWJGL cursors from classpath resources, decoded image data or raw pixel buffers, through
 * one shared instance. The three single-image builders reorder each 4-byte pixel in place and
 * measure the hot spot's vertical coordinate from the opposite edge. createCursor instead builds a
 * multi-image cursor with one delay per image. Any failure while constructing a single-image
 * cursor is logged and rethrown as LWJGLException.
 */
package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Cursor;

public class CursorFactory
{
  /**
   * Created eagerly, and the private constructor leaves getInstance as the only way to obtain it.
   */
  private static CursorFactory instance = new CursorFactory();

  public Cursor createCursor(String stringTok,int lastX,int lastY,int subY,int i,int[] aint) throws IOException, LWJGLException {
    // LWJGL needs the delays in a direct, native-ordered buffer of 4 bytes per int, and
    // aint.length also serves as the image count.
    IntBuffer cursorDelays = ByteBuffer.allocateDirect(4 * aint.length).order(ByteOrder.nativeOrder()).asIntBuffer();
    int i1 = 0;
    for (; i1 < aint.length;) {
      cursorDelays.put(aint[i1]);
      i1++;
    }
    cursorDelays.flip();

    ByteBuffer cursorBuffer = new TgaLoader().readWithFlags(open(stringTok), false, null);

    // subY and i fill the width and height slots and lastX, lastY the hot spot, which is passed
    // unchanged.
    return new Cursor(subY, i, lastX, lastY, aint.length, cursorBuffer.asIntBuffer(), cursorDelays);
  }

  public Cursor loadCursor(String cur, int hotSpotX, int hotSpotY) throws IOException, LWJGLException
  {
    ByteBufferReader imageData = TextureLoader.getLoader(cur);
    imageData.setEnabled(false);
    ByteBuffer byteBuffer = imageData.readWithOptions(open(cur), true, true, null);
    // swap the first and third byte of every 4-byte pixel
    for (int i = 0; i < byteBuffer.limit(); i += 4) {
      // Absolute get and put leave the buffer position at 0, so asIntBuffer still covers every
      // pixel, but a limit that is not a multiple of 4 makes get(i + 3) throw
      // IndexOutOfBoundsException.
      byte byte0 = byteBuffer.get(i);
      byte byte1 = byteBuffer.get(i + 1);
      byte byte2 = byteBuffer.get(i + 2);
      byte byte3 = byteBuffer.get(i + 3);
      byteBuffer.put(i + 2, byte0);
      byteBuffer.put(i + 1, byte1);
      byteBuffer.put(i, byte2);
      byteBuffer.put(i + 3, byte3);
    }
    try {
      // For example, getOffset 32 with hotSpotY 5 gives 26, and any hot spot beyond the edge is
      // clamped to 0.
      int swapped = imageData.getOffset() - hotSpotY - 1;
      if(swapped < 0)
        swapped = 0;
      return new Cursor(imageData.getLimit(), imageData.getPosition(), hotSpotX, swapped, 1, byteBuffer.asIntBuffer(), null);
    }
    catch (Throwable t) {
      Log.d("Chances are you cursor is too small for this platform");
      throw new LWJGLException(t);
    } 
  }

  public Cursor createCursorFromImage(BufferSource imageData,
                                      int hotSpotX, int hotSpotY)
      throws IOException, LWJGLException {
    ByteBuffer byteBuffer = imageData.getBuffer();
    // swap the first and third byte of every 4-byte pixel
    for (int i = 0; i < byteBuffer.limit(); i += 4)
    {
      byte byte0 = byteBuffer.get(i);
      byte byte1 = byteBuffer.get(i+1);
      byte byte2 = byteBuffer.get(i+2);
      byte byte3 = byteBuffer.get(i+3);
      byteBuffer.put(i+2,byte0);
      byteBuffer.put(i+1,byte1);
      byteBuffer.put(i,byte2);
      byteBuffer.put(i+3,byte3);
    } 
    try {
      int swapped = imageData.getOffset() - hotSpotY - 1;
      if(swapped < 0)
        swapped = 0;
      return new Cursor(imageData.getLimit(), imageData.getPosition(), hotSpotX, swapped, 1, byteBuffer.asIntBuffer(), null);
    }
    catch (Throwable t) {
      Log.d("Chances are you cursor is too small for this platform");
      throw new LWJGLException(t);
    }
  }

  private CursorFactory() {
  }

  private static InputStream open(String ref) throws IOException {
    // A leading slash makes the lookup start at the classpath root rather than in this class's
    // package.
    InputStream in = CursorFactory.class.getResourceAsStream(ref.startsWith("/") ? ref : "/" + ref);
    if (in == null) {
      throw new IOException("Resource not found: " + ref);
    }
    return in;
  }

  public static CursorFactory getInstance() {
    return instance;
  }

  public Cursor createCursorFromBuffer(ByteBuffer byteBuffer, int hotSpotX, int hotSpotY, int width, int height) throws IOException, LWJGLException {
    // swap the first and third byte of every 4-byte pixel
    for(int i = 0; i < byteBuffer.limit(); i += 4)
    {
      byte byte0 = byteBuffer.get(i);
      byte byte1 = byteBuffer.get(i+1);
      byte byte2 = byteBuffer.get(i+2);
      byte byte3 = byteBuffer.get(i+3);
      byteBuffer.put(i+2,byte0);
      byteBuffer.put(i+1,byte1);
      byteBuffer.put(i,byte2);
      byteBuffer.put(i+3,byte3);
    }
    try
    {
      // For example, height 32 with hotSpotY 0 gives 31.
      int n = height - hotSpotY - 1;
      if(n < 0)
        n = 0;
      return new Cursor(width, height, hotSpotX, n, 1, byteBuffer.asIntBuffer(), null);
    }
    catch (Throwable t)
    {
      Log.d("Chances are you cursor is too small for this platform");
      throw new LWJGLException(t);
    }
  }
}
