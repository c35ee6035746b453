/*
 * Provides a panel that lists modules whose names contain a search query, placing each match in a
 * ToolbarSlot, and it also links its own members at run time through method handles. Named members
 * are found from keys: decodeIndex turns a key into a cache index and a readable spec,
 * resolveClass, resolveField and resolveMethod look the spec up by reflection, and memberCache
 * keeps the results. bootstrap builds call sites whose first call goes through linkAndInvoke and
 * resolveHandle, and then rebinds the site to the resolved handle. The Linkage cells keep each
 * lazily built handle or call site, or the error from building it.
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

public class ModuleSearchPanel extends GamePanel {
   private MainScreen inputHandler;

   @Override
   public void onTick() {
   }

   public void searchAndRun(String query) {
      // Earlier results are cleared first, so a null or empty query leaves the panel with no
      // slots.
      this.resetResults();
      ModuleManager2.menuController = null;
      // One character is enough to search; a null query is caught here before any toLowerCase
      // call.
      if (query != null && query.length() >= 1) {
         for (Module module : AppController.current.getModuleManager().getModules()) {
            // Modules in swatchC, the category this panel passes to its super constructor, are
            // never listed.
            if (!module.getCategory().equals(ModuleCategory.swatchC)) {
               // Matching is a case-insensitive substring test, so the query "spr" matches a
               // module named "Sprint".
               if (module.getName().toLowerCase().contains(query.toLowerCase())) {
                  ToolbarSlot slot = new ToolbarSlot(this, module);
                  // The slot is added as a child before its items are rebuilt.
                  this.addChild(slot, new Object[0]);
                  slot.rebuildItems();
               }
            }
         }
      }
   }

   public ModuleSearchPanel() {
      // The panel belongs to swatchC, which searchAndRun skips when listing modules.
      super(ModuleCategory.swatchC);
      this.setPalette(Palette.DEFAULT);
      this.getPanel().setScrollable(false);
      this.getPanel().setTitle(decodeString(8272, 331991177665678L));
      this.active = false;
      // The MainScreen gets this panel and becomes its content; getInputHandler returns the same
      // instance.
      this.inputHandler = new MainScreen(this);
      this.setContent(this.inputHandler);
   }

   // Resolved classes, fields and methods, keyed by index; entries start out as encoded names.
   private static final Object[] memberCache = new Object[5];
   // Decoded names for the entries of memberCache.
   private static final String[] decodedNames = new String[5];

   static {
      // initCache must run before any key is resolved, because decodeIndex and the resolve methods
      // read the entries it fills.
      initCache();
   }

   /**
    * Returns the exception unchanged, so the catch blocks that throw its result rethrow the
    * original RenderException.
    */
   private static RenderException passException(RenderException exception) {
      return exception;
   }

   @Override
   public void onLayout() {
      try {
         // centerView sets Y to exactly 7.0, so after one move later layouts do nothing until
         // something changes Y.
         if (this.getY() != 7.0) {
            this.centerView();
            return;
         }
      } catch (RenderException exception) {
         throw passException(exception);
      }
   }

   public void centerView() {
      // Horizontal position is screen width divided by four times the scale factor, minus half the
      // panel width; for width 1920, scale 2 and panel width 100 this gives 1920 / 8 - 50 = 190.
      this.moveTo(Settings.getScreenWidth() / (4.0 * AppController.current.getDisplay().getScaleFactor()) - this.getWidth() / 2.0, 7.0);
   }

   @Override
   public void step() {
   }

   @Override
   public String getTitle() {
      return decodeTitle(8273, 331991177665678L);
   }

   public MainScreen getInputHandler() {
      return this.inputHandler;
   }

   @Override
   public boolean isAvailable() {
      try {
         // Available when the mode setting equals primaryAnim or blur is enabled; only when the
         // mode differs and blur is off does this return false.
         return !ModuleManager2.instance.modeSetting.getValue().equals(ModuleManager2.instance.primaryAnim)
            && !ModuleManager2.instance.blurSetting.isEnabled()
            ? false
            : true;
      } catch (RenderException exception) {
         throw passException(exception);
      }
   }

   @Override
   public void updateContent() {
   }

   // Decodes the name selected by the key's top bits once, using a mask derived from the rest of the key.
   private static int decodeIndex(long key) {
      // The top 18 bits of the key pick the slot in memberCache and decodedNames.
      int index = (int)(key >>> 46);
      // A name already decoded, including the one initCache presets, is not decoded again.
      if (decodedNames[index] != null) {
         return index;
      } else {
         Object entry = memberCache[index];
         // Once the entry holds a resolved Class, Field or Method, there is nothing left to
         // decode.
         if (!(entry instanceof String)) {
            return index;
         } else {
            // Six bits taken from above bit 42 choose an offset from the table below; a selector
            // of 63 falls to the default offset of 5.
            int selector = (int)(key >>> 42 & 63L);
            int offset;
            switch (selector) {
               case 0:
                  offset = 33;
                  break;
               case 1:
                  offset = 6;
                  break;
               case 2:
                  offset = 44;
                  break;
               case 3:
                  offset = 34;
                  break;
               case 4:
                  offset = 46;
                  break;
               case 5:
                  offset = 2;
                  break;
               case 6:
                  offset = 59;
                  break;
               case 7:
                  offset = 11;
                  break;
               case 8:
                  offset = 48;
                  break;
               case 9:
                  offset = 4;
                  break;
               case 10:
                  offset = 30;
                  break;
               case 11:
                  offset = 37;
                  break;
               case 12:
                  offset = 29;
                  break;
               case 13:
                  offset = 61;
                  break;
               case 14:
                  offset = 25;
                  break;
               case 15:
                  offset = 57;
                  break;
               case 16:
                  offset = 41;
                  break;
               case 17:
                  offset = 47;
                  break;
               case 18:
                  offset = 53;
                  break;
               case 19:
                  offset = 39;
                  break;
               case 20:
                  offset = 12;
                  break;
               case 21:
                  offset = 20;
                  break;
               case 22:
                  offset = 16;
                  break;
               case 23:
                  offset = 10;
                  break;
               case 24:
                  offset = 63;
                  break;
               case 25:
                  offset = 24;
                  break;
               case 26:
                  offset = 38;
                  break;
               case 27:
                  offset = 40;
                  break;
               case 28:
                  offset = 19;
                  break;
               case 29:
                  offset = 7;
                  break;
               case 30:
                  offset = 32;
                  break;
               case 31:
                  offset = 13;
                  break;
               case 32:
                  offset = 14;
                  break;
               case 33:
                  offset = 0;
                  break;
               case 34:
                  offset = 56;
                  break;
               case 35:
                  offset = 54;
                  break;
               case 36:
                  offset = 21;
                  break;
               case 37:
                  offset = 28;
                  break;
               case 38:
                  offset = 22;
                  break;
               case 39:
                  offset = 26;
                  break;
               case 40:
                  offset = 52;
                  break;
               case 41:
                  offset = 35;
                  break;
               case 42:
                  offset = 45;
                  break;
               case 43:
                  offset = 43;
                  break;
               case 44:
                  offset = 27;
                  break;
               case 45:
                  offset = 36;
                  break;
               case 46:
                  offset = 51;
                  break;
               case 47:
                  offset = 58;
                  break;
               case 48:
                  offset = 8;
                  break;
               case 49:
                  offset = 31;
                  break;
               case 50:
                  offset = 3;
                  break;
               case 51:
                  offset = 55;
                  break;
               case 52:
                  offset = 50;
                  break;
               case 53:
                  offset = 15;
                  break;
               case 54:
                  offset = 60;
                  break;
               case 55:
                  offset = 17;
                  break;
               case 56:
                  offset = 42;
                  break;
               case 57:
                  offset = 62;
                  break;
               case 58:
                  offset = 1;
                  break;
               case 59:
                  offset = 9;
                  break;
               case 60:
                  offset = 49;
                  break;
               case 61:
                  offset = 23;
                  break;
               case 62:
                  offset = 18;
                  break;
               default:
                  offset = 5;
            }

            // Six mask values come from six 7-bit groups of the key, highest group first.
            int[] mask = new int[6];

            for (int i = 0; i < mask.length; i++) {
               // Each group minus the offset wraps into 0 to 127; a group of 1 with offset 2 gives
               // -1, which becomes 127.
               int value = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if (value < 0) {
                  value += 128;
               }

               mask[i] = value;
            }

            char[] chars = ((String)entry).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               // Mask values repeat in a cycle of six, so character 7 uses mask[1].
               int bits = mask[i % mask.length];
               // A zero mask value stops the loop, leaving that character and all after it as they
               // are.
               if (bits == 0) {
                  break;
               }

               chars[i] ^= bits;
            }

            // The decoded text is stored beside the still-unresolved entry; the resolve methods
            // replace the entry itself later.
            decodedNames[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Matches both name and exact field type, so a field with the right name but another type is
    * passed over.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Searches the class and then, depth first, each interface it extends, returning the first
    * match.
    */
   private static Field findInterfaceField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field found = findInterfaceField(interfaces[i], name, type);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object entry = memberCache[index];
      if (entry instanceof String) {
         // The spec holds a base-36 owner key, a separator of char 8, the field name, another
         // separator, and a base-36 type key.
         String spec = decodedNames[index];
         int start = spec.indexOf(8);
         // Nested keys are resolved through resolveClass, so they are decoded and cached in their
         // own slots.
         Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int end = spec.indexOf(8, start);
         String fieldName = spec.substring(start, end);
         end++;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));

         Class current = owner;
         // Walks up the superclass chain, checking declared fields and then interface fields at
         // each level.
         while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
               // Caching the Field replaces the spec, so later calls with the same key return it
               // at once.
               memberCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field found = findInterfaceField(interfaces[i], fieldName, fieldType);
                  if (found != null) {
                     memberCache[index] = found;
                     return found;
                  }
               }
            }

            // The search ends with a RuntimeException once java.lang.Object has been checked
            // without a match.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A class with no superclass, such as an interface, continues from the class given by
            // a fixed key, which is then checked before the Object test ends the walk.
            if (current == null) {
               current = resolveClass(235984305724925L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object entry = memberCache[index];

      try {
         if (entry instanceof String) {
            // Class.forName failures are rethrown as a RuntimeException carrying only the text of
            // the original exception.
            Class type = Class.forName(decodedNames[index]);
            memberCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      // Entries that are not strings, such as the preset int.class, are returned as they are.
      return (Class)entry;
   }

   /**
    * Both the return type and every parameter type must match exactly; a loop that stops before
    * paramCount means a mismatch.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameters = method.getParameterTypes();
            if (parameters.length == paramCount) {
               int i;
               for (i = 0; i < paramCount && parameters[i] == paramTypes[i]; i++) {
               }

               if (i >= paramCount) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Method findInterfaceMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method found = findInterfaceMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object entry = memberCache[index];
      if (entry instanceof String) {
         // The spec has an owner key and a method name, followed by type keys that each end with a
         // separator of char 8; the last type key is the return type.
         String spec = decodedNames[index];
         int start = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int end = spec.indexOf(8, start);
         String methodName = spec.substring(start, end);
         int typeCount = -1;
         int position = end;

         // Counts the separators after the name; for a spec laid out as owner, name, key p, key r,
         // each ending in a separator, typeCount is 2 and paramCount is 1.
         do {
            typeCount++;
            position++;
         } while ((position = spec.indexOf(8, position)) > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         // The last type in the list is the return type.
         Class returnType = null;
         int from = end + 1;

         for (int i = 0; i < typeCount; i++) {
            int next = spec.indexOf(8, from);
            // Each key is resolved in turn; the value left after the last pass is the return type.
            returnType = resolveClass(Long.parseLong(spec.substring(from, next), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            from = next + 1;
         }

         Class current = owner;
         // The first pass checks declared methods up the superclass chain and stops at
         // java.lang.Object or a class with no superclass.
         while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
            if (method != null) {
               memberCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(235984305724925L);
               break;
            }
         }

         // The second pass starts again from the owner and checks interfaces at each level of the
         // chain.
         current = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findInterfaceMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                  if (method != null) {
                     memberCache[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(235984305724925L);
            }
         }

         // Neither pass found a match, so the error lists owner, return type, name and the
         // parameter types separated by commas.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
         int i = 0;

         while (i < paramCount) {
            message.append(paramTypes[i].getName());
            if (++i < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)entry;
      }
   }

   private static void initCache() {
      Object[] cache = memberCache;
      // Slots 0, 2, 3 and 4 start as strings, so they are decoded and resolved on first use.
      cache[0] = "";
      // Slot 1 holds a Class from the start and has its name preset, so decodeIndex and
      // resolveClass return it without decoding.
      cache[1] = int.class;
      decodedNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         // The last call argument is the Long key that selects the member to link.
         MethodHandle handle = resolveHandle(lookup, site, name, type, (Long)args[args.length - 1]);
         // Rebinding the call site means later calls run the resolved handle directly and skip
         // this method.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The first call is still served here by spreading the collected arguments over the new
         // handle.
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // Any Throwable, checked ones included, is rethrown unchanged through rethrow.
         throw rethrow(thrown);
      }
   }

   // The first character of the call site name selects the kind of member handle to build.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // The numeric code of the first character picks the handle kind: four codes make field
      // getters or setters, 89 a virtual call, 113 a static call, and any other code a special
      // call with the owner as caller.
      char kind = name.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         if (kind == 239 || kind == 70 || kind == 228 || kind == 78) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 239) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 70) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 228) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 89) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == 113) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         // A long parameter is added at the last position so the handle accepts and ignores the
         // trailing key that each call site passes.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ");
         // The message names the field or method if one was resolved before the failure.
         message.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
         message.append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The site's first target collects all arguments into an Object[] and passes them, with the
      // bound lookup, site, name and type, to the invoker handle.
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector packs every call-site parameter, including the trailing key, into one
         // array, which linkAndInvoke expects.
         MethodHandle handle = invokerHandle().asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Throws any Throwable without declaring it; the RuntimeException return type lets callers
    * write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static MethodHandle invokerHandle() {
      // Cell 0 keeps the invoker handle, so the reflective lookup runs once and a lookup failure
      // is thrown again on every later call.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The static method looked up on this class must match invokerType, the shape of
            // linkAndInvoke.
            linked = Linkage.keep(0, MethodHandles.lookup().findStatic(ModuleSearchPanel.class, "", invokerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(0, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokerType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String decodeString(int code, long key) {
      // Cell 1 keeps a call site built through bootstrapHandle with the (int, long) to String
      // type.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      try {
         // invokeExact needs the exact types, so the arguments stay int and long and the result is
         // cast to String.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         // Errors from the call site reach the caller unchanged, without being wrapped.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 2 keeps the bootstrap handle, which decodeString and decodeTitle share.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ModuleSearchPanel.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType decodeType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   private static String decodeTitle(int code, long key) {
      // Cell 3 keeps a separate call site from cell 1, built the same way, so the title text links
      // on its own.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked values, each kept once per cell together with any linkage failure.
   private static final class Linkage {
      /**
       * Four cells: 0 for the invoker handle, 1 and 3 for the two text call sites, and 2 for the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored value when threads race, and every caller gets
         // back whatever the cell holds.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A failed link stays failed: every call to get throws the same stored error.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments must hold the lookup, name and type in that order, because index 2 is compared
       * with the target type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = (Object)bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               // A call site whose target type differs from the requested type is rejected with
               // WrongMethodTypeException.
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Only bootstraps that take at least two parameters and a Lookup first are accepted.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = (Object)bootstrap.invokeWithArguments(arguments);
               // The result is passed through an identity handle for the class in arguments[2],
               // which casts it to that type.
               return MethodHandles.identity((Class)arguments[2]).invoke(made);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is returned directly instead of being wrapped.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // The checks run in order, so a NoSuchFieldException ends as NoSuchFieldError and any
            // other type falls back to IncompatibleClassChangeError.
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

            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Works like rethrow: it throws any Throwable unchecked, and the return type lets callers
       * write throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
