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

public class LinkedCaller extends BaseLink {

    /**
     * Set only when Config3.getCachedValue() returns 13; delegate is set in that case only when
     * LinkFlags.Toggles.isEnabled() is false, so either may stay null.
     */
    private ReflectiveInvoker3 initHandler;
    private ReflectiveInvoker3 delegate;
    private ReflectiveInvoker3 sixArgHandler;
    private ReflectiveInvoker3 intHandler;
    /**
     * intVoidHandler and fallbackHandler are set only when Config3.getCachedValue() is not 13, the
     * opposite branch from sixArgHandler and intHandler.
     */
    private ReflectiveInvoker3 intVoidHandler;
    private ReflectiveInvoker3 fallbackHandler;
    private final FieldAccessor floatAccessor;

    /**
     * Holds the decoded member spec of each slot; a slot stays null until decodeIndex fills it,
     * except slot 1, which is preset.
     */
    private static final String[] stringTable = new String[5];
    /**
     * Same length as stringTable and indexed by the same slot; a String entry marks a slot that is
     * not yet resolved, and resolve calls replace it with the resolved Class, Field or Method.
     */
    private static final Object[] resolvedCache = new Object[stringTable.length];

    static {
        // Fills both tables before any other static method of the class can run, so decodeIndex
        // and the resolvers find every slot initialized.
        initStringTable();
    }

    private static void initStringTable() {
        resolvedCache[0] = "";
        // Slot 1 is preset to a resolved primitive class because Class.forName cannot load a
        // primitive by name; its cache entry is not a String, so resolveClass returns it directly.
        resolvedCache[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Resolves the handle lazily into cell 0; if the lookup fails, the LinkageError is stored
     * instead, and every later call rethrows it through get() rather than retrying.
     */
    private static MethodHandle bootstrapHandle() {

        Linkage cachedH = Linkage.cells.get(0);
        if (cachedH == null) {
            try {
                MethodHandle bootstrapH = MethodHandles.lookup().findStatic(LinkedCaller.class, "",
                        bootstrapType());
                // keep stores only if the cell is still empty, so threads racing here all end up
                // using the first stored Linkage.
                cachedH = Linkage.keep(0, bootstrapH, null);
            } catch (ReflectiveOperationException e) {
                // Converts the checked reflective exception into the matching LinkageError so it
                // can be cached and rethrown unchecked.
                cachedH = Linkage.keep(0, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cachedH = Linkage.keep(0, null, e);
            }
        }
        return (MethodHandle) cachedH.get();
    }

    /**
     * Gives the same parameter list as linkAndInvoke with an Object return, which lets bootstrap
     * collect the call arguments into the trailing Object[] and bind the first four.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] CALL_ARG_TYPES = new Class<?>[] {
                /* 0 */ MethodHandles.Lookup.class,
                /* 1 */ MutableCallSite.class,
                /* 2 */ String.class,
                /* 3 */ MethodType.class,
                /* 4 */ Object[].class
        };
        return MethodType.methodType(Object.class, CALL_ARG_TYPES);
    }

    /**
     * Runs on the first call through a site built by bootstrap: it resolves the member named by
     * the trailing long, installs that handle as the site's target so later calls go straight to
     * the member, and performs this first call itself.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type,
            Object[] args) {
        try {
            // the last argument carries the encoded member id
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the resolved handle to the site's exact type, for
            // example boxing an int return when the site returns Object; setTarget needs an
            // exactly matching type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The spreader passes every argument, the id included; the trailing long is accepted
            // and ignored by the parameter that resolveHandle added.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow lets the original throwable, checked or not, leave unchanged instead of
            // being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Creates a MutableCallSite whose first target collects the call's arguments into an Object[]
     * and binds lookup, the site itself, name and type ahead of them, so calling the site reaches
     * the bootstrap handle with exactly the five arguments of bootstrapType. For a site of type
     * (int,long)String the collector takes two arguments and the Object result is cast back to
     * String so the target matches the site type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // Wraps any failure with the call name and type so it can be identified in the trace.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Chooses the kind of lookup from the first character of the call name and resolves the member
     * from id. Four character codes select field access, as instance getter, instance setter,
     * static getter and static setter in that order; any other code selects a method.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, long id) {
        // the first character of the call name selects the kind of member access
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00d5' && kind != '\u00f0' && kind != '\u00d6' && kind != '\u00c3') {
                method = resolveMethod(id);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                // The lookup type is rebuilt from the reflected Method, so the handle has exactly
                // the declared return and parameter types.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'p' selects a virtual lookup and 'c' a static one; any other method code uses
                // findSpecial with the declaring class as the special caller.
                if (kind == 'p') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == 'c') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = resolveField(id);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00d5') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00f0') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00d6') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // Appends an ignored long parameter at the position of the call's last parameter, so
            // the handle accepts the id the caller passes. Example: a static method (int)String on
            // a call of type (int,long)String becomes (int,long)String.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class and whichever member was resolved before the
            // failure.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The cast to the inferred type T lets any throwable, checked ones included, pass without a
     * throws clause; the RuntimeException return type lets callers write throw rethrow(e) so the
     * compiler sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves lazily into cell 2 with the same failure caching as bootstrapHandle; its type
     * matches the parameter list of bootstrap.
     */
    private static MethodHandle siteHandle() {

        Linkage cachedH = Linkage.cells.get(2);
        if (cachedH == null) {
            try {
                MethodHandle bootstrapH = MethodHandles.lookup().findStatic(LinkedCaller.class, "",
                        siteBootstrapType());
                cachedH = Linkage.keep(2, bootstrapH, null);
            } catch (ReflectiveOperationException e) {
                cachedH = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cachedH = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cachedH.get();
    }

    private static MethodType siteBootstrapType() {
        final Class<?>[] CALL_ARG_TYPES = new Class<?>[] {
                /* 0 */ MethodHandles.Lookup.class,
                /* 1 */ String.class,
                /* 2 */ MethodType.class
        };
        return MethodType.methodType(CallSite.class, CALL_ARG_TYPES);
    }

    /**
     * Every siteStringN site must have this exact type; Linkage.site rejects a call site whose
     * target type differs.
     */
    private static MethodType siteType() {
        final Class<?>[] CALL_ARG_TYPES = new Class<?>[] {
                /* 0 */ int.class,
                /* 1 */ long.class
        };
        return MethodType.methodType(String.class, CALL_ARG_TYPES);
    }

    /**
     * Links its call site once into cell 8, then calls the site's current target with the two
     * arguments and returns the String it yields.
     */
    private static String siteString6(int arg0, long arg1) {
        Linkage siteC = Linkage.cells.get(8);
        if (siteC == null) {
            try {
                siteC = Linkage.keep(8,
                        Linkage.site(siteHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError e) {
                // A LinkageError raised while building the site is cached in the cell, so every
                // later call rethrows the same error.
                siteC = Linkage.keep(8, null, e);
            }
        }
        try {
            // invokeExact needs the exact symbolic type (int,long)String; the String cast and the
            // primitive argument types supply it, and without the cast the call would fail with
            // WrongMethodTypeException.
            return (String) ((CallSite) siteC.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            // pass rethrows the throwable unchanged, whether it is checked or not.
            throw Linkage.pass(e);
        }
    }

    /**
     * Same as siteString6, backed by cell 7.
     */
    private static String siteString5(int arg0, long arg1) {
        Linkage siteC = Linkage.cells.get(7);
        if (siteC == null) {
            try {
                siteC = Linkage.keep(7,
                        Linkage.site(siteHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError e) {
                siteC = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) siteC.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same as siteString6, backed by cell 6.
     */
    private static String siteString4(int arg0, long arg1) {
        Linkage siteC = Linkage.cells.get(6);
        if (siteC == null) {
            try {
                siteC = Linkage.keep(6,
                        Linkage.site(siteHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError e) {
                siteC = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) siteC.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same as siteString6, backed by cell 5.
     */
    private static String siteString3(int arg0, long arg1) {
        Linkage siteC = Linkage.cells.get(5);
        if (siteC == null) {
            try {
                siteC = Linkage.keep(5,
                        Linkage.site(siteHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError e) {
                siteC = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) siteC.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same as siteString6, backed by cell 4.
     */
    private static String siteString2(int arg0, long arg1) {
        Linkage siteC = Linkage.cells.get(4);
        if (siteC == null) {
            try {
                siteC = Linkage.keep(4,
                        Linkage.site(siteHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError e) {
                siteC = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) siteC.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same as siteString6, backed by cell 3.
     */
    private static String siteString1(int arg0, long arg1) {
        Linkage siteC = Linkage.cells.get(3);
        if (siteC == null) {
            try {
                siteC = Linkage.keep(3,
                        Linkage.site(siteHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError e) {
                siteC = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) siteC.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same as siteString6, backed by cell 1.
     */
    private static String siteString0(int arg0, long arg1) {
        Linkage siteC = Linkage.cells.get(1);
        if (siteC == null) {
            try {
                siteC = Linkage.keep(1,
                        Linkage.site(siteHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError e) {
                siteC = Linkage.keep(1, null, e);
            }
        }
        try {
            return (String) ((CallSite) siteC.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Returns its argument unchanged, so the caller rethrows the same exception.
     */
    private static RenderException passThrough(RenderException e) {
        return e;
    }

    /**
     * decodeIndex runs first so the slot's spec is in stringTable before it is read.
     */
    private static Class resolveClass(long id) {
        int intId = decodeIndex(id);

        Object cached = resolvedCache[intId];
        // A non-String entry is an already resolved or preset class and is returned without
        // loading anything.
        if (!(cached instanceof String)) {
            return (Class) cached;
        }
        String className = stringTable[intId];
        Class resolved = null;
        try {
            // The spec text is used as the class name, and the loaded class replaces the text in
            // the cache so the next call returns it directly.
            resolved = Class.forName(className);
            resolvedCache[intId] = resolved;

        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return resolved;
    }

    /**
     * Matches the name and the exact field type by identity and returns the first match in
     * getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(Class cls, String fieldName, Class fieldType) {
        Field[] allFields = cls.getDeclaredFields();
        for (int i = 0; i < allFields.length; i++) {
            Field field = allFields[i];
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches the class and then its superinterfaces depth-first in declaration order;
     * superclasses are not searched here.
     */
    private static Field findFieldInHierarchy(Class cls, String fieldName, Class fieldType) {
        Field field = findDeclaredField(cls, fieldName, fieldType);
        if (field != null) {
            return field;
        }

        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Class iface = interfaces[i];
                field = findFieldInHierarchy(iface, fieldName, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;

    }

    /**
     * Parses a field spec of the form owner, separator '\b', name, separator '\b', type, where
     * owner and type are base-36 slot ids; for example, the text 1z parses to 71. The last type
     * runs to the end of the spec, so it needs no trailing separator.
     */
    private static Field resolveField(long id) {
        int intId = decodeIndex(id);
        Object cached = resolvedCache[intId];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        String fieldSpec = stringTable[intId];
        int p1 = fieldSpec.indexOf('\b');
        Class ownerClass = resolveClass(Long.parseLong(fieldSpec.substring(0, p1), 36));

        p1 += 1;
        int pc = fieldSpec.indexOf('\b', p1);
        String fieldName = fieldSpec.substring(p1, pc); // name

        pc += 1;
        Class fieldType = resolveClass(Long.parseLong(fieldSpec.substring(pc), 36));

        Field resolved = null;
        Class currentCls = ownerClass;
        // Each class level is checked before its interfaces, and the walk climbs superclasses up
        // to java.lang.Object; the first match is cached in the slot.
        while (true) {
            // 1. Check the current class
            resolved = findDeclaredField(currentCls, fieldName, fieldType);
            if (resolved != null) {
                resolvedCache[intId] = resolved;
                return resolved;
            }

            // 2. Check the interfaces of the current class
            Class[] interfaces = currentCls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Class iface = interfaces[i];
                    resolved = findFieldInHierarchy(iface, fieldName, fieldType);
                    if (resolved != null) {
                        resolvedCache[intId] = resolved;
                        return resolved;
                    }
                }
            }
            // Checking the name after the class and its interfaces have been searched makes
            // java.lang.Object the last level examined.
            if (currentCls.getName().equals("java.lang.Object")) {
                break;
            }
            // 3. Move up to the superclass
            currentCls = currentCls.getSuperclass();
            // getSuperclass returns null for interfaces and primitive types; the walk then
            // continues from the class resolved for this fixed id.
            if (currentCls == null) {
                currentCls = resolveClass(217137833408921L);
            }
        }

        // If the field was not found after checking the entire hierarchy, it's a real error.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ')
                .append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(message.toString());

    }

    /**
     * Requires an exact match of name, return type and each parameter type by identity, so a
     * method differing only in return type, such as a bridge method, does not match.
     */
    private static Method findDeclaredMethod(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] allMethods = cls.getDeclaredMethods();
        for (int i = 0; i < allMethods.length; i++) {
            Method m = allMethods[i];
            if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
                Class[] actualParamTypes = m.getParameterTypes();
                if (actualParamTypes.length == paramCount) {
                    boolean match = true;
                    for (int j = 0; j < paramCount; j++) {
                        if (actualParamTypes[j] != paramTypes[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the class and then its superinterfaces depth-first, returning the first exact match
     * or null.
     */
    private static Method findMethodInHierarchy(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(cls, methodName, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Class iface = interfaces[i];
                method = findMethodInHierarchy(iface, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Parses a method spec of the form owner, '\b', name, '\b', then each parameter type and
     * finally the return type, each base-36 id followed by its own '\b'. Each type is cut up to
     * the next separator, so the spec must end with one.
     */
    private static Method resolveMethod(long id) {
        int intId = decodeIndex(id);
        Object cached = resolvedCache[intId];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        String methodSpec = stringTable[intId];
        int p1 = methodSpec.indexOf('\b');
        // Resolve class references to runtime values
        Class ownerClass = resolveClass(Long.parseLong(methodSpec.substring(0, p1), 36));

        p1 += 1;
        int pc = methodSpec.indexOf('\b', p1);
        String methodName = methodSpec.substring(p1, pc);

        // Resolve param and return types to runtime values
        int paramCount = -1;
        // Counts the separators after the name. Example: types A, B, R, each with a trailing '\b',
        // give paramCount 3, so paramTypes has 2 entries and R is the return type; with only R
        // present, paramCount is 1 and paramTypes is empty.
        int scan = pc;
        do {
            paramCount += 1;
            scan += 1;
        } while ((scan = methodSpec.indexOf('\b', scan)) > -1);
        Class[] paramTypes = new Class[paramCount - 1];

        Class returnType = null;
        int cp = pc + 1;
        // Every parsed type but the last fills paramTypes in order; the last becomes the return
        // type.
        for (int p = 0; p < paramCount; p++) {
            pc = methodSpec.indexOf('\b', cp);
            final Class resolvedType = resolveClass(Long.parseLong(methodSpec.substring(cp, pc), 36));
            if (p < paramCount - 1) {
                paramTypes[p] = resolvedType;
            } else {
                returnType = resolvedType;
            }
            cp = pc + 1;
        }

        Method m = null;
        Class currentCls = ownerClass;
        // The whole superclass chain is searched before any interface, so a method declared in a
        // class is preferred over one found in an interface.
        while (true) {
            // 1. Check the current class
            m = findDeclaredMethod(currentCls, methodName, returnType, paramCount - 1, paramTypes);
            if (m != null) {
                resolvedCache[intId] = m;
                return m;
            }

            if (currentCls.getName().equals("java.lang.Object")) {
                break;
            }
            // 2. Move up to the superclass
            currentCls = currentCls.getSuperclass();
            if (currentCls == null) {
                resolveClass(217137833408921L);
                break;
            }
        }

        // Second pass from the owner upward, searching each level's interfaces depth-first; the
        // first match is cached in the slot.
        currentCls = ownerClass;
        while (true) {
            // 3. If not in the class hierarchy, check the interfaces
            Class[] interfaces = currentCls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Class iface = interfaces[i];
                    m = findMethodInHierarchy(iface, methodName, returnType, paramCount - 1, paramTypes);
                    if (m != null) {
                        resolvedCache[intId] = m;
                        return m;
                    }
                }
            }

            if (currentCls.getName().equals("java.lang.Object")) {
                break;
            }
            // 4. Move up to the superclass
            currentCls = currentCls.getSuperclass();
            if (currentCls == null) {
                currentCls = resolveClass(217137833408921L);
            }
        }

        // If the method was not found, it's a real error.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ')
                .append(returnType.getName()).append(' ').append(methodName).append('(');
        // Lists the parameter types separated by ", " so the message reads like a method
        // signature.
        for (int i = 0, n = paramCount - 1; i < n; i++) {
            message.append(paramTypes[i].getName());
            if (i + 1 < n) {
                message.append(", ");
            }
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    /**
     * The top 18 bits of id select the slot, and that index is returned in every case. When the
     * slot has no decoded spec yet but still holds encoded text, the text is decoded with a key
     * built from the rest of id and stored in stringTable.
     */
    private static int decodeIndex(long id) {
        int intId = (int) (id >>> 46);

        // A spec is already present, whether preset or decoded earlier, so nothing is decoded
        // twice.
        if (stringTable[intId] != null) {
            return intId;
        }
        Object cached = resolvedCache[intId];
        // The slot is already resolved and has no text to decode.
        if (!(cached instanceof String)) {
            return intId;
        }

        // Bits 42 to 47 choose an offset from the table below; any value not listed there, which
        // here can only be 63, takes the default.
        int decoded = (int) ((id >>> 42) & 0x3F);
        int key_len = 0;
        switch (decoded) {
        case 0:
            key_len = 1;
            break;
        case 1:
            key_len = 13;
            break;
        case 2:
            key_len = 20;
            break;
        case 3:
            key_len = 53;
            break;
        case 4:
            key_len = 25;
            break;
        case 5:
            key_len = 30;
            break;
        case 6:
            key_len = 35;
            break;
        case 7:
            key_len = 37;
            break;
        case 8:
            key_len = 12;
            break;
        case 9:
            key_len = 26;
            break;
        case 10:
            key_len = 17;
            break;
        case 11:
            key_len = 19;
            break;
        case 12:
            key_len = 39;
            break;
        case 13:
            key_len = 32;
            break;
        case 14:
            key_len = 18;
            break;
        case 15:
            key_len = 60;
            break;
        case 16:
            key_len = 57;
            break;
        case 17:
            key_len = 7;
            break;
        case 18:
            key_len = 56;
            break;
        case 19:
            key_len = 23;
            break;
        case 20:
            key_len = 0;
            break;
        case 21:
            key_len = 11;
            break;
        case 22:
            key_len = 40;
            break;
        case 23:
            key_len = 36;
            break;
        case 24:
            key_len = 41;
            break;
        case 25:
            key_len = 48;
            break;
        case 26:
            key_len = 52;
            break;
        case 27:
            key_len = 8;
            break;
        case 28:
            key_len = 46;
            break;
        case 29:
            key_len = 50;
            break;
        case 30:
            key_len = 54;
            break;
        case 31:
            key_len = 33;
            break;
        case 32:
            key_len = 63;
            break;
        case 33:
            key_len = 14;
            break;
        case 34:
            key_len = 5;
            break;
        case 35:
            key_len = 29;
            break;
        case 36:
            key_len = 28;
            break;
        case 37:
            key_len = 15;
            break;
        case 38:
            key_len = 2;
            break;
        case 39:
            key_len = 62;
            break;
        case 40:
            key_len = 3;
            break;
        case 41:
            key_len = 58;
            break;
        case 42:
            key_len = 42;
            break;
        case 43:
            key_len = 59;
            break;
        case 44:
            key_len = 10;
            break;
        case 45:
            key_len = 61;
            break;
        case 46:
            key_len = 55;
            break;
        case 47:
            key_len = 16;
            break;
        case 48:
            key_len = 31;
            break;
        case 49:
            key_len = 24;
            break;
        case 50:
            key_len = 27;
            break;
        case 51:
            key_len = 43;
            break;
        case 52:
            key_len = 49;
            break;
        case 53:
            key_len = 45;
            break;
        case 54:
            key_len = 34;
            break;
        case 55:
            key_len = 9;
            break;
        case 56:
            key_len = 44;
            break;
        case 57:
            key_len = 22;
            break;
        case 58:
            key_len = 6;
            break;
        case 59:
            key_len = 47;
            break;
        case 60:
            key_len = 21;
            break;
        case 61:
            key_len = 4;
            break;
        case 62:
            key_len = 51;
            break;
        default:
            key_len = 38;
        }

        // 导出 key 流：六位 7 bit，按高位到低位顺序展开
        final int[] key = new int[6];
        for (int i = 0; i < key.length; i++) {
            int part = (int) ((id >>> (7 * (key.length - 1 - i))) & 0b1111111);
            // Each key value is kept in 0 to 127; for example, a group of 5 with an offset of 13
            // gives -8, which wraps to 120.
            key[i] = part - key_len;
            if (key[i] < 0) {
                key[i] += 128;
            }
        }
        char[] raw_key = ((String) cached).toCharArray();

        // Characters are XORed with the key values in a repeating cycle of six, so character 7
        // uses key[1]; decoding stops at the first zero key value and leaves the rest of the text
        // as it was.
        for (int i = 0; i < raw_key.length; i++) {
            int k = key[i % key.length];
            if (k == 0) {
                break;
            }
            raw_key[i] ^= k;
        }
        // The decoded spec goes into stringTable while resolvedCache keeps the encoded text until
        // a resolver replaces it with the resolved member.
        stringTable[intId] = new String(raw_key);
        return intId;
    }

    /**
     * Static entry that takes the instance explicitly and routes to intVoidHandler; that field is
     * set only in the constructor's default branch, so on an instance built with value 13 the call
     * throws NullPointerException.
     */
    static void invokeIntHandler(LinkedCaller self, Object arg0, Object arg1, int p1, int p2) {
        self.forwardIntArgs(arg0, arg1, p1, p2);
    }

    private void forwardIntArgs(Object arg0, Object arg1, int p1, int p2) {
        intVoidHandler.invokeAndDiscard(arg0, arg1, p1, p2);
    }

    /**
     * Routes to sixArgHandler, which is set only when the constructor saw value 13.
     */
    static void callSixArgHandler(LinkedCaller self, Object arg0, Object arg1, Object arg2, Object arg3, int p1, int p2) {
        self.forwardToSixArgHandler(arg0, arg1, arg2, arg3, p1, p2);
    }

    private void forwardToSixArgHandler(Object arg0, Object arg1, Object arg2, Object arg3, int p1, int p2) {
        sixArgHandler.invokeAndDiscard(arg0, arg1, arg2, arg3, p1, p2);
    }

    /**
     * Routes to intHandler with the same parameter list as callSixArgHandler; intHandler is also
     * set only in the value-13 branch.
     */
    static void callIntHandler(LinkedCaller self, Object arg0, Object arg1, Object arg2, Object arg3, int p1, int p2) {
        self.forwardToIntHandler(arg0, arg1, arg2, arg3, p1, p2);
    }

    private void forwardToIntHandler(Object arg0, Object arg1, Object arg2, Object arg3, int p1, int p2) {
        intHandler.invokeAndDiscard(arg0, arg1, arg2, arg3, p1, p2);
    }

    /**
     * Routes to fallbackHandler, which is set only in the constructor's default branch.
     */
    static void callFallbackHandler(LinkedCaller self, Object arg0, Object arg1, Object arg2, int p1, int p2) {
        self.forwardToFallbackHandler(arg0, arg1, arg2, p1, p2);
    }

    private void forwardToFallbackHandler(Object arg0, Object arg1, Object arg2, int p1, int p2) {
        fallbackHandler.invokeAndDiscard(arg0, arg1, arg2, p1, p2);
    }

    /**
     * floatAccessor is final and is assigned on every constructor path, so this and
     * invokeFloatGetter do not depend on which branch ran.
     */
    static void invokeFloatAccessor(LinkedCaller self, Object arg0, float p1) {
        self.forwardFloat(arg0, p1);
    }

    private void forwardFloat(Object arg0, float p1) {
        floatAccessor.setFloat(arg0, p1);
    }

    /**
     * delegate is set only when the constructor saw value 13 and the toggle was off; otherwise
     * this call throws NullPointerException.
     */
    static Object invokeDelegateGetter(LinkedCaller self) {
        return self.invokeDelegate();
    }

    private Object invokeDelegate() {
        return delegate.invokeObjectResult(null);
    }

    static float invokeFloatGetter(LinkedCaller self, Object arg0) {
        return self.forwardGet(arg0);
    }

    private float forwardGet(Object arg0) {
        return floatAccessor.getFloat(arg0);
    }

    /**
     * Returns the raw field, which is null unless the constructor took the value-13 branch.
     */
    static ReflectiveInvoker3 getInitHandler(LinkedCaller self) {
        return self.initHandler;
    }

    /**
     * Returns the raw field, which may be null for the same reasons as in invokeDelegateGetter.
     */
    static ReflectiveInvoker3 getDelegate(LinkedCaller self) {
        return self.delegate;
    }

    public LinkedCaller() {
        super(Constants.ownerType);
        // The value selects which handler set is linked; fields for the other set stay null for
        // the life of the instance.
        switch (Config3.getCachedValue()) {
        case 13:
            try {
                // Each siteStringN call goes through its own cached call site, so linking work for
                // that String happens once per class, not once per instance.
                this.initHandler = methodLink(siteString0(2327, 329193723610872L), false, void.class, new Class[0]);
                // delegate is linked only while the toggle is off, so with the toggle on it stays
                // null even in this branch.
                if (!LinkFlags.Toggles.isEnabled()) {
                    this.delegate = methodLink(siteString1(2328, 329193723610872L), false, Constants.ownerType, new Class[0]);
                }
            } catch (RenderException e) {
                throw passThrough(e);
            }
            this.sixArgHandler = methodLink(siteString2(2329, 329193723610872L), true, void.class, Constants.leadingType, Constants.middleType,
                    Constants.targetType, int.class, int.class);
            this.intHandler = methodLink(siteString3(2330, 329193723610872L), true, void.class, Constants.leadingType, Constants.middleType,
                    Constants.targetType, int.class, int.class);
            break;
        default:
            this.intVoidHandler = methodLink(siteString4(2331, 329193723610872L), true, void.class, Constants.targetType, int.class, int.class);
            this.fallbackHandler = methodLink(siteString5(2332, 329193723610872L), true, void.class, Constants.leadingType, Constants.targetType, int.class, int.class);
        }

        // Runs after both branches, so every instance gets a float accessor.
        this.floatAccessor = fieldLinkTyped(siteString6(2333, 329193723610872L), true, float.class);
    }

    /**
     * Holds the result of one lazy linkage step: either a value or the LinkageError that step
     * produced.
     */
    private static final class Linkage {
        /**
         * Nine cells: 0 for the bootstrap handle, 2 for the site bootstrap handle, and 1 and 3 to
         * 8 for the call sites of siteString0 to siteString6.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result; reading the cell back returns that result
         * even to a thread whose own store lost the race.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access, so a link that failed once keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, so arguments[2] is the requested MethodType.
         * The result must be a CallSite whose target has exactly that type; Errors pass through
         * and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle of the class in arguments[2], which rejects a
         * value of the wrong type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise each later check overrides the default
         * IncompatibleClassChangeError, so the error matching the exception's type is used. The
         * cause becomes the original's cause when there is one, otherwise the original itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws its argument unchanged through the inferred type T; the return type exists only
         * so callers can write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
