/*
 * Builds three hidden sort orders with Account2 builders in the static initializer, and
 * registerAll passes them to ProviderRegistry after SchemaGroup.provider. The key, name and
 * description strings come from ten stringSite methods. Each one lazily makes its own call site,
 * whose first call runs bootstrapCallSite and invokeLinked: a long key is read, a field or method
 * is resolved by reflection, and the site is relinked to that handle. A key selects a slot of
 * slotCache. The slot starts as a packed String, is decoded once into decodedNames and is then
 * replaced by the Class, Field or Method it names. CallCell keeps each lazily made handle or site,
 * or the LinkageError from making it, in a shared atomic array.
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
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CallSiteLinker5 {
   /**
    * Compares entries by the minimum depths of their child wrappers that share a format; built
    * last in the static initializer.
    */
   public static final Account2 pairOrder;
   /**
    * Shared per-slot state for all resolvers: an entry starts as a String and is replaced by the
    * Class, Field or Method it resolves to, so a non-String entry means the slot is done. It is
    * declared before the static block, so it is allocated before initTables writes to it.
    */
   private static final Object[] slotCache = new Object[5];
   /**
    * Hidden nearby-query order built first in the static initializer and registered second by
    * registerAll.
    */
   public static final Account2 defaultOrder;
   /**
    * Decoded text per slot, indexed like slotCache; resolveSlot fills an entry only while it is
    * null, and the resolvers parse it.
    */
   private static final String[] decodedNames;
   /**
    * Hidden order that sorts by a double taken from each entry's value.
    */
   public static final Account2 doubleKeyOrder;

   /**
    * Scans only the fields declared on owner itself, private ones included. It returns the first
    * whose name is equal and whose type is the identical Class object, and null when none match or
    * owner declares no fields.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int index = 0;
      if (0 < fields.length) {
         Field field;
         do {
            field = fields[index++];
            if (!field.getName().equals(name) || field.getType() != type) {
               continue;
            }

            return field;
         } while (index < fields.length);

      }
      return null;
   }

   /**
    * Runs on the first call through a site made by bootstrapCallSite. arguments holds that call's
    * own arguments, boxed, and its last element must be a Long key or the cast fails. The resolved
    * handle is installed as the site's target so later calls bypass this method, and the current
    * call is finished by spreading the same array into the handle.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
      try {
         Object key = arguments[arguments.length - 1];
         MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long) key).longValue());
         // Relinking comes before the invocation, so the site stays bound to the resolved handle
         // even if this first call throws.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow lets any Throwable, checked ones included, leave unwrapped; the throw keyword
         // here only satisfies the compiler.
         throw rethrow(thrown);
      }
   }

   // Decodes the packed string of the slot selected by the key once and caches it in decodedNames.
   private static int resolveSlot(long key) {
      // The top 18 bits of the key pick the slot; for example key 3L << 46 gives slot 3. Only
      // results 0 to 4 index the five-slot arrays; anything larger throws
      // ArrayIndexOutOfBoundsException.
      int slot = (int) (key >>> 46);
      // The slot is already decoded, so repeated calls return without work.
      if (decodedNames[slot] != null) {
         return slot;
      } else {
         Object cached = slotCache[slot];
         // A non-String entry, such as the preset int class or an already resolved member, has
         // nothing to decode.
         if (!(cached instanceof String)) {
            return slot;
         } else {
            byte offset;
            // Bits 42 to 47 of the key, a value from 0 to 63, pick the shift from this table; 63
            // falls to the default branch.
            switch ((int) (key >>> 42 & 63L)) {
               case 0:
                  offset = 40;
                  break;
               case 1:
                  offset = 0;
                  break;
               case 2:
                  offset = 26;
                  break;
               case 3:
                  offset = 56;
                  break;
               case 4:
                  offset = 4;
                  break;
               case 5:
                  offset = 13;
                  break;
               case 6:
                  offset = 59;
                  break;
               case 7:
                  offset = 39;
                  break;
               case 8:
                  offset = 14;
                  break;
               case 9:
                  offset = 28;
                  break;
               case 10:
                  offset = 61;
                  break;
               case 11:
                  offset = 17;
                  break;
               case 12:
                  offset = 31;
                  break;
               case 13:
                  offset = 30;
                  break;
               case 14:
                  offset = 58;
                  break;
               case 15:
                  offset = 23;
                  break;
               case 16:
                  offset = 21;
                  break;
               case 17:
                  offset = 41;
                  break;
               case 18:
                  offset = 57;
                  break;
               case 19:
                  offset = 55;
                  break;
               case 20:
                  offset = 11;
                  break;
               case 21:
                  offset = 50;
                  break;
               case 22:
                  offset = 48;
                  break;
               case 23:
                  offset = 52;
                  break;
               case 24:
                  offset = 53;
                  break;
               case 25:
                  offset = 15;
                  break;
               case 26:
                  offset = 2;
                  break;
               case 27:
                  offset = 10;
                  break;
               case 28:
                  offset = 18;
                  break;
               case 29:
                  offset = 43;
                  break;
               case 30:
                  offset = 34;
                  break;
               case 31:
                  offset = 47;
                  break;
               case 32:
                  offset = 46;
                  break;
               case 33:
                  offset = 20;
                  break;
               case 34:
                  offset = 16;
                  break;
               case 35:
                  offset = 49;
                  break;
               case 36:
                  offset = 19;
                  break;
               case 37:
                  offset = 33;
                  break;
               case 38:
                  offset = 60;
                  break;
               case 39:
                  offset = 1;
                  break;
               case 40:
                  offset = 22;
                  break;
               case 41:
                  offset = 42;
                  break;
               case 42:
                  offset = 36;
                  break;
               case 43:
                  offset = 32;
                  break;
               case 44:
                  offset = 9;
                  break;
               case 45:
                  offset = 24;
                  break;
               case 46:
                  offset = 38;
                  break;
               case 47:
                  offset = 62;
                  break;
               case 48:
                  offset = 12;
                  break;
               case 49:
                  offset = 44;
                  break;
               case 50:
                  offset = 54;
                  break;
               case 51:
                  offset = 63;
                  break;
               case 52:
                  offset = 25;
                  break;
               case 53:
                  offset = 27;
                  break;
               case 54:
                  offset = 29;
                  break;
               case 55:
                  offset = 3;
                  break;
               case 56:
                  offset = 7;
                  break;
               case 57:
                  offset = 51;
                  break;
               case 58:
                  offset = 6;
                  break;
               case 59:
                  offset = 5;
                  break;
               case 60:
                  offset = 35;
                  break;
               case 61:
                  offset = 37;
                  break;
               case 62:
                  offset = 45;
                  break;
               default:
                  offset = 8;
            }

            int shift = offset;
            // Each of six 7-bit groups from the low 42 bits, most significant first, has the shift
            // subtracted and is wrapped into 0 to 127 to form a repeating XOR mask. For example, a
            // group of 10 with a shift of 30 gives 10 - 30 + 128 = 108.
            int[] mask = new int[6];

            for (int index = 0; index < 6; ++index) {
               int value = (int) (key >>> 7 * (5 - index) & 127L) - shift;
               if (value < 0) {
                  value += 128;
               }

               mask[index] = value;
            }

            char[] chars = ((String) cached).toCharArray();

            for (int index = 0; index < chars.length; ++index) {
               int value = mask[index % mask.length];
               // A zero mask value, which arises when a group equals the shift, stops decoding
               // there and leaves the remaining characters as stored.
               if (value == 0) {
                  break;
               }

               chars[index] ^= value;
            }

            // Only the decoded copy is stored. slotCache keeps the packed String, which tells the
            // resolvers the slot is not yet resolved.
            decodedNames[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Turns a key into a Field. The decoded text holds an owner class key, a name and a type key,
    * the keys in base 36 and the parts split by char 8. At each class from owner upward, the
    * declared fields are searched first and then its interfaces recursively; the first match
    * replaces the String in slotCache, so later calls return it directly.
    */
   private static Field resolveFieldSlot(long key) {
      int slot = resolveSlot(key);
      Object cached = slotCache[slot];
      if (cached instanceof String) {
         String entry = decodedNames[slot];
         // With no separator, end is -1 and substring throws, so every field entry needs both
         // separators.
         int end = entry.indexOf(8);
         long ownerKey = Long.parseLong(entry.substring(0, end), 36);
         Class owner = resolveClassSlot(ownerKey);
         int start = end + 1;
         end = entry.indexOf(8, start);
         String name = entry.substring(start, end);
         start = end + 1;
         // The type key runs to the end of the text, so a field entry has no trailing separator.
         long typeKey = Long.parseLong(entry.substring(start), 36);
         // Both keys go back through resolveClassSlot, so each class slot is loaded once and then
         // shared by every entry that names it.
         Class type = resolveClassSlot(typeKey);

         Class current = owner;
         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               slotCache[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               int index = 0;
               if (0 < interfaces.length) {
                  do {
                     field = findFieldInInterfaces(interfaces[index++], name, type);
                     if (field != null) {
                        slotCache[slot] = field;
                        return field;
                     }
                  } while (index < interfaces.length);

               }
            }

            // Checking by name ends the walk after java.lang.Object itself has been searched.
            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // getSuperclass returns null for interfaces and primitive types. The walk then
            // continues from the class resolved for this fixed key instead of stopping.
            if (current == null) {
               current = resolveClassSlot(247717097283093L);
            }
         }

         // Reaching here means no class or interface on the path declared the field. The unchecked
         // exception names the owner, the type and the field name.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ");
         message.append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
         throw new RuntimeException(message.toString());
      } else {
         return (Field) cached;
      }
   }

   /**
    * Depth-first search: owner's own declared fields first, then each super-interface in
    * getInterfaces order, recursively; the first hit is returned and null otherwise.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            int index = 0;
            if (0 < interfaces.length) {
               do {
                  field = findFieldInInterfaces(interfaces[index++], name, type);
                  if (field != null) {
                     return field;
                  }
               } while (index < interfaces.length);

            }
         }

         return null;
      }
   }

   /**
    * Makes the call site for a stringSite method. Its initial target gathers every call argument
    * into an Object[] and calls invokeLinked with the lookup, the site itself, the descriptor and
    * the type in front. invokeLinked replaces this target on the first call.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector gathers exactly type.parameterCount() arguments into the array. The cast on
         // the next line boxes the int and long, so invokeLinked finds a Long as the last element.
         MethodHandle handle = MethodHandles.insertArguments(invokeLinkedHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type);
         // explicitCastArguments adapts the Object return and the Object parameters to the site's
         // exact type, which setTarget requires.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), e);
      }
   }

   /**
    * Registers SchemaGroup.provider first and then the three orders. The static initializer has
    * finished before this static method can run, so the orders are never null here.
    */
   static void registerAll() {
      ProviderRegistry.register(SchemaGroup.provider);
      ProviderRegistry.register(defaultOrder);
      ProviderRegistry.register(doubleKeyOrder);
      ProviderRegistry.register(pairOrder);
   }

   /**
    * Matches a method declared on owner by equal name, identical return class, parameter count and
    * identical parameter classes in order; the first match in getDeclaredMethods order wins. With
    * a count of zero, name and return type alone decide; null is returned when nothing matches.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int index = 0;
      if (0 < methods.length) {
         Method method;
         do {
            method = methods[index++];
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
               continue;
            }

            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != paramCount) {
               continue;
            }

            int paramIndex = 0;
            if (0 < paramCount) {
               do {
                  // The first differing parameter breaks out early, leaving paramIndex below
                  // paramCount, so the check below skips this method.
                  if (parameterTypes[paramIndex] != paramTypes[paramIndex]) {
                     break;
                  }

                  ++paramIndex;
               } while (paramIndex < paramCount);

               if (paramIndex >= paramCount) {
                  return method;
               }
            } else {
               return method;
            }
         } while (index < methods.length);

      }
      return null;
   }

   /**
    * Turns a key into a Method. The decoded text holds an owner key, a name and then type keys,
    * the last being the return type. The superclass chain is searched for a declared match first,
    * and only after that the interfaces of owner and its superclasses; the match replaces the
    * String in slotCache.
    */
   private static Method resolveMethodSlot(long key) {
      int slot = resolveSlot(key);
      Object cached = slotCache[slot];
      if (cached instanceof String) {
         String entry = decodedNames[slot];
         int end = entry.indexOf(8);
         long ownerKey = Long.parseLong(entry.substring(0, end), 36);
         Class owner = resolveClassSlot(ownerKey);
         int start = end + 1;
         end = entry.indexOf(8, start);
         String name = entry.substring(start, end);
         // Counts the type keys after the name; the last one is the return type.
         int typeCount = -1;
         int position = end;

         // Each pass finds one more separator after the name. For example, with owner, name, P and
         // R each followed by a separator, the loop ends with typeCount 2: one parameter P and
         // return type R.
         do {
            ++typeCount;
            ++position;
            position = entry.indexOf(8, position);
         } while (position > -1);

         // At least one type key must be present; with none, the size is -1 and
         // NegativeArraySizeException is thrown.
         Class[] paramTypes = new Class[typeCount - 1];
         int paramCount = typeCount - 1;
         Class returnType = null;
         position = end + 1;

         for (int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
            // Each type key, the last included, must end with a separator; otherwise indexOf
            // returns -1 and substring throws.
            end = entry.indexOf(8, position);
            long typeKey = Long.parseLong(entry.substring(position, end), 36);
            // Every key is resolved into returnType, so after the loop it holds the last one,
            // while the earlier ones were also copied into paramTypes.
            returnType = resolveClassSlot(typeKey);
            if (typeIndex < paramCount) {
               paramTypes[typeIndex] = returnType;
            }

            position = end + 1;
         }

         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
               slotCache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // This is null only when the walk started at an interface or a primitive. The first
            // pass then ends, and the interface pass below takes over.
            if (current == null) {
               resolveClassSlot(247717097283093L);
               break;
            }
         }

         // Second pass: for owner and each of its superclasses, search its interfaces depth first.
         // A class with no superclass moves on to the class for the fixed key, as in
         // resolveFieldSlot.
         current = owner;
         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               int index = 0;
               if (0 < interfaces.length) {
                  do {
                     Method method = findMethodInInterfaces(interfaces[index++], name, returnType, paramCount, paramTypes);
                     if (method != null) {
                        slotCache[slot] = method;
                        return method;
                     }
                  } while (index < interfaces.length);

               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClassSlot(247717097283093L);
            }
         }

         // Builds a message of the form owner, return type, then name(param1, param2) before
         // throwing.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ");
         message.append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int paramIndex = 0;
         if (0 < paramCount) {
            do {
               message.append(paramTypes[paramIndex].getName());
               if (++paramIndex < paramCount) {
                  message.append(", ");
               }
            } while (paramIndex < paramCount);

         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method) cached;
      }
   }

   // The first character of the descriptor selects the kind of field or method handle to look up.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
      char kind = descriptor.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // Four kind values select field access through resolveFieldSlot: 88 a getter, 230 a
         // setter, 108 a static getter and 226 a static setter.
         if (kind == 88 || kind == 230 || kind == 108 || kind == 226) {
            field = resolveFieldSlot(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (kind == 88) {
               // The lookup performs its own access check, so a field that getDeclaredFields
               // returned can still fail here with IllegalAccessException.
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (kind == 230) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (kind == 108) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            // Any other kind resolves a method: 225 is looked up as virtual, 242 as static, and
            // every other value through findSpecial with owner as the caller class.
            method = resolveMethodSlot(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            // The type is rebuilt from the reflected Method, so the handle keeps the declared
            // signature, and invokeLinked's cast later adapts it to the site.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 225) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (kind == 242) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         }

         // An ignored long is added as the last parameter, so the handle takes the same arguments
         // as the site, key included. For example, a static method of type (int)String becomes
         // (int,long)String and can be installed on an (int,long)String site.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         return handle;
      } catch (Exception e) {
         // The message names the field or method when resolution got that far, or ' null ' when
         // resolveFieldSlot or resolveMethodSlot itself threw. The caught exception appears only
         // as text.
         StringBuilder message = (new StringBuilder()).append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Seeds the five slots. Four hold Strings and so count as unresolved. Slot 1 holds the
    * primitive int class directly, because Class.forName cannot load a primitive by name. This
    * must run after decodedNames is allocated, since it writes there too.
    */
   private static void initTables() {
      slotCache[0] = "";
      slotCache[1] = Integer.TYPE;
      decodedNames[1] = "java/lang/Integer";
      slotCache[2] = "";
      slotCache[3] = "";
      slotCache[4] = "";
   }

   /**
    * Same depth-first order as findFieldInInterfaces: owner's declared methods, then each
    * super-interface recursively, with the first match returned.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            int index = 0;
            if (0 < interfaces.length) {
               do {
                  method = findMethodInInterfaces(interfaces[index++], name, returnType, paramCount, paramTypes);
                  if (method != null) {
                     return method;
                  }
               } while (index < interfaces.length);

            }
         }

         return null;
      }
   }

   /**
    * Loads the class named by the slot's decoded text with Class.forName on first use and stores
    * the Class in slotCache. Later calls, and preset entries such as int, return the stored object
    * by cast. The key must select a class slot; a slot holding a Field or Method fails the cast.
    */
   private static Class resolveClassSlot(long key) {
      Class resolved = null;
      int slot = resolveSlot(key);
      Object cached = slotCache[slot];

      try {
         if (cached instanceof String) {
            resolved = Class.forName(decodedNames[slot]);
            slotCache[slot] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         // A checked failure such as ClassNotFoundException becomes unchecked and keeps only its
         // toString text; Errors are not caught here.
         throw new RuntimeException(e.toString());
      }

      return (Class) cached;
   }

   /**
    * The unchecked generic cast lets the compiler accept throwing any Throwable, checked ones
    * included, without wrapping it. The method never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Creates the call site once, through bootstrapHandle and CallCell.site, with type
    * (int,long)String, stores it in cell 0 for this method alone, and then invokes it. A
    * LinkageError from creating the site is stored too, and every later call rethrows it instead
    * of retrying.
    */
   private static String stringSite0(int id, long key) {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(0);
      if (cell == null) {
         try {
            cell = CallSiteLinker5.CallCell.keep(0, CallSiteLinker5.CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's symbolic type to equal siteType exactly. The (String) cast
         // and the int and long arguments produce it; changing either gives
         // WrongMethodTypeException.
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw unchanged, checked or not.
         throw CallSiteLinker5.CallCell.pass(thrown);
      }
   }

   /**
    * Looks up, once, a static method of this class with bootstrapType's signature by the name held
    * in name, and caches the handle in cell 1 for all ten stringSite methods. A reflective failure
    * is converted by CallCell.failure, cached, and rethrown by every later call.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(1);
      if (cell == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType type = bootstrapType();
            cell = CallSiteLinker5.CallCell.keep(1, lookup.findStatic(CallSiteLinker5.class, name, type), null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteLinker5.CallCell.keep(1, null, CallSiteLinker5.CallCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(1, null, error);
         }
      }

      return (MethodHandle) cell.get();
   }

   /**
    * The signature (Lookup, String, MethodType)CallSite, the same as bootstrapCallSite's.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The (int,long)String type shared by the ten stringSite sites; CallCell.site checks each
    * created site's target against it.
    */
   private static MethodType siteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same steps as stringSite0, but with its own cell 2, so this site is linked and relinked
    * independently of the others.
    */
   private static String stringSite1(int id, long key) {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(2);
      if (cell == null) {
         try {
            cell = CallSiteLinker5.CallCell.keep(2, CallSiteLinker5.CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker5.CallCell.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 3.
    */
   private static String stringSite2(int id, long key) {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(3);
      if (cell == null) {
         try {
            cell = CallSiteLinker5.CallCell.keep(3, CallSiteLinker5.CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker5.CallCell.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 4.
    */
   private static String stringSite3(int id, long key) {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(4);
      if (cell == null) {
         try {
            cell = CallSiteLinker5.CallCell.keep(4, CallSiteLinker5.CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker5.CallCell.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 5.
    */
   private static String stringSite4(int id, long key) {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(5);
      if (cell == null) {
         try {
            cell = CallSiteLinker5.CallCell.keep(5, CallSiteLinker5.CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker5.CallCell.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 6.
    */
   private static String stringSite5(int id, long key) {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(6);
      if (cell == null) {
         try {
            cell = CallSiteLinker5.CallCell.keep(6, CallSiteLinker5.CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker5.CallCell.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 7.
    */
   private static String stringSite6(int id, long key) {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(7);
      if (cell == null) {
         try {
            cell = CallSiteLinker5.CallCell.keep(7, CallSiteLinker5.CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker5.CallCell.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 8.
    */
   private static String stringSite7(int id, long key) {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(8);
      if (cell == null) {
         try {
            cell = CallSiteLinker5.CallCell.keep(8, CallSiteLinker5.CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker5.CallCell.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 9.
    */
   private static String stringSite8(int id, long key) {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(9);
      if (cell == null) {
         try {
            cell = CallSiteLinker5.CallCell.keep(9, CallSiteLinker5.CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker5.CallCell.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 10, the last stringSite cell.
    */
   private static String stringSite9(int id, long key) {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(10);
      if (cell == null) {
         try {
            cell = CallSiteLinker5.CallCell.keep(10, CallSiteLinker5.CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(10, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker5.CallCell.pass(thrown);
      }
   }

   /**
    * Caches in cell 11 a handle to a static method of this class with invokeLinkedType's
    * signature; bootstrapCallSite uses it as the initial target of every site. Failures are cached
    * as LinkageErrors, as in bootstrapHandle.
    */
   private static MethodHandle invokeLinkedHandle() {
      CallSiteLinker5.CallCell cell = CallSiteLinker5.CallCell.cells.get(11);
      if (cell == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType type = invokeLinkedType();
            cell = CallSiteLinker5.CallCell.keep(11, lookup.findStatic(CallSiteLinker5.class, name, type), null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteLinker5.CallCell.keep(11, null, CallSiteLinker5.CallCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteLinker5.CallCell.keep(11, null, error);
         }
      }

      return (MethodHandle) cell.get();
   }

   /**
    * Matches invokeLinked's parameters: the lookup, the site, the descriptor, the site type and
    * the collected arguments, returning Object.
    */
   private static MethodType invokeLinkedType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   static {
      // Order matters: decodedNames must exist and initTables must have seeded the slots before
      // the first stringSite call below, which reaches resolveSlot.
      decodedNames = new String[5];
      initTables();
      // Each stringSite call passes its own id and the same long key. The key is used for linking
      // and then dropped, so the resolved member receives only the id.
      defaultOrder = ((NearbyQuery) Account2.builder()
         .nearbyQuery().key(stringSite3(7473, 330417739361833L)).name(stringSite2(7474, 330417739361833L)).description(stringSite1(7475, 330417739361833L))
         .category(stringSite0(7476, 330417739361833L)).flag(BuildFlag.HIDDEN)).match("", MatchMode3.ANY).build();
      doubleKeyOrder = ((ClassFilterBuilder) Account2.builder()
         .classFilter().key(stringSite6(7477, 330417739361833L)).name(stringSite5(7478, 330417739361833L)).description(stringSite4(7479, 330417739361833L))
         .flag(BuildFlag.HIDDEN)).target(Constants.doubleKeyTarget).filterMode(Converter.WHITELIST).sortedBy(Comparator.comparingDouble(entry -> Config2.toDouble(entry.getValue())))
         .build();
      pairOrder = ((ClassFilterBuilder) Account2.builder()
         .classFilter().key(stringSite9(7480, 330417739361833L)).name(stringSite8(7481, 330417739361833L)).description(stringSite7(7482, 330417739361833L))
         .flag(BuildFlag.HIDDEN)).target(Constants.pairTarget).filterMode(Converter.WHITELIST).sortedBy((left, right) -> {
            ValueHandle leftValue = left.getValue();
            ValueHandle rightValue = right.getValue();
            // Child wrappers are loaded again for both values on every comparison, not cached
            // between calls.
            List leftChildren = new NodeList(leftValue.getType()).loadChildWrappers(leftValue);
            List rightChildren = new NodeList(rightValue.getType()).loadChildWrappers(rightValue);
            // Every pair of children with equal format, one from each side, adds -1, 0 or 1 by
            // minimum depth. For example, left children F depth 2 and G depth 5 against right F
            // depth 4 give compare(2, 4) = -1, so the left value sorts first.
            int result = 0;
            for (GlDepthHolder entry : (List<GlDepthHolder>) leftChildren) {
               int format = entry.getFormat();

               for (GlDepthHolder other : (List<GlDepthHolder>) rightChildren) {
                  if (format == other.getFormat()) {
                     result += Integer.compare(entry.getMinDepth(), other.getMinDepth());
                  }
               }
            }

            // Zero when no formats are shared or the depth comparisons cancel, so such values
            // compare equal.
            return result;
         }).build();
   }

   /**
    * Holds one lazily made value, a call site or a handle, or the LinkageError raised while making
    * it.
    */
   private static final class CallCell {
      /**
       * Indices 0 and 2 to 10 hold the stringSite call sites, 1 holds the bootstrap handle and 11
       * the invokeLinked handle.
       */
      static final AtomicReferenceArray<CallSiteLinker5.CallCell> cells = new AtomicReferenceArray<>(12);
      final Object value;
      final LinkageError error;

      CallCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only the first cell at an index, so threads racing to initialize it
       * all get that same cell back.
       */
      static CallSiteLinker5.CallCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker5.CallCell(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored LinkageError on each call rather than retrying the creation.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with the lookup, name and type, and requires a CallSite whose target
       * type equals arguments[2], the requested type. Errors pass through, and any other Throwable
       * becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it is.
       * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
       * their Error counterparts, and anything else maps to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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

            // The new error's cause is the original exception's cause when present, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked-cast rethrow as the outer rethrow, used by the stringSite methods to pass
       * target failures through unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
