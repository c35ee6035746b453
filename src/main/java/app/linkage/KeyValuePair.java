/*
 * Holds an immutable key and a nullable value, readable through two pairs of getters that return
 * the same two fields, and builds its text form from three string pieces fetched through lazily
 * created call sites. Behind that sits a long-keyed resolver: decodeIndex takes a slot index from
 * the key's top bits and, on first use, turns the slot's encoded string into plain text in names.
 * resolveClass, resolveMethod and resolveField then find the class, method or field by reflection
 * and replace the slot with the result, so later lookups for that slot return it directly. A call
 * site from makeCallSite sends its first call through dispatchCall, which resolves a handle from
 * the key in the last argument, installs it as the site's target and invokes it. CallSiteLinkage
 * keeps each lazily made site or handle in one of five atomic cells, together with any linkage
 * failure, so every later use gets the same object or rethrows the same error.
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

import org.jetbrains.annotations.Nullable;

public class KeyValuePair<K, V> {
   /**
    * The constructor accepts null here, and both getValue and getSecond return it unchanged.
    */
   @Nullable
   private final V value;
   private final K key;
   /**
    * A plain static flag that only setReady writes.
    */
   private static boolean ready;
   /**
    * Decoded text for each slot index, filled lazily by decodeIndex; initStrings presets only
    * index 1.
    */
   private static final String[] names = new String[5];
   /**
    * Each entry is either a String still to be resolved or, once a resolver has run for that
    * index, the Class, Method or Field it found. Both tables have five entries, so any key whose
    * index is outside 0..4 ends in an ArrayIndexOutOfBoundsException.
    */
   private static final Object[] slots = new Object[5];
   public static boolean ready() {
      return ready;
   }
   /**
    * Returns the cached Class when the slot no longer holds a String, so an empty slot yields
    * null. Otherwise it loads the class named in names and caches it. A load failure becomes a
    * RuntimeException that carries only the exception text.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object slot = slots[index];
      if (!(slot instanceof String)) {
         return (Class)slot;
      } else {
         try {
            Class resolved = Class.forName(names[index]);
            slots[index] = resolved;
            return resolved;
         } catch (Exception e) {
            throw new RuntimeException(e.toString());
         }
      }
   }
   /**
    * The spec holds fields split by '\b': the owner's key in base 36, the method name, then one
    * base-36 class key for each type. The last type is the return type and the others are
    * parameters in order.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object slot = slots[index];
      if (!(slot instanceof String)) {
         return (Method)slot;
      } else {
         String spec = names[index];
         int end = spec.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(spec.substring(0, end), 36));
         int start = end + 1;
         end = spec.indexOf('\b', start);
         String methodName = spec.substring(start, end);
         int typeCount = -1;
         // start begins at the '\b' after the name, so each pass of the loop below moves past one
         // terminator and looks for the next one.
         start = end;

         // count the type entries that follow the method name
         while(true) {
            // Every type entry, including the last, must end with '\b', because the loop counts
            // terminators. For "...\bname\bP\bR\b" typeCount reaches 2 before indexOf gives -1,
            // giving one parameter P and return type R. A spec with no type entry leaves typeCount
            // at 0, and the array size below becomes -1, which throws NegativeArraySizeException.
            ++typeCount;
            ++start;
            start = spec.indexOf('\b', start);
            if (start <= -1) {
               Class[] parameterTypes = new Class[typeCount - 1];
               Class returnType = null;
               start = end + 1;

               // the last entry is the return type, the ones before it the parameters
               for(int i = 0; i < typeCount; ++i) {
                  end = spec.indexOf('\b', start);
                  // Every entry is resolved into returnType, so after the loop it holds the last
                  // entry, while the earlier entries are also copied into parameterTypes.
                  returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                  if (i < parameterTypes.length) {
                     parameterTypes[i] = returnType;
                  }
                  start = end + 1;
               }

               // The first pass checks only the methods declared by the owner and each of its
               // superclasses, stopping once java.lang.Object has been searched.
               Class current = owner;

               while(true) {
                  Method found = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
                  if (found != null) {
                     slots[index] = found;
                     return found;
                  }

                  if (current.getName().equals("java.lang.Object")) {
                     break;
                  }

                  current = current.getSuperclass();
                  // A missing superclass, as with an interface owner, ends this pass after
                  // resolving the class under a fixed key.
                  if (current == null) {
                     resolveClass(252598892940265L);
                     break;
                  }
               }

               // The second pass searches the whole interface tree of every class in the same
               // chain, so a superclass's own method always wins over an interface method.
               current = owner;

               while(true) {
                  Class[] interfaces = current.getInterfaces();
                  if (interfaces != null) {
                     for(int i = 0; i < interfaces.length; ++i) {
                        Method found = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                        if (found != null) {
                           slots[index] = found;
                           return found;
                        }
                     }
                  }

                  if (current.getName().equals("java.lang.Object")) {
                     break;
                  }

                  current = current.getSuperclass();
                  if (current == null) {
                     // Instead of ending, the walk goes on from the class resolved under the fixed
                     // key.
                     current = resolveClass(252598892940265L);
                  }
               }

               // The failure message lists owner, return type, name and parameter type names, for
               // example "NoSuchMethodException in A R m(P, Q)".
               StringBuffer message = new StringBuffer();
               message.append("NoSuchMethodException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(returnType.getName())
                  .append(' ')
                  .append(methodName)
                  .append('(');
               int i = 0;

               while(i < parameterTypes.length) {
                  message.append(parameterTypes[i].getName());
                  if (++i < parameterTypes.length) {
                     message.append(", ");
                  }
               }

               message.append(')');
               throw new RuntimeException(message.toString());
            }
         }
      }
   }
   /**
    * Depth-first search: the type's own declared methods come first, then each superinterface in
    * getInterfaces order, and the first match found is returned.
    */
   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method found = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }
   /**
    * getDeclaredMethods includes non-public methods but not inherited ones, which is why the
    * callers walk the hierarchy. Return and parameter types are compared by identity, so a subtype
    * or a boxed type never counts as a match.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = type.getDeclaredMethods();
      int i = 0;

      for(int length = methods.length; i < length; ++i) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length == parameterCount) {
               int j = 0;

               boolean matches;
               while(true) {
                  if (j >= parameterCount) {
                     matches = true;
                     break;
                  }

                  if (declaredTypes[j] != parameterTypes[j]) {
                     matches = false;
                     break;
                  }

                  ++j;
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }
   /**
    * Stores both references as given; of() is the public way to create a pair.
    */
   protected KeyValuePair(K key, @Nullable V value) {
      this.key = key;
      this.value = value;
   }
   public K getKey() {
      return this.key;
   }
   public V getValue() {
      return this.value;
   }
   /**
    * There is no null check on either argument.
    */
   public static <K, V> app.linkage.KeyValuePair<K, V> of(K key, V value) {
      return new KeyValuePair<>(key, value);
   }
   static {
      // Fills the slot tables before any resolver can read them; the ready flag is consulted only
      // afterwards.
      initStrings();
      if (!isNotReady()) {
         setReady(true);
      }
   }
   /**
    * Returns the same field as getKey.
    */
   public K getFirst() {
      return this.key;
   }
   @Nullable
   public V getSecond() {
      return this.value;
   }
   @Override
   public String toString() {
      // Each of the three text pieces comes from its own call site (cells 0, 2 and 3) with
      // consecutive ids and one shared key. The key and the value are placed between the pieces.
      return linkedTextOne(4552, 321855019132218L) + this.getFirst() + linkedTextTwo(4553, 321855019132218L) + this.getSecond() + linkedTextThree(4554, 321855019132218L);
   }
   /**
    * Returns the negation of ready(). Catching RenderException around code that throws no checked
    * exception compiles only if RenderException is unchecked. wrapFailure hands back the same
    * object, so the catch rethrows it unchanged.
    */
   public static boolean isNotReady() {
      boolean state = ready();

      try {
         return state ? false : true;
      } catch (RenderException e) {
         throw wrapFailure(e);
      }
   }
   /**
    * The spec is the owner's base-36 key, '\b', the field name, '\b', then the field type's key,
    * which runs to the end of the string with no terminator.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object slot = slots[index];
      if (!(slot instanceof String)) {
         return (Field)slot;
      } else {
         String spec = names[index];
         int end = spec.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(spec.substring(0, end), 36));
         int start = end + 1;
         end = spec.indexOf('\b', start);
         String fieldName = spec.substring(start, end);
         start = end + 1;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(start), 36));
         Class current = owner;

         // At each class level, declared fields are checked first and then that level's interface
         // trees, before the walk moves to the superclass. This keeps the two kinds of lookup
         // interleaved, unlike the two separate passes in resolveMethod.
         while(true) {
            Field found = findDeclaredField(current, fieldName, fieldType);
            if (found != null) {
               slots[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                  if (inherited != null) {
                     slots[index] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching java.lang.Object without a match fails with the owner, type and field name
            // in the message.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(fieldType.getName())
                  .append(' ')
                  .append(fieldName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               // A missing superclass does not end the walk; it goes on from the class resolved
               // under the fixed key.
               current = resolveClass(252598892940265L);
            }
         }
      }
   }
   /**
    * Same depth-first order as findMethodInHierarchy: the type's declared fields first, then its
    * superinterfaces recursively.
    */
   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      Field found = findDeclaredField(type, name, fieldType);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findFieldInHierarchy(interfaces[i], name, fieldType);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }
   /**
    * The name must be equal and the declared type identical; getDeclaredFields gives no inherited
    * fields.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();
      int i = 0;

      for(int length = fields.length; i < length; ++i) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }
   /**
    * The top 18 bits of the key give the slot index, so a key of 3L << 46 selects index 3.
    * Decoding happens at most once per index, because a filled names entry, or a slot that no
    * longer holds a String, returns the index right away.
    */
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if (names[index] != null) {
         return index;
      } else {
         Object slot = slots[index];
         if (!(slot instanceof String)) {
            return index;
         } else {
            byte seed;
            // Bits 42 to 47 form a selector from 0 to 63. The table picks an offset for each
            // selector, and 63 falls to the default branch.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  seed = 54;
                  break;
               case 1:
                  seed = 29;
                  break;
               case 2:
                  seed = 61;
                  break;
               case 3:
                  seed = 62;
                  break;
               case 4:
                  seed = 14;
                  break;
               case 5:
                  seed = 30;
                  break;
               case 6:
                  seed = 56;
                  break;
               case 7:
                  seed = 25;
                  break;
               case 8:
                  seed = 47;
                  break;
               case 9:
                  seed = 51;
                  break;
               case 10:
                  seed = 38;
                  break;
               case 11:
                  seed = 1;
                  break;
               case 12:
                  seed = 13;
                  break;
               case 13:
                  seed = 2;
                  break;
               case 14:
                  seed = 31;
                  break;
               case 15:
                  seed = 40;
                  break;
               case 16:
                  seed = 42;
                  break;
               case 17:
                  seed = 6;
                  break;
               case 18:
                  seed = 58;
                  break;
               case 19:
                  seed = 39;
                  break;
               case 20:
                  seed = 11;
                  break;
               case 21:
                  seed = 37;
                  break;
               case 22:
                  seed = 55;
                  break;
               case 23:
                  seed = 36;
                  break;
               case 24:
                  seed = 9;
                  break;
               case 25:
                  seed = 57;
                  break;
               case 26:
                  seed = 3;
                  break;
               case 27:
                  seed = 44;
                  break;
               case 28:
                  seed = 21;
                  break;
               case 29:
                  seed = 26;
                  break;
               case 30:
                  seed = 5;
                  break;
               case 31:
                  seed = 15;
                  break;
               case 32:
                  seed = 63;
                  break;
               case 33:
                  seed = 35;
                  break;
               case 34:
                  seed = 49;
                  break;
               case 35:
                  seed = 52;
                  break;
               case 36:
                  seed = 18;
                  break;
               case 37:
                  seed = 32;
                  break;
               case 38:
                  seed = 43;
                  break;
               case 39:
                  seed = 19;
                  break;
               case 40:
                  seed = 53;
                  break;
               case 41:
                  seed = 33;
                  break;
               case 42:
                  seed = 7;
                  break;
               case 43:
                  seed = 0;
                  break;
               case 44:
                  seed = 8;
                  break;
               case 45:
                  seed = 48;
                  break;
               case 46:
                  seed = 27;
                  break;
               case 47:
                  seed = 22;
                  break;
               case 48:
                  seed = 45;
                  break;
               case 49:
                  seed = 46;
                  break;
               case 50:
                  seed = 20;
                  break;
               case 51:
                  seed = 60;
                  break;
               case 52:
                  seed = 59;
                  break;
               case 53:
                  seed = 24;
                  break;
               case 54:
                  seed = 16;
                  break;
               case 55:
                  seed = 28;
                  break;
               case 56:
                  seed = 41;
                  break;
               case 57:
                  seed = 34;
                  break;
               case 58:
                  seed = 12;
                  break;
               case 59:
                  seed = 50;
                  break;
               case 60:
                  seed = 4;
                  break;
               case 61:
                  seed = 10;
                  break;
               case 62:
                  seed = 23;
                  break;
               default:
                  seed = 17;
            }

            int offset = seed;
            int[] mask = new int[6];

            for(int i = 0; i < 6; ++i) {
               // The low 42 bits give six 7-bit groups, highest group first. Each group minus the
               // offset is wrapped into 0..127: a group of 10 with offset 54 gives 10 - 54 = -44,
               // then +128 = 84.
               int part = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if (part < 0) {
                  part += 128;
               }

               mask[i] = part;
            }

            char[] chars = ((String)slot).toCharArray();
            int i = 0;

            for(int length = chars.length; i < length; ++i) {
               // The six values are applied in turn by XOR, cycling every six characters.
               int bits = mask[i % mask.length];
               if (bits == 0) {
                  // A zero value stops decoding, and the remaining characters are kept as stored.
                  break;
               }

               chars[i] = (char)(chars[i] ^ bits);
            }

            // Only names is updated here; the slot keeps its encoded String until a resolver
            // replaces it with the reflected object.
            names[index] = new String(chars);
            return index;
         }
      }
   }
   /**
    * The first character of the descriptor picks the kind of access. Four codes select field
    * access: instance getter, instance setter, static getter and static setter. Other codes select
    * a method: one is virtual, one is static, and any other code is looked up as special with the
    * owner as the caller class.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
      char kind = descriptor.charAt(0);
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         if (kind == 252 || kind == 74 || kind == 115 || kind == 72) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (kind == 252) {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (kind == 74) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (kind == 115) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 75) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (kind == 250) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         }

         // The call site's last parameter is the long key. Dropping an ignored long at that
         // position gives the handle the same arity as the site, so it can become the site's
         // target.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The rethrown message names the exception class, the member resolved so far or " null ",
         // and the exception text. The original exception is not attached as a cause.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }
   /**
    * Runs only on a site's first call, while its target is still the collector that makeCallSite
    * installed. The key is unboxed from the last element of the collected arguments.
    */
   private static Object dispatchCall(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
      try {
         long key = (long)arguments[arguments.length - 1];
         MethodHandle handle = resolveHandle(lookup, site, descriptor, type, key);
         // The site is retargeted before the invoke, so every later call goes straight to the
         // resolved member and skips resolution.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The current call is still completed here, by spreading the collected array back into
         // separate arguments.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow throws the original throwable unchanged, checked or not, so callers see what
         // the target threw.
         throw rethrow(thrown);
      }
   }
   /**
    * The site's first target is dispatchCall with lookup, site, descriptor and type already bound.
    * All of the site's own arguments are collected into one Object[].
    */
   private static CallSite makeCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle collector = dispatchCallHandle().asCollector(Object[].class, type.parameterCount());
         // explicitCastArguments adapts the collector's Object parameters and result to the site's
         // exact type, so invokeExact on the site matches.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collector, 0, lookup, site, descriptor, type), type));
         return site;
      } catch (Exception e) {
         // The bootstrap failure message holds the descriptor and the site type, with the original
         // exception as the cause.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ").append(type.toString()).toString(), e);
      }
   }
   private static void initStrings() {
      slots[0] = "*##";
      // Slot 1 holds a Class from the start, so resolveClass returns int.class for index 1 without
      // loading anything.
      slots[1] = int.class;
      names[1] = "java/lang/Integer";
      slots[2] = "";
      slots[3] = "";
      slots[4] = "";
   }
   public static void setReady(boolean state) {
      ready = state;
   }
   private static RenderException wrapFailure(RenderException failure) {
      // Returns its argument so a caller can write "throw wrapFailure(e)".
      return failure;
   }
   private static String linkedTextOne(int id, long key) {
      // Cell 0 holds the call site for the first text piece. The first caller creates it, and
      // every later call reuses it.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            MethodHandle bootstrap = makeCallSiteHandle();
            // The site is bootstrapped with the type (int, long) String, which must match the
            // invokeExact call below exactly.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(bootstrap, MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            // A LinkageError is stored in the cell, so every later call rethrows that same error
            // from get().
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }
   private static MethodHandle makeCallSiteHandle() {
      // Cell 1 caches the bootstrap handle: a static method of this class taking (Lookup, String,
      // MethodType) and returning CallSite.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(KeyValuePair.class, "", makeCallSiteType()), null);
         } catch (ReflectiveOperationException failure) {
            // A reflective failure is turned into the matching LinkageError before it is stored.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }
   private static MethodType makeCallSiteType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }
   private static String linkedTextTwo(int id, long key) {
      // Same scheme as linkedTextOne, using cell 2 for the second text piece.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            MethodHandle bootstrap = makeCallSiteHandle();
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(bootstrap, MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }
   private static String linkedTextThree(int id, long key) {
      // Same scheme as linkedTextOne, using cell 3 for the third text piece.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            MethodHandle bootstrap = makeCallSiteHandle();
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(bootstrap, MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }
   /**
    * T is inferred as an unchecked type at the call site, so any throwable can be thrown without a
    * throws clause. The method never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
   private static MethodHandle dispatchCallHandle() {
      // Cell 4 caches the handle used as the first target of every site from makeCallSite. Its
      // type is given by dispatchCallType.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(KeyValuePair.class, "", dispatchCallType()), null);
         } catch (ReflectiveOperationException failure) {
            linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(failure));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }
   private static MethodType dispatchCallType() {
      // Matches dispatchCall's parameters: lookup, site, descriptor, site type and the collected
      // argument array.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }
   private static MethodType stringIntLongType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }
   /**
    * Holds either a linked value or the LinkageError raised while linking it; get() returns the
    * value or throws the error.
    */
   private static final class CallSiteLinkage {
      /**
       * Five cells: 0, 2 and 3 hold the text call sites, 1 holds the bootstrap handle and 4 holds
       * the dispatch handle.
       */
      static final AtomicReferenceArray<app.linkage.KeyValuePair.CallSiteLinkage> cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;
      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }
      static app.linkage.KeyValuePair.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first result stored in a cell is kept. If another thread won the race, its
         // entry is returned instead of this one.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }
      static Object createSite(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments[2] is the expected call site type. The result must be a CallSite whose
            // target has exactly that type.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors, including the two linkage errors thrown above, pass through as they are, and
            // any other throwable is wrapped in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepted only when the bootstrap takes at least two parameters with a Lookup first.
            // Its result then goes through an identity handle for the class in arguments[2], which
            // checks the result against that class.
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
      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is
         // the default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to
         // match the exception's type.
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

            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The same unchecked rethrow as rethrow in the outer class.
         throw (T) thrown;
      }
   }
}
