/*
 * Draws a custom first-person pose for the held item in place of the normal hand render, and links
 * reflective members and call sites at run time. Each update event sets the cancelled flag from
 * the player's item use, a cooldown timer and the current hit result. Each hand-render event reads
 * that flag, draws through renderHeldItem and cancels the event. The static half turns long keys
 * into decoded descriptor strings, then into classes, fields or methods, and then into method
 * handles. Those handles are installed in mutable call sites on their first call. BootstrapLinkage
 * holds the lazily built handles and call sites in three shared cells.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class HeldItemRenderer2 extends Descriptor2 {
   // Reset while the item is in use; the custom render stays active for 200 ms afterwards
   private Timer cooldown = new Timer();
   /**
    * Written on every update and read on every hand render: true means the custom render replaces
    * the normal one.
    */
   private boolean cancelled;
   /**
    * Decoded text for each key index. An entry stays null until decodeIndex fills it, and after
    * that it is never decoded again.
    */
   private static final String[] decodedStrings = new String[5];
   /**
    * Holds one slot per key index, shared by decodeIndex and the resolvers. A slot holding a
    * String is still waiting to be resolved. A slot holding a Class, Field or Method has already
    * been resolved, and later lookups return it directly.
    */
   private static final Object[] cache = new Object[5];

   static {
      initStrings();
   }

   private void applyBobTransform(float progress) {
      GL11.glTranslatef(-0.4F * MathUtil.sin(MathUtil.sqrt(progress) * 3.1415927F), 0.2F * MathUtil.sin(MathUtil.sqrt(progress) * 3.1415927F * 2.0F), -0.2F * MathUtil.sin(progress * 3.1415927F));
   }

   @MethodHint
   public void onUpdate(UpdateEvent event) {
      // This early branch keeps the flag true for the whole cooldown window, so the hit-result
      // checks in checkSkipConditions cannot switch the animation off part way through a use.
      if(this.isAnimationAllowed() && ClientState.isIngame()) {
         if(Settings.getPlayer().isUsingItem() && Settings.getPlayer().getItemUseCount() > 0) {
            this.cooldown.reset();
         }

         if(!this.cooldown.hasElapsed(200L)) {
            this.cancelled = true;
            return;
         }
      }

      // Reached when the animation is not allowed, when the game is not running, or once the
      // window has elapsed. In the last case the timer was not reset this tick, so the result is
      // normally false.
      this.cancelled = this.checkSkipConditions();
   }

   @MethodHint
   public void onRenderHand(RenderHandEvent event) {
      // Draws and cancels only when the last update set the flag. Otherwise the event passes
      // through untouched and the normal hand render runs.
      if(this.cancelled) {
         this.renderHeldItem(event.getItemRenderer(), event.partialTicks);
         event.setCanceled(true);
      }

   }

   /**
    * Places the item in front of the camera. equipProgress slides it down by 0.6 units at most.
    * Swing progress adds the three rotations. For swingProgress 0.25, the first rotation gets the
    * angle argument 0.0625π (squared progress) and the other two get 0.5π (square-root progress),
    * so the squared term rises more slowly early in a swing.
    */
   private void applyEquipTransform(float equipProgress, float swingProgress) {
      float swingSin = MathUtil.sin(swingProgress * swingProgress * 3.1415927F);
      float swingRootSin = MathUtil.sin(MathUtil.sqrt(swingProgress) * 3.1415927F);
      GL11.glTranslatef(0.56F, -0.52F, -0.71999997F);
      GL11.glTranslatef(0.0F, equipProgress * -0.6F, 0.0F);
      GlState.rotate(45.0F, 0.0F, 1.0F, 0.0F);
      GlState.rotate(swingSin * -20.0F, 0.0F, 1.0F, 0.0F);
      GlState.rotate(swingRootSin * -20.0F, 0.0F, 0.0F, 1.0F);
      GlState.rotate(swingRootSin * -80.0F, 1.0F, 0.0F, 0.0F);
      GL11.glScalef(0.4F, 0.4F, 0.4F);
   }

   /**
    * Despite its name, this returns true when the custom render should run. It returns false for a
    * hidden player, for a valid hit of the primary type, or when the animation is not allowed.
    * Otherwise it returns true while the cooldown window is still open.
    */
   private boolean checkSkipConditions() {
      if(Settings.getPlayer().isHidden()) {
         return false;
      } else {
         HitResult hit = ClientContext.instance.getHitResult();
         if(hit.isValid() && hit.getType().equals(HitType.primary())) {
            return false;
         } else if(!this.isAnimationAllowed()) {
            return false;
         } else {
            if(Settings.getPlayer().isUsingItem() && Settings.getPlayer().getItemUseCount() > 0) {
               this.cooldown.reset();
            }

            // Resetting the timer first means that an item still in use always gives true here.
            return this.cooldown.hasElapsed(200L)?false:true;
         }
      }
   }

   /**
    * Requires no open screen and a present held item whose item matches Constants.targetItem. The
    * checks run in that order, so getItem is only reached when an item is present.
    */
   public boolean isAnimationAllowed() {
      if(Settings.getScreen().isOpen()) {
         return false;
      } else if(!Settings.getPlayer().getHeldItem().isPresent()) {
         return false;
      } else if(!Settings.getPlayer().getHeldItem().getItem().isOf(Constants.targetItem)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Fixed pose applied after the equip transform inside the same pushed matrix. The rotations are
    * applied in order, Y, then X, then Y again, and swapping them changes the final orientation.
    */
   private void applyOffsetTransform() {
      GL11.glTranslatef(-0.5F, 0.2F, 0.0F);
      GlState.rotate(30.0F, 0.0F, 1.0F, 0.0F);
      GlState.rotate(-80.0F, 1.0F, 0.0F, 0.0F);
      GlState.rotate(60.0F, 0.0F, 1.0F, 0.0F);
   }

   /**
    * Makes a call site whose first target sends every call into invokeHandle's method. That method
    * receives the lookup, the site, the name and the type first, and then the call's own arguments
    * packed into one Object[]. explicitCastArguments makes the handle match the site's declared
    * type exactly. Any failure is reported with the site name and type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = invokeHandle().asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name, type});
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Rotates the item by 10% of the gap between the player's view angles and the interpolated arm
    * angles, so the item trails behind the camera. For example, pitch 30 with an interpolated arm
    * pitch of 20 gives a 1 degree rotation around X.
    */
   private void applySwingRotation(TextField2 player, float partialTicks) {
      float armPitch = player.getPrevArmPitch() + (player.getArmPitch() - player.getPrevArmPitch()) * partialTicks;
      float armYaw = player.getPrevArmYaw() + (player.getArmYaw() - player.getPrevArmYaw()) * partialTicks;
      GlState.rotate((player.getPitch() - armPitch) * 0.1F, 1.0F, 0.0F, 0.0F);
      GlState.rotate((player.getYaw() - armYaw) * 0.1F, 0.0F, 1.0F, 0.0F);
   }

   /**
    * Searches depth-first. It checks the type's own declared fields, then each superinterface in
    * getInterfaces order, and returns the first match or null.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class fieldType) {
      Field field = findDeclaredField(owner, name, fieldType);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
               if(inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * A cached Class is returned at once. A pending String slot is loaded with Class.forName on the
    * decoded text, so that text must be a loadable binary class name. The resulting Class replaces
    * the slot.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      Class type;

      try {
         if(cached instanceof String) {
            type = Class.forName(decodedStrings[index]);
            cache[index] = type;
            return type;
         }
      } catch (Exception e) {
         // Only the exception's text is kept. The original exception is not attached as the cause.
         throw new RuntimeException(e.toString());
      }

      type = (Class)cached;
      return type;
   }

   // The first character of the site name selects the kind of handle to look up
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         // These four kind codes select field access handles: instance getter, instance setter,
         // static getter and static setter, in the order tested below. Every other code resolves a
         // method instead.
         if(kind == 80 || kind == 107 || kind == 105 || kind == 77) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if(kind == 80) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if(kind == 107) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if(kind == 105) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == 181) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if(kind == 199) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               // Any kind code other than the two tested above gets a special, non-virtual lookup,
               // with the owner itself used as the special caller.
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         int parameterCount = type.parameterCount();
         // The call site passes the key as its last argument. Dropping that trailing long lets the
         // resolved member's handle accept the site's full argument list.
         handle = MethodHandles.dropArguments(handle, parameterCount - 1, new Class[]{Long.TYPE});
         return handle;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the exception class, then the resolved field, the resolved method or
         // " null " when nothing was resolved yet, and then the exception text.
         message.append(e.getClass().getName()).append(" : ").append((Object)(field != null?field.toString():(method != null?method.toString():" null "))).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * The descriptor holds three parts separated by '\b': the owner key in base 36, the field name,
    * and the field type key in base 36. For example, "1c\bvalue\b2s" gives owner key 48, name
    * "value" and type key 100.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      if(cached instanceof String) {
         String descriptor = decodedStrings[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         ++end;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         // Each class level is searched in two steps: first its own declared fields, then its
         // superinterfaces. Only after both does the search move to the superclass. The first
         // match is cached in the slot.
         while(true) {
            Field field = findDeclaredField(current, name, fieldType);
            if(field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
                  if(inherited != null) {
                     cache[index] = inherited;
                     return inherited;
                  }
               }
            }

            // Searching stops with an error only after java.lang.Object itself has been checked.
            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass comes from an interface or a primitive. In that case the walk
            // continues from the class resolved from the fixed key.
            if(current == null) {
               current = resolveClass(248970587633601L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Calls through the call site kept in cell 0, which is built on first use from bootstrapHandle
    * with the (int, long) -> String type from decodeType. A linking failure is cached in the cell
    * and thrown again on every later call.
    */
   private static String decodeSite(int id, long key) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", decodeType()}), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's static types to be exactly (int, long) returning String,
         // which matches decodeType. Any throwable is rethrown unchanged through pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static MethodType decodeType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Slot 1 is preloaded with the int primitive class and its decoded text. Because of this,
    * decodeIndex and resolveClass both return early for that slot, and Class.forName is never
    * asked to load a primitive.
    */
   private static void initStrings() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   // Looks up a method from a descriptor of owner, name, parameter and return types separated by '\b'
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      if(cached instanceof String) {
         String descriptor = decodedStrings[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         int count = -1;
         int position = end;

         // Counts the '\b' characters after the one that ends the name. Each type entry ends with
         // its own '\b', so this count equals the number of type entries. For example, owner,
         // name, A, B and R each followed by '\b' gives count 3.
         do {
            ++count;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         // The last type entry is the return type, and all earlier entries are parameter types.
         // This is why the loop below leaves returnType holding the final entry.
         int parameterCount = count - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int offset = end + 1;

         for(int i = 0; i < count; ++i) {
            int next = descriptor.indexOf(8, offset);
            returnType = resolveClass(Long.parseLong(descriptor.substring(offset, next), 36));
            if(i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            offset = next + 1;
         }

         // The first pass looks only at methods declared on the owner and its superclasses, up to
         // java.lang.Object. Interfaces are searched only if this pass fails.
         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if(method != null) {
               cache[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               resolveClass(248970587633601L);
               break;
            }
         }

         // The second pass walks the same superclass chain again. At each class it searches every
         // superinterface depth-first through findMethodInHierarchy.
         Class searched = owner;

         while(true) {
            Class[] interfaces;
            if((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if(method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            if((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(248970587633601L);
            }
         }

         // Builds a message of the form "NoSuchMethodException in Owner ret name(p1, p2)", with
         // commas placed only between parameters.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while(i < parameterCount) {
            message.append(parameterTypes[i].getName());
            if(++i < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   // Decodes the string stored at the key's index on first use and caches the result
   private static int decodeIndex(long key) {
      // The top 18 bits of the key give the slot index. If a slot is already decoded, or no longer
      // holds a pending String, it is returned without any work.
      int index = (int)(key >>> 46);
      if (decodedStrings[index] != null) {
         return index;
      }
      final Object encoded = cache[index];
      if (!(encoded instanceof String)) {
         return index;
      }
      int shift;
      // Six bits starting at bit 42 choose one of 64 shift amounts between 0 and 63. Selector 63
      // falls to the default case.
      switch ((int)(key >>> 42 & 63L)) {
         case 0: {
            shift = 32;
            break;
         }
         case 1: {
            shift = 13;
            break;
         }
         case 2: {
            shift = 54;
            break;
         }
         case 3: {
            shift = 55;
            break;
         }
         case 4: {
            shift = 44;
            break;
         }
         case 5: {
            shift = 53;
            break;
         }
         case 6: {
            shift = 19;
            break;
         }
         case 7: {
            shift = 2;
            break;
         }
         case 8: {
            shift = 11;
            break;
         }
         case 9: {
            shift = 34;
            break;
         }
         case 10: {
            shift = 50;
            break;
         }
         case 11: {
            shift = 15;
            break;
         }
         case 12: {
            shift = 3;
            break;
         }
         case 13: {
            shift = 18;
            break;
         }
         case 14: {
            shift = 30;
            break;
         }
         case 15: {
            shift = 10;
            break;
         }
         case 16: {
            shift = 41;
            break;
         }
         case 17: {
            shift = 4;
            break;
         }
         case 18: {
            shift = 62;
            break;
         }
         case 19: {
            shift = 56;
            break;
         }
         case 20: {
            shift = 7;
            break;
         }
         case 21: {
            shift = 31;
            break;
         }
         case 22: {
            shift = 23;
            break;
         }
         case 23: {
            shift = 35;
            break;
         }
         case 24: {
            shift = 39;
            break;
         }
         case 25: {
            shift = 16;
            break;
         }
         case 26: {
            shift = 57;
            break;
         }
         case 27: {
            shift = 36;
            break;
         }
         case 28: {
            shift = 43;
            break;
         }
         case 29: {
            shift = 25;
            break;
         }
         case 30: {
            shift = 47;
            break;
         }
         case 31: {
            shift = 58;
            break;
         }
         case 32: {
            shift = 22;
            break;
         }
         case 33: {
            shift = 38;
            break;
         }
         case 34: {
            shift = 59;
            break;
         }
         case 35: {
            shift = 8;
            break;
         }
         case 36: {
            shift = 12;
            break;
         }
         case 37: {
            shift = 27;
            break;
         }
         case 38: {
            shift = 0;
            break;
         }
         case 39: {
            shift = 45;
            break;
         }
         case 40: {
            shift = 5;
            break;
         }
         case 41: {
            shift = 1;
            break;
         }
         case 42: {
            shift = 17;
            break;
         }
         case 43: {
            shift = 49;
            break;
         }
         case 44: {
            shift = 24;
            break;
         }
         case 45: {
            shift = 37;
            break;
         }
         case 46: {
            shift = 29;
            break;
         }
         case 47: {
            shift = 61;
            break;
         }
         case 48: {
            shift = 9;
            break;
         }
         case 49: {
            shift = 33;
            break;
         }
         case 50: {
            shift = 51;
            break;
         }
         case 51: {
            shift = 60;
            break;
         }
         case 52: {
            shift = 14;
            break;
         }
         case 53: {
            shift = 63;
            break;
         }
         case 54: {
            shift = 48;
            break;
         }
         case 55: {
            shift = 42;
            break;
         }
         case 56: {
            shift = 28;
            break;
         }
         case 57: {
            shift = 26;
            break;
         }
         case 58: {
            shift = 6;
            break;
         }
         case 59: {
            shift = 46;
            break;
         }
         case 60: {
            shift = 21;
            break;
         }
         case 61: {
            shift = 40;
            break;
         }
         case 62: {
            shift = 20;
            break;
         }
         default: {
            shift = 52;
            break;
         }
      }
      // Builds six 7-bit keys. The first comes from bits 35 to 41 and the last from bits 0 to 6.
      // Each has the shift subtracted and wraps into 0 to 127. For example, a group of 5 with
      // shift 13 gives -8, which becomes 120.
      final int[] keys = new int[6];
      for (int i = 0; i < 6; ++i) {
         int value = (int)(key >>> 7 * (5 - i) & 127L) - shift;
         if (value < 0) {
            value += 128;
         }
         keys[i] = value;
      }
      final char[] chars = ((String)encoded).toCharArray();
      for (int i = 0; i < chars.length; ++i) {
         // The keys repeat every six characters. The first zero key ends decoding, so every later
         // character keeps its encoded value.
         final int mask = keys[i % keys.length];
         if (mask == 0) {
            break;
         }
         chars[i] ^= (char)mask;
      }
      decodedStrings[index] = new String(chars);
      return index;
   }

   /**
    * The push and pop keep the equip and offset transforms from leaking into the caller's matrix.
    * The enabled capability is likewise disabled again after the item is drawn.
    */
   private void renderHeldItem(SizeAccessor renderer, float partialTicks) {
      // Interpolates from getHeight toward getWidth by partialTicks. For example, 0.2 and 0.6 at
      // partialTicks 0.5 give 0.4, so equipProgress is 0.6 and applyEquipTransform lowers the item
      // by 0.36 units.
      float progress = renderer.getHeight() + (renderer.getWidth() - renderer.getHeight()) * partialTicks;
      float equipProgress = 1.0F - progress;
      TextField2 player = Settings.getPlayer();
      float swingProgress = player.getSwingProgress(partialTicks);
      float pitch = player.getPrevPitch() + (player.getPitch() - player.getPrevPitch()) * partialTicks;
      float yaw = player.getPrevYaw() + (player.getYaw() - player.getPrevYaw()) * partialTicks;
      // Lighting is set up from the interpolated view angles before prepare and before the swing
      // rotation touch the matrix.
      this.rotateView(pitch, yaw);
      renderer.prepare(player);
      this.applySwingRotation(player, partialTicks);
      GL11.glEnable(32826);
      GL11.glPushMatrix();
      this.applyEquipTransform(equipProgress, swingProgress);
      this.applyOffsetTransform();
      renderer.renderItem(player, renderer.getSize(), RenderMode.current());
      GL11.glPopMatrix();
      GL11.glDisable(32826);
      LightingHelper.disableItemLighting();
   }

   /**
    * The rotation is popped before returning, so it shapes only the lighting state enabled inside
    * it and does not move the item.
    */
   private void rotateView(float pitch, float yaw) {
      GL11.glPushMatrix();
      GlState.rotate(pitch, 1.0F, 0.0F, 0.0F);
      GlState.rotate(yaw, 0.0F, 1.0F, 0.0F);
      LightingHelper.enableItemLighting();
      GL11.glPopMatrix();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Lazily looks up the static method that call sites first dispatch to, and keeps it in cell 2.
    * A lookup failure is turned into a LinkageError, stored, and thrown again on each call.
    */
   private static MethodHandle invokeHandle() {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(2);
      if(linked == null) {
         try {
            linked = BootstrapLinkage.keep(2, MethodHandles.lookup().findStatic(HeldItemRenderer2.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = BootstrapLinkage.keep(2, null, BootstrapLinkage.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Holds one lazily created value, or the LinkageError from creating it, per cell. Threads can
    * race to fill a cell, but all of them end up seeing one stored result.
    */
   private static final class BootstrapLinkage {
      static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      BootstrapLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first stored entry. Reading the cell back returns the winner,
       * even when this call lost the race.
       */
      static BootstrapLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new BootstrapLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap handle and accepts only a CallSite whose target type equals the requested
       * type, which is the third argument. Errors pass through unchanged. Any other throwable is
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
            made = identity.invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      /**
       * Reuses a LinkageError cause when the exception has one. Otherwise it maps access, method
       * and field exceptions to the matching error type, and falls back to
       * IncompatibleClassChangeError. The new error's cause is the original cause, or the
       * exception itself when it has no cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * The unchecked cast lets any throwable, checked or not, leave the method without being
       * declared. The RuntimeException return type lets callers write throw pass(e).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   private static MethodType invokeType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Runs only on the first call through a site. The trailing Long argument selects the member.
    * The site is then retargeted to the real handle so that later calls skip this path, and this
    * first call is completed by spreading its packed arguments into the new handle.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = createHandle(lookup, site, name, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Same lazy lookup and failure caching as invokeHandle, but it uses cell 1 and the
    * bootstrapType signature.
    */
   private static MethodHandle bootstrapHandle() {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(HeldItemRenderer2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Matches only exact name, return type and parameter types, compared by identity with no
    * subtype matching. It returns the first match in getDeclaredMethods order.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for(Method method : owner.getDeclaredMethods()) {
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if(declaredTypes.length == parameterCount) {
               int i = 0;

               while(true) {
                  if(i >= parameterCount) {
                     return method;
                  }

                  if(declaredTypes[i] != parameterTypes[i]) {
                     break;
                  }

                  ++i;
               }
            }
         }
      }

      return null;
   }

   /**
    * Searches depth-first: first the type's own declared methods, then each superinterface in
    * order.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if(inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Field types must be identical. A field declared with a supertype or subtype of fieldType is
    * not matched.
    */
   private static Field findDeclaredField(Class owner, String name, Class fieldType) {
      for(Field field : owner.getDeclaredFields()) {
         if(field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   public HeldItemRenderer2() {
      super(Strings.decode(9610), Defaults.quaternary, Strings.decode(9611));
      // The label comes from decodeSite, so building an instance links call-site cell 0 if that
      // has not already happened.
      this.setLabel(decodeSite(9612, 289448291610000L));
   }
}
