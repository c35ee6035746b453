/*
 * Equality key made of height, width and scale. hashCode mixes only height and width, while equals
 * also compares scale. Keys that differ only in scale therefore share a hash but stay distinct.
 */
package app.linkage;

import java.util.Objects;

class SizeKey {
   private float scale;
   private int width;
   private int height;
   
   @Override
   public int hashCode() {
      return Objects.hash(this.getHeight(), this.getWidth());
   }
   
   @Override
   public boolean equals(Object other) {
      if (!(other instanceof SizeKey)) {
         return false;
      } else if (((SizeKey)other).getHeight() != this.getHeight()) {
         return false;
      } else if (((SizeKey)other).getWidth() != this.getWidth()) {
         return false;
      } else if (((SizeKey)other).getScale() != this.getScale()) {
         return false;
      } else {
         return true;
      }
   }
   
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }
   
   public float getScale() {
      return this.scale;
   }
   
   public SizeKey(int height, int width, float scale) {
      this.scale = 1.0F;
      this.height = height;
      this.width = width;
      this.scale = scale;
   }
   
   public int getWidth() {
      return this.width;
   }
   
   public int getHeight() {
      return this.height;
   }
}
