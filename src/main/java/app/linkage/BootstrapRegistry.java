/*
 * Resolves encoded member references at run time and lets call sites bind to them lazily, while
 * also keeping a map of texture caches. The number a call site carries selects a cache slot.
 * decodeIndex XOR-decodes that slot's text into cacheNames once. resolveClass, resolveField and
 * resolveMethod then parse that text and replace the String in cacheValues with the resolved
 * Class, Field or Method, so later calls skip the lookup. makeCallSite gives each call site
 * bootstrap as its first target, and bootstrap swaps in a direct handle on the first call.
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class BootstrapRegistry {
	/**
	 * Texture caches keyed by an int id; the constructor puts one under key 32.
	 */
	private ConcurrentHashMap<Integer, TextureCache> entries;
	/**
	 * Each slot holds a String until it is resolved, and afterwards the Class, Field or Method it
	 * names; a String in a slot is how the resolvers tell that work is still pending.
	 */
	private static final Object[] cacheValues;
	/**
	 * Decoded text for each slot, filled once by decodeIndex; a non-null entry also tells
	 * decodeIndex to skip decoding.
	 */
	private static final String[] cacheNames;
	private static BootstrapRegistry instance;

	/**
	 * Matches on the exact field name and the exact field type among the fields declared by clazz
	 * only, and returns null if none match.
	 */
	private static Field findDeclaredField(final Class clazz, final String anObject, final Class clazz2) {
		Field[] declaredFields = clazz.getDeclaredFields();
		for (int i = 0; i < declaredFields.length; ++i) {
			if (declaredFields[i].getName().equals(anObject) && declaredFields[i].getType() == clazz2) {
				return declaredFields[i];
			}
		}
		return null;
	}

	/**
	 * Searches clazz first, then each interface depth-first in declaration order, so a field
	 * inherited through nested interfaces is still found.
	 */
	private static Field findField(final Class clazz, final String s, final Class clazz2) {
		Field declaredField = findDeclaredField(clazz, s, clazz2);
		if (declaredField != null) {
			return declaredField;
		}
		final Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				declaredField = findField(interfaces[i], s, clazz2);
				if (declaredField != null) {
					return declaredField;
				}
			}
		}
		return null;
	}

	/**
	 * The slot text holds the owner class id, a separator char 8, the field name, another
	 * separator, and the field type id, with both ids in base 36 (for example "z" is 35 and "10"
	 * is 36).
	 */
	private static Field resolveField(final long n) {
		int decodeIndex = decodeIndex(n);
		Object o = BootstrapRegistry.cacheValues[decodeIndex];
		if (o instanceof String) {
			final String s = BootstrapRegistry.cacheNames[decodeIndex];
			final int index = s.indexOf(8);
			final Class ownerClass = resolveClass(Long.parseLong(s.substring(0, index), 36));
			final int n2 = index + 1;
			final int index2 = s.indexOf(8, n2);
			final String fieldName = s.substring(n2, index2);
			final int n3 = index2 + 1;
			final Class fieldType = resolveClass(Long.parseLong(s.substring(n3), 36));
			Class clazz = ownerClass;
			// Walks from the owner up through its superclasses, checking each class's declared
			// fields and then its interfaces, and caches the first match in the slot.
			while (true) {
				Field field = findDeclaredField(clazz, fieldName, fieldType);
				if (field != null) {
					BootstrapRegistry.cacheValues[decodeIndex] = field;
					return field;
				}
				final Class[] interfaces = clazz.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						field = findField(interfaces[i], fieldName, fieldType);
						if (field != null) {
							BootstrapRegistry.cacheValues[decodeIndex] = field;
							return field;
						}
					}
				}
				// The search ends at java.lang.Object, so an unmatched name or type fails here
				// rather than looping.
				if (clazz.getName().equals("java.lang.Object")) {
					final StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ')
							.append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				}
				clazz = clazz.getSuperclass();
				// A null superclass (an interface owner) falls back to the class stored under the
				// fixed id, and the walk continues from there.
				if (clazz == null) {
					clazz = resolveClass(276985563943407L);
				}
			}
		}
		return (Field) o;
	}

	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, MutableCallSite site, final String anObject, final MethodType methodType, final long n) {
		char char1 = anObject.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle methodHandle = null;
		try {
			if (char1 == '\u00fe' || char1 == '\u00ef' || char1 == '\u00c6' || char1 == 'X') {
				field = resolveField(n);
				final Class declaringClass = field.getDeclaringClass();
				final String name = field.getName();
				final Class<?> type = field.getType();
				if (char1 == '\u00fe') {
					methodHandle = lookup.findGetter(declaringClass, name, type);
				} else if (char1 == '\u00ef') {
					methodHandle = lookup.findSetter(declaringClass, name, type);
				} else if (char1 == '\u00c6') {
					methodHandle = lookup.findStaticGetter(declaringClass, name, type);
				} else {
					methodHandle = lookup.findStaticSetter(declaringClass, name, type);
				}
			} else {
				method = resolveMethod(n);
				final Class declaringClass2 = method.getDeclaringClass();
				final String name2 = method.getName();
				final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (char1 == 'W') {
					methodHandle = lookup.findVirtual(declaringClass2, name2, methodType2);
				} else if (char1 == '\u00d8') {
					methodHandle = lookup.findStatic(declaringClass2, name2, methodType2);
				} else {
					methodHandle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
				}
			}
			// The call site's last parameter is the long id, so a long parameter is inserted at
			// that position to make the handle's shape match the call site while ignoring the id.
			methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
		} catch (Exception cause) {
			final StringBuilder sb = new StringBuilder();
			sb.append(cause.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(cause.toString());
			throw new RuntimeException(sb.toString());
		}
		return methodHandle;
	}

	/**
	 * Loads the class by its decoded name on first use and caches it; slot 1 is preset by
	 * initCache, so it returns the primitive int class without any loading.
	 */
	private static Class resolveClass(final long n) {
		int decodeIndex = decodeIndex(n);
		Class clazz = null;
		final Object o = BootstrapRegistry.cacheValues[decodeIndex];
		try {
			if (o instanceof String) {
				clazz = Class.forName(BootstrapRegistry.cacheNames[decodeIndex]);
				BootstrapRegistry.cacheValues[decodeIndex] = clazz;
			} else {
				clazz = (Class) o;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return clazz;
	}

	/**
	 * A method matches only on the same name, the identical return class, the same parameter count
	 * and the identical parameter classes in order; n2 flags the first parameter that differs.
	 */
	private static Method findDeclaredMethod(final Class clazz, final String anObject, final Class clazz2, final int n, final Class[] array) {
		Method[] declaredMethods = clazz.getDeclaredMethods();
		for (int i = 0; i < declaredMethods.length; ++i) {
			if (declaredMethods[i].getName().equals(anObject) && declaredMethods[i].getReturnType() == clazz2) {
				final Class[] parameterTypes = declaredMethods[i].getParameterTypes();
				if (parameterTypes.length == n) {
					int n2 = 0;
					for (int j = 0; j < n; ++j) {
						if (parameterTypes[j] != array[j]) {
							n2 = 1;
							break;
						}
					}
					if (n2 == 0) {
						return declaredMethods[i];
					}
				}
			}
		}
		return null;
	}

	public static BootstrapRegistry getInstance() {
		return BootstrapRegistry.instance;
	}

	/**
	 * The text has the same layout as a field's, but after the name comes a list of type ids, each
	 * followed by a separator char 8.
	 */
	private static Method resolveMethod(final long n) {
		int decodeIndex = decodeIndex(n);
		Object o = BootstrapRegistry.cacheValues[decodeIndex];
		if (o instanceof String) {
			final String s = BootstrapRegistry.cacheNames[decodeIndex];
			final int index = s.indexOf(8);
			final Class ownerClass = resolveClass(Long.parseLong(s.substring(0, index), 36));
			final int n2 = index + 1;
			final int index2 = s.indexOf(8, n2);
			final String methodName = s.substring(n2, index2);
			// Counts the separators after the name. For example, "owner\bname\bp1\bret\b" gives
			// typeCount 2 and paramCount 1.
			int typeCount = -1;
			int position = index2;
			do {
				++typeCount;
				++position;
			} while ((position = s.indexOf(8, position)) > -1);
			// the last encoded type is the return type, the ones before it are the parameters
			final int paramCount = typeCount - 1;
			final Class[] array = new Class[paramCount];
			Class returnType = null;
			int start = index2 + 1;
			for (int i = 0; i < typeCount; ++i) {
				final int end = s.indexOf(8, start);
				returnType = resolveClass(Long.parseLong(s.substring(start, end), 36));
				if (i < paramCount) {
					array[i] = returnType;
				}
				start = end + 1;
			}
			// The first pass checks the methods declared along the superclass chain, ending at
			// java.lang.Object.
			Class clazz = ownerClass;
			while (true) {
				final Method method = findDeclaredMethod(clazz, methodName, returnType, paramCount, array);
				if (method != null) {
					BootstrapRegistry.cacheValues[decodeIndex] = method;
					return method;
				}
				if (clazz.getName().equals("java.lang.Object")) {
					break;
				}
				// For an interface owner, the fixed-id class is resolved, but this pass stops and
				// the interface pass below handles the lookup.
				if ((clazz = clazz.getSuperclass()) == null) {
					resolveClass(276985563943407L);
					break;
				}
			}
			// The second pass searches the interfaces of each class in the chain recursively, so
			// methods declared only on an interface are found after all class-declared ones.
			clazz = ownerClass;
			while (true) {
				final Class[] interfaces = clazz.getInterfaces();
				if (interfaces != null) {
					for (int j = 0; j < interfaces.length; ++j) {
						final Method method = findMethod(interfaces[j], methodName, returnType, paramCount, array);
						if (method != null) {
							BootstrapRegistry.cacheValues[decodeIndex] = method;
							return method;
						}
					}
				}
				if (clazz.getName().equals("java.lang.Object")) {
					break;
				}
				if ((clazz = clazz.getSuperclass()) == null) {
					clazz = resolveClass(276985563943407L);
				}
			}
			// Builds a readable signature, such as "Owner int name(int, long)", for the failure
			// message.
			final StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
			int k = 0;
			while (k < paramCount) {
				sb.append(array[k].getName());
				if (++k < paramCount) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) o;
	}

	/**
	 * Searches the declared methods first, then the interfaces depth-first, and returns the first
	 * match.
	 */
	private static Method findMethod(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
		Method o = findDeclaredMethod(clazz, s, clazz2, n, array);
		if (o != null) {
			return o;
		}
		final Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				o = findMethod(interfaces[i], s, clazz2, n, array);
				if (o != null) {
					return o;
				}
			}
		}
		return null;
	}

	/**
	 * The top 18 bits of n are the slot index, and the slot's text is decoded at most once.
	 */
	private static int decodeIndex(final long n) {
		final int n2 = (int) (n >>> 46);
		if (BootstrapRegistry.cacheNames[n2] != null) {
			return n2;
		}
		final Object o = BootstrapRegistry.cacheValues[n2];
		if (o instanceof String) {
			int n3 = 0;
			// Bits 42 to 47 pick an offset from this table, and any value above 62 falls to the
			// default.
			switch ((int) (n >>> 42 & 0x3FL)) {
			case 0: {
				n3 = 18;
				break;
			}
			case 1: {
				n3 = 63;
				break;
			}
			case 2: {
				n3 = 27;
				break;
			}
			case 3: {
				n3 = 9;
				break;
			}
			case 4: {
				n3 = 22;
				break;
			}
			case 5: {
				n3 = 42;
				break;
			}
			case 6: {
				n3 = 49;
				break;
			}
			case 7: {
				n3 = 2;
				break;
			}
			case 8: {
				n3 = 1;
				break;
			}
			case 9: {
				n3 = 7;
				break;
			}
			case 10: {
				n3 = 25;
				break;
			}
			case 11: {
				n3 = 26;
				break;
			}
			case 12: {
				n3 = 52;
				break;
			}
			case 13: {
				n3 = 38;
				break;
			}
			case 14: {
				n3 = 51;
				break;
			}
			case 15: {
				n3 = 55;
				break;
			}
			case 16: {
				n3 = 48;
				break;
			}
			case 17: {
				n3 = 14;
				break;
			}
			case 18: {
				n3 = 60;
				break;
			}
			case 19: {
				n3 = 23;
				break;
			}
			case 20: {
				n3 = 32;
				break;
			}
			case 21: {
				n3 = 29;
				break;
			}
			case 22: {
				n3 = 47;
				break;
			}
			case 23: {
				n3 = 57;
				break;
			}
			case 24: {
				n3 = 50;
				break;
			}
			case 25: {
				n3 = 11;
				break;
			}
			case 26: {
				n3 = 16;
				break;
			}
			case 27: {
				n3 = 39;
				break;
			}
			case 28: {
				n3 = 45;
				break;
			}
			case 29: {
				n3 = 3;
				break;
			}
			case 30: {
				n3 = 21;
				break;
			}
			case 31: {
				n3 = 40;
				break;
			}
			case 32: {
				n3 = 37;
				break;
			}
			case 33: {
				n3 = 33;
				break;
			}
			case 34: {
				n3 = 56;
				break;
			}
			case 35: {
				n3 = 59;
				break;
			}
			case 36: {
				n3 = 13;
				break;
			}
			case 37: {
				n3 = 28;
				break;
			}
			case 38: {
				n3 = 36;
				break;
			}
			case 39: {
				n3 = 43;
				break;
			}
			case 40: {
				n3 = 58;
				break;
			}
			case 41: {
				n3 = 34;
				break;
			}
			case 42: {
				n3 = 46;
				break;
			}
			case 43: {
				n3 = 19;
				break;
			}
			case 44: {
				n3 = 8;
				break;
			}
			case 45: {
				n3 = 10;
				break;
			}
			case 46: {
				n3 = 15;
				break;
			}
			case 47: {
				n3 = 54;
				break;
			}
			case 48: {
				n3 = 41;
				break;
			}
			case 49: {
				n3 = 53;
				break;
			}
			case 50: {
				n3 = 35;
				break;
			}
			case 51: {
				n3 = 61;
				break;
			}
			case 52: {
				n3 = 4;
				break;
			}
			case 53: {
				n3 = 12;
				break;
			}
			case 54: {
				n3 = 44;
				break;
			}
			case 55: {
				n3 = 24;
				break;
			}
			case 56: {
				n3 = 17;
				break;
			}
			case 57: {
				n3 = 6;
				break;
			}
			case 58: {
				n3 = 0;
				break;
			}
			case 59: {
				n3 = 30;
				break;
			}
			case 60: {
				n3 = 20;
				break;
			}
			case 61: {
				n3 = 31;
				break;
			}
			case 62: {
				n3 = 5;
				break;
			}
			default: {
				n3 = 62;
				break;
			}
			}
			// Splits the low 42 bits into six 7-bit groups, high group first, each reduced by the
			// offset modulo 128. For example, a group of 5 with offset 18 gives 5 - 18 = -13, then
			// +128 = 115.
			final int[] array = new int[6];
			for (int i = 0; i < array.length; ++i) {
				int n4 = (int) (n >>> 7 * (5 - i) & 0x7FL) - n3;
				if (n4 < 0) {
					n4 += 128;
				}
				array[i] = n4;
			}
			// XORs each char with the key at j % 6, and stops at the first zero key, which leaves
			// the rest of the text unchanged.
			final char[] charArray = ((String) o).toCharArray();
			for (int j = 0; j < charArray.length; ++j) {
				final int n5 = array[j % array.length];
				if (n5 == 0) {
					break;
				}
				final char[] array2 = charArray;
				final int n6 = j;
				array2[n6] ^= (char) n5;
			}
			BootstrapRegistry.cacheNames[n2] = new String(charArray);
		}
		return n2;
	}

	/**
	 * Returns the cache's texture for the name, or a fallback from Notifications when the cache
	 * yields null; an id with no cache returns null.
	 */
	public GlTexture lookupEntry(final String textureName, final int n) {
		if (this.entries.containsKey(n)) {
			final GlTexture texture = this.entries.get(n).loadTexture(textureName);
			if (texture != null) {
				return texture;
			}
			return Notifications.loadTexture(linkString(8534, 334462897931488L), false, false);
		} else {
			return null;
		}
	}

	/**
	 * Gives package classes direct access to the live map, not a copy.
	 */
	static ConcurrentHashMap entriesOf(final BootstrapRegistry bootstrapRegistry) {
		return bootstrapRegistry.entries;
	}

	/**
	 * Slot 1 is stored already resolved, and its name entry is set so decodeIndex returns it
	 * without decoding.
	 */
	private static void initCache() {
		BootstrapRegistry.cacheValues[0] = "";
		BootstrapRegistry.cacheValues[1] = Integer.TYPE;
		BootstrapRegistry.cacheNames[1] = "java/lang/Integer";
		BootstrapRegistry.cacheValues[2] = "";
		BootstrapRegistry.cacheValues[3] = "";
		BootstrapRegistry.cacheValues[4] = "";
	}

	/**
	 * Runs on the first call through a site: it resolves the handle from the trailing long id,
	 * retargets the site so later calls go straight to the handle, then serves this call by
	 * spreading the collected arguments.
	 */
	private static Object bootstrap(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
		try {
			final MethodHandle handle = resolveHandle(lookup, mutableCallSite, s, methodType, ((Long) array[array.length - 1]).longValue());
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			return (Object) handle.asSpreader(Object[].class, array.length).invoke(array);
		} catch (Throwable obj) {
			throw rethrowUnchecked(obj);
		}
	}

	/**
	 * The initial target is bootstrap, with lookup, site, name and type bound in front and the
	 * call's own arguments collected into an Object[], then cast to the site's type.
	 */
	private static CallSite makeCallSite(final MethodHandles.Lookup lookup, final String anObject, final MethodType methodType) {
		final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			final MethodHandle handle = makeHandle();
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle.asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, anObject, methodType }), methodType));
		} catch (Exception cause) {
			throw new RuntimeException("" + " : " + anObject + " : " + methodType.toString(), cause);
		}
		return mutableCallSite;
	}

	/**
	 * The refresh thread is started before key 32 is added, so it may briefly see the map without
	 * that entry.
	 */
	public BootstrapRegistry() {
		this.entries = new ConcurrentHashMap<Integer, TextureCache>();
		new RefreshThread(this).start();
		this.entries.put(32, new TextureCache(32));
	}

	/**
	 * Relies on generic erasure to throw any Throwable, checked ones included, unwrapped; the
	 * return type only lets callers write "throw".
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Links a call site in cell 0 on first use. A linkage failure is cached too, so every later
	 * call rethrows the same error. invokeExact needs the exact (int, long)String shape, which the
	 * String cast and argument types supply.
	 */
	private static String linkString(final int id, final long key) {
		LinkageCell linked = LinkageCell.cells.get(0);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(0, LinkageCell.site(callSiteFactory(), MethodHandles.lookup(), "", linkStringType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * The factory handle in cell 1 has the (Lookup, String, MethodType)CallSite type. Reflective
	 * failures are turned into LinkageErrors and cached like any other result.
	 */
	private static MethodHandle callSiteFactory() {
		LinkageCell linked = LinkageCell.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapRegistry.class, "", callSiteFactoryType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType callSiteFactoryType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType linkStringType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * The bootstrap handle in cell 2 has the type given by bootstrapType, which makeCallSite needs
	 * for asCollector and insertArguments.
	 */
	private static MethodHandle makeHandle() {
		LinkageCell linked = LinkageCell.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(BootstrapRegistry.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	static {
		// The cache arrays are created and filled before the singleton is built.
		cacheValues = new Object[5];
		cacheNames = new String[5];
		initCache();
		BootstrapRegistry.instance = new BootstrapRegistry();
	}

	/**
	 * A write-once cell that holds either a linked value or the LinkageError raised while linking
	 * it. The three cells are 0 for the string site, 1 for the factory and 2 for the bootstrap
	 * handle.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells;
		final Object value;
		final LinkageError error;

		LinkageCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first stored cell when threads race, and every caller gets that
		 * same cell back.
		 */
		static LinkageCell keep(final int i, final Object value, final LinkageError error) {
			LinkageCell.cells.compareAndSet(i, null, new LinkageCell(value, error));
			return LinkageCell.cells.get(i);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Invokes the factory and accepts only a CallSite whose target type equals the MethodType
		 * passed at argument 2. Errors pass through, and anything else is wrapped in a
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle methodHandle, final Object... invokeWithArguments) {
			try {
				final Object invokeWithArguments2 = methodHandle.invokeWithArguments(invokeWithArguments);
				if (!(invokeWithArguments2 instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) invokeWithArguments2).getTarget().type().equals(invokeWithArguments[2])) {
					throw new WrongMethodTypeException();
				}
				return invokeWithArguments2;
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires at least two parameters with a Lookup first, then casts the factory's result to
		 * the class given at argument 2.
		 */
		static Object constant(final MethodHandle methodHandle, final Object... array) {
			try {
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Reuses a LinkageError cause as it is. Otherwise it maps access, method and field
		 * failures to their Error counterparts, defaulting to IncompatibleClassChangeError, with
		 * the original cause or the exception attached.
		 */
		static LinkageError failure(final ReflectiveOperationException ex) {
			LinkageError cause;
			if (ex.getCause() instanceof LinkageError) {
				cause = (LinkageError) ex.getCause();
			} else {
				cause = new IncompatibleClassChangeError(ex.getMessage());
				if (ex instanceof IllegalAccessException) {
					cause = new IllegalAccessError(ex.getMessage());
				}
				if (ex instanceof NoSuchMethodException) {
					cause = new NoSuchMethodError(ex.getMessage());
				}
				if (ex instanceof NoSuchFieldException) {
					cause = new NoSuchFieldError(ex.getMessage());
				}
				cause.initCause((ex.getCause() == null) ? ex : ex.getCause());
			}
			return cause;
		}

		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}

		static {
			cells = new AtomicReferenceArray<LinkageCell>(3);
		}
	}
}
