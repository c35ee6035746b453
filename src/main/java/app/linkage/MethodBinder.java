package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MethodBinder extends BaseLink {
   private FieldAccessor items = fieldLinkTyped(lookupString0(8522, 291186856132578L), true, List.class);
   private final ReflectiveInvoker3 scaleTransform;
   private static final String[] nameCache = new String[5];
   private static final Object[] constantCache = new Object[5];
   private final ReflectiveInvoker3 fullTransform;
   private final ReflectiveInvoker3 partialTransform;

   static {
      initTables();
   }

   public MethodBinder() {
     super(Constants.binderTarget);
     this.scaleTransform =
         methodLink(
             lookupString1(8523, 291186856132578L), true, void.class, Constants.scaleParamType,  float.class, float.class, float.class);
     this.partialTransform =
         methodLink(
             lookupString2(8524, 291186856132578L),
             true,
             void.class,
             float.class,
             float.class,
             float.class,
             float.class,
             float.class,
             float.class,
             Constants.transformParamType);
     this.fullTransform =
         methodLink(
             lookupString3(8525, 291186856132578L),
             true,
             void.class,
             Constants.transformParamType,
             float.class,
             float.class,
             float.class,
             float.class,
             float.class,
             float.class);
   }

   // Bootstrap for the linked call sites: each call goes through invokeLinked, which resolves and installs the real target.
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   private static void initTables() {
      constantCache[0] = "";
      constantCache[1] = int.class;
      nameCache[1] = "java/lang/Integer";
      constantCache[2] = "";
      constantCache[3] = "";
      constantCache[4] = "";
   }

   // Decodes the entry whose index is held in the top bits of the key and caches the decoded text.
   private static int decodeName(long key) {
      int index = (int)(key >>> 46);
      if (nameCache[index] != null) {
         return index;
      } else if (!(constantCache[index] instanceof String)) {
         return index;
      } else {
         char shift;
         switch ((int)(key >>> 42 & 63L)) {
            case 0 -> shift = 31;
            case 1 -> shift = 55;
            case 2 -> shift = 63;
            case 3 -> shift = 44;
            case 4 -> shift = 43;
            case 5 -> shift = '\b';
            case 6 -> shift = 21;
            case 7 -> shift = ')';
            case 8 -> shift = 30;
            case 9 -> shift = '(';
            case 10 -> shift = 23;
            case 11 -> shift = '-';
            case 12 -> shift = '$';
            case 13 -> shift = '\u0011';
            case 14 -> shift = ':';
            case 15 -> shift = 22;
            case 16 -> shift = '\n';
            case 17 -> shift = '#';
            case 18 -> shift = '!';
            case 19 -> shift = '6';
            case 20 -> shift = '2';
            case 21 -> shift = '=';
            case 22 -> shift = '\u000b';
            case 23 -> shift = '\u0007';
            case 24 -> shift = '\u0004';
            case 25 -> shift = '8';
            case 26 -> shift = ' ';
            case 27 -> shift = 1;
            case 28 -> shift = '\u000e';
            case 29 -> shift = '9';
            case 30 -> shift = 29;
            case 31 -> shift = '>';
            case 32 -> shift = 0;
            case 33 -> shift = '\r';
            case 34 -> shift = '<';
            case 35 -> shift = '/';
            case 36 -> shift = 26;
            case 37 -> shift = 6;
            case 38 -> shift = '&';
            case 39 -> shift = 16;
            case 40 -> shift = '\f';
            case 41 -> shift = 3;
            case 42 -> shift = 25;
            case 43 -> shift = '\'';
            case 44 -> shift = 28;
            case 45 -> shift = 20;
            case 46 -> shift = '.';
            case 47 -> shift = '5';
            case 48 -> shift = '\u0005';
            case 49 -> shift = '4';
            case 50 -> shift = '1';
            case 51 -> shift = 24;
            case 52 -> shift = 15;
            case 53 -> shift = 2;
            case 54 -> shift = '%';
            case 55 -> shift = '\t';
            case 56 -> shift = '3';
            case 57 -> shift = '\u0013';
            case 58 -> shift = '*';
            case 59 -> shift = ';';
            case 60 -> shift = '\u0012';
            case 61 -> shift = '\u001b';
            case 62 -> shift = '0';
            default -> shift = '\"';
         }

         int offset = shift;
         int[] mask = new int[6];

         for (int i = 0; i < 6; i++) {
            int value = (int)(key >>> 7 * (5 - i) & 127L) - offset;
            if (value < 0) {
               value += 128;
            }

            mask[i] = value;
         }

         char[] chars = ((String)constantCache[index]).toCharArray();

         for (int i = 0; i < chars.length; i++) {
            int bits = mask[i % mask.length];
            if (bits == 0) {
               break;
            }

            chars[i] = (char)(chars[i] ^ bits);
         }

         nameCache[index] = new String(chars);
         return index;
      }
   }

   private static java.lang.reflect.Field resolveField(long key) {
      int index = decodeName(key);
      Object cached = constantCache[index];
      if (cached instanceof String) {
         String spec = nameCache[index];
         int end = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, end), 36));
         int start = end + 1;
         end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         start = end + 1;
         Class type = resolveClass(Long.parseLong(spec.substring(start), 36));
         Class current = owner;

         while (true) {
            java.lang.reflect.Field field = findDeclaredField(current, name, type);
            if (field != null) {
               constantCache[index] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  java.lang.reflect.Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                  if (inherited != null) {
                     constantCache[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
               message.append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(232621268371247L);
            }
         }
      } else {
         return (java.lang.reflect.Field)cached;
      }
   }

   private static java.lang.reflect.Method resolveMethod(long key) {
      int index = decodeName(key);
      Object cached = constantCache[index];
      if (cached instanceof String) {
         String spec = nameCache[index];
         int end = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, end), 36));
         int start = end + 1;
         end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         // Number of type entries after the name: the parameter types followed by the return type.
         int typeCount = -1;
         int position = end;

         do {
            typeCount++;
            position++;
         } while ((position = spec.indexOf(8, position)) > -1);

         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         start = end + 1;

         for (int i = 0; i < typeCount; i++) {
            int next = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, next), 36));
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            start = next + 1;
         }

         Class current = owner;

         while (true) {
            java.lang.reflect.Method method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
               constantCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(232621268371247L);
               break;
            }
         }

         current = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  java.lang.reflect.Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                  if (method != null) {
                     constantCache[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(232621268371247L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
         message.append(returnType.getName()).append(' ').append(name).append('(');

         for (int i = 0; i < parameterTypes.length; i++) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (java.lang.reflect.Method)cached;
      }
   }

   private void applyPartialTransform(Object target, float value0, float value1, float value2, float value3, float value4, float value5, Object argument) {
      partialTransform.invoke(target, value0, value1, value2, value3, value4, value5, argument);
   }

   private void applyScaleTransform(Object target, Object argument, float value0, float value1, float value2) {
      scaleTransform.invoke(target, argument, value0, value1, value2);
   }

   private static Class resolveClass(long key) {
      int index = decodeName(key);
      Object cached = constantCache[index];
      Class type;

      try {
         if (cached instanceof String) {
            type = Class.forName(nameCache[index]);
            constantCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)cached;
      return type;
   }

   private static java.lang.reflect.Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      java.lang.reflect.Method[] methods = owner.getDeclaredMethods();
      int count = methods.length;

      for (int i = 0; i < count; i++) {
         java.lang.reflect.Method method;
         if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length == parameterCount) {
               boolean matches = true;

               for (int j = 0; j < parameterCount; j++) {
                  if (declaredTypes[j] != parameterTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Object invokeLinked(
         MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      Object last = arguments[arguments.length - 1];
      long key = (Long)last;
      MethodHandle handle = linkHandle(lookup, site, name, type, key);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));

      try {
         Object result = handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
         return result;
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   private static java.lang.reflect.Field findFieldInHierarchy(Class owner, String name, Class type) {
      java.lang.reflect.Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            java.lang.reflect.Field inherited = findFieldInHierarchy(interfaces[i], name, type);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   private void applyFullTransform(Object target, Object argument, float value0, float value1, float value2, float value3, float value4, float value5) {
      this.fullTransform.invoke(target, argument, value0, value1, value2, value3, value4, value5);
   }

   private static java.lang.reflect.Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      java.lang.reflect.Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            java.lang.reflect.Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   private List getItems(Object target) {
      return (List) items.getObject(target);
   }

   private static MethodHandle linkHandle(
         MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      java.lang.reflect.Field field = null;
      java.lang.reflect.Method method = null;

      try {
         MethodHandle handle;
         if (kind == 'q' || kind == 'a' || kind == 'i' || kind == 244) {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'q') {
               handle = lookup.findGetter(declaringClass, fieldName, fieldType);
            } else if (kind == 'a') {
               handle = lookup.findSetter(declaringClass, fieldName, fieldType);
            } else if (kind == 'i') {
               handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'T') {
               handle = lookup.findVirtual(declaringClass, methodName, methodType);
            } else if (kind == 249) {
               handle = lookup.findStatic(declaringClass, methodName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ");
         message.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
         message.append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static java.lang.reflect.Field findDeclaredField(Class owner, String name, Class type) {
      java.lang.reflect.Field[] fields = owner.getDeclaredFields();
      int count = fields.length;

      for (int i = 0; i < count; i++) {
         java.lang.reflect.Field field;
         if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String lookupString0(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
                  0,
                  CallSiteLinkage.site(
                        bootstrapHandle0(),
                        MethodHandles.lookup(),
                        "",
                        stringType()
                  ),
                  null
               );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle0() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
                  1,
                  MethodHandles.lookup().findStatic(MethodBinder.class, "", bootstrapType0()),
                  null
               );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType0() {
      Class lookupType = MethodHandles.Lookup.class;
      Class nameType = String.class;
      Class typeType = MethodType.class;
      return MethodType.methodType(CallSite.class, lookupType, nameType, typeType);
   }

   private static MethodType stringType() {
      Class idType = int.class;
      Class keyType = long.class;
      return MethodType.methodType(String.class, idType, keyType);
   }

   private static String lookupString1(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
                  2,
                  CallSiteLinkage.site(
                        bootstrapHandle0(),
                        MethodHandles.lookup(),
                        "",
                        stringType()
                  ),
                  null
               );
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

   private static MethodHandle bootstrapHandle1() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
                  3,
                  MethodHandles.lookup().findStatic(MethodBinder.class, "", invokeType()),
                  null
               );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeType() {
      Class lookupType = MethodHandles.Lookup.class;
      Class siteType = MutableCallSite.class;
      Class nameType = String.class;
      Class typeType = MethodType.class;
      return MethodType.methodType(Object.class, lookupType, siteType, nameType, typeType, Object[].class);
   }

   private static String lookupString2(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
                  4,
                  CallSiteLinkage.site(
                        bootstrapHandle0(),
                        MethodHandles.lookup(),
                        "",
                        stringType()
                  ),
                  null
               );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString3(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
                  5,
                  CallSiteLinkage.site(
                        bootstrapHandle0(),
                        MethodHandles.lookup(),
                        "",
                        stringType()
                  ),
                  null
               );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static final class CallSiteLinkage {
      private static final AtomicReferenceArray<MethodBinder.CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
      private final Object value;
      private final LinkageError error;

      private CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      private static MethodBinder.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new MethodBinder.CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      private Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      private static Object site(MethodHandle bootstrap, Object... arguments) {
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

      private static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               Object result = bootstrap.invokeWithArguments(arguments);
               result = identity.invoke(result);
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      private static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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
      }

      private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
