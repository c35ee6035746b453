/*
 * Resolves fields and methods at run time from packed long keys and links them into invokedynamic
 * call sites. A key picks one of five table slots. decodeSlot turns that slot's encoded text into
 * a name, and resolveClass, resolveField and resolveMethod parse the name and cache the reflected
 * Class, Field or Method back into the same slot. bootstrap builds a mutable call site whose first
 * call resolves a direct member handle and installs it as the site's target. CallLinkage caches
 * lazily created bootstrap handles and sites, and the public helpers at the end serve runtime
 * flags and key names.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.input.Keyboard;

public class ReflectionBootstrap {

    private static RenderException unwrapFault(RenderException m) { return m; }
    
    /**
     * Decoded text per slot, filled lazily by decodeSlot; a non-null entry tells later calls to
     * skip decoding.
     */
    private static final String[] names = new String[5];

    /**
     * Per-slot state shared by the resolvers: an encoded String until first use, then the Class,
     * Field or Method it resolves to. That is why each resolver tests instanceof String before
     * parsing.
     */
    private static final Object[] cells = new Object[5];

    static {
        // The tables must be filled before any key lookup, because decodeSlot and the resolvers
        // index cells and names directly.
        initTables();
    }

    /**
     * Matches only fields declared directly on owner, by exact name and identical type; inherited
     * fields are left to the callers' walks. Returns null when nothing matches.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int k = 0; k < fields.length; k++) {
            Field f = fields[k];
            if (f.getName().equals(name) && (f.getType() == type)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Exact-signature lookup among owner's declared methods: the name, the return type and each of
     * the first argc parameter classes must be identical, with no widening or subtype matching.
     */
    private static Method findMethodIn(Class owner, String name, Class ret, int argc, Class[] args) {
        Method[] methods = owner.getDeclaredMethods();
        for (int k = 0; k < methods.length; k++) {
            Method m = methods[k];
            if (!m.getName().equals(name) || (m.getReturnType() != ret)) {
                continue;
            }
            Class[] margs = m.getParameterTypes();
            if (margs.length != argc) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < argc; i++) {
                if (margs[i] != args[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return m;
            }
        }
        return null;
    }

    /**
     * Depth-first search: owner's own declared methods first, then each superinterface in
     * declaration order, recursing into their superinterfaces; the first match wins. Superclasses
     * are not visited here.
     */
    private static Method findMethodDeep(Class owner, String name, Class ret, int argc, Class[] args) {
        Method m = findMethodIn(owner, name, ret, argc, args);
        if (m != null) {
            return m;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethodDeep(ifaces[i], name, ret, argc, args);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodDeep, applied to fields, so a field declared on an
     * interface is found from any class that lists that interface.
     */
    private static Field findFieldDeep(Class owner, String name, Class type) {
        Field f = findField(owner, name, type);
        if (f != null) {
            return f;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findFieldDeep(ifaces[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    // The top bits of the key select the slot; the lower bits hold the XOR deltas for its encoded name.
    private static int decodeSlot(long key) {
        // Shifting right by 46 leaves the top 18 bits, and they must fall in 0 to 4, or the array
        // access throws ArrayIndexOutOfBoundsException.
        int slot = (int) (key >>> 46);
        if (names[slot] != null) {
            return slot;
        }
        Object cell = cells[slot];
        if (cell instanceof String) {
            // Bits 42 to 47 form a 6-bit selector (0 to 63) into the fixed table below, which
            // gives the base subtracted from every delta group; selector 63 takes the default
            // branch.
            long mask = key >>> 42 & 63;
            int base;
            switch ((int) mask) {
                case 0:
                    base = 31;
                    break;
                case 1:
                    base = 44;
                    break;
                case 2:
                    base = 30;
                    break;
                case 3:
                    base = 11;
                    break;
                case 4:
                    base = 38;
                    break;
                case 5:
                    base = 40;
                    break;
                case 6:
                    base = 5;
                    break;
                case 7:
                    base = 1;
                    break;
                case 8:
                    base = 36;
                    break;
                case 9:
                    base = 33;
                    break;
                case 10:
                    base = 22;
                    break;
                case 11:
                    base = 8;
                    break;
                case 12:
                    base = 47;
                    break;
                case 13:
                    base = 0;
                    break;
                case 14:
                    base = 55;
                    break;
                case 15:
                    base = 28;
                    break;
                case 16:
                    base = 27;
                    break;
                case 17:
                    base = 49;
                    break;
                case 18:
                    base = 29;
                    break;
                case 19:
                    base = 16;
                    break;
                case 20:
                    base = 14;
                    break;
                case 21:
                    base = 24;
                    break;
                case 22:
                    base = 56;
                    break;
                case 23:
                    base = 48;
                    break;
                case 24:
                    base = 60;
                    break;
                case 25:
                    base = 12;
                    break;
                case 26:
                    base = 21;
                    break;
                case 27:
                    base = 35;
                    break;
                case 28:
                    base = 6;
                    break;
                case 29:
                    base = 18;
                    break;
                case 30:
                    base = 34;
                    break;
                case 31:
                    base = 61;
                    break;
                case 32:
                    base = 25;
                    break;
                case 33:
                    base = 43;
                    break;
                case 34:
                    base = 63;
                    break;
                case 35:
                    base = 2;
                    break;
                case 36:
                    base = 37;
                    break;
                case 37:
                    base = 53;
                    break;
                case 38:
                    base = 54;
                    break;
                case 39:
                    base = 39;
                    break;
                case 40:
                    base = 26;
                    break;
                case 41:
                    base = 3;
                    break;
                case 42:
                    base = 62;
                    break;
                case 43:
                    base = 4;
                    break;
                case 44:
                    base = 20;
                    break;
                case 45:
                    base = 10;
                    break;
                case 46:
                    base = 45;
                    break;
                case 47:
                    base = 57;
                    break;
                case 48:
                    base = 46;
                    break;
                case 49:
                    base = 9;
                    break;
                case 50:
                    base = 50;
                    break;
                case 51:
                    base = 42;
                    break;
                case 52:
                    base = 59;
                    break;
                case 53:
                    base = 15;
                    break;
                case 54:
                    base = 13;
                    break;
                case 55:
                    base = 32;
                    break;
                case 56:
                    base = 52;
                    break;
                case 57:
                    base = 41;
                    break;
                case 58:
                    base = 58;
                    break;
                case 59:
                    base = 23;
                    break;
                case 60:
                    base = 51;
                    break;
                case 61:
                    base = 7;
                    break;
                case 62:
                    base = 17;
                    break;
                default:
                    base = 19;
                    break;
            }
            // The low 42 bits hold six 7-bit groups, read most significant first. Group i sits at
            // shift (5 - i) * 7, so i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6. Each
            // delta is (group - base) mod 128; group 10 with base 31 gives -21, corrected to 107.
            int[] deltas = new int[6];
            for (int i = 0; i < deltas.length; i++) {
                int shift = (deltas.length - 1 - i) * 7;
                int span = (int) (key >>> shift & 127);
                int delta = span - base;
                if (delta < 0) {
                    delta += 128;
                }
                deltas[i] = delta;
            }
            char[] chars = ((String) cell).toCharArray();
            // Character i is XORed with delta i mod 6, cycling through the six deltas. The first
            // zero delta ends decoding and leaves that character and every later one as stored.
            for (int i = 0; i < chars.length; i++) {
                int delta = deltas[i % deltas.length];
                if (delta == 0) {
                    break;
                }
                chars[i] = (char) (chars[i] ^ delta);
            }
            // Cached so later keys for this slot return at the top check without decoding again; a
            // slot whose cell is not a String gets no name here.
            names[slot] = new String(chars);
        }
        return slot;
    }

    /**
     * The initial target puts lookup, site, name and type ahead of the call's own arguments, which
     * asCollector packs into one Object[] sized to the site's parameter count.
     * explicitCastArguments then adapts the generic Object-returning handle to the exact site
     * type. So the first call through the site reaches the handle from bootstrapHandleA with the
     * site itself in hand, letting it retarget the site.
     */
    private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = MethodHandles.insertArguments(bootstrapHandleA().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return site;
        } catch (Exception e) {
            // Failures while building the target are rethrown with the name and type added to the
            // message and the original as cause.
            throw new RuntimeException(" : " + name + " : " + type.toString(), e);
        }
    }

    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite setter, String name, MethodType type, long key) {
        // The first character of the name selects the operation: 'R' instance getter, code 205
        // instance setter, code 170 static getter, 'v' static setter. Any other character means a
        // method: 'D' virtual, code 222 static, and the rest special invocation with owner as the
        // caller class.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh;
            if (kind == 'R' || kind == 205 || kind == 170 || kind == 'v') {
                field = resolveField(key);
                Class iface = field.getDeclaringClass();
                String fname = field.getName();
                Class ftype = field.getType();
                if (kind == 'R') {
                    mh = lookup.findGetter(iface, fname, ftype);
                } else {
                    if (kind == 205) {
                        mh = lookup.findSetter(iface, fname, ftype);
                    } else {
                        if (kind == 170) {
                            mh = lookup.findStaticGetter(iface, fname, ftype);
                        } else {
                            mh = lookup.findStaticSetter(iface, fname, ftype);
                        }
                    }
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String mname = method.getName();
                // The lookup type comes from the reflected signature, so the handle matches
                // exactly the method resolveMethod found.
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'D') {
                    mh = lookup.findVirtual(owner, mname, mtype);
                } else {
                    if (kind == 222) {
                        mh = lookup.findStatic(owner, mname, mtype);
                    } else {
                        mh = lookup.findSpecial(owner, mname, mtype, owner);
                    }
                }
            }
            // The site's type carries the key as its final long parameter, which the member does
            // not take. dropArguments inserts an ignored long at that position so the handle
            // accepts the full site argument list; a getter (Owner)T at a site (Owner,long)T
            // becomes (Owner,long)T and discards the long.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The message names the exception class, then the member resolved so far (the field if
            // any, else the method, else a null marker), then the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object bootstrapInvoke(Lookup lookup, MutableCallSite setter, String name, MethodType type, Object[] arrayArgs) {
        try {
            // The packed key is the last call argument, boxed as Long by the collector; a site
            // whose last argument is not a long fails here with ClassCastException.
            long key = ((Long) arrayArgs[arrayArgs.length - 1]).longValue();
            MethodHandle mh = resolveHandle(lookup, setter, name, type, key);
            // Retargeting before invoking means only the first call per site pays for resolution,
            // and later calls go straight to the member handle.
            setter.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // The current call still needs its result, so the same arguments, trailing key
            // included, are spread into the new handle, which ignores the key.
            return mh.asSpreader(Object[].class, arrayArgs.length).invoke(arrayArgs);
        } catch (Throwable thr) {
            Throwable t = thr;
            // Rethrown as is, so the caller sees the member's own exception, checked or not,
            // rather than a wrapper.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * T is erased, so the cast is unchecked and any Throwable propagates without being declared;
     * the RuntimeException return type only lets callers write throw at the call site.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 1 gets a ready Class plus a names entry, so decodeSlot returns at once and resolveClass
     * hands back the primitive int class without calling Class.forName.
     */
    private static void initTables() {
        cells[0] = "'\r}";
        cells[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cells[2] = "";
        cells[3] = "";
        cells[4] = "";
    }

    /**
     * Loads the class named by the slot's decoded text once and caches the Class in cells; a slot
     * that already holds a Class returns it directly.
     */
    private static Class resolveClass(long key) {
        int slot = decodeSlot(key);
        Object cell = cells[slot];
        try {
            if (cell instanceof String) {
                cell = Class.forName(names[slot]);
                cells[slot] = cell;
            }
        } catch (Exception e) {
            // Rethrown unchecked, with the loading exception's text as the only message.
            throw new RuntimeException(e.toString());
        }
        return (Class) cell;
    }

    /**
     * The decoded text is laid out as ownerKey, char 8, field name, char 8, typeKey. Both keys are
     * written in base 36 and fed back through resolveClass, so a field description points at other
     * slots; a key segment "1z" parses to 1 * 36 + 35 = 71.
     */
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object cell = cells[slot];
        if (cell instanceof String) {
            String encoded = names[slot];
            int sep = encoded.indexOf(8);
            Class owner = resolveClass(Long.parseLong(encoded.substring(0, sep), 36));
            int start = sep + 1;
            sep = encoded.indexOf(8, start);
            String fname = encoded.substring(start, sep);
            Class ftype = resolveClass(Long.parseLong(encoded.substring(sep + 1), 36));
            Class k = owner;
            // Walks owner and its superclasses. At each level it checks the fields declared there,
            // then that level's interfaces in depth, and it stops after java.lang.Object has been
            // checked. The first hit is cached in the slot.
            while (true) {
                Field f = findField(k, fname, ftype);
                if (f != null) {
                    cells[slot] = f;
                    return f;
                }
                Class[] ifaces = k.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findFieldDeep(ifaces[i], fname, ftype);
                        if (f != null) {
                            cells[slot] = f;
                            return f;
                        }
                    }
                }
                if (k.getName().equals("java.lang.Object")) {
                    break;
                }
                k = k.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types, so the walk goes
                // on from the class resolved from a fixed key.
                if (k == null) {
                    k = resolveClass(257016572585193L);
                }
            }
            // Reached only when the walk ends at java.lang.Object without a match.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ftype.getName()).append(' ').append(fname);
            throw new RuntimeException(sb.toString());
        }
        return (Field) cell;
    }

    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object cell = cells[slot];
        if (cell instanceof String) {
            String encoded = names[slot];
            int sep = encoded.indexOf(8);
            Class owner = resolveClass(Long.parseLong(encoded.substring(0, sep), 36));
            int start = sep + 1;
            sep = encoded.indexOf(8, start);
            String mname = encoded.substring(start, sep);
            // number of separator-terminated type entries after the name (parameters, then return type)
            int count = -1;
            // Counting starts at the separator after the name. With two parameters, that separator
            // and the three that end the entries make four, giving a count of 3 and an argc of 2.
            for (int idx = sep; idx > -1; idx = encoded.indexOf(8, idx + 1)) {
                count++;
            }
            int argc = count - 1;
            Class[] args = new Class[argc];
            Class ret = null;
            int pos = sep + 1;
            // Every entry is resolved into ret, and the first argc also go into args, so after the
            // loop ret holds the last entry, the return type.
            for (int i = 0; i < count; i++) {
                sep = encoded.indexOf(8, pos);
                ret = resolveClass(Long.parseLong(encoded.substring(pos, sep), 36));
                if (i < argc) {
                    args[i] = ret;
                }
                pos = sep + 1;
            }
            // First pass: declared methods only, up the superclass chain to java.lang.Object; a
            // null superclass resolves the fixed-key class and ends this pass.
            Class k = owner;
            while (true) {
                Method method = findMethodIn(k, mname, ret, argc, args);
                if (method != null) {
                    cells[slot] = method;
                    return method;
                }
                if (k.getName().equals("java.lang.Object")) {
                    break;
                }
                k = k.getSuperclass();
                if (k == null) {
                    resolveClass(257016572585193L);
                    break;
                }
            }
            // Second pass: for each class in the same chain, its interfaces are searched
            // depth-first. Because every superclass is checked before any interface, a class
            // method wins over an interface method with the same signature.
            Class k2 = owner;
            while (true) {
                Class[] ifaces = k2.getInterfaces();
                if (ifaces != null) {
                    for (int j = 0; j < ifaces.length; j++) {
                        Method m = findMethodDeep(ifaces[j], mname, ret, argc, args);
                        if (m != null) {
                            cells[slot] = m;
                            return m;
                        }
                    }
                }
                if (k2.getName().equals("java.lang.Object")) {
                    break;
                }
                k2 = k2.getSuperclass();
                if (k2 == null) {
                    k2 = resolveClass(257016572585193L);
                }
            }
            // The message spells out the signature as owner, return type, name and the
            // comma-separated parameter class names.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(mname).append('(');
            for (int i2 = 0; i2 < argc; i2++) {
                sb.append(args[i2].getName());
                if (i2 + 1 < argc) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cell;
    }

    /**
     * Thread-shared, write-once cache of linkage outcomes in three indexed slots: 0 for the handle
     * from bootstrapHandleA, 1 for the string call site, 2 for the handle from bootstrapHandleB.
     * Each entry holds either a value or the LinkageError that creating it raised.
     */
    private static final class CallLinkage {
    	private static final AtomicReferenceArray<CallLinkage> slots = new AtomicReferenceArray<CallLinkage>(3);

    	private final Object value;
    	private final LinkageError error;
    	private CallLinkage(Object value, LinkageError error) {
    		this.value = value;
    		this.error = error;
    	}

    	private static CallLinkage keep(int cell, Object value, LinkageError error) {
    		// compareAndSet from null stores only the first finished attempt; a thread that lost
    		// the race returns the winner's entry, so every caller sees one outcome.
    		slots.compareAndSet(cell, null, new CallLinkage(value, error));
    		return slots.get(cell);
    	}

    	/**
    	 * A cached failure is rethrown on every access, so a slot that failed to link keeps
    	 * failing with the same error instead of retrying.
    	 */
    	private Object get() {
    		if (error != null) {
    			throw error;
    		}
    		return value;
    	}

    	/**
    	 * Runs a bootstrap handle with (lookup, name, type) arguments and checks that the result
    	 * is a CallSite whose target type equals arguments[2], the requested type. Errors pass
    	 * through, and any other throwable, including a failed check, is wrapped in
    	 * BootstrapMethodError.
    	 */
    	private static Object site(MethodHandle bootstrap, Object... arguments) {
    		Object made;
    		try {
    			made = bootstrap.invokeWithArguments(arguments);
    			if (!(made instanceof CallSite)) {
    				throw new ClassCastException();
    			}
    			if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
    				throw new WrongMethodTypeException();
    			}
    		} catch (Error thrown) {
    			throw thrown;
    		} catch (Throwable thrown) {
    			throw new BootstrapMethodError(thrown);
    		}
    		return made;
    	}

    	/**
    	 * Requires at least two parameters with Lookup first, then passes the bootstrap result
    	 * through identity for the class in arguments[2]. That casts the result to the class, so a
    	 * mismatch throws ClassCastException, which is wrapped like any other non-Error.
    	 */
    	private static Object constant(MethodHandle bootstrap, Object... arguments) {
    		try {
    			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
    				throw new BootstrapMethodError();
    			}
    			return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    		} catch (Error thrown) {
    			throw thrown;
    		} catch (Throwable thrown) {
    			throw new BootstrapMethodError(thrown);
    		}
    	}

    	/**
    	 * Maps a reflective failure to a linkage error: a LinkageError cause is returned as is.
    	 * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
    	 * their Error counterparts, and anything else becomes IncompatibleClassChangeError.
    	 */
    	private static LinkageError failure(ReflectiveOperationException thrown) {
    		if (thrown.getCause() instanceof LinkageError) {
    			return (LinkageError) thrown.getCause();
    		}
    		LinkageError failure = new IncompatibleClassChangeError(thrown.getMessage());
    		if (thrown instanceof IllegalAccessException) {
    			failure = new IllegalAccessError(thrown.getMessage());
    		}
    		if (thrown instanceof NoSuchMethodException) {
    			failure = new NoSuchMethodError(thrown.getMessage());
    		}
    		if (thrown instanceof NoSuchFieldException) {
    			failure = new NoSuchFieldError(thrown.getMessage());
    		}
    		// The new error's cause is the underlying cause if there is one, else the reflective
    		// exception itself.
    		failure.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    		return failure;
    	}

    	/**
    	 * Same erased-cast rethrow as rethrowUnchecked, used inside the linkage helpers.
    	 */
    	private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    		throw (T) thrown;
    	}
    }

    /**
     * Creates the handle in slot 0 on first use: a static method of this class with the type from
     * bootstrapTypeA. Lookup failures are converted by failure and cached as well, so later calls
     * rethrow them.
     */
    private static MethodHandle bootstrapHandleA() {
    	CallLinkage cell = CallLinkage.slots.get(0);
    	if (cell == null) {
    		try {
    			cell = CallLinkage.keep(0, MethodHandles.lookup().findStatic(ReflectionBootstrap.class, "", bootstrapTypeA()), null);
    		} catch (ReflectiveOperationException ex) {
    			cell = CallLinkage.keep(0, null, CallLinkage.failure(ex));
    		} catch (LinkageError err) {
    			cell = CallLinkage.keep(0, null, err);
    		}
    	}
    	return (MethodHandle) cell.get();
    }

    /**
     * The shape bootstrap expects: lookup, site, name and site type, then the call's collected
     * arguments, returning Object.
     */
    private static MethodType bootstrapTypeA() {
        Class[] params = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Links slot 1 once, by running the bootstrapHandleB handle through site with type (int,
     * long)String, then invokes the site's target with id and key.
     */
    private static String invokeStringSite(int id, long key) {
    	CallLinkage cell = CallLinkage.slots.get(1);
    	if (cell == null) {
    		try {
    			cell = CallLinkage.keep(1, CallLinkage.site(bootstrapHandleB(), MethodHandles.lookup(), "", stringSiteType()), null);
    		} catch (LinkageError err) {
    			cell = CallLinkage.keep(1, null, err);
    		}
    	}
    	try {
    		// invokeExact needs the call's symbolic type to equal the target's exactly, which the
    		// (String) cast and the int and long arguments supply; changing either throws
    		// WrongMethodTypeException.
    		return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
    	} catch (Throwable thrown) {
    		// pass rethrows the target's failure unchanged, checked or not.
    		throw CallLinkage.pass(thrown);
    	}
    }

    /**
     * Same lazy pattern as bootstrapHandleA, but using slot 2 and the three-argument bootstrap
     * shape from bootstrapTypeB.
     */
    private static MethodHandle bootstrapHandleB() {
    	CallLinkage cell = CallLinkage.slots.get(2);
    	if (cell == null) {
    		try {
    			cell = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ReflectionBootstrap.class, "", bootstrapTypeB()), null);
    		} catch (ReflectiveOperationException ex) {
    			cell = CallLinkage.keep(2, null, CallLinkage.failure(ex));
    		} catch (LinkageError err) {
    			cell = CallLinkage.keep(2, null, err);
    		}
    	}
    	return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapTypeB() {
        Class[] params = new Class[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Must match the exact types used at the invokeExact call in invokeStringSite.
     */
    private static MethodType stringSiteType() {
        Class[] params = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Stays null until the first getRuntime call fills it, then is reused.
     */
    private static Runtime cachedRuntime = null;

    /**
     * Fetches the runtime from the Registry2 instance once. A null result is not cached, so the
     * registry is asked again on the next call.
     */
    public static Runtime getRuntime() {
        try {
            if (cachedRuntime == null) {
                cachedRuntime = Registry2.getInstance().getRuntime();
            }
            return cachedRuntime;
        } catch (RenderException m) { throw unwrapFault(m); }
    }

    /**
     * Each call goes through getRuntime, so after the first call the cached runtime answers.
     */
    public static boolean isFlagSet(int index) {
        Runtime r = getRuntime();
        return r.isEnabled(index);
    }

    public static String getKeyName(int key) {
        if (key < 0) {
            // Negative keys are named by a fixed string from the string site followed by key +
            // 100, so -98 gives that prefix followed by 2.
            return invokeStringSite(7730, 299158988745156L) + (key + 100);
        } else {
            try {
                // At a cached value of 35 or more, the key code itself is the character, so 65
                // gives "A"; below that, LWJGL's Keyboard table supplies the name.
                if (Config3.getCachedValue() >= 35) {
                    return String.valueOf((char) key);
                }
            } catch (RenderException m) { throw unwrapFault(m); }
            return Keyboard.getKeyName(key);
        }
    }
}
