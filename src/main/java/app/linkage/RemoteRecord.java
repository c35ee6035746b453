package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class RemoteRecord {
    private final long offset;
    private final long id;
    private final long timestamp;
    private final List<String> tags;

    @Nullable
    private final CallSiteRef extra;
    private final long size;
    @Nullable
    private String label;
    private final String name;


    private static final String names[] = new String[5];
    private static final Object cache[] = new Object[5];
    static {
        initTables();
    }

    private static Class resolveClass(long id) {
        int index = decodeIndex(id);

        Object c = cache[index];
        try {
            if (c instanceof String) {
                c = Class.forName(names[index]);
                cache[index] = c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) c;
    }

    public List<String> getTags() {
        return tags;
    }

    

    RemoteRecord(long id, @Nullable CallSiteRef extra, String name, long offset, long size, long timestamp, List<String> tags, @Nullable String label) {
        this.id = id;
        this.extra = extra;
        this.name = name;
        this.offset = offset;
        this.size = size;
        this.timestamp = timestamp;
        this.tags = tags;
        this.label = label;
    }

    private static Method resolveMethod(long id) {
        int index = decodeIndex(id);

        Object m = cache[index];
        if (m instanceof String) {
            // entry layout: owner class id, method name, then parameter class ids and the return class id, separated by '\b'
            int pos = 0;
            String name = names[index];
            int index0 = name.indexOf('\b');
            Class mClassC  = resolveClass(Long.parseLong(name.substring(pos, index0), 36));
            pos = index0+1;

            index0 = name.indexOf('\b', pos);
            String mNameC = name.substring(pos, index0);
            pos = index0;


            int mSigSize = -1;
            do {
                mSigSize++;
                pos++;
            } while((pos = name.indexOf('\b', pos)) > -1);
            Class[] mSigC = new Class[mSigSize - 1];

            int mSigIndex = 0;
            pos = index0+1;

            Class rType = null;

            for (long i = 0; i < mSigSize; i++) {
                index0 = name.indexOf('\b', pos);
                long l = Long.parseLong(name.substring(pos, index0), 36);
                rType = resolveClass(l);

                if (i < mSigSize - 1) {
                    mSigC[mSigIndex] = rType;
                    mSigIndex++;
                }
                pos = index0+1;
            }

            Class tableClass = mClassC;
            while (true) {
                Method meth = findDeclaredMethod(tableClass, mNameC, rType, mSigSize - 1, mSigC);
                if (meth != null) {
                    cache[index] = meth;
                    return meth;
                } else if (tableClass.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    tableClass = tableClass.getSuperclass();
                    if (tableClass == null) {
                        resolveClass(235654303323743L);
                        break;
                    }
                }
            }

            tableClass = mClassC;
            while (true) {
                Class[] interfaces = tableClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {

                        Method meth = findMethodInHierarchy(interfaces[i], mNameC, rType, mSigSize - 1, mSigC);
                        if (meth != null) {
                            cache[index] = meth;
                            return meth;
                        }

                    }
                }
                if (tableClass.getName().equals("java.lang.Object"))
                    break;
                else {
                    tableClass = tableClass.getSuperclass();
                    if (tableClass == null)
                        tableClass = resolveClass(235654303323743L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ")
                    .append(mClassC.getName())
                    .append(' ')
                    .append(rType.getName())
                    .append(' ')
                    .append(mNameC)
                    .append('(');

            for (int i = 0; i < mSigSize - 1; i++) {
                sb.append(mSigC[i].getName());
                if (i + 1 < mSigSize - 1) sb.append(", ");
            }
            sb.append(')');

            throw new RuntimeException(sb.toString());

        }
        return (Method) m;
    }

    // Decodes the table entry selected by the id in place, the first time it is used.
    private static int decodeIndex(long id) {
        int index = (int) (id >>> 46);
        if (names[index] != null)
            return index;
        Object c = cache[index];
        if (!(c instanceof String))
            return index;

        int offset = 0;
        switch ((int) ((id >>> 42) & 0b111111)) {
            case 0: offset = 41; break;
            case 1: offset = 26; break;
            case 2: offset = 48; break;
            case 3: offset = 6; break;
            case 4: offset = 47; break;
            case 5: offset = 50; break;
            case 6: offset = 23; break;
            case 7: offset = 29; break;
            case 8: offset = 37; break;
            case 9: offset = 4; break;
            case 10: offset = 16; break;
            case 11: offset = 44; break;
            case 12: offset = 11; break;
            case 13: offset = 27; break;
            case 14: offset = 43; break;
            case 15: offset = 60; break;
            case 16: offset = 17; break;
            case 17: offset = 18; break;
            case 18: offset = 1; break;
            case 19: offset = 62; break;
            case 20: offset = 32; break;
            case 21: offset = 21; break;
            case 22: offset = 63; break;
            case 23: offset = 49; break;
            case 24: offset = 30; break;
            case 25: offset = 42; break;
            case 26: offset = 40; break;
            case 27: offset = 10; break;
            case 28: offset = 59; break;
            case 29: offset = 12; break;
            case 30: offset = 5; break;
            case 31: offset = 3; break;
            case 32: offset = 8; break;
            case 33: offset = 54; break;
            case 34: offset = 28; break;
            case 35: offset = 33; break;
            case 36: offset = 55; break;
            case 37: offset = 22; break;
            case 38: offset = 25; break;
            case 39: offset = 35; break;
            case 40: offset = 58; break;
            case 41: offset = 14; break;
            case 42: offset = 24; break;
            case 43: offset = 2; break;
            case 44: offset = 53; break;
            case 45: offset = 39; break;
            case 46: offset = 7; break;
            case 47: offset = 51; break;
            case 48: offset = 36; break;
            case 49: offset = 52; break;
            case 50: offset = 38; break;
            case 51: offset = 9; break;
            case 52: offset = 46; break;
            case 53: offset = 20; break;
            case 54: offset = 0; break;
            case 55: offset = 34; break;
            case 56: offset = 15; break;
            case 57: offset = 61; break;
            case 58: offset = 56; break;
            case 59: offset = 13; break;
            case 60: offset = 45; break;
            case 61: offset = 31; break;
            case 62: offset = 57; break;
            case 63: offset = 19; break;

        }

        int[] is = new int[6];
        for (int i = 0; i < 6; i++) {
            int c0 = (int) ((id >>> (7 * (5 - i))) & 0b1111111);
            c0 -= offset;
            if (c0 < 0) c0 += 128;
            is[i] = c0;
        }

        char[] chars = ((String) c).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int i2 = i % is.length;
            int c0 = is[i2];
            if (c0 == 0) break;
            chars[i] ^= c0;
        }

        names[index] = new String(chars);

        return index;
    }


    @Override
    public String toString() {
        return lookupString0(2508, 351195712917165L)+id+lookupString1(2509, 351195712917165L)+extra+lookupString2(2510, 351195712917165L)+name+'\''+lookupString3(2511, 351195712917165L)+offset+lookupString4(2512, 351195712917165L)+size+lookupString5(2513, 351195712917165L)+timestamp+lookupString6(2514, 351195712917165L)+tags+'}';
    }

    private static Field resolveField(long id) {
        int index = decodeIndex(id);

        Object f = cache[index];
        if (f instanceof String) {
            // entry layout: owner class id, field name, field type id, separated by '\b'
            int pos = 0;
            String name = names[index];
            int index0 = name.indexOf('\b');
            Class fClassC  = resolveClass(Long.parseLong(name.substring(pos, index0), 36));
            pos = index0+1;

            index0 = name.indexOf('\b', pos);
            String fNameC = name.substring(pos, index0);
            pos = index0+1;

            Class fTypeC = resolveClass(Long.parseLong(name.substring(pos), 36));

            Class table = fClassC;
            while (true) {
                Field fie = findField(table, fNameC, fTypeC);
                if (fie != null) {
                    cache[index] = fie;
                    return fie;
                }

                Class[] interfaces = table.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field meth = findFieldInHierarchy(interfaces[i], fNameC, fTypeC);
                        if (meth != null) {
                            cache[index] = meth;
                            return meth;
                        }
                    }
                }


                if (table.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ")
                            .append(fClassC.getName())
                            .append(' ')
                            .append(fTypeC.getName())
                            .append(' ')
                            .append(fNameC);
                    throw new RuntimeException(sb.toString());
                } else {
                    table = table.getSuperclass();
                    if (table == null) {
                        table = resolveClass(235654303323743L);
                    }
                }
            }
        }
        return (Field) f;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);

        try {
            MethodHandle h = invokeBootstrapHandle();

            h = h.asCollector(Object[].class, methodType.parameterCount());
            h = MethodHandles.insertArguments(h, 0, lookup, callSite, name, methodType);
            h = MethodHandles.explicitCastArguments(h, methodType);

            callSite.setTarget(h);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
        }

        return callSite;
    }

    private static Field findField(Class table, String name, Class rType) {
        for (Field field : table.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == rType) {
                return field;
            }
        }
        return null;
    }

    public long getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    private static void initTables() {cache[0] = "~-1";names[1] = "java/lang/Integer";cache[1] = Integer.TYPE;cache[2] = cache[3] = cache[4] = "";}

    public static RemoteRecord fromJson(JsonObject remoteRecord) {
        List tags = new ArrayList<>();
        for (JsonElement elem : remoteRecord.get((lookupString7(2500, 351195712917165L))).getAsJsonArray()) {
            tags.add(elem.getAsString());
        }

        return new RemoteRecord(remoteRecord.get(lookupString8(2501, 351195712917165L)).getAsLong(),
            CallSiteRef.fromJson(remoteRecord.get(lookupString9(2502, 351195712917165L))),
            remoteRecord.get(lookupString10(2503, 351195712917165L)).getAsString(),
            remoteRecord.get(lookupString11(2504, 351195712917165L)).getAsLong(),
            remoteRecord.get(lookupString12(2505, 351195712917165L)).getAsLong(),
            remoteRecord.get(lookupString13(2506, 351195712917165L)).getAsLong(),
            tags,
            JsonFields.getString(remoteRecord, (lookupString14(2507, 351195712917165L))));
    }

    @Nullable
    public String getUpperLabel() {
        try {
            return label == null ? null : label.toUpperCase();
        } catch (RenderException e) {
            throw passThrough(e);
        }
    }

    private static Method findMethodInHierarchy(Class table, String mNameC, Class rType, int sigSize, Class[] sigC) {

        Method meth = findDeclaredMethod(table, mNameC, rType, sigSize, sigC);
        if (meth != null) {
            return meth;
        }


        Class[] interfaces = table.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method meth1 = findMethodInHierarchy(interfaces[i], mNameC, rType, sigSize, sigC);
                if (meth1 != null) {
                    return meth1;
                }
            }
        }


        return null;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, MethodType methodType, long id) {
        Method meth = null;
        Field fi = null;
        Class dClass = null;
        String dName = null;

        char c = type.charAt(0);
        try {
            MethodHandle result;
            switch (c) {
                default: {
                    meth = resolveMethod(id);
                    dClass = meth.getDeclaringClass();
                    dName = meth.getName();
                    MethodType dType = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());

                    if (c == 'y') {
                        // Virtual
                        result = lookup.findVirtual(dClass, dName, dType);
                    } else if (c == 'é') {
                        // Static
                        result = lookup.findStatic(dClass, dName, dType);
                    } else {
                        // Special
                        result = lookup.findSpecial(dClass, dName, dType, dClass);
                    }

                    break;
                }
                case 'm':
                case 'à':
                case 'þ':
                case 't': {
                    fi = resolveField(id);
                    dClass = fi.getDeclaringClass();
                    dName = fi.getName();
                    Class dType = fi.getType();
                    if (c == 'm') {
                        // Getter
                        result = lookup.findGetter(dClass, dName, dType);
                    } else if (c == 'à') {
                        // Setter
                        result = lookup.findSetter(dClass, dName, dType);
                    } else if (c == 'þ') {
                        // Static Getter
                        result = lookup.findStaticGetter(dClass, dName, dType);
                    } else {
                        // Static Setter
                        result = lookup.findStaticSetter(dClass, dName, dType);
                    }

                    break;
                }
            }

            MethodHandle result2 = MethodHandles.dropArguments(result, methodType.parameterCount() - 1, Long.TYPE);
            return result2;
        } catch (Exception e) {
            final StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ");
            sb.append(fi != null ? fi.toString() : (meth != null ? meth.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    @Nullable
    public CallSiteRef getExtra() {
        return extra;
    }

    private static RenderException passThrough(RenderException e) {
        return e;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, MethodType methodType, Object[] args) {
        try {
            long extraId = ((Long)args[args.length-1]).longValue();
            MethodHandle backingHandle = resolveHandle(lookup, callSite, type, methodType, extraId);
            callSite.setTarget(MethodHandles.explicitCastArguments(backingHandle, methodType));

            return (Object) backingHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public long getOffset() {
        return offset;
    }

    private static Method findDeclaredMethod(Class table, String mNameC, Class rType, int sigSize, Class[] sigC) {

        for (Method meth : table.getDeclaredMethods()) {
            if (meth.getName().equals(mNameC) && meth.getReturnType() == rType) {
                Class[] pt = meth.getParameterTypes();
                if (pt.length != sigSize) {
                    continue;
                }

                boolean ok = true;
                for (int i = 0; i < sigSize; i++) {
                    if (pt[i] != sigC[i]) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    continue;
                }
                return meth;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    private static Field findFieldInHierarchy(Class table, String fNameC, Class fTypeC) {

        Field fie = findField(table, fNameC, fTypeC);
        if (fie != null) {
            return fie;
        }


        Class[] interfaces = table.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field meth1 = findFieldInHierarchy(interfaces[i], fNameC, fTypeC);
                if (meth1 != null) {
                    return meth1;
                }
            }
        }


        return null;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    private static String lookupString0(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(0);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(0, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static MethodHandle lookupBootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                Object handle = MethodHandles.lookup().findStatic(RemoteRecord.class, "", lookupBootstrapType());
                linked = CallLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    private static MethodType lookupBootstrapType() {
        Class<?>[] parameters = (java.lang.Class<?>[])(new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType lookupStringType() {
        Class<?>[] parameters = (new Class[]{Integer.TYPE, Long.TYPE});
        return MethodType.methodType(String.class, parameters);
    }
    private static String lookupString1(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(2);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(2, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString2(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(3, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString3(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(4);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(4, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString4(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(5);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(5, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString5(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(6);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(6, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString6(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(7);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(7, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static MethodHandle invokeBootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                Object handle = MethodHandles.lookup().findStatic(RemoteRecord.class, "", invokeBootstrapType());
                linked = CallLinkage.keep(8, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(8, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = (java.lang.Class<?>[])(new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
        return MethodType.methodType(Object.class, parameters);
    }
    private static String lookupString7(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(9);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(9, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString8(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(10);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(10, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(10, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString9(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(11);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(11, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(11, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString10(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(12);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(12, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(12, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString11(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(13);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(13, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(13, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString12(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(14);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(14, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(14, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString13(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(15);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(15, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(15, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String lookupString14(int index, long c) {
        CallLinkage callLinkage = CallLinkage.cells.get(16);

        if (callLinkage == null) {
            try {
                MethodHandle bootstrap = lookupBootstrapHandle();
                Object callsite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", lookupStringType());
                callLinkage = CallLinkage.keep(16, callsite, null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(16, null, error);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, c);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(17);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
