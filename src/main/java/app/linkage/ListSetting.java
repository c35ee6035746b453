/*
 * Keeps a named, colored list of Setting items that can each be enabled, answers queries over the
 * enabled values, and reads and writes the list as Gson JSON. The JSON key strings come from the
 * stringAt helpers. Each one links a call site lazily through bootstrap and keeps the outcome in a
 * CallSiteLinkage cell. That site first points at bootstrapInvoke, which uses the trailing long
 * key to build the real handle through resolveHandle and the reflection lookups, retargets the
 * site and runs the call. The static arrays decodedNames and resolvedCache, together with the
 * seven cells, are shared state filled on first use.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The self type passed to DataSource lets inherited fluent calls such as withDescription return a
 * ListSetting.
 */
public class ListSetting extends DataSource<Setting, ListSetting> {

	/**
	 * Preset colors use 0xAA (170) on each lit channel and are meant as the color argument of the
	 * factories.
	 */
	public static final Color RED = new Color(0xAA, 0x00, 0x00);

	public static final Color GREEN = new Color(0x00, 0xAA, 0x00);

	public static final Color GRAY = new Color(0xAA, 0xAA, 0xAA);

	/**
	 * Fixed when the object is built; copy passes it on unchanged.
	 */
	private final Color color;

	/**
	 * Private, so instances come only from the two factories or from copy.
	 */
	private ListSetting(Object parent, String name, String displayName, Color color) {
		super(parent, name, displayName);
		this.color = color;
	}

	public Color getColor() {
		return this.color;
	}

	/**
	 * Each call makes a new Setting, so a name already in the list is added again. The item goes
	 * at the end and is returned so the caller can fill it further, as loadFromJson does with
	 * fromJson.
	 */
	public Setting addItem(String name) {
		Setting setting = new Setting(name);
		this.getItems().add(setting);
		return setting;
	}

	/**
	 * Any exception from the list's remove is swallowed and the call returns normally.
	 */
	public void removeItem(Setting item) {
		try {
			this.getItems().remove(item);
		} catch (Exception e) {
		}
	}

	/**
	 * Wraps the varargs names with Arrays.asList and supplies a description from stringAt3, then
	 * delegates to createWithItems.
	 */
	public static ListSetting createWithNames(Object parent, String name, String displayName, Color color,
			String... names) {
		return createWithItems(parent, name, displayName, stringAt3(4454, 339536207684834L), color, Arrays.asList(names));
	}

	public static ListSetting createWithItems(Object parent, String name, String displayName, String enabledName,
			Color color, List<String> itemNames) {
		ListSetting ls = new ListSetting(parent, name, displayName, color);
		for (String itemName : itemNames) {
			ls.addItem(itemName);
		}

		// setDefaults gets a separate ArrayList, so later adds or removes on the live items do not
		// change which items it holds. The Setting objects themselves are still shared.
		ArrayList<Setting> items = new ArrayList<>(ls.getItems());
		ls.setDefaults(items);

		// enabledName becomes the description, and the result of withDescription is what callers
		// receive.
		return ls.withDescription(enabledName);
	}

	/**
	 * Only an empty list yields defaultIfEmpty. A list whose items are all disabled returns false.
	 * For example, with "Stone" enabled and "Dirt" disabled, "stone" gives true and "dirt" gives
	 * false.
	 */
	public boolean matchesEnabled(String value, boolean defaultIfEmpty) {
		if (this.getItems().isEmpty()) {
			return defaultIfEmpty;
		}
		for (Setting s : this.getItems()) {
			if (!s.isEnabled()) {
				continue;
			}
			if (s.getValue().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the values of enabled items in list order and keeps duplicates; returns an empty
	 * list when none are enabled.
	 */
	public List<String> getEnabledNames() {
		List<String> names = new ArrayList<>();
		for (Setting s : this.getItems()) {
			if (!s.isEnabled()) {
				continue;
			}
			names.add(s.getValue());
		}
		return names;
	}

	@Override
	public ListSetting copy() {
		// Carries the name, display name and color only; the parent is null and no items are
		// added.
		return new ListSetting(null, this.getName(),this.getDisplayName(), this.getColor());
	}

	@Override
	public void setItems(List<Setting> items) {
		// The incoming list is copied before the live items are cleared, so passing this object's
		// own item list still rebuilds correctly.
		List<Setting> newItems = new ArrayList<>(items);
		List<Setting> oldItems = new ArrayList<>(this.getItems());
		this.getItems().clear();
		for (Setting s : oldItems) {
			this.removeItem(s);
		}
		// Fresh Settings are built from each value, in order; nothing but getValue is read from
		// the passed items.
		for (Setting s : newItems) {
			this.addItem(s.getValue());
		}
	}

	@Override
	public Setting createItem(String name, int index) {
		// The index is not consulted; the new item always goes at the end.
		return addItem(name);
	}

	@Override
	public boolean loadFromJson(JsonObject json) {
		// Handles the object itself only when its name entry matches this name, ignoring case; any
		// other object goes to the superclass.
		if (json.get(stringAt0(4455, 339536207684834L)).getAsString().equalsIgnoreCase(this.getName())) {
			if (!json.get(stringAt1(4456, 339536207684834L)).isJsonArray()) {
				// A non-array items entry counts as handled and leaves the current items as they
				// are.
				return true;
			}
			JsonArray jactive = json.get(stringAt2(4457, 339536207684834L)).getAsJsonArray();
			// Iterates a copy because removeItem changes the live list, and removing during
			// iteration of that list would throw ConcurrentModificationException.
			List<Setting> items = new ArrayList<>(this.getItems());
			Iterator iterator = items.iterator();

			while (iterator.hasNext()) {
				Setting item = (Setting) iterator.next();
				this.removeItem(item);
			}

			// Each element becomes a blank item that fromJson then fills. An exception is dropped
			// so that one bad element does not stop the rest.
			for (JsonElement elem : jactive) {
				try {
					this.addItem("").fromJson(elem.getAsJsonObject());
				} catch (Exception ignored) {
				}
			}
			return true;
		}
		return super.loadFromJson(json);
	}

	@Override
	public JsonObject toJson(boolean v) {
		// Starts from the base fields and adds one array holding each item's JSON, in list order.
		JsonObject o = this.toJsonBase();
		JsonArray ja = new JsonArray();
		Iterator iterator = this.getItems().iterator();

		while (iterator.hasNext()) {
			Setting item = (Setting) iterator.next();
			ja.add(item.toJson());
		}

		o.add(stringAt4(4458, 339536207684834L), ja);
		return o;
	}

	@Override
	public void reset(String string) {}

	/**
	 * Both arrays have five slots, indexed by the top bits of a key. A slot in resolvedCache holds
	 * a String while still pending and the resolved Class, Method or Field afterwards;
	 * decodedNames holds the decoded text.
	 */
	private static final String[] decodedNames = new String[5];
	private static final Object[] resolvedCache = new Object[5];

	// Decodes the XOR-encoded entry whose index and key are packed into the long
	private static int decodeIndex(final long key) {
		// The slot index is key >>> 46, so a key such as 3L << 46 selects slot 3. Keys must yield
		// 0 to 4.
		int itemIndex = (int) (key >>> 46);
		// Returns early when the text is already decoded, or when the slot no longer holds a
		// String because it was resolved or preset.
		if (decodedNames[itemIndex] != null) {
			return itemIndex;
		}
		Object resolvedItem = resolvedCache[itemIndex];
		if (!(resolvedItem instanceof String)) {
			return itemIndex;
		}
		int stringSize = 6;
		int seed;
		// Bits 42 to 47 give a value from 0 to 63 that picks the seed from a fixed table; the
		// default covers 63.
		switch ((int) (key >>> 42 & 0x3f)) {
		case 0:
			seed = 0;
			break;
		case 1:
			seed = 31;
			break;
		case 2:
			seed = 43;
			break;
		case 3:
			seed = 46;
			break;
		case 4:
			seed = 11;
			break;
		case 5:
			seed = 13;
			break;
		case 6:
			seed = 53;
			break;
		case 7:
			seed = 12;
			break;
		case 8:
			seed = 27;
			break;
		case 9:
			seed = 51;
			break;
		case 10:
			seed = 35;
			break;
		case 11:
			seed = 22;
			break;
		case 12:
			seed = 25;
			break;
		case 13:
			seed = 29;
			break;
		case 14:
			seed = 36;
			break;
		case 15:
			seed = 4;
			break;
		case 16:
			seed = 41;
			break;
		case 17:
			seed = 56;
			break;
		case 18:
			seed = 58;
			break;
		case 19:
			seed = 34;
			break;
		case 20:
			seed = 44;
			break;
		case 21:
			seed = 52;
			break;
		case 22:
			seed = 50;
			break;
		case 23:
			seed = 14;
			break;
		case 24:
			seed = 23;
			break;
		case 25:
			seed = 10;
			break;
		case 26:
			seed = 8;
			break;
		case 27:
			seed = 45;
			break;
		case 28:
			seed = 59;
			break;
		case 29:
			seed = 55;
			break;
		case 30:
			seed = 15;
			break;
		case 31:
			seed = 32;
			break;
		case 32:
			seed = 47;
			break;
		case 33:
			seed = 24;
			break;
		case 34:
			seed = 19;
			break;
		case 35:
			seed = 6;
			break;
		case 36:
			seed = 28;
			break;
		case 37:
			seed = 9;
			break;
		case 38:
			seed = 7;
			break;
		case 39:
			seed = 3;
			break;
		case 40:
			seed = 42;
			break;
		case 41:
			seed = 33;
			break;
		case 42:
			seed = 54;
			break;
		case 43:
			seed = 18;
			break;
		case 44:
			seed = 17;
			break;
		case 45:
			seed = 63;
			break;
		case 46:
			seed = 16;
			break;
		case 47:
			seed = 38;
			break;
		case 48:
			seed = 26;
			break;
		case 49:
			seed = 5;
			break;
		case 50:
			seed = 61;
			break;
		case 51:
			seed = 40;
			break;
		case 52:
			seed = 2;
			break;
		case 53:
			seed = 37;
			break;
		case 54:
			seed = 1;
			break;
		case 55:
			seed = 30;
			break;
		case 56:
			seed = 49;
			break;
		case 57:
			seed = 48;
			break;
		case 58:
			seed = 62;
			break;
		case 59:
			seed = 60;
			break;
		case 60:
			seed = 39;
			break;
		case 61:
			seed = 57;
			break;
		case 62:
			seed = 21;
			break;
		default:
			seed = 20;
			break;
		}

		final int[] deltas = new int[stringSize];
		// Splits the low 42 bits into six 7-bit groups, most significant first, and subtracts the
		// seed, wrapping into 0 to 127. For example, a group of 5 with seed 20 gives 5 - 20 = -15,
		// then 113.
		for (int i = 0; i < stringSize; i++) {
			int delta = (int) (key >>> 7 * (stringSize - 1 - i) & 0x7f) - seed;
			if (delta < 0) {
				delta += 128;
			}
			deltas[i] = delta;
		}
		final char[] chars = ((String) resolvedItem).toCharArray();
		// Characters are XORed with the deltas in a cycle of six, so char 7 uses deltas[1]. A zero
		// delta ends the loop and leaves the remaining chars as they were.
		for (int i = 0; i < chars.length; i++) {
			int charIndex = i % deltas.length;
			int delta = deltas[charIndex];
			if (delta == 0) {
				break;
			}
			chars[i] ^= delta;
		}
		// Caching the result makes later calls for this slot take the first early return.
		decodedNames[itemIndex] = new String(chars);
		return itemIndex;
	}

	/**
	 * The decoded text is split on char code 8. It holds the owner class key in base 36, the
	 * method name, then base-36 class keys each followed by a separator, the last being the return
	 * type.
	 */
	private static Method resolveMethod(final long key) {
		final int index = decodeIndex(key);
		Object resolvedItem = resolvedCache[index];
		if (!(resolvedItem instanceof String)) {
			return (Method) resolvedItem;
		}
		final String name = decodedNames[index];
		int seperatorIndex = 0;
		int newSeperatorIndex = 0;
		seperatorIndex = name.indexOf(8);
		final Class<?> targetClass = resolveClass(Long.parseLong(name.substring(0, seperatorIndex), 36));
		seperatorIndex++;
		newSeperatorIndex = name.indexOf(8, seperatorIndex);
		final String targetName = name.substring(seperatorIndex, newSeperatorIndex);
		int paramLength = -1;
		int lastSeperatorIndex = newSeperatorIndex;
		// Counts the type keys after the name. For A, m, B, C each followed by a separator, the
		// loop counts 2, giving one parameter B and return type C. This relies on the trailing
		// separator.
		do {
			paramLength++;
			lastSeperatorIndex++;
		} while ((lastSeperatorIndex = name.indexOf(8, lastSeperatorIndex)) > -1);
		final Class<?>[] paramTypes = new Class[paramLength - 1];
		Class<?> returnType = null;
		seperatorIndex = newSeperatorIndex + 1;
		// returnType is overwritten on each pass, so it ends as the last key parsed.
		for (int i = 0; i < paramLength; i++) {
			newSeperatorIndex = name.indexOf(8, seperatorIndex);
			returnType = resolveClass(Long.parseLong(name.substring(seperatorIndex, newSeperatorIndex), 36));
			if (i < paramTypes.length) {
				paramTypes[i] = returnType;
			}
			seperatorIndex = newSeperatorIndex + 1;
		}

		// First pass: declared methods of the class and then each superclass, matching the exact
		// name, return type and parameters, up to java.lang.Object.
		Class<?> curClass = targetClass;
		do {
			final Method m = findDeclaredMethod(curClass, targetName, returnType, paramTypes.length, paramTypes);
			if (m != null) {
				// Storing the Method replaces the pending String, so later lookups of this key
				// return at the first check.
				resolvedCache[index] = m;
				return m;
			}
			if (curClass.getName().equals("java.lang.Object")) {
				break;
			}
			curClass = curClass.getSuperclass();
			// A null superclass, as for an interface, ends this pass.
			if (curClass == null) {
				resolveClass(249869713119582L);
				break;
			}
		} while (true);

		// Second pass: the interfaces of each class in the chain, searched depth-first, so methods
		// declared only on interfaces are found.
		curClass = targetClass;
		do {
			final Class<?>[] interfaces = curClass.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					final Method m = findMethodRecursive(interfaces[i], targetName, returnType, paramTypes.length,
							paramTypes);
					if (m != null) {
						resolvedCache[index] = m;
						return m;
					}
				}
			}
			if (curClass.getName().equals("java.lang.Object")) {
				break;
			}
			curClass = curClass.getSuperclass();
			// For a class with no superclass, the walk continues from the class that this key
			// resolves to.
			if (curClass == null) {
				curClass = resolveClass(249869713119582L);
			}
		} while (true);

		// No match in either pass: throws with the class, the return type, the name and the
		// parameter list.
		final StringBuffer buffer = new StringBuffer();
		buffer.append("NoSuchMethodException in ");
		buffer.append(targetClass.getName());
		buffer.append(' ');
		buffer.append(returnType.getName());
		buffer.append(' ');
		buffer.append(targetName);
		buffer.append('(');
		for (int i = 0; i < paramTypes.length; i++) {
			buffer.append(paramTypes[i].getName());
			if (i + 1 < paramTypes.length) {
				buffer.append(", ");
			}
		}
		buffer.append(')');
		throw new RuntimeException(buffer.toString());
	}

	/**
	 * The decoded text has three parts: the owner class key, the field name, and the field type
	 * key, which runs to the end of the text with no trailing separator.
	 */
	private static Field resolveField(final long key) {
		final int index = decodeIndex(key);
		Object resolvedItem = resolvedCache[index];
		if (!(resolvedItem instanceof String)) {
			return (Field) resolvedItem;
		}
		final String name = decodedNames[index];
		int seperatorIndex = 0;
		int newSeperatorIndex = 0;
		seperatorIndex = name.indexOf(8);
		final Class<?> targetClass = resolveClass(Long.parseLong(name.substring(0, seperatorIndex), 36));
		seperatorIndex++;
		newSeperatorIndex = name.indexOf(8, seperatorIndex);
		final String targetName = name.substring(seperatorIndex, newSeperatorIndex);
		seperatorIndex = newSeperatorIndex + 1;
		final Class<?> fieldClass = resolveClass(Long.parseLong(name.substring(seperatorIndex), 36));

		Class<?> curClass = targetClass;
		// For each class, up to java.lang.Object, checks its declared fields first, then its
		// interfaces depth-first, before moving to the superclass.
		do {
			final Field field = findDeclaredField(curClass, targetName, fieldClass);
			if (field != null) {
				resolvedCache[index] = field;
				return field;
			}
			// Check interfaces (including inherited from superclasses)
			final Class<?>[] interfaces = curClass.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					final Field f = findFieldRecursive(interfaces[i], targetName, fieldClass);
					if (f != null) {
						resolvedCache[index] = f;
						return f;
					}
				}
			}
			if (curClass.getName().equals("java.lang.Object")) {
				break;
			}
			curClass = curClass.getSuperclass();
			if (curClass == null) {
				curClass = resolveClass(249869713119582L);
			}
		} while (true);

		final StringBuffer buffer = new StringBuffer();
		buffer.append("NoSuchFieldException in ");
		buffer.append(targetClass.getName());
		buffer.append(' ');
		buffer.append(fieldClass.getName());
		buffer.append(' ');
		buffer.append(targetName);
		throw new RuntimeException(buffer.toString());
	}

	/**
	 * The type must be identical; a field whose type is a subtype or supertype does not match. The
	 * first match in getDeclaredFields order wins.
	 */
	private static Field findDeclaredField(final Class<?> clazz, final String name, final Class<?> type) {
		final Field[] fields = clazz.getDeclaredFields();
		for (final Field field : fields) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Checks the class first, then each superinterface in declaration order, recursing
	 * depth-first.
	 */
	private static Field findFieldRecursive(final Class<?> clazz, final String name, final Class<?> type) {
		final Field field = findDeclaredField(clazz, name, type);
		if (field != null) {
			return field;
		}
		final Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				final Field f = findFieldRecursive(interfaces[i], name, type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * The return type and each parameter must be identical classes. The labeled continue drops a
	 * candidate at its first parameter mismatch.
	 */
	private static Method findDeclaredMethod(final Class<?> clazz, final String name, final Class<?> returnType,
			final int parameterCount, final Class<?>[] parameterTypes) {
		final Method[] methods = clazz.getDeclaredMethods();
		nextMethod: for (final Method method : methods) {
			if (!method.getName().equals(name) || method.getReturnType() != returnType) {
				continue;
			}
			final Class<?>[] pt = method.getParameterTypes();
			if (pt.length != parameterCount) {
				continue;
			}
			for (int i = 0; i < parameterCount; i++) {
				if (pt[i] != parameterTypes[i]) {
					continue nextMethod;
				}
			}
			return method;
		}
		return null;
	}

	/**
	 * The same depth-first interface walk as findFieldRecursive, applied to methods.
	 */
	private static Method findMethodRecursive(final Class<?> clazz, final String name, final Class<?> returnType,
			final int parameterCount, final Class<?>[] parameterTypes) {
		final Method m = findDeclaredMethod(clazz, name, returnType, parameterCount, parameterTypes);
		if (m != null) {
			return m;
		}
		final Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				final Method rec = findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes);
				if (rec != null) {
					return rec;
				}
			}
		}
		return null;
	}

	/**
	 * A pending slot is loaded with Class.forName on the decoded name and cached. A failure
	 * becomes a RuntimeException carrying only the exception text.
	 */
	private static Class<?> resolveClass(final long key) {
		final int index = decodeIndex(key);
		Object resolvedItem = resolvedCache[index];
		try {
			if (resolvedItem instanceof String) {
				final String name = decodedNames[index];
				final Class<?> resolvedItem2 = Class.forName(name);
				resolvedCache[index] = resolvedItem2;
				return resolvedItem2;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class<?>) resolvedItem;
	}

	static {
		resolvedCache[0] = "";
		// Slot 1 starts as the primitive int class, so both resolveClass and decodeIndex return
		// early for it without decoding.
		resolvedCache[1] = int.class;
		decodedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	/**
	 * The unchecked cast lets checked throwables escape undeclared. The RuntimeException return
	 * type lets callers write throw rethrowUnchecked(p), and the method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable problem) throws T {
		throw (T) problem;
	}

	/**
	 * Holds the outcome of one lazy link, either a value or the LinkageError it failed with. Cells
	 * 0, 2, 3, 4 and 5 serve the stringAt helpers, cell 1 the bootstrap handle and cell 6 the
	 * invoke handle.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty cell, so when threads race, the first outcome
		 * wins and every caller reads that same one. Failures are kept as well, so later calls
		 * rethrow the stored error.
		 */
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target
		 * type equals args[2]. Errors pass through unchanged, and any other throwable is wrapped
		 * in BootstrapMethodError.
		 */
		static Object site(MethodHandle mh, Object... args) {
			try {
				Object value = mh.invokeWithArguments(args);
				if (!(value instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return value;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle mh, Object... args) {
			try {
				// Requires at least two parameters with a Lookup first. The result then passes
				// through identity of the class in args[2], which checks it against that type.
				if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * An existing LinkageError cause is returned as is. Otherwise the later checks override
		 * the earlier ones, so NoSuchFieldException becomes NoSuchFieldError and an unlisted type
		 * such as ClassNotFoundException becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
			// Keeps the underlying cause, or the exception itself when it has none, on the new
			// error.
			error.initCause(cause.getCause() != null ? cause.getCause() : cause);
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable problem) throws T {
			throw (T) problem;
		}
	}

	/**
	 * The first call links cell 0 and later calls reuse it. invokeExact needs exactly (int, long)
	 * String, which is what stringSiteType declares, so changing the argument types or the cast
	 * here would throw WrongMethodTypeException.
	 */
	private static String stringAt0(int id, long salt) {
		CallSiteLinkage linkage;
		if ((linkage = CallSiteLinkage.cells.get(0)) == null) {
			try {
				linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(0, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, salt);
		} catch (Throwable problem) {
			throw CallSiteLinkage.rethrow(problem);
		}
	}

	/**
	 * Looks up the static bootstrap method on this class once and caches either the handle or the
	 * error in cell 1.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linkage;
		if ((linkage = CallSiteLinkage.cells.get(1)) == null) {
			try {
				linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ListSetting.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException linkageError) {
				linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkageError));
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(1, null, linkageError);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		// Matches the signature of bootstrap: a lookup, a name and a type, returning a CallSite.
		Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameterTypes = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, parameterTypes);
	}

	/**
	 * Same scheme as stringAt0 but with its own call site in cell 2; stringAt2, stringAt3 and
	 * stringAt4 use cells 3, 4 and 5.
	 */
	private static String stringAt1(int id, long salt) {
		CallSiteLinkage linkage;
		if ((linkage = CallSiteLinkage.cells.get(2)) == null) {
			try {
				linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(2, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, salt);
		} catch (Throwable problem) {
			throw CallSiteLinkage.rethrow(problem);
		}
	}

	private static String stringAt2(int id, long salt) {
		CallSiteLinkage linkage;
		if ((linkage = CallSiteLinkage.cells.get(3)) == null) {
			try {
				linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(3, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, salt);
		} catch (Throwable problem) {
			throw CallSiteLinkage.rethrow(problem);
		}
	}

	private static String stringAt3(int id, long salt) {
		CallSiteLinkage linkage;
		if ((linkage = CallSiteLinkage.cells.get(4)) == null) {
			try {
				linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(4, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, salt);
		} catch (Throwable problem) {
			throw CallSiteLinkage.rethrow(problem);
		}
	}

	private static String stringAt4(int id, long salt) {
		CallSiteLinkage linkage;
		if ((linkage = CallSiteLinkage.cells.get(5)) == null) {
			try {
				linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(5, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, salt);
		} catch (Throwable problem) {
			throw CallSiteLinkage.rethrow(problem);
		}
	}

	/**
	 * Looked up once and cached in cell 6; its type matches bootstrapInvoke.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		CallSiteLinkage linkage;
		if ((linkage = CallSiteLinkage.cells.get(6)) == null) {
			try {
				linkage = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(ListSetting.class, "", invokeBootstrapType()), null);
			} catch (ReflectiveOperationException linkageError) {
				linkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(linkageError));
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(6, null, linkageError);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType invokeBootstrapType() {
		Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameterTypes);
	}

	// Creates a mutable call site that resolves its real target on first invocation
	private static CallSite bootstrap(MethodHandles.Lookup invoker, String targetName, MethodType targetType) {
		MutableCallSite site = new MutableCallSite(targetType);
		try {
			// The collector packs the call's arguments into an Object[], and insertArguments puts
			// lookup, site, name and type in front. Thus a call (7, 9L) on an (int, long) String
			// site runs bootstrapInvoke(lookup, site, name, type, [7, 9L]), and
			// explicitCastArguments adapts the Object result to the site's return type.
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
					.asCollector(Object[].class, targetType.parameterCount()), 0, invoker, site, targetName, targetType), targetType));
			return site;
		} catch (Exception ex) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(targetName).append(" : ")
					.append(targetType.toString()).toString(), ex);
		}
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup invoker, MutableCallSite caller, String targetName, MethodType targetType, Object[] arguments) {
		try {
			int last = arguments.length - 1;
			// The last argument must be the Long key, which is the trailing long of the site type.
			long key = ((Long) arguments[last]).longValue();
			MethodHandle target = resolveHandle(invoker, caller, targetName, targetType, key);
			// Retargeting first means later calls go straight to the resolved handle. The current
			// call then runs through a spreader over all of its arguments, key included.
			caller.setTarget(MethodHandles.explicitCastArguments(target, targetType));
			MethodHandle spread = target.asSpreader(Object[].class, arguments.length);
			return spread.invoke(arguments);
		} catch (Throwable problem) {
			throw rethrowUnchecked(problem);
		}
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup invoker, MutableCallSite caller, String targetName, MethodType targetType, long key) {
        Method method = null;
        Field field = null;
        MethodHandle handle;

        // The first char picks the kind. W, Ø, d and Ò give an instance getter, instance setter,
        // static getter and static setter. For methods, Ð gives a virtual lookup, È a static one,
        // and any other char a special lookup with the declaring class as caller.
        char type = targetName.charAt(0);

        try {
            switch (type) {
                case 'W':
                case 'Ø':
                case 'd':
                case 'Ò':
                    field = resolveField(key);
                    Class<?> declaringClass = field.getDeclaringClass();
                    String fieldName = field.getName();
                    Class<?> fieldType = field.getType();
                    if (type == 'W') {
                        handle = invoker.findGetter(declaringClass, fieldName, fieldType);
					} else if (type == 'Ø') {
						handle = invoker.findSetter(declaringClass, fieldName, fieldType);
					} else if (type == 'd') {
						handle = invoker.findStaticGetter(declaringClass, fieldName, fieldType);
					} else handle = invoker.findStaticSetter(declaringClass, fieldName, fieldType);
					break;
                default:
                    method = resolveMethod(key);
                    Class<?> methodClass = method.getDeclaringClass();
                    String methodName = method.getName();
                    MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                    if (type == 'Ð') {
                        handle = invoker.findVirtual(methodClass, methodName, methodType);
                    } else if (type == 'È') {
                        handle = invoker.findStatic(methodClass, methodName, methodType);
					} else handle = invoker.findSpecial(methodClass, methodName, methodType, methodClass);
					break;
            }

			// Adds an ignored long at the last position so the handle matches the site type. For
			// example, an (int) String handle becomes (int, long) String and never sees the key.
			return MethodHandles.dropArguments(handle, targetType.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			// The message names the exception class, the member that was found if any, and the
			// exception text.
			StringBuilder builder = new StringBuilder();
			builder.append(ex.getClass().getName())
					.append((" : "))
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append((" : "))
					.append(ex.toString());
			throw new RuntimeException(builder.toString());
        }
    }
}
