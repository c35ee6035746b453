/*
 * Draws and drives a two-thumb range slider bound to a RangeValue model, and links the strings and
 * members it uses through a reflective call-site layer. onPointerMove picks a thumb. render then
 * calls dragThumb, which turns the pointer position into a value rounded to the step and writes it
 * to the model. The model's hook calls layoutThumbs, which retargets two springs that render reads
 * to place the thumbs and track segments. Strings such as split patterns and marker text come from
 * stringFromSite, which links one call site per cell of CallSiteLinkage and calls it with an id
 * and a key. Member handles come from bootstrap and invokeBootstrap, which resolve a Field or
 * Method through decodeStringSlot and the resolve methods, cache it in the shared static slots,
 * and retarget the call site so later calls skip resolution.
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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RangeSlider extends Element2 {
	/**
	 * Holds, per slot, the decoded text of the constant in the same slot of resolvedConstants; a
	 * non-null entry tells decodeStringSlot the slot is already decoded.
	 */
	private static final String[] decodedStrings =
		new String[5];
	/**
	 * Per slot, either the encoded String still waiting to be resolved or the Class, Field or
	 * Method resolved from it; the resolve methods tell the two apart with instanceof String and
	 * replace the String on first success.
	 */
	private static final Object[] resolvedConstants =
		new Object[5];
	
	/**
	 * Slot 1 gets both a resolved class and its name, so decodeStringSlot returns at once for it
	 * and resolveClass hands back the class without Class.forName; the other slots keep the
	 * encoded text that decodeStringSlot works on.
	 */
	private static void initConstants() {
		resolvedConstants[0] = "";
		resolvedConstants[1] = int.class;
		decodedStrings[1] = "java/lang/Integer";
		resolvedConstants[2] = "";
		resolvedConstants[3] = "";
		resolvedConstants[4] = "";
	}
	static {
		// Runs once at class initialization, before any static lookup can read the slots.
		initConstants();
	}
	
	
	/**
	 * Set only by the RangeValue constructor; layoutThumbs reads its low and high, so it must be
	 * set before layoutThumbs runs.
	 */
	private RangeValue model;
	/**
	 * Range bounds and the current low and high as given to the constructors; the thumbs
	 * themselves are laid out from the model's low and high.
	 */
	private double minValue, maxValue, lowValue, highValue;
	/**
	 * Recomputed by layoutLabels on each render and read by render and getPreferredHeight.
	 */
	double labelHeight;

	/**
	 * Numeric fields placed at the right edge in render; minAnchor's x also bounds the label width
	 * in wrapText.
	 */
	private final NumericField minAnchor, maxAnchor;
	/**
	 * Springs whose values are the horizontal offsets of the two thumbs from the element's x;
	 * layoutThumbs replaces them with new springs on each relayout.
	 */
	private Spring minLabel, maxLabel;
	/**
	 * Built as (0.15, 8, 9); its value sets thumb and marker text size in render, its target is
	 * read by layoutThumbs, and onPress and tick stop it.
	 */
	private final Spring minMarker;
	private final Spring maxMarker;
	/**
	 * Starting at -1 means the first drag to any value other than -1 is written to the model.
	 */
	private double lastLowValue = -1, lastHighValue = -1;	// last values model was set to
	/**
	 * One hundredth of the range, passed to quantize; a range of 0 to 50 gives 0.5.
	 */
	private final double granularity;
	private Rect2 minThumb, maxThumb;
	private final double fontScale = 0.75;



	/**
	 * Values of dragState and activeThumb; 0 means no thumb.
	 */
	static final int
		MINIMUM = 1, MAXIMUM = 2;
	private double step;
	private final double textWidth;
	private final Color labelColor;
	/**
	 * Thumb pressed in onPress, cleared by tick when the pointer leaves that thumb.
	 */
	private int dragState = 0;
	/**
	 * Thumb chosen by onPointerMove that dragThumb moves while the left button is held.
	 */
	private int activeThumb = 0;
	
	public RangeSlider(String label, double minValue, double maxValue,
			double step) {
		// Passes 1 and 1 as low and high, which the six-argument constructor takes as the request
		// to derive them with snapRange.
		this(label, minValue, maxValue, step, 1, 1);
	}
	
	/**
	 * Returns a MutableCallSite whose first target is invokeBootstrap, with the lookup, the site
	 * itself, the name and the type bound in front and all call arguments gathered into one Object
	 * array.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);

		try {
			MethodHandle target = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type});
			// explicitCastArguments adapts the generic Object signature to the exact site type,
			// boxing primitives on the way in.
			target = MethodHandles.explicitCastArguments(target, type);
			site.setTarget(target);
			return site;
		} catch (Exception e) {
			String message = "";
			message = message + " : " + name + " : " + type.toString();
			throw new RuntimeException(message, e);
		}
	}

	/**
	 * Runs on the first call through a site: the last argument is the Long key naming the member,
	 * the built handle becomes the site's target so later calls go straight to the member, and
	 * this call is completed by spreading the gathered arguments into the handle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
		try {
			long key = ((Long) arguments[arguments.length - 1]).longValue();
			MethodHandle handle = bindHandle(lookup, site, name, type, key);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// The key is still among the arguments here; bindHandle's dropArguments makes the
			// handle accept and ignore it.
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * The unchecked cast to the type parameter lets any Throwable, checked or not, leave without a
	 * throws clause; the RuntimeException return type only lets callers write throw rethrow(...),
	 * it never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Looks up once a static method of this class with the signature from invokeBootstrapType and
	 * keeps it in cell 9; a failure is kept too, so every later call rethrows the same
	 * LinkageError instead of retrying.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(RangeSlider.class, "", invokeBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				// failure turns the reflective exception into the matching LinkageError before it
				// is stored.
				linked = CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(9, null, e);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType invokeBootstrapType() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Same caching as invokeBootstrapHandle, in cell 1, for a static method of this class taking
	 * (Lookup, String, MethodType) and returning CallSite.
	 */
	private static MethodHandle callSiteBootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RangeSlider.class, "", callSiteBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(1, null, e);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType callSiteBootstrapType() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Type every string site must have: an int id and a long key in, a String out;
	 * CallSiteLinkage.site rejects a site whose target type differs.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] parameters = new Class<?>[]{int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Links the call site kept in the given cell on first use and lets it
	 * produce the string for the given id and key.
	 */
	private static String stringFromSite(int cell, int id, long key) {
		// Cells are shared by all threads; if two link at once, keep's compareAndSet lets the
		// first result win and both use it.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(cell);
		if (linked == null) {
			try {
				// Only LinkageError is caught because site wraps other bootstrap failures in
				// BootstrapMethodError, a LinkageError, so a failed link is kept and rethrown on
				// every call.
				linked = CallSiteLinkage.keep(cell, CallSiteLinkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(cell, null, e);
			}
		}
		try {
			// invokeExact needs the cast and argument types to match (int, long)String exactly,
			// which site checked when linking.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			// pass rethrows the target's Throwable unchanged, checked exceptions included.
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Each accessor below owns one cell, 0, 2 to 8 or 10, apart from cells 1 and 9 used for the
	 * bootstrap handles, so no two kinds of entry share a cell.
	 */
	private static String splitPatternForRender(int id, long key) {
		return stringFromSite(0, id, key);
	}

	private static String textureName(int id, long key) {
		return stringFromSite(2, id, key);
	}

	private static String minMarkerText(int id, long key) {
		return stringFromSite(3, id, key);
	}

	private static String maxMarkerText(int id, long key) {
		return stringFromSite(4, id, key);
	}

	private static String splitPatternForWrap(int id, long key) {
		return stringFromSite(5, id, key);
	}

	private static String measuredWordSuffix(int id, long key) {
		return stringFromSite(6, id, key);
	}

	private static String newLineWordSuffix(int id, long key) {
		return stringFromSite(7, id, key);
	}

	private static String appendedWordSuffix(int id, long key) {
		return stringFromSite(8, id, key);
	}

	private static String splitPatternForLabel(int id, long key) {
		return stringFromSite(10, id, key);
	}

	/**
	 * Builds the handle for an encoded member reference; the first character
	 * of the name selects field access or the kind of method call.
	 */
	private static MethodHandle bindHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		MethodHandle handle = null;
		// Four characters select an instance or static getter or setter of a field; for methods,
		// 'j' selects a virtual call, 'A' a static call and any other character a special call
		// with the owner as caller class.
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;

		try {
			if (kind == '\u00f5' || kind == '\u00c2' || kind == 'q' || kind == '\u00d3') {
				field = resolveField(key);
				Class owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == '\u00f5') {
					handle = lookup.findGetter(owner, memberName, fieldType);
				} else if (kind == '\u00c2') {
					handle = lookup.findSetter(owner, memberName, fieldType);
				} else if (kind == 'q') {
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			} else {
				method = resolveMethod(key);
				Class owner = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 'j') {
					handle = lookup.findVirtual(owner, memberName, methodType);
				} else if (kind == 'A') {
					handle = lookup.findStatic(owner, memberName, methodType);
				} else {
					handle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			}

			// The site type ends in the long key, so a long parameter is inserted at the last
			// position and ignored; a getter handle (Owner) for a site (Owner, long) gets it at
			// index 1.
			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
			return handle;
		} catch (Exception e) {
			// The message names the exception class, the member if one was resolved, and the
			// exception's text; the exception itself isn't attached as cause.
			StringBuilder message = new StringBuilder();
			message.append(e.getClass().getName()).append(" : ");
			String member = null;
			if (field != null) {
				member = field.toString();
			} else if (method != null) {
				member = method.toString();
			} else {
				member = " null ";
			}

			message.append(member).append(" : ").append(e.toString());
			throw new RuntimeException(message.toString());
		}
	}

	
	private static Field resolveField(long key) {
		// Descriptor layout: owner class key in base 36, char 8, field name, char 8, field type
		// key in base 36; both keys go through resolveClass.
		int slot = decodeStringSlot(key);
		Object cached = resolvedConstants[slot];
		if (cached instanceof String) {
			String descriptor = decodedStrings[slot];

			int separator = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
			int nameStart = separator + 1;
			int nameEnd = descriptor.indexOf(8, nameStart);
			String fieldName = descriptor.substring(nameStart, nameEnd);
			Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
			// Search order: fields declared on the class, then on its interfaces and their
			// super-interfaces, then the same on the superclass, up to java.lang.Object.
			Class current = owner;

			while (true) {
				Field found = findDeclaredField(current, fieldName, fieldType);
				if (found != null) {
					resolvedConstants[slot] = found;
					return found;
				}

				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						found = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
						if (found != null) {
							resolvedConstants[slot] = found;
							return found;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				// A class with no superclass continues the search from the class resolved from the
				// fixed key.
				if (current == null) {
					current = resolveClass(240053640084773L);
				}
			}

			StringBuffer message = new StringBuffer();
			// Reached only after java.lang.Object is checked without a match.
			message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
			throw new RuntimeException(message.toString());
		} else {
			return (Field) cached;
		}
	}
	
	private static Class resolveClass(long key) {
		// Decodes the slot if needed, then turns the name into a Class with Class.forName once and
		// caches it; any failure becomes a RuntimeException carrying only the exception's text.
		int slot = decodeStringSlot(key);
		Object cached = resolvedConstants[slot];

		Class resolved;
		try {
			if (cached instanceof String) {
				resolved = Class.forName(decodedStrings[slot]);
				resolvedConstants[slot] = resolved;
				return resolved;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		resolved = (Class) cached;
		return resolved;
	}

	private static Method resolveMethod(long key) {
		int slot = decodeStringSlot(key);
		Object cached = resolvedConstants[slot];
		if (cached instanceof String) {
			String descriptor = decodedStrings[slot];

			// Descriptor layout: owner key, name, then parameter type keys and the return type
			// key, all separated by char 8, with a separator after every type entry.
			int separator = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
			separator++;
			int nameEnd = descriptor.indexOf(8, separator);
			String methodName = descriptor.substring(separator, nameEnd);

			// the entries after the name are the parameter types followed by the return type
			int typeCount = -1;
			int position = nameEnd;
			// Counts separators after the name: for name, A, B, R each followed by char 8 there
			// are three, so typeCount is 3, parameterCount 2 and R the return type.
			do {
				++typeCount;
				++position;
			} while ((position = descriptor.indexOf(8, position)) > -1);

			int parameterCount = typeCount - 1;
			Class[] parameterTypes = new Class[parameterCount];
			Class returnType = null;
			int start = nameEnd + 1;

			for (int i = 0; i < typeCount; ++i) {
				int end = descriptor.indexOf(8, start);
				// returnType takes each entry in turn, so after the loop it holds the last one.
				returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
				if (i < parameterCount) {
					parameterTypes[i] = returnType;
				}

				start = end + 1;
			}

			// Methods declared along the superclass chain are tried first; only if none matches
			// are interfaces searched, walking the chain again from owner.
			Class current = owner;

			while (true) {
				Method found = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
				if (found != null) {
					resolvedConstants[slot] = found;
					return found;
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				if (current == null) {
					// The class is still resolved from the fixed key, but the first walk ends
					// here.
					resolveClass(240053640084773L);
					break;
				}
			}

			current = owner;

			while (true) {
				Class[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Method found = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
						if (found != null) {
							resolvedConstants[slot] = found;
							return found;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(240053640084773L);
				}
			}

			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

			int i = 0;
			while (i < parameterCount) {
				message.append(parameterTypes[i].getName());
				if (++i < parameterCount) {
					message.append(", ");
				}
			}

			message.append(')');
			throw new RuntimeException(message.toString());
		} else {
			// A slot already resolved returns its cached Method without decoding.
			return (Method) cached;
		}
	}

	
	/**
	 * Depth-first: the type's own fields, then each super-interface in declaration order,
	 * returning the first match.
	 */
	private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
		Field found = findDeclaredField(type, name, fieldType);
		if (found != null) {
			return found;
		} else {
			Class[] interfaces;
			if ((interfaces = type.getInterfaces()) != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					found = findFieldInInterfaces(interfaces[i], name, fieldType);
					if (found != null) {
						return found;
					}
				}
			}

			return null;
		}
	}
	
	/**
	 * Matches name and exact field type; getDeclaredFields lists no inherited fields, so the
	 * callers walk the hierarchy themselves.
	 */
	private static Field findDeclaredField(Class type, String name, Class fieldType) {
		Field[] fields;
		int count = (fields = type.getDeclaredFields()).length;

		for (int i = 0; i < count; ++i) {
			Field field = fields[i];
			if (field.getName().equals(name) && field.getType() == fieldType) {
				return field;
			}
		}

		return null;
	}

	
	private static Method findMethodInInterfaces(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method found = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
		if (found != null) {
			return found;
		} else {
			Class[] interfaces;
			if ((interfaces = type.getInterfaces()) != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
					if (found != null) {
						return found;
					}
				}
			}

			return null;
		}
	}
	
	/**
	 * A match needs the same name, the identical return type and the same parameter types in
	 * order, so overloads and variants with other return types are told apart.
	 */
	private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method[] methods;
		int count = (methods = type.getDeclaredMethods()).length;

		candidates:
		for (int i = 0; i < count; ++i) {
			Method method = methods[i];
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] declared;
				if ((declared = method.getParameterTypes()).length == parameterCount) {
					for (int j = 0; j < parameterCount; ++j) {
						if (declared[j] != parameterTypes[j]) {
							continue candidates;
						}
					}

					return method;
				}
			}
		}

		return null;
	}
	
	/**
	 * Per-cell link result: either a value or the LinkageError that linking raised, never replaced
	 * once a cell is set.
	 */
	private static final class CallSiteLinkage {
		/**
		 * Eleven cells, indexes 0 to 10, the highest cell used in this class.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Stores the entry only if the cell is still empty and returns whatever the cell holds, so
		 * a caller that lost the race gets the winner's entry.
		 */
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			CallSiteLinkage linkage = new CallSiteLinkage(value, error);
			cells.compareAndSet(cell, null, linkage);
			return cells.get(cell);
		}

		/**
		 * Rethrows a stored failure on each call, so a failed link fails the same way on every
		 * use.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Calls a bootstrap and checks it returned a CallSite whose target type equals
		 * arguments[2], the requested MethodType; Errors pass through, any other Throwable is
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object ... arguments) {
			try {
				Object created = bootstrap.invokeWithArguments(arguments);
				if (!(created instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return created;
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap whose first of at least two parameters is a Lookup, calls it, and
		 * casts the result to the Class in arguments[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object ... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException get their matching error, anything else
		 * IncompatibleClassChangeError, with the cause, or the exception itself, attached.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Decodes the string kept in the slot named by the key, once, and returns
	 * the slot.
	 */
	private static int decodeStringSlot(long key) {
		// The top 18 bits of the key pick the slot, which must be below the arrays' length of 5.
		int slot = (int) (key >>> 46);
		if (decodedStrings[slot] != null) {
			return slot;
		} else {
			Object encoded = resolvedConstants[slot];
			// A constant that is no longer a String was resolved already and needs no text.
			if (!(encoded instanceof String)) {
				return slot;
			} else {
				int shift;
				// Bits 42 to 47 choose a shift from this table, subtracted from each key group
				// below.
				switch ((int) (key >>> 42 & 63L)) {
				case 0:
					shift = 41;
					break;
				case 1:
					shift = 10;
					break;
				case 2:
					shift = 8;
					break;
				case 3:
					shift = 38;
					break;
				case 4:
					shift = 54;
					break;
				case 5:
					shift = 39;
					break;
				case 6:
					shift = 63;
					break;
				case 7:
					shift = 31;
					break;
				case 8:
					shift = 7;
					break;
				case 9:
					shift = 61;
					break;
				case 10:
					shift = 34;
					break;
				case 11:
					shift = 51;
					break;
				case 12:
					shift = 13;
					break;
				case 13:
					shift = 12;
					break;
				case 14:
					shift = 53;
					break;
				case 15:
					shift = 25;
					break;
				case 16:
					shift = 28;
					break;
				case 17:
					shift = 2;
					break;
				case 18:
					shift = 43;
					break;
				case 19:
					shift = 32;
					break;
				case 20:
					shift = 37;
					break;
				case 21:
					shift = 48;
					break;
				case 22:
					shift = 3;
					break;
				case 23:
					shift = 29;
					break;
				case 24:
					shift = 60;
					break;
				case 25:
					shift = 42;
					break;
				case 26:
					shift = 19;
					break;
				case 27:
					shift = 62;
					break;
				case 28:
					shift = 58;
					break;
				case 29:
					shift = 55;
					break;
				case 30:
					shift = 46;
					break;
				case 31:
					shift = 45;
					break;
				case 32:
					shift = 33;
					break;
				case 33:
					shift = 30;
					break;
				case 34:
					shift = 20;
					break;
				case 35:
					shift = 5;
					break;
				case 36:
					shift = 15;
					break;
				case 37:
					shift = 14;
					break;
				case 38:
					shift = 22;
					break;
				case 39:
					shift = 1;
					break;
				case 40:
					shift = 52;
					break;
				case 41:
					shift = 44;
					break;
				case 42:
					shift = 0;
					break;
				case 43:
					shift = 21;
					break;
				case 44:
					shift = 23;
					break;
				case 45:
					shift = 11;
					break;
				case 46:
					shift = 18;
					break;
				case 47:
					shift = 59;
					break;
				case 48:
					shift = 4;
					break;
				case 49:
					shift = 56;
					break;
				case 50:
					shift = 26;
					break;
				case 51:
					shift = 40;
					break;
				case 52:
					shift = 27;
					break;
				case 53:
					shift = 24;
					break;
				case 54:
					shift = 17;
					break;
				case 55:
					shift = 36;
					break;
				case 56:
					shift = 47;
					break;
				case 57:
					shift = 9;
					break;
				case 58:
					shift = 35;
					break;
				case 59:
					shift = 50;
					break;
				case 60:
					shift = 16;
					break;
				case 61:
					shift = 6;
					break;
				case 62:
					shift = 57;
					break;
				default:
					shift = 49;
				}

				// Bits 0 to 41 give six 7-bit groups, highest first; each minus the shift, wrapped
				// into 0 to 127, is one mask value. A group of 3 with a shift of 10 gives -7,
				// which wraps to 121.
				int[] mask = new int[6];

				int i;
				for (i = 0; i < mask.length; ++i) {
					mask[i] = (int) (key >>> 7 * (5 - i) & 127L) - shift;
					if (mask[i] < 0) {
						mask[i] += 128;
					}
				}

				char[] chars = ((String) encoded).toCharArray();
				// Characters are XORed with the mask values in turn, repeating every six; a zero
				// mask value ends the loop and leaves the rest of the text as it was.
				for (i = 0; i < chars.length; ++i) {
					int value = mask[i % mask.length];
					if (value == 0) {
						break;
					}

					chars[i] ^= value;
				}

				// Stored so the next call for this slot returns at the first check.
				decodedStrings[slot] = new String(chars);
				return slot;
			}
		}
	}
	
	
	public RangeValue getModel() {
		return model;
	}

	/**
	 * Copies the model's name, range, step, low and high; a model whose low and high are both 1
	 * gets low and high from snapRange instead.
	 */
	public RangeSlider(RangeValue model) {
		this(model.getName(), model.getMinimum(), model.getMaximum(), 
				model.getStep(), model.getLow(), model.getHigh());
		this.model = model;
		bindModel(model);
		// Each model change moves the thumbs with animation; passing false leaves the new springs
		// running instead of finishing them.
		model.addHook(o -> layoutThumbs(false));
		// The first layout finishes the springs so the thumbs appear in place at once.
		layoutThumbs(true);
	}

	
	public double getMaxValue() {
		return maxValue;
	}
	
	public void setHighValue(double highValue) {
		this.highValue = highValue;
	}

	@Override
	public void tick() {
		// A drag in progress ends as soon as the pair from GLColor.getScreenSize falls outside the
		// dragged thumb, and that thumb's marker spring is stopped.
		switch (dragState) {
		case MAXIMUM:
			IntPair ss = GLColor.getScreenSize();
			if (!maxThumb.contains(ss)) {
				dragState = 0;
				maxMarker.stop();
			}
			break;
		case MINIMUM:
			IntPair ss2 = GLColor.getScreenSize();
			if (!minThumb.contains(ss2)) {
				dragState = 0;
				minMarker.stop();
			}
			break;
		}
	}

	@Override
	public void onPointerExit() {
	}
	
	@Override
	public void onPointerMove(CallSiteLinker event) {
		// Splits the slider at the midpoint between the thumbs: the part from the element's x to
		// the midpoint selects the minimum thumb, the rest the maximum. With x 0, minThumb at 20
		// and maxThumb at 60, both parts meet at 40.
		double sliderWidth = maxThumb.getX() - minThumb.getX();
		double lw = minThumb.getX() - getX() + (sliderWidth) / 2;
		Rect2 minTHumbEine = new Rect2(getX(), minThumb.getY(), lw, minThumb.getHeight());
		Rect2 maxThumbEine = new Rect2(maxThumb.getX() - (sliderWidth) / 2,
		         maxThumb.getY(), getWidth() - lw, maxThumb.getHeight());
		if (minTHumbEine.containsPoint(event.getX(), event.getY()))
		         activeThumb = MINIMUM;
		 else if (maxThumbEine.containsPoint(event.getX(), event.getY()))
		         activeThumb = MAXIMUM;
		 // A pointer in neither part keeps the previous choice; with a thumb chosen, origin is
		 // refreshed for dragThumb.
		 if (activeThumb != 0)
		         origin = GLColor.getScreenSize();
	}
	
	/**
	 * Draws each wrapped line and advances y by the value getStringWidth gives for it; labelHeight
	 * is that sum minus 6, so two lines of 9 give 12.
	 */
	protected void layoutLabels() {
		double totalHeight = -6;
		TextRenderer renderer = getRenderer(fontScale);
		List<String> wrappedLabel = wrapText();
		double labelY = getY() + 5;
		for (String line : wrappedLabel) {
			double w = renderer.getStringWidth(line);
			renderer.drawStringPacked(line, getX() + getMargin(), labelY, labelColor);
			labelY += w;
			totalHeight += w;
		}
		labelHeight = totalHeight;
	}
	
	/**
	 * Greedy word wrap of the translated label against the space left of minAnchor. An overflowing
	 * part closes the current line and starts the next one with width reset to 0, so its own width
	 * isn't counted; if the first part overflows, an empty line comes first. The last line is
	 * always added, so the list is never empty.
	 */
	private List<String> wrapText() {
		TextRenderer renderer = getRenderer(fontScale);
		String[] parts = AppController.current.getScheduler().getStrategy().translate(getLabel())
				.split(splitPatternForWrap(8381, 298543392488163L));
		List<String> result = new ArrayList<String>();
		double maxWidth = minAnchor.getX() - getX();
		double width = 0;
		String line = "";
		for (String part : parts) {
			double partWidth = renderer.getCachedStringWidth(part + measuredWordSuffix(8382, 298543392488163L));
			if (width + partWidth > maxWidth) {
				width = 0;
				result.add(line);
				line = part + newLineWordSuffix(8383, 298543392488163L);
			} else {
				width += partWidth;
				line += part + appendedWordSuffix(8384, 298543392488163L);
			}
		}
		result.add(line);
		return result;
	}
	
	public double getLowValue() {
		return lowValue;
	}
	private void dragThumb() {
		if (activeThumb == 0)
			return;
		// Releasing the left button ends the drag.
		if (!SettingsFacade.isButtonDown(MouseButton.LEFT_CLICK.ordinal())) {
			activeThumb = 0;
			return;
		}

		// Track length: width less 10, the margin and both thumb widths.
		double sliderHeight = getWidth() - (5 + 5 + getMargin()) - minThumb.getWidth() - maxThumb.getWidth();

		// Pointer x relative to the track start plus the drag delta, then shifted by 12 for the
		// maximum thumb or 2 for the minimum before quantize maps it into the range.
		double rawValue = origin.first - getX() + getDeltaX() - getMargin();

		if (activeThumb == MAXIMUM) {
			rawValue -= 12;
		}
		if (activeThumb == MINIMUM) {
			rawValue -= 2;
		}
		double newValue = quantize(minValue, maxValue, sliderHeight, step, granularity, rawValue);

		// Decimal places of step come from scaling it by 10 until whole: 0.25 gives 2.5, then 25,
		// so two places, and the value is rounded HALF_UP to that scale through its decimal
		// string.
		int decimalPlaces = 0;
		double adjustedStep = step;
		while (adjustedStep % 1 != 0) {
			decimalPlaces++;
			adjustedStep *= 10;
		}
		BigDecimal bd = new BigDecimal("" + newValue);
		bd = bd.setScale(decimalPlaces, RoundingMode.HALF_UP);

		newValue = bd.doubleValue();
		// Clamping after rounding keeps a rounded value inside the range.
		if (newValue < minValue) {
			newValue = minValue;
		} else if (newValue > maxValue) {
			newValue = maxValue;
		}
		if (activeThumb == MINIMUM) {
			// An unchanged value skips the write, so a held but still pointer doesn't write the
			// model every frame.
			if (newValue == lastLowValue)
				return;
			model.setLow(newValue);
			// Both last values are read back from the model so the next comparison uses what the
			// model holds.
			lastLowValue = model.getLow();
			lastHighValue = model.getHigh();
		}
		 else {
			if (newValue == lastHighValue)
				return;
			model.setHigh(newValue);
			lastLowValue = model.getLow();
			lastHighValue = model.getHigh();
		}
	}

	public double getMinValue() {
		return minValue;
	}

	@Override
	public double getPreferredHeight() {
		// Label line height, labelHeight from the last layoutLabels, and a fixed 20.
		return 20 + textWidth + labelHeight;
	}

	@Override
	public double getPreferredWidth() {
		return 110;
	}

	public double getStep() {
		return step;
	}

	public void setLowValue(double lowValue) {
		this.lowValue = lowValue;
	}

	public void setLowValueRaw(double minValue) {
		this.minValue = minValue;
	}

	public double getHighValue() {
		return highValue;
	}

	/**
	 * Derives the default low and high values from the range and rounds them
	 * down to multiples of the step.
	 */
	private void snapRange() {
		// Range 2 to 10 with step 3 gives center 6, low 4 and high 8, trimmed to 3 and 6. Java's %
		// keeps the dividend's sign, so a negative value moves toward zero: -5 with step 3 becomes
		// -3.
		double center = (maxValue + minValue) / 2;
		lowValue = center - minValue;
		highValue = center + minValue;
		double extra = lowValue % step;
		if (extra != 0)
			lowValue -= extra;
		extra = highValue % step;
		if (extra != 0)
			highValue -= extra;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	
	public RangeSlider(String label, double minValue, double maxValue, double step, double lowValue,
			double highValue) {
		super(label);
		minLabel = new Spring(0, 0, 0);
		maxLabel = new Spring(0, 0, 0);

		minMarker = new Spring(0.15, 8, 9);
		maxMarker = new Spring(0.15, 8, 9);

		minThumb = new Rect2(0, 0, 0, 0);
		maxThumb = new Rect2(0, 0, 0, 0);
		labelColor = Palette.defaultColor;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.step = step;
		granularity = (maxValue - minValue) / 100;
		// Line count is one less than the split count; textWidth is that count times the label's
		// width plus 5, so a one-line label gives 5.
		int labelLines = label.split(splitPatternForLabel(8380, 298543392488163L)).length - 1;
		TextRenderer renderer = getTextRenderer();
		textWidth = labelLines * renderer.getStringWidth(label) + 5;
		// Exactly 1 and 1, from any caller, triggers snapRange.
		if (lowValue == 1 && highValue == 1) {
			snapRange();
		} else {
			this.lowValue = lowValue;
			this.highValue = highValue;
		}
		// The anchors receive this slider while it is still being constructed.
		minAnchor = new NumericField(this, AnchorKind.MINIMUM);
		maxAnchor = new NumericField(this, AnchorKind.MAXIMUM);
		addChildren(minAnchor, maxAnchor);
	}

	@Override
	public void onPress() {
		IntPair ss = GLColor.getScreenSize();
		// A press on the minimum thumb while it is already dragged falls through to the maximum
		// check, so where the thumbs overlap the press switches to the maximum.
		if (minThumb.contains(ss) && dragState != MINIMUM) { // not already dragging this marker
			// Switching thumbs stops the marker of the one that was dragged before.
			if (dragState == MAXIMUM) {
				maxMarker.stop();
			}
			dragState = MINIMUM;
			minMarker.stop();
			return;
		}
		if (maxThumb.contains(ss) && dragState != MAXIMUM) {
			if (dragState == MINIMUM) {
				minMarker.stop();
			}
			dragState = MAXIMUM;
			maxMarker.stop();
		}
	}

	private void layoutThumbs(boolean useSpring) {
		// The marker's target is taken off the track and half of it becomes the start offset.
		float startY = (float) minMarker.getTarget();
		double sliderHeight = getWidth() - (getMargin() + 5);
		// hiPcnt is the fraction of the range above high; both fractions are clamped to 0..1 so
		// model values outside the range pin the thumbs to the ends.
		double loPcnt = ((model.getLow() - minValue) / (maxValue - minValue));
		double hiPcnt = 1.0 - (((model.getHigh() - minValue) / (maxValue - minValue)));
		if (loPcnt > 1)
			loPcnt = 1;
		else if (loPcnt < 0)
			loPcnt = 0;
		if (hiPcnt > 1)
			hiPcnt = 1;
		else if (hiPcnt < 0)
			hiPcnt = 0;
		double midPcnt = 1 - (loPcnt + hiPcnt);
		// With a track of 100, startY 9 and margin 5, the usable length is 86; low and high at a
		// quarter and three quarters of the range give minVal 21.5 + 5 + 4.5 = 31 and maxVal 31 +
		// 5 + 43 = 79.
		double minVal = loPcnt * (sliderHeight - startY - 5) + getMargin() + (startY) / 2;
		double maxVal = minVal + 5 + midPcnt * (sliderHeight - startY - 5);
		double minSpringStart = minLabel.getValue();
		double maxSpringStart = maxLabel.getValue();
		// New springs start from the current offsets, so a retarget mid-animation continues from
		// where the thumb is drawn.
		minLabel = new Spring(0.05, minSpringStart, minVal);
		minLabel.start();
		maxLabel = new Spring(0.05, maxSpringStart, maxVal);
		maxLabel.start();
		// finish makes the thumbs jump to the targets, as on the first layout and on width
		// changes.
		if (useSpring) {
			minLabel.finish();
			maxLabel.finish();
		}
	}

	@Override
	public void render() {
		// dragThumb runs first so this frame draws the value just written, and layoutLabels must
		// run before labelHeight is used below.
		dragThumb();
		layoutBounds();
		TextRenderer renderer = getRenderer(fontScale);
		double labelWidth = renderer.getStringWidth(getLabel());
		double anchorY = getY() + 12.5f + (float) labelWidth;

		double lh = getY() + 5;
		double textSize;
		layoutLabels();
		textSize = (getLabel().split(splitPatternForRender(8385, 298543392488163L)).length - 1)
				* (renderer.getStringWidth(getLabel()) + 3);

		anchorY += textSize;
		lh += textSize;
		// Anchors sit at the right edge: maxAnchor 5 from it, the texture 8 left of maxAnchor,
		// minAnchor further left.
		maxAnchor.setX(getX() + getWidth() - 5 - maxAnchor.getWidth());
		maxAnchor.setY(lh);
		TextureDraw.drawTextureScaled(Palette.textColor, (int) (getX() + getWidth() - 5 - maxAnchor.getWidth() - 8), (int) lh,
				textureName(8386, 298543392488163L), 0.1f, false);
		minAnchor.setX(getX() + getWidth() - 10 - minAnchor.getWidth() - maxAnchor.getWidth() - 8);
		minAnchor.setY(lh);

		double y = anchorY + labelHeight / 2;

		// Thumbs are rebuilt every frame from the spring offsets; the marker value sets their size
		// and the height is half the width.
		minThumb = createBounds(getX() + minLabel.getValue(), y + .5f, minMarker.getValue() / 2);
		maxThumb = createBounds(getX() + maxLabel.getValue(), y + .5f, maxMarker.getValue() / 2);
		minThumb.setHeight(minThumb.getWidth() / 2);
		maxThumb.setHeight(maxThumb.getWidth() / 2);
		// The maximum thumb is shifted right by its own width.
		maxThumb.setX(maxThumb.getX() + maxThumb.getWidth());

		// Three track parts: before the minimum thumb and after the maximum in shadow color,
		// between them in accent color; each is drawn only when its space is positive.
		double leftSpace = minThumb.getX() - getX() - getMargin();

		double midSpace = maxThumb.getX() - minThumb.getX();
		double maxSpace = getX() + getWidth() - maxThumb.getX() - 5;
		if (leftSpace > 0) {
			RenderUtils.drawRectWithShadow(getX() + getMargin(), y + .5f, leftSpace - 1.5f, .5f,
					Palette.shadowColor, false, .5f, 1f);
		}
		if (midSpace > 0) {
			// Half the marker's growth beyond its start keeps the accent bar clear of the enlarged
			// thumb.
			double mk = (minMarker.getValue() - minMarker.getStart()) / 2;
			RenderUtils.drawRectWithShadow(minThumb.getX() + 6 + mk, y + .5f, midSpace - 1.5f - 6 - mk, .5f,
					Palette.accentColor(), false, .5f, 1f);
		}
		if (maxSpace > 0) {
			double mku = (maxMarker.getValue() - maxMarker.getStart()) / 2;
			RenderUtils.drawRectWithShadow(maxThumb.getX() + 6 + mku, y + .5f, maxSpace - 6 - mku, .5f,
					Palette.shadowColor, false, .5f, 1f);
		}
		RenderUtils.drawTextDouble(minMarkerText(8387, 298543392488163L), minThumb.getX() + minThumb.getWidth(), y + .5f,
				minMarker.getValue(), minMarker.getValue(),
				Palette.accentColor());
		RenderUtils.drawTextDouble(maxMarkerText(8388, 298543392488163L), maxThumb.getX() + maxThumb.getWidth(), y + .5f,
				maxMarker.getValue(), maxMarker.getValue(),
				Palette.accentColor());
	}

	public void setStep(double step) {
		this.step = step;
	}

	@Override
	public void setWidth(double width) {
		// An unchanged width returns early, so the thumbs aren't snapped again.
		if (getWidth() == width)
			return;
		super.setWidth(width);
		layoutThumbs(true);
	}
}
