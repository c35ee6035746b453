/*
 * Draws a fixed 110 by 8 panel that shows the index with a label text and then a second text just
 * after it, both at 0.8 scale. The label strings come from three helper methods, each of which
 * lazily builds a mutable call site through a bootstrap found by reflection and keeps the site, or
 * the linkage failure, in a LinkCell slot. On its first call a site runs bootstrapSpread. That
 * method reads the trailing long key, resolves a class member through decodeIndex and the resolve
 * methods, relinks the site to a direct handle and invokes it. Resolved members replace their
 * String entries in constants, so later lookups skip decoding.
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

public class Overlay extends Component2 {

   /**
    * Decoded text per slot; a non-null entry tells decodeIndex that the slot needs no more work.
    */
   private static final String[] strings = new String[0x5];
   /**
    * Per-slot entry that starts as a String, or as a ready value such as Integer.TYPE in slot 1,
    * and is replaced by the resolved Class, Field or Method; a String here means the slot is not
    * yet resolved.
    */
   private static final Object[] constants = new Object[0x5];
   static {
      // Must run before any resolve call, since decodeIndex and resolveClass read both arrays.
      initConstants();
   }

   /**
    * Number drawn at the start of the first label and included in the width measurement that
    * places the second.
    */
   private int index;

   /**
    * Searches only methods declared on owner itself, including non-public ones, and requires exact
    * identity of the return and parameter types, so a subtype or boxed type does not match.
    * Returns null when nothing fits; the callers walk superclasses and interfaces themselves.
    */
   private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount,
         Class<?>[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class<?>[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == paramCount) {
               boolean matches = true;

               for (int i = 0; i < paramCount; i++) {
                  if (actualTypes[i] != paramTypes[i]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   @Override
   public void onEvent(CallSiteLinker event) {
   }

   /**
    * Runs on the first invocation of a call site built by bootstrap and receives every call
    * argument packed in args. The last argument is the long key that names the member. After
    * linking, the site target becomes the direct handle cast to the site type, so later calls skip
    * this method; this first call is finished by spreading args back into the handle.
    */
   private static Object bootstrapSpread(Lookup lookup, MutableCallSite site, String name, MethodType type,
         Object[] args) {
      try {
         long key = (Long) args[args.length - 1];
         MethodHandle handle = createHandle(lookup, site, name, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // asSpreader unpacks all args.length elements, including the key, which the handle from
         // createHandle accepts and drops.
         return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // rethrow lets checked throwables from the handle escape unchanged instead of wrapped.
         throw rethrow(thrown);
      }
   }

   /**
    * Fills the five slots the keys refer to. Slot 1 holds a ready primitive class and already has
    * its text in strings, so decodeIndex returns it without decoding.
    */
   private static void initConstants() {
      constants[0x0] = "";
      constants[0x1] = Integer.TYPE;
      strings[0x1] = "java/lang/Integer";
      constants[0x2] = "";
      constants[0x3] = "";
      constants[0x4] = "";
   }

   @Override
   public void render() {

      // Both renderers use the same 0.8 scale; the first one is also used to measure where the
      // second text starts.
      TextRenderer timeLabelRenderer = getRenderer(0.8D);

      TextRenderer remainingLabelRenderer = getRenderer(0.8D);

      // The first text is the index followed by a looked-up suffix, drawn 10 units right of and 1
      // unit below the component origin.
      timeLabelRenderer.drawStringPacked(index
            + firstLabelSuffix(10150, 317920080382136L), this.getX() + 10.0D, this.getY() + 1.0D, Palette.labelColor);
      // The second text starts after the cached width of the index plus the string from
      // measuredLabelSuffix, which is fetched through its own call site rather than reused from
      // the line above.
      remainingLabelRenderer.drawStringPacked(secondLabelText(10151, 317920080382136L),
            this.getX() + 10.0D + timeLabelRenderer.getCachedStringWidth(this.index
                  + measuredLabelSuffix(10152, 317920080382136L)), this.getY() + 1.0D, Palette.valueColor);
   }

   /**
    * Creates a call site whose first target funnels into bootstrapSpread: the call arguments are
    * collected into one Object[] of type.parameterCount() elements, and the first four
    * bootstrapSpread parameters are bound to this lookup, site, name and type. For a site typed
    * (int,long)String, a call with (10150, k) reaches bootstrapSpread with args {10150, k}.
    * explicitCastArguments adapts the Object result to the return type of the site.
    */
   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle spreadHandle = MethodHandles.insertArguments(handleSpread()
               .asCollector(Object[].class, type.parameterCount()), 0x0, lookup, site, name, type);

         MethodHandle target = MethodHandles.explicitCastArguments(spreadHandle, type);

         site.setTarget(target);
      } catch (Exception e) {
         // Any failure while building the adapter is reported with the member name and site type.
         throw new RuntimeException(new StringBuilder().append("")
               .append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }

      return site;
   }

   @Override
   public double getWidth() {
      return 110.0D;
   }

   /**
    * Checks the methods declared on owner first, then each directly implemented interface
    * depth-first in declaration order, and stops at the first match; superclasses are not visited
    * here.
    */
   private static Method findMethodInHierarchy(Class<?> owner, String name, Class<?> returnType, int paramCount,
         Class<?>[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0x0; i < interfaces.length; i++) {
            method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
            if (method != null) {
               return method;
            }
         }
      }
      return null;
   }

   /**
    * Matches the name and the exact field type among fields declared on owner alone, returning the
    * first hit or null.
    */
   private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
      Field[] fields = owner.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   @Override
   public double getHeight() {
      return 8.0D;
   }

   @Override
   public void onResize() {
   }

   /**
    * Turns a key into a Class. A String entry means the slot is unresolved, so the decoded text
    * from strings is loaded with Class.forName and stored back; any other entry is returned as the
    * cached class. Loading failures become a RuntimeException carrying only the exception text.
    */
   private static Class<?> resolveClass(long key) {
      int slot = decodeIndex(key);
      Object cached = constants[slot];
      try {
         if (cached instanceof String) {
            Class<?> resolved = Class.forName(strings[slot]);
            constants[slot] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      return (Class) cached;
   }

   @Override
   public void onStart() {
   }

   @Override
   public void onStop() {
   }

   /**
    * Returns the slot held in the top 18 bits of key (key >>> 46), first making sure strings holds
    * the decoded text for that slot. A slot that already has decoded text, or whose constants
    * entry is no longer a String, is returned at once.
    */
   private static int decodeIndex(long key) {
      int slot = (int) (key >>> 0x2e);
      if (strings[slot] != null) {
         return slot;
      }
      Object encoded = constants[slot];
      if (!(encoded instanceof String)) {
         return slot;
      }
      int shift;
      // Bits 42 to 47 of key form a 6-bit selector that picks a fixed offset from this table;
      // values 0 to 62 have their own case and 63 falls to default.
      switch ((int) ((key >>> 0x2a) & 0x3fL)) {
      case 0x0:
         shift = 0x24;
         break;
      case 0x1:
         shift = 0xf;
         break;
      case 0x2:
         shift = 0x2;
         break;
      case 0x3:
         shift = 0x37;
         break;
      case 0x4:
         shift = 0x11;
         break;
      case 0x5:
         shift = 0x8;
         break;
      case 0x6:
         shift = 0x36;
         break;
      case 0x7:
         shift = 0x30;
         break;
      case 0x8:
         shift = 0x9;
         break;
      case 0x9:
         shift = 0x2e;
         break;
      case 0xa:
         shift = 0x5;
         break;
      case 0xb:
         shift = 0x15;
         break;
      case 0xc:
         shift = 0x1f;
         break;
      case 0xd:
         shift = 0x25;
         break;
      case 0xe:
         shift = 0x1e;
         break;
      case 0xf:
         shift = 0xb;
         break;
      case 0x10:
         shift = 0x3c;
         break;
      case 0x11:
         shift = 0x1d;
         break;
      case 0x12:
         shift = 0x27;
         break;
      case 0x13:
         shift = 0x2a;
         break;
      case 0x14:
         shift = 0x3f;
         break;
      case 0x15:
         shift = 0x16;
         break;
      case 0x16:
         shift = 0x19;
         break;
      case 0x17:
         shift = 0x10;
         break;
      case 0x18:
         shift = 0xc;
         break;
      case 0x19:
         shift = 0x3d;
         break;
      case 0x1a:
         shift = 0x22;
         break;
      case 0x1b:
         shift = 0x1;
         break;
      case 0x1c:
         shift = 0x17;
         break;
      case 0x1d:
         shift = 0x1b;
         break;
      case 0x1e:
         shift = 0x35;
         break;
      case 0x1f:
         shift = 0x29;
         break;
      case 0x20:
         shift = 0x32;
         break;
      case 0x21:
         shift = 0x34;
         break;
      case 0x22:
         shift = 0x39;
         break;
      case 0x23:
         shift = 0x1a;
         break;
      case 0x24:
         shift = 0x3a;
         break;
      case 0x25:
         shift = 0x1c;
         break;
      case 0x26:
         shift = 0x4;
         break;
      case 0x27:
         shift = 0x28;
         break;
      case 0x28:
         shift = 0x3;
         break;
      case 0x29:
         shift = 0xe;
         break;
      case 0x2a:
         shift = 0x31;
         break;
      case 0x2b:
         shift = 0x20;
         break;
      case 0x2c:
         shift = 0x2b;
         break;
      case 0x2d:
         shift = 0x2c;
         break;
      case 0x2e:
         shift = 0x7;
         break;
      case 0x2f:
         shift = 0x12;
         break;
      case 0x30:
         shift = 0x2d;
         break;
      case 0x31:
         shift = 0x21;
         break;
      case 0x32:
         shift = 0x6;
         break;
      case 0x33:
         shift = 0xd;
         break;
      case 0x34:
         shift = 0x3b;
         break;
      case 0x35:
         shift = 0x38;
         break;
      case 0x36:
         shift = 0x26;
         break;
      case 0x37:
         shift = 0xa;
         break;
      case 0x38:
         shift = 0x2f;
         break;
      case 0x39:
         shift = 0x13;
         break;
      case 0x3a:
         shift = 0x33;
         break;
      case 0x3b:
         shift = 0x0;
         break;
      case 0x3c:
         shift = 0x18;
         break;
      case 0x3d:
         shift = 0x23;
         break;
      case 0x3e:
         shift = 0x14;
         break;
      default:
         shift = 0x3e;
      }
      int offset = shift;
      // Bits 0 to 41 are read as six 7-bit parts, most significant first, with part i taken from
      // bit 7*(5-i) upward. Each part minus the offset is wrapped into 0..127; for example, a part
      // of 5 with offset 9 gives -4, which becomes 124.
      int[] keyBytes = new int[0x6];
      for (int i = 0x0; i < 0x6; i++) {
         byte part = (byte) ((key >>> (0x7 * (0x5 - i))) & 0x7fL);
         part = (byte) (part - (byte) offset);
         if (part < 0) {
            part = (byte) (part + (byte) 0x80);
         }
         keyBytes[i] = part;
      }
      char[] chars = ((String) encoded).toCharArray();
      // The six values are XORed onto the characters in turn, repeating every six characters.
      // Decoding stops at the first zero value and leaves the remaining characters unchanged.
      for (int i = 0x0; i < chars.length; i++) {
         int mask = keyBytes[((i) % (keyBytes.length))];
         if (mask == 0x0) {
            break;
         }
         chars[i] ^= mask;
      }
      // Storing the result makes strings[slot] non-null, so the early return above handles every
      // later call for this slot.
      strings[slot] = new String(chars);
      return slot;
   }

   /**
    * Resolves and caches a Field described by the decoded text of the slot. The text is split on
    * backspace characters into owner key, field name and field type key, and both keys are written
    * in base 36.
    */
   private static Field resolveField(long key) {
      int slot = decodeIndex(key);
      Object cached = constants[slot];
      if (cached instanceof String) {
         String[] parts = strings[slot].split("\b");
         Class owner = resolveClass(Long.parseLong(parts[0x0], 0x24));
         String name = parts[0x1];
         Class type = resolveClass(Long.parseLong(parts[0x2], 0x24));
         Class current = owner;

         // Walks from owner up through its superclasses, checking each class's own fields and
         // then, recursively, its interfaces, until java.lang.Object has been checked.
         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               constants[slot] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0x0; i < interfaces.length; i++) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                  if (inherited != null) {
                     constants[slot] = inherited;
                     return inherited;
                  }
               }
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            current = current.getSuperclass();
            // A class without a superclass, such as an interface, continues the walk from a class
            // resolved by a fixed key instead of ending it.
            if (current == null) {
               current = resolveClass(248363507496259L);
            }
         }
         // When no class in the walk declares the field, the failure message names the owner, the
         // type and the field.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
               .append(' ').append(name);
         throw new RuntimeException(message.toString());
      }
      return (Field) cached;
   }

   /**
    * Interface-side field search: checks owner's own fields, then each super-interface
    * depth-first, and returns null if none match.
    */
   private static Field findFieldInHierarchy(Class<?> owner, String name, Class<?> type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0x0; i < interfaces.length; i++) {
            field = findFieldInHierarchy(interfaces[i], name, type);
            if (field != null) {
               return field;
            }
         }
      }
      return null;
   }

   /**
    * Builds a direct handle for the member named by key and picks the handle kind from the first
    * character of the call-site name. Four characters select a field getter, setter, static getter
    * or static setter. For a method, 0x7a selects a virtual lookup, 0x24 a static one, and any
    * other character a special lookup with the declaring class as caller. The label helpers pass
    * "$", whose code is 0x24, so their members are found with findStatic.
    */
   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String name, MethodType type,
         long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      MethodHandle handle;
      try {
         Class owner;
         String memberName;
         if (kind == 0xe2 ||
               kind == 0x6d ||
               kind == 0x6a ||
               kind == 0xfe) {
            field = resolveField(key);
            owner = field.getDeclaringClass();
            memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 0xe2) {
               handle = (lookup.findGetter(owner, memberName, fieldType));
            } else if (kind == 0x6d) {
               handle = (lookup.findSetter(owner, memberName, fieldType));
            } else if (kind == 0x6a) {
               handle = (lookup.findStaticGetter(owner, memberName, fieldType));
            } else {
               handle = (lookup.findStaticSetter(owner, memberName, fieldType));
            }
         } else {
            method = resolveMethod(key);
            owner = method.getDeclaringClass();
            memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 0x7a) {
               handle = (lookup.findVirtual(owner, memberName, methodType));
            } else if (kind == 0x24) {
               handle = (lookup.findStatic(owner, memberName, methodType));
            } else {
               handle = (lookup.findSpecial(owner, memberName, methodType, owner));
            }
         }
         // The call site passes the key as its final argument, but the member does not take it, so
         // a long parameter is inserted at the last position and ignored. For a site type
         // (int,long)String, parameterCount() is 2 and the dropped argument sits at index 1.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 0x1, Long.TYPE);
      } catch (Exception e) {
         // A lookup failure reports the exception class, whichever member was resolved, and the
         // original message.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString()
                     : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Resolves and caches a Method from the decoded text of the slot: owner key, method name, then
    * base-36 type keys of which the last is the return type. It tries declared methods along the
    * superclass chain first, then the interfaces of each class in that chain. It throws when
    * neither pass finds an exact match.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeIndex(key);
      Object cached = constants[slot];
      if (cached instanceof String) {
         String[] parts = strings[slot].split("\b");

         Class owner = resolveClass(Long.parseLong(parts[0x0], 0x24));
         String name = parts[0x1];

         // The last listed type is the return type, the ones before it are the parameters.
         Class returnType = null;
         // Worked case: parts {owner, name, A, B, R} has length 5, so paramTypes gets 2 entries; i
         // = 2 and i = 3 store A and B, and i = 4 only sets returnType to R.
         Class[] paramTypes = new Class[parts.length - 0x3];
         for (int i = 0x2; i < parts.length; i++) {
            returnType = resolveClass(Long.parseLong(parts[i], 0x24));
            if (i < paramTypes.length + 0x2) {
               paramTypes[i - 0x2] = returnType;
            }
         }

         Class current = owner;

         int paramCount = paramTypes.length;
         while (true) {

            Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
               constants[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            current = current.getSuperclass();
            // Reaching a class without a superclass ends this first pass; the interface pass below
            // then starts again from owner.
            if (current == null) {
               resolveClass(248363507496259L);
               break;
            }

         }

         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {

               for (int i = 0x0; i < interfaces.length; i++) {
                  Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramTypes.length,
                        paramTypes);
                  if (inherited != null) {
                     constants[slot] = inherited;
                     return inherited;
                  }
               }

            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(248363507496259L);
            }

         }

         // The message lists the owner, the return type, the name and each parameter type name,
         // separated by commas.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
               .append(' ').append(name).append('(');

         for (int i = 0x0; i < paramTypes.length; i++) {
            message.append(paramTypes[i].getName());
            if (i + 0x1 < paramTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
      return (Method) cached;
   }

   /**
    * The generic cast lets any Throwable, checked or not, propagate without being declared; the
    * return type exists only so that callers can write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Fetches a string for siteId and key through the call site kept in LinkCell slot 0, creating
    * that site on first use with the name "$" and the type (int,long)String. A LinkageError during
    * creation is kept in the slot, so every later call rethrows that same error instead of
    * retrying.
    */
   private static String firstLabelSuffix(int siteId, long key) {
      LinkCell cell = LinkCell.cells.get(0x0);
      if (cell == null) {
         try {
            cell = LinkCell.keep(0x0, LinkCell.site(handleBootstrap(), MethodHandles.lookup(), "$", typeDecode()),
                  null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(0x0, null, error);
         }
      }
      try {
         // invokeExact requires the argument and result types to equal (int,long)String exactly,
         // which the int and long parameters and the String cast supply.
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(siteId, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Looks up, once, the static method of this class that has the bootstrap signature (Lookup,
    * String, MethodType) returning CallSite, and keeps it in slot 1. A reflective failure is
    * converted to the matching LinkageError and cached like a linkage failure.
    */
   private static MethodHandle handleBootstrap() {
      LinkCell cell = LinkCell.cells.get(0x1);
      if (cell == null) {
         try {
            cell = LinkCell.keep(0x1,
                  MethodHandles.lookup().findStatic(Overlay.class, "", typeBootstrap()), null);
         } catch (ReflectiveOperationException e) {
            cell = LinkCell.keep(0x1, null, LinkCell.failure(e));
         } catch (LinkageError error) {
            cell = LinkCell.keep(0x1, null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * Signature shared by bootstrap and the lookup in handleBootstrap.
    */
   private static MethodType typeBootstrap() {
      Class[] parameters = new Class[0x3];
      parameters[0x0] = Lookup.class;
      parameters[0x1] = String.class;
      parameters[0x2] = MethodType.class;
      return (MethodType.methodType(CallSite.class, parameters));
   }

   /**
    * Type that every label call site is created with and that LinkCell.site checks the target
    * against.
    */
   private static MethodType typeDecode() {
      Class[] parameters = new Class[0x2];
      parameters[0x0] = Integer.TYPE;
      parameters[0x1] = Long.TYPE;
      return (MethodType.methodType(String.class, parameters));
   }

   /**
    * Same lazy scheme as firstLabelSuffix, but on slot 2, so it owns a separate call site.
    */
   private static String secondLabelText(int siteId, long key) {
      LinkCell cell = LinkCell.cells.get(0x2);
      if (cell == null) {
         try {
            cell = LinkCell.keep(0x2, LinkCell.site(handleBootstrap(), MethodHandles.lookup(), "$", typeDecode()),
                  null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(0x2, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(siteId, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Slot 3 gives the text used only for width measurement its own call site.
    */
   private static String measuredLabelSuffix(int siteId, long key) {
      LinkCell cell = LinkCell.cells.get(0x3);
      if (cell == null) {
         try {
            cell = LinkCell.keep(0x3, LinkCell.site(handleBootstrap(), MethodHandles.lookup(), "$", typeDecode()),
                  null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(0x3, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(siteId, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Like handleBootstrap, but finds the static method with the bootstrapSpread signature and
    * keeps it in slot 4.
    */
   private static MethodHandle handleSpread() {
      LinkCell cell = LinkCell.cells.get(0x4);
      if (cell == null) {
         try {
            cell = LinkCell.keep(0x4,
                  MethodHandles.lookup().findStatic(Overlay.class, "", typeSpread()), null);
         } catch (ReflectiveOperationException e) {
            cell = LinkCell.keep(0x4, null, LinkCell.failure(e));
         } catch (LinkageError error) {
            cell = LinkCell.keep(0x4, null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * Matches bootstrapSpread, whose first four parameters bootstrap binds and whose Object[]
    * parameter collects the call arguments.
    */
   private static MethodType typeSpread() {
      Class[] parameters = new Class[0x5];
      parameters[0x0] = Lookup.class;
      parameters[0x1] = MutableCallSite.class;
      parameters[0x2] = String.class;
      parameters[0x3] = MethodType.class;
      parameters[0x4] = Object[].class;
      return (MethodType.methodType(Object.class, parameters));
   }

   /**
    * Holds either a linked value or the LinkageError from trying to link it; cells has one slot
    * per helper, indices 0 to 4.
    */
   private static final class LinkCell {

      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(0x5);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty slot, and the slot is then read back, so threads
       * racing to link the same slot all use whichever cell was stored first.
       */
      static LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkCell(value, error));
         return (LinkCell) cells.get(cell);
      }

      /**
       * A failed cell throws its stored error on every read.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Invokes the bootstrap with (lookup, name, type), then checks that it returned a CallSite
       * whose target type equals the requested type at arguments[2]. Errors pass through
       * unchanged; any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[0x2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters, the first a Lookup, and passes its
       * result through an identity handle for the class in arguments[2], which casts the result to
       * that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 0x2 || bootstrap.type().parameterType(0x0) != Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class) arguments[0x2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
       * returned as it is. Otherwise IllegalAccessException, NoSuchMethodException and
       * NoSuchFieldException map to their Error counterparts, and anything else maps to
       * IncompatibleClassChangeError. The new error's cause is the exception's own cause when
       * present, otherwise the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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
         error.initCause((Throwable) (thrown.getCause() != null ? thrown.getCause() : thrown));
         return error;
      }

      /**
       * Same unchecked rethrow as Overlay.rethrow, used after invokeExact.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   /**
    * The index is fixed here for the lifetime of the component and drawn by render.
    */
   public Overlay(int index) {
      this.index = index;
   }

}
