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

public class ReflectiveInvoker2 extends Module {
   private final BooleanSetting primaryGuard = BooleanSetting.create(this,
      stringSite0(4574, 285987311527310L), true, stringSite1(4575, 285987311527310L));
   private final BooleanSetting secondaryGuard = BooleanSetting.create(this,
      stringSite2(4576, 285987311527310L), false, stringSite3(4577, 285987311527310L));

   public ReflectiveInvoker2() {
      super(
         StringPool.get(4572),
         6485058,
         Category.COMBAT,
         StringPool.get(4573)
      );
      this.addSettings(new Setting[]{this.primaryGuard, this.secondaryGuard});
   }

   @Override
   public boolean isListed() {
      return true;
   }

   @MethodHint
   public void handleRequest(DrawEvent event) {
      if (!this.primaryGuard.isEnabled() || event.getTarget().matches(Constants.REQUIRED_TARGET)) {
         if (!client.getSession().isActive()) {
            return;
         }

         TextField player = client.getPlayer();
         if (!this.secondaryGuard.isEnabled()
            || player.getOverlay().isOpen() || player.getOverlay().getParent().isOpen()) {
            // Slots 36 to 44 are the hotbar; select the first one holding the required item.
            for (int slot = 36; slot < 45; slot++) {
               if (player.getSlots().getSlot(slot).hasItem()
                  && player.getSlots().getSlot(slot).getStack().getItem().matches(Constants.REQUIRED_ITEM)
                  && player.getHotbar().getSelectedIndex() != slot - 36) {
                  player.getHotbar().setSelectedIndex(slot - 36);
                  player.getConnection().send(GlIndexHolder.create(slot - 36));
                  FighterEntity fighter = client.getFighter();
                  fighter.refresh();
                  break;
               }
            }
         }
      }
   }

   private static final String[] stringTable = new String[5];
   private static final Object[] cacheTable = new Object[5];

   static {
      initStrings();
   }

   private static RenderException passThrough(RenderException exception) {
      return exception;
   }

   private static void initStrings() {
      cacheTable[0] = "";
      cacheTable[1] = int.class;
      stringTable[1] = "java/lang/Integer";
      cacheTable[2] = "";
      cacheTable[3] = "";
      cacheTable[4] = "";
   }

   private static Class resolveClass(long key) {
      Object resolved = null;
      int index = decodeIndex(key);
      Object cached = cacheTable[index];

      try {
         if (cached instanceof String) {
            resolved = Class.forName(stringTable[index]);
            cacheTable[index] = resolved;
            return (Class)resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   // The descriptor holds owner class, field name and field type, separated by '\b'.
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = cacheTable[index];
      if (cached instanceof String) {
         String descriptor = stringTable[index];
         int separator = descriptor.indexOf(8);
         String part = descriptor.substring(0, separator);
         Class owner = resolveClass(Long.parseLong(part, 36));
         int start = separator + 1;
         separator = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, separator);
         start = separator + 1;
         part = descriptor.substring(start);
         Class type = resolveClass(Long.parseLong(part, 36));
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               cacheTable[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInInterfaces(interfaces[i], name, type);
                  if (field != null) {
                     cacheTable[index] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(type.getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(281423802332671L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = findFieldInInterfaces(interfaces[i], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();

      for (int i = 0; i < fields.length; i++) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   // The descriptor holds owner class, method name, parameter types and return type, separated by '\b'.
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = cacheTable[index];
      if (cached instanceof String) {
         String descriptor = stringTable[index];
         int separator = descriptor.indexOf(8);
         String part = descriptor.substring(0, separator);
         Class owner = resolveClass(Long.parseLong(part, 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         int start = nameEnd + 1;
         Class returnType = null;

         for (int i = 0; i < typeCount; i++) {
            int end = descriptor.indexOf(8, start);
            part = descriptor.substring(start, end);
            returnType = resolveClass(Long.parseLong(part, 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         Method method = null;
         Class current = owner;

         while (true) {
            method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               cacheTable[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(281423802332671L);
               break;
            }
         }

         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     cacheTable[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass(281423802332671L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(name)
            .append('(');

         for (int i = 0; i < parameterCount; i++) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static Method findMethodInInterfaces(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = type.getDeclaredMethods();

      for (int i = 0; i < methods.length; i++) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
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

   // Decodes the table entry addressed by the key in place and returns its index.
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if (stringTable[index] != null) {
         return index;
      } else {
         Object encoded = cacheTable[index];
         if (!(encoded instanceof String)) {
            return index;
         } else {
            short offset;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  offset = 43;
                  break;
               case 1:
                  offset = 33;
                  break;
               case 2:
                  offset = 2;
                  break;
               case 3:
                  offset = 52;
                  break;
               case 4:
                  offset = 23;
                  break;
               case 5:
                  offset = 32;
                  break;
               case 6:
                  offset = 18;
                  break;
               case 7:
                  offset = 27;
                  break;
               case 8:
                  offset = 37;
                  break;
               case 9:
                  offset = 48;
                  break;
               case 10:
                  offset = 24;
                  break;
               case 11:
                  offset = 31;
                  break;
               case 12:
                  offset = 30;
                  break;
               case 13:
                  offset = 36;
                  break;
               case 14:
                  offset = 55;
                  break;
               case 15:
                  offset = 45;
                  break;
               case 16:
                  offset = 29;
                  break;
               case 17:
                  offset = 12;
                  break;
               case 18:
                  offset = 8;
                  break;
               case 19:
                  offset = 1;
                  break;
               case 20:
                  offset = 0;
                  break;
               case 21:
                  offset = 5;
                  break;
               case 22:
                  offset = 49;
                  break;
               case 23:
                  offset = 47;
                  break;
               case 24:
                  offset = 3;
                  break;
               case 25:
                  offset = 51;
                  break;
               case 26:
                  offset = 25;
                  break;
               case 27:
                  offset = 28;
                  break;
               case 28:
                  offset = 26;
                  break;
               case 29:
                  offset = 6;
                  break;
               case 30:
                  offset = 35;
                  break;
               case 31:
                  offset = 20;
                  break;
               case 32:
                  offset = 22;
                  break;
               case 33:
                  offset = 21;
                  break;
               case 34:
                  offset = 44;
                  break;
               case 35:
                  offset = 53;
                  break;
               case 36:
                  offset = 7;
                  break;
               case 37:
                  offset = 19;
                  break;
               case 38:
                  offset = 39;
                  break;
               case 39:
                  offset = 61;
                  break;
               case 40:
                  offset = 59;
                  break;
               case 41:
                  offset = 4;
                  break;
               case 42:
                  offset = 14;
                  break;
               case 43:
                  offset = 13;
                  break;
               case 44:
                  offset = 54;
                  break;
               case 45:
                  offset = 42;
                  break;
               case 46:
                  offset = 40;
                  break;
               case 47:
                  offset = 41;
                  break;
               case 48:
                  offset = 57;
                  break;
               case 49:
                  offset = 16;
                  break;
               case 50:
                  offset = 38;
                  break;
               case 51:
                  offset = 63;
                  break;
               case 52:
                  offset = 11;
                  break;
               case 53:
                  offset = 9;
                  break;
               case 54:
                  offset = 34;
                  break;
               case 55:
                  offset = 62;
                  break;
               case 56:
                  offset = 60;
                  break;
               case 57:
                  offset = 50;
                  break;
               case 58:
                  offset = 46;
                  break;
               case 59:
                  offset = 56;
                  break;
               case 60:
                  offset = 10;
                  break;
               case 61:
                  offset = 58;
                  break;
               case 62:
                  offset = 15;
                  break;
               default:
                  offset = 17;
            }

            int shift = offset;
            int[] mask = new int[6];

            for (int i = 0; i < 6; i++) {
               int value = (int)(key >>> (5 - i) * 7 & 127L) - shift;
               if (value < 0) {
                  value += 128;
               }

               mask[i] = value;
            }

            char[] chars = ((String)encoded).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int bits = mask[i % mask.length];
               if (bits == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ bits);
            }

            stringTable[index] = new String(chars);
            return index;
         }
      }
   }

   private static MethodHandle invokeHandle() {
      LinkageCell cell = LinkageCell.cells.get(5);
      if (cell != null) {
         return (MethodHandle)cell.get();
      } else {
         try {
            cell = LinkageCell.keep(
               5,
               MethodHandles.lookup()
                  .findStatic(ReflectiveInvoker2.class, "", invokeType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(5, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(5, null, error);
         }

         return (MethodHandle)cell.get();
      }
   }

   private static MethodType invokeType() {
      return MethodType.methodType(
         Object.class,
         new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}
      );
   }

   private static MethodType stringType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle target = MethodHandles.insertArguments(
            invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type
         );
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }

      return site;
   }

   private static String stringSite0(int id, long key) {
      LinkageCell cell = LinkageCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
               0,
               LinkageCell.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "",
                  stringType()
               ),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String stringSite1(int id, long key) {
      LinkageCell cell = LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
               2,
               LinkageCell.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "",
                  stringType()
               ),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String stringSite2(int id, long key) {
      LinkageCell cell = LinkageCell.cells.get(3);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
               3,
               LinkageCell.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "",
                  stringType()
               ),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String stringSite3(int id, long key) {
      LinkageCell cell = LinkageCell.cells.get(4);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
               4,
               LinkageCell.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "",
                  stringType()
               ),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      LinkageCell cell = LinkageCell.cells.get(1);
      if (cell != null) {
         return (MethodHandle)cell.get();
      } else {
         try {
            cell = LinkageCell.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(ReflectiveInvoker2.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(1, null, error);
         }

         return (MethodHandle)cell.get();
      }
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char tag = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (tag != 'h' && tag != 'A' && tag != 'C' && tag != 'u') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == 201) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (tag == 219) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (tag == 'h') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (tag == 'A') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (tag == 'C') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
               || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
