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

public class CallSiteLinker32 extends BaseHookModule {

	private static final Object[] resolvedCache = new Object[5];

	private static final String[] stringCache = new String[5];

	static private Field findFieldDeep(Class clazz, String name, Class fieldType) {
		Field res = findDeclaredField(clazz, name, fieldType);
		if (res != null) return res;
		Class[] itfs = clazz.getInterfaces();
		if (itfs != null) {
			for (int i=0; i < itfs.length; ++i) {
				res = findFieldDeep(itfs[i], name, fieldType);
				if (res != null) return res;
			}
		}
		return null;
	}

	static {
		initTables();
	}

	private static void initTables() {
		resolvedCache[0] = "";
		resolvedCache[1] = Integer.TYPE;
		stringCache[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	static private Method findDeclaredMethod(Class ca, String name, Class required, int attrc, Class[] attrt) {
		Method[] ms = ca.getDeclaredMethods();
		for (Method m: ms) {
			if (!(m.getName().equals(name))) continue;
			if (m.getReturnType() != required) continue;
			Class[] pt = m.getParameterTypes();
			if (pt.length != attrc) continue;
			if (attrc == 0) return m;
			for (int i=0; i < attrc; ++i) {
				if (pt[i] != attrt[i]) break;
				if (i + 1 == attrc) {
					return m;
				}
			}
		}
		return null;
	}

	// The first character of the descriptor selects a field accessor or the kind of method invocation.
	private static MethodHandle resolveHandle(MethodHandles.Lookup traverse, MutableCallSite constant, String traversalFilter, MethodType mt, long index) {
		final char indic = traversalFilter.charAt(0);
		Field f = null;
		Method m = null;
		try {

			if (indic == 251 || indic == 229 || indic == 'h' || indic == 'R') {
				f = resolveField(index);
				final Class c = f.getDeclaringClass();
				final String fn = f.getName();
				final Class ft = f.getType();
				if (indic == 251) {
					return MethodHandles.dropArguments(traverse.findGetter(c, fn, ft), mt.parameterCount() -1, Long.TYPE);
				} else if (indic == 229) {
					return MethodHandles.dropArguments(traverse.findSetter(c, fn, ft), mt.parameterCount() -1, Long.TYPE);
				} else if (indic == 'h') {
					return MethodHandles.dropArguments(traverse.findStaticGetter(c, fn, ft), mt.parameterCount() -1, Long.TYPE);
				} else {
					return MethodHandles.dropArguments(traverse.findStaticSetter(c, fn, ft), mt.parameterCount() -1, Long.TYPE);
				}
			} else {
				m = resolveMethod(index);
				Class c = m.getDeclaringClass();
				String mn = m.getName();
				Class rt = m.getReturnType();
				Class[] attrt = m.getParameterTypes();
				MethodType methodType = MethodType.methodType(rt, attrt);
				if (indic == 'à') {
					return MethodHandles.dropArguments(traverse.findVirtual(c, mn, methodType), mt.parameterCount() -1, Long.TYPE);
				}
				else if (indic == 'C')  {
					return 
						MethodHandles.dropArguments(traverse.findStatic(c, mn, methodType), mt.parameterCount() -1, Long.TYPE);
				}
				else {
					return 
						MethodHandles.dropArguments(traverse.findSpecial(c, mn, methodType, c), mt.parameterCount() -1, Long.TYPE);
				}
			}

		}
		catch (Exception error) {
			final StringBuilder errorTrace = new StringBuilder();
			errorTrace.append(error.getClass().getName());
			errorTrace.append(" : ");
			errorTrace.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
			errorTrace.append(" : ");
			errorTrace.append(error.toString());
			throw new RuntimeException(errorTrace.toString());
		}
	}

	static private Field resolveField(long key) {
		final int pos = decodeSlot(key);
		final Object res = resolvedCache[pos];
		if (res instanceof String) {
			final String raw = stringCache[pos];
			int cp = 0;
			final int stop = raw.indexOf((char)8);
			final String sc = raw.substring(0, stop);
			final Class c = resolveClass(Long.parseLong(sc, Character.MAX_RADIX));
			cp = stop + 1;
			final int nstop = raw.indexOf((char)8, cp);
			final String fn = raw.substring(cp, nstop);
			cp = nstop + 1;
			final String sf = raw.substring(cp);
			final Class fct = resolveClass(Long.parseLong(sf, Character.MAX_RADIX));
			Class ca = c;
			for (;;) {
				Field r = findDeclaredField(ca, fn, fct);
				if (r != null) {
					resolvedCache[pos] = r;
					return r;
				}
				final Class[] itrs = ca.getInterfaces();
				if (itrs != null) {
					for (int i=0; i < itrs.length; ++i) {
						r = findFieldDeep(itrs[i], fn, fct);
						if (r != null) {
							resolvedCache[pos] = r;
							return r;
						}
					}
				}
				if (ca.getName().equals("java.lang.Object")) {
					throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(c.getName()).append(' ').append(fct.getName()).append(' ').append(fn).toString());
				}
				ca = ca.getSuperclass();
				if (ca == null) {
					ca = resolveClass(276892637697156L);
				}
			}
		}
		return (Field)res;
	}

	static private Method resolveMethod(long key) {
		final int pos = decodeSlot(key);
		final Object res = resolvedCache[pos];
		if (res instanceof String) {
			final String raw = stringCache[pos];
			int cp = 0;
			final int stop = raw.indexOf((char)8);
			final String sc = raw.substring(0, stop);
			final Class c = resolveClass(Long.parseLong(sc, Character.MAX_RADIX));
			cp = stop + 1;
			final int nstop = raw.indexOf((char)8, cp);
			final String mn = raw.substring(cp, nstop);
			cp = nstop + 1;
			int at = 0;
			int ccp = cp;
			int remaining = -1;
			while ((remaining = raw.indexOf((char)8, ccp)) > -1) {
				++at;
				ccp = remaining + 1;
			}
			final int attrCount = at;
			final Class[] ats = new Class[attrCount - 1];
			Class ct = null;
			for (int i=0; i < at; ++i) {
				int setc = raw.indexOf((char)8, cp);
				String ss = raw.substring(cp, setc);
				ct = resolveClass(Long.parseLong(ss, Character.MAX_RADIX));
				if (i < attrCount - 1) ats[i] = ct;
				cp = setc + 1;
			}
			final Class rt = ct;
			Class ca = c;
			for (;;) {
				Method r = findDeclaredMethod(ca, mn, rt, attrCount - 1, ats);
				if (r != null) {
					resolvedCache[pos] = r;
					return r;
				}
				if (ca.getName().equals("java.lang.Object")) break;
				else ca = ca.getSuperclass();
				if (ca == null) {
					ca = resolveClass(276892637697156L);
					break;
				}
			}
			ca = c;
			for (;;) {
				Class[] itrs = ca.getInterfaces();
				if (itrs != null) {
					for (int i=0; i < itrs.length; ++i) {
						Method r = findMethodDeep(itrs[i], mn, rt, attrCount - 1, ats);
						if (r != null) {
							resolvedCache[pos] = r;
							return r;
						}
					}
				}
				if (ca.getName().equals("java.lang.Object")) {
					break;
				} else {
					ca = ca.getSuperclass();
				}
				if (ca == null) {
					ca = resolveClass(276892637697156L);
				}
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(rt.getName()).append(' ').append(mn).append('(');
			for (int i=0; i < attrCount -1; ++i) {
				sb.append(ats[i].getName());
				if (i + 1 < attrCount - 1) sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method)res;
	}

	private static Method findMethodDeep(Class clazz, String name, Class required, int attrc, Class[] attrt) {
		Method res = findDeclaredMethod(clazz, name, required, attrc, attrt);
		if (res != null) return res;
		Class[] itfs = clazz.getInterfaces();
		if (itfs != null) {
			for (int i=0; i < itfs.length; ++i) {
				res = findMethodDeep(itfs[i], name, required, attrc, attrt);
				if (res != null) return res;
			}
		}
		return null;
	}

	static private Class resolveClass(long key) {
		final int pos = decodeSlot(key);
		final Object res = resolvedCache[pos];
		Class r = null;
		try {
		if (res instanceof String) {
			r = Class.forName(stringCache[pos]);
			resolvedCache[pos] = r;
			return r;
		}
		}
		catch (Exception error) {
			throw new RuntimeException(error.toString());
		}
		return (Class)res;
	}

	@Override
	public void install() {
		register(AppController.current.getContext().options.target, HookTarget.class, decodeString(9263, 294608215197499L));
	}

	public CallSiteLinker32() {
		super(ModuleCategory.GENERAL);
	}

	// Decrypts the table entry selected by the key once and caches the plain text in stringCache.
	private static int decodeSlot(long key) {
		final int base = (int)(key >>> 46);
		if (stringCache[base] != null) return base;
		final Object cached = resolvedCache[base];
		if (!(cached instanceof String)) return base;
		final int method = (int)((key >>> 42) & 63);
		final int seed;
		switch (method) {
case 0: seed = 32; break;
case 1: seed = 43; break;
case 2: seed = 57; break;
case 3: seed = 8; break;
case 4: seed = 19; break;
case 5: seed = 63; break;
case 6: seed = 52; break;
case 7: seed = 1; break;
case 8: seed = 55; break;
case 9: seed = 29; break;
case 10: seed = 56; break;
case 11: seed = 25; break;
case 12: seed = 5; break;
case 13: seed = 36; break;
case 14: seed = 28; break;
case 15: seed = 58; break;
case 16: seed = 51; break;
case 17: seed = 49; break;
case 18: seed = 21; break;
case 19: seed = 45; break;
case 20: seed = 50; break;
case 21: seed = 37; break;
case 22: seed = 31; break;
case 23: seed = 6; break;
case 24: seed = 60; break;
case 25: seed = 47; break;
case 26: seed = 53; break;
case 27: seed = 26; break;
case 28: seed = 27; break;
case 29: seed = 22; break;
case 30: seed = 44; break;
case 31: seed = 48; break;
case 32: seed = 59; break;
case 33: seed = 23; break;
case 34: seed = 42; break;
case 35: seed = 54; break;
case 36: seed = 2; break;
case 37: seed = 14; break;
case 38: seed = 13; break;
case 39: seed = 0; break;
case 40: seed = 35; break;
case 41: seed = 46; break;
case 42: seed = 11; break;
case 43: seed = 62; break;
case 44: seed = 18; break;
case 45: seed = 24; break;
case 46: seed = 41; break;
case 47: seed = 30; break;
case 48: seed = 61; break;
case 49: seed = 15; break;
case 50: seed = 20; break;
case 51: seed = 16; break;
case 52: seed = 4; break;
case 53: seed = 12; break;
case 54: seed = 39; break;
case 55: seed = 3; break;
case 56: seed = 33; break;
case 57: seed = 9; break;
case 58: seed = 10; break;
case 59: seed = 34; break;
case 60: seed = 38; break;
case 61: seed = 7; break;
case 62: seed = 17; break;
default: seed = 40; break;
		}
		final int[] keys = new int[6];
		for (int i=0; i < 6; ++i) {
			final int next = seed;
			final int nextc = 7;
			long rem = ((1L << nextc) -1);
			final int colden = 7;
			int op = (int)((key >>> (colden * (6 -1 -i))) & rem);
			op -= next;
			if (op < 0) op += 128;
			keys[i] = op;
		}
		final String def = (String)cached;
		final char[] str = def.toCharArray();
		for (int i=0; i < str.length; ++i) {
			final int part = keys[ i % keys.length ];
			if (part == 0) break;
			str[i] ^= part;
		}
		stringCache[base] = new String(str);
		return base;
	}

	static private Field findDeclaredField(Class ca, String name, Class type) {
		Field[] fs = ca.getDeclaredFields();
		for (Field f: fs) {
			if (!(f.getName().equals(name))) continue;
			if (f.getType() != type) continue;
			return f;
		}
		return null;
	}

	private static MethodHandle getDecoderBootstrap() {
		final LinkageCell res = LinkageCell.cells.get(1);
		if (res != null) return (MethodHandle)res.get();
		else {
			try {
				return (MethodHandle)LinkageCell.keep(
					1, MethodHandles.lookup().findStatic(CallSiteLinker32.class, "", bootstrapType()), null).get();
				}
			catch (ReflectiveOperationException error) {
				return (MethodHandle)LinkageCell.keep(1, null, LinkageCell.failure(error)).get();
			}
			catch (LinkageError error) {
				return (MethodHandle)LinkageCell.keep(1, null, error).get();
			}
		}
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup resolver, String uid, MethodType defaultMethod) {
		MutableCallSite constant = new MutableCallSite(defaultMethod);
		try {
			final MethodHandle fallback = linkAndInvokeHandle().asCollector(Object[].class, defaultMethod.parameterCount());
			constant.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(fallback, 0, resolver, constant, uid, defaultMethod), defaultMethod));
		} catch (Exception error) {
			final StringBuilder errorTrace = new StringBuilder();
			errorTrace.append("");
			errorTrace.append(" : ");
			errorTrace.append(uid);
			errorTrace.append(" : ");
			errorTrace.append(defaultMethod.toString());
			throw new RuntimeException(errorTrace.toString(), error);
		}

		return (CallSite)constant;
	}

	static private Object linkAndInvoke(MethodHandles.Lookup resolver, MutableCallSite constant, String uid, MethodType defaultMethod, Object[] args) {
		final MethodHandle fallback;
		final int c = args.length;
		try {
			fallback = resolveHandle(resolver, constant, uid, defaultMethod, 
				(Long) args[args.length - 1]);
			constant.setTarget(MethodHandles.explicitCastArguments(fallback, defaultMethod));
			return (Object) fallback.asSpreader(Object[].class, c).invoke(args);
		} catch (Throwable __error) {
			throw rethrow(__error);
		}
	}

	static private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static String decodeString(int id, long key) {
		LinkageCell _site = LinkageCell.cells.get(0);
		if (_site == null) {
			try {
				_site = LinkageCell.keep(0, LinkageCell.site(getDecoderBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError error) {
				_site = LinkageCell.keep(0, null, error);
			}
		}

		try {
			final CallSite _target = (CallSite) _site.get();
			return (String)  _target.getTarget().invokeExact(id, key);
		} catch (Throwable __error) {
			throw LinkageCell.pass(__error);
		}
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType decodeType() {
		return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
	}

	private static MethodHandle linkAndInvokeHandle() {
		final LinkageCell res = LinkageCell.cells.get(2);
		if (res != null) return (MethodHandle)res.get();
		else {
			try {
				return (MethodHandle)LinkageCell.keep(
					2, MethodHandles.lookup().findStatic(CallSiteLinker32.class, "", linkAndInvokeType()), null).get();
				}
			catch (ReflectiveOperationException error) {
				return (MethodHandle)LinkageCell.keep(2, null, LinkageCell.failure(error)).get();
			}
			catch (LinkageError error) {
				return (MethodHandle)LinkageCell.keep(2, null, error).get();
			}
		}
	}

	private static MethodType linkAndInvokeType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
	}

	private static final class LinkageCell {

		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

		final Object value;

		final LinkageError error;

		LinkageCell(Object resolved, LinkageError broken) {
			value = resolved;
			error = broken;
		}

		static LinkageCell keep(int index, Object resolved, LinkageError broken) {
			cells.compareAndSet(index, null, new LinkageCell(resolved, broken));
			return cells.get(index);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle loader, Object... args) {
			try {
				final Object value = loader.invokeWithArguments(args);
				if (!(value instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return value;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static Object constant(MethodHandle loader, Object... args) {
			try {
				if (loader.type().parameterCount() < 2
					|| loader.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(loader.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
			LinkageError res = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) res = new IllegalAccessError(error.getMessage());
			if (error instanceof NoSuchMethodException) res = new NoSuchMethodError(error.getMessage());
			if (error instanceof NoSuchFieldException) res = new NoSuchFieldError(error.getMessage());
			res.initCause(error.getCause() == null ? error : error.getCause());
			return res;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

	}

}
