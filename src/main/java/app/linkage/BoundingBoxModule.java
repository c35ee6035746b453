/*
 * Draws a translucent filled box and a line outline around the object under the current hit
 * result, using two colour settings created in the constructor. onRender checks the hit result and
 * sets OpenGL blending and line state. It builds the box by one of several paths picked from the
 * cached Config3 value, inflates it, shifts it by the negated values from
 * Settings.getValueHolder(), draws faces then edges, and restores the state. The static part keeps
 * two five-slot tables keyed by long entries: decodeEntry turns a stored string into a token once,
 * and resolveClass, resolveField and resolveMethod turn tokens into reflective objects that
 * replace the string in resolvedCache. bootstrapSite, invokeBootstrap and resolveHandle link a
 * MutableCallSite to a method handle on its first call, while the linkString methods and
 * CallSiteLinkage create sites and handles lazily and keep each result, or its linkage error, in
 * one atomic cell.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class BoundingBoxModule extends BaseHook {
   /**
    * Setting whose display colour is applied before the filled faces; it defaults to red with
    * alpha 95, so the faces stay see-through.
    */
   private HsbColorSetting fillColorSetting;
   /**
    * Setting whose display colour is applied before the edge lines; it defaults to red with alpha
    * 200.
    */
   private HsbColorSetting outlineColorSetting;
   /**
    * Decoded tokens by entry index; a null slot means decodeEntry has not yet produced a token for
    * that index.
    */
   private static final String[] decodedStrings;
   /**
    * Per-index state shared by the resolvers: a String marks an entry that still needs resolving,
    * and a Class, Field or Method is the cached result that replaces it.
    */
   private static final Object[] resolvedCache = new Object[5];

   static {
      // The array must exist before initTables writes into it; resolvedCache is already allocated
      // here because its field initializer runs earlier in textual order.
      decodedStrings = new String[5];
      initTables();
   }

   /**
    * Does nothing unless the hit result is not a miss, its type equals CachedRef.ofA(), and its
    * region is present and valid; every GL change below is made after pushGlState and undone
    * before popGlState, so the changes stay inside this call.
    */
   @MethodHint
   public void onRender(RenderEvent2 event) {
      Node2 worldHit = Settings.getHitResult();
      if (!worldHit.isMiss()) {
         if (worldHit.getType().equals(CachedRef.ofA())) {
            BlockType2 hitObject = worldHit.getRegion();
            if (hitObject != null && !hitObject.isInvalid()) {
               BoxRenderer.pushGlState();
               // Enables GL_BLEND with source alpha and one minus source alpha, so the alpha
               // channel of each colour decides how much of the scene shows through the box.
               GL11.glEnable(3042);
               GL11.glBlendFunc(770, 771);
               // Turns on line smoothing, sets 2-pixel lines and turns off GL_TEXTURE_2D so the
               // vertices are drawn in flat colour; each of these is switched back at the end of
               // the block.
               GL11.glEnable(2848);
               GL11.glLineWidth(2.0F);
               GL11.glDisable(3553);
               // Depth writes stay off while drawing, so the translucent faces do not hide
               // geometry drawn later behind them; they are turned back on after the outline.
               GlState.setDepthMask(false);
               // The box is later offset by the negation of these three values, which moves it
               // from world coordinates into the coordinates the draw calls use.
               double xDelta = Settings.getValueHolder().getX();
               double yDelta = Settings.getValueHolder().getY();
               double zDelta = Settings.getValueHolder().getZ();
               BodyHandle range = Settings.getWorld();
               BoundingBox shape;
               // The cached Config3 value picks the shape path: at 13 or below the region's own
               // box is offset at the raw hit coordinates, and above 13 the coordinates are first
               // floored into a block position.
               if (Config3.getCachedValue() <= 13) {
                  shape = worldHit.getRegion().offset(Settings.getWorld(), worldHit.getBottom(), worldHit.getLeft(), worldHit.getTop());
               } else {
                  // Flooring maps, for example, hit coordinates (10.7, -0.3, 4.0) to (10, -1, 4),
                  // so negative fractions go down rather than toward zero.
                  PackedPosition blockPos = PackedPosition.ofDoubles(
                     (double)MathUtil.floor((double)worldHit.getBottom()), (double)MathUtil.floor((double)worldHit.getLeft()), (double)MathUtil.floor((double)worldHit.getTop())
                  );
                  // From 35 upward the region at the block position is looked up, and its
                  // OPTION_FLAG value decides between a RendererFactory-built box, which uses the
                  // player's render ticks, and createResult.
                  if (Config3.getCachedValue() >= 35) {
                     MapLookup blockEntity = range.getRegion(blockPos);
                     // The unboxing cast throws NullPointerException if findValue returns null,
                     // and ClassCastException if the value is not a Boolean.
                     if ((Boolean) blockEntity.findValue(Constants.OPTION_FLAG)) {
                        shape = new RendererFactory(blockEntity)
                           .createWith(Settings.getSession().getPlayer().getRenderTicks(), blockPos)
                           .build();
                     } else {
                        shape = worldHit.getRegion().createResult(range, blockPos);
                     }
                  } else if (Config3.getCachedValue() == 23) {
                     // Only a value of exactly 23 uses createTriple with the looked-up region; any
                     // other value from 14 to 34 falls to createResult, so 30, for example, takes
                     // the branch below.
                     shape = worldHit.getRegion().createTriple(Settings.getWorld().getRegion(blockPos), range, blockPos);
                  } else {
                     shape = worldHit.getRegion().createResult(range, blockPos);
                  }
               }

               // Uses the same threshold as the shape choice: for 35 and above the current matrix
               // is also translated by the raw hit coordinates before drawing.
               if (Config3.getCachedValue() >= 35) {
                  GL11.glTranslated(worldHit.getBottom(), worldHit.getLeft(), worldHit.getTop());
               }

               // The margin is the float 0.002 widened to double and is passed to expand for all
               // three axes; the negated offset then applies the deltas read above.
               shape = shape.expand(0.0020000000949949026, 0.0020000000949949026, 0.0020000000949949026).offset(-xDelta, -yDelta, -zDelta);
               GLColor.getScaledWidth();
               // The colour of fillColorSetting goes with the filled quads and the colour of
               // outlineColorSetting with the lines; each 0..255 channel is divided by 255 for
               // glColor4f, so alpha 95 becomes about 0.373.
               Color outlineColor = this.fillColorSetting.toDisplayColor();
               Color fillColorFinal = this.outlineColorSetting.toDisplayColor();
               GL11.glColor4f(
                  (float)outlineColor.getRed() / 255.0F,
                  (float)outlineColor.getGreen() / 255.0F,
                  (float)outlineColor.getBlue() / 255.0F,
                  (float)outlineColor.getAlpha() / 255.0F
               );
               this.drawFilled(shape);
               GL11.glColor4f(
                  (float)fillColorFinal.getRed() / 255.0F,
                  (float)fillColorFinal.getGreen() / 255.0F,
                  (float)fillColorFinal.getBlue() / 255.0F,
                  (float)fillColorFinal.getAlpha() / 255.0F
               );
               GL11.glLineWidth(2.0F);
               this.drawOutline(shape);
               // Turns depth writes and texturing back on and blending and smoothing off, then
               // popGlState pairs with the pushGlState at the start.
               GlState.setDepthMask(true);
               GLColor.getScaledHeight();
               GL11.glEnable(3553);
               GL11.glDisable(3042);
               GL11.glDisable(2848);
               BoxRenderer.popGlState();
            }
         }
      }
   }

   /**
    * Registers the module with two looked-up strings and a Defaults value, then creates the two
    * colour settings with their default colours, sets the label and adds both settings to the
    * module.
    */
   public BoundingBoxModule() {
      super(Strings.get(9840), Defaults.quaternary, Strings.get(9841));
      // Setting names come from the linkString methods; each one links its call site on first use
      // and passes the index and the fixed key to it.
      this.fillColorSetting = HsbColorSetting.fromColor(this, linkString0(9842, 347845065506987L), new Color(255, 0, 0, 95));
      this.outlineColorSetting = HsbColorSetting.fromColor(this, linkString1(9843, 347845065506987L), new Color(255, 0, 0, 200));
      this.setLabel(linkString2(9844, 347845065506987L));
      this.addSettings(new ConfigItem[]{this.fillColorSetting, this.outlineColorSetting});
   }

   /**
    * Draws the six faces of the box as GL_QUADS, four vertices each, in the order min-Y, max-Y,
    * min-Z, max-X, max-Z, min-X; the current colour and blending set in onRender apply.
    */
   private void drawFilled(BoundingBox cuboid) {
      GL11.glBegin(7);
      // Bottom face, at min Y.
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMaxZ());
      // Top face, at max Y.
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMinZ());
      // Face at min Z.
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMinZ());
      // Face at max X.
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMaxZ());
      // Face at max Z.
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMaxZ());
      // Face at min X.
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glEnd();
   }

   /**
    * Draws the box edges as GL_LINES, which pairs consecutive vertices into one segment, so these
    * 24 vertices give 12 edges.
    */
   private void drawOutline(BoundingBox cuboid) {
      GL11.glBegin(1);
      // Four edges around the bottom, at min Y.
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMinZ());
      // Four vertical edges joining each bottom corner to the top corner above it.
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMinY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMaxZ());
      // Four edges around the top, at max Y.
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMaxZ());
      GL11.glVertex3d(cuboid.getMinX(), cuboid.getMaxY(), cuboid.getMinZ());
      GL11.glEnd();
   }

   /**
    * Seeds resolvedCache: slots holding a String count as unresolved, while slot 1 already holds
    * int.class, so resolveClass returns it without loading anything and decodeEntry skips it.
    */
   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * Turns a call-site descriptor and entry into a method handle. The first descriptor character
    * picks field access (199 getter, 213 setter, 196 static getter, 98 static setter) or method
    * access (99 virtual, 83 static, any other special), and the member comes from resolveField or
    * resolveMethod.
    */
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite callSite, String descriptor, MethodType type, long entry) {
      char kind = descriptor.charAt(0);
      Field resolvedField = null;
      Method resolvedMethod = null;

      MethodHandle resolved;
      try {
         if (kind == 199 || kind == 213 || kind == 196 || kind == 98) {
            resolvedField = resolveField(entry);
            Class<?> owner = resolvedField.getDeclaringClass();
            String fieldName = resolvedField.getName();
            Class<?> fieldType = resolvedField.getType();
            if (kind == 199) {
               resolved = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 213) {
               resolved = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 196) {
               resolved = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               resolved = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            resolvedMethod = resolveMethod(entry);
            Class<?> owner = resolvedMethod.getDeclaringClass();
            String methodName = resolvedMethod.getName();
            MethodType methodType = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
            if (kind == 99) {
               resolved = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == 83) {
               resolved = lookup.findStatic(owner, methodName, methodType);
            } else {
               // findSpecial with the owner as the calling class binds a non-virtual call to
               // exactly this method in that owner.
               resolved = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         // The call site passes its entry as a trailing long that the member itself does not take,
         // so that parameter is dropped; a site of type (Object, int, long) has 3 parameters, and
         // the long at index 2 is ignored.
         return MethodHandles.dropArguments(resolved, type.parameterCount() - 1, long.class);
      } catch (Exception exception) {
         // Any failure, including a failed lookup, becomes a RuntimeException whose message names
         // the exception class, the member if one was resolved, and the original text; the
         // original is not attached as cause.
         StringBuilder summary = new StringBuilder();
         summary.append(exception.getClass().getName())
            .append(" : ")
            .append(resolvedField != null ? resolvedField.toString() : (resolvedMethod != null ? resolvedMethod.toString() : " null "))
            .append(" : ")
            .append(exception.toString());
         throw new RuntimeException(summary.toString());
      }
   }

   /**
    * Looks for the method among the class's declared methods, then depth-first through its
    * interfaces and their superinterfaces, and returns the first match or null; superclasses are
    * not visited here.
    */
   private static Method findMethodInHierarchy(Class<?> ownerType, String methodName, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
      Method declaredMethod = findDeclaredMethod(ownerType, methodName, returnType, parameterCount, parameterTypes);
      if (declaredMethod != null) {
         return declaredMethod;
      } else {
         Class<?>[] interfaceTypes = ownerType.getInterfaces();
         if (interfaceTypes != null) {
            for (int index = 0; index < interfaceTypes.length; index++) {
               Method interfaceMethod = findMethodInHierarchy(interfaceTypes[index], methodName, returnType, parameterCount, parameterTypes);
               if (interfaceMethod != null) {
                  return interfaceMethod;
               }
            }
         }

         return null;
      }
   }

   /**
    * Returns the given exception unchanged.
    */
   private static RenderException passThrough(RenderException error) {
      return error;
   }

   // Decodes the table string for an entry once, using a key derived from the entry's bits
   private static int decodeEntry(long entry) {
      // The index is the top 18 bits of the entry, and the six bits starting at bit 42 select the
      // base key through the fixed table below.
      int entryIndex = (int)(entry >>> 46);
      if (decodedStrings[entryIndex] != null) {
         return entryIndex;
      } else {
         Object encodedValue = resolvedCache[entryIndex];
         // A slot that no longer holds a String is already resolved, so nothing is decoded and the
         // index is returned as it is.
         if (!(encodedValue instanceof String)) {
            return entryIndex;
         } else {
            int seed = 0;
            int keyIndex1 = (int)(entry >>> 42 & 63L);
            int keyIndex2;
            switch (seed = keyIndex1) {
               case 0:
                  keyIndex2 = 9;
                  break;
               case 1:
                  keyIndex2 = 15;
                  break;
               case 2:
                  keyIndex2 = 35;
                  break;
               case 3:
                  keyIndex2 = 63;
                  break;
               case 4:
                  keyIndex2 = 45;
                  break;
               case 5:
                  keyIndex2 = 14;
                  break;
               case 6:
                  keyIndex2 = 19;
                  break;
               case 7:
                  keyIndex2 = 57;
                  break;
               case 8:
                  keyIndex2 = 47;
                  break;
               case 9:
                  keyIndex2 = 29;
                  break;
               case 10:
                  keyIndex2 = 3;
                  break;
               case 11:
                  keyIndex2 = 53;
                  break;
               case 12:
                  keyIndex2 = 32;
                  break;
               case 13:
                  keyIndex2 = 42;
                  break;
               case 14:
                  keyIndex2 = 59;
                  break;
               case 15:
                  keyIndex2 = 2;
                  break;
               case 16:
                  keyIndex2 = 48;
                  break;
               case 17:
                  keyIndex2 = 49;
                  break;
               case 18:
                  keyIndex2 = 58;
                  break;
               case 19:
                  keyIndex2 = 62;
                  break;
               case 20:
                  keyIndex2 = 26;
                  break;
               case 21:
                  keyIndex2 = 27;
                  break;
               case 22:
                  keyIndex2 = 56;
                  break;
               case 23:
                  keyIndex2 = 51;
                  break;
               case 24:
                  keyIndex2 = 23;
                  break;
               case 25:
                  keyIndex2 = 18;
                  break;
               case 26:
                  keyIndex2 = 17;
                  break;
               case 27:
                  keyIndex2 = 21;
                  break;
               case 28:
                  keyIndex2 = 8;
                  break;
               case 29:
                  keyIndex2 = 52;
                  break;
               case 30:
                  keyIndex2 = 6;
                  break;
               case 31:
                  keyIndex2 = 39;
                  break;
               case 32:
                  keyIndex2 = 33;
                  break;
               case 33:
                  keyIndex2 = 61;
                  break;
               case 34:
                  keyIndex2 = 37;
                  break;
               case 35:
                  keyIndex2 = 28;
                  break;
               case 36:
                  keyIndex2 = 10;
                  break;
               case 37:
                  keyIndex2 = 41;
                  break;
               case 38:
                  keyIndex2 = 24;
                  break;
               case 39:
                  keyIndex2 = 20;
                  break;
               case 40:
                  keyIndex2 = 13;
                  break;
               case 41:
                  keyIndex2 = 1;
                  break;
               case 42:
                  keyIndex2 = 60;
                  break;
               case 43:
                  keyIndex2 = 44;
                  break;
               case 44:
                  keyIndex2 = 50;
                  break;
               case 45:
                  keyIndex2 = 55;
                  break;
               case 46:
                  keyIndex2 = 46;
                  break;
               case 47:
                  keyIndex2 = 4;
                  break;
               case 48:
                  keyIndex2 = 5;
                  break;
               case 49:
                  keyIndex2 = 36;
                  break;
               case 50:
                  keyIndex2 = 40;
                  break;
               case 51:
                  keyIndex2 = 30;
                  break;
               case 52:
                  keyIndex2 = 7;
                  break;
               case 53:
                  keyIndex2 = 25;
                  break;
               case 54:
                  keyIndex2 = 0;
                  break;
               case 55:
                  keyIndex2 = 22;
                  break;
               case 56:
                  keyIndex2 = 43;
                  break;
               case 57:
                  keyIndex2 = 11;
                  break;
               case 58:
                  keyIndex2 = 38;
                  break;
               case 59:
                  keyIndex2 = 12;
                  break;
               case 60:
                  keyIndex2 = 31;
                  break;
               case 61:
                  keyIndex2 = 54;
                  break;
               case 62:
                  keyIndex2 = 16;
                  break;
               default:
                  keyIndex2 = 34;
            }

            // Builds six key values from six 7-bit fields of the entry, highest first (bits 35 to
            // 41 for the first, bits 0 to 6 for the last), each minus the base and wrapped into
            // 0..127; a field of 5 with base 9 gives -4, then 124.
            int baseKey = keyIndex2;
            int[] keyBytes = new int[6];

            for (int index = 0; index < 6; index++) {
               int keyInt = (int)(entry >>> 7 * (5 - index) & 127L) - baseKey;
               if (keyInt < 0) {
                  keyInt += 128;
               }

               keyBytes[index] = keyInt;
            }

            char[] decodedChars = ((String) encodedValue).toCharArray();

            // Characters are XORed with the key values in turn, cycling every six characters; a
            // key value of 0 stops the loop and leaves that character and the rest unchanged.
            for (int index = 0; index < decodedChars.length; index++) {
               int keyByte = keyBytes[index % keyBytes.length];
               if (keyByte == 0) {
                  break;
               }

               decodedChars[index] = (char)(decodedChars[index] ^ keyByte);
            }

            // The result is stored, so later calls for the same index return at the first check
            // without decoding again.
            decodedStrings[entryIndex] = new String(decodedChars);
            return entryIndex;
         }
      }
   }

   /**
    * Scans only the declared methods of the given class and matches name, return type and each
    * parameter type by identity, so a subtype or boxed type never matches; returns the first match
    * or null.
    */
   private static Method findDeclaredMethod(Class<?> ownerType, String methodName, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
      Method[] methods = ownerType.getDeclaredMethods();

      for (Method candidate : methods) {
         if (candidate.getName().equals(methodName) && candidate.getReturnType() == returnType) {
            Class<?>[] candidateParameters = candidate.getParameterTypes();
            // Length is checked first so the loop below never indexes past either array.
            if (candidateParameters.length == parameterCount) {
               boolean allMatch = true;

               for (int index = 0; index < parameterCount; index++) {
                  if (candidateParameters[index] != parameterTypes[index]) {
                     allMatch = false;
                     break;
                  }
               }

               if (allMatch) {
                  return candidate;
               }
            }
         }
      }

      return null;
   }

   /**
    * Creates the site for a linked call. Its first target collects all call arguments into one
    * Object[] and prepends lookup, site, name and type, so the first call reaches the handle from
    * invokeHandle, which can then replace the target.
    */
   private static CallSite bootstrapSite(Lookup lookup, String handleName, MethodType surfaceType) {
      MutableCallSite callSite = new MutableCallSite(surfaceType);

      try {
         MethodHandle bootstrap = invokeHandle()
            .asCollector(Object[].class, surfaceType.parameterCount());
         bootstrap = MethodHandles.insertArguments(bootstrap, 0, lookup, callSite, handleName, surfaceType);
         // explicitCastArguments adapts the Object-typed collector to the site's declared type,
         // including its return and primitive parameters, so setTarget accepts it.
         bootstrap = MethodHandles.explicitCastArguments(bootstrap, surfaceType);
         callSite.setTarget(bootstrap);
         return callSite;
      } catch (Exception exception) {
         // Failures here are wrapped with the name and type in the message and the original
         // exception as cause.
         StringBuilder summary = new StringBuilder();
         summary.append("").append(" : ").append(handleName).append(" : ").append(surfaceType.toString());
         throw new RuntimeException(summary.toString(), exception);
      }
   }

   /**
    * Field counterpart of findMethodInHierarchy: it matches declared fields by name and exact
    * type, then searches each interface depth-first, and returns the first hit or null.
    */
   private static Field findFieldInHierarchy(Class<?> ownerType, String fieldName, Class<?> fieldType) {
      Field declaredField = findDeclaredField(ownerType, fieldName, fieldType);
      if (declaredField != null) {
         return declaredField;
      } else {
         Class<?>[] interfaceTypes = ownerType.getInterfaces();
         if (interfaceTypes != null) {
            for (int index = 0; index < interfaceTypes.length; index++) {
               Field interfaceField = findFieldInHierarchy(interfaceTypes[index], fieldName, fieldType);
               if (interfaceField != null) {
                  return interfaceField;
               }
            }
         }

         return null;
      }
   }

   /**
    * Runs on the first call through a site. The last argument is the entry, its resolved handle
    * becomes the site's target so later calls skip this method, and the current call is completed
    * by spreading the arguments into that handle.
    */
   private static Object invokeBootstrap(Lookup lookup, MutableCallSite callSite, String bootstrapName, MethodType surfaceType, Object[] arguments) {
      try {
         long entry = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle target = resolveHandle(lookup, callSite, bootstrapName, surfaceType, entry);
         callSite.setTarget(MethodHandles.explicitCastArguments(target, surfaceType));
         // The spreader takes exactly arguments.length values, which matches the resolved handle's
         // parameter count including the dropped long.
         MethodHandle spreader = target.asSpreader(Object[].class, arguments.length);
         return spreader.invoke(arguments);
      } catch (Throwable throwable) {
         // Rethrows whatever failed without wrapping it, through the unchecked rethrow helper.
         throw rethrow(throwable);
      }
   }

   /**
    * Returns the cached Field for the entry, or parses the decoded token, finds the field and
    * caches it in place of the String.
    */
   private static Field resolveField(long entry) {
      int entryIndex = decodeEntry(entry);
      Object cachedValue = resolvedCache[entryIndex];
      if (!(cachedValue instanceof String)) {
         return (Field)cachedValue;
      } else {
         String decodedToken = decodedStrings[entryIndex];
         // The token holds owner, field name and type, separated by the character with code 8;
         // owner and type are base-36 numbers fed back to resolveClass as entries, so "1c" parses
         // to 1*36+12 = 48.
         int delimiter = decodedToken.indexOf(8);
         Class<?> ownerType = resolveClass(Long.parseLong(decodedToken.substring(0, delimiter), 36));
         int nameStart = delimiter + 1;
         int nameEnd = decodedToken.indexOf(8, nameStart);
         String fieldName = decodedToken.substring(nameStart, nameEnd);
         int typeStart = nameEnd + 1;
         Class<?> fieldType = resolveClass(Long.parseLong(decodedToken.substring(typeStart), 36));

         Class<?> currentOwner = ownerType;
         // Search order per class: declared fields, then its interfaces recursively, then the
         // superclass; the walk ends after java.lang.Object has been checked.
         while (true) {
            Field directField = findDeclaredField(currentOwner, fieldName, fieldType);
            if (directField != null) {
               resolvedCache[entryIndex] = directField;
               return directField;
            }

            Class<?>[] interfaces = currentOwner.getInterfaces();
            if (interfaces != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  Field interfaceField = findFieldInHierarchy(interfaces[index], fieldName, fieldType);
                  if (interfaceField != null) {
                     resolvedCache[entryIndex] = interfaceField;
                     return interfaceField;
                  }
               }
            }

            if (currentOwner.getName().equals("java.lang.Object")) {
               break;
            }

            currentOwner = currentOwner.getSuperclass();
            if (currentOwner == null) {
               // no superclass: continue with the class held in the lookup table
               currentOwner = resolveClass(216554865149178L);
            }
         }

         // Reached only after java.lang.Object has been searched without a match.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ").append(ownerType.getName()).append(' ')
            .append(fieldType.getName()).append(' ').append(fieldName);
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Works like resolveField, but after the name the token lists type entries, each followed by a
    * delimiter, and the method is cached once found.
    */
   private static Method resolveMethod(long entry) {
      int entryIndex = decodeEntry(entry);
      Object cachedValue = resolvedCache[entryIndex];
      if (!(cachedValue instanceof String)) {
         return (Method)cachedValue;
      } else {
         String decodedToken = decodedStrings[entryIndex];
         int firstDelimiter = decodedToken.indexOf(8);
         Class<?> ownerType = resolveClass(Long.parseLong(decodedToken.substring(0, firstDelimiter), 36));
         int nameStart = firstDelimiter + 1;
         int nameEnd = decodedToken.indexOf(8, nameStart);
         String methodName = decodedToken.substring(nameStart, nameEnd);
         int delimiterCount = -1;
         int scanIndex = nameEnd;

         // Counts the delimiters after the name: a name followed by types A and B, each ending in
         // a delimiter, counts 2 and gives one parameter A and return type B, while a single type
         // after the name gives a method with no parameters.
         do {
            delimiterCount++;
            scanIndex++;
            scanIndex = decodedToken.indexOf(8, scanIndex);
         } while (scanIndex > -1);

         // the last type in the token is the return type, the others are parameters
         int parameterCount = delimiterCount - 1;
         Class<?>[] parameterTypes = new Class[parameterCount];
         Class<?> returnType = null;
         int cursor = nameEnd + 1;

         // Each type is parsed in order, and returnType is overwritten on every pass, so after the
         // loop it holds the last type.
         for (int index = 0; index < delimiterCount; index++) {
            int delimiter = decodedToken.indexOf(8, cursor);
            returnType = resolveClass(Long.parseLong(decodedToken.substring(cursor, delimiter), 36));
            if (index < parameterCount) {
               parameterTypes[index] = returnType;
            }

            cursor = delimiter + 1;
         }

         // This first pass checks declared methods up the superclass chain only; a null superclass
         // ends the pass.
         Class<?> currentOwner = ownerType;
         while (true) {
            Method method = findDeclaredMethod(currentOwner, methodName, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolvedCache[entryIndex] = method;
               return method;
            }

            if (currentOwner.getName().equals("java.lang.Object")) {
               break;
            }

            currentOwner = currentOwner.getSuperclass();
            if (currentOwner == null) {
               resolveClass(216554865149178L);
               break;
            }
         }

         // The second pass searches the interfaces of the owner and of each superclass, recursing
         // into superinterfaces through findMethodInHierarchy.
         Class<?> interfaceOwner = ownerType;
         while (true) {
            Class<?>[] interfaces = interfaceOwner.getInterfaces();
            if (interfaces != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  Method interfaceMethod = findMethodInHierarchy(
                     interfaces[index], methodName, returnType, parameterCount, parameterTypes
                  );
                  if (interfaceMethod != null) {
                     resolvedCache[entryIndex] = interfaceMethod;
                     return interfaceMethod;
                  }
               }
            }

            if (interfaceOwner.getName().equals("java.lang.Object")) {
               break;
            }

            interfaceOwner = interfaceOwner.getSuperclass();
            if (interfaceOwner == null) {
               interfaceOwner = resolveClass(216554865149178L);
            }
         }

         // The message lists owner, return type, name and the comma-separated parameter types, for
         // example "NoSuchMethodException in A B m(C, D)".
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(ownerType.getName()).append(' ')
            .append(returnType.getName()).append(' ').append(methodName).append('(');

         int index = 0;
         while (index < parameterCount) {
            message.append(parameterTypes[index].getName());
            if (++index < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * An entry whose slot still holds a String is loaded by its decoded name with Class.forName and
    * cached; any other slot content is returned as a Class, as with slot 1, which is seeded with
    * int.class.
    */
   private static Class<?> resolveClass(long entry) {
      int entryIndex = decodeEntry(entry);
      Object cachedValue = resolvedCache[entryIndex];

      try {
         if (cachedValue instanceof String) {
            Class<?> resolvedClass = Class.forName(decodedStrings[entryIndex]);
            resolvedCache[entryIndex] = resolvedClass;
            return resolvedClass;
         }
      } catch (Exception exception) {
         // Loading errors become a RuntimeException that carries only the original's text.
         throw new RuntimeException(exception.toString());
      }

      return (Class<?>)cachedValue;
   }

   /**
    * Throws any Throwable without a checked-exception declaration: T is inferred as an unchecked
    * type at call sites and the cast is erased, so the original object is thrown; the return type
    * lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
      throw (T)error;
   }

   /**
    * Links cell 0 on first use through the bootstrap handle with a (int, long) -> String site
    * type, then calls the site's target with the index and key; a LinkageError raised while
    * linking is stored and rethrown by each later call.
    */
   private static String linkString0(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(
               bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()
            );
            linked = CallSiteLinkage.keep(0, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) -> String shape at this call, which the String
         // cast and primitive arguments provide; anything thrown passes out unchanged.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the static handle of type (Lookup, String, MethodType) -> CallSite; a reflective
    * failure is stored as the matching LinkageError, so each later call throws that same error.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup()
               .findStatic(BoundingBoxModule.class, "", bootstrapType());
            linked = CallSiteLinkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The signature a call-site bootstrap handle must have.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The site type shared by the three linkString methods.
    */
   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   /**
    * Same steps as linkString0, using cell 2.
    */
   private static String linkString1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(
               bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()
            );
            linked = CallSiteLinkage.keep(2, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 3 holds the static handle with invokeSiteType's signature, which bootstrapSite uses as
    * the first target of a MutableCallSite.
    */
   private static MethodHandle invokeHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup()
               .findStatic(BoundingBoxModule.class, "", invokeSiteType());
            linked = CallSiteLinkage.keep(3, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the values bootstrapSite prepends (lookup, site, name, type), followed by the
    * collected call arguments.
    */
   private static MethodType invokeSiteType() {
      Class<?>[] parameters = new Class<?>[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same steps as linkString0, using cell 4.
    */
   private static String linkString2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(
               bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()
            );
            linked = CallSiteLinkage.keep(4, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Searches declared fields only, matching name and exact type; returns the first match or null.
    */
   private static Field findDeclaredField(Class<?> ownerType, String fieldName, Class<?> fieldType) {
      Field[] fields = ownerType.getDeclaredFields();

      for (Field candidate : fields) {
         if (candidate.getName().equals(fieldName) && candidate.getType() == fieldType) {
            return candidate;
         }
      }

      return null;
   }

   /**
    * Holds one stored linkage outcome, either a linked value or the LinkageError from linking;
    * cells 0, 2 and 4 hold call sites, cell 1 the bootstrap handle and cell 3 the invoke handle.
    */
   private static final class CallSiteLinkage {
      final Object value;
      final LinkageError error;
      /**
       * Five slots, indexed 0 to 4 by the methods above; a null slot means that link has not been
       * attempted yet.
       */
      static final AtomicReferenceArray<BoundingBoxModule.CallSiteLinkage> cells = new AtomicReferenceArray<>(
         5
      );

      /**
       * compareAndSet lets only the first writer store; a thread that loses the race gets the
       * winner's entry from the read, so all callers see one outcome.
       */
      static BoundingBoxModule.CallSiteLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new BoundingBoxModule.CallSiteLinkage(value, error));
         return cells.get(index);
      }

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Each call rethrows the stored error, so a failed link fails the same way every time
       * instead of being retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with the given arguments and accepts the result only if it is a
       * CallSite whose target type equals args[2], the requested type; Errors pass through, and
       * other throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Checks that the bootstrap takes at least two parameters with Lookup first, invokes it, and
       * passes the result through an identity handle of the class in args[2], which casts it to
       * that type.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2
               || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object made = bootstrap.invokeWithArguments(args);
               return MethodHandles.identity((Class<?>)args[2]).invoke(made);
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
       * returned as is; otherwise IllegalAccessException gives IllegalAccessError,
       * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
       * NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            // The new error's cause is the inner cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
         }
      }

      /**
       * The same unchecked rethrow as the outer rethrow, used by the linkString methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}
