/*
 * Keeps an ordered list of features and one current feature, and moves through them in list order.
 * selectNext advances only after the current feature reports done, and closes the controller's
 * screen when no later feature exists. setCurrent deactivates the old feature, activates the new
 * one and, when a tracker is set, shows the new content inside a begin/end update pair. The static
 * part links call sites lazily: per-slot handles are kept in CallSiteLinkage.cells, and dispatch
 * resolves a Field or Method from a packed long, relinks its MutableCallSite to a direct handle
 * and invokes it.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SelectionManager implements Context2, ToolStep
{
	/**
	 * Holds decoded text for each cache slot, set by decodeIndex; a non-null entry tells
	 * decodeIndex the slot is already decoded and must not be decoded again.
	 */
	private static final String[] decodedStrings = new String[5];

	/**
	 * Each slot starts as an encoded String and is replaced by the resolved Class, Field or Method
	 * on first successful lookup, so later lookups return the stored object directly.
	 */
	private static final Object[] cache = new Object[5];

	private static String[] bootArgs;

	/**
	 * Optional; when null, setCurrent skips the display step entirely.
	 */
	private Backdrop tracker;

	private Feature current;

	/**
	 * List order is the selection order used by selectNext.
	 */
	private List<Feature> items = new ArrayList<>();

	private String label;

	static {
		// Must run before any resolver call, because decodeIndex and the resolvers read the slots
		// it fills.
		initStrings();
		if (getBootArgs() == null) {
			// Defaults to a three-element array only when nothing has been set yet.
			setBootArgs(new String[3]);
		}
	}

	public SelectionManager(String label) {
		this.label = label;
	}

	public void setTracker(Backdrop tracker) {
		this.tracker = tracker;
	}

	public void setCurrent(Feature current) {
		// The old feature is deactivated before the field changes, so a failing deactivate leaves
		// the previous feature still current.
		try {
			if (this.current != null) {
				this.current.deactivate();
			}
		} catch (RenderException m) {
			throw unwrap(m);
		}
		try {
			this.current = current;
			// Passing null stores null and then fails here with a NullPointerException, before any
			// tracker call.
			this.current.activate();
			if (tracker != null) {
				// The display call sits between beginUpdate and endUpdate so the tracker receives
				// the new content as one update.
				tracker.beginUpdate();
				tracker.display(current.getContent(), new Object[0]);
				tracker.endUpdate();
			}
		} catch (RenderException m) {
			throw unwrap(m);
		}
	}

	public String getLabel() {
		return label;
	}

	public void clearCurrent() {
		current = null;
		// With current null, selectNext skips the done check and selects the first item, so this
		// restarts the sequence from the start of the list.
		selectNext();
	}

	public Feature getCurrent() {
		return current;
	}

	/**
	 * Advances to the item after the current one, but only when the current item is done; with no
	 * current item it picks the first item, which throws IndexOutOfBoundsException if the list is
	 * empty.
	 */
	public void selectNext() {
		try {
			AppController.log(stringSite0(2536, 336120872629990L));
			if (current != null) {
				// Only advance once the current item has finished
				if (!current.isDone()) {
					return;
				}
			}
		} catch (RenderException m) {
			throw unwrap(m);
		}
		if (current == null) {
			// Returns at once so the search below never runs with a null current.
			setCurrent(items.get(0));
			return;
		}
		boolean found = false;
		boolean advanced = false;
		AppController.log(stringSite1(2537, 336120872629990L));
		// The first item equal to current sets found, and the next loop pass selects the following
		// item; for items A, B, C with current B, C is selected.
		for (Feature item : items) {
			if (found) {
				setCurrent(item);
				advanced = true;
				break;
			}
			if (item.equals(current)) {
				found = true;
			}
		}
		try {
			AppController.log(stringSite2(2538, 336120872629990L) + found + stringSite3(2539, 336120872629990L) + advanced);
			// No later item was selected, either because current is the last item or because it is
			// not in the list, so the controller's current screen is closed.
			if (!advanced) {
				AppController.current.getScreen().close();
			}
		} catch (RenderException m) {
			throw unwrap(m);
		}
	}

	public void addItem(Feature item)
	{
		// The item joins the end of the list before listeners are attached, so it already has its
		// place in the selection order when they are registered.
		items.add(item);
		item.getContent().enabledEvents().addListener(new ItemEnabledListener(this));
		item.getContent().tasks().addListener(new ScreenTask(this));
		// Links the item back to this manager as its owner.
		item.setOwner(this);
	}

	public static void setBootArgs(String[] args) {
		bootArgs = args;
	}

	public static String[] getBootArgs() {
		return bootArgs;
	}

	private static void initStrings() {
		// Slots holding a String are resolved lazily; slot 1 already holds a Class, so
		// resolveClass returns it without decoding or calling Class.forName.
		Object[] cache = SelectionManager.cache;
		cache[0] = "";
		cache[1] = int.class;
		decodedStrings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Decodes the slot if needed, then loads the class by the decoded name and caches it; a slot
	 * already holding a Class skips both steps, and a load failure becomes a RuntimeException with
	 * the cause's text.
	 */
	private static Class resolveClass(long info) {
		int idx = decodeIndex(info);
		Object val = cache[idx];
		try {
			if ((val instanceof String)) {
				val = Class.forName(decodedStrings[idx]);
				cache[idx] = val;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class)val;
	}

	// Entries are owner, name and type separated by '\b', owner and type as base-36 class keys
	private static Field resolveField(long info) {
		// The first entry is a base-36 key whose top bits name the owner's slot, so resolving a
		// field may resolve two classes as well.
		int idx = decodeIndex(info);
		Object val = cache[idx];
		if ((val instanceof String)) {
			String encoded = decodedStrings[idx];
			int start = 0;
			int breaker = encoded.indexOf('\b');
			Class<?> owner = resolveClass(Long.parseLong(encoded.substring(start, breaker), 36));
			start = breaker + 1;
			breaker = encoded.indexOf('\b', start);
			String name = encoded.substring(start, breaker);
			start = breaker + 1;
			Class<?> type = resolveClass(Long.parseLong(encoded.substring(start), 36));
			// Looks at declared fields of each class up the superclass chain, and at the
			// interfaces of each class, before giving up at java.lang.Object.
			Class temp = owner;
			while (true) {
				Field f = findField(temp, name, type);
				if (f != null) {
					cache[idx] = f;
					return f;
				}
				Class[] interfaces = temp.getInterfaces();
				if (interfaces != null) {
					for (int k = 0; k < interfaces.length; k++) {
						f = findFieldInInterfaces(interfaces[k], name, type);
						if (f != null) {
							cache[idx] = f;
							return f;
						}
					}
				}
				// Reaching java.lang.Object without a match ends the search with a
				// RuntimeException naming owner, type and field.
				if (temp.getName().equals("java.lang.Object")) {
					StringBuffer buf = new StringBuffer();
					buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
							.append(' ').append(name);
					throw new RuntimeException(buf.toString());
				}
				Class temp2 = temp.getSuperclass();
				if (temp2 == null) {
					// A class with no superclass, such as an interface, continues the walk from
					// the class stored under this fixed key.
					temp2 = resolveClass(273771766362845L);
				}
				temp = temp2;
			}
		}
		return (Field)val;
	}

	// Entries are owner, name, parameter types and return type separated by '\b'
	private static Method resolveMethod(long info) {
		// Every type entry, including the last, must end in '\b', because the parse loop below
		// reads each one up to the next separator.
		int idx = decodeIndex(info);
		Object val = cache[idx];
		if ((val instanceof String)) {
			String encoded = decodedStrings[idx];
			int end = encoded.indexOf('\b');
			Class<?> owner = resolveClass(Long.parseLong(encoded.substring(0, end), 36));
			int start = end + 1;
			end = encoded.indexOf('\b', start);
			String name = encoded.substring(start, end);
			int count = -1;
			int count2 = end;
			// Counts the separators after the name; for owner, name, A, B, R each followed by
			// '\b', this gives 3 types, so 2 parameters and a return type.
			do {
				count++;
				count2++;
			} while ((count2 = encoded.indexOf('\b', count2)) > -1);
			Class[] parameterTypes = new Class[count - 1];
			Class<?> returnType = null;
			start = end + 1;
			// Every entry passes through returnType, so after the loop it holds the last entry,
			// the return type, while earlier entries fill parameterTypes.
			for (int k = 0; k < count; k++) {
				end = encoded.indexOf('\b', start);
				returnType = resolveClass(Long.parseLong(encoded.substring(start, end), 36));
				if (k < parameterTypes.length) {
					parameterTypes[k] = returnType;
				}
				start = end + 1;
			}
			Class temp = owner;
			// First pass: declared methods of the owner and each superclass, matched on exact
			// name, return type and parameter types.
			while (true) {
				Method m = findDeclaredMethod(temp, name, returnType, parameterTypes.length, parameterTypes);
				if (m != null) {
					cache[idx] = m;
					return m;
				}
				if (temp.getName().equals("java.lang.Object")) {
					break;
				}
				Class temp2 = temp.getSuperclass();
				if (temp2 == null) {
					resolveClass(273771766362845L);
					break;
				}
				temp = temp2;
			}
			temp = owner;
			// Second pass starts again at the owner and searches the interfaces of each class in
			// the chain, recursing into superinterfaces.
			while (true) {
				Class[] interfaces = temp.getInterfaces();
				if (interfaces != null) {
					for (int k = 0; k < interfaces.length; k++) {
						Method m = findMethodInInterfaces(interfaces[k], name, returnType, parameterTypes.length, parameterTypes);
						if (m != null) {
							cache[idx] = m;
							return m;
						}
					}
				}
				if (temp.getName().equals("java.lang.Object")) {
					break;
				}
				Class temp2 = temp.getSuperclass();
				if (temp2 == null) {
					temp2 = resolveClass(273771766362845L);
				}
				temp = temp2;
			}
			// Both passes failed, so the message lists owner, return type, name and parameter
			// types, for example "NoSuchMethodException in C int m(long, int)".
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(name).append('(');
			int k = 0;
			while (k < parameterTypes.length) {
				buf.append(parameterTypes[k].getName());
				k++; if (k < parameterTypes.length) {
					buf.append(", ");
				}
			}
			buf.append(')');
			throw new RuntimeException(buf.toString());
		}
		return (Method)val;
	}

	// Decodes the slot named by the top bits of info once, using a key derived from the remaining bits
	private static int decodeIndex(long info) {
		// Slot number comes from bits 46 and up; a slot already decoded, or one no longer holding
		// a String, is returned without work.
		int idx = (int)(info >>> 46);
		if (decodedStrings[idx] != null) {
			return idx;
		}
		Object val = cache[idx];
		if (!(val instanceof String)) {
			return idx;
		}
		int base = 42;
		// Bits 42 to 47 pick one of 64 offsets from this table; the offset is subtracted from each
		// key byte below.
		switch ((int)(info >>> base & 0x3F))
		{
		case 0:
			base = 48;
			break;
		case 1:
			base = 14;
			break;
		case 2:
			base = 49;
			break;
		case 3:
			base = 58;
			break;
		case 4:
			base = 9;
			break;
		case 5:
			base = 44;
			break;
		case 6:
			base = 0;
			break;
		case 7:
			base = 31;
			break;
		case 8:
			base = 30;
			break;
		case 9:
			base = 35;
			break;
		case 10:
			base = 11;
			break;
		case 11:
			base = 43;
			break;
		case 12:
			base = 55;
			break;
		case 13:
			base = 3;
			break;
		case 14:
			base = 12;
			break;
		case 15:
			base = 33;
			break;
		case 16:
			base = 51;
			break;
		case 17:
			base = 7;
			break;
		case 18:
			base = 32;
			break;
		case 19:
			base = 39;
			break;
		case 20:
			base = 2;
			break;
		case 21:
			base = 52;
			break;
		case 22:
			base = 57;
			break;
		case 23:
			base = 26;
			break;
		case 24:
			base = 46;
			break;
		case 25:
			base = 1;
			break;
		case 26:
			base = 42;
			break;
		case 27:
			base = 22;
			break;
		case 28:
			base = 38;
			break;
		case 29:
			base = 4;
			break;
		case 30:
			base = 50;
			break;
		case 31:
			base = 21;
			break;
		case 32:
			base = 13;
			break;
		case 33:
			base = 40;
			break;
		case 34:
			base = 61;
			break;
		case 35:
			base = 60;
			break;
		case 36:
			base = 6;
			break;
		case 37:
			base = 24;
			break;
		case 38:
			base = 5;
			break;
		case 39:
			base = 37;
			break;
		case 40:
			base = 20;
			break;
		case 41:
			base = 15;
			break;
		case 42:
			base = 56;
			break;
		case 43:
			base = 25;
			break;
		case 44:
			base = 45;
			break;
		case 45:
			base = 34;
			break;
		case 46:
			base = 41;
			break;
		case 47:
			base = 19;
			break;
		case 48:
			base = 54;
			break;
		case 49:
			base = 28;
			break;
		case 50:
			base = 16;
			break;
		case 51:
			base = 62;
			break;
		case 52:
			base = 63;
			break;
		case 53:
			base = 53;
			break;
		case 54:
			base = 10;
			break;
		case 55:
			base = 17;
			break;
		case 56:
			base = 59;
			break;
		case 57:
			base = 47;
			break;
		case 58:
			base = 23;
			break;
		case 59:
			base = 18;
			break;
		case 60:
			base = 36;
			break;
		case 61:
			base = 29;
			break;
		case 62:
			base = 27;
			break;
		default:
			base = 8;
		}
		int add = base;
		int[] keys = new int[6];
		for (int k = 0; k < 6; k++) {
			// Takes six 7-bit groups from bits 35 down to 0; each minus the offset, wrapped into 0
			// to 127, is one key, for example group 10 with offset 48 gives 10 - 48 + 128 = 90.
			int shift = (int)(info >>> 7 * (5 - k) & 0x7F);
			int key = shift - add;
			if (key < 0)
				key += 128;
			keys[k] = key;
		}
		String encoded = (String)val;
		char[] chars = encoded.toCharArray();
		// Characters are XORed with the six keys in turn; a zero key stops the loop and leaves the
		// rest of the text unchanged.
		for (int k = 0; k < chars.length; k++) {
			int key = keys[(k % keys.length)];
			if (key == '\0') {
				break;
			}
			chars[k] = ((char)(chars[k] ^ key));
		}
		decodedStrings[idx] = new String(chars);
		return idx;
	}

	/**
	 * Throws any Throwable without wrapping; the generic cast lets checked exceptions pass a
	 * method that does not declare them, and the return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
		throws T
	{
		throw (T) t;
	}

	private static Field findField(Class theClass, String name, Class type)
	{
		// Only fields declared by this exact class are checked, and the type must be the same
		// Class object, not merely assignable.
		Field[] fields = theClass.getDeclaredFields();
		for (Field field : fields) {
			if ((field.getName().equals(name)) && (field.getType() == type)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Depth-first search through the class and then each of its superinterfaces in declaration
	 * order; the first match wins.
	 */
	private static Field findFieldInInterfaces(Class theClass, String name, Class type)
	{
		Field field = findField(theClass, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = theClass.getInterfaces();
		if (interfaces != null) {
			for (int j = 0; j < interfaces.length; j++) {
				field = findFieldInInterfaces(interfaces[j], name, type);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class theClass, String name, Class returnType, int argCount, Class[] argTypes)
	{
		Method method = findDeclaredMethod(theClass, name, returnType, argCount, argTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = theClass.getInterfaces();
		if (interfaces != null) {
			for (int j = 0; j < interfaces.length; j++) {
				method = findMethodInInterfaces(interfaces[j], name, returnType, argCount, argTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	private static Method findDeclaredMethod(Class theClass, String name, Class returnType, int argCount, Class[] argTypes)
	{
		// Matches by identity of return and parameter types, so a method taking a subtype or
		// returning a wider type is not found.
		Method[] methods = theClass.getDeclaredMethods();
		for (Method m : methods) {
			if ((m.getName().equals(name)) && (m.getReturnType() == returnType)) {
				Class[] types = m.getParameterTypes();
				if (types.length == argCount) {
					boolean ok = true;
					for (int k = 0; k < argCount; k++) {
						if (types[k] != argTypes[k]) {
							ok = false;
							break;
						}
					}
					if (ok) {
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The call site's first target collects all call arguments into an Object[] and passes them,
	 * with lookup, call site, op and type prepended, to the method from collectorBootstrap;
	 * explicitCastArguments adapts it to the site's own type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String op, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collectorBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, callSite, op, type }), type);
			callSite.setTarget(target);
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + op + " : " + type.toString(), e);
		}
		return callSite;
	}

	// First call through a call site: resolve the real target, relink the site and invoke it
	private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite callSite, String op, MethodType type, Object[] args) {
		try {
			// The last call argument is the packed long that names the slot to resolve.
			MethodHandle handle = makeHandle(lookup, callSite, op, type, ((Long) args[args.length - 1]).longValue());
			// Relinking here means later calls through this site go straight to the resolved
			// handle and skip this method.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// The first call still needs a result, so this invocation spreads the collected
			// arguments into the new handle.
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String op, MethodType type, long info) {
		Method method = null;
		MethodHandle handle = null;
		Field field = null;
		try {
			// The first character of op chooses the kind: four codes select instance getter,
			// instance setter, static getter or static setter for a resolved field; otherwise a
			// method is resolved.
			if ((op.charAt(0) == '\u00cf') || (op.charAt(0) == 'S') || (op.charAt(0) == '\u00aa') || (op.charAt(0) == '\u00b5')) {
				field = resolveField(info);
				Class theClass = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (op.charAt(0) == '\u00cf')
					handle = lookup.findGetter(theClass, name, fieldType);
				else if (op.charAt(0) == 'S')
					handle = lookup.findSetter(theClass, name, fieldType);
				else if (op.charAt(0) == '\u00aa')
					handle = lookup.findStaticGetter(theClass, name, fieldType);
				else {
					handle = lookup.findStaticSetter(theClass, name, fieldType);
				}
			} else {
				method = resolveMethod(info);
				Class theClass = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (op.charAt(0) == 'k') {
					handle = lookup.findVirtual(theClass, name, methodType);
				} else if (op.charAt(0) == 'H') {
					handle = lookup.findStatic(theClass, name, methodType);
				} else {
					// Any op other than 'k' or 'H' uses findSpecial with the declaring class as
					// caller, so the call is not virtually dispatched.
					handle = lookup.findSpecial(theClass, name, methodType, theClass);
				}
			}
			// Adds a trailing long parameter that is ignored, so the handle accepts the same
			// arguments as the call site, including the packed info.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
		} catch (Exception e) {
			StringBuilder report = new StringBuilder();
			report.append(e.getClass().getName()).append(" : ")
				.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
				.append(" : ").append(e.toString());
			throw new RuntimeException(report.toString());
		}
	}

	private static MethodHandle collectorBootstrap()
	{
		// Slot 5 caches the handle to a static method of this class with dispatch's signature; a
		// failed lookup is cached too, so each later call rethrows the same error.
		Object lk = CallSiteLinkage.cells.get(5);
		if (lk == null) {
			try {
				MethodType type = MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
				lk = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(SelectionManager.class, "", type), null);
			} catch (ReflectiveOperationException e) {
				// A reflective failure is turned into the matching LinkageError before being
				// stored.
				lk = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				lk = CallSiteLinkage.keep(5, null, e);
			}
		}
		return (MethodHandle)((CallSiteLinkage)lk).get();
	}

	private static String stringSite0(int x0, long x1)
	{
		// Slot 0 holds this string site once linked; invokeExact needs the exact (int, long) to
		// String shape, which stringSiteType supplies.
		Object lk = CallSiteLinkage.cells.get(0);
		if (lk == null) {
			try {
				lk = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringBootstrap(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
			} catch (LinkageError e) {
				lk = CallSiteLinkage.keep(0, null, e);
			}
		}
		try {
			return (String)((CallSite)((CallSiteLinkage)lk).get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodHandle stringBootstrap()
	{
		// Slot 1 caches the string bootstrap handle shared by all four string sites.
		Object lk = CallSiteLinkage.cells.get(1);
		if (lk == null) {
			try {
				lk = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SelectionManager.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				lk = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				lk = CallSiteLinkage.keep(1, null, e);
			}
		}
		return (MethodHandle)((CallSiteLinkage)lk).get();
	}

	/**
	 * Standard bootstrap shape: lookup, name and call type in, CallSite out.
	 */
	private static MethodType bootstrapType()
	{
		return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType stringSiteType()
	{
		return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
	}

	private static String stringSite1(int x0, long x1)
	{
		// Same lazy linking as stringSite0, using slot 2.
		Object lk = CallSiteLinkage.cells.get(2);
		if (lk == null) {
			try {
				lk = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringBootstrap(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
			} catch (LinkageError e) {
				lk = CallSiteLinkage.keep(2, null, e);
			}
		}
		try {
			return (String)((CallSite)((CallSiteLinkage)lk).get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String stringSite2(int x0, long x1)
	{
		// Same lazy linking as stringSite0, using slot 3.
		Object lk = CallSiteLinkage.cells.get(3);
		if (lk == null) {
			try {
				lk = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringBootstrap(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
			} catch (LinkageError e) {
				lk = CallSiteLinkage.keep(3, null, e);
			}
		}
		try {
			return (String)((CallSite)((CallSiteLinkage)lk).get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String stringSite3(int x0, long x1)
	{
		// Same lazy linking as stringSite0, using slot 4.
		Object lk = CallSiteLinkage.cells.get(4);
		if (lk == null) {
			try {
				lk = CallSiteLinkage.keep(4, CallSiteLinkage.site(stringBootstrap(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
			} catch (LinkageError e) {
				lk = CallSiteLinkage.keep(4, null, e);
			}
		}
		try {
			return (String)((CallSite)((CallSiteLinkage)lk).get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError from linking; get() rethrows the stored
	 * error, so a failed link fails the same way on every call.
	 */
	private static final class CallSiteLinkage
	{
		final LinkageError error;

		final Object value;

		/**
		 * Six slots: 0, 2, 3 and 4 for string sites, 1 for the string bootstrap, 5 for the
		 * dispatch collector.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);

		static Object constant(MethodHandle m, Object[] args)
		{
			try {
				// A bootstrap must take at least two arguments with a Lookup first; anything else
				// is rejected before it is invoked.
				if ((m.type().parameterCount() < 2) || (m.type().parameterType(0) != MethodHandles.Lookup.class))
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class)args[2]).invoke(m.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Invokes the bootstrap and checks that it returned a CallSite whose target type equals
		 * the requested type in args[2]; checked failures become BootstrapMethodError.
		 */
		static Object site(MethodHandle m, Object[] args)
		{
			try {
				Object obj = m.invokeWithArguments(args);
				if (!(obj instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite)obj).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return obj;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static CallSiteLinkage keep(int index, Object linked, LinkageError error) {
			// compareAndSet lets only the first writer fill a slot; a thread that loses the race
			// gets the stored entry, so all callers share one result.
			cells.compareAndSet(index, null, new CallSiteLinkage(linked, error));
			return (CallSiteLinkage)cells.get(index);
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// A LinkageError cause is returned as is; otherwise the later checks override the
			// default IncompatibleClassChangeError with a more specific error.
			if ((cause.getCause() instanceof LinkageError))
				return (LinkageError)cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if ((cause instanceof IllegalAccessException))
				error = new IllegalAccessError(cause.getMessage());
			if ((cause instanceof NoSuchMethodException))
				error = new NoSuchMethodError(cause.getMessage());
			if ((cause instanceof NoSuchFieldException))
				error = new NoSuchFieldError(cause.getMessage());
			// The cause is chained so the original reflective failure stays visible in the stack
			// trace.
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

			/**
			 * Same unchecked rethrow as the outer rethrow method, used by the string sites for
			 * anything thrown through invokeExact.
			 */
			static <T extends Throwable> RuntimeException pass(Throwable t)
				throws T
			{
				throw (T) t;
		}
	}

	/**
	 * Returns its argument unchanged, so throw unwrap(m) rethrows the same RenderException.
	 */
	private static RenderException unwrap(RenderException them) {
		return them;
	}
}
