package app.linkage;

import com.google.gson.JsonArray;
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

public class ConfigNode2 extends ConfigItem<IntegerListTask, ConfigNode2> {

   private static final String[] strings = new String[5];
   private static final Object[] resolved = new Object[5];

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         Object[] leading = new Object[]{lookup, site, name, type};
         MethodHandle handle = lookupHandle1();
         int parameterCount = type.parameterCount();
         Class arrayType = Object[].class;
         MethodHandle collector = handle.asCollector(arrayType, parameterCount);
         MethodHandle bound = MethodHandles.insertArguments(collector, 0, leading);
         MethodHandle target = MethodHandles.explicitCastArguments(bound, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("");
         message.append(" : ");
         message.append(name);
         message.append(" : ");
         message.append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   public static ConfigNode2 create(Object owner, String path, int value) {
      return new ConfigNode2(owner, path, new IntegerListTask(value));
   }

   public ConfigNode2(Object owner, String path, IntegerListTask current) {
      super(owner, path, current);
   }

   // Decodes the table entry selected by the upper bits of the key on first use and returns its index.
   private static int decodeIndex(long key) {
      int index = (int) (key >>> 46);
      if (strings[index] != null) {
         return index;
      }
      Object pending = resolved[index];
      if (!(pending instanceof String)) {
         return index;
      }

      int shift = 9;
      switch ((int) (key >>> 42 & 63L)) {
      case 0:
         shift = 35;
         break;
      case 1:
         shift = 33;
         break;
      case 2:
         shift = 37;
         break;
      case 3:
         shift = 46;
         break;
      case 4:
         shift = 11;
         break;
      case 5:
         shift = 44;
         break;
      case 6:
         shift = 7;
         break;
      case 7:
         shift = 24;
         break;
      case 8:
         shift = 8;
         break;
      case 9:
         shift = 6;
         break;
      case 10:
         shift = 54;
         break;
      case 11:
         shift = 21;
         break;
      case 12:
         shift = 31;
         break;
      case 13:
         shift = 60;
         break;
      case 14:
         shift = 51;
         break;
      case 15:
         shift = 38;
         break;
      case 16:
         shift = 20;
         break;
      case 17:
         shift = 32;
         break;
      case 18:
         shift = 53;
         break;
      case 19:
         shift = 5;
         break;
      case 20:
         shift = 48;
         break;
      case 21:
         shift = 63;
         break;
      case 22:
         shift = 30;
         break;
      case 23:
         shift = 61;
         break;
      case 24:
         shift = 2;
         break;
      case 25:
         shift = 0;
         break;
      case 26:
         shift = 28;
         break;
      case 27:
         shift = 40;
         break;
      case 28:
         shift = 14;
         break;
      case 29:
         shift = 39;
         break;
      case 30:
         shift = 26;
         break;
      case 31:
         shift = 50;
         break;
      case 32:
         shift = 22;
         break;
      case 33:
         shift = 58;
         break;
      case 34:
         shift = 15;
         break;
      case 35:
         shift = 34;
         break;
      case 36:
         shift = 56;
         break;
      case 37:
         shift = 59;
         break;
      case 38:
         shift = 62;
         break;
      case 39:
         shift = 3;
         break;
      case 40:
         shift = 1;
         break;
      case 41:
         shift = 25;
         break;
      case 42:
         shift = 12;
         break;
      case 43:
         shift = 57;
         break;
      case 44:
         shift = 4;
         break;
      case 45:
         shift = 49;
         break;
      case 46:
         shift = 55;
         break;
      case 47:
         shift = 19;
         break;
      case 48:
         shift = 41;
         break;
      case 49:
         shift = 45;
         break;
      case 50:
         shift = 47;
         break;
      case 51:
         shift = 23;
         break;
      case 52:
         shift = 52;
         break;
      case 53:
         shift = 16;
         break;
      case 54:
         shift = 18;
         break;
      case 55:
         shift = 43;
         break;
      case 56:
         shift = 29;
         break;
      case 57:
         shift = 17;
         break;
      case 58:
         shift = 36;
         break;
      case 59:
         shift = 13;
         break;
      case 60:
         shift = 42;
         break;
      case 61:
         shift = 27;
         break;
      case 62:
         shift = 10;
      }

      int[] masks = new int[6];

      for (int i = 0; i < 6; ++i) {
         int mask = (int) (key >>> 7 * (5 - i) & 127L) - shift;
         if (mask < 0) {
            mask += 128;
         }

         masks[i] = mask;
      }

      char[] chars = ((String) pending).toCharArray();

      for (int i = 0; i < chars.length; ++i) {
         int mask = masks[i % masks.length];
         if (mask == 0) {
            break;
         }

         chars[i] ^= mask;
      }

      strings[index] = new String(chars);
      return index;
   }

   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object cached = resolved[index];
      Class type;
      try {
         if (cached instanceof String) {
            type = Class.forName(strings[index]);
            resolved[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      type = (Class) cached;
      return type;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               Field found = findFieldInHierarchy(interfaces[i], name, type);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The entry holds owner, name and type, separated by '\b'; classes are base-36 keys.
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = resolved[index];
      if (cached instanceof String) {
         String descriptor = strings[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         nameEnd++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               resolved[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Field found = findFieldInHierarchy(interfaces[i], name, type);
                  if (found != null) {
                     resolved[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ");
               message.append(owner.getName());
               message.append(' ');
               message.append(type.getName());
               message.append(' ');
               message.append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(235105598518407L);
            }
         }
      }
      return (Field) cached;
   }

   // The first character of the call site name selects the kind of member handle.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'T' && kind != '\u00fd' && kind != '\u00cb' && kind != '\u00eb') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'u') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == '\u00cd') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'T') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00fd') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == '\u00cb') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName());
         message.append(" : ");
         String member;
         if (field != null) {
            member = field.toString();
         } else if (method != null) {
            member = method.toString();
         } else {
            member = " null ";
         }

         message.append(member);
         message.append(" : ");
         message.append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length == parameterCount) {
               int i = 0;

               while (true) {
                  if (i >= parameterCount) {
                     return method;
                  }

                  if (declaredTypes[i] != parameterTypes[i]) {
                     break;
                  }

                  ++i;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               Method found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The entry holds owner, name, parameter types and return type, separated by '\b'.
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = resolved[index];
      if (cached instanceof String) {
         String descriptor = strings[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            ++typeCount;
            ++position;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         // The last type read is the return type.
         Class returnType = null;
         int start = nameEnd + 1;

         for (int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolved[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(235105598518407L);
               break;
            }
         }

         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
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
               searched = resolveClass(235105598518407L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ");
         message.append(owner.getName());
         message.append(' ');
         message.append(returnType.getName());
         message.append(' ');
         message.append(name);
         message.append('(');
         int i = 0;

         while (i < parameterCount) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
      return (Method) cached;
   }

   @Override
   public ConfigNode2 asSelf() {
      return new ConfigNode2(null, this.getPath(), this.getCurrent());
   }

   @Override
   public void setText(String value) {
   }

   @Override
   public boolean fromJson(JsonObject object) {
      JsonArray values = object.getAsJsonArray(lookupString2(2555, 326039745459345L));
      this.getCurrent().loadFrom(values, false);
      return super.fromJson(object);
   }

   @Override
   public JsonObject toJson(boolean full) {
      JsonObject object = super.toJson(full);
      object.add(lookupString0(2553, 326039745459345L), this.getCurrent().toJson());
      object.add(lookupString1(2554, 326039745459345L), null);
      return object;
   }

   private static String lookupString0(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(lookupHandle0(), MethodHandles.lookup(), "", lookupType1()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.passThrough(thrown);
      }
   }

   private static MethodHandle lookupHandle0() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConfigNode2.class, "", lookupType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failureOf(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType lookupType0() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType lookupType1() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String lookupString1(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(lookupHandle0(), MethodHandles.lookup(), "", lookupType1()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.passThrough(thrown);
      }
   }

   private static String lookupString2(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.link(lookupHandle0(), MethodHandles.lookup(), "", lookupType1()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.passThrough(thrown);
      }
   }

   private static MethodHandle lookupHandle1() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(ConfigNode2.class, "", lookupType2()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failureOf(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType lookupType2() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // The last argument carries the key of the member to bind.
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static void initTables() {
      Object[] resolved = ConfigNode2.resolved;
      resolved[0] = "";
      resolved[1] = int.class;
      strings[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      initTables();
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
         throw (T) thrown;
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

      static Object link(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failureOf(ReflectiveOperationException thrown) {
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

         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }
   }
}
