/*
 * Holds one page of mapped items with its completion flag, cursor, total, offset and timestamp.
 * fromJson builds a page from a gson JsonObject, and toString prints one. The JSON member names
 * and the printed labels are not literals: each comes from its own call site, built once through
 * siteBootstrap and kept in a CallLinkage cell. A second path links members lazily.
 * bootstrapCallSite installs a target that sends the first call into bootstrapInvoke, which turns
 * a trailing long key into a field or method handle through decodeSlot, the class, field and
 * method resolvers and resolveHandle, then rebinds the site. All of these share two static tables,
 * which the static initializer fills before any lookup.
 */
package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

public class PageResult<T>  {
   /**
    * Decoded descriptor text for each slot, written once by decodeSlot; a non-null entry means the
    * slot is already decoded. Slot 1 is preset by initTables.
    */
   private static final String[] classNames;
   /**
    * Resolution cache indexed like classNames. A String entry means not yet resolved, and a
    * resolver replaces it with the Class, Field or Method it finds. This initializer runs before
    * the static block, so initTables can write into the array.
    */
   private static final Object[] resolvedCache = new Object[5];
   private final long offset;
   private final long total;
   private final long cursor;
   /**
    * Stored as passed; fromJson supplies an ArrayList in JSON array order.
    */
   private final List<T> items;
   private final boolean complete;
   private final long timestamp;

   static {
      // Must be allocated before initTables, which writes into it. Both tables have five slots, so
      // every key's slot bits must select 0 to 4.
      classNames = new String[5];
      initTables();
   }

   /**
    * Returns the Class for a key's slot, loading it by name with Class.forName on first use and
    * caching it. A slot that already holds a Class is returned without loading; slot 1 holds the
    * int type from initTables.
    */
   private static Class resolveClass(long key) {
      int slot = decodeSlot(key);
      Object cached = resolvedCache[slot];

      try {
         // Only a String entry still needs loading, and decodeSlot has already put the decoded
         // name into classNames for that slot.
         if (cached instanceof String) {
            Class resolved = Class.forName(classNames[slot]);
            resolvedCache[slot] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         // Loading failures such as ClassNotFoundException surface as an unchecked exception
         // carrying only the original's text, with no cause attached.
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   // The first character of the name selects the kind of field or method access to link.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // This runs before the try, so an empty name throws StringIndexOutOfBoundsException without
      // the member details built in the catch below.
      char kind = name.charAt(0);
      // Declared outside the try so the catch block can name whichever member had been resolved
      // when a lookup failed.
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'j' && kind != 'C' && kind != 'A' && kind != '\u00da') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00f1') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 'N') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            // findGetter and findSetter take the receiver as the handle's first parameter; the
            // static variants take no receiver.
            if (kind == 'j') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 'C') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 'A') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // Call sites pass the key as a trailing long argument, and adding an ignored long at the
         // last position lets the member handle accept it. For a site type (Owner, long)Value, the
         // position is 1, so an instance getter (Owner)Value becomes (Owner, long)Value.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // The message names the exception class, the resolved field or method (or null if neither
         // was reached) and the exception text, so a failed link identifies its member.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ");
         Object member;
         if (field != null) {
            member = field.toString();
         } else if (method != null) {
            member = method.toString();
         } else {
            member = " null ";
         }

         message.append(member).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Creates a mutable call site whose first target funnels each call into the main bootstrap
    * handle, with lookup, site, name and type bound ahead of the call's own arguments.
    * bootstrapInvoke later replaces that target, so only the first call on each site pays for
    * resolution.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector packs all call arguments into one Object[], insertArguments binds the four
         // leading bootstrap parameters, and explicitCastArguments converts the Object-typed
         // result back to the site's exact type, boxing and unboxing as needed. For example, a
         // site (int, long)String collects two values into a two-element array and casts the
         // Object result to String.
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(mainBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type
            )
         );
         return site;
      } catch (Exception e) {
         // If mainBootstrap or one of the adapters fails, the message carries the requested name
         // and type, and the original exception is kept as the cause.
         StringBuilder message = new StringBuilder();
         throw new RuntimeException(
            message.append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e
         );
      }
   }

   public long getCursor() {
      return this.cursor;
   }

   /**
    * Joins each label with its field value in the order items, complete, cursor, total, offset,
    * timestamp, then closes with '}'. Each label comes from its own cached call site: the first
    * call links six sites, and later calls reuse them. The list prints through its own toString.
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      return builder.append(itemsLabel(9559, 321025026367932L))
         .append(this.items)
         .append(completeLabel(9560, 321025026367932L))
         .append(this.complete)
         .append(cursorLabel(9561, 321025026367932L))
         .append(this.cursor)
         .append(totalLabel(9562, 321025026367932L))
         .append(this.total)
         .append(offsetLabel(9563, 321025026367932L))
         .append(this.offset)
         .append(timestampLabel(9564, 321025026367932L))
         .append(this.timestamp)
         .append('}')
         .toString();
   }

   /**
    * Returns the same list reference the constructor stored, so changes made through it are seen
    * by this page.
    */
   public List<T> getItems() {
      return this.items;
   }

   /**
    * Resolves a field descriptor made of owner key, separator, name, separator and type key. The
    * separator is the character with code 8, and both keys are base-36 numbers passed to
    * resolveClass. The first match is cached in resolvedCache, so later calls return the Field
    * directly.
    */
   private static Field resolveField(long key) {
      int slot = decodeSlot(key);
      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         String descriptor = classNames[slot];
         // indexOf(8) searches for the character with code 8, not the digit '8'.
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
         // Checks fields declared on the current class first, then its interfaces depth-first,
         // then moves to the superclass. A field declared nearer the owner wins over one with the
         // same name and type higher up.
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               resolvedCache[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findInheritedField(interfaces[i], name, fieldType);
                  if (inherited != null) {
                     resolvedCache[slot] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching the root class without a match ends the search with an unchecked exception
            // naming the owner, the field type and the field name.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // When there is no superclass, as for an interface owner, the walk continues from the
            // class at a fixed key instead of stopping.
            if (current == null) {
               current = resolveClass(223991814481011L);
            }
         }
      }

      return (Field)cached;
   }

   /**
    * Returns a declared method (any access, not inherited) with the given name, the identical
    * return type and identical parameter classes in order. A class cannot declare two methods with
    * the same name and descriptor, so at most one can match.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int methodCount = methods.length;

      for (int i = 0; i < methodCount; i++) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            // A candidate with a different parameter count is skipped without comparing types, so
            // parameterTypes needs only parameterCount entries.
            if (actualTypes.length == parameterCount) {
               for (int j = 0; j < parameterCount; j++) {
                  if (actualTypes[j] != parameterTypes[j]) {
                     // Clearing the candidate on the first mismatch makes the check below fall
                     // through to the next declared method.
                     method = null;
                     break;
                  }
               }

               if (method != null) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Searches a type and its super-interfaces depth-first for a declared field. Returns null if
    * none match, leaving the caller to continue with superclasses.
    */
   private static Field findInheritedField(Class owner, String name, Class fieldType) {
      Field field = findDeclaredField(owner, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field inherited = findInheritedField(interfaces[i], name, fieldType);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches by name and exact type identity, so a same-named field of a different type, even a
    * subtype, is not found.
    */
   private static Field findDeclaredField(Class owner, String name, Class fieldType) {
      Field[] fields = owner.getDeclaredFields();
      int fieldCount = fields.length;

      for (int i = 0; i < fieldCount; i++) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Maps the array under the items name element by element in array order, then reads the flag
    * and four numbers and passes them to the constructor. Each JSON name comes from its own cached
    * call site. A missing member makes json.get return null and the chained call throw
    * NullPointerException; a member of the wrong shape makes the gson accessor throw.
    */
   public static <T> PageResult<T> fromJson(JsonObject json, Function<JsonElement, T> mapper) {
      ArrayList list = new ArrayList();
      Iterator iterator = json.get(itemsKey(9553, 321025026367932L)).getAsJsonArray().iterator();

      while (iterator.hasNext()) {
         JsonElement element = (JsonElement)iterator.next();
         // The mapper's result is stored as returned, nulls included, and an exception from the
         // mapper aborts the whole page.
         list.add(mapper.apply(element));
      }

      // Argument order must match the constructor: items, complete, cursor, total, offset,
      // timestamp.
      return new PageResult<T>(
         list,
         json.get(completeKey(9554, 321025026367932L)).getAsBoolean(),
         json.get(cursorKey(9555, 321025026367932L)).getAsLong(),
         json.get(totalKey(9556, 321025026367932L)).getAsLong(),
         json.get(offsetKey(9557, 321025026367932L)).getAsLong(),
         json.get(timestampKey(9558, 321025026367932L)).getAsLong()
      );
   }

   public long getTotal() {
      return this.total;
   }

   // Decodes the table entry selected by the key on first use and returns its slot.
   private static int decodeSlot(long key) {
      // The top 18 bits pick the slot, and only 0 to 4 are valid. A key below 1L << 46 selects
      // slot 0, and any key from 5L << 46 upward throws ArrayIndexOutOfBoundsException.
      int slot = (int)(key >>> 46);
      // A slot whose text is already in classNames, or whose cache no longer holds a String, needs
      // no decoding, so repeat calls cost only two array reads.
      if (classNames[slot] != null) {
         return slot;
      } else {
         Object cached = resolvedCache[slot];
         if (!(cached instanceof String)) {
            return slot;
         } else {
            // The six bits just below the slot bits choose a shift from the table below. Selector
            // 63 has no case and keeps the default of 44.
            int selector = (int)(key >>> 42 & 63L);
            int shift = 44;
            switch (selector) {
               case 0:
                  shift = 34;
                  break;
               case 1:
                  shift = 37;
                  break;
               case 2:
                  shift = 51;
                  break;
               case 3:
                  shift = 58;
                  break;
               case 4:
                  shift = 15;
                  break;
               case 5:
                  shift = 7;
                  break;
               case 6:
                  shift = 0;
                  break;
               case 7:
                  shift = 42;
                  break;
               case 8:
                  shift = 50;
                  break;
               case 9:
                  shift = 22;
                  break;
               case 10:
                  shift = 40;
                  break;
               case 11:
                  shift = 52;
                  break;
               case 12:
                  shift = 39;
                  break;
               case 13:
                  shift = 24;
                  break;
               case 14:
                  shift = 63;
                  break;
               case 15:
                  shift = 26;
                  break;
               case 16:
                  shift = 45;
                  break;
               case 17:
                  shift = 47;
                  break;
               case 18:
                  shift = 60;
                  break;
               case 19:
                  shift = 56;
                  break;
               case 20:
                  shift = 6;
                  break;
               case 21:
                  shift = 33;
                  break;
               case 22:
                  shift = 3;
                  break;
               case 23:
                  shift = 2;
                  break;
               case 24:
                  shift = 48;
                  break;
               case 25:
                  shift = 17;
                  break;
               case 26:
                  shift = 53;
                  break;
               case 27:
                  shift = 18;
                  break;
               case 28:
                  shift = 13;
                  break;
               case 29:
                  shift = 30;
                  break;
               case 30:
                  shift = 16;
                  break;
               case 31:
                  shift = 20;
                  break;
               case 32:
                  shift = 11;
                  break;
               case 33:
                  shift = 62;
                  break;
               case 34:
                  shift = 61;
                  break;
               case 35:
                  shift = 32;
                  break;
               case 36:
                  shift = 14;
                  break;
               case 37:
                  shift = 27;
                  break;
               case 38:
                  shift = 9;
                  break;
               case 39:
                  shift = 23;
                  break;
               case 40:
                  shift = 31;
                  break;
               case 41:
                  shift = 36;
                  break;
               case 42:
                  shift = 43;
                  break;
               case 43:
                  shift = 4;
                  break;
               case 44:
                  shift = 55;
                  break;
               case 45:
                  shift = 25;
                  break;
               case 46:
                  shift = 59;
                  break;
               case 47:
                  shift = 8;
                  break;
               case 48:
                  shift = 29;
                  break;
               case 49:
                  shift = 35;
                  break;
               case 50:
                  shift = 28;
                  break;
               case 51:
                  shift = 19;
                  break;
               case 52:
                  shift = 57;
                  break;
               case 53:
                  shift = 10;
                  break;
               case 54:
                  shift = 46;
                  break;
               case 55:
                  shift = 5;
                  break;
               case 56:
                  shift = 21;
                  break;
               case 57:
                  shift = 1;
                  break;
               case 58:
                  shift = 38;
                  break;
               case 59:
                  shift = 41;
                  break;
               case 60:
                  shift = 12;
                  break;
               case 61:
                  shift = 54;
                  break;
               case 62:
                  shift = 49;
            }

            int offsetValue = shift;
            // The low 42 bits hold six 7-bit groups, read from the highest (bits 35 to 41) down to
            // the lowest (bits 0 to 6). Each group becomes a mask by subtracting the shift modulo
            // 128: a group of 5 with shift 34 gives 5 - 34 = -29, which wraps to 99.
            int[] masks = new int[6];

            for (int i = 0; i < 6; i++) {
               int mask = (int)(key >>> 7 * (5 - i) & 127L);
               mask -= offsetValue;
               if (mask < 0) {
                  mask += 128;
               }

               masks[i] = mask;
            }

            // XORs the cached String character by character with the masks, cycling every six
            // characters. The first zero mask stops decoding and leaves the remaining characters
            // unchanged.
            char[] chars = ((String)cached).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask = masks[i % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // Writing classNames marks the slot decoded. resolvedCache still holds the String
            // until a resolver replaces it with the resolved member.
            classNames[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Runs on the first call through a site made by bootstrapCallSite. It reads the boxed long key
    * from the last argument, resolves the member handle, rebinds the site so later calls go
    * straight to the member, then completes this first call itself.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, (Long)arguments[arguments.length - 1]);
         // After setTarget, later invocations skip this method, and explicitCastArguments fits the
         // handle, with its ignored trailing long, to the site's exact type.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // asSpreader unpacks the collected array into separate arguments for the uncast handle,
         // so the key is passed again and dropped.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow hands the original Throwable back unchanged, checked ones included, instead of
         // wrapping it.
         throw rethrow(thrown);
      }
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   /**
    * Same depth-first interface search as findInheritedField, but for methods with exact return
    * and parameter types.
    */
   private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method inherited = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Package-private. Stores all six values as given without checks, and keeps the list reference
    * itself.
    */
   PageResult(List<T> items, boolean complete, long cursor, long total, long offset, long timestamp) {
      this.items = items;
      this.complete = complete;
      this.cursor = cursor;
      this.total = total;
      this.offset = offset;
      this.timestamp = timestamp;
   }

   /**
    * Resolves a method descriptor made of owner key, name, one base-36 type key per parameter,
    * then the return type key, with each part ending in the separator of code 8. Superclasses are
    * searched for a declared match first, then interfaces along the same chain. The first hit is
    * cached in the slot.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);
      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         String descriptor = classNames[slot];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         // Counts the type entries that follow the name; the last one is the return type.
         int typeCount = -1;
         int position = nameEnd;

         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         // Every type entry ends with a separator, so the loop above counts the separators after
         // the name. With two parameters and a return type there are three trailing separators,
         // giving typeCount 3 and parameterCount 2.
         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int entryStart = nameEnd + 1;

         // Each pass resolves one type. The value left in returnType after the last pass is the
         // final entry, and the earlier entries fill parameterTypes.
         for (int i = 0; i < typeCount; i++) {
            int entryEnd = descriptor.indexOf(8, entryStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(entryStart, entryEnd), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            entryStart = entryEnd + 1;
         }

         // The first walk checks only declared methods up the superclass chain, so a class method
         // is preferred over an interface method with the same signature.
         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolvedCache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // In this first walk, a missing superclass resolves the fixed-key class but then
            // stops, leaving the interface walk to run.
            if (current == null) {
               resolveClass(223991814481011L);
               break;
            }
         }

         // The second walk restarts at the owner and searches each class's interfaces depth-first
         // before moving to its superclass.
         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     resolvedCache[slot] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // Here a missing superclass continues from the class at the fixed key, so the walk
            // goes on until it reaches the root class.
            if (current == null) {
               current = resolveClass(223991814481011L);
            }
         }

         // No match anywhere ends in an unchecked exception listing the owner, return type, name
         // and parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for (int i = 0; i < parameterCount; i++) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   public long getOffset() {
      return this.offset;
   }

   /**
    * Seeds the tables before any lookup. Slot 1 is already resolved to the primitive int class
    * with its name filled in, so decodeSlot and resolveClass return it at once. The other four
    * slots start as String entries, which marks them unresolved.
    */
   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      classNames[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   public boolean isComplete() {
      return this.complete;
   }

   /**
    * Throws its argument as-is, and because T is inferred as an unchecked type, checked exceptions
    * pass without being declared. The RuntimeException return type lets callers write throw
    * rethrow(...) so the compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Returns the handle for the main bootstrap, a static method of this class typed by
    * mainBootstrapType, looked up once and kept in cell 0. A failed lookup is stored as a
    * LinkageError, which every later call rethrows.
    */
   private static MethodHandle mainBootstrap() {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               0, MethodHandles.lookup().findStatic(PageResult.class, "", mainBootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(0, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Same parameter and return types as bootstrapInvoke: lookup, site, name, type and the
    * collected arguments, returning Object.
    */
   private static MethodType mainBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Invokes the call site in cell 1 with the given index and key and returns its string. The site
    * is built once through siteBootstrap, and a LinkageError while building is stored and rethrown
    * on each call. The label and key methods below follow the same pattern, each with its own
    * cell.
    */
   private static String itemsLabel(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               1, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      try {
         // invokeExact needs exactly the shape (int, long)String, which makeSite has checked
         // against textType; any throwable from the target passes through unchanged.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Looks up the static bootstrap of this class typed by siteBootstrapType once and keeps it in
    * cell 2; a lookup failure is stored and rethrown the same way as for cell 0.
    */
   private static MethodHandle siteBootstrap() {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               2, MethodHandles.lookup().findStatic(PageResult.class, "", siteBootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Same parameter and return types as bootstrapCallSite: lookup, name and requested type,
    * returning the site.
    */
   private static MethodType siteBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The shape shared by every label and key call site: an int index and a long key in, a String
    * out.
    */
   private static MethodType textType() {
      Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Supplies the text printed before complete in toString, linked once in cell 3 as in
    * itemsLabel.
    */
   private static String completeLabel(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               3, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the text printed before cursor in toString, linked once in cell 4.
    */
   private static String cursorLabel(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               4, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the text printed before total in toString, linked once in cell 5.
    */
   private static String totalLabel(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               5, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the text printed before offset in toString, linked once in cell 6.
    */
   private static String offsetLabel(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               6, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the text printed before timestamp in toString, linked once in cell 7.
    */
   private static String timestampLabel(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               7, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the member name fromJson reads the item array from, linked once in cell 8.
    */
   private static String itemsKey(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               8, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the member name of the boolean flag read by fromJson, linked once in cell 9.
    */
   private static String completeKey(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               9, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the member name of the cursor read by fromJson, linked once in cell 10.
    */
   private static String cursorKey(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               10, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the member name of the total read by fromJson, linked once in cell 11.
    */
   private static String totalKey(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               11, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the member name of the offset read by fromJson, linked once in cell 12.
    */
   private static String offsetKey(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               12, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the member name of the timestamp read by fromJson, linked once in cell 13.
    */
   private static String timestampKey(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               13, CallLinkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", textType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Holds one linking result per cell: either a value (a method handle or call site) or the
    * LinkageError raised while producing it.
    */
   private static final class CallLinkage {
      /**
       * Fourteen cells, one per linking helper: 0 for the main bootstrap handle, 2 for the site
       * bootstrap handle, and 1 and 3 to 13 for the label and key call sites.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(14);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet fills only an empty cell, so when threads race, the first stored result
         // wins and every caller gets that one back, even if its own attempt ended differently.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every use, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap with lookup, name and type, and accepts the result only if it is a
       * CallSite whose target type equals the requested type in arguments[2]. Errors pass through.
       * Any other throwable, including the ClassCastException and WrongMethodTypeException thrown
       * here, is wrapped in BootstrapMethodError, which callers store as a LinkageError.
       */
      static Object makeSite(MethodHandle bootstrap, Object... arguments) {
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
       * Accepts only a bootstrap with at least two parameters whose first is a Lookup; any other
       * shape gets a BootstrapMethodError. The bootstrap's result is converted to the class in
       * arguments[2] through an identity handle, casting or unboxing as invoke allows.
       */
      static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * Converts a reflective lookup failure into a matching LinkageError. A LinkageError cause is
       * returned as is; otherwise access, missing-method and missing-field failures become
       * IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else becomes
       * IncompatibleClassChangeError.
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

            // The cause is the original exception's own cause if it has one, or else the exception
            // itself, so the reflective detail stays in the stack trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as the outer class's rethrow, used by the label and key methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
