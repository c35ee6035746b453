/*
 * Resolves classes, fields and methods at run time from numeric ids, links them into call sites,
 * and also pushes a rate-limited label and tag to Strings.updc. A long id selects a slot in the
 * parallel arrays resolvedCache and stringCache. decode fills in the slot's text, then
 * resolveClass, resolveField or resolveMethod parse that text and replace the slot's resolvedCache
 * entry with the reflective object, so a slot is parsed only until it resolves. bootstrap builds a
 * MutableCallSite whose first call goes through linkCall and createHandle, which build a direct
 * handle and retarget the site. CallLinker caches handle and call-site lookups, or the linkage
 * error they raised, in four atomic cells.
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

public class AudioCache {
    /**
     * Throttles refresh: a call does work only when hasElapsed(1000L) reports true, after which
     * the guard is reset.
     */
    private final Timer guard = new Timer();
    /**
     * Five slots indexed by decode. An entry that is still a String means unresolved; once
     * resolved it holds the Class, Field or Method and is returned as is.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Parallel to resolvedCache, holding the derived text for each slot. decode fills it on first
     * use and returns early once an entry is non-null.
     */
    private static final String[] stringCache = new String[5];
    /**
     * lastValue and lastTag are the last value and tag passed to Strings.updc by refresh, used to
     * skip the call when neither changed. Both are null until the first refresh with z true.
     */
    private String lastValue;
    private String lastTag;
    private static Component2[] registry;

    /**
     * Memoizes one lazily computed value per cell, or the LinkageError raised while computing it,
     * so a failed lookup fails the same way on every later call instead of being retried.
     */
    private static final class CallLinker {
        /**
         * Four cells. Cells 0 and 2 hold the bootstrap handles, and cells 1 and 3 hold the call
         * sites used by linkedString0 and linkedString1.
         */
        static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray<CallLinker>(4);
        final Object value;
        final LinkageError error;

        CallLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet stores only into an empty cell. When two threads race, the loser's result
         * is discarded and both return the instance read back from the cell.
         */
        static CallLinker keep(int i, Object object, LinkageError linkageError) {
            cells.compareAndSet(i, null, new CallLinker(object, linkageError));
            return cells.get(i);
        }

        /**
         * Rethrows the cached error on every call; the value is returned only when linkage
         * succeeded.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and checks that the result is a
         * CallSite whose target type equals objArr[2], the requested MethodType. Errors pass
         * through unchanged, and any other Throwable is wrapped in BootstrapMethodError, so
         * callers only need to catch LinkageError.
         */
        static Object site(MethodHandle methodHandle, Object... objArr) {
            try {
                Object made = methodHandle.invokeWithArguments(objArr);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(objArr[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first. It invokes the handle
         * and passes the result through an identity handle for the class in objArr[2], which casts
         * the result to that class or fails.
         */
        static Object constant(MethodHandle methodHandle, Object... objArr) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objArr[2]).invoke(methodHandle.invokeWithArguments(objArr));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Keeps the root of the failure: the original cause when there is one, else the
            // exception itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Throws any Throwable, checked or not, without wrapping, because the cast to T is erased.
         * The RuntimeException return type only lets callers write throw pass(th), so the compiler
         * sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    /**
     * Matches on both the name and the exact declared type, searching only fields declared
     * directly in cls; returns null when none match.
     */
    private static Field findField(Class cls, String str, Class cls2) {
        Field[] declaredFields = cls.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equals(str) && field.getType() == cls2) {
                return field;
            }
        }
        return null;
    }

    public static void setRegistry(Component2[] components) {
        registry = components;
    }

    /**
     * Searches cls and then its interfaces depth-first, returning the first match. Superclasses
     * are not searched here; resolveField walks those.
     */
    private static Field findFieldInHierarchy(Class cls, String str, Class cls2) {
        Field findField = findField(cls, str, cls2);
        if (findField != null) {
            return findField;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field findFieldInHierarchy = findFieldInHierarchy(interfaces[i], str, cls2);
                if (findFieldInHierarchy != null) {
                    return findFieldInHierarchy;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Parses the slot text as a base-36 class id, character 8, the method name, character 8, then
     * one base-36 id per parameter and one for the return type, each followed by character 8. For
     * example, ids A and B after the name give typeCount 2, one parameter of class A and return
     * type B. Declared methods up the superclass chain are searched before the interfaces of each
     * class in that chain, and a hit is cached.
     */
    private static Method resolveMethod(long j) {
        int decode = decode(j);
        Object obj = resolvedCache[decode];
        if (obj instanceof String) {
            String str = stringCache[decode];
            int indexOf = str.indexOf(8);
            Class cls = resolveClass(Long.parseLong(str.substring(0, indexOf), 36));
            indexOf++;
            int indexOf2 = str.indexOf(8, indexOf);
            String substring = str.substring(indexOf, indexOf2);
            // Count the class ids after the name: the parameter types followed by the return type
            int typeCount = -1;
            int position = indexOf2;
            do {
                typeCount++;
                position++;
            } while ((position = str.indexOf(8, position)) > -1);
            int paramCount;
            // The last id is the return type, so there is one fewer parameter. returnType is
            // overwritten on each pass and ends as the last id.
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int start = indexOf2 + 1;
            for (int i = 0; i < typeCount; i++) {
                int end = str.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(str.substring(start, end), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                start = end + 1;
            }
            // First pass covers the declared methods of cls and its superclasses, stopping after
            // java.lang.Object. A null superclass, as an interface has, resolves the class for the
            // fixed id and ends the pass.
            Class cls2 = cls;
            while (true) {
                Method method = findDeclaredMethod(cls2, substring, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolvedCache[decode] = method;
                    return method;
                }
                if (cls2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls2 = cls2.getSuperclass()) == null) {
                    resolveClass(252538864942759L);
                    break;
                }
            }
            // Second pass covers the interfaces of each class up the chain, searched depth-first
            // by findMethodInHierarchy. On a null superclass the walk continues from the class for
            // the fixed id.
            Class cls3 = cls;
            while (true) {
                Class[] interfaces;
                if ((interfaces = cls3.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], substring, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolvedCache[decode] = method;
                            return method;
                        }
                    }
                }
                if (cls3.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls3 = cls3.getSuperclass()) == null) {
                    cls3 = resolveClass(252538864942759L);
                }
            }
            // With no match anywhere, the message names the class and the full signature, for
            // example NoSuchMethodException in C R name(P1, P2).
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(substring).append('(');
            int i = 0;
            while (i < paramCount) {
                stringBuffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        // An already resolved slot is returned without parsing.
        return (Method) obj;
    }

    /**
     * Slot text is a base-36 class id, character 8, the field name, character 8, then a base-36
     * type id running to the end. At each class up the superclass chain it checks declared fields,
     * then interfaces depth-first, and caches the first match. Past java.lang.Object it throws,
     * naming the class, type and field.
     */
    private static Field resolveField(long j) {
        int decode = decode(j);
        Object obj = resolvedCache[decode];
        if (obj instanceof String) {
            String str = stringCache[decode];
            int indexOf = str.indexOf(8);
            Class cls = resolveClass(Long.parseLong(str.substring(0, indexOf), 36));
            int indexOf2 = str.indexOf(8, indexOf + 1);
            String substring = str.substring(indexOf + 1, indexOf2);
            Class cls2 = resolveClass(Long.parseLong(str.substring(indexOf2 + 1), 36));
            Class cls3 = cls;
            while (true) {
                Field findField = findField(cls3, substring, cls2);
                if (findField != null) {
                    resolvedCache[decode] = findField;
                    return findField;
                }
                Class[] interfaces = cls3.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field findFieldInHierarchy = findFieldInHierarchy(interfaces[i], substring, cls2);
                        if (findFieldInHierarchy != null) {
                            resolvedCache[decode] = findFieldInHierarchy;
                            return findFieldInHierarchy;
                        }
                    }
                }
                if (cls3.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(cls2.getName()).append(' ').append(substring);
                    throw new RuntimeException(stringBuffer.toString());
                }
                // A null superclass, as an interface has, switches the walk to the class for the
                // fixed id instead of stopping.
                cls3 = cls3.getSuperclass();
                if (cls3 == null) {
                    cls3 = resolveClass(252538864942759L);
                }
            }
        } else {
            return (Field) obj;
        }
    }

    /**
     * Loads the class named by the slot text with Class.forName and caches it. An entry that is no
     * longer a String, such as slot 1 holding int.class, is cast and returned directly. A loading
     * exception is rethrown as a RuntimeException carrying only its text.
     */
    private static Class resolveClass(long j) {
        int decode = decode(j);
        Object obj2 = resolvedCache[decode];
        Class cls;
        try {
            if (obj2 instanceof String) {
                cls = Class.forName(stringCache[decode]);
                resolvedCache[decode] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) obj2;
        return cls;
    }

    /**
     * With z false, Strings.updc(null, null) is called and lastValue and lastTag stay as they
     * were. With z true, the value is the text from linkedString0, or the text from linkedString1
     * followed by the label when the holder has one. The tag is the SortPanel module's text.
     */
    public void refresh(boolean z) {
        try {
            // Returns without work until the guard has elapsed; reset then restarts it, so runs
            // are spaced by that interval.
            if (!this.guard.hasElapsed(1000L)) {
                return;
            }
            this.guard.reset();
            if (!z) {
                Strings.updc(null, null);
                return;
            }
            LabelHolder2 labelHolder = Settings.getLabelHolder();
            String linkedString0 = linkedString0(9357, 314656548429417L);
            if (labelHolder.hasLabel()) {
                linkedString0 = linkedString1(9358, 314656548429417L) + labelHolder.getLabel();
            }
            String tag = AppController.current.getModuleManager().getModule(SortPanel.class).getText();
            // Caps the tag at 128 characters: a 200-character text becomes its first 128, while a
            // 128-character text is unchanged.
            if (tag.length() >= 128) {
                tag = tag.substring(0, 128);
            }
            // Calls updc only on a change. On the first call lastValue is null, so the first test
            // is already true and the still-null lastTag is never dereferenced.
            if (!linkedString0.equals(this.lastValue) || !this.lastTag.equals(tag)) {
                Strings.updc(linkedString0, tag);
            }
            this.lastValue = linkedString0;
            this.lastTag = tag;
        } catch (RenderException e) {
            throw unwrap(e);
        }
    }

    /**
     * Same depth-first order as findFieldInHierarchy: cls's own declared methods, then each
     * interface and its super-interfaces in declaration order.
     */
    private static Method findMethodInHierarchy(Class cls, String str, Class cls2, int i, Class[] clsArr) {
        Method findDeclaredMethod = findDeclaredMethod(cls, str, cls2, i, clsArr);
        if (findDeclaredMethod != null) {
            return findDeclaredMethod;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i2 = 0; i2 < interfaces.length; i2++) {
                Method findMethodInHierarchy = findMethodInHierarchy(interfaces[i2], str, cls2, i, clsArr);
                if (findMethodInHierarchy != null) {
                    return findMethodInHierarchy;
                }
            }
            return null;
        }
        return null;
    }

    public static Component2[] getRegistry() {
        return registry;
    }

    /**
     * The site's first target is the handle from bootstrapHandle0, whose type matches linkCall.
     * All call arguments are collected into an Object[], and the lookup, the site, the name and
     * the type are bound in front. explicitCastArguments then adapts that generic Object signature
     * to the site's type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, str, methodType), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + str + " : " + methodType.toString(), e);
        }
    }

    /**
     * Runs on a site's first call. It resolves the target from the trailing Long argument and
     * installs it on the site so later calls bypass this method, then completes the current call
     * by spreading objArr into the new handle.
     */
    private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, Object[] objArr) {
        try {
            MethodHandle createHandle = createHandle(lookup, mutableCallSite, str, methodType, ((Long) objArr[objArr.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(createHandle, methodType));
            return (Object) createHandle.asSpreader(Object[].class, objArr.length).invoke(objArr);
        } catch (Throwable th) {
            // Rethrows whatever the target threw, unchanged and unwrapped.
            throw rethrowUnchecked(th);
        }
    }

    private static RenderException unwrap(RenderException e) {
        return e;
    }

    /**
     * Resolves j to a Field or Method and looks it up through the caller's lookup, so access is
     * checked against the calling class. dropArguments makes the handle ignore a long at the
     * site's last parameter position, which lets it accept the trailing id argument.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, long j) {
        // The first character selects the member kind: field getter/setter, static field getter/setter, or a method call
        char kind = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00f4' && kind != 'C' && kind != 'f' && kind != '\u00d4') {
                method = resolveMethod(j);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Besides the virtual and static kinds, every other first character links through
                // findSpecial with the declaring class as caller.
                if (kind == 'H') {
                    handle = lookup.findVirtual(declaringClass, name, type);
                } else if (kind == '\u00de') {
                    handle = lookup.findStatic(declaringClass, name, type);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, type, declaringClass);
                }
            } else {
                field = resolveField(j);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                if (kind == '\u00f4') {
                    handle = lookup.findGetter(declaringClass, name, type);
                } else if (kind == 'C') {
                    handle = lookup.findSetter(declaringClass, name, type);
                } else if (kind == 'f') {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            // For a site (int, long)String and a resolved static (int)String, parameterCount is 2,
            // so the long is added at index 1 and the result is (int, long)String.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Reports the exception class, the member when one had been resolved, and the
            // exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Matches name, return type and each parameter class by identity, searching only cls's own
     * declared methods. i is the parameter count, and clsArr must hold at least i entries. The
     * first match in getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(Class cls, String str, Class cls2, int i, Class[] clsArr) {
        Method[] declaredMethods = cls.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (method.getName().equals(str) && method.getReturnType() == cls2) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == i) {
                    int i2 = 0;
                    while (true) {
                        if (i2 >= i) {
                            return method;
                        }
                        if (parameterTypes[i2] != clsArr[i2]) {
                            break;
                        }
                        i2++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Must run before any decode. Slot 1 is pre-resolved to int.class with its text set, and the
     * other slots start as String entries, which the resolvers treat as unresolved.
     */
    private static void initTables() {
        Object[] objArr = resolvedCache;
        objArr[0] = "";
        objArr[1] = Integer.TYPE;
        stringCache[1] = "java/lang/Integer";
        objArr[2] = "";
        objArr[3] = "";
        objArr[4] = "";
    }

    /**
     * Maps a long id to its slot, the value above bit 45, and derives that slot's text on first
     * use. The six bits from bit 42 pick a shift from the table below. The low 42 bits split into
     * six 7-bit groups, and each group minus the shift, wrapped into 0..127, forms a six-entry
     * key. The key is XORed cyclically over the stored characters, and the result is cached.
     */
    private static int decode(long j) {
        int i = (int) (j >>> 46);
        // Text already derived: reuse it.
        if (stringCache[i] != null) {
            return i;
        }
        Object obj = resolvedCache[i];
        // A resolved entry needs no text.
        if (!(obj instanceof String)) {
            return i;
        }
        int shift;
        switch ((int) ((j >>> 42) & 63)) {
            case 0:
                shift = 54;
                break;
            case 1:
                shift = 35;
                break;
            case 2:
                shift = 57;
                break;
            case 3:
                shift = 14;
                break;
            case 4:
                shift = 15;
                break;
            case 5:
                shift = 4;
                break;
            case 6:
                shift = 49;
                break;
            case 7:
                shift = 30;
                break;
            case 8:
                shift = 59;
                break;
            case 9:
                shift = 28;
                break;
            case 10:
                shift = 36;
                break;
            case 11:
                shift = 48;
                break;
            case 12:
                shift = 19;
                break;
            case 13:
                shift = 46;
                break;
            case 14:
                shift = 20;
                break;
            case 15:
                shift = 60;
                break;
            case 16:
                shift = 25;
                break;
            case 17:
                shift = 16;
                break;
            case 18:
                shift = 37;
                break;
            case 19:
                shift = 53;
                break;
            case 20:
                shift = 44;
                break;
            case 21:
                shift = 5;
                break;
            case 22:
                shift = 13;
                break;
            case 23:
                shift = 17;
                break;
            case 24:
                shift = 29;
                break;
            case 25:
                shift = 32;
                break;
            case 26:
                shift = 9;
                break;
            case 27:
                shift = 40;
                break;
            case 28:
                shift = 3;
                break;
            case 29:
                shift = 18;
                break;
            case 30:
                shift = 38;
                break;
            case 31:
                shift = 11;
                break;
            case 32:
                shift = 63;
                break;
            case 33:
                shift = 33;
                break;
            case 34:
                shift = 42;
                break;
            case 35:
                shift = 47;
                break;
            case 36:
                shift = 0;
                break;
            case 37:
                shift = 8;
                break;
            case 38:
                shift = 7;
                break;
            case 39:
                shift = 55;
                break;
            case 40:
                shift = 43;
                break;
            case 41:
                shift = 10;
                break;
            case 42:
                shift = 41;
                break;
            case 43:
                shift = 51;
                break;
            case 44:
                shift = 31;
                break;
            case 45:
                shift = 61;
                break;
            case 46:
                shift = 22;
                break;
            case 47:
                shift = 52;
                break;
            case 48:
                shift = 50;
                break;
            case 49:
                shift = 56;
                break;
            case 50:
                shift = 21;
                break;
            case 51:
                shift = 26;
                break;
            case 52:
                shift = 2;
                break;
            case 53:
                shift = 1;
                break;
            case 54:
                shift = 39;
                break;
            case 55:
                shift = 12;
                break;
            case 56:
                shift = 27;
                break;
            case 57:
                shift = 62;
                break;
            case 58:
                shift = 6;
                break;
            case 59:
                shift = 45;
                break;
            case 60:
                shift = 24;
                break;
            case 61:
                shift = 34;
                break;
            case 62:
                shift = 23;
                break;
            default:
                shift = 58;
                break;
        }
        int[] iArr = new int[6];
        for (int i2 = 0; i2 < iArr.length; i2++) {
            // Group 0 is bits 35 to 41 and group 5 is bits 0 to 6. For a group value of 5 and a
            // shift of 14, 5 - 14 = -9, which wraps to 119.
            int i3 = (int) ((j >>> (7 * (5 - i2))) & 127);
            int i4 = i3 - shift;
            int i5 = i4 < 0 ? i4 + 128 : i4;
            iArr[i2] = i5;
        }
        char[] charArray = ((String) obj).toCharArray();
        for (int i6 = 0; i6 < charArray.length; i6++) {
            int i7 = iArr[i6 % iArr.length];
            // A zero key entry stops the pass, leaving the remaining characters as stored.
            if (i7 == 0) {
                break;
            }
            charArray[i6] = (char) (charArray[i6] ^ i7);
        }
        // Cached so that later calls return at the first check.
        stringCache[i] = new String(charArray);
        return i;
    }

    /**
     * The same erased-cast throw as CallLinker.pass.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Looks up the linker handle of bootstrapType0's type once and keeps it in cell 0. A lookup
     * failure is cached as a LinkageError and rethrown on this and every later call.
     */
    private static MethodHandle bootstrapHandle0() {
        CallLinker callLinker;
        CallLinker callLinker2 = CallLinker.cells.get(0);
        if (callLinker2 == null) {
            try {
                callLinker = CallLinker.keep(0, MethodHandles.lookup().findStatic(AudioCache.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException e) {
                callLinker = CallLinker.keep(0, null, CallLinker.failure(e));
            } catch (LinkageError e2) {
                callLinker = CallLinker.keep(0, null, e2);
            }
        } else {
            callLinker = callLinker2;
        }
        return (MethodHandle) callLinker.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same shape as
     * linkCall.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] clsArr = new Class[5];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = MutableCallSite.class;
        clsArr[2] = String.class;
        clsArr[3] = MethodType.class;
        clsArr[4] = Object[].class;
        return MethodType.methodType((Class<?>) Object.class, clsArr);
    }

    /**
     * Builds its call site once through bootstrapHandle1 and caches the site, or the LinkageError,
     * in cell 1. invokeExact then needs the target to be exactly (int, long)String, the type
     * CallLinker.site verified.
     */
    private static String linkedString0(int i, long j) {
        CallLinker callLinker = CallLinker.cells.get(1);
        if (callLinker == null) {
            try {
                callLinker = CallLinker.keep(1, CallLinker.site(bootstrapHandle1(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                callLinker = CallLinker.keep(1, null, e);
            }
        }
        try {
            return (String) ((CallSite) callLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallLinker.pass(th);
        }
    }

    /**
     * Same caching as bootstrapHandle0, but in cell 2, for a handle of the shape from
     * bootstrapType1.
     */
    private static MethodHandle bootstrapHandle1() {
        CallLinker callLinker;
        CallLinker callLinker2 = CallLinker.cells.get(2);
        if (callLinker2 == null) {
            try {
                callLinker = CallLinker.keep(2, MethodHandles.lookup().findStatic(AudioCache.class, "", bootstrapType1()), null);
            } catch (ReflectiveOperationException e) {
                callLinker = CallLinker.keep(2, null, CallLinker.failure(e));
            } catch (LinkageError e2) {
                callLinker = CallLinker.keep(2, null, e2);
            }
        } else {
            callLinker = callLinker2;
        }
        return (MethodHandle) callLinker.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the order in which CallLinker.site passes
     * its three arguments.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType((Class<?>) CallSite.class, clsArr);
    }

    /**
     * The exact type that both string sites must have, since invokeExact in linkedString0 and
     * linkedString1 relies on it.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, (Class<?>[]) new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same as linkedString0 but with its own site in cell 3, so the two sites link and fail
     * independently.
     */
    private static String linkedString1(int i, long j) {
        CallLinker callLinker = CallLinker.cells.get(3);
        if (callLinker == null) {
            try {
                callLinker = CallLinker.keep(3, CallLinker.site(bootstrapHandle1(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                callLinker = CallLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) callLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallLinker.pass(th);
        }
    }

    static {
        // Runs after the array initializers above, so the tables exist when initTables fills them.
        initTables();
        if (getRegistry() != null) {
            setRegistry(new Component2[2]);
        }
    }
}
