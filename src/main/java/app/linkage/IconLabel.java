/*
 * Renders a fixed-size row with a label on the left and a linked string near the right edge,
 * highlighted while active; activate sets active and deactivate clears it only once the pointer
 * has left. The rest of the class resolves members at run time. decodeName XOR-decodes packed
 * strings held in the shared constants and classNames tables. resolveClass, resolveField and
 * resolveMethod parse those strings into reflective objects and cache them back into constants,
 * and resolveHandle turns them into method handles for a MutableCallSite that relinks itself on
 * first call. LinkageCache keeps one lazily built handle or call site per slot, or the error from
 * building it.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class IconLabel extends ClickableWidget {

	/**
	 * Varargs array kept as passed; getChildren exposes it as a fixed-size list view.
	 */
	private final Component2[] children;
	 
	private float fontSize = 4.0f; 
	private String label; 
	private double scale;
	private Color color = Palette.primary; 
	/**
	 * Set by activate, cleared by deactivate only when not hovered; selects the highlight colors
	 * in paint.
	 */
	private boolean active; 
	
	public IconLabel(String label, double scale, Component2... children) { 
		this.label = label;
		this.scale = scale; 
		this.children = children; 
	}
	
	@Override
	public double getPreferredWidth()
	{
		// Fixed at 110 by 20, independent of label length or scale.
		return 110;
	}
	
	@Override
	public void onPress()
	{

	}

	@Override
	public void activate() { 
		active = true; 
	}
	
	@Override
	public double getPreferredHeight()
	{
		return 20; 
	}
	
	@Override
	public void paint() {
		
		float iconSize = 6.88f;
		// The renderer depends on scale, so the label is measured at the size it will be drawn.
		TextRenderer renderer = getTextRenderer(scale);
		double midLength = renderer.getStringWidth(label);
		// Subtracts half the measured string width, so a label 40 wide in a 20 high row gives
		// getY() + 10 - 20 = getY() - 10.
		double y = getY() + getHeight() / 2 - midLength / 2;
		double y2 = getY() + getHeight() / 2 - iconSize / 2;
		// With fontSize 4 in a 20 high row this is getY() + 10 - 2 = getY() + 8, centering the
		// right-edge string.
		double y3 = getY() + getHeight() / 2 - fontSize / 2;
		Color highlight = Palette.panel; 
		Color textColor = Palette.text;
		// Active rows swap both background and text color together.
		if(active) { 
			highlight = Palette.highlight; 
			textColor = Palette.highlightText; 
		}
		RenderUtils.drawFilledRectFloat(getX(), getY(), getWidth(), getHeight(), highlight);
		// Centered 10 px (two 5 px margins) left of the right edge; the text comes from
		// linkedString, which goes through the cached call site on every paint.
		Notifications.drawTextCentered(color, (float) getX() + (float) getWidth() - 5 - 5, (float) y3, 
				linkedString(3902, 351491853770738L), fontSize, fontSize, false);
		
		renderer.drawStringPacked(label, getX() + 5, y, textColor);
	}

	public String getLabel()
	{
		return label;
	}

	public java.util.List<Component2> getChildren()
	{
		// Arrays.asList gives a view backed by children: set writes into the array, while add and
		// remove throw UnsupportedOperationException.
		return java.util.Arrays.asList(children);
	}

	@Override
	public void deactivate() {
		// An inactive row does nothing and a hovered row stays active, so the highlight survives
		// until deactivate is called again after the pointer leaves.
		if (!active) return;
		if (isHovered()) return ;
		active = false;
	}
	/**
	 * First-call path of a site from createCallSite: the last argument must be a Long descriptor.
	 * The resolved handle becomes the site's target so later calls skip this method, and this call
	 * is answered by spreading args into that handle. Any failure is rethrown unchanged, checked
	 * or not.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, MethodType callType, Object[] args) {
		try {
			long methodDescriptor = ((Long) args[args.length - 1]).longValue();
			MethodHandle methodHandle = resolveHandle(lookup, callSite, methodName, callType, methodDescriptor);
			callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, callType));
			// The resolved handle still accepts the trailing long, so the full args array,
			// descriptor included, matches its arity.
			return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	private static CallSite createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType callType) {
		MutableCallSite callSite = new MutableCallSite(callType);
		try {
			// Collects every call argument into an Object[] and prepends lookup, the site, name
			// and type, so the first invocation reaches the bootstrap with everything it needs;
			// explicitCastArguments then adapts the Object return to callType.
			MethodHandle bootstrapHandle = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, callType.parameterCount()), 0, lookup, callSite, methodName, callType);
			callSite.setTarget(MethodHandles.explicitCastArguments(bootstrapHandle, callType));
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + methodName + " : " + callType.toString(), e);
		}
	}

	/**
	 * Searches only members declared directly on cls; return type and each parameter type must be
	 * the identical Class, so a parameter typed Object does not match String. paramClasses needs
	 * at least paramCount entries. Returns the first match in getDeclaredMethods order, or null.
	 */
	private static Method findMethod(Class<?> cls, String methodName,
			Class<?> returnType, int paramCount, Class<?>[] paramClasses) {
		Method[] methods = cls.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
				Class<?>[] params = m.getParameterTypes();
				if (params.length == paramCount) {
					boolean found = true;
					for (int j = 0; j < paramCount; j++) {
						if (params[j] != paramClasses[j]) {
							found = false;
							break;
						}
					}

					if (found) {
						return m;
					}
				}
			}
		}

		return null;
	}

	private static Field findField(Class<?> cls, String fieldName,
			Class<?> type) {
		Field[] fields = cls.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals(fieldName) && f.getType() == type) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Depth-first through cls and its superinterfaces only; superclasses are walked by the caller.
	 * The first hit wins.
	 */
	private static Field findFieldRecursive(Class<?> cls, String fieldName,
			Class<?> type) {
		Field f = findField(cls, fieldName, type);
		if (f != null) {
			return f;
		}

		Class<?>[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				f = findFieldRecursive(interfaces[i], fieldName, type);
				if (f != null) {
					return f;
				}
			}
		}

		return null;
	}

	/**
	 * Same depth-first interface walk as findFieldRecursive, applied to methods.
	 */
	private static Method findMethodRecursive(Class<?> cls,
			String methodName, Class<?> returnType, int paramCount,
			Class<?>[] paramClasses) {
		Method m = findMethod(cls, methodName, returnType, paramCount,
				paramClasses);
		if (m != null) {
			return m;
		}

		Class<?>[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				m = findMethodRecursive(interfaces[i], methodName, returnType,
						paramCount, paramClasses);
				if (m != null) {
					return m;
				}
			}
		}

		return null;
	}

	// The first character of the call-site name selects the kind of member handle
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, MethodType callType, long methodDescriptor) {
		int opcode = methodName.charAt(0);
		Method m = null;
		Field f = null;
		MethodHandle methodHandle = null;
		try {
			// 'R', 'H', 'p' and 'µ' need a Field and give instance getter, instance setter, static
			// getter and static setter handles in that order.
			if (opcode == 'R' || opcode == 'H' || opcode == 'p' || opcode == 'µ') {
				f = resolveField(methodDescriptor);
				Class<?> cls = f.getDeclaringClass();
				String fieldName = f.getName();
				Class<?> fieldType = f.getType();
				if (opcode == 'R') {
					methodHandle = lookup.findGetter(cls, fieldName, fieldType);
				} 
				else if (opcode == 'H') {
					methodHandle = lookup.findSetter(cls, fieldName, fieldType);
				} 
				else if (opcode == 'p') {
					methodHandle = lookup.findStaticGetter(cls, fieldName, fieldType);
				} 
				else {
					methodHandle = lookup.findStaticSetter(cls, fieldName, fieldType);
				}
			} 

			else {
				// 'á' gives a virtual handle, 'Q' a static one, and any other first character a
				// special handle with cls as the caller class.
				m = resolveMethod(methodDescriptor);
				Class<?> cls = m.getDeclaringClass();
				String methodName2 = m.getName();
				MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (opcode == 'á') {
					methodHandle = lookup.findVirtual(cls, methodName2, methodType);
				} 
				else if (opcode == 'Q') {
					methodHandle = lookup.findStatic(cls, methodName2, methodType);
				} 
				else {
					methodHandle = lookup.findSpecial(cls, methodName2, methodType, cls);
				}
			}
			// The site passes the encoded descriptor as its last, long argument; dropping that
			// parameter at parameterCount() - 1 lets the member handle take the call type's whole
			// list, e.g. a getter of type (Object) becomes (Object, long).
			methodHandle = MethodHandles.dropArguments(methodHandle, callType.parameterCount() - 1, long.class); 
			return methodHandle;
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			// Names whichever of field or method was resolved before the failure, or " null " if
			// neither; the original exception is not attached as a cause.
			builder.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}
	private static MethodHandle bootstrapHandle() {
		// Slot 0 holds the handle of type bootstrapType(); it is looked up once, and a lookup
		// failure is stored so every later call rethrows the same LinkageError from get.
		LinkageCache cache = LinkageCache.cells.get(0);
		if (cache == null) {
			try {
				MethodHandle bootstrap = MethodHandles.lookup().findStatic(IconLabel.class, "", bootstrapType());
				cache = LinkageCache.keep(0, bootstrap, null);
			} catch (ReflectiveOperationException error) {
				LinkageError linkage = LinkageCache.failure(error);
				cache = LinkageCache.keep(0, null, linkage);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(0, null, error);
			}
		}
		return (MethodHandle) cache.get();
	}
	/**
	 * Resolves a string through a CallSite cached in slot 1, built by calling the slot 2 handle
	 * with (lookup, name, linkedStringType()); its target must take exactly (int, long) and return
	 * String for invokeExact.
	 */
	private static String linkedString(int index, long seed) {
		LinkageCache cache = LinkageCache.cells.get(1);
		if (cache == null) {
			try {
				// site rejects a result that is not a CallSite or whose target type differs from
				// linkedStringType().
				CallSite site = (CallSite) LinkageCache.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType());
				cache = LinkageCache.keep(1, site, null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(1, null, error);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable e) {
			throw LinkageCache.pass(e);
		}
	}
	/**
	 * Slot 2 caches a handle taking (Lookup, String, MethodType) and returning CallSite, under the
	 * same stored-failure rule as slot 0.
	 */
	private static MethodHandle linkedHandle() {
		LinkageCache cache = LinkageCache.cells.get(2);
		if (cache == null) {
			try {
				MethodHandle bootstrap = MethodHandles.lookup().findStatic(IconLabel.class, "", linkedBootstrapType());
				cache = LinkageCache.keep(2, bootstrap, null);
			} catch (ReflectiveOperationException error) {
				LinkageError linkage = LinkageCache.failure(error);
				cache = LinkageCache.keep(2, null, linkage);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(2, null, error);
			}
		}
		return (MethodHandle) cache.get();
	}
	/**
	 * Decoded string per constants slot; a non-null entry means decodeName has nothing left to do
	 * for that index.
	 */
	private static String[] classNames;
	/**
	 * Each slot starts as an encoded String and is replaced by the Class, Field or Method it names
	 * once resolved.
	 */
	private static Object[] constants;
	
	// Decodes the packed constant at the index held in the upper bits, using a key derived from the lower bits
	private static int decodeName(long encoded) {
		// Bits 46 to 63 give the table index, bits 42 to 47 pick a base from the switch, and six
		// 7-bit fields in bits 0 to 41 become keys. The index must be below classNames.length (5)
		// or the array access throws.
		int index = (int) (encoded >>> 46);
		if (classNames[index] != null) {
			return index;
		}
		Object constant = constants[index];
		if (!(constant instanceof String)) { 
			return index;
		}
		int base;
		// Each selector from 0 to 62 maps to a base between 0 and 63; selector 63 takes the
		// default.
		switch ((int) (encoded >>> 42 & 63L)) {
			case 0:
				base = 26; 
				break;
			case 1:
				base = 23; 
				break;
			case 2:
				base = 12; 
				break;
			case 3:
				base = 17; 
				break;
			case 4:
				base = 33; 
				break;
			case 5:
				base = 53; 
				break;
			case 6:
				base = 35; 
				break;
			case 7:
				base = 27; 
				break;
			case 8:
				base = 51; 
				break;
			case 9:
				base = 60; 
				break;
			case 10:
				base = 59; 
				break;
			case 11:
				base = 19; 
				break;
			case 12:
				base = 20; 
				break;
			case 13:
				base = 5; 
				break;
			case 14:
				base = 30; 
				break;
			case 15:
				base = 6; 
				break;
			case 16:
				base = 28; 
				break;
			case 17:
				base = 55; 
				break;
			case 18:
				base = 22; 
				break;
			case 19:
				base = 45; 
				break;
			case 20:
				base = 0; 
				break;
			case 21:
				base = 42; 
				break;
			case 22:
				base = 46; 
				break;
			case 23:
				base = 56; 
				break;
			case 24:
				base = 54; 
				break;
			case 25:
				base = 15; 
				break;
			case 26:
				base = 36; 
				break;
			case 27:
				base = 4; 
				break;
			case 28:
				base = 61; 
				break;
			case 29:
				base = 41; 
				break;
			case 30:
				base = 37; 
				break;
			case 31:
				base = 43; 
				break;
			case 32:
				base = 39; 
				break;
			case 33:
				base = 47; 
				break;
			case 34:
				base = 8; 
				break;
			case 35:
				base = 44; 
				break;
			case 36:
				base = 21; 
				break;
			case 37:
				base = 58; 
				break;
			case 38:
				base = 48; 
				break;
			case 39:
				base = 2; 
				break;
			case 40:
				base = 18; 
				break;
			case 41:
				base = 52; 
				break;
			case 42:
				base = 34; 
				break;
			case 43:
				base = 9; 
				break;
			case 44:
				base = 38; 
				break;
			case 45:
				base = 31; 
				break;
			case 46:
				base = 29; 
				break;
			case 47:
				base = 24; 
				break;
			case 48:
				base = 10; 
				break;
			case 49:
				base = 50; 
				break;
			case 50:
				base = 16; 
				break;
			case 51:
				base = 57; 
				break;
			case 52:
				base = 7; 
				break;
			case 53:
				base = 63; 
				break;
			case 54:
				base = 25; 
				break;
			case 55:
				base = 3; 
				break;
			case 56:
				base = 13; 
				break;
			case 57:
				base = 49; 
				break;
			case 58:
				base = 14; 
				break;
			case 59:
				base = 32; 
				break;
			case 60:
				base = 40; 
				break;
			case 61:
				base = 11;
				break;
			case 62:
				base = 62; 
				break;
			default:
				base = 1; 
		}
		int[] keys = new int[6]; 
		for (int i = 0; i < keys.length; i++) {
			// keys[0] uses bits 35 to 41 and keys[5] bits 0 to 6; subtracting base wraps modulo
			// 128, e.g. field 5 with base 12 gives 5 - 12 + 128 = 121.
			int shift = (int) (encoded >>> 7 * (5 - i) & 127L);
			int value = shift - base;
			if (value < 0) {
				value += 128;
			}
			keys[i] = value;
		}
		char[] chars = ((String) constant).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Keys repeat every six characters, so character 7 uses keys[1]; the first zero key
			// stops decoding and leaves the rest as stored.
			int key = keys[i % keys.length];
			if (key == 0) {
				break;
			}
			chars[i] ^= key;
		}
		// Cached so later lookups of this index return at the first check.
		classNames[index] = new String(chars);
		return index;
	}
	private static Field resolveField(long encoded) {
		// A Field cached in constants by an earlier call is returned directly.
		int index = decodeName(encoded);
		Object constant = constants[index];
		if (constant instanceof String) {
			String descriptor = classNames[index];
			int separator = descriptor.indexOf('\b');
			// Layout: base-36 class seed, backspace, field name, backspace, base-36 type seed to
			// the end; e.g. a seed written "z" parses to 35.
			long classSeed = Long.parseLong(descriptor.substring(0, separator), 36);
			Class<?> cls = resolveClass(classSeed);
			int nameStart = separator + 1;
			int nameEnd = descriptor.indexOf('\b', nameStart);
			String fieldName = descriptor.substring(nameStart, nameEnd);
			int typeStart = nameEnd + 1;
			long typeSeed = Long.parseLong(descriptor.substring(typeStart), 36);
			Class<?> fieldType = resolveClass(typeSeed);
			// For each class up the superclass chain, declared fields are tried first, then its
			// interfaces depth-first; the first match is cached into constants.
			for (Class<?> searchClass = cls; searchClass != null; ) {
				Field field = findField(searchClass, fieldName, fieldType);
				if (field != null) {
					constants[index] = field;
					return field;
				}

				Class<?>[] interfaces = searchClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						field = findFieldRecursive(interfaces[i], fieldName, fieldType);
						if (field != null) {
							constants[index] = field;
							return field;
						}
					}
				}

				if (searchClass.getName().equals("java.lang.Object")) {
					break;
				}

				searchClass = searchClass.getSuperclass();
				if (searchClass == null) {
					// A null superclass (an interface or primitive type) moves the search to the
					// class resolved from a fixed seed.
					searchClass = resolveClass(264546766947972L);
				}
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
			throw new RuntimeException(buffer.toString());
		}
		return (Field) constant;
	}
	private static MethodType linkedBootstrapType() {
		Class<?>[] parameterTypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}
	private static MethodType linkedStringType() {
		Class<?>[] parameterTypes = new Class[] { int.class, long.class };
		return MethodType.methodType(String.class, parameterTypes);
	}
	private static void initConstants() {
		constants[0] = "8>+";
		// Slot 1 starts resolved with its name filled in, so decodeName returns at once and
		// resolveClass returns int.class.
		constants[1] = int.class;
		classNames[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}
	static {
		// Runs before any decode, so both tables exist with one shared length and are seeded
		// before the first call.
		classNames = new String[5];
		constants = new Object[classNames.length];
		initConstants();
	}
	/**
	 * The unchecked cast lets a checked Throwable escape without a throws clause; the
	 * RuntimeException return type lets callers write throw rethrow(e) so the statement ends the
	 * method.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable e)
			throws T {
		throw (T) e;
	}
	private static final class LinkageCache {
		/**
		 * Slot 0 bootstrap handle, slot 1 string call site, slot 2 call-site bootstrap handle.
		 */
		static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;
		LinkageCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static LinkageCache keep(int index, Object value, LinkageError error) {
			// compareAndSet keeps the first entry stored; a caller that lost the race gets the
			// winner's entry, so every caller of a slot sees the same value or error.
			cells.compareAndSet(index, null, new LinkageCache(value, error));
			return cells.get(index);
		}
		Object get() {
			// A stored error is rethrown on every access, so a failed build is never retried.
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * args[2] must be the expected MethodType; Errors pass through as they are and anything
		 * else is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Needs at least two parameters with Lookup first; the result goes through an
				// identity handle of class args[2], which casts or unboxes it to that class.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object result = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(result);
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		static LinkageError failure(ReflectiveOperationException error) {
			// A LinkageError cause is returned as is; otherwise later checks override earlier
			// ones, and types not listed fall back to IncompatibleClassChangeError.
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				result = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(error.getMessage());
			}
			result.initCause(error.getCause() == null ? error : error.getCause());
			return result;
		}
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T) error;
		}
	}
	private static Method resolveMethod(long encoded) {
		// Same header as resolveField; after the name come parameter types then the return type,
		// each followed by a backspace.
		int index = decodeName(encoded);
		Object constant = constants[index];
		if (constant instanceof String) {
			String descriptor = classNames[index];
			int separator = descriptor.indexOf('\b');
			long classSeed = Long.parseLong(descriptor.substring(0, separator), 36);
			Class<?> cls = resolveClass(classSeed);
			int nameStart = separator + 1;
			int nameEnd = descriptor.indexOf('\b', nameStart);
			String methodName = descriptor.substring(nameStart, nameEnd);
			int types = -1;
			int pos = nameEnd;
			// Counts separators after the name: a tail of one parameter and a return type, each
			// terminated, holds two, so types becomes 2.
			do {
				types++;
				pos++;
			}
			while ((pos = descriptor.indexOf('\b', pos)) > -1);
			// The last type read is the return type, so types - 1 slots hold parameters; a method
			// with none has types = 1.
			Class<?>[] paramClasses = new Class[types - 1];
			Class<?> returnType = null;
			pos = nameEnd + 1;
			for (int i = 0; i < types; i++) {
				int typeEnd = descriptor.indexOf('\b', pos);
				long typeSeed = Long.parseLong(descriptor.substring(pos, typeEnd), 36);
				Class<?> paramType = resolveClass(typeSeed);
				if (i < paramClasses.length) {
					paramClasses[i] = paramType;
				}
				else { 
					returnType = paramType;
				}
				pos = typeEnd + 1;
			}
			Class<?> searchClass = cls;
			while (searchClass != null) {
				Method m = findMethod(searchClass, methodName, returnType, paramClasses.length, paramClasses);
				if (m != null) {
					constants[index] = m;
					return m;
				}

				if (searchClass.getName().equals("java.lang.Object")) {
					break;
				}

				searchClass = searchClass.getSuperclass();
				if (searchClass == null) {
					resolveClass(264546766947972L);
					break;
				}
			}

			// Interfaces are tried only after no class in the chain declares a match.
			searchClass = cls;
			while (searchClass != null) {
				Class<?>[] interfaces = searchClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method m = findMethodRecursive(interfaces[i], methodName, returnType, paramClasses.length, paramClasses);
						if (m != null) {
							constants[index] = m;
							return m;
						}
					}
				}

				if (searchClass.getName().equals("java.lang.Object")) {
					break;
				}

				searchClass = searchClass.getSuperclass();
				if (searchClass == null) {
					searchClass = resolveClass(264546766947972L);
				}
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
			for (int i = 0; i < paramClasses.length; i++) {
				buffer.append(paramClasses[i].getName());
				if (i + 1 < paramClasses.length) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) constant;
	}
	private static MethodType bootstrapType() {
		Class<?>[] parameterTypes = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameterTypes);
	}
	/**
	 * Loads the decoded name with Class.forName and caches the Class; an entry already holding a
	 * Class is returned as is. Load failures become a RuntimeException carrying only the message
	 * text.
	 */
	private static Class<?> resolveClass(long encoded) {
		Class<?> resolved = null;
		int index = decodeName(encoded);
		Object constant = constants[index];
		try {
			if (constant instanceof String) {
				resolved = Class.forName(classNames[index]);
				constants[index] = resolved;
				return resolved;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		resolved = (Class<?>) constant;
		return resolved;
	}
}
