/*
 * Provides a toggled setting that pushes a float multiplier into GameClient, and reaches class
 * members through lazily linked call sites. toggle flips enabled and applies the current range
 * value, while reset restores 1.0. A site made by bootstrap sends its first call to invokeLinked.
 * There, makeHandle finds the Field or Method named by the trailing long key through decodeIndex
 * and the resolvers, and the site is retargeted to that direct handle. The shared cache and
 * strings arrays must be seeded by initTables before any key is resolved, and CallSiteLinker.cells
 * keeps each once-only link outcome.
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

public class GainController extends GameHost {
   /**
    * Built during construction, so decodeStr0 and decodeStr1 run, linking their call sites if
    * needed, when an instance is first created; toggle reads its current value.
    */
   private final DecimalValue range = DecimalValue.create(
      this, decodeStr0(4190, 289124333946205L), decodeStr1(4191, 289124333946205L), "", 0.1, 1.07, 2.0, 0.01
   );
   /**
    * Flipped on each toggle call.
    */
   private boolean enabled;
   /**
    * Link state per slot, shared by resolveClass, resolveMethod and resolveField. A slot holding a
    * String is unresolved; once the Class, Method or Field is found it replaces the String, and
    * later lookups of that slot return it directly.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Decoded text per slot, written by decodeIndex; a non-null entry marks the slot as already
    * decoded, so decodeIndex returns at once for it.
    */
   private static final String[] strings = new String[5];

   static {
      // Must run before any key is resolved, since decodeIndex and the resolvers read the slots it
      // fills; the arrays exist already because the static field initializers above run first in
      // textual order.
      initTables();
   }

   @MethodHint
   public void toggle(TickEvent event) {
      try {
         this.enabled = !this.enabled;
      } catch (HookException e) {
         throw unwrap(e);
      }

      // Runs on both enabling and disabling, applying range's current value narrowed to float.
      GameClient.getInstance().setMultiplier(this.range.getValue().floatValue());
   }

   @Override
   public void reset() {
      // Puts back the neutral multiplier 1.0 regardless of range's value.
      GameClient.getInstance().setMultiplier(1.0F);
   }

   /**
    * Matches only methods declared directly on cls, requiring the exact name, the identical return
    * Class and identical parameter Classes in order, so a subtype parameter doesn't match; callers
    * walk the hierarchy themselves. Returns null when nothing matches.
    */
   private static Method findMethod(Class cls, String name, Class ret, int argc, Class[] args) {
      Method[] methods = cls.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == ret) {
            Class[] paramTypes = method.getParameterTypes();
            if (paramTypes.length == argc) {
               boolean match = true;

               for (int i = 0; i < argc; i++) {
                  if (paramTypes[i] != args[i]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Decodes the slot picked by key, then on first use loads the class named in strings and caches
    * it over the String marker. A slot already holding a Class, such as slot 1, is returned
    * without loading. A loading failure becomes a RuntimeException that carries only the original
    * exception's text, not the exception itself.
    */
   private static Class resolveClass(long key) {
      Class resolved = null;
      int index = decodeIndex(key);
      Object entry = cache[index];

      try {
         if (entry instanceof String) {
            resolved = Class.forName(strings[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)entry;
      return resolved;
   }

   /**
    * String entries mark slots still to be decoded and resolved; slot 1 already holds int.class,
    * and its non-null strings entry makes decodeIndex return at once, so resolveClass hands back
    * int.class directly.
    */
   private static void initTables() {
      cache[0] = "";
      cache[1] = int.class;
      strings[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Depth-first: cls itself first, then each superinterface in declaration order, returning the
    * first exact match or null.
    */
   private static Method findMethodInInterfaces(Class cls, String name, Class ret, int argc, Class[] args) {
      Method declared = findMethod(cls, name, ret, argc, args);
      if (declared != null) {
         return declared;
      } else {
         Class[] faces = cls.getInterfaces();
         if (faces != null) {
            for (int i = 0; i < faces.length; i++) {
               declared = findMethodInInterfaces(faces[i], name, ret, argc, args);
               if (declared != null) {
                  return declared;
               }
            }
         }

         return null;
      }
   }

   /**
    * Registers range through addSettings after the superclass is set up with constant-table text,
    * a number and the GENERAL category.
    */
   public GainController() {
      super(
         Constants.constantString(4188),
         16715792,
         ModuleCategory.GENERAL,
         Constants.constantString(4189)
      );
      this.addSettings(new ConfigItem[]{this.range});
   }

   /**
    * The initial target collects every call argument into an Object array and prepends lookup,
    * site, name and type, so the first call goes to the handle from lookupBootstrap1, whose type
    * from invokeType matches invokeLinked's parameters. explicitCastArguments adapts that
    * Object-typed chain back to the site's exact type. A failure is rethrown with name and type in
    * the message.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle collector = lookupBootstrap1().asCollector(Object[].class, type.parameterCount());
         MethodHandle target = MethodHandles.insertArguments(collector, 0, new Object[]{lookup, site, name, type});
         target = MethodHandles.explicitCastArguments(target, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException(
            "" + " : " + name + " : " + type.toString(), e
         );
      }
   }

   /**
    * Returns a cached Method, or parses the decoded descriptor, searches the owner's superclass
    * chain and then the interfaces of each class in that chain, caches the first match and returns
    * it. Throws a RuntimeException describing the signature when nothing matches.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object entry = cache[index];
      if (!(entry instanceof String)) {
         return (Method)entry;
      } else {
         // Entry layout: owner, name, parameter types, return type, each closed by '\b'
         String descriptor = strings[index];
         // Char 8 is the '\b' separator. The owner is a base-36 key sent back through
         // resolveClass, so it is decoded and loaded through its own slot.
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         int typeCount = -1;
         int pos = nameEnd;

         // Counts separators after the name. With types A, B and R each followed by '\b', the loop
         // runs four times and leaves typeCount at 3, so argc is 2; a descriptor holding only a
         // return type gives argc 0.
         do {
            typeCount++;
            pos++;
         } while ((pos = descriptor.indexOf(8, pos)) > -1);

         int argc = typeCount - 1;
         Class[] args = new Class[argc];
         // the last type read is the return type
         Class returnType = null;
         int typeStart = nameEnd + 1;

         // Each type is resolved into returnType, and only the first argc also go into args, so
         // after the loop returnType holds the last entry.
         for (int i = 0; i < typeCount; i++) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < argc) {
               args[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         // Checks owner, then each superclass, stopping after java.lang.Object has been checked.
         while (true) {
            Method found = findMethod(current, name, returnType, argc, args);
            if (found != null) {
               cache[index] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(230741928037533L);
               break;
            }
         }

         // Second pass looks only in interfaces, including inherited superinterfaces through
         // findMethodInInterfaces, for each class from owner upward.
         Class searched = owner;

         while (true) {
            Class[] faces = searched.getInterfaces();
            if (faces != null) {
               for (int i = 0; i < faces.length; i++) {
                  Method found = findMethodInInterfaces(faces[i], name, returnType, argc, args);
                  if (found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(230741928037533L);
            }
         }

         // Message lists owner, return type, name and comma-separated parameter types, for example
         // "NoSuchMethodException in A int m(int, long)".
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
         message.append(returnType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while (i < argc) {
            message.append(args[i].getName());
            if (++i < argc) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Declared fields of cls only, matched by exact name and identical type Class; null when none
    * match.
    */
   private static Field findField(Class cls, String name, Class type) {
      Field[] fields = cls.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Field counterpart of resolveMethod: each level checks the class's own fields, then its
    * interfaces, before moving to the superclass, and throws once java.lang.Object has been
    * searched without a match.
    */
   private static Field resolveField(long key) {
      Field found = null;
      int index = decodeIndex(key);
      Object entry = cache[index];
      if (!(entry instanceof String)) {
         found = (Field)entry;
         return found;
      } else {
         // Entry layout: owner, name, field type, separated by '\b'
         String descriptor = strings[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         nameEnd++;
         // Unlike a method descriptor, the type runs to the end of the string, with no closing
         // separator.
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         while ((found = findField(current, name, fieldType)) == null) {
            Class[] faces = current.getInterfaces();
            if (faces != null) {
               for (int i = 0; i < faces.length; i++) {
                  found = findFieldInInterfaces(faces[i], name, fieldType);
                  if (found != null) {
                     break;
                  }
               }
            }

            if (found != null) {
               break;
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(230741928037533L);
            }
         }

         // Replaces the String marker, so later keys for this slot return the Field without
         // parsing.
         cache[index] = found;
         return found;
      }
   }

   // Decodes the table entry selected by the key in place, using a XOR mask derived from the key
   private static int decodeIndex(long key) {
      // The top 18 bits pick the slot. A non-null strings entry or a non-String cache entry leaves
      // nothing to decode, and the index is returned as is.
      int index = (int)(key >>> 46);
      if (strings[index] != null) {
         return index;
      } else {
         Object entry = cache[index];
         if (!(entry instanceof String)) {
            return index;
         } else {
            // Bits 42 to 47 select an offset from the fixed table below; selector 63 falls to the
            // default of 4.
            int shift = (int)(key >>> 42 & 63L);
            switch (shift) {
               case 0:
                  shift = 48;
                  break;
               case 1:
                  shift = 12;
                  break;
               case 2:
                  shift = 62;
                  break;
               case 3:
                  shift = 58;
                  break;
               case 4:
                  shift = 24;
                  break;
               case 5:
                  shift = 46;
                  break;
               case 6:
                  shift = 47;
                  break;
               case 7:
                  shift = 56;
                  break;
               case 8:
                  shift = 20;
                  break;
               case 9:
                  shift = 17;
                  break;
               case 10:
                  shift = 39;
                  break;
               case 11:
                  shift = 55;
                  break;
               case 12:
                  shift = 1;
                  break;
               case 13:
                  shift = 16;
                  break;
               case 14:
                  shift = 50;
                  break;
               case 15:
                  shift = 35;
                  break;
               case 16:
                  shift = 49;
                  break;
               case 17:
                  shift = 22;
                  break;
               case 18:
                  shift = 8;
                  break;
               case 19:
                  shift = 61;
                  break;
               case 20:
                  shift = 3;
                  break;
               case 21:
                  shift = 10;
                  break;
               case 22:
                  shift = 42;
                  break;
               case 23:
                  shift = 38;
                  break;
               case 24:
                  shift = 51;
                  break;
               case 25:
                  shift = 43;
                  break;
               case 26:
                  shift = 33;
                  break;
               case 27:
                  shift = 25;
                  break;
               case 28:
                  shift = 37;
                  break;
               case 29:
                  shift = 54;
                  break;
               case 30:
                  shift = 5;
                  break;
               case 31:
                  shift = 6;
                  break;
               case 32:
                  shift = 26;
                  break;
               case 33:
                  shift = 14;
                  break;
               case 34:
                  shift = 13;
                  break;
               case 35:
                  shift = 9;
                  break;
               case 36:
                  shift = 27;
                  break;
               case 37:
                  shift = 29;
                  break;
               case 38:
                  shift = 23;
                  break;
               case 39:
                  shift = 57;
                  break;
               case 40:
                  shift = 60;
                  break;
               case 41:
                  shift = 18;
                  break;
               case 42:
                  shift = 59;
                  break;
               case 43:
                  shift = 34;
                  break;
               case 44:
                  shift = 45;
                  break;
               case 45:
                  shift = 40;
                  break;
               case 46:
                  shift = 15;
                  break;
               case 47:
                  shift = 41;
                  break;
               case 48:
                  shift = 44;
                  break;
               case 49:
                  shift = 31;
                  break;
               case 50:
                  shift = 19;
                  break;
               case 51:
                  shift = 30;
                  break;
               case 52:
                  shift = 53;
                  break;
               case 53:
                  shift = 0;
                  break;
               case 54:
                  shift = 21;
                  break;
               case 55:
                  shift = 52;
                  break;
               case 56:
                  shift = 11;
                  break;
               case 57:
                  shift = 7;
                  break;
               case 58:
                  shift = 36;
                  break;
               case 59:
                  shift = 63;
                  break;
               case 60:
                  shift = 2;
                  break;
               case 61:
                  shift = 28;
                  break;
               case 62:
                  shift = 32;
                  break;
               default:
                  shift = 4;
            }

            int offset = shift;
            int[] mask = new int[6];

            // Takes six 7-bit groups from the low 42 bits, highest first, and subtracts the
            // offset, wrapping into 0..127: a group of 10 with offset 48 gives 10 - 48 + 128 = 90.
            for (int i = 0; i < 6; i++) {
               int part = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if (part < 0) {
                  part += 128;
               }

               mask[i] = part;
            }

            char[] chars = ((String)entry).toCharArray();

            // Mask values repeat every six characters; a zero value stops the loop, leaving the
            // rest of the string unchanged.
            for (int i = 0; i < chars.length; i++) {
               int bits = mask[i % mask.length];
               if (bits == 0) {
                  break;
               }

               chars[i] ^= bits;
            }

            // Only strings is written; the cache slot keeps its String marker until a resolver
            // replaces it with the resolved object.
            strings[index] = new String(chars);
            return index;
         }
      }
   }

   // The first character of the call-site name selects the kind of member access
   private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      MethodHandle handle = null;
      Field field = null;
      Method method = null;

      try {
         // 'x' and 'B' give an instance getter and setter, '¥' and 'R' a static getter and setter,
         // all built from the same resolved Field.
         if (kind == 'B' || kind == 'x' || kind == '¥' || kind == 'R') {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'x') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 'B') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == '¥') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            Class returnType = method.getReturnType();
            MethodType methodType = MethodType.methodType(returnType, method.getParameterTypes());
            // '£' gives a virtual call and 'å' a static one; any other kind uses findSpecial with
            // owner as caller, which binds without virtual dispatch.
            if (kind == '£') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 'å') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         }

         // The site's last parameter is the long key; dropping it there lets the handle take the
         // site's full argument list while the member never sees the key.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{long.class});
      } catch (Exception e) {
         // Reports the exception class, whichever of field or method was resolved before the
         // failure, and the exception text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static HookException unwrap(HookException e) {
      return e;
   }

   /**
    * Depth-first over cls and its superinterfaces, returning the first exact field match or null.
    */
   private static Field findFieldInInterfaces(Class cls, String name, Class type) {
      Field declared = findField(cls, name, type);
      if (declared != null) {
         return declared;
      } else {
         Class[] faces = cls.getInterfaces();
         if (faces != null) {
            for (int i = 0; i < faces.length; i++) {
               declared = findFieldInInterfaces(faces[i], name, type);
               if (declared != null) {
                  return declared;
               }
            }
         }

         return null;
      }
   }

   /**
    * First call of each site. The key is the last argument, boxed as Long by the collector. The
    * site is retargeted to the direct handle, so later calls skip this method, and this call is
    * finished by spreading args into the handle, whose dropped trailing parameter absorbs the key.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = makeHandle(lookup, site, name, type, (Long)args[args.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * T is inferred as RuntimeException at the throw site, so any Throwable, checked or not,
    * escapes unchanged without being declared or wrapped.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Builds its call site once through bootstrapSite with type (int, long) to String and keeps it
    * in cell 0. A LinkageError from linking is stored instead and thrown again by get on this and
    * every later call. The target is then invoked exactly with via and key.
    */
   private static String decodeStr0(int via, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               0,
               CallSiteLinker.bootstrapSite(
                  lookupBootstrap0(),
                  MethodHandles.lookup(),
                  "",
                  decodeType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(via, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   /**
    * Resolves the bootstrap handle once into cell 1, turning a reflective failure into the
    * matching LinkageError through toLinkageError, so every later call fails the same way.
    */
   private static MethodHandle lookupBootstrap0() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               1,
               MethodHandles.lookup().findStatic(GainController.class, "", bootstrapType0()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(
               1,
               null,
               CallSiteLinker.toLinkageError(error)
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Three-argument bootstrap shape; bootstrapSite checks the produced site's type against the
    * third argument, the MethodType.
    */
   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[]{
         MethodHandles.Lookup.class, String.class, MethodType.class
      };
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType decodeType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as decodeStr0 but stored in cell 2, so each caller links and caches its own site.
    */
   private static String decodeStr1(int via, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               2,
               CallSiteLinker.bootstrapSite(
                  lookupBootstrap0(),
                  MethodHandles.lookup(),
                  "",
                  decodeType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(via, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   /**
    * Same scheme as lookupBootstrap0, stored in cell 3, with the type from invokeType.
    */
   private static MethodHandle lookupBootstrap1() {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               3,
               MethodHandles.lookup().findStatic(GainController.class, "", invokeType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(
               3,
               null,
               CallSiteLinker.toLinkageError(error)
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches invokeLinked's parameters, which bootstrap relies on when it prepends four fixed
    * values to the collected argument array.
    */
   private static MethodType invokeType() {
      Class[] parameters = new Class[]{
         MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
      };
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches the outcome of each lazily linked call site, either its value or the linkage error
   private static final class CallSiteLinker {
      /**
       * One cell per lazy link: 0 and 2 for the two decode sites, 1 and 3 for the bootstrap
       * handles.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(4);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Stores only if the cell is still empty and returns whatever the cell holds, so a thread
       * that loses the race gets the winner's outcome instead of its own.
       */
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * A stored failure is thrown again on every access, never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Expects arguments to be lookup, name and type. Rejects a result that is not a CallSite or
       * whose target type differs from that type, and wraps any failure that is not an Error in
       * BootstrapMethodError.
       */
      static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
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
       * Accepts only bootstraps with at least two parameters and a Lookup first, and passes the
       * result through an identity handle for the class in arguments[2], which casts it to that
       * class.
       */
      static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2
               && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Prefers a LinkageError cause. Otherwise later checks override earlier ones: a
       * NoSuchMethodException becomes NoSuchMethodError, an IllegalAccessException
       * IllegalAccessError, and other exceptions IncompatibleClassChangeError, with the cause, or
       * the exception itself, attached.
       */
      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         LinkageError error = thrown.getCause() instanceof LinkageError
            ? (LinkageError)thrown.getCause()
            : null;
         if (error == null) {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      /**
       * Same unchecked rethrow as rethrow: the Throwable leaves as is while callers may write it
       * as a throw expression.
       */
      static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
