/*
 * A scrolling panel computes its value from a flow layout's threshold, the layout's fit and limit
 * values and two optional bounds, and it carries static helpers that link call sites and resolve
 * fields, methods and classes from packed long keys. computeValue starts from the layout's fit
 * value, raises it to minBound when set and caps it by the width when expanded, while
 * computeClamped caps the threshold by the layout limit or maxBound. The static helpers share two
 * five-slot arrays: resolvedCache keeps each slot's raw String until it is replaced by the
 * resolved Class, Field or Method, and stringCache keeps the text that decodeEntry produces on
 * first use. LinkageCell.cells memoizes the call site and two method handles, one per slot,
 * together with any linkage error.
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

import org.jetbrains.annotations.Nullable;

/**
 * Value math relies on the inherited expanded flag, getWidth and child manager, which the
 * constructor points at the owned layout.
 */
public class BoundedValue extends ScrollPanel {

	/**
	 * Created during field initialization and installed as child manager by the constructor; its
	 * threshold is the figure read by getSourceValue.
	 */
	private final FlowLayout source = new FlowLayout(this);
	
	/**
	 * Null means no override, so computeClamped then uses only the layout's limit value.
	 */
	@Nullable private Double maxBound= null;
	@Nullable private Double minBound= null;


	/**
	 * Delegates to the one-argument constructor, so the layout threshold is minFinal, and only
	 * then assigns the two bound fields.
	 */
	public BoundedValue( double minFinal, double maxFinal ) {
		this(minFinal);
		this.maxBound= minFinal;
		this.minBound= maxFinal;
	}

	/**
	 * The threshold is set before the layout is installed, so the installed manager already
	 * carries it; the name comes from siteValue, whose first call links slot 1 of
	 * LinkageCell.cells.
	 */
	public BoundedValue(double desiredFactor) {
		this.source.setThreshold(desiredFactor);
		this.setChildManager(source);
		getChildManager().setName(siteValue(10057, 298287389764470L));
	}

	/**
	 * Returns whatever child manager is current, which is the owned layout unless a caller
	 * replaced it.
	 */
	public ChildManager getLayout() {
		return getChildManager();
	}

	@Override
	public void updateContent() {
		// no-op.
	};

	
	@Override
	public double computeValue() {
		// Example: fit 80 with minBound 100 gives target 100; when expanded with width 90 the
		// result is 90, otherwise 100.
		double target = computeLowerBound();
		// capped by the width when expanded
		return expanded ? Math.min( target, getWidth() ) : target;
	}

	private double computeLowerBound() {
		double contentFitValue= getChildManager().getFitValue();
		// A minimum can only raise the fit value: fit 120 with minBound 100 stays 120.
		return minBound != null ? Math.max( minBound, contentFitValue ) : contentFitValue;
	}

	@Override
	public double computeClamped() {
		// Example: threshold 200, limit 150, maxBound 180 gives min(200, max(180, 150)) = 180;
		// with maxBound null the result is min(200, 150) = 150, so maxBound can only raise the
		// limit.
		double contentLimitValue = getChildManager().getLimitValue();
		if (maxBound != null) {
			return Math.min( getSourceValue(), Math.max(maxBound,contentLimitValue));
		}else {
			return Math.min( getSourceValue(), contentLimitValue );
		}
	}

	public double getSourceValue() {
		// Field initializers run after the superclass constructor, so if this is called from
		// there, source is still null and the method yields 0.
		return source == null ? 0 : source.getThreshold();
	}


	/**
	 * Fluent setter; passing null clears the bound, and nothing checks it against minBound.
	 */
	public BoundedValue setMaxBound(@Nullable Double maxBound) {
		this.maxBound= maxBound;
		return this;
	}

	public BoundedValue setMinBound(@Nullable Double minBound) {
		this.minBound= minBound;
		return this;
	}

	public @Nullable Double getMaxBound() {
		return this.maxBound;
	}

	public @Nullable Double getMinBound() {
		return this.minBound;
	}
    /**
     * One slot per packed key index; a String entry marks a slot still to be decoded and resolved,
     * and other entries are the resolved objects.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Links slot 1 on first use by running the bootstrap handle through LinkageCell.site with an
     * (int, long) to String type; a LinkageError is stored instead, so every later call rethrows
     * the same error.
     */
    private static String siteValue(int id, long key) {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            Object made = LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteType());
            linked = LinkageCell.keep(1, made, null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      try {
         // invokeExact needs the static call shape (int, long) to String to match exactly, which
         // is why the primitive arguments and the String cast stay as they are.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows checked and unchecked throwables unchanged, without wrapping.
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Memoized in slot 2; a ReflectiveOperationException is turned into a LinkageError by failure
    * so that get rethrows it on each call.
    */
   private static MethodHandle siteBootstrapHandle() {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(2);
      Object handle;
      if (linked == null) {
         try {
            handle = MethodHandles.lookup().findStatic(BoundedValue.class, "", siteBootstrapType());
            linked = LinkageCell.keep(2, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      handle = linked.get();
      return (MethodHandle)handle;
   }

   /**
    * The type (Lookup, String, MethodType) to CallSite matches the signature of bootstrapSite.
    */
   private static MethodType siteBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType siteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Memoized in slot 0 in the same way as the bootstrap handle; the looked-up type matches
    * bootstrapInvoke.
    */
   private static MethodHandle invokerHandle() {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(0);
      Object handle;
      if (linked == null) {
         try {
            handle = MethodHandles.lookup().findStatic(BoundedValue.class, "", invokerType());
            linked = LinkageCell.keep(0, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(0, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      handle = linked.get();
      return (MethodHandle)handle;
   }

   private static MethodType invokerType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Immutable holder of either a linked value or the LinkageError raised while linking it.
    */
   private static final class LinkageCell {
      /**
       * Slot 0 holds the invoker handle, slot 1 the call site and slot 2 the bootstrap handle.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs a cell only into an empty slot, so threads racing to link the same
       * slot all get back the first stored cell and later values are discarded.
       */
      static LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return (LinkageCell)cells.get(cell);
      }

      /**
       * A stored error wins over the value, so a failed link fails on every access.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with (lookup, name, type), then requires a CallSite whose target
       * type equals arguments[2]; Errors pass through and any other throwable is wrapped in
       * BootstrapMethodError.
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
       * Requires at least two bootstrap parameters with Lookup first, then passes the result
       * through an identity handle of the class in arguments[2], which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
       * the exception itself; an existing LinkageError cause is returned as is. The three
       * instanceof checks cannot overlap, so at most one replaces the default
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      /**
       * The cast to T is erased, so the original throwable leaves unchanged; the RuntimeException
       * return type lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   /**
    * Runs from the static initializer; slot 1 is preloaded with the int class and a name in
    * stringCache, so decodeEntry and resolveClass return it without loading anything.
    */
   private static void initTables() {
      Object[] table = resolvedCache;
      table[0] = "";
      table[1] = Integer.TYPE;
      stringCache[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   // Call site bootstrap: the target collects the arguments and passes them to bootstrapInvoke
   private static CallSite bootstrapSite(Lookup lookup, String methodName, MethodType methodType) {
      // A MutableCallSite lets bootstrapInvoke swap in the resolved handle after the first call.
      MutableCallSite callSite = new MutableCallSite(methodType);
      try {
         // The invoker collects all call arguments into an Object[] and has lookup, site, name and
         // type fixed in front, so the first invocation of the site reaches bootstrapInvoke.
         callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                 invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, methodName, methodType), methodType));
         return callSite;
      } catch (Exception e) {
         // The message carries the site name and type, and the original exception is kept as the
         // cause.
         throw new RuntimeException("" + " : " + methodName + " : " + methodType.toString(), e);
      }
   }

   // Resolves the member for the trailing key, relinks the call site and invokes it
   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite callSite, String methodName, MethodType methodType, Object[] staticArgs) {
      try {
         // The collected arguments are boxed, so the trailing long key arrives as a Long in the
         // last slot.
         Long key = (Long) staticArgs[staticArgs.length - 1];
         MethodHandle handle = createHandle(lookup, callSite, methodName, methodType, key);
         // Ensure the MethodHandle can handle argument conversions
         MethodHandle safeHandle = MethodHandles.explicitCastArguments(handle, methodType);
         // Relinking here means later calls through the site go straight to the resolved member
         // and no longer pass through this method.
         callSite.setTarget(safeHandle);
         // Use asSpreader to correctly invoke varargs method handle
         MethodHandle spreader = handle.asSpreader(Object[].class, staticArgs.length);
         // The first call is still served here: all arguments, the key included, are spread into
         // the handle, which ignores the key.
         return spreader.invoke(staticArgs);
      } catch (Throwable t) {
         // rethrow keeps the original throwable type, so callers see the member's own exceptions.
         throw rethrow(t);
      }
   }

   /**
    * The first character of a call site name selects the member kind; a character other than these
    * six falls through to findSpecial in createHandle.
    */
   static private final char TP_GETF = 'û';
   static private final char TP_PUTF = 'æ';
   static private final char TP_GETS = 't';
   static private final char TP_PUTS = 'q';
   static private final char TP_INVVIRT = 'ù';
   static private final char TP_INVSTAT = 'Ç';

   /**
    * Resolves the member named by the key, builds the matching lookup handle and appends an
    * ignored long parameter so the handle fits the site's type.
    */
   private static MethodHandle createHandle(Lookup lookup, MutableCallSite callSite, String methodName, MethodType methodType, long key) {
      char type = methodName.charAt(0);
      Method method = null;
      Field field = null;
      try {
         MethodHandle handle;
         if (type == TP_GETF || type == TP_PUTF || type == TP_GETS || type == TP_PUTS) {
            // Handle Fields
            field = resolveField(key);
            Class<?> declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class<?> fieldType = field.getType();

            if (type == TP_GETF) {
               // Instance field getter
               handle = lookup.findGetter(declaringClass, fieldName, fieldType);
            } else if (type == TP_PUTF) {
               // Instance field setter
               handle = lookup.findSetter(declaringClass, fieldName, fieldType);
            } else if (type == TP_GETS) {
               // Static field getter
               handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
            } else { // TP_PUTS
               // Static field setter
               handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }

         } else {
            // Handle Methods
            method = resolveMethod(key);
            Class<?> declaringClass = method.getDeclaringClass();
            String methodNameStr = method.getName();
            Class<?> returnType = method.getReturnType();
            Class<?>[] paramTypes = method.getParameterTypes();
            MethodType mt = MethodType.methodType(returnType, paramTypes);

            if (type == TP_INVVIRT) {
               handle = lookup.findVirtual(declaringClass, methodNameStr, mt);
            } else if (type == TP_INVSTAT) {
               handle = lookup.findStatic(declaringClass, methodNameStr, mt);
            } else {
               handle = lookup.findSpecial(declaringClass, methodNameStr, mt, declaringClass);
            }
         }

         // Drop the additional key argument
         return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message joins the exception class, the member found so far and the exception text;
         // the original exception is not attached as the cause.
         throw new RuntimeException(
                 e.getClass().getName() + " : " +
                         (field != null ? field.toString() :
                                 (method != null ? method.toString() : " null ")) + " : " + e.toString());
      }
   }
   /**
    * Matches the exact name and the identical type object and returns the first match, or null
    * when none is declared.
    */
   private static Field findDeclaredField(Class<?> clazz, String fieldName, Class<?> fieldType) {
      Field[] fields = clazz.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
         if (fields[i].getName().equals(fieldName) && fields[i].getType() == fieldType) {
            return fields[i];
         }
      }
      return null;
   }

   /**
    * Searches declared fields and then superinterfaces depth-first; superclasses are walked by the
    * caller instead.
    */
   private static Field findField(Class<?> clazz, String fieldName, Class<?> fieldType) {
      Field field;
      Class<?>[] interfaces;
      if ((field = findDeclaredField(clazz, fieldName, fieldType)) != null) {
         return field;
      } else {
         if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i != interfaces.length; i++)
               if ((field = findField(interfaces[i], fieldName, fieldType)) != null) {
                  return field;
               }
         }
      }
      return null;
   }

   /**
    * The decoded text is three parts split by char code 8: a class key in base 36, the field name
    * and a field type key in base 36.
    */
   static private Field resolveField(long linkKey) {
      int key= decodeEntry(linkKey);


      if (resolvedCache[key] instanceof String) {
         String str = stringCache[key];

         int s1= str.indexOf(8);
         // Base 36 parsing, for example, turns "2s" into 2 * 36 + 28 = 100.
         Class<?> clazz = resolveClass(Long.parseLong(str.substring(0, s1), 36));

         int s2= str.indexOf(8, ++s1);
         String fieldName= str.substring(s1, s2);

         Class<?> fieldType = resolveClass(Long.parseLong(str.substring(s2+1), 36));

         Field field;
         Class<?> declaring = clazz;


         // Each pass checks the class's own fields, then its interfaces, then moves to the
         // superclass, and the loop ends after java.lang.Object.
         for (;;) {
            if ((field = findDeclaredField(declaring, fieldName, fieldType)) != null) {
               // Replacing the String with the Field makes later calls return straight from the
               // else branch.
               resolvedCache[key]= field;
               return field;
            }
            Class<?>[] interfaces;
            if ((interfaces = declaring.getInterfaces()) != null) {
               for (int i = 0; i != interfaces.length; i++) {
                  if ((field = findField(interfaces[i], fieldName, fieldType)) != null) {
                     resolvedCache[key]= field;
                     return field;
                  }
               }
            }
            if (!declaring.getName().equals("java.lang.Object")) {
               // When there is no superclass, the search continues with the class resolved from a
               // fixed key.
               if ((declaring = declaring.getSuperclass()) == null) {
                  declaring = (Class<?>) resolveClass(223653195577557L);
               }
            } else {
               break;
            }
         }


         // The failure message names the starting class, the field type and the field name.
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchFieldException in ").append(clazz.getName()).append(' ')
                 .append(fieldType.getName()).append(' ').append(fieldName);

         throw new RuntimeException(buf.toString());
      } else {
         return (Field)resolvedCache[key];
      }

   }

   // Helper Methods

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Declared methods first, then superinterfaces depth-first, returning the first match or null.
    */
   private static Method findMethod(Class<?> clazz, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      Method method;
      Class<?>[] interfaces;
      if ((method = findDeclaredMethod(clazz, methodName, returnType, paramCount, paramTypes)) != null) {
         return method;
      } else {
         if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i != interfaces.length; i++) {
               if ((method = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes)) != null) {
                  return method;
               }
            }
         }
      }
      return null;
   }


   /**
    * A method matches only by equal name, identical return type and identical parameter types in
    * order; for example m(int) does not match a request for m(long).
    */
   private static Method findDeclaredMethod(Class<?> clazz, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      Method[] methods = clazz.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
         if ((methods[i].getName().equals(methodName)) && (methods[i].getReturnType() == returnType)) {
            Class<?>[] mtypes = methods[i].getParameterTypes();
            if (mtypes.length == paramCount) {
               int j = 0;
               while (j < paramCount && mtypes[j] == paramTypes[j]) {
                  j++;
               }
               if (j == paramCount) {
                  return methods[i];
               }
            }
         }
      }
      return null;
   }

   /**
    * The decoded text is the class key, the method name and then type keys, each followed by char
    * code 8; the last type key is the return type and the ones before it are the parameters.
    */
   private static Method resolveMethod(long linkKey) {


      int key= decodeEntry(linkKey);

      if (resolvedCache[key] instanceof String) {
         String str = stringCache[key];

         int s1 = str.indexOf(8);
         Class<?> clazz = resolveClass(Long.parseLong(str.substring(0, s1), 36));

         int s2 = str.indexOf(8, ++s1);
         String methodName = str.substring(s1, s2);

         // Counts the separators after the name: two type keys, each followed by a separator, give
         // argCount 2, meaning one parameter and a return type; at least one type key is needed
         // for the array below.
         int argCount = -1;
         int k= s2;
         do {
            argCount++;
            k++;
         } while ((k = str.indexOf(8, k)) > -1);

         Class<?>[] argTypes = new Class[argCount - 1];
         int pos= s2 + 1, nextPos;

         // the last encoded type is the return type, the ones before it are the parameters
         Class<?> returnType = null;

         for (int i = 0; i < argCount; i++) {
            nextPos = str.indexOf(8, pos);

            returnType = (Class<?>) resolveClass(Long.parseLong(str.substring(pos, nextPos), 36));

            if (i < argCount - 1) {
               argTypes[i] = returnType;
            }
            pos = nextPos + 1;
         }

         Method method;
         Class<?> declaring = clazz;

         // First pass: methods declared along the superclass chain, stopping when the chain runs
         // out or after java.lang.Object.
         for (;;) {
            if ((method = findDeclaredMethod(declaring, methodName, returnType, argTypes.length, argTypes)) != null) {
               resolvedCache[key] = method;
               return method;
            }

            if (!declaring.getName().equals("java.lang.Object")) {
               if ((declaring = declaring.getSuperclass()) == null) {
                  declaring = (Class<?>) resolveClass(223653195577557L);
                  break;
               }
            } else {
               break;
            }
         }

         // Second pass: the interfaces of each class in the chain, using the depth-first
         // findMethod.
         Class<?>[] interfaces;
         declaring = clazz;
         for (;;) {
            if ((interfaces = declaring.getInterfaces()) != null) {
               for (int i = 0; i != interfaces.length; i++) {
                  if ((method = findMethod(interfaces[i], methodName, returnType, argTypes.length, argTypes)) != null) {
                     resolvedCache[key]= method;
                     return method;
                  }
               }
            }
            if (!declaring.getName().equals("java.lang.Object")) {
               if ((declaring = declaring.getSuperclass()) == null) {
                  declaring = (Class<?>) resolveClass(223653195577557L);
               }
            } else {
               break;
            }
         }

         StringBuffer buf = new StringBuffer();

         buf.append("NoSuchMethodException in ").append(clazz.getName()).append(' ')
                 .append(returnType.getName()).append(' ').append(methodName).append('(');
         // Parameter names are joined with ", ", and no separator follows the last one.
         for (int i = 0; i < argCount - 1; ) {
            buf.append(argTypes[i].getName());
            if (++i < argCount - 1) {
               buf.append(", ");
            }
         }
         buf.append(')');

         throw new RuntimeException(buf.toString());
      } else {
         return (Method)resolvedCache[key];
      }

   }

   /**
    * Loads the class by its decoded name once and caches the Class object; entries that are
    * already resolved, such as the preloaded int class, are returned as they are.
    */
   static private Class<?> resolveClass(long linkKey) {
      Object data;
      int key= decodeEntry(linkKey);


      try {
         if ((data = resolvedCache[key]) instanceof String) {
            data = Class.forName(stringCache[key]);
            resolvedCache[key] = data;
            return (Class<?>) data;
         }
      } catch (Exception e) {
         // Only the exception text is kept in the message; the cause is not attached.
         throw new RuntimeException(e.toString());
      }

      return (Class<?>) data;
   }

   /**
    * Decoded text per slot, where null means not yet decoded; it is declared before the static
    * block, so initTables can fill it.
    */
   private static final String[] stringCache = new String[5];

   static {
	     // Static initializers run in textual order, so both arrays exist by the time this runs.
	     initTables();
   }


   // Decodes the entry at the key's index once: XOR with six offsets taken from the key
   private static int decodeEntry(long linkKey) {
   		   // The top 18 bits select the slot and must be below 5.
   		   int key= (int) (linkKey >>> 46);
   		   // Decoding happens at most once per slot: it is skipped when text is already stored or
   		   // when the slot no longer holds a String.
   		   if (stringCache[key] != null) {
   			   return key;
   		   } else if (resolvedCache[key] instanceof String) {
   			   //NOOP
   		   } else {
   			   return key;
   		   };

		    // Bits 42 to 47 select one offset from the fixed table below.
		    int fx = (int)((linkKey >>>  42) & 0x3F);
		    int fix;
   		    switch(fx){
  		    	case 0: fix=35; break;
  		    	case 1: fix=23; break;
  		    	case 2: fix=61; break;
  		    	case 3: fix=62; break;
  		    	case 4: fix=21; break;
  		    	case 5: fix=40; break;
  		    	case 6: fix=47; break;
  		    	case 7: fix=45; break;
  		    	case 8: fix=22; break;
  		    	case 9: fix=41; break;
  		    	case 10: fix=46; break;
  		    	case 11: fix=59; break;
  		    	case 12: fix=52; break;
  		    	case 13: fix=32; break;
  		    	case 14: fix=48; break;
  		    	case 15: fix=63; break;
  		    	case 16: fix=0; break;
  		    	case 17: fix=58; break;
  		    	case 18: fix=4; break;
  		    	case 19: fix=8; break;
  		    	case 20: fix=10; break;
  		    	case 21: fix=30; break;
  		    	case 22: fix=11; break;
  		    	case 23: fix=44; break;
  		    	case 24: fix=57; break;
  		    	case 25: fix=42; break;
  		    	case 26: fix=55; break;
  		    	case 27: fix=2; break;
  		    	case 28: fix=5; break;
  		    	case 29: fix=53; break;
  		    	case 30: fix=38; break;
  		    	case 31: fix=43; break;
  		    	case 32: fix=28; break;
  		    	case 33: fix=51; break;
  		    	case 34: fix=16; break;
  		    	case 35: fix=12; break;
  		    	case 36: fix=60; break;
  		    	case 37: fix=49; break;
  		    	case 38: fix=3; break;
  		    	case 39: fix=18; break;
  		    	case 40: fix=29; break;
  		    	case 41: fix=14; break;
  		    	case 42: fix=34; break;
  		    	case 43: fix=36; break;
  		    	case 44: fix=7; break;
  		    	case 45: fix=20; break;
  		    	case 46: fix=54; break;
  		    	case 47: fix=24; break;
  		    	case 48: fix=31; break;
  		    	case 49: fix=17; break;
  		    	case 50: fix=50; break;
  		    	case 51: fix=56; break;
  		    	case 52: fix=39; break;
  		    	case 53: fix=6; break;
  		    	case 54: fix=37; break;
  		    	case 55: fix=19; break;
  		    	case 56: fix=1; break;
  		    	case 57: fix=26; break;
  		    	case 58: fix=9; break;
  		    	case 59: fix=33; break;
  		    	case 60: fix=13; break;
  		    	case 61: fix=27; break;
  		    	case 62: fix=15; break;
  		    	default: fix=25; break;
   		    }


		   int[] mods= new int[6];


		   // Each 7-bit group, taken at shifts 35, 28, 21, 14, 7 and 0, has the offset subtracted
		   // and is wrapped into 0 to 127; for example 10 - 35 = -25 becomes 103.
		   int m0 = (int)((linkKey >>>  (7L*(5-0))) & 0x7FL) - fix;
		   if (m0<0) { m0 +=128; }
		   mods[0]= m0;

		   int m1 = (int)((linkKey >>>  (7L*(5-1))) & 0x7FL) - fix;
		   if (m1<0) { m1 +=128; }
		   mods[1]= m1;

		   int m2 = (int)((linkKey >>>  (7L*(5-2))) & 0x7FL) - fix;
		   if (m2<0) { m2 +=128; }
		   mods[2]= m2;

		   int m3 = (int)((linkKey >>>  (7L*(5-3))) & 0x7FL) - fix;
		   if (m3<0) { m3 +=128; }
		   mods[3]= m3;

		   int m4 = (int)((linkKey >>>  (7L*(5-4))) & 0x7FL) - fix;
		   if (m4<0) { m4 +=128; }
		   mods[4]= m4;

		   int m5 = (int)((linkKey >>>  (7L*(5-5))) & 0x7FL) - fix;
		   if (m5<0) { m5 +=128; }
		   mods[5]= m5;




		   char[] chars = ((String) resolvedCache[key]).toCharArray();

		   for (int i = 0; i < chars.length; i++) {
		 	  // Modifiers repeat in a cycle, so character 7 uses mods[1]; a zero modifier stops
		 	  // decoding and leaves the remaining characters unchanged.
		 	  int codeBit = mods[i % mods.length];
		 	  if (codeBit == 0 ) {break;}
		      chars[i] ^= codeBit;
		   }
		   // Storing the result makes the check at the top of this method return early on later
		   // calls.
		   stringCache[key]= new String(chars);
		   return key;

   }
}
