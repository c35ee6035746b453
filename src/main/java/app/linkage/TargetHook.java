/*
 * Reports matching messages and member nodes, and reaches its own members at run time through
 * method handles. announce and visit compare each incoming item with the configured target, owner
 * and table, then report a text that puts label between two looked-up pieces. Member accesses go
 * through call sites made by bootstrap, which first run invokeLinked. That method turns a packed
 * long into a Field or Method through decodeIndex, resolveField or resolveMethod and resolveClass,
 * then rebinds the site so later calls go straight to the member. The shared static tables
 * decodedNames and resolvedCache must be filled by the static block before any lookup runs.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Instances hold only the match settings used by visit and announce; every lookup helper is static
 * and works on the shared tables.
 */
class TargetHook extends AbstractLinker {

    // Decoded member descriptors, filled lazily by decodeIndex
    private static final String[] decodedNames;
    // Encoded descriptors, replaced by the resolved Class, Method or Field
    private static final Object[] resolvedCache = new Object[5];

    static {
        // The static block runs after resolvedCache's initializer, so both arrays exist when
        // initTables writes into them; calling initTables before either array is assigned would
        // throw a NullPointerException.
        decodedNames = new String[5];
        initTables();
    }

    /**
     * Returns the Class for a table entry. On first use it loads the class by its decoded name and
     * caches it in resolvedCache, so later calls skip Class.forName. An entry that already holds a
     * Class, such as the preset int at index 1, is returned as is. A load failure becomes a
     * RuntimeException whose message is the exception's text.
     */
    private static Class resolveClass(long meta) {
        String sName;
        Class<?> cVal;
        int i;
        // decodeIndex must run before decodedNames is read, because it fills that slot on first
        // use.
        i = decodeIndex(meta);
        sName = decodedNames[i];
        Object obj = resolvedCache[i];
        try {
            // Only a String entry is still unresolved; any other value is already a Class.
            if (obj instanceof String) {
                cVal = Class.forName(sName);
                resolvedCache[i] = cVal;
                return cVal;
            }
        } catch (final Exception ex) {
            throw new RuntimeException(ex.toString());
        }

        return (Class) obj;
    }

    /**
     * Searches the methods declared on clazz first, then each superinterface depth first in
     * getInterfaces order, and returns the first exact match or null. Superclasses are not visited
     * here; resolveMethod walks them itself.
     */
    private static Method findMethod(final Class clazz, final String methodName, final Class methodReturn, final int paramCount, final Class paramTypes[]) {
        Method ret;
        Class<?> interfaces[];
        ret = findDeclaredMethod(clazz, methodName, methodReturn, paramCount, paramTypes);
        if (ret != null) {
            return ret;
        }
        interfaces = clazz.getInterfaces();
        if (interfaces != null && interfaces.length != 0) {
            for (int i = 0; i < interfaces.length; i++) {
                ret = findMethod(interfaces[i], methodName, methodReturn, paramCount, paramTypes);
                if (ret != null) {
                    return ret;
                }
            }

        }
        return null;
    }

    /**
     * Same search as findMethod, for fields: declared fields of clazz first, then its
     * superinterfaces recursively and depth first; null when nothing matches.
     */
    private static Field findField(final Class clazz, final String nm, final Class cType) {
        Field ret;
        Class<?> interfaces[];
        ret = findDeclaredField(clazz, nm, cType);
        if (ret != null) {
            return ret;
        }
        interfaces = clazz.getInterfaces();
        if (interfaces != null && interfaces.length != 0) {
            for (int i = 0; i < interfaces.length; i++) {
                ret = findField(interfaces[i], nm, cType);
                if (ret != null) {
                    return ret;
                }
            }

        }
        return null;
    }

    /**
     * Scans only the methods declared directly on clazz, matching name, return type and each
     * parameter type by identity, so a subtype or a boxed type does not match. The first match in
     * getDeclaredMethods order wins, and null means none. paramTypes must hold at least paramCount
     * entries.
     */
    private static Method findDeclaredMethod(final Class clazz, final String methodName, final Class methodReturn, final int paramCount, final Class paramTypes[]) {
        Method methods[], ret;
        ret = null;
        methods = clazz.getDeclaredMethods();
loop:
        for (Method omethod : methods) {
            if (!omethod.getName().equals(methodName) || omethod.getReturnType() != methodReturn) {
                continue;
            }
            final Class methodParamTypes[];
            methodParamTypes = omethod.getParameterTypes();
            if (methodParamTypes.length != paramCount) {
                continue;
            }
            for (int i = 0; i < paramCount; i++) {
                if (methodParamTypes[i] != paramTypes[i]) {
                    // A parameter mismatch moves on to the next candidate method, not just to the
                    // next parameter.
                    continue loop;
                }
            }

            ret = omethod;
            break;
        }

        return ret;
    }

    /**
     * Declared fields only, matched on name and exact type identity; returns the first hit or
     * null.
     */
    private static Field findDeclaredField(final Class clazz, final String nm, final Class cType) {
        Field fields[], ret;
        ret = null;
        fields = clazz.getDeclaredFields();
        for (Field ofield : fields) {
            if (!ofield.getName().equals(nm) || ofield.getType() != cType) {
                continue;
            }
            ret = ofield;
            break;
        }

        return ret;
    }

    // Descriptor layout: owner, name, parameter types..., return type, separated by '\b'
    private static Method resolveMethod(final long meta) {
        // Resolves the Method for a table entry once and caches it in resolvedCache. Type fields
        // in the descriptor are base-36 numbers (Character.MAX_RADIX), and each is passed to
        // resolveClass as a packed value of its own.
        String sName, methodName;
        Class<?> owner, retType, paramTypes[], lastClass;
        Method mObj;
        int ii, startIdx, endIdx, count;
        final int i = decodeIndex(meta);
        sName = decodedNames[i];
        final Object obj = resolvedCache[i];
        if (obj instanceof String) {
            ii = startIdx = 0;
            // The owner field must end with '\b'; a missing separator makes indexOf return -1, and
            // substring then throws.
            endIdx = sName.indexOf('\b', startIdx);
            owner = resolveClass(Long.parseLong(sName.substring(startIdx, endIdx), Character.MAX_RADIX));
            startIdx = endIdx + 1;
            endIdx = sName.indexOf('\b', startIdx);
            methodName = sName.substring(startIdx, endIdx);
            // startIdx is left on the separator after the name, so the counting loop below steps
            // past it first.
            startIdx = endIdx;
            // Counts the separators after the name. Each type, the return type included, must end
            // with '\b'. With two parameters the tail holds three terminated types, so count ends
            // at 3 and leaves two parameter slots.
            count = -1;
            do {
                count++;
                startIdx++;
            } while ((startIdx = sName.indexOf('\b', startIdx)) > -1);
            // The last counted type is the return type, which leaves count - 1 parameter slots. A
            // descriptor with no type after the name gives count 0 and a negative array size.
            paramTypes = new Class[count - 1];
            retType = null;
            startIdx = endIdx + 1;
            // Resolves every type in order. Earlier types fill paramTypes, while retType ends up
            // holding the last one, which is the return type.
            for (; ii < count; ii++) {
                endIdx = sName.indexOf('\b', startIdx);
                retType = resolveClass(Long.parseLong(sName.substring(startIdx, endIdx), Character.MAX_RADIX));
                if (ii < paramTypes.length) {
                    paramTypes[ii] = retType;
                }
                startIdx = endIdx + 1;
            }

            // First pass: the declared methods of owner and each superclass, stopping after
            // java.lang.Object. When getSuperclass returns null, as it does for an interface, the
            // loop resolves a fixed packed entry and stops without searching it.
            lastClass = owner;
            do {
                mObj = findDeclaredMethod(lastClass, methodName, retType, paramTypes.length, paramTypes);
                if (mObj != null) {
                    resolvedCache[i] = mObj;
                    return mObj;
                }
                if (lastClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((lastClass = lastClass.getSuperclass()) != null) {
                    continue;
                }
                lastClass = resolveClass(219631863802245L);
                break;
            } while (true);

            // Second pass: the superinterfaces of owner and of each superclass, each searched
            // recursively by findMethod. Here a null superclass moves on to the class from the
            // fixed packed entry and keeps looping, so that class is searched too. Only a class
            // named java.lang.Object ends the loop.
            lastClass = owner;
            do {
                final Class<?>[] interfaces;
                if ((interfaces = lastClass.getInterfaces()) != null) {
                    for (int kk = 0; kk < interfaces.length; kk++) {
                        mObj = findMethod(interfaces[kk], methodName, retType, paramTypes.length, paramTypes);
                        if (mObj != null) {
                            resolvedCache[i] = mObj;
                            return mObj;
                        }
                    }

                }
                if (lastClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((lastClass = lastClass.getSuperclass()) != null) {
                    continue;
                }
                lastClass = resolveClass(219631863802245L);
            } while (true);

            // Neither pass matched, so the message lists owner, return type, name and parameter
            // types.
            final StringBuffer sbuf = new StringBuffer();
            sbuf.append("NoSuchMethodException in ").append(owner.getName());
            sbuf.append(' ').append(retType.getName());
            sbuf.append(' ').append(methodName);
            sbuf.append('(');
            for (int k = 0; k < paramTypes.length;) {
                sbuf.append(paramTypes[k].getName());
                if (++k < paramTypes.length) {
                    sbuf.append(", ");
                }
            }

            sbuf.append(')');
            throw new RuntimeException(sbuf.toString());
        }

        // Resolved on an earlier call, so the cached Method is returned.
        return (Method) obj;
    }

    // Descriptor layout: owner, name, field type, separated by '\b'
    private static Field resolveField(final long meta) {
        // Resolves and caches a Field. Unlike a method descriptor, the type field runs to the end
        // of the string with no trailing '\b'.
        String sName, fieldName;
        int startIdx, endIdx;
        Class<?> owner;
        Class<?>[] iface;
        Field field;
        final int i = decodeIndex(meta);
        sName = decodedNames[i];
        final Object obj = resolvedCache[i];
        if (obj instanceof String) {
            startIdx = 0;
            endIdx = sName.indexOf('\b', startIdx);
            owner = resolveClass(Long.parseLong(sName.substring(startIdx, endIdx), Character.MAX_RADIX));
            startIdx = endIdx + 1;
            endIdx = sName.indexOf('\b', startIdx);
            fieldName = sName.substring(startIdx, endIdx);
            startIdx = endIdx + 1;
            Class<?> cType = resolveClass(Long.parseLong(sName.substring(startIdx), Character.MAX_RADIX));
            // Walks owner and its superclasses, checking each class's declared fields and then its
            // superinterfaces before moving up. A null superclass switches to the class from the
            // fixed packed entry and the walk goes on; only a class named java.lang.Object ends
            // the search.
            Class<?> lastClass = owner;
            do {
                if ((field = findDeclaredField(lastClass, fieldName, cType)) != null) {
                    resolvedCache[i] = field;
                    return field;
                }
                if ((iface = lastClass.getInterfaces()) != null) {
                    for (int kk = 0; kk < iface.length; kk++) {
                        field = findField(iface[kk], fieldName, cType);
                        if (field != null) {
                            resolvedCache[i] = field;
                            return field;
                        }
                    }

                }
                if (lastClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((lastClass = lastClass.getSuperclass()) != null) {
                    continue;
                }
                lastClass = resolveClass(219631863802245L);
            } while (true);

            // Nothing matched, so the message reports owner, field type and field name.
            final StringBuffer sBuf = new StringBuffer();
            sBuf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(cType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sBuf.toString());
        }

        return (Field) obj;
    }

    // Takes the table index from the top bits of meta and decodes that entry once, using a key derived from meta
    private static int decodeIndex(final long meta) {
        Object obj;
        int result;
        // The top 18 bits form the table index, which must be below 5 for these arrays. Bits 42 to
        // 47 pick the key, so the two lowest index bits also feed the key.
        final int i = (int) (meta >>> 46);
        // An entry that is already decoded, or whose cache slot no longer holds a String, is
        // returned at once, so repeat calls skip the work.
        if (decodedNames[i] != null) {
            return i;
        }
        obj = resolvedCache[i];
        if (!(obj instanceof String)) {
            return i;
        }
        result = (int) (meta >>> 42 & 63L);
        // Maps the 6-bit selector to a key in 0..63 through a fixed one-to-one table. For example,
        // a selector of 5 gives key 3, and the only unlisted value, 63, falls to the default 51.
        switch (result) {
        case 0:
            result = 31;
            break;

        case 1:
            result = 20;
            break;

        case 2:
            result = 15;
            break;

        case 3:
            result = 14;
            break;

        case 4:
            result = 18;
            break;

        case 5:
            result = 3;
            break;

        case 6:
            result = 57;
            break;

        case 7:
            result = 30;
            break;

        case 8:
            result = 29;
            break;

        case 9:
            result = 36;
            break;

        case 10:
            result = 61;
            break;

        case 11:
            result = 21;
            break;

        case 12:
            result = 8;
            break;

        case 13:
            result = 33;
            break;

        case 14:
            result = 50;
            break;

        case 15:
            result = 52;
            break;

        case 16:
            result = 27;
            break;

        case 17:
            result = 9;
            break;

        case 18:
            result = 13;
            break;

        case 19:
            result = 49;
            break;

        case 20:
            result = 60;
            break;

        case 21:
            result = 5;
            break;

        case 22:
            result = 25;
            break;

        case 23:
            result = 28;
            break;

        case 24:
            result = 38;
            break;

        case 25:
            result = 40;
            break;

        case 26:
            result = 16;
            break;

        case 27:
            result = 26;
            break;

        case 28:
            result = 63;
            break;

        case 29:
            result = 7;
            break;

        case 30:
            result = 47;
            break;

        case 31:
            result = 19;
            break;

        case 32:
            result = 4;
            break;

        case 33:
            result = 44;
            break;

        case 34:
            result = 17;
            break;

        case 35:
            result = 45;
            break;

        case 36:
            result = 23;
            break;

        case 37:
            result = 0;
            break;

        case 38:
            result = 1;
            break;

        case 39:
            result = 34;
            break;

        case 40:
            result = 59;
            break;

        case 41:
            result = 55;
            break;

        case 42:
            result = 11;
            break;

        case 43:
            result = 53;
            break;

        case 44:
            result = 56;
            break;

        case 45:
            result = 43;
            break;

        case 46:
            result = 22;
            break;

        case 47:
            result = 32;
            break;

        case 48:
            result = 46;
            break;

        case 49:
            result = 62;
            break;

        case 50:
            result = 42;
            break;

        case 51:
            result = 24;
            break;

        case 52:
            result = 6;
            break;

        case 53:
            result = 41;
            break;

        case 54:
            result = 54;
            break;

        case 55:
            result = 12;
            break;

        case 56:
            result = 58;
            break;

        case 57:
            result = 10;
            break;

        case 58:
            result = 39;
            break;

        case 59:
            result = 35;
            break;

        case 60:
            result = 2;
            break;

        case 61:
            result = 37;
            break;

        case 62:
            result = 48;
            break;

        default:
            result = 51;
            break;
        }
        final int key = result;
        // Builds six mask values from the low 42 bits, seven bits each, highest group first. Each
        // is reduced by the key modulo 128: with key 3, a group of 10 gives 7 and a group of 1
        // gives 126.
        final int mask [] = new int[6];
        for (int slot = 0; slot < 6; slot++) {
            int part = (int) ( meta >>> 7 * ( (5 - slot) ) & 127L) - key;
            if (part < 0) {
                part += 128;
            }
            mask[slot] = part;
        }

        final String sName = (String)obj;
        final char chars [] = sName.toCharArray();
        // XORs each char with the masks in turn, cycling every six chars. A zero mask stops the
        // loop and leaves the rest of the string unchanged.
        for (int k = 0; k < chars.length; k++) {
            final int tmp = mask[k % mask.length];
            if (tmp == 0) {
                break;
            }
            chars[k] = (char) (chars[k] ^ tmp);
        }

        // Only decodedNames is written. resolvedCache keeps its String until a resolver replaces
        // it, and that String is how the resolvers tell an entry is unresolved.
        decodedNames[i] = new String(chars);
        return i;
    }

    /**
     * Seeds the tables. Index 1 is stored already resolved as the int primitive, so resolveClass
     * returns it without Class.forName, which loads only named classes. The other entries start as
     * Strings, which marks them unresolved.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Reports on a message only at platform level 35 or above, and only when its target name
     * equals target.
     */
    @Override
    public void announce(Message3 message) throws GenerationException {
        if (Platform.level() >= 35) {
            if (message.targetName().equals(target)) {
                message.report(lookupString0(6216, 326672331150061L) + label + lookupString1(6217, 326672331150061L));
            }
        }
    }

    /**
     * Checks the node against three kind and name pairs in turn, reporting on the first match and
     * returning. When strict is set, the parent's operand must also equal owner; otherwise any
     * parent qualifies. Exceptions go to ErrorReporter instead of reaching the caller.
     */
    @Override
    public void visit(MemberNode n) throws GenerationException {
        try {
            if (n.kind().equals(AppBootstrap.firstKind(table))
                    && n.name().equals(lookupString2(6218, 326672331150061L))
                    && (!strict || n.parent().operand().equals(owner))) {
                n.report(lookupString3(6219, 326672331150061L) + label + lookupString4(6220, 326672331150061L));
                return;
            }
            if (n.kind().equals(AppBootstrap.secondKind(table))
                    && n.name().equals(lookupString5(6221, 326672331150061L))
                    && (!strict || n.parent().operand().equals(owner))) {
                n.report(lookupString6(6222, 326672331150061L) + label + lookupString7(6223, 326672331150061L));
                return;
            }
            if (n.kind().equals(AppBootstrap.thirdKind(table))
                    && n.name().equals(lookupString8(6224, 326672331150061L))
                    && (!strict || n.parent().operand().equals(owner))) {
                n.report(lookupString9(6225, 326672331150061L) + label + lookupString10(6226, 326672331150061L));
                return;
            }
            // The fallback pair from table is checked only below level 35.
            if (Platform.level() >= 35) {
                return;
            }
            if (n.kind().equals(AppBootstrap.fallbackKind(table))
                    && n.name().equals(AppBootstrap.fallbackName(table))
                    && (!strict || n.parent().operand().equals(AppBootstrap.fallbackOperand(table)))) {
                n.report(lookupString11(6227, 326672331150061L) + label + lookupString12(6228, 326672331150061L));
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Source of the kinds and fallback values that visit compares against.
     */
    final AppBootstrap table;
    /**
     * announce matches target against message target names; label is inserted into every report
     * text.
     */
    final String target, label;
    /**
     * Compared with a node's parent operand in visit, and only when strict is true.
     */
    final Operand owner;
    /**
     * When false, visit matches on kind and name alone.
     */
    final boolean strict;

    private static Exception unwrap(final Exception ex) {
        return ex;
    }

    /**
     * First-call target of every call site made by bootstrap. The last argument is the boxed
     * packed long that names the member. The resolved handle, cast to the site's type, becomes the
     * site's new target, so later calls bypass this method. This first call is then completed by
     * spreading args into that handle. Any failure is rethrown unchanged, checked exceptions
     * included.
     */
    private static Object invokeLinked(final MethodHandles.Lookup caller, final MutableCallSite callSite, final String name, final MethodType type, final Object[] args) {
        try {
            final MethodHandle target = resolveHandle(caller, callSite, name, type, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (final Throwable cause) {
            throw rethrow(cause);
        }
    }

    // Bootstrap for the call sites: relinks each one to the resolved member on first use
    private static CallSite bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        // The site starts out bound to invokeHandle, with caller, site, name and type put in front
        // and all call arguments gathered into one Object[]. The site type must end with a long
        // parameter, which invokeLinked reads as the packed value.
        final MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name, type), type));
            return callSite;
        } catch (final Exception ex) {
            // The message carries the call-site name and type, and the original exception is
            // attached as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), ex);
        }
    }

    /**
     * Turns the packed value into a direct handle. The first char of name selects the access: 'O',
     * 'ý', 'X' and 'Ç' give a field getter, setter, static getter and static setter; 'b' gives a
     * virtual call, 'Ö' a static call, and any other char a special call with the owner as caller
     * class. Lookups use caller's access rights.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite callSite, final String name, final MethodType type, final long meta) {
        Method localMethod;
        MethodHandle methodHandle;
        Field localField;
        final char primitiveCode = name.charAt(0);
        localField = null;
        localMethod = null;
        try {
            methodHandle = null;
            if (primitiveCode == 'O' || primitiveCode == 'ý' || primitiveCode == 'X' || primitiveCode == 'Ç') {
                localField = resolveField(meta);
            } else {
                localMethod = resolveMethod(meta);
            }
            if (localField != null) {
                final Class ownerClass = localField.getDeclaringClass();
                final String fieldName = localField.getName();
                final Class fieldType = localField.getType();
                if (primitiveCode == 'O') {
                    methodHandle = caller.findGetter(ownerClass, fieldName, fieldType);
                } else if (primitiveCode == 'ý') {
                    methodHandle = caller.findSetter(ownerClass, fieldName, fieldType);
                } else if (primitiveCode == 'X') {
                    methodHandle = caller.findStaticGetter(ownerClass, fieldName, fieldType);
                } else {
                    methodHandle = caller.findStaticSetter(ownerClass, fieldName, fieldType);
                }
            } else {
                // Rebuilds the MethodType from the reflected Method, so the lookup asks for
                // exactly its declared signature.
                final Class ownerClass = localMethod.getDeclaringClass();
                final String methodName = localMethod.getName();
                final MethodType methodType = MethodType.methodType(localMethod.getReturnType(), localMethod.getParameterTypes());
                if (primitiveCode == 'b') {
                    methodHandle = caller.findVirtual(ownerClass, methodName, methodType);
                } else if (primitiveCode == 'Ö') {
                    methodHandle = caller.findStatic(ownerClass, methodName, methodType);
                } else {
                    methodHandle = caller.findSpecial(ownerClass, methodName, methodType, ownerClass);
                }
            }
            // The call site passes the packed long as its final argument, so dropArguments adds an
            // ignored long parameter at that position to make the handle fit. For example, a
            // getter handle (Object)T becomes (Object,long)T for a site typed (Object,long).
            return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, Long.TYPE);
        } catch (final Exception ex) {
            // The error names the exception class and whichever member was resolved, or " null "
            // if resolution itself failed.
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName());
            sb.append(" : ");
            if (localField != null) { sb.append(localField.toString()); } else
            if (localMethod != null) { sb.append(localMethod.toString()); } else { sb.append(" null "); }
            sb.append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Stores the settings read by visit and announce; owner matters only when strict is true.
     */
    TargetHook(AppBootstrap table, String target, String label,
            boolean strict, Operand owner) {
        super();
        this.table = table;
        this.target = target;
        this.label = label;
        this.strict = strict;
        this.owner = owner;
    }

    /**
     * Throws any Throwable without wrapping: the cast to T is erased, so checked exceptions pass
     * through unchecked. It never returns normally; the RuntimeException return type lets callers
     * write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Returns a text piece for id and seed through a call site built on first use and kept in cell
     * 0. invokeExact needs the exact (int,long)String type, so id must stay an int and seed a
     * long, and the result must be cast to String. A LinkageError raised while building the site
     * is stored, so every later call rethrows it instead of retrying.
     */
    private static String lookupString0(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(0, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Handle to this class's static bootstrap with bootstrapType's signature, found once and kept
     * in cell 1. A reflective failure is turned into a LinkageError by failure and stored.
     */
    private static MethodHandle siteBootstrap() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(TargetHook.class,"", bootstrapType()), null); }
            catch (ReflectiveOperationException error) { linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error)); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(1, null, error); }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the usual shape of a call-site bootstrap.
     */
    private static MethodType bootstrapType() { return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class}); }

    /**
     * (int, long) returning String; site checks that each built call site's target has exactly
     * this type.
     */
    private static MethodType siteType() { return MethodType.methodType(String.class, new Class[] {Integer.TYPE, Long.TYPE}); }

    /**
     * Same scheme as lookupString0, but cached in cell 2, because cell 1 belongs to siteBootstrap.
     */
    private static String lookupString1(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(2, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 3. Each lookupString method owns a separate cell, so no two of them share a site.
     */
    private static String lookupString2(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(3, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 4, same build-once scheme.
     */
    private static String lookupString3(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(4, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 5, same build-once scheme.
     */
    private static String lookupString4(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(5, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 6, same build-once scheme.
     */
    private static String lookupString5(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(6, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 7, same build-once scheme.
     */
    private static String lookupString6(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(7, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 8, same build-once scheme.
     */
    private static String lookupString7(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(8, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 9, same build-once scheme.
     */
    private static String lookupString8(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(9, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 10, same build-once scheme.
     */
    private static String lookupString9(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(10, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 11, same build-once scheme.
     */
    private static String lookupString10(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(11, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 12, same build-once scheme.
     */
    private static String lookupString11(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(12, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 13, the last of the lookupString cells.
     */
    private static String lookupString12(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(13, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Handle to this class's static method with invokeType's signature, which bootstrap binds as
     * each site's first target. It is found once and kept in cell 14, the last of the 15 cells.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try { linked = CallSiteLinkage.keep(14, java.lang.invoke.MethodHandles.lookup().findStatic(TargetHook.class,"", invokeType()), null); }
            catch (ReflectiveOperationException error) { linked = CallSiteLinkage.keep(14, null, CallSiteLinkage.failure(error)); }
            catch (LinkageError error) { linked = CallSiteLinkage.keep(14, null, error); }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Matches invokeLinked's parameters, Lookup, MutableCallSite, String, MethodType and Object[],
     * and returns Object.
     */
    private static MethodType invokeType() { return java.lang.invoke.MethodType.methodType(Object.class, new Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class}); }

    /**
     * Holds a lazily computed value, or the LinkageError that computing it raised, for one slot of
     * cells.
     */
    private static final class CallSiteLinkage {
        /**
         * 15 slots: 0 and 2 to 13 for the lookupString sites, 1 for siteBootstrap and 14 for
         * invokeHandle.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(15);
        private final Object value;
        private final java.lang.LinkageError error;
        private CallSiteLinkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only into an empty slot, then returns whatever the slot holds, so when threads
         * race the first stored result wins and every caller sees it.
         */
        static CallSiteLinkage keep(int id, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(id);
        }

        /**
         * Rethrows the stored error on every call, so a failed link stays failed.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs a bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2]. Errors pass through, and other Throwables become
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            java.lang.Object site;
            try {
                site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite)site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
            }
            catch (java.lang.Error error) { throw error; }
            catch (java.lang.Throwable error) { throw new java.lang.BootstrapMethodError(error); }
            return site;
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            java.lang.Object value;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                value = MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (java.lang.Error error) { throw error; }
            catch (java.lang.Throwable error) { throw new java.lang.BootstrapMethodError(error); }
            return value;
        }

        /**
         * Maps a reflective exception to the matching LinkageError; later checks override earlier
         * ones, and IncompatibleClassChangeError is the fallback. A cause that is already a
         * LinkageError is returned directly; otherwise the new error's cause is the original
         * cause, or the exception itself when there is none.
         */
        static java.lang.LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError)error.getCause();
            java.lang.LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) linkage = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) linkage = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) linkage = new NoSuchFieldError(error.getMessage());
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * The same unchecked rethrow as rethrow, used by the lookup helpers.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable error) throws T { throw (T)error; }
    }
}
