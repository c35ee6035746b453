/*
 * A string option whose getter reports the current profile's link id and whose setter finds a
 * profile by UUID or by name and attaches it to the owning ConfigStore. The rest is static
 * resolution machinery: a packed long id picks a slot, decodeName turns that slot's stored string
 * into text, and loadClass, resolveField and resolveMethod parse that text and cache the reflected
 * Class, Field or Method back into the same slot. Call sites built by bootstrapSite start out
 * routed through bootstrapInvoke, which resolves a field or method handle for the id and relinks
 * the site to it. CallLinkage keeps lazily created handles and sites in write-once cells, storing
 * a LinkageError in place of the value when creation fails.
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

class SessionUuidHolder extends StringOption {
    /**
     * Per-slot cache: a String entry means the slot is not resolved yet. After the first lookup it
     * is replaced by a Class, Field or Method, and the loaders treat any non-String entry as the
     * finished result.
     */
    private static final Object[] resolvedCache;
    /**
     * Decoded text per slot; a non-null entry makes decodeName return at once without decoding
     * again.
     */
    private static final String[] names;
    /**
     * Store that setUuid attaches a found profile to; it is set once in the constructor.
     */
    final ConfigStore owner;
    @Override
    public String getUuidString() {
        // When the current profile has no link id, the profile name plus a suffix produced by
        // siteString is logged, and an empty string is returned instead of throwing.
        Host2 host = AppController.current.getProfiles().getCurrent();
        UUID linkId = host.getLinkId();
        if (linkId != null) return linkId.toString();
        AppController.log(host.getName() + siteString(4252, 332838367821345L));
        return "";
    }
    @Override
    public void setUuid(String uuidStr) {
        super.setUuid(uuidStr);
        if (StringDecoder.isUuid(uuidStr)) {
            Host2 host = AppController.current.getProfiles().find(UUID.fromString(uuidStr));
            if (host != null) ConfigStore.attachHost(this.owner, host);
        } else {
            Host2 host = AppController.current.getProfiles().find(uuidStr);
            if (host != null) ConfigStore.attachHost(this.owner, host);
        }
    }
static {
        // Both arrays must exist before initConstants writes into them, which is why they are
        // created first in this block.
        resolvedCache = new Object[5];
        names = new String[5];
        initConstants();
    }

/**
 * Slot 1 is seeded as already resolved (int.class plus its preset name), so decodeName and
 * loadClass return it without any decoding. The other slots start as String entries.
 */
private static void initConstants() {

Object[] compoundArray = resolvedCache;

compoundArray[0] = "";

compoundArray[1] = int.class;
String[] nameArray = names;

nameArray[1] = "java/lang/Integer";

compoundArray[2] = "";

compoundArray[3] = "";

compoundArray[4] = "";

}

/**
 * The slot index comes from the bits above 45 of id. Bits 42 to 47 pick an offset from the switch.
 * Six 7-bit groups, read from bit 35 downward, each minus that offset modulo 128, form a repeating
 * XOR pattern over the stored string's characters. The decoded text goes into names, and the slot
 * index is returned.
 */
private static int decodeName(long id) {
        int index = (int) (id >>> 46);
        // Already decoded, so the stored string must not be XORed a second time.
        if (names[index] != null) return index;
        Object cached = resolvedCache[index];
        // The slot has been replaced by a resolved object, so there is no string left to decode.
        if (!(cached instanceof String)) return index;
        char[] chars;
        int key;
		switch ((int) (id >>> 7 * 6 & 63L)) {
		    case 0: key = 10; break;
		    case 1: key = 50; break;
		    case 2: key = 27; break;
		    case 3: key = 32; break;
		    case 4: key = 36; break;
		    case 5: key = 31; break;
		    case 6: key = 53; break;
		    case 7: key = 63; break;
		    case 8: key = 14; break;
		    case 9: key = 9; break;
		    case 10: key = 8; break;
		    case 11: key = 20; break;
		    case 12: key = 15; break;
		    case 13: key = 1; break;
		    case 14: key = 2; break;
		    case 15: key = 39; break;
		    case 16: key = 43; break;
		    case 17: key = 57; break;
		    case 18: key = 56; break;
		    case 19: key = 60; break;
		    case 20: key = 61; break;
		    case 21: key = 6; break;
		    case 22: key = 51; break;
		    case 23: key = 17; break;
		    case 24: key = 62; break;
		    case 25: key = 41; break;
		    case 26: key = 49; break;
		    case 27: key = 16; break;
		    case 28: key = 55; break;
		    case 29: key = 54; break;
		    case 30: key = 38; break;
		    case 31: key = 45; break;
		    case 32: key = 48; break;
		    case 33: key = 19; break;
		    case 34: key = 24; break;
		    case 35: key = 47; break;
		    case 36: key = 4; break;
		    case 37: key = 21; break;
		    case 38: key = 18; break;
		    case 39: key = 34; break;
		    case 40: key = 26; break;
		    case 41: key = 46; break;
		    case 42: key = 28; break;
		    case 43: key = 11; break;
		    case 44: key = 12; break;
		    case 45: key = 52; break;
		    case 46: key = 58; break;
		    case 47: key = 22; break;
		    case 48: key = 23; break;
		    case 49: key = 40; break;
		    case 50: key = 0; break;
		    case 51: key = 30; break;
		    case 52: key = 29; break;
		    case 53: key = 33; break;
		    case 54: key = 44; break;
		    case 55: key = 3; break;
		    case 56: key = 5; break;
		    case 57: key = 37; break;
		    case 58: key = 7; break;
		    case 59: key = 13; break;
		    case 60: key = 25; break;
		    case 61: key = 42; break;
		    case 62: key = 59; break;
		    default: key = 35;
		}
        // Six 7-bit XOR keys are taken from the low bits of the id, offset by the selected key.
        int[] xorKeys = new int[6];
        int shift = 7 * 5;
        for (int k = 0; k < 6; k++) {
            xorKeys[k] = (int) ((id >>> shift) & 127) - key;
            // Negative results wrap into 0..127; for example, a group value of 5 minus an offset
            // of 10 gives -5, which becomes 123.
            if (xorKeys[k] < 0) xorKeys[k] += 128;
            shift -= 7;
        }
        chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int xor = xorKeys[i % xorKeys.length];
            // A zero key ends decoding, and the remaining characters keep their stored values.
            if (xor == 0) break;
            chars[i] = (char) (chars[i] ^ xor);
        }
        names[index] = new String(chars);
        return index;
    }

/**
 * The decoded name is passed to Class.forName and the Class is cached in the slot, so later calls
 * return it directly. A load failure is rethrown as a RuntimeException that carries only the
 * original exception's text.
 */
private static Class loadClass(long id) {
        RuntimeException exception = null;
        int index = decodeName(id);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String name = names[index];
            try {
                Class cls = Class.forName(name);
                resolvedCache[index] = cls;
                return cls;
            } catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            }
        } else {
            return (Class) cached;
        }
    }

/**
 * The decoded text holds three '\b'-separated parts: the owner class id, the field name and the
 * field type id. Both ids are base-36 longs resolved through loadClass. At each class from the
 * owner up the superclass chain, declared fields are checked first, then that class's interfaces
 * recursively. A match needs the exact name and the identical type.
 */
private static Field resolveField(long id) {
        int index = decodeName(id);
        Object cached = resolvedCache[index];
        String fieldName;
        if (cached instanceof String) {
            String raw = names[index];
            int sep = raw.indexOf('\b');
            // Base 36 parsing means, for example, that the part "z" becomes id 35 and "10" becomes
            // id 36.
            Class ownerClass = loadClass(Long.parseLong(raw.substring(0, sep), 36));
            int pos = sep + 1;
            sep = raw.indexOf('\b', pos);
            fieldName = raw.substring(pos, sep);
            pos = sep + 1;
            Class fieldType = loadClass(Long.parseLong(raw.substring(pos), 36));
            Class current = ownerClass;
            while (true) {
                Field found = matchField(current, fieldName, fieldType);
                if (found != null) {
                    resolvedCache[index] = found;
                    return found;
                }
                Class[] interfaces = current.getInterfaces();
                Field result;
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        result = searchField(interfaces[i], fieldName, fieldType);
                        if (result != null) {
                            resolvedCache[index] = result;
                            return result;
                        }
                    }
                }
                // The walk stops only after java.lang.Object has been checked, and at that point
                // it throws with the owner, type and name in the message.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException").append(" in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = loadClass(250874816668528L);
                }
			}
        } else {
            return (Field) cached;
        }
    }

/**
 * After the owner id and the name come type ids that each end with '\b': the parameter types, and
 * last the return type. For example, "O\bN\bP\bR\b" counts 2 types, giving one parameter P and
 * return type R. The superclass chain is searched first; a second pass then checks the interfaces
 * of each class in that chain.
 */
private static Method resolveMethod(long id) {
        int index = decodeName(id);
        Object cached = resolvedCache[index];
        String methodName;
        if (cached instanceof String) {
            String raw = names[index];
            int sep = raw.indexOf('\b');
            Class ownerClass = loadClass(Long.parseLong(raw.substring(0, sep), 36));
            int pos = sep + 1;
            sep = raw.indexOf('\b', pos);
            methodName = raw.substring(pos, sep);
            // Count the remaining separators: parameter types followed by the return type.
            int count = -1;
            pos = sep;
            int next;
            do {
                count++;
                pos++;
            } while ((pos = raw.indexOf('\b', pos)) > -1);
            // Every counted type except the last becomes a parameter, so the array is sized count
            // - 1.
            Class[] paramTypes = new Class[count - 1];
            Class returnType = null;
            sep++;
            for (int k = 0; k < count; k++) {
                next = raw.indexOf('\b', sep);
                Class cls = loadClass(Long.parseLong(raw.substring(sep, next), 36));
                if (k < paramTypes.length) paramTypes[k] = cls;
                else returnType = cls;
                sep = next + 1;
            }
            Class current = ownerClass;
            Method result;
            while (true) {
                result = matchMethod(current, methodName, returnType, paramTypes.length, paramTypes);
                if (result != null) {
                    resolvedCache[index] = result;
                    return result;
                }
                // The first pass ends at java.lang.Object, or when getSuperclass returns null.
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) {
                    loadClass(250874816668528L);
                    break;
                }
            }
            // The second pass restarts from the owner and checks each level's interfaces
            // recursively through searchMethod.
            current = ownerClass;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    int i;
                    for (i = 0; i < interfaces.length; i++) {
                        result = searchMethod(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                        if (result != null) {
                            resolvedCache[index] = result;
                            return result;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) {
                    current = loadClass(250874816668528L);
                }
            }
            // The message lists the owner, return type, name and parameter type names, so a failed
            // lookup can be told apart from other runtime errors.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int k = 0; k < paramTypes.length; k++) {
                sb.append(paramTypes[k].getName());
                if (k + 1 < paramTypes.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) cached;
        }
    }

/**
 * Only fields declared directly on cls are checked, and the type must be the identical Class, so a
 * subtype or a boxed type does not match.
 */
private static Field matchField(Class cls, String fieldName, Class fieldType) {
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.getName().equals(fieldName) && field.getType() == fieldType) return field;
        }
        return null;
    }

/**
 * The return type and each parameter are compared by identity, in order, so an int parameter never
 * matches Integer; the first declared match wins.
 */
private static Method matchMethod(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
                Class[] params = m.getParameterTypes();
                if (params.length == paramCount) {
                    int j;
                    for (j = 0; j < paramCount && params[j] == paramTypes[j]; j++);
                    if (j >= paramCount) return m;
                }
            }
        }
        return null;
    }

/**
 * Depth-first search: cls itself first, then each superinterface in declaration order.
 */
private static Field searchField(Class cls, String fieldName, Class fieldType) {
        Field found = matchField(cls, fieldName, fieldType);
        if (found != null) return found;
        Class[] interfaces = cls.getInterfaces();
        Field result;
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = searchField(interfaces[i], fieldName, fieldType);
                if (result != null) return result;
            }
        }
        return null;
    }

/**
 * Same depth-first order as searchField, applied to methods.
 */
private static Method searchMethod(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method found = matchMethod(cls, methodName, returnType, paramCount, paramTypes);
        if (found != null) return found;
        Class[] interfaces = cls.getInterfaces();
        Method result;
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = searchMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                if (result != null) return result;
            }
        }
        return null;
    }

/**
 * The initial target collects all call arguments into an Object[] and prepends lookup, site, name
 * and type, so the first call goes through the handle from invokeHandle, whose type matches
 * bootstrapInvoke. That handle then relinks the site.
 */
private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, siteName, type), type));
            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(siteName).append(" : ")
                    .append(type.toString()).toString(), ex);
        }
    }

/**
 * The handle is created lazily in cell 2. A lookup failure is stored as a LinkageError and
 * rethrown by get on every later call.
 */
private static MethodHandle invokeHandle() {
        CallLinkage cell = CallLinkage.cells.get(2);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(SessionUuidHolder.class, "", invokeType());
                cell = CallLinkage.keep(2, handle, null);
            } catch (ReflectiveOperationException ex) {
                cell = CallLinkage.keep(2, null, CallLinkage.failure(ex));
            } catch (LinkageError ex) {
                cell = CallLinkage.keep(2, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

/**
 * The last argument is the Long id. The resolved handle is installed as the site target, so later
 * calls skip this path, and is then invoked on the current arguments. Any throwable is rethrown
 * unwrapped through sneakyThrow.
 */
private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String siteName, MethodType type, Object[] args) {
        try {
            Long key = (Long) args[args.length - 1];
            MethodHandle target = createMethodHandle(lookup, callSite, siteName, type, key);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

/**
 * The first character of siteName selects the kind of handle. Four specific characters pick a
 * field getter, setter, static getter or static setter via resolveField. Any other character
 * resolves a method: one character gives a virtual handle, another a static handle, and all the
 * rest use findSpecial with the owner as caller.
 */
private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String siteName, MethodType type, long id) {
        char opcode = siteName.charAt(0);
        MethodHandle ret = null;
        Field fld = null;
        Method meth = null;

        java.lang.invoke.MethodHandle result;
        try {
            MethodHandle base;
            if (opcode != '\u00c8' && opcode != '\u0048' && opcode != '\u0069' && opcode != '\u0062') {
                meth = resolveMethod(id);
                Class owner = meth.getDeclaringClass();
                String callName = meth.getName();
                MethodType sig = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());
                if (opcode == '\u006d') {
                    base = lookup.findVirtual(owner, callName, sig);
                } else if (opcode == '\u0042') {
                    base = lookup.findStatic(owner, callName, sig);
                } else {
                    base = lookup.findSpecial(owner, callName, sig, owner);
                }
            } else {
                fld = resolveField(id);
                Class owner = fld.getDeclaringClass();
                String fieldName = fld.getName();
                Class fieldType = fld.getType();
                if (opcode == '\u00c8') {
                    base = lookup.findGetter(owner, fieldName, fieldType);
                } else if (opcode == '\u0048') {
                    base = lookup.findSetter(owner, fieldName, fieldType);
                } else if (opcode == '\u0069') {
                    base = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    base = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            }

            // The site type ends with the long id, so an ignored trailing long parameter is added
            // to make the handle accept the site's full argument list.
            base = MethodHandles.dropArguments(base, type.parameterCount() - 1, Long.TYPE);
            result = base;
        } catch (Exception ex) {
            StringBuilder msg = new StringBuilder();
            msg.append(ex.getClass().getName()).append(" : ").append(fld != null ? fld.toString() : (meth != null ? meth.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(msg.toString());
        }

        return result;
    }

/**
 * Value, id and className go to StringOption; owner is kept for setUuid.
 */
SessionUuidHolder(ConfigStore owner, Object value, String id, String className) {
        super(value, id, className);
        this.owner = owner;
    }

/**
 * Three write-once cells: 0 holds the call site used by siteString, 1 the bootstrap handle, and 2
 * the invoke handle. Each cell holds either a value or the error from creating it.
 */
private static final class CallLinkage {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs the entry only into an empty cell, and the cell's current content
		 * is returned, so a losing concurrent caller uses the winner's entry.
		 */
		static CallLinkage keep(int id, Object value, LinkageError error) {
			CallLinkage entry = new CallLinkage(value, error);
			cells.compareAndSet(id, null, entry);
			return cells.get(id);
		}

		/**
		 * A stored error is rethrown on every access, not just the first.
		 */
		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * The bootstrap result must be a CallSite whose target type equals the MethodType in
		 * args[2]. An Error passes through unchanged; any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object... args) {
			try {
				Object obj = handle.invokeWithArguments(args);
				if (!(obj instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) obj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return obj;
			} catch (Error error) {
				throw error;
			} catch (Throwable th) {
				throw new BootstrapMethodError(th);
			}
		}

		/**
		 * The handle must take a Lookup first and at least two parameters. Its result goes through
		 * an identity handle for the class in args[2], so it is converted to that type or the call
		 * fails.
		 */
		static Object constant(MethodHandle handle, Object... args) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object value = handle.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(value);
			} catch (Error error) {
				throw error;
			} catch (Throwable th) {
				throw new BootstrapMethodError(th);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise
		 * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
		 * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e0) {
			if (e0.getCause() instanceof LinkageError) return (LinkageError) e0.getCause();
			LinkageError ret = new IncompatibleClassChangeError(e0.getMessage());
			if (e0 instanceof IllegalAccessException) {
				ret = new IllegalAccessError(e0.getMessage());
			}
			if (e0 instanceof NoSuchMethodException) {
				ret = new NoSuchMethodError(e0.getMessage());
			}
			if (e0 instanceof NoSuchFieldException) {
				ret = new NoSuchFieldError(e0.getMessage());
			}
			ret.initCause(e0.getCause() == null ? e0 : e0.getCause());
			return ret;
		}

		/**
		 * The unchecked cast lets any throwable escape without being declared; the
		 * RuntimeException return type only lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}

/**
 * Same unchecked rethrow as CallLinkage.pass, used by bootstrapInvoke.
 */
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

/**
 * The call site in cell 0 is linked lazily through siteBootstrap and CallLinkage.site. invokeExact
 * needs the exact (int, long) to String type, which siteType supplies.
 */
private static String siteString(int key, long id) {
			CallSite site;
			CallLinkage holder = CallLinkage.cells.get(0);
			if (holder == null) {
				try {
					site = (CallSite) CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", siteType());
					holder = CallLinkage.keep(0, site, null);
				} catch (LinkageError err) {
					holder = CallLinkage.keep(0, null, err);
				}
			}

			try {
				return (String) ((CallSite) holder.get()).getTarget().invokeExact(key, id);
			} catch (Throwable th) {
				throw CallLinkage.pass(th);
			}
		}

/**
 * Same lazy, write-once pattern as invokeHandle, using cell 1.
 */
private static MethodHandle siteBootstrap() {
			CallLinkage handle = CallLinkage.cells.get(1);
			if (handle == null) {
				try {
					MethodHandles.Lookup lookup = MethodHandles.lookup();
					MethodHandle handle0 = lookup.findStatic(SessionUuidHolder.class, "", bootstrapType());
					handle = CallLinkage.keep(1, handle0, null);
				} catch (ReflectiveOperationException ex) {
					handle = CallLinkage.keep(1, null, CallLinkage.failure(ex));
				} catch (LinkageError err) {
					handle = CallLinkage.keep(1, null, err);
				}
			}

			return (MethodHandle) handle.get();
		}

/**
 * The (Lookup, String, MethodType) to CallSite shape that CallLinkage.site invokes.
 */
private static MethodType bootstrapType() {
			Class[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
			return MethodType.methodType(CallSite.class, args);
		}

private static MethodType siteType() {
			Class[] args = new Class[]{Integer.TYPE, Long.TYPE};
			return MethodType.methodType(String.class, args);
		}

/**
 * Matches bootstrapInvoke's parameters; the trailing Object[] receives the collected call
 * arguments.
 */
private static MethodType invokeType() {
		Class<?>[] args = new Class[5];
		args[0] = MethodHandles.Lookup.class;
		args[1] = MutableCallSite.class;
		args[2] = String.class;
		args[3] = MethodType.class;
		args[4] = Object[].class;
		return MethodType.methodType(Object.class, args);
	}
}
