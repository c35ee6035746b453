/*
 * Looks up names and members through a small static table, and uses them for a TextTag filter and
 * for self-relinking call sites. The table has five slots. Each slot starts as an encoded String.
 * decodeSlot turns it into text, and resolveClass, resolveMethod or resolveField then replace it
 * with the loaded Class, Method or Field. bootstrap builds a MutableCallSite whose first call goes
 * to dispatch. dispatch reads the call's trailing long key, resolves a method handle through
 * resolveHandle, installs it as the site's target and invokes it. LinkageCell caches three lazily
 * created objects, or the LinkageError raised while creating them, in an atomic array.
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

/**
 * A Filter over TextTag. The only per-instance state is the owner given at construction; all
 * linking state is static and shared by every instance.
 */
class CallLinker extends Filter<TextTag> {
   /**
    * Each slot holds an encoded String until a resolve method swaps it for the Class, Method or
    * Field it names. The resolve methods check instanceof String to decide whether work remains.
    */
   private static final Object[] entries = new Object[5];
   final Owner2 owner;
   /**
    * Decoded text per slot, written by decodeSlot. A non-null element makes decodeSlot return at
    * once without decoding again.
    */
   private static final String[] decoded = new String[5];

   static {
      // Fills entries before any static method can read them.
      initConstants();
   }

   // Decodes the entry selected by the upper bits of the key and returns its index.
   private static int decodeSlot(long key) {
      // The slot index is the key's top 18 bits. Only five slots exist, so a key whose top bits
      // give 5 or more makes the array access throw.
      int index = (int)(key >>> 46);
      if (decoded[index] != null) {
         return index;
      }
      Object entry = entries[index];
      // Slots already resolved to a Class, Method or Field have nothing left to decode.
      if (!(entry instanceof String)) {
         return index;
      }
      int offset;
      // Bits 42 to 47 of the key form a six-bit selector from 0 to 63, which picks an offset
      // between 0 and 63 from the fixed table below.
      switch ((int)(key >>> 42 & 63L)) {
         case 0:
            offset = 38;
            break;
         case 1:
            offset = 50;
            break;
         case 2:
            offset = 59;
            break;
         case 3:
            offset = 55;
            break;
         case 4:
            offset = 45;
            break;
         case 5:
            offset = 37;
            break;
         case 6:
            offset = 33;
            break;
         case 7:
            offset = 7;
            break;
         case 8:
            offset = 53;
            break;
         case 9:
            offset = 14;
            break;
         case 10:
            offset = 4;
            break;
         case 11:
            offset = 44;
            break;
         case 12:
            offset = 42;
            break;
         case 13:
            offset = 5;
            break;
         case 14:
            offset = 25;
            break;
         case 15:
            offset = 13;
            break;
         case 16:
            offset = 12;
            break;
         case 17:
            offset = 27;
            break;
         case 18:
            offset = 20;
            break;
         case 19:
            offset = 21;
            break;
         case 20:
            offset = 10;
            break;
         case 21:
            offset = 29;
            break;
         case 22:
            offset = 8;
            break;
         case 23:
            offset = 36;
            break;
         case 24:
            offset = 35;
            break;
         case 25:
            offset = 18;
            break;
         case 26:
            offset = 6;
            break;
         case 27:
            offset = 61;
            break;
         case 28:
            offset = 47;
            break;
         case 29:
            offset = 60;
            break;
         case 30:
            offset = 56;
            break;
         case 31:
            offset = 0;
            break;
         case 32:
            offset = 22;
            break;
         case 33:
            offset = 19;
            break;
         case 34:
            offset = 15;
            break;
         case 35:
            offset = 32;
            break;
         case 36:
            offset = 46;
            break;
         case 37:
            offset = 48;
            break;
         case 38:
            offset = 31;
            break;
         case 39:
            offset = 3;
            break;
         case 40:
            offset = 54;
            break;
         case 41:
            offset = 57;
            break;
         case 42:
            offset = 24;
            break;
         case 43:
            offset = 28;
            break;
         case 44:
            offset = 52;
            break;
         case 45:
            offset = 51;
            break;
         case 46:
            offset = 1;
            break;
         case 47:
            offset = 39;
            break;
         case 48:
            offset = 43;
            break;
         case 49:
            offset = 11;
            break;
         case 50:
            offset = 63;
            break;
         case 51:
            offset = 62;
            break;
         case 52:
            offset = 34;
            break;
         case 53:
            offset = 49;
            break;
         case 54:
            offset = 40;
            break;
         case 55:
            offset = 41;
            break;
         case 56:
            offset = 26;
            break;
         case 57:
            offset = 16;
            break;
         case 58:
            offset = 2;
            break;
         case 59:
            offset = 9;
            break;
         case 60:
            offset = 30;
            break;
         case 61:
            offset = 23;
            break;
         case 62:
            offset = 17;
            break;
         // Because the selector is masked to six bits, only selector 63 reaches this branch.
         default:
            offset = 58;
            break;
      }

      // The low 42 bits of the key give six 7-bit fields, taken from most to least significant,
      // and each has the offset subtracted modulo 128. For example, with offset 38 a field of 50
      // gives 12, while a field of 10 gives -28, which wraps to 100.
      int[] mask = new int[6];
      for (int position = 0; position < 6; position++) {
         int value = (int)(key >>> 7 * (5 - position) & 127L) - offset;
         if (value < 0) {
            value += 128;
         }
         mask[position] = value;
      }

      // toCharArray works on a copy, so the encoded String kept in entries is not changed.
      char[] chars = ((String)entry).toCharArray();
      for (int position = 0; position < chars.length; position++) {
         // The six mask values repeat every six characters. A zero mask value stops the loop, so
         // the remaining characters are kept unchanged.
         int value = mask[position % mask.length];
         if (value == 0) {
            break;
         }
         chars[position] ^= value;
      }

      // Only the text is cached here; entries still holds the String until a resolve method
      // replaces it.
      decoded[index] = new String(chars);
      return index;
   }

   /**
    * Depth-first search of the type and then each of its superinterfaces in declaration order. It
    * returns the first field with the exact name and exact type, or null.
    */
   private static Field findInterfaceField(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      }
      Class[] interfaces = type.getInterfaces();
      if (interfaces != null) {
         for (int position = 0; position < interfaces.length; position++) {
            Field inherited = findInterfaceField(interfaces[position], name, fieldType);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   CallLinker(Owner2 owner, Class type) {
      super(type);
      this.owner = owner;
   }

   /**
    * Only slot 1 starts as a Class, so resolveClass returns it directly. Every other slot is a
    * String and goes through decodeSlot on first use.
    */
   private static void initConstants() {
      Object[] values = entries;
      values[0] = "";
      values[1] = Integer.TYPE;
      decoded[1] = "java/lang/Integer";
      values[2] = "";
      values[3] = "";
      values[4] = "";
   }

   /**
    * The decoded spec is split by character code 8: an owner class key in base 36, the method
    * name, then type keys in base 36, each followed by a separator. The last type key is the
    * return type. A found method is cached in entries, so later calls return it directly.
    */
   private static Method resolveMethod(long key) {
      int index = decodeSlot(key);
      Object entry = entries[index];
      if (entry instanceof String) {
         String spec = decoded[index];
         int ownerEnd = spec.indexOf(8);
         Class declaring = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
         ownerEnd++;
         int nameEnd = spec.indexOf(8, ownerEnd);
         String name = spec.substring(ownerEnd, nameEnd);
         // Counts the separators after the name. For example, in the spec A, sep, m, sep, B, sep,
         // C, sep, the name ends at index 3, separators are found at 5 and 7, and typeCount ends
         // at 2: one parameter B and return type C.
         int typeCount = -1;
         int position = nameEnd;
         do {
            typeCount++;
            position++;
         } while ((position = spec.indexOf(8, position)) > -1);

         int parameterCount;
         // A spec with no type keys makes typeCount 0, so the array size is -1 and the allocation
         // throws.
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;
         // The last listed type is the return type, the ones before it are the parameters.
         for (int current = 0; current < typeCount; current++) {
            int next = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, next), 36));
            if (current < parameterCount) {
               parameterTypes[current] = returnType;
            }
            start = next + 1;
         }

         // First walks the declaring class and its superclasses, requiring an identical return
         // type and identical parameter types. The walk stops after checking java.lang.Object,
         // matched by name.
         Class searched = declaring;
         while (true) {
            Method method = findDeclaredMethod(searched, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               entries[index] = method;
               return method;
            }
            if (searched.getName().equals("java.lang.Object")) {
               break;
            }
            // If the chain ends without reaching java.lang.Object, a class is resolved from a
            // fixed key and the search moves on to interfaces.
            if ((searched = searched.getSuperclass()) == null) {
               resolveClass(234455734770668L);
               break;
            }
         }

         // Second pass: for each class in the same chain, searches its interfaces recursively.
         // Here a null superclass is replaced by the class from the fixed key, and the walk
         // continues.
         Class searchedInterfaces = declaring;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searchedInterfaces.getInterfaces()) != null) {
               for (int current = 0; current < interfaces.length; current++) {
                  Method method = findInterfaceMethod(interfaces[current], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     entries[index] = method;
                     return method;
                  }
               }
            }
            if (searchedInterfaces.getName().equals("java.lang.Object")) {
               break;
            }
            if ((searchedInterfaces = searchedInterfaces.getSuperclass()) == null) {
               searchedInterfaces = resolveClass(234455734770668L);
            }
         }

         // Not found anywhere: the message names the declaring class, the return type, the method
         // name and the comma-separated parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ");
         message.append(declaring.getName());
         message.append(' ');
         message.append(returnType.getName());
         message.append(' ');
         message.append(name);
         message.append('(');
         int current = 0;
         while (current < parameterCount) {
            message.append(parameterTypes[current].getName());
            if (++current < parameterCount) {
               message.append(", ");
            }
         }
         message.append(')');
         throw new RuntimeException(message.toString());
      }
      return (Method)entry;
   }

   /**
    * The first character of kind chooses the handle. 's' and '£' are the instance getter and
    * setter, 'C' and 'U' the static getter and setter. 'Ô' is a virtual call and 'µ' a static
    * call. Any other character gives findSpecial, with the declaring class as the special caller.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char operation = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (operation != 's' && operation != '£' && operation != 'C' && operation != 'U') {
            method = resolveMethod(key);
            Class declaring = method.getDeclaringClass();
            String name = method.getName();
            // The type is built from the reflected method itself, so the lookup asks for exactly
            // that signature.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (operation == 'Ô') {
               handle = lookup.findVirtual(declaring, name, methodType);
            } else if (operation == 'µ') {
               handle = lookup.findStatic(declaring, name, methodType);
            } else {
               handle = lookup.findSpecial(declaring, name, methodType, declaring);
            }
         } else {
            field = resolveField(key);
            Class declaring = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (operation == 's') {
               handle = lookup.findGetter(declaring, name, fieldType);
            } else if (operation == '£') {
               handle = lookup.findSetter(declaring, name, fieldType);
            } else if (operation == 'C') {
               handle = lookup.findStaticGetter(declaring, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaring, name, fieldType);
            }
         }

         // The trailing long key of the call site is not passed on to the target.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception exception) {
         // Any failure in resolving or looking up is wrapped. The message carries the exception
         // class, the member resolved so far (or " null " if none), and the exception text.
         StringBuilder message = new StringBuilder();
         message.append(exception.getClass().getName());
         message.append(" : ");
         message.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
         message.append(" : ");
         message.append(exception.toString());
         throw new RuntimeException(message.toString());
      }
   }

   @Override
   public boolean accepts(TextTag tag) {
      // The name must equal, exactly, the string returned by stringSite. That string is fetched
      // through the linked call site on every call.
      return tag.getName().equals(stringSite(9934, 312833563202586L));
   }

   /**
    * Decodes the slot and loads it with Class.forName on first use, then caches the Class in
    * entries. Load failures become a RuntimeException that carries only the exception's text.
    */
   private static Class resolveClass(long key) {
      int index = decodeSlot(key);
      Object entry = entries[index];
      Class type;
      try {
         if (entry instanceof String) {
            type = Class.forName(decoded[index]);
            entries[index] = type;
            return type;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      }
      type = (Class)entry;
      return type;
   }

   /**
    * The spec is an owner key, a separator, the field name, a separator, and a field type key in
    * base 36 that runs to the end of the string. For each class from the declaring class upward,
    * the class's own fields are checked first, then its interfaces recursively. The first match is
    * cached in entries.
    */
   private static Field resolveField(long key) {
      int index = decodeSlot(key);
      Object entry = entries[index];
      if (entry instanceof String) {
         String spec = decoded[index];
         int ownerEnd = spec.indexOf(8);
         Class declaring = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
         ownerEnd++;
         int nameEnd = spec.indexOf(8, ownerEnd);
         String name = spec.substring(ownerEnd, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
         Class searched = declaring;
         while (true) {
            Field field = findDeclaredField(searched, name, fieldType);
            if (field != null) {
               entries[index] = field;
               return field;
            }
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for (int position = 0; position < interfaces.length; position++) {
                  Field inherited = findInterfaceField(interfaces[position], name, fieldType);
                  if (inherited != null) {
                     entries[index] = inherited;
                     return inherited;
                  }
               }
            }
            // Reaching java.lang.Object without a match ends the search with a message naming the
            // declaring class, the field type and the field name.
            if (searched.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ");
               message.append(declaring.getName());
               message.append(' ');
               message.append(fieldType.getName());
               message.append(' ');
               message.append(name);
               throw new RuntimeException(message.toString());
            }
            // A null superclass is replaced by the class from the fixed key. So the loop ends only
            // by returning a field or by throwing at java.lang.Object.
            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass(234455734770668L);
            }
         }
      }
      return (Field)entry;
   }

   /**
    * Same depth-first order as findInterfaceField: the type's own methods first, then each
    * superinterface in turn. Returns null if nothing matches.
    */
   private static Method findInterfaceMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = type.getInterfaces();
      if (interfaces != null) {
         for (int position = 0; position < interfaces.length; position++) {
            Method inherited = findInterfaceMethod(interfaces[position], name, returnType, parameterCount, parameterTypes);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   /**
    * Matches by reference equality of the type, so a field declared with a subtype or supertype
    * does not match.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      for (Field field : type.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }
      return null;
   }

   /**
    * Requires the same name, an identical return type, the same parameter count and identical
    * types at every position. The first match in getDeclaredMethods order wins, and that order is
    * not specified.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for (Method method : type.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == parameterCount) {
               int position = 0;
               while (true) {
                  if (position >= parameterCount) {
                     return method;
                  }
                  if (actualTypes[position] != parameterTypes[position]) {
                     break;
                  }
                  position++;
               }
            }
         }
      }
      return null;
   }

   /**
    * The site's first target is invokeHandle with lookup, site, kind and type bound to its first
    * four parameters. It gathers all call arguments into an Object[] and is cast to the site's
    * type, so the first call reaches dispatch with every argument.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
         return site;
      } catch (Exception exception) {
         // The message holds the kind and the site type, and the original exception is kept as the
         // cause.
         StringBuilder message = new StringBuilder();
         message.append("");
         message.append(" : ");
         message.append(kind);
         message.append(" : ");
         message.append(type.toString());
         throw new RuntimeException(message.toString(), exception);
      }
   }

   // Links the call site on first use and performs the call with the collected arguments.
   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         // The last argument must be a boxed Long: it is the site's trailing long key. Any other
         // last argument throws ClassCastException, which is rethrown as is.
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long)arguments[arguments.length - 1]).longValue());
         // After this the site calls the resolved handle directly, so later calls skip resolution.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The handle is spread over the whole array, key included, because dropArguments kept a
         // long parameter that the target ignores.
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The cast to T is erased, so any Throwable, checked ones included, passes through without
    * being declared. The method never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 holds a call site of type (int, long) String, created once through bootstrapHandle. If
    * creating it fails with a LinkageError, that error is stored and thrown again on every later
    * call.
    */
   private static String stringSite(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) String type, which matches stringSiteType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            // A ReflectiveOperationException from findStatic is turned into a LinkageError by
            // failure before being cached in cell 1.
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallLinker.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      MethodType type = MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
      return type;
   }

   private static MethodType stringSiteType() {
      MethodType type = MethodType.methodType(String.class, new Class[]{int.class, long.class});
      return type;
   }

   private static MethodHandle invokeHandle() {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            // Cell 2 caches the handle that bootstrap binds and collects, with failures stored the
            // same way as in bootstrapHandle.
            linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(CallLinker.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeType() {
      // Its last parameter is Object[], which is what asCollector in bootstrap fills.
      MethodType type = MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
      return type;
   }

   /**
    * Holds either a created value or the LinkageError from creating it. Slot 0 of cells is the
    * string call site, slot 1 the bootstrap handle, slot 2 the invoke handle.
    */
   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         // Only the first cell stored in a slot is kept. Threads that race all get that same cell
         // back, and the losers' values are dropped.
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A cached error is thrown again on every access, so a failed link is never retried.
            throw this.error;
         }
         return this.value;
      }

      /**
       * Runs the bootstrap handle and accepts only a CallSite whose target type equals
       * arguments[2], the requested MethodType. Errors pass through unchanged; other throwables
       * are wrapped in BootstrapMethodError.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Needs at least two parameters with a Lookup first. The result goes through an
            // identity handle for the class in arguments[2], which casts it to that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything
       * else maps to IncompatibleClassChangeError. The new error's cause is the original cause, or
       * the exception itself if it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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

         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as CallLinker.rethrow; it never returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
