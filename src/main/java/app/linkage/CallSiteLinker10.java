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

public class CallSiteLinker10 extends BaseLinker {
    private final FieldAccessor fallbackLink;

    private final FieldAccessor primaryLink;
    private static final Object[] resolvedValues = new Object[5];
    private static final String[] decodedStrings = new String[5];

    static {
        initTables();
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String encodedName, MethodType methodType, Object[] args) {
        long id = ((Long)args[args.length - 1]).longValue();
        try {
            MethodHandle base = resolveHandle(lookup, callSite, encodedName, methodType, id);
            MethodHandle cast = MethodHandles.explicitCastArguments(base, methodType);
            callSite.setTarget(cast);
            return base.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Decodes the packed entry of the slot selected by the id once, with a key taken from the id's low bits.
    private static int decodeSlot(long id) {
        int slot = (int)(id >>> 46);
        if (decodedStrings[slot] != null) return slot;
        Object resolved = resolvedValues[slot];
        if (!(resolved instanceof String)) return slot;
        int seed;
        switch ((int)(id >>> 42 & 63L)) {
            case 0: seed = 27; break;
            case 1: seed = 59; break;
            case 2: seed = 54; break;
            case 3: seed = 61; break;
            case 4: seed = 30; break;
            case 5: seed = 48; break;
            case 6: seed = 19; break;
            case 7: seed = 40; break;
            case 8: seed = 20; break;
            case 9: seed = 32; break;
            case 10: seed = 44; break;
            case 11: seed = 16; break;
            case 12: seed = 6; break;
            case 13: seed = 17; break;
            case 14: seed = 28; break;
            case 15: seed = 31; break;
            case 16: seed = 62; break;
            case 17: seed = 34; break;
            case 18: seed = 22; break;
            case 19: seed = 8; break;
            case 20: seed = 51; break;
            case 21: seed = 23; break;
            case 22: seed = 41; break;
            case 23: seed = 33; break;
            case 24: seed = 25; break;
            case 25: seed = 35; break;
            case 26: seed = 47; break;
            case 27: seed = 11; break;
            case 28: seed = 38; break;
            case 29: seed = 39; break;
            case 30: seed = 49; break;
            case 31: seed = 12; break;
            case 32: seed = 46; break;
            case 33: seed = 15; break;
            case 34: seed = 53; break;
            case 35: seed = 13; break;
            case 36: seed = 7; break;
            case 37: seed = 37; break;
            case 38: seed = 50; break;
            case 39: seed = 43; break;
            case 40: seed = 14; break;
            case 41: seed = 4; break;
            case 42: seed = 36; break;
            case 43: seed = 55; break;
            case 44: seed = 21; break;
            case 45: seed = 18; break;
            case 46: seed = 0; break;
            case 47: seed = 1; break;
            case 48: seed = 9; break;
            case 49: seed = 60; break;
            case 50: seed = 26; break;
            case 51: seed = 45; break;
            case 52: seed = 5; break;
            case 53: seed = 3; break;
            case 54: seed = 58; break;
            case 55: seed = 56; break;
            case 56: seed = 29; break;
            case 57: seed = 52; break;
            case 58: seed = 63; break;
            case 59: seed = 10; break;
            case 60: seed = 42; break;
            case 61: seed = 2; break;
            case 62: seed = 24; break;
            default: seed = 57; break;
        }
        int[] offsets = new int[6];
        for (int i = 0; i < offsets.length; i++) {
            int original = (int)(id >>> 7 * (5 - i) & 127L);
            int delta = original - seed;
            if (delta < 0) {
                delta += 128;
            }
            offsets[i] = delta;
        }
        char[] decodedChars = ((String)resolved).toCharArray();
        for (int i = 0; i < decodedChars.length; i++) {
            int offset = offsets[i % offsets.length];
            if (offset == 0) break;
            decodedChars[i] ^= offset;
        }
        decodedStrings[slot] = new String(decodedChars);
        return slot;
    }

    private Object getFallback() {
        return this.fallbackLink.getObject(null);
    }
    private static void initTables() {
        resolvedValues[0] = "";
        resolvedValues[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedValues[2] = "";
        resolvedValues[3] = "";
        resolvedValues[4] = "";
    }
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String encodedName, MethodType methodType, long id) {
        int spec = encodedName.charAt(0);
        Method relfectedMethod = null;
        Field realField = null;
        try {
            MethodHandle methodHandle;
            Class comsumerType;
            MethodType methodType2;
            String methodName;
            Class ownerClass;
            if (spec != 165 && spec != 209 && spec != 192 && spec != 70) {
                relfectedMethod = resolveMethod(id);
                ownerClass = relfectedMethod.getDeclaringClass();
                methodName = relfectedMethod.getName();
                comsumerType = relfectedMethod.getReturnType();
                methodType2 = MethodType.methodType(comsumerType, relfectedMethod.getParameterTypes());
                if (spec == 112) {
                    methodHandle = lookup.findVirtual(ownerClass, methodName, methodType2);
                } else if (spec == 195) {
                    methodHandle = lookup.findStatic(ownerClass, methodName, methodType2);
                } else {
                    methodHandle = lookup.findSpecial(ownerClass, methodName, methodType2, ownerClass);
                }
            } else {
                realField = resolveField(id);
                ownerClass = realField.getDeclaringClass();
                methodName = realField.getName();
                Class fType = realField.getType();
                if (spec == 165) {
                    methodHandle = lookup.findGetter(ownerClass, methodName, fType);
                } else if (spec == 209) {
                    methodHandle = lookup.findSetter(ownerClass, methodName, fType);
                } else if (spec == 192) {
                    methodHandle = lookup.findStaticGetter(ownerClass, methodName, fType);
                } else {
                    methodHandle = lookup.findStaticSetter(ownerClass, methodName, fType);
                }
            }
            MethodHandle methodHandle2 = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { long.class });
            return methodHandle2;
        } catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ").append((realField != null) ? realField.toString() : ((relfectedMethod != null) ? relfectedMethod.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }
    // Entry layout: owner class id, field name, field type id, separated by char 8.
    private static Field resolveField(long id) {
        Class<?> cd0;
        int slot = decodeSlot(id);
        Object resolved = resolvedValues[slot];
        if (resolved instanceof String) {
            String info = decodedStrings[slot];
            int begin = 0;
            int end = info.indexOf(8, begin);
            String ownerType = info.substring(begin, end);
            long classid = Long.parseLong(ownerType, 36);
            Class<?> ownerClass = cd0 = resolveClass(classid);
            begin = end + 1;
            end = info.indexOf(8, begin);
            String fieldName = info.substring(begin, end);
            begin = end + 1;
            String fieldType = info.substring(begin);
            long protoid = Long.parseLong(fieldType, 36);
            Class<?> rtype = resolveClass(protoid);
            while (true) {
                Field result = findDeclaredField(cd0, fieldName, rtype);
                if (result != null) {
                    resolvedValues[slot] = result;
                    return result;
                }
                Class[] cds = cd0.getInterfaces();
                if (cds != null)
                    for (int i = 0; i < cds.length; i++) {
                        Field field = findFieldInHierarchy(cds[i], fieldName, rtype);
                        if (field != null) {
                            resolvedValues[slot] = field;
                            return field;
                        }
                    }
                if (cd0.getName().equals("java.lang.Object"))
                    break;
                cd0 = cd0.getSuperclass();
                if (cd0 == null) {
                    cd0 = resolveClass(274893588271979L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException").append(" in ").append(ownerClass.getName()).append(' ').append(rtype.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)resolved;
    }
    private Object getPrimary() {
        return this.primaryLink.getObject(null);
    }

    public CallSiteLinker10() {
        super(Settings.current);
        this.primaryLink = staticFieldLink(readStringFirst(7971, 330659487463586L), true, Settings.current);
        this.fallbackLink = staticFieldLink(readStringSecond(7972, 330659487463586L), true, Settings.current);
    }
    private static Method findMethodInHierarchy(Class<?> theClass, String methodName, Class<?> returnType, int numberOfParams, Class[] params) {
        Method result = findDeclaredMethod(theClass, methodName, returnType, numberOfParams, params);
        if (result != null)
            return result;
        Class[] cds = theClass.getInterfaces();
        if (cds != null)
            for (int i = 0; i < cds.length; i++) {
                Method method = findMethodInHierarchy(cds[i], methodName, returnType, numberOfParams, params);
                if (method != null)
                    return method;
            }
        return null;
    }
    private static Field findFieldInHierarchy(Class<?> theClass, String fieldName, Class<?> fieldType) {
        Field result = findDeclaredField(theClass, fieldName, fieldType);
        if (result != null)
            return result;
        Class[] cds = theClass.getInterfaces();
        if (cds != null)
            for (int i = 0; i < cds.length; i++) {
                Field field = findFieldInHierarchy(cds[i], fieldName, fieldType);
                if (field != null)
                    return field;
            }
        return null;
    }
    private static Field findDeclaredField(Class<?> theClass, String fieldName, Class<?> fieldType) {
        Field[] fields = theClass.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.getName().equals(fieldName) && field.getType() == fieldType)
                return field;
        }
        return null;
    }
    static Object primaryTargetOf(CallSiteLinker10 linker) {
        return linker.getPrimary();
    }
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String encodedName, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle linkMethod = bootstrapSecond();
            linkMethod = linkMethod.asCollector(Object[].class, methodType.parameterCount());
            linkMethod = MethodHandles.insertArguments(linkMethod, 0, new Object[] { lookup, callSite, encodedName, methodType });
            linkMethod = MethodHandles.explicitCastArguments(linkMethod, methodType);
            callSite.setTarget(linkMethod);
        } catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("").append(" : ").append(encodedName).append(" : ").append(methodType.toString());
            throw new RuntimeException(stringBuilder.toString(), exception);
        }
        return callSite;
    }
    private static Class resolveClass(long id) {
        Class theClass = null;
        int slot = decodeSlot(id);
        Object resolved = resolvedValues[slot];
        try {
            if (resolved instanceof String) {
                theClass = Class.forName(decodedStrings[slot]);
                resolvedValues[slot] = theClass;
                return theClass;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class)resolved;
    }
    // Entry layout: owner class id, method name, parameter type ids, return type id, each followed by char 8.
    private static Method resolveMethod(long id) {
        Class<?> cd0;
        int slot = decodeSlot(id);
        Object resolved = resolvedValues[slot];
        if (resolved instanceof String) {
            String info = decodedStrings[slot];
            int begin = 0;
            int end = info.indexOf(8, begin);
            String ownerType = info.substring(begin, end);
            long classid = Long.parseLong(ownerType, 36);
            Class<?> ownerClass = cd0 = resolveClass(classid);
            begin = end + 1;
            end = info.indexOf(8, begin);
            String methodName = info.substring(begin, end);
            int count = -1;
            int i = end;
            do {
                count++;
                i++;
            } while ((i = info.indexOf(8, i)) > -1);
            int paramCount = count - 1;
            Class[] params = new Class[paramCount];
            begin = end + 1;
            Class<?> rtype = null;
            for (int j = 0; j < count; j++) {
                end = info.indexOf(8, begin);
                ownerType = info.substring(begin, end);
                classid = Long.parseLong(ownerType, 36);
                rtype = resolveClass(classid);
                if (j < paramCount)
                    params[j] = rtype;
                begin = end + 1;
            }
            while (true) {
                Method method = findDeclaredMethod(cd0, methodName, rtype, paramCount, params);
                if (method != null) {
                    resolvedValues[slot] = method;
                    return method;
                }
                if (cd0.getName().equals("java.lang.Object"))
                    break;
                cd0 = cd0.getSuperclass();
                if (cd0 == null) {
                    resolveClass(274893588271979L);
                    break;
                }
            }
            cd0 = ownerClass;
            while (true) {
                Class[] cds = cd0.getInterfaces();
                if (cds != null)
                    for (int k = 0; k < cds.length; k++) {
                        Method method2 = findMethodInHierarchy(cds[k], methodName, rtype, paramCount, params);
                        if (method2 != null) {
                            resolvedValues[slot] = method2;
                            return method2;
                        }
                    }
                if (cd0.getName().equals("java.lang.Object"))
                    break;
                cd0 = cd0.getSuperclass();
                if (cd0 == null) {
                    cd0 = resolveClass(274893588271979L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(ownerClass.getName()).append(' ').append(rtype.getName()).append(' ').append(methodName).append('(');
            int k = 0;
            while (k < paramCount) {
                sb.append(params[k].getName());
                if (++k < paramCount)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)resolved;
    }
    static Object fallbackTargetOf(CallSiteLinker10 linker) {
        return linker.getFallback();
    }
    private static Method findDeclaredMethod(Class<?> theClass, String methodName, Class<?> returnType, int numberOfParams, Class[] params) {
        Method[] methods = theClass.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] mps = method.getParameterTypes();
                if (mps.length == numberOfParams) {
                    int j;
                    for (j = 0; j < numberOfParams && mps[j] == params[j]; j++);
                    if (j >= numberOfParams)
                        return method;
                }
            }
        }
        return null;
    }
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
    private static String readStringFirst(int siteIndex, long siteKey) {
        CallSiteLinker10.CallSiteLinkage callSiteLinkage = CallSiteLinker10.CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinker10.CallSiteLinkage.keep(0, CallSiteLinker10.CallSiteLinkage.site(bootstrapFirst(), new Object[] { MethodHandles.lookup(), "", readStringType() }), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinker10.CallSiteLinkage.keep(0, null, linkageError);
            }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallSiteLinker10.CallSiteLinkage.pass(throwable);
        }
    }
    private static MethodHandle bootstrapFirst() {
        CallSiteLinker10.CallSiteLinkage callSiteLinkage = CallSiteLinker10.CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinker10.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker10.class, "", bootstrapFirstType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinker10.CallSiteLinkage.keep(1, null, CallSiteLinker10.CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinker10.CallSiteLinkage.keep(1, null, linkageError);
            }
        return (MethodHandle)callSiteLinkage.get();
    }
    private static MethodType bootstrapFirstType() {
        Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType readStringType() {
        Class[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }
    private static String readStringSecond(int siteIndex, long siteKey) {
        CallSiteLinker10.CallSiteLinkage callSiteLinkage = CallSiteLinker10.CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinker10.CallSiteLinkage.keep(2, CallSiteLinker10.CallSiteLinkage.site(bootstrapFirst(), new Object[] { MethodHandles.lookup(), "", readStringType() }), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinker10.CallSiteLinkage.keep(2, null, linkageError);
            }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallSiteLinker10.CallSiteLinkage.pass(throwable);
        }
    }
    private static MethodHandle bootstrapSecond() {
        CallSiteLinker10.CallSiteLinkage callSiteLinkage = CallSiteLinker10.CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinker10.CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(CallSiteLinker10.class, "", bootstrapSecondType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinker10.CallSiteLinkage.keep(3, null, CallSiteLinker10.CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinker10.CallSiteLinkage.keep(3, null, linkageError);
            }
        return (MethodHandle)callSiteLinkage.get();
    }
    private static MethodType bootstrapSecondType() {
        Class[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)object).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(thrown.getMessage());
            linkageError.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return linkageError;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
