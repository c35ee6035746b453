/*
 * Resolves fields and methods on demand from packed long keys and binds them to call sites through
 * method handles. A key selects a cell in two parallel static caches: decodeCell turns the cell's
 * String placeholder into a readable descriptor, and resolveClass, resolveField and resolveMethod
 * parse that descriptor and replace the placeholder with the resolved Class, Field or Method.
 * bootstrap builds a MutableCallSite whose first call runs invokeHandle, which resolves the
 * member, relinks the site to a direct handle and performs the call. LinkageCell slots store each
 * lazily built handle or call site once, and a failure is stored and rethrown on every later use.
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

/**
 * Extends BaseLink, whose fieldLinkTyped creates the FieldAccessor instances that the public
 * resolve methods read.
 */
public class DynamicLinker15 extends BaseLink {
   /**
    * Set only when Config3 reports 13 at construction, along with lengthResolver and sizeResolver;
    * otherwise it stays null.
    */
   private FieldAccessor indexResolver;
   private FieldAccessor lengthResolver;
   /**
    * Cell storage indexed by key >>> 46: a String entry marks an unresolved cell, and any other
    * entry is the resolved Class, Field or Method that later lookups return directly.
    */
   private static final Object[] constantCache = new Object[5];
   /**
    * Parallel to constantCache, this holds the readable descriptor for each cell after decodeCell
    * has run; a non-null entry also tells decodeCell to skip that cell.
    */
   private static final String[] classNameCache = new String[5];
   private FieldAccessor sizeResolver;
   private FieldAccessor valueResolver;

   static {
      // Runs after both cache arrays are created, because they are declared earlier in the text.
      initConstants();
   }

   /**
    * Reads an int through indexResolver, so it works only on instances built through the Config3
    * == 13 branch of the constructor.
    */
   public int resolveIndex(Object target) {
      return this.indexResolver.getInt(target);
   }

   /**
    * The kind string's first char picks the lookup, and the long key picks the member. site is
    * accepted but not used here. Any failure is reported as a RuntimeException naming the member
    * that was reached, or " null " if resolution failed before a member was found.
    */
   private static MethodHandle findHandle(Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char op = kind.charAt(0);
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         // These four kinds select field access; every other kind selects a method.
         if (op != 219 && op != 98 && op != 75 && op != 220) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // Of the method kinds, 165 uses findVirtual and 194 uses findStatic. Every other char
            // uses findSpecial, with the declaring class as the special caller.
            if (op == 165) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (op == 194) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            // Each field kind ends in one of the four Lookup field accessors: instance getter,
            // instance setter, static getter or static setter.
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (op == 219) {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (op == 98) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (op == 75) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // The call site's last parameter is the long key, which the member does not take, so a
         // dummy long is appended at that position. For example, a getter of type (Owner)T becomes
         // (Owner,long)T for a site with two parameters.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
         return handle;
      } catch (Exception e) {
         // The message holds the exception class, the member if one was resolved, and the
         // exception's own text; the original exception is not attached as the cause.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Cell 1 is preset to the int class, so decodeCell and resolveClass return it directly without
    * loading anything. The other cells start as String placeholders.
    */
   private static void initConstants() {
      constantCache[0] = "";
      constantCache[1] = Integer.TYPE;
      classNameCache[1] = "java/lang/Integer";
      constantCache[2] = "";
      constantCache[3] = "";
      constantCache[4] = "";
   }

   public int resolveLength(Object target) {
      return this.lengthResolver.getInt(target);
   }

   /**
    * Builds the site's first target. It collects every call argument into an Object[], prepends
    * lookup, site, name and type, and casts the result back to the site's type, so the first
    * invocation lands in invokeHandle with name as the kind.
    */
   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = invokeHandleBootstrap();
         // asCollector takes the trailing Object[] of invokeHandle and gathers exactly
         // type.parameterCount() arguments into it.
         MethodHandle target = handle.asCollector(Object[].class, type.parameterCount());
         target = MethodHandles.insertArguments(target, 0, lookup, site, name, type);
         target = MethodHandles.explicitCastArguments(target, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         // Wraps the failure with the site's name and type as the message and keeps the original
         // exception as the cause.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Runs on the first call through a bootstrapped site. After setTarget, later calls on the same
    * site go straight to the resolved handle and skip resolution.
    */
   private static Object invokeHandle(Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
      try {
         // The key always travels as the last argument, boxed to Long by the collector.
         long key = ((Long)args[args.length - 1]).longValue();
         MethodHandle handle = findHandle(lookup, site, kind, type, key);
         // The site is relinked before the call, so it stays relinked even if the member itself
         // throws.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         handle = handle.asSpreader(Object[].class, args.length);
         // Any Throwable, including checked ones, reaches the caller unchanged through rethrow.
         return handle.invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Searches only the methods declared by owner. A match needs the same name, the identical
    * return class and identical parameter classes in order; the first match in getDeclaredMethods
    * order wins, and null means none matched.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      byte index = 0;
      Method[] methods = owner.getDeclaredMethods();

      for (int count = methods.length; index < count; ++index) {
         Method method = methods[index];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               boolean matches = true;

               for (int param = 0; param < paramCount; ++param) {
                  if (parameterTypes[param] != paramTypes[param]) {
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

   public int resolveSize(Object target) {
      return this.sizeResolver.getInt(target);
   }

   /**
    * Returns the cached Method when the cell is already resolved. Otherwise it parses the
    * descriptor, which holds the owner key, the name and then type keys, each part ending in char
    * 8. For a descriptor of the form o\bn\bp\br\b, owner is o, name is n, p is a parameter and r
    * is the return type.
    */
   private static Method resolveMethod(long key) {
      // Decodes the cell's descriptor if needed, so classNameCache[cell] is filled before it is
      // read below.
      int cell = decodeCell(key);
      Object cached = constantCache[cell];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String descriptor = classNameCache[cell];
         int start = descriptor.indexOf(8);
         // The owner and every type token are base-36 longs that are resolved again as keys
         // through resolveClass.
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         int tokenCount = -1;
         int position = nameEnd;

         // Counts the separators after the name, which equals the number of type tokens. For
         // o\bn\bp\br\b the loop finds two more, so tokenCount is 2 and paramCount becomes 1.
         do {
            ++tokenCount;
            ++position;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         // The last type token is the return type, the ones before it are the parameters.
         int paramCount = tokenCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int tokenStart = nameEnd + 1;

         // Every token is assigned to returnType in turn, so the last one remains the return type;
         // only the first paramCount tokens go into paramTypes.
         for (int index = 0; index < tokenCount; ++index) {
            int tokenEnd = descriptor.indexOf(8, tokenStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(tokenStart, tokenEnd), 36));
            if (index < paramCount) {
               paramTypes[index] = returnType;
            }

            tokenStart = tokenEnd + 1;
         }

         // First pass: methods declared on the owner and then on each superclass, stopping at the
         // class named java.lang.Object. When getSuperclass returns null first, as for an
         // interface owner, the pass calls resolveClass on a fixed key and ends.
         Class current = owner;
         while (true) {
            Method method = findMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
               constantCache[cell] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(248930976338756L);
               break;
            }
         }

         // Second pass: the interfaces of each class in the chain, each searched recursively. A
         // null superclass is replaced by the class that the fixed key resolves to, and the loop
         // ends only after the class named java.lang.Object has been checked.
         Class searched = owner;
         while (true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (method != null) {
                     constantCache[cell] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass(248930976338756L);
            }
         }

         // When neither pass finds a match, the error message lists owner, return type, name and
         // comma-separated parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int index = 0;
         while (index < paramCount) {
            message.append(paramTypes[index].getName());
            ++index;
            if (index < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Returns its argument unchanged, so the constructor rethrows the same RenderException.
    */
   private static RenderException wrapException(RenderException exception) {
      return exception;
   }

   /**
    * Reads an object through valueResolver, which is set only when Config3 does not report 13.
    */
   public Object resolveValue(Object target) {
      return this.valueResolver.getObject(target);
   }

   public DynamicLinker15() {
      super(Constants.linkedClass);
      // The flag is passed to StateHolder before any resolver is linked.
      boolean active = Config3.getCachedValue() == 13;

      try {
         StateHolder.setActive(active);
         // Config3 is read a second time here instead of reusing active, so the branch follows
         // whatever getCachedValue returns now. The branch links three int fields and returns
         // early, which leaves valueResolver null.
         if (Config3.getCachedValue() == 13) {
            // Each field name comes from a separate string call site, with its own id and the same
            // key.
            this.lengthResolver = this.fieldLinkTyped(stringSite0(688, 348559219436992L), true, Integer.TYPE);
            this.indexResolver = this.fieldLinkTyped(stringSite1(689, 348559219436992L), true, Integer.TYPE);
            this.sizeResolver = this.fieldLinkTyped(stringSite2(690, 348559219436992L), true, Integer.TYPE);
            return;
         }
      } catch (RenderException e) {
         // Only a RenderException is caught, and it is rethrown as is.
         throw wrapException(e);
      }

      // Reached only when the branch above did not run; links one field typed by
      // Constants.valueClass.
      this.valueResolver = this.fieldLinkTyped(stringSite3(691, 348559219436992L), true, Constants.valueClass);
   }

   /**
    * The descriptor holds the owner key, the name and the type key, with char 8 between them. Here
    * the type key runs to the end of the string, with no trailing separator.
    */
   private static Field resolveField(long key) {
      int cell = decodeCell(key);
      Object cached = constantCache[cell];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String descriptor = classNameCache[cell];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));

         // At each level it checks the declared fields first, then every interface recursively,
         // then moves to the superclass. The first match is cached in the cell.
         Class current = owner;
         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               constantCache[cell] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
                  if (inherited != null) {
                     constantCache[cell] = inherited;
                     return inherited;
                  }
               }
            }

            // The class named java.lang.Object is searched before this check, so the error is
            // thrown only after it too has failed.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface owner, is replaced by the class that the
            // fixed key resolves to, so the walk can still reach the end test.
            if (current == null) {
               current = resolveClass(248930976338756L);
            }
         }
      }
   }

   /**
    * Loads the class on first use with Class.forName on the decoded name and replaces the
    * placeholder with the Class. A cell that is already resolved is returned without loading.
    */
   private static Class resolveClass(long key) {
      Class resolved = null;
      int cell = decodeCell(key);
      Object cached = constantCache[cell];

      try {
         if (cached instanceof String) {
            resolved = Class.forName(classNameCache[cell]);
            constantCache[cell] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         // Only the exception's text is kept, not its stack or cause.
         throw new RuntimeException(e.toString());
      }

      Class cachedClass = (Class)cached;
      return cachedClass;
   }

   /**
    * Depth-first search: the interface's own declared fields first, then each super-interface in
    * declaration order.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class fieldType) {
      Field field = findDeclaredField(owner, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findFieldInInterfaces(interfaces[i], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The type must be the identical Class; a subtype or supertype of fieldType does not match.
    */
   private static Field findDeclaredField(Class owner, String name, Class fieldType) {
      Field[] fields = owner.getDeclaredFields();
      byte index = 0;
      int count = fields.length;

      while(index < count) {
         Field field = fields[index];
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }

         ++index;
      }

      return null;
   }

   /**
    * Same depth-first order as findFieldInInterfaces, using findMethod's exact signature match at
    * each interface.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   // Decodes the XOR-masked descriptor of the cell selected by the key, once, into classNameCache.
   private static int decodeCell(long key) {
      // The top 18 bits of the key pick the cell.
      int cell = (int)(key >>> 46);
      if (classNameCache[cell] != null) {
         return cell;
      } else {
         Object cached = constantCache[cell];
         // A resolved cell has no String left to decode, so it is returned unchanged.
         if (!(cached instanceof String)) {
            return cell;
         } else {
            // Bits 42 to 47 select one of 64 shifts; the table maps selectors 0 to 62, and 63
            // falls to the default.
            int selector = (int)(key >>> 42 & 63L);
            short offset;
            switch(selector) {
            case 0:
               offset = 10;
               break;
            case 1:
               offset = 34;
               break;
            case 2:
               offset = 28;
               break;
            case 3:
               offset = 42;
               break;
            case 4:
               offset = 20;
               break;
            case 5:
               offset = 51;
               break;
            case 6:
               offset = 38;
               break;
            case 7:
               offset = 46;
               break;
            case 8:
               offset = 0;
               break;
            case 9:
               offset = 2;
               break;
            case 10:
               offset = 17;
               break;
            case 11:
               offset = 43;
               break;
            case 12:
               offset = 50;
               break;
            case 13:
               offset = 9;
               break;
            case 14:
               offset = 4;
               break;
            case 15:
               offset = 44;
               break;
            case 16:
               offset = 63;
               break;
            case 17:
               offset = 30;
               break;
            case 18:
               offset = 49;
               break;
            case 19:
               offset = 21;
               break;
            case 20:
               offset = 19;
               break;
            case 21:
               offset = 32;
               break;
            case 22:
               offset = 5;
               break;
            case 23:
               offset = 61;
               break;
            case 24:
               offset = 60;
               break;
            case 25:
               offset = 56;
               break;
            case 26:
               offset = 35;
               break;
            case 27:
               offset = 1;
               break;
            case 28:
               offset = 47;
               break;
            case 29:
               offset = 59;
               break;
            case 30:
               offset = 13;
               break;
            case 31:
               offset = 23;
               break;
            case 32:
               offset = 62;
               break;
            case 33:
               offset = 53;
               break;
            case 34:
               offset = 55;
               break;
            case 35:
               offset = 12;
               break;
            case 36:
               offset = 15;
               break;
            case 37:
               offset = 27;
               break;
            case 38:
               offset = 14;
               break;
            case 39:
               offset = 16;
               break;
            case 40:
               offset = 29;
               break;
            case 41:
               offset = 33;
               break;
            case 42:
               offset = 39;
               break;
            case 43:
               offset = 52;
               break;
            case 44:
               offset = 54;
               break;
            case 45:
               offset = 31;
               break;
            case 46:
               offset = 24;
               break;
            case 47:
               offset = 57;
               break;
            case 48:
               offset = 25;
               break;
            case 49:
               offset = 6;
               break;
            case 50:
               offset = 3;
               break;
            case 51:
               offset = 36;
               break;
            case 52:
               offset = 45;
               break;
            case 53:
               offset = 18;
               break;
            case 54:
               offset = 48;
               break;
            case 55:
               offset = 7;
               break;
            case 56:
               offset = 58;
               break;
            case 57:
               offset = 40;
               break;
            case 58:
               offset = 8;
               break;
            case 59:
               offset = 22;
               break;
            case 60:
               offset = 37;
               break;
            case 61:
               offset = 41;
               break;
            case 62:
               offset = 26;
               break;
            default:
               offset = 11;
            }

            int shift = offset;
            int[] mask = new int[6];

            for(int i = 0; i < mask.length; ++i) {
               // Six 7-bit groups from the low 42 bits form the mask, with the highest group
               // first. Each group is reduced by the shift modulo 128; for example, a group of 5
               // with shift 10 gives 123.
               long bits = key >>> 7 * (5 - i);
               int value = (int)(bits & 127L) - shift;
               if (value < 0) {
                  value += 128;
               }

               mask[i] = value;
            }

            // The mask repeats over the characters: character i uses mask[i % 6].
            char[] chars = ((String)cached).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int maskValue = mask[i % mask.length];
               // A zero mask value stops the pass, and the remaining characters stay as they are.
               if (maskValue == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ maskValue);
            }

            // Storing the result here makes every later call for this cell return at the first
            // check.
            classNameCache[cell] = new String(chars);
            return cell;
         }
      }
   }

   /**
    * Because of generic erasure, the cast is unchecked and the throws clause does not bind the
    * caller, so checked exceptions pass through without being declared. The RuntimeException
    * return type lets callers write throw rethrow(x); the method never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Slot 0 holds the handle to invokeHandle's type, which bootstrap uses as the site's first
    * target. A failed lookup is stored as a LinkageError and thrown again on every call.
    */
   private static MethodHandle invokeHandleBootstrap() {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(0, MethodHandles.lookup().findStatic(DynamicLinker15.class, "", invokeHandleType()), null);
         } catch (ReflectiveOperationException e) {
            linked = LinkageCell.keep(0, null, LinkageCell.failure(e));
         } catch (LinkageError e) {
            linked = LinkageCell.keep(0, null, e);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches invokeHandle's parameters: lookup, site, kind, site type and the collected arguments.
    */
   private static MethodType invokeHandleType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Slot 1 holds one call site shared by every call of this method. Each call invokes its current
    * target exactly with (int,long) and casts the result to String.
    */
   private static String stringSite0(int id, long key) {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            // The call site is made through bootstrapHandle and checked by LinkageCell.site. Only
            // a LinkageError is stored here; other errors propagate without filling the slot.
            linked = LinkageCell.keep(1, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = LinkageCell.keep(1, null, e);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Rethrows any Throwable from the target unchanged, via the same erasure technique as
         // rethrow.
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Slot 2 caches the handle that every stringSite method passes to LinkageCell.site. Reflective
    * failures are converted to a LinkageError by failure.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(DynamicLinker15.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            linked = LinkageCell.keep(2, null, LinkageCell.failure(e));
         } catch (LinkageError e) {
            linked = LinkageCell.keep(2, null, e);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches bootstrap's parameters: lookup, name and site type, returning a CallSite.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Type of every string site: an int id and a long key, returning String.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as stringSite0, using slot 3.
    */
   private static String stringSite1(int id, long key) {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = LinkageCell.keep(3, null, e);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern as stringSite0, using slot 4.
    */
   private static String stringSite2(int id, long key) {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = LinkageCell.keep(4, null, e);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern as stringSite0, using slot 5.
    */
   private static String stringSite3(int id, long key) {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = LinkageCell.keep(5, null, e);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Holds one lazily computed value or one LinkageError; at most one of the two is expected to be
    * non-null.
    */
   private static final class LinkageCell {
      final Object value;
      final LinkageError error;
      /**
       * Six slots, 0 to 5, shared by all lazy helpers in this class; an empty slot is null.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(6);

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps whatever was stored first. When two threads race, both get back the
       * same stored cell and the losing one's cell is discarded.
       */
      static LinkageCell keep(int cell, Object value, LinkageError error) {
         LinkageCell created = new LinkageCell(value, error);
         cells.compareAndSet(cell, null, created);
         return (LinkageCell)cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call instead of retrying the lookup.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are lookup, name and type. The created site's target type must equal
       * arguments[2], and the result must be a CallSite. Errors propagate as is; any other
       * Throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               CallSite callSite = (CallSite)made;
               if (!callSite.getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Rejects a bootstrap with fewer than two parameters or one whose first parameter is not
       * Lookup. The result is passed through an identity handle of type arguments[2], so a value
       * of the wrong type fails there and is wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               Object result = bootstrap.invokeWithArguments(arguments);
               return identity.invoke(result);
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Converts a reflective exception into the matching LinkageError. A LinkageError cause is
       * returned as is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // Starts with IncompatibleClassChangeError as the default; the checks below replace it
            // for access, missing-method and missing-field exceptions.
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

            // The cause is the original exception's cause when it has one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Never returns normally. It throws its argument unchecked, as rethrow does, so callers can
       * write throw LinkageCell.pass(x).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
