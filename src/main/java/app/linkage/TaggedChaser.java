/*
 * A widget that places a small swatch label beside a text caption, plus static support that turns
 * encoded table entries into classes, fields and methods and links call sites to them at run time.
 * The constructor builds both children and gets the caption text from siteName, which calls
 * through a call site built once and kept in Linkage.cells. A site made by bootstrap sends its
 * first call through a collector of bootstrapType's shape; runBootstrap and createHandle then pick
 * a field or method handle from the first character of the site name and retarget the site.
 * Entries are decoded on demand by decodeName, and each resolved object replaces its string in the
 * shared cache array.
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
 * paint positions the two children; all other members are static and shared by every instance.
 */
class TaggedChaser extends CallbackWidget {
	/**
	 * Square swatch at the left edge, vertically centred by paint.
	 */
	private final Label tag;
	/**
	 * Caption placed to the right of the swatch, spanning the widget's full height.
	 */
	private final TextLabel6 caption;

/**
 * Decoded entry strings by index; a slot stays null until decodeName fills it.
 */
private static final String[] names;
/**
 * Per index, either the still-encoded String or the Class, Method or Field it resolved to; the
 * resolve methods swap the string for the object on first use.
 */
private static final Object[] cache;

static { names = new String[5]; cache = new Object[5]; initTables(); }

/**
 * Matches a declared field of this class only, by equal name and identical type; returns null so
 * callers can walk supertypes themselves.
 */
private static Field findDeclaredField(Class cls, String name, Class type) {
    for (Field field: cls.getDeclaredFields()) {
        if (field.getName().equals(name) && field.getType() == type)
            return field;
    }
    return null;
}


/**
 * The initial target collects every call argument into an Object[] and prepends lookup, site, name
 * and type, which gives the five-parameter bootstrapType shape; explicitCastArguments adapts the
 * Object result and boxed arguments back to the site's own type.
 */
private static CallSite bootstrap(MethodHandles.Lookup lookup, String dummy, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);

    try {
        MethodHandle handle = bootstrapHandle();
        // Collect all call arguments into one array.
        handle = handle.asCollector(Object[].class, type.parameterCount());
        // Insert the caller's information as the leading parameters.
        handle = MethodHandles.insertArguments(handle, 0, lookup, site, dummy, type);
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
    } catch (Exception x) {
        throw new RuntimeException(" : " + dummy + " : " + type.toString(), x);
    }

    return site;
}
/**
 * Decodes the index, and if the cache still holds a String, loads the class by its decoded name
 * and caches it. Example: index 1 is seeded with int.class by initTables, so it returns int.class
 * without calling Class.forName.
 */
private static Class resolveClass(long decrypt) {
    Class value = null;
    int idx = decodeName(decrypt);
    Object o = cache[idx];
    try {
        if (o instanceof String) {
            value = Class.forName(names[idx]);
            cache[idx] = value;
            return value;
        }
    } catch (Exception x) {
        // Only the message text is kept; the original exception is not attached as a cause.
        throw new RuntimeException(x.toString());
    }
    value = (Class) o;
    return value;
}
/**
 * The decoded entry is separated by char 8: the owner class key in base 36, the method name, then
 * one base-36 class key per parameter and finally the return type key, each key ending in a
 * separator.
 */
private static Method resolveMethod(long l) {
    int idx = decodeName(l);
    Object val = cache[idx];

    if (val instanceof String) {
        String nameString = names[idx];
        int startPos = nameString.indexOf(0x8);
        Class owner = resolveClass(Long.parseLong(nameString.substring(0, startPos), 36));
        startPos++;
        int endPos = nameString.indexOf(0x8, startPos);
        String methodName = nameString.substring(startPos, endPos);

        // Counts the separators after the method name; since every type key ends with one, the
        // count is parameters plus one. Example: two keys after the name give paramCount 2, a
        // one-element paramTypes and one return type.
        int paramCount = -1;
        int pos = endPos;
        do {
            paramCount++;
            pos++;
        } while((pos = nameString.indexOf(0x8, pos)) > -1);
        Class[] paramTypes = new Class[paramCount - 1];
        Class returnType = null;
        Class cls;
        pos = endPos + 1;
        for (int i = 0; i < paramCount; i++) {
            int nextPos = nameString.indexOf(0x8, pos);
            cls = resolveClass(Long.parseLong(nameString.substring(pos, nextPos), 36));
            // The last key read is the return type, not a parameter.
            if (i < paramCount - 1)
                paramTypes[i] = cls;
            else
                returnType = cls;
            pos = nextPos + 1;
        }

        // Try finding the method in the owner class and its superclasses
        cls = owner;
        // Walks the owner and its superclasses with exact signature matching up to
        // java.lang.Object.
        Method meth;
        do {
            meth = findDeclaredMethod(cls, methodName, returnType, paramCount - 1, paramTypes);
            if (meth != null) {
                cache[idx] = meth;
                return meth;
            }
            if (cls.getName().equals("java.lang.Object"))
                break;
            cls = cls.getSuperclass();
            // No superclass, as for an interface owner: a fixed class key is resolved and the
            // superclass walk ends.
            if (cls == null) {
                resolveClass(264649283171460L);
                break;
            }
        } while(true);

        // Try finding the method in the implemented interfaces.
        cls = owner;
        // Second pass: for each class in the chain, searches its interfaces and their
        // superinterfaces depth first.
        do {
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    meth = findMethodRecursive(ifaces[i], methodName, returnType, paramCount - 1, paramTypes);
                    if (meth != null) {
                        cache[idx] = meth;
                        return meth;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object"))
                break;
            cls = cls.getSuperclass();
            // When the chain runs out of superclasses, the walk continues from the class the fixed
            // key resolves to.
            if (cls == null)
                cls = resolveClass(264649283171460L);
        } while(true);
        // Reached only when both passes fail; the message lists owner, return type, name and
        // parameter types.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        int i = 0;
        while (i < paramCount - 1) {
            sb.append(paramTypes[i].getName());
            if (++i < paramCount - 1)
                sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    } else {
        return (Method)val;
    }
}
/**
 * Both children are created before addChildren; the caption text comes from siteName rather than a
 * literal.
 */
public TaggedChaser(Registry3 dep, Task ta) {
        super(ta);

        tag = new Label(dep.getSwatchStyle(), 6.0f, 6.0f, Palette.DEFAULT);
        caption = new TextLabel6(dep.getLabelStyle(), siteName(8044, 318285573180020L),
                50.0, 0.8, Palette.DEFAULT, false);

		setActive(true);
		addChildren(caption, tag);
	}
	/**
	 * Checks this type's declared fields, then recurses depth first into its interfaces;
	 * superclasses are left to the caller.
	 */
	private static Field findFieldRecursive(Class cls, String name, Class type) {
		Field field = findDeclaredField(cls, name, type);
		if (field != null)
			return field;
		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
				field = findFieldRecursive(ifaces[i], name, type);
				if (field != null)
					return field;
			}
		}
		return null;
	}
/**
 * Requires equal name, identical return type, equal parameter count and identical parameter types,
 * with no assignability; the first match in getDeclaredMethods order wins.
 */
private static Method findDeclaredMethod(Class cls, String name, Class retType, int paramCount, Class[] paramTypes) {
    for (Method meth: cls.getDeclaredMethods()) {
        if (!meth.getName().equals(name) || meth.getReturnType() != retType)
            continue;
        Class[] params = meth.getParameterTypes();
        if (params.length != paramCount)
            continue;
        boolean found = true;
        for (int i = 0; i < paramCount; i++) {
            if (params[i] != paramTypes[i]) {
                found = false;
                break;
            }
        }
        if (found)
            return meth;
    }
    return null;
}
/**
 * Entry layout is owner key, separator, field name, separator, then the type key running to the
 * end of the string with no trailing separator.
 */
private static Field resolveField(long l) {
    int idx = decodeName(l);
    Object val = cache[idx];
    if (val instanceof String) {
        String nameString = names[idx];
        int startPos = nameString.indexOf(0x8);
        Class owner = resolveClass(Long.parseLong(nameString.substring(0, startPos), 36));
        startPos++;
        int endPos = nameString.indexOf(0x8, startPos);
        String fieldName = nameString.substring(startPos, endPos);
        startPos = endPos + 1;
        Class type = resolveClass(Long.parseLong(nameString.substring(startPos), 36));

        Class myClass = owner;
        Field field;

        // At each class: its declared fields first, then its interfaces recursively, then its
        // superclass.
        do {
            field = findDeclaredField(myClass, fieldName, type);
            if (field != null) {
                cache[idx] = field;
                return field;
            }
            // Try finding the field in the implemented interfaces
            Class[] ifaces = myClass.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Class cls = ifaces[i];
                    field = findFieldRecursive(cls, fieldName, type);
                    if (field != null) {
                        cache[idx] = field;
                        return field;
                    }
                }
            }
            // java.lang.Object is tested only after its own fields and interfaces were searched,
            // so the error comes once the whole chain is exhausted.
            if (myClass.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            }
            myClass = myClass.getSuperclass();
            if (myClass == null)
                myClass = resolveClass(264649283171460L);
        } while(true);
    } else
        return (Field)val;
}
/**
 * Index 1 is pre-resolved and given a name, so decodeName returns it at once and resolveClass
 * skips Class.forName.
 */
private static void initTables() {
    cache[0] = "";
    cache[1] = int.class;
    names[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
}
/**
 * Declared methods first, then superinterfaces depth first, returning the first exact match.
 */
private static Method findMethodRecursive(Class cls, String name, Class retType, int paramCount, Class[] paramTypes) {
	Method meth = findDeclaredMethod(cls, name, retType, paramCount, paramTypes);
	if (meth != null)
		return meth;
	Class[] ifaces = cls.getInterfaces();
	if (ifaces != null) {
		for (int i = 0; i < ifaces.length; i++) {
			meth = findMethodRecursive(ifaces[i], name, retType, paramCount, paramTypes);
			if (meth != null)
				return meth;
		}
	}
	return null;
}

		/**
		 * Children are laid out after the base paint. Example: y 100, height 30, swatch height 6
		 * puts the swatch at 100 + 15 - 3 = 112.
		 */
		@Override
	public void paint() {
		super.paint();

		tag.setX(getX() + 10.0);
		tag.setY(getY() + getHeight() / 2.0 - tag.getHeight() / 2.0);

		caption.setHeight(getHeight());
		caption.setX(tag.getX() + tag.getWidth() + 5.0);
		caption.setY(getY());
	}
/**
 * The last collected argument is the long key. The site is retargeted before this first call
 * completes, so later calls skip this path; the first call itself is finished by spreading the
 * collected arguments into the new handle.
 */
private static Object runBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String dummy, MethodType type, Object[] objects) {
    try {
        MethodHandle real = createHandle(lookup, site, dummy, type, ((Long) objects[objects.length - 1]));
        site.setTarget(MethodHandles.explicitCastArguments(real, type));
        return real.asSpreader(Object[].class, objects.length).invoke(objects);
    } catch (Throwable t) {
        throw rethrow(t);
    }
}
/**
 * The first character of the site name chooses instance or static getter or setter for fields, or
 * virtual, static or special invocation for methods; the long key names the member.
 */
private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String dummy, MethodType type, long l) {
    char kind = dummy.charAt(0);
    MethodHandle ret = null;
    Field f = null;
    Method m = null;
    try {
        switch (kind) {
            case 'k': // Object field getter
            case '\u00f0': // Object field setter
            case 'F': // Static field getter
            case '\u00da': { // Static field setter
                // Lookup a field
                f = resolveField(l);

                Class dc = f.getDeclaringClass();
                String name = f.getName();
                Class fieldType = f.getType();

                if (kind == 'k')
                    ret = lookup.findGetter(dc, name, fieldType);
                else if (kind == '\u00f0')
                    ret = lookup.findSetter(dc, name, fieldType);
                else if (kind == 'F')
                    ret = lookup.findStaticGetter(dc, name, fieldType);
                else
                    ret = lookup.findStaticSetter(dc, name, fieldType);
                break;
            }
            default: {
                // Lookup a method
                m = resolveMethod(l);
                Class dc = m.getDeclaringClass();
                String name = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                // Any other method kind falls to findSpecial with the declaring class as the
                // special caller.
                if (kind == '\u00cb') // Virtual method call
                    ret = lookup.findVirtual(dc, name, mt);
                else if (kind == '\u00de') // Static method call
                    ret = lookup.findStatic(dc, name, mt);
                else
                    ret = lookup.findSpecial(dc, name, mt, dc);
                break;
            }
        }
        // Accept and ignore the trailing long key argument.
        return MethodHandles.dropArguments(ret, type.parameterCount() - 1, long.class);
    }
    catch (Exception x) {
        // The message holds the exception class, the member if one was resolved, and the exception
        // text; the cause is not chained.
        StringBuilder sb = new StringBuilder();
        sb.append(x.getClass().getName()).append(" : ");
        if (f != null)
            sb.append(f.toString());
        else if (m != null)
            sb.append(m.toString());
        else
            sb.append(" null ");
        sb.append(" : ");
        sb.append(x.toString());
        throw new RuntimeException(sb.toString());
    }
}
/**
 * The top 18 bits give the table index. Decoding happens once per index, and only while the cache
 * slot still holds a String.
 */
private static int decodeName(long name) {
    int idx = (int)(name >>> 46);
    if (names[idx] != null)
        return idx;

    Object nameData = cache[idx];
    if (!(nameData instanceof String))
        return idx;

    // Bits 42 to 47 select an offset that is subtracted from each key group.
    int id = (int)((name >>> 42) & 0x3F);
    int decrypt;
    switch (id) {
        case 0: decrypt = 47; break;
        case 1: decrypt = 21; break;
        case 2: decrypt = 41; break;
        case 3: decrypt = 36; break;
        case 4: decrypt = 19; break;
        case 5: decrypt = 26; break;
        case 6: decrypt = 12; break;
        case 7: decrypt = 63; break;
        case 8: decrypt = 23; break;
        case 9: decrypt = 56; break;
        case 10: decrypt = 30; break;
        case 11: decrypt = 18; break;
        case 12: decrypt = 55; break;
        case 13: decrypt = 10; break;
        case 14: decrypt = 13; break;
        case 15: decrypt = 60; break;
        case 16: decrypt = 46; break;
        case 17: decrypt = 8; break;
        case 18: decrypt = 25; break;
        case 19: decrypt = 24; break;
        case 20: decrypt = 3; break;
        case 21: decrypt = 4; break;
        case 22: decrypt = 11; break;
        case 23: decrypt = 40; break;
        case 24: decrypt = 20; break;
        case 25: decrypt = 44; break;
        case 26: decrypt = 15; break;
        case 27: decrypt = 52; break;
        case 28: decrypt = 58; break;
        case 29: decrypt = 61; break;
        case 30: decrypt = 28; break;
        case 31: decrypt = 5; break;
        case 32: decrypt = 6; break;
        case 33: decrypt = 50; break;
        case 34: decrypt = 22; break;
        case 35: decrypt = 54; break;
        case 36: decrypt = 35; break;
        case 37: decrypt = 9; break;
        case 38: decrypt = 7; break;
        case 39: decrypt = 48; break;
        case 40: decrypt = 31; break;
        case 41: decrypt = 59; break;
        case 42: decrypt = 43; break;
        case 43: decrypt = 17; break;
        case 44: decrypt = 62; break;
        case 45: decrypt = 57; break;
        case 46: decrypt = 29; break;
        case 47: decrypt = 42; break;
        case 48: decrypt = 27; break;
        case 49: decrypt = 51; break;
        case 50: decrypt = 2; break;
        case 51: decrypt = 39; break;
        case 52: decrypt = 33; break;
        case 53: decrypt = 0; break;
        case 54: decrypt = 53; break;
        case 55: decrypt = 32; break;
        case 56: decrypt = 1; break;
        case 57: decrypt = 49; break;
        case 58: decrypt = 37; break;
        case 59: decrypt = 34; break;
        case 60: decrypt = 38; break;
        case 61: decrypt = 16; break;
        case 62: decrypt = 14; break;
        default:
            decrypt = 45;
    }
    // Split the low 42 bits into six 7-bit key values.
    int[] key = new int[6];
    for (int i = 0; i < key.length; i++) {
        // Group i takes bits from 35 - 7i upward, so the first group is the highest. A negative
        // result wraps modulo 128: a group of 5 with offset 10 gives -5, then 123.
        key[i] = (int)((name >>> ((key.length - 1 - i) * 7)) & 0x7F) - decrypt;
        if (key[i] < 0)
            key[i] += 0x80;
    }
    char[] value = ((String) nameData).toCharArray();
    // Each character is XORed with the key group at i mod 6; a zero group stops decoding and
    // leaves the rest of the characters unchanged.
    for (int i = 0; i < value.length; i++) {
        int v = key[i % key.length];
        if (v == 0)
            break;
        value[i] ^= v;
    }
    names[idx] = new String(value);
    return idx;
}
/**
 * Throws any throwable, checked or not, without declaring it; the return type lets callers write
 * throw rethrow(t).
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
    throw (T) x;
}
/**
 * Cell 0 is filled lazily; a lookup failure is kept as a LinkageError, so every later call throws
 * the same error instead of retrying.
 */
private static MethodHandle bootstrapHandle() {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
        try {
            site = Linkage.keep(
                    0,
                    MethodHandles.lookup().findStatic(TaggedChaser.class, "", bootstrapType()),
                    null);
        } catch (ReflectiveOperationException x) {
            site = Linkage.keep(0, null, Linkage.failure(x));
        } catch (LinkageError x) {
            site = Linkage.keep(0, null, x);
        }
    }
    return (MethodHandle) site.get();
}
/**
 * Same shape as runBootstrap: lookup, site, name, type and the collected arguments, returning
 * Object.
 */
private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, parameters);
}
/**
 * Cell 1 holds a call site made by invoking siteHandle with this class's lookup, an empty name and
 * decodeType; invokeExact needs exactly (int, long) String, which Linkage.site checks when the
 * site is built.
 */
private static String siteName(int id, long encrypted) {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
        try {
            site = Linkage.keep(
                    1,
                    Linkage.site(
                            siteHandle(),
                            MethodHandles.lookup(),
                            "",
                            decodeType()),
                    null);
        } catch (LinkageError x) {
            site = Linkage.keep(1, null, x);
        }
    }
    try {
        return (String) ((CallSite) site.get()).getTarget().invokeExact(id, encrypted);
    } catch (Throwable x) {
        throw Linkage.pass(x);
    }
}
/**
 * Holds either a linked value or the error from linking it. Cells 0, 1 and 2 hold the bootstrap
 * handle, the caption call site and the site factory handle.
 */
private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet lets only the first writer for a slot win; every caller gets the stored entry,
     * so racing threads share one result.
     */
    static Linkage keep(int id, Object value, LinkageError error) {
        cells.compareAndSet(id, null, new Linkage(value, error));
        return cells.get(id);
    }

    /**
     * A stored error is thrown again on every access.
     */
    Object get() {
        if (error != null)
            throw error;
        return value;
    }

    /**
     * The result must be a CallSite whose target type equals arguments[2]; Errors pass through,
     * and other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle recipe, Object... arguments) {
        try {
            Object site = recipe.invokeWithArguments(arguments);
            if (!(site instanceof CallSite))
                throw new ClassCastException();
            if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                throw new WrongMethodTypeException();
            return site;
        } catch (Error fatal) {
            throw fatal;
        } catch (Throwable x) {
            throw new BootstrapMethodError(x);
        }
    }

    /**
     * The recipe must take a Lookup first and at least two parameters; its result goes through an
     * identity handle for the class in arguments[2], which casts it to that type.
     */
    static Object constant(MethodHandle recipe, Object... arguments) {
        try {
            if (recipe.type().parameterCount() < 2
                || recipe.type().parameterType(0) != MethodHandles.Lookup.class)
                throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(recipe.invokeWithArguments(arguments));
        } catch (Error fatal) {
            throw fatal;
        } catch (Throwable x) {
            throw new BootstrapMethodError(x);
        }
    }

    /**
     * A cause that is already a LinkageError is returned as it is; otherwise the exception type
     * maps to the matching error, defaulting to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException x) {
        if (x.getCause() instanceof LinkageError)
            return (LinkageError) x.getCause();
        LinkageError error = new IncompatibleClassChangeError(x.getMessage());
        if (x instanceof IllegalAccessException)
            error = new IllegalAccessError(x.getMessage());
        if (x instanceof NoSuchMethodException)
            error = new NoSuchMethodError(x.getMessage());
        if (x instanceof NoSuchFieldException)
            error = new NoSuchFieldError(x.getMessage());
        error.initCause(x.getCause() == null ? x : x.getCause());
        return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
        throw (T) fault;
    }
}
/**
 * Same lazy, first-writer-wins pattern as bootstrapHandle, for slot 2 and siteType.
 */
private static MethodHandle siteHandle() {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
        try {
            site = Linkage.keep(
                    2,
                    MethodHandles.lookup().findStatic(TaggedChaser.class, "", siteType()),
                    null);
        } catch (ReflectiveOperationException x) {
            site = Linkage.keep(2, null, Linkage.failure(x));
        } catch (LinkageError x) {
            site = Linkage.keep(2, null, x);
        }
    }
    return (MethodHandle) site.get();
}
/**
 * The usual bootstrap shape of lookup, name and type returning a CallSite.
 */
private static MethodType siteType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
}
/**
 * The caption site's type: an int id and a long key in, a String out.
 */
private static MethodType decodeType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
}
}
