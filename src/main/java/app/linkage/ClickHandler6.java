package app.linkage;

import java.awt.Point;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ClickHandler6 implements PointListener {
  private static final Object[] resolvedCache = new Object[5];
  private static final String[] classNames = new String[5];
  static {
  initTables();
 }
 // Unmasks the name stored for the reference key once and keeps the result in classNames.
private static int decodeName(long args) {
   int key = (int)(args >>> 46);
   if (classNames[key] != null) return key;
   Object resolved = resolvedCache[key];
   if (!(resolved instanceof String)) return key;
   int b = 0;
   switch ((int)(args >>> 42 & 0x3F)) {
     case 0: b = 15; break;
     case 1: b = 14; break;
     case 2: b = 8; break;
     case 3: b = 36; break;
     case 4: b = 19; break;
     case 5: b = 1; break;
     case 6: b = 10; break;
     case 7: b = 11; break;
     case 8: b = 20; break;
     case 9: b = 9; break;
     case 10: b = 0; break;
     case 11: b = 60; break;
     case 12: b = 18; break;
     case 13: b = 32; break;
     case 14: b = 23; break;
     case 15: b = 24; break;
     case 16: b = 37; break;
     case 17: b = 26; break;
     case 18: b = 5; break;
     case 19: b = 53; break;
     case 20: b = 2; break;
     case 21: b = 48; break;
     case 22: b = 34; break;
     case 23: b = 16; break;
     case 24: b = 31; break;
     case 25: b = 58; break;
     case 26: b = 25; break;
     case 27: b = 43; break;
     case 28: b = 41; break;
     case 29: b = 47; break;
     case 30: b = 49; break;
     case 31: b = 44; break;
     case 32: b = 61; break;
     case 33: b = 21; break;
     case 34: b = 56; break;
     case 35: b = 46; break;
     case 36: b = 30; break;
     case 37: b = 6; break;
     case 38: b = 55; break;
     case 39: b = 54; break;
     case 40: b = 17; break;
     case 41: b = 28; break;
     case 42: b = 40; break;
     case 43: b = 51; break;
     case 44: b = 62; break;
     case 45: b = 7; break;
     case 46: b = 52; break;
     case 47: b = 35; break;
     case 48: b = 22; break;
     case 49: b = 42; break;
     case 50: b = 29; break;
     case 51: b = 57; break;
     case 52: b = 38; break;
     case 53: b = 50; break;
     case 54: b = 12; break;
     case 55: b = 39; break;
     case 56: b = 3; break;
     case 57: b = 45; break;
     case 58: b = 13; break;
     case 59: b = 59; break;
     case 60: b = 33; break;
     case 61: b = 27; break;
     case 62: b = 63; break;
     default: b = 4; break;
   }
   int l = b;
   int[] d = new int[6];
   for (int i = 0; i < d.length; i++) {
     int v = (int)(args >>> ((5 - i) * 7) & 0x7F);
     int r = v - l;
     d[i] = (r < 0) ? (r + 128) : r;
   }
   char[] chars = ((String)resolved).toCharArray();
   for (int j = 0; j < chars.length; j++) {
     int m = d[j % d.length];
     if (m == 0)
       break;
     chars[j] = (char)(chars[j] ^ m);
   }
   classNames[key] = new String(chars);
   return key;
 }
 private static Method findMethodInHierarchy(Class c, String methodName, Class type, int l, Class[] a) {
   Method m = findDeclaredMethod(c, methodName, type, l, a);
   if (m != null) return m;
   Class[] interfaces = c.getInterfaces();
   if (interfaces != null) {
     for (int i = 0; i < interfaces.length; i++) {
       m = findMethodInHierarchy(interfaces[i], methodName, type, l, a);
       if (m != null) return m;
     }
   }
   return null;
 }
 private static Field findFieldInHierarchy(Class c, String fieldName, Class type) {
   Field f = findDeclaredField(c, fieldName, type);
   if (f != null) return f;
   Class[] interfaces = c.getInterfaces();
   if (interfaces != null) {
     for (int i = 0; i < interfaces.length; i++) {
       f = findFieldInHierarchy(interfaces[i], fieldName, type);
       if (f != null) return f;
     }
   }
   return null;
 }
 private static Method findDeclaredMethod(Class c, String methodName, Class type, int l, Class[] a) {
   Method[] methods = c.getDeclaredMethods();
   for (int j = 0; j < methods.length; j++) {
     Method m = methods[j];
     String n = m.getName();
     if (n.equals(methodName) && m.getReturnType() == type) {
       Class[] p = m.getParameterTypes();
       if (p.length == l) {
         boolean lx = true;
         for (int k = 0; k < l; k++) {
           lx = (p[k] == a[k]);
           if (!lx)
             break;
         }
         if (lx)
           return m;
       }
     }
   }
   return null;
 }
 private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite caller, String name, MethodType mt, Object[] args) {
   try {
     int argCount = args.length;
     MethodHandle mh = resolveHandle(lookup, caller, name, mt, ((Long)args[(argCount - 1)]).longValue());
     caller.setTarget(MethodHandles.explicitCastArguments(mh, mt));
     return mh.asSpreader(Object[].class, argCount).invoke(args);
   } catch (Throwable ex) {
     throw rethrow(ex);
   }
 }
 private static void initTables() {
   resolvedCache[0] = "";
   resolvedCache[1] = int.class;
   classNames[1] = "java/lang/Integer";
   resolvedCache[2] = "";
   resolvedCache[3] = "";
   resolvedCache[4] = "";
 }
 private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
   MutableCallSite callerObj = new MutableCallSite(type);
   try {
     MethodHandle invoker = linkHandle0().asCollector(Object[].class, type.parameterCount());
     MethodHandle bridged = MethodHandles.insertArguments(invoker, 0, lookup, callerObj, name, type);
     callerObj.setTarget(MethodHandles.explicitCastArguments(bridged, type));
   } catch (Exception e) {
     throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
   }
   return callerObj;
 }

  @Override
  public void onPointPressed(Point point, MouseButton clickType) {
    if (!busy.get()) return;
    busy.set(false);
    Page m = manager.show(null);
    CompletableFuture<Result3> future = ServiceHub.getInstance().getStore().load(item.getId());
    m.setTask(future.whenCompleteAsync((Result3 result, Throwable throwable) -> {
        busy.set(true);
        if (m.getTask().isCancelled())
          return;
        m.setTask((CompletableFuture<Result3>)null);
      if (throwable != null) {
        AppController.reportError(throwable);
        Check.restore(manager, m.getPrevious());
        return;
      }
      if (!result.isSuccess()) {
        AppController.log(linkString0(4153, 322213630614340L) + item.getId() + linkString1(4154, 322213630614340L) + result.getMessage());
        RecordStore.logWarning(linkString2(4155, 322213630614340L) + result.getMessage());
        Check.restore(manager, m.getPrevious());
        return;
      }
      assert result.getValue() != null;
      AppController.current.getState().setCurrent(result.getValue());
      manager.show(result.getValue());
    },ModuleManager2.taskExecutor).exceptionally((Throwable throwable) -> {
      AppController.reportError(throwable);
      return null;
    }));
  }
private static Class resolveClass(long refAddress) {
   int methodHandle = decodeName(refAddress);
   Object obj = resolvedCache[methodHandle];
   Class resolvedClass = null;
   try {
     if (obj instanceof String) {
       resolvedClass = Class.forName(classNames[methodHandle]);
       resolvedCache[methodHandle] = resolvedClass;
       return resolvedClass;
     }
   } catch (Exception e) {
     throw new RuntimeException(e.toString());
   }
   resolvedClass = (Class)obj;
   return resolvedClass;
 }
 private static Field resolveField(long refAddress) {
   int methodPtr = decodeName(refAddress);
   Object cached = resolvedCache[methodPtr];
   if (!(cached instanceof String)) return (Field)cached;
   String owner = classNames[methodPtr];
   int i = owner.indexOf('\b');
   Class ownerClass = resolveClass(Long.parseLong(owner.substring(0, i), 36));
   int k = ++i;
   i = owner.indexOf('\b', k);
   String name = owner.substring(k, i);
   k = ++i;
   Class type = resolveClass(Long.parseLong(owner.substring(k), 36));
   Class c = ownerClass;
   while (true) {
     Field f = findDeclaredField(c, name, type);
     if (f != null) {
       resolvedCache[methodPtr] = f;
       return f;
     }
     Class[] ifaces = c.getInterfaces();
     if (ifaces != null) {
       for (int m = 0; m < ifaces.length; m++) {
         Field ff = findFieldInHierarchy(ifaces[m], name, type);
         if (ff != null) {
           resolvedCache[methodPtr] = ff;
           return ff;
         }
       }
     }
     if (c.getName().equals("java.lang.Object")) {
       StringBuffer sb = new StringBuffer();
       sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(type.getName()).append(' ').append(name);
       throw new RuntimeException(sb.toString());
     }
     if ((c = c.getSuperclass()) == null)
       c = resolveClass(248706204958244L);
   }
 }
 private static Field findDeclaredField(Class c, String fieldName, Class type) {
   Field[] fields = c.getDeclaredFields();
   for (int i = 0; i < fields.length; i++) {
     Field f = fields[i];
     String n = f.getName();
     if (n.equals(fieldName) && f.getType() == type)
       return f;
   }
   return null;
 }
 // The first character of the call-site name selects a field accessor or a method invocation kind.
 private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite caller, String name, MethodType mt, long refAddress) {
   char invocationType = name.charAt(0);
   Field f = null;
   Method m = null;
   try {
     MethodHandle mh = null;
     if (invocationType == 'ã' || invocationType == 'R' || invocationType == 'Å' || invocationType == 'o') {
       f = resolveField(refAddress);
       Class c = f.getDeclaringClass();
       String fieldName = f.getName();
       Class type = f.getType();
       if (invocationType == 'ã') {
         mh = lookup.findGetter(c, fieldName, type);
       } else if (invocationType == 'R') {
         mh = lookup.findSetter(c, fieldName, type);
       } else if (invocationType == 'Å') {
         mh = lookup.findStaticGetter(c, fieldName, type);
       } else {
         mh = lookup.findStaticSetter(c, fieldName, type);
       }
     } else {
       m = resolveMethod(refAddress);
       Class c = m.getDeclaringClass();
       String methodName = m.getName();
       MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
       if (invocationType == 'w') {
         mh = lookup.findVirtual(c, methodName, methodType);
       } else if (invocationType == 'V') {
         mh = lookup.findStatic(c, methodName, methodType);
       } else {
         mh = lookup.findSpecial(c, methodName, methodType, c);
       }
     }
     return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, new Class[] { long.class });
   } catch (Exception ex) {
     StringBuilder sb = new StringBuilder();
     sb.append(ex.getClass().getName()).append(" : ").append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ").append(ex.toString());
     throw new RuntimeException(sb.toString());
   }
 }
 private static Method resolveMethod(long refAddress) {
   int i;
   int methodPtr = decodeName(refAddress);
   Object cached = resolvedCache[methodPtr];
   if (!(cached instanceof String)) return (Method)cached;
   String owner = classNames[methodPtr];
   int k = owner.indexOf('\b');
   Class ownerClass = resolveClass(Long.parseLong(owner.substring(0, k), 36));
   int l = ++k;
   k = owner.indexOf('\b', l);
   String name = owner.substring(l, k);
   l = -1;
   int j = k;
   do {
     l++;
     j++;
   } while ((j = owner.indexOf('\b', j)) > -1);
   Class[] types = new Class[l - 1];
   Class ownerClass2 = null;
   l = k + 1;
   for (j = 0; j < types.length + 1; j++) {
     k = owner.indexOf('\b', l);
     ownerClass2 = resolveClass(Long.parseLong(owner.substring(l, k), 36));
     if (j < types.length)
       types[j] = ownerClass2;
     l = k + 1;
   }
   Class c = ownerClass;
   while (true) {
     Method m = findDeclaredMethod(c, name, ownerClass2, types.length, types);
     if (m != null) {
       resolvedCache[methodPtr] = m;
       return m;
     }
     if (c.getName().equals("java.lang.Object"))
       break;
     if ((c = c.getSuperclass()) == null) {
       resolveClass(248706204958244L);
       break;
     }
   }
   Class lastClass = ownerClass;
   while (true) {
     Class[] ifaces = lastClass.getInterfaces();
     if (ifaces != null) {
       for (i = 0; i < ifaces.length; i++) {
         Method mx = findMethodInHierarchy(ifaces[i], name, ownerClass2, types.length, types);
         if (mx != null) {
           resolvedCache[methodPtr] = mx;
           return mx;
         }
       }
     }
     if (lastClass.getName().equals("java.lang.Object"))
       break;
     if ((lastClass = lastClass.getSuperclass()) == null)
       lastClass = resolveClass(248706204958244L);
   }
   StringBuffer sb = new StringBuffer();
   sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(ownerClass2.getName()).append(' ').append(name).append('(');
   for (i = 0; i < types.length;) {
     sb.append(types[i].getName());
     if (++i < types.length)
       sb.append(", ");
   }
   sb.append(')');
   throw new RuntimeException(sb.toString());
 }
  private final Check manager;
  private final AtomicBoolean busy;
  private final RemoteRecord item;

  ClickHandler6(Check manager, AtomicBoolean busy, RemoteRecord item) {
    this.manager = manager;
    this.busy = busy;
    this.item = item;
  }
private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
  throw (T)x;
}
 private static MethodHandle linkHandle0() {
   LinkageCell c = LinkageCell.cells.get(0);
   if (c == null)
     try {
       c = LinkageCell.keep(0, MethodHandles.lookup().findStatic(ClickHandler6.class, "", linkType0()), null);
     } catch (ReflectiveOperationException ex) {
       c = LinkageCell.keep(0, null, LinkageCell.failure(ex));
     } catch (LinkageError le) {
       c = LinkageCell.keep(0, null, le);
     }
   return (MethodHandle)c.get();
 }
 private static MethodType linkType0() {
   Class<?>[] arrayOfClass = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
   return MethodType.methodType(Object.class, arrayOfClass);
 }
private static String linkString0(int index, long seed) {
   LinkageCell c = LinkageCell.cells.get(1);
   if (c == null)
     try {
       c = LinkageCell.keep(1, LinkageCell.site(linkHandle1(), MethodHandles.lookup(), "", linkType2()), null);
     } catch (LinkageError le) {
       c = LinkageCell.keep(1, null, le);
     }
   try {
     return
       (String)((CallSite)c.get()).getTarget().invokeExact(index, seed);
   } catch (Throwable t) {
     throw LinkageCell.pass(t);
   }
 }
 private static MethodHandle linkHandle1() {
   LinkageCell c = LinkageCell.cells.get(2);
   if (c == null)
     try {
       c = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ClickHandler6.class, "", linkType1()), null);
     } catch (ReflectiveOperationException ex) {
       c = LinkageCell.keep(2, null, LinkageCell.failure(ex));
     } catch (LinkageError le) {
       c = LinkageCell.keep(2, null, le);
     }
   return (MethodHandle)c.get();
 }
 private static MethodType linkType1() {
   Class<?>[] arrayOfClass = { MethodHandles.Lookup.class, String.class, MethodType.class };
   return MethodType.methodType(CallSite.class, arrayOfClass);
 }
 private static MethodType linkType2() {
   Class<?>[] arrayOfClass = { int.class, long.class };
   return MethodType.methodType(String.class, arrayOfClass);
 }
private static String linkString1(int index, long seed) {
   LinkageCell c = LinkageCell.cells.get(3);
   if (c == null)
     try {
       c = LinkageCell.keep(3, LinkageCell.site(linkHandle1(), MethodHandles.lookup(), "", linkType2()), null);
     } catch (LinkageError le) {
       c = LinkageCell.keep(3, null, le);
     }
   try {
     return
       (String)((CallSite)c.get()).getTarget().invokeExact(index, seed);
   } catch (Throwable t) {
     throw LinkageCell.pass(t);
   }
 }
private static String linkString2(int index, long seed) {
   LinkageCell c = LinkageCell.cells.get(4);
   if (c == null)
     try {
       c = LinkageCell.keep(4, LinkageCell.site(linkHandle1(), MethodHandles.lookup(), "", linkType2()), null);
     } catch (LinkageError le) {
       c = LinkageCell.keep(4, null, le);
     }
   try {
     return
       (String)((CallSite)c.get()).getTarget().invokeExact(index, seed);
   } catch (Throwable t) {
     throw LinkageCell.pass(t);
   }
 }
  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);
    final Object value;
    final LinkageError error;
    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static LinkageCell keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new LinkageCell(value, error));
      return cells.get(index);
    }
    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object cs = handle.invokeWithArguments(args);
        if (!(cs instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)cs).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return cs;
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2 ||
            handle.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError)
        return (LinkageError)ex.getCause();
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException)
        error = new IllegalAccessError(ex.getMessage());
      if (ex instanceof NoSuchMethodException)
        error = new NoSuchMethodError(ex.getMessage());
      if (ex instanceof NoSuchFieldException)
        error = new NoSuchFieldError(ex.getMessage());
      error.initCause((ex.getCause() != null) ? ex.getCause() : ex);
      return error;
    }
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}
