/*
 * Wraps a CounterAccessor renderer sized from the panel's height and width, and draws it as a
 * textured quad. refresh and restoreState switch the renderer on and off around drawing. These
 * three methods and drawQuad return at once when the GL capabilities report no framebuffer
 * support. drawQuad saves four GL enable states, adjusts them, draws, and then restores what it
 * found. setActive records the last state in a class-wide flag.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class RenderPanel {
   private int mode;
   public double offsetX;
   private boolean visible;
   private int width;
   private int height;
   private int lastHeight = 30;
   private static boolean debugFlag;
   public double offsetY;
   public float scaleX;
   public float scaleY;
   private CounterAccessor renderer;
   private boolean dirty;
   public double originY;
   private final Timer bounds = new Timer();
   
   public CounterAccessor getRenderer() {
      return this.renderer;
   }
   
   public void refresh() {
      if (!Settings.getGlCapabilities().supportsFramebuffers()) {
         return;
      }
      
      // refresh decrements the renderer and then enables it through setActive. restoreState undoes
      // this with reset, then re-enables the shared accessor from Settings.
      this.getRenderer().decrement();
      this.setActive(true);
   }
   
   public void restoreState() {
      if (!Settings.getGlCapabilities().supportsFramebuffers()) {
         return;
      }
      
      this.setActive(false);
      this.getRenderer().reset();
      Settings.getCounterAccessor().setEnabled(true);
   }
   
   public void setWidth(int value) {
      this.width = value;
      this.dirty = false;
   }
   
   public int getHeightValue() {
      return this.width;
   }
   
   public void createRenderer() {
      // Height is passed before width here, and updateRenderer passes them in the same order to
      // setRange.
      this.renderer = CounterAccessor.create(this.height, this.width, true);
      this.updateRenderer();
   }
   
   public boolean isDirty() {
      return this.dirty;
   }
   
   public int getWidthValue() {
      return this.height;
   }
   
   protected void setActive(boolean active) {
      if (active) {
         this.renderer.setEnabled(true);
      } else {
         this.renderer.reset();
      }
      
      debugFlag = active;
   }
   
   public RenderPanel(int height, int width) {
      this.visible = this.visible;
      this.height = height;
      this.width = width;
      this.createRenderer();
   }
   
   public void drawQuad(boolean draw, double x1, double y1, double x2, double y2) {
      if (!Settings.getGlCapabilities().supportsFramebuffers()) {
         return;
      }
      
      GL11.glEnable(2903);
      // The enable states are read before anything changes, so the end of the method can restore
      // each one as it was.
      boolean textureEnabled = GL11.glIsEnabled(3553);
      boolean lightingEnabled = GL11.glIsEnabled(2896);
      boolean alphaTestEnabled = GL11.glIsEnabled(3008);
      boolean blendEnabled = GL11.glIsEnabled(3042);
      if (!textureEnabled) {
         GlState.enableTexture2D();
      }
      
      if (lightingEnabled) {
         GlState.disableLighting();
      }
      
      // Alpha test and blending are turned off unconditionally, and turned back on afterwards only
      // if they were on at entry.
      GlState.disableAlphaTest();
      GlState.disableBlend();
      // When draw is false, the GL state is only set and restored, and nothing is drawn.
      if (draw) {
         this.renderer.decrement();
         // visible selects the flipped quad; otherwise the plain quad is drawn with the same
         // corners.
         if (this.visible) {
            GLColor.drawTexturedQuadFlipped(x1, y1, x2, y2);
         } else {
            GLColor.drawTexturedQuad(x1, y1, x2, y2);
         }
         
         this.renderer.clear();
      }
      
      // restore the GL state found on entry
      if (!textureEnabled) {
         GlState.disableTexture2D();
      }
      
      if (lightingEnabled) {
         GlState.enableLighting();
      }
      
      if (alphaTestEnabled) {
         GlState.enableAlphaTest();
      }
      
      if (blendEnabled) {
         GlState.enableBlend();
      }

   }
   
   public void updateRenderer() {
      this.renderer.setRange(this.height, this.width);
   }
   
   public void setHeight(int value) {
      this.height = value;
      this.dirty = false;
   }
   
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }
}
