/*
 * A module with three decimal settings that, when update runs, logs the client's three current
 * factors, writes the settings into the client and turns itself off. Its text and member
 * references are resolved at run time. Pooled entries in strings and resolvedCache are decoded by
 * decodeStringIndex, then parsed into classes, methods or fields, and the result replaces the text
 * in resolvedCache so each slot is resolved once. Each lookupString method links a MutableCallSite
 * through bootstrap, whose first call runs invokeHandle; that finds the real handle with
 * findHandle, installs it as the site's target and invokes it. CallSiteLinkage keeps each linked
 * site, handle or failure in an atomic cell for reuse.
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
 * Its three DecimalValue settings are built with the same four numbers, and update passes their
 * current values to GameClient in a single setFactors call.
 */
public class SimulationControls extends GameHost {

    /**
     * paramA and paramC are built in field initializers, which run after super() but before the
     * constructor body; their labels come from lookupString calls, so a linking failure there
     * makes construction throw.
     */
    private final DecimalValue paramA = DecimalValue.create(this, lookupString0(251, 343320133246032L), lookupString1(252, 343320133246032L), "", -2.0, 0.5, 2.0, 0.01),
            paramC = DecimalValue.create(this, lookupString2(253, 343320133246032L), lookupString3(254, 343320133246032L), "", -2.0, 0.5, 2.0, 0.01),
            paramC1;

    @Override
    public void update() {
        // The three factors are read before setFactors below, so the log shows the values in force
        // before this update, not the new ones.
        AppController.log(lookupString4(257, 343320133246032L) + GameClient.getInstance().getFirstFactor() + lookupString5(258, 343320133246032L) + GameClient.getInstance().getSecondFactor() + lookupString6(259, 343320133246032L) + GameClient.getInstance().getThirdFactor());
        // Each setting is unwrapped to a primitive double; the order paramA, paramC, paramC1 fixes
        // which setting becomes the first, second and third factor.
        GameClient.getInstance().setFactors(paramA.getValue().doubleValue(), paramC.getValue().doubleValue(), paramC1.getValue().doubleValue());
        // The module is turned off as soon as the three values have been written.
        setEnabled(false);
    }

    public SimulationControls() {
        super(Constants.get(250), -65404, ModuleCategory.MISC);
        // paramC1 is the only setting assigned in the constructor rather than at its declaration;
        // it must be set before addSettings so that call receives a non-null third value.
        this.paramC1 = DecimalValue.create(this, lookupString7(255, 343320133246032L), lookupString8(256, 343320133246032L), "", -2.0, 0.5, 2.0, 0.01);
        // Registers the settings in the order A, C, C1.
        addSettings(this.paramA, this.paramC, this.paramC1);
    }

    /**
     * Decoded text per slot; a null entry means the slot has not been decoded yet.
     */
    private static final String[] strings = new String[5];
    /**
     * Per-slot state: a String means the slot is not yet resolved, and after resolution it holds
     * the Class, Method or Field named, which the lookup methods then return directly.
     */
    private static final Object[] resolvedCache = new Object[5];

    static {
        // Fills the pools during class initialization, before any static lookup can read them.
        initStrings();
    }

    // Decodes the pooled string of the given index once and returns its slot.
    private static int decodeStringIndex(long index) {
        // The bits from 46 upward give the slot, so index >>> 46 must be below 5 or the array
        // access throws.
        int cacheSlot = (int) (index >>> 46);
        String cached = strings[cacheSlot];
        // A slot that is already decoded is returned at once, so decoding normally happens once
        // per slot.
        if (cached != null) return cacheSlot;
        Object source = resolvedCache[cacheSlot];
        // A slot whose resolvedCache entry is already a Class, Method or Field, or is null, has
        // nothing to decode.
        if (!(source instanceof String)) return cacheSlot;
        int length = 6;
        int seed = 0;
        // Bits 42 to 47 pick one of 64 seeds, with 63 falling to the default; these bits overlap
        // the slot bits from 46 up.
        switch ((int) (index >>> 42 & 63L)) {
            case 0:
                seed = 28;
                break;
            case 1:
                seed = 57;
                break;
            case 2:
                seed = 34;
                break;
            case 3:
                seed = 62;
                break;
            case 4:
                seed = 44;
                break;
            case 5:
                seed = 16;
                break;
            case 6:
                seed = 7;
                break;
            case 7:
                seed = 45;
                break;
            case 8:
                seed = 24;
                break;
            case 9:
                seed = 53;
                break;
            case 10:
                seed = 54;
                break;
            case 11:
                seed = 0;
                break;
            case 12:
                seed = 48;
                break;
            case 13:
                seed = 30;
                break;
            case 14:
                seed = 23;
                break;
            case 15:
                seed = 39;
                break;
            case 16:
                seed = 26;
                break;
            case 17:
                seed = 55;
                break;
            case 18:
                seed = 63;
                break;
            case 19:
                seed = 11;
                break;
            case 20:
                seed = 47;
                break;
            case 21:
                seed = 35;
                break;
            case 22:
                seed = 4;
                break;
            case 23:
                seed = 10;
                break;
            case 24:
                seed = 61;
                break;
            case 25:
                seed = 36;
                break;
            case 26:
                seed = 19;
                break;
            case 27:
                seed = 40;
                break;
            case 28:
                seed = 13;
                break;
            case 29:
                seed = 29;
                break;
            case 30:
                seed = 41;
                break;
            case 31:
                seed = 52;
                break;
            case 32:
                seed = 38;
                break;
            case 33:
                seed = 22;
                break;
            case 34:
                seed = 32;
                break;
            case 35:
                seed = 21;
                break;
            case 36:
                seed = 42;
                break;
            case 37:
                seed = 9;
                break;
            case 38:
                seed = 46;
                break;
            case 39:
                seed = 31;
                break;
            case 40:
                seed = 33;
                break;
            case 41:
                seed = 5;
                break;
            case 42:
                seed = 17;
                break;
            case 43:
                seed = 2;
                break;
            case 44:
                seed = 14;
                break;
            case 45:
                seed = 12;
                break;
            case 46:
                seed = 8;
                break;
            case 47:
                seed = 37;
                break;
            case 48:
                seed = 59;
                break;
            case 49:
                seed = 60;
                break;
            case 50:
                seed = 27;
                break;
            case 51:
                seed = 15;
                break;
            case 52:
                seed = 6;
                break;
            case 53:
                seed = 51;
                break;
            case 54:
                seed = 1;
                break;
            case 55:
                seed = 25;
                break;
            case 56:
                seed = 43;
                break;
            case 57:
                seed = 20;
                break;
            case 58:
                seed = 56;
                break;
            case 59:
                seed = 3;
                break;
            case 60:
                seed = 18;
                break;
            case 61:
                seed = 49;
                break;
            case 62:
                seed = 50;
                break;
            default:
                seed = 58;
        }
        // Six 7-bit key values are taken from the index, shifted by the seed.
        int[] keys = new int[length];
        for (int i = 0; i < length; ++i) {
            // Groups are read from the high end of the low 42 bits: i = 0 takes bits 35 to 41 and
            // i = 5 takes bits 0 to 6. For example, a group of 5 with seed 28 gives 5 - 28 = -23,
            // which wraps to 105.
            int key = (int) (index >>> (7 * (length - 1 - i)) & 127L) - seed;
            // Adding 128 keeps every key in the range 0 to 127.
            if (key < 0) key += 128;
            keys[i] = key;
        }
        char[] resultChars = ((String) source).toCharArray();
        for (int target = 0; target < resultChars.length; ++target) {
            // Keys repeat every six characters, so the character at position 6 reuses the first
            // key.
            int key = keys[target % keys.length];
            // A zero key ends decoding; characters from that point on are kept unchanged.
            if (key == 0) break;
            resultChars[target] = (char) (resultChars[target] ^ key);
        }
        // Only strings gets the decoded text; resolvedCache still holds a String, which tells the
        // lookup methods that the slot still needs resolving.
        strings[cacheSlot] = new String(resultChars);
        return cacheSlot;
    }

    /**
     * Builds a site whose first target is invokeHandle, with caller, site, name and type bound in
     * front and the call's own arguments gathered into an Object[]; explicitCastArguments adapts
     * that Object-typed handle to the exact type the caller links against.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        MutableCallSite targetCallSite = new MutableCallSite(invokedType);
        try {
            MethodHandle methodHandle = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandleRef().asCollector(Object[].class, invokedType.parameterCount()), 0, caller, targetCallSite, invokedName, invokedType), invokedType);
            targetCallSite.setTarget(methodHandle);
            return targetCallSite;
        } catch (Exception e) {
            // A failure while building the handle is reported with the site's name and type, with
            // the original exception kept as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(invokedName).append(" : ").append(invokedType.toString()).toString(), e);
        }
    }

    // Entry layout: owner class, method name, parameter types and finally the return type, separated by '\b'.
    private static Method findMethod(long index) {
        // Once the method is found it replaces the text in resolvedCache, so later calls skip the
        // parsing and return the cached Method at the end.
        int cacheSlot = decodeStringIndex(index);
        Object source = resolvedCache[cacheSlot];
        if (source instanceof String) {
            String cached = strings[cacheSlot];
            int start = 0;
            int end = cached.indexOf(8, start);
            int final_end = end;
            // Type entries are class-pool indices written in base 36 and resolved through
            // loadClass.
            Class<?> targetClass = loadClass(Long.parseLong(cached.substring(start, end), 36));
            start = end + 1;
            end = cached.indexOf(8, start);
            final_end = end;
            String targetMethodName = cached.substring(start, end);
            int numParams = -1;
            int nextParamStart = final_end;
            // Counts the '\b' separators after the name, which equals the number of type tokens
            // because each token, the return type included, ends in '\b'. For "C\bm\bP1\bP2\bR\b"
            // the count is 3: two parameters and one return type.
            do {
                ++numParams;
                ++nextParamStart;
            } while ((nextParamStart = cached.indexOf(8, nextParamStart)) > -1);
            // One slot fewer than the token count, because the last token is the return type and
            // is not stored here.
            Class[] paramTypes = new Class[numParams - 1];
            Class returnType = null;
            start = final_end + 1;
            // returnType is overwritten for every token, so after the loop it holds the last one,
            // the return type.
            for (int paramIndex = 0; paramIndex < numParams; ++paramIndex) {
                end = cached.indexOf(8, start);
                returnType = loadClass(Long.parseLong(cached.substring(start, end), 36));
                if (paramIndex < numParams - 1) {
                    paramTypes[paramIndex] = returnType;
                }
                start = end + 1;
            }
            Class<?> currentClass = targetClass;
            while (true) {
                // Searches declared methods up the superclass chain, matching the name, the return
                // type and each parameter type exactly.
                Method method = findDeclaredMethod(currentClass, targetMethodName, returnType, numParams - 1, paramTypes);
                if (method != null) {
                    resolvedCache[cacheSlot] = method;
                    return method;
                }
                // The walk stops after java.lang.Object has been checked.
                if (currentClass.getName().equals("java.lang.Object")) break;
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    loadClass(252897172549528L);
                    break;
                }
            }
            // Second pass: for each class on the chain, its interfaces and their superinterfaces
            // are searched depth first.
            currentClass = targetClass;
            while (true) {
                Class[] interfaces = currentClass.getInterfaces();
                if (interfaces != null) {
                    for (int ifaceIndex = 0; ifaceIndex < interfaces.length; ++ifaceIndex) {
                        Method method = findMethodInInterfaces(interfaces[ifaceIndex], targetMethodName, returnType, numParams - 1, paramTypes);
                        if (method == null) continue;
                        resolvedCache[cacheSlot] = method;
                        return method;
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) break;
                currentClass = currentClass.getSuperclass();
                if (currentClass != null) continue;
                // When the superclass is null, the walk continues from the class held in the fixed
                // pool entry.
                currentClass = loadClass(252897172549528L);
            }
            // Neither pass matched, so the full signature is spelled out in the error.
            StringBuffer errorMessage = new StringBuffer();
            errorMessage.append("NoSuchMethodException in ").append(targetClass.getName()).append(' ').append(returnType.getName()).append(' ').append(targetMethodName).append('(');
            int finalParamIndex = 0;
            while (finalParamIndex < numParams - 1) {
                errorMessage.append(paramTypes[finalParamIndex].getName());
                if (++finalParamIndex < numParams - 1) {
                    errorMessage.append(", ");
                }
            }
            errorMessage.append(')');
            throw new RuntimeException(errorMessage.toString());
        }
        // A resolved slot already holds the Method.
        return (Method) source;
    }

    // The first character of the call site name selects the kind of handle to look up.
    private static MethodHandle findHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String methodName, MethodType methodType, long index) {
        int op = methodName.charAt(0);
        Method finalMethod = null;
        Field finalField = null;
        try {
            MethodHandle result;
            // Codes 120, 89, 236 and 219 select a field handle, giving an instance getter,
            // instance setter, static getter and static setter in that order; every other code
            // resolves a method.
            if (op == 120 || op == 89 || op == 236 || op == 219) {
                finalField = SimulationControls.findFieldByIndex(index);
                Class<?> declaringClass = finalField.getDeclaringClass();
                String fieldName = finalField.getName();
                Class<?> fieldType = finalField.getType();
                result = op == 120 ? caller.findGetter(declaringClass, fieldName, fieldType) : (op == 89 ? caller.findSetter(declaringClass, fieldName, fieldType) : (op == 236 ? caller.findStaticGetter(declaringClass, fieldName, fieldType) : caller.findStaticSetter(declaringClass, fieldName, fieldType)));
            } else {
                finalMethod = findMethod(index);
                Class<?> declaringClass = finalMethod.getDeclaringClass();
                String name = finalMethod.getName();
                MethodType resultMethodType = MethodType.methodType(finalMethod.getReturnType(), finalMethod.getParameterTypes());
                // Code 217 gives a virtual handle and 197 a static one; any other code gives a
                // special handle whose caller class is the method's own declaring class.
                result = op == 217 ? caller.findVirtual(declaringClass, name, resultMethodType) : (op == 197 ? caller.findStatic(declaringClass, name, resultMethodType) : caller.findSpecial(declaringClass, name, resultMethodType, declaringClass));
            }
            // The call site's type ends with a long, the pool index; dropping a long at that
            // position lets the handle accept and ignore it. For example, a static handle typed
            // (int)String becomes (int, long)String.
            result = MethodHandles.dropArguments(result, methodType.parameterCount() - 1, Long.TYPE);
            return result;
        } catch (Exception e) {
            StringBuilder errorMessage = new StringBuilder();
            // The message names the field or method found before the failure, or " null " when
            // neither was found.
            errorMessage.append(e.getClass().getName()).append(" : ").append(finalField != null ? finalField.toString() : (finalMethod != null ? finalMethod.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(errorMessage.toString());
        }
    }

    private static Object invokeHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String methodName, MethodType methodType, Object[] lookupArgs) {
        try {
            // The last argument is the pool index, unboxed here to choose the entry.
            long index = (Long) lookupArgs[lookupArgs.length - 1];
            MethodHandle methodHandle = findHandle(caller, callSite, methodName, methodType, index);
            MethodHandle fixedTypeHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
            // Installing the resolved handle means later calls through this site go straight to
            // the target and no longer pass through this method.
            callSite.setTarget(fixedTypeHandle);
            // This first call is still made here, by spreading all collected arguments, index
            // included, into the handle, which drops the index.
            return methodHandle.asSpreader(Object[].class, lookupArgs.length).invoke(lookupArgs);
        } catch (Throwable e) {
            // Rethrown unchecked, so checked exceptions from the target reach the caller
            // unwrapped.
            throw SimulationControls.rethrowUnchecked(e);
        }
    }

    /**
     * Returns the first declared method whose name, return type and parameter types are identical;
     * a subtype or boxed type does not match, and inherited methods are not seen.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method[] methods;
        for (Method method : methods = clazz.getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || method.getReturnType() != returnType) continue;
            Class<?>[] args = method.getParameterTypes();
            if (args.length != paramCount) continue;
            int i = 0;
            // Stops at the first mismatch; i reaches paramCount only if every type matched, and a
            // method with no parameters matches at once.
            while (i < paramCount && args[i] == paramTypes[i]) {
                ++i;
            }
            if (i != paramCount) continue;
            return method;
        }
        return null;
    }

    /**
     * Matches the name and the exact field type among the class's own fields only.
     */
    private static Field findDeclaredField(Class<?> clazz, String fieldName, Class<?> fieldType) {
        Field[] fields;
        for (Field field : fields = clazz.getDeclaredFields()) {
            if (!field.getName().equals(fieldName) || field.getType() != fieldType) continue;
            return field;
        }
        return null;
    }

    /**
     * Looks in the class itself, then recursively in its interfaces depth first; superclasses are
     * not searched here.
     */
    private static Field findField(Class<?> clazz, String fieldName, Class<?> fieldType) {
        Field field = SimulationControls.findDeclaredField(clazz, fieldName, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = SimulationControls.findField(interfaces[i], fieldName, fieldType);
                if (field == null) continue;
                return field;
            }
        }
        return null;
    }

    /**
     * Resolves a class entry once: the decoded name goes to Class.forName, and the Class replaces
     * the text in resolvedCache for later calls.
     */
    private static Class loadClass(long index) {
        Class<?> result = null;
        int cacheSlot = SimulationControls.decodeStringIndex(index);
        Object source = resolvedCache[cacheSlot];
        try {
            if (source instanceof String) {
                result = Class.forName(strings[cacheSlot]);
                resolvedCache[cacheSlot] = result;
                return result;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // Slots filled with a Class in advance, such as slot 1 holding Integer.TYPE, come straight
        // from here without Class.forName.
        result = (Class) source;
        return result;
    }

    // Entry layout: owner class, field name and field type, separated by '\b'.
    private static Field findFieldByIndex(long index) {
        int cacheSlot = SimulationControls.decodeStringIndex(index);
        Object source = resolvedCache[cacheSlot];
        if (source instanceof String) {
            String cached = strings[cacheSlot];
            int start = 0;
            int end = cached.indexOf(8, start);
            Class<?> targetClass = loadClass(Long.parseLong(cached.substring(0, end), 36));
            // Arguments are evaluated left to right, so start moves past the first separator
            // before end is searched from it.
            String targetFieldName = cached.substring(start = end + 1, end = cached.indexOf(8, start));
            // Unlike method entries, the type token runs to the end of the text with no trailing
            // '\b', so substring(1 + end) takes the rest.
            Class fieldType = loadClass(Long.parseLong(cached.substring(1 + end), 36));
            Class<?> currentClass = targetClass;
            // Each class on the chain is checked for its own field, then its interfaces; reaching
            // java.lang.Object without a match throws.
            while (true) {
                Field field = findDeclaredField(currentClass, targetFieldName, fieldType);
                if (field != null) {
                    resolvedCache[cacheSlot] = field;
                    return field;
                }
                Class[] interfaces = currentClass.getInterfaces();
                if (interfaces != null) {
                    for (int ifaceIndex = 0; ifaceIndex < interfaces.length; ++ifaceIndex) {
                        field = findField(interfaces[ifaceIndex], targetFieldName, fieldType);
                        if (field == null) {
                            continue;
                        }
                        resolvedCache[cacheSlot] = field;
                        return field;
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) {
                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append("NoSuchFieldException in ").append(targetClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(targetFieldName);
                    throw new RuntimeException(errorMessage.toString());
                }
                currentClass = currentClass.getSuperclass();
                if (currentClass != null) continue;
                // When the superclass is null, the walk continues from the class held in the fixed
                // pool entry.
                currentClass = loadClass(252897172549528L);
            }
        }
        return (Field) source;
    }

    /**
     * Slots 0, 2, 3 and 4 receive String entries, which marks them as unresolved; slot 1 is filled
     * as already resolved, with a Class in resolvedCache and text in strings, so decodeStringIndex
     * and loadClass skip work for it.
     */
    private static void initStrings() {
        int index = 0;
        SimulationControls.resolvedCache[ index++] = "";
        SimulationControls.strings[1] = "java/lang/Integer";
        SimulationControls.resolvedCache[ index++] = Integer.TYPE;
        SimulationControls.resolvedCache[index++] = "";
        SimulationControls.resolvedCache[index++] = "";
        SimulationControls.resolvedCache[index++] = "";
    }

    /**
     * Depth-first search of an interface and its superinterfaces, where the first match wins.
     */
    private static Method findMethodInInterfaces(Class<?> clazz, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method method = SimulationControls.findDeclaredMethod(clazz, methodName, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                method = SimulationControls.findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
                if (method == null) continue;
                return method;
            }
        }
        return null;
    }

    /**
     * The cast to T is unchecked and erased, so the throwable is rethrown as it is, checked or
     * not, with no throws clause needed; the RuntimeException return type only lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0; the other lookupString methods repeat this pattern with their own cells, while
     * the bootstrap and invoke handles sit in cells 1 and 5.
     */
    private static String lookupString0(final int site, final long p) {
        // Links the call site on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError is stored in the cell too, so every later call rethrows the same
                // error instead of linking again.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which stringType supplies and
            // CallSiteLinkage.site checks.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, p);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }


    /**
     * Finds a static method of this class with the type from bootstrapType and caches it in cell
     * 1; reflective failures are turned into LinkageErrors so they can be stored.
     */
    private static MethodHandle bootstrapHandle() {
        // Looks up the bootstrap handle on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SimulationControls.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (final LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * Matches bootstrap's parameter list (caller lookup, name and type) with a CallSite result.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }


    /**
     * Type of every string site: the int site number and the long pool index in, a String out.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }


    /**
     * Same linking as lookupString0, kept in cell 2.
     */
    private static String lookupString1(final int site, final long p) {
        // Links the call site on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, p);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }


    /**
     * Same linking as lookupString0, kept in cell 3.
     */
    private static String lookupString2(final int site, final long p) {
        // Links the call site on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, p);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }


    /**
     * Same linking as lookupString0, kept in cell 4.
     */
    private static String lookupString3(final int site, final long p) {
        // Links the call site on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, p);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }


    /**
     * Same caching scheme as bootstrapHandle, in cell 5, for the method typed by invokeType, which
     * bootstrap binds as each site's first target.
     */
    private static MethodHandle invokeHandleRef() {
        // Looks up the invoking handle on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(SimulationControls.class, "", invokeType()), null);
            } catch (final ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(e));
            } catch (final LinkageError e) {
                linked = CallSiteLinkage.keep(5, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * Mirrors invokeHandle's parameters: lookup, site, name, type and the collected arguments.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }


    /**
     * Same linking as lookupString0, kept in cell 6.
     */
    private static String lookupString4(final int site, final long p) {
        // Links the call site on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, p);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }


    /**
     * Same linking as lookupString0, kept in cell 7.
     */
    private static String lookupString5(final int site, final long p) {
        // Links the call site on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, p);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }


    /**
     * Same linking as lookupString0, kept in cell 8.
     */
    private static String lookupString6(final int site, final long p) {
        // Links the call site on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, p);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }


    /**
     * Same linking as lookupString0, kept in cell 9.
     */
    private static String lookupString7(final int site, final long p) {
        // Links the call site on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, p);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }


    /**
     * Same linking as lookupString0, kept in cell 10.
     */
    private static String lookupString8(final int site, final long p) {
        // Links the call site on first use and keeps it in its cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, p);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * One immutable result per cell: either a value or the LinkageError met while producing it.
     */
    private static final class CallSiteLinkage {
        /**
         * Eleven cells, indices 0 to 10, one for each method that caches a site or handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result for a cell wins.
        static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet only fills an empty cell, so when two threads link at once both get
            // the first stored result and the later one is dropped.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, so arguments[2] is the expected MethodType.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A site whose target type differs from the requested one is rejected here, at
                // link time.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The bootstrap must take a Lookup first; its result is passed through the identity handle
         * of the class in arguments[2], which checks it against that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(final ReflectiveOperationException source) {
            // A cause that is already a LinkageError is reused as it is.
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            // Starts from IncompatibleClassChangeError; the later checks replace it with the
            // matching Error for access, method and field failures.
            LinkageError result = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                result = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(source.getMessage());
            }
            // The cause is set to the original cause, or to the reflective exception itself when
            // it had none.
            result.initCause(source.getCause() == null ? source : source.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, for use inside the nested class.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable source) throws T {
            throw (T) source;
        }
    }
}
