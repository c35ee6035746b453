/*
 * Reads a static field through a linker that finds fields and methods at run time from packed long
 * keys and binds them with method handles. A key picks a slot in constants and names, and its low
 * bits give per-slot XOR keys. decodeIndex turns a stored string into text in names. resolveClass,
 * resolveField and resolveMethod parse that text into a reflective member and cache it back in the
 * same slot. stringSite and createCallSite/bootstrap link call sites whose first call resolves a
 * member through resolveHandle. LinkageCell caches the handles and the call site once per index.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LinkageBootstrap4 extends BaseLinker {

 /**
  * Set to true by the static initializer once initConstants has filled the tables.
  */
 private static boolean ready = false;
 /**
  * Runs on every construction after the super call, so each instance calls stringSite, but the
  * call site behind it is built only once and cached in cell 0.
  */
 private FieldAccessor target = staticFieldLink(stringSite(2494, 340011832903625L), true, Settings.DEFAULT);
 /**
  * Decoded text per slot; a non-null entry tells decodeIndex the slot is already done.
  */
 private static final String[] names = new String[5];
 /**
  * Per slot, either the encoded string or, after resolution, the Class, Field or Method it named,
  * so later lookups skip parsing and reflection.
  */
 private static final Object[] constants = new Object[5];

 public static boolean isReady() {
  return ready;
 }

 public static void setReady(boolean n) {
  ready = n;
 }

 /**
  * Returns the negation of isReady; the local variable shadows the static field, so the flag
  * itself is left unchanged.
  */
 public static boolean isNotReady() {
  boolean ready = isReady();
  try {
   if (ready) {
    ready = false;
   }
   else {
    ready = true;
   }
  }
  catch (HookException e) {
   throw passThrough(e);
  }
  return ready;
 }

 public Object getValue() {
  // Passes null as the receiver, which suits a static field.
  return target.getObject(null);
 }

 static {
  // The tables must be filled before any decodeIndex call, so this comes first in static
  // initialization.
  initConstants();
  if (!isReady()) {
   setReady(true);
  }
 }

 /**
  * Slots 0, 2, 3 and 4 hold strings to decode on demand; slot 1 already holds int.class and its
  * name, so decodeIndex returns early for it and resolveClass returns the Class.
  */
 private static void initConstants() {
  constants[0] = "";
  constants[1] = int.class;
  names[1] = "java/lang/Integer";
  constants[2] = "";
  constants[3] = "";
  constants[4] = "";
 }

 public LinkageBootstrap4() {
  super(Settings.DEFAULT);
 }

 /**
  * Returns the same exception, so the caller can write throw passThrough(e).
  */
 private static HookException passThrough(HookException e) {
  return e;
 }

 /**
  * Q is erased, so a checked Throwable is thrown without being declared or wrapped; the
  * RuntimeException return type only lets callers write throw rethrow(t), since the method never
  * returns.
  */
 private static <Q extends Throwable> RuntimeException rethrow(Throwable x) throws Q {
  throw (Q) x;
 }

 /**
  * Outcome of one linkage attempt, holding a value or an error. cells has three slots: 0 for the
  * string call site, 1 for its bootstrap handle and 2 for the general bootstrap handle.
  */
 private static final class LinkageCell {

  static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(3);
  final LinkageError error;
  final Object value;

  LinkageCell(Object value, LinkageError error) {
   this.value = value;
   this.error = error;
  }

  static LinkageCell keep(int index, Object value, LinkageError error) {
   // compareAndSet installs only into an empty slot, so under a race the first cell wins and every
   // thread reads back that same cell; a cached error means a failed lookup is never retried.
   cells.compareAndSet(index, null, new LinkageCell(value, error));
   return cells.get(index);
  }

  Object get() {
   // A stored failure is rethrown on every call rather than repeating the lookup.
   if (this.error != null) {
    throw this.error;
   }
   return this.value;
  }

  /**
   * args must be (Lookup, name, MethodType), since args[2] is compared with the target's type. A
   * result that is not a CallSite, or whose target type differs, fails. Errors propagate unchanged
   * and other throwables are wrapped in BootstrapMethodError.
   */
  static Object site(MethodHandle bootstrap, Object... args) {
   try {
    Object result = bootstrap.invokeWithArguments(args);
    if (!(result instanceof CallSite)) {
     throw new ClassCastException();
    }
    if (!((CallSite)result).getTarget().type().equals(args[2])) {
     throw new WrongMethodTypeException();
    }
    return result;
   }
   catch (Error e) {
    throw e;
   }
   catch (Throwable t) {
    throw new BootstrapMethodError(t);
   }
  }

  static Object constant(MethodHandle bootstrap, Object... args) {
   try {
    // The bootstrap must take at least two parameters, the first a Lookup.
    if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
     throw new BootstrapMethodError();
    }
    // args[2] is a Class; the identity handle on it casts the bootstrap result to that class.
    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
   }
   catch (Error e) {
    throw e;
   }
   catch (Throwable t) {
    throw new BootstrapMethodError(t);
   }
  }

  /**
   * Maps a reflective failure to the matching LinkageError. An existing LinkageError cause is
   * returned as it is. Otherwise IllegalAccessException, NoSuchMethodException and
   * NoSuchFieldException become their Error counterparts, and anything else becomes
   * IncompatibleClassChangeError. The cause is the original cause, or the exception itself when it
   * has none.
   */
  static LinkageError failure(ReflectiveOperationException e) {
   if (e.getCause() instanceof LinkageError) {
    return (LinkageError)e.getCause();
   }
   LinkageError y = new IncompatibleClassChangeError(e.getMessage());
   if (e instanceof IllegalAccessException) {
    y = new IllegalAccessError(e.getMessage());
   }
   if (e instanceof NoSuchMethodException) {
    y = new NoSuchMethodError(e.getMessage());
   }
   if (e instanceof NoSuchFieldException) {
    y = new NoSuchFieldError(e.getMessage());
   }
   y.initCause(e.getCause() == null ? e : e.getCause());
   return y;
  }

  static <Q extends Throwable> RuntimeException pass(Throwable x) throws Q {
   throw (Q) x;
  }

 }

 /**
  * Standard call site bootstrap shape (Lookup, String, MethodType) returning CallSite.
  */
 private static MethodType lookupSiteType() {
  Class<?>[] parameters = { Lookup.class, String.class, MethodType.class };
  return MethodType.methodType(CallSite.class, parameters);
 }

 /**
  * (int, long) returning String: the type of the call site used by stringSite.
  */
 private static MethodType stringSiteType() {
  Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
  return MethodType.methodType(String.class, parameters);
 }

 private static MethodHandle stringBootstrap() {
  // Looks up the static bootstrap method of this class once and keeps the handle, or the failure,
  // in cell 1.
  LinkageCell cell = LinkageCell.cells.get(1);
  if (cell == null) {
   try {
    cell = LinkageCell.keep(
     1, MethodHandles.lookup().findStatic(LinkageBootstrap4.class, "", lookupSiteType()), null);
   }
   catch (ReflectiveOperationException e) {
    cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
   }
   catch (LinkageError e) {
    cell = LinkageCell.keep(1, null, e);
   }
  }
  return (MethodHandle)cell.get();
 }

 private static MethodType bootstrapType() {
  Class<?>[] parameters = { Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                            Object[].class };
  return MethodType.methodType(Object.class, parameters);
 }

 private static MethodHandle bootstrapHandle() {
  // Same lazy lookup as stringBootstrap, cached in cell 2, for the bootstrap method below.
  LinkageCell cell = LinkageCell.cells.get(2);
  if (cell == null) {
   try {
    cell = LinkageCell.keep(
     2, MethodHandles.lookup().findStatic(LinkageBootstrap4.class, "", bootstrapType()), null);
   }
   catch (ReflectiveOperationException e) {
    cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
   }
   catch (LinkageError e) {
    cell = LinkageCell.keep(2, null, e);
   }
  }
  return (MethodHandle)cell.get();
 }

 private static CallSite createCallSite(Lookup caller, String kind, MethodType type) {
  MutableCallSite callsite = new MutableCallSite(type);
  try {
   MethodHandle mh = bootstrapHandle();
   // The site's initial target gathers all call arguments into an Object[] and binds caller, site,
   // kind and type in front. For example, type (Object,long)int calls bootstrap(caller, site,
   // kind, type, [obj, key]). explicitCastArguments then adapts the Object return and parameters
   // back to type.
   mh = mh.asCollector(Object[].class, type.parameterCount());
   mh = MethodHandles.insertArguments(mh, 0, caller, callsite, kind, type);
   callsite.setTarget(MethodHandles.explicitCastArguments(mh, type));
   return callsite;
  }
  catch (Exception e) {
   // Reflective and handle failures are wrapped with the kind and type so the failing site can be
   // identified.
   throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
  }
 }

 private static String stringSite(int n0, long n1) {
  LinkageCell cell = LinkageCell.cells.get(0);
  // The call site is built once through stringBootstrap and site(), then kept in cell 0.
  if (cell == null) {
   try {
    cell = LinkageCell.keep(0, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(),
                                                 "", stringSiteType()), null);
   }
   catch (LinkageError e) {
    cell = LinkageCell.keep(0, null, e);
   }
  }
  try {
   // invokeExact needs the static types (int, long) returning String, which the parameters and
   // cast supply. Any throwable, checked ones included, passes through unchanged.
   return (String)((CallSite)cell.get()).getTarget().invokeExact(n0, n1);
  }
  catch (Throwable err) {
   throw LinkageCell.pass(err);
  }
 }

 // Decodes the encoded constant at the slot given by the top bits of value, caching the result in names.
 private static int decodeIndex(long value) {
  char key0 = (char)0;
  // The top 18 bits select the slot, so they must fall in 0..4.
  int n = (int)(value >>> 46);
  if (names[n] != null) {
   return n;
  }
  Object obj = constants[n];
  // A slot already resolved to a Class, Field or Method needs no decoding.
  if (!(obj instanceof String)) {
   return n;
  }
  // Six bits, 42 to 47, pick one of 64 offsets that is subtracted from every key below.
  switch ((int)(value >>> 42 & 0x3FL)) {
  case 0:
   key0 = (char)31;
   break;
  case 1:
   key0 = (char)43;
   break;
  case 2:
   key0 = (char)55;
   break;
  case 3:
   key0 = (char)29;
   break;
  case 4:
   key0 = (char)18;
   break;
  case 5:
   key0 = (char)16;
   break;
  case 6:
   key0 = (char)48;
   break;
  case 7:
   key0 = (char)10;
   break;
  case 8:
   key0 = (char)3;
   break;
  case 9:
   key0 = (char)62;
   break;
  case 10:
   key0 = (char)36;
   break;
  case 11:
   key0 = (char)19;
   break;
  case 12:
   key0 = (char)49;
   break;
  case 13:
   key0 = (char)22;
   break;
  case 14:
   key0 = (char)30;
   break;
  case 15:
   key0 = (char)4;
   break;
  case 16:
   key0 = (char)46;
   break;
  case 17:
   key0 = (char)52;
   break;
  case 18:
   key0 = (char)13;
   break;
  case 19:
   key0 = (char)17;
   break;
  case 20:
   key0 = (char)6;
   break;
  case 21:
   key0 = (char)47;
   break;
  case 22:
   key0 = (char)8;
   break;
  case 23:
   key0 = (char)2;
   break;
  case 24:
   key0 = (char)12;
   break;
  case 25:
   key0 = (char)35;
   break;
  case 26:
   key0 = (char)9;
   break;
  case 27:
   key0 = (char)59;
   break;
  case 28:
   key0 = (char)51;
   break;
  case 29:
   key0 = (char)21;
   break;
  case 30:
   key0 = (char)32;
   break;
  case 31:
   key0 = (char)41;
   break;
  case 32:
   key0 = (char)14;
   break;
  case 33:
   key0 = (char)42;
   break;
  case 34:
   key0 = (char)1;
   break;
  case 35:
   key0 = (char)39;
   break;
  case 36:
   key0 = (char)63;
   break;
  case 37:
   key0 = (char)26;
   break;
  case 38:
   key0 = (char)53;
   break;
  case 39:
   key0 = (char)20;
   break;
  case 40:
   key0 = (char)50;
   break;
  case 41:
   key0 = (char)45;
   break;
  case 42:
   key0 = (char)23;
   break;
  case 43:
   key0 = (char)60;
   break;
  case 44:
   key0 = (char)34;
   break;
  case 45:
   key0 = (char)15;
   break;
  case 46:
   key0 = (char)11;
   break;
  case 47:
   key0 = (char)40;
   break;
  case 48:
   key0 = (char)5;
   break;
  case 49:
   key0 = (char)54;
   break;
  case 50:
   key0 = (char)7;
   break;
  case 51:
   key0 = (char)25;
   break;
  case 52:
   key0 = (char)27;
   break;
  case 53:
   key0 = (char)44;
   break;
  case 54:
   key0 = (char)57;
   break;
  case 55:
   key0 = (char)24;
   break;
  case 56:
   key0 = (char)0;
   break;
  case 57:
   key0 = (char)38;
   break;
  case 58:
   key0 = (char)58;
   break;
  case 59:
   key0 = (char)28;
   break;
  case 60:
   key0 = (char)37;
   break;
  case 61:
   key0 = (char)61;
   break;
  case 62:
   key0 = (char)33;
   break;
  default:
   key0 = (char)56;
   break;
  }
  int key1 = key0;
  int[] keys = new int[6];
  for (int k = 0; k < 6; k++) {
   // Bits 0 to 41 hold six 7-bit groups, highest first; each minus the offset, modulo 128, is one
   // XOR key. For example, a group of 10 with an offset of 31 gives -21, then 107.
   keys[k] = (int)(value >>> 7 * (5 - k) & 0x7F) - key1;
   if (keys[k] < 0) {
    keys[k] += 128;
   }
  }
  char[] chars = ((String)obj).toCharArray();
  for (int k = 0; k < chars.length; k++) {
   // The keys repeat every six chars; a zero key stops decoding and leaves the rest of the string
   // as it was.
   int key = keys[k % keys.length];
   if (key == 0) {
    break;
   }
   chars[k] = (char)(chars[k] ^ key);
  }
  names[n] = new String(chars);
  return n;
 }

 private static Class resolveClass(long n) {
  Class clazz = null;
  // The key is decoded first so that names holds the text Class.forName needs.
  int n2 = decodeIndex(n);
  Object obj = constants[n2];
  try {
   if (obj instanceof String) {
    clazz = Class.forName(names[n2]);
    // Replacing the string with the Class means later calls skip both decoding and loading.
    constants[n2] = clazz;
    return clazz;
   }
  }
  catch (Exception e) {
   // Only the message is kept; the original exception is not attached as a cause.
   throw new RuntimeException(e.toString());
  }
  clazz = (Class)obj;
  return clazz;
 }

 // Resolves a method from "owner\bname\breturn-and-parameter-types", searching superclasses and then interfaces.
 private static Method resolveMethod(long n) {
  Class cls;
  String s1;
  Class cls2 = null;
  int i;
  String s0;
  int n2 = decodeIndex(n);
  Object obj = constants[n2];
  if (obj instanceof String) {
   s0 = names[n2];
   i = s0.indexOf('\b');
   // Owner and type keys are stored as base-36 text and resolved through resolveClass, which
   // recurses into the same tables.
   cls = resolveClass(Long.parseLong(s0.substring(0, i), 36));
   i++;
   int j = s0.indexOf('\b', i);
   s1 = s0.substring(i, j);
   int n3 = -1;
   do {
    n3++;
    j++;
   } while ((j = s0.indexOf('\b', j)) > -1);
   Class[] ps = new Class[n3 - 1];
   int k = 0;
   j = i + s1.length() + 1;
   // The last encoded type is the return type, the ones before it the parameters.
   for (; k < n3; k++) {
    i = s0.indexOf('\b', j);
    cls2 = resolveClass(Long.parseLong(s0.substring(j, i), 36));
    if (k < n3 - 1) {
     ps[k] = cls2;
    }
    j = i + 1;
   }
   // The first pass checks declared methods of the owner and each superclass up to
   // java.lang.Object. Matches require the exact return and parameter types.
   Class cls3 = cls;
   do {
    Method mtd = findMethod(cls3, s1, cls2, ps.length, ps);
    if (mtd != null) {
     constants[n2] = mtd;
     return mtd;
    }
    if (cls3.getName().equals("java.lang.Object")) {
     break;
    }
    cls3 = cls3.getSuperclass();
    if (cls3 == null) {
     // A type with no superclass ends the first pass after resolving a fixed key.
     resolveClass(258331985017551L);
     break;
    }
   } while (true);
   // The second pass searches, depth-first, the interfaces of each class in the same chain.
   Class cls4 = cls;
   do {
    Class[] ics = cls4.getInterfaces();
    if (ics != null) {
     for (int l = 0; l < ics.length; l++) {
      Method mtd = findMethodInHierarchy(ics[l], s1, cls2, ps.length, ps);
      if (mtd != null) {
       constants[n2] = mtd;
       return mtd;
      }
     }
    }
    if (cls4.getName().equals("java.lang.Object")) {
     break;
    }
    cls4 = cls4.getSuperclass();
    if (cls4 == null) {
     // From a type with no superclass, the walk continues from the class the fixed key resolves
     // to; it ends only at a class named java.lang.Object.
     cls4 = resolveClass(258331985017551L);
    }
   } while (true);
   StringBuffer sb = new StringBuffer();
   sb.append("NoSuchMethodException in ").append(cls.getName());
   sb.append(' ').append(cls2.getName());
   sb.append(' ').append(s1).append('(');
   for (int m = 0; m < ps.length; m++) {
    sb.append(ps[m].getName());
    if (m + 1 < ps.length) {
     sb.append(", ");
    }
   }
   sb.append(')');
   // Signals failure with the owner, return type, name and parameter types, as a RuntimeException.
   throw new RuntimeException(sb.toString());
  }
  return (Method)obj;
 }

 // Resolves a field from "owner\bname\btype", searching the class, its interfaces and its superclasses.
 private static Field resolveField(long n) {
  Class cls;
  int i;
  String s0;
  int n2 = decodeIndex(n);
  Object obj = constants[n2];
  if (obj instanceof String) {
   s0 = names[n2];
   i = s0.indexOf('\b');
   cls = resolveClass(Long.parseLong(s0.substring(0, i), 36));
   i++;
   int j = s0.indexOf('\b', i);
   String s1 = s0.substring(i, j);
   j++;
   // Everything after the second separator is the field type's key.
   Class cls2 = resolveClass(Long.parseLong(s0.substring(j), 36));
   Class cls3 = cls;
   // At each level the class's own fields are checked, then its interfaces recursively, before
   // moving up to the superclass.
   do {
    Field fld = findField(cls3, s1, cls2);
    if (fld != null) {
     constants[n2] = fld;
     return fld;
    }
    Class[] ics = cls3.getInterfaces();
    if (ics != null) {
     for (int k = 0; k < ics.length; k++) {
      fld = findFieldInHierarchy(ics[k], s1, cls2);
      if (fld != null) {
       constants[n2] = fld;
       return fld;
      }
     }
    }
    if (cls3.getName().equals("java.lang.Object")) {
     break;
    }
    cls3 = cls3.getSuperclass();
    if (cls3 == null) {
     // Same fixed-key continuation as in resolveMethod for a type with no superclass.
     cls3 = resolveClass(258331985017551L);
    }
   } while (true);
   StringBuffer sb = new StringBuffer();
   sb.append("NoSuchFieldException in ").append(cls.getName());
   sb.append(' ').append(cls2.getName()).append(' ').append(s1);
   throw new RuntimeException(sb.toString());
  }
  return (Field)obj;
 }

 /**
  * Declared fields only, of any access. Both name and type must match, the type by identity, and
  * the first match in getDeclaredFields order is returned.
  */
 private static Field findField(Class cls, String s0, Class cls2) {
  Field[] fa = cls.getDeclaredFields();
  for (int i = 0; i < fa.length; i++) {
   Field fld = fa[i];
   if (fld.getName().equals(s0) && (fld.getType() == cls2)) {
    return fld;
   }
  }
  return null;
 }

 /**
  * Declared methods only. The name must match, and the return type, parameter count n and each
  * parameter type must match by identity, so a subtype or boxed type does not match.
  */
 private static Method findMethod(Class cls, String s0, Class cls2, int n, Class c[]) {
  Method mtd = null;
  Class[] cs = null;
  Method[] ma = cls.getDeclaredMethods();
  for (int i = 0; i < ma.length; i++) {
   mtd = ma[i];
   if (mtd.getName().equals(s0) && (mtd.getReturnType() == cls2)) {
    cs = mtd.getParameterTypes();
    if (cs.length == n) {
     boolean match = true;
     for (int j = 0; j < n; j++) {
      if (cs[j] != c[j]) {
       match = false;
       break;
      }
     }
     if (match) {
      return mtd;
     }
    }
   }
  }
  return null;
 }

 /**
  * Depth-first through superinterfaces, so a field reached through any interface is found.
  */
 private static Field findFieldInHierarchy(Class cls, String s0, Class cls2) {
  Field fld = findField(cls, s0, cls2);
  if (fld != null) {
   return fld;
  }
  Class[] ics = cls.getInterfaces();
  if (ics != null) {
   for (int i = 0; i < ics.length; i++) {
    fld = findFieldInHierarchy(ics[i], s0, cls2);
    if (fld != null) {
     return fld;
    }
   }
  }
  return null;
 }

 /**
  * Same depth-first search as findFieldInHierarchy, for methods.
  */
 private static Method findMethodInHierarchy(Class cls, String s0, Class cls2, int n, Class c[]) {
  Method mtd = findMethod(cls, s0, cls2, n, c);
  if (mtd != null) {
   return mtd;
  }
  Class[] ics = cls.getInterfaces();
  if (ics != null) {
   for (int i = 0; i < ics.length; i++) {
    mtd = findMethodInHierarchy(ics[i], s0, cls2, n, c);
    if (mtd != null) {
     return mtd;
    }
   }
  }
  return null;
 }

 private static Object bootstrap(Lookup caller, MutableCallSite callsite,
                                 String kind, MethodType type, Object[] args) {
  try {
   // The last call argument is the packed key that every linked site passes as its final long.
   MethodHandle target = resolveHandle(caller, callsite, kind, type,
                                       ((Long)args[args.length - 1]).longValue());
   // Installing the resolved handle means later calls skip this method; this first call is still
   // completed below.
   callsite.setTarget(MethodHandles.explicitCastArguments(target, type));
   // Spreads the collected arguments, key included, back out to the resolved handle for this one
   // invocation.
   target = target.asSpreader(Object[].class, args.length);
   return target.invoke(args);
  }
  catch (Throwable t) {
   throw rethrow(t);
  }
 }

 // The first char of kind selects the access: field get/set, static field get/set, or virtual/static/special call.
 private static MethodHandle resolveHandle(
  Lookup caller, MutableCallSite callsite, String kind, MethodType type, long value) {
  MethodHandle mh = null;
  Field fld = null;
  Method mtd = null;
  char ch = kind.charAt(0);
  Class cls = null;
  String name = null;
  MethodType mt2 = null;
  try {
   // Codes 192, 120, 208 and 202 mean field get, field set, static get and static set; 110 means
   // virtual, 73 static, and any other code a special call with the declaring class as caller.
   if ((ch == 192) || (ch == 120) || (ch == 208) || (ch == 202)) {
    fld = resolveField(value);
    cls = fld.getDeclaringClass();
    name = fld.getName();
    Class<?> type2 = fld.getType();
    if (ch == 192) {
     mh = caller.findGetter(cls, name, type2);
    }
    else if (ch == 120) {
     mh = caller.findSetter(cls, name, type2);
    }
    else if (ch == 208) {
     mh = caller.findStaticGetter(cls, name, type2);
    }
    else {
     mh = caller.findStaticSetter(cls, name, type2);
    }
   }
   else {
    mtd = resolveMethod(value);
    cls = mtd.getDeclaringClass();
    name = mtd.getName();
    mt2 = MethodType.methodType(mtd.getReturnType(), mtd.getParameterTypes());
    if (ch == 110) {
     mh = caller.findVirtual(cls, name, mt2);
    }
    else if (ch == 73) {
     mh = caller.findStatic(cls, name, mt2);
    }
    else {
     mh = caller.findSpecial(cls, name, mt2, cls);
    }
   }
   // Adds a trailing long parameter that is ignored, so the handle accepts the key every site
   // passes last; type's last parameter must therefore be long.
   mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, Long.TYPE);
  }
  catch (Exception e) {
   // The message names the exception class, the member resolved so far and the error text; no
   // cause is attached.
   StringBuilder sb = new StringBuilder();
   sb.append(e.getClass().getName()).append(" : ");
   name = null;
   if (fld != null) {
    name = fld.toString();
   }
   else if (mtd != null) {
    name = mtd.toString();
   }
   else {
    name = " null ";
   }
   sb.append(name).append(" : ").append(e.toString());
   throw new RuntimeException(sb.toString());
  }
  return mh;
 }

}
