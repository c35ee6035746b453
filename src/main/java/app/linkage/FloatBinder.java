/*
 * Builds a typed accessor object over BaseLinker for four float-valued fields and one
 * four-argument call, and resolves class, field and method members on demand from packed long
 * keys. The constructor creates one method link and four float field links, each taking its name
 * from a string produced by its own cached call site. Dynamic call sites created by bootstrap
 * first route every call to invokeLinked, which turns the trailing long key into a Field or
 * Method, builds a direct handle, retargets the site and completes the call. Resolution shares two
 * static five-slot tables: resolvedCache moves a slot from a String to a Class, Field or Method,
 * and classNames holds the decoded text for that slot.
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

public class FloatBinder
extends BaseLinker
{
   /**
    * Built at field-initialisation time, before the constructor body runs, from the string
    * returned by stringSite0 and the signature (float, float, float, boolean) returning void; the
    * false flag is passed to methodLink unchanged.
    */
   private ReflectiveInvoker3 applier = methodLink(stringSite0(7688, 314225376263639L), false, void.class, float.class, float.class, float.class, boolean.class);
   private FieldAccessor xAccessor;
   private FieldAccessor alphaAccessor;
   private FieldAccessor yAccessor;
   private FieldAccessor zAccessor;

   //constructor
   public FloatBinder()
   {
     // The superclass constructor must run first; the four accessors then take their names from
     // stringSite1 to stringSite4, which share one key and use consecutive offsets from 7689 to
     // 7692.
     super(Constants.FLOAT_BINDER);
     alphaAccessor = fieldLinkTyped(stringSite1(7689, 314225376263639L), true, float.class);
     yAccessor = fieldLinkTyped(stringSite2(7690, 314225376263639L), true, float.class);
     xAccessor = fieldLinkTyped(stringSite3(7691, 314225376263639L), true, float.class);
     zAccessor = fieldLinkTyped(stringSite4(7692, 314225376263639L), true, float.class);
   }
   
   //method
   public Object apply(float parameter0, float parameter1, float parameter2, boolean parameter3)
   {
     // Forwards all four arguments in order to applier and returns whatever its
     // invokeConstructorOrSelf yields.
     return applier.invokeConstructorOrSelf(parameter0, parameter1, parameter2, parameter3);
   }

   //property
   public float getX(Object obj)
   {
     // Each getter reads through its own accessor, built with float.class, and passes obj through
     // unchanged.
     return xAccessor.getFloat(obj);
   }

   public float getZ(Object obj)
   {
     return zAccessor.getFloat(obj);
   }

   public float getAlpha(Object obj)
   {
     return alphaAccessor.getFloat(obj);
   }

   public float getY(Object obj)
   {
     return yAccessor.getFloat(obj);
   }

   /**
    * Builds a direct handle for the member named by the key: field kinds 223, 97, 196 and 198 give
    * an instance getter, an instance setter, a static getter and a static setter. Method kind 219
    * gives findVirtual, 253 gives findStatic, and any other character gives findSpecial with the
    * owner as the calling class.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookupObj, MutableCallSite callSite, String type, MethodType methodType, long parameter)
   {
     // the first character of the name selects the kind of member access
     char kind = type.charAt(0);

     MethodHandle outHandle = null;
     Method targetMethod = null;
     Field targetField = null;
     try
     {
       if ((kind == 223) || (kind == 97) || (kind == 196) || (kind == 198))
       {
         targetField = resolveField(parameter);
         Class owner = targetField.getDeclaringClass();
         String name = targetField.getName();
         Class valueClass = targetField.getType();
         if (kind == 223) {
           outHandle = lookupObj.findGetter(owner, name, valueClass);
         } else if (kind == 97) {
           outHandle = lookupObj.findSetter(owner, name, valueClass);
         } else if (kind == 196) {
           outHandle = lookupObj.findStaticGetter(owner, name, valueClass);
         } else
           outHandle = lookupObj.findStaticSetter(owner, name, valueClass);
       }
       else {
         // The MethodType is rebuilt from the resolved Method's own return and parameter types, so
         // the lookup asks for exactly that signature.
         targetMethod = resolveMethod(parameter);
         Class owner = targetMethod.getDeclaringClass();
         String mtd = targetMethod.getName();
         Class valueTypes = targetMethod.getReturnType();

         Class[] parameterTypes = targetMethod.getParameterTypes();

         MethodType MT = MethodType.methodType(valueTypes, parameterTypes);

         if (kind == 219)
           outHandle = lookupObj.findVirtual(owner, mtd, MT);
         else if (kind == 253)
           outHandle = lookupObj.findStatic(owner, mtd, MT);
         else
           outHandle = lookupObj.findSpecial(owner, mtd, MT, owner);
       }
       // the trailing long argument of the call site is the member key and is not passed on
       MethodHandle out = MethodHandles.dropArguments(outHandle, methodType.parameterCount() - 1, new Class[] { long.class });

       // Example: for a site of type (Object, float, long) void, parameterCount is 3, so a long is
       // inserted at position 2 and the handle (Object, float) becomes (Object, float, long).
       return out;
     } catch (Exception e) {
       // The message holds the exception class, then the field or method if one was resolved
       // before the failure (otherwise " null "), then the exception text; only the text of the
       // original exception is kept, not the exception itself.
       StringBuilder sb = new StringBuilder();
       sb.append(e.getClass().getName()).append(" : ").append(targetField != null ? targetField.toString() : targetMethod != null ? targetMethod.toString() : " null ").append(" : ").append(e.toString());

       throw new RuntimeException(sb.toString());
     }
   }

   /**
    * Runs as the first target of every site made by bootstrap; parameters holds all call
    * arguments, with the member key last as a boxed Long.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookupObj, MutableCallSite callSite, String type, MethodType typedef, Object[] parameters)
   {
     try
     {
       long key = ((Long)parameters[(parameters.length - 1)]).longValue();

       MethodHandle handle = resolveHandle(lookupObj, callSite, type, typedef, key);

       // Later calls through this site go straight to the direct handle, cast to the site type;
       // the current call still completes below by spreading the collected array.
       callSite.setTarget(MethodHandles.explicitCastArguments(handle, typedef));

       MethodHandle invoker = handle.asSpreader(Object[].class, parameters.length);

       return invoker.invoke(parameters);
     } catch (Throwable e) {
       // Any Throwable, checked or not, is rethrown as is without wrapping.
       throw sneakyThrow(e);
     }
   }

   /**
    * Bits 46 and up of the index select the table slot, which must be below 5. Bits 42 to 47
    * choose an offset from the table below, and bits 0 to 41 hold six 7-bit key parts.
    */
   private static int decodeIndex(long index)
   {
     int key = (int)(index >>> 46);

     // A slot whose text is already decoded, or whose cache entry is no longer a String, is
     // returned without decoding again, so each slot is decoded at most once.
     if (classNames[key] != null) {
       return key;
     }
     Object resolved = resolvedCache[key];

     if (!(resolved instanceof String)) {
       return key;
     }
     int cnt = 6;

     int value = 0;
     // Selector 63 has no case and falls to the default offset of 0.
     switch ((int)(index >>> 42 & 63L))
     {
     case 0:
       value = 51; break;
     case 1:
       value = 31; break;
     case 2:
       value = 8; break;
     case 3:
       value = 7; break;
     case 4:
       value = 18; break;
     case 5:
       value = 29; break;
     case 6:
       value = 27; break;
     case 7:
       value = 41; break;
     case 8:
       value = 53; break;
     case 9:
       value = 56; break;
     case 10:
       value = 26; break;
     case 11:
       value = 19; break;
     case 12:
       value = 13; break;
     case 13:
       value = 5; break;
     case 14:
       value = 3; break;
     case 15:
       value = 32; break;
     case 16:
       value = 17; break;
     case 17:
       value = 28; break;
     case 18:
       value = 22; break;
     case 19:
       value = 48; break;
     case 20:
       value = 4; break;
     case 21:
       value = 45; break;
     case 22:
       value = 1; break;
     case 23:
       value = 36; break;
     case 24:
       value = 43; break;
     case 25:
       value = 12; break;
     case 26:
       value = 23; break;
     case 27:
       value = 33; break;
     case 28:
       value = 11; break;
     case 29:
       value = 44; break;
     case 30:
       value = 34; break;
     case 31:
       value = 37; break;
     case 32:
       value = 39; break;
     case 33:
       value = 55; break;
     case 34:
       value = 46; break;
     case 35:
       value = 60; break;
     case 36:
       value = 14; break;
     case 37:
       value = 24; break;
     case 38:
       value = 15; break;
     case 39:
       value = 40; break;
     case 40:
       value = 38; break;
     case 41:
       value = 59; break;
     case 42:
       value = 47; break;
     case 43:
       value = 52; break;
     case 44:
       value = 2; break;
     case 45:
       value = 25; break;
     case 46:
       value = 42; break;
     case 47:
       value = 10; break;
     case 48:
       value = 35; break;
     case 49:
       value = 63; break;
     case 50:
       value = 20; break;
     case 51:
       value = 30; break;
     case 52:
       value = 58; break;
     case 53:
       value = 54; break;
     case 54:
       value = 16; break;
     case 55:
       value = 50; break;
     case 56:
       value = 6; break;
     case 57:
       value = 21; break;
     case 58:
       value = 49; break;
     case 59:
       value = 61; break;
     case 60:
       value = 57; break;
     case 61:
       value = 9; break;
     case 62:
       value = 62; break;
     default:
       value = 0;
     }

     // six 7-bit key parts of the index, shifted by the selected offset, are applied by xor
     int mode = value;
     int size = cnt;
     int[] keys = new int[size];
     for (int i = 0; i < size; i++) {
       // The first key part comes from bits 35 to 41 and the last from bits 0 to 6. Subtracting
       // the offset wraps modulo 128; for example, a part of 5 with an offset of 8 gives -3, which
       // becomes 125.
       int val = (int)(index >>> 7 * (size - 1 - i) & 127L) - mode;
       if (val < 0)
         val += 128;
       keys[i] = val;
     }
     char str[] = ((String)resolved).toCharArray();
     for (int i = 0; i < str.length; i++) {
       int k = keys[(i % keys.length)];
       // A zero key part ends the pass at that character, so the rest of the text stays as stored.
       if (k == 0) {
         break;
       }
       str[i] = ((char)(str[i] ^ k));
     }
     // resolvedCache still holds the String after this, so callers test that slot for a String to
     // know the member is not yet resolved.
     classNames[key] = new String(str);

     return key;
   }

   /**
    * Loads the class named by the decoded text and replaces the slot's String with the Class. A
    * slot already holding something else is returned as it is, cast to Class. Slot 1 is preset to
    * int.class, so keys pointing to it return int.class without a class load.
    */
   private static Class resolveClass(long name)
   {
     int key = decodeIndex(name);

     Object resolved = resolvedCache[key];
     try {
       if ((resolved instanceof String))
       {
         String nm = classNames[key];
         Class resolvedClass = Class.forName(nm);
         resolvedCache[key] = resolvedClass;
         return resolvedClass;
       }
     } catch (Exception e) {
       // Only the exception text is kept in the new RuntimeException.
       throw new RuntimeException(e.toString());
     }
     return (Class) resolved;
   }

   /**
    * The decoded text has three parts, each separated by character code 8: the owner's key in base
    * 36, the field name, and the type's key in base 36. Both keys are resolved through
    * resolveClass and the same tables.
    */
   private static Field resolveField(long index)
   {
     int key = decodeIndex(index);
     Object resolved = resolvedCache[key];
     if ((resolved instanceof String)) {
       String nm = classNames[key];
       // Example of a key part: the base-36 text "1z" parses to 1 × 36 + 35 = 71.
       int offset = nm.indexOf(8);
       String ownerStr = nm.substring(0, offset);
       Class ownerType = resolveClass(Long.parseLong(ownerStr, 36));
       int offset2 = nm.indexOf(8, ++offset);

       String name = nm.substring(offset, offset2);
       String typeStr = nm.substring(++offset2);
       Class type = resolveClass(Long.parseLong(typeStr, 36));
       Class currentOwner = ownerType;
       // Search order: fields declared on the current class, then each of its interfaces
       // depth-first, then the superclass. The first match is cached in the slot, and the walk
       // fails only after checking a class named java.lang.Object.
       while (true) {
         Field resolvedField0 = findDeclaredField(currentOwner, name, type);

         if (resolvedField0 != null) {
           resolvedCache[key] = resolvedField0;
           return resolvedField0;
         }

         Class[] is = currentOwner.getInterfaces();
         if (is != null) {
           for (int j = 0; j < is.length; j++) {
             Class iface = is[j];
             Field field0 = findField(iface, name, type);
             if (field0 != null) {
               resolvedCache[key] = field0;
               return field0;
             }
           }
         }

         if (currentOwner.getName().equals("java.lang.Object")) {
           StringBuffer strBuf = new StringBuffer();
           strBuf.append("NoSuchFieldException in ").append(ownerType.getName()).append(' ').append(type.getName()).append(' ').append(name);
           throw new RuntimeException(strBuf.toString());
         }
         currentOwner = currentOwner.getSuperclass();
         // When there is no superclass, the walk goes on from the class resolved under a fixed
         // key.
         if (currentOwner == null)
           currentOwner = resolveClass(245054357800837L);
       }
     }
     return (Field)resolved;
   }

   /**
    * Creates a MutableCallSite of the requested type whose first target collects all call
    * arguments into an Object[] of length argc. The lookup, site, name and type are bound in
    * front, so invokeLinked receives them on the first call.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookupObj, String string, MethodType typedef)
   {
     MutableCallSite callSite = new MutableCallSite(typedef);
     try {
       int argc = typedef.parameterCount();
       MethodHandle template = invokerHandle();
       MethodHandle collector = template.asCollector(Object[].class, argc);
       MethodHandle bound = MethodHandles.insertArguments(collector, 0, new Object[] { lookupObj, callSite, string, typedef });

       // explicitCastArguments adapts the collector's Object parameters and Object return to the
       // site type. For example, a (Object, float, long) void site boxes the float and the long
       // and drops the result.
       MethodHandle targetHandle = MethodHandles.explicitCastArguments(bound, typedef);

       callSite.setTarget(targetHandle);
       return callSite;
     } catch (Exception e) {
       // The cause is chained, and the name and type are added to the message.
       throw new RuntimeException("" + " : " + string + " : " + typedef.toString(), e);
     }
   }

   /**
    * Cell 6 caches a handle to a static method of this class with invokerType, which matches
    * invokeLinked's parameter list. A lookup failure is stored as a LinkageError and rethrown by
    * get on every later call.
    */
   private static MethodHandle invokerHandle() {
     CallSiteLinkage cache = CallSiteLinkage.cells.get(6);

     if (cache == null) try {
         MethodHandle handle = MethodHandles.lookup()
           .findStatic(FloatBinder.class, "", invokerType());
         cache = CallSiteLinkage.keep(6, handle, null);
       } catch (ReflectiveOperationException exn) {
         cache = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(exn));
       } catch (LinkageError exn) {
         cache = CallSiteLinkage.keep(6, null, exn);
       }
     return (MethodHandle)cache.get();
   }

   private static MethodType invokerType()
   {
     return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
   }

   /**
    * Cell 0 caches a call site made by the handle from lookupBootstrap; site() checks that its
    * target has the type (int, long) returning String. The other string sites use cells 2 to 5,
    * cell 1 holds the bootstrap handle and cell 6 the invoker handle.
    */
   private static String stringSite0(int offset, long key)
   {
   	  CallSiteLinkage cache = CallSiteLinkage.cells.get(0);
   	  if (cache == null) try {
   	    Object site = CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType());
   	    cache = CallSiteLinkage.keep(0, site, null);
   	  } catch (LinkageError exn) {
   	    cache = CallSiteLinkage.keep(0, null, exn);
   	  }
   	  try {
   	    // invokeExact needs the call's static types to match (int, long) String exactly, which is
   	    // why the result is cast to String.
   	    return (String)((CallSite)cache.get()).getTarget().invokeExact(offset, key);
   	  } catch (Throwable thrown) {
   	    // pass rethrows the throwable unchecked and never returns normally.
   	    throw CallSiteLinkage.pass(thrown);
   	  }
   	}

	/**
	 * Cell 1 caches a static method handle of type (Lookup, String, MethodType) CallSite;
	 * reflective failures are mapped to LinkageErrors by failure.
	 */
	private static MethodHandle lookupBootstrap() {
   	  CallSiteLinkage cache = CallSiteLinkage.cells.get(1);
   	  if (cache == null) try {
   	    MethodHandle handle = MethodHandles.lookup()
   	      .findStatic(FloatBinder.class, "", bootstrapType());
   	    cache = CallSiteLinkage.keep(1, handle, null);
   	  } catch (ReflectiveOperationException exn) {
   	    cache = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exn));
   	  } catch (LinkageError exn) {
   	    cache = CallSiteLinkage.keep(1, null, exn);
   	  }
   	  return (MethodHandle)cache.get();
   	}

   	private static MethodType bootstrapType() {
   	  return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   	}

		private static MethodType stringType() {
          return MethodType.methodType(String.class, new Class[]{int.class, long.class});
        }

	/**
	 * Same as stringSite0 but cached in cell 2.
	 */
	private static String stringSite1(int offset, long key)
	{
	      CallSiteLinkage cache = CallSiteLinkage.cells.get(2);
	      if (cache == null) try {
	        Object site = CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType());
	        cache = CallSiteLinkage.keep(2, site, null);
	      } catch (LinkageError exn) {
	        cache = CallSiteLinkage.keep(2, null, exn);
	      }
	      try {
	        return (String)((CallSite)cache.get()).getTarget().invokeExact(offset, key);
	      } catch (Throwable thrown) {
	        throw CallSiteLinkage.pass(thrown);
	      }
	    }

    /**
     * Same as stringSite0 but cached in cell 3.
     */
    private static String stringSite2(int offset, long key)
    {
	      CallSiteLinkage cache = CallSiteLinkage.cells.get(3);
	      if (cache == null) try {
	        Object site = CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType());
	        cache = CallSiteLinkage.keep(3, site, null);
	      } catch (LinkageError exn) {
	        cache = CallSiteLinkage.keep(3, null, exn);
	      }
	      try {
	        return (String)((CallSite)cache.get()).getTarget().invokeExact(offset, key);
	      } catch (Throwable thrown) {
	        throw CallSiteLinkage.pass(thrown);
	      }
	    }

    /**
     * Same as stringSite0 but cached in cell 4.
     */
    private static String stringSite3(int offset, long key)
    {
	      CallSiteLinkage cache = CallSiteLinkage.cells.get(4);
	      if (cache == null) try {
	        Object site = CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType());
	        cache = CallSiteLinkage.keep(4, site, null);
	      } catch (LinkageError exn) {
	        cache = CallSiteLinkage.keep(4, null, exn);
	      }
	      try {
	        return (String)((CallSite)cache.get()).getTarget().invokeExact(offset, key);
	      } catch (Throwable thrown) {
	        throw CallSiteLinkage.pass(thrown);
	      }
	    }

    /**
     * Same as stringSite0 but cached in cell 5.
     */
    private static String stringSite4(int offset, long key)
    {
	      CallSiteLinkage cache = CallSiteLinkage.cells.get(5);
	      if (cache == null) try {
	        Object site = CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType());
	        cache = CallSiteLinkage.keep(5, site, null);
	      } catch (LinkageError exn) {
	        cache = CallSiteLinkage.keep(5, null, exn);
	      }
	      try {
	        return (String)((CallSite)cache.get()).getTarget().invokeExact(offset, key);
	      } catch (Throwable thrown) {
	        throw CallSiteLinkage.pass(thrown);
	      }
	    }

   	/**
   	 * Holds either a linked value or the LinkageError from linking it, so a failed link fails the
   	 * same way on every later use.
   	 */
   	private static final class CallSiteLinkage {
   	  final Object value;
   	  final LinkageError error;
   	  static final AtomicReferenceArray<CallSiteLinkage> cells =
   	    new AtomicReferenceArray<>(7);
   	  CallSiteLinkage(Object value, LinkageError error) {
   	    this.value = value;
   	    this.error = error;
   	  }
   	  /**
   	   * compareAndSet keeps the first entry stored for a key; a thread that loses a race drops its
   	   * own entry and returns the stored one.
   	   */
   	  static CallSiteLinkage keep(int key, Object value, LinkageError error) {
   	    CallSiteLinkage linked = new CallSiteLinkage(value, error);
   	    cells.compareAndSet(key, null, linked);
   	    return cells.get(key);
   	  }
   	  Object get() {
   	    if (error != null) throw error;
   	    return value;
   	  }
   	  /**
   	   * Errors pass through unchanged, and any other throwable is wrapped in BootstrapMethodError.
   	   * The result must be a CallSite whose target type equals args[2], the requested type.
   	   */
   	  static Object site(MethodHandle bootstrap, Object... args) {
   	    Object made;
   	    try {
   	      made = bootstrap.invokeWithArguments(args);
   	      if (!(made instanceof CallSite)) throw new ClassCastException();
   	      if (!((CallSite)made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
   	    } catch (Error e) {
   	      throw e;
   	    } catch (Throwable t) {
   	      throw new BootstrapMethodError(t);
   	    }
   	    return made;
   	  }
   	  /**
   	   * Requires a bootstrap with at least two parameters whose first is a Lookup, and passes the
   	   * result through an identity handle on the class in args[2] to convert it to that type.
   	   */
   	  static Object constant(MethodHandle bootstrap, Object... args) {
   	    MethodHandle root;
   	    Object made;
   	    try {
   	      root = bootstrap;
   	      if (root.type().parameterCount() < 2 ||
   	          root.type().parameterType(0) != MethodHandles.Lookup.class)
   	        throw new BootstrapMethodError();
   	      made = root.invokeWithArguments(args);
   	      return MethodHandles.identity((Class<?>)args[2]).invoke(made);
   	    } catch (Error e) {
   	      throw e;
   	    } catch (Throwable t) {
   	      throw new BootstrapMethodError(t);
   	    }
   	  }
   	  /**
   	   * A LinkageError cause is returned directly. Otherwise the default is
   	   * IncompatibleClassChangeError, replaced by a more specific error for access, method and
   	   * field failures, with the cause set to the exception's own cause or to the exception
   	   * itself.
   	   */
   	  static LinkageError failure(ReflectiveOperationException exn) {
   	    if (exn.getCause() instanceof LinkageError) return (LinkageError)exn.getCause();
   	    LinkageError error = new IncompatibleClassChangeError(exn.getMessage());
   	    if (exn instanceof IllegalAccessException) {
   	      error = new IllegalAccessError(exn.getMessage());
   	    }
   	    if (exn instanceof NoSuchMethodException) {
   	      error = new NoSuchMethodError(exn.getMessage());
   	    }
   	    if (exn instanceof NoSuchFieldException) {
   	      error = new NoSuchFieldError(exn.getMessage());
   	    }
   	    error.initCause((Throwable)(exn.getCause() != null ? exn.getCause() : exn));
   	    return error;
   	  }
   	  /**
   	   * T is inferred as an unchecked type at each call site, so checked throwables escape without
   	   * being declared; the return type only lets callers write throw.
   	   */
   	  static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
   	    throw (T)error;
   	  }
   	}

   /**
    * The decoded text is the owner key, the name, then type entries in base 36, each ending with
    * character code 8.
    */
   private static Method resolveMethod(long offset)
   {
     int key = decodeIndex(offset);
     Object resolved = resolvedCache[key];
     if ((resolved instanceof String)) {
       String nm = classNames[key];
       int offset2 = nm.indexOf(8);

       String ownerStr = nm.substring(0, offset2);

       Class ownerType = resolveClass(Long.parseLong(ownerStr, 36));
       int offset3 = nm.indexOf(8, ++offset2);

       String name = nm.substring(offset2, offset3);

       // count the type entries after the name; the last one is the return type
       int argc = -1;
       int scan = offset3;
       // Example: after the name, "A", "B" and "R" each followed by a separator gives argc 3 and
       // psize 2, so A and B become parameter types and R the return type. An entry without a
       // trailing separator makes substring fail.
       do
       {
         argc++;
         scan++;
       } while ((scan = nm.indexOf(8, scan)) > -1);

       int psize = argc - 1;
       Class[] paramTypes = new Class[psize];

       int offset4 = offset3 + 1;
       Class paramType = null;
       for (int i = 0; i < argc; i++) {
         int end = nm.indexOf(8, offset4);
         String typeStr = nm.substring(offset4, end);
         paramType = resolveClass(Long.parseLong(typeStr, 36));
         offset4 = end + 1;
         if (i < psize) {
           paramTypes[i] = paramType;
         }
       }
       Class returnType = paramType;
       Class currentOwner = ownerType;
       // The first pass checks methods declared on the owner and each superclass up to
       // java.lang.Object. The second pass below restarts at the owner and searches each class's
       // interfaces depth-first, failing after java.lang.Object.
       while (true)
       {
         Method resolvedMethod0 = findDeclaredMethod(currentOwner, name, returnType, psize, paramTypes);
         if (resolvedMethod0 != null) {
           resolvedCache[key] = resolvedMethod0;
           return resolvedMethod0;
         }
         if (currentOwner.getName().equals("java.lang.Object")) break;
         // A class with no superclass ends the first pass; the fixed-key class is still resolved
         // into the tables.
         if ((currentOwner = currentOwner.getSuperclass()) == null) {
           resolveClass(245054357800837L);
           break;
         }
       }
       currentOwner = ownerType;
       while (true)
       {
         Class[] is = currentOwner.getInterfaces();
         if (is != null) {
           for (int j = 0; j < is.length; j++) {
             Class iface = is[j];
             Method method0 = findMethodInInterfaces(iface, name, returnType, psize, paramTypes);

             if (method0 != null) {
               resolvedCache[key] = method0;
               return method0;
             }
           }
         }

         if (currentOwner.getName().equals("java.lang.Object")) {
           StringBuffer strBuf = new StringBuffer();
           strBuf.append("NoSuchMethodException in ").append(ownerType.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
           for (int p = 0; p < psize; p++) {
             strBuf.append(paramTypes[p].getName());
             if (p + 1 < psize)
               strBuf.append(", ");
           }
           strBuf.append(')');
           throw new RuntimeException(strBuf.toString());
         }

         currentOwner = currentOwner.getSuperclass();
         if (currentOwner == null) {
           currentOwner = resolveClass(245054357800837L);
         }
       }
     }
     return (Method)resolved;
   }

   /**
    * Same unchecked rethrow as CallSiteLinkage.pass.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
     throw (T) e;
   }

   /**
    * Five slots indexed by the top bits of a key. A String here means the slot is unresolved, and
    * it is replaced once by a Class, Field or Method; classNames holds the decoded text for the
    * same slot.
    */
   private static final Object[] resolvedCache = new Object[5];
   private static final String[] classNames = new String[5];

   static {
     initTables();
   }

   /**
    * Slot 1 is filled with int.class and its text up front, so decodeIndex and resolveClass never
    * decode or load it; every other slot starts as a String.
    */
   private static void initTables()
   {
     Object[] ref = resolvedCache;
     ref[0] = "@5^";
     ref[1] = int.class;
     classNames[1] = "java/lang/Integer";
     ref[2] = "";
     ref[3] = "";
     ref[4] = "";
   }

   /**
    * Only methods declared on owner itself are checked. Return and parameter types are compared by
    * identity, so subtypes and widening never match, and the first match in getDeclaredMethods
    * order wins.
    */
   private static Method findDeclaredMethod(Class owner, String qualMethodName, Class rvl, int c, Class[] pvl)
   {
     Method[] ml = owner.getDeclaredMethods();
     for (int j = 0; j < ml.length; j++) {
       Method mi = ml[j];
       if (mi.getName().equals(qualMethodName)) {
         if (mi.getReturnType() == rvl) {
           Class[] q = mi.getParameterTypes();
           if (q.length == c)
           {
             int i;
             for (i = 0; i < c; i++) {
               if (q[i] != pvl[i])
                 break;
             }
             if (i == c)
               return mi;
           }
         }
       }
     }
     return null;
   }

   /**
    * Depth-first: the type's own declared methods, then each superinterface in getInterfaces
    * order, returning the first hit or null.
    */
   private static Method findMethodInInterfaces(Class owner, String qualMethodName, Class rvl, int c, Class[] pvl)
   {
     Method m = findDeclaredMethod(owner, qualMethodName, rvl, c, pvl);

     if (m != null) {
       return m;
     }
     Class[] is = owner.getInterfaces();

     if (is != null) {
       for (int j = 0; j < is.length; j++) {
         Class iface = is[j];
         Method method0 = findMethodInInterfaces(iface, qualMethodName, rvl, c, pvl);

         if (method0 != null) {
           m = method0;
           break;
         }
       }
     }
	 return m;
   }

   /**
    * The same depth-first interface search as findMethodInInterfaces, applied to fields.
    */
   private static Field findField(Class owner, String qualMethodName, Class typ)
   {
     Field m = findDeclaredField(owner, qualMethodName, typ);
     if (m != null) {
       return m;
     }
	 Class[] is = owner.getInterfaces();

     if (is != null) {
       for (int j = 0; j < is.length; j++) {
         Class iface = is[j];
         Field method0 = findField(iface, qualMethodName, typ);
         if (method0 != null) {
           m = method0;
           break;
         }
       }
     }
     return m;
   }

   /**
    * Matches name and exact type by identity; getDeclaredFields covers every field declared on
    * owner, whatever its access, but none it inherits.
    */
   private static Field findDeclaredField(Class owner, String qualMethodName, Class type)
   {
     Field[] ml = owner.getDeclaredFields();
     for (int j = 0; j < ml.length; j++) {
       Field mi = ml[j];
       if ((mi.getName().equals(qualMethodName)) && (mi.getType() == type)) {
         return mi;
       }
     }
     return null;
   }
}
