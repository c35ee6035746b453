/*
 * Holds a small state record (a type id, a level and three flags) and converts it to and from a
 * ValueHandle envelope and a Gson JsonObject. It also tests whether an envelope matches that
 * state. The JSON property names come from the jsonKey methods. Each of them lazily links a
 * CallSite through siteBootstrapHandle and caches it in one slot of the shared
 * CallSiteLinkage.cells array. A second group of static helpers turns packed long keys into
 * classes, fields, methods and finally method handles. decodeSlot decodes a cached string once.
 * resolveClass, resolveField and resolveMethod parse that text and replace the cache entry with
 * the reflective object, and bootstrap and bootstrapInvoke install the resulting handle into a
 * MutableCallSite on its first call.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class StateCodec {

	 static {
		 // Slots that start as a String are decoded lazily by decodeSlot, while slot 1 starts as
		 // the int primitive class, so resolveClass returns it without any lookup.
		 Object[] values = new Object[5];
		 values[2] = "";
		 values[3] = "";
		 values[4] = "";
		 values[0] = "";
		 
		
		values[1] = Integer.TYPE;
		String[] names = new String[5];
		// Presetting the decoded name makes decodeSlot return slot 1 immediately, so that slot is
		// never decoded.
		names[1] = "java/lang/Integer";

		 cachedValues = values;
		 decodedNames = names;
		
		
	}
	 /**
	  * Searches the declared fields of owner, then recurses depth-first into each interface in
	  * declaration order and returns the first match or null; superclasses are not walked here,
	  * resolveField does that.
	  */
	 private static Field findFieldInHierarchy(Class owner, String str, Class cls) {
         Field findField = findDeclaredField(owner, str, cls);
         if (findField != null) {
             return findField;
         }
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
             for (int i = 0; i < interfaces.length; i++) {
                 Field inherited = findFieldInHierarchy(interfaces[i], str, cls);
                 if (inherited != null) {
                     return inherited;
                 }
             }
         }
         return null;
     }



		/**
		 * The initial target collects every call argument into an Object[] and prepends lookup,
		 * the site itself, expr and methodType, so the call reaches a handle of bootstrapType's
		 * shape, the same shape as bootstrapInvoke, which can relink the site.
		 */
		private static CallSite bootstrap(Lookup lookup, String expr, MethodType methodType) {
			MutableCallSite mutableCallSite = new MutableCallSite(methodType);
			
			try {
				MethodHandle handle = bootstrapHandle();
			
				// asCollector packs all methodType.parameterCount() arguments into one array,
				// insertArguments binds the four leading parameters, and explicitCastArguments
				// adapts the Object result and parameters to methodType.
				MethodHandle explicitCastArguments = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle.asCollector(
						Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, expr, methodType),methodType);
				
				mutableCallSite.setTarget(explicitCastArguments);
			} catch (Exception e) {
				 // Any failure while building the target surfaces as a RuntimeException whose
				 // message carries expr and the site type, with the original exception as cause.
				 throw new RuntimeException(""+" : "+expr+" : "+methodType.toString(), e);
			}
			return mutableCallSite;
		}
		/**
		 * Matches on the exact name and on the exact field type by identity, so a field whose type
		 * is a subtype or a boxed variant is not found; only fields declared directly on owner are
		 * examined, of any visibility.
		 */
		private static Field findDeclaredField(Class owner, String str, Class cls) {
	        for (Field field : owner.getDeclaredFields()) {
	            if (field.getName().equals(str) && field.getType() == cls) {
	                return field;
	            }
	        }
	        return null;
	    }

		/**
		 * When set, matchesEnvelope accepts any envelope with the same type id without checking
		 * the level.
		 */
		private boolean active;
		/**
		 * Only read back through isEnabled and written by the JSON methods.
		 */
		private boolean enabled;
		/**
		 * Copied into the envelope flags by buildEnvelope and compared with them in
		 * matchesEnvelope.
		 */
		private int level = 0;
		/**
		 * Enables the runtime-class fallback at the end of matchesEnvelope.
		 */
		private boolean strict;
		/**
		 * Id passed to ClassFilter2.forId each time a snapshot is made.
		 */
		private int type;
	
	public int getLevel() {
		return level;
	}
	/**
	 * Returns its argument unchanged, so throw toThrowable(e) in the catch blocks rethrows the
	 * same RenderException.
	 */
	private static RenderException toThrowable(RenderException renderException){
		return renderException;
	}
	
	/**
	 * A new filter is built on every call, so a type changed by loadFromJson is picked up
	 * immediately.
	 */
	public ClassFilter2 createSnapshot() {
		return ClassFilter2.forId(getType());
	}
	/**
	 * The first character of name selects the handle kind: 'p', 'o', 'b' and 'O' give an instance
	 * getter, an instance setter, a static getter and a static setter for the field from
	 * resolveField(key). For a method from resolveMethod(key), 'M' gives a virtual handle, char
	 * 251 a static one, and any other character findSpecial with the declaring class as caller.
	 */
	private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long key) {
		MethodHandle findSpecial;
		Field field = null;
		Method method = null;
		char charAt = name.charAt(0);
		try {
			if (charAt == 'p' || charAt == 'o' || charAt == 'b' || charAt == 'O') {
				field = resolveField(key);
				Class<?> declaringClass = field.getDeclaringClass();
				String name2 = field.getName();
				Class<?> type = field.getType();
				if (charAt == 'p') {
					findSpecial = lookup.findGetter(declaringClass, name2, type);
				} else if (charAt == 'o') {
					findSpecial = lookup.findSetter(declaringClass, name2, type);
				} else if (charAt == 'b') {
					findSpecial = lookup.findStaticGetter(declaringClass, name2, type);
				} else {
					findSpecial = lookup.findStaticSetter(declaringClass, name2, type);
				}
			} else {
				method = resolveMethod(key);
				Class<?> declaringClass2 = method.getDeclaringClass();
				String name3 = method.getName();
				// The handle type is rebuilt from the reflected return and parameter types, so it
				// excludes the receiver; the lookup methods add it for instance handles.
				MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (charAt == 'M') {
					findSpecial = lookup.findVirtual(declaringClass2, name3, methodType2);
				} else if (charAt == 251) {
					findSpecial = lookup.findStatic(declaringClass2, name3, methodType2);
				} else {
					findSpecial = lookup.findSpecial(declaringClass2, name3, methodType2, declaringClass2);
				}
			}
			// The call site carries the key as its last long argument, so a long parameter is
			// inserted there and ignored; for example, a site typed (Object,long)Object with 'p'
			// becomes the getter (Owner)T with the long dropped at index 1.
			return MethodHandles.dropArguments(findSpecial, methodType.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			// The message names the exception class, the member resolved so far if any, and the
			// exception text; the cause is not attached.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName());
			sb.append(" : ");
			sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
			sb.append(" : ");
			sb.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}


	public int getType() {
		return this.type;
	}
	// Decodes the cached string of the slot named by the key, once, and returns the slot
	private static int decodeSlot(long key) {
		// The top 18 bits select the slot and must be below the cache length of five, otherwise
		// the array access throws; bits 42 to 47 choose the shift, so bits 46 and 47 belong to
		// both.
		int slot = (int) (key >>> 46);
		// Once a slot is decoded, later calls return at once, so each string is decoded at most
		// once.
		if (decodedNames[slot] != null) {
			return slot;
		}
		Object obj = cachedValues[slot];
		// A slot already replaced by a Class, Field or Method needs no decoding.
		if (!(obj instanceof String)) {
			return slot;
		}
		int shift = 0;
		int i = 0;
		// The six-bit selector, 0 to 63, is mapped by this table to a value subtracted from each
		// key group below; case 57 keeps the initial 0, and 63 falls to the default.
		switch ((int) ((key >>> 42) & 63)) {
			case 0:
				shift = 38;
				break;
			case 1:
				shift = 46;
				break;
			case 2:
				shift = 42;
				break;
			case 3:
				shift = 60;
				break;
			case 4:
				shift = 19;
				break;
			case 5:
				shift = 4;
				break;
			case 6:
				shift = 5;
				break;
			case 7:
				shift = 56;
				break;
			case 8:
				shift = 45;
				break;
			case 9:
				shift = 3;
				break;
			case 10:
				shift = 39;
				break;
			case 11:
				shift = 58;
				break;
			case 12:
				shift = 32;
				break;
			case 13:
				shift = 9;
				break;
			case 14:
				shift = 41;
				break;
			case 15:
				shift = 53;
				break;
			case 16:
				shift = 26;
				break;
			case 17:
				shift = 54;
				break;
			case 18:
				shift = 28;
				break;
			case 19:
				shift = 21;
				break;
			case 20:
				shift = 2;
				break;
			case 21:
				shift = 49;
				break;
			case 22:
				shift = 51;
				break;
			case 23:
				shift = 57;
				break;
			case 24:
				shift = 14;
				break;
			case 25:
				shift = 17;
				break;
			case 26:
				shift = 31;
				break;
			case 27:
				shift = 33;
				break;
			case 28:
				shift = 40;
				break;
			case 29:
				shift = 43;
				break;
			case 30:
				shift = 59;
				break;
			case 31:
				shift = 52;
				break;
			case 32:
				shift = 27;
				break;
			case 33:
				shift = 6;
				break;
			case 34:
				shift = 24;
				break;
			case 35:
				shift = 35;
				break;
			case 36:
				shift = 30;
				break;
			case 37:
				shift = 63;
				break;
			case 38:
				shift = 1;
				break;
			case 39:
				shift = 37;
				break;
			case 40:
				shift = 13;
				break;
			case 41:
				shift = 50;
				break;
			case 42:
				shift = 11;
				break;
			case 43:
				shift = 7;
				break;
			case 44:
				shift = 36;
				break;
			case 45:
				shift = 47;
				break;
			case 46:
				shift = 16;
				break;
			case 47:
				shift = 55;
				break;
			case 48:
				shift = 12;
				break;
			case 49:
				shift = 10;
				break;
			case 50:
				shift = 62;
				break;
			case 51:
				shift = 61;
				break;
			case 52:
				shift = 18;
				break;
			case 53:
				shift = 8;
				break;
			case 54:
				shift = 25;
				break;
			case 55:
				shift = 34;
				break;
			case 56:
				shift = 23;
				break;
			case 57:
				break;
			case 58:
				shift = 29;
				break;
			case 59:
				shift = 20;
				break;
			case 60:
				shift = 48;
				break;
			case 61:
				shift = 22;
				break;
			case 62:
				shift = 15;
				break;
			default:
				shift = 44;
				break;
		}
		char[] charArray = ((String) obj).toCharArray();
		// Six 7-bit groups are read from bits 35–41 down to bits 0–6, each reduced by shift and
		// wrapped back into 0–127; for a group of 5 and a shift of 9, 5 − 9 = −4 becomes 124.
		int[] keys = new int[6];
		while (i < 6) {
			int value = ((int) ((key >>> ((5 - i) * 7)) & 127)) - shift;
			keys[i] = value < 0 ? value + 128 : value;
			i++;
		}
		int index = 0;
		// Each character is XORed with the keys in rotation (index modulo 6), and a zero key ends
		// the loop, leaving the remaining characters unchanged.
		while (index < charArray.length) {
			int mask = keys[index % keys.length];
			if (mask == 0) {
				break;
			}
			charArray[index] = (char) (charArray[index] ^ mask);
			index++;
		}
		// Only the decoded text is stored here; cachedValues keeps the original entry until a
		// resolver replaces it.
		decodedNames[slot] = new String(charArray);
		return slot;
	}
	
	
	/**
	 * Each slot holds either a not-yet-resolved String or the Class, Field or Method it resolved
	 * to; the arrays are final but their entries are rewritten in place.
	 */
	private static final Object[] cachedValues;
	/**
	 * Null until decodeSlot fills the slot, and never cleared afterwards.
	 */
	private static final String[] decodedNames;
	
	/**
	 * On the first call the decoded text is loaded with Class.forName and the Class replaces the
	 * cached string; a slot already holding a Field or Method would fail the cast in the else
	 * branch.
	 */
	private static Class resolveClass(long key) {
		Class cls = null;
		int decodeSlot = decodeSlot(key);
		Object obj = cachedValues[decodeSlot];
		if (obj instanceof String) {
			try {
				cls = Class.forName(decodedNames[decodeSlot]);
				cachedValues[decodeSlot] = cls;
				return cls;
			} catch (Exception e) {
				// Only the exception's text survives; the original exception is not chained as
				// cause.
				throw new RuntimeException(e.toString());
			}
		} else
			return (Class) obj;
		 
	}
	/**
	 * The last argument must be a Long key. The site is first relinked to the cast handle so later
	 * calls go straight to the member, then this first call is completed by spreading args into
	 * the uncast handle, whose trailing long parameter absorbs the key.
	 */
	private static Object bootstrapInvoke(Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] args)
			 {
		Object invoke;
		try {
			MethodHandle handle = resolveHandle(lookup, mutableCallSite, name, methodType, ((Long) args[args.length - 1]).longValue());
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			invoke =  handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			// Every Throwable, checked or not, propagates unchanged through rethrow.
			throw rethrow(thrown);
		}
		return invoke;
	}
	
	/**
	 * The unchecked generic cast lets a checked exception escape without a throws clause; the
	 * method never returns normally, and its return type only allows the throw rethrow(t) form.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         throw (T) thrown;
     }

	
	/**
	 * Cell 0 caches the handle; keep uses compareAndSet, so concurrent first callers all end up
	 * with the first stored result. A lookup failure is stored as a LinkageError and rethrown on
	 * every later call instead of being retried.
	 */
	private static MethodHandle bootstrapHandle() {
			final CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
			CallSiteLinkage linked = cached;
			if (linked != null) return (MethodHandle) linked.get();
			try {
				linked = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(StateCodec.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException link) {
				linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(link));
			} catch (LinkageError link) {
				linked = CallSiteLinkage.keep(0, null, link);
			}
			return (MethodHandle) linked.get();
		}
	
	/**
	 * Holds either a linked value or the LinkageError that replaced it; cells has 17 slots: 0 for
	 * bootstrapHandle, 2 for siteBootstrapHandle, and 1 and 3 to 16 for the call sites of jsonKey0
	 * to jsonKey14.
	 */
	private static final class CallSiteLinkage {
	    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<StateCodec.CallSiteLinkage>(17);
	    final Object value;
		final LinkageError error;
		CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
		static CallSiteLinkage keep(int n, Object value, LinkageError error) {
			// Stores only if the slot is still empty and then returns whatever the slot holds, so
			// a caller that loses a race gets the winner's entry and its own is discarded.
			cells.compareAndSet(n, null, new CallSiteLinkage(value, error));
			return cells.get(n);
		}
		Object get() {
			// A failed link keeps failing with the same error object on each access.
			if (error != null) throw error;
			return value;
		}
		
     /** invoke CallSite bootstrap method */
     static Object site(java.lang.invoke.MethodHandle boot, Object... args) {
         // Calls the bootstrap with (lookup, name, type), and rejects a result that is not a
         // CallSite or whose target type differs from args[2]; Errors pass through, and other
         // throwables are wrapped in BootstrapMethodError.
         try {
             Object invoke = boot.invokeWithArguments(args);
             if (!(invoke instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
             if (!((java.lang.invoke.CallSite)invoke).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
             return invoke;
         } catch (Error error) { throw error;
         }  catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
     }

     /** resolve dynamic constant */
     static Object constant(java.lang.invoke.MethodHandle boot, Object... args) {
         // The bootstrap must take at least two parameters with a Lookup first; the identity
         // handle for the class in args[2] casts the bootstrap's result to that class.
         try {
             if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
             return ((java.lang.invoke.MethodHandles.identity((Class<?>)args[2])).invoke(boot.invokeWithArguments(args)));
         } catch (Error error) { throw error;
         }  catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
     }

		/**
		 * Maps a reflective exception to the matching LinkageError: later checks override earlier
		 * ones, IncompatibleClassChangeError is the fallback, and an existing LinkageError cause
		 * is returned as is.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError link = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) link = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) link = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) link = new NoSuchFieldError(e.getMessage());
			link.initCause(e.getCause() == null ? e : e.getCause());
			return link;
		}
		
         /**
          * Same unchecked rethrow trick as rethrow, used by the jsonKey methods.
          */
         @SuppressWarnings("unchecked")
         static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
	}
	
	
	
	/**
	 * Matches the parameter list of bootstrapInvoke and the arguments bound in bootstrap.
	 */
	private static MethodType bootstrapType() { 
		return MethodType.methodType(Object.class, new Class<?>[] {
		        Lookup.class,
		        MutableCallSite.class,
		        String.class,
		        MethodType.class,
		        Object[].class,
		    });
		
		}
	
	/**
	 * Returns this so calls can be chained, as fromEnvelope does.
	 */
	public StateCodec setLevel(int level) {
		this.level = level;
		return this;
	}
	/**
	 * Both checks run; a filter of both kinds ends with the MeasureHolder result, and a filter of
	 * neither kind yields null.
	 */
	private GlScalarHolder createHandler(ClassFilter2 samples){
		
		GlScalarHolder handler = null;
		if (samples.isOf(Constants.FLOAT_NODE)){
		
			
			handler = new app.linkage.FloatNode(samples.getValue()).build();
		}
		if (samples.isOf(Constants.MEASURE_NODE)){
			
			
			handler = new app.linkage.MeasureHolder(samples.getValue()).build();
		}
		return handler;
	}
	
	
	/**
	 * Requires the exact name, the exact return type and parameter types equal by identity, among
	 * methods declared directly on owner; paramTypes must have at least length entries.
	 */
	private static Method findDeclaredMethod(Class owner, String str, Class<?> cls, int length, Class[] paramTypes) {
		final Method[] declaredMethods = owner.getDeclaredMethods();
		for (final Method method : declaredMethods) {
			if (method.getName().equals(str) && method.getReturnType() == cls) {
				final Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == length) {
					int n = 0;
					// Breaks out to the next candidate on the first parameter mismatch, and
					// returns once all length parameters have matched.
					while (true) {
						if (n < length) {
							if (parameterTypes[n] != paramTypes[n]) {
								break;
							}
							++n;
						} else {
							return method;
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Checks clazz's own declarations, then recurses depth-first through its interfaces;
	 * superclasses are handled by resolveMethod.
	 */
	private static Method findMethodInHierarchy(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
		final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
		if (declaredMethod != null) {
			return declaredMethod;
		}
		final Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				final Method findMethodInHierarchy = findMethodInHierarchy(interfaces[i], s, clazz2, n, array);
				if (findMethodInHierarchy != null) {
					return findMethodInHierarchy;
				}
			}
		}
		return null;
	}
	/**
	 * The decoded text has the form owner, name, one key per parameter, then the return type key,
	 * each followed by the char with code 8. Owner and type keys are base-36 numbers resolved
	 * through resolveClass.
	 */
	private static Method resolveMethod(long key) {
		int decodeSlot = decodeSlot(key);
		Object obj = cachedValues[decodeSlot];
		if (obj instanceof String) {
			String str = decodedNames[decodeSlot];
			int indexOf = str.indexOf(8);
			Class<?> owner = resolveClass(Long.parseLong(str.substring(0, indexOf), 36));
			int nameStart = indexOf + 1;
			int indexOf2 = str.indexOf(8, nameStart);
			String methodName = str.substring(nameStart, indexOf2);
			int searchIndex = indexOf2;
			int count = -1;
			// Counts the separators after the name; for owner␈name␈A␈B␈R␈ that is 3, giving
			// paramCount 2 with A and B as parameters and R as the return type.
			do {
				count++;
				searchIndex = str.indexOf(8, searchIndex + 1);
			} while (searchIndex > -1);
			int paramCount = count - 1;
			Class<?>[] paramTypes = new Class[paramCount];
			int position = indexOf2 + 1;
			Class<?> returnType = null;
			for (int i = 0; i < count; i++) {
				int indexOf3 = str.indexOf(8, position);
				// The last token read is kept as the return type, and the earlier ones also go
				// into paramTypes.
				returnType = resolveClass(Long.parseLong(str.substring(position, indexOf3), 36));
				if (i < paramCount) {
					paramTypes[i] = returnType;
				}
				position = indexOf3 + 1;
			}
			// First pass: declared methods of the owner and each superclass up to
			// java.lang.Object.
			Class<?> current = owner;
			while (true) {
				Method findDeclaredMethod = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
				if (findDeclaredMethod != null) {
					cachedValues[decodeSlot] = findDeclaredMethod;
					return findDeclaredMethod;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				// When there is no superclass, the class behind a fixed key is resolved, its
				// result discarded, and the first pass ends.
				if ((current = current.getSuperclass()) == null) {
					resolveClass(215789890338011L);
					break;
				}
			}
			// Second pass: the interfaces of the owner and of each superclass; a null superclass
			// continues the walk from the class behind the fixed key, and the loop ends only at
			// java.lang.Object.
			Class<?> currentClass = owner;
			while (true) {
				Class[] interfaces;
				if ((interfaces = currentClass.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method findMethodInHierarchy = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
						if (findMethodInHierarchy != null) {
							cachedValues[decodeSlot] = findMethodInHierarchy;
							return findMethodInHierarchy;
						}
					}
				}
				if (currentClass.getName().equals("java.lang.Object")) {
					break;
				}
				if ((currentClass = currentClass.getSuperclass()) == null) {
					currentClass = resolveClass(215789890338011L);
				}
			}
			// When neither pass finds a match, the message lists the owner, return type, name and
			// parameter types.
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("NoSuchMethodException in ");
			stringBuffer.append(owner.getName());
			stringBuffer.append(' ');
			stringBuffer.append(returnType.getName());
			stringBuffer.append(' ');
			stringBuffer.append(methodName);
			stringBuffer.append('(');
			for (int i = 0; i < paramCount; i++) {
				stringBuffer.append(paramTypes[i].getName());
				if (i + 1 < paramCount) {
					stringBuffer.append(", ");
				}
			}
			stringBuffer.append(')');
			throw new RuntimeException(stringBuffer.toString());
		}
		return (Method) obj;
	}

	public boolean isEnabled() {
		return enabled;
	}
	/**
	 * The level starts at 0 and all three flags start false.
	 */
	public StateCodec(int type) {
		this.type = type;
	}
	
	/**
	 * Returns null for an empty snapshot; otherwise it wraps the snapshot and copies the level
	 * into the flags only when the envelope has a type.
	 */
	public ValueHandle buildEnvelope() {
		ClassFilter2 snapshot = createSnapshot();
		try {
			if (snapshot.isEmpty()) {
					return null;
			}
		} catch (RenderException renderException) {
			throw toThrowable(renderException);
		}
		ValueHandle buildTypedNode = ValueHandle.of(snapshot);
		try {
			if (buildTypedNode.hasType()) {
				buildTypedNode.setFlags(getLevel());
			}
			return buildTypedNode;
		} catch (RenderException renderException) {
			throw toThrowable(renderException);
		}
	}
	/**
	 * An empty envelope gives type 0; otherwise the type id and level are copied, and active,
	 * strict and enabled keep their false defaults.
	 */
	public static StateCodec fromEnvelope(ValueHandle valueHandle) {
		try {
			if (valueHandle.isEmpty()) {
				return new StateCodec(0);
			}
		} catch (RenderException renderException) {
			throw toThrowable(renderException);
		}
		final StateCodec handler2 = new StateCodec(valueHandle.getType().getId());
		handler2.setLevel(valueHandle.getFlags());
		return handler2;
	}

	
	/**
	 * The decoded text is owner, name and field type key, with the type key running to the end of
	 * the string. At each level, from the owner up to java.lang.Object, declared fields are tried
	 * before interfaces.
	 */
	private static Field resolveField(long key) {
		int decodeSlot = decodeSlot(key);
		Object obj = cachedValues[decodeSlot];
		if (obj instanceof String) {
			String str = decodedNames[decodeSlot];
			int indexOf = str.indexOf(8);
			Class<?> owner = resolveClass(Long.parseLong(str.substring(0, indexOf), 36));
			int nameStart = indexOf + 1;
			int indexOf2 = str.indexOf(8, nameStart);
			String fieldName = str.substring(nameStart, indexOf2);
			int typeStart = indexOf2 + 1;
			Class<?> current = owner;
			Class<?> fieldType = resolveClass(Long.parseLong(str.substring(typeStart), 36));
			while (true) {
				Field field = findDeclaredField(current, fieldName, fieldType);
				if (field != null) {
					cachedValues[decodeSlot] = field;
					return field;
				}
				Class[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field findFieldInHierarchy = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
						if (findFieldInHierarchy != null) {
							cachedValues[decodeSlot] = findFieldInHierarchy;
							return findFieldInHierarchy;
						}
					}
				}
				// Reached only after Object itself has been searched, so the error reports a field
				// found nowhere in the hierarchy.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append("NoSuchFieldException in ");
					stringBuffer.append(owner.getName());
					stringBuffer.append(' ');
					stringBuffer.append(fieldType.getName());
					stringBuffer.append(' ');
					stringBuffer.append(fieldName);
					throw new RuntimeException(stringBuffer.toString());
				}
				// A null superclass makes the walk continue from the class behind the same fixed
				// key used in resolveMethod.
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(215789890338011L);
				}
			}
		}
		return (Field) obj;

	}

	/**
	 * An envelope without a type never matches. Otherwise the checks run in order: same id with
	 * active set, same id with equal level, and same id of the NODE_LIST kind with a shared effect
	 * id; then strict falls back to the class comparison.
	 */
	public boolean matchesEnvelope(ValueHandle valueHandle) {
		if (valueHandle.hasType()) {
			ClassFilter2 filter = valueHandle.getType();
			try {

				if (filter.getId() == getType()) {
					if (active) return true;

					try {
						if (valueHandle.getFlags() == getLevel()) {
							return true;

						}

					} catch (RenderException renderException2) {
						throw toThrowable(renderException2);
					}
					if (filter.isOf(Constants.NODE_LIST)) {
						// A temporary envelope built from this object's own snapshot and level
						// lets both effect lists be computed the same way.
						NodeList table = new app.linkage.NodeList(createSnapshot());
						NodeList table2 = new app.linkage.NodeList(valueHandle.getType());
						ValueHandle typedNode = ValueHandle.of(table);
						typedNode.setFlags(getLevel());
						final List nodes = table.getEffects(typedNode);
						final List others = table2.getEffects(valueHandle);
						boolean comparable;
						try {
							// The comparison needs equal inversion on both sides and at least one
							// own effect, which is why nodes.get(0) below cannot be out of range.
							comparable = app.linkage.NodeList.isInverted(typedNode) == app.linkage.NodeList.isInverted(valueHandle)
									&& nodes.size() > 0;
						} catch (RenderException renderException) {
							throw toThrowable(renderException);
						}

						if (comparable) {
							final GlDepthHolder connection = (GlDepthHolder) nodes.get(0);
							// Only the first own effect is compared, against every effect of the
							// incoming envelope; the unchecked cast fails if an element is not a
							// GlDepthHolder.
							for (final GlDepthHolder connection2 : (List<GlDepthHolder>) others) {
								try {
									if (connection2.getEffectId() == connection.getEffectId()) {
										return true;
									}
								} catch (RenderException renderException) {
									throw toThrowable(renderException);
								}
							}
						}
					}
				}
			} catch (RenderException renderException) {
				throw toThrowable(renderException);
			}
			// Without a match, strict mode still accepts values of the same class
			try {
				if (strict) {
					// This line runs whenever no earlier check returned true, including when the
					// type ids differ.
					return filter.get().getClass().equals(createSnapshot().get().getClass());
				}
			} catch (RenderException renderException) {
				throw toThrowable(renderException);
			}
		}
		return false;
	}
	
	

	/**
	 * Each property is assigned only when present, so absent keys keep the current value. The
	 * presence test and the read use separate jsonKey call sites, and getAsInt and getAsBoolean
	 * throw on values of the wrong kind.
	 */
	public void loadFromJson(JsonObject jo){
		try {
			if(jo.get(jsonKey5(9249,295928582551731L)) != null)this.type = jo.get(jsonKey6(9250,295928582551731L)).getAsInt();
		} catch (RenderException renderException) {
			throw toThrowable(renderException);
		}
		try {
			if(jo.get(jsonKey7(9251,295928582551731L)) != null)this.level = jo.get(jsonKey8(9252,295928582551731L)).getAsInt();
		} catch (RenderException renderException2) {
			throw toThrowable(renderException2);
		}
		try {
			if(jo.get(jsonKey9(9253,295928582551731L)) != null)this.active = jo.get(jsonKey10(9254,295928582551731L)).getAsBoolean();
		} catch (RenderException renderException) {
			throw toThrowable(renderException);
		}
		try {
			if(jo.get(jsonKey11(9255,295928582551731L)) != null)this.strict = jo.get(jsonKey12(9256,295928582551731L)).getAsBoolean();
		} catch (RenderException renderException2) {
			throw toThrowable(renderException2);
		}
		try {
			if(jo.get(jsonKey13(9257,295928582551731L)) != null)this.enabled = jo.get(jsonKey14(9258,295928582551731L)).getAsBoolean();
		} catch (RenderException renderException2) {
			throw toThrowable(renderException2);
		}

	}
	/**
	 * All five fields are written, with property names taken from jsonKey0 to jsonKey4.
	 */
	public JsonObject toJson(){
		JsonObject jo = new JsonObject();
		jo.addProperty(jsonKey0(9244,295928582551731L),this.type);
		jo.addProperty(jsonKey1(9245,295928582551731L),this.level);
		jo.addProperty(jsonKey2(9246,295928582551731L),this.active);
		jo.addProperty(jsonKey3(9247,295928582551731L),this.strict);
		jo.addProperty(jsonKey4(9248,295928582551731L),this.enabled);
		 return jo;
	}
	/**
	 * Must equal the (int,long)String shape used by the invokeExact calls, or those calls throw
	 * WrongMethodTypeException.
	 */
	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	/**
	 * Same caching scheme as bootstrapHandle, using cell 2 and the standard three-argument
	 * bootstrap shape.
	 */
	private static MethodHandle siteBootstrapHandle() {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
		CallSiteLinkage linked = cached;
		if (linked != null) return (MethodHandle) linked.get();
		try {
			linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(StateCodec.class, "", siteBootstrapType()), null);
		} catch (ReflectiveOperationException link) {
			linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(link));
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(2, null, link);
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType siteBootstrapType() {
		return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {
				Lookup.class,
				String.class,
				MethodType.class
		});
	}

	/**
	 * The first call links the site through siteBootstrapHandle and caches it in cell 1; every
	 * call then invokes the site's current target with (i, l). The String cast and the int and
	 * long arguments must stay exact for invokeExact.
	 */
	private static String jsonKey0(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(1, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(1, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 3; supplies the level property name in toJson.
	 */
	private static String jsonKey1(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(3, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 4; used for the active property in toJson.
	 */
	private static String jsonKey2(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(4, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 5; used for the strict property in toJson.
	 */
	private static String jsonKey3(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(5, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 6; used for the enabled property in toJson.
	 */
	private static String jsonKey4(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(6, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 7; used for the type presence test in loadFromJson.
	 */
	private static String jsonKey5(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(7, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 8; used to read the type in loadFromJson.
	 */
	private static String jsonKey6(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(8, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 9; used for the level presence test.
	 */
	private static String jsonKey7(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(9);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(9, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 10; used to read the level.
	 */
	private static String jsonKey8(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(10);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(10, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 11; used for the active presence test.
	 */
	private static String jsonKey9(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(11);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(11, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 12; used to read active.
	 */
	private static String jsonKey10(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(12);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(12, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 13; used for the strict presence test.
	 */
	private static String jsonKey11(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(13);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(13, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 14; used to read strict.
	 */
	private static String jsonKey12(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(14);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(14, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 15; used for the enabled presence test.
	 */
	private static String jsonKey13(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(15);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(15, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as jsonKey0 with cell 16, the last slot in cells; used to read enabled.
	 */
	private static String jsonKey14(int i, long l) {
		final CallSiteLinkage cached = CallSiteLinkage.cells.get(16);
		CallSiteLinkage linked = cached;
		if (linked == null) try {
			linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError link) {
			linked = CallSiteLinkage.keep(16, null, link);
		}
		try {
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(i, l);
		} catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown);
		}
	}


}
