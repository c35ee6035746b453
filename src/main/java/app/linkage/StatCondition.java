/*
 * Checks an entity's attack-damage stat against a stored integer amount using a Comparison
 * operator, and converts itself to and from JSON and plain text. The JSON property names are
 * produced at runtime by the decodeString helpers, each of which builds a CallSite once through
 * stringBootstrap and keeps it in a LinkCell slot. The static resolvers turn long keys into Class,
 * Field and Method objects, replacing entries of the shared cache array as they resolve.
 * createCallSite and invokeBootstrap link a MutableCallSite on its first call, then point it
 * straight at the resolved member.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StatCondition implements Condition {

   /**
    * Threshold for accepts; set by the constructors, setAmount and parse, and the only value
    * describe reports.
    */
   private int amount;
   /**
    * EQUALS is kept only by the no-argument constructor; the other constructors overwrite it.
    */
   private Comparison operator = Comparison.EQUALS;


   @Override
   public ItemCategory getType() {
      return ItemCategory.ATTACK_DAMAGE;
   }

   @Override
   public Comparison getOperator() {
      return operator;
   }

   @Override
   public StatCondition setOperator(Comparison operator) {
      this.operator = operator;
      return this;
   }

   public StatCondition(int amount, Comparison operator) {
      this.amount = amount;
      this.operator = operator;
   }

   /**
    * Gson's JsonObject.get returns null for an absent member, so a missing amount or operator
    * property ends in a NullPointerException, and a non-numeric amount makes getAsInt throw.
    */
   public StatCondition(JsonObject object) {
      super();
      this.amount = object.get(decodeString(8131, 310863613369992L)).getAsInt();
      this.operator = Comparison.fromKey(object.get(decodeString2(8132, 310863613369992L)).getAsString());

   }

   @Override
   public JsonObject toJson() {
      // Starts from whatever the Condition default writes and adds only the amount, under the name
      // decodeString3 yields.
      JsonObject object = Condition.super.toJson();
      object.addProperty(decodeString3(8133, 310863613369992L), amount);
      return object;
   }

   /**
    * Returns this so calls can be chained; the operator is left untouched.
    */
   public StatCondition setAmount(int amount) {
      this.amount = amount;
      return this;
   }
   @Override
   public boolean accepts(ValueHandle key) {
      // An empty value is rejected before the operator is consulted, so even an operator that
      // would accept zero returns false here.
      if(key.isEmptyValue()) {
         return false;
      }
      // With no members the stat stays 0, so the test becomes 0 against amount; for example EQUALS
      // with amount 0 accepts an empty group.
      float damage = 0;
      EntityGroup entry = key.getHolder();
      if(entry.getCount() > 0) {
         // When GameVersion.current() is 23 the second member is read, otherwise the first; in
         // that case the group needs at least two members for index 1 to exist.
         int index = !(GameVersion.current() == 23) ? 0 : 1;
         IdHolder value = new IdHolder(entry.getMembers().toArray()[index]);
         // IdHolder's number is widened to float before the comparison.
         damage += value.getNumber();
      }
      // Compares the float stat with the int amount, with the stat as the first argument.
      return operator.test(damage, amount);
   }

   @Override
   public StatCondition clone() {
      // Builds an independent instance with the same amount and operator; no state is shared with
      // the original.
      return new StatCondition(amount, operator);
   }

   @Override
   public StatCondition parse(String value) {
      // Mutates this instance rather than creating a new one; text that is not an integer throws
      // NumberFormatException, and the operator is kept.
      amount = Integer.parseInt(value);
      return this;
   }

   @Override
   public ObjectValue copy() {
      // Delegates to clone, so copy and clone always yield equal state.
      return clone();
   }

   @Override
   public String describe() {
      // Only the amount is rendered; the operator does not appear in the text.
      return String.valueOf(amount);
   }

   public int getAmount() {
      return amount;
   }

   /**
    * Per-index slot holding either still-encoded text or the Class, Field or Method resolved from
    * it; a slot is overwritten in place the first time it resolves.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Decoded text per index; a non-null entry marks the index as already decoded so the XOR step
    * never runs twice.
    */
   private static final String[] names = new String[5];

   static {
      // Fills the tables before any static resolver or string helper can run.
      initCache();
   }

   private static void initCache() {
      Object[] entries = cache;
      entries[0] = "";
      // Index 1 starts out as a Class with its name already set, so decodeIndex returns at once
      // and resolveClass hands back that Class unchanged.
      entries[1] = int.class;
      names[1] = "java/lang/Integer";
      entries[2] = "";
      entries[3] = "";
      entries[4] = "";
   }

   // Decodes the cache entry selected by the upper bits of the key once and returns its index.
   private static int decodeIndex(long key) {
      // The bits above 45 select the slot and must fall in 0 to 4; a key whose top bits equal 3,
      // for instance, addresses index 3.
      int i = (int) (key >>> 46);
      if (names[i] != null) {
         return i;
      }
      Object c = cache[i];
      // Entries that are already resolved objects need no text decoding.
      if (!(c instanceof String)) {
         return i;
      }
      // Bits 42 to 47 form a six-bit selector from 0 to 63, which the table below maps to an
      // offset in the same range.
      int shift = (int) ((key >>> 42) & 63);
      int off;
      
      switch (shift) {
         case 0: off = 9; break;
         case 1: off = 60; break;
         case 2: off = 35; break;
         case 3: off = 42; break;
         case 4: off = 20; break;
         case 5: off = 18; break;
         case 6: off = 7; break;
         case 7: off = 34; break;
         case 8: off = 26; break;
         case 9: off = 54; break;
         case 10: off = 51; break;
         case 11: off = 0; break;
         case 12: off = 12; break;
         case 13: off = 57; break;
         case 14: off = 8; break;
         case 15: off = 48; break;
         case 16: off = 56; break;
         case 17: off = 45; break;
         case 18: off = 38; break;
         case 19: off = 47; break;
         case 20: off = 27; break;
         case 21: off = 22; break;
         case 22: off = 58; break;
         case 23: off = 53; break;
         case 24: off = 40; break;
         case 25: off = 50; break;
         case 26: off = 25; break;
         case 27: off = 17; break;
         case 28: off = 1; break;
         case 29: off = 32; break;
         case 30: off = 37; break;
         case 31: off = 2; break;
         case 32: off = 4; break;
         case 33: off = 3; break;
         case 34: off = 5; break;
         case 35: off = 10; break;
         case 36: off = 44; break;
         case 37: off = 61; break;
         case 38: off = 29; break;
         case 39: off = 30; break;
         case 40: off = 59; break;
         case 41: off = 14; break;
         case 42: off = 43; break;
         case 43: off = 13; break;
         case 44: off = 6; break;
         case 45: off = 39; break;
         case 46: off = 63; break;
         case 47: off = 24; break;
         case 48: off = 36; break;
         case 49: off = 49; break;
         case 50: off = 21; break;
         case 51: off = 52; break;
         case 52: off = 33; break;
         case 53: off = 62; break;
         case 54: off = 11; break;
         case 55: off = 41; break;
         case 56: off = 55; break;
         case 57: off = 31; break;
         case 58: off = 23; break;
         case 59: off = 28; break;
         case 60: off = 15; break;
         case 61: off = 46; break;
         case 62: off = 16; break;
         // Only selector 63 reaches the default, since the mask limits the selector to six bits.
         default: off = 19; break;
      }
      // Splits the low 42 bits into six 7-bit groups, most significant first, and subtracts the
      // offset modulo 128; for example raw 5 with offset 9 gives -4, corrected to 124.
      int[] keys = new int[6];
      for (int j = 0; j < keys.length; ++j) {
         int raw = (int) ((key >>> (7 * (keys.length - 1 - j))) & 127);
         int decoded = raw - off;
         if (decoded < 0) {
            decoded += 128;
         }
         keys[j] = decoded;
      }
      // Each character is XORed with the six values in turn, so position 7 uses keys[1]; the first
      // zero value stops the loop and leaves the remaining characters as they were.
      char[] chars = ((String) c).toCharArray();
      for (int i2 = 0; i2 < chars.length; ++i2) {
         int key2 = keys[i2 % keys.length];
         if (key2 == 0) {
            break;
         }
         chars[i2] = (char) (chars[i2] ^ key2);
      }
      // The cache entry keeps the encoded text; callers read the decoded form from names[i] and
      // decide themselves what to store in cache[i].
      names[i] = new String(chars);
      return i;
   }

   /**
    * Loads the class named by the decoded text and replaces the cache entry with it so later
    * lookups skip Class.forName; a load failure is rethrown as a RuntimeException carrying only
    * the exception's text.
    */
   private static Class resolveClass(long key) {
      int i = decodeIndex(key);
      Object c = cache[i];
      try {
         if (c instanceof String) {
            Class klass = Class.forName(names[i]);
            cache[i] = klass;
            return klass;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      return (Class) c;
   }

   /**
    * The decoded text holds three parts separated by character code 8: a base-36 key for the owner
    * class, the field name, and a base-36 key for the field type; both keys are resolved
    * recursively through resolveClass.
    */
   private static Field resolveField(long key) {
      int i = decodeIndex(key);
      Object c = cache[i];
      if (c instanceof String) {
         String parts = names[i];
         int p1 = parts.indexOf(8);
         Class owner = resolveClass(Long.parseLong(parts.substring(0, p1), 36));
         int p0 = p1 + 1;
         p1 = parts.indexOf(8, p0);
         String name = parts.substring(p0, p1);
         Class type = resolveClass(Long.parseLong(parts.substring(p1 + 1), 36));
         Class search = owner;
         // Each round checks the class's own fields, then its interfaces depth-first, then moves
         // to the superclass, stopping after java.lang.Object has been checked.
         for (;;) {
            Field field = findDeclaredField(search, name, type);
            if (field != null) {
               cache[i] = field;
               return field;
            }
            Class[] interfaces = search.getInterfaces();
            if (interfaces != null) {
               for (int j = 0; j < interfaces.length; ++j) {
                  Field field2 = findFieldInInterfaces(interfaces[j], name, type);
                  if (field2 != null) {
                     cache[i] = field2;
                     return field2;
                  }
               }
            }
            if (search.getName().equals("java.lang.Object")) {
               break;
            }
            search = search.getSuperclass();
            // A null superclass, as for an interface, switches the search to the class resolved
            // from a fixed key, so the walk continues there instead of failing.
            if (search == null) {
               search = resolveClass(217510919295514L);
            }
         }
         // Reached only when no class in the walk declares a field with that exact name and type.
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchFieldException");
         buf.append(" in ");
         buf.append(owner.getName());
         buf.append(' ');
         buf.append(type.getName());
         buf.append(' ');
         buf.append(name);
         throw new RuntimeException(buf.toString());
      }
      return (Field) c;
   }

   /**
    * The decoded text holds the owner key and method name, followed by one base-36 class key per
    * parameter and a final key for the return type, each followed by character code 8.
    */
   private static Method resolveMethod(long key) {
      int i = decodeIndex(key);
      Object c = cache[i];
      if (c instanceof String) {
         String parts = names[i];
         int p2, p1 = parts.indexOf(8);
         Class owner = resolveClass(Long.parseLong(parts.substring(0, p1), 36));
         p2 = p1 + 1;
         p1 = parts.indexOf(8, p2);
         String name = parts.substring(p2, p1);

         int m, p0 = p1;
         // Counts the separators after the name to get m, the number of type keys; for owner,
         // name, A, R each followed by a separator, m ends as 2, giving one parameter A and return
         // type R.
         for (m = -1; p1 > -1; ++m) {
            ++p1;
            p1 = parts.indexOf(8, p1);
         }
         Class[] types = new Class[m - 1];
         Class returnType = null;
         // Each key is resolved in order; the last one stays in returnType and the first m-1 fill
         // the parameter array.
         for (int j = 0; j < m; ++j) {
            p2 = parts.indexOf(8, p0 + 1);
            returnType = resolveClass(Long.parseLong(parts.substring(p0 + 1, p2), 36));
            if (j < m - 1) {
               types[j] = returnType;
            }
            p0 = p2;
         }
         // First pass walks only declared methods up the superclass chain; when the superclass is
         // null it resolves the fixed-key class and stops this pass.
         Class search = owner;
         for (;;) {
            Method method = findDeclaredMethod(search, name, returnType, m - 1, types);
            if (method != null) {
               cache[i] = method;
               return method;
            }
            if (search.getName().equals("java.lang.Object")) {
               break;
            }
            search = search.getSuperclass();
            if (search == null) {
               resolveClass(217510919295514L);
               break;
            }
         }
         // Second pass starts again at the owner and searches the interfaces of each class in the
         // chain depth-first.
         search = owner;
         for (;;) {
            Class[] interfaces = search.getInterfaces();
            if (interfaces != null) {
               for (int j = 0; j < interfaces.length; ++j) {
                  Method m2 = findMethodInInterfaces(interfaces[j], name, returnType, m - 1, types);
                  if (m2 != null) {
                     cache[i] = m2;
                     return m2;
                  }
               }
            }
            if (search.getName().equals("java.lang.Object")) {
               break;
            }
            search = search.getSuperclass();
            if (search == null) {
               search = resolveClass(217510919295514L);
            }
         }
         // The message lists owner, return type, name and parameter types so a failed lookup can
         // be traced to its descriptor.
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchMethodException");
         buf.append(" in ");
         buf.append(owner.getName());
         buf.append(' ');
         buf.append(returnType.getName());
         buf.append(' ');
         buf.append(name);
         buf.append('(');
         for (int j = 0; j < types.length;) {
            buf.append(types[j].getName());
            if (++j < types.length) {
               buf.append(", ");
            }
         }
         buf.append(')');
         throw new RuntimeException(buf.toString());
      }
      return (Method) c;
   }

   // The first character of the call name selects a field access or the kind of method invocation.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site,
                                             String type, MethodType methodType, long key) {
      MethodHandle handle;
      char e = type.charAt(0);
      Field field = null;
      Method method = null;
      try {
         // Four marker characters select a field getter, setter, static getter or static setter;
         // for methods 'g' means virtual, 'Ñ' means static, and any other character is linked with
         // findSpecial using the owner as caller.
         if (e == 'Ù' || e == 'ç' || e == 'å' || e == 'Í') {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (e == 'Ù') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (e == 'ç') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (e == 'å') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType type2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (e == 'g') {
               handle = lookup.findVirtual(owner, name, type2);
            } else if (e == 'Ñ') {
               handle = lookup.findStatic(owner, name, type2);
            } else {
               handle = lookup.findSpecial(owner, name, type2, owner);
            }
         }
         // The call site's last parameter is the long key, which the resolved member does not
         // take, so a dummy long parameter is added at that position; for a site of type
         // (Object,long)Object the handle gains a long after its Object parameter.
         return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
      } catch (Exception ex) {
         // The message combines the exception class, whichever member was resolved before the
         // failure, and the exception text.
         StringBuilder sb = new StringBuilder();
         sb.append(ex.getClass().getName()).append(" : ");
         sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ");
         sb.append(ex.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Checks the type's own fields, then recurses depth-first through its super-interfaces,
    * returning the first match.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int j = 0; j < interfaces.length; ++j) {
            field = findFieldInInterfaces(interfaces[j], name, type);
            if (field != null) {
               return field;
            }
         }
      }
      return null;
   }
   /**
    * Matches on exact name and identical type only; a field whose type is a subtype or supertype
    * is not accepted.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      for (int j = 0; j < fields.length; ++j) {
         if (fields[j].getName().equals(name) && fields[j].getType() == type) {
            return fields[j];
         }
      }
      return null;
   }
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int j = 0; j < interfaces.length; ++j) {
            method = findMethodInInterfaces(interfaces[j], name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               return method;
            }
         }
      }
      return null;
   }

   /**
    * A method matches only when its name, return type, parameter count and every parameter type
    * are identical, with no assignability check.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      nextMethod:
      for (int j = 0; j < methods.length; ++j) {
         if (!methods[j].getName().equals(name) || methods[j].getReturnType() != returnType) {
            continue;
         }
         Class[] types2 = methods[j].getParameterTypes();
         if (types2.length != parameterCount) {
            continue;
         }
         for (int k = 0; k < parameterCount; ++k) {
            if (types2[k] != parameterTypes[k]) {
               continue nextMethod;
            }
         }
         return methods[j];
      }
      return null;
   }
   /**
    * The first target collects every call argument into an Object[] and calls the bootstrap handle
    * with lookup, site, name and type bound ahead, so the first call is routed to invokeBootstrap.
    */
   private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }
   /**
    * Slot 0 keeps the bootstrap handle; a lookup failure is stored too, so every later call throws
    * the same error instead of retrying.
    */
   private static MethodHandle bootstrapHandle() {
      LinkCell cell = LinkCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkCell.keep(0, MethodHandles.lookup().findStatic(StatCondition.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(0, null, LinkCell.toLinkageError(error));
         } catch (LinkageError error) {
            cell = LinkCell.keep(0, null, error);
         }
      }

      return (MethodHandle) cell.get();
   }
   /**
    * Must match invokeBootstrap's parameters and return type exactly, or findStatic will not find
    * it.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[5];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = MutableCallSite.class;
      parameters[2] = String.class;
      parameters[3] = MethodType.class;
      parameters[4] = Object[].class;

      return MethodType.methodType(Object.class, parameters);
   }
   /**
    * The key always sits in the last argument as a boxed Long; after relinking the site, the
    * current call is completed by spreading the collected arguments into the new handle, so the
    * first call still returns the real result.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String encodedString, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, encodedString, type, ((Long) arguments[arguments.length - 1]).longValue());
         // Later calls through this site go directly to the resolved member and no longer pass
         // through this method.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Passes the original throwable through unchanged, checked exceptions included, without
         // wrapping it.
         throw rethrow(thrown);
      }
   }
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {throw (T) thrown;}
   /**
    * Slot 2 keeps the string bootstrap handle, looked up once and shared by all three string
    * helpers.
    */
   private static MethodHandle stringBootstrap() {
      LinkCell cell = LinkCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(StatCondition.class, "", stringBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(2, null, LinkCell.toLinkageError(error));
         } catch (LinkageError error) {
            cell = LinkCell.keep(2, null, error);
         }
      }

      return (MethodHandle) cell.get();
   }
   /**
    * Describes the usual dynamic-call bootstrap shape: lookup, name and call type in, CallSite
    * out.
    */
   private static MethodType stringBootstrapType() {
      Class[] parameters = new Class[3];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;

      return MethodType.methodType(CallSite.class, parameters);
   }
   /**
    * Slot 1 keeps this helper's call site; invokeExact demands the exact (int,long)String type,
    * which bootstrapSite has already verified.
    */
   private static String decodeString(int index, long key) {
      LinkCell cell = LinkCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkCell.keep(1, LinkCell.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(1, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkCell.rethrowUnchecked(thrown);
      }
   }
   /**
    * Same scheme as decodeString, but slot 3 gives this helper its own call site.
    */
   private static String decodeString2(int index, long key) {
      LinkCell cell = LinkCell.cells.get(3);
      if (cell == null) {
         try {
            cell = LinkCell.keep(3, LinkCell.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkCell.rethrowUnchecked(thrown);
      }
   }
   /**
    * Call-site type shared by the three string helpers and checked against each site's target in
    * bootstrapSite.
    */
   private static MethodType stringCallType() {
      Class[] parameters = new Class[2];
      parameters[0] = int.class;
      parameters[1] = long.class;

      return MethodType.methodType(String.class, parameters);
   }
   /**
    * Same scheme again with slot 4, used for the property name in toJson.
    */
   private static String decodeString3(int index, long key) {
      LinkCell cell = LinkCell.cells.get(4);
      if (cell == null) {
         try {
            cell = LinkCell.keep(4, LinkCell.bootstrapSite(stringBootstrap(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkCell.rethrowUnchecked(thrown);
      }
   }

   /**
    * Leaves amount at 0 and operator at EQUALS.
    */
   public StatCondition() {
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it, never both.
    */
   private static final class LinkCell {

      /**
       * Five slots: 0 for the bootstrap handle, 2 for the string bootstrap handle, and 1, 3 and 4
       * for the string helpers' call sites.
       */
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);

      final Object value;

      final LinkageError error;

      LinkCell(Object result, LinkageError failure) {
         this.value = result;
         this.error = failure;
      }

      /**
       * Only the first cell stored in a slot survives; a thread that loses the race gets the
       * winner's cell, even when that cell holds an error.
       */
      static LinkCell keep(int slot, Object targetHandle, LinkageError failure) {
         LinkCell cell = new LinkCell(targetHandle, failure);
         cells.compareAndSet(slot, null, cell);
         return cells.get(slot);
      }

      /**
       * A stored failure is thrown again on every access, so a slot that failed to link stays
       * failed.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * The result must be a CallSite whose target type equals args[2], the requested MethodType;
       * Errors pass through as they are and any other throwable becomes a BootstrapMethodError.
       */
      static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return site;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup, then converts
       * the result to the class in args[2] by invoking an identity handle of that type.
       */
      static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Object value = bootstrap.invokeWithArguments(args);
            return MethodHandles.identity((Class<?>) args[2]).invoke(value);
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * A LinkageError already set as the cause is returned as it is; otherwise the exception type
       * chooses the error kind, with IncompatibleClassChangeError as the default.
       */
      static LinkageError toLinkageError(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError) cause.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
         if (cause instanceof IllegalAccessException) {
            error = new IllegalAccessError(cause.getMessage());
         }
         if (cause instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(cause.getMessage());
         }
         if (cause instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(cause.getMessage());
         }
         // The new error's cause is the underlying cause when there is one, and the reflective
         // exception itself otherwise.
         error.initCause(cause.getCause() != null ? cause.getCause() : cause);
         return error;
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used by the string helpers.
       */
      @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
         throw (T) t;
      }
   }

}
