/*
 * Counts occurrences of ResolvedKey values per integer type and, on request, ranks each type's
 * keys by CountComparator order, then reversed. Alongside this, static helpers link call sites at
 * run time: a pointer long selects a slot in cache and names, decodeSlot turns the slot's encoded
 * string into text, and resolveClass, resolveMethod and resolveField parse that text, search the
 * class hierarchy and store the resolved object back in the slot. linkAndInvoke builds a method
 * handle from the resolved member, installs it on the MutableCallSite and completes the first
 * call. LinkageCell lazily stores bootstrap handles and call sites, each created once.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

class RankedCounter {
   /**
    * Per type, maps each key to how many times increment has seen it; an inner map exists only for
    * types incremented since the last clear.
    */
   HashMap<Integer, HashMap<ResolvedKey, Integer>> counts = new HashMap();
   /**
    * Per type, the keys in ranked order as of the last sortKeys call that saw that type.
    */
   HashMap<Integer, List<ResolvedKey>> sortedKeys = new HashMap();
   /**
    * Decoded text per slot, filled lazily by decodeSlot; a non-null entry tells later calls the
    * slot is already decoded.
    */
   private static final String[] names;
   /**
    * Per slot, the encoded string until the slot is resolved, then the resolved Class, Method or
    * Field, which later lookups return directly.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Position given at construction; it is only stored, returned and printed by toString.
    */
   BlockPos context;

   static {
      // names must exist before initStrings runs, because initStrings writes into it and every
      // decodeSlot call reads it.
      names = new String[5];
      initStrings();
   }

   /**
    * Rebuilds sortedKeys for each type currently in counts: entries are sorted with a
    * CountComparator bound to this counter, their keys are collected in that order, and the list
    * is reversed. Types no longer in counts keep whatever list they had.
    */
   public void sortKeys() {
      Iterator<Integer> iterator = this.counts.keySet().iterator();

      while(iterator.hasNext()) {
         int type = iterator.next();
         List<ResolvedKey> sorted = new ArrayList();

         try {
            // Always true for a type taken from the key set; the catch only rethrows the same
            // RenderException through unwrap.
            if (!this.counts.containsKey(type)) {
               continue;
            }
         } catch (RenderException e) {
            throw unwrap(e);
         }

         Set<Map.Entry<ResolvedKey, Integer>> entries = this.counts.get(type).entrySet();
         // Entries are copied to an array for Arrays.sort, so the comparator receives Map.Entry
         // objects.
         Object[] array = entries.toArray();
         Arrays.sort(array, new CountComparator(this));
         Object[] ordered = array;
         int length = array.length;

         for(int i = 0; i < length; ++i) {
            Object element = ordered[i];
            Map.Entry<ResolvedKey, Integer> entry = (Map.Entry)element;
            sorted.add(entry.getKey());
         }

         // highest counts first
         Collections.reverse(sorted);
         // Replaces the previous list for this type; a type with one key yields a one-element
         // list.
         this.sortedKeys.put(type, sorted);
      }

   }

   public BlockPos getContext() {
      return this.context;
   }

   /**
    * Seeds the slot table: slots 0, 2, 3 and 4 hold encoded strings for decodeSlot, while slot 1
    * is already resolved to the primitive int class and has its name set, so decodeSlot and
    * resolveClass return it without decoding.
    */
   private static void initStrings() {
      cache[0] = "]!*";
      cache[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   public RankedCounter(BlockPos context) {
      this.context = context;
   }

   /**
    * Returns the first method declared directly on owner, so inherited ones are not seen, whose
    * name matches and whose return and parameter types are the identical Class objects; subtypes
    * do not match. Returns null when none fits. paramCount must not exceed paramTypes.length.
    */
   private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();
      Method[] declared = methods;
      int count = methods.length;

      for(int index = 0; index < count; ++index) {
         Method method = declared[index];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class<?>[] pt = method.getParameterTypes();
            // Checking the count first keeps the element loop inside both arrays.
            if (pt.length == paramCount) {
               boolean match = true;

               for(int i = 0; i < paramCount; ++i) {
                  if (pt[i] != paramTypes[i]) {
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
    * Counts distinct keys across all types, not the sum of their counts: with type 1 holding A=3
    * and B=1 and type 2 holding C=5, the result is 3, while totalFor(1) gives 4. Returns 0 when
    * counts is empty.
    */
   public int totalCount() {
      int total = 0;

      int type;
      for(Iterator<Integer> iterator = this.counts.keySet().iterator(); iterator.hasNext(); total += this.counts.get(type).size()) {
         type = iterator.next();
      }

      return total;
   }

   /**
    * Creates a MutableCallSite whose first target gathers all call arguments into an Object[] and
    * passes them, after the fixed caller, site, name and type, to the handle from
    * bootstrapHandle0, whose parameter list matches linkAndInvoke. explicitCastArguments adapts
    * the Object result and the boxed arguments to the site's own type. Any failure is rethrown
    * with the name and type in the message.
    */
   private static CallSite bootstrapCallSite(Lookup caller, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector packs every site argument, including the trailing pointer long, into one
         // Object[].
         MethodHandle codeGen = bootstrapHandle0().asCollector(Object[].class, type.parameterCount());
         // Binding caller, site, name and type here lets each site carry its own linking context
         // into its first call.
         codeGen = MethodHandles.insertArguments(codeGen, 0, caller, site, name, type);
         MethodHandle target = MethodHandles.explicitCastArguments(codeGen, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException(" : " + name + " : " + type.toString(), e);
      }
   }

   // Decodes the slot's string with a pad derived from the pointer and caches the result.
   private static int decodeSlot(long pointer) {
      // The top 18 bits of the pointer select the slot, which must be below 5; a slot already
      // decoded, or already holding a non-String object, is returned as is.
      int index = (int)(pointer >>> 46);
      if (names[index] != null) {
         return index;
      } else {
         Object key = cache[index];
         if (!(key instanceof String)) {
            return index;
         } else {
            int shift;
            // Bits 42 to 47 pick one of 64 shift amounts from this table, sharing bits 46 and 47
            // with the slot index; selector 63 falls to the default.
            switch ((int)(pointer >>> 42 & 63L)) {
               case 0:
                  shift = 35;
                  break;
               case 1:
                  shift = 14;
                  break;
               case 2:
                  shift = 20;
                  break;
               case 3:
                  shift = 15;
                  break;
               case 4:
                  shift = 52;
                  break;
               case 5:
                  shift = 61;
                  break;
               case 6:
                  shift = 12;
                  break;
               case 7:
                  shift = 36;
                  break;
               case 8:
                  shift = 55;
                  break;
               case 9:
                  shift = 60;
                  break;
               case 10:
                  shift = 48;
                  break;
               case 11:
                  shift = 4;
                  break;
               case 12:
                  shift = 6;
                  break;
               case 13:
                  shift = 13;
                  break;
               case 14:
                  shift = 34;
                  break;
               case 15:
                  shift = 59;
                  break;
               case 16:
                  shift = 17;
                  break;
               case 17:
                  shift = 7;
                  break;
               case 18:
                  shift = 9;
                  break;
               case 19:
                  shift = 2;
                  break;
               case 20:
                  shift = 51;
                  break;
               case 21:
                  shift = 27;
                  break;
               case 22:
                  shift = 16;
                  break;
               case 23:
                  shift = 22;
                  break;
               case 24:
                  shift = 53;
                  break;
               case 25:
                  shift = 43;
                  break;
               case 26:
                  shift = 23;
                  break;
               case 27:
                  shift = 42;
                  break;
               case 28:
                  shift = 33;
                  break;
               case 29:
                  shift = 29;
                  break;
               case 30:
                  shift = 62;
                  break;
               case 31:
                  shift = 63;
                  break;
               case 32:
                  shift = 1;
                  break;
               case 33:
                  shift = 47;
                  break;
               case 34:
                  shift = 56;
                  break;
               case 35:
                  shift = 21;
                  break;
               case 36:
                  shift = 19;
                  break;
               case 37:
                  shift = 24;
                  break;
               case 38:
                  shift = 46;
                  break;
               case 39:
                  shift = 40;
                  break;
               case 40:
                  shift = 31;
                  break;
               case 41:
                  shift = 26;
                  break;
               case 42:
                  shift = 11;
                  break;
               case 43:
                  shift = 32;
                  break;
               case 44:
                  shift = 49;
                  break;
               case 45:
                  shift = 10;
                  break;
               case 46:
                  shift = 54;
                  break;
               case 47:
                  shift = 50;
                  break;
               case 48:
                  shift = 18;
                  break;
               case 49:
                  shift = 5;
                  break;
               case 50:
                  shift = 45;
                  break;
               case 51:
                  shift = 41;
                  break;
               case 52:
                  shift = 30;
                  break;
               case 53:
                  shift = 57;
                  break;
               case 54:
                  shift = 58;
                  break;
               case 55:
                  shift = 44;
                  break;
               case 56:
                  shift = 25;
                  break;
               case 57:
                  shift = 8;
                  break;
               case 58:
                  shift = 37;
                  break;
               case 59:
                  shift = 3;
                  break;
               case 60:
                  shift = 39;
                  break;
               case 61:
                  shift = 28;
                  break;
               case 62:
                  shift = 0;
                  break;
               default:
                  shift = 38;
            }

            // Six pad values come from the six 7-bit groups in bits 0 to 41, highest group first,
            // each reduced by shift modulo 128. Example: a group of 5 with shift 14 gives -9,
            // corrected to 119; a group of 20 gives 6.
            int[] pad = new int[6];

            for(int i = 0; i < pad.length; ++i) {
               int v = (int)(pointer >>> 7 * (5 - i) & 127L) - shift;
               if (v < 0) {
                  v += 128;
               }

               pad[i] = v;
            }

            char[] chars = ((String)key).toCharArray();

            // Characters are XORed with the pad in a repeating cycle of six; a pad value of zero
            // stops decoding early and leaves the remaining characters unchanged.
            for(int i = 0; i < chars.length; ++i) {
               int v = pad[i % pad.length];
               if (v == 0) {
                  break;
               }

               chars[i] ^= v;
            }

            // Storing the text in names marks the slot decoded for later calls; cache still holds
            // the encoded string until a resolver replaces it.
            names[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Sums the counts of all keys under type. Precondition: the type has been incremented since the
    * last clear, otherwise inner is null and keySet throws NullPointerException.
    */
   public int totalFor(int type) {
      HashMap<ResolvedKey, Integer> inner = this.counts.get(type);
      int total = 0;

      ResolvedKey key;
      for(Iterator<ResolvedKey> iterator = inner.keySet().iterator(); iterator.hasNext(); total += inner.get(key)) {
         key = iterator.next();
      }

      return total;
   }

   /**
    * Searches owner's own declared methods, then each superinterface depth-first in getInterfaces
    * order, returning the first match or null. Superclasses are not visited here; resolveMethod
    * walks them itself.
    */
   private static Method findMethodRecursive(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class<?>[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethodRecursive(interfaces[i], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Returns the exception unchanged, so catch blocks can write throw unwrap(e) and rethrow the
    * same instance.
    */
   private static RenderException unwrap(RenderException e) {
      return e;
   }

   @Override
   public String toString() {
      // The two pieces of text come from call sites linked on first use; the result is piece one,
      // the context, piece two, the counts map, then a closing brace.
      String prefix = describeStart(9816, 331632420910121L) + this.context;
      return prefix + describeEnd(9817, 331632420910121L) + this.counts + '}';
   }

   /**
    * Matches only fields declared directly on owner with this name and the identical type Class;
    * returns null otherwise.
    */
   private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
      Field[] fields = owner.getDeclaredFields();
      Field[] declared = fields;
      int count = fields.length;

      for(int index = 0; index < count; ++index) {
         Field field = declared[index];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Empties counts only; sortedKeys keeps its lists, so getKeys still returns a type's last
    * ranking until that type is counted and sorted again.
    */
   public void clear() {
      this.counts.clear();
   }

   /**
    * An unknown type gets a new empty list that is not stored, so changes made to it are not kept.
    */
   public List<ResolvedKey> getKeys(int type) {
      return this.sortedKeys.getOrDefault(type, new ArrayList());
   }

   /**
    * Turns the slot text into a Method and caches it in the slot. Classes named in the text are
    * base-36 pointers passed to resolveClass. The method is looked up by exact signature, first
    * through the superclass chain and then through the interfaces of each class in that chain; if
    * neither pass finds it, a RuntimeException names the owner, return type, name and parameters.
    */
   private static Method resolveMethod(long pointer) {
      int index = decodeSlot(pointer);
      Object key = cache[index];
      if (key instanceof String) {
         // Parts separated by char 8: owner class, method name, parameter types, return type.
         String text = names[index];
         int start = text.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(text.substring(0, start), 36));
         ++start;
         int end = text.indexOf(8, start);
         String name = text.substring(start, end);
         // Counts the separators after the name, since every type part including the last must end
         // with char 8: three separators give typeCount 3, which is two parameter types and a
         // return type.
         int typeCount = -1;
         int position = end;

         do {
            ++typeCount;
            ++position;
         } while((position = text.indexOf(8, position)) > -1);

         // The last type part is the return type, so a text with a single type part describes a
         // method with no parameters.
         int paramCount = typeCount - 1;
         Class<?>[] paramTypes = new Class[paramCount];
         Class<?> returnType = null;
         int next = end + 1;

         // returnType is overwritten on every pass, so after the loop it holds the last part,
         // while the earlier parts fill paramTypes in order.
         for(int k = 0; k < typeCount; ++k) {
            int separator = text.indexOf(8, next);
            returnType = resolveClass(Long.parseLong(text.substring(next, separator), 36));
            if (k < paramCount) {
               paramTypes[k] = returnType;
            }

            next = separator + 1;
         }

         Class<?> cursor = owner;

         // First pass: methods declared on owner and on each superclass, up to and including
         // java.lang.Object.
         while(true) {
            Method method = findDeclaredMethod(cursor, name, returnType, paramCount, paramTypes);
            if (method != null) {
               cache[index] = method;
               return method;
            }

            if (cursor.getName().equals("java.lang.Object")) {
               break;
            }

            cursor = cursor.getSuperclass();
            // A null superclass ends the first pass after resolving the class at a fixed pointer,
            // which caches that slot; the result is not used here.
            if (cursor == null) {
               resolveClass(223462326288733L);
               break;
            }
         }

         // Second pass restarts at owner and checks each class's interfaces together with their
         // superinterfaces.
         cursor = owner;

         while(true) {
            Class<?>[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodRecursive(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }

            if (cursor.getName().equals("java.lang.Object")) {
               break;
            }

            cursor = cursor.getSuperclass();
            // With no superclass, the walk continues from the class resolved at a fixed pointer.
            if (cursor == null) {
               cursor = resolveClass(223462326288733L);
            }
         }

         // Nothing matched in either pass; for owner java.util.List, return int, name size and no
         // parameters the message reads "NoSuchMethodException in java.util.List int size()".
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int k = 0; k < paramCount; ++k) {
            sb.append(paramTypes[k].getName());
            if (k + 1 < paramCount) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      } else {
         // A slot that already holds a Method is returned without parsing.
         return (Method)key;
      }
   }

   /**
    * Adds one to the count for the key built from slot and step under type, creating the inner map
    * and a zero entry on first sight, so the first call for a pair leaves a count of 1 and the
    * third leaves 3. A new ResolvedKey is built on each call, so repeated pairs share a count only
    * when ResolvedKey's equality treats them as equal.
    */
   private void increment(int type, int slot, int step) {
      try {
         if (!this.counts.containsKey(type)) {
            this.counts.put(type, new HashMap());
         }
      } catch (RenderException e) {
         throw unwrap(e);
      }

      HashMap<ResolvedKey, Integer> inner = this.counts.get(type);
      ResolvedKey key = new ResolvedKey(slot, step, null);

      try {
         if (!inner.containsKey(key)) {
            inner.put(key, 0);
         }
      } catch (RenderException e) {
         throw unwrap(e);
      }

      inner.merge(key, 1, Integer::sum);
   }

   /**
    * Maps the first character of the call name to a lookup kind: code points 221, 106, 120 and 230
    * are field accessors (instance getter, instance setter, static getter, static setter), 192 is
    * a virtual call, 229 a static call, and any other value a special call. The member comes from
    * resolveMethod or resolveField through the pointer, and the caller lookup's access rules apply
    * to every find.
    */
   private static MethodHandle resolveHandle(Lookup caller, MutableCallSite site, String type, MethodType signature, long pointer) {
      char opcode = type.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle resolved;
         // Any character other than the four field codes is treated as a method call.
         if (opcode != 221 && opcode != 106 && opcode != 120 && opcode != 230) {
            method = resolveMethod(pointer);
            Class<?> owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (opcode == 192) {
               resolved = caller.findVirtual(owner, name, methodType);
            } else if (opcode == 229) {
               resolved = caller.findStatic(owner, name, methodType);
            } else {
               // Passing owner as the special caller binds the call to owner's own method without
               // virtual dispatch.
               resolved = caller.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(pointer);
            Class<?> owner = field.getDeclaringClass();
            String name = field.getName();
            Class<?> fieldType = field.getType();
            if (opcode == 221) {
               resolved = caller.findGetter(owner, name, fieldType);
            } else if (opcode == 106) {
               resolved = caller.findSetter(owner, name, fieldType);
            } else if (opcode == 120) {
               resolved = caller.findStaticGetter(owner, name, fieldType);
            } else {
               resolved = caller.findStaticSetter(owner, name, fieldType);
            }
         }

         // the trailing long argument carries the pointer and is not passed on
         return MethodHandles.dropArguments(resolved, signature.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // Every lookup or resolution failure becomes a RuntimeException naming the exception
         // class, the member if it was already resolved (or " null " otherwise) and the original
         // text; the original is not attached as the cause.
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Package-level entry point to the private instance increment for callers outside this class.
    */
   static void increment(RankedCounter counter, int type, int slot, int step) {
      counter.increment(type, slot, step);
   }

   /**
    * Runs on the first call through a site: reads the pointer from the last argument, resolves the
    * member, and installs the resolved handle, cast to the site's type, as the new target so later
    * calls skip this path. The current call is completed by spreading the argument array, pointer
    * included, into the resolved handle, whose dropped trailing parameter absorbs the pointer.
    */
   private static Object linkAndInvoke(Lookup caller, MutableCallSite site, String type, MethodType signature, Object[] args) {
      try {
         // The pointer must be the last argument and boxed as a Long; anything else throws
         // ClassCastException, which is passed on by rethrow.
         long pointer = (Long)args[args.length - 1];
         MethodHandle resolved = resolveHandle(caller, site, type, signature, pointer);
         MethodHandle unboxed = MethodHandles.explicitCastArguments(resolved, signature);
         site.setTarget(unboxed);
         MethodHandle invoked = resolved.asSpreader(Object[].class, args.length);
         return invoked.invoke(args);
      } catch (Throwable thrown) {
         // rethrow passes any Throwable up unchanged, checked ones included.
         throw rethrow(thrown);
      }
   }

   /**
    * Decodes the slot, loads the class by its decoded name with Class.forName and stores the Class
    * in cache, so later calls return it directly. A loading failure becomes a RuntimeException
    * that carries only the original's text.
    */
   private static Class<?> resolveClass(long pointer) {
      int index = decodeSlot(pointer);
      Object key = cache[index];

      try {
         if (key instanceof String) {
            Class<?> resolved = Class.forName(names[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)key;
   }

   /**
    * Searches owner's declared fields, then each superinterface depth-first, returning the first
    * field with this name and identical type, or null.
    */
   private static Field findFieldRecursive(Class<?> owner, String name, Class<?> type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class<?>[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findFieldRecursive(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Parses owner, name and type from the slot text, then walks owner and its superclasses,
    * checking at each level the declared fields first and then the interfaces with their
    * superinterfaces; the first match is cached in the slot. Reaching java.lang.Object without a
    * match throws a RuntimeException naming owner, type and field.
    */
   private static Field resolveField(long pointer) {
      int index = decodeSlot(pointer);
      Object key = cache[index];
      if (key instanceof String) {
         // Parts separated by char 8: owner class, field name, field type.
         String text = names[index];
         int start = text.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(text.substring(0, start), 36));
         ++start;
         int end = text.indexOf(8, start);
         String name = text.substring(start, end);
         // Unlike method text, the type part runs to the end of the string with no trailing
         // separator.
         ++end;
         Class<?> type = resolveClass(Long.parseLong(text.substring(end), 36));
         Class<?> cursor = owner;

         while(true) {
            Field field = findDeclaredField(cursor, name, type);
            if (field != null) {
               cache[index] = field;
               return field;
            }

            Class<?>[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  field = findFieldRecursive(interfaces[i], name, type);
                  if (field != null) {
                     cache[index] = field;
                     return field;
                  }
               }
            }

            if (cursor.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(sb.toString());
            }

            cursor = cursor.getSuperclass();
            // With no superclass, the walk continues from the class resolved at a fixed pointer.
            if (cursor == null) {
               cursor = resolveClass(223462326288733L);
            }
         }
      } else {
         // A slot that already holds a Field is returned without parsing.
         return (Field)key;
      }
   }

   /**
    * Precondition: both the type and the key have counts; otherwise a null map or a null Integer
    * makes this throw NullPointerException.
    */
   public int countOf(int type, ResolvedKey key) {
      return this.counts.get(type).get(key);
   }

   /**
    * Throws its argument unchecked by casting to an inferred type parameter; the RuntimeException
    * return type only lets callers write throw rethrow(e), and it never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Looks up, once, in cell 0, the static handle taking Lookup, MutableCallSite, String,
    * MethodType and Object[] and returning Object. A lookup failure is converted to a LinkageError
    * and stored, so every later call rethrows that error instead of retrying.
    */
   private static MethodHandle bootstrapHandle0() {
      LinkageCell slot = LinkageCell.cells.get(0);
      if (slot == null) {
         try {
            slot = LinkageCell.keep(0, MethodHandles.lookup().findStatic(RankedCounter.class, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException e) {
            slot = LinkageCell.keep(0, null, LinkageCell.failure(e));
         } catch (LinkageError error) {
            slot = LinkageCell.keep(0, null, error);
         }
      }

      return (MethodHandle)slot.get();
   }

   private static MethodType bootstrapType0() {
      Class[] packed0 = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, packed0);
   }

   /**
    * Links, once, a call site in cell 1 by running the bootstrap handle from cell 2 with this
    * class's lookup and the int-and-long-to-String type, then calls its target with the two
    * arguments. A LinkageError while linking is stored and rethrown on every call; errors from the
    * target pass through unchanged.
    */
   private static String describeStart(int name, long key) {
      LinkageCell slot = LinkageCell.cells.get(1);
      if (slot == null) {
         try {
            slot = LinkageCell.keep(1, LinkageCell.makeSite(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            slot = LinkageCell.keep(1, null, error);
         }
      }

      try {
         return (String)((CallSite)slot.get()).getTarget().invokeExact(name, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same once-only caching as bootstrapHandle0, in cell 2, for a bootstrap of the Lookup, String,
    * MethodType to CallSite shape.
    */
   private static MethodHandle bootstrapHandle1() {
      LinkageCell slot = LinkageCell.cells.get(2);
      if (slot == null) {
         try {
            slot = LinkageCell.keep(2, MethodHandles.lookup().findStatic(RankedCounter.class, "", bootstrapType1()), null);
         } catch (ReflectiveOperationException e) {
            slot = LinkageCell.keep(2, null, LinkageCell.failure(e));
         } catch (LinkageError error) {
            slot = LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle)slot.get();
   }

   private static MethodType bootstrapType1() {
      Class[] packed1 = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, packed1);
   }

   /**
    * Type shared by both description call sites; makeSite rejects a site whose target type differs
    * from it.
    */
   private static MethodType siteType() {
      Class[] packed2 = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, packed2);
   }

   /**
    * Same as describeStart, but with its own call site in cell 3, so the two sites are linked and
    * cached separately.
    */
   private static String describeEnd(int name, long key) {
      LinkageCell slot = LinkageCell.cells.get(3);
      if (slot == null) {
         try {
            slot = LinkageCell.keep(3, LinkageCell.makeSite(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            slot = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)slot.get()).getTarget().invokeExact(name, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Holds either a value or a LinkageError for one lazily set slot; cell 0 is the linking
    * bootstrap handle, cells 1 and 3 the two description call sites, and cell 2 their bootstrap
    * handle.
    */
   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(4);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores the new cell only if the slot is still empty, so when threads race
       * the first stored cell wins and every caller gets that one, not necessarily its own.
       */
      static LinkageCell keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new LinkageCell(value, error));
         return cells.get(index);
      }

      /**
       * Rethrows the stored error on each call, so a failed link fails the same way every time.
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
       * equals args[2], the requested MethodType; Errors propagate as they are and any other
       * Throwable is wrapped in BootstrapMethodError.
       */
      static Object makeSite(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap with at least two parameters whose first is Lookup, then passes
       * its result through an identity handle of the class in args[2], which casts it to that
       * type.
       */
      static Object makeConstant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               Object value = bootstrap.invokeWithArguments(args);
               return MethodHandles.identity((Class)args[2]).invoke(value);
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
       * Maps a reflective failure to the matching LinkageError: an existing LinkageError cause is
       * returned as is; otherwise IllegalAccessException, NoSuchMethodException and
       * NoSuchFieldException become IllegalAccessError, NoSuchMethodError and NoSuchFieldError,
       * anything else becomes IncompatibleClassChangeError, and the cause is set to the original's
       * cause or to the original itself.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            Object ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               ex = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               ex = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               ex = new NoSuchFieldError(e.getMessage());
            }

            ((LinkageError)ex).initCause(e.getCause() == null ? e : e.getCause());
            return (LinkageError)ex;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, used by the description call-site invokers.
       */
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T)e;
      }
   }
}
