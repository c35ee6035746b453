/*
 * Edits key/value entries held by a JsonSettings host, and carries a static linking layer that
 * resolves members at run time. The constructor builds a title, two text inputs, an add button and
 * a list. The button stores the typed pair through host.putEntry, rebuilds the list from
 * host.getEntries and clears both inputs; draw lays out every child on each frame and fills the
 * list on the first draw only. The static part turns packed long keys into classes, methods and
 * fields, cached in the parallel tables lookupNames and lookupCache, wraps them as method handles,
 * and relinks MutableCallSites to them on first call. CallLinkage keeps each bootstrap handle and
 * call site in one of four slots so each is created once.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class OptionsPanel3 extends Component2 {

	private final TextLabel5 title;
	private final ActionButton keyField, valueField;
	private final ShapeNode button;
	private final DragNode items;
	private final JsonSettings host;
	/**
	 * Set in the constructor and cleared after the first draw's loadEntries, so the list is filled
	 * once, after the first layout pass.
	 */
	private boolean firstDraw;
    private boolean ready;

	public OptionsPanel3(final JsonSettings host) {
		this.host = host;
		title = new TextLabel5(host.getTitle());
		keyField = new KeyTextBox(this, host.getPrefix());
		valueField = new LabelView(this, host.getLabel4());
		// The button caption is produced at run time by decodeString through the call site cached
		// in CallLinkage slot 1.
		button = new ShapeNode(decodeString(2805, 304528261880714L), Palette.accent);
		button.setOnClick(() -> {
			// The order matters: the typed pair is stored first, the list is rebuilt so it shows
			// the new entry, and only then are the inputs cleared; clearing earlier would store
			// empty strings.
			host.putEntry(keyField.getText(), valueField.getText());
			loadEntries();
			keyField.setText("");
			valueField.setText("");
		});

		items = new EmptyListener2(this);
		addChild(title, keyField, valueField, button, items);
		firstDraw = true;
	}

	@Override
	public double getPreferredHeight() {
		// A fixed 62 px for the title, inputs and button, plus 19 px per list row, counting at
		// most 4 rows: 2 entries give 62 + 38 = 100, and 10 entries give 62 + 76 = 138.
		return 62.0 + Math.min(items.getChildren().size(), 4) * 19;
	}

	@Override
	public double getMinWidth() {
		return 50;
	}

	@Override
	public void onEvent(final CallSiteLinker event) {
	}

	@Override
	public void onResize() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void draw() {
		try {
			// Positions are recomputed from the panel's current origin on every frame, so moving
			// or resizing needs no separate layout step, which is why onResize can stay empty.
			RenderUtils.drawRectOutlineDefault(getX() + 2.0, getY() + 2.0, getWidth() - 4.0, getHeight() - 4.0, Palette.border);
			RenderUtils.drawVerticalLine(getX() + getWidth() / 2, getY() + 28.0, 5.0, 1.0f, Palette.accent);
			title.setX(getX() + 2.0);
			title.setY(getY() + 2.0);
			keyField.setVisible(false);
			keyField.setEnabled(false);
			keyField.setX(getX());
			keyField.setY(getY() + 13.0);
			valueField.setVisible(false);
			valueField.setEnabled(false);
			valueField.setX(getX());
			valueField.setY(getY() + 28.0);
			button.setBorderColor(Palette.border);
			button.setWidth(28.0);
			button.setHeight(12.0);
			// With a width of 28, an offset of 33 from the right edge leaves a 5 px right margin.
			button.setX(getX() + getWidth() - 33.0);
			button.setY(getY() + 46.0);
			items.setX(getX() + 3.0);
			items.setY(getY() + 60.0);
			items.setWidth(getWidth() - 5.0);
			// The list starts 60 px below the panel top and is held to 68 px, both as its height
			// and its maximum height.
			items.setHeight(68.0);
			items.setMaxHeight(68.0);
			items.setVisible(false);
			// Alpha 0 makes the list background fully transparent.
			items.setBackground(new Color(255, 255, 255, 0));
			items.setFocusable(true);
			items.getChildManager().setTooltip(decodeStringAlt(2806, 304528261880714L));
			items.setAutoScroll(true);
			items.getChildManager().setReadOnly(false);
			items.getChildManager().setCollapsed(false);
			items.repaint();
			// Entries are loaded here rather than in the constructor, and only once; later
			// rebuilds come from the add button or reload.
			if (firstDraw) {
				loadEntries();
				firstDraw = false;
			}
		} catch (RenderException exception) {
			// asUiException returns its argument unchanged, so the same RenderException
			// propagates.
			throw asUiException(exception);
		}
	}

	/**
	 * Package-level static accessors let other classes in this package reach the host and rebuild
	 * the list while the members stay private.
	 */
	static JsonSettings getHost(OptionsPanel3 panel) {
		return panel.host;
	}

	static void reload(OptionsPanel3 panel) {
		panel.loadEntries();
	}

	/**
	 * Clears the list, then adds one TitledLabel per key in the map's key-set order, each carrying
	 * a DeferredCommit bound to this panel and that label. An empty map leaves the list empty; a
	 * non-String value fails the cast with ClassCastException.
	 */
	private void loadEntries() {
		Map entries = host.getEntries();
		items.clear();
		Set<String> strings = entries.keySet();
		Iterator<String> iterator = strings.iterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			String value = (String) entries.get(next);
			TitledLabel label = new TitledLabel(next, value);
			label.add(new DeferredCommit(this,label));
			items.addChild(label);
		}
	}

	@Override
	public void release() {
		super.release();
	}

	/**
	 * A slot's lookupCache entry is either a pending String, whose decoded descriptor goes into
	 * lookupNames, or the resolved Class, Method or Field that replaces it.
	 */
	private static final String[] lookupNames = new String[5];
	private static final Object[] lookupCache = new Object[5];

	static {
		initTables();
	}

	private static void initTables() {
	lookupCache[0] = "";
	// Slot 1 starts resolved to int.class with a non-null name, so decodeSlot skips it and
	// resolveClass returns the primitive directly.
	lookupCache[1] = int.class;
	lookupNames[1] = "java/lang/Integer";
	lookupCache[2] = "";
	lookupCache[3] = "";
	lookupCache[4] = "";
	}

	// Decodes the XOR-masked descriptor of the slot selected by the upper bits of the key.
	private static int decodeSlot(final long encoded) {
		// The slot index comes from bit 46 upward and must fall in 0..4, or the table access
		// throws ArrayIndexOutOfBoundsException.
		int index = (int) (encoded >>> 46);
		// A slot whose name is already set is never decoded again.
		if (lookupNames[index] != null) return index;
		Object cached = lookupCache[index];
		if (!(cached instanceof String)) return index;
		int mask;
		// Six bits starting at bit 42 pick a mask in 0..63 from this fixed table.
		switch ((int)((encoded >>> 42) & 63)) {
			case 0: mask = 29; break;
			case 1: mask = 26; break;
			case 2: mask = 53; break;
			case 3: mask = 28; break;
			case 4: mask = 4; break;
			case 5: mask = 5; break;
			case 6: mask = 61; break;
			case 7: mask = 45; break;
			case 8: mask = 16; break;
			case 9: mask = 14; break;
			case 10: mask = 59; break;
			case 11: mask = 52; break;
			case 12: mask = 8; break;
			case 13: mask = 37; break;
			case 14: mask = 2; break;
			case 15: mask = 48; break;
			case 16: mask = 15; break;
			case 17: mask = 34; break;
			case 18: mask = 41; break;
			case 19: mask = 40; break;
			case 20: mask = 49; break;
			case 21: mask = 22; break;
			case 22: mask = 58; break;
			case 23: mask = 19; break;
			case 24: mask = 36; break;
			case 25: mask = 43; break;
			case 26: mask = 35; break;
			case 27: mask = 9; break;
			case 28: mask = 0; break;
			case 29: mask = 25; break;
			case 30: mask = 32; break;
			case 31: mask = 11; break;
			case 32: mask = 38; break;
			case 33: mask = 60; break;
			case 34: mask = 13; break;
			case 35: mask = 30; break;
			case 36: mask = 6; break;
			case 37: mask = 57; break;
			case 38: mask = 51; break;
			case 39: mask = 20; break;
			case 40: mask = 39; break;
			case 41: mask = 55; break;
			case 42: mask = 62; break;
			case 43: mask = 44; break;
			case 44: mask = 1; break;
			case 45: mask = 23; break;
			case 46: mask = 18; break;
			case 47: mask = 50; break;
			case 48: mask = 63; break;
			case 49: mask = 56; break;
			case 50: mask = 24; break;
			case 51: mask = 47; break;
			case 52: mask = 3; break;
			case 53: mask = 12; break;
			case 54: mask = 21; break;
			case 55: mask = 46; break;
			case 56: mask = 7; break;
			case 57: mask = 17; break;
			case 58: mask = 33; break;
			case 59: mask = 10; break;
			case 60: mask = 31; break;
			case 61: mask = 27; break;
			case 62: mask = 42; break;
			default: mask = 54; break;
		}
		int mask_byte = mask;
		// Six 7-bit keys come from the low 42 bits, most significant first: keys[0] from bits 35
		// to 41, keys[5] from bits 0 to 6. Each has the mask subtracted and wraps into 0..127; a
		// field of 10 with mask 29 gives -19 + 128 = 109.
		int[] keys = new int[6];
		for (int i = 0; i < keys.length; i++) {
			int shift = 7 * (keys.length - 1 - i);
			int k = (int) ((encoded >>> shift) & 127) - mask_byte;
			if (k < 0) k += 128;
			keys[i] = k;
		}
		char[] chars = ((String) cached).toCharArray();
		// Keys cycle every six characters; a zero key stops the loop, leaving the remaining
		// characters as stored.
		for (int i = 0; i < chars.length; i++) {
			int k = keys[i % keys.length];
			if (k == 0) break;
			chars[i] = (char) (chars[i] ^ (char) k);
		}
		// The cached String stays in lookupCache, so the resolve methods still see the slot as
		// unresolved and read the decoded text from here.
		lookupNames[index] = new String(chars);
		return index;
	}

	/**
	 * Loads the class named by the decoded slot and caches the Class in place of the String; any
	 * failure becomes a RuntimeException carrying only the exception's text.
	 */
	private static Class resolveClass(final long encoded) {
		int index = decodeSlot(encoded);
		Object cached = lookupCache[index];
		if (cached instanceof String) {
			try {
				Class resolved = Class.forName(lookupNames[index]);
				lookupCache[index] = resolved;
				return resolved;
			} catch (Exception exception) {
				throw new RuntimeException(exception.toString());
			}
		}
		return (Class) cached;
	}

	/**
	 * The descriptor holds fields ended by char 8: an owner key in base 36, the name, then one
	 * base-36 type key per parameter and a final key for the return type, each followed by char 8.
	 * For example, three keys after the name give two parameters and a return type.
	 */
	private static Method resolveMethod(final long encoded) {
		int index = decodeSlot(encoded);
		Object cached = lookupCache[index];
		if (cached instanceof String) {
			String descriptor = lookupNames[index];
			int pos1 = descriptor.indexOf((char)8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, pos1), 36));
			int pos2 = descriptor.indexOf((char)8, pos1 + 1);
			String name = descriptor.substring(pos1 + 1, pos2);
			int count = -1;
			int pos = pos2;
			do {
				count++;
				pos++;
			} while ((pos = descriptor.indexOf((char)8, pos)) > -1);
			Class[] paramTypes = new Class[count - 1];
			Class returnType = null;
			int start = pos2 + 1;
			for (int idx = 0; idx < count; idx++) {
				int end = descriptor.indexOf((char)8, start);
				returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
				if (idx < paramTypes.length) {
					paramTypes[idx] = returnType;
				}
				start = end + 1;
			}
			Class target = owner;
			// The first pass checks methods declared on the owner and each superclass up to
			// java.lang.Object; a null superclass switches to the class of a fixed key and ends
			// the pass.
			while (true) {
				Method found = findDeclaredMethod(target, name, returnType, paramTypes.length, paramTypes);
				if (found != null) {
					lookupCache[index] = found;
					return found;
				}
				String className = target.getName();
				if (className.equals("java.lang.Object")) {
					break;
				}
				target = target.getSuperclass();
				if (target == null) {
					target = resolveClass(222756018608902L);
					break;
				}
			}
			// The second pass walks the same chain again, searching each class's interfaces and
			// their superinterfaces.
			target = owner;
			while (true) {
				Class[] ifaces = target.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						Method found = findMethodInHierarchy(ifaces[i], name, returnType, paramTypes.length, paramTypes);
						if (found != null) {
							lookupCache[index] = found;
							return found;
						}
					}
				}
				String className = target.getName();
				if (className.equals("java.lang.Object")) {
					break;
				}
				target = target.getSuperclass();
				if (target == null) {
					target = resolveClass(222756018608902L);
				}
			}
			// Neither pass matched, so the message is built in the form of a signature: owner,
			// return type, name and parameter list.
			StringBuffer errMsg = new StringBuffer();
			errMsg.append("NoSuchMethodException in ");
			errMsg.append(owner.getName());
			errMsg.append(' ');
			errMsg.append(returnType.getName());
			errMsg.append(' ');
			errMsg.append(name);
			errMsg.append('(');
			for (int i = 0; i < paramTypes.length; i++) {
				errMsg.append(paramTypes[i].getName());
				if (i + 1 < paramTypes.length)
				errMsg.append(", ");
			}
			errMsg.append(')');
			throw new RuntimeException(errMsg.toString());
		}
		return (Method) cached;
	}

	/**
	 * Requires identical name, return type, parameter count and parameter types, compared by
	 * identity, so no subtype or boxing match is accepted. It returns the first hit in
	 * getDeclaredMethods order.
	 */
	private static Method findDeclaredMethod(
			final Class owner, final String name,
			final Class returnType, final int paramCount,
			final Class[] paramTypes) {
		Method[] methods = owner.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (!method.getName().equals(name)) {
				continue;
			}
			if (method.getReturnType() != returnType) {
				continue;
			}
			Class[] actualTypes = method.getParameterTypes();
			if (actualTypes.length != paramCount) {
				continue;
			}
			boolean matches = true;
			for (int j = 0; j < paramCount; j++) {
				if (actualTypes[j] != paramTypes[j]) {
					matches = false;
					break;
				}
			}
			if (!matches) {
				continue;
			}
			return method;
		}
		return null;
	}

	/**
	 * A depth-first search of the interface and its superinterfaces, returning the first declared
	 * match.
	 */
	private static Method findMethodInHierarchy(
			final Class iface, final String name,
			final Class returnType, final int paramCount,
			final Class[] paramTypes) {
		Method found = findDeclaredMethod(iface, name, returnType, paramCount, paramTypes);
		if (found != null) return found;
		Class[] inherited = iface.getInterfaces();
		if (inherited != null) {
			for (int l = 0; l < inherited.length; l++) {
				found = findMethodInHierarchy(inherited[l], name, returnType, paramCount, paramTypes);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * The descriptor here is owner key, name and type key separated by char 8, with no trailing
	 * separator after the type. Each class is searched first for its own fields, then its
	 * interfaces, then its superclass; reaching java.lang.Object without a match throws.
	 */
	private static Field resolveField(final long encoded) {
		int index = decodeSlot(encoded);
		Object cached = lookupCache[index];
		if (cached instanceof String) {
			String descriptor = lookupNames[index];
			int pos1 = descriptor.indexOf((char)8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, pos1), 36));
			int pos2 = descriptor.indexOf((char)8, pos1 + 1);
			String name = descriptor.substring(pos1 + 1, pos2);
			Class fieldType = resolveClass(Long.parseLong(descriptor.substring(pos2 + 1), 36));
			Class searchClass = owner;
			while (true) {
				Field found = findDeclaredField(searchClass, name, fieldType);
				if (found != null) {
					lookupCache[index] = found;
					return found;
				}
				Class[] ifaces = searchClass.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						Field isFound = findFieldInHierarchy(ifaces[i], name, fieldType);
						if (isFound != null) {
							lookupCache[index] = isFound;
							return isFound;
						}
					}
				}
				String name2 = searchClass.getName();
				if (name2.equals("java.lang.Object")) {
					StringBuffer errMsg = new StringBuffer();
					errMsg.append("NoSuchFieldException in ");
					errMsg.append(owner.getName());
					errMsg.append(' ');
					errMsg.append(fieldType.getName());
					errMsg.append(' ');
					errMsg.append(name);
					throw new RuntimeException(errMsg.toString());
				}
				searchClass = searchClass.getSuperclass();
				if (searchClass == null) {
					searchClass = resolveClass(222756018608902L);
				}
			}
		}
		return (Field) cached;
	}

	/**
	 * Matches on the name and on the exact field type, compared by identity.
	 */
	private static Field findDeclaredField(
			final Class owner, final String name, final Class fieldType) {
		Field[] fields = owner.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (!field.getName().equals(name)) {
				continue;
			}
			if (field.getType() != fieldType) {
				continue;
			}
			return field;
		}
		return null;
	}

	private static Field findFieldInHierarchy(
			final Class iface, final String name, final Class fieldType) {
		Field found = findDeclaredField(iface, name, fieldType);
		if (found != null) return found;
		Class[] inherited = iface.getInterfaces();
		if (inherited != null) {
			for (int l = 0; l < inherited.length; l++) {
				found = findFieldInHierarchy(inherited[l], name, fieldType);
				if (found != null) return found;
			}
		}
		return null;
	}

	// The first character of the call name selects field access or method invocation kind.
	private static java.lang.invoke.MethodHandle resolveHandle(
			final MethodHandles.Lookup lookup,
			final MutableCallSite site,
			final String name,
			final MethodType type,
			final long encoded) {
		// 'j', 'M', 'h' and 'G' give instance getter, instance setter, static getter and static
		// setter. For methods, 'V' gives findVirtual, 'o' gives findStatic, and any other letter
		// gives findSpecial with the owner as the caller class.
		char kind = name.charAt(0);
		Method method = null;
		Field field = null;
		try {
			java.lang.invoke.MethodHandle handle;
			if (kind == 'j' || kind == 'M'
					|| kind == 'h' || kind == 'G') {
				field = resolveField(encoded);
				Class owner = field.getDeclaringClass();
				String fname = field.getName();
				Class ftype = field.getType();
				if (kind == 'j') {
					handle = lookup.findGetter(owner, fname, ftype);
				} else if (kind == 'M') {
					handle = lookup.findSetter(owner, fname, ftype);
				} else if (kind == 'h') {
					handle = lookup.findStaticGetter(owner, fname, ftype);
				} else {
					handle = lookup.findStaticSetter(owner, fname, ftype);
				}
			} else {
				method = resolveMethod(encoded);
				Class owner = method.getDeclaringClass();
				String mname = method.getName();
				MethodType mtype = MethodType.methodType(
					method.getReturnType(),
					method.getParameterTypes());
				if (kind == 'V') {
					handle = lookup.findVirtual(owner, mname, mtype);
				} else if (kind == 'o') {
					handle = lookup.findStatic(owner, mname, mtype);
				} else {
					handle = lookup.findSpecial(
						owner, mname, mtype, owner);
				}
			}
			// A long parameter is added at the call type's last position, so the handle takes the
			// call site's trailing key argument and ignores it.
			return MethodHandles.dropArguments(
				handle, type.parameterCount() - 1, long.class);
		} catch (Exception exception) {
			// The message names the exception class, the member being linked if any, and the
			// cause's text.
			StringBuilder errMsg = new StringBuilder();
			errMsg.append(exception.getClass().getName());
			errMsg.append(" : ");
			errMsg.append(field != null
				? field.toString()
				: method != null ? method.toString() : " null ");
			errMsg.append(" : ");
			errMsg.append(exception.toString());
			throw new RuntimeException(errMsg.toString());
		}
	}

	/**
	 * The cast to the inferred type T lets checked throwables leave without a throws clause;
	 * callers write throw rethrow(t) only to satisfy the compiler, since this method always
	 * throws.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			final Throwable e) throws T {
		throw (T) e;
	}

	private static RenderException asUiException(final RenderException e) {
		return e;
	}

	/**
	 * The site's first target is the handle from bootstrapHandle, bound to lookup, site, name and
	 * type. asCollector packs the call's arguments into an Object[], and explicitCastArguments
	 * fits it to the call's exact type, so the first call runs invokeBootstrap.
	 */
	private static CallSite bootstrap(
			final MethodHandles.Lookup lookup,
			final String name,
			final MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			java.lang.invoke.MethodHandle handle = bootstrapHandle();
			handle = handle.asCollector(
				Object[].class, type.parameterCount());
			handle = MethodHandles.insertArguments(
				handle, 0, lookup, site, name, type);
			handle = MethodHandles.explicitCastArguments(handle, type);
			site.setTarget(handle);
			return site;
		} catch (Exception exception) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("");
			errMsg.append(" : ");
			errMsg.append(name);
			errMsg.append(" : ");
			errMsg.append(type.toString());
			throw new RuntimeException(errMsg.toString(), exception);
		}
	}

	// Resolves the real target on first call, then relinks the call site to it.
	private static Object invokeBootstrap(
			final MethodHandles.Lookup lookup,
			final MutableCallSite site,
			final String name,
			final MethodType type,
			final Object[] args) {
		try {
			// The key is always the last argument.
			java.lang.invoke.MethodHandle handle = resolveHandle(
				lookup, site, name, type,
				((Long) args[args.length - 1]).longValue());
			// Relinking first means later calls skip this method entirely.
			site.setTarget(
				MethodHandles.explicitCastArguments(handle, type));
			// The current call is finished by spreading all arguments, the key included, into the
			// resolved handle, whose extra long parameter absorbs it; three arguments fill a
			// three-parameter handle.
			handle = handle.asSpreader(Object[].class, args.length);
			return (Object) handle.invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

/**
 * Each of the four cells holds one outcome, either a value or the LinkageError raised while
 * creating it, so a failed link rethrows that same error on every later use.
 */
private static final class CallLinkage {
	static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
	final Object value;
	final LinkageError error;

	CallLinkage(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	static CallLinkage keep(int index, Object value, LinkageError error) {
		// compareAndSet keeps whichever result was stored first when threads race, and every
		// caller returns what the cell holds.
		cells.compareAndSet(index, null, new CallLinkage(value, error));
		return cells.get(index);
	}

	Object get() {
		if (error != null) throw error;
		return value;
	}

	/**
	 * Runs a bootstrap and demands a CallSite whose target type equals args[2]. Errors pass
	 * through unchanged; any other throwable is wrapped in BootstrapMethodError.
	 */
	static Object site(MethodHandle bootstrap, Object... args) {
		try {
			Object result = bootstrap.invokeWithArguments(args);
			if (!(result instanceof CallSite)) throw new ClassCastException();
			if (!((CallSite) result).getTarget().type().equals(args[2])) {
				throw new WrongMethodTypeException();
			}
			return result;
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	/**
	 * Rejects a bootstrap with fewer than two parameters or without Lookup first, then passes the
	 * result through an identity handle of the type in args[2], which converts or rejects the
	 * value.
	 */
	static Object constant(MethodHandle bootstrap, Object... args) {
		try {
			if (bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			}
			return MethodHandles.identity((Class<?>) args[2])
					.invoke(bootstrap.invokeWithArguments(args));
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	/**
	 * A LinkageError cause is returned as is. Otherwise later checks override earlier ones, so the
	 * most specific of IllegalAccessError, NoSuchMethodError or NoSuchFieldError wins, with
	 * IncompatibleClassChangeError as the fallback.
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

	/**
	 * Like rethrow, it hides a checked throwable from the compiler and always throws.
	 */
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
		throw (T) t;
	}
}

	/**
	 * Slot 0 lazily holds the handle used as every call site's first target, with a shape given by
	 * bootstrapType.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(0,
						MethodHandles.lookup().findStatic(
								OptionsPanel3.class, "",
								bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(0, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(0, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches invokeBootstrap's parameters: Lookup, MutableCallSite, String, MethodType and
	 * Object[], returning Object.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] types = {
			MethodHandles.Lookup.class,
			MutableCallSite.class,
			String.class,
			MethodType.class,
			Object[].class };
		return MethodType.methodType(Object.class, types);
	}

	/**
	 * Slot 1 holds a call site of type (int, long) String. invokeExact needs exactly an int and a
	 * long with a String cast result; any other shape throws WrongMethodTypeException.
	 */
	private static String decodeString(final int translation, final long seed) {
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(1, CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(1, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(translation, seed);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Slot 2 holds the call-site bootstrap shared by decodeString and decodeStringAlt.
	 */
	private static MethodHandle siteHandle() {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(OptionsPanel3.class, "", siteBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Lookup, String and MethodType returning CallSite is the standard call-site bootstrap shape
	 * that CallLinkage.site invokes.
	 */
	private static MethodType siteBootstrapType() {
		Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, types);
	}

	private static MethodType decodeType() {
		Class<?>[] types = {int.class, long.class};
		return MethodType.methodType(String.class, types);
	}

	/**
	 * Works like decodeString but keeps its own call site in slot 3, so the two link
	 * independently, each once.
	 */
	private static String decodeStringAlt(final int translation, final long seed) {
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(3, CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(translation, seed);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

}
