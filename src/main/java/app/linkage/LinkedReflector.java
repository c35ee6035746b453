/*
 * Resolves classes, methods and fields from packed long ids against a five-slot static table. Each
 * slot holds a spec string; it is decoded once into strings and then replaced in entries by the
 * Class, Method or Field it names. Call sites made by bootstrap start out calling invokeSite,
 * which uses resolveHandle to turn the call's trailing id into a member handle and then rebinds
 * the site to that handle. The string-returning sites and the handles they need are linked lazily
 * and cached in LinkageCell's shared slot array. Each instance builds up to three field accessors
 * in its constructor and exposes plain reads through them.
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

public class LinkedReflector extends BaseLink {
   /**
    * Decoded spec text per slot, filled lazily by decodeIndex; a non-null slot needs no further
    * decoding.
    */
   private static final String[] strings;
   /**
    * Per-slot entry: a String spec until resolved, then the Class, Method or Field it names, which
    * later lookups return directly.
    */
   private static final Object[] entries;
   /**
    * Not final because only some constructor branches assign it; for cached config values of 35 or
    * more it stays null.
    */
   private FieldAccessor versionAccessor;
   private final FieldAccessor sizeAccessor;
   private final FieldAccessor floatAccessor;
   /**
    * Set to a one-element array by the static initializer when no array was installed earlier.
    */
   private static int[] decodeKeys;

   /**
    * Decodes the slot first, so strings[index] holds the class name whenever the entry is still a
    * String. A loaded class replaces the entry, so Class.forName runs at most once per slot.
    * Loading failures become a RuntimeException carrying only their text, and an entry that is
    * neither a String nor a Class fails the cast with ClassCastException.
    */
   private static Class resolveClass(long id) {
      int index = decodeIndex(id);
      Object entry = entries[index];

      Class resolved;
      try {
         if (entry instanceof String) {
            Class loaded = Class.forName(strings[index]);
            entries[index] = loaded;
            return loaded;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      }

      resolved = (Class)entry;
      return resolved;
   }

   /**
    * The strings returned by string sites 565 to 568, all called with one shared key, are passed
    * to fieldLinkTyped. The versionAccessor depends on Config3's cached value: below 23 it is
    * linked with Integer.TYPE, from 23 to 34 with Constants.bn, and from 35 up none is created.
    */
   public LinkedReflector() {
      super(Constants.ev);
      this.floatAccessor = this.fieldLinkTyped(stringSite0(565, 285306979499724L), true, Float.TYPE);
      this.sizeAccessor = this.fieldLinkTyped(stringSite1(566, 285306979499724L), true, Integer.TYPE);
      if (Config3.getCachedValue() >= 23) {
         try {
            if (Config3.getCachedValue() < 35) {
               this.versionAccessor = this.fieldLinkTyped(stringSite2(567, 285306979499724L), true, Constants.bn);
            }
         } catch (RenderException exception) {
            // passThrough returns its argument, so this rethrows the same RenderException object.
            throw passThrough(exception);
         }
      } else {
         this.versionAccessor = this.fieldLinkTyped(stringSite3(568, 285306979499724L), true, Integer.TYPE);
      }
   }

   // Entry layout: owner id, name, then parameter ids and the return id, each ended by char 8 (ids in base 36)
   private static Method resolveMethod(long id) {
      int index = decodeIndex(id);
      Object entry = entries[index];
      if (entry instanceof String) {
         String spec = strings[index];
         int end = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, end), 36));
         int nameStart = end + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the char 8 separators after the name. For a spec of owner, name, then ids A, B
         // and R, each followed by char 8, the loop finds three, so typeCount is 3 and
         // parameterCount is 2; the return id is counted only if it also ends in char 8.
         do {
            ++typeCount;
            ++position;
         } while((position = spec.indexOf(8, position)) > -1);

         // A spec with no ids after the name gives -1 here, and the array allocation then throws
         // NegativeArraySizeException.
         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         // the last id read is the return type
         Class returnType = null;
         int start = nameEnd + 1;

         // Each id is resolved in turn; the last one stays in returnType and is not stored among
         // the parameters.
         for(int i = 0; i < typeCount; ++i) {
            int next = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, next), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = next + 1;
         }

         Class current = owner;

         // First pass walks the owner and its superclasses, checking declared methods only, and
         // stops after checking a class named java.lang.Object.
         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               entries[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // getSuperclass is null for interfaces and primitive types; the class for a fixed id
            // is resolved, its result discarded, and this pass ends.
            if ((current = current.getSuperclass()) == null) {
               resolveClass(238208143134176L);
               break;
            }
         }

         Class searched = owner;

         // Second pass searches the interfaces of the owner and of each superclass depth-first. A
         // null superclass is replaced by the class resolved from the same fixed id, and the walk
         // ends only after a class named java.lang.Object has been searched.
         while(true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     entries[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(238208143134176L);
            }
         }

         // Reached when neither pass matched; the message lists owner, return type, name and
         // parameters, for example "NoSuchMethodException in a.B int get(long, int)".
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < parameterCount; ++i) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         // Already resolved, so the cached Method is returned without decoding or searching.
         return (Method)entry;
      }
   }

   /**
    * Matches on exact name, identical return class and identical parameter classes in order,
    * compared with ==, so there is no widening or subtype matching. The first match in
    * getDeclaredMethods order wins and null means none; inherited members are not seen here, which
    * is why callers walk the hierarchy.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods;
      int length = (methods = owner.getDeclaredMethods()).length;

      for(int i = 0; i < length; ++i) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types;
            if ((types = method.getParameterTypes()).length == parameterCount) {
               int j = 0;

               while(true) {
                  if (j >= parameterCount) {
                     return method;
                  }

                  if (types[j] != parameterTypes[j]) {
                     break;
                  }

                  ++j;
               }
            }
         }
      }

      return null;
   }

   /**
    * Depth-first through an interface and its superinterfaces: the interface's own declared
    * methods first, then each parent in getInterfaces order; returns the first hit or null.
    */
   private static Method findInterfaceMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Class[] interfaces;
      Method method;
      if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else if ((interfaces = owner.getInterfaces()) != null) {
         for(int i = 0; i < interfaces.length; ++i) {
            if ((method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
               return method;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Seeds the five slots before any lookup. Slot 1 already holds a Class with its text filled in,
    * so decodeIndex returns early for it and resolveClass hands back the Class without loading it.
    */
   private static void initEntries() {
      entries[0] = "";
      entries[1] = Integer.TYPE;
      strings[1] = "java/lang/Integer";
      entries[2] = "";
      entries[3] = "";
      entries[4] = "";
   }

   /**
    * Replaces the one shared array for all instances; the static initializer calls this only when
    * no array is present.
    */
   public static void setDecodeKeys(int[] keys) {
      decodeKeys = keys;
   }

   /**
    * Identity helper, so throw passThrough(e) throws the very exception it was given.
    */
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }

   /**
    * Reads an int through versionAccessor, so it needs the constructor to have set that accessor,
    * which happens only for cached config values below 35.
    */
   public int lengthOf(Object target) {
      return this.versionAccessor.getInt(target);
   }

   /**
    * Float read through the accessor the constructor linked from string site 565 with Float.TYPE.
    */
   public float readFloat(Object target) {
      return this.floatAccessor.getFloat(target);
   }

   // Entry layout: owner id, name and type id, separated by char 8 (ids in base 36)
   private static Field resolveField(long id) {
      int index = decodeIndex(id);
      Object entry = entries[index];
      if (entry instanceof String) {
         String spec = strings[index];
         int end = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, end), 36));
         int nameStart = end + 1;
         end = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, end);
         // The type id is the rest of the spec and has no trailing char 8, unlike the ids in
         // method specs.
         String typeId = spec.substring(end + 1);
         Class type = resolveClass(Long.parseLong(typeId, 36));
         Class current = owner;

         // At each level the declared fields are checked first, then the class's interfaces
         // depth-first, then the superclass. A field from an interface of a subclass is therefore
         // found before a superclass field with the same name and type.
         while(true) {
            Field field;
            if ((field = findDeclaredField(current, name, type)) != null) {
               entries[index] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  if ((field = findInterfaceField(interfaces[i], name, type)) != null) {
                     entries[index] = field;
                     return field;
                  }
               }
            }

            // Thrown only after a class named java.lang.Object has been searched without a match.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message;
               (message = new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            // A null superclass is replaced by the class for the fixed id so the walk can
            // continue.
            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(238208143134176L);
            }
         }
      } else {
         // Already resolved; a slot holding another kind of entry fails this cast.
         return (Field)entry;
      }
   }

   /**
    * Object read through versionAccessor, with the same constructor precondition as lengthOf.
    */
   public Object load(Object target) {
      return this.versionAccessor.getObject(target);
   }

   /**
    * Exact name and identical type compared with ==, first match in getDeclaredFields order,
    * declared fields only; null when none matches.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields;
      int length = (fields = owner.getDeclaredFields()).length;

      for(int i = 0; i < length; ++i) {
         Field field;
         if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Int read through the accessor linked from string site 566 with Integer.TYPE.
    */
   public int sizeOf(Object target) {
      return this.sizeAccessor.getInt(target);
   }

   /**
    * Same depth-first order as findInterfaceMethod: the interface's own declared fields, then each
    * superinterface in turn.
    */
   private static Field findInterfaceField(Class owner, String name, Class type) {
      Class[] interfaces;
      Field field;
      if ((field = findDeclaredField(owner, name, type)) != null) {
         return field;
      } else if ((interfaces = owner.getInterfaces()) != null) {
         for(int i = 0; i < interfaces.length; ++i) {
            if ((field = findInterfaceField(interfaces[i], name, type)) != null) {
               return field;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Returns the shared array itself, so changes made through it are seen by every caller.
    */
   public static int[] getDecodeKeys() {
      return decodeKeys;
   }

   static {
      // Both tables have five slots, so an id must carry an index from 0 to 4 in its top bits;
      // initEntries fills them before any resolve can read them.
      strings = new String[5];
      entries = new Object[5];
      initEntries();
      if (getDecodeKeys() == null) {
         setDecodeKeys(new int[1]);
      }

   }

   // Decodes the entry at the index in the top bits of the id, with key values taken from its low bits
   private static int decodeIndex(long id) {
      // The bits from 46 up give the slot; for example, an id of 3L << 46 selects slot 3, and an
      // index above 4 throws ArrayIndexOutOfBoundsException.
      int index = (int)(id >>> 46);
      // Slots that are already decoded skip the work, so each spec is decoded at most once.
      if (strings[index] != null) {
         return index;
      }

      Object entry = entries[index];
      // Resolved entries (Class, Method, Field) have no text to decode.
      if (!(entry instanceof String)) {
         return index;
      } else {
         byte offset;
         // Six bits starting at bit 42 pick a shift from this fixed table; selector 63 falls to
         // the default.
         switch((int)(id >>> 42 & 63L)) {
            case 0:
               offset = 35;
               break;
            case 1:
               offset = 21;
               break;
            case 2:
               offset = 42;
               break;
            case 3:
               offset = 16;
               break;
            case 4:
               offset = 45;
               break;
            case 5:
               offset = 62;
               break;
            case 6:
               offset = 5;
               break;
            case 7:
               offset = 39;
               break;
            case 8:
               offset = 40;
               break;
            case 9:
               offset = 41;
               break;
            case 10:
               offset = 52;
               break;
            case 11:
               offset = 11;
               break;
            case 12:
               offset = 10;
               break;
            case 13:
               offset = 8;
               break;
            case 14:
               offset = 30;
               break;
            case 15:
               offset = 29;
               break;
            case 16:
               offset = 0;
               break;
            case 17:
               offset = 57;
               break;
            case 18:
               offset = 37;
               break;
            case 19:
               offset = 43;
               break;
            case 20:
               offset = 4;
               break;
            case 21:
               offset = 34;
               break;
            case 22:
               offset = 6;
               break;
            case 23:
               offset = 59;
               break;
            case 24:
               offset = 9;
               break;
            case 25:
               offset = 48;
               break;
            case 26:
               offset = 23;
               break;
            case 27:
               offset = 58;
               break;
            case 28:
               offset = 17;
               break;
            case 29:
               offset = 12;
               break;
            case 30:
               offset = 54;
               break;
            case 31:
               offset = 22;
               break;
            case 32:
               offset = 56;
               break;
            case 33:
               offset = 24;
               break;
            case 34:
               offset = 36;
               break;
            case 35:
               offset = 31;
               break;
            case 36:
               offset = 60;
               break;
            case 37:
               offset = 3;
               break;
            case 38:
               offset = 46;
               break;
            case 39:
               offset = 2;
               break;
            case 40:
               offset = 19;
               break;
            case 41:
               offset = 49;
               break;
            case 42:
               offset = 25;
               break;
            case 43:
               offset = 33;
               break;
            case 44:
               offset = 27;
               break;
            case 45:
               offset = 18;
               break;
            case 46:
               offset = 51;
               break;
            case 47:
               offset = 32;
               break;
            case 48:
               offset = 44;
               break;
            case 49:
               offset = 26;
               break;
            case 50:
               offset = 28;
               break;
            case 51:
               offset = 63;
               break;
            case 52:
               offset = 1;
               break;
            case 53:
               offset = 38;
               break;
            case 54:
               offset = 7;
               break;
            case 55:
               offset = 50;
               break;
            case 56:
               offset = 14;
               break;
            case 57:
               offset = 20;
               break;
            case 58:
               offset = 53;
               break;
            case 59:
               offset = 13;
               break;
            case 60:
               offset = 61;
               break;
            case 61:
               offset = 55;
               break;
            case 62:
               offset = 47;
               break;
            default:
               offset = 15;
         }

         int shift = offset;
         int[] key = new int[6];

         // Builds the key from the six 7-bit groups in bits 0 to 41, highest group first, each
         // minus the shift and wrapped into 0 to 127. For example, a group of 3 with a shift of 5
         // gives -2, which is stored as 126.
         for(int i = 0; i < 6; ++i) {
            int value;
            if ((value = (int)(id >>> 7 * (5 - i) & 127L) - shift) < 0) {
               value += 128;
            }

            key[i] = value;
         }

         char[] chars = ((String)entry).toCharArray();

         // Each char is XORed with key[i mod 6], cycling through the key; a zero key value stops
         // the loop and leaves that char and all later ones unchanged.
         for(int i = 0; i < chars.length; ++i) {
            int mask = key[i % key.length];
            if (mask == 0) {
               break;
            }

            chars[i] = (char)(chars[i] ^ mask);
         }

         // The decoded text goes to strings, while entries keeps its String until a resolve method
         // replaces it with the member.
         strings[index] = new String(chars);
         return index;
      }
   }

   /**
    * Initial target of every site made by bootstrap, with the trailing argument as the Long id.
    * The resolved handle, cast to the site's type, becomes the site's target before it runs, so
    * later calls skip resolution even if this first call throws. The collected arguments are then
    * spread back out, id included, and the handle drops the id. Any Throwable leaves unchanged
    * through rethrow.
    */
   private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The starting target collects every call argument into an Object[] and passes it, with lookup,
    * site, name and type bound in front, to the static method from invokeSiteHandle, whose
    * signature matches invokeSite. explicitCastArguments adapts the Object result to the site's
    * declared return type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeSiteHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception exception) {
         // Any failure while building the target is reported with the site's name and type and
         // chained as the cause.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), exception);
      }
   }

   // The first char of the name selects the kind of access: field getter/setter (static or not) or method call
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long id) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != '\u00cb' && kind != '\u00c1' && kind != '\u00d1' && kind != 'p') {
            method = resolveMethod(id);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00b5') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == '\u00da') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               // The declaring class is passed as the special caller, so the lookup needs private
               // access to that class for findSpecial to succeed.
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(id);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00cb') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00c1') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == '\u00d1') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The site passes the id as its last argument, so a trailing long parameter is added that
         // the member handle ignores; for example, a getter of type (Foo)int becomes
         // (Foo,long)int.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception exception) {
         // Names whichever member was resolved; when resolution itself failed, both are null and "
         // null " is shown.
         StringBuilder message = new StringBuilder();
         message.append(exception.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(exception.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * T is inferred as an unchecked type at each call, so any Throwable, checked ones included, is
    * thrown as is without being declared. The RuntimeException return type only lets callers write
    * throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * The first call links a site of type (int,long)String through createSiteHandle and caches it
    * in cell 0, and every later call reuses it. A LinkageError during linking is cached too, so
    * later calls rethrow that same error from get() instead of retrying.
    */
   private static String stringSite0(int index, long key) {
      LinkageCell linked;
      if ((linked = LinkageCell.cells.get(0)) == null) {
         try {
            linked = LinkageCell.keep(0, LinkageCell.site(createSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's static types to match (int,long)String exactly, which is
         // why the result is cast to String.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 1 caches a handle to the static method of this class with createSiteType's signature,
    * the same as bootstrap's. A ReflectiveOperationException is turned into the matching
    * LinkageError by failure and cached.
    */
   private static MethodHandle createSiteHandle() {
      LinkageCell linked;
      if ((linked = LinkageCell.cells.get(1)) == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(LinkedReflector.class, "", createSiteType()), null);
         } catch (ReflectiveOperationException exception) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(exception));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, String, MethodType)CallSite, the same shape as bootstrap.
    */
   private static MethodType createSiteType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * (int,long)String, the shape shared by the four string sites.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking and caching as stringSite0, using cell 2.
    */
   private static String stringSite1(int index, long key) {
      LinkageCell linked;
      if ((linked = LinkageCell.cells.get(2)) == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.site(createSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same linking and caching as stringSite0, using cell 3.
    */
   private static String stringSite2(int index, long key) {
      LinkageCell linked;
      if ((linked = LinkageCell.cells.get(3)) == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(createSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same linking and caching as stringSite0, using cell 4.
    */
   private static String stringSite3(int index, long key) {
      LinkageCell linked;
      if ((linked = LinkageCell.cells.get(4)) == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(createSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 5 caches a handle whose signature matches invokeSite, looked up and cached the same way
    * as createSiteHandle's.
    */
   private static MethodHandle invokeSiteHandle() {
      LinkageCell linked;
      if ((linked = LinkageCell.cells.get(5)) == null) {
         try {
            linked = LinkageCell.keep(5, MethodHandles.lookup().findStatic(LinkedReflector.class, "", invokeSiteType()), null);
         } catch (ReflectiveOperationException exception) {
            linked = LinkageCell.keep(5, null, LinkageCell.failure(exception));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Same shape as invokeSite: lookup, site, name, type and the collected arguments, returning
    * Object.
    */
   private static MethodType invokeSiteType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Write-once holder for a lazily linked value or the linkage failure that replaced it.
    */
   private static final class LinkageCell {
      /**
       * Six slots: 0 and 2 to 4 for the string sites, 1 for the bootstrap-shaped handle, 5 for the
       * invokeSite-shaped handle.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores only into an empty slot, so when threads race the first cell wins
         // and each caller returns the stored cell rather than necessarily its own.
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Runs the bootstrap with the given arguments and checks that it returned a CallSite whose
       * target type equals arguments[2], the requested type. Errors pass through as is; any other
       * Throwable is wrapped in BootstrapMethodError.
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

      Object get() {
         // A cached failure is thrown again on each access, so a failed link is never retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap with at least two parameters whose first is a Lookup; its
            // result goes through the identity handle of the class in arguments[2], which casts it
            // to that type.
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
       * Maps a reflective failure to a linkage error. A LinkageError cause is returned directly;
       * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
       * their Error counterparts, and anything else becomes IncompatibleClassChangeError. The new
       * error's cause is the original's cause, or the exception itself when it has none.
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
       * The same unchecked rethrow as the outer rethrow, used when a linked call site throws.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
