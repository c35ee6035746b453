/*
 * Links a set of graphics state commands and static fields once, in the constructor, and exposes
 * them through private instance wrappers and package-level static bridges. The constructor asks
 * BaseLink's staticMethodLink and staticFieldLink for each member, and picks one of two groups of
 * links depending on Config3.getCachedValue(). Each member name passed to those links comes from a
 * stringSiteN method. Each stringSiteN lazily builds a call site, caches it in
 * CallSiteLinkage.cells, and invokes it with an id and a long key. On its first call a site
 * resolves a Class, Method or Field from that key through decodeSlot and the two static tables
 * lookupNames and lookupCache. It then installs a direct method handle as its target, so later
 * calls skip resolution.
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
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

/**
 * Every link created here is bound through the BaseLink constructor call at the top of this
 * class's constructor, using Constants.GL_STATE as its argument.
 */
public class GlCommands extends BaseLink {
   public final ReflectiveInvoker3 unbindTexture;
   public final ReflectiveInvoker3 enableBlend;
   public final ReflectiveInvoker3 disableCullFace;
   /**
    * Not final, and is linked in both constructor branches with an int and a float parameter. No
    * wrapper or bridge below uses it.
    */
   public ReflectiveInvoker3 setLineWidth;
   public ReflectiveInvoker3 getProgram;
   public final ReflectiveInvoker3 disableDepthTest;
   public final ReflectiveInvoker3 setActiveTexture;
   public final ReflectiveInvoker3 disableScissor;
   public final ReflectiveInvoker3 enableCullFace;
   public final FieldAccessor getBuffer;
   /**
    * Assigned only in the constructor's else branch. When Config3.getCachedValue() is 35 or more
    * it stays null, so setPointSize and callSetPointSize rely on the other branch having run.
    */
   public ReflectiveInvoker3 setPointSize;
   /**
    * Static field link to an array whose element type is built by ClassIds.arrayOf, read through
    * getParams. It has no receiver, so reads pass null.
    */
   private final FieldAccessor getParams;
   /**
    * Static int field link read by getCount. The null passed as the target works because the
    * linked field is static.
    */
   private final FieldAccessor getCount;
   public ReflectiveInvoker3 bindVertexArray;
   /**
    * Null unless the constructor took the branch where Config3.getCachedValue() is at least 35, so
    * callers of texImage2D or callTexImage2D must check it first.
    */
   @Nullable
   public ReflectiveInvoker3 texImage2D;
   public final ReflectiveInvoker3 setPixelAlignment;
   public final ReflectiveInvoker3 setViewport;
   public final ReflectiveInvoker3 clearBuffers;
   /**
    * Holds decoded member descriptors, one per slot. A null entry means decodeSlot has not yet run
    * for that slot. Slot 1 is filled during static init, so decodeSlot skips it.
    */
   private static final String[] lookupNames;
   public final ReflectiveInvoker3 unbindVertexArray;
   public final ReflectiveInvoker3 setClearColor;
   public final ReflectiveInvoker3 flushCommands;
   public final ReflectiveInvoker3 disableBlend;
   public final ReflectiveInvoker3 setBlendColor;
   /**
    * Parallel to lookupNames. Each slot holds either a String still waiting to be decoded, or the
    * Class, Method or Field resolved from it. The resolvers replace the String with the resolved
    * member, so each slot is resolved at most once per process.
    */
   private static final Object[] lookupCache;
   public final ReflectiveInvoker3 bindFramebuffer;
   public final ReflectiveInvoker3 setDepthMask;
   public final ReflectiveInvoker3 unbindBuffer;

   /**
    * Static link, so the receiver is null and the four colour floats are passed through in order.
    * The result of the call is dropped.
    */
   private void applyClearColor(float red, float green, float blue, float alpha) {
      this.setClearColor.invokeAndDiscard((Object)null, red, green, blue, alpha);
   }

   private void disableCullFace() {
      this.disableCullFace.invokeAndDiscard((Object)null);
   }

   private void unbindVertexArray() {
      this.unbindVertexArray.invokeAndDiscard((Object)null);
   }

   private void disableBlend() {
      this.disableBlend.invokeAndDiscard((Object)null);
   }

   private void disableDepthTest() {
      this.disableDepthTest.invokeAndDiscard((Object)null);
   }

   /**
    * Uses the int-returning invoke so the linked static call's int result comes back without
    * boxing through a generic Object return.
    */
   private int getProgram() {
      return this.getProgram.invokeInt((Object)null);
   }

   /**
    * Builds a MutableCallSite of the requested type whose first target is the handle from
    * invokeHandle. That handle has the invokeType signature, taking the lookup, site, name, type
    * and an Object[] of call arguments. The remaining steps adapt it to the site's exact type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite callSite = new MutableCallSite(type);

      try {
         MethodHandle handle = invokeHandle();
         // Gathers all of the call site's own parameters into one Object[]. For a (int,long) site
         // the two values arrive as a two-element array after the four bound values.
         handle = handle.asCollector(Object[].class, type.parameterCount());
         // Pre-binds lookup, call site, name and type as the leading four arguments, so the
         // dispatcher receives them on every call through this target without the caller supplying
         // them.
         handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, callSite, name, type});
         // Casts the Object return and parameters to the site's declared type. Without this,
         // setTarget would reject the handle because its type must match the site exactly.
         handle = MethodHandles.explicitCastArguments(handle, type);
         callSite.setTarget(handle);
         return callSite;
      } catch (Exception e) {
         // Any failure while assembling the handle is reported with the requested name and method
         // type in the message, and the original exception kept as the cause.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private Object getBuffer() {
      return this.getBuffer.getObject((Object)null);
   }

   private void bindVertexArray() {
      this.bindVertexArray.invokeAndDiscard((Object)null);
   }

   /**
    * Depth-first search: tries members declared directly on owner, then each superinterface in
    * declaration order, recursing into their superinterfaces. The first match wins. It never
    * visits superclasses, so resolveMethod walks the class chain itself and uses this only for
    * interfaces.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         // getInterfaces returns an empty array for a class with no interfaces, so the loop simply
         // does nothing in that case.
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               method = findMethodInHierarchy(interfaces[index], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches only fields declared directly on owner, by name and exact type identity. A field
    * typed int does not match a request for Integer, and no widening or subtype match is made.
    */
   private static Field findField(Class owner, String name, Class<?> type) {
      Field[] declared = owner.getDeclaredFields();
      Field[] fields = declared;
      int count = declared.length;

      for(int index = 0; index < count; ++index) {
         Field field = fields[index];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Same interface-first recursion as findMethodInHierarchy but for fields. A field reached
    * through two interfaces is returned from whichever interface is listed first.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               Field inherited = findFieldInHierarchy(interfaces[index], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private void setDepthMask(boolean flag) {
      this.setDepthMask.invokeAndDiscard((Object)null, flag);
   }

   private void unbindTexture() {
      this.unbindTexture.invokeAndDiscard((Object)null);
   }

   private void unbindBuffer() {
      this.unbindBuffer.invokeAndDiscard((Object)null);
   }

   private void setPointSize(float size) {
      this.setPointSize.invokeAndDiscard((Object)null, size);
   }

   private void bindFramebuffer() {
      this.bindFramebuffer.invokeAndDiscard((Object)null);
   }

   /**
    * Must run after both arrays are allocated in the static initializer. Slot 1 is pre-resolved to
    * the primitive int class with its name already set, so decodeSlot and resolveClass return it
    * directly. The other four slots start as strings that are decoded on first use.
    */
   private static void initLookupTables() {
      Object[] cache = lookupCache;
      cache[0] = "";
      cache[1] = Integer.TYPE;
      lookupNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private void enableBlend() {
      this.enableBlend.invokeAndDiscard((Object)null);
   }

   private void enableCullFace() {
      this.enableCullFace.invokeAndDiscard((Object)null);
   }

   private void flushCommands() {
      this.flushCommands.invokeAndDiscard((Object)null);
   }

   private void disableScissor() {
      this.disableScissor.invokeAndDiscard((Object)null);
   }

   private void setPixelAlignment(int alignment) {
      this.setPixelAlignment.invokeAndDiscard((Object)null, alignment);
   }

   private void setBlendColor(float red, float green, float blue, float alpha) {
      this.setBlendColor.invokeAndDiscard((Object)null, red, green, blue, alpha);
   }

   /**
    * Nine arguments are passed in the same order as the wrapper's parameters. Calling this while
    * texImage2D is null, in the else branch of the constructor, throws before any link is reached.
    */
   private void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, IntBuffer pixels) {
      this.texImage2D.invokeAndDiscard((Object)null, target, level, internalFormat, width, height, border, format, type, pixels);
   }

   private void setActiveTexture(int texture) {
      this.setActiveTexture.invokeAndDiscard((Object)null, texture);
   }

   private void setViewport(int x, int y, int width, int height) {
      this.setViewport.invokeAndDiscard((Object)null, x, y, width, height);
   }

   private int getCount() {
      return this.getCount.getInt((Object)null);
   }

   /**
    * Package-level static bridges from here on let code outside this class reach the private
    * wrappers. Each takes the instance explicitly and forwards its arguments unchanged.
    */
   static int callGetProgram(GlCommands commands) {
      return commands.getProgram();
   }

   static void callSetBlendColor(GlCommands commands, float red, float green, float blue, float alpha) {
      commands.setBlendColor(red, green, blue, alpha);
   }

   static void callTexImage2D(GlCommands commands, int target, int level, int internalFormat, int width, int height, int border, int format, int type, IntBuffer pixels) {
      commands.texImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
   }

   static void callEnableCullFace(GlCommands commands) {
      commands.enableCullFace();
   }

   static void callSetDepthMask(GlCommands commands, boolean flag) {
      commands.setDepthMask(flag);
   }

   static void callSetPointSize(GlCommands commands, float size) {
      commands.setPointSize(size);
   }

   static void callDisableScissor(GlCommands commands) {
      commands.disableScissor();
   }

   static void callUnbindVertexArray(GlCommands commands) {
      commands.unbindVertexArray();
   }

   static void callEnableBlend(GlCommands commands) {
      commands.enableBlend();
   }

   static void callUnbindBuffer(GlCommands commands) {
      commands.unbindBuffer();
   }

   static int callGetCount(GlCommands commands) {
      return commands.getCount();
   }

   static void callFlushCommands(GlCommands commands) {
      commands.flushCommands();
   }

   static void callSetViewport(GlCommands commands, int x, int y, int width, int height) {
      commands.setViewport(x, y, width, height);
   }

   static void callUnbindTexture(GlCommands commands) {
      commands.unbindTexture();
   }

   static Object callGetBuffer(GlCommands commands) {
      return commands.getBuffer();
   }

   /**
    * Forwards to applyClearColor rather than a method with the bridge's own name. The link used is
    * the setClearColor field either way.
    */
   static void callSetClearColor(GlCommands commands, float red, float green, float blue, float alpha) {
      commands.applyClearColor(red, green, blue, alpha);
   }

   static void callDisableDepthTest(GlCommands commands) {
      commands.disableDepthTest();
   }

   static void callDisableBlend(GlCommands commands) {
      commands.disableBlend();
   }

   static void callSetActiveTexture(GlCommands commands, int texture) {
      commands.setActiveTexture(texture);
   }

   static void callDisableCullFace(GlCommands commands) {
      commands.disableCullFace();
   }

   /**
    * Returns whatever array the linked static field currently holds. No copy is made here, so
    * callers see later writes to it.
    */
   static Object[] callGetParams(GlCommands commands) {
      return commands.getParams();
   }

   static void callBindVertexArray(GlCommands commands) {
      commands.bindVertexArray();
   }

   // Decodes the cached name of a slot with a mask derived from the key.
   private static int decodeSlot(long key) {
      // The slot index is the key's top 18 bits, and it must fall within 0 to 4 because both
      // tables hold five entries. Any larger value throws ArrayIndexOutOfBoundsException on the
      // next line.
      int slot = (int)(key >>> 46);
      if (lookupNames[slot] != null) {
         return slot;
      }

      // A slot whose entry is already a Class, Method or Field has nothing left to decode, so its
      // index is returned without touching lookupNames.
      Object cached = lookupCache[slot];
      if (!(cached instanceof String)) {
         return slot;
      }

      int shift;
      // Bits 42 to 47 of the key choose one of 64 shift values, 0 to 63, from the table below. The
      // default arm covers selector 63, the only value not listed.
      switch ((int)(key >>> 42 & 63L)) {
         case 0: shift = 6; break;
         case 1: shift = 59; break;
         case 2: shift = 30; break;
         case 3: shift = 5; break;
         case 4: shift = 1; break;
         case 5: shift = 42; break;
         case 6: shift = 23; break;
         case 7: shift = 62; break;
         case 8: shift = 26; break;
         case 9: shift = 45; break;
         case 10: shift = 9; break;
         case 11: shift = 44; break;
         case 12: shift = 2; break;
         case 13: shift = 51; break;
         case 14: shift = 21; break;
         case 15: shift = 38; break;
         case 16: shift = 43; break;
         case 17: shift = 55; break;
         case 18: shift = 33; break;
         case 19: shift = 39; break;
         case 20: shift = 18; break;
         case 21: shift = 0; break;
         case 22: shift = 36; break;
         case 23: shift = 37; break;
         case 24: shift = 17; break;
         case 25: shift = 32; break;
         case 26: shift = 7; break;
         case 27: shift = 56; break;
         case 28: shift = 16; break;
         case 29: shift = 34; break;
         case 30: shift = 50; break;
         case 31: shift = 15; break;
         case 32: shift = 40; break;
         case 33: shift = 31; break;
         case 34: shift = 19; break;
         case 35: shift = 11; break;
         case 36: shift = 27; break;
         case 37: shift = 14; break;
         case 38: shift = 46; break;
         case 39: shift = 22; break;
         case 40: shift = 63; break;
         case 41: shift = 28; break;
         case 42: shift = 61; break;
         case 43: shift = 25; break;
         case 44: shift = 3; break;
         case 45: shift = 12; break;
         case 46: shift = 24; break;
         case 47: shift = 4; break;
         case 48: shift = 29; break;
         case 49: shift = 41; break;
         case 50: shift = 60; break;
         case 51: shift = 48; break;
         case 52: shift = 20; break;
         case 53: shift = 10; break;
         case 54: shift = 58; break;
         case 55: shift = 8; break;
         case 56: shift = 13; break;
         case 57: shift = 54; break;
         case 58: shift = 49; break;
         case 59: shift = 47; break;
         case 60: shift = 35; break;
         case 61: shift = 53; break;
         case 62: shift = 52; break;
         default: shift = 57; break;
      }

      // Six 7-bit fields are taken from the low 42 bits of the key, most significant first, so
      // masks[0] uses bits 35 to 41 and masks[5] uses bits 0 to 6. The shift is subtracted from
      // each with wraparound modulo 128. For example, a field of 10 with a shift of 30 gives -20,
      // which wraps to 108.
      int[] masks = new int[6];
      for(int index = 0; index < 6; ++index) {
         int mask = (int)(key >>> 7 * (5 - index) & 127L) - shift;
         if (mask < 0) {
            mask += 128;
         }

         masks[index] = mask;
      }

      // Characters are XORed with the six masks in rotation, so character 7 uses masks[1]. The
      // first zero mask met stops the loop and leaves every later character untouched.
      char[] chars = ((String)cached).toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int mask = masks[index % masks.length];
         if (mask == 0) {
            break;
         }

         chars[index] ^= mask;
      }

      // Stores the decoded text while the String stays in lookupCache. The resolvers use that
      // String as the sign that the slot still needs resolving.
      lookupNames[slot] = new String(chars);
      return slot;
   }

   /**
    * The decoded descriptor holds the owner class key in base 36, character 8, the field name,
    * character 8, then the field type key in base 36. Each key is turned into a Class by
    * resolveClass, which may decode further slots.
    */
   private static Field resolveField(long key) {
      int slot = decodeSlot(key);
      Object cached = lookupCache[slot];
      if (cached instanceof String) {
         String descriptor = lookupNames[slot];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int nameStart = separator + 1;
         separator = descriptor.indexOf(8, nameStart);
         String name = descriptor.substring(nameStart, separator);
         separator += 1;
         Class type = resolveClass(Long.parseLong(descriptor.substring(separator), 36));

         Class current = owner;
         // Walks the superclass chain, checking declared fields and then each interface tree at
         // every level. The first hit is cached into the slot so later calls return it at the
         // final cast.
         while(true) {
            Field field = findField(current, name, type);
            if (field != null) {
               lookupCache[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  Field inherited = findFieldInHierarchy(interfaces[index], name, type);
                  if (inherited != null) {
                     lookupCache[slot] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching java.lang.Object without a match ends the search, with a message built from
            // the owner, type and field name.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass does not end the search here. It continues from the class resolved
            // from the fixed key.
            if (current == null) {
               current = resolveClass(279553326066152L);
            }
         }
      }

      return (Field)cached;
   }

   /**
    * Matches by name, exact return type, parameter count and each parameter type by identity. A
    * method declared (int) is not returned for a request of (long) or (Integer). Only the owner's
    * own declared methods are checked, including non-public ones.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] declared = owner.getDeclaredMethods();
      Method[] methods = declared;
      int count = declared.length;

      for(int index = 0; index < count; ++index) {
         Method method = methods[index];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == parameterCount) {
               int position = 0;
               while(true) {
                  if (position >= parameterCount) {
                     return method;
                  }

                  if (types[position] != parameterTypes[position]) {
                     break;
                  }

                  ++position;
               }
            }
         }
      }

      return null;
   }

   private void clearBuffers() {
      this.clearBuffers.invokeAndDiscard((Object)null);
   }

   // After the name come the parameter types and then the return type, each ended by char 8.
   private static Method resolveMethod(long key) {
      // Resolved methods are cached in the slot just like fields, so only the first call for a key
      // does the parsing and searching below.
      int slot = decodeSlot(key);
      Object cached = lookupCache[slot];
      if (cached instanceof String) {
         String descriptor = lookupNames[slot];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         ++separator;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);

         // Counts the character-8 terminators after the name's own separator. Each iteration of
         // the do-while finds one more, and indexOf returning -1 ends the count.
         int typeCount = -1;
         int position = nameEnd;
         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount;
         // The last type is the return type, so a descriptor with three types after the name
         // yields two parameter types and one return type.
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         Class type = null;
         int start = nameEnd + 1;

         // After this loop, type holds the last parsed class, which is the return type used by
         // findMethod.
         for(int index = 0; index < typeCount; ++index) {
            int end = descriptor.indexOf(8, start);
            type = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (index < parameterCount) {
               parameterTypes[index] = type;
            }

            start = end + 1;
         }

         Class current = owner;
         // First pass: declared methods up the superclass chain only. It stops at java.lang.Object
         // or at a class with no superclass.
         while(true) {
            Method method = findMethod(current, name, type, parameterCount, parameterTypes);
            if (method != null) {
               lookupCache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(279553326066152L);
               break;
            }
         }

         // Second pass: starting again at the owner, it searches each class's interface trees in
         // turn while walking the superclass chain. An interface default or abstract method is
         // therefore found only after no class in the chain declares a match.
         Class searched = owner;
         while(true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  Method method = findMethodInHierarchy(interfaces[index], name, type, parameterCount, parameterTypes);
                  if (method != null) {
                     lookupCache[slot] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(279553326066152L);
            }
         }

         // The failure message lists owner, return type, name and comma-separated parameter types,
         // for example "NoSuchMethodException in A int m(int, float)".
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');

         int index = 0;
         while(index < parameterCount) {
            message.append(parameterTypes[index].getName());
            if (++index < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private Object[] getParams() {
      return this.getParams.getObjectArray((Object)null);
   }

   // The first character of the name selects the kind of member handle.
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
      // Field kinds are 'Y', 'j', 't' and character code 212, which map to instance getter,
      // instance setter, static getter and static setter. Any other first character is treated as
      // a method.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'Y' && kind != 'j' && kind != 't' && kind != 212) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // Character code 200 selects a virtual lookup and 198 a static one. Every other method
            // kind uses findSpecial with the owner as the special caller, which requires the
            // lookup to have private access to that owner.
            if (kind == 200) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 198) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'Y') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 'j') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 't') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // Appends an ignored long parameter at the end. The handle then accepts the call site's
         // trailing key argument while the member itself receives only the leading arguments.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The wrapper message names the exception class, the member if one was resolved (or "
         // null "), and the exception text. The cause itself is not attached.
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments) {
      try {
         // The last element of the collected arguments is always the long key, boxed to Long by
         // the collector in bootstrap.
         MethodHandle handle = createHandle(lookup, callSite, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         // The site's target is replaced before the first invocation completes, so every later
         // call through this site goes straight to the resolved member without coming back here.
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // This first call runs the resolved handle directly, spreading the same argument array,
         // including the key that dropArguments ignores.
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Any failure, checked or not, propagates unchanged because rethrowUnchecked throws it
         // directly. The throw keyword only satisfies the compiler's flow check.
         throw rethrowUnchecked(thrown);
      }
   }

   private static RenderException passException(RenderException exception) {
      return exception;
   }

   /**
    * Uses Class.forName on the decoded name and caches the resulting Class in the slot. Slot 1
    * already holds a Class, so it skips straight to the cast at the end.
    */
   private static Class resolveClass(long key) {
      int slot = decodeSlot(key);
      Object cached = lookupCache[slot];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(lookupNames[slot]);
            lookupCache[slot] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         // A lookup failure is rethrown as a RuntimeException whose message is the original
         // exception's toString.
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * The unchecked generic cast is erased at runtime, so any Throwable, including checked ones, is
    * thrown as is without a throws clause on callers.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   public GlCommands() {
      super(Constants.GL_STATE);
      // Each link's member name comes from a string call site fed a sequential id, 4070 to 4110,
      // and one shared key. The links in this first group are made whatever the configuration
      // value is.
      this.setPixelAlignment = this.staticMethodLink(stringSite0(4070, 289186437908170L), true, Void.TYPE, Integer.TYPE);
      this.unbindVertexArray = this.staticMethodLink(stringSite1(4071, 289186437908170L), true, Void.TYPE, new Class[0]);
      this.flushCommands = this.staticMethodLink(stringSite2(4072, 289186437908170L), true, Void.TYPE, new Class[0]);
      this.setDepthMask = this.staticMethodLink(stringSite3(4073, 289186437908170L), true, Void.TYPE, Boolean.TYPE);
      this.clearBuffers = this.staticMethodLink(stringSite4(4074, 289186437908170L), true, Void.TYPE, new Class[0]);
      this.bindFramebuffer = this.staticMethodLink(stringSite5(4075, 289186437908170L), true, Void.TYPE, new Class[0]);
      this.enableBlend = this.staticMethodLink(stringSite6(4076, 289186437908170L), true, Void.TYPE, new Class[0]);
      this.unbindTexture = this.staticMethodLink(stringSite7(4077, 289186437908170L), true, Void.TYPE, new Class[0]);
      // Linked with an int and a float parameter, unlike the one-float setPointSize linked in the
      // else branch.
      this.setLineWidth = this.staticMethodLink(stringSite8(4078, 289186437908170L), true, Void.TYPE, Integer.TYPE, Float.TYPE);
      this.bindVertexArray = this.staticMethodLink(stringSite9(4079, 289186437908170L), true, Void.TYPE, new Class[0]);
      // At 35 or above, this group links texImage2D and leaves setPointSize null. The else branch
      // does the reverse. Both groups assign every final field, which Java requires before the
      // constructor ends.
      if (Config3.getCachedValue() >= 35) {
         this.setBlendColor = this.staticMethodLink(stringSite10(4080, 289186437908170L), true, Void.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE);
         this.disableDepthTest = this.staticMethodLink(stringSite11(4081, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.disableScissor = this.staticMethodLink(stringSite12(4082, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.disableBlend = this.staticMethodLink(stringSite13(4083, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.enableCullFace = this.staticMethodLink(stringSite14(4084, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.disableCullFace = this.staticMethodLink(stringSite15(4085, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.unbindBuffer = this.staticMethodLink(stringSite16(4086, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.setClearColor = this.staticMethodLink(stringSite17(4087, 289186437908170L), true, Void.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE);
         // Field links receive only the expected field type, with no parameter list, unlike the
         // method links around them.
         this.getCount = this.staticFieldLink(stringSite18(4088, 289186437908170L), true, Integer.TYPE);
         this.getBuffer = this.staticFieldLink(stringSite19(4089, 289186437908170L), true, Constants.GL_BLEND_STATE);
         this.getParams = this.staticFieldLink(stringSite20(4090, 289186437908170L), true, ClassIds.arrayOf(Constants.GL_TEXTURE_STATE));
         this.setActiveTexture = this.staticMethodLink(stringSite21(4091, 289186437908170L), true, Void.TYPE, Integer.TYPE);
         this.setViewport = this.staticMethodLink(stringSite22(4092, 289186437908170L), true, Void.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
         this.texImage2D = this.staticMethodLink(stringSite23(4093, 289186437908170L), true, Void.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, IntBuffer.class);
         this.getProgram = this.staticMethodLink(stringSite24(4094, 289186437908170L), true, Integer.TYPE, new Class[0]);
      } else {
         boolean enabled;
         try {
            // A RenderException from the license query is rethrown through passException. Only the
            // second argument of the setBlendColor link below depends on the answer.
            enabled = AppController.current.isLicensed();
         } catch (RenderException e) {
            throw passException(e);
         }

         if (enabled) {
            this.setBlendColor = this.staticMethodLink(stringSite25(4095, 289186437908170L), true, Void.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE);
         } else {
            // Uses LinkDefaults.required as the second argument, where every other link in the
            // constructor passes true. It also uses a different string site and id.
            this.setBlendColor = this.staticMethodLink(stringSite26(4096, 289186437908170L), LinkDefaults.required, Void.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE);
         }

         this.disableDepthTest = this.staticMethodLink(stringSite27(4097, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.disableScissor = this.staticMethodLink(stringSite28(4098, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.disableBlend = this.staticMethodLink(stringSite29(4099, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.enableCullFace = this.staticMethodLink(stringSite30(4100, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.disableCullFace = this.staticMethodLink(stringSite31(4101, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.unbindBuffer = this.staticMethodLink(stringSite32(4102, 289186437908170L), true, Void.TYPE, new Class[0]);
         this.setClearColor = this.staticMethodLink(stringSite33(4103, 289186437908170L), true, Void.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE);
         this.getCount = this.staticFieldLink(stringSite34(4104, 289186437908170L), true, Integer.TYPE);
         this.getBuffer = this.staticFieldLink(stringSite35(4105, 289186437908170L), true, Constants.GL_BLEND_STATE);
         this.getParams = this.staticFieldLink(stringSite36(4106, 289186437908170L), true, ClassIds.arrayOf(Constants.GL_TEXTURE_STATE));
         this.setActiveTexture = this.staticMethodLink(stringSite37(4107, 289186437908170L), true, Void.TYPE, Integer.TYPE);
         this.setViewport = this.staticMethodLink(stringSite38(4108, 289186437908170L), true, Void.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
         this.getProgram = this.staticMethodLink(stringSite39(4109, 289186437908170L), true, Integer.TYPE, new Class[0]);
         this.setPointSize = this.staticMethodLink(stringSite40(4110, 289186437908170L), true, Void.TYPE, Float.TYPE);
      }
   }

   /**
    * Uses cell 0. The first call builds the site by running the handle from bootstrapHandle with a
    * lookup, a name and the (int,long)String type. Later calls reuse the cached site, or rethrow
    * the cached LinkageError if building it failed.
    */
   private static String stringSite0(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(0, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         // invokeExact needs the call's static type to match the target type exactly. The String
         // cast and the int and long arguments make the call's type (int,long)String, which is the
         // type CallSiteLinkage.site checked.
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Whatever the call site throws, including LinkageError from a failed link cached by
         // keep, passes through unchanged.
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   /**
    * Cell 1 caches a handle to a static method of this class with bootstrapType's signature,
    * shared by every stringSite. A reflective lookup failure is converted into a LinkageError by
    * failure before it is cached.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(GlCommands.class, "", bootstrapType());
            linked = CallSiteLinkage.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, String, MethodType) returning CallSite, matching the parameters that
    * CallSiteLinkage.site receives as its arguments.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Every string site has this type, so CallSiteLinkage.site checks each built site's target
    * against (int,long)String.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Cell 2, because cell 1 holds the shared bootstrap handle. Its result names the member for the
    * unbindVertexArray link.
    */
   private static String stringSite1(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(2, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite2(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(3, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite3(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(4, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   /**
    * Cell 5 caches a handle to a static method with invokeType's signature, which bootstrap wraps
    * as every new site's first target. Like cell 1, a lookup failure is cached and rethrown on
    * each later call.
    */
   private static MethodHandle invokeHandle() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(GlCommands.class, "", invokeType());
            linked = CallSiteLinkage.keep(5, handle, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(5, (Object)null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Lookup, MutableCallSite, String, MethodType and an Object[] of call arguments, returning
    * Object. These are the four values bootstrap pre-binds plus the array it collects.
    */
   private static MethodType invokeType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 6, because cell 5 is taken by the dispatcher handle. From here on each stringSiteN uses
    * cell N+2.
    */
   private static String stringSite4(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(6, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite5(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(7, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite6(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(8, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite7(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(9, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   /**
    * Its result names the member for the setLineWidth link, the only link with an int and a float
    * parameter.
    */
   private static String stringSite8(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(10, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite9(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(11, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   /**
    * Used only in the branch where the configuration value is at least 35, for setBlendColor.
    */
   private static String stringSite10(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(12, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(12, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite11(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(13, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite12(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(14, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(14, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite13(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(15, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite14(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(16, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(16, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite15(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(17);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(17, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(17, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite16(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(18);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(18, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(18, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite17(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(19);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(19, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(19, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite18(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(20);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(20, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(20, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite19(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(21);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(21, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(21, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite20(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(22);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(22, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(22, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite21(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(23);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(23, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(23, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite22(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(24);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(24, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(24, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   /**
    * Names the nine-argument texImage2D link, the only link taking an IntBuffer.
    */
   private static String stringSite23(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(25);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(25, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(25, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite24(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(26);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(26, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(26, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   /**
    * Names setBlendColor when isLicensed returns true. stringSite26 is used otherwise.
    */
   private static String stringSite25(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(27);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(27, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(27, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   /**
    * Names the setBlendColor link made with LinkDefaults.required when the license check returns
    * false.
    */
   private static String stringSite26(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(28);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(28, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(28, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite27(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(29);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(29, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(29, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite28(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(30);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(30, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(30, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite29(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(31);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(31, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(31, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite30(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(32);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(32, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(32, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite31(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(33);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(33, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(33, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite32(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(34);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(34, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(34, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite33(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(35);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(35, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(35, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite34(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(36);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(36, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(36, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite35(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(37);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(37, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(37, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite36(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(38);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(38, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(38, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite37(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(39);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(39, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(39, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite38(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(40);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(40, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(40, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite39(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(41);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(41, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(41, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   /**
    * Uses cell 42, the last of the 43 cells. Its result names the setPointSize link, which exists
    * only in the else branch.
    */
   private static String stringSite40(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(42);
      if (linked == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(42, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(42, (Object)null, error);
         }
      }

      String result;
      try {
         CallSite callSite = (CallSite)linked.get();
         result = (String)callSite.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   static {
      // Both arrays must be assigned before initLookupTables runs, because it writes into them
      // through the static fields.
      lookupNames = new String[5];
      lookupCache = new Object[5];
      initLookupTables();
   }

   /**
    * Holds one lazily made value per cell, or the LinkageError from making it. Cell 0 and cells 2
    * to 42 hold string call sites, cell 1 the bootstrap handle and cell 5 the dispatcher handle.
    */
   private static final class CallSiteLinkage {
      /**
       * Sized 43 to cover cell indices 0 to 42. An index outside that range throws
       * IndexOutOfBoundsException.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(43);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null lets the first thread to finish win. Racing threads each build a
       * value, but all of them then read back and use the single stored entry. A failure stored
       * here is never retried.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      /**
       * A cached failure is rethrown as the same LinkageError instance on every call, so a broken
       * link keeps failing the same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with the given arguments and accepts only a CallSite whose target type
       * equals the third argument. Errors pass through as is, and any other Throwable is wrapped
       * in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Requires a bootstrap with at least two parameters and a Lookup first. Its result is passed
       * through an identity handle of the class in arguments[2], which casts or converts it to
       * that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               Object result = identity.invoke(bootstrap.invokeWithArguments(arguments));
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause when there is one. Otherwise it maps the exception type:
       * illegal access to IllegalAccessError, missing method to NoSuchMethodError, missing field
       * to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the reflective exception's own cause if it has one,
            // otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Throws its argument unchanged through an erased generic cast. This lets checked throwables
       * from invokeExact leave the stringSite methods without a throws clause.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
