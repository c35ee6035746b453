/*
 * Holds a label with an alias, a weight, a scale and an enabled flag, with accessors, a hashCode
 * over all five and a toString whose literal text comes from five lazily linked call sites. Static
 * machinery resolves classes, fields and methods from long keys. Each key carries a slot index
 * into two five-entry tables, and a slot's text is decoded once and its resolved member cached in
 * place. A bootstrapped call site builds a method handle for the resolved member on its first call
 * and installs it, so later calls go straight to the member. LinkageCell memoizes each linkage
 * result or error in one of seven atomic cells.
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
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class WeightedLabel {
   private String label;
   private String alias;
   /**
    * Per-slot cache: each slot starts as a String and is replaced by the resolved Class, Field or
    * Method on first lookup, so later lookups through that slot return the object directly.
    */
   private static final Object[] cache = new Object[5];
   private double scale;
   private boolean enabled;
   /**
    * Decoded text per slot, filled by decodeIndex; a non-null entry means the slot needs no
    * further decoding.
    */
   private static final String[] names = new String[5];
   private double weight;

   static {
      initTables();
   }

   /**
    * Slot 1 is pre-resolved to the int primitive type with its name already set, so decodeIndex
    * and resolveClass return it without decoding or Class.forName; the other slots are decoded on
    * first use.
    */
   private static void initTables() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Checks only fields declared directly on owner, requiring both the name and the exact type to
    * match; returns null if none does.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field = fields[i];
         if(field.getName().equals(name)) {
            if(field.getType() == type) {
               return field;
            }
         }
      }

      return null;
   }

   // Resolves the field described by the decoded entry and caches it in its slot.
   private static Field resolveField(long key) {
      // The spec holds the owner's class key, the field name and the field type's class key,
      // separated by character code 8, with both keys written in base 36.
      int index = decodeIndex(key);
      Object cached = cache[index];
      if(cached instanceof String) {
         String spec = names[index];
         int separator = spec.indexOf(8);
         // Class keys inside the spec go back through resolveClass, so they share the same slot
         // tables and caching.
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         int nameStart = ++separator;
         separator = spec.indexOf(8, separator);
         String fieldName = spec.substring(nameStart, separator);
         ++separator;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(separator), 36));
         Class current = owner;

         // Walks from owner up the superclass chain, trying each level's own fields and then its
         // interfaces, so the nearest declaration wins.
         while(true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if(field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findField(interfaces[i], fieldName, fieldType);
                  if(inherited != null) {
                     cache[index] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching Object without a match ends the search with an exception naming the owner,
            // the type and the field.
            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface, continues the walk from the class resolved
            // from a fixed key instead of stopping.
            if(current == null) {
               current = resolveClass(241041979033881L);
            }
         }
      } else {
         // The slot is already resolved, so the cached Field is returned without parsing.
         return (Field)cached;
      }
   }

   public double getWeight() {
      return this.weight;
   }

   public void setScale(double scale) {
      this.scale = scale;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Runs on the first call through a call site: it builds the member handle, installs it as the
    * site's target so later calls bypass this method, then makes this first call itself by
    * spreading the collected arguments. The last argument must be the boxed long key.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = createHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
         // explicitCastArguments adapts the member handle to the site's exact type, which
         // setTarget requires.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         handle = handle.asSpreader(Object[].class, args.length);
         Object result = handle.invoke(args);
         return result;
      } catch (Throwable thrown) {
         // rethrow lets any Throwable, checked or not, leave unchanged.
         throw rethrow(thrown);
      }
   }

   /**
    * Creates a call site whose first target gathers every argument into an Object[] and forwards
    * it, with lookup, site, name and type put in front, to the handle from bootstrapHandle0; that
    * target is replaced during its first call.
    */
   private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
         CallSite result = site;
         return result;
      } catch (Exception e) {
         // Failures are wrapped with the site's name and type for context.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Searches owner's declared fields, then each interface depth-first in declaration order, and
    * returns the first match or null.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            int count = interfaces.length;

            for(int i = 0; i < count; ++i) {
               field = findField(interfaces[i], name, type);
               if(field != null) {
                  break;
               }
            }
         }

         return field;
      }
   }

   public void setWeight(double weight) {
      this.weight = weight;
   }

   public String getAlias() {
      return this.alias;
   }

   public WeightedLabel(String label, String alias, double weight, double scale, boolean enabled) {
      this.label = label;
      this.alias = alias;
      this.weight = weight;
      this.scale = scale;
      this.enabled = enabled;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   // Decodes the stored name for the slot carried in the key, once per slot.
   private static int decodeIndex(long key) {
      // The slot index is the key's top 18 bits, and it must be below 5, the length of both
      // tables.
      int index = (int)(key >>> 46);
      if(names[index] != null) {
         return index;
      } else {
         Object raw = cache[index];
         // Only a String still in the cache is decoded; if the slot already holds a resolved
         // object, nothing is decoded and the index is returned.
         if(raw instanceof String) {
            char[] chars;
            int shift;
            // Bits 42 to 47 of the key select one of 64 shift amounts from this table.
            switch ((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 41;
               break;
            case 1:
               shift = 52;
               break;
            case 2:
               shift = 59;
               break;
            case 3:
               shift = 9;
               break;
            case 4:
               shift = 48;
               break;
            case 5:
               shift = 0;
               break;
            case 6:
               shift = 44;
               break;
            case 7:
               shift = 8;
               break;
            case 8:
               shift = 34;
               break;
            case 9:
               shift = 35;
               break;
            case 10:
               shift = 4;
               break;
            case 11:
               shift = 3;
               break;
            case 12:
               shift = 1;
               break;
            case 13:
               shift = 50;
               break;
            case 14:
               shift = 14;
               break;
            case 15:
               shift = 58;
               break;
            case 16:
               shift = 27;
               break;
            case 17:
               shift = 28;
               break;
            case 18:
               shift = 6;
               break;
            case 19:
               shift = 30;
               break;
            case 20:
               shift = 38;
               break;
            case 21:
               shift = 2;
               break;
            case 22:
               shift = 5;
               break;
            case 23:
               shift = 25;
               break;
            case 24:
               shift = 49;
               break;
            case 25:
               shift = 19;
               break;
            case 26:
               shift = 32;
               break;
            case 27:
               shift = 7;
               break;
            case 28:
               shift = 23;
               break;
            case 29:
               shift = 43;
               break;
            case 30:
               shift = 31;
               break;
            case 31:
               shift = 10;
               break;
            case 32:
               shift = 57;
               break;
            case 33:
               shift = 29;
               break;
            case 34:
               shift = 36;
               break;
            case 35:
               shift = 61;
               break;
            case 36:
               shift = 42;
               break;
            case 37:
               shift = 13;
               break;
            case 38:
               shift = 47;
               break;
            case 39:
               shift = 46;
               break;
            case 40:
               shift = 11;
               break;
            case 41:
               shift = 16;
               break;
            case 42:
               shift = 63;
               break;
            case 43:
               shift = 33;
               break;
            case 44:
               shift = 21;
               break;
            case 45:
               shift = 18;
               break;
            case 46:
               shift = 17;
               break;
            case 47:
               shift = 15;
               break;
            case 48:
               shift = 55;
               break;
            case 49:
               shift = 56;
               break;
            case 50:
               shift = 62;
               break;
            case 51:
               shift = 45;
               break;
            case 52:
               shift = 54;
               break;
            case 53:
               shift = 20;
               break;
            case 54:
               shift = 39;
               break;
            case 55:
               shift = 53;
               break;
            case 56:
               shift = 37;
               break;
            case 57:
               shift = 22;
               break;
            case 58:
               shift = 24;
               break;
            case 59:
               shift = 26;
               break;
            case 60:
               shift = 60;
               break;
            case 61:
               shift = 12;
               break;
            case 62:
               shift = 40;
               break;
            default:
               shift = 51;
            }

            // Each of six 7-bit fields of the key, read from bit 35 down to bit 0, minus the shift
            // and wrapped into 0 to 127, gives one mask value; a field of 10 with shift 41 gives
            // -31, which becomes 97.
            int[] mask = new int[6];
            int part = 0;

            while(part < mask.length) {
               int value = (int)(key >>> 7 * (5 - part) & 127L) - shift;
               if(value < 0) {
                  value += 128;
               }

               mask[part] = value;
               ++part;
            }

            chars = ((String)raw).toCharArray();

            // Characters are XORed with the mask, which repeats every six positions; the first
            // position whose mask value is 0, as when a field equals the shift, stops decoding and
            // leaves the rest unchanged.
            for(int i = 0; i < chars.length; ++i) {
               int value = mask[i % mask.length];
               if(value == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ value);
            }

            // Storing the result marks the slot decoded for every later call.
            names[index] = new String(chars);
         }

         return index;
      }
   }

   public String toString() {
      // The text between fields comes from part0 to part4, each through its own lazily linked call
      // site; only the quotes and the closing brace are written here.
      return part0(7744, 315945287331702L) + this.label + '\'' + part1(7745, 315945287331702L) + this.alias + '\'' + part2(7746, 315945287331702L) + this.weight + part3(7747, 315945287331702L) + this.scale + part4(7748, 315945287331702L) + this.enabled + '}';
   }

   public String getLabel() {
      return this.label;
   }

   /**
    * Decodes the slot, loads the class by its decoded name on first use and caches the Class; a
    * load failure becomes a RuntimeException that keeps only the original exception's text.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      Class resolved = null;

      try {
         if(cached instanceof String) {
            resolved = Class.forName(names[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   public double getScale() {
      return this.scale;
   }

   /**
    * Matches a declared method by name, exact return type, parameter count and each parameter type
    * by identity, returning the first in getDeclaredMethods order or null.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      int i = 0;

      while(i < methods.length) {
         Method method = methods[i];
         ++i;
         if(method.getName().equals(name)) {
            if(method.getReturnType() == returnType) {
               Class[] actualTypes = method.getParameterTypes();
               int param = 0;
               if(actualTypes.length == paramCount) {
                  while(true) {
                     if(param >= paramCount) {
                        return method;
                     }

                     if(actualTypes[param] != paramTypes[param]) {
                        break;
                     }

                     ++param;
                  }
               }
            }
         }
      }

      return null;
   }

   public void setAlias(String alias) {
      this.alias = alias;
   }

   /**
    * The same depth-first interface search as findField, applied to methods.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            int count = interfaces.length;

            for(int i = 0; i < count; ++i) {
               method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if(method != null) {
                  break;
               }
            }
         }

         return method;
      }
   }

   // Resolves the method described by the decoded entry; the last listed type is the return type.
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      if(cached instanceof String) {
         // The spec holds the owner key, the method name, then one base-36 class key per type,
         // each followed by a separator; the loop below counts those separators, so for parameters
         // A and B with return R, typeCount is 3 and paramCount is 2.
         String spec = names[index];
         int separator = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         int nameStart = ++separator;
         int nameEnd = spec.indexOf(8, separator);
         String methodName = spec.substring(nameStart, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            ++typeCount;
            ++position;
         } while((position = spec.indexOf(8, position)) > -1);

         int paramCount = typeCount - 1;
         Class returnType = null;
         Class[] paramTypes = new Class[paramCount];
         int partStart = nameEnd + 1;
         int part = 0;

         // Every parsed type passes through returnType, so after the loop it holds the last one,
         // while the first paramCount types also fill paramTypes.
         while(part < typeCount) {
            int partEnd = spec.indexOf(8, partStart);
            returnType = resolveClass(Long.parseLong(spec.substring(partStart, partEnd), 36));
            if(part < paramCount) {
               paramTypes[part] = returnType;
            }

            partStart = partEnd + 1;
            ++part;
         }

         Class current = owner;

         // First pass: declared methods only, up the superclass chain from owner.
         while(true) {
            Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
            if(method != null) {
               cache[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               // Without a superclass the first pass ends here.
               resolveClass(241041979033881L);
               break;
            }
         }

         // Second pass: starting from owner again, each level's interfaces are searched
         // recursively, so a declaration in the superclass chain is preferred over one in an
         // interface.
         current = owner;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method inherited = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                  if(inherited != null) {
                     cache[index] = inherited;
                     return inherited;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(241041979033881L);
            }
         }

         // No match was found anywhere, so the exception text lists the owner, return type, name
         // and parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
         int param = 0;

         while(param < paramCount) {
            message.append(paramTypes[param].getName());
            ++param;
            if(param < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   // The first character of the name selects the kind of member handle to build.
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // Kinds 117, 255, 165 and 67 build an instance getter, an instance setter, a static getter
      // and a static setter for a field. Any other kind resolves a method: 236 gives a virtual
      // handle, 218 a static one and anything else a special call on the owner.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if(kind != 117 && kind != 255 && kind != 165 && kind != 67) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == 236) {
               handle = lookup.findVirtual(owner, memberName, memberType);
            } else if(kind == 218) {
               handle = lookup.findStatic(owner, memberName, memberType);
            } else {
               handle = lookup.findSpecial(owner, memberName, memberType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if(kind == 117) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if(kind == 255) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if(kind == 165) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The site's last parameter is the long key; dropping it lets the member handle accept
         // that argument and ignore it.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         // The error text names the field or method resolved so far, or null if resolution itself
         // failed.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   public int hashCode() {
      // Combines all five properties, so changing any one of them through its setter can change
      // the hash.
      return Objects.hash(new Object[]{this.label, this.alias, Double.valueOf(this.weight), Double.valueOf(this.scale), Boolean.valueOf(this.enabled)});
   }

   /**
    * Throws its argument through an unchecked generic cast, so checked throwables escape without a
    * throws clause; the return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static MethodHandle bootstrapHandle0() {
      // Looks up the bootstrap method once and memoizes either the handle or the LinkageError in
      // cell 0; a stored error is rethrown by every later get.
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(0);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(0, MethodHandles.lookup().findStatic(WeightedLabel.class, "", bootstrapType0()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(0, (Object)null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches bootstrapInvoke's parameter list and its Object result.
    */
   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String part0(int id, long key) {
      // Links a call site on first use and memoizes it in cell 1, then calls its target with
      // exactly an int and a long returning String; invokeExact rejects any other type, and
      // siteType supplies this one.
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(1);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(1, LinkageCell.site(bootstrapHandle1(), new Object[]{MethodHandles.lookup(), "", siteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * The same pattern as bootstrapHandle0, for the call-site bootstrap, in cell 2.
    */
   private static MethodHandle bootstrapHandle1() {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(2);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(WeightedLabel.class, "", bootstrapType1()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(2, (Object)null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches bootstrapSite's parameter list and its CallSite result.
    */
   private static MethodType bootstrapType1() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Type of each part's call site: an int and a long in, a String out.
    */
   private static MethodType siteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String part1(int id, long key) {
      // The same as part0 but memoized in cell 3.
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(3);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle1(), new Object[]{MethodHandles.lookup(), "", siteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String part2(int id, long key) {
      // The same as part0 but memoized in cell 4.
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(4);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle1(), new Object[]{MethodHandles.lookup(), "", siteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String part3(int id, long key) {
      // The same as part0 but memoized in cell 5.
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(5);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle1(), new Object[]{MethodHandles.lookup(), "", siteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String part4(int id, long key) {
      // The same as part0 but memoized in cell 6.
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(6);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle1(), new Object[]{MethodHandles.lookup(), "", siteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Holds one linkage result, either a value or a LinkageError; cells has one slot for each
    * lazily linked item, seven in all, at indices 0 to 6.
    */
   private static final class LinkageCell {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first result stored for a cell, so racing threads all
         // return the same stored cell.
         cells.compareAndSet(cell, (Object)null, new LinkageCell(value, error));
         return (LinkageCell)cells.get(cell);
      }

      /**
       * A failed link fails the same way on every use instead of being retried.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap and checks that it returned a CallSite whose target type equals the
       * requested type in arguments[2]; Errors pass through, and other throwables become
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Needs a bootstrap with at least two parameters whose first is Lookup; the result goes
       * through an identity handle of type arguments[2], which casts or unboxes it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               Object made = bootstrap.invokeWithArguments(arguments);
               Object result = identity.invoke(made);
               return result;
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
       * Maps a reflective exception to the matching LinkageError; if its cause is already a
       * LinkageError, that cause is returned as it is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            // The checks run in order and a later match replaces an earlier one, so
            // NoSuchFieldException yields NoSuchFieldError, and an exception matching none stays
            // IncompatibleClassChangeError.
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause((Throwable)(thrown.getCause() == null?thrown:thrown.getCause()));
            return error;
         }
      }

      /**
       * The same unchecked rethrow as the outer rethrow method.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
