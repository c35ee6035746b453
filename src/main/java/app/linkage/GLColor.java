/*
 * Static helpers for immediate-mode OpenGL drawing in GUI units: they set colours from packed ARGB
 * ints, component values or Color objects, and they draw rectangles, quads, a triangle, a circle,
 * gradients and textured quads. The viewport and scissor helpers turn a GUI box into window pixels
 * by multiplying by twice the display scale factor and flipping y against the display height. They
 * save the previous GL box on the static stacks, so each push must be paired with a pop.
 * setColorIfChanged records the last colour it sent in the cached fields. The gradient functions
 * map a value onto colour stops by blending the two stops around it.
 */
package app.linkage;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Stack;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public final class GLColor {
   /**
    * Stop positions shared by both gradient palettes: the value 0 maps to the first colour, 0.5 to
    * the second and 1 to the third.
    */
   private static final float[] gradientFractions = new float[]{0.0F, 0.5F, 1.0F};
   private static final Color[] gradientColors = new Color[]{Color.RED, Color.YELLOW, Color.GREEN};
   private static final Color[] gradientColorsAlt = new Color[]{Color.RED, Color.YELLOW, Palette.accent};
   private static IntBuffer intBuffer;
   private static FloatBuffer floatBuffer;
   private static FloatBuffer floatBuffer2;
   /**
    * Last mouse position computed by updateScreenSize; it stays null until the first update or
    * getScreenSize call.
    */
   private static IntPair screenSize;
   /**
    * Viewports saved by pushViewport, restored in reverse order by popViewport.
    */
   static Stack<Rect3> viewportStack = new Stack<>();
   /**
    * Enclosing scissor boxes. One is pushed only when pushScissor finds the scissor test already
    * on; an empty stack tells popScissor to turn the test off.
    */
   static Stack<Rect3> scissorStack = new Stack<>();
   /**
    * Components in the 0..1 range of the last colour passed to setColorIfChanged; no other setter
    * updates them.
    */
   static float cachedRed;
   static float cachedGreen;
   static float cachedBlue;
   static float cachedAlpha;

   public static int getScaledWidth() {
      return Constants.getGuiWidth();
   }

   public static int getScaledHeight() {
      return Constants.getGuiHeight();
   }

   public static void setColor(int color) {
      // Reads packed ARGB: alpha in bits 24-31, then red, green and blue. For example 0x80FF0000
      // gives red 1.0, green 0, blue 0 and alpha 128/255, about 0.5. A value with no top byte,
      // such as 0xFF0000, gets alpha 0.
      float red = (float)(color >> 16 & 255) / 255.0F;
      float green = (float)(color >> 8 & 255) / 255.0F;
      float blue = (float)(color & 255) / 255.0F;
      float alpha = (float)(color >> 24 & 255) / 255.0F;
      GL11.glColor4f(red, green, blue, alpha);
   }

   public static void setColor(int red, int green, int blue, int alpha) {
      // The scale is 1/255, so 0..255 inputs map to 0..1; for example 255 gives 1.0 and 128 about
      // 0.502.
      float scale = 0.003921569F;
      GL11.glColor4f(scale * (float)red, scale * (float)green, scale * (float)blue, scale * (float)alpha);
   }

   public static void pushViewport(double x, double y, double width, double height) {
      IntBuffer buffer = BufferUtils.createIntBuffer(16);
      // Reads the current viewport into the buffer; only the first four ints are used.
      GlStack.getInteger(2978, buffer);
      viewportStack.push(new Rect3(buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3)));
      int displayHeight = GameClient.getDisplayHeight();
      double scale = 2.0D * AppController.current.getDisplay().getScaleFactor();
      int scaledWidth = (int)(width * scale);
      int scaledHeight = (int)(height * scale);
      // GL counts y up from the window bottom, so the GUI top edge is flipped. For example, with
      // display height 1080, scale factor 1 (scale 2) and the box 10,20,100,50, the viewport is
      // 20, 1080-40-100=940, 200, 100.
      GL11.glViewport((int)(x * scale), (int)((double)displayHeight - y * scale - (double)scaledHeight), scaledWidth, scaledHeight);
   }

   public static void popViewport() {
      // Extra pops do nothing rather than throw, which leaves the current viewport in place.
      if (!viewportStack.empty()) {
         Rect3 viewport = viewportStack.pop();
         GL11.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
      }

   }

   public static void pushScissor(double x, double y, double width, double height) {
      boolean nested = false;
      int prevX = 0;
      int prevY = 0;
      int prevWidth = 0;
      int prevHeight = 0;
      // When scissoring is already on, the current box is saved and the new box is clipped to it.
      // Otherwise the test is switched on and nothing is pushed, so the matching popScissor turns
      // it off again.
      if (GL11.glIsEnabled(3089)) {
         nested = true;
         IntBuffer buffer = BufferUtils.createIntBuffer(16);
         GlStack.getInteger(3088, buffer);
         prevX = buffer.get(0);
         prevY = buffer.get(1);
         prevWidth = buffer.get(2);
         prevHeight = buffer.get(3);
         scissorStack.push(new Rect3(prevX, prevY, prevWidth, prevHeight));
      } else {
         GL11.glEnable(3089);
      }

      int displayHeight = GameClient.getDisplayHeight();
      double scale = 2.0D * AppController.current.getDisplay().getScaleFactor();
      int scaledWidth = (int)(width * scale);
      int scaledHeight = (int)(height * scale);
      int scissorX = (int)(x * scale);
      // Same flip and scale as pushViewport: GUI units times 2 × scale factor, with y measured up
      // from the display bottom.
      int scissorY = (int)((double)displayHeight - y * scale - (double)scaledHeight);
      // Clip the new box to the enclosing scissor box
      if (nested) {
         if (scissorX < prevX) {
            scissorX = prevX;
         }
         // Only the right and top edges are trimmed by the overflow. For example, an enclosing box
         // 0,0,100,100 and a new box at x 80 with width 50 gives an edge of 130 and a width of
         // 50-30=20.
         int edge = scissorX + scaledWidth;
         if (edge > prevX + prevWidth) {
            scaledWidth -= edge - (prevX + prevWidth);
         }
         if (scissorY < prevY) {
            scissorY = prevY;
         }
         edge = scissorY + scaledHeight;
         if (edge > prevY + prevHeight) {
            scaledHeight -= edge - (prevY + prevHeight);
         }
      }

      GL11.glScissor(scissorX, scissorY, scaledWidth, scaledHeight);
   }

   public static void popScissor() {
      if (!scissorStack.empty()) {
         Rect3 scissor = scissorStack.pop();
         GL11.glScissor(scissor.x, scissor.y, scissor.width, scissor.height);
      } else {
         GL11.glDisable(3089);
      }

   }

   /**
    * Returns the exception unchanged, so the catch blocks can write throw rethrow(e) and pass the
    * same exception on.
    */
   private static IllegalArgumentException rethrow(IllegalArgumentException exception) {
      return exception;
   }

   public static void emptyDraw(double x1, double y1, double x2, double y2) {
   }

   /**
    * Sends the corners in the same order as drawTexturedQuad. The trailing pair on each vertex
    * matches the texture coordinates drawTexturedQuadFlipped gives that corner.
    */
   public static void drawTessellatorQuad(double x1, double y1, double x2, double y2) {
      ParticleEmitter emitter = ParticleEmitter.getInstance();
      emitter.begin(7);
      emitter.vertex(x1, y2, 0.0D, 1.0D, 0.0D);
      emitter.vertex(x2, y2, 0.0D, 0.0D, 0.0D);
      emitter.vertex(x2, y1, 0.0D, 0.0D, 1.0D);
      emitter.vertex(x1, y1, 0.0D, 1.0D, 1.0D);
      emitter.stop();
   }

   /**
    * Maps the whole texture onto the box, with texture (0,0) at the x1,y2 corner and (1,1) at
    * x1... no: (1,1) at x2,y1.
    */
   public static void drawTexturedQuad(double x1, double y1, double x2, double y2) {
      GL11.glBegin(7);
      GL11.glTexCoord2f(0.0F, 0.0F);
      GL11.glVertex3d(x1, y2, 0.0D);
      GL11.glTexCoord2f(1.0F, 0.0F);
      GL11.glVertex3d(x2, y2, 0.0D);
      GL11.glTexCoord2f(1.0F, 1.0F);
      GL11.glVertex3d(x2, y1, 0.0D);
      GL11.glTexCoord2f(0.0F, 1.0F);
      GL11.glVertex3d(x1, y1, 0.0D);
      GL11.glEnd();
   }

   /**
    * Same as drawTexturedQuad but with u mirrored, so the texture appears flipped left to right.
    */
   public static void drawTexturedQuadFlipped(double x1, double y1, double x2, double y2) {
      GL11.glBegin(7);
      GL11.glTexCoord2f(1.0F, 0.0F);
      GL11.glVertex3d(x1, y2, 0.0D);
      GL11.glTexCoord2f(0.0F, 0.0F);
      GL11.glVertex3d(x2, y2, 0.0D);
      GL11.glTexCoord2f(0.0F, 1.0F);
      GL11.glVertex3d(x2, y1, 0.0D);
      GL11.glTexCoord2f(1.0F, 1.0F);
      GL11.glVertex3d(x1, y1, 0.0D);
      GL11.glEnd();
   }

   public static void drawTexturedRect(int x, int y, int u, int v, int width, int height) {
      // 1/256, so u, v, width and height are texel counts in a 256×256 texture. For example, u 16
      // and width 32 span 0.0625..0.1875.
      float uScale = 0.00390625F;
      float vScale = 0.00390625F;
      GL11.glBegin(7);
      addTexturedVertex(x, y + height, 0.0D, u * uScale, (v + height) * vScale);
      addTexturedVertex(x + width, y + height, 0.0D, (u + width) * uScale, (v + height) * vScale);
      addTexturedVertex(x + width, y, 0.0D, (u + width) * uScale, (v + 0) * vScale);
      addTexturedVertex(x, y, 0.0D, u * uScale, (v + 0) * vScale);
      GL11.glEnd();
   }

   /**
    * Draws the top-left width by height texels of a textureWidth by textureHeight texture at x, y,
    * one unit a texel.
    */
   public static void drawRect(int x, int y, int width, int height, int textureWidth, int textureHeight) {
      // The division is in float, so a zero texture size gives Infinity or NaN rather than an
      // exception. For example, width 16 of a 64-wide texture gives u 0.25.
      float u = (float)width / textureWidth;
      float v = (float)height / textureHeight;
      GL11.glBegin(7);
      addTexturedVertex(x, y + height, 0.0D, 0.0D, v);
      addTexturedVertex(x + width, y + height, 0.0D, u, v);
      addTexturedVertex(x + width, y, 0.0D, u, 0.0D);
      addTexturedVertex(x, y, 0.0D, 0.0D, 0.0D);
      GL11.glEnd();
   }

   // The z argument is ignored; vertices are always placed at depth 5
   public static void addTexturedVertex(double x, double y, double z, double u, double v) {
      GL11.glTexCoord2d(u, v);
      GL11.glVertex3d(x, y, 5.0D);
   }

   public static void drawTriangle(double x, double y, double width, double height, Color color, int alpha) {
      GL11.glEnable(3042);
      GL11.glDisable(3553);
      GL11.glBlendFunc(770, 771);
      GL11.glEnable(2848);
      GL11.glPushMatrix();
      // The colour's own alpha is ignored; the int alpha argument, 0..255, is used instead.
      GL11.glColor4d((double)color.getRed() / 255.0D, (double)color.getGreen() / 255.0D, (double)color.getBlue() / 255.0D, (double)alpha / 255.0D);
      GL11.glBegin(9);
      GL11.glVertex2d(x, y);
      // The apex sits at mid-width, height away from the base edge, which runs from x,y to
      // x+width,y.
      GL11.glVertex2d(x + width / 2.0D, y + height);
      GL11.glVertex2d(x + width, y);
      GL11.glEnd();
      GL11.glPopMatrix();
      GL11.glDisable(2848);
      // Texturing is turned back on and blending off whatever their state was before the call.
      GL11.glEnable(3553);
      GL11.glDisable(3042);
   }

   public static void drawCircle(double x, double y, double width, double height, double red, double green, double blue, double alpha) {
      setupGlState();
      // Only height sets the size: the radius is height/2 and x,y is the top-left of the bounding
      // square, so width has no effect.
      double radius = height / 2.0D;
      double centerX = x + radius;
      double centerY = y + radius;
      // The culling state is recorded so it can be turned back on after drawing, but only if it
      // was on before.
      boolean cullFace = GL11.glIsEnabled(2884);

      try {
         if (cullFace) {
            GL11.glDisable(2884);
         }
      } catch (IllegalArgumentException exception) {
         throw rethrow(exception);
      }

      double fullTurn = 6.283185307179586D;
      GL11.glColor4d(red, green, blue, alpha);
      GL11.glBegin(6);

      double angle;
      // Sin drives x and cos drives y, so angle 0 lies at centerX, centerY+radius. This pass
      // covers π..2π and the next covers 0..π; each steps 0.001 rad, about 3142 vertices per half.
      for(angle = 3.141592653589793D; angle <= fullTurn; angle += 0.001D) {
         GL11.glVertex2d(centerX + Math.sin(angle) * radius, centerY + Math.cos(angle) * radius);
      }

      GL11.glEnd();
      GL11.glBegin(6);

      for(angle = 0.0D; angle <= fullTurn / 2.0D; angle += 0.001D) {
         GL11.glVertex2d(centerX + Math.sin(angle) * radius, centerY + Math.cos(angle) * radius);
      }

      GL11.glEnd();
      // The outline uses the same colour at a fixed alpha of 0.8, whatever alpha was passed in.
      GL11.glColor4d(red, green, blue, 0.8D);
      GL11.glBegin(2);

      // Runs from π to 3π in 0.1 rad steps, a full turn of about 63 points around the filled disk.
      for(angle = 3.141592653589793D; angle < fullTurn * 1.5D; angle += 0.1D) {
         GL11.glVertex2d(centerX + Math.sin(angle) * radius, centerY + Math.cos(angle) * radius);
      }

      try {
         GL11.glEnd();
         if (cullFace) {
            GL11.glEnable(2884);
         }
      } catch (IllegalArgumentException exception) {
         throw rethrow(exception);
      }

      restoreGlState();
   }

   /**
    * Same as the float drawRect with a packed colour; the double corners are narrowed to float.
    */
   public static void drawRectInt(double x1, double y1, double x2, double y2, int color) {
      setupGlState();
      setColor(color);
      drawQuadFloat((float)x1, (float)y1, (float)x2, (float)y2);
      restoreGlState();
   }

   public static void drawRect(float x1, float y1, float x2, float y2, int color) {
      setupGlState();
      setColor(color);
      drawQuadFloat(x1, y1, x2, y2);
      restoreGlState();
   }

   public static void drawRect(float x1, float y1, float x2, float y2, float red, float green, float blue, float alpha) {
      setupGlState();
      GL11.glColor4f(red, green, blue, alpha);
      drawQuadFloat(x1, y1, x2, y2);
      restoreGlState();
   }

   /**
    * Colour components are expected in 0..1. Blending ends disabled and texturing enabled,
    * whatever they were before.
    */
   public static void drawColorRect(double x1, double y1, double x2, double y2, double red, double green, double blue, double alpha) {
      GL11.glEnable(3042);
      GL11.glDisable(3553);
      GL11.glBlendFunc(770, 771);
      GL11.glEnable(2848);
      GL11.glPushMatrix();
      GL11.glColor4d(red, green, blue, alpha);
      GL11.glBegin(7);
      GL11.glVertex2d(x2, y1);
      GL11.glVertex2d(x1, y1);
      GL11.glVertex2d(x1, y2);
      GL11.glVertex2d(x2, y2);
      GL11.glEnd();
      GL11.glPopMatrix();
      GL11.glDisable(2848);
      GL11.glEnable(3553);
      GL11.glDisable(3042);
   }

   public static void drawColorRect(double x1, double y1, double x2, double y2, Color color) {
      boolean blendEnabled = GL11.glIsEnabled(3042);
      GL11.glEnable(3042);
      GL11.glDisable(3553);
      GL11.glBlendFunc(770, 771);
      GL11.glEnable(2848);
      GL11.glPushMatrix();
      // Each Color channel, alpha included, is divided by 255 to fit GL's 0..1 range.
      GL11.glColor4d(color.getRed() / 255.0F, color.getGreen() / 255.0F, color.getBlue() / 255.0F, color.getAlpha() / 255.0F);
      GL11.glBegin(7);
      GL11.glVertex2d(x2, y1);
      GL11.glVertex2d(x1, y1);
      GL11.glVertex2d(x1, y2);
      GL11.glVertex2d(x2, y2);
      GL11.glEnd();
      GL11.glPopMatrix();
      GL11.glDisable(2848);
      GL11.glEnable(3553);
      // Leave blending on if it was already on before this call
      if (!blendEnabled) {
         GL11.glDisable(3042);
      }
   }

   public static void drawBox(double x1, double y1, double x2, double y2, double size, Color firstColor, Color secondColor) {
      // Turns the two corners into x, y, width, height for RenderUtils; size and both colours are
      // passed through unchanged.
      RenderUtils.drawRectWithBorder(x1, y1, x2 - x1, y2 - y1, size, firstColor, secondColor);
   }

   public static void drawCornerRects(float x1, float y1, float x2, float y2, float thickness, int color) {
      // Each corner gets two bars placed just outside the box, one a quarter of the height long
      // and one a quarter of the width long. For example, with a box from 0,0 to 100,40 and
      // thickness 2, the top-left bars are -2,0..0,10 and -2,-2..25,0.
      float cornerHeight = (y2 - y1) / 4.0F;
      float cornerWidth = (x2 - x1) / 4.0F;
      // Each bar goes through drawRect, so GL state is set up and restored eight times.
      drawRect(x1 - thickness, y1, x1, y1 + cornerHeight, color);
      drawRect(x1 - thickness, y1 - thickness, x1 + cornerWidth, y1, color);
      drawRect(x2, y1, x2 + thickness, y1 + cornerHeight, color);
      drawRect(x2 - cornerWidth, y1 - thickness, x2 + thickness, y1, color);
      drawRect(x1 - thickness, y2 - cornerHeight, x1, y2, color);
      drawRect(x1 - thickness, y2, x1 + cornerWidth, y2 + thickness, color);
      drawRect(x2, y2 - cornerHeight, x2 + thickness, y2, color);
      drawRect(x2 - cornerWidth, y2, x2 + thickness, y2 + thickness, color);
   }

   public static void drawGradientQuad(Color endColor, Color startColor, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
      GL11.glDisable(3553);
      GL11.glEnable(3042);
      GL11.glDisable(3008);
      GL11.glBlendFunc(770, 771);
      GL11.glShadeModel(7425);
      // Parameter order is reversed: startColor colours the first two vertices and endColor the
      // last two, and smooth shading blends between them.
      setColorIfChanged(startColor);
      GL11.glBegin(7);
      GL11.glVertex2d(x1, y1);
      GL11.glVertex2d(x2, y2);
      setColorIfChanged(endColor);
      GL11.glVertex2d(x3, y3);
      GL11.glVertex2d(x4, y4);
      GL11.glEnd();
      // Resets the colour to opaque white and puts back fixed states, not the caller's earlier
      // ones.
      GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
      GL11.glShadeModel(7424);
      GL11.glDisable(3042);
      GL11.glEnable(3008);
      GL11.glEnable(3553);
   }

   /**
    * Always sends the colour to GL and updates the cache. It returns true only when all four
    * components equal the previously cached ones.
    */
   public static boolean setColorIfChanged(Color color) {
      float red = (float)color.getRed() / 255.0F;
      float green = (float)color.getGreen() / 255.0F;
      float blue = (float)color.getBlue() / 255.0F;
      float alpha = (float)color.getAlpha() / 255.0F;

      boolean unchanged;
      try {
         unchanged = red == cachedRed && green == cachedGreen && blue == cachedBlue && cachedAlpha == alpha;
      } catch (IllegalArgumentException exception) {
         throw rethrow(exception);
      }

      GL11.glColor4f(red, green, blue, alpha);
      cachedRed = red;
      cachedGreen = green;
      cachedBlue = blue;
      cachedAlpha = alpha;
      return unchanged;
   }

   /**
    * Sets no colour or GL state; callers set both first, as the drawRect overloads do.
    */
   public static void drawQuadFloat(float x1, float y1, float x2, float y2) {
      GL11.glBegin(7);
      GL11.glVertex2f(x1, y2);
      GL11.glVertex2f(x2, y2);
      GL11.glVertex2f(x2, y1);
      GL11.glVertex2f(x1, y1);
      GL11.glEnd();
   }

   public static void drawColoredQuad(Color color, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
      setColorIfChanged(color);
      GL11.glBegin(7);
      GL11.glVertex2d(x1, y1);
      GL11.glVertex2d(x2, y2);
      GL11.glVertex2d(x3, y3);
      GL11.glVertex2d(x4, y4);
      GL11.glEnd();
      // The colour is reset to white, but the cache still holds the quad's colour, so the next
      // setColorIfChanged with that colour returns true.
      GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
   }

   private static Color blendColor(Color first, Color second, double ratio) {
      // ratio weights the first colour and 1-ratio the second. For example, ratio 0.25 with red
      // (1,0,0) and green (0,1,0) gives (0.25,0.75,0).
      float firstWeight = (float)ratio;
      float secondWeight = 1.0F - firstWeight;
      float[] firstComponents = new float[3];
      float[] secondComponents = new float[3];
      // getColorComponents fills the arrays with 0..1 floats and ignores alpha, so the result is
      // always opaque.
      first.getColorComponents(firstComponents);
      second.getColorComponents(secondComponents);
      float red = firstComponents[0] * firstWeight + secondComponents[0] * secondWeight;
      float green = firstComponents[1] * firstWeight + secondComponents[1] * secondWeight;
      float blue = firstComponents[2] * firstWeight + secondComponents[2] * secondWeight;
      if (red < 0.0F) {
         red = 0.0F;
      } else if (red > 255.0F) {
         red = 255.0F;
      }

      if (green < 0.0F) {
         green = 0.0F;
      } else if (green > 255.0F) {
         green = 255.0F;
      }

      if (blue < 0.0F) {
         blue = 0.0F;
      } else if (blue > 255.0F) {
         blue = 255.0F;
      }

      Color result = Color.RED;

      // Color(float,float,float) rejects components outside 0..1 with IllegalArgumentException;
      // that is caught and Color.RED is returned instead.
      try {
         result = new Color(red, green, blue);
      } catch (IllegalArgumentException exception) {
      }

      return result;
   }

   private static int[] findStopIndices(float[] stops, float value) {
      int[] indices = new int[2];

      int index = 0;
      // Finds the first stop greater than value and clamps it to the last index. With stops 0,
      // 0.5, 1: value 0.3 gives [0,1]; 0.5 and 1.0 give [1,2]; a value below 0 gives [-1,0], and
      // the array lookup in interpolateColor then throws ArrayIndexOutOfBoundsException.
      while (index < stops.length && stops[index] <= value) {
         ++index;
      }

      if (index >= stops.length) {
         index = stops.length - 1;
      }

      indices[0] = index - 1;
      indices[1] = index;
      return indices;
   }

   public static Color gradientColor(float value, boolean alternate) {
      try {
         // With the default palette, 0 gives red, 0.5 yellow and 1 green; the alternate palette
         // ends at Palette.accent instead of green.
         return alternate ? interpolateColor(gradientFractions, gradientColorsAlt, value) : interpolateColor(gradientFractions, gradientColors, value);
      } catch (IllegalArgumentException exception) {
         throw rethrow(exception);
      }
   }

   public static Color gradientColor(float value) {
      return gradientColor(value, false);
   }

   public static Color interpolateColor(float[] fractions, Color[] colors, float value) {
      Color result = Color.RED;

      try {
         // A null array or arrays of different lengths fall back to red rather than throwing.
         if (fractions == null || colors == null || fractions.length != colors.length) {
            return result;
         }
      } catch (IllegalArgumentException exception) {
         throw rethrow(exception);
      }

      int[] indices = findStopIndices(fractions, value);
      float[] bounds = new float[]{fractions[indices[0]], fractions[indices[1]]};
      Color[] boundColors = new Color[]{colors[indices[0]], colors[indices[1]]};
      float range = bounds[1] - bounds[0];
      // Position within the segment, inverted because blendColor weights its first colour. For
      // example, value 0.25 gives position 0.5 and ratio 0.5, so red and yellow blend to
      // (1,0.5,0).
      float position = (value - bounds[0]) / range;
      result = blendColor(boundColors[0], boundColors[1], (double)(1.0F - position));
      return result;
   }

   /**
    * The mouse position in GUI units, y counted down from the top of the window.
    */
   public static void updateScreenSize() {
      double scale = 2.0D * AppController.current.getDisplay().getScaleFactor();
      // Mouse y is counted up from the window bottom, so it is flipped against the display height
      // before scaling. For example, height 1080, mouse y 1000 and scale 2 give y 40.
      int height = GameClient.getDisplayHeight() - Mouse.getY();
      screenSize = new IntPair((int)(Mouse.getX() / scale), (int)(height / scale));
   }

   // Computed lazily on first access
   public static IntPair getScreenSize() {
      try {
         // After the first call the stored value is returned unchanged until updateScreenSize runs
         // again.
         if (screenSize == null) {
            updateScreenSize();
         }
      } catch (IllegalArgumentException exception) {
         throw rethrow(exception);
      }

      return screenSize;
   }

   /**
    * Each call should be followed by restoreGlState, which reverses these four changes.
    */
   public static void setupGlState() {
      GL11.glEnable(3042);
      GL11.glDisable(3553);
      GL11.glBlendFunc(770, 771);
      GL11.glEnable(2848);
   }

   /**
    * Sets fixed states rather than restoring the earlier ones, so a caller that had blending on
    * finds it off afterwards.
    */
   public static void restoreGlState() {
      GL11.glDisable(2848);
      GL11.glEnable(3553);
      GL11.glDisable(3042);
   }

   private GLColor() {
   }
}
