package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicLinker11 extends BaseLinker {

	// fills the lookup tables
	private static void initTables() {
		Object[] cache = resolvedCache;
		cache[0] = "";
		cache[1] = int.class;
		encodedNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	// decodes the table entry selected by the key and returns its index
	private static int decodeIndex(long encoded) {
		int idx = (int) (encoded >>> 46);
		if (encodedNames[idx] != null) {
			return idx;
		}
		Object raw = resolvedCache[idx];
		if (!(raw instanceof String)) {
			return idx;
		}
		String rawStr = (String) raw;

		int off;
		int seed42 = (int)((encoded >>> 42) & 63);
		switch (seed42) {
			case 0: off = 42; break;
			case 1: off = 44; break;
			case 2: off = 48; break;
			case 3: off = 24; break;
			case 4: off = 21; break;
			case 5: off = 19; break;
			case 6: off = 0; break;
			case 7: off = 25; break;
			case 8: off = 6; break;
			case 9: off = 31; break;
			case 10: off = 49; break;
			case 11: off = 36; break;
			case 12: off = 62; break;
			case 13: off = 45; break;
			case 14: off = 17; break;
			case 15: off = 53; break;
			case 16: off = 63; break;
			case 17: off = 12; break;
			case 18: off = 10; break;
			case 19: off = 39; break;
			case 20: off = 4; break;
			case 21: off = 41; break;
			case 22: off = 32; break;
			case 23: off = 23; break;
			case 24: off = 1; break;
			case 25: off = 46; break;
			case 26: off = 37; break;
			case 27: off = 55; break;
			case 28: off = 27; break;
			case 29: off = 15; break;
			case 30: off = 9; break;
			case 31: off = 3; break;
			case 32: off = 50; break;
			case 33: off = 47; break;
			case 34: off = 54; break;
			case 35: off = 52; break;
			case 36: off = 16; break;
			case 37: off = 61; break;
			case 38: off = 26; break;
			case 39: off = 40; break;
			case 40: off = 8; break;
			case 41: off = 57; break;
			case 42: off = 14; break;
			case 43: off = 5; break;
			case 44: off = 34; break;
			case 45: off = 11; break;
			case 46: off = 51; break;
			case 47: off = 20; break;
			case 48: off = 22; break;
			case 49: off = 18; break;
			case 50: off = 30; break;
			case 51: off = 38; break;
			case 52: off = 7; break;
			case 53: off = 60; break;
			case 54: off = 28; break;
			case 55: off = 59; break;
			case 56: off = 58; break;
			case 57: off = 35; break;
			case 58: off = 29; break;
			case 59: off = 43; break;
			case 60: off = 13; break;
			case 61: off = 2; break;
			case 62: off = 33; break;
			default: off = 56; break;
		}

		char[] data = rawStr.toCharArray();
		int[] keyBytes = new int[6];
		for (int i = 0; i < keyBytes.length; i++) {
			int b = (int)((encoded >>> (7 * (5 - i))) & 127) - off;
			if (b < 0) b += 128;
			keyBytes[i] = b;
		}

		for (int i = 0; i < data.length; i++) {
			int keyByte = keyBytes[i % keyBytes.length];
			if (keyByte == 0) break;
			data[i] ^= keyByte;
		}

		String decoded = new String(data);
		encodedNames[idx] = decoded;
		return idx;
	}

	private static final Object[] resolvedCache = new Object[5];
	private static final String[] encodedNames = new String[5];

	private static Class resolveClass(long key) {
		int idx = decodeIndex(key);
		Object cached = resolvedCache[idx];
		do {
			try {
				if (cached instanceof String) {
					Class resolved = Class.forName(encodedNames[idx]);
					resolvedCache[idx] = resolved;
					return resolved;
				}
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		} while (false);
		return (Class) cached;
	}
	private FieldAccessor slotIntMapper;
	private FieldAccessor intMapper;
	private FieldAccessor objectMapper;
	static {
		initTables();
	}

	public DynamicLinker11() {
		super(Constants.TARGET_TYPE);
		slotIntMapper = fieldLinkTyped(stringSite0(5828, 304853264433121l), true, int[].class);
		intMapper = fieldLinkTyped(stringSite1(5829, 304853264433121l), true, int[].class);
		objectMapper = fieldLinkTyped(stringSite2(5830, 304853264433121l), true, Constants.ARRAY_FIELD_TYPE);
	}

	public int[] encodeInts(Object obj) {
		return slotIntMapper.getIntArray(obj);
	}
	public int[] intsOf(Object obj) {
		return intMapper.getIntArray(obj);
	}
	public Object[] unpackObjects(Object obj) {
		return objectMapper.getObjectArray(obj);
	}
	// bootstrap method for this class
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, final MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle linkator = linkHandle();
			// use of the dispatcher
			MethodHandle target = MethodHandles.insertArguments(
					linkator.asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name,
					type);
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(),
					e);
		}
	}

	// dispatcher of resolution
	private static Object linkTarget(final MethodHandles.Lookup lookup, final MutableCallSite callSite,
			final String type, final MethodType methodtype, Object nativevalues0[]) {
		try {
			long encoded = ((Long) nativevalues0[nativevalues0.length - 1]).longValue();
			MethodHandle target = createHandle(lookup, callSite, type, methodtype, encoded);
			callSite.setTarget(MethodHandles.explicitCastArguments(target, methodtype));
			MethodHandle spreader = target.asSpreader(Object[].class, nativevalues0.length);
			return spreader.invoke(nativevalues0);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	static private MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite,
			String type, MethodType methodtype, long encoded) {
		Method methodResolved = null;
		MethodHandle methodhandle = null;
		Field fieldResolved = null;
		char firstChar = type.charAt(0);
		try {
			boolean field = firstChar == 'x' || firstChar == 'b' || firstChar == '\u00d6' || firstChar == '\u00ca';
			if (!field) {
				methodResolved = resolveMethod(encoded);
				Class classowner = methodResolved.getDeclaringClass();
				String name = methodResolved.getName();
				MethodType mt = MethodType.methodType(methodResolved.getReturnType(), methodResolved.getParameterTypes());
				if (firstChar == '\u00ff') {
					methodhandle = lookup.findVirtual(classowner, name, mt);
				} else if (firstChar == '\u00e9') {
					methodhandle = lookup.findStatic(classowner, name, mt);
				} else {
					methodhandle = lookup.findSpecial(classowner, name, mt, classowner);
				}
			} else {
				fieldResolved = resolveField(encoded);
				Class classowner = fieldResolved.getDeclaringClass();
				String name = fieldResolved.getName();
				Class<?> fieldclass = fieldResolved.getType();
				if (firstChar == 'b') {
					methodhandle = lookup.findGetter(classowner, name, fieldclass);
				} else if (firstChar == '\u00d6') {
					methodhandle = lookup.findSetter(classowner, name, fieldclass);
				} else if (firstChar == '\u00ca') {
					methodhandle = lookup.findStaticGetter(classowner, name, fieldclass);
				} else {
					methodhandle = lookup.findStaticSetter(classowner, name, fieldclass);
				}
			}
			methodhandle = MethodHandles.dropArguments(methodhandle, methodtype.parameterCount() - 1, long.class);
			return methodhandle;
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass()
					.getName())
					.append(" : ")
					.append(fieldResolved != null ? fieldResolved.toString()
							: methodResolved != null ? methodResolved.toString() : " null ")
					.append(" : ")
					.append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	static private Field findDeclaredField(Class target, String name, Class fieldtype) {
		for (Field field : target.getDeclaredFields()) {
			if (!field.getName()
					.equals(name)) {
				continue;
			}
			if (field.getType() != fieldtype) {
				continue;
			}
			return field;
		}
		return null;
	}

	// entry format: owner key, field name and field type key, separated by '\b'
	static private Field resolveField(long key) {
		int idx = decodeIndex(key);
		Object cached = resolvedCache[idx];
		do {
			if (cached instanceof String) {
				String txt = encodedNames[idx];
				int pos0 = 0;
				int pos1 = txt.indexOf('\u0008');
				String nclass = txt.substring(pos0, pos1);
				Class classowner = resolveClass(Long.parseLong(nclass, 36));
				pos0 = pos1 + 1;
				pos1 = txt.indexOf('\u0008', pos0);
				String fieldname = txt.substring(pos0, pos1);
				String nfieldtype = txt.substring(pos1 + 1);
				Class fieldtype = resolveClass(Long.parseLong(nfieldtype, 36));
				Class current = classowner;
				do {
					Field ret = findDeclaredField(current, fieldname,fieldtype);
					if (ret != null){
						resolvedCache[idx] = ret;
						return ret;
			 		}
					Class[] interf = current.getInterfaces();
					if (interf != null) {
						for (int i = 0; i < interf.length; i++) {
							ret = findField(interf[i], fieldname,fieldtype);
							if (ret != null) {
								resolvedCache[idx] = ret;
								return ret;
							}
						}
					}
					if (current.getName().equals("java.lang.Object")) {
						break;
					}
					current = current.getSuperclass();
					if (current == null) {
						current = resolveClass(271810537952881l);
					}
				} while (true);
				StringBuffer buff = new StringBuffer();
				buff.append("NoSuchFieldException in ")
						.append(classowner.getName())
						.append(' ')
						.append(fieldtype.getName())
						.append(' ')
						.append(fieldname);
				throw new RuntimeException(buff.toString());
			}
		} while (false);
		return (Field) cached;
	}

	private static Field findField(Class target, String name, Class fieldtype) {
		Field ret = findDeclaredField(target, name, fieldtype);
		if (ret != null){
			return ret;
 		}
		Class[] interf = target.getInterfaces();
		if (interf != null) {
			for (int i = 0; i < interf.length; i++) {
				ret = findField(interf[i], name, fieldtype);
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}

	private static Method findInterfaceMethod(Class mclassowner, String mname, Class manswer,
			int mCount, Class[] nativeClasses) {
		Method ret = findDeclaredMethod(mclassowner, mname, manswer, mCount, nativeClasses);
		if (ret != null){
			return ret;
 		}
		Class[] interf = mclassowner.getInterfaces();
		if (interf != null) {
			for (int i = 0; i < interf.length; i++) {
				ret = findInterfaceMethod(interf[i], mname, manswer, mCount, nativeClasses);
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}
	private static Method findDeclaredMethod(Class classowner, String mname, Class manswer,
			int mCount, Class[] nativeClasses) {
		for (Method m : classowner.getDeclaredMethods()) {
			if (!m.getName()
					.equals(mname)) {
				continue;
			}
			if (m.getReturnType() != manswer) {
				continue;
			}
			Class[] margs = m.getParameterTypes();
			if (margs.length != mCount) {
				continue;
			}
			boolean found = true;
			for (int i = 0; i < mCount; i++) {
				if (margs[i] != nativeClasses[i]) {
					found = false;
					continue;
				}
			}
			if (!found) {
				continue;
			}
			return m;
		}
		return null;
	}

	// entry format: owner key, method name, parameter type keys and return type key, separated by '\b'
	private static Method resolveMethod(long key) {
		int idx = decodeIndex(key);
		Object cached = resolvedCache[idx];
		do {
			if (cached instanceof String) {
				int pos0 = 0;
				String encname = encodedNames[idx];
				int pos1 = encname.indexOf('\u0008');
				String nclass = encname.substring(pos0, pos1);
				Class classowner = resolveClass(Long.parseLong(nclass, 36));
				pos0 = pos1 + 1;
				pos1 = encname.indexOf('\u0008', pos0);
				String mname = encname.substring(pos0, pos1);
				int p = -1;
				int pcr = pos1;
				do {
					p++;
					pcr++;
				} while ((pcr = encname.indexOf('\u0008', pcr)) > -1);
				int pCount = p;
				Class[] margs = new Class[pCount - 1];
				Class manswer = null;
				pos0 = pos1 + 1;
				for (p = 0; p < pCount; p++) {
					pos1 = encname.indexOf('\u0008', pos0);
					String nclassarg = encname.substring(pos0, pos1);
					manswer = resolveClass(Long.parseLong(nclassarg, 36));
					if (p < pCount - 1) {
						margs[p] = manswer;
					}
					pos0 = pos1 + 1;
				}
				Class current = classowner;
				do {
					Method ret = findDeclaredMethod(current, mname, manswer, pCount - 1, margs);
					if (ret != null) {
						resolvedCache[idx] = ret;
						return ret;
					}
					if (current.getName().equals("java.lang.Object")) {
						break;
					}
					current = current.getSuperclass();
					if (current == null) {
						resolveClass(271810537952881l);
						break;
					}
				} while (true);
				current = classowner;
				do {
					Class[] interf = current.getInterfaces();
					if (interf != null) {
						for (int i = 0; i < interf.length; i++) {
							Method ret = findInterfaceMethod(interf[i], mname, manswer, pCount - 1, margs);
							if (ret != null) {
								resolvedCache[idx] = ret;
								return ret;
							}
						}
					}
					if (current.getName().equals("java.lang.Object")) {
						break;
					}
					current = current.getSuperclass();
					if (current == null) {
						current = resolveClass(271810537952881l);
					}
				} while (true);
				StringBuffer buff = new StringBuffer();
				buff.append("NoSuchMethodException in ")
						.append(classowner.getName())
						.append(' ')
						.append(manswer.getName())
						.append(' ')
						.append(mname)
						.append('(');
				for (int i = 0; i < pCount - 1; i++) {
					buff.append(margs[i].getName());
					if (i < pCount - 2) {
						buff.append(", ");
					}
				}
				buff.append(')');
				throw new RuntimeException(buff.toString());
			}
		} while (false);
		return (Method) cached;
	}
	private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});}
	private static MethodHandle linkHandle() { LinkageCell cell = LinkageCell.cells.get(2); if (cell == null) { try { cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(DynamicLinker11.class, "", linkSiteType()), null); } catch (ReflectiveOperationException e) { cell = LinkageCell.keep(2, null, LinkageCell.failure(e)); } catch (LinkageError e) { cell = LinkageCell.keep(2, null, e); } } return ((MethodHandle) (cell.get())); }
	private static MethodType linkSiteType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});}
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T) e; }
	private static MethodType stringSiteType() { return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});}
	private static MethodHandle bootstrapHandle() { LinkageCell cell = LinkageCell.cells.get(1); if (cell == null) { try { cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker11.class, "", bootstrapType()), null); } catch (ReflectiveOperationException e) { cell = LinkageCell.keep(1, null, LinkageCell.failure(e)); } catch (LinkageError e) { cell = LinkageCell.keep(1, null, e); } } return ((MethodHandle) (cell.get())); }
	private static String stringSite2(int clue, long key) { LinkageCell cell = LinkageCell.cells.get(4); if (cell == null) { try { cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { cell = LinkageCell.keep(4, null, e); } } try { return (String) ((CallSite) (cell.get())).getTarget().invokeExact(clue, key); } catch (Throwable e) { throw LinkageCell.<RuntimeException>pass(e); } }
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);

		final Object value; final LinkageError error;

		LinkageCell(Object value, LinkageError error) { this.value = value; this.error = error; }

		static LinkageCell keep(int site, Object value, LinkageError error) {
			LinkageCell cell = new LinkageCell(value, error);
			cells.compareAndSet(site, null, cell);
			return cells.get(site);
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}
				return MethodHandles.identity((Class<?>)(args[2])).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		Object get() {if (error != null) throw error; return value;}

		static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)(site)).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return ((LinkageError)(e.getCause()));
			LinkageError r = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
			r.initCause(e.getCause() == null ? e : e.getCause());
			return r;
		}
	}

	private static String stringSite0(int clue, long key) { LinkageCell cell = LinkageCell.cells.get(0); if (cell == null) { try { cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { cell = LinkageCell.keep(0, null, e); } } try { return (String) ((CallSite) (cell.get())).getTarget().invokeExact(clue, key); } catch (Throwable e) { throw LinkageCell.<RuntimeException>pass(e); } }
	private static String stringSite1(int clue, long key) { LinkageCell cell = LinkageCell.cells.get(3); if (cell == null) { try { cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { cell = LinkageCell.keep(3, null, e); } } try { return (String) ((CallSite) (cell.get())).getTarget().invokeExact(clue, key); } catch (Throwable e) { throw LinkageCell.<RuntimeException>pass(e); } }
}
