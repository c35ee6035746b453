/*
 * Runs a background loop that waits on a lock until a wakeup is pending, then calls the owner
 * SyncTask through a call site linked on first use. start3 launches the thread once and posts a
 * wakeup; requestWakeup sets the pending flag and notifies, and clearWakeup resets it. To link the
 * call, a packed long id is resolved through reflection over a class, its superclasses and its
 * interfaces into a Method or Field. The resolved names, classes and members are cached in two
 * parallel four-slot arrays, indexed by the id's top bits. LinkageCache keeps each bootstrap
 * handle or call site, or the LinkageError from building it, in one of three atomic cells, and the
 * first stored result wins.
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class WorkerLoop implements Runnable {
	/**
	 * Holds the text decoded for each slot; a non-null entry tells decodeSlot the slot is already
	 * done, so no slot is decoded twice.
	 */
	private static final String[] stringCache;
	/**
	 * Each slot holds raw text until resolution replaces it with a Class, Method or Field; the
	 * code tells the two apart with instanceof String.
	 */
	private static final Object[] valueCache = new Object[4];
	private final SyncTask owner;
	/**
	 * Set by requestWakeup and cleared only by clearWakeup; it is read under lock, so a wakeup
	 * posted before the worker waits is still seen.
	 */
	private final AtomicBoolean pending = new AtomicBoolean(false);
	private final Object lock = new Object();
	private boolean started;

	/**
	 * Taking the lock makes the reset wait for any waiter check or notify in progress.
	 */
	public void clearWakeup() {
		synchronized (this.lock) {
			this.pending.set(false);
		}
	}

	public WorkerLoop(SyncTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// The loop has no exit; each pass pauses with Timing.sleep(5) before it checks for a
		// wakeup.
		while(true) {
			Timing.sleep(5);
			this.awaitAndProcess();
		}
	}

	/**
	 * Only the first call creates the thread, and every call, the first included, posts a wakeup
	 * so the worker proceeds.
	 */
	public void start3() {
		if (!this.started) {
			this.started = true;
			new Thread(this).start();
		}

		this.requestWakeup();
	}

	private static InterruptedException keepInterrupt(InterruptedException x) {
		return x;
	}

	/**
	 * It notifies under the same lock that awaitAndProcess waits on, so the worker either sees
	 * pending as true or is woken from wait.
	 */
	public void requestWakeup() {
		synchronized (this.lock) {
			this.pending.set(true);
			this.lock.notify();
		}
	}

	/**
	 * It blocks only when no wakeup is pending. Because pending is not reset here, a set flag lets
	 * later passes run without blocking until clearWakeup is called. Any Exception goes to
	 * AppController.reportError, so the loop keeps running.
	 */
	private void awaitAndProcess() {
		LayoutSpec engine = this.owner.engine;

		try {
			synchronized (this.lock) {
				if (!this.pending.get()) {
					try {
						this.lock.wait();
					} catch (InterruptedException ex) {
						// The interrupt flag is restored and the pass continues as though it had
						// been woken.
						Thread.currentThread().interrupt();
					}
				}
			}

			try {
				if (false) {
					throw (InterruptedException) null;
				}
				// A LEFT-side engine with an idle owner skips the call for this pass.
				if (engine.getSide() == Side.LEFT && this.owner.isIdle()) {
					return;
				}
			} catch (InterruptedException ex) {
				throw keepInterrupt(ex);
			}
			// The long is the packed id that travels as the last argument, and linkAndInvoke uses
			// it to choose the target member.
			invokeSite2(this.owner, 255985530670608L);
		} catch (Exception ex) {
			AppController.reportError(ex);
		}

	}

	/**
	 * Throws any Throwable, checked ones included, without wrapping, through an unchecked generic
	 * cast; the RuntimeException return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Builds a MutableCallSite whose first target collects the call's arguments into an Object[].
	 * It passes that array, after lookup, site, name and type, to the handle from
	 * bootstrapHandle0, whose type has the same shape as linkAndInvoke. explicitCastArguments then
	 * adapts the Object-typed handle to the site's exact type.
	 */
	private static CallSite bootstrap3(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);

		try {
			MethodHandle mtarget = bootstrapHandle0().asCollector(Object[].class, type.parameterCount());
			mtarget = MethodHandles.insertArguments(mtarget, 0, new Object[]{lookup, site, name, type});
			mtarget = MethodHandles.explicitCastArguments(mtarget, type);
			site.setTarget(mtarget);
			return site;
		} catch (Exception ex) {
			// Any failure is wrapped with the requested name and type in its message.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), ex);
		}
	}

	/**
	 * Looks only at fields declared by clazz itself, matching exact name and exact type; returns
	 * null when none match.
	 */
	private static Field findDeclaredField(Class clazz, String name, Class type) {
		Field[] fields = clazz.getDeclaredFields();

		for(int i = 0; i < fields.length; ++i) {
			Field mfield = fields[i];
			if (mfield.getName().equals(name) && mfield.getType() == type) {
				return mfield;
			}
		}

		return null;
	}

	/**
	 * Needs an equal name, an identical return type, and the first pc parameter types identical to
	 * ptypes, so ptypes must hold at least pc entries. Only methods declared directly on clazz are
	 * checked.
	 */
	private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int pc, Class[] ptypes) {
		Method[] methods = clazz.getDeclaredMethods();

		for(int i = 0; i < methods.length; ++i) {
			Method mmethod = methods[i];
			if (mmethod.getName().equals(name) && mmethod.getReturnType() == returnType) {
				Class[] mptypes = mmethod.getParameterTypes();
				if (mptypes.length == pc) {
					boolean matched = true;

					for(int j = 0; j < pc; ++j) {
						if (mptypes[j] != ptypes[j]) {
							matched = false;
							break;
						}
					}

					if (matched) {
						return mmethod;
					}
				}
			}
		}

		return null;
	}

	/**
	 * The lookup runs once, and the handle or its LinkageError is stored in cell 0. Later calls
	 * return that handle or rethrow the same error. If two threads race, keep's compare-and-set
	 * makes both use the first stored result.
	 */
	private static MethodHandle bootstrapHandle0() {
		LinkageCache cache = (LinkageCache)LinkageCache.cells.get(0);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(0, MethodHandles.lookup().findStatic(WorkerLoop.class, "", bootstrapType0()), (LinkageError)null);
			} catch (ReflectiveOperationException ex) {
				cache = LinkageCache.keep(0, (Object)null, LinkageCache.failure(ex));
			} catch (LinkageError err) {
				cache = LinkageCache.keep(0, (Object)null, err);
			}
		}

		return (MethodHandle)cache.get();
	}

	/**
	 * Resolves the packed id to a member handle and installs it as the site's target, so later
	 * calls skip this path. It then performs this first call itself by spreading args.
	 */
	private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType typeDesc, Object[] args) {
		try {
			// The cast fails unless the last argument is a boxed Long.
			long handleId = (Long)args[args.length - 1];
			MethodHandle mh = resolveHandle(lookup, site, descriptor, typeDesc, handleId);
			site.setTarget(MethodHandles.explicitCastArguments(mh, typeDesc));
			MethodHandle spread = mh.asSpreader(Object[].class, args.length);
			return spread.invoke(args);
		} catch (Throwable ex) {
			throw rethrowUnchecked(ex);
		}
	}

	/**
	 * The slot is value >>> 46, which must fall between 0 and 3 to index the caches. If the slot
	 * still holds undecoded text, bits 42 to 47 choose a base from the switch, and bits 0 to 41
	 * give six 7-bit fields. The decoded text goes into stringCache, and the slot is returned.
	 */
	private static int decodeSlot(long value) {
		int slot = (int)(value >>> 46);
		if (stringCache[slot] != null) {
			return slot;
		} else {
			Object object = valueCache[slot];
			if (!(object instanceof String)) {
				return slot;
			} else {
				int base;
				switch((int)(value >>> 42 & 63L)) {
				case 0:
					base = 13;
					break;
				case 1:
					base = 30;
					break;
				case 2:
					base = 36;
					break;
				case 3:
					base = 17;
					break;
				case 4:
					base = 31;
					break;
				case 5:
					base = 7;
					break;
				case 6:
					base = 20;
					break;
				case 7:
					base = 55;
					break;
				case 8:
					base = 61;
					break;
				case 9:
					base = 40;
					break;
				case 10:
					base = 42;
					break;
				case 11:
					base = 46;
					break;
				case 12:
					base = 57;
					break;
				case 13:
					base = 37;
					break;
				case 14:
					base = 18;
					break;
				case 15:
					base = 27;
					break;
				case 16:
					base = 16;
					break;
				case 17:
					base = 23;
					break;
				case 18:
					base = 4;
					break;
				case 19:
					base = 50;
					break;
				case 20:
					base = 49;
					break;
				case 21:
					base = 43;
					break;
				case 22:
					base = 10;
					break;
				case 23:
					base = 26;
					break;
				case 24:
					base = 44;
					break;
				case 25:
					base = 34;
					break;
				case 26:
					base = 47;
					break;
				case 27:
					base = 58;
					break;
				case 28:
					base = 38;
					break;
				case 29:
					base = 8;
					break;
				case 30:
					base = 28;
					break;
				case 31:
					base = 3;
					break;
				case 32:
					base = 14;
					break;
				case 33:
					base = 19;
					break;
				case 34:
					base = 39;
					break;
				case 35:
					base = 11;
					break;
				case 36:
					base = 12;
					break;
				case 37:
					base = 56;
					break;
				case 38:
					base = 54;
					break;
				case 39:
					base = 6;
					break;
				case 40:
					base = 33;
					break;
				case 41:
					base = 25;
					break;
				case 42:
					base = 15;
					break;
				case 43:
					base = 22;
					break;
				case 44:
					base = 29;
					break;
				case 45:
					base = 9;
					break;
				case 46:
					base = 59;
					break;
				case 47:
					base = 62;
					break;
				case 48:
					base = 2;
					break;
				case 49:
					base = 35;
					break;
				case 50:
					base = 63;
					break;
				case 51:
					base = 45;
					break;
				case 52:
					base = 41;
					break;
				case 53:
					base = 24;
					break;
				case 54:
					base = 48;
					break;
				case 55:
					base = 0;
					break;
				case 56:
					base = 32;
					break;
				case 57:
					base = 5;
					break;
				case 58:
					base = 1;
					break;
				case 59:
					base = 51;
					break;
				case 60:
					base = 53;
					break;
				case 61:
					base = 21;
					break;
				case 62:
					base = 60;
					break;
				default:
					base = 52;
				}

				int mask = base;
				int[] keys = new int[6];

				// Field i sits at bits 7*(5-i), so i=0 reads bits 35 to 41 and i=5 reads bits 0 to
				// 6.
				for(int i = 0; i < 6; ++i) {
					int shift = 7 * (5 - i);
					int k = (int)(value >>> shift & 127L);
					k -= mask;
					// The difference wraps into 0 to 127, since both field and base are below 128;
					// for example, field 10 with base 13 gives 10 - 13 + 128 = 125.
					if (k < 0) {
						k += 128;
					}

					keys[i] = k;
				}

				char[] chars = ((String)object).toCharArray();

				// Characters are XORed with the six keys in rotation, so character 6 reuses key 0.
				for(int i = 0; i < chars.length; ++i) {
					int k = keys[i % keys.length];
					// A zero key ends the pass early, and later characters keep their raw values.
					if (k == 0) {
						break;
					}

					chars[i] ^= k;
				}

				stringCache[slot] = new String(chars);
				return slot;
			}
		}
	}

	/**
	 * On first use, loads the class named by the slot's decoded text and caches the Class in
	 * valueCache; a slot already holding a Class is returned as is. Any load failure becomes a
	 * RuntimeException that carries only the cause's text.
	 */
	private static Class resolveClass(long typeHandle) {
		int slot = decodeSlot(typeHandle);
		Object vals = valueCache[slot];

		try {
			if (vals instanceof String) {
				Class realClass = Class.forName(stringCache[slot]);
				valueCache[slot] = realClass;
				return realClass;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class)vals;
	}

	/**
	 * Checks clz first, then each superinterface depth-first in declaration order; superclasses
	 * are not visited here.
	 */
	private static Field findFieldInHierarchy(Class clz, String fname, Class ftype) {
		Field found = findDeclaredField(clz, fname, ftype);
		if (found != null) {
			return found;
		} else {
			Class[] itfs = clz.getInterfaces();
			if (itfs != null) {
				for(int j = 0; j < itfs.length; ++j) {
					found = findFieldInHierarchy(itfs[j], fname, ftype);
					if (found != null) {
						return found;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Uses the same search order as findFieldInHierarchy: clz itself first, then its
	 * superinterfaces depth-first.
	 */
	private static Method findMethodInHierarchy(Class clz, String mname, Class ret, int plen, Class[] pclz) {
		Method found = findDeclaredMethod(clz, mname, ret, plen, pclz);
		if (found != null) {
			return found;
		} else {
			Class[] itfs = clz.getInterfaces();
			if (itfs != null) {
				for(int j = 0; j < itfs.length; ++j) {
					found = findMethodInHierarchy(itfs[j], mname, ret, plen, pclz);
					if (found != null) {
						return found;
					}
				}
			}

			return null;
		}
	}

	/**
	 * The first descriptor character picks the kind. Four characters select field access (getter,
	 * setter, static getter, static setter). Any other selects a method, found as virtual for code
	 * 200, static for 97, and special with cls as the caller otherwise.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType typeDesc, long typeHandle) {
		char op = descriptor.charAt(0);
		Field field = null;
		Method method = null;

		try {
			MethodHandle handle;
			if (op != 'b' && op != '\u00f4' && op != '\u00dc' && op != '\u00d3') {
				method = resolveMethod(typeHandle);
				Class cls = method.getDeclaringClass();
				String mname = method.getName();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (op == 200) {
					handle = lookup.findVirtual(cls, mname, mt);
				} else if (op == 97) {
					handle = lookup.findStatic(cls, mname, mt);
				} else {
					handle = lookup.findSpecial(cls, mname, mt, cls);
				}
			} else {
				field = resolveField(typeHandle);
				Class cls = field.getDeclaringClass();
				String fname = field.getName();
				Class ftype = field.getType();
				if (op == 98) {
					handle = lookup.findGetter(cls, fname, ftype);
				} else if (op == '\u00f4') {
					handle = lookup.findSetter(cls, fname, ftype);
				} else if (op == '\u00dc') {
					handle = lookup.findStaticGetter(cls, fname, ftype);
				} else {
					handle = lookup.findStaticSetter(cls, fname, ftype);
				}
			}

			// The packed long is typeDesc's last parameter; dropping it there lets the member
			// handle accept every argument the site passes.
			handle = MethodHandles.dropArguments(handle, typeDesc.parameterCount() - 1, new Class[]{Long.TYPE});
			return handle;
		} catch (Exception ex) {
			// The message names the member resolved so far, or " null " if resolving failed first.
			StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * It has the same shape as linkAndInvoke: Lookup, MutableCallSite, String, MethodType and
	 * Object[] in, Object out.
	 */
	private static MethodType bootstrapType0() {
		Class[] ptypes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, ptypes);
	}

	/**
	 * The decoded text is the owner id, a char 8, the name, a char 8, then one id per parameter
	 * and finally the return id, each ending in char 8; ids are base 36. The search walks up the
	 * superclass chain first, then through the interfaces of each class in that chain, and caches
	 * the first match.
	 */
	private static Method resolveMethod(long typeHandle) {
		int slot = decodeSlot(typeHandle);
		Object methVals = valueCache[slot];
		if (!(methVals instanceof String)) {
			return (Method)methVals;
		} else {
			String methInfo = stringCache[slot];
			int idx0 = methInfo.indexOf(8);
			Class resolvedRun = resolveClass(Long.parseLong(methInfo.substring(0, idx0), 36));
			int idx1 = methInfo.indexOf(8, idx0 + 1);
			String mname = methInfo.substring(idx0 + 1, idx1);
			int plen = -1;
			int ptrLen = idx1;

			// plen counts the char-8 terminators after the name; with two parameter ids and a
			// return id it ends at 3, which gives 2 parameters.
			do {
				++plen;
				++ptrLen;
			} while((ptrLen = methInfo.indexOf(8, ptrLen)) > -1);

			// At least the return id must follow the name, which keeps plen at 1 or more.
			Class[] ptyp = new Class[plen - 1];
			Class ret = null;
			int tidx0 = idx1 + 1;

			Class mtyp;
			for(int i = 0; i < plen; ++i) {
				int next = methInfo.indexOf(8, tidx0);
				mtyp = resolveClass(Long.parseLong(methInfo.substring(tidx0, next), 36));
				if (i < plen - 1) {
					ptyp[i] = mtyp;
				} else {
					ret = mtyp;
				}

				tidx0 = next + 1;
			}

			Class lruns = resolvedRun;

			while(true) {
				Method found = findDeclaredMethod(lruns, mname, ret, plen - 1, ptyp);
				if (found != null) {
					valueCache[slot] = found;
					return found;
				}

				// The chain stops after java.lang.Object has been searched.
				if (lruns.getName().equals("java.lang.Object")) {
					break;
				}

				lruns = lruns.getSuperclass();
				if (lruns == null) {
					resolveClass(187942460719972L);
					break;
				}
			}

			Class itfOwner = resolvedRun;

			// This second pass checks each class's interfaces, with their superinterfaces, from
			// the owner upward.
			while(true) {
				Class[] itfs = itfOwner.getInterfaces();
				if (itfs != null) {
					for(int j = 0; j < itfs.length; ++j) {
						Method found = findMethodInHierarchy(itfs[j], mname, ret, plen - 1, ptyp);
						if (found != null) {
							valueCache[slot] = found;
							return found;
						}
					}
				}

				if (itfOwner.getName().equals("java.lang.Object")) {
					break;
				}

				itfOwner = itfOwner.getSuperclass();
				if (itfOwner == null) {
					itfOwner = resolveClass(187942460719972L);
				}
			}

			// When nothing matches, the message lists the owner, return type, name and parameter
			// types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(resolvedRun.getName()).append(' ').append(ret.getName()).append(' ').append(mname).append('(');

			for(int i = 0; i < plen - 1; ++i) {
				sb.append(ptyp[i].getName());
				if (i + 1 < plen - 1) {
					sb.append(", ");
				}
			}

			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * The decoded text is the owner id, a char 8, the field name, a char 8, then the field type
	 * id, with ids in base 36. Each class from the owner upward is checked for a declared field
	 * and then its interfaces, and the first match is cached. Reaching java.lang.Object without a
	 * match throws a RuntimeException naming owner, type and field.
	 */
	private static Field resolveField(long typeHandle) {
		int slot = decodeSlot(typeHandle);
		Object object = valueCache[slot];
		if (!(object instanceof String)) {
			return (Field)object;
		} else {
			String descriptor = stringCache[slot];
			int idx0 = descriptor.indexOf(8);
			Class resolvedOwner = resolveClass(Long.parseLong(descriptor.substring(0, idx0), 36));
			int idx1 = descriptor.indexOf(8, idx0 + 1);
			String fieldName = descriptor.substring(idx0 + 1, idx1);
			Class fieldType = resolveClass(Long.parseLong(descriptor.substring(idx1 + 1), 36));
			Class lruns = resolvedOwner;

			while(true) {
				Field found = findDeclaredField(lruns, fieldName, fieldType);
				if (found != null) {
					valueCache[slot] = found;
					return found;
				}

				Class[] itfs = lruns.getInterfaces();
				if (itfs != null) {
					for(int j = 0; j < itfs.length; ++j) {
						found = findFieldInHierarchy(itfs[j], fieldName, fieldType);
						if (found != null) {
							valueCache[slot] = found;
							return found;
						}
					}
				}

				if (lruns.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(resolvedOwner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				}

				lruns = lruns.getSuperclass();
				if (lruns == null) {
					lruns = resolveClass(187942460719972L);
				}
			}
		}
	}

	/**
	 * It has the same shape as bootstrap3: Lookup, String and MethodType in, CallSite out.
	 */
	private static MethodType bootstrapType1() {
		Class[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, ptypes);
	}

	/**
	 * The owner call takes a SyncTask and the packed long and returns nothing.
	 */
	private static MethodType invokeSiteType2() {
		Class[] ptypes = new Class[]{SyncTask.class, Long.TYPE};
		return MethodType.methodType(Void.TYPE, ptypes);
	}

	/**
	 * Works like bootstrapHandle0, but uses cell 2.
	 */
	private static MethodHandle bootstrapHandle1() {
		LinkageCache cache = (LinkageCache)LinkageCache.cells.get(2);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(2, MethodHandles.lookup().findStatic(WorkerLoop.class, "", bootstrapType1()), (LinkageError)null);
			} catch (ReflectiveOperationException ex) {
				cache = LinkageCache.keep(2, (Object)null, LinkageCache.failure(ex));
			} catch (LinkageError err) {
				cache = LinkageCache.keep(2, (Object)null, err);
			}
		}

		return (MethodHandle)cache.get();
	}

	/**
	 * On first use, builds the call site through bootstrapHandle1 and caches it, or its
	 * LinkageError, in cell 1. Each call then invokes the site's current target with the exact
	 * types (SyncTask, long)void. Any Throwable from the target is rethrown unwrapped.
	 */
	private static void invokeSite2(SyncTask owner, long handleId) {
		LinkageCache cache = (LinkageCache)LinkageCache.cells.get(1);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(1, LinkageCache.site(bootstrapHandle1(), MethodHandles.lookup(), "", invokeSiteType2()), (LinkageError)null);
			} catch (LinkageError err) {
				cache = LinkageCache.keep(1, (Object)null, err);
			}
		}

		try {
			((CallSite)cache.get()).getTarget().invokeExact(owner, handleId);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Slot 1 starts already resolved to Void.TYPE, with its text preset, so decodeSlot and
	 * resolveClass return it without work; the other three slots start as String entries.
	 */
	private static void initTables() {
		valueCache[0] = "";
		valueCache[1] = Void.TYPE;
		stringCache[1] = "java/lang/Void";
		valueCache[2] = "";
		valueCache[3] = "";
	}

	static {
		// This runs after valueCache's initializer, which appears earlier, and creates stringCache
		// before initTables writes to both arrays.
		stringCache = new String[4];
		initTables();
	}

	/**
	 * A write-once holder for a linked value, or for the LinkageError raised while linking it.
	 */
	private static final class LinkageCache {

		/**
		 * Cell 0 holds bootstrapHandle0's handle, cell 1 the call site from invokeSite2, and cell
		 * 2 bootstrapHandle1's handle.
		 */
		static final AtomicReferenceArray cells = new AtomicReferenceArray(3);
		final Object value;
		final LinkageError error;

		LinkageCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Stores only into an empty cell and returns whatever the cell then holds, so the first
		 * writer wins and later writers drop their own result.
		 */
		static LinkageCache keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, (Object)null, new LinkageCache(value, error));
			return (LinkageCache)cells.get(cell);
		}

		/**
		 * Rethrows the stored error on every call, so a failed link fails the same way each time.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * The bootstrap result must be a CallSite whose target type equals args[2]. Errors pass
		 * through unchanged, and other throwables become BootstrapMethodError, itself a
		 * LinkageError that invokeSite2 caches.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				} else {
					return result;
				}
			} catch (Error err) {
				throw err;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Needs a bootstrap that takes at least two parameters, the first a Lookup, and passes its
		 * result through identity on the class in args[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error err) {
				throw err;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Returns the cause when it is already a LinkageError. Otherwise it maps IllegalAccess,
		 * NoSuchMethod and NoSuchField exceptions to their Error counterparts, defaults to
		 * IncompatibleClassChangeError, and attaches the cause, or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError)ex.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
				if (ex instanceof IllegalAccessException) {
					error = new IllegalAccessError(ex.getMessage());
				}

				if (ex instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(ex.getMessage());
				}

				if (ex instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(ex.getMessage());
				}

				error.initCause(ex.getCause() == null ? ex : ex.getCause());
				return error;
			}
		}

		/**
		 * Uses the same unchecked rethrow as rethrowUnchecked, so Throwables from the call-site
		 * target reach callers unwrapped.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
