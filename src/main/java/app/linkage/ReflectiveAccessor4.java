/*
 * Gives typed read access to five floating-point fields and one boolean field of a target object,
 * and a call to a one-argument boolean method, through accessors that the constructor builds from
 * strings fetched by id. Which string set is fetched, and the flag passed with each, depends on
 * Config3.getCachedValue() and FeatureFlags. The static half links call sites by hand: bootstrap
 * installs a MutableCallSite whose first call hands its collected arguments to the handle from
 * linkerHandle, whose type is the shape of linkAndInvoke. linkAndInvoke resolves a Field or Method
 * from the packed long key through decodeEntry and the shared resolved and names tables, then
 * retargets the site to a direct handle. LinkageCell stores each linked handle or site once in a
 * shared atomic array, so later calls skip linking.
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
 * Every instance member is built through the inherited fieldAccessor and methodLink calls, and
 * every path through the constructor assigns all seven final fields before any read method can
 * run.
 */
public class ReflectiveAccessor4 extends BaseLink {
   /**
    * Each accessor is set once in the constructor from a name string that the version branch
    * picks. The read methods pass their target straight to it.
    */
   private final FieldAccessor firstFloat;
   private final FieldAccessor firstDouble;
   private final FieldAccessor thirdDouble;
   private final FieldAccessor secondDouble;
   private final FieldAccessor secondFloat;
   /**
    * Built after the branch-specific block on both paths of each branch, unlike the numeric
    * accessors, which differ by sub-branch.
    */
   private final FieldAccessor booleanField;
   // decoded descriptors, same indices as resolved
   private static final String[] names;
   /**
    * Invoked by callBooleanMethod with one boxed boolean. methodLink builds it with a void return
    * type and a single boolean parameter.
    */
   private final ReflectiveInvoker3 booleanMethod;
   // encoded descriptors, replaced by the resolved Class, Field or Method on first use
   private static final Object[] resolved = new Object[5];

   static {
      // resolved is already allocated by its own declaration, which comes earlier in textual
      // order, so initConstants can fill both arrays. Both have length 5, so decodeEntry can index
      // them with the same value.
      names = new String[5];
      // Runs once during class initialization, before any call site can decode or resolve an
      // entry.
      initConstants();
   }

   /**
    * Searches depth-first: the given type's own declared methods first, then each superinterface
    * in getInterfaces order, recursing so an interface's parents are searched before its next
    * sibling. Returns the first match, or null.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int index = 0; index < interfaces.length; ++index) {
            Method inherited = findMethodInInterfaces(interfaces[index], name, returnType, parameterCount, parameterTypes);
            if (inherited != null) {
               return inherited;
            }
         }
      }

      return null;
   }

   /**
    * The field behind this read depends on which constructor branch built secondFloat.
    */
   public float readSecondFloat(Object target) {
      return this.secondFloat.getFloat(target);
   }

   /**
    * Turns the packed key into a direct MethodHandle for one member and picks the lookup kind from
    * the first character of the call site name. Four characters select field access (instance
    * getter, instance setter, static getter, static setter). Any other character selects a method:
    * one picks findVirtual, one picks findStatic, and the rest use findSpecial.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      // Declared outside the try so the catch can name whichever member was resolved before the
      // failure.
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         // the first character of the call site name selects the kind of handle
         if (kind != '\u00e9' && kind != '\u00f6' && kind != '\u00f0' && kind != 'A') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            // The lookup type is rebuilt from the reflected method's own return and parameter
            // types, not taken from the call site's type.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00fd') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == '\u00c0') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               // The declaring class is passed as the special caller, so the lookup must be
               // allowed to act for that class. If not, the IllegalAccessException lands in the
               // catch below.
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00e9') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == '\u00f6') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == '\u00f0') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }

         // The site's last parameter is the long key itself. Dropping a long at that position
         // gives the member handle the site's arity, so linkAndInvoke can cast it to the site
         // type. Example: a getter of type (Target)double becomes (Target,long)double for a site
         // with two parameters.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * Uses the same depth-first order as findMethodInInterfaces, but matches fields by name and
    * exact type.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class fieldType) {
      Field field = findDeclaredField(owner, name, fieldType);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int index = 0; index < interfaces.length; ++index) {
            Field inherited = findFieldInInterfaces(interfaces[index], name, fieldType);
            if (inherited != null) {
               return inherited;
            }
         }
      }

      return null;
   }

   /**
    * Reads through booleanField, whose name string is fetched by lookupString10 or lookupString18
    * depending on the branch.
    */
   public boolean readBoolean(Object target) {
      return this.booleanField.getBoolean(target);
   }

   /**
    * Delegates to secondDouble. The target must suit the field that accessor was built for.
    */
   public double readSecondDouble(Object target) {
      return this.secondDouble.getDouble(target);
   }

   /**
    * Seeds the tables during class initialization. Entries 0, 2, 3 and 4 start as Strings, so
    * decodeEntry and the resolve methods treat them as unresolved. Entry 1 is stored already
    * resolved.
    */
   private static void initConstants() {
      Object[] resolved = ReflectiveAccessor4.resolved;
      resolved[0] = "";
      // Because names[1] is preset, decodeEntry returns index 1 without decoding. resolveClass
      // then returns int.class directly, since the entry is not a String.
      resolved[1] = int.class;
      names[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
   }

   /**
    * Delegates to thirdDouble, built from lookupString2, lookupString7 or lookupString13 depending
    * on the branch.
    */
   public double readThirdDouble(Object target) {
      return this.thirdDouble.getDouble(target);
   }

   /**
    * Maps a key to a Class. A String entry is loaded with Class.forName from its decoded text in
    * names and stored back into resolved. Later keys that map to the same index then get the
    * cached Class without loading again.
    */
   private static Class resolveClass(long key) {
      int index = decodeEntry(key);
      Object entry = resolved[index];
      Class type;

      try {
         // Checked before the cast below because unresolved entries are still Strings. decodeEntry
         // has already filled names[index] for them.
         if (entry instanceof String) {
            type = Class.forName(names[index]);
            resolved[index] = type;
            return type;
         }
      } catch (Exception e) {
         // Only the message of a loading failure such as ClassNotFoundException is kept.
         throw new RuntimeException(e.toString());
      }

      type = (Class) entry;
      return type;
   }

   /**
    * Wraps the flag as the sole element of the argument array. The returned Object is whatever
    * booleanMethod's invoke gives back.
    */
   private Object callBooleanMethod(boolean value) {
      return this.booleanMethod.invoke(new Object[]{Boolean.valueOf(value)});
   }

   /**
    * Builds a call site of the requested type whose initial target forwards each call to the
    * linker handle. Lookup, site, name and type are bound in front, and the call's own arguments
    * are gathered into an Object[].
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         // asCollector packs the site's parameters into one array, insertArguments binds the first
         // four linker parameters, and explicitCastArguments matches the exact site type that
         // setTarget demands. Example: for (int,long)String the linker type
         // (Lookup,MutableCallSite,String,MethodType,Object[])Object becomes (Object,Object)Object
         // and is then cast to (int,long)String.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         // The site name and type go into the message, and the original exception is kept as the
         // cause.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   // the top bits of the key pick the entry, the lower bits hold the xor mask for its descriptor
   private static int decodeEntry(long key) {
      // The bits from position 46 upward give the table index, which must be below 5 or the array
      // access throws. Example: a key whose bits 46 and above hold 3 selects entry 3.
      int index = (int) (key >>> 46);
      // A non-null names slot means the text was decoded earlier or preset, so the work below is
      // skipped on later calls for that index.
      if (names[index] != null) {
         return index;
      }
      Object entry = resolved[index];
      // An entry that is already a Class, Field or Method needs no descriptor text.
      if (!(entry instanceof String)) {
         return index;
      }
      int shift;
      // Six bits at positions 42 to 47 pick a shift from the fixed table below. The value is 0 to
      // 63, so the default arm is reached only by 63. Example: a value of 0 gives shift 2.
      switch ((int) (key >>> 42 & 0x3fL)) {
      case 0:
         shift = 2;
         break;
      case 1:
         shift = 1;
         break;
      case 2:
         shift = 38;
         break;
      case 3:
         shift = 17;
         break;
      case 4:
         shift = 15;
         break;
      case 5:
         shift = 34;
         break;
      case 6:
         shift = 23;
         break;
      case 7:
         shift = 4;
         break;
      case 8:
         shift = 18;
         break;
      case 9:
         shift = 25;
         break;
      case 10:
         shift = 9;
         break;
      case 11:
         shift = 60;
         break;
      case 12:
         shift = 7;
         break;
      case 13:
         shift = 41;
         break;
      case 14:
         shift = 8;
         break;
      case 15:
         shift = 14;
         break;
      case 16:
         shift = 50;
         break;
      case 17:
         shift = 28;
         break;
      case 18:
         shift = 13;
         break;
      case 19:
         shift = 26;
         break;
      case 20:
         shift = 16;
         break;
      case 21:
         shift = 27;
         break;
      case 22:
         shift = 10;
         break;
      case 23:
         shift = 6;
         break;
      case 24:
         shift = 47;
         break;
      case 25:
         shift = 53;
         break;
      case 26:
         shift = 56;
         break;
      case 27:
         shift = 55;
         break;
      case 28:
         shift = 54;
         break;
      case 29:
         shift = 43;
         break;
      case 30:
         shift = 58;
         break;
      case 31:
         shift = 45;
         break;
      case 32:
         shift = 61;
         break;
      case 33:
         shift = 35;
         break;
      case 34:
         shift = 33;
         break;
      case 35:
         shift = 32;
         break;
      case 36:
         shift = 22;
         break;
      case 37:
         shift = 19;
         break;
      case 38:
         shift = 62;
         break;
      case 39:
         shift = 31;
         break;
      case 40:
         shift = 20;
         break;
      case 41:
         shift = 21;
         break;
      case 42:
         shift = 51;
         break;
      case 43:
         shift = 52;
         break;
      case 44:
         shift = 59;
         break;
      case 45:
         shift = 37;
         break;
      case 46:
         shift = 24;
         break;
      case 47:
         shift = 11;
         break;
      case 48:
         shift = 3;
         break;
      case 49:
         shift = 29;
         break;
      case 50:
         shift = 30;
         break;
      case 51:
         shift = 48;
         break;
      case 52:
         shift = 49;
         break;
      case 53:
         shift = 44;
         break;
      case 54:
         shift = 39;
         break;
      case 55:
         shift = 57;
         break;
      case 56:
         shift = 40;
         break;
      case 57:
         shift = 5;
         break;
      case 58:
         shift = 63;
         break;
      case 59:
         shift = 12;
         break;
      case 60:
         shift = 0;
         break;
      case 61:
         shift = 36;
         break;
      case 62:
         shift = 42;
         break;
      default:
         shift = 46;
         break;
      }

      // Builds six xor masks from the low 42 bits.
      int[] masks = new int[6];
      for (int position = 0; position < 6; ++position) {
         // Group position 0 reads bits 35 to 41 and position 5 reads bits 0 to 6. Subtracting
         // shift and wrapping into 0..127 keeps each mask in seven bits. Example: with shift 2, a
         // group of 5 gives 3 and a group of 1 gives -1, which wraps to 127.
         int mask = (int) (key >>> 7 * (5 - position) & 127L) - shift;
         if (mask < 0) {
            mask += 128;
         }

         masks[position] = mask;
      }

      char[] chars = ((String) entry).toCharArray();
      for (int position = 0; position < chars.length; ++position) {
         // The masks repeat every six characters, so character 7 uses masks[1].
         int mask = masks[position % masks.length];
         // A zero mask ends decoding at that character and leaves the rest of the text as stored.
         if (mask == 0) {
            break;
         }

         chars[position] ^= mask;
      }

      // The encoded String stays in resolved until resolveClass, resolveField or resolveMethod
      // replaces it with its object. Only names receives the decoded text.
      names[index] = new String(chars);
      return index;
   }

   /**
    * Delegates to firstFloat, which is built from lookupString3, lookupString8, lookupString14 or
    * lookupString16 depending on the branch.
    */
   public float readFirstFloat(Object target) {
      return this.firstFloat.getFloat(target);
   }

   /**
    * Scans only the fields the type itself declares, at any access level. The type is compared
    * with ==, so a field of a subtype or of a boxed type does not match.
    */
   private static Field findDeclaredField(Class owner, String name, Class fieldType) {
      Field[] fields = owner.getDeclaredFields();
      int count = fields.length;

      for (int index = 0; index < count; ++index) {
         Field field = fields[index];
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Delegates to firstDouble. The constructor assigns it on every path.
    */
   public double readFirstDouble(Object target) {
      return this.firstDouble.getDouble(target);
   }

   /**
    * Chooses among string sets for the five numeric fields. If the cached value equals 13 and
    * Toggles is enabled, one set is used with the flag true. If it equals 13 otherwise, another
    * set is used with FeatureFlags.fallbackMode. For any other value, the doubles share one set
    * and the floats depend on whether the value is at least 35. Each lookupStringN call uses its
    * own cached site.
    */
   public ReflectiveAccessor4() {
      super(Constants.K);
      if (Config3.getCachedValue() == 13) {
         // The labelled block lets the enabled path skip the fallback assignments with break,
         // while each final field is still assigned exactly once on every path.
         versionLookup: {
            try {
               if (FeatureFlags.Toggles.isEnabled()) {
                  // This path passes true as the flag, while the fallback assignments below pass
                  // FeatureFlags.fallbackMode.
                  this.firstDouble = this.fieldAccessor(lookupString0(7483, 339348811988078L), true, Double.TYPE);
                  this.secondDouble = this.fieldAccessor(lookupString1(7484, 339348811988078L), true, Double.TYPE);
                  this.thirdDouble = this.fieldAccessor(lookupString2(7485, 339348811988078L), true, Double.TYPE);
                  this.firstFloat = this.fieldAccessor(lookupString3(7486, 339348811988078L), true, Float.TYPE);
                  this.secondFloat = this.fieldAccessor(lookupString4(7487, 339348811988078L), true, Float.TYPE);
                  break versionLookup;
               }
            } catch (RenderException exception) {
               // passException returns its argument, so the same RenderException object leaves the
               // constructor.
               throw passException(exception);
            }

            // Reached only when the cached value is 13 and isEnabled returned false.
            this.firstDouble = this.fieldAccessor(lookupString5(7488, 339348811988078L), FeatureFlags.fallbackMode, Double.TYPE);
            this.secondDouble = this.fieldAccessor(lookupString6(7489, 339348811988078L), FeatureFlags.fallbackMode, Double.TYPE);
            this.thirdDouble = this.fieldAccessor(lookupString7(7490, 339348811988078L), FeatureFlags.fallbackMode, Double.TYPE);
            this.firstFloat = this.fieldAccessor(lookupString8(7491, 339348811988078L), FeatureFlags.fallbackMode, Float.TYPE);
            this.secondFloat = this.fieldAccessor(lookupString9(7492, 339348811988078L), FeatureFlags.fallbackMode, Float.TYPE);
         }

         // Built on both paths of this branch, after the labelled block, with the fallback flag.
         this.booleanField = this.fieldAccessor(lookupString10(7493, 339348811988078L), FeatureFlags.fallbackMode, Boolean.TYPE);
      } else {
         // Same pattern as above: the doubles are always built here, and break skips the second
         // pair of float assignments.
         modernLookup: {
            try {
               this.firstDouble = this.fieldAccessor(lookupString11(7494, 339348811988078L), true, Double.TYPE);
               this.secondDouble = this.fieldAccessor(lookupString12(7495, 339348811988078L), true, Double.TYPE);
               this.thirdDouble = this.fieldAccessor(lookupString13(7496, 339348811988078L), true, Double.TYPE);
               // The cached value is read again here rather than reused. A value of 35 or more
               // takes the float strings from lookupString14 and lookupString15.
               if (Config3.getCachedValue() >= 35) {
                  this.firstFloat = this.fieldAccessor(lookupString14(7497, 339348811988078L), true, Float.TYPE);
                  this.secondFloat = this.fieldAccessor(lookupString15(7498, 339348811988078L), true, Float.TYPE);
                  break modernLookup;
               }
            } catch (RenderException exception) {
               throw passException(exception);
            }

            // Reached only when the cached value is below 35, because the other case breaks out of
            // the block and exceptions are rethrown.
            this.firstFloat = this.fieldAccessor(lookupString16(7499, 339348811988078L), true, Float.TYPE);
            this.secondFloat = this.fieldAccessor(lookupString17(7500, 339348811988078L), true, Float.TYPE);
         }

         // Unlike the first branch, the boolean accessor here always gets true as its flag.
         this.booleanField = this.fieldAccessor(lookupString18(7501, 339348811988078L), true, Boolean.TYPE);
      }

      // Built after either branch from the same string id, so the linked method does not depend on
      // the cached value. false is passed as the flag, and the signature is void(boolean).
      this.booleanMethod = this.methodLink(lookupString19(7502, 339348811988078L), false, Void.TYPE, new Class[]{Boolean.TYPE});
   }

   /**
    * Returns its argument unchanged so callers can write throw passException(e).
    */
   private static RenderException passException(RenderException exception) {
      return exception;
   }

   /**
    * Matches the name and the exact return type, then each parameter by identity. parameterTypes
    * must hold at least parameterCount elements. The inner loop returns once every position
    * matches and breaks on the first mismatch to try the next method.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int count = methods.length;

      for (int index = 0; index < count; ++index) {
         Method method = methods[index];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == parameterCount) {
               int position = 0;
               while (true) {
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

   // descriptor: owner key, field name and type key, separated by '\b'; keys are base 36
   private static Field resolveField(long key) {
      int index = decodeEntry(key);
      Object entry = resolved[index];
      if (entry instanceof String) {
         String descriptor = names[index];
         // Character 8 is the backspace separator. Example: a descriptor a\bx\bb yields owner key
         // a, which is 10 in base 36, name x, and type key b, which is 11. Both keys go through
         // resolveClass.
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         ++separator;
         int nameEnd = descriptor.indexOf(8, separator);
         String memberName = descriptor.substring(separator, nameEnd);
         ++nameEnd;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, memberName, fieldType);
            if (field != null) {
               resolved[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int position = 0; position < interfaces.length; ++position) {
                  Field inherited = findFieldInInterfaces(interfaces[position], memberName, fieldType);
                  if (inherited != null) {
                     resolved[index] = inherited;
                     return inherited;
                  }
               }
            }

            // The test follows the lookup, so Object's own fields are checked before the search
            // gives up with a message naming owner, type and field.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                     .append(' ').append(memberName);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            // getSuperclass is null for interfaces and primitives. The walk then continues from
            // the class resolved from a fixed key instead of stopping.
            if (current == null) {
               current = resolveClass(261750009574576L);
            }
         }
      }

      // Already resolved earlier: the cached Field.
      return (Field) entry;
   }

   /**
    * Runs on the first call through a site. The last collected argument is the boxed long key,
    * which resolves to a member handle. The site is retargeted so later calls go straight to that
    * handle, and this first call completes by spreading the collected arguments into it.
    */
   private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The cast requires the site's last parameter to be a long. Any other type fails with
         // ClassCastException, which rethrow passes on.
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
         // setTarget needs an exact type match, so the handle is cast to the site's type first.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The spreader takes the whole array, key included, because the handle still has the long
         // parameter added by dropArguments.
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow lets checked Throwables from invoke leave without being wrapped.
         throw rethrow(thrown);
      }
   }

   // descriptor: owner key, method name, then parameter type keys and the return type key, each followed by '\b'
   private static Method resolveMethod(long key) {
      int index = decodeEntry(key);
      Object entry = resolved[index];
      if (entry instanceof String) {
         String descriptor = names[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         ++separator;
         int nameEnd = descriptor.indexOf(8, separator);
         String memberName = descriptor.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Each pass counts one separator after the name's own. With the example, typeCount ends
         // at 2 once indexOf returns -1.
         do {
            ++typeCount;
            ++position;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;

         // Every key is resolved into returnType. The last one resolved stays there as the real
         // return type, and the earlier ones are also stored as parameters.
         for (int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (typeIndex < parameterCount) {
               parameterTypes[typeIndex] = returnType;
            }

            start = end + 1;
         }

         // First pass: the declared methods of the owner and of each superclass, up to and
         // including Object.
         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, memberName, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolved[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // For a type with no superclass this pass stops here. The interface pass below is
            // where the walk continues from the fixed-key class.
            if ((current = current.getSuperclass()) == null) {
               resolveClass(261750009574576L);
               break;
            }
         }

         // Second pass: the interfaces of the owner and of each superclass, depth-first through
         // findMethodInInterfaces. A method declared in any class of the chain therefore wins over
         // one found in an interface.
         Class searched = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex) {
                  Method method = findMethodInInterfaces(interfaces[interfaceIndex], memberName, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     resolved[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(261750009574576L);
            }
         }

         // No match: the message lists owner, return type and name, with the parameter types in
         // parentheses separated by commas.
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
               .append(memberName).append('(');
         int parameterIndex = 0;
         while (parameterIndex < parameterCount) {
            buffer.append(parameterTypes[parameterIndex].getName());
            if (++parameterIndex < parameterCount) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }

      // Already resolved earlier: the cached Method.
      return (Method) entry;
   }

   /**
    * Package-visible static wrapper around the private callBooleanMethod, taking the instance
    * explicitly.
    */
   static Object callBooleanMethodOn(ReflectiveAccessor4 accessor, boolean value) {
      return accessor.callBooleanMethod(value);
   }

   /**
    * Throws its argument through an unchecked cast to T, so a checked exception can leave a method
    * that does not declare it. The declared RuntimeException return value is never produced.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Lazily looks up, in cell 0, the static handle whose type bootstrapType0 describes. A lookup
    * failure is stored as a LinkageError, which get rethrows on this and every later call.
    */
   private static MethodHandle linkerHandle() {
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            // keep stores only into an empty cell. When two threads race, both receive the cell
            // stored first.
            linked = LinkageCell.keep(0, MethodHandles.lookup().findStatic(ReflectiveAccessor4.class, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(0, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Matches the collected call that bootstrap builds: lookup, site, name, type and the argument
    * array, returning Object.
    */
   private static MethodType bootstrapType0() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Fetches a string by id and key through the call site kept in cell 1. The site is created on
    * first use from the handle returned by siteBootstrapHandle, with type (int,long)String. Later
    * calls reuse the stored site and whatever target it has by then.
    */
   private static String lookupString0(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      try {
         // invokeExact needs exactly the (int,long)String shape, which LinkageCell.site has
         // already checked against stringSiteType.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target throws, checked or not, without wrapping.
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Caches in cell 2 the static handle used to create every string site. A failed lookup is
    * converted by failure and kept for every later call.
    */
   private static MethodHandle siteBootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveAccessor4.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Same shape as bootstrap: Lookup, String and MethodType in, CallSite out.
    */
   private static MethodType siteBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Type shared by all twenty string sites: an int id and a long key, returning a String.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like lookupString0 with its own site in cell 3. Each lookupStringN from here on uses
    * cell N+2, so the 22 cells hold the linker handle, lookupString0, the site bootstrap, and
    * lookupString1 to lookupString19.
    */
   private static String lookupString1(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString2(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString3(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString4(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString5(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(7, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString6(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(8, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString7(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(9, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString8(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(10, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(10, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString9(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(11);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(11, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(11, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Uses cell 12. Its string builds booleanField on both paths of the first branch.
    */
   private static String lookupString10(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(12);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(12, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(12, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString11(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(13);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(13, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(13, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString12(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(14);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(14, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(14, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString13(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(15);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(15, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(15, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString14(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(16);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(16, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(16, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString15(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(17);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(17, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(17, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString16(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(18);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(18, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(18, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String lookupString17(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(19);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(19, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(19, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Uses cell 20. Its string builds booleanField whenever the cached value is not 13.
    */
   private static String lookupString18(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(20);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(20, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(20, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Uses cell 21. The constructor calls it on every path, for the string passed to methodLink.
    */
   private static String lookupString19(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(21);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(21, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(21, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   // caches each linked handle or call site once, together with any linkage error
   private static final class LinkageCell {
      /**
       * One slot per linked item, indices 0 to 21. A null slot means not yet linked, and
       * compareAndSet keeps the first stored cell.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(22);
      /**
       * Holds the linked result when error is null. Otherwise get throws error instead of
       * returning it.
       */
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Returns the stored cell, not necessarily the new one, so every caller sees the same value
       * or error.
       */
      static LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      /**
       * A failed link keeps failing the same way, with the same LinkageError instance thrown on
       * every call.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap handle with lookup, name and type. The result is accepted only if it
       * is a CallSite whose target type equals the requested type in arguments[2]. Errors pass
       * through, and any other Throwable becomes a BootstrapMethodError.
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

      /**
       * For a bootstrap whose first parameter is a Lookup and that takes at least two parameters,
       * runs it and converts the result through identity on the Class in arguments[2]. Any other
       * bootstrap fails with BootstrapMethodError.
       */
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
       * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
       * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
       * the matching Error types, and anything else becomes IncompatibleClassChangeError.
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

         // The new error has no cause yet, so initCause succeeds. It gets the exception's own
         // cause, or the exception itself when there is none.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used by the string lookups.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
