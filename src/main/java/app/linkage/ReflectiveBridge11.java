/*
 * Resolves classes, methods and fields named by packed long codes and binds them to mutable call
 * sites. A code's top bits select a cell shared by the parallel resolved and names tables;
 * decodeCellIndex fills the names entry once, and the loaders replace the String placeholder in
 * resolved with the Class, Method or Field found, so repeat lookups return the cached object.
 * linkCallSite installs a target that sends the first call through bootstrapHandle, and
 * invokeLinked resolves a handle by the name's first character, retargets the site and performs
 * that call. CallLinkage keeps each lazily built handle or site, or its failure, in one of four
 * slots.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Resolves encoded class, method and field references at run time and binds
 * them to invokedynamic call sites.
 */
public class ReflectiveBridge11 extends BaseLink {

    /**
     * Set once by the constructor; transform reads through it.
     */
    public FieldAccessor delegate;

    public Object transform(Object in)
    {
        // Needs the constructor to have assigned delegate first.
        return delegate.getObject(in);
    }

    public ReflectiveBridge11()
    {
        super(Constants.db);
		// The branch picks both the string-decoding site used (slot 1 or slot 3) and the second
		// argument: true when verified, otherwise FeatureFlags.c.
		if(AppController.current.isPremiumVerified())
		  delegate = fieldLinkTyped(decodeStringAt(4282, 297142255651249L), true, Constants.eo);
	    else
		  delegate = fieldLinkTyped(decodeStringAt2(4283, 297142255651249L), FeatureFlags.c, Constants.eo);
    }

	/**
	 * A String in a cell means unresolved; once resolved, the cell holds the Class, Method or
	 * Field object instead.
	 */
	private static final Object[] resolved;
	/**
	 * Holds each cell's decoded reference text; null until decodeCellIndex fills it, which is what
	 * makes decoding happen once.
	 */
	private static final String[] names;
	
	private static void initTable() 
	{
		// Cell 1 starts resolved to int.class with a preset name, so decodeCellIndex returns
		// immediately for it and loadClassByCode returns the Class without loading.
		Object[] resolved = ReflectiveBridge11.resolved;
		resolved[0] = "";
		resolved[1] = int.class;
		names[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}
	
	static {
		// Five cells, so a code whose top 18 bits exceed 4 throws ArrayIndexOutOfBoundsException.
		resolved = new Object[5];
		names = new String[5];
		initTable();
	}

	/**
	 * The installed target collects every call argument into one Object[] and prepends lookup,
	 * site, name and type, matching bootstrapType; explicitCastArguments adapts the Object result
	 * back to the site's type.
	 */
	private static CallSite linkCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
					bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name,
					type), type));
			return site;
		} catch (Exception ex) {
			// Wraps any linking failure with the site name and type so the failing reference can
			// be identified.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), ex);
		}
	}
	
	/**
	 * Matches only methods declared on cls itself, comparing Class objects by identity, so no
	 * widening or boxing is applied; returns null when nothing matches.
	 */
	private static Method findMethod(Class cls, String name, Class retType,
			int nargs, Class[] argTypes) {
		Method[] methods = cls.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (!methods[i].getName().equals(name))
				continue;
			if (methods[i].getReturnType() != retType)
				continue;
			Class[] types = methods[i].getParameterTypes();
			if (types.length != nargs)
				continue;
			boolean match = true;
			for (int j = 0; j < nargs; j++) {
				if (types[j] != argTypes[j]) {
					match = false;
					break;
				}
			}

			if (match) {
				return methods[i];
			}
		}

		return null;
	}

	/**
	 * The names entry holds '\b'-separated parts: a base-36 class code, the member name, then one
	 * code per parameter and a final return-type code, each followed by '\b'.
	 */
	private static Method findMethodByCode(long code) {
		int idx = decodeCellIndex(code);
		if (resolved[idx] instanceof String) {
			// code is of form:
			// ClassNameCode sig
			String c = names[idx];
			int st = 0;
			int en = c.indexOf('\b', st);
			// Each type part is itself a packed code, parsed in base 36 and resolved through
			// loadClassByCode.
			Class cls = loadClassByCode(Long.parseLong(c.substring(st, en), 36));

			// at this point, st = en + 1;
			st = en + 1;
			en = c.indexOf('\b', st);
			String name = c.substring(st, en);

			// that's the member name, now to extract sig

			int argCount = -1;

			int p = en;

			// Counts the '\b' separators after the name; with two type codes after the name
			// argCount becomes 2, meaning one parameter plus the return type.
			argCount++;
			p++;
			while ((p = c.indexOf('\b', p)) > -1) {
				argCount++;
				p++;
			}

			Class[] argTypes = new Class[argCount - 1];

			st = en + 1;
			Class retType = null;

			for (int i = 0; i < argCount; i++) {
				en = c.indexOf('\b', st);
				// retType is overwritten on each pass, so after the loop it holds the last code,
				// the return type.
				retType = loadClassByCode(Long.parseLong(c.substring(st, en), 36));
				if (i < argCount - 1)
					argTypes[i] = retType;
				st = en + 1;
			}

			// first search for method in cls
			Class mCls = cls;
			Method mth = null;
			// First pass walks cls and its superclasses up to java.lang.Object; when getSuperclass
			// returns null (as for an interface) it loads the class given by the fixed code and
			// stops.
			while (true) {
				mth = findMethod(mCls, name, retType, argCount - 1,
						argTypes);
				if (mth != null) {
					// Caching the Method in the cell means the next call with this code skips
					// decoding and searching.
					resolved[idx] = mth;
					return mth;
				}
				if (mCls.getName().equals("java.lang.Object"))
					break;
				mCls = mCls.getSuperclass();
				if (mCls == null) {
					mCls = loadClassByCode(275569519894322L);
					break;
				}
			}

			// next, look in interfaces

			mCls = cls;
			// Second pass searches, depth first, the interfaces of cls and of each superclass; a
			// null superclass continues from the class given by the fixed code.
			while (true) {
				Class[] ifaces = mCls.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						mth = findMethodInInterfaces(ifaces[i], name,
								retType, argCount - 1, argTypes);
						if (mth != null) {
							resolved[idx] = mth;
							return mth;
						}
					}
				}
				if (mCls.getName().equals("java.lang.Object"))
					break;
				mCls = mCls.getSuperclass();
				if (mCls == null) {
					mCls = loadClassByCode(275569519894322L);
				}
			}

			// Reached only when both passes fail; the message lists owner, return type, name and
			// parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException").append(" in ").append(
					cls.getName()).append(' ').append(retType.getName()).append(
					' ').append(name).append('(');
			for (int i = 0; i < argTypes.length; i++) {
				sb.append(argTypes[i].getName());
				if (i + 1 < argTypes.length)
					sb.append(", ");
			}
			sb.append(')');

			throw new RuntimeException(sb.toString());
		}
		// A resolved cell is cast directly, so a code whose cell holds a Class or Field throws
		// ClassCastException here.
		return (Method) resolved[idx];
	}

	/**
	 * Depth-first: the interface's own declarations first, then each superinterface in declaration
	 * order.
	 */
	private static Method findMethodInInterfaces(Class cls, String name,
			Class retType, int nargs, Class[] argTypes) {

		Method mth = findMethod(cls, name, retType, nargs, argTypes);
		if (mth != null)
			return mth;

		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				mth = findMethodInInterfaces(ifaces[i], name, retType,
						nargs, argTypes);
				if (mth != null)
					return mth;
			}
		}

		return null;
	}

	/**
	 * Returns the first declared field matching both name and exact type, or null.
	 */
	private static Field findField(Class cls, String name, Class tpe) {
		Field[] flds = cls.getDeclaredFields();
		for (int i = 0; i < flds.length; i++) {
			if (!flds[i].getName().equals(name))
				continue;
			if (flds[i].getType() == tpe)
				return flds[i];
		}
		return null;
	}

	private static Field findFieldInInterfaces(Class cls, String name, Class tpe) {
		Field f = findField(cls, name, tpe);
		if (f != null)
			return f;

		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				f = findFieldInInterfaces(ifaces[i], name, tpe);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * The names entry here has three parts: class code, field name, then a type code running to
	 * the end of the string with no trailing separator.
	 */
	private static Field findFieldByCode(long code) {
		int idx = decodeCellIndex(code);
		if (resolved[idx] instanceof String) {
			String c = names[idx];

			// code is of form:
			// ClassNameCode sig
			int st = 0;
			int en = c.indexOf('\b', st);
			Class cls = loadClassByCode(Long.parseLong(c.substring(st, en), 36));

			// at this point, st = en + 1;
			st = en + 1;
			en = c.indexOf('\b', st);
			String name = c.substring(st, en);

			st = en + 1;
			Class retType = loadClassByCode(Long.parseLong(c.substring(st), 36));

			Class fCls = cls;
			// At each class level, checks declared fields, then that class's interfaces, before
			// moving to the superclass.
			while (true) {
				Field f = findField(fCls, name, retType);

				if (f != null) {
					resolved[idx] = f;
					return f;
				}

				Class[] ifaces = fCls.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						f = findFieldInInterfaces(ifaces[i], name, retType);
						if (f != null) {
							resolved[idx] = f;
							return f;
						}
					}
				}

				if (fCls.getName().equals("java.lang.Object"))
					break;

				fCls = fCls.getSuperclass();

				if (fCls == null) {
					fCls = loadClassByCode(275569519894322L);
				}
			}

			{

				StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException").append(" in ").append(
						cls.getName()).append(' ').append(retType.getName())
						.append(' ').append(name);

				// Reached after java.lang.Object has been searched without a match.
				throw new RuntimeException(sb.toString());
			}
		}

		return (Field) resolved[idx];
	}

	/**
	 * Class.forName needs the binary name with dots, and the found Class replaces the placeholder
	 * so it loads once per cell.
	 */
	private static Class loadClassByCode(long code) {
		int idx = decodeCellIndex(code);
		Object R = null;
		try {
			R = resolved[idx];
			if (R instanceof String) {
				R = Class.forName(names[idx]);
				resolved[idx] = R;
				return (Class) R;
			}

		} catch (Exception ex) {
			// Only the exception's text is kept; the original exception is not attached as the
			// cause.
			throw new RuntimeException(ex.toString());
		}
		return (Class) R;
	}
	
	// derives a six-part XOR key from the code and decodes the cell's name once
	private static int decodeCellIndex(long code) {
		// The top 18 bits give the cell index; bits 42 to 47 choose the base and the low 42 bits
		// hold six 7-bit mask groups.
		int idx = (int)(code >>> 46);
		if(names[idx] != null) return idx;
		Object raw = resolved[idx];
		// A cell already holding a resolved object has nothing to decode.
		if(!(raw instanceof String)) return idx;
		int base;
		// Maps the 6-bit selector through a fixed table to a base offset; selector 63 falls to the
		// default.
		switch((int)((code >>> 42) & 63L)) {
			case 0: base = 61; break;
			case 1: base = 29; break;
			case 2: base = 46; break;
			case 3: base = 22; break;
			case 4: base = 26; break;
			case 5: base = 3; break;
			case 6: base = 39; break;
			case 7: base = 8; break;
			case 8: base = 16; break;
			case 9: base = 13; break;
			case 10: base = 53; break;
			case 11: base = 6; break;
			case 12: base = 10; break;
			case 13: base = 34; break;
			case 14: base = 52; break;
			case 15: base = 9; break;
			case 16: base = 18; break;
			case 17: base = 1; break;
			case 18: base = 62; break;
			case 19: base = 31; break;
			case 20: base = 44; break;
			case 21: base = 0; break;
			case 22: base = 47; break;
			case 23: base = 58; break;
			case 24: base = 2; break;
			case 25: base = 7; break;
			case 26: base = 41; break;
			case 27: base = 12; break;
			case 28: base = 40; break;
			case 29: base = 15; break;
			case 30: base = 37; break;
			case 31: base = 14; break;
			case 32: base = 21; break;
			case 33: base = 55; break;
			case 34: base = 63; break;
			case 35: base = 35; break;
			case 36: base = 17; break;
			case 37: base = 54; break;
			case 38: base = 19; break;
			case 39: base = 23; break;
			case 40: base = 56; break;
			case 41: base = 60; break;
			case 42: base = 38; break;
			case 43: base = 51; break;
			case 44: base = 48; break;
			case 45: base = 20; break;
			case 46: base = 32; break;
			case 47: base = 43; break;
			case 48: base = 30; break;
			case 49: base = 42; break;
			case 50: base = 45; break;
			case 51: base = 57; break;
			case 52: base = 59; break;
			case 53: base = 25; break;
			case 54: base = 36; break;
			case 55: base = 27; break;
			case 56: base = 11; break;
			case 57: base = 49; break;
			case 58: base = 28; break;
			case 59: base = 50; break;
			case 60: base = 5; break;
			case 61: base = 33; break;
			case 62: base = 4; break;
			default: base = 24;
		}
		int[] mask = new int[6];
		for(int i = 0; i < 6; i++) {
			// Groups are read from bits 35 to 41 down to bits 0 to 6, each reduced by base modulo
			// 128; a group of 10 with base 61 gives 10 - 61 = -51, then 77.
			int v = (int)((code >>> (7 * (5 - i))) & 127L) - base;
			if(v < 0) v += 128;
			mask[i] = v;
		}
		char[] chars = ((String)raw).toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int m = mask[i % mask.length];
			// A zero mask ends decoding at that position, leaving the remaining characters
			// unchanged.
			if(m == 0) break;
			chars[i] = (char)(chars[i] ^ m);
		}
		names[idx] = new String(chars);
		return idx;
	}

	/**
	 * The call's last argument is the boxed long code identifying the member.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
		try {
		long code = ((Long) args[args.length - 1]).longValue();
		MethodHandle target = resolveHandle(lookup, site, name, type, code);
		// Retargeting the site lets later calls go straight to the resolved handle instead of back
		// through this method.
		site.setTarget(MethodHandles.explicitCastArguments(target, type));
		// The first call is still performed here by spreading every argument, trailing code
		// included, which the resolved handle ignores.
		return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) { throw CallLinkage.pass(t); }
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long code) {
		// The name's first character selects the access kind: 193, 109, 75 and 220 are field
		// getter, setter, static getter and static setter; 253 is virtual, 197 static, and any
		// other character uses findSpecial with owner as the caller.
		char tag = name.charAt(0);
		Field fld = null;
		Method mth = null;
		try {
			boolean isField = tag == 193 || tag == 109 || tag == 75 || tag == 220;
			MethodHandle mh;
			if (isField) {
				fld = findFieldByCode(code);
				Class owner = fld.getDeclaringClass();
				String fname = fld.getName();
				Class fType = fld.getType();
				if (tag == 193) mh = lookup.findGetter(owner, fname, fType);
				else if (tag == 109) mh = lookup.findSetter(owner, fname, fType);
				else if (tag == 75) mh = lookup.findStaticGetter(owner, fname, fType);
				else mh = lookup.findStaticSetter(owner, fname, fType);
			} else {
				mth = findMethodByCode(code);
				Class owner = mth.getDeclaringClass();
				String mname = mth.getName();
				MethodType mt = MethodType.methodType(mth.getReturnType(), mth.getParameterTypes());
				if (tag == 253) mh = lookup.findVirtual(owner, mname, mt);
				else if (tag == 197) mh = lookup.findStatic(owner, mname, mt);
				else mh = lookup.findSpecial(owner, mname, mt, owner);
			}
			// Drops the trailing long code parameter so the handle accepts exactly the call site's
			// arguments.
			return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName()).append(" : ");
			// Reports whichever member was found before the lookup failed.
			sb.append(fld != null ? fld.toString() : mth != null ? mth.toString() : " null ");
			sb.append(" : ").append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Immutable record of one lazily built value or its failure; slot 0 holds the bootstrap
	 * handle, slot 2 the site bootstrap handle, slots 1 and 3 the two string sites.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);
		final Object value;
		final LinkageError error;
		CallLinkage(Object v, LinkageError e) { value = v; error = e; }
		static CallLinkage keep(int slot, Object v, LinkageError e) {
			// compareAndSet keeps only the first stored outcome, so racing threads all return the
			// same value or the same error.
			cells.compareAndSet(slot, null, new CallLinkage(v, e));
			return cells.get(slot);
		}
		/**
		 * A stored failure is rethrown on every later get, not retried.
		 */
		Object get() { if (error != null) throw error; return value; }
		static Object constant(MethodHandle h, Object... a) { try { if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) a[2]).invoke(h.invokeWithArguments(a)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
		/**
		 * Rejects a result that is not a CallSite or whose target type differs from the requested
		 * MethodType in a[2]; Errors pass through, anything else becomes BootstrapMethodError.
		 */
		static Object site(MethodHandle h, Object... a) { try { Object o = h.invokeWithArguments(a); if (!(o instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) o).getTarget().type().equals(a[2])) throw new WrongMethodTypeException(); return o; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
		/**
		 * Maps each reflective exception to the matching LinkageError subtype, keeping an existing
		 * LinkageError cause as is.
		 */
		static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError x = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) x = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) x = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) x = new NoSuchFieldError(e.getMessage()); x.initCause(e.getCause() == null ? e : e.getCause()); return x; }
		/**
		 * Rethrows any Throwable unchecked; the return type lets callers write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}

	/**
	 * Looks up, once, a static method on this class whose type is bootstrapType; the result or
	 * failure is cached in slot 0.
	 */
	private static MethodHandle bootstrapHandle() { CallLinkage L = CallLinkage.cells.get(0); if (L == null) { try { MethodHandle m = MethodHandles.lookup().findStatic(ReflectiveBridge11.class, "", bootstrapType()); L = CallLinkage.keep(0, m, null); } catch (ReflectiveOperationException e) { L = CallLinkage.keep(0, null, CallLinkage.failure(e)); } catch (LinkageError e) { L = CallLinkage.keep(0, null, e); } } return (MethodHandle) L.get(); }
	/**
	 * Parameters match invokeLinked: lookup, site, name, type and the collected Object[] of call
	 * arguments.
	 */
	private static MethodType bootstrapType() { Class<?>[] p = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class }; return MethodType.methodType(Object.class, p); }

	/**
	 * The site in slot 1 is built on first use; invokeExact requires its target to be exactly
	 * (int, long) returning String.
	 */
	private static String decodeStringAt(int index, long code) { CallLinkage L = CallLinkage.cells.get(1); if (L == null) { try { L = CallLinkage.keep(1, CallLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { L = CallLinkage.keep(1, null, e); } } try { return (String) ((CallSite) L.get()).getTarget().invokeExact(index, code); } catch (Throwable t) { throw CallLinkage.pass(t); } }

	/**
	 * Slot 2 caches the bootstrap used by both string sites.
	 */
	private static MethodHandle bootstrapSiteHandle() { CallLinkage L = CallLinkage.cells.get(2); if (L == null) { try { MethodHandle m = MethodHandles.lookup().findStatic(ReflectiveBridge11.class, "", siteBootstrapType()); L = CallLinkage.keep(2, m, null); } catch (ReflectiveOperationException e) { L = CallLinkage.keep(2, null, CallLinkage.failure(e)); } catch (LinkageError e) { L = CallLinkage.keep(2, null, e); } } return (MethodHandle) L.get(); }
	private static MethodType stringSiteType() { Class<?>[] p = { int.class, long.class }; return MethodType.methodType(String.class, p); }

	private static MethodType siteBootstrapType() { Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, p); }

	/**
	 * Same as decodeStringAt but builds and caches a separate site in slot 3.
	 */
	private static String decodeStringAt2(int index, long code) { CallLinkage L = CallLinkage.cells.get(3); if (L == null) { try { L = CallLinkage.keep(3, CallLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { L = CallLinkage.keep(3, null, e); } } try { return (String) ((CallSite) L.get()).getTarget().invokeExact(index, code); } catch (Throwable t) { throw CallLinkage.pass(t); } }

}
