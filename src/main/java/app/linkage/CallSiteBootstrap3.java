/*
 * Resolves fields and methods at call-site link time from packed long descriptors, and runs a list
 * of ClassHook tasks. bootstrapCallSite gives a MutableCallSite a first target that gathers the
 * call's arguments into an array and hands them, with the lookup, site, name and type, to
 * invokeBootstrap. invokeBootstrap reads the trailing long, builds a direct handle through
 * createHandle, swaps that handle into the site and runs it once. Descriptor text is decoded per
 * slot into nameCache, and resolvedCache then holds a Class, Field or Method in place of the text.
 * Lazily built handles and call sites live in CallSiteCell.cells, where each slot is written at
 * most once.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CallSiteBootstrap3 {
    
    /**
     * Ordered list shared by runTasks and runChecks; the number reported by runChecks is a task's
     * 1-based position in this list.
     */
    protected List<ClassHook> tasks = new ArrayList<>();
    
    // Decodes the descriptor stored in the slot picked by the top bits of the key and caches it.
    private static int decodeStringSlot(long encoded) {
        // The unsigned shift keeps everything from bit 46 up, so the key must yield 0 to 4 to
        // index the five-slot caches. For example, a key in [2^46, 2^47) gives slot 1.
        int slot = (int) (encoded >>> (48 - 2));
        // A filled nameCache entry marks the slot as already decoded, so repeat calls return at
        // once.
        if (nameCache[slot] != null) return slot;
        // Slots that are null or already hold a resolved Class, Field or Method have nothing to
        // decode.
        if (!(resolvedCache[slot] instanceof String)) return slot;
        
        // Bits 42 to 47 give a six-bit index from 0 to 63, and the switch maps it to a base
        // offset. Index 63 is handled by the default branch.
        int seedIndex = (int) (encoded >>> (48 - 6) & 0x3F);
        int seedBase;
        switch (seedIndex) {
            case 0: seedBase = 47; break;
            case 1: seedBase = 23; break;
            case 2: seedBase = 61; break;
            case 3: seedBase = 44; break;
            case 4: seedBase = 1; break;
            case 5: seedBase = 7; break;
            case 6: seedBase = 42; break;
            case 7: seedBase = 2; break;
            case 8: seedBase = 16; break;
            case 9: seedBase = 18; break;
            case 10: seedBase = 49; break;
            case 11: seedBase = 20; break;
            case 12: seedBase = 11; break;
            case 13: seedBase = 28; break;
            case 14: seedBase = 48; break;
            case 15: seedBase = 63; break;
            case 16: seedBase = 26; break;
            case 17: seedBase = 8; break;
            case 18: seedBase = 56; break;
            case 19: seedBase = 25; break;
            case 20: seedBase = 4; break;
            case 21: seedBase = 37; break;
            case 22: seedBase = 24; break;
            case 23: seedBase = 12; break;
            case 24: seedBase = 54; break;
            case 25: seedBase = 34; break;
            case 26: seedBase = 52; break;
            case 27: seedBase = 35; break;
            case 28: seedBase = 32; break;
            case 29: seedBase = 10; break;
            case 30: seedBase = 57; break;
            case 31: seedBase = 29; break;
            case 32: seedBase = 53; break;
            case 33: seedBase = 41; break;
            case 34: seedBase = 6; break;
            case 35: seedBase = 22; break;
            case 36: seedBase = 45; break;
            case 37: seedBase = 36; break;
            case 38: seedBase = 19; break;
            case 39: seedBase = 38; break;
            case 40: seedBase = 17; break;
            case 41: seedBase = 39; break;
            case 42: seedBase = 21; break;
            case 43: seedBase = 59; break;
            case 44: seedBase = 30; break;
            case 45: seedBase = 27; break;
            case 46: seedBase = 58; break;
            case 47: seedBase = 51; break;
            case 48: seedBase = 3; break;
            case 49: seedBase = 31; break;
            case 50: seedBase = 33; break;
            case 51: seedBase = 5; break;
            case 52: seedBase = 13; break;
            case 53: seedBase = 55; break;
            case 54: seedBase = 9; break;
            case 55: seedBase = 14; break;
            case 56: seedBase = 40; break;
            case 57: seedBase = 0; break;
            case 58: seedBase = 60; break;
            case 59: seedBase = 62; break;
            case 60: seedBase = 50; break;
            case 61: seedBase = 46; break;
            case 62: seedBase = 15; break;
            default: seedBase = 43; break;
        }
        // Splits the low 42 bits into six 7-bit groups, most significant first: kb 0 reads bits 35
        // to 41 and kb 5 reads bits 0 to 6. Each group minus the base is wrapped into 0 to 127.
        // For example, a group of 10 with base 47 gives -37 + 128 = 91.
        int[] keyBytes = new int[6];
        for (int kb = 0; kb < 6; kb++) {
            int sevenBit = (int) (encoded >>> (5 - kb) * 7 & 0x7F);
            int k = sevenBit - seedBase;
            if (k < 0) k += 0x80;
            keyBytes[kb] = k;
        }
        
        String stored = (String) resolvedCache[slot];
        char[] chars = stored.toCharArray();
        // XORs each char with the keys in turn, cycling every six chars, so an 8-char string uses
        // keys 0 to 5 and then keys 0 and 1 again.
        for (int ci = 0; ci < chars.length; ci++) {
            int key = keyBytes[ci % keyBytes.length];
            // A zero key ends the pass, leaving that char and every later one unchanged.
            if (key == 0) break;
            chars[ci] = (char) (chars[ci] ^ key);
        }
        // Publishing the decoded text here is what makes the early return above work on the next
        // call.
        nameCache[slot] = new String(chars);
        return slot;
    }
    
    /**
     * Slots 0, 2, 3 and 4 start as strings, so they are decoded and resolved on first use. Slot 1
     * is pre-resolved to the primitive int class.
     */
    private static void initCaches() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        // Because resolvedCache already holds a Class for slot 1, resolveClass never passes this
        // name to Class.forName.
        nameCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }
    
    /**
     * description holds the call site's own arguments, with the packed descriptor as the last
     * element.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite csite, String typeTag, MethodType type, Object[] description) {
        try {
            long descriptor = (Long) description[description.length - 1];
            MethodHandle target = createHandle(caller, csite, typeTag, type, descriptor);
            // setTarget needs the exact site type, so the direct handle's parameter and return
            // types are cast to match it.
            MethodHandle casted = MethodHandles.explicitCastArguments(target, type);
            // From here on the site calls the direct handle, and this bootstrap path is not
            // entered again for this site.
            csite.setTarget(casted);
            // The first call still has to produce a result, so the gathered arguments, descriptor
            // included, are spread back onto the new handle and invoked once.
            MethodHandle spreader = target.asSpreader(Object[].class, description.length);
            return spreader.invoke(description);
        } catch (Throwable thr) {
            // Rethrows any throwable unchanged, checked ones included, without wrapping it.
            throw rethrowUnchecked(thr);
        }
    }
    
    // The first character of the tag selects which kind of member handle is looked up.
    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite csite, String typeTag, MethodType type, long descriptor) {
        MethodHandle result;
        Field field = null;
        Method method = null;
        try {
            // For fields, 'B' selects an instance getter, 'ß' an instance setter, 'U' a static
            // getter, and 'Ó' (reaching the inner default) a static setter. For methods, 'É'
            // selects a virtual lookup, 'á' a static lookup, and any other char a special lookup.
            switch (typeTag.charAt(0)) {
                case 'ß': case 'Ó': case 'B': case 'U':
                    field = resolveField(descriptor);
                    Class<?> declClass = field.getDeclaringClass();
                    String memberName = field.getName();
                    Class<?> memberType = field.getType();
                    switch (typeTag.charAt(0)) {
                        case 'B':
                            result = caller.findGetter(declClass, memberName, memberType);
                            break;
                        case 'ß':
                            result = caller.findSetter(declClass, memberName, memberType);
                            break;
                        case 'U':
                            result = caller.findStaticGetter(declClass, memberName, memberType);
                            break;
                        default:
                            result = caller.findStaticSetter(declClass, memberName, memberType);
                            break;
                    }
                    break;
                default:
                    method = resolveMethod(descriptor);
                    Class<?> cl = method.getDeclaringClass();
                    String name = method.getName();
                    MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    switch (typeTag.charAt(0)) {
                        case 'É':
                            result = caller.findVirtual(cl, name, mt);
                            break;
                        case 'á':
                            result = caller.findStatic(cl, name, mt);
                            break;
                        default:
                            // Uses the declaring class as the special caller, which the lookup
                            // succeeds on only if it has private access to that class.
                            result = caller.findSpecial(cl, name, mt, cl);
                            break;
                    }
            }
            // Adds an ignored long at the site's last parameter position so the handle accepts the
            // trailing descriptor. For example, a getter of type (Owner)Type becomes
            // (Owner,long)Type.
            return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
        } catch (Exception exc) {
            StringBuilder msg = new StringBuilder();
            msg.append(exc.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exc.toString());
            throw new RuntimeException(msg.toString());
        }
    }
    
    private static Method resolveMethod(long encoded) {
        int slot = decodeStringSlot(encoded);
        Object cached = resolvedCache[slot];
        if (!(cached instanceof String)) return (Method) cached;
        String raw = nameCache[slot];
        // The text is owner code, name, then one or more type codes, each ended by '\b', with the
        // codes read as base-36 longs for resolveClass.
        int startIndex = 0, stopIndex = raw.indexOf('\b');
        Class<?> classOwner = resolveClass(Long.parseLong(raw.substring(startIndex, stopIndex), 36));
        startIndex = stopIndex + 1;
        stopIndex = raw.indexOf('\b', startIndex);
        String methodName = raw.substring(startIndex, stopIndex);
        // Counts the '\b' marks from the one after the name to the end, starting at -1. For
        // "A\bN\bP\bR\b" that gives 2 type codes.
        int paramCount = -1;
        for (int i = stopIndex; i > -1; i = raw.indexOf('\b', i + 1))
            paramCount++;
        // The last type code is the return type, so the parameter array is one shorter than the
        // count.
        Class<?>[] paramTypes = new Class<?>[paramCount - 1];
        Class<?> retType = null;
        startIndex = stopIndex + 1;
        for (int pi = 0; pi < paramCount; pi++) {
            stopIndex = raw.indexOf('\b', startIndex);
            retType = resolveClass(Long.parseLong(raw.substring(startIndex, stopIndex), 36));
            // Every code passes through retType, but only the earlier ones are stored as
            // parameters, so retType ends as the last code.
            if (pi < paramTypes.length) paramTypes[pi] = retType;
            startIndex = stopIndex + 1;
        }
        // The first pass checks methods declared on the owner and each superclass up to
        // java.lang.Object.
        Class<?> searchClass = classOwner;
        while (true) {
            Method method = findDeclaredMethod(searchClass, methodName, retType, paramTypes.length, paramTypes);
            if (method != null) {
                resolvedCache[slot] = method;
                return method;
            }
            if (searchClass.getName().equals("java.lang.Object")) break;
            searchClass = searchClass.getSuperclass();
            // A null superclass (for an interface owner, for example) resolves the fixed
            // descriptor constant and ends this pass.
            if (searchClass == null) {
                resolveClass(252193528190628L);
                break;
            }
        }
        // The second pass walks the same class chain but searches each class's interfaces
        // depth-first.
        searchClass = classOwner;
        while (true) {
            Class<?>[] itfs = searchClass.getInterfaces();
            if (itfs != null) {
                for (int ii = 0; ii < itfs.length; ii++) {
                    Method method = findMethodInHierarchy(itfs[ii], methodName, retType, paramTypes.length, paramTypes);
                    if (method != null) {
                        resolvedCache[slot] = method;
                        return method;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object")) break;
            searchClass = searchClass.getSuperclass();
            // In this pass a null superclass is replaced by the class from the fixed descriptor,
            // and the loop runs on until a class named java.lang.Object is reached.
            if (searchClass == null) searchClass = resolveClass(252193528190628L);
        }
        // Reached only when both passes miss; the message lists the owner, return type, name and
        // parameter types.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(classOwner.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
        for (int pi = 0; pi < paramTypes.length; pi++) {
            sb.append(paramTypes[pi].getName());
            if (pi + 1 < paramTypes.length) sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }
    
    /**
     * Checks the interface itself, then recurses into its superinterfaces in getInterfaces order;
     * the first match found wins.
     */
    private static Method findMethodInHierarchy(Class<?> searchClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method method = findDeclaredMethod(searchClass, methodName, returnType, paramCount, paramTypes);
        if (method != null) return method;
        Class<?>[] itfs = searchClass.getInterfaces();
        if (itfs != null) {
            for (int ii = 0; ii < itfs.length; ii++) {
                method = findMethodInHierarchy(itfs[ii], methodName, returnType, paramCount, paramTypes);
                if (method != null) return method;
            }
        }
        return null;
    }
    
    /**
     * A candidate needs the same name, the identical return type and identical parameter types;
     * subtypes do not count. Among candidates, the first in getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(Class<?> searchClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method[] methods = searchClass.getDeclaredMethods();
        for (Method m : methods) {
            if (!m.getName().equals(methodName)) continue;
            boolean ok = true;
            if (m.getReturnType() != returnType) ok = false;
            Class<?>[] params = m.getParameterTypes();
            if (ok && params.length != paramCount) ok = false;
            for (int i = 0; ok && i < paramCount; i++) {
                if (params[i] != paramTypes[i]) ok = false;
            }
            if (ok) return m;
        }
        return null;
    }
    
    private static Field resolveField(long encoded) {
        int slot = decodeStringSlot(encoded);
        Object cached = resolvedCache[slot];
        if (!(cached instanceof String)) return (Field) cached;
        String raw = nameCache[slot];
        // Field text is owner code '\b' name '\b' type code, and the type code runs to the end of
        // the string with no closing mark.
        int startIndex = 0, stopIndex = raw.indexOf('\b');
        Class<?> classOwner = resolveClass(Long.parseLong(raw.substring(startIndex, stopIndex), 36));
        startIndex = stopIndex + 1;
        stopIndex = raw.indexOf('\b', startIndex);
        String fieldName = raw.substring(startIndex, stopIndex);
        startIndex = stopIndex + 1;
        Class<?> fieldType = resolveClass(Long.parseLong(raw.substring(startIndex), 36));
        Class<?> searchClass = classOwner;
        // At each class, declared fields are checked first, then fields reachable through that
        // class's interfaces, and only then the superclass.
        while (true) {
            Field field = findDeclaredField(searchClass, fieldName, fieldType);
            if (field != null) {
                resolvedCache[slot] = field;
                return field;
            }
            Class<?>[] interfaces = searchClass.getInterfaces();
            if (interfaces != null) {
                for (int ii = 0; ii < interfaces.length; ii++) {
                    Field interfaceField = findFieldInHierarchy(interfaces[ii], fieldName, fieldType);
                    if (interfaceField != null) {
                        resolvedCache[slot] = interfaceField;
                        return interfaceField;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object")) break;
            searchClass = searchClass.getSuperclass();
            // As in resolveMethod, a null superclass is replaced by the class from the fixed
            // descriptor, and the walk ends only at java.lang.Object.
            if (searchClass == null) searchClass = resolveClass(252193528190628L);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(classOwner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
    }
    
    private static Field findFieldInHierarchy(Class<?> searchClass, String fieldName, Class<?> fieldType) {
        Field field = findDeclaredField(searchClass, fieldName, fieldType);
        if (field != null) return field;
        Class<?>[] interfaces = searchClass.getInterfaces();
        if (interfaces != null) {
            for (int ii = 0; ii < interfaces.length; ii++) {
                Field interfaceField = findFieldInHierarchy(interfaces[ii], fieldName, fieldType);
                if (interfaceField != null) return interfaceField;
            }
        }
        return null;
    }
    
    /**
     * Both the name and the exact field type must match; a field with the right name but a
     * different type is skipped.
     */
    private static Field findDeclaredField(Class<?> searchClass, String fieldName, Class<?> fieldType) {
        Field[] fields = searchClass.getDeclaredFields();
        for (Field field : fields) {
            boolean ok = true;
            if (!field.getName().equals(fieldName)) ok = false;
            if (field.getType() != fieldType) ok = false;
            if (ok) return field;
        }
        return null;
    }
    
    /**
     * On first use of a string slot, loads the class by its decoded name and stores the Class in
     * place of the text. Load failures become a RuntimeException that carries only the exception's
     * text.
     */
    private static Class<?> resolveClass(long encoded) {
        Class<?> result = null;
        int slot = decodeStringSlot(encoded);
        Object cached = resolvedCache[slot];
        try {
            if (cached instanceof String) {
                result = Class.forName(nameCache[slot]);
                resolvedCache[slot] = result;
                return result;
            }
        } catch (Exception exc) {
            throw new RuntimeException(exc.toString());
        }
        result = (Class<?>) cached;
        return result;
    }

    /**
     * Runs the tasks in list order, and an exception from any task stops the rest.
     */
    public void runTasks() {
        Iterator iterator = this.tasks.iterator();
        while (iterator.hasNext()) {
            ((ClassHook) iterator.next()).run();
        }
    }

    public void runChecks() {
        try {
            // Skipped tasks still advance the counter, so the reported number is the task's list
            // position, not its run order.
            int ord = 0;
            for (ClassHook task : this.tasks) {
                ord++;
                if (!task.isSkipped()) {
                    int fail = 0;
                    try {
                        task.prepare();
                        task.execute();
                        task.verify();
                        // getResult is read only after all three phases succeed; a nonzero value
                        // means the task failed.
                        fail = task.getResult();
                    } catch (Throwable th) {
                        // A throw from any phase counts as failure -1 and is logged with the
                        // task's target name before being reported.
                        fail = -1;
                        AppController.log(decodeString0(5955, 338198773713898L) + task.getTarget().getName());
                        AppController.reportError(th);
                    }
                    if (fail != 0) {
                        // The reason string combines the failure code and the task's position.
                        String reason = fail + decodeString1(5956, 338198773713898L) + ord;
                        try {
                            // The alert is shown only when a notifier exists; otherwise the
                            // failure is recorded only through the log and report calls above.
                            if (AppController.current.getNotifier() != null) {
                                AppController.current.getNotifier().show(decodeString2(5957, 338198773713898L), decodeString3(5958, 338198773713898L) + reason + decodeString4(5959, 338198773713898L), AlertKind.ALERT, 30000L, true);
                            }
                        } catch (Throwable th) {
                            // A throw while showing the alert leaves the loop and is rethrown
                            // unchecked by the outer catch, so later tasks are not checked.
                            throw asThrowable(th);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

	/**
	 * Holds the outcome of one lazy link step, which is either a value or the LinkageError raised
	 * while making it.
	 */
	private static final class CallSiteCell {
		/**
		 * Slots 0 and 2 to 5 hold the call sites behind decodeString0 to decodeString4, slot 1
		 * holds the bootstrapCallSite handle, and slot 6 holds the invokeBootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);

		final Object value;
		final LinkageError error;

		CallSiteCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first writer to a null slot wins. A racing thread drops its own cell and adopts
		 * the stored one, so all callers share one outcome.
		 */
		static CallSiteCell keep(int index, Object value, LinkageError error) {
			CallSiteCell next = new CallSiteCell(value, error);
			if (!cells.compareAndSet(index, null, next)) {
				next = cells.get(index);
			}
			return next;
		}

		/**
		 * A stored failure is thrown again on every call, so a failed link is never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] is the requested MethodType. The bootstrap must return a CallSite whose
		 * target has exactly that type.
		 */
		static Object newCallSite(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * The bootstrap must take a Lookup first and at least two parameters. Its result is then
		 * cast through an identity handle on the class given as arguments[2].
		 */
		static Object newConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Reuses a LinkageError cause if there is one. Otherwise it maps access, missing-method
		 * and missing-field exceptions to the matching error, and anything else to
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			// The cause is the underlying cause when present, otherwise the reflective exception
			// itself.
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		/**
		 * Lets a checked throwable leave a method that declares none, through an unchecked generic
		 * cast.
		 */
		static <T extends Throwable> RuntimeException rethrowLinked(Throwable error) throws T {
			throw (T) error;
		}
	}

    /**
     * Both arrays are indexed by slot, so every decoded slot must fall in 0 to 4.
     */
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] nameCache = new String[5];

    static {
		// Runs after the arrays above are created, because static initializers run in text order;
		// placed before them, initCaches would find null arrays.
		initCaches();
	}

	/**
	 * Returns its argument unchanged so the caller can throw it directly.
	 */
	private static Throwable asThrowable(Throwable error) {
		return error;
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
		throw (T) error;
	}

	/**
	 * The site's first target gathers all call arguments into an Object[] and prepends the lookup,
	 * the site, the name and the type, which routes the first call into invokeBootstrap.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle invoker = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
			MethodHandle prepared = MethodHandles.insertArguments(invoker, 0, lookup, site, name, type);
			// invokeBootstrap returns Object, so the return type is cast to whatever the site type
			// expects.
			MethodHandle metadataSafe = MethodHandles.explicitCastArguments(prepared, type);
			site.setTarget(metadataSafe);
			return site;
		} catch (Exception cause) {
			// Linking failures are wrapped in a RuntimeException with the name and type in the
			// message and the original exception as its cause.
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), cause);
		}
	}

	/**
	 * Looks up the handle for bootstrapCallSite's signature once and caches it in slot 1. A lookup
	 * failure is cached as a LinkageError and thrown on every later call.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCell cell = CallSiteCell.cells.get(1);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap3.class, "", bootstrapCallSiteType()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(1, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Does the same as bootstrapHandle for the invokeBootstrap signature, using slot 6.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		CallSiteCell cell = CallSiteCell.cells.get(6);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(6, MethodHandles.lookup().findStatic(CallSiteBootstrap3.class, "", invokeBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallSiteCell.keep(6, null, CallSiteCell.failure(error));
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(6, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * (Lookup, String, MethodType) returning CallSite, which is the shape bootstrapCallSite has.
	 */
	private static MethodType bootstrapCallSiteType() {
		Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, which matches
	 * invokeBootstrap.
	 */
	private static MethodType invokeBootstrapType() {
		Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * (int, long) returning String; this is the site type for every decodeStringN call, and it
	 * matches their invokeExact calls exactly.
	 */
	private static MethodType stringBootstrapType() {
		Class<?>[] parameters = new Class<?>[]{
                int.class,
                long.class
        };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Links a call site in slot 0 on first use and invokes its target with (index, encoded). A
	 * link failure stays cached, and every later call throws it again.
	 */
	private static String decodeString0(int index, long encoded) {
		CallSiteCell cell = CallSiteCell.cells.get(0);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(0, CallSiteCell.newCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringBootstrapType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the static call shape (int,long)String to equal the target type,
			// which newCallSite has already checked.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, encoded);
		} catch (Throwable error) {
			// Rethrows whatever the target throws without wrapping it.
			throw CallSiteCell.rethrowLinked(error);
		}
	}

	/**
	 * Same scheme as decodeString0, using cell slot 2.
	 */
	private static String decodeString1(int index, long encoded) {
		CallSiteCell cell = CallSiteCell.cells.get(2);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(2, CallSiteCell.newCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringBootstrapType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, encoded);
		} catch (Throwable error) {
			throw CallSiteCell.rethrowLinked(error);
		}
	}

	/**
	 * Same scheme as decodeString0, using cell slot 3.
	 */
	private static String decodeString2(int index, long encoded) {
		CallSiteCell cell = CallSiteCell.cells.get(3);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(3, CallSiteCell.newCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringBootstrapType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, encoded);
		} catch (Throwable error) {
			throw CallSiteCell.rethrowLinked(error);
		}
	}

	/**
	 * Same scheme as decodeString0, using cell slot 4.
	 */
	private static String decodeString3(int index, long encoded) {
		CallSiteCell cell = CallSiteCell.cells.get(4);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(4, CallSiteCell.newCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringBootstrapType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, encoded);
		} catch (Throwable error) {
			throw CallSiteCell.rethrowLinked(error);
		}
	}

	/**
	 * Same scheme as decodeString0, using cell slot 5.
	 */
	private static String decodeString4(int index, long encoded) {
		CallSiteCell cell = CallSiteCell.cells.get(5);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(5, CallSiteCell.newCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringBootstrapType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, encoded);
		} catch (Throwable error) {
			throw CallSiteCell.rethrowLinked(error);
		}
	}
}
