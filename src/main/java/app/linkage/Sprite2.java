/*
 * Draws an entity's texture in white. If the texture store has nothing for the entity id, it loads
 * a texture by a name that linkString produces. The rest of the class is a runtime linker.
 * bootstrap builds mutable call sites, and the first call on each site resolves a reflective
 * member from a packed long key, installs a direct method handle as the site's target and runs it.
 * Keys index the parallel static arrays pool and names: decodeSlot unmasks a slot's string into
 * names, and resolveClass, resolveField and resolveMethod parse that string and replace the pool
 * entry with the object they resolve. LinkCell keeps the first result, or linkage error, for each
 * of three lazily built handles and call sites.
 */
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

import org.jetbrains.annotations.Nullable;

public class Sprite2 extends ColorSwatch2 {
   /**
    * Holds the unmasked text for each slot, filled lazily by decodeSlot. It is parallel to pool
    * and has the same five slots, so a key whose slot bits exceed 4 throws
    * ArrayIndexOutOfBoundsException.
    */
   private static final String[] names = new String[5];
   /**
    * Key for the texture lookup in paint; the CallSiteRef constructor stores -1 when it is given
    * null.
    */
   private long entityId;
   /**
    * Each slot starts as a masked String or an already resolved Class. The resolve methods
    * overwrite a slot with the Class, Field or Method they find, so later lookups skip parsing.
    * There is no locking around these writes.
    */
   private static final Object[] pool = new Object[5];

   @Override
   public void paint() {
      // The texture is looked up on every paint, so a change made through setEntityId takes effect
      // on the next paint.
      GlTexture texture = TextureStore.getInstance().getTexture(this.entityId);

      try {
         // The colour is reset to white on every paint, before the listener is chosen.
         this.setColor(Color.white);
         if (texture != null) {
            this.setListener(texture);
         } else {
            // Fallback when the store has no texture for the id: the texture name comes from the
            // linked string call site.
            this.setListener(Notifications.loadTexture(
               linkString(1020, 300818876465628L), false, false));
         }
      } catch (HookException e) {
         // wrapChecked returns its argument unchanged, so the HookException itself propagates and
         // super.paint is not reached.
         throw wrapChecked(e);
      }

      super.paint();
   }

   private static Field resolveField(long key) {
      // decodeSlot both finds the slot and makes sure names[slot] holds the unmasked descriptor
      // before it is parsed.
      int slot = decodeSlot(key);
      Object entry = pool[slot];
      // A String entry means the slot is unresolved; any other entry is a Field cached by an
      // earlier call and is returned below.
      if (entry instanceof String) {
         String descriptor = names[slot];
         // The descriptor holds three parts separated by character code 8: the owner's class key
         // in base 36, the field name, and the field type's class key in base 36. Each key is
         // resolved in turn through resolveClass. For example, the key text "k1" parses to 20*36+1
         // = 721.
         int end = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String fieldName = descriptor.substring(start, end);
         ++end;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         // Walks from the owner up the superclass chain. At each level it checks declared fields
         // first, then every interface recursively. A match needs both the name and the exact
         // type.
         while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
               pool[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                  if (field != null) {
                     pool[slot] = field;
                     return field;
                  }
               }
            }

            // Stops after java.lang.Object has been checked.
            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // The superclass is null for interfaces and primitives; the walk then continues from
            // the class resolved from a fixed key.
            if (current == null) {
               current = resolveClass(280021917405544L);
            }
         }

         // Reached only when no class or interface on the path declares a matching field.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ")
            .append(owner.getName())
            .append(' ')
            .append(fieldType.getName())
            .append(' ')
            .append(fieldName);
         throw new RuntimeException(message.toString());
      } else {
         return (Field)entry;
      }
   }

   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         // The last argument is the member key as a Long.
         MethodHandle handle = resolveHandle(lookup, site, name, type, (Long)args[args.length - 1]);
         // Later calls on this site go straight to the resolved member, bypassing this method.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // This first call spreads all the arguments, key included, onto the handle; the long
         // parameter dropped by resolveHandle absorbs the key.
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // sneakyThrow rethrows any Throwable, checked or not, unchanged.
         throw sneakyThrow(thrown);
      }
   }

   // Unmasks the string stored in the slot encoded in the key and caches it in names.
   private static int decodeSlot(long key) {
      // The top 18 bits of the key select the slot.
      int slot = (int)(key >>> 46);
      // Returns at once when the slot is already unmasked, or when its pool entry is no longer a
      // String.
      if (names[slot] != null) {
         return slot;
      } else {
         Object entry = pool[slot];
         if (!(entry instanceof String)) {
            return slot;
         } else {
            int offset;
            // Bits 42 to 47 choose one of 64 offsets; the default branch covers selector 63.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  offset = 55;
                  break;
               case 1:
                  offset = 25;
                  break;
               case 2:
                  offset = 32;
                  break;
               case 3:
                  offset = 2;
                  break;
               case 4:
                  offset = 58;
                  break;
               case 5:
                  offset = 34;
                  break;
               case 6:
                  offset = 40;
                  break;
               case 7:
                  offset = 50;
                  break;
               case 8:
                  offset = 5;
                  break;
               case 9:
                  offset = 8;
                  break;
               case 10:
                  offset = 1;
                  break;
               case 11:
                  offset = 38;
                  break;
               case 12:
                  offset = 41;
                  break;
               case 13:
                  offset = 52;
                  break;
               case 14:
                  offset = 22;
                  break;
               case 15:
                  offset = 48;
                  break;
               case 16:
                  offset = 27;
                  break;
               case 17:
                  offset = 45;
                  break;
               case 18:
                  offset = 35;
                  break;
               case 19:
                  offset = 9;
                  break;
               case 20:
                  offset = 23;
                  break;
               case 21:
                  offset = 11;
                  break;
               case 22:
                  offset = 16;
                  break;
               case 23:
                  offset = 49;
                  break;
               case 24:
                  offset = 29;
                  break;
               case 25:
                  offset = 46;
                  break;
               case 26:
                  offset = 53;
                  break;
               case 27:
                  offset = 47;
                  break;
               case 28:
                  offset = 21;
                  break;
               case 29:
                  offset = 39;
                  break;
               case 30:
                  offset = 10;
                  break;
               case 31:
                  offset = 17;
                  break;
               case 32:
                  offset = 18;
                  break;
               case 33:
                  offset = 37;
                  break;
               case 34:
                  offset = 54;
                  break;
               case 35:
                  offset = 62;
                  break;
               case 36:
                  offset = 44;
                  break;
               case 37:
                  offset = 28;
                  break;
               case 38:
                  offset = 15;
                  break;
               case 39:
                  offset = 30;
                  break;
               case 40:
                  offset = 63;
                  break;
               case 41:
                  offset = 6;
                  break;
               case 42:
                  offset = 57;
                  break;
               case 43:
                  offset = 3;
                  break;
               case 44:
                  offset = 43;
                  break;
               case 45:
                  offset = 42;
                  break;
               case 46:
                  offset = 60;
                  break;
               case 47:
                  offset = 0;
                  break;
               case 48:
                  offset = 7;
                  break;
               case 49:
                  offset = 24;
                  break;
               case 50:
                  offset = 4;
                  break;
               case 51:
                  offset = 59;
                  break;
               case 52:
                  offset = 33;
                  break;
               case 53:
                  offset = 56;
                  break;
               case 54:
                  offset = 12;
                  break;
               case 55:
                  offset = 61;
                  break;
               case 56:
                  offset = 31;
                  break;
               case 57:
                  offset = 26;
                  break;
               case 58:
                  offset = 14;
                  break;
               case 59:
                  offset = 13;
                  break;
               case 60:
                  offset = 51;
                  break;
               case 61:
                  offset = 20;
                  break;
               case 62:
                  offset = 19;
                  break;
               default:
                  offset = 36;
            }

            int base = offset;
            int[] keys = new int[6];

            // Six 7-bit fields, from bits 35 to 41 down to bits 0 to 6, each have the offset
            // subtracted mod 128. For example, a field of 1 with offset 2 gives -1, which wraps to
            // 127.
            for (int i = 0; i < 6; i++) {
               int part = (int)(key >>> 7 * (5 - i) & 127L) - base;
               if (part < 0) {
                  part += 128;
               }

               keys[i] = part;
            }

            char[] chars = ((String)entry).toCharArray();

            // Each character is XORed with the masks, cycling every six characters. A zero mask
            // ends the loop, so the rest of the string keeps its stored characters.
            for (int i = 0; i < chars.length; i++) {
               int mask = keys[i % keys.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // pool keeps the masked string, so the resolvers still see an unresolved entry and
            // parse names[slot].
            names[slot] = new String(chars);
            return slot;
         }
      }
   }

   public void setEntityId(long entityId) {
      this.entityId = entityId;
   }

   /**
    * Depth first: the type's declared fields, then each superinterface recursively, in
    * getInterfaces order. Returns null if none match. Superclasses are not walked here.
    */
   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = findFieldInHierarchy(interfaces[i], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches by name, exact return type, parameter count and each parameter type by identity, so
    * subtypes and boxed forms do not match. paramTypes must hold at least paramCount entries.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = type.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] params = method.getParameterTypes();
            if (params.length == paramCount) {
               boolean matches = true;

               for (int i = 0; i < paramCount; i++) {
                  if (params[i] != paramTypes[i]) {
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

   /**
    * Stores the id and position only; the texture is fetched later, in paint.
    */
   public Sprite2(long entityId, double x, double y) {
      this.entityId = entityId;
      this.setX(x);
      this.setY(y);
   }

   /**
    * Resolves a class key: a String slot is loaded with Class.forName on its unmasked name and
    * cached, and any other slot is already a Class, as slot 1 is from initTables.
    */
   private static Class resolveClass(long key) {
      Class type = null;
      int slot = decodeSlot(key);
      Object entry = pool[slot];

      try {
         if (entry instanceof String) {
            type = Class.forName(names[slot]);
            pool[slot] = type;
            return type;
         }
      } catch (Exception e) {
         // Only the exception's text is kept; the original is not attached as the cause.
         throw new RuntimeException(e.toString());
      }

      type = (Class)entry;
      return type;
   }

   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);
      Object entry = pool[slot];
      if (entry instanceof String) {
         String descriptor = names[slot];
         // Layout is the owner key, the method name, then one or more base 36 type keys, each
         // ending with character code 8.
         int end = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String methodName = descriptor.substring(start, end);
         int cursor = end;
         int typeCount = -1;

         // Counts the separators after the name. For "o\bm\ba\bb\b" the count is 2, giving one
         // parameter, a, and the return type b.
         do {
            typeCount++;
         } while ((cursor = descriptor.indexOf(8, cursor + 1)) > -1);

         // A descriptor with no type keys gives size -1 and throws NegativeArraySizeException.
         Class[] paramTypes = new Class[typeCount - 1];
         Class returnType = null;
         cursor = end + 1;

         // The last type in the descriptor is the return type, the ones before it are the parameters.
         for (int i = 0; i < typeCount; i++) {
            int next = descriptor.indexOf(8, cursor);
            returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, next), 36));
            if (i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            cursor = next + 1;
         }

         Class current = owner;

         // First pass: methods declared on the owner and its superclasses only.
         while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
            if (method != null) {
               pool[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               // An interface owner has no superclass; a class is resolved from a fixed key, its
               // result discarded, and the first pass ends.
               resolveClass(280021917405544L);
               break;
            }
         }

         // Second pass: the interfaces of each class on the chain, recursively, so an interface
         // method is found only when no class on the chain declares it.
         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                  if (method != null) {
                     pool[slot] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(280021917405544L);
            }
         }

         // Reports the owner, return type, name and parameter types of the method that was not
         // found.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(methodName)
            .append('(');

         for (int i = 0; i < paramTypes.length; i++) {
            message.append(paramTypes[i].getName());
            if (i + 1 < paramTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)entry;
      }
   }

   /**
    * Returns the first declared field with that exact name and type, or null.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Returns its argument, so throw wrapChecked(e) rethrows the same exception.
    */
   private static HookException wrapChecked(HookException e) {
      return e;
   }

   // The first character of the name selects the kind of member access the handle performs.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // Field kinds: 253 is an instance getter, 120 an instance setter and 207 a static getter;
         // the remaining field kind, 83, is a static setter. Every other kind resolves a method:
         // 245 virtual, 206 static, and anything else findSpecial with the owner as the calling
         // class.
         if (kind != 253 && kind != 120 && kind != 207 && kind != 83) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 245) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 206) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 253) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 120) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 207) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // Inserts an ignored long parameter at the last position of the site's type, where the
         // member key sits. For example, for a site type (Object,long)Object, a getter taking
         // Object gains a long at index 1.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception class, the member if one was resolved, and the
         // exception text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   public Sprite2(@Nullable CallSiteRef ref, double x, double y) {
      // A null reference gives entity id -1.
      this(ref != null ? ref.getSiteKey() : -1L, x, y);
   }

   /**
    * Run by the static initializer before any resolution. Slot 1 starts as int.class with its
    * names entry preset, so decodeSlot returns early for it and resolveClass returns it directly.
    */
   private static void initTables() {
      pool[0] = "";
      pool[1] = int.class;
      names[1] = "java/lang/Integer";
      pool[2] = "";
      pool[3] = "";
      pool[4] = "";
   }

   /**
    * Same search order as findFieldInHierarchy: declared methods first, then superinterfaces
    * recursively.
    */
   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Builds the call site with a temporary target.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // The temporary target is the handle from invokeHandle. It takes lookup, site, name and
         // type as its leading arguments, and the call's own arguments are collected into an
         // Object array; explicitCastArguments adapts it to the site type.
         MethodHandle collector = invokeHandle().asCollector(Object[].class, type.parameterCount());
         MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
         site.setTarget(MethodHandles.explicitCastArguments(bound, type));
         return site;
      } catch (Exception e) {
         // Setup failures report the name and type of the call site.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * The cast to T is erased, so a checked Throwable is thrown without being declared; the return
    * type lets callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
   /**
    * Holds either a linked value or the LinkageError that linking raised. Cell 0 holds the string
    * call site, cell 1 the bootstrap handle, and cell 2 the invoke handle.
    */
   private static final class LinkCell {
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs a cell only if the slot is empty, so when threads race, each one
       * returns the first stored cell, not necessarily its own.
       */
      static LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkCell(value, error));
         return cells.get(cell);
      }

      /**
       * A cached error is rethrown on every access, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap and checks that it returned a CallSite whose target type equals the
       * requested MethodType in arguments[2]. Errors pass through unchanged; anything else is
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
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

      /**
       * Requires at least two parameters with a Lookup first, then passes the bootstrap result
       * through an identity handle of the class in arguments[2], which converts it to that type.
       */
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

      /**
       * A LinkageError cause is returned as it is. Otherwise the later instanceof checks override
       * the earlier ones, the default is IncompatibleClassChangeError, and the cause is set to the
       * exception's cause, or to the exception itself if it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

      /**
       * Same erased-cast rethrow as sneakyThrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   /**
    * On first use, builds cell 0 by running the bootstrap handle with this class's lookup and the
    * (int,long)String type, then calls the site's current target with id and key.
    */
   private static String linkString(int id, long key) {
      LinkCell linked;
      if ((linked = LinkCell.cells.get(0)) == null) {
         try {
            linked = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int,long)String shape, which the String cast and the
         // primitive arguments provide.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Looks up a static method of this class with bootstrapType's signature and caches it, or the
    * LinkageError, in cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      LinkCell linked;
      if ((linked = LinkCell.cells.get(1)) == null) {
         try {
            linked = LinkCell.keep(
               1, MethodHandles.lookup().findStatic(Sprite2.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(1, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as bootstrapHandle, for invokeType's signature, cached in cell 2.
    */
   private static MethodHandle invokeHandle() {
      LinkCell linked;
      if ((linked = LinkCell.cells.get(2)) == null) {
         try {
            linked = LinkCell.keep(
               2, MethodHandles.lookup().findStatic(Sprite2.class, "", invokeType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(2, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkCell.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeType() {
      // Matches the leading lookup, site, name and type that bootstrap binds, followed by the
      // collected argument array.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   static {
      // Seeds the tables before any static method can read them.
      initTables();
   }
}
