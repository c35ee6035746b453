/*
 * Resolves fields and methods at run time from keyed string tables and links them into mutable
 * call sites. A long key picks a table slot and also carries the mask that decodeString uses to
 * turn the stored string into a descriptor. resolveClass, resolveField and resolveMethod parse
 * that descriptor, search the class hierarchy and cache the member they find back into the
 * resolved array. bootstrapCallSite gives a site a first target that collects the call's arguments
 * for a static method shaped like bootstrapType. invokeBootstrap, which has that shape, builds the
 * real member handle with createHandle, installs it on the site and completes the first call.
 * CallSiteLinkage caches lazily looked-up handles and sites, including lookup failures.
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

public class TextStyle2 extends BaseHook {
   // Decoded descriptor strings, filled lazily by decodeString.
   private static final String[] strings = new String[5];
   // Encoded strings, later replaced by the classes, fields and methods they resolve to.
   private static final Object[] resolved = new Object[5];

   static {
      // Must run before any resolver so that slot 1 is preset and the other slots hold their
      // pending strings; a slot that was never filled would come back from the resolvers as null.
      initTables();
   }

   /**
    * Parses a descriptor made of the owner key, char 8, the field name, char 8 and the field type
    * key, with both keys in base 36, and resolves each key recursively through resolveClass. A
    * slot whose resolved entry is no longer a String already holds the Field and is returned
    * without decoding or searching.
    */
   private static Field resolveField(long key) {
      int idx = decodeString(key);
      Object v = resolved[idx];
      if (v instanceof String) {
         String s = strings[idx];
         int p = s.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(s.substring(0, p), 36));
         int q = s.indexOf(8, p + 1);
         String name = s.substring(p + 1, q);
         Class<?> ftype = resolveClass(Long.parseLong(s.substring(q + 1), 36));
         Class<?> c = owner;

         // Searches the owner itself, then each of its interfaces depth first, then moves to the
         // superclass and repeats, so the nearest declaration wins; each hit is cached in resolved
         // so later calls skip the walk.
         while(true) {
            Field f = findDeclaredField(c, name, ftype);
            if (f != null) {
               resolved[idx] = f;
               return f;
            }

            Class<?>[] ifaces = c.getInterfaces();
            if (ifaces != null) {
               for(int i = 0; i < ifaces.length; ++i) {
                  f = findFieldInHierarchy(ifaces[i], name, ftype);
                  if (f != null) {
                     resolved[idx] = f;
                     return f;
                  }
               }
            }

            // Reaching Object without a match ends the search with a RuntimeException naming the
            // owner, the field type and the field name.
            if (c.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ftype.getName()).append(' ').append(name);
               throw new RuntimeException(sb.toString());
            }

            c = c.getSuperclass();
            // A null superclass, as with an interface owner, does not end the walk: the search
            // continues from the class resolved for this fixed key.
            if (c == null) {
               c = resolveClass(256937865608631L);
            }
         }
      } else {
         return (Field)v;
      }
   }

   /**
    * Loads the decoded name with Class.forName on first use and caches the Class; any failure
    * there becomes a RuntimeException carrying only the original exception's text. Slot 1 is
    * preset by initTables, so for it neither decoding nor loading happens and int.class comes back
    * directly.
    */
   private static Class resolveClass(long key) {
      int idx = decodeString(key);
      Object v = resolved[idx];

      try {
         if (v instanceof String) {
            Class<?> c = Class.forName(strings[idx]);
            resolved[idx] = c;
            return c;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)v;
   }

   /**
    * Method descriptors hold the owner key, the name, then type keys in base 36, with char 8 after
    * every part, including the last type key; a missing final separator leaves the last key
    * unread. Example: owner, name, A, B, R gives count 3, npt 2, ptypes {A, B} and rtype R.
    */
   private static Method resolveMethod(long key) {
      int idx = decodeString(key);
      Object v = resolved[idx];
      if (v instanceof String) {
         String s = strings[idx];
         int p = s.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(s.substring(0, p), 36));
         int q = s.indexOf(8, p + 1);
         String name = s.substring(p + 1, q);
         // Counts the type entries after the name; the last one is the return type.
         int count = -1;
         int end = q;

         do {
            ++count;
            ++end;
            end = s.indexOf(8, end);
         } while (end > -1);

         Class rtype = null;
         Class<?>[] ptypes = new Class[count - 1];
         int npt = count - 1;
         int start = q + 1;

         for(int i = 0; i < count; ++i) {
            end = s.indexOf(8, start);
            rtype = resolveClass(Long.parseLong(s.substring(start, end), 36));
            if (i < npt) {
               ptypes[i] = rtype;
            }

            start = end + 1;
         }

         Class<?> c = owner;

         // First pass looks at declared methods only, going from the owner up its superclass chain
         // to Object, so a class's own or inherited implementation is found before any interface
         // declaration.
         while(true) {
            Method m = findDeclaredMethod(c, name, rtype, ptypes.length, ptypes);
            if (m != null) {
               resolved[idx] = m;
               return m;
            }

            if (c.getName().equals("java.lang.Object")) {
               break;
            }

            // A null superclass ends this first pass.
            if ((c = c.getSuperclass()) == null) {
               resolveClass(256937865608631L);
               break;
            }
         }

         // Second pass covers the interfaces of the owner and of each superclass, each searched
         // depth first through its superinterfaces; only when this pass also reaches Object is the
         // method reported as missing.
         c = owner;

         while(true) {
            Class<?>[] ifaces = c.getInterfaces();
            if (ifaces != null) {
               for(int i = 0; i < ifaces.length; ++i) {
                  Method m = findMethodInHierarchy(ifaces[i], name, rtype, ptypes.length, ptypes);
                  if (m != null) {
                     resolved[idx] = m;
                     return m;
                  }
               }
            }

            if (c.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');

               for(int i = 0; i < npt; ++i) {
                  sb.append(ptypes[i].getName());
                  if (i + 1 < npt) {
                     sb.append(", ");
                  }
               }

               sb.append(')');
               throw new RuntimeException(sb.toString());
            }

            c = c.getSuperclass();
            if (c == null) {
               c = resolveClass(256937865608631L);
            }
         }
      } else {
         return (Method)v;
      }
   }

   /**
    * Checks the type itself, then recurses into its superinterfaces in declaration order and
    * returns the first match; null means no type in that interface tree declares the field.
    */
   private static Field findFieldInHierarchy(Class<?> clazz, String name, Class<?> ftype) {
      Field f = findDeclaredField(clazz, name, ftype);
      if (f != null) {
         return f;
      } else {
         Class<?>[] ifaces = clazz.getInterfaces();
         if (ifaces != null) {
            for(int i = 0; i < ifaces.length; ++i) {
               Field subF = findFieldInHierarchy(ifaces[i], name, ftype);
               if (subF != null) {
                  return subF;
               }
            }
         }

         return null;
      }
   }

   // The first character of the call name selects the kind of member handle to build.
   private static MethodHandle createHandle(Lookup caller, MutableCallSite site, String name, MethodType type, long key) {
      char sym = name.charAt(0);
      Method method = null;
      Field field = null;
      MethodHandle target = null;

      try {
         // Four char codes select field access: 195 instance getter, 248 instance setter, 222
         // static getter and 244 static setter. Any other code resolves a method: 100 uses
         // findVirtual, 162 uses findStatic, and anything else uses findSpecial with the declaring
         // class as the special caller.
         if (sym == 195 || sym == 248 || sym == 222 || sym == 244) {
            field = resolveField(key);
            Class<?> declaringClass = field.getDeclaringClass();
            String n = field.getName();
            Class fieldType = field.getType();
            if (sym == 195) {
               target = caller.findGetter(declaringClass, n, fieldType);
            } else if (sym == 248) {
               target = caller.findSetter(declaringClass, n, fieldType);
            } else if (sym == 222) {
               target = caller.findStaticGetter(declaringClass, n, fieldType);
            } else {
               target = caller.findStaticSetter(declaringClass, n, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class<?> declaringClass = method.getDeclaringClass();
            String n = method.getName();
            // The lookup type is rebuilt from the resolved Method, so it matches the declaration
            // exactly rather than the call site's type.
            MethodType t = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (sym == 100) {
               target = caller.findVirtual(declaringClass, n, t);
            } else if (sym == 162) {
               target = caller.findStatic(declaringClass, n, t);
            } else {
               target = caller.findSpecial(declaringClass, n, t, declaringClass);
            }
         }

         // The call site passes the resolution key as its last argument, a long; dropArguments
         // inserts an ignored long at that position so the member handle accepts the same
         // arguments the site supplies. This relies on the member's own parameters matching the
         // site's other parameters in number.
         return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // Lookup failures become a RuntimeException naming the exception class, the resolved
         // member if there is one, and the original message.
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName());
         sb.append(" : ");
         sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
         sb.append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   // Decodes the XOR-masked table entry selected by the key and caches the result.
   private static int decodeString(long key) {
      // The top 18 bits of the key select the slot, so here they must be below 5. A slot that is
      // already decoded, or already holds a resolved member, is returned as it is without
      // decoding.
      int idx = (int)(key >>> 46);
      if (strings[idx] != null) {
         return idx;
      } else {
         Object v = resolved[idx];
         if (!(v instanceof String)) {
            return idx;
         } else {
            // Bits 42 to 47 give a six-bit value, which the fixed switch below maps to the offset
            // phi; every value from 0 to 63 is covered, with 63 falling to the default.
            int phi = (int)(key >>> 7 * 6 & 63L);
            switch(phi) {
            case 0:
               phi = 63;
               break;
            case 1:
               phi = 42;
               break;
            case 2:
               phi = 11;
               break;
            case 3:
               phi = 55;
               break;
            case 4:
               phi = 2;
               break;
            case 5:
               phi = 14;
               break;
            case 6:
               phi = 59;
               break;
            case 7:
               phi = 15;
               break;
            case 8:
               phi = 33;
               break;
            case 9:
               phi = 52;
               break;
            case 10:
               phi = 25;
               break;
            case 11:
               phi = 12;
               break;
            case 12:
               phi = 4;
               break;
            case 13:
               phi = 56;
               break;
            case 14:
               phi = 47;
               break;
            case 15:
               phi = 45;
               break;
            case 16:
               phi = 30;
               break;
            case 17:
               phi = 0;
               break;
            case 18:
               phi = 60;
               break;
            case 19:
               phi = 49;
               break;
            case 20:
               phi = 37;
               break;
            case 21:
               phi = 40;
               break;
            case 22:
               phi = 17;
               break;
            case 23:
               phi = 18;
               break;
            case 24:
               phi = 1;
               break;
            case 25:
               phi = 31;
               break;
            case 26:
               phi = 21;
               break;
            case 27:
               phi = 58;
               break;
            case 28:
               phi = 38;
               break;
            case 29:
               phi = 41;
               break;
            case 30:
               phi = 44;
               break;
            case 31:
               phi = 57;
               break;
            case 32:
               phi = 8;
               break;
            case 33:
               phi = 10;
               break;
            case 34:
               phi = 46;
               break;
            case 35:
               phi = 35;
               break;
            case 36:
               phi = 43;
               break;
            case 37:
               phi = 29;
               break;
            case 38:
               phi = 62;
               break;
            case 39:
               phi = 20;
               break;
            case 40:
               phi = 19;
               break;
            case 41:
               phi = 6;
               break;
            case 42:
               phi = 39;
               break;
            case 43:
               phi = 32;
               break;
            case 44:
               phi = 34;
               break;
            case 45:
               phi = 36;
               break;
            case 46:
               phi = 27;
               break;
            case 47:
               phi = 61;
               break;
            case 48:
               phi = 23;
               break;
            case 49:
               phi = 3;
               break;
            case 50:
               phi = 9;
               break;
            case 51:
               phi = 13;
               break;
            case 52:
               phi = 54;
               break;
            case 53:
               phi = 7;
               break;
            case 54:
               phi = 51;
               break;
            case 55:
               phi = 24;
               break;
            case 56:
               phi = 48;
               break;
            case 57:
               phi = 22;
               break;
            case 58:
               phi = 5;
               break;
            case 59:
               phi = 28;
               break;
            case 60:
               phi = 26;
               break;
            case 61:
               phi = 53;
               break;
            case 62:
               phi = 16;
               break;
            default:
               phi = 50;
            }

            // Six key characters come from the six 7-bit groups in bits 0 to 41, highest group
            // first, each reduced by phi modulo 128. Example: a group holding 5 with phi 63 gives
            // 5 - 63 = -58, and adding 128 gives 70.
            char[] fkey = new char[6];

            for(int i = 0; i < 6; ++i) {
               int b = (int)(key >>> 7 * (5 - i) & 127L) - phi;
               if (b < 0) {
                  b += 128;
               }

               fkey[i] = (char)b;
            }

            char[] buf = ((String)v).toCharArray();

            // Key characters are applied cyclically, so buffer index i uses key character i mod 6;
            // a zero key character stops the loop and leaves the rest of the buffer as stored.
            for(int i = 0; i < buf.length; ++i) {
               int k = fkey[i % fkey.length];
               if (k == 0) {
                  break;
               }

               buf[i] = (char)(buf[i] ^ k);
            }

            // Only the decoded text is cached here; the resolved slot keeps its String until a
            // resolver replaces it with a member.
            strings[idx] = new String(buf);
            return idx;
         }
      }
   }

   /**
    * Matches by name and by exact type identity, not by assignability, and looks only at fields
    * this class declares, so inherited fields depend on the callers' hierarchy walks.
    */
   private static Field findDeclaredField(Class<?> clazz, String name, Class<?> ftype) {
      Field[] fList = clazz.getDeclaredFields();

      for(int i = 0; i < fList.length; ++i) {
         if (fList[i].getName().equals(name) && fList[i].getType() == ftype) {
            return fList[i];
         }
      }

      return null;
   }

   /**
    * Requires the same name, the identical return type, exactly npt parameters and each parameter
    * type identical in order; returns the first declared method that meets all of these, or null.
    */
   private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> rtype, int npt, Class<?>[] ptypes) {
      Method[] mList = clazz.getDeclaredMethods();

      for(int i = 0; i < mList.length; ++i) {
         if (mList[i].getName().equals(name) && mList[i].getReturnType() == rtype) {
            Class<?>[] pt = mList[i].getParameterTypes();
            if (pt.length == npt) {
               boolean ok = true;

               for(int j = 0; j < npt; ++j) {
                  if (pt[j] != ptypes[j]) {
                     ok = false;
                     break;
                  }
               }

               if (ok) {
                  return mList[i];
               }
            }
         }
      }

      return null;
   }

   /**
    * Slot 1 is filled in both tables, so it counts as decoded and resolved from the start; every
    * other slot gets a String in resolved, which marks it as pending for decodeString and the
    * resolvers.
    */
   private static void initTables() {
      resolved[0] = "";
      resolved[1] = Integer.TYPE;
      strings[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
   }

   /**
    * Applies the same depth-first interface search as findFieldInHierarchy to methods, returning
    * the first match or null.
    */
   private static Method findMethodInHierarchy(Class<?> clazz, String name, Class<?> rtype, int npt, Class<?>[] ptypes) {
      Method m = findDeclaredMethod(clazz, name, rtype, npt, ptypes);
      if (m != null) {
         return m;
      } else {
         Class<?>[] ifaces = clazz.getInterfaces();
         if (ifaces != null) {
            for(int i = 0; i < ifaces.length; ++i) {
               Method subM = findMethodInHierarchy(ifaces[i], name, rtype, npt, ptypes);
               if (subM != null) {
                  return subM;
               }
            }
         }

         return null;
      }
   }

   /**
    * Gives a new site a first target that gathers all of the call's arguments into an Object array
    * and puts caller, site, name and type in front of them, matching bootstrapType;
    * explicitCastArguments then adapts that handle to the site's own type. Any failure while
    * building it is rethrown as a RuntimeException naming the call and its type.
    */
   private static CallSite bootstrapCallSite(Lookup caller, String bsName, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle bootstrap = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, bsName, type);
         bootstrap = MethodHandles.explicitCastArguments(bootstrap, type);
         site.setTarget(bootstrap);
         return site;
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append("");
         sb.append(" : ").append(bsName).append(" : ").append(type.toString());
         throw new RuntimeException(sb.toString(), e);
      }
   }

   /**
    * Passes two Constants.text entries, Defaults.tertiary and CenterText.class to BaseHook, then
    * registers one alias whose text is produced through decodeSite.
    */
   public TextStyle2() {
      super(Constants.text(8526), Defaults.tertiary, Constants.text(8527), CenterText.class);
      addAlias(decodeSite(8528, 299993121358689L));
   }

   // Links the call site on first use, then invokes the resolved member.
   private static Object invokeBootstrap(Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         // The last argument is the boxed long key the site was called with; it selects the member
         // to resolve.
         long pos = (Long)args[args.length - 1];
         MethodHandle target = createHandle(caller, site, name, type, pos);
         // Replacing the target makes later calls through this site go straight to the member, but
         // this first call still has to be completed by hand through a spreader over the collected
         // arguments.
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         return target.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Casting to the generic T lets any Throwable, checked or not, leave a method that does not
    * declare it; the RuntimeException return type lets callers write throw rethrow(t), although
    * the method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Looks up the static bootstrap method of bootstrapType's shape once and caches it in cell 0; a
    * lookup failure is cached as well, as a LinkageError, so every later call rethrows that same
    * error instead of retrying.
    */
   private static MethodHandle bootstrapHandle() {
      app.linkage.TextStyle2.CallSiteLinkage current = app.linkage.TextStyle2.CallSiteLinkage.cells.get(0);
      if (current == null) {
         try {
            current = app.linkage.TextStyle2.CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(TextStyle2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException failure) {
            current = app.linkage.TextStyle2.CallSiteLinkage.keep(0, null, app.linkage.TextStyle2.CallSiteLinkage.failure(failure));
         } catch (LinkageError failure) {
            current = app.linkage.TextStyle2.CallSiteLinkage.keep(0, null, failure);
         }
      }
      return (MethodHandle)current.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   /**
    * Builds the call site for cell 1 on first use through CallSiteLinkage.site, which checks that
    * the site's target has decodeType's shape. invokeExact needs exactly that shape, so the int
    * and long arguments and the String cast must stay as they are, or the call throws
    * WrongMethodTypeException.
    */
   private static String decodeSite(int cellId, long packed) {
      app.linkage.TextStyle2.CallSiteLinkage current = app.linkage.TextStyle2.CallSiteLinkage.cells.get(1);
      if (current == null) {
         try {
            current = app.linkage.TextStyle2.CallSiteLinkage.keep(1, app.linkage.TextStyle2.CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError failure) {
            current = app.linkage.TextStyle2.CallSiteLinkage.keep(1, null, failure);
         }
      }
      try {
         CallSite site = (CallSite)current.get();
         return (String)site.getTarget().invokeExact(cellId, packed);
      } catch (Throwable t) {
         throw app.linkage.TextStyle2.CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 2 caches the handle used to create decodeSite's call site, with the same failure caching
    * as bootstrapHandle.
    */
   private static MethodHandle siteBootstrapHandle() {
      app.linkage.TextStyle2.CallSiteLinkage current = app.linkage.TextStyle2.CallSiteLinkage.cells.get(2);
      if (current == null) {
         try {
            current = app.linkage.TextStyle2.CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(TextStyle2.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException failure) {
            current = app.linkage.TextStyle2.CallSiteLinkage.keep(2, null, app.linkage.TextStyle2.CallSiteLinkage.failure(failure));
         } catch (LinkageError failure) {
            current = app.linkage.TextStyle2.CallSiteLinkage.keep(2, null, failure);
         }
      }
      return (MethodHandle)current.get();
   }

   private static MethodType siteBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decodeType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Holds one lazily created value or one LinkageError per cell: cell 0 holds the bootstrap
    * handle, cell 1 the decode call site and cell 2 the handle that builds that site.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<app.linkage.TextStyle2.CallSiteLinkage> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static app.linkage.TextStyle2.CallSiteLinkage keep(int idx, Object value, LinkageError error) {
         // compareAndSet keeps whichever result was stored first when threads race, and every
         // caller gets back that stored result, so all callers share the same handle or the same
         // failure.
         cells.compareAndSet(idx, null, new app.linkage.TextStyle2.CallSiteLinkage(value, error));
         return cells.get(idx);
      }

      Object get() {
         // A cached failure is rethrown on each access rather than cleared.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a call-site bootstrap and requires the result to be a CallSite whose target type
       * equals args[2], the requested MethodType. Errors propagate unchanged; any other throwable
       * is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object answer = bootstrap.invokeWithArguments(args);
            if (!(answer instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)answer).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return answer;
            }
         } catch (Error failure) {
            throw failure;
         } catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
         }
      }

      /**
       * Accepts only a bootstrap that takes at least two parameters with a Lookup first, and
       * passes its result through an identity handle of type args[2], so a result of the wrong
       * class fails the conversion and ends up wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error failure) {
            throw failure;
         } catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
         }
      }

      /**
       * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause is
       * returned as it is; otherwise IllegalAccessException, NoSuchMethodException and
       * NoSuchFieldException map to their Error counterparts and anything else maps to
       * IncompatibleClassChangeError. The new error's cause is the original cause if there is one,
       * else the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException failure) {
         if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            LinkageError bridge = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               bridge = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               bridge = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               bridge = new NoSuchFieldError(failure.getMessage());
            }

            bridge.initCause((Throwable)(failure.getCause() == null ? failure : failure.getCause()));
            return (LinkageError)bridge;
         }
      }

      /**
       * Performs the same unchecked rethrow as TextStyle2.rethrow; decodeSite uses it to let any
       * throwable from the call escape unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
         throw (T) failure;
      }
   }
}
