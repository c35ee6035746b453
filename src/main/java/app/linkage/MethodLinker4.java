/*
 * Links field and method accesses at run time. A long key selects a slot whose encoded descriptor
 * is decoded once, parsed into owner, name and type keys, and resolved by reflective search into a
 * Class, Field or Method, which is then cached back into the same slot. The bootstrap method
 * creates mutable call sites. The first call through such a site resolves the member named by the
 * trailing long argument, rebinds the site to a direct handle and runs it. CallLinkage memoizes
 * three shared handles or call sites, including any linkage failure, and elapsed calls through an
 * invoker built for each instance.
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

public class MethodLinker4 extends BaseLinker {

/**
 * Per-slot cache: a String means the slot is still unresolved; after resolution the slot holds the
 * Class, Field or Method instead.
 */
private static final Object[] resolved = new Object[5];
/**
 * Decoded descriptor text for each slot; a non-null entry tells decryptEntry the slot has already
 * been decoded.
 */
private static final String[] descriptors = new String[5];
/**
 * Initialised per instance, after the static block has filled the tables; its name argument comes
 * through the cached call site in siteString.
 */
private ReflectiveInvoker3 clock =
staticMethodLink(siteString(8896, 332324447224884L), false, long.class, new Class[0]);

static {
initTables();
}

public long elapsed() {
// Passes null as the receiver argument and returns the invoker's long result.
return clock.invokeLong(null);
}

private static void initTables() {
// Slot 1 is preset: its descriptor is already non-null, so decryptEntry returns at once, and
// resolveClass returns int.class without calling Class.forName. The other slots hold String
// placeholders until they are resolved.
resolved[0] = "";
resolved[1] = int.class;
descriptors[1] = "java/lang/Integer";
resolved[2] = "";
resolved[3] = "";
resolved[4] = "";
}

private static MethodType siteStringType() {
 return MethodType.methodType(String.class, int.class, long.class);
}

private static MethodHandle bootstrapHandle() {
 // Slot 1 caches either the bootstrap handle or the LinkageError from failing to find it; get()
 // rethrows that error on every later call.
 CallLinkage.Entry cached = CallLinkage.cells.get(1);
 if (cached == null) {
  try {
   cached = CallLinkage.keep(1, MethodHandles.lookup()
.findStatic(MethodLinker4.class, "", bootstrapType()), null);
  } catch (ReflectiveOperationException failure) {
   cached = CallLinkage.keep(1, null, CallLinkage.failure(failure));
  } catch (LinkageError linkage) {
   cached = CallLinkage.keep(1, null, linkage);
  }
 }
 return (MethodHandle) cached.get();
}

private static MethodType bootstrapType() {
 return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}

private static MethodHandle invokeHandle() {
 // Slot 2 caches a handle of type (Lookup, MutableCallSite, String, MethodType, Object[])Object,
 // the same shape as invokeLinked; failures are cached as in bootstrapHandle.
 CallLinkage.Entry cached = CallLinkage.cells.get(2);
 if (cached == null) {
  try {
   cached = CallLinkage.keep(2, MethodHandles.lookup()
.findStatic(MethodLinker4.class, "", invokeType()), null);
  } catch (ReflectiveOperationException failure) {
   cached = CallLinkage.keep(2, null, CallLinkage.failure(failure));
  } catch (LinkageError linkage) {
   cached = CallLinkage.keep(2, null, linkage);
  }
 }
 return (MethodHandle) cached.get();
}

private static MethodType invokeType() {
 return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class,
   String.class, MethodType.class, Object[].class);
}

private static Class resolveClass(long key) {
 // Decodes the slot first so that descriptors[slot] holds the class name that Class.forName needs.
 int slot = decryptEntry(key);

 Object handle = resolved[slot];
 try {
  if (handle instanceof String) {
   Class t = Class.forName(descriptors[slot]);
   // Replacing the String with the Class lets later calls skip both decoding and Class.forName.
   resolved[slot] = t;
   return t;
  }
 } catch (Exception ex) {
  // Only the exception text survives; the original exception is not attached as a cause.
  throw new RuntimeException(ex.toString());
 }
 return (Class) handle;
}

// Decodes the descriptor stored in the slot selected by the key, caching the result.
private static int decryptEntry(long id) {
 // The bits from 46 upward select the slot; the low 42 bits carry six 7-bit key groups.
 int idx = (int) (id >>> 46);
 if (descriptors[idx] != null) {
  return idx;
 }

 Object encrypted = resolved[idx];
 if (!(encrypted instanceof String)) {
  return idx;
 }

 int seed = 0;
 // Bits 42 to 47 pick the seed from the table below, so the selector's top two bits are also the
 // slot index's low bits.
 int selector = (int) ((id >>> 42) & 0x3f);

 switch (selector) {
  case 0: seed = 24; break;
  case 1: seed = 17; break;
  case 2: seed = 40; break;
  case 3: seed = 26; break;
  case 4: seed = 53; break;
  case 5: seed = 30; break;
  case 6: seed = 58; break;
  case 7: seed = 29; break;
  case 8: seed = 51; break;
  case 9: seed = 0; break;
  case 10: seed = 57; break;
  case 11: seed = 13; break;
  case 12: seed = 54; break;
  case 13: seed = 41; break;
  case 14: seed = 27; break;
  case 15: seed = 38; break;
  case 16: seed = 11; break;
  case 17: seed = 2; break;
  case 18: seed = 45; break;
  case 19: seed = 50; break;
  case 20: seed = 23; break;
  case 21: seed = 39; break;
  case 22: seed = 47; break;
  case 23: seed = 21; break;
  case 24: seed = 18; break;
  case 25: seed = 62; break;
  case 26: seed = 4; break;
  case 27: seed = 34; break;
  case 28: seed = 60; break;
  case 29: seed = 46; break;
  case 30: seed = 9; break;
  case 31: seed = 44; break;
  case 32: seed = 10; break;
  case 33: seed = 36; break;
  case 34: seed = 7; break;
  case 35: seed = 55; break;
  case 36: seed = 1; break;
  case 37: seed = 12; break;
  case 38: seed = 37; break;
  case 39: seed = 31; break;
  case 40: seed = 15; break;
  case 41: seed = 6; break;
  case 42: seed = 8; break;
  case 43: seed = 25; break;
  case 44: seed = 28; break;
  case 45: seed = 42; break;
  case 46: seed = 20; break;
  case 47: seed = 33; break;
  case 48: seed = 3; break;
  case 49: seed = 19; break;
  case 50: seed = 52; break;
  case 51: seed = 59; break;
  case 52: seed = 14; break;
  case 53: seed = 56; break;
  case 54: seed = 22; break;
  case 55: seed = 16; break;
  case 56: seed = 43; break;
  case 57: seed = 35; break;
  case 58: seed = 49; break;
  case 59: seed = 48; break;
  case 60: seed = 32; break;
  case 61: seed = 61; break;
  case 62: seed = 63; break;
  default: seed = 5; break;
 }

 int[] bytes = new int[6];
 for (int i = 0; i < bytes.length; i++) {
  // Group i is read from bit 7*(5-i) upward, highest group first, and the seed is subtracted
  // modulo 128; for example, a group of 10 with a seed of 24 gives 10 - 24 + 128 = 114.
  int b = (int) ((id >>> (7 * (5 - i))) & 0x7f) - seed;
  if (b < 0) {
   b += 128;
  }
  bytes[i] = b;
 }

 char[] chars = ((String) encrypted).toCharArray();
 for (int i = 0; i < chars.length; i++) {
  int key = bytes[i % bytes.length];
  // A zero key ends decoding and leaves the remaining characters as stored; otherwise the six keys
  // repeat every six characters.
  if (key == 0) {
   break;
  }
  chars[i] ^= key;
 }

 // Storing the text marks the slot as decoded; resolved[idx] stays a String, so callers still
 // treat the slot as unresolved.
 descriptors[idx] = new String(chars);
 return idx;
}

private static Field resolveField(long key) {
 int slot = decryptEntry(key);

 Object handle = resolved[slot];
 if (handle instanceof String) {
  // descriptor layout: owner key, field name, field type key, separated by '\b'
  String desc = descriptors[slot];
  int split = desc.indexOf('\b');
  // Owner and type are base-36 keys passed back through resolveClass, so each is decoded and
  // cached in its own slot.
  Class owner = resolveClass(Long.parseLong(desc.substring(0, split), 36));
  int next = split + 1;
  split = desc.indexOf('\b', next);
  String fieldName = desc.substring(next, split);
  Class fieldType = resolveClass(Long.parseLong(desc.substring(split + 1), 36));

  // Each round checks the class's declared fields, then its interfaces depth first, then moves to
  // the superclass, up to java.lang.Object.
  Class current = owner;
  while (true) {
   Field f = findField(current, fieldName, fieldType);
   if (f != null) {
    resolved[slot] = f;
    return f;
   }

   Class[] interfaces = current.getInterfaces();
   if (interfaces != null) {
    for (int i = 0; i < interfaces.length; i++) {
     f = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
     if (f != null) {
      resolved[slot] = f;
      return f;
     }
    }
   }

   // Reaching Object without a match ends the search with a RuntimeException naming owner, type
   // and field.
   if (current.getName().equals("java.lang.Object")) {
    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchFieldException in ");
    sb.append(owner.getName()).append(' ');
    sb.append(fieldType.getName()).append(' ');
    sb.append(fieldName);
    throw new RuntimeException(sb.toString());
   }

   current = current.getSuperclass();
   // getSuperclass returns null for interfaces and primitives; the walk then continues from the
   // class resolved from a fixed key.
   if (current == null) {
    current = resolveClass(270699312592793L);
   }
  }
 } else {
  return (Field) handle;
 }
}

private static Method resolveMethod(long key) {
 int slot = decryptEntry(key);

 Object handle = resolved[slot];
 if (handle instanceof String) {
  // descriptor layout: owner key, method name, parameter type keys, return type key, separated by '\b'
  String desc = descriptors[slot];
  int split = desc.indexOf('\b');
  Class owner = resolveClass(Long.parseLong(desc.substring(0, split), 36));
  split++;
  int next = desc.indexOf('\b', split);
  String methodName = desc.substring(split, next);
  Class rType = null;

  // Counts the separators after the name. The parse below expects every type key, the return key
  // included, to end with '\b', so "O\bN\bP\bR\b" gives paramSplits 2 and one parameter.
  int paramSplits = -1;
  split = next;
  while (true) {
   paramSplits++;
   split++;
   split = desc.indexOf('\b', split);
   if (split <= -1) {
    break;
   }
  }

  Class[] parameterTypes = new Class[paramSplits - 1];
  split = next + 1;

  // Runs one more time than the parameter count; the last key read is the return type, which is
  // left in rType.
  for (int i = 0; i < parameterTypes.length + 1; i++) {
   next = desc.indexOf('\b', split);
   rType = resolveClass(Long.parseLong(desc.substring(split, next), 36));
   if (i < parameterTypes.length) {
    parameterTypes[i] = rType;
   }
   split = next + 1;
  }

  Class current;
  current = owner;
  // The first pass checks only declared methods along the superclass chain, so a class method is
  // found before any interface method.
  while (true) {
   Method m = findMethod(current, methodName, rType, parameterTypes.length,
     parameterTypes);
   if (m != null) {
    resolved[slot] = m;
    return m;
   }

   if (current.getName().equals("java.lang.Object")) {
    break;
   }
   current = current.getSuperclass();
   if (current == null) {
    current = resolveClass(270699312592793L);
    break;
   }
  }

  // The second pass runs only after a miss; it searches the interfaces of the owner and of each
  // superclass, depth first.
  current = owner;
  while (true) {
   Class[] interfaces = current.getInterfaces();
   if (interfaces != null) {
    for (int i = 0; i < interfaces.length; i++) {
     Method m = findMethodInInterfaces(interfaces[i], methodName, rType,
       parameterTypes.length, parameterTypes);
     if (m != null) {
      resolved[slot] = m;
      return m;
     }
    }
   }

   // With no match anywhere, the exception message lists owner, return type, name and parameter
   // types.
   if (current.getName().equals("java.lang.Object")) {
    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchMethodException in ");
    sb.append(owner.getName()).append(' ');
    sb.append(rType.getName()).append(' ');
    sb.append(methodName).append('(');
    for (int i = 0; i < parameterTypes.length; i++) {
     sb.append(parameterTypes[i].getName());
     if ((i + 1) < parameterTypes.length) {
      sb.append(", ");
     }
    }
    sb.append(')');
    throw new RuntimeException(sb.toString());
   }
   current = current.getSuperclass();
   if (current == null) {
    current = resolveClass(270699312592793L);
   }
  }

 } else {
  return (Method) handle;
 }
}

private static Field findField(Class owner, String fieldName, Class fieldType) {
 Field[] fields = owner.getDeclaredFields();
 for (Field field : fields) {
  if (field.getName().equals(fieldName)
    && field.getType() == fieldType) {
   return field;
  }
 }
 return null;
}

/**
 * Checks the interface's own fields, then its superinterfaces recursively, and returns the first
 * match.
 */
private static Field findFieldInInterfaces(Class owner, String fieldName, Class fieldType) {
 Field field = findField(owner, fieldName, fieldType);
 if (field != null) {
  return field;
 }

 Class[] interfaces = owner.getInterfaces();
 if (interfaces != null) {
  for (int i = 0; i < interfaces.length; i++) {
   field = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
   if (field != null) {
    return field;
   }
  }
 }

 return null;
}

private static Method findMethod(Class owner, String methodName, Class rType, int paramCount, Class[] arguments) {
 Method[] methods = owner.getDeclaredMethods();
 for (Method m : methods) {
  if (m.getName().equals(methodName)
    && m.getReturnType() == rType) {
   Class[] parameterTypes = m.getParameterTypes();
   if (parameterTypes.length == paramCount) {
    int i = 0;
    for (; i < paramCount; i++) {
     if (parameterTypes[i] != arguments[i]) {
      break;
     }
    }
    if (i == paramCount) {
     return m;
    }
   }
  }
 }

 return null;
}

private static Method findMethodInInterfaces(Class owner, String methodName, Class rType, int paramCount, Class[] arguments) {
 Method m = findMethod(owner, methodName, rType, paramCount, arguments);
 if (m != null) {
  return m;
 }

 Class[] interfaces = owner.getInterfaces();
 if (interfaces != null) {
  for (int i = 0; i < interfaces.length; i++) {
   m = findMethodInInterfaces(interfaces[i], methodName, rType, paramCount, arguments);
   if (m != null) {
    return m;
   }
  }
 }

 return null;
}

private static CallSite bootstrap(MethodHandles.Lookup lookup, String id, MethodType type) {
 // The site starts on a collecting handle. Each call's arguments are packed into an Object[] and
 // passed, with lookup, site, name and type bound in front, to the handle from invokeHandle.
 MutableCallSite site = new MutableCallSite(type);
 try {
  MethodHandle boot = invokeHandle()
    .asCollector(Object[].class, type.parameterCount());
  MethodHandle target = MethodHandles.insertArguments(boot, 0, lookup, site, id, type);
  // explicitCastArguments adapts the Object-typed collector to the site's exact type, which
  // setTarget requires.
  site.setTarget(MethodHandles.explicitCastArguments(target, type));
  return site;
 } catch (Exception e) {
  throw new RuntimeException(new StringBuilder().append("")
    .append(" : ").append(id).append(" : ").append(type.toString()).toString(), e);
 }
}

// The last call argument carries the key of the member to link.
private static Object invokeLinked(MethodHandles.Lookup lk, MutableCallSite site, String id, MethodType type, Object[] args) {
 try {
  // The member key is read from the last argument, which must be a Long or the cast fails.
  MethodHandle target = buildHandle(lk, site, id, type, ((Long) args[args.length - 1])
.longValue());
  // Relinking first sends later calls through the site straight to the resolved member instead of
  // back through this method.
  site.setTarget(MethodHandles.explicitCastArguments(target, type));
  // This first call is still completed here by spreading the collected arguments into the new
  // target.
  return target.asSpreader(Object[].class, args.length).invoke(args);
 } catch (Throwable e) {
  // Rethrows any Throwable unchanged, checked exceptions included.
  throw rethrow(e);
 }
}

// The first character of the site name selects the kind of field or method access.
private static MethodHandle buildHandle(MethodHandles.Lookup lk, MutableCallSite site, String id, MethodType type, long key) {
 char kind = id.charAt(0);

 MethodHandle target = null;

 Method method = null;
 Field field = null;

 try {
  // These four kinds resolve a field and map, in order, to an instance getter, an instance setter,
  // a static getter and a static setter.
  if (kind == '\u00f1' || kind == '\u00cd' || kind == '\u00ef' || kind == '\u00f3') {
   field = resolveField(key);
   Class owner = field.getDeclaringClass();
   String name = field.getName();
   Class fType = field.getType();
   if (kind == '\u00f1') {
    target = lk.findGetter(owner, name, fType);
   } else if (kind == '\u00cd') {
    target = lk.findSetter(owner, name, fType);
   } else if (kind == '\u00ef') {
    target = lk.findStaticGetter(owner, name, fType);
   } else {
    target = lk.findStaticSetter(owner, name, fType);
   }
  } else {
   method = resolveMethod(key);
   Class owner = method.getDeclaringClass();
   String name = method.getName();
   MethodType mType = MethodType.methodType(method.getReturnType(),
     method.getParameterTypes());
   if (kind == 'Q') {
    target = lk.findVirtual(owner, name, mType);
   } else if (kind == 'h') {
    target = lk.findStatic(owner, name, mType);
   } else {
    // Any other kind character gets findSpecial with the owner as the special caller, so the call
    // is not dispatched virtually.
    target = lk.findSpecial(owner, name, mType, owner);
   }
  }

  // Appends an ignored long parameter so the handle accepts the trailing key argument and matches
  // the site's type.
  target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
 } catch (Exception e) {
  StringBuilder sb = new StringBuilder();
  // The message names the exception class, the member resolved so far (or " null ") and the
  // exception text.
  sb.append(e.getClass().getName()).append(" : ")
    .append((field != null) ? field.toString()
      : ((method != null) ? method.toString()
        : " null "))
    .append(" : ").append(e.toString());
  throw new RuntimeException(sb.toString());
 }

 return target;
}

/**
 * Throws its argument unchanged; the unchecked cast lets a checked exception escape undeclared,
 * and the RuntimeException return type allows callers to write throw rethrow(e).
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
 throw (T) ex;
}

private static String siteString(int index, long token) {
 // Slot 0 caches the call site made through the bootstrap handle. A LinkageError from creating it
 // is cached too, while other errors are not cached and leave the slot empty for a later attempt.
 CallLinkage.Entry cached = CallLinkage.cells.get(0);
 if (cached == null) {
  try {
   cached = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(),
     MethodHandles.lookup(),
     "",
     siteStringType()), null);
  } catch (LinkageError linkage) {
   cached = CallLinkage.keep(0, null, linkage);
  }
 }
 try {
  // invokeExact needs the exact (int, long)String type, which CallLinkage.site checked against
  // siteStringType.
  return (String) ((CallSite) cached.get()).getTarget()
    .invokeExact(index, token);
 } catch (Throwable thr) {
  throw CallLinkage.pass(thr);
 }
}

private static final class CallLinkage {
 /**
  * Three memo slots: 0 holds the siteString call site, 1 the bootstrap handle and 2 the invoke
  * handle.
  */
 static final AtomicReferenceArray<Entry> cells = new AtomicReferenceArray<Entry>(3);

 static final class Entry {
  final Object value;
  final LinkageError error;

  Entry(Object value, LinkageError error) {
   this.value = value;
   this.error = error;
  }

  Object get() {
   // A cached failure is rethrown on every access, so a failed lookup is never retried.
   if (error != null) throw error;
   return value;
  }
 }

 static Entry keep(int slot, Object value, LinkageError error) {
  // compareAndSet from null means the first entry stored wins when threads race; each caller
  // returns the stored entry, which may not be its own.
  cells.compareAndSet(slot, null, new Entry(value, error));
  return cells.get(slot);
 }

 static Object site(MethodHandle boot, Object... args) {
  try {
   Object site = boot.invokeWithArguments(args);
   if (!(site instanceof CallSite)) throw new ClassCastException();
   // args[2] is the expected MethodType; a site with any other target type is rejected.
   if (!((CallSite) site).getTarget().type().equals(args[2]))
    throw new WrongMethodTypeException();
   return site;
  } catch (Error e) {
   throw e;
  } catch (Throwable t) {
   throw new BootstrapMethodError(t);
  }
 }

 static Object constant(MethodHandle boot, Object... args) {
  try {
   // Requires at least two parameters with a Lookup first; any other shape fails with
   // BootstrapMethodError.
   if (boot.type().parameterCount() < 2
     || boot.type().parameterType(0) != MethodHandles.Lookup.class)
    throw new BootstrapMethodError();
   // The identity handle of the expected type converts the bootstrap result to that type through
   // invoke.
   return MethodHandles.identity((Class<?>) args[2])
     .invoke(boot.invokeWithArguments(args));
  } catch (Error e) {
   throw e;
  } catch (Throwable t) {
   throw new BootstrapMethodError(t);
  }
 }

 static LinkageError failure(ReflectiveOperationException e) {
  // A LinkageError cause is returned as it is. Otherwise the exception maps to the matching
  // linkage error, with IncompatibleClassChangeError for any other kind.
  if (e.getCause() instanceof LinkageError) {
   return (LinkageError) e.getCause();
  }
  LinkageError err = new IncompatibleClassChangeError(e.getMessage());
  if (e instanceof IllegalAccessException) {
   err = new IllegalAccessError(e.getMessage());
  }
  if (e instanceof NoSuchMethodException) {
   err = new NoSuchMethodError(e.getMessage());
  }
  if (e instanceof NoSuchFieldException) {
   err = new NoSuchFieldError(e.getMessage());
  }
  // The cause is the original cause when present, otherwise the reflective exception itself.
  err.initCause(e.getCause() == null ? e : e.getCause());
  return err;
 }

 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
  throw (T) t;
 }
}

public MethodLinker4() {
// Passes Settings.ELAPSED to BaseLinker; the clock field initialiser runs after this super call
// returns.
super(Settings.ELAPSED);
}
}
