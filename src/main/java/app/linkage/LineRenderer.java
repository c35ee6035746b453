/*
 * Draws a polyline whose points and per-point colors arrive one call at a time through the
 * DisplayControl methods. While the stored line width is exactly 1 every call goes to an inner
 * GlRenderer; for any other width setSize appends a point, setBounds records a color, and apply
 * strokes the recorded points as a band of computed vertices with optional round end fans.
 * setOpacity stores the width and setVisible toggles the caps; the width is checked on every call,
 * so it must stay fixed between reset and apply or recorded points are ignored.
 */
package app.linkage;

public class LineRenderer implements DisplayControl {
   public LineRenderer() {
      this.roundCaps = false;
      // Arrays are sized once from DEFAULT_CAPACITY and never grown: two floats per point and four
      // per color slot.
      this.points = new float[DEFAULT_CAPACITY * 2];
      this.colors = new float[DEFAULT_CAPACITY * 4];
   }

   @Override
   public void apply() {
      if (this.lineWidth == 1.0F) {
         this.defaultRenderer.apply();
      } else {
         this.strokePoints(this.points, this.pointCount);
      }
   }

   public void strokeLine(float[] points, int count, float width) {
      float halfWidth = width / 2.0F;
      float lastLeftX = 0.0F;
      float lastLeftY = 0.0F;
      float lastRightX = 0.0F;
      float lastRightY = 0.0F;
      this.gl.begin(7);

      // Runs count+1 times and wraps every index modulo count, so the last pass revisits point 0
      // with point count-1 as its predecessor.
      for(int index = 0; index < count + 1; ++index) {
         int current = index;
         int next = index + 1;
         int previous = index - 1;
         if (previous < 0) {
            previous += count;
         }

         if (next >= count) {
            next -= count;
         }

         if (current >= count) {
            current -= count;
         }

         float x = points[current * 2];
         float y = points[current * 2 + 1];
         float nextX = points[next * 2];
         float nextY = points[next * 2 + 1];
         float dx = nextX - x;
         float dy = nextY - y;
         // A zero-length segment draws nothing and leaves the last edge positions unchanged, so
         // the next join connects to the segment before it.
         if (dx != 0.0F || dy != 0.0F) {
            float length = (float)Math.sqrt((double)(dx * dx + dy * dy));
            dx *= halfWidth;
            dy *= halfWidth;
            // The offset is the direction turned a quarter and scaled to halfWidth; for (0,0) to
            // (10,0) at width 4, dx becomes 20, length is 10 and the offset is (0,-2), giving
            // vertices (0,-2), (0,2), (10,2), (10,-2).
            float scaledX = dx / length;
            float normalX = dy / length;
            float normalY = -scaledX;
            if (index != 0) {
               this.drawSegment(previous);
               this.gl.vertex(lastLeftX, lastLeftY, 0.0F);
               this.gl.vertex(lastRightX, lastRightY, 0.0F);
               this.drawSegment(current);
               this.gl.vertex(x + normalX, y + normalY, 0.0F);
               this.gl.vertex(x - normalX, y - normalY, 0.0F);
            }

            lastLeftX = nextX - normalX;
            lastLeftY = nextY - normalY;
            lastRightX = nextX + normalX;
            lastRightY = nextY + normalY;
            // The body from current to next is drawn only while next is a real successor, so the
            // wrapped pair from the last point back to point 0 gets no body.
            if (index < count - 1) {
               this.drawSegment(current);
               this.gl.vertex(x + normalX, y + normalY, 0.0F);
               this.gl.vertex(x - normalX, y - normalY, 0.0F);
               this.drawSegment(next);
               this.gl.vertex(nextX - normalX, nextY - normalY, 0.0F);
               this.gl.vertex(nextX + normalX, nextY + normalY, 0.0F);
            }
         }
      }

      this.gl.end();
      float segmentAngle = 5.0F;
      // Cap fans step 5 degrees up to a half-width of 12.5; wider lines use 180 / ceil(halfWidth /
      // 2.5), so a half-width of 20 gives 22.5 degrees.
      if (!(halfWidth <= 12.5F)) {
         segmentAngle = 180.0F / (float)Math.ceil((double)halfWidth / 2.5);
      }

      float angleStep = segmentAngle;
      // Round caps: a half-circle fan at the start and at the end of the line.
      if (this.roundCaps) {
         // Reads the first two points, so caps need at least two recorded points; the fan starts a
         // quarter turn from the first segment's direction and covers the half circle behind point
         // 0.
         float capDx = points[2] - points[0];
         float capDy = points[3] - points[1];
         float startAngle = (float)Math.toDegrees(Math.atan2((double)capDy, (double)capDx)) + 90.0F;
         if (capDx != 0.0F || capDy != 0.0F) {
            this.gl.begin(6);
            this.drawSegment(0);
            this.gl.vertex(points[0], points[1]);

            // The angle is truncated to int each step, so a 5-degree step visits 0, 5, ..., 180
            // and a 22.5 step visits 0, 22, 44 and on up to 198, always reaching at least 180.
            for(int angle = 0; angle < 180.0F + angleStep; angle = (int)((float)angle + angleStep)) {
               float radians = (float)Math.toRadians((double)(startAngle + (float)angle));
               this.gl.vertex(points[0] + (float)(Math.cos((double)radians) * (double)halfWidth), points[1] + (float)(Math.sin((double)radians) * (double)halfWidth));
            }

            this.gl.end();
         }
      }

      if (this.roundCaps) {
         float capDx = points[count * 2 - 2] - points[count * 2 - 4];
         float capDy = points[count * 2 - 1] - points[count * 2 - 3];
         // Starting a quarter turn before the last segment's direction makes this fan cover the
         // half circle ahead of the final point.
         float endAngle = (float)Math.toDegrees(Math.atan2((double)capDy, (double)capDx)) - 90.0F;
         if (capDx != 0.0F || capDy != 0.0F) {
            this.gl.begin(6);
            this.drawSegment(count - 1);
            this.gl.vertex(points[count * 2 - 2], points[count * 2 - 1]);

            for(int angle = 0; angle < 180.0F + angleStep; angle = (int)((float)angle + angleStep)) {
               float radians = (float)Math.toRadians((double)(endAngle + (float)angle));
               this.gl.vertex(points[count * 2 - 2] + (float)(Math.cos((double)radians) * (double)halfWidth), points[count * 2 - 1] + (float)(Math.sin((double)radians) * (double)halfWidth));
            }

            this.gl.end();
         }
      }

   }

   @Override
   public void setSize(float x, float y) {
      if (this.lineWidth == 1.0F) {
         this.defaultRenderer.setSize(x, y);
      } else {
         this.points[this.pointCount * 2] = x;
         this.points[this.pointCount * 2 + 1] = y;
         ++this.pointCount;
         // carries the current color over to the next point
         int last = this.pointCount - 1;
         this.setBounds(this.colors[last * 4], this.colors[last * 4 + 1], this.colors[last * 4 + 2], this.colors[last * 4 + 3]);
      }
   }

   @Override
   public void setBounds(float red, float green, float blue, float alpha) {
      if (this.lineWidth == 1.0F) {
         this.defaultRenderer.setBounds(red, green, blue, alpha);
      } else {
         this.colors[this.pointCount * 4] = red;
         this.colors[this.pointCount * 4 + 1] = green;
         this.colors[this.pointCount * 4 + 2] = blue;
         this.colors[this.pointCount * 4 + 3] = alpha;
         // colorCount counts calls rather than filled slots, since a setBounds after setSize
         // rewrites the slot just seeded by the carry-over.
         ++this.colorCount;
      }
   }

   private void drawSegment(int index) {
      // An index with no recorded color leaves the GL color as it is; when dimmed, all four
      // components, alpha included, are halved.
      if (index < this.colorCount) {
         if (this.dimmed) {
            this.gl.setBounds(this.colors[index * 4] * 0.5F, this.colors[index * 4 + 1] * 0.5F, this.colors[index * 4 + 2] * 0.5F, this.colors[index * 4 + 3] * 0.5F);
         } else {
            this.gl.setBounds(this.colors[index * 4], this.colors[index * 4 + 1], this.colors[index * 4 + 2], this.colors[index * 4 + 3]);
         }
      }

   }

   @Override
   public boolean isActive() {
      return this.lineWidth == 1.0F ? this.defaultRenderer.isActive() : this.defaultRenderer.isActive();
   }

   @Override
   public void setEnabled(boolean enabled) {
      this.defaultRenderer.setEnabled(enabled);
      this.antiAlias = enabled;
   }

   @Override
   public void reset() {
      if (this.lineWidth == 1.0F) {
         this.defaultRenderer.reset();
      } else {
         this.pointCount = 0;
         this.colorCount = 0;
         this.gl.reset();
         // Seeds color slot 0 from the GL's current color so the first point has a color even if
         // setBounds is never called.
         float[] current = this.gl.getBounds();
         this.setBounds(current[0], current[1], current[2], current[3]);
      }
   }

   @Override
   public void setVisible(boolean visible) {
      this.roundCaps = visible;
   }

   @Override
   public void setOpacity(float value) {
      this.lineWidth = value;
   }

   public void strokePoints(float[] points, int count) {
      // With anti-aliasing on, a pass one unit wider is drawn first with capability 2881 enabled,
      // then the exact-width pass runs with it disabled; afterwards it is left enabled only when
      // antiAlias is set.
      if (this.antiAlias) {
         this.gl.enable(2881);
         this.strokeLine(points, count, this.lineWidth + 1.0F);
      }

      this.gl.disable(2881);
      this.strokeLine(points, count, this.lineWidth);
      if (this.antiAlias) {
         this.gl.enable(2881);
      }

   }

   private boolean antiAlias;
   private GlContext gl = RendererRegistry.getRenderer();
   private float lineWidth = 1.0F;
   private float[] colors;
   private int pointCount;
   private float[] points;
   private int colorCount;
   private boolean roundCaps;
   private GlRenderer defaultRenderer = new GlRenderer();
   private boolean dimmed;
   public static int DEFAULT_CAPACITY = 10000;
}
