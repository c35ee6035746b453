/*
 * Records how far the eye position was from the targeted entity's enlarged bounding box along the
 * look direction, and reports that distance for five seconds after it was measured. onUpdate
 * samples the eye and look vectors between saveState and restoreState, so they reflect the yaw and
 * pitch from CameraSettings when it is enabled, and it stores the hit distance that getPeak later
 * reads. The static helpers turn a long key into a cached string-table entry, then into a Class,
 * Field or Method, and bind that member into a method handle behind a MutableCallSite. LinkageCell
 * lazily builds and shares three such linkage objects, remembering any failure as well as any
 * success.
 */
package app.linkage;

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

public class ImpactTracker extends Descriptor2 {
   /**
    * Decoded text per table index; a non-null entry means the index was already decoded, so
    * decodeString skips the XOR pass.
    */
   private static final String[] decodedStrings = new String[5];
   /**
    * Render pitch saved by saveState and written back by restoreState.
    */
   float savedZ;
   /**
    * Render yaw saved by saveState and written back by restoreState.
    */
   float savedY;
   /**
    * Last measured hit distance; getPeak sets it back to 0 once it is five seconds old.
    */
   private float peak;
   /**
    * Per-index slot that holds a String while the entry is unresolved, and the resolved Class,
    * Field or Method afterwards, so each entry is resolved by reflection at most once.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Time in milliseconds of the last hit that updated peak; 0 after a reset.
    */
   private long peakTime;

   static {
      initCache();
   }

   /**
    * Any cached non-String object is returned as is; a String marker means the decoded name must
    * first be loaded with Class.forName, and the result replaces the marker.
    */
   private static Class resolveClass(long key) {
      Object unused = null;
      int index = decodeString(key);
      Object cached = resolvedCache[index];
      Class resolved;
      // Load failures, including an unknown class name, surface as an unchecked RuntimeException
      // that carries only the text of the original exception.
      if (cached instanceof String) {
         try {
            resolved = Class.forName(decodedStrings[index]);
            resolvedCache[index] = resolved;
            return resolved;
         } catch (Exception e) {
            throw new RuntimeException(e.toString());
         }
      } else {
         resolved = (Class)cached;
         return resolved;
      }
   }

   /**
    * Undoes saveState by putting the saved yaw and pitch back; it does nothing when CameraSettings
    * is disabled, matching saveState, which also skips its save in that case.
    */
   private void restoreState() {
      if (CameraSettings.INSTANCE.isEnabled()) {
         ViewFloats view = GameClient.getRenderView();
         view.setRenderYaw(this.savedY);
         view.setRenderPitch(this.savedZ);
      }

   }

   // The decoded entry has the form owner '\b' name '\b' type, each class given as a base-36 key.
   private static Field resolveField(long key) {
      int index = decodeString(key);
      Field field = null;
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = decodedStrings[index];
         // Splits the descriptor at the first two '\b' separators: the owner key comes before the
         // first, the name sits between them, and the type key follows the second.
         int separator = descriptor.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         String name = descriptor.substring(separator + 1, separator = descriptor.indexOf('\b', separator + 1));
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(separator + 1), 36));
         Class current = owner;

         // Walks up from the owner: it tries the declared fields, then every interface of the
         // current class recursively, then moves to the superclass; the first match is cached.
         while(true) {
            field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  field = findFieldInHierarchy(interfaces[i], name, fieldType);
                  if (field != null) {
                     resolvedCache[index] = field;
                     return field;
                  }
               }
            }

            // Reaching java.lang.Object without a match ends the search with a message naming the
            // owner, the type and the field.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message;
               (message = new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass (for example when current is an interface) is replaced by the
            // class resolved from a fixed key, so the walk can continue and still end at
            // java.lang.Object.
            if (current == null) {
               current = resolveClass(215222792462357L);
            }
         }
      } else {
         field = (Field)cached;
         return field;
      }
   }

   /**
    * Passes the texts and defaults to the base class, then sets the label from the call site that
    * decodeLabel binds on first use.
    */
   public ImpactTracker() {
      super(Strings.get(9327), Defaults.tertiary, Strings.get(9328), LabelRenderer.class);
      this.setLabel(decodeLabel(9329, 291383872296528L));
   }

   @MethodHint
   public void onUpdate(DrawEvent event) {
      try {
         if (!event.getTarget().isImmersedIn(Constants.WATER)) {
            return;
         }

         if (event.getTarget().isImmersedIn(Constants.LAVA)) {
            return;
         }
      } catch (RenderException e) {
         throw passThrough(e);
      }

      Entity2 target;
      ViewFloats view;
      double reach;
      Vec32 eyeVector;
      Vec32 lookVector;
      try {
         // Also stops when the controller is not ready or when its target entity reports itself
         // invalid, before any camera state is touched.
         if (!GameClient.getController().isReady()) {
            return;
         }

         target = GameClient.getController().getTargetEntity();
         if (target.isInvalid()) {
            return;
         }

         view = GameClient.getRenderView();
         reach = GameClient.getController().getReach();
         // saveState must run before the two vector reads so they use the CameraSettings yaw and
         // pitch; restoreState below puts the view back afterwards.
         this.saveState();
         eyeVector = view.getEyeVector(1.0F);
         lookVector = view.getLookVector(1.0F);
      } catch (RenderException e) {
         throw passThrough(e);
      }

      this.restoreState();
      // End of the reach ray is eye + look * reach; for example, with eye (0, 1.6, 0), look (0, 0,
      // 1) and reach 3.0, it is (0, 1.6, 3.0).
      Vec32 reachEnd = eyeVector.addVector(lookVector.getX() * reach, lookVector.getY() * reach, lookVector.getZ() * reach);
      float border = target.getFallDistance();
      // The target's box is grown by its fall distance on every axis before the ray from eye to
      // reachEnd is intersected with it, so a larger value widens the area that counts as a hit.
      Node2 intercept = new Node2(target.getBoundingBox().expand(border, border, border).calculateIntercept(eyeVector, reachEnd));

      try {
         if (intercept.isMiss()) {
            return;
         }
      } catch (RenderException e) {
         throw passThrough(e);
      }

      // On a hit, the straight-line distance from eye to intercept becomes the new peak, stamped
      // with the current time for the five-second window in getPeak.
      this.peak = (float)eyeVector.distanceTo(intercept.getPosition());
      this.peakTime = System.currentTimeMillis();
   }

   /**
    * Looks only at methods declared directly on owner, and requires an exact match of name, return
    * type and each parameter type by identity; superclasses are not searched here.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int methodCount = methods.length;

      for(int m = 0; m < methodCount; ++m) {
         Method method = methods[m];
         Class[] actualTypes;
         if (method.getName().equals(name) && method.getReturnType() == returnType && (actualTypes = method.getParameterTypes()).length == paramCount) {
            boolean matches = true;

            // The empty loop body is deliberate: the condition stores each comparison in matches
            // and stops at the first differing parameter.
            for(int i = 0; i < paramCount && (matches = actualTypes[i] == paramTypes[i]); ++i) {
            }

            if (matches) {
               return method;
            }
         }
      }

      return null;
   }

   /**
    * Index 1 is preset to the primitive int class, so resolveClass returns it directly instead of
    * calling Class.forName, which cannot load a primitive type; the other slots start as String
    * markers.
    */
   private static void initCache() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   // Decodes the string-table entry addressed by the key on first use and returns its index.
   private static int decodeString(long key) {
      // The top 18 bits of the key select the table index; for example, a key of 3L << 46
      // addresses index 3.
      int index = (int)(key >>> 46);
      if (decodedStrings[index] != null) {
         return index;
      } else {
         Object encoded = resolvedCache[index];
         if (!(encoded instanceof String)) {
            return index;
         } else {
            int seed = 0;
            int[] mask = new int[6];
            // Bits 42 to 47 give a 6-bit selector, 0 to 63, that picks a seed from this table; the
            // default branch covers 63.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               seed = 40;
               break;
            case 1:
               seed = 57;
               break;
            case 2:
               seed = 33;
               break;
            case 3:
               seed = 1;
               break;
            case 4:
               seed = 9;
               break;
            case 5:
               seed = 35;
               break;
            case 6:
               seed = 18;
               break;
            case 7:
               seed = 4;
               break;
            case 8:
               seed = 58;
               break;
            case 9:
               seed = 27;
               break;
            case 10:
               seed = 59;
               break;
            case 11:
               seed = 49;
               break;
            case 12:
               seed = 5;
               break;
            case 13:
               seed = 50;
               break;
            case 14:
               seed = 52;
               break;
            case 15:
               seed = 20;
               break;
            case 16:
               seed = 16;
               break;
            case 17:
               seed = 42;
               break;
            case 18:
               seed = 7;
               break;
            case 19:
               seed = 12;
               break;
            case 20:
               seed = 47;
               break;
            case 21:
               seed = 0;
               break;
            case 22:
               seed = 38;
               break;
            case 23:
               seed = 22;
               break;
            case 24:
               seed = 56;
               break;
            case 25:
               seed = 63;
               break;
            case 26:
               seed = 32;
               break;
            case 27:
               seed = 55;
               break;
            case 28:
               seed = 34;
               break;
            case 29:
               seed = 44;
               break;
            case 30:
               seed = 45;
               break;
            case 31:
               seed = 54;
               break;
            case 32:
               seed = 36;
               break;
            case 33:
               seed = 15;
               break;
            case 34:
               seed = 51;
               break;
            case 35:
               seed = 2;
               break;
            case 36:
               seed = 13;
               break;
            case 37:
               seed = 43;
               break;
            case 38:
               seed = 10;
               break;
            case 39:
               seed = 28;
               break;
            case 40:
               seed = 8;
               break;
            case 41:
               seed = 37;
               break;
            case 42:
               seed = 41;
               break;
            case 43:
               seed = 61;
               break;
            case 44:
               seed = 3;
               break;
            case 45:
               seed = 39;
               break;
            case 46:
               seed = 17;
               break;
            case 47:
               seed = 25;
               break;
            case 48:
               seed = 26;
               break;
            case 49:
               seed = 23;
               break;
            case 50:
               seed = 62;
               break;
            case 51:
               seed = 6;
               break;
            case 52:
               seed = 11;
               break;
            case 53:
               seed = 30;
               break;
            case 54:
               seed = 48;
               break;
            case 55:
               seed = 46;
               break;
            case 56:
               seed = 29;
               break;
            case 57:
               seed = 21;
               break;
            case 58:
               seed = 53;
               break;
            case 59:
               seed = 14;
               break;
            case 60:
               seed = 24;
               break;
            case 61:
               seed = 31;
               break;
            case 62:
               seed = 60;
               break;
            default:
               seed = 19;
            }

            // Six 7-bit fields taken from the low 42 bits, high field first, each have the seed
            // subtracted modulo 128; for example, a field of 10 with seed 40 gives -30, wrapped to
            // 98.
            for(int i = 0; i < 6; ++i) {
               int part = (int)(key >>> 7 * (5 - i) & 127L) - seed;
               mask[i] = part < 0 ? part + 128 : part;
            }

            int length = ((String)encoded).length();
            char[] chars = ((String)encoded).toCharArray();

            // The six mask values repeat along the string, and each char is XORed with mask[i %
            // 6].
            for(int i = 0; i < length; ++i) {
               int value = mask[i % mask.length];
               // A zero mask value ends decoding at that position, leaving the remaining
               // characters as stored.
               if (value == 0) {
                  break;
               }

               chars[i] ^= value;
            }

            decodedStrings[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Checks owner's own fields, then each of its interfaces depth-first, and returns the first
    * match or null; superclasses are left to resolveField.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class fieldType) {
      Field field;
      if ((field = findDeclaredField(owner, name, fieldType)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found;
               if ((found = findFieldInHierarchy(interfaces[i], name, fieldType)) != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Returns the peak distance until 5000 ms have passed since peakTime, then clears both fields
    * and returns 0; for example, a hit at time t still reads at t+4999 but reads 0 at t+5000.
    */
   public float getPeak() {
      try {
         if (System.currentTimeMillis() - this.peakTime >= 5000L) {
            this.peak = 0.0F;
            this.peakTime = 0L;
         }

         return this.peak;
      } catch (RenderException e) {
         throw passThrough(e);
      }
   }

   /**
    * Exact match on name and on field type identity among owner's declared fields only; returns
    * null when none matches.
    */
   private static Field findDeclaredField(Class owner, String name, Class fieldType) {
      Field[] fields;
      int fieldCount = (fields = owner.getDeclaredFields()).length;

      for(int i = 0; i < fieldCount; ++i) {
         Field field;
         if ((field = fields[i]).getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   // The decoded entry has the form owner '\b' name '\b' (type '\b')*, where the last type is the return type.
   private static Method resolveMethod(long key) {
      int index = decodeString(key);
      Method method = null;
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = decodedStrings[index];
         int separator = descriptor.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         String name = descriptor.substring(separator + 1, separator = descriptor.indexOf('\b', separator + 1));
         int position = separator;
         int typeCount = -1;

         // Counts the separators after the name; each type, parameters first and the return type
         // last, ends with '\b', so two parameters and a return type give three separators and a
         // typeCount of 3.
         while((position = descriptor.indexOf('\b', position + 1)) > -1) {
            ++typeCount;
         }

         ++typeCount;
         // Every type except the last is a parameter; the loop assigns each parsed type to
         // returnType, so after the loop it holds the final one.
         Class[] paramTypes = new Class[typeCount - 1];
         Class returnType = null;
         int start = separator + 1;

         for(int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf('\b', start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         // First pass: declared methods of the owner and its superclasses only, up to
         // java.lang.Object.
         while(true) {
            method = findDeclaredMethod(current, name, returnType, paramTypes.length, paramTypes);
            if (method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // When the superclass chain ends without reaching Object, the class for the fixed key
            // is resolved, and the first pass stops.
            if (current == null) {
               resolveClass(215222792462357L);
               break;
            }
         }

         Class searched = owner;

         // Second pass: the interfaces of each class in the chain, each searched recursively
         // through findMethodInHierarchy, with the same substitution for a null superclass as in
         // resolveField.
         while(true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method found;
                  if ((found = findMethodInHierarchy(interfaces[i], name, returnType, paramTypes.length, paramTypes)) != null) {
                     resolvedCache[index] = found;
                     return found;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass(215222792462357L);
            }
         }

         // Neither pass matched; the message gives the owner, the return type, the name and the
         // comma-separated parameter types before throwing.
         StringBuffer message;
         (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while(true) {
            if (i < paramTypes.length) {
               message.append(paramTypes[i].getName());
               ++i;
               if (i < paramTypes.length) {
                  message.append(", ");
                  continue;
               }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
         }
      } else {
         method = (Method)cached;
         return method;
      }
   }

   /**
    * The site's first target collects all call arguments into an Object[], with lookup, site, name
    * and type bound in front, so the first invocation reaches invokeBootstrap, which relinks the
    * site.
    */
   private static CallSite bootstrapSite(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Declared methods of owner first, then its interfaces depth-first; returns null when nothing
    * matches.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method;
      if ((method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found;
               if ((found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The first character of the site name selects the kind of member handle.
   private static MethodHandle makeHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Object unused = null;
      Field field = null;
      Method method = null;

      Object handle;
      try {
         if (kind == 'W' || kind == '\u00ce' || kind == '\u00f1' || kind == '\u00a5') {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'W') {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == '\u00ce') {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == '\u00f1') {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'a') {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == '\u00cd') {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         // Call sites pass the resolution key as a trailing long, so a long parameter is added at
         // the last position; the handle accepts that key and ignores it.
         return MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the field or method that was resolved before the failure, or " null "
         // if resolution itself failed.
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Saves the current render yaw and pitch and then applies the CameraSettings offsets; it must
    * be paired with restoreState, or the view keeps the offsets.
    */
   private void saveState() {
      CameraSettings settings;
      if ((settings = CameraSettings.INSTANCE).isEnabled()) {
         ViewFloats view = GameClient.getRenderView();
         this.savedY = view.getRenderYaw();
         this.savedZ = view.getRenderPitch();
         view.setRenderYaw(settings.getYawOffset());
         view.setRenderPitch(settings.getPitchOffset());
      }

   }

   /**
    * Returns its argument unchanged so catch blocks can write "throw passThrough(e)".
    */
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }

   /**
    * Runs on the first call through a site: it builds the real handle from the trailing key,
    * installs it as the site's target so later calls bypass this method, then completes the
    * current call by spreading the collected arguments into that handle.
    */
   private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      MethodHandle spreader;
      try {
         MethodHandle handle = makeHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The handle still carries the dropped long, so its parameter count equals
         // arguments.length and the spreader can take the whole array.
         spreader = handle.asSpreader(Object[].class, arguments.length);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

      try {
         return spreader.invoke(arguments);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Generic erasure makes the cast unchecked, so any Throwable, checked or not, is rethrown as
    * is; the declared RuntimeException return lets callers write "throw".
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Binds cell 0 once to a call site of type (int, long) -> String, then invokes its target with
    * id and key; a LinkageError during binding is stored and rethrown on every later call.
    */
   private static String decodeLabel(int id, long key) {
      Object cell = LinkageCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkageCell.store(0, LinkageCell.makeSite(siteBootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.store(0, null, error);
         }
      }

      try {
         return (String)((CallSite)((LinkageCell)cell).get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.rethrowUnchecked(thrown);
      }
   }

   /**
    * Cell 1 holds the static handle of this class with siteBootstrapType, looked up once; a lookup
    * failure becomes a stored LinkageError.
    */
   private static MethodHandle siteBootstrapHandle() {
      Object cell = LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkageCell.store(1, MethodHandles.lookup().findStatic(ImpactTracker.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.store(1, null, LinkageCell.toLinkageError(error));
         } catch (LinkageError error) {
            cell = LinkageCell.store(1, null, error);
         }
      }

      return (MethodHandle)((LinkageCell)cell).get();
   }

   /**
    * Matches bootstrapSite: (Lookup, String, MethodType) returning CallSite.
    */
   private static MethodType siteBootstrapType() {
      Class[] parameters = new Class[3];
      parameters[0] = Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Type expected of the label site's target: (int id, long key) returning String.
    */
   private static MethodType decodeType() {
      Class[] parameters = new Class[2];
      parameters[0] = Integer.TYPE;
      parameters[1] = Long.TYPE;
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Cell 2 holds the handle with invokeBootstrapType that bootstrapSite binds into each new site;
    * like cell 1, it is looked up once and any failure is memoized.
    */
   private static MethodHandle invokeBootstrapHandle() {
      Object cell = LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkageCell.store(2, MethodHandles.lookup().findStatic(ImpactTracker.class, "", invokeBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.store(2, null, LinkageCell.toLinkageError(error));
         } catch (LinkageError error) {
            cell = LinkageCell.store(2, null, error);
         }
      }

      return (MethodHandle)((LinkageCell)cell).get();
   }

   /**
    * Matches invokeBootstrap: (Lookup, MutableCallSite, String, MethodType, Object[]) returning
    * Object.
    */
   private static MethodType invokeBootstrapType() {
      Class[] parameters = new Class[5];
      parameters[0] = Lookup.class;
      parameters[1] = MutableCallSite.class;
      parameters[2] = String.class;
      parameters[3] = MethodType.class;
      parameters[4] = Object[].class;
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds either a value or the LinkageError raised while creating it; get returns the value or
    * throws the stored error.
    */
   private static final class LinkageCell {
      final Object value;
      final LinkageError error;
      /**
       * Three slots, indexed 0 to 2, that start empty and are each filled at most once.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

      /**
       * Uses a LinkageError cause directly; otherwise the more specific error wins, with
       * NoSuchField checked last, and the new error's cause is the original's cause or the
       * original itself.
       */
      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is Lookup, and casts its
       * result to the class in arguments[2]; any non-Error failure becomes a BootstrapMethodError.
       */
      static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
         throw (T)thrown;
      }

      /**
       * compareAndSet lets only the first store win; a thread that loses the race gets the cell
       * already stored, so all callers share one outcome.
       */
      static LinkageCell store(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Accepts the bootstrap result only if it is a CallSite whose target type equals the
       * MethodType passed as arguments[2]; Errors pass through unchanged and other Throwables are
       * wrapped in BootstrapMethodError.
       */
      static Object makeSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            if ((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite) {
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }
   }
}
