/*
 * A fixed-size 50 by 20 widget that draws a prefixed label centred in its bounds and reports a
 * title, where both strings come from call sites linked lazily through method handles.
 * callSiteString and callSiteText each build a MutableCallSite once via the bootstrap method,
 * whose first target is dispatch. dispatch resolves a field or method from an encoded long key and
 * relinks the site straight to it. Resolution goes through two parallel static tables, names and
 * resolved, filled in on first use. CallSiteCell caches the handles and sites, or the LinkageError
 * from a failed link, in a compare-and-set array so concurrent first calls agree on one result.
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

public class CenterText extends SnapWidget
{
	@Override
	public String getTitle() {
		// Uses call site slot 0; the index and key pass unchanged to the linked target, whose
		// trailing long parameter is dropped.
		return callSiteString(6467, 326481860072317L);
	}
	/**
	 * Returns its argument so the catch block in onActivate can be written as a throw that
	 * rethrows the same RenderException.
	 */
	private static RenderException passThrough(RenderException e) {
		return e;
	}
	@Override
	public void onActivate()
	{
		// Takes the renderer at scale 1.2 from the current controller's monitor; the text is
		// re-fetched on every activation, so the site is linked on the first call only.
		TextRenderer tr = AppController.current.getMonitor().getRenderer(1.2, false);
		String text = Settings.getPrefix() + callSiteText(6466, 326481860072317L);
		
		// Centres using the fixed width, then truncates to a whole pixel; with getX() 100, width
		// 50 and a string width of 30, x = (int)(100 + 25 - 15) = 110.
		float x = (int)(getX() + getWidth()/2d-tr.getStringWidth(text)/2d);
		// Same centring vertically: with getY() 40, height 20 and a string height of 8, y =
		// (int)(40 + 10 - 4) = 46.
		float y = (int)(getY() +getHeight() /2d-tr.getStringHeight(text)/2d);
		
		try {
			// When canDraw() is true only the single-colour draw runs and the method returns
			// early; otherwise control falls through to the two-colour draw.
			if (canDraw()) {
				tr.drawString(text, x, y, getHighlightColor());
				return;
			}
		} catch (RenderException e) {throw passThrough(e);}
		// The second colour is dimColor applied to black with alpha 0x80 (128 of 255), since the
		// true flag makes Color read the top byte as alpha.
		tr.drawTwoColorString(text, x, y, getHighlightColor(), dimColor(new Color(0x80000000, true)));
	}
	@Override
	public double getWidth() {
		// Fixed size; onActivate centres against these values, so changing them moves the text.
		return 50;
	}
	@Override
	public double getHeight() {
		return 20;
	}
	public CenterText() {
		super(TextStyle2.class);
	}

	/**
	 * Decoded text per table index; a null slot means decodeIndex has not yet run for it, and a
	 * preset slot is used as is.
	 */
	private static final String[] names;
	
	/**
	 * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Field or
	 * Method that replaces it after the first lookup; slot 1 starts as int.class, so resolveClass
	 * returns it without loading.
	 */
	private static final Object[] resolved = new Object[5];
	
	static {names = new String[5]; initTables();}
	
	private static void initTables() {resolved[0] = "";
resolved[1] = int.class;
names[1] = "java/lang/Integer";
resolved[2] = "";resolved[3] = "";resolved[4] = "";
	}

/**
 * The first character of kind selects the handle: 0xc1, 0x4f, 0xa4 and 0xdf give instance getter,
 * instance setter, static getter and static setter; 0x51 gives virtual, 0x59 gives static, and any
 * other value gives findSpecial with the owner as caller.
 */
private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, java.lang.invoke.MethodType methodType, long encodedId) {
    MethodHandle containerHandle = null;
    char first = kind.charAt(0);
    Field field = null;
    Method method = null;
try{
    if (first == 0xc1 || first == 0x4f || first == 0xa4 || first == 0xdf) {
        field = resolveField(encodedId);
        Class<?> ownerClass = field.getDeclaringClass();
        String memberName = field.getName();
        Class<?> fieldType = field.getType();
	    if(first == 0xc1) containerHandle = lookup.findGetter(ownerClass, memberName, fieldType);
	    else if(first == 0x4f) containerHandle = lookup.findSetter(ownerClass, memberName, fieldType);
	    else if(first == 0xa4) containerHandle = lookup.findStaticGetter(ownerClass, memberName, fieldType);
	    else containerHandle = lookup.findStaticSetter(ownerClass, memberName, fieldType);
    } else {
        method = resolveMethod(encodedId);
        Class<?> ownerClass = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType2 = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
	    if(first == 0x51) containerHandle = lookup.findVirtual(ownerClass, memberName, methodType2);
		else if(first == 0x59) containerHandle = lookup.findStatic(ownerClass, memberName, methodType2);
		else containerHandle = lookup.findSpecial(ownerClass, memberName, methodType2, ownerClass);
    }
    // Adds an ignored long parameter at the last position so the handle accepts the call site's
    // trailing key argument.
    return MethodHandles.dropArguments(containerHandle, methodType.parameterCount() - 1, long.class);
} catch(Exception e) {
    StringBuilder message = new StringBuilder();
    message.append(e.getClass().getName()).append(" : ");
    message.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
    message.append(" : ").append(e.toString());
    throw new RuntimeException(message.toString());
}
}

/**
 * Loads by name only while the slot still holds a String, then stores the Class so later calls
 * skip Class.forName.
 */
private static Class<?> resolveClass(long encodedId) {
    int idx = decodeIndex(encodedId);
    Object something = resolved[idx];
    Class<?> resolvedClass = null;
try {
    if (something instanceof String) {
    	resolvedClass = Class.forName(names[idx]);
        resolved[idx] = resolvedClass;
        return resolvedClass;
    }
} catch(Exception e) { throw new RuntimeException(e.toString());}
    resolvedClass = (Class<?>) something;
    return resolvedClass;
}



// Decodes the table entry's name on first use and caches it in names.
private static int decodeIndex(long number) {
    // The bits from 46 upward give the table index; bits 42 to 47 choose the offset below, so they
    // overlap the low index bits.
    int idx = (int)(number >>> 46);
    String dd = names[idx];
    if(dd != null) return idx;
	Object o = resolved[idx];
	if(!(o instanceof String)) return idx;
	int tp = (int)(number >>> 42 & 63);
    int minChar = 0;
    switch(tp) {
	case  0: minChar = 0x001e; break;
	case  1: minChar = 0x000e; break;
	case  2: minChar = 0x0025; break;
	case  3: minChar = 0x0033; break;
	case  4: minChar = 0x0026; break;
	case  5: minChar = 0x0013; break;
	case  6: minChar = 0x003c; break;
	case  7: minChar = 0x0014; break;
	case  8: minChar = 0x001a; break;
	case  9: minChar = 0x0020; break;
	case 10: minChar = 0x002d; break;
	case 11: minChar = 0x0001; break;
	case 12: minChar = 0x0017; break;
	case 13: minChar = 0x001d; break;
	case 14: minChar = 0x002f; break;
	case 15: minChar = 0x0015; break;
	case 16: minChar = 0x002a; break;
	case 17: minChar = 0x0021; break;
	case 18: minChar = 0x0009; break;
	case 19: minChar = 0x001c; break;
	case 20: minChar = 0x000d; break;
	case 21: minChar = 0x0030; break;
	case 22: minChar = 0x001f; break;
	case 23: minChar = 0x0028; break;
	case 24: minChar = 0x0003; break;
	case 25: minChar = 0x0034; break;
	case 26: minChar = 0x0007; break;
	case 27: minChar = 0x003e; break;
	case 28: minChar = 0x0029; break;
	case 29: minChar = 0x003a; break;
	case 30: minChar = 0x002b; break;
	case 31: minChar = 0x0005; break;
	case 32: minChar = 0x000f; break;
	case 33: minChar = 0x0016; break;
	case 34: minChar = 0x001b; break;
	case 35: minChar = 0x0012; break;
	case 36: minChar = 0x003f; break;
	case 37: minChar = 0x0023; break;
	case 38: minChar = 0x003b; break;
	case 39: minChar = 0x0008; break;
	case 40: minChar = 0x0035; break;
	case 41: minChar = 0x0027; break;
	case 42: minChar = 0x0031; break;
	case 43: minChar = 0x0038; break;
	case 44: minChar = 0x0039; break;
	case 45: minChar = 0x0019; break;
	case 46: minChar = 0x0018; break;
	case 47: minChar = 0x0004; break;
	case 48: minChar = 0x0036; break;
	case 49: minChar = 0x0011; break;
	case 50: minChar = 0x000a; break;
	case 51: minChar = 0x000b; break;
	case 52: minChar = 0x0032; break;
	case 53: minChar = 0x0024; break;
	case 54: minChar = 0x0022; break;
	case 55: minChar = 0x000c; break;
	case 56: minChar = 0x0002; break;
	case 57: minChar = 0x0006; break;
	case 58: minChar = 0x002c; break;
	case 59: minChar = 0x002e; break;
	case 60: minChar = 0x003d; break;
	case 61: minChar = 0x0000; break;
	case 62: minChar = 0x0010; break;
	case 63: minChar = 0x0037; break;
	}
	// Builds six key values from the low 42 bits, seven bits each, most significant group first,
	// each minus the offset and wrapped into 0 to 127; a group of 5 with offset 0x1e gives 5 - 30
	// + 128 = 103.
	int[] map = new int[6];
	for(int i = 0; i < 6; i++) {
		int v = (int)(number >>> 7*(5-i) & 0x7f);
		v -= minChar;
		if(v < 0) v += 128;
		map[i] = v;
	}
	// Reads the encoded text from resolved, not names, and XORs each character with the key values
	// in a repeating cycle of six.
	char[] ch = ((String)o).toCharArray();
	for(int i = 0; i < ch.length; i++) {
		int m = map[i % map.length];
		// A zero key value ends the XOR, leaving the remaining characters as stored.
		if(m == 0) break;
		ch[i] ^= m;
	}
	names[idx] = new String(ch);
	return idx;
}


/**
 * Returns the cached Field when the slot is no longer a String; otherwise it decodes an entry of
 * owner id, field name and type id.
 */
private static Field resolveField(long encodedId) {
    int idx = decodeIndex(encodedId);
    Object something = resolved[idx];
    Field resolvedField = null;
    if (something instanceof String) {
        // The separator is the backspace character, as "\b" is an escape in a Java string literal;
        // the two ids are base-36 text passed back through resolveClass.
        String[] matter = names[idx].split("\b");
        Class<?> ownerClass = resolveClass(Long.parseLong(matter[0], 36));
        String fieldName = matter[1];
        Class<?> fieldType = resolveClass(Long.parseLong(matter[2], 36));
        Class<?> cur = ownerClass;
        // Checks the class's own fields, then its interfaces recursively, then moves to the
        // superclass, stopping after java.lang.Object has been checked.
        while (true) {
            resolvedField = findDeclaredField(cur, fieldName, fieldType);
            if (resolvedField != null) {
                resolved[idx] = resolvedField;
                return resolvedField;
            }
            Class<?>[] interfaces = cur.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field resolvedField2 = findField(interfaces[i], fieldName, fieldType);
                    if (resolvedField2 != null) {
                    	resolved[idx] = resolvedField2;
                    	return resolvedField2;
                    }
                }
            }
            if (cur.getName().equals("java.lang.Object")) {
                break;
            }
            cur = cur.getSuperclass();
            if (cur == null) {
                cur = resolveClass(214015082040445L);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ")
            .append(ownerClass.getName()).append(' ')
            .append(fieldType.getName()).append(' ')
            .append(fieldName);
        throw new RuntimeException(sb.toString());
    } else {
        // Cast is sound because only a Field is ever stored in a slot reached from here.
        resolvedField = (Field) something;
        return resolvedField;
    }
}

/**
 * An entry lists owner id, method name, parameter type ids, and the return type id last, so the
 * parameter count is the part count minus three and an entry needs at least three parts.
 */
private static Method resolveMethod(long encodedId) {
    int idx = decodeIndex(encodedId);
    Object something = resolved[idx];
    Method resolvedMethod = null;
    if (something instanceof String) {
        String[] matter = names[idx].split("\b");
        Class<?> ownerClass = resolveClass(Long.parseLong(matter[0], 36));
        String methodName = matter[1];
        Class<?> methodReturnType = resolveClass(Long.parseLong(matter[matter.length - 1], 36));
        Class<?>[] methodParameterTypes = new Class<?>[matter.length - 3];
        for (int i = 2; i < matter.length-1; i++) {
            methodParameterTypes[i - 2] = resolveClass(Long.parseLong(matter[i], 36));
        }
        Class<?> cur = ownerClass;
        // First pass walks only declared methods up the superclass chain, so a class method is
        // found before any interface method.
        while (true) {
            resolvedMethod = findDeclaredMethod(cur, methodName, methodReturnType, methodParameterTypes.length, methodParameterTypes);
            if (resolvedMethod != null) {
                resolved[idx] = resolvedMethod;
                return resolvedMethod;
            }
            if (cur.getName().equals("java.lang.Object"))
                break;
            cur = cur.getSuperclass();
            if (cur == null) {
                resolveClass(214015082040445L);
                break;
            }
        }
        cur = ownerClass;
        // Second pass checks the interfaces of each class in the chain, searching each interface
        // and its superinterfaces depth-first through findMethod.
        while (true) {
            Class<?>[] interfaces = cur.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    resolvedMethod = findMethod(interfaces[i], methodName, methodReturnType, methodParameterTypes.length, methodParameterTypes);
                    if (resolvedMethod != null) {
                    	resolved[idx] = resolvedMethod;
                        return resolvedMethod;
                    }
                }
            }
            if (cur.getName().equals("java.lang.Object")) break;
            cur = cur.getSuperclass();
            if (cur == null) {
            	cur = resolveClass(214015082040445L);
            }
        }
        // Reached only when both passes fail; the message lists owner, return type, name and
        // parameter types in order.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ")
            .append(ownerClass.getName()).append(' ')
            .append(methodReturnType.getName()).append(' ')
            .append(methodName).append('(');
        for (int i = 0; i < methodParameterTypes.length; i++) {
            sb.append(methodParameterTypes[i].getName());
            if (i + 1 < methodParameterTypes.length) sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    } else {
        resolvedMethod = (Method) something;
        return resolvedMethod;
    }
}

/**
 * Searches the given type's own methods first, then each superinterface recursively, returning the
 * first match in that order or null.
 */
private static Method findMethod(Class<?> ownerClass, String methodName, Class<?>methodReturnType,
    				     int methodParameterLength, Class<?>[] methodParameterTypes) {
Method resolvedMethod = findDeclaredMethod(ownerClass, methodName, methodReturnType, methodParameterLength, methodParameterTypes);
if (resolvedMethod != null) return resolvedMethod;
Class<?>[] interfaces = ownerClass.getInterfaces();
if (interfaces != null) {
	for (int i = 0; i < interfaces.length; i++) {
	     resolvedMethod = findMethod(interfaces[i], methodName, methodReturnType, methodParameterLength, methodParameterTypes);
	     if (resolvedMethod != null) return resolvedMethod;
	}
}
return null;
}

/**
 * Same depth-first search as findMethod but for fields, returning null when no type in the tree
 * declares a match.
 */
private static Field findField(Class<?> ownerClass, String fieldName, Class<?> fieldType) {
Field resolvedField = findDeclaredField(ownerClass, fieldName, fieldType);
if (resolvedField != null) return resolvedField;
Class<?>[] interfaces = ownerClass.getInterfaces();
	if (interfaces != null) {
		for (int i = 0; i < interfaces.length; i++) {
			resolvedField = findField(interfaces[i], fieldName, fieldType);
			if (resolvedField != null) return resolvedField;
		}
	}
return resolvedField;
}

/**
 * Matches name and exact type identity, so a field of a subtype or a boxed type does not match.
 */
private static Field findDeclaredField(Class<?> ownerClass, String fieldName, Class<?> fieldType) {
Field[] fields = ownerClass.getDeclaredFields();
for(Field field : fields) if(field.getName().equals(fieldName) &&
		field.getType() == fieldType) return field;
return null;
}

/**
 * A method matches only if its name, return type and every parameter type are identical; overloads
 * differing in any one are skipped.
 */
private static Method findDeclaredMethod(Class<?> ownerClass, String methodName, Class<?>methodReturnType,
    int methodParameterLength, Class<?>[] methodParameterTypes) {
Method[] methods = ownerClass.getDeclaredMethods();
for (Method method : methods) {
	if (!method.getName().equals(methodName)) continue; {
		if (method.getReturnType() != methodReturnType) continue;
		{
			Class<?>[] resolvedMethodParameterTypes = method.getParameterTypes();
				if (resolvedMethodParameterTypes.length != methodParameterLength) continue;
				boolean mismatch = false;
				for (int j = 0; j < methodParameterLength; j++) {
					if (resolvedMethodParameterTypes[j] != methodParameterTypes[j]) {
						mismatch = true;
						break;
					}
				}
				if (mismatch) continue;
				// name, return type and all parameter types match
				return method;
			}
		  }
		}
		return null;
	}


/**
 * Site slot 0 is built once; if linking fails the LinkageError is stored and rethrown by get() on
 * every later call.
 */
private static String callSiteString(int index, long key) {
CallSiteCell wrapper = CallSiteCell.cells.get(0);
if (wrapper == null) {
	try {
		wrapper = CallSiteCell.keep(0, CallSiteCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
	} catch(LinkageError error) {
		wrapper = CallSiteCell.keep(0, null, error);
	}
}
try {
	// invokeExact needs the target's type to be exactly (int, long) String, which makeSite checks
	// when the site is built.
	return (String)((CallSite)wrapper.get()).getTarget().invokeExact(index, key);
}
catch(Throwable e) {throw CallSiteCell.passThrow(e);}
}

/**
 * The site starts pointing at dispatch, with lookup, the site itself, kind and type bound in front
 * and every call argument collected into one Object array.
 */
private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType methodType) {
	MutableCallSite site = new MutableCallSite(methodType);
	try {
		site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
				.asCollector(Object[].class, methodType.parameterCount()), 0, lookup, site, kind, methodType), methodType));
		return site;
	} catch(Exception e) {
		throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
				.append(methodType.toString()).toString(), e);
	}
}

/**
 * T is inferred as an unchecked type at the call site, so any Throwable, checked or not, leaves
 * without a throws clause; the return type lets callers write throw.
 */
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable a) throws T{
    throw (T) a;
}

private static MethodHandle bootstrapHandle() {
	// Slot 1 caches the bootstrap handle, or the LinkageError from looking it up, for both string
	// sites.
	CallSiteCell wrapper = CallSiteCell.cells.get(1);
	if (wrapper == null) {
	try {
	 MethodHandle handle = MethodHandles.lookup().findStatic(CenterText.class, "", bootstrapType());
	 wrapper = CallSiteCell.keep(1, handle, null);
	} catch (ReflectiveOperationException err) {
	   wrapper = CallSiteCell.keep(1, null, CallSiteCell.toLinkageError(err));
	} catch (LinkageError err) {
		wrapper = CallSiteCell.keep(1, null, err);
	}
	}
	return (MethodHandle) wrapper.get();
}

private static MethodType bootstrapType() {
	// Matches the parameters of bootstrap: lookup, kind and the site's type.
	return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
}

private static MethodType stringSiteType() {
	// The shared type of both string sites: an int index and a long key returning a String.
	return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
}

// Resolves the member on first call, relinks the call site to it and invokes it.
private static Object dispatch(MethodHandles.Lookup a, MutableCallSite b, String c, MethodType d, Object[] e) {
try {
	// The key is always the last argument, as a boxed Long from the collected array.
	MethodHandle handle = resolveHandle(a, b, c, d, ((Long) e[e.length - 1]).longValue());
	// After this relink, later calls on the same site go straight to the resolved member and skip
	// resolution.
	b.setTarget(MethodHandles.explicitCastArguments(handle, d));
	// Spreads the array back into separate arguments for this first call only.
	return (Object) handle.asSpreader(Object[].class, e.length).invoke(e);
} catch(Throwable thr) {throw rethrowUnchecked(thr);}
}

private static String callSiteText(int index, long key) {
// Same pattern as callSiteString but with its own slot 2, so the two sites are linked and cached
// separately.
CallSiteCell wrapper = CallSiteCell.cells.get(2);
if (wrapper == null) {
	try {
		wrapper = CallSiteCell.keep(2, CallSiteCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
	} catch(LinkageError error) {
		wrapper = CallSiteCell.keep(2, null, error);
	}
}
try {
	return (String)((CallSite)wrapper.get()).getTarget().invokeExact(index, key);
}
catch(Throwable e) {throw CallSiteCell.passThrow(e);}
}

private static MethodHandle dispatchHandle() {
	// Slot 3 caches the handle to dispatch that bootstrap binds into each new site.
	CallSiteCell wrapper = CallSiteCell.cells.get(3);
	if (wrapper == null) {
	try {
	 MethodHandle handle = MethodHandles.lookup().findStatic(CenterText.class, "", callSiteType());
	 wrapper = CallSiteCell.keep(3, handle, null);
	} catch (ReflectiveOperationException err) {
	   wrapper = CallSiteCell.keep(3, null, CallSiteCell.toLinkageError(err));
	} catch (LinkageError err) {
		wrapper = CallSiteCell.keep(3, null, err);
	}
	}
	return (MethodHandle) wrapper.get();
}

private static MethodType callSiteType() {
	// Must stay in step with dispatch's parameter list, or the lookup in dispatchHandle fails.
	return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class,
					String.class, MethodType.class, Object[].class});
}

/**
 * Holds either a value or the LinkageError from producing it, stored once per slot of a shared
 * four-slot array.
 */
private static final class CallSiteCell {
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell>(4);
    final Object value;
    final LinkageError error;
    CallSiteCell(Object v, LinkageError failure) {value=v;error=failure;}
    static CallSiteCell keep(int index, Object v, LinkageError failure) {
        // Stores only when the slot is still empty and then returns whatever the slot holds, so
        // the first writer wins and racing callers get that same cell.
        cells.compareAndSet(index, null, new CallSiteCell(v, failure));
        return cells.get(index);
	}
    Object get() { if (error!=null) throw error; else return value; }
    /**
     * Runs the bootstrap with the lookup, name and type, and requires a CallSite whose target type
     * equals the requested type in args[2]; Errors pass through and anything else is wrapped in
     * BootstrapMethodError.
     */
    static Object makeSite(MethodHandle bootstrap, Object... args) {
        try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            } else {
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return result;
            }
        } catch (Error e) {
            throw e;  // rethrow all Errors
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    /**
     * Requires at least two bootstrap parameters with a Lookup first, then passes the result
     * through an identity handle of the class in args[2], casting it to that type.
     */
    static Object makeConstant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch(Error e) {
            throw e;  // rethrow all Errors
        } catch(Throwable t) {
            throw new BootstrapMethodError(t);  // all others are wrapped
        }
    }
    /**
     * Reuses a LinkageError cause directly; otherwise maps the exception kind to the matching
     * Error, defaulting to IncompatibleClassChangeError, with the original cause or the exception
     * itself as cause.
     */
    static LinkageError toLinkageError(final ReflectiveOperationException reflectionException) {
        if (reflectionException.getCause() instanceof LinkageError)
            return (LinkageError) reflectionException.getCause();
        else {
            LinkageError err = new IncompatibleClassChangeError(reflectionException.getMessage());
            if(reflectionException instanceof IllegalAccessException) err = new IllegalAccessError(reflectionException.getMessage());
            if(reflectionException instanceof NoSuchMethodException) err = new NoSuchMethodError(reflectionException.getMessage());
            if(reflectionException instanceof NoSuchFieldException) err = new NoSuchFieldError(reflectionException.getMessage());
            err.initCause(reflectionException.getCause()==null? reflectionException : reflectionException.getCause());
            return err;
        }
    }
    /**
     * Same unchecked rethrow as rethrowUnchecked, used where the string sites catch Throwable.
     */
    static <T extends Throwable> RuntimeException passThrow(Throwable x) throws T {
        throw (T) x;
    }
}

}
