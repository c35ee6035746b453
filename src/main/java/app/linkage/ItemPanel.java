/*
 * Keeps a list of LabeledButton items beside a ScalePanel text model, and hands an item to the
 * click handler when fireLast pops it or when the model's listener fires. The constructor builds
 * and styles the model and a hidden DotWidget indicator, whose label is fetched through
 * siteString. The static part is a lazy linking runtime in which a long tag picks a cache slot,
 * and that slot's string is decoded once and then swapped in place for the Class, Method or Field
 * it names. linkHandle turns such a member into a MethodHandle, and bootstrap and bootstrapField
 * install it into a MutableCallSite the first time the site runs. The CallSiteLinkage cells hold
 * the bootstrap handles and the site so each is built only once.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

/**
 * Extends Accumulator, and the constructor passes it the same len that also sets the model's
 * width.
 */
public class ItemPanel extends Accumulator {
	/**
	 * Kept in insertion order, so fireLast always works on the most recently added item.
	 */
	private final List<LabeledButton> items = new ArrayList<>();
	private final Consumer<LabeledButton> clickHandler;
	private final ScalePanel model;
	private DotWidget indicator;

	/**
	 * After construction the model is the panel's only added child, and click events reach onClick
	 * through the ClickHandler12 listener.
	 */
	public ItemPanel(String presetChar, Consumer<LabeledButton> onClick, double len, double hw, boolean rc, boolean defs) {
		super(len);
		clickHandler = onClick;
		// A SortOptions with a null comparator is attached to the model.
		SortOptions so = new SortOptions();
		so.setComparator((Comparator) null);
		model = new Stack2(this, presetChar, rc, defs);
		model.setSortOptions(so);
		model.getLayout().setVisible(false);
		// The indicator starts hidden at 10 by 10, and its label is the string siteString returns
		// for these two arguments.
		indicator = new DotWidget(siteString(359, 289194505513517L), 1.0);
		indicator.setVisible(false);
		indicator.setWidth(10.0);
		indicator.setHeight(10.0);
		model.setWidth(len);
		model.setHeight(hw);
		model.setOpaque(false);
		model.setBorderVisible(false);
		model.setPadding(0.0);
		model.setCornerRadius(0f);
		model.setBorderWidth(0f);
		model.setOpaque(false);
		model.setBorderVisible(false);
		model.setTextColor(Color.RED);
		model.setSelectionColor(Color.BLUE);
		setOpaque(false);
		model.getCaret().setVisible(false);
		model.setPalette(Palette.DEFAULT);
		add(model, new Object[0]);
		// The flag starts false and is shared only with the listener created on the next line.
		AtomicBoolean disabled = new AtomicBoolean(false);
		model.addListener(new ClickHandler12(this, disabled, onClick));
	}

	public ScalePanel getModel() {
		return model;
	}

	/**
	 * Pops the last item and passes it to the handler, so repeated calls walk the list backwards.
	 * For example, with items [a, b], the first call fires b and the second fires a. On an empty
	 * list nothing happens, and a null entry is removed but not fired.
	 */
	public void fireLast() {
		if (!items.isEmpty()) {
			LabeledButton last = items.remove(items.size() - 1);
			if (last != null) {
				clickHandler.accept(last);
			}
		}
	}

	/**
	 * Returns the live list rather than a copy, so callers' changes alter the panel's items.
	 */
	public List<LabeledButton> getItems() {
		return items;
	}

	public void addItem(LabeledButton item) {
		items.add(item);
	}

	/**
	 * List.remove(Object) drops only the first equal entry, so a duplicate added twice needs two
	 * calls.
	 */
	public void removeItem(LabeledButton item) {
		items.remove(item);
	}

	/**
	 * Only touches the model when it has text or items, so an already empty panel causes no
	 * setText call.
	 */
	public void clear() {
		if (!model.getText().isEmpty() || !items.isEmpty()) {
			model.setText("");
			items.clear();
		}
	}

	public DotWidget getIndicator() {
		return indicator;
	}

	/**
	 * Names come out in item order, and duplicates are kept.
	 */
	public List<String> getItemNames() {
		List<String> names = new ArrayList<>();
		for (LabeledButton item : items) {
			names.add(item.getText());
		}
		return names;
	}

	/**
	 * Matching ignores case, so "Ok" finds an item labelled "OK".
	 */
	public boolean containsItem(String name) {
		for (LabeledButton item : items) {
			if (item.getText().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public double getMin() {
		return super.getMin();
	}

	@Override
	public double getMax() {
		return super.getMax();
	}

	/**
	 * Shared by every ItemPanel, and replacing it through setHooks affects them all.
	 */
	private static Component2[] hooks;

	/**
	 * Indexed by the slot in a tag's top bits, with a non-null entry meaning that slot is already
	 * decoded.
	 */
	private static final String[] decodedStrings = new String[5];
	/**
	 * A slot starts as a String to decode and is later replaced by the Class, Method or Field
	 * resolved from it.
	 */
	private static final Object[] cache = new Object[5];

	private static RenderException wrap(RenderException ex) {
		return ex;
	}

	static {
		// The caches must be seeded before any tag lookup runs, so this comes first in static
		// initialisation.
		initStrings();
		if (getHooks() == null) {
			setHooks(new Component2[1]);
		}
	}

	public static void setHooks(Component2[] arr) {
		hooks = arr;
	}

	public static Component2[] getHooks() {
		return hooks;
	}

	/**
	 * Gives static code direct access to the panel's live item list.
	 */
	static List itemsOf(ItemPanel panel) {
		return panel.items;
	}

	private static void initStrings() {
		Object[] cache = ItemPanel.cache;
		cache[0] = "";
		// Slot 1 is given its resolved class and its text up front, so decodeString returns at
		// once and resolveClass hands back int.class without calling Class.forName.
		cache[1] = int.class;
		decodedStrings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	// The top bits of the tag select the slot; the rest form the XOR key for its string.
	private static int decodeString(long i) {
		// An unsigned shift by 46 keeps the top 18 bits, so a tag whose top bits are 2 uses slot
		// 2. Any value outside 0 to 4 goes past the arrays.
		int idx = (int) (i >>> 46);
		String s = decodedStrings[idx];
		if (s != null) {
			return idx;
		}
		// If the slot no longer holds a String, nothing is decoded and only the index is returned.
		Object cacheEntry = cache[idx];
		if (cacheEntry instanceof String) {
			String encoded = (String) cacheEntry;
			int seed;
			// Bits 42 to 47 pick one of 64 seeds, and this range overlaps the low two bits of the
			// slot index.
			switch ((int) (i >>> 42 & 63L)) {
				case 0:
					seed = 62;
					break;
				case 1:
					seed = 33;
					break;
				case 2:
					seed = 50;
					break;
				case 3:
					seed = 6;
					break;
				case 4:
					seed = 38;
					break;
				case 5:
					seed = 15;
					break;
				case 6:
					seed = 20;
					break;
				case 7:
					seed = 58;
					break;
				case 8:
					seed = 55;
					break;
				case 9:
					seed = 48;
					break;
				case 10:
					seed = 0;
					break;
				case 11:
					seed = 4;
					break;
				case 12:
					seed = 47;
					break;
				case 13:
					seed = 14;
					break;
				case 14:
					seed = 32;
					break;
				case 15:
					seed = 5;
					break;
				case 16:
					seed = 7;
					break;
				case 17:
					seed = 28;
					break;
				case 18:
					seed = 51;
					break;
				case 19:
					seed = 39;
					break;
				case 20:
					seed = 22;
					break;
				case 21:
					seed = 24;
					break;
				case 22:
					seed = 13;
					break;
				case 23:
					seed = 3;
					break;
				case 24:
					seed = 19;
					break;
				case 25:
					seed = 23;
					break;
				case 26:
					seed = 57;
					break;
				case 27:
					seed = 60;
					break;
				case 28:
					seed = 26;
					break;
				case 29:
					seed = 53;
					break;
				case 30:
					seed = 2;
					break;
				case 31:
					seed = 54;
					break;
				case 32:
					seed = 59;
					break;
				case 33:
					seed = 45;
					break;
				case 34:
					seed = 16;
					break;
				case 35:
					seed = 27;
					break;
				case 36:
					seed = 35;
					break;
				case 37:
					seed = 41;
					break;
				case 38:
					seed = 46;
					break;
				case 39:
					seed = 12;
					break;
				case 40:
					seed = 63;
					break;
				case 41:
					seed = 18;
					break;
				case 42:
					seed = 42;
					break;
				case 43:
					seed = 30;
					break;
				case 44:
					seed = 11;
					break;
				case 45:
					seed = 25;
					break;
				case 46:
					seed = 1;
					break;
				case 47:
					seed = 21;
					break;
				case 48:
					seed = 29;
					break;
				case 49:
					seed = 36;
					break;
				case 50:
					seed = 56;
					break;
				case 51:
					seed = 9;
					break;
				case 52:
					seed = 17;
					break;
				case 53:
					seed = 37;
					break;
				case 54:
					seed = 31;
					break;
				case 55:
					seed = 44;
					break;
				case 56:
					seed = 61;
					break;
				case 57:
					seed = 8;
					break;
				case 58:
					seed = 43;
					break;
				case 59:
					seed = 52;
					break;
				case 60:
					seed = 40;
					break;
				case 61:
					seed = 10;
					break;
				case 62:
					seed = 49;
					break;
				default:
					seed = 34;
					break;
			}
			int[] key = new int[6];
			for (int pos = 0; pos < key.length; pos++) {
				// Each of the six 7-bit groups of bits 0 to 41 is taken from the high end first
				// and lowered by the seed, wrapping below zero. For example, a group of 10 with
				// seed 62 gives 10 - 62 + 128 = 76.
				int b = (int) (i >>> 7 * (5 - pos) & 127L);
				b -= seed;
				if (b < 0) {
					b += 128;
				}
				key[pos] = b;
			}
			char[] decoded = encoded.toCharArray();
			for (int pos = 0; pos < decoded.length; pos++) {
				int b = key[pos % key.length];
				// A zero key byte ends decoding, so every character from that point on is left
				// unchanged.
				if (b == 0) {
					break;
				}
				decoded[pos] = (char) (decoded[pos] ^ b);
			}
			// Stored so later calls with any tag for this slot return early.
			decodedStrings[idx] = s = new String(decoded);
		}

		return idx;
	}

	/**
	 * After the first successful call, the slot holds the Class itself. A failed lookup is
	 * rethrown as a RuntimeException that carries only the message text.
	 */
	private static Class resolveClass(long i) {
		int idx = decodeString(i);
		Object cacheEntry = cache[idx];
		try {
			if (cacheEntry instanceof String) {
				cacheEntry = Class.forName(decodedStrings[idx]);
				cache[idx] = cacheEntry;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}

		return (Class) cacheEntry;
	}

	/**
	 * Tries the type's own declared methods first, then searches its interfaces depth-first, and
	 * returns the first match or null.
	 */
	private static Method findMethodInHierarchy(Class type, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		Method result = findDeclaredMethod(type, methodName, returnType, paramCount, paramTypes);
		if (result != null) {
			return result;
		} else {
			Class[] interfaces = type.getInterfaces();
			if (interfaces != null) {
				for (int k = 0; k < interfaces.length; ++k) {
					result = findMethodInHierarchy(interfaces[k], methodName, returnType, paramCount, paramTypes);
					if (result != null) {
						return result;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Matching is exact: same name, identical return type and identical parameter classes, so a
	 * subtype never matches.
	 */
	private static Method findDeclaredMethod(Class type, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		search:
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
				Class[] parameterTypes = m.getParameterTypes();
				if (parameterTypes.length != paramCount) {
					continue;
				}

				for (int k = 0; k < paramCount; ++k) {
					if (parameterTypes[k] != paramTypes[k]) {
						continue search;
					}
				}

				return m;
			}
		}

		return null;
	}

	// The decoded entry is: owner class, name, then the parameter types and the return type, separated by '\b'.
	private static Method resolveMethod(long i) {
		int idx = decodeString(i);
		Object cacheEntry = cache[idx];
		if (cacheEntry instanceof String) {
			String encoded = decodedStrings[idx];
			// The character 8 is the '\b' separator, and the text before the first one is a
			// base-36 tag for the owner class.
			int pos = encoded.indexOf(8);
			Class cls = resolveClass(Long.parseLong(encoded.substring(0, pos), 36));
			int pos2 = ++pos;
			pos = encoded.indexOf(8, pos);
			String methodName = encoded.substring(pos2, pos);
			int typeCount = -1;
			int scan = pos;

			// Counts the separators that follow the name, so every type segment, including the
			// return type, must end with '\b'. With two parameters this gives 3, so typeRefs holds
			// 2 entries.
			do {
				++typeCount;
				++scan;
			} while ((scan = encoded.indexOf(8, scan)) > -1);

			Class[] typeRefs = new Class[typeCount - 1];
			Class retType = null;
			pos2 = pos + 1;

			// The last segment parsed stays in retType as the return type, and the earlier ones
			// fill typeRefs.
			for (int k = 0; k < typeCount; ++k) {
				pos = encoded.indexOf(8, pos2);
				retType = resolveClass(Long.parseLong(encoded.substring(pos2, pos), 36));
				if (k < typeRefs.length) {
					typeRefs[k] = retType;
				}

				pos2 = pos + 1;
			}

			Class x = cls;

			// First pass looks only at declared methods, walking from the owner class up to
			// java.lang.Object.
			while (true) {
				Method method = findDeclaredMethod(x, methodName, retType, typeRefs.length, typeRefs);
				if (method != null) {
					cache[idx] = method;
					return method;
				}

				if (x.getName().equals("java.lang.Object")) {
					break;
				}

				x = x.getSuperclass();
				if (x == null) {
					resolveClass(249256981591941L);
					break;
				}
			}

			x = cls;

			// Second pass searches the interfaces of each class in the same chain, for methods
			// that are not declared on any class.
			while (true) {
				Class[] ifaces = x.getInterfaces();
				if (ifaces != null) {
					for (int i2 = 0; i2 < ifaces.length; ++i2) {
						Method method = findMethodInHierarchy(ifaces[i2], methodName, retType, typeRefs.length, typeRefs);
						if (method != null) {
							cache[idx] = method;
							return method;
						}
					}
				}

				if (x.getName().equals("java.lang.Object")) {
					break;
				}

				x = x.getSuperclass();
				if (x == null) {
					x = resolveClass(249256981591941L);
				}
			}

			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ')
					.append(retType.getName()).append(' ').append(methodName).append('(');

			for (int i2 = 0; i2 < typeRefs.length; ++i2) {
				sb.append(typeRefs[i2].getName());
				if (i2 + 1 < typeRefs.length) {
					sb.append(", ");
				}
			}

			sb.append(')');
			// Reached only when neither pass matches, and the message lists the signature that was
			// sought.
			throw new RuntimeException(sb.toString());
		} else {
			return (Method) cacheEntry;
		}
	}

	/**
	 * Requires both the exact name and an identical field type.
	 */
	private static Field findDeclaredField(Class type, String fieldName, Class fieldType) {
		for (Field f : type.getDeclaredFields()) {
			if (f.getName().equals(fieldName) && f.getType() == fieldType) {
				return f;
			}
		}

		return null;
	}

	private static Field findFieldInHierarchy(Class type, String fieldName, Class fieldType) {
		Field result = findDeclaredField(type, fieldName, fieldType);
		if (result != null) {
			return result;
		} else {
			Class[] interfaces = type.getInterfaces();
			if (interfaces != null) {
				for (int k = 0; k < interfaces.length; ++k) {
					result = findFieldInHierarchy(interfaces[k], fieldName, fieldType);
					if (result != null) {
						return result;
					}
				}
			}

			return null;
		}
	}

	/**
	 * The entry holds the owner tag, the field name and a type tag, with the type tag running to
	 * the end of the string and needing no trailing separator.
	 */
	private static Field resolveField(long i) {
		int idx = decodeString(i);
		Object cacheEntry = cache[idx];
		if (cacheEntry instanceof String) {
			String encoded = decodedStrings[idx];
			int pos = encoded.indexOf(8);
			Class cls = resolveClass(Long.parseLong(encoded.substring(0, pos), 36));
			int pos2 = ++pos;
			pos = encoded.indexOf(8, pos);
			String fieldName = encoded.substring(pos2, pos);
			pos2 = pos + 1;
			Class fieldType = resolveClass(Long.parseLong(encoded.substring(pos2), 36));

			Class x = cls;

			// At each level, declared fields are checked before interface fields, and only then
			// does the search move up to the superclass.
			while (true) {
				Field field = findDeclaredField(x, fieldName, fieldType);
				if (field != null) {
					cache[idx] = field;
					return field;
				}

				Class[] interfaces = x.getInterfaces();
				if (interfaces != null) {
					for (int i2 = 0; i2 < interfaces.length; ++i2) {
						field = findFieldInHierarchy(interfaces[i2], fieldName, fieldType);
						if (field != null) {
							cache[idx] = field;
							return field;
						}
					}
				}

				if (x.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ')
							.append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				}

				x = x.getSuperclass();
				if (x == null) {
					x = resolveClass(249256981591941L);
				}
			}
		} else {
			return (Field) cacheEntry;
		}
	}

	// The first character of the call name selects a field accessor or the kind of method lookup.
	private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long tag) {
		char op = name.charAt(0);
		Object result = null;
		MethodHandle result2;
		Field field = null;
		Method method = null;

		try {
			// 'À', 'n', 'C' and 'Ô' pick a field getter, setter, static getter or static setter.
			// Any other first character resolves a method, and 'ý' then gives a virtual lookup,
			// 'u' a static one, and anything else findSpecial.
			if (op != 'À' && op != 'n' && op != 'C' && op != 'Ô') {
				method = resolveMethod(tag);
				Class cls = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (op == 'ý') {
					result2 = lookup.findVirtual(cls, methodName, methodType);
				} else if (op == 'u') {
					result2 = lookup.findStatic(cls, methodName, methodType);
				} else {
					result2 = lookup.findSpecial(cls, methodName, methodType, cls);
				}
			} else {
				field = resolveField(tag);
				Class cls = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if (op == 'À') {
					result2 = lookup.findGetter(cls, fieldName, fieldType);
				} else if (op == 'n') {
					result2 = lookup.findSetter(cls, fieldName, fieldType);
				} else if (op == 'C') {
					result2 = lookup.findStaticGetter(cls, fieldName, fieldType);
				} else {
					result2 = lookup.findStaticSetter(cls, fieldName, fieldType);
				}
			}

			result = result2;
			// The call site's last parameter is the long tag, which the resolved member does not
			// take. Dropping it lets the handle accept and ignore that argument.
			result = MethodHandles.dropArguments((MethodHandle) result, type.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			StringBuilder sb = new StringBuilder();
			// The message names whichever member was resolved before the failure.
			sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
			throw new RuntimeException(sb.toString());
		}

		return (MethodHandle) result;
	}

	/**
	 * The cast is erased, so any Throwable, checked or not, is rethrown unwrapped. The return type
	 * lets callers write throw rethrowChecked(...).
	 */
	private static <T extends Throwable> RuntimeException rethrowChecked(Throwable cause) throws T {
		throw (T) cause;
	}

	/**
	 * The site's first target gathers the call's arguments into an Object[] and calls the handle
	 * from bootstrapMethod, with lookup, site, name and type already bound in front.
	 * explicitCastArguments then fits it to the site's type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite result = new MutableCallSite(type);

		try {
			MethodHandle mh = bootstrapMethod().asCollector(Object[].class, type.parameterCount());
			mh = MethodHandles.insertArguments(mh, 0, lookup, result, name, type);
			mh = MethodHandles.explicitCastArguments(mh, type);
			result.setTarget(mh);
			return result;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	private static Object bootstrapField(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
		try {
			// The tag is always the last argument, and it is boxed as a Long because the arguments
			// arrive as an Object[].
			MethodHandle mh = linkHandle(lookup, site, name, type, Long.class.cast(args[args.length - 1]));
			// Retargeting the site means later calls go straight to the linked member and skip
			// this linking.
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
			// The call that triggered linking still needs its result, so the new handle is invoked
			// once with the collected arguments.
			return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			throw rethrowChecked(thrown);
		}
	}

	/**
	 * Cell 0 caches the lookup result, including a failure, so later calls either return the same
	 * handle or throw the same LinkageError.
	 */
	private static MethodHandle bootstrapMethod() {
		Object value;
		if ((value = CallSiteLinkage.cells.get(0)) instanceof CallSiteLinkage) {
			return (MethodHandle) CallSiteLinkage.class.cast(value).get();
		} else {
			try {
				// The lookup must match bootstrapType, which has the shape of bootstrapField's
				// parameters.
				value = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(ItemPanel.class, "", bootstrapType()), null);
			} catch (LinkageError error) {
				value = CallSiteLinkage.keep(0, null, error);
			} catch (ReflectiveOperationException error) {
				value = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
			}

			return (MethodHandle) CallSiteLinkage.class.cast(value).get();
		}
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
	}

	/**
	 * Cell 1 holds a CallSite of type (int, long) to String that is built once. invokeExact needs
	 * the exact argument types and the String cast to match that type.
	 */
	private static String siteString(int i, long j) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
		} catch (Throwable thrown) {
			// The thrown object is rethrown as it is, without wrapping.
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 2 holds the handle used to build the cell 1 site, and it caches a failure the same way
	 * cell 0 does.
	 */
	private static MethodHandle siteBootstrap() {
		Object value;
		if ((value = CallSiteLinkage.cells.get(2)) instanceof CallSiteLinkage) {
			return (MethodHandle) CallSiteLinkage.class.cast(value).get();
		} else {
			try {
				value = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ItemPanel.class, "", siteBootstrapType()), null);
			} catch (LinkageError error) {
				value = CallSiteLinkage.keep(2, null, error);
			} catch (ReflectiveOperationException error) {
				value = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
			}

			return (MethodHandle) CallSiteLinkage.class.cast(value).get();
		}
	}

	private static MethodType siteBootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType siteType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	/**
	 * Each instance holds either a value or the LinkageError from trying to build it, and get
	 * rethrows the stored error on every call.
	 */
	private static final class CallSiteLinkage {
		/**
		 * Cell 0 holds the field bootstrap handle, cell 1 the string call site and cell 2 that
		 * site's bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps only the first result stored, so racing threads all get back the
			// same stored entry.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * parameters[2] must be the expected MethodType, and a site whose target type differs is
		 * rejected. Errors pass through unchanged, and anything else is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... parameters) {
			try {
				Object adapter = bootstrap.invokeWithArguments(parameters);
				if (!(adapter instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite)adapter).getTarget().type().equals(parameters[2])) {
					throw new WrongMethodTypeException();
				} else {
					return adapter;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Needs a bootstrap that takes at least two parameters with a Lookup first. The result
		 * goes through an identity handle for the class in parameters[2], which casts it to that
		 * class.
		 */
		static Object constant(MethodHandle bootstrap, Object... parameters) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned directly. Otherwise the most specific
		 * matching error is built, falling back to IncompatibleClassChangeError, and its cause is
		 * set to the original cause or to the fault itself.
		 */
		static LinkageError failure(ReflectiveOperationException fault) {
			if (fault.getCause() instanceof LinkageError) {
				return (LinkageError)fault.getCause();
			} else {
				Object type = new IncompatibleClassChangeError(fault.getMessage());
				if (fault instanceof IllegalAccessException) {
					type = new IllegalAccessError(fault.getMessage());
				}

				if (fault instanceof NoSuchMethodException) {
					type = new NoSuchMethodError(fault.getMessage());
				}

				if (fault instanceof NoSuchFieldException) {
					type = new NoSuchFieldError(fault.getMessage());
				}

				((LinkageError)type).initCause(fault.getCause() == null ? fault : fault.getCause());
				return (LinkageError)type;
			}
		}

		/**
		 * Like rethrowChecked, it rethrows any Throwable unchanged and only gives callers
		 * something to write after throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T) cause;
		}
	}
}
