/*
 * Draws a countdown screen: a tick bar fed from Reporter.instance.getValue() and a text line built
 * from Reporter.instance.getDeadline(), with most of its text fetched through lazily linked call
 * sites. Each stringSiteN method links its site once through CallSiteCache, which keeps the first
 * value or LinkageError stored for each cell index. The bootstrap installs a MutableCallSite whose
 * first target routes to linkAndInvoke. That method resolves the trailing long key to a Field or
 * Method with resolveField or resolveMethod, builds a MethodHandle in createHandle, retargets the
 * site and completes the call. Resolution shares the entries and decoded tables: decodeEntry turns
 * a slot's string into text once, and resolved reflective objects replace the strings so later
 * lookups skip the work.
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

public class TimerScreen extends ViewBase
{
	// Table slots: either a still-encoded String or the resolved Class, Field or Method.
	private static final Object[] entries = new Object[5];
	
	/**
	 * Resolves a key to a Field and caches it in the key's slot. The decoded text must be a
	 * declaring-class key, '\b', the field name, '\b', then a type key, with both keys in base 36
	 * and nothing after the type key. The search checks a class's declared fields, then its
	 * interfaces depth first, then its superclass, so a field found in an interface wins over one
	 * in a superclass.
	 */
	private static Field resolveField(long q) {
		int index = decodeEntry(q);
		Object stored = entries[index];
		// A non-String slot already holds the Field from an earlier call and is returned at the
		// end without searching again.
		if (stored instanceof String) {
			String encoded = decoded[index];

			int cursor = 0;
			int separator = encoded.indexOf('\b', cursor);
			Class declaringClass = resolveClass(Long.parseLong(encoded.substring(cursor, separator), 36));

			cursor = separator + 1;
			separator = encoded.indexOf('\b', cursor);
			String fieldName = encoded.substring(cursor, separator);

			cursor = separator + 1;
			Class fieldType = resolveClass(Long.parseLong(encoded.substring(cursor), 36));
			Class current = declaringClass;
			search: while (true) {
				Field directMatch = findDeclaredField(current, fieldName, fieldType);
				if (directMatch != null) {
					entries[index] = directMatch;
					return directMatch;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field inherited = findFieldWithInterfaces(interfaces[i], fieldName, fieldType);
						if (inherited != null) {
							entries[index] = inherited;
							return inherited;
						}
					}
				}
				// Reaching a class with no superclass other than Object, such as an interface,
				// moves the search to the class resolved from a fixed key instead of ending it;
				// only java.lang.Object ends the walk with an exception.
				if (!current.getName().equals("java.lang.Object")) {
					current = current.getSuperclass();
					if (current != null) {
						continue search;
					}
					current = resolveClass(213160836009722L);
					continue search;
				}
				StringBuffer message = new StringBuffer();
				message.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
				throw new RuntimeException(message.toString());
 			}
		}
		return (Field) stored;
	}

	/**
	 * Binds caller, site, name and type as the linker's first four arguments, so the site's own
	 * parameters are gathered into the Object[] that the linker takes. For a site of type
	 * (int,long)String, the first call passes Object[]{nodeId, key} to linkAndInvoke, which then
	 * replaces this target.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle target = MethodHandles.insertArguments(linkerHandle(), 0, caller, site, name, type);
			target = target.asCollector(Object[].class, type.parameterCount());
			// explicitCastArguments adapts the boxed arguments and the Object result to the site's
			// exact type, which the invokeExact calls in the stringSite methods require.
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
		} catch (Exception ex) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
		}
		return site;
		
	}

	/**
	 * Returns the first declared method, of any access, whose name, return type and each parameter
	 * type match by identity, so a subtype or boxed type never matches. parameterTypes must hold
	 * at least parameterCount entries, and inherited methods are not seen here because callers
	 * walk the hierarchy themselves.
	 */
	private static Method findDeclaredMethod(Class declaringClass, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method[] methods = declaringClass.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(methodName)
				&& method.getReturnType() == returnType) {
				Class[] types = method.getParameterTypes();
				if (types.length == parameterCount) {
					boolean match = true;
					for (int i = 0; i < parameterCount; i++) {
						if (types[i] != parameterTypes[i]) {
							match = false;
							break;
						}
					}
					if (match) {
						return method;
					}
				}
			}
		}
		return null;
	}

	// Decodes the string of the table slot selected by the key once and returns the slot index.
	private static int decodeEntry(long q) {
		// Bits 46 and up pick the slot, bits 42 to 47 form the seed, and the low 42 bits hold six
		// 7-bit groups.
		int index = (int) (q >>> 46);
		// Decoding happens once per slot: a non-null decoded entry is reused, and a slot that
		// already holds a resolved object needs no text.
		if (decoded[index] == null) {
			Object stored = entries[index];
			if (!(stored instanceof String)) {
				return index;
			}
			// The six-bit seed, 0 to 63, selects an offset between 0 and 63 through the switch
			// below.
			byte seed = (byte) (q >>> 42 & 63);
			int offset;
			switch (seed) {
			case 0:
				offset = 60;
				break;
			case 1:
				offset = 18;
				break;
			case 2:
				offset = 35;
				break;
			case 3:
				offset = 10;
				break;
			case 4:
				offset = 8;
				break;
			case 5:
				offset = 12;
				break;
			case 6:
				offset = 30;
				break;
			case 7:
				offset = 39;
				break;
			case 8:
				offset = 46;
				break;
			case 9:
				offset = 52;
				break;
			case 10:
				offset = 44;
				break;
			case 11:
				offset = 37;
				break;
			case 12:
				offset = 56;
				break;
			case 13:
				offset = 50;
				break;
			case 14:
				offset = 33;
				break;
			case 15:
				offset = 14;
				break;
			case 16:
				offset = 36;
				break;
			case 17:
				offset = 45;
				break;
			case 18:
				offset = 3;
				break;
			case 19:
				offset = 61;
				break;
			case 20:
				offset = 49;
				break;
			case 21:
				offset = 1;
				break;
			case 22:
				offset = 63;
				break;
			case 23:
				offset = 15;
				break;
			case 24:
				offset = 19;
				break;
			case 25:
				offset = 29;
				break;
			case 26:
				offset = 0;
				break;
			case 27:
				offset = 5;
				break;
			case 28:
				offset = 11;
				break;
			case 29:
				offset = 53;
				break;
			case 30:
				offset = 43;
				break;
			case 31:
				offset = 41;
				break;
			case 32:
				offset = 25;
				break;
			case 33:
				offset = 38;
				break;
			case 34:
				offset = 32;
				break;
			case 35:
				offset = 40;
				break;
			case 36:
				offset = 62;
				break;
			case 37:
				offset = 7;
				break;
			case 38:
				offset = 42;
				break;
			case 39:
				offset = 4;
				break;
			case 40:
				offset = 57;
				break;
			case 41:
				offset = 31;
				break;
			case 42:
				offset = 23;
				break;
			case 43:
				offset = 16;
				break;
			case 44:
				offset = 47;
				break;
			case 45:
				offset = 34;
				break;
			case 46:
				offset = 55;
				break;
			case 47:
				offset = 17;
				break;
			case 48:
				offset = 13;
				break;
			case 49:
				offset = 9;
				break;
			case 50:
				offset = 58;
				break;
			case 51:
				offset = 48;
				break;
			case 52:
				offset = 28;
				break;
			case 53:
				offset = 59;
				break;
			case 54:
				offset = 26;
				break;
			case 55:
				offset = 6;
				break;
			case 56:
				offset = 2;
				break;
			case 57:
				offset = 22;
				break;
			case 58:
				offset = 21;
				break;
			case 59:
				offset = 51;
				break;
			case 60:
				offset = 54;
				break;
			case 61:
				offset = 24;
				break;
			case 62:
				offset = 20;
				break;
			case 63:
				offset = 27;
				break;
			default:
				// Unreachable: all 64 seed values covered above
				offset = 27;
				break;
			}
			// Six 7-bit key groups, shifted down by the offset, form the XOR table.
			int[] table = new int[6];
			for (int i = 0; i < 6; i++) {
				// Group i comes from bit 7*(5-i), so i = 0 reads bits 35 to 41 and i = 5 reads
				// bits 0 to 6. A result below zero wraps by adding 128, so a group of 5 with
				// offset 8 gives 125, which keeps every value between 0 and 127.
				int value = (int) (q >>> 7 * (5 - i) & 0x7fL) - offset;
				if (value < 0) {
					value += 128;
				}
				table[i] = value;
			}

			// Characters are XORed with the table in turn, repeating every six. The first zero in
			// the table stops decoding and leaves the rest unchanged, so a zero at position 2
			// alters only the first two characters.
			char[] characters = ((String) stored).toCharArray();
			for (int i = 0; i < characters.length; i++) {
				int replacement = table[i % table.length];
				if (replacement == 0) break;
				characters[i] = (char) (characters[i] ^ replacement);
			}
			// The text is stored in decoded, while entries keeps the string until a resolver
			// replaces it with its result.
			decoded[index] = new String(characters);
		}
		return index;
	}

	/**
	 * Returns its argument unchanged, so callers can write throw relay(e) to rethrow the same
	 * RenderException.
	 */
	private static RenderException relay(RenderException wrappedException) {
		return wrappedException;
	}

	/**
	 * Resolves a key to a Method and caches it in the slot. The decoded text is a declaring-class
	 * key, '\b', the method name, '\b', then base-36 type keys, each followed by '\b', with the
	 * last being the return type. For K1\bname\bK2\bK3\b the count loop finds two type entries, so
	 * K2 is the single parameter and K3 the return type.
	 */
	private static Method resolveMethod(long q) {
		int index = decodeEntry(q);
		Object stored = entries[index];
		if (stored instanceof String) {
			Method resolved;
			String encoded = decoded[index];

			int cursor = 0;
			int separator = encoded.indexOf('\b', cursor);
			Class declaringClass = resolveClass(Long.parseLong(encoded.substring(cursor, separator), 36));

			cursor = separator + 1;
			separator = encoded.indexOf('\b', cursor);
			String methodName = encoded.substring(cursor, separator);

			// Counts the type entries after the name; the last one is the return type.
			cursor = separator;
			// Starting at -1 and counting once per separator from the one after the name gives the
			// number of type entries. Each entry, the last included, needs its trailing '\b', or
			// the substring call below throws.
			int parameterCount = -1;
			do {
				parameterCount++;
				cursor++;
			} while ((cursor = encoded.indexOf('\b', cursor)) > -1);

			Class returnType = null;
			// The array holds all type entries except the return type, so one entry gives a
			// zero-length array and zero entries would throw NegativeArraySizeException.
			Class[] parameterTypes = new Class[parameterCount - 1];
			cursor = separator + 1;
			for (int i = 0; i < parameterCount; i++) {
				separator = encoded.indexOf('\b', cursor);
				Class current = resolveClass(Long.parseLong(encoded.substring(cursor, separator), 36));
				if (i < parameterTypes.length) {
					parameterTypes[i] = current;
				}
				else {
					returnType = current;
				}
				cursor = separator + 1;
			}

			// First pass checks the declared methods of the class and each superclass, stopping at
			// java.lang.Object or at a class with no superclass.
			Class current = declaringClass;
			search: while (true) {
				resolved = findDeclaredMethod(current, methodName, returnType, parameterCount - 1, parameterTypes);
				if (resolved != null) {
					entries[index] = resolved;
					return resolved;
				}
				if (!current.getName().equals("java.lang.Object")) {
					current = current.getSuperclass();
					if (current != null) {
						continue search;
					}
					current = resolveClass(213160836009722L);
					break;
				}
				break;
			}

			// Second pass searches the interfaces of each class up the chain, each depth first; a
			// class without a superclass, other than Object, moves on to the class from the fixed
			// key, as in resolveField.
			current = declaringClass;
			while (true) {
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						resolved = findMethodWithInterfaces(interfaces[i], methodName, returnType, parameterCount - 1, parameterTypes);
						if (resolved != null) {
							entries[index] = resolved;
							return resolved;
						}
					}
				}
				if (!current.getName().equals("java.lang.Object")) {
					current = current.getSuperclass();
					if (current != null) {
						continue;
					}
					current = resolveClass(213160836009722L);
					continue;
				}
				break;
			}

			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
			for (int i=0; i<parameterTypes.length; i++) {
				message.append(parameterTypes[i].getName());
				if (i+1 < parameterTypes.length) {
					message.append(", ");
				}
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		}
		return (Method) stored;
	}

	// The first opcode character selects field getter/setter (instance or static) or virtual/static/special call.
	private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String opcode, MethodType type, long q) {
		// The handle comes from the caller's Lookup, so the member must be accessible to that
		// lookup; a failure surfaces as the RuntimeException built below.
		MethodHandle target;
		Field sourceField = null;
		Method sourceMethod = null;
		char operation = opcode.charAt(0);
		try {
			if (operation == 'b' || operation == '\u00e0'
				|| operation == '\u00f9' || operation == '\u00d8') {
				sourceField = resolveField(q);
				Class declaringClass = sourceField.getDeclaringClass();
				String fieldName = sourceField.getName();
				Class fieldType = sourceField.getType();
				if (operation == 'b') {
					target = caller.findGetter(declaringClass, fieldName, fieldType);
				}
				else if (operation == '\u00e0') {
					target = caller.findSetter(declaringClass, fieldName, fieldType);
				}
				else if (operation == '\u00f9') {
					target = caller.findStaticGetter(declaringClass, fieldName, fieldType);
				}
				else {
					target = caller.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}
			else {
				sourceMethod = resolveMethod(q);
				Class ownerClass = sourceMethod.getDeclaringClass();
				String methodName = sourceMethod.getName();
				MethodType methodType = MethodType.methodType(sourceMethod.getReturnType(), sourceMethod.getParameterTypes());
				if (operation == 'm') {
					target = caller.findVirtual(ownerClass, methodName, methodType);
				}
				else if (operation == 'p') {
					target = caller.findStatic(ownerClass, methodName, methodType);
				}
				else {
					// Any opcode character not matched above gives a findSpecial handle with the
					// owner class as the special caller.
					target = caller.findSpecial(ownerClass, methodName, methodType, ownerClass);
				}
			}
			// Appends an ignored long parameter at the site's last position to absorb the key: an
			// instance getter (Owner)T on a two-parameter site becomes (Owner,long)T.
			target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			// The message names the field or method being linked when resolution got that far, or
			// " null " when resolving the key itself failed.
			StringBuilder message = new StringBuilder();
			message.append(ex.getClass().getName()).append(" : ").append(sourceField != null ? sourceField.toString() : (sourceMethod != null ? sourceMethod.toString() : " null ")).append(" : ").append(ex.toString());
			throw new RuntimeException(message.toString());
		}
		return target;
	}

	/**
	 * Runs only on a site's first call: it builds the real handle, retargets the site so later
	 * calls skip this method, then spreads args into the new handle to answer this call. The last
	 * argument must be the boxed long key, or the cast fails.
	 */
	private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite site, String opcode, MethodType type, Object[] args) {
		try {
			long q = (Long) args[args.length-1];
			MethodHandle target = createHandle(caller, site, opcode, type, q);
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			target = target.asSpreader(Object[].class, args.length);
			return target.invoke(args);
		} catch (Throwable t) {
			// The Throwable itself is rethrown, checked ones included, rather than being wrapped.
			throw sneakyThrow(t);
		}
	}

	/**
	 * The cast to an inferred type is unchecked, so a checked Throwable escapes without a throws
	 * clause; the declared return type lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	public TimerScreen()
	{
		// The timerBar initializer runs right after super() returns and before the lines below, so
		// timerBar is already set here even though it is declared further down.
		super();
		
		// The supplier reads Reporter.instance.getValue() each time it is called, not once at
		// construction.
		timerBar.setValueSupplier(() -> { return Reporter.instance.getValue(); });
		
		timerBar.setWidth(50);
		
		timerBar.setHeight(10);
		
		add(new ShapeBody(125, 0, 20, 0, timerBar), new Object[0]);
	}

	/**
	 * Its label text comes from the first string call site, which is linked on the first call.
	 */
	private TickLabel timerBar = new TickLabel(stringSite0(3522, 322580280263298L), 0.8f, Palette.PRIMARY, new Color(255, 255, 255, 255));
	
	@Override
	public void layoutContent()
	{
	}

	/**
	 * Checks the class's declared fields, then recurses depth first into each interface in
	 * getInterfaces order, returning the first match or null.
	 */
	private static Field findFieldWithInterfaces(Class declaringClass, String fieldName, Class fieldType) {
		Field field = findDeclaredField(declaringClass, fieldName, fieldType);
		if (field != null) {
			return field;
		}
		Class[] interfaces = declaringClass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findFieldWithInterfaces(interfaces[i], fieldName, fieldType);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Decoded text for each slot, aligned by index with entries; it is declared before the static
	 * block, so it is already allocated when that block writes to it.
	 */
	private static final String[] decoded = new String[5];
	/**
	 * Loads the decoded name with Class.forName and caches the Class in the slot; a slot that
	 * already holds a Class is returned directly. Load failures become a RuntimeException that
	 * carries only the original's toString.
	 */
	private static Class resolveClass(long q) {
		Class compiled = null;
		int index = decodeEntry(q);
		Object stored = entries[index];
		try {
			if (stored instanceof String) {
				compiled = Class.forName(decoded[index]);
				entries[index] = compiled;
				return compiled;
			}
		} catch (Exception ce) {
			throw new RuntimeException(ce.toString());
		}
		compiled = (Class) stored;
		return compiled;
	}

	static {
		// Slot 1 starts as a resolved int.class, so decodeEntry returns at once and resolveClass
		// returns it without Class.forName; the other slots hold strings to decode on first use.
		entries[0] = "";
		entries[1] = int.class;
		decoded[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
	}
	
	@Override
	public void drawCountdown()
	{
		super.drawCountdown();
		
		long deadline;
		deadline = Reporter.instance.getDeadline();
		
		// A deadline of -1 means none is set, which shows the alternative text at font size 1.
		if (deadline != -1) {
			int actionCountdown;
			
			// Whole seconds left, truncated toward zero: 2500 ms gives 2, 999 ms gives 0, and a
			// deadline passed by 1500 ms gives -1.
			actionCountdown = (((int)((deadline - System.currentTimeMillis()) / 1000)));
			
			try {
				// Drawn at x = getX() + getWidth() / 2.0 and 52 below getY(); the stringSite3 part
				// is left out when exactly one second remains.
				font(0.8).drawText(stringSite2(3523, 322580280263298L) + (actionCountdown) + stringSite1(3524, 322580280263298L) + (((actionCountdown == 1) ? "" : stringSite3(3525, 322580280263298L))) + stringSite4(3526, 322580280263298L), (((getX()) + ((getWidth())) / 2.0)), (((getY()) + (52))), Palette.PRIMARY);
			} catch (RenderException wrapped) { throw relay(wrapped); }
		}
		
		else {
			try {
				font(1).drawText(stringSite5(3527, 322580280263298L), (((getX()) + ((getWidth())) / 2.0)), (((getY()) + (52))), Palette.PRIMARY);
			} catch (RenderException wrapped) { throw relay(wrapped); }
		}

		// The tick bar renders after either text branch.
		timerBar.render(60);
	}
	
	/**
	 * Checks the class's declared methods, then recurses depth first into each interface,
	 * returning the first exact match or null.
	 */
	private static Method findMethodWithInterfaces(Class declaringClass, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method method = findDeclaredMethod(declaringClass, methodName, returnType, parameterCount, parameterTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = declaringClass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method inherited = findMethodWithInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	/**
	 * Matches on name and on type by identity among the declared fields of any access; inherited
	 * fields are not seen.
	 */
	private static Field findDeclaredField(Class declaringClass, String fieldName, Class fieldType) {
		Field[] fields = declaringClass.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(fieldName)
				&& field.getType() == fieldType) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Links its call site once and keeps it in cell 0, then calls it with invokeExact, which needs
	 * exactly int and long arguments and a String result. A LinkageError during linking is stored
	 * as well, so every later call rethrows it instead of retrying.
	 */
	private static String stringSite0(int nodeId, long algorithm) {
		CallSiteCache cached;
		CallSite site;
		Object result;
		cached = CallSiteCache.cells.get(0);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(0, null, e);
			}
		}
		try {
			site = (CallSite) cached.get();
			result = site.getTarget().invokeExact(nodeId, algorithm);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
		return (String) result;
	}

	/**
	 * Looks up the bootstrap handle once and keeps it in cell 1; a ReflectiveOperationException
	 * becomes the matching LinkageError through CallSiteCache.failure and is cached, so later
	 * calls throw it again.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache cached;
		Object result;
		cached = CallSiteCache.cells.get(1);
		if (cached == null) {
			try {
				MethodHandle bootstrap = MethodHandles.lookup().findStatic(TimerScreen.class, "", bootstrapType());
				cached = CallSiteCache.keep(1, bootstrap, null);
			} catch (ReflectiveOperationException exception) {
				cached = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
			} catch (LinkageError exception) {
				cached = CallSiteCache.keep(1, null, exception);
			}
		}
		result = cached.get();
		return (MethodHandle) result;
	}

	/**
	 * Builds (Lookup, String, MethodType)CallSite, which matches the bootstrap method's signature.
	 */
	private static MethodType bootstrapType() {
		Class<?> parameters[];
		MethodType methodType;
		parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		methodType = MethodType.methodType(CallSite.class, parameters);
		return methodType;
	}

	/**
	 * Builds (int, long)String, the type each string site is created with and invoked with.
	 */
	private static MethodType stringSiteType() {
		Class<?> parameters[];
		MethodType methodType;
		parameters = new Class<?>[] { int.class, long.class };
		methodType = MethodType.methodType(String.class, parameters);
		return methodType;
	}

	/**
	 * Same as bootstrapHandle, but for the linker handle in cell 2.
	 */
	private static MethodHandle linkerHandle() {
		CallSiteCache cached;
		Object result;
		cached = CallSiteCache.cells.get(2);
		if (cached == null) {
			try {
				MethodHandle linker = MethodHandles.lookup().findStatic(TimerScreen.class, "", linkerType());
				cached = CallSiteCache.keep(2, linker, null);
			} catch (ReflectiveOperationException exception) {
				cached = CallSiteCache.keep(2, null, CallSiteCache.failure(exception));
			} catch (LinkageError exception) {
				cached = CallSiteCache.keep(2, null, exception);
			}
		}
		result = cached.get();
		return (MethodHandle) result;
	}

	/**
	 * Builds (Lookup, MutableCallSite, String, MethodType, Object[])Object, which matches
	 * linkAndInvoke; bootstrap binds the first four parameters and leaves the Object[].
	 */
	private static MethodType linkerType() {
		Class<?> parameters[];
		MethodType methodType;
		parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		methodType = MethodType.methodType(Object.class, parameters);
		return methodType;
	}

	/**
	 * Holds either a value or a LinkageError for one cell, and never changes after construction.
	 */
	private static final class CallSiteCache {

		/**
		 * Eight cells: 0 and 3 to 7 for the string sites, 1 for the bootstrap handle and 2 for the
		 * linker handle.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells =
			new AtomicReferenceArray<CallSiteCache>(8);

		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty cell, so when two threads link at once the first
		 * store wins and both return that same entry.
		 */
		static CallSiteCache keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}

		/**
		 * Rethrows the stored error on every call, so a failed link keeps failing.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
		 * whose target type equals args[2]. Errors pass through unchanged, and any other Throwable
		 * becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object value = bootstrap.invokeWithArguments(args);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite site = (CallSite) value;
				if (!site.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters, the first a Lookup, and converts its
		 * result to the class in args[2] through an identity handle, which fails if the value does
		 * not fit that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
				|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object value = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(value);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError and anything else to IncompatibleClassChangeError, with the cause set
		 * to the original cause or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				result = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(exception.getMessage());
			}
			result.initCause(exception.getCause() == null ? exception : exception.getCause());
			return result;
		}

		/**
		 * Same unchecked rethrow as sneakyThrow, used by the stringSite methods.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T) error;
		}

	}

	/**
	 * Same as stringSite0 but keeps its site in cell 3; stringSite2 to stringSite5 use cells 4 to
	 * 7 in the same way.
	 */
	private static String stringSite1(int nodeId, long algorithm) {
		CallSiteCache cached;
		CallSite site;
		Object result;
		cached = CallSiteCache.cells.get(3);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(3, null, e);
			}
		}
		try {
			site = (CallSite) cached.get();
			result = site.getTarget().invokeExact(nodeId, algorithm);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
		return (String) result;
	}

	private static String stringSite2(int nodeId, long algorithm) {
		CallSiteCache cached;
		CallSite site;
		Object result;
		cached = CallSiteCache.cells.get(4);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(4, null, e);
			}
		}
		try {
			site = (CallSite) cached.get();
			result = site.getTarget().invokeExact(nodeId, algorithm);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
		return (String) result;
	}

	private static String stringSite3(int nodeId, long algorithm) {
		CallSiteCache cached;
		CallSite site;
		Object result;
		cached = CallSiteCache.cells.get(5);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(5, null, e);
			}
		}
		try {
			site = (CallSite) cached.get();
			result = site.getTarget().invokeExact(nodeId, algorithm);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
		return (String) result;
	}

	private static String stringSite4(int nodeId, long algorithm) {
		CallSiteCache cached;
		CallSite site;
		Object result;
		cached = CallSiteCache.cells.get(6);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(6, null, e);
			}
		}
		try {
			site = (CallSite) cached.get();
			result = site.getTarget().invokeExact(nodeId, algorithm);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
		return (String) result;
	}

	private static String stringSite5(int nodeId, long algorithm) {
		CallSiteCache cached;
		CallSite site;
		Object result;
		cached = CallSiteCache.cells.get(7);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(7, null, e);
			}
		}
		try {
			site = (CallSite) cached.get();
			result = site.getTarget().invokeExact(nodeId, algorithm);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
		return (String) result;
	}
}
