package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

@Deprecated
public class LinkedModule extends Module {

   private static final String[] strings;
   private static final Object[] cache = new Object[5];
   private final ValueHolder2 binding = new Scaffold(this, stringSite(1074, 349608650288193L)).build();

   static {
      strings = new String[5];
      initStrings();
   }

   @Override
   public boolean isAlwaysEnabled() {
      return true;
   }

   public LinkedModule() {
      super(Strings.get(1072), new Color(73, 208, 176).getRGB(), ModuleCategory.MISC, Strings.get(1073));
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int count = fields.length;

      for (int i = 0; i < count; i++) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int count = methods.length;

      for (int i = 0; i < count; i++) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == parameterCount) {
               int position = 0;

               while (true) {
                  if (position < parameterCount) {
                     if (actualTypes[position] != parameterTypes[position]) {
                        break;
                     }

                     position++;
                     continue;
                  }

                  return method;
               }
            }
         }
      }

      return null;
   }

   // Resolves the real target on first call, installs it on the call site and invokes it
   private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind == 'Ë' || kind == 'Ì' || kind == 'K' || kind == 'n') {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'Ë') {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 'Ì') {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 'K') {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'J') {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == 'i') {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
            .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
            .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   private static Field findInheritedField(Class owner, String name, Class type) {
      Field field;
      if ((field = findDeclaredField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               if ((field = findInheritedField(interfaces[i], name, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key) {
      int index = decode(key);
      Object entry = cache[index];
      if (entry instanceof String) {
         String descriptor = strings[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         end++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         while (true) {
            Field field;
            if ((field = findDeclaredField(current, name, type)) != null) {
               cache[index] = field;
               return field;
            }
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  if ((field = findInheritedField(interfaces[i], name, type)) != null) {
                     cache[index] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               throw new RuntimeException(
                  buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name).toString()
               );
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(236664829726854L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               if ((method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static void initStrings() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      strings[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static Class resolveClass(long key) {
      int index = decode(key);
      Object entry = cache[index];
      Class resolved;
      try {
         if (entry instanceof String) {
            resolved = Class.forName(strings[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)entry;
      return resolved;
   }

   private static String stringSite(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked;
      if ((linked = CallSiteLinkage.cells.get(1)) == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LinkedModule.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle invokeHandle() {
      CallSiteLinkage linked;
      if ((linked = CallSiteLinkage.cells.get(2)) == null) {
         try {
            linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(LinkedModule.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Decrypts the cached entry selected by the key's top bits with an XOR pattern derived from the key
   private static int decode(long key) {
      int index;
      if (strings[index = (int)(key >>> 46)] != null) {
         return index;
      } else {
         Object encrypted;
         if (!((encrypted = cache[index]) instanceof String)) {
            return index;
         } else {
            int shift;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 7;
                  break;
               case 1:
                  shift = 32;
                  break;
               case 2:
                  shift = 56;
                  break;
               case 3:
                  shift = 10;
                  break;
               case 4:
                  shift = 43;
                  break;
               case 5:
                  shift = 48;
                  break;
               case 6:
                  shift = 17;
                  break;
               case 7:
                  shift = 9;
                  break;
               case 8:
                  shift = 23;
                  break;
               case 9:
                  shift = 54;
                  break;
               case 10:
                  shift = 34;
                  break;
               case 11:
                  shift = 4;
                  break;
               case 12:
                  shift = 27;
                  break;
               case 13:
                  shift = 2;
                  break;
               case 14:
                  shift = 19;
                  break;
               case 15:
                  shift = 57;
                  break;
               case 16:
                  shift = 35;
                  break;
               case 17:
                  shift = 55;
                  break;
               case 18:
                  shift = 25;
                  break;
               case 19:
                  shift = 50;
                  break;
               case 20:
                  shift = 30;
                  break;
               case 21:
                  shift = 61;
                  break;
               case 22:
                  shift = 21;
                  break;
               case 23:
                  shift = 5;
                  break;
               case 24:
                  shift = 36;
                  break;
               case 25:
                  shift = 12;
                  break;
               case 26:
                  shift = 33;
                  break;
               case 27:
                  shift = 44;
                  break;
               case 28:
                  shift = 3;
                  break;
               case 29:
                  shift = 8;
                  break;
               case 30:
                  shift = 1;
                  break;
               case 31:
                  shift = 63;
                  break;
               case 32:
                  shift = 53;
                  break;
               case 33:
                  shift = 42;
                  break;
               case 34:
                  shift = 29;
                  break;
               case 35:
                  shift = 58;
                  break;
               case 36:
                  shift = 47;
                  break;
               case 37:
                  shift = 60;
                  break;
               case 38:
                  shift = 26;
                  break;
               case 39:
                  shift = 6;
                  break;
               case 40:
                  shift = 0;
                  break;
               case 41:
                  shift = 59;
                  break;
               case 42:
                  shift = 18;
                  break;
               case 43:
                  shift = 52;
                  break;
               case 44:
                  shift = 38;
                  break;
               case 45:
                  shift = 49;
                  break;
               case 46:
                  shift = 13;
                  break;
               case 47:
                  shift = 22;
                  break;
               case 48:
                  shift = 37;
                  break;
               case 49:
                  shift = 31;
                  break;
               case 50:
                  shift = 45;
                  break;
               case 51:
                  shift = 16;
                  break;
               case 52:
                  shift = 24;
                  break;
               case 53:
                  shift = 46;
                  break;
               case 54:
                  shift = 41;
                  break;
               case 55:
                  shift = 20;
                  break;
               case 56:
                  shift = 51;
                  break;
               case 57:
                  shift = 40;
                  break;
               case 58:
                  shift = 28;
                  break;
               case 59:
                  shift = 39;
                  break;
               case 60:
                  shift = 62;
                  break;
               case 61:
                  shift = 15;
                  break;
               case 62:
                  shift = 14;
                  break;
               default:
                  shift = 11;
            }

            int offset = shift;
            int[] pattern = new int[6];

            for (int i = 0; i < 6; i++) {
               int value = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if (value < 0) {
                  value += 128;
               }

               pattern[i] = value;
            }

            char[] chars = ((String)encrypted).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask = pattern[i % pattern.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            strings[index] = new String(chars);
            return index;
         }
      }
   }

   private static Method resolveMethod(long key) {
      int index = decode(key);
      Object entry = cache[index];
      if (entry instanceof String) {
         String descriptor = strings[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         int typeCount = -1;
         int position = end;

         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         Class returnType = null;
         int typeStart = end + 1;

         // The last listed type is the return type, the ones before it are the parameters
         for (int i = 0; i < typeCount; i++) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               cache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(236664829726854L);
               break;
            }
         }

         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(236664829726854L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while (i < parameterCount) {
            buffer.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      } else {
         return (Method)entry;
      }
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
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

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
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
         }

         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   // Bootstrap that routes every call through linkCallSite until the real target is resolved
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }
}
