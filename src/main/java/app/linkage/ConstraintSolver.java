/*
 * Runs a layout task that places a shadow painter in the menu and then recolours and marks each
 * child of the icon label. The same class also links dynamic call sites to fields and methods by
 * reflection. bootstrapCallSite makes a site whose first target collects the call's arguments for
 * the static method found by linkHandle. invokeBootstrap turns a trailing long key into a field or
 * method handle, installs it as the site's target and runs it once. Keys become members through
 * decodeIndex, loadClass, resolveField and resolveMethod, which store each result in the shared
 * cache array so later lookups skip the work.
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
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ConstraintSolver implements Task2 {
   /**
    * Menu the painter is laid into; its width, and its height less the scroll bar's height, size
    * the painter.
    */
   final Menu world;
   /**
    * Unmasked symbol per slot, filled by decodeIndex; a non-null entry means that slot needs no
    * more unmasking.
    */
   private static final String[] symbols;
   /**
    * Its children are the components that run recolours and passes to propagate.
    */
   final IconLabel bodies;
   /**
    * Per-slot value shared by the resolvers: a String until the slot is resolved, then the Class,
    * Field or Method that replaces it.
    */
   private static final Object[] cache;

   static {
      // Both arrays must exist before initStrings fills them; a key whose top bits give an index
      // above 4 fails with an index error.
      cache = new Object[5];
      symbols = new String[5];
      initStrings();
   }

   /**
    * Slot 1 starts out resolved, holding int.class with its symbol already set, so decodeIndex
    * returns at once and loadClass hands back that class; the other slots hold strings and count
    * as unresolved.
    */
   private static void initStrings() {
      cache[0] = "";
      cache[1] = int.class;
      symbols[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Marks the component and, depth first, every descendant as dirty with both deltas set to the
    * same width; recursion depth equals the depth of the tree.
    */
   private void propagate(Component2 component, double width) {
      component.setDirty(true);
      component.setDeltaX(width);
      component.setDeltaY(width);
      Iterator children = component.getChildren().iterator();

      while(children.hasNext()) {
         Component2 child = (Component2)children.next();
         this.propagate(child, width);
      }

   }

   // The decoded symbol holds the owner class key, the field name and the field type key, separated by char 8
   private static Field resolveField(long key) {
      // decodeIndex must run first: it yields the slot and makes sure symbols holds the unmasked
      // descriptor read below.
      int index = decodeIndex(key);
      Object cached = cache[index];
      if (!(cached instanceof String)) {
         // A non-String slot was resolved earlier, so the stored Field is returned without
         // parsing.
         return (Field)cached;
      } else {
         String descriptor = symbols[index];
         int start = descriptor.indexOf(8);
         // Class keys are written in base 36, so a key text of "z" parses to 35.
         Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);

         ++end;
         Class type = loadClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         // Walks the superclass chain from the owner; each class's own declared fields are tried
         // first, then its interfaces depth first, and the first match is cached in the slot.
         while(true) {
            Field field = findFieldExact(current, name, type);
            if (field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                  if (inherited != null) {
                     cache[index] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching java.lang.Object with no match ends the search with a RuntimeException
            // naming owner, type and field.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            // A null superclass, as for an interface owner, moves the walk to the class under a
            // fixed key instead of stopping.
            if ((current = current.getSuperclass()) == null) {
               current = loadClass(281296513443079L);
            }
         }
      }
   }

   /**
    * The last argument is the long member key. After linking, the site's target becomes the member
    * handle cast to the site type, so later calls skip this path, while this first call is served
    * by spreading the same arguments into the new handle.
    */
   private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = createHandle(lookup, site, kind, type, (Long)arguments[arguments.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Passes the throwable on unchanged, so checked exceptions from the member reach the
         // caller unwrapped.
         throw rethrow(thrown);
      }
   }

   /**
    * Tries the type's own declared fields, then each of its interfaces in order, recursively,
    * returning the first hit; superclasses are not followed here.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findFieldExact(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   // The first char of kind selects field getter/setter, static getter/setter, or virtual/static/special method
   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char op = kind.charAt(0);
      Object member = null;
      Field field = null;
      Method method = null;

      try {
         Class owner;
         MethodHandle handle;
         // Char codes 242, 118, 72 and 237 pick a field handle. Any other code resolves a method,
         // where 226 means virtual, 100 static and any remaining code a special call with the
         // owner as caller class.
         if (op != 242 && op != 118 && op != 72 && op != 237) {
            method = resolveMethod(key);
            owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (op == 226) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (op == 100) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (op == 242) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (op == 118) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (op == 72) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         }

         // The site type ends with the long key, which the member does not take, so a long
         // parameter is dropped at that last position; a getter of type (Obj)int becomes
         // (Obj,long)int.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   ConstraintSolver(Menu world, IconLabel bodies) {
      this.world = world;
      this.bodies = bodies;
   }

   /**
    * Matches only methods declared by this exact class, by name, identical return type and
    * identical parameter types in order; subtypes do not match, and the first match in
    * getDeclaredMethods order is returned.
    */
   private static Method findMethodExact(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method;
         if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameters = method.getParameterTypes();
            if (parameters.length == parameterCount) {
               boolean matches = true;

               for(int j = 0; j < parameterCount; ++j) {
                  if (parameters[j] != parameterTypes[j]) {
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
    * Declared fields only, matched by name and identical type; inherited fields are left to the
    * callers' walks.
    */
   private static Field findFieldExact(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field;
         if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Loads the class by the slot's unmasked symbol on first use and caches it; a slot already
    * holding a non-String is cast to Class as is. Loading errors are rethrown as a
    * RuntimeException carrying the original exception's text but not the exception itself.
    */
   private static Class loadClass(long key) {
      Object loaded = null;
      int index = decodeIndex(key);
      Object cached = cache[index];

      try {
         if (cached instanceof String) {
            loaded = Class.forName(symbols[index]);
            cache[index] = loaded;
            return (Class)loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   private static RenderException unwrap(RenderException e) {
      return e;
   }

   // The decoded symbol holds the owner class key, the method name, then the parameter type keys and the return type key, each ended by char 8
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      if (!(cached instanceof String)) {
         return (Method)cached;
      }

      String descriptor = symbols[index];
      int start = descriptor.indexOf(8);
      Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36));
      ++start;
      int end = descriptor.indexOf(8, start);
      String name = descriptor.substring(start, end);

      // Counts the type keys after the name: each char 8 past the name's end adds one, and count
      // starts at -1 to offset the final indexOf miss. Two parameter keys plus a return key give
      // count 3.
      int count;
      int found;
      int position = end;
      for(count = -1; (found = position++) > -1; ++count) {
         position = descriptor.indexOf(8, position);
      }

      // The last key is the return type, so the parameter array holds count - 1 entries; count 1
      // means no parameters.
      Class[] parameterTypes = new Class[count - 1];
      Class returnType = null;
      position = end + 1;

      // Every key is loaded in order; returnType ends as the last one and each earlier one fills
      // the parameter array.
      for(int i = 0; i < count; ++i) {
         int next = descriptor.indexOf(8, position);
         String encoded = descriptor.substring(position, next);
         returnType = loadClass(Long.parseLong(encoded, 36));
         if (i < count - 1) {
            parameterTypes[i] = returnType;
         }

         position = next + 1;
      }

      Class current = owner;

      // First pass searches only classes on the superclass chain, so a method declared on any
      // class of the chain wins over one found through interfaces.
      while(true) {
         Method method = findMethodExact(current, name, returnType, count - 1, parameterTypes);
         if (method != null) {
            cache[index] = method;
            return method;
         }

         if (current.getName().equals("java.lang.Object")) {
            break;
         }

         // A null superclass swaps in the class under the fixed key and ends this pass without
         // searching it.
         if ((current = current.getSuperclass()) == null) {
            current = loadClass(281296513443079L);
            break;
         }
      }

      // Second pass restarts at the owner and searches each chain class's interfaces depth first,
      // caching the first match. Reaching java.lang.Object with no match throws a RuntimeException
      // listing return type, name and parameter types.
      current = owner;

      while(true) {
         Class[] interfaces;
         if ((interfaces = current.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, count - 1, parameterTypes);
               if (inherited != null) {
                  cache[index] = inherited;
                  return inherited;
               }
            }
         }

         if (current.getName().equals("java.lang.Object")) {
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for(int i = 0; i < count - 1; ++i) {
               message.append(parameterTypes[i].getName());
               if (i + 1 < count - 1) {
                  message.append(", ");
               }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
         }

         // As in the field search, a null superclass continues the walk from the fixed-key class.
         if ((current = current.getSuperclass()) == null) {
            current = loadClass(281296513443079L);
         }
      }
   }

   // Takes the slot index from the key's top bits and unmasks that slot's symbol once, using a mask derived from the key
   private static int decodeIndex(long key) {
      // The top 18 bits of the key select the slot; a key of 3L << 46 names slot 3.
      int index = (int)(key >>> 46);
      // Unmasking happens once per slot: an existing symbol, or a slot already resolved to a
      // non-String, returns the index untouched.
      if (symbols[index] != null) {
         return index;
      } else {
         Object encoded = cache[index];
         if (!(encoded instanceof String)) {
            return index;
         } else {
            int shift = 0;
            // Bits 42 to 47 pick one of 64 shifts; values 0 to 62 each have a case and 63 takes
            // the default, so value 3 gives shift 50.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 30;
               break;
            case 1:
               shift = 38;
               break;
            case 2:
               shift = 25;
               break;
            case 3:
               shift = 50;
               break;
            case 4:
               shift = 10;
               break;
            case 5:
               shift = 48;
               break;
            case 6:
               shift = 15;
               break;
            case 7:
               shift = 5;
               break;
            case 8:
               shift = 16;
               break;
            case 9:
               shift = 33;
               break;
            case 10:
               shift = 17;
               break;
            case 11:
               shift = 46;
               break;
            case 12:
               shift = 47;
               break;
            case 13:
               shift = 37;
               break;
            case 14:
               shift = 3;
               break;
            case 15:
               shift = 32;
               break;
            case 16:
               shift = 19;
               break;
            case 17:
               shift = 61;
               break;
            case 18:
               shift = 9;
               break;
            case 19:
               shift = 6;
               break;
            case 20:
               shift = 57;
               break;
            case 21:
               shift = 58;
               break;
            case 22:
               shift = 14;
               break;
            case 23:
               shift = 20;
               break;
            case 24:
               shift = 18;
               break;
            case 25:
               shift = 1;
               break;
            case 26:
               shift = 45;
               break;
            case 27:
               shift = 11;
               break;
            case 28:
               shift = 42;
               break;
            case 29:
               shift = 43;
               break;
            case 30:
               shift = 8;
               break;
            case 31:
               shift = 12;
               break;
            case 32:
               shift = 63;
               break;
            case 33:
               shift = 7;
               break;
            case 34:
               shift = 31;
               break;
            case 35:
               shift = 22;
               break;
            case 36:
               shift = 28;
               break;
            case 37:
               shift = 55;
               break;
            case 38:
               shift = 24;
               break;
            case 39:
               shift = 53;
               break;
            case 40:
               shift = 27;
               break;
            case 41:
               shift = 21;
               break;
            case 42:
               shift = 51;
               break;
            case 43:
               shift = 49;
               break;
            case 44:
               shift = 44;
               break;
            case 45:
               shift = 0;
               break;
            case 46:
               shift = 60;
               break;
            case 47:
               shift = 56;
               break;
            case 48:
               shift = 34;
               break;
            case 49:
               shift = 52;
               break;
            case 50:
               shift = 29;
               break;
            case 51:
               shift = 36;
               break;
            case 52:
               shift = 39;
               break;
            case 53:
               shift = 4;
               break;
            case 54:
               shift = 2;
               break;
            case 55:
               shift = 23;
               break;
            case 56:
               shift = 41;
               break;
            case 57:
               shift = 26;
               break;
            case 58:
               shift = 54;
               break;
            case 59:
               shift = 62;
               break;
            case 60:
               shift = 40;
               break;
            case 61:
               shift = 13;
               break;
            case 62:
               shift = 35;
               break;
            default:
               shift = 59;
            }

            int offset = shift;
            int[] mask = new int[6];

            // The low 42 bits give six 7-bit groups, highest first. Each group less the shift,
            // wrapped into 0 to 127, becomes one mask value; a group of 20 with shift 50 gives 20
            // - 50 + 128 = 98.
            for(int i = 0; i < mask.length; ++i) {
               int bits = (int)(key >>> 7 * (5 - i) & 127L);
               int value;
               if ((value = bits - offset) < 0) {
                  value += 128;
               }

               mask[i] = value;
            }

            char[] chars = ((String)encoded).toCharArray();

            // Chars are XORed with the mask values in turn, repeating every six; a zero mask value
            // stops the unmasking there and leaves the remaining chars as they are.
            for(int i = 0; i < chars.length; ++i) {
               int value;
               if ((value = mask[i % mask.length]) == 0) {
                  break;
               }

               chars[i] ^= value;
            }

            // Stored so later calls for this slot return at the first check.
            symbols[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * The site's first target collects every call argument into an Object[]. It passes them, after
    * the bound lookup, site, kind and type, to the handle from linkHandle, and
    * explicitCastArguments fits that generic handle to the site type. Any failure is wrapped with
    * the kind and type in the message.
    */
   private static CallSite bootstrapCallSite(Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, kind, type}), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }
   }

   /**
    * Like findFieldInHierarchy but for methods: the type's own declared methods first, then its
    * interfaces depth first.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findMethodExact(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   @Override
   public void run() {
      // The menu width is the painter's first size, the layout spacing, the colour block's size
      // and the delta each body subtree receives in propagate.
      double width = this.world.getWidth();
      ShadowPainter painter = new ShadowPainter(width, this.world.getHeight() - this.world.getScrollBar().getHeight());
      // Whatever addComponent returns becomes the menu's layout, and the next three calls
      // configure what layoutOf then reads, so they must come after this one.
      Menu.setLayout(this.world, ModuleManager2.addComponent(this.world, painter, CenteredLayout.class));
      Menu.layoutOf(this.world).setEnabled(false);
      Menu.layoutOf(this.world).setOffset(18.0D);
      Menu.layoutOf(this.world).setSpacing(width);
      painter.setWidth(this.world.getHeight() - this.world.getScrollBar().getHeight());
      // The title string comes from the linked call site, keyed by a fixed id and key.
      painter.getChildManager().setTitle(linkSite(7852, 320561784717565L));
      painter.addChild(new ColorBlock(Palette.accent, 0.5D, width), new Object[0]);
      painter.addChild(new ResizablePanel(0.0D, 0.5D), new Object[0]);

      try {
         Component2 body;
         // The for update runs propagate after each loop body, so a body is recoloured before its
         // subtree gets the width. setRoots replaces the roots every pass, leaving only the last
         // body, and an empty holder never sets them.
         for(Iterator iterator = this.bodies.getChildren().iterator(); iterator.hasNext(); this.propagate(body, width)) {
            body = (Component2)iterator.next();
            painter.setRoots(new Component2[]{body});
            body.setColor(Palette.idle);
            // Bodies whose label has an icon get the active colour, overriding idle; a missing
            // label or icon keeps idle.
            if (body.getLabel() != null && body.getLabel().getIcon() != null) {
               body.setColor(Palette.active);
            }
         }

         // After all bodies, the painter itself takes the idle colour.
         painter.setColor(Palette.idle);
      } catch (RenderException e) {
         throw unwrap(e);
      }
   }

   /**
    * Throws the given throwable unchanged; the unchecked generic cast lets checked exceptions
    * escape undeclared, and the return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Looks up a static method of this class with the linkType signature once and keeps it in cell
    * 0; a lookup failure is kept instead and rethrown by get on every later call.
    */
   private static MethodHandle linkHandle() {
      Object linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(ConstraintSolver.class, "", linkType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(0, (Object)null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(0, (Object)null, e);
         }
      }

      return (MethodHandle)((CallSiteLinkage)linked).get();
   }

   /**
    * Same parameter list as invokeBootstrap, returning Object; bootstrapCallSite binds the first
    * four and collects the rest into the array.
    */
   private static MethodType linkType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Builds its call site once, through the method from siteHandle with stringType, and keeps it
    * in cell 1. It then invokes the site's current target with id and key and returns its string;
    * throwables pass through unchanged.
    */
   private static String linkSite(int id, long key) {
      Object linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(1, (Object)null, e);
         }
      }

      try {
         return (String)((CallSite)((CallSiteLinkage)linked).get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 2 caches a static method of this class whose siteType signature matches
    * bootstrapCallSite's parameters, or the failure of finding it.
    */
   private static MethodHandle siteHandle() {
      Object linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ConstraintSolver.class, "", siteType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(2, (Object)null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(2, (Object)null, e);
         }
      }

      return (MethodHandle)((CallSiteLinkage)linked).get();
   }

   private static MethodType siteType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The shape linkSite's invokeExact call needs exactly: an int and a long in, a String out.
    */
   private static MethodType stringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Holds either a linked value or the error from linking it; cells 0, 1 and 2 are filled by
    * linkHandle, linkSite and siteHandle.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
      final Object value;

      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first store into an empty cell takes effect; a losing thread gets the winner's
       * entry back, so all callers share one result.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      /**
       * A stored error is thrown again on each call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Accepts the bootstrap's result only if it is a CallSite whose target type equals
       * arguments[2], the requested MethodType; Errors pass through and any other throwable
       * becomes a BootstrapMethodError.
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
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters, the first a Lookup, then checks its
       * result against the class in arguments[2] through an identity handle; other throwables
       * become BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2) {
               throw new BootstrapMethodError();
            } else if (bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to a LinkageError: its cause if that already is one, otherwise
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, and
       * IncompatibleClassChangeError for anything else.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error;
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

            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Rethrows unchanged, as rethrow does in the outer class.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
