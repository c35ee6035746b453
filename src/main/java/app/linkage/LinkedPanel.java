/*
 * Builds a fixed-size status panel whose title comes through a lazily linked call site. titleSite
 * gets a MutableCallSite from bootstrapCallSite; the site's first call goes to invokeBootstrap,
 * which resolves a reflected method or field from a packed long key, points the site at that
 * member and calls it. Resolution state is shared in two static five-slot tables plus the
 * CallSiteLinkage cells, and the static initializer fills the tables before any lookup. Layout and
 * enable calls keep the owned StatusOverlay3 in step with this node.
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

public class LinkedPanel extends DragNode {

   /**
    * Each slot holds a String while unresolved; resolveClass, resolveMethod or resolveField
    * replace it with the Class, Method or Field, so a non-String entry means the slot is done.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded text for the same slot index as resolvedCache, filled once by decodeIndex and read by
    * the resolvers.
    */
   private static final String[] decodedStrings = new String[5];
   /**
    * Overlay created with this panel as its owner; it receives scene, position and enabled updates
    * from this panel.
    */
   private StatusOverlay3 layout;
   /**
    * Becomes true after the first layoutComponents call adds the overlay to the scene, so that
    * step runs only once.
    */
   private boolean initialized;

   static {
      // Must run before any key is decoded, because decodeIndex and the resolvers read the tables
      // it fills.
      initTables();
   }

   /**
    * The panel is fixed in place: collapse, resize, move, close and pin are all turned off, it
    * starts disabled and selected, and it carries a StatusIndicator2 child.
    */
   public LinkedPanel() {
      this.layout = new StatusOverlay3(this);
      this.initialized = false;
      this.getOptions().setCollapsible(false);
      this.getOptions().setResizable(false);
      this.getOptions().setMovable(false);
      this.getOptions().setCloseable(false);
      this.getOptions().setPinnable(false);
      this.setBackgroundColor(Palette.z);
      this.add(new StatusIndicator2(this));
      this.setEnabled(false);
      this.setPersistFlags(false, false);
      this.setSelected(true);
   }

   @Override
   public String getTitle() {
      // The long is the member key that invokeBootstrap reads from the last argument; createHandle
      // drops it, so the resolved member receives only the int.
      return titleSite(8972, 290812875522141L);
   }

   @Override
   public void onLayout() {
   }

   @Override
   public void addToScene() {
      super.addToScene();
      this.layout.addToScene();
   }

   @Override
   public double getCenterX() {
      return 137.5D;
   }

   @Override
   public double getCenterY() {
      return 50.0D;
   }

   @Override
   public double getWidth2() {
      return 20.0D;
   }

   @Override
   public double getHeight() {
      return getCenterX();
   }

   /**
    * The parent lays out first; only then is the overlay added on the first pass and its centre
    * and position copied from this panel.
    */
   @Override
   public void layoutComponents() {
      try {
         super.layoutComponents();
         if(!this.initialized) {
            this.layout.addToScene();
            this.initialized = true;
         }
      } catch (HookException ex) {
         // unwrap hands back the same exception, so a HookException from the parent reaches the
         // caller unchanged.
         throw unwrap(ex);
      }

      this.layout.setCenterX(this.getCenterX());
      this.layout.setCenterY(this.getCenterY());
      // The overlay's vertical position is this panel's Y shifted by the scroll state's centre Y,
      // so it follows scrolling.
      this.layout.setCenter(this.getX(), this.getY() + this.getScrollState().getCenterY());
   }

   @Override
   public void onTick() {
   }

   @Override
   public void applyEnabled(boolean d, boolean apply) {
      // The parent applies the state first; the overlay then gets the same enabled flag.
      super.applyEnabled(d, apply);
      this.layout.setEnabled(d);
   }

   public StatusOverlay3 getLayout() {
      return this.layout;
   }

   /**
    * The initial target prepends the lookup, this site, the name and the type, and collects every
    * call argument into an Object[] for invokeBootstrap. For a type of (int,long)String the
    * collector takes 2 arguments, leaving a handle that takes two Objects, which
    * explicitCastArguments boxes and casts back to (int,long)String. Any failure is wrapped with
    * the site name and type.
    */
   private static CallSite bootstrapCallSite(Lookup lkp, String name, MethodType mt) {
      MutableCallSite stable = new MutableCallSite(mt);

      try {
         MethodHandle target = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, mt.parameterCount()), 0, new Object[]{lkp, stable, name, mt});
         stable.setTarget(MethodHandles.explicitCastArguments(target, mt));
         return stable;
      } catch (Exception ex) {
         throw new RuntimeException("" + " : " + name + " : " + mt.toString(), ex);
      }
   }

   /**
    * Cell 0 caches the handle to invokeBootstrap; a lookup failure is stored as a LinkageError, so
    * later calls rethrow that same error from get instead of retrying.
    */
   private static MethodHandle invokeBootstrapHandle() {
      CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
      if(cell == null) {
         try {
            cell = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(LinkedPanel.class, "", invokeBootstrapType()), null);
         } catch (ReflectiveOperationException ex) {
            cell = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(ex));
         } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(0, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType invokeBootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   // Links the call site to the resolved member on first use, then invokes it
   private static Object invokeBootstrap(Lookup lkp, MutableCallSite stable, String name, MethodType mt, Object[] extra) {
      try {
         // The last collected argument must be a boxed Long; it is the member key.
         MethodHandle handle = createHandle(lkp, stable, name, mt, ((Long)extra[extra.length - 1]).longValue());
         // After relinking, later calls on this site go straight to the resolved member and skip
         // this method.
         stable.setTarget(MethodHandles.explicitCastArguments(handle, mt));
         // The new handle still takes the trailing long, which it ignores, so all extra.length
         // values can be spread into it to finish this first call.
         return handle.asSpreader(Object[].class, extra.length).invoke(extra);
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, checked ones included, without wrapping.
         throw rethrowUnchecked(thrown);
      }
   }

   // The first character of the site name selects the kind of access (getter, setter, virtual, static, special)
   private static MethodHandle createHandle(Lookup lkp, MutableCallSite stable, String name, MethodType mt, long meta) {
      // Codes 186, 88, 248 and 84 pick the field branch (getter, setter, static getter, static
      // setter); among methods 114 picks findVirtual, 81 findStatic, and any other code
      // findSpecial with the owner as caller.
      char accessType = name.charAt(0);
      Field f = null;
      Method m = null;
      MethodHandle result = null;

      try {
         Class owner;
         if(accessType != 186 && accessType != 88 && accessType != 248 && accessType != 84) {
            m = resolveMethod(meta);
            owner = m.getDeclaringClass();
            String methodName = m.getName();
            MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if(accessType == 114) {
               result = lkp.findVirtual(owner, methodName, type);
            } else if(accessType == 81) {
               result = lkp.findStatic(owner, methodName, type);
            } else {
               result = lkp.findSpecial(owner, methodName, type, owner);
            }
         } else {
            f = resolveField(meta);
            owner = f.getDeclaringClass();
            String fieldName = f.getName();
            Class fieldType = f.getType();
            if(accessType == 186) {
               result = lkp.findGetter(owner, fieldName, fieldType);
            } else if(accessType == 88) {
               result = lkp.findSetter(owner, fieldName, fieldType);
            } else if(accessType == 248) {
               result = lkp.findStaticGetter(owner, fieldName, fieldType);
            } else {
               result = lkp.findStaticSetter(owner, fieldName, fieldType);
            }
         }

         // Adds an ignored long as the last parameter so the handle matches the site type, whose
         // last argument is the member key.
         return MethodHandles.dropArguments(result, mt.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception ex) {
         // The message names the field or method that was resolved before the lookup failed, or "
         // null " if resolution itself failed.
         throw new RuntimeException(ex.getClass().getName() + " : " + (f != null?f.toString():(m != null?m.toString():" null ")) + " : " + ex.toString());
      }
   }

   /**
    * Cell 1 holds the CallSite; the first call creates it through bootstrapCallSite, and site
    * checks that its target type equals titleSiteType, which invokeExact needs. Any throwable from
    * the target is rethrown unchanged by pass.
    */
   private static String titleSite(int y, long x) {
      CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
      if(cell == null) {
         try {
            cell = CallSiteLinkage.keep(1, CallSiteLinkage.site(bootstrapCallSiteHandle(), new Object[]{MethodHandles.lookup(), "", titleSiteType()}), null);
         } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(1, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         return (String)site.getTarget().invokeExact(y, x);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 2 caches the handle to bootstrapCallSite, storing any lookup failure as a LinkageError
    * that get rethrows on every later call.
    */
   private static MethodHandle bootstrapCallSiteHandle() {
      CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
      if(cell == null) {
         try {
            cell = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(LinkedPanel.class, "", bootstrapCallSiteType()), null);
         } catch (ReflectiveOperationException ex) {
            cell = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(ex));
         } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapCallSiteType() {
      return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
   }

   private static MethodType titleSiteType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   private static HookException unwrap(HookException tx) {
      return tx;
   }

   // Spec layout: owner, name, parameter types and return type, separated by '\b'
   private static Method resolveMethod(long meta) {
      int idx = decodeIndex(meta);
      Object cached = resolvedCache[idx];
      // A String in the cache marks an unresolved slot; after resolution the Method itself is
      // returned from the else branch.
      if(cached instanceof String) {
         String spec = decodedStrings[idx];
         int sep = spec.indexOf(8);
         // Owner and type tokens are base-36 numbers that are themselves table keys passed to
         // resolveClass.
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
         sep++;
         int sep2 = spec.indexOf(8, sep);
         String name = spec.substring(sep, sep2);
         int count = -1;
         int scan = sep2;

         // Counts the separators after the name, each token being separator-terminated. With
         // tokens P1, P2 and R the loop finds 3 separators and ends with count 3; the decrement
         // below leaves 2 parameters, with R as the return type.
         do {
            ++count;
            ++scan;
         } while((scan = spec.indexOf(8, scan)) > -1);

         Class[] params = new Class[--count];
         Class returnType = null;
         int pos = sep2 + 1;

         // The same variable takes every token in turn, so after the loop it holds the last one,
         // the return type, while the earlier ones fill params.
         for(int i = 0; i < count + 1; ++i) {
            int end = spec.indexOf(8, pos);
            returnType = resolveClass(Long.parseLong(spec.substring(pos, end), 36));
            if(i < count) {
               params[i] = returnType;
            }

            pos = end + 1;
         }

         Class current = owner;
         Method found;

         // First searches declared methods along the superclass chain up to java.lang.Object.
         while(true) {
            found = findDeclaredMethod(current, name, returnType, count, params);
            if(found != null) {
               resolvedCache[idx] = found;
               return found;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               // A missing superclass is replaced by the class resolved from a fixed key, which
               // ends this first search.
               current = resolveClass(279950041985784L);
               break;
            }
         }

         current = owner;

         // Then searches the interfaces, recursively, of each class in the same chain, stopping
         // after java.lang.Object.
         while(true) {
            Class[] interfaces;
            if((interfaces = current.getInterfaces()) != null) {
               for(int j = 0; j < interfaces.length; ++j) {
                  found = findMethodInInterfaces(interfaces[j], name, returnType, count, params);
                  if(found != null) {
                     resolvedCache[idx] = found;
                     return found;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(279950041985784L);
            }
         }

         // No match anywhere: the message lists owner, return type, name and parameter type names.
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int k = 0; k < count; ++k) {
            buffer.append(params[k].getName());
            if(k + 1 < count) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      } else {
         return (Method)cached;
      }
   }

   // Spec layout: owner, name and field type, separated by '\b'
   private static Field resolveField(long meta) {
      int idx = decodeIndex(meta);
      Object cached = resolvedCache[idx];
      // Same String-means-unresolved rule as resolveMethod.
      if(cached instanceof String) {
         String spec = decodedStrings[idx];
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
         sep++;
         int sep2 = spec.indexOf(8, sep);
         String name = spec.substring(sep, sep2);
         sep2++;
         // The type token is the last one and runs to the end of the spec, so it needs no trailing
         // separator.
         Class cls = resolveClass(Long.parseLong(spec.substring(sep2), 36));

         Class current = owner;

         // At each class, checks its own declared fields first and then its interfaces
         // recursively, before moving to the superclass.
         while(true) {
            Field found;
            found = findDeclaredField(current, name, cls);
            if(found != null) {
               resolvedCache[idx] = found;
               return found;
            }

            Class[] interfaces;
            if((interfaces = current.getInterfaces()) != null) {
               for(int j = 0; j < interfaces.length; ++j) {
                  found = findFieldInInterfaces(interfaces[j], name, cls);
                  if(found != null) {
                     resolvedCache[idx] = found;
                     return found;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(279950041985784L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         // The message gives owner, field type and name of the field that matched nowhere.
         buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(cls.getName()).append(' ').append(name);
         throw new RuntimeException(buffer.toString());
      } else {
         return (Field)cached;
      }
   }

   /**
    * Loads the class named by the decoded string for the key's slot and caches it; a slot that
    * already holds a Class is returned as is.
    */
   private static Class resolveClass(long meta) {
      Class result = null;
      int idx = decodeIndex(meta);
      Object cached = resolvedCache[idx];

      try {
         if(cached instanceof String) {
            result = Class.forName(decodedStrings[idx]);
            resolvedCache[idx] = result;
            return result;
         }
      } catch (Exception ex) {
         // Any load failure becomes a RuntimeException carrying only the original exception's
         // text.
         throw new RuntimeException(ex.toString());
      }

      result = (Class)cached;
      return result;
   }

   // The top bits of the key give the table slot; the lower bits give the XOR key for its string
   private static int decodeIndex(long meta) {
      // The bits above 46 are the slot number, so only keys whose top bits are 0 to 4 fit the
      // five-slot tables.
      int idx = (int)(meta >>> 46);
      // A slot is decoded at most once; later calls return at once.
      if(decodedStrings[idx] != null) {
         return idx;
      } else {
         Object cached = resolvedCache[idx];
         // A slot whose cache entry is no longer a String has nothing to decode.
         if(!(cached instanceof String)) {
            return idx;
         } else {
            int bias = 0;
            // Bits 42 to 47 pick the bias from this fixed table; they share two bits with the slot
            // number.
            switch((int)(meta >>> 42 & 63L)) {
            case 0:
               bias = 33;
               break;
            case 1:
               bias = 37;
               break;
            case 2:
               bias = 61;
               break;
            case 3:
               bias = 52;
               break;
            case 4:
               bias = 22;
               break;
            case 5:
               bias = 24;
               break;
            case 6:
               bias = 25;
               break;
            case 7:
               bias = 50;
               break;
            case 8:
               bias = 18;
               break;
            case 9:
               bias = 2;
               break;
            case 10:
               bias = 23;
               break;
            case 11:
               bias = 45;
               break;
            case 12:
               bias = 28;
               break;
            case 13:
               bias = 55;
               break;
            case 14:
               bias = 63;
               break;
            case 15:
               bias = 5;
               break;
            case 16:
               bias = 38;
               break;
            case 17:
               bias = 40;
               break;
            case 18:
               bias = 58;
               break;
            case 19:
               bias = 48;
               break;
            case 20:
               bias = 27;
               break;
            case 21:
               bias = 13;
               break;
            case 22:
               bias = 56;
               break;
            case 23:
               bias = 7;
               break;
            case 24:
               bias = 20;
               break;
            case 25:
               bias = 6;
               break;
            case 26:
               bias = 47;
               break;
            case 27:
               bias = 0;
               break;
            case 28:
               bias = 11;
               break;
            case 29:
               bias = 12;
               break;
            case 30:
               bias = 36;
               break;
            case 31:
               bias = 29;
               break;
            case 32:
               bias = 46;
               break;
            case 33:
               bias = 3;
               break;
            case 34:
               bias = 35;
               break;
            case 35:
               bias = 59;
               break;
            case 36:
               bias = 57;
               break;
            case 37:
               bias = 26;
               break;
            case 38:
               bias = 39;
               break;
            case 39:
               bias = 1;
               break;
            case 40:
               bias = 54;
               break;
            case 41:
               bias = 42;
               break;
            case 42:
               bias = 14;
               break;
            case 43:
               bias = 51;
               break;
            case 44:
               bias = 31;
               break;
            case 45:
               bias = 60;
               break;
            case 46:
               bias = 32;
               break;
            case 47:
               bias = 4;
               break;
            case 48:
               bias = 30;
               break;
            case 49:
               bias = 10;
               break;
            case 50:
               bias = 8;
               break;
            case 51:
               bias = 17;
               break;
            case 52:
               bias = 53;
               break;
            case 53:
               bias = 49;
               break;
            case 54:
               bias = 34;
               break;
            case 55:
               bias = 15;
               break;
            case 56:
               bias = 16;
               break;
            case 57:
               bias = 9;
               break;
            case 58:
               bias = 41;
               break;
            case 59:
               bias = 43;
               break;
            case 60:
               bias = 62;
               break;
            case 61:
               bias = 21;
               break;
            case 62:
               bias = 19;
               break;
            default:
               bias = 44;
            }

            int[] keys = new int[6];

            // The low 42 bits hold six 7-bit groups, read highest group first, each turned into a
            // key by subtracting the bias modulo 128.
            for(int slot = 0; slot < 6; ++slot) {
               // With a group of 10 and a bias of 33 the result is -23, which wraps to 105.
               int value = (int)(meta >>> 7 * (5 - slot) & 127L) - bias;
               if(value < 0) {
                  value += 128;
               }

               keys[slot] = value;
            }

            char[] chars = ((String)cached).toCharArray();

            // The six keys are applied in turn to the characters, cycling after every sixth one.
            for(int i = 0; i < chars.length; ++i) {
               int key = keys[i % keys.length];
               // A zero key stops decoding, so any remaining characters keep their stored values.
               if(key == 0) {
                  break;
               }

               chars[i] ^= key;
            }

            decodedStrings[idx] = new String(chars);
            return idx;
         }
      }
   }

   /**
    * The cast to T is erased at run time, so any throwable, checked or not, leaves unchanged; the
    * declared return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Depth-first: checks this interface's own methods, then each superinterface in declaration
    * order, returning the first match.
    */
   private static Method findMethodInInterfaces(Class cls, String name, Class returnType, int count, Class[] params) {
      Method found = findDeclaredMethod(cls, name, returnType, count, params);
      if(found != null) {
         return found;
      } else {
         Class[] interfaces;
         if((interfaces = cls.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findMethodInInterfaces(interfaces[i], name, returnType, count, params);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches name, return type and every parameter type by identity, so a subtype or boxed type
    * does not match; returns the first hit in getDeclaredMethods order or null.
    */
   private static Method findDeclaredMethod(Class cls, String name, Class returnType, int count, Class[] params) {
      Method[] methods;
      int length = (methods = cls.getDeclaredMethods()).length;

      for(int i = 0; i < length; ++i) {
         Method method;
         if((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] paramTypes;
            if((paramTypes = method.getParameterTypes()).length == count) {
               boolean matches = true;

               for(int j = 0; j < count; ++j) {
                  if(paramTypes[j] != params[j]) {
                     matches = false;
                     break;
                  }
               }

               if(matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Matches name and exact field type; returns null if the class declares no such field.
    */
   private static Field findDeclaredField(Class cls, String name, Class type) {
      Field[] fields;
      int length = (fields = cls.getDeclaredFields()).length;

      for(int i = 0; i < length; ++i) {
         Field field;
         if((field = fields[i]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static void initTables() {
      // Slots 0, 2, 3 and 4 start as Strings, so they are decoded and resolved on first use; slot
      // 1 already holds a Class, so resolveClass returns it without loading.
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * Depth-first over an interface and its superinterfaces, like findMethodInInterfaces, returning
    * the first field that matches.
    */
   private static Field findFieldInInterfaces(Class cls, String name, Class type) {
      Field found = findDeclaredField(cls, name, type);
      if(found != null) {
         return found;
      } else {
         Class[] interfaces;
         if((interfaces = cls.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findFieldInInterfaces(interfaces[i], name, type);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Holds one outcome per linkage cell, either a value or the LinkageError that creating it
    * raised.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         // compareAndSet keeps the first stored outcome; a thread that loses the race gets the
         // winner's cell back from the get that follows.
         cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
         return cells.get(index);
      }

      /**
       * Replays a stored failure each time, so a cell that failed to link keeps failing the same
       * way.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
       * args[2]. An Error passes through unchanged and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(args[2])) {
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
       * Needs a bootstrap taking at least two parameters with a Lookup first; its result is passed
       * through an identity handle for the class in args[2], which casts it to that class.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Turns a reflective exception into a LinkageError, reusing a LinkageError cause as is.
       * Otherwise the later checks override the earlier ones, so a NoSuchFieldException gives
       * NoSuchFieldError, and anything unmatched gives IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if(e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            IncompatibleClassChangeError failure = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) {
               failure = new IllegalAccessError(e.getMessage());
            }

            if(e instanceof NoSuchMethodException) {
               failure = new NoSuchMethodError(e.getMessage());
            }

            if(e instanceof NoSuchFieldException) {
               failure = new NoSuchFieldError(e.getMessage());
            }

            failure.initCause(e.getCause() == null?e:e.getCause());
            return failure;
         }
      }

      /**
       * Same erased cast as rethrowUnchecked: rethrows its argument unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
