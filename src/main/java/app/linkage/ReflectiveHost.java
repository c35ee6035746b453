/*
 * Wraps a ScalePanel child as a fixed 132 by 20 action: each draw copies this action's position
 * and size onto the child, and the child's listener is a CharForwarder built from this host and
 * the screen passed in. Beside it runs a lazy member-linking scheme. bootstrap makes a mutable
 * call site whose first call reaches bootstrapInvoke, which turns a long key into a field or
 * method handle and installs it as the site's target. Keys pick slots of constants and strings;
 * decodeIndex decodes a slot's text once, and the resolvers replace the slot with the loaded
 * class, field or method so later lookups return it directly.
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

public class ReflectiveHost extends Action {
   // Encoded member descriptors, replaced by the resolved class, field or method once looked up
   private static final Object[] constants = new Object[5];
   // Decoded descriptor text for each slot of constants
   private static final String[] strings = new String[5];
   /**
    * Built once per instance, and its text comes from decodeString, so the first host created also
    * creates the shared decoding call site in Linkage cell 0.
    */
   private ScalePanel delegate = new ScalePanel(decodeString(5884, 348950297245681L));

   static {
      // Fills the slots that decodeIndex and the resolvers read; it runs when the class is
      // initialised, so the slots are filled before any instance field such as delegate is built.
      initConstants();
   }

   /**
    * Runs on a site's first call with every call argument packed into args, whose last element is
    * the member key. The resolved handle becomes the site's target, cast to the site's type, so
    * later calls skip resolution. The current call is then completed by spreading args back over
    * the handle.
    */
   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         // The key is passed as a trailing long, and resolveHandle adds a matching ignored long
         // parameter, so the handle's arity equals args.length.
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // rethrow lets a checked Throwable from invoke leave unwrapped, so callers see the
         // original exception.
         throw rethrow(thrown);
      }
   }

   /**
    * Matches both the name and the exact field type, so two fields with the same name but
    * different types are not confused; it returns null when nothing in owner itself matches.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Static accessor for the child panel, taking the host as an argument.
    */
   static ScalePanel getDelegate(ReflectiveHost host) {
      return host.delegate;
   }

   @Override
   public void update() {
   }

   /**
    * The first character of name picks the kind of handle: field getters and setters for four
    * letters, and virtual, static or special method handles for the rest. Any lookup failure
    * becomes a RuntimeException naming the exception class, the member if one was found, and the
    * cause.
    */
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Object unused = null;
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         // 'R', 'X', 'K' and 'd' select field access, everything else a method
         if (kind != 'R'
            && kind != 'X'
            && kind != 'K'
            && kind != 'd') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00c2') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == '\u00eb') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'R') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 'X') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 'K') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               // Kind 'd' is the only remaining field case and gets a static setter.
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The extra long parameter sits last and is ignored, so the handle accepts the same
         // argument list as the call site, key included.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{long.class});
      } catch (Exception e) {
         // Field is tested first because only one of field and method is assigned before the
         // failure.
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
            .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
            .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   @Override
   public void release() {
   }

   /**
    * Loads the class named by the decoded text the first time, then stores the Class object in the
    * slot, so the next call with the same key skips Class.forName. A load failure becomes a
    * RuntimeException carrying only the cause's text.
    */
   private static Class resolveClass(long key) {
      Object unused = null;
      int index = decodeIndex(key);
      Object cached = constants[index];
      Object resolved;
      if (cached instanceof String) {
         try {
            Class loaded = Class.forName(strings[index]);
            constants[index] = loaded;
            resolved = (Object)loaded;
         } catch (Exception e) {
            throw new RuntimeException(e.toString());
         }
      } else {
         resolved = cached;
      }

      return (Class)resolved;
   }

   /**
    * The search order is declared fields of the current class, then its interfaces searched
    * recursively, then the superclass, stopping with a RuntimeException once java.lang.Object has
    * been checked. The first hit is cached in the slot.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = constants[index];
      if (cached instanceof String) {
         // descriptor: owner class key, field name and field type key, separated by char 8
         String descriptor = strings[index];
         int end = descriptor.indexOf(8);
         // Class keys inside a descriptor are written in base 36 and resolved through the same
         // slot mechanism, so they share the cache.
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         start = end + 1;
         // The field type key runs to the end of the descriptor, with no trailing separator,
         // unlike method descriptors.
         cached = resolveClass(Long.parseLong(descriptor.substring(start), 36));
         Class current = owner;

         while(true) {
            Field declared = findDeclaredField(current, name, (Class)cached);
            Object found;
            if (declared != null) {
               constants[index] = declared;
               found = (Object)declared;
               return (Field)found;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findField(interfaces[i], name, (Class)cached);
                  if (inherited != null) {
                     constants[index] = inherited;
                     found = (Object)inherited;
                     return (Field)found;
                  }
               }
            }

            // The check comes after the interfaces have been searched, so fields reachable through
            // the interfaces of java.lang.Object would still be found first.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(((Class)cached).getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            // An interface owner has no superclass; the walk continues from a class resolved
            // through a fixed key instead of ending.
            if (current == null) {
               current = resolveClass(259766110667026L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   @Override
   public void draw() {
      // Recomputed every frame, so moving or resizing this action moves the child on the next
      // draw; the child's height takes the actual height, not the fixed getHeight value.
      this.delegate.setX(this.getX());
      this.delegate.setY(this.getY());
      this.delegate.setWidth(this.getWidth());
      this.delegate.setHeight(this.getActualHeight());
   }

   /**
    * Lazily creates and caches the handle in Linkage cell 2 that bootstrap binds into each new
    * site. A failed lookup is stored as a LinkageError, so every later call throws the same error
    * rather than retrying.
    */
   private static MethodHandle linkHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(ReflectiveHost.class, "", linkType());
            linked = Linkage.keep(2, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType linkType() {
      // Must match bootstrapInvoke's parameter list exactly, or the static lookup fails.
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The first call builds a call site from bootstrapHandle and keeps it in cell 0. Every call,
    * this one included, invokes that site's target with key and seed. A failure while building the
    * site is stored and rethrown on each later call.
    */
   private static String decodeString(int key, long seed) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
            linked = Linkage.keep(0, site, null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         // Linkage.pass rethrows the Throwable unwrapped instead of wrapping it.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Parses the owner, the name and the type keys, then searches for a method with that exact
    * return type and parameter list: first declared methods up the superclass chain, then the
    * interfaces of each class in that chain. The first hit replaces the slot; otherwise a
    * RuntimeException spells out the expected signature.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = constants[index];
      if (cached instanceof String) {
         // descriptor: owner class key, method name, parameter type keys and return type key, separated by char 8
         String descriptor = strings[index];
         int end = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         // The count starts at -1 because the first pass only steps past the separator after the
         // name. Example: three type keys, each followed by a separator, give three passes that
         // find a separator and one that does not, so typeCount is 3 and there are two parameter
         // types.
         int typeCount = -1;
         int cursor = end;

         do {
            ++typeCount;
            ++cursor;
            cursor = descriptor.indexOf(8, cursor);
         } while(cursor > -1);

         // The last type key is the return type, so it is left out of the parameter array.
         Class[] parameterTypes = new Class[typeCount - 1];
         start = end + 1;

         // the last type read is the return type
         for(int i = 0; i < typeCount; ++i) {
            // Each type key is read up to the next separator, so method descriptors must end with
            // a separator after the return type key.
            end = descriptor.indexOf(8, start);
            cached = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterTypes.length) {
               parameterTypes[i] = (Class)cached;
            }

            start = end + 1;
         }

         Class current = owner;

         while(true) {
            // cached now holds the class resolved from the last type key, which is the return
            // type.
            Method declared = findDeclaredMethod(current, name, (Class)cached, parameterTypes.length, parameterTypes);
            Object found;
            if (declared != null) {
               constants[index] = declared;
               found = (Object)declared;
               return (Method)found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // An interface owner has no superclass, so the declared-method walk stops here and the
            // interface search below takes over.
            if (current == null) {
               current = resolveClass(259766110667026L);
               break;
            }
         }

         Class searched = owner;

         while(true) {
            Class[] interfaces;
            Method inherited;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  inherited = findMethod(interfaces[i], name, (Class)cached, parameterTypes.length, parameterTypes);
                  if (inherited != null) {
                     constants[index] = inherited;
                     Object found = (Object)inherited;
                     return (Method)found;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            // Every class on the superclass chain has its interfaces checked, so a method
            // inherited through a superclass's interface is found too.
            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass(259766110667026L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(((Class)cached).getName()).append(' ').append(name).append('(');

         for(int i = 0; i < parameterTypes.length; ++i) {
            buffer.append(parameterTypes[i].getName());
            if (i + 1 < parameterTypes.length) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      } else {
         return (Method)cached;
      }
   }

   /**
    * Fixed size, independent of the child's own size; the child is instead sized to this action in
    * draw.
    */
   @Override
   public double getWidth() {
      return 132.0;
   }

   @Override
   public double getHeight() {
      return 20.0;
   }

   /**
    * The child is registered as this action's only child, so input and drawing reach it through
    * the parent hierarchy.
    */
   public ReflectiveHost(MenuScreen3 modGui) {
      this.delegate.setListener(new CharForwarder(this, modGui));
      this.addChildren(new Action[]{this.delegate});
   }

   /**
    * Same lazy, first-stored-wins caching as linkHandle, using Linkage cell 1 for the handle that
    * decodeString passes to Linkage.site.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(ReflectiveHost.class, "", bootstrapType());
            linked = Linkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The new site's first target is linkHandle with lookup, site, name and type bound in front and
    * the call's own arguments collected into one Object[]. So the first call reaches
    * bootstrapInvoke, which then replaces this target.
    */
   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle()
            .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         // The message carries the site name and type, and the cause is kept.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
            .append(type.toString()).toString(), e);
      }
   }

   /**
    * Needs an exact match of name, return type, parameter count and every parameter type by
    * identity, so a subclass or boxed type does not match. Only methods declared in owner itself
    * are checked.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == parameterCount) {
               int i = 0;
               while (true) {
                  if (i >= parameterCount) {
                     return method;
                  }

                  if (actualTypes[i] != parameterTypes[i]) {
                     break;
                  }

                  ++i;
               }
            }
         }
      }

      return null;
   }

   /**
    * Searches owner's declared fields, then each interface depth first, with no superclass step;
    * resolveField does the superclass walk itself.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }

      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for(int i = 0; i < interfaces.length; ++i) {
            Field inherited = findField(interfaces[i], name, type);
            if (inherited != null) {
               return inherited;
            }
         }
      }

      return null;
   }

   /**
    * Same depth-first interface search as findField, for methods.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }

      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for(int i = 0; i < interfaces.length; ++i) {
            Method inherited = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (inherited != null) {
               return inherited;
            }
         }
      }

      return null;
   }

   /**
    * Must match decodeString's invokeExact call of (int, long) returning String; otherwise
    * invokeExact throws WrongMethodTypeException.
    */
   private static MethodType decodeType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * The unchecked cast to T compiles, but it is erased at run time, so the original Throwable is
    * thrown as is and the declared return value is never produced.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   @Override
   public void handleInput(InputEvent event) {
   }

   // Decodes the descriptor in the slot selected by the key's top bits, once, into strings
   private static int decodeIndex(long key) {
      // The top bits of the key give the slot index, and bits 42 to 47 choose one of 64 offsets;
      // selector 63 falls to the default.
      int index = (int)(key >>> 46);
      if (strings[index] != null) {
         return index;
      } else {
         Object cached = constants[index];
         // A slot that already holds a resolved class, field or method needs no decoding.
         if (!(cached instanceof String)) {
            return index;
         } else {
            byte shift;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 52;
                  break;
               case 1:
                  shift = 26;
                  break;
               case 2:
                  shift = 38;
                  break;
               case 3:
                  shift = 16;
                  break;
               case 4:
                  shift = 17;
                  break;
               case 5:
                  shift = 39;
                  break;
               case 6:
                  shift = 34;
                  break;
               case 7:
                  shift = 60;
                  break;
               case 8:
                  shift = 0;
                  break;
               case 9:
                  shift = 43;
                  break;
               case 10:
                  shift = 53;
                  break;
               case 11:
                  shift = 42;
                  break;
               case 12:
                  shift = 6;
                  break;
               case 13:
                  shift = 23;
                  break;
               case 14:
                  shift = 59;
                  break;
               case 15:
                  shift = 19;
                  break;
               case 16:
                  shift = 5;
                  break;
               case 17:
                  shift = 56;
                  break;
               case 18:
                  shift = 25;
                  break;
               case 19:
                  shift = 8;
                  break;
               case 20:
                  shift = 54;
                  break;
               case 21:
                  shift = 46;
                  break;
               case 22:
                  shift = 13;
                  break;
               case 23:
                  shift = 15;
                  break;
               case 24:
                  shift = 57;
                  break;
               case 25:
                  shift = 32;
                  break;
               case 26:
                  shift = 12;
                  break;
               case 27:
                  shift = 27;
                  break;
               case 28:
                  shift = 2;
                  break;
               case 29:
                  shift = 4;
                  break;
               case 30:
                  shift = 49;
                  break;
               case 31:
                  shift = 47;
                  break;
               case 32:
                  shift = 11;
                  break;
               case 33:
                  shift = 50;
                  break;
               case 34:
                  shift = 44;
                  break;
               case 35:
                  shift = 62;
                  break;
               case 36:
                  shift = 45;
                  break;
               case 37:
                  shift = 1;
                  break;
               case 38:
                  shift = 10;
                  break;
               case 39:
                  shift = 41;
                  break;
               case 40:
                  shift = 63;
                  break;
               case 41:
                  shift = 61;
                  break;
               case 42:
                  shift = 33;
                  break;
               case 43:
                  shift = 58;
                  break;
               case 44:
                  shift = 24;
                  break;
               case 45:
                  shift = 9;
                  break;
               case 46:
                  shift = 51;
                  break;
               case 47:
                  shift = 37;
                  break;
               case 48:
                  shift = 35;
                  break;
               case 49:
                  shift = 18;
                  break;
               case 50:
                  shift = 40;
                  break;
               case 51:
                  shift = 14;
                  break;
               case 52:
                  shift = 7;
                  break;
               case 53:
                  shift = 29;
                  break;
               case 54:
                  shift = 55;
                  break;
               case 55:
                  shift = 48;
                  break;
               case 56:
                  shift = 22;
                  break;
               case 57:
                  shift = 20;
                  break;
               case 58:
                  shift = 31;
                  break;
               case 59:
                  shift = 3;
                  break;
               case 60:
                  shift = 30;
                  break;
               case 61:
                  shift = 28;
                  break;
               case 62:
                  shift = 36;
                  break;
               default:
                  shift = 21;
            }

            byte offset = shift;
            int[] masks = new int[6];

            for(int i = 0; i < masks.length; ++i) {
               // Six 7-bit fields from the low 42 bits become the masks, each minus the offset and
               // wrapped into 0 to 127. Example: a field of 5 with an offset of 20 gives -15, plus
               // 128, so 113.
               byte mask = (byte)((int)(key >>> 7 * (5 - i) & 127L) - offset);
               if (mask < 0) {
                  mask += 128;
               }

               masks[i] = mask;
            }

            char[] chars = ((String)cached).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               // The masks repeat every six characters. The first zero mask stops decoding,
               // leaving the remaining characters unchanged.
               int mask = masks[i % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // Stored in strings, so later keys for this slot return at the early check without
            // decoding again.
            strings[index] = new String(chars);
            return index;
         }
      }
   }

   @Override
   public void activate() {
   }

   private static void initConstants() {
      constants[0] = "";
      // Slot 1 holds a class from the start, so resolveClass returns it without loading anything.
      constants[1] = int.class;
      strings[1] = "java/lang/Integer";
      constants[2] = "";
      constants[3] = "";
      constants[4] = "";
   }

   /**
    * Holds the results of the three lazy setups, indexed 0 for the decoding site, 1 for the
    * bootstrap handle and 2 for the link handle. Each result is either a value or the error it
    * failed with.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first result for a cell, so under a race every caller gets
         // the same object back.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      Object get() {
         if (this.error != null) {
            // A stored failure is rethrown on every access, so a failed setup is not retried.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               // arguments[2] is the MethodType requested for the site, so a bootstrap that
               // returns a site of another type is rejected.
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }

               return (CallSite)made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               // identity on the requested class casts the bootstrap result to that class, or
               // throws if it does not fit.
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         // A LinkageError already present as the cause is reused as is; otherwise the exception is
         // mapped onto the matching LinkageError subtype.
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

            // The new error's cause is the exception's own cause when present, or else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
