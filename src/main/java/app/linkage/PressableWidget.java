/*
 * Clickable widget that draws its texture centred in a rectangular bounds, or draws the bounds
 * itself when no texture is set, tinted by its current state. Input callbacks only record whether
 * the pointer is inside the bounds and whether button 0 is down. updateState, which runs at
 * construction and after every render, turns those flags into the idle, pressed or released look
 * and fires the press or release action. Every constructor ends in the one taking a Context3,
 * which samples the live mouse state so the first frame starts out matching it.
 */
package app.linkage;

public class PressableWidget extends BaseWidget {
   private GlyphInfo hoverTexture;
   /**
    * The state field is compared with the literals 1, 2 and 3, which match these constants.
    */
   private static final int STATE_RELEASED = 3;
   private int state;
   private PressAction pressAction;
   private GlyphInfo currentTexture;
   private Color2 releasedTint;
   private static final int STATE_IDLE = 1;
   private GlyphInfo defaultTexture;
   private Color2 activeTint;
   private PressAction releaseAction;
   /**
    * Button-0 flag; it is cleared when the pointer leaves the bounds and on every hovered frame
    * with the button up.
    */
   private boolean pressed;
   private static final int STATE_PRESSED = 2;
   private GlyphInfo releasedTexture;
   private Color2 pendingTint;
   private Color2 idleTint = Color2.WHITE;
   private Context3 bounds;
   private boolean hovered;
   /**
    * Set by a hovered frame with the button up; a press only fires when armed, so holding the
    * button while entering the bounds triggers nothing.
    */
   private boolean armed;

   public void setPendingTint(Color2 tint) {
      this.pendingTint = tint;
   }

   public PressableWidget(DisplayHost host, GlyphInfo fallback, Context3 bounds) {
      super(host);
      this.releasedTint = Color2.WHITE;
      this.pendingTint = Color2.WHITE;
      this.state = 1;
      this.bounds = bounds;
      this.defaultTexture = fallback;
      this.currentTexture = this.defaultTexture;
      this.releasedTexture = fallback;
      this.hoverTexture = fallback;
      this.activeTint = this.idleTint;
      this.state = 1;
      InputState info = host.getInput();
      // Sampling the live pointer lets a widget created under the cursor, or with the button held,
      // start in the matching state.
      this.hovered = this.bounds.contains(info.getMouseX(), info.getMouseY());
      this.pressed = info.isButtonDown(0);
      this.updateState();
   }

   @Override
   public void onMouseMove(int pointer, int screenX, int screenY) {
      this.hovered = this.bounds.contains(screenX, screenY);
      if (pointer == 0) {
         this.pressed = false;
      }

   }

   @Override
   public int getWidth() {
      return (int)(this.bounds.getMaxX() - this.bounds.getMinX());
   }

   @Override
   public void render(DisplayHost host, Canvas2 canvas) {
      if (this.currentTexture != null) {
         // Integer division centres the texture: bounds 100 wide with a texture 33 wide gives (100
         // - 33) / 2 = 33, so px = minX + 33.
         int px = (int)(this.bounds.getMinX() + (float)((this.getWidth() - this.currentTexture.getWidth()) / 2));
         int py = (int)(this.bounds.getMinY() + (float)((this.getHeight() - this.currentTexture.getHeight()) / 2));
         this.currentTexture.draw(px, py, this.activeTint);
      } else {
         canvas.setColor(this.activeTint);
         canvas.drawBounds(this.bounds);
      }

      // State moves on after drawing, so a change of look shows on the next frame.
      this.updateState();
   }

   public void setReleaseAction(PressAction action) {
      this.releaseAction = action;
   }

   public PressableWidget(DisplayHost host, GlyphInfo texture, int x, int y, int width, int height, PressHandler handler) {
      this(host, texture, x, y, width, height);
      this.setPressAction(handler);
   }

   public void setDefaultTexture(GlyphInfo texture) {
      this.defaultTexture = texture;
   }

   @Override
   public void onBoundsChanged(int pointer, int screenX) {
      this.setPosition((float)pointer, (float)screenX);
   }

   public boolean isHovered() {
      return this.hovered;
   }

   @Override
   public void updateHover(int oldX, int oldY, int screenX, int screenY) {
      this.hovered = this.bounds.contains(screenX, screenY);
   }

   public void setScale(float alpha) {
      this.bounds.setY(alpha);
   }

   public void setIdleTint(Color2 tint) {
      this.idleTint = tint;
   }

   public void setPosition(float x, float y) {
      if (this.bounds != null) {
         this.bounds.setX(x);
         this.bounds.setY(y);
      }

   }

   public void setReleasedTint(Color2 tint) {
      this.releasedTint = tint;
   }

   @Override
   public void onTouchDown(int pointer, int screenX, int screenY) {
      this.hovered = this.bounds.contains(screenX, screenY);
      // Only pointer 0 counts as a press; other pointers only update hover.
      if (pointer == 0) {
         this.pressed = true;
      }

   }

   @Override
   public int getTop() {
      return (int)this.bounds.getMinY();
   }

   public void setHoverTexture(GlyphInfo texture) {
      this.hoverTexture = texture;
   }

   public void setAlpha(float alpha) {
      this.bounds.setX(alpha);
   }

   // Moves between idle, pressed and released looks and fires the press/release actions on transitions.
   private void updateState() {
      // Leaving the bounds resets to idle and clears both pressed and armed, so a new press must
      // begin from a hovered frame with the button up.
      if (!this.hovered) {
         this.currentTexture = this.defaultTexture;
         this.activeTint = this.idleTint;
         this.state = 1;
         this.armed = false;
         this.pressed = false;
      } else if (this.pressed) {
         // Already pressed, or the button went down before an armed frame: return early, so the
         // press action runs once per press.
         if (this.state == 2 || !this.armed) {
            return;
         }

         if (this.pressAction != null) {
            this.pressAction.run();
         }

         this.currentTexture = this.hoverTexture;
         this.activeTint = this.pendingTint;
         this.state = 2;
         this.onPress();
         this.armed = false;
      } else {
         // Example: hovering with the button up arms the widget and shows the released look; the
         // next frame with the button down runs pressAction once and sets state 2; letting go sets
         // state 3 and runs releaseAction.
         this.armed = true;
         if (this.state != 3) {
            if (this.releaseAction != null) {
               this.releaseAction.run();
            }

            this.currentTexture = this.releasedTexture;
            this.activeTint = this.releasedTint;
            this.state = 3;
         }

         // The release action fires once when the hover look is taken, not on every hovered frame.
         this.pressed = false;
      }
   }

   @Override
   public void onBoundsChangedFull(int oldX, int oldY, int screenX, int screenY) {
      this.updateHover(oldX, oldY, screenX, screenY);
   }

   public void setPressAction(PressAction action) {
      this.pressAction = action;
   }

   public PressableWidget(DisplayHost host, GlyphInfo texture, int x, int y, PressHandler handler) {
      // The bounds take the texture's own width and height, so the texture exactly fills them.
      this(host, texture, x, y, texture.getWidth(), texture.getHeight());
      this.setPressAction(handler);
   }

   @Override
   public int getLeft() {
      return (int)this.bounds.getMinX();
   }

   public void setReleasedTexture(GlyphInfo texture) {
      this.releasedTexture = texture;
   }

   @Override
   public int getHeight() {
      return (int)(this.bounds.getMaxY() - this.bounds.getMinY());
   }

   public PressableWidget(DisplayHost host, GlyphInfo texture, int x, int y, int width, int height) {
      this(host, texture, new BoundedShape(x, y, width, height));
   }

   public PressableWidget(DisplayHost host, GlyphInfo texture, int x, int y) {
      this(host, texture, x, y, texture.getWidth(), texture.getHeight());
   }
}
