/*
 * Keeps an ordered list of LabeledBar items shown beside a text panel and a small disabled slider,
 * running the change listener after each add or remove, and after an undo or clear that drops
 * something. During layout it records whether the rows need more than half the extent. The header
 * and slider labels come from static helpers that build a MutableCallSite on first use; its first
 * call decodes a long id through decodeIndex and the resolve methods, points the site at the
 * reflective member it finds and invokes it. Resolved members replace their string slots in
 * resolvedCache, and CallSiteLinker keeps each lazily built handle or its failure in one of four
 * atomic cells.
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

public class StackPanel extends Accumulator {
	/**
	 * Insertion order matters: undo drops the last element, and getItemNames reports labels in
	 * this order.
	 */
	private final List<LabeledBar> items = new ArrayList<>();
	/**
	 * Supplied by the caller and run after every mutation that goes through this class's own
	 * methods.
	 */
	private final Runnable changeListener;



	private final ScalePanel panelView;

	/**
	 * Package-private, so code in this package can reach the slider without going through
	 * getSlider.
	 */
	DotWidget sizeSlider;

	private LabeledBar header;

	/**
	 * Written only by layout, so it reflects the items as they were at the last layout pass.
	 */
	private boolean overflowing = false;

	/**
	 * Does nothing on an empty list, and the listener is not notified in that case.
	 */
	public void undo(){

		if (!items.isEmpty()) {
			int lastIndex = items.size() - 1;
			items.remove(lastIndex);
			changeListener.run();
		}

	}

	/**
	 * The listener runs even when the item was not in the list and nothing was removed.
	 */
	public void removeItem(LabeledBar item) {
		items.remove(item);
		changeListener.run();
	}

	/**
	 * Matches labels ignoring case, so "Alpha" and "ALPHA" count as the same item.
	 */
	public boolean containsItem(String item) {
		for(LabeledBar listItem : items){
			if(listItem.getLabel().equalsIgnoreCase(item)) {return true;}
		}
		return false;
	}

	public void addItem(LabeledBar item) {
		items.add(item);
		changeListener.run();
	}

	/**
	 * Notifies only when the panel text or the list had content, so clearing an already empty
	 * panel stays silent.
	 */
	public void clearItems(){
		if(!panelView.getText().isEmpty() || !items.isEmpty()){
			panelView.setText("");
			items.clear();
			changeListener.run();
		}

	}

	/**
	 * Builds a new list on each call, so changing the result does not touch the items.
	 */
	public List<String> getItemNames() {
		List<String> names = new ArrayList<>();
		for (LabeledBar item : items) {
			names.add(item.getLabel());
		}
		return names;
	}

	/**
	 * Returns the live list; adding or removing through it skips the change listener.
	 */
	public List<LabeledBar> getItems() {
		return items;
	}

	public DotWidget getSlider() {
		return sizeSlider;
	}

	public ActionButton getPanelView(){
		return panelView;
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
	 * The width goes to the superclass constructor before any child is built, and the panel and
	 * its shape are added as children at the end.
	 */
	public StackPanel(String name, Runnable changeListener, double width, double height, boolean selectable, boolean isCapsule) {
		super(width);
		this.changeListener = changeListener;
		// The label text is fetched through headerLabelSite, which builds its call site on first
		// use.
		this.header = new LabeledBar(headerLabelSite(10052, 321123982279388L));

		SortOptions panelOptions = new SortOptions();
		// A null comparator is set explicitly on the sort options before they are handed to the
		// panel.
		panelOptions.setComparator((Comparator) null);
		// The panel gets this instance and the same listener, so edits made inside it can reach
		// the shared callback.
		this.panelView = new StackPanel2(this, name, selectable, isCapsule, changeListener);
		panelView.setSortOptions(panelOptions);

		// The slider starts disabled at 10 by 10; ShapeBody below wraps it.
		sizeSlider = new DotWidget(sliderLabelSite(10053, 321123982279388L), 1);
		sizeSlider.setEnabled(false);
		sizeSlider.setWidth(10);
		sizeSlider.setHeight(10);

		ShapeBody shape = new ShapeBody(5, 0, 1, 4, sizeSlider);
		shape.setExtent(15);
		shape.setMargin(10);

		// The panel is 16 narrower than the whole component, which leaves room beside it for the
		// shape added after it.
		panelView.setWidth(width-16);
		panelView.setHeight(height);
		panelView.setOpaque(false);
		panelView.setBorderVisible(false);
		panelView.setCornerRadius(0);
		panelView.setBorderWidth(0);
		panelView.setPadding(0);
		panelView.setOpaque(false);
		panelView.setBorderVisible(false);
		panelView.setTextColor(Color.RED);
		panelView.setSelectionColor(Color.BLUE);
		setOpaque(false);
		panelView.getCaret().setVisible(false);
		panelView.setPalette(Palette.active);
		// Children are added panel first, then shape.
		addChild(panelView, new Object[0]);
		addChild(shape, new Object[0]);

		// A new flag starting at false, handed only to the click handler, so each StackPanel gets
		// its own.
		AtomicBoolean isSliderWidget = new AtomicBoolean(false);

		panelView.addListener(new PanelClickHandler(this, isSliderWidget));
	}

	@Override
	public void layout() {
		super.layout();
		double height = 0;
		for (LabeledBar item : items) {
			height += item.getRowHeight() + 2;
			// With an extent of 100 and rows 20 high the totals run 22, 44, 66, so the third item
			// sets overflowing and the loop returns early.
			if (height > getExtent() / 2) {
				overflowing = true;
				return;
			}
		}
		overflowing = false;
	}

	/**
	 * These static accessors give other classes in the package read access to private state;
	 * getItemsOf hands out the live list with a raw type.
	 */
	static LabeledBar getHeader(StackPanel stackPanel) {
		return stackPanel.header;
	}

	static List getItemsOf(StackPanel stackPanel) {
		return stackPanel.items;
	}

	static boolean isOverflowing(StackPanel stackPanel) {
		return stackPanel.overflowing;
	}

	/**
	 * Static, so one flag is shared by every StackPanel.
	 */
	private static boolean unlocked;
	/**
	 * Each slot holds a String until it is resolved, then the Class, Field or Method it resolves
	 * to.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Filled by decodeIndex with the decoded spec for the same slot index as resolvedCache.
	 */
	private static final String[] nameCache = new String[5];
	public static void setUnlocked(boolean unlocked){
		StackPanel.unlocked = unlocked;
	}
	static {
		initCaches();
		if(!isUnlocked()){
			setUnlocked(true);
		}
	}
	public static boolean isUnlocked(){

		return unlocked;
	}
	/**
	 * Always the opposite of isUnlocked.
	 */
	public static boolean isLocked(){
		boolean unlocked = isUnlocked();
		if(unlocked) return false;
		return true;
	}
	/**
	 * Slot 1 already holds a Class with its name set; the other slots get String placeholders that
	 * mark them as not yet resolved.
	 */
	private static void initCaches() {
		resolvedCache[0] = "";
		resolvedCache[1] = Integer.TYPE;
		nameCache[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}
	/**
	 * A String in the slot means not yet loaded; the class is loaded by its decoded name and
	 * stored so later calls skip Class.forName.
	 */
	private static Class resolveClass(long id) {
		int cacheIndex = decodeIndex(id);
		Object resolved = resolvedCache[cacheIndex];
		try {
			if ((resolved instanceof String)) {
				Class clazz = Class.forName(nameCache[cacheIndex]);
				resolvedCache[cacheIndex] = clazz;
				return clazz;
			}
		} catch (Exception ex) {
			// Wrapping keeps only the exception's text, not the original as its cause.
			throw new RuntimeException(ex.toString());
		}
		return (Class) resolved;
	}
	/**
	 * The decoded spec has three parts split by a backspace character: the owner class id in base
	 * 36, the field name, and the field type id in base 36.
	 */
	private static Field resolveField(long id) {
		int cacheIndex = decodeIndex(id);
		Object resolved = resolvedCache[cacheIndex];
		if ((resolved instanceof String)) {
			String spec = nameCache[cacheIndex];
			int i = spec.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(spec.substring(0, i), 36));
			i++;
			int i0 = spec.indexOf('\b', i);
			String name = spec.substring(i, i0);

			i = i0 + 1;
			Class type = resolveClass(Long.parseLong(spec.substring(i), 36));
			Class search = owner;
			// Walks from the owner upward: declared fields first, then that class's interfaces
			// depth first, then the superclass, stopping after java.lang.Object.
			for (;;) {
				Field field = findDeclaredField(search, name, type);
				if (field != null) {
					resolvedCache[cacheIndex] = field;
					return field;
				}
				Class[] interfaces = search.getInterfaces();
				if (interfaces != null) {
					for (i0 = 0; i0 < interfaces.length; i0++) {
						Field iface = findField(interfaces[i0], name, type);
						if (iface != null) {
							resolvedCache[cacheIndex] = iface;
							return iface;
						}
					}
				}
				if (search.getName().equals("java.lang.Object")) {
					break;
				}
				search = search.getSuperclass();
				// Only reached when the search started from an interface or a primitive type; the
				// search then goes on from the class resolved from the fixed id.
				if (search == null) {
					search = resolveClass(240167794298490L);
				}
			}
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
			throw new RuntimeException(buf.toString());
		}
		return (Field) resolved;
	}

	/**
	 * Depth-first over the interface tree: a match in the class itself wins over any match in its
	 * superinterfaces.
	 */
	private static Field findField(Class clazz, String name, Class type) {
		Field result = findDeclaredField(clazz, name, type);
		if (result != null) {
			return result;
		}
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field iface = findField(interfaces[i], name, type);
				if (iface != null) {
					return iface;
				}
			}
		}
		return null;
	}

	/**
	 * Both the name and the exact type must match, so a field with the same name but another type
	 * is skipped.
	 */
	private static Field findDeclaredField(Class clazz, String name, Class type) {
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}
/**
 * The spec is the owner id, the name, then each parameter type id followed by the return type id,
 * each ending with a backspace character.
 */
private static Method resolveMethod(long id) {
	int cacheIndex = decodeIndex(id);
	Object resolved = resolvedCache[cacheIndex];
	if ((resolved instanceof String)) {
		String spec = nameCache[cacheIndex];
		int i = spec.indexOf('\b');
		Class search = resolveClass(Long.parseLong(spec.substring(0, i), 36));
		i++;
		int i0 = spec.indexOf('\b', i);
		String name = spec.substring(i, i0);
		// Counts the separators after the name; for a name, two parameters and a return type, j
		// ends at 3.
		int j = -1;
		do {
			i0++;
			j++;
		} while ((i0 = spec.indexOf('\b', i0)) > -1);
		// One less than j because the last id parsed is the return type; in the example types gets
		// length 2 and type ends holding the return class.
		Class[] types = new Class[j - 1];
		Class type = null;
		i0 = i + name.length() + 1;
		for (int k = 0; k < j; k++) {
			i = spec.indexOf('\b', i0);
			type = resolveClass(Long.parseLong(spec.substring(i0, i), 36));
			if (k < types.length) {
				types[k] = type;
			}
			i0 = i + 1;
		}
		// First pass looks only at declared methods up the superclass chain, and stops as soon as
		// getSuperclass returns null.
		Class current = search;
		while (true) {
			Method method = findDeclaredMethod(current, name, type, types.length, types);
			if (method != null) {
				resolvedCache[cacheIndex] = method;
				return method;
			}
			if (current.getName().equals("java.lang.Object")) break;
			current = current.getSuperclass();
			if (current == null) {
				resolveClass(240167794298490L);
				break;
			}
		}
		// Second pass checks the interfaces of each class in the chain, so a method declared in a
		// superclass beats one found only through an interface.
		current = search;
		while (true) {
			Class[] ifaces = current.getInterfaces();
			if (ifaces != null) {
				for (int k = 0; k < ifaces.length; k++) {
					Method method = findMethod(ifaces[k], name, type, types.length, types);
					if (method != null) {
						resolvedCache[cacheIndex] = method;
						return method;
					}
				}
			}
			if (current.getName().equals("java.lang.Object")) break;
			current = current.getSuperclass();
			if (current == null) {
				current = resolveClass(240167794298490L);
			}
		}
		StringBuffer buf = new StringBuffer();
		buf.append("NoSuchMethodException in ").append(search.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
		for (i = 0; i < types.length; i++) {
			buf.append(types[i].getName());
			if (i + 1 < types.length) buf.append(", ");
		}
		buf.append(')');
		throw new RuntimeException(buf.toString());
	}
	return (Method) resolved;
}

/**
 * Same depth-first interface walk as findField, with matching left to findDeclaredMethod.
 */
private static Method findMethod(Class clazz, String name, Class type, int count, Class[] types) {
	Method result = findDeclaredMethod(clazz, name, type, count, types);
	if (result != null) {
		return result;
	}
	Class[] interfaces = clazz.getInterfaces();
	if (interfaces != null) {
		for (int i = 0; i < interfaces.length; i++) {
			Method method = findMethod(interfaces[i], name, type, count, types);
			if (method != null) {
				return method;
			}
		}
	}
	return null;
}

/**
 * The return type and each parameter type must be identical; subtypes or boxed forms do not match.
 */
private static Method findDeclaredMethod(Class clazz, String name, Class type, int count, Class[] types) {
	Method[] methods = clazz.getDeclaredMethods();
	for (int i = 0; i < methods.length; i++) {
		Method method = methods[i];
		if (method.getName().equals(name) && method.getReturnType() == type) {
			Class[] mTypes = method.getParameterTypes();
			if (mTypes.length == count) {
				int j = 0;
				while (j < count) {
					if (mTypes[j] != types[j]) break;
					j++;
				}
				if (j == count) {
					return method;
				}
			}
		}
	}
	return null;
}

// Picks the cache slot from the id and deciphers its stored name on first use
private static int decodeIndex(long id) {
	// The top 18 bits of the id choose the cache slot.
	int i = (int) (id >>> 46);
	// A decoded name is reused, so each slot is decoded at most once.
	if (nameCache[i] != null) {
		return i;
	}
	Object resolved = resolvedCache[i];
	if ((resolved instanceof String)) {
		int key0;
		// Bits 42 to 47 select a subtraction key from the table below; values outside 0 to 62 fall
		// to the default.
		switch ((int) (id >>> 42 & 63L)) {
			default:
				key0 = 7;
				break;
			case 0:
				key0 = 42;
				break;
			case 1:
				key0 = 27;
				break;
			case 2:
				key0 = 47;
				break;
			case 3:
				key0 = 0;
				break;
			case 4:
				key0 = 3;
				break;
			case 5:
				key0 = 37;
				break;
			case 6:
				key0 = 22;
				break;
			case 7:
				key0 = 39;
				break;
			case 8:
				key0 = 43;
				break;
			case 9:
				key0 = 44;
				break;
			case 10:
				key0 = 45;
				break;
			case 11:
				key0 = 2;
				break;
			case 12:
				key0 = 6;
				break;
			case 13:
				key0 = 54;
				break;
			case 14:
				key0 = 17;
				break;
			case 15:
				key0 = 60;
				break;
			case 16:
				key0 = 19;
				break;
			case 17:
				key0 = 49;
				break;
			case 18:
				key0 = 33;
				break;
			case 19:
				key0 = 5;
				break;
			case 20:
				key0 = 38;
				break;
			case 21:
				key0 = 11;
				break;
			case 22:
				key0 = 29;
				break;
			case 23:
				key0 = 16;
				break;
			case 24:
				key0 = 13;
				break;
			case 25:
				key0 = 1;
				break;
			case 26:
				key0 = 61;
				break;
			case 27:
				key0 = 41;
				break;
			case 28:
				key0 = 9;
				break;
			case 29:
				key0 = 21;
				break;
			case 30:
				key0 = 34;
				break;
			case 31:
				key0 = 18;
				break;
			case 32:
				key0 = 32;
				break;
			case 33:
				key0 = 46;
				break;
			case 34:
				key0 = 56;
				break;
			case 35:
				key0 = 28;
				break;
			case 36:
				key0 = 12;
				break;
			case 37:
				key0 = 36;
				break;
			case 38:
				key0 = 30;
				break;
			case 39:
				key0 = 4;
				break;
			case 40:
				key0 = 53;
				break;
			case 41:
				key0 = 58;
				break;
			case 42:
				key0 = 50;
				break;
			case 43:
				key0 = 52;
				break;
			case 44:
				key0 = 31;
				break;
			case 45:
				key0 = 24;
				break;
			case 46:
				key0 = 10;
				break;
			case 47:
				key0 = 62;
				break;
			case 48:
				key0 = 40;
				break;
			case 49:
				key0 = 14;
				break;
			case 50:
				key0 = 51;
				break;
			case 51:
				key0 = 8;
				break;
			case 52:
				key0 = 48;
				break;
			case 53:
				key0 = 55;
				break;
			case 54:
				key0 = 15;
				break;
			case 55:
				key0 = 59;
				break;
			case 56:
				key0 = 35;
				break;
			case 57:
				key0 = 57;
				break;
			case 58:
				key0 = 20;
				break;
			case 59:
				key0 = 63;
				break;
			case 60:
				key0 = 23;
				break;
			case 61:
				key0 = 25;
				break;
			case 62:
				key0 = 26;
		}
		// The low 42 bits give six 7-bit groups, highest first, each reduced by the key modulo
		// 128.
		int[] pad = new int[6];
		for (int k = 0; k < 6; k++) {
			int v = (int) (id >>> 7 * (5 - k) & 127L) - key0;
			// Keeps each value in 0 to 127; for example a group of 5 with a key of 7 gives -2,
			// which becomes 126.
			if (v < 0) v += 128;
			pad[k] = v;
		}
		char[] c = ((String) resolved).toCharArray();
		for (int k = 0; k < c.length; k++) {
			int p = pad[k % pad.length];
			// A zero value ends the XOR pass, so any later characters stay as stored.
			if (p == 0) break;
			c[k] ^= p;
		}
		nameCache[i] = new String(c);
	}
	return i;
}

/**
 * The last argument must be a Long holding the member id; a failed cast or resolution reaches the
 * caller through rethrow.
 */
private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
	try {
		MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
		// Re-points the site so later calls go straight to the member instead of through this
		// method again.
		site.setTarget(MethodHandles.explicitCastArguments(handle, type));
		// The first call still needs a result, so the new handle is invoked at once with all
		// arguments spread from the array.
		return handle.asSpreader(Object[].class, args.length).invoke(args);
	} catch (Throwable thrown) {
		throw rethrow(thrown);
	}
}

// The first character of the call-site name selects which kind of member handle is looked up
private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long id) {
	char kind = name.charAt(0);
	Field field = null;
	Method method = null;
	try {
		MethodHandle handle;
		// Four kinds select a field handle; every other kind is treated as a method.
		if (kind != '\u00ee' && kind != '\u00dd' && kind != '\u00f2' && kind != 'k') {
			method = resolveMethod(id);
			Class owner = method.getDeclaringClass();
			String memberName = method.getName();
			MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
			if (kind == '\u00e1') {
				handle = lookup.findVirtual(owner, memberName, methodType);
			} else if (kind == 'm') {
				handle = lookup.findStatic(owner, memberName, methodType);
			} else {
				// Any other method kind gets a special (non-virtual) handle, with the declaring
				// class as the caller class.
				handle = lookup.findSpecial(owner, memberName, methodType, owner);
			}
		} else {
			field = resolveField(id);
			Class owner = field.getDeclaringClass();
			String memberName = field.getName();
			Class fieldType = field.getType();
			if (kind == '\u00ee') {
				handle = lookup.findGetter(owner, memberName, fieldType);
			} else if (kind == '\u00dd') {
				handle = lookup.findSetter(owner, memberName, fieldType);
			} else if (kind == '\u00f2') {
				handle = lookup.findStaticGetter(owner, memberName, fieldType);
			} else {
				handle = lookup.findStaticSetter(owner, memberName, fieldType);
			}
		}
		// The call site passes the id as a trailing long, so the handle is widened to accept that
		// argument and ignore it.
		return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
	} catch (Exception e) {
		StringBuilder builder = new StringBuilder();
		builder.append(e.getClass().getName()).append(" : ")
				.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
				.append(" : ").append(e.toString());
		throw new RuntimeException(builder.toString());
	}
}

/**
 * The first target wraps every call argument into an Object[] and prepends the lookup, site, name
 * and type, matching linkTargetType, which is the parameter list of linkAndInvoke.
 */
private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
	MutableCallSite site = new MutableCallSite(type);
	try {
		// explicitCastArguments makes the generic Object-based handle fit the site's exact type so
		// setTarget accepts it.
		site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkTargetHandle()
				.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
		return site;
	} catch (Exception e) {
		throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
				.append(type.toString()).toString(), e);
	}
}

/**
 * Throws the caught Throwable unchanged; the unchecked cast lets checked exceptions pass without
 * wrapping, and the declared return type only lets callers write throw.
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	throw (T) thrown;
}

/**
 * Cell 0 keeps the handle once built; a lookup failure is stored too, so every later call rethrows
 * the same error from get.
 */
private static MethodHandle linkTargetHandle() {
	CallSiteLinker linked = CallSiteLinker.cells.get(0);
	if (linked == null) {
		try {
			linked = CallSiteLinker.keep(0, MethodHandles.lookup().findStatic(StackPanel.class, "", linkTargetType()), null);
		} catch (ReflectiveOperationException error) {
			linked = CallSiteLinker.keep(0, null, CallSiteLinker.failure(error));
		} catch (LinkageError error) {
			linked = CallSiteLinker.keep(0, null, error);
		}
	}
	return (MethodHandle) linked.get();
}

private static MethodType linkTargetType() {
	Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
			Object[].class};
	return MethodType.methodType(Object.class, parameters);
}

/**
 * Cell 1 holds a site of type (int, long) returning String, built once through the bootstrap
 * handle and shared by every later call.
 */
private static String headerLabelSite(int index, long key) {
	CallSiteLinker linked = CallSiteLinker.cells.get(1);
	if (linked == null) {
		try {
			linked = CallSiteLinker.keep(1, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteLinker.keep(1, null, error);
		}
	}
	try {
		// invokeExact needs the arguments to match int and long exactly, which the parameter types
		// here give.
		return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
	} catch (Throwable thrown) {
		throw CallSiteLinker.pass(thrown);
	}
}

/**
 * Cell 2 caches the bootstrap handle that both label sites are built from.
 */
private static MethodHandle bootstrapHandle() {
	CallSiteLinker linked = CallSiteLinker.cells.get(2);
	if (linked == null) {
		try {
			linked = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(StackPanel.class, "", bootstrapType()), null);
		} catch (ReflectiveOperationException error) {
			linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(error));
		} catch (LinkageError error) {
			linked = CallSiteLinker.keep(2, null, error);
		}
	}
	return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
	Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
	return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType stringSiteType() {
	Class<?>[] parameters = {int.class, long.class};
	return MethodType.methodType(String.class, parameters);
}

/**
 * Same pattern as headerLabelSite but on cell 3, so the slider label gets its own site, linked
 * separately.
 */
private static String sliderLabelSite(int index, long key) {
	CallSiteLinker linked = CallSiteLinker.cells.get(3);
	if (linked == null) {
		try {
			linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteLinker.keep(3, null, error);
		}
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
	} catch (Throwable thrown) {
		throw CallSiteLinker.pass(thrown);
	}
}

/**
 * Each instance holds either a value or the LinkageError met while building it, never replaced
 * once stored.
 */
private static final class CallSiteLinker {

	static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
	final Object value;
	final LinkageError error;

	CallSiteLinker(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	/**
	 * compareAndSet lets only the first value stored in a cell stick; under a race, every caller
	 * gets back that winner rather than its own.
	 */
	static CallSiteLinker keep(int cell, Object value, LinkageError error) {
		cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
		return cells.get(cell);
	}

	Object get() {
		if (error != null) throw error;
		return value;
	}

	/**
	 * The bootstrap result must be a CallSite whose target type equals the requested type in
	 * args[2]; Errors pass through and anything else becomes a BootstrapMethodError.
	 */
	static Object site(MethodHandle bootstrap, Object... args) {
		try {
			Object result = bootstrap.invokeWithArguments(args);
			if (!(result instanceof CallSite)) throw new ClassCastException();
			if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
			return result;
		} catch (Error error) {
			throw error;
		} catch (Throwable thrown) {
			throw new BootstrapMethodError(thrown);
		}
	}

	/**
	 * Requires a handle taking at least two arguments with a Lookup first, then casts the
	 * bootstrap result to the class in args[2].
	 */
	static Object constant(MethodHandle bootstrap, Object... args) {
		try {
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
			return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
		} catch (Error error) {
			throw error;
		} catch (Throwable thrown) {
			throw new BootstrapMethodError(thrown);
		}
	}

	/**
	 * A LinkageError cause is returned as is; otherwise the exception type picks the error
	 * subtype, later checks overriding earlier ones, with the cause chained.
	 */
	static LinkageError failure(ReflectiveOperationException e) {
		if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
		LinkageError error = new IncompatibleClassChangeError(e.getMessage());
		if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
		if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
		if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
		error.initCause(e.getCause() == null ? e : e.getCause());
		return error;
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
}
