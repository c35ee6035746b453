package app;

import app.linkage.*;

import com.google.gson.JsonArray;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Updater {
    private final Set<ConfigNode> entries = new HashSet<>();

    
    public void load(JsonArray jsonArray) {

        clearAll();

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonElement jsonElement = jsonArray.get(i);
            try {
                if (!jsonElement.isJsonObject() || jsonElement.isJsonNull()) continue;
            } catch (FlowException e) {
                throw passThrough(e);
            }
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            try {
                if (jsonObject.get(decodeText0(9131, 321256681308541L)) == null || jsonObject.get(decodeText1(9132, 321256681308541L)).isJsonNull()) continue;
            } catch (FlowException e) {
                throw passThrough(e);
            }
            ConfigNode config = ConfigNode.create(JsonFields.getString(jsonObject, decodeText2(9133, 321256681308541L)));
            config.fromJson(jsonObject);
            add(config);
        }
    }

    
    public List<ConfigNode> findByCode(int code) {
        ArrayList<ConfigNode> filtered = new ArrayList<>();
        for (ConfigNode config : entries) {
            try {
                if (!config.getItems().contains(code)) continue;
            } catch (FlowException e) {
                throw passThrough(e);
            }
            filtered.add(config);
        }
        return filtered;
    }

    
    public void add(ConfigNode config) {
        entries.add(config);
        GameStage.instance.attachScene(config);
    }

    
    public JsonArray toJson() {
        JsonArray array = new JsonArray();
        for (ConfigNode config : entries) {
            array.add(config.toFullJson());
        }
        return array;
    }

    
    public Set<ConfigNode> getEntries() {
        return entries;
    }

    
    public List<ConfigNode> findByCodes(List<Integer> codes) {
        ArrayList<ConfigNode> filtered = new ArrayList<>();
        for (ConfigNode config : entries) {
            try {
                if (!config.getItems().equals(codes)) continue;
            } catch (FlowException e) {
                throw passThrough(e);
            }
            filtered.add(config);
        }
        return filtered;
    }

    
    public void remove(ConfigNode config) {
        entries.remove(config);
        GameStage.instance.detachScene(config);
    }
    public ConfigNode findByName(String name) {
        for (ConfigNode config : entries) {
            try {
                if (!config.getNodeName().equalsIgnoreCase(name)) continue;
            } catch (FlowException e) {
                throw passThrough(e);
            }
            return config;
        }
        return null;
    }
    private void clearAll() {
        HashSet<ConfigNode> copy = new HashSet<>(entries);
        for (ConfigNode config : copy)
            remove(config);
    }



    private static Method findMethodInInterfaces(Class cls, String name, Class ret, int numParm, Class[] parms)
    {
        Method ret2;
        if ((ret2 = findDeclaredMethod(cls, name, ret, numParm, parms)) != null)
            return ret2;

        Class[] interfaces;
        if ((interfaces = cls.getInterfaces()) != null) {
            int i = 0;
                while (i < interfaces.length) {
                    if ((ret2 = findMethodInInterfaces(interfaces[i], name, ret, numParm, parms)) != null)
                        return ret2;
                    ++i;
                }
        }
    return null;
    }

    private static Method findDeclaredMethod(Class cls, String name, Class ret, int numParm, Class[] parms)
    {
        Method [] a;
        Method targ = null;
        if ((a = cls.getDeclaredMethods()) != null) {
            int i = 0;
            while (i < a.length) {
                if (a[i].getName().equals(name) && a[i].getReturnType() == ret) {
                    Class[] parm;
                    if ((parm = a[i].getParameterTypes()).length == numParm) {
                        int k = 0;
                        while (k < numParm && parm[k] == parms[k])
                            ++k;
                        if (k == numParm) {
                            targ = a[i];
                            break;
                        }
                    }
                }
                ++i;
            }
        }
        return targ;
    }



    private static Field findFieldInInterfaces(Class cls, String name, Class type) {
        Field ret;
        if ((ret = findDeclaredField(cls, name, type)) != null)
            return ret;
        Class[] interfaces;
        if ((interfaces = cls.getInterfaces()) != null) {
            int i = 0;
            while (i < interfaces.length) {
                if ((ret = findFieldInInterfaces(interfaces[i], name, type)) != null)
                    return ret;
                ++i;
            }
        }
        return null;
    }
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field targ = null;
        Field [] a;
        if ((a = cls.getDeclaredFields()) != null) {
            int i = 0;
            while (i < a.length) {
                if (a[i].getName().equals(name) && a[i].getType() == type) {
                    targ = a[i];
                    break;
                }
                ++i;
            }
        }
        return targ;
    }



    // Encoded symbol slots; each is replaced by the resolved class or member on first use.
    private static final Object[] symbolCache = new Object[5];
    private static final String[] symbolNames;
    static {
        symbolNames = new String[5];
        initSymbols();
    }
    private static void initSymbols() {
        symbolCache[0] = "";
        symbolCache[1] = int.class;
        symbolNames[1] = "java/lang/Integer";
        symbolCache[2] = "";
        symbolCache[3] = "";
        symbolCache[4] = "";
    }
    // The slot sits in the top bits of the key, the XOR mask is derived from the remaining bits.
    private static int decodeIndex(long idx) {
        String str;

        int len = (int)(idx >>> 46);
        if (symbolNames[len] != null) {
            return len;
        }
        Object arg;
        if (!((arg = symbolCache[len]) instanceof String)) {
            return len;
        }
        str = ((String)arg);
        int key0 = 0;

        switch ((int)(idx >>> 42 & 63)) {
            case 0:
                key0 = 32;
                break;
            case 1:
                key0 = 19;
                break;
            case 2:
                key0 = 9;
                break;
            case 3:
                key0 = 53;
                break;
            case 4:
                key0 = 12;
                break;
            case 5:
                key0 = 41;
                break;
            case 6:
                key0 = 29;
                break;
            case 7:
                key0 = 18;
                break;
            case 8:
                key0 = 0;
                break;
            case 9:
                key0 = 17;
                break;
            case 10:
                key0 = 23;
                break;
            case 11:
                key0 = 49;
                break;
            case 12:
                key0 = 14;
                break;
            case 13:
                key0 = 33;
                break;
            case 14:
                key0 = 31;
                break;
            case 15:
                key0 = 3;
                break;
            case 16:
                key0 = 20;
                break;
            case 17:
                key0 = 28;
                break;
            case 18:
                key0 = 57;
                break;
            case 19:
                key0 = 11;
                break;
            case 20:
                key0 = 60;
                break;
            case 21:
                key0 = 6;
                break;
            case 22:
                key0 = 35;
                break;
            case 23:
                key0 = 7;
                break;
            case 24:
                key0 = 16;
                break;
            case 25:
                key0 = 1;
                break;
            case 26:
                key0 = 51;
                break;
            case 27:
                key0 = 43;
                break;
            case 28:
                key0 = 42;
                break;
            case 29:
                key0 = 37;
                break;
            case 30:
                key0 = 45;
                break;
            case 31:
                key0 = 56;
                break;
            case 32:
                key0 = 52;
                break;
            case 33:
                key0 = 48;
                break;
            case 34:
                key0 = 63;
                break;
            case 35:
                key0 = 54;
                break;
            case 36:
                key0 = 62;
                break;
            case 37:
                key0 = 27;
                break;
            case 38:
                key0 = 36;
                break;
            case 39:
                key0 = 40;
                break;
            case 40:
                key0 = 8;
                break;
            case 41:
                key0 = 47;
                break;
            case 42:
                key0 = 5;
                break;
            case 43:
                key0 = 21;
                break;
            case 44:
                key0 = 25;
                break;
            case 45:
                key0 = 22;
                break;
            case 46:
                key0 = 55;
                break;
            case 47:
                key0 = 38;
                break;
            case 48:
                key0 = 46;
                break;
            case 49:
                key0 = 4;
                break;
            case 50:
                key0 = 10;
                break;
            case 51:
                key0 = 15;
                break;
            case 52:
                key0 = 26;
                break;
            case 53:
                key0 = 13;
                break;
            case 54:
                key0 = 59;
                break;
            case 55:
                key0 = 24;
                break;
            case 56:
                key0 = 2;
                break;
            case 57:
                key0 = 34;
                break;
            case 58:
                key0 = 50;
                break;
            case 59:
                key0 = 44;
                break;
            case 60:
                key0 = 58;
                break;
            case 61:
                key0 = 61;
                break;
            case 62:
                key0 = 39;
                break;
            default:
                key0 = 30;
                break;
        }
        int key = key0;

        char[] chars = str.toCharArray();

        int[] buf  = new int[6];

        for (int i = 0; i < 6; i++) {
            int code = (int)(idx >>> 7 * (5 - i) & 127) - key;
            if (code < 0) code += 128;
            buf[i] = code;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask = buf[i % buf.length];
            if (mask == 0) {
                break;
            }
            chars[i] ^= mask;
        }
        symbolNames[len] = new String(chars);
        return len;
    }



    private static Method resolveMethod(long args) {
        int index = decodeIndex(args);
        Object arg = symbolCache[index];

        if (!(arg instanceof String)) {
            return (Method)arg;
        }
        Class  cls;
        Class  ret = null;
        String name;
        Class[] parms;
        String str = symbolNames[index];
        int state = 0;
        int start = 0;
        int end = 0;
        int pidx = 0;
        final int SEPCHAR = '\u0008';
        end = str.indexOf(SEPCHAR, start);
        cls = resolveClass(Long.parseLong(str.substring(start, end), 36));
        start = end + 1;
        end = str.indexOf(SEPCHAR, start);
        name = str.substring(start, end);
        start = end + 1;
        // count the separator-terminated type entries after the name; the last one is the return type
        state = -1;
        do {
            ++state;
        } while ( (end = str.indexOf(SEPCHAR, end+1)) > -1);
        int parmCount = state - 1;
        pidx = 0;
        parms = new Class[parmCount];
        for (int i = 0; i < state; i++) {
            end = str.indexOf(SEPCHAR, start);
            ret = resolveClass(Long.parseLong(str.substring(start, end), 36));
            if (i < parmCount) {
                parms[pidx++] = ret;
            }
            start = end + 1;
        }
        Method targ = null;
        Class curclz = cls;
        while (true) {
            if ((targ = findDeclaredMethod(curclz, name, ret, parmCount, parms)) != null) {
                symbolCache[index] = targ;
                return targ;
            }
            if (curclz.getName().equals("java.lang.Object")) {
                break;
            }
            curclz = curclz.getSuperclass();
            if (curclz == null) {
                resolveClass(261275146040960L);
                break;
            }
        }
        curclz = cls;
        while (true) {
            Class[] interfaces;
            int i = 0;
            while (i < (interfaces = curclz.getInterfaces()).length) {
                if ((targ = findMethodInInterfaces(interfaces[i], name, ret, parmCount, parms)) != null)
                    break;
                ++i;
            }
            if (targ != null || curclz.getName().equals("java.lang.Object")) {
                break;
            }
            curclz = curclz.getSuperclass();
            if (curclz == null) {
                curclz = resolveClass(261275146040960L);
            }
        }
        if (targ == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(cls.getName());
            sb.append(' ');
            sb.append(ret.getName());
            sb.append(' ');
            sb.append(name);
            sb.append('(');
            int i = 0;
            while (i < parmCount) {
                sb.append(parms[i].getName());
                if (++i < parmCount)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        symbolCache[index] = targ;
        return targ;
    }
    private static Field resolveField(long args) {

        int index = decodeIndex(args);
        Object arg = symbolCache[index];

        if (!(arg instanceof String)) {
            return (Field)arg;
        }
        final String str = symbolNames[index];
        int start = 0;
        int end = 0;
        final int SEPCHAR = '\u0008';
        end = str.indexOf(SEPCHAR, start);
        final Class  cls = resolveClass(Long.parseLong(str.substring(start, end), 36));
        start = end + 1;
        end = str.indexOf(SEPCHAR, start);
        final String name = str.substring(start, end);
        start = end + 1;
        final Class type = resolveClass(Long.parseLong(str.substring(start), 36));
        Field targ = null;
        Class curclz = cls;
        while (true) {
            if ((targ = findDeclaredField(curclz, name, type)) != null) {
                break;
            }
            int i = 0;
            Class[] interfaces;
            if ((interfaces = curclz.getInterfaces()) != null) {
                while (i < interfaces.length) {
                    if ((targ = findFieldInInterfaces(interfaces[i], name, type)) != null)
                        break;
                    ++i;
                }
            }
            if (targ != null || curclz.getName().equals("java.lang.Object")) {
                break;
            }
            curclz = curclz.getSuperclass();
            if (curclz == null) {
                curclz = resolveClass(261275146040960L);
            }
        }
        if (targ == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ");
            sb.append(cls.getName());
            sb.append(' ');
            sb.append(type.getName());
            sb.append(' ');
            sb.append(name);
            throw new RuntimeException(sb.toString());
        }
        symbolCache[index] = targ;
        return targ;
    }


    private static Class resolveClass(long args) {
        String str;
        Class   cls;
        Object arg = null;
        int index = decodeIndex(args);
        arg = symbolCache[index];
        if (!(arg instanceof String)) {

            return (Class)arg;
        }
        str = symbolNames[index];
        try {
            cls = Class.forName(str);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        symbolCache[index] = cls;
        return cls;
    }



    // Bootstrap for lazily linked call sites; the first call resolves the target member.
    private static CallSite bootstrap(MethodHandles.Lookup l, String name, MethodType t) {
        MutableCallSite csite = new MutableCallSite(t);

        try {
            MethodHandle invoker = invokerHandle();
            invoker = invoker.asCollector(Object[].class, t.parameterCount());
            invoker = MethodHandles.insertArguments(invoker, 0, l, csite, name, t);

            csite.setTarget(MethodHandles.explicitCastArguments(invoker, t));
            return csite;
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + t.toString(), e);
        }
    }
    private static Object invokeLinked(MethodHandles.Lookup l, MutableCallSite csite, String name, MethodType construct, Object[] args) throws Throwable {
        int argnum = args.length - 1;
        long index = (Long)args[argnum];
        MethodHandle mh = resolveHandle(l, csite, name, construct, index);

        csite.setTarget(MethodHandles.explicitCastArguments(mh, construct));
        return mh.asSpreader(Object[].class, args.length).invoke(args);
    }
    private static MethodHandle resolveHandle(MethodHandles.Lookup  l, MutableCallSite csite, String cmd, MethodType construct, long index) {
        Method meth = null;
        Field field = null;
        char type = cmd.charAt(0);
        MethodHandle mh;
        Class  cls;
        String name;
        Class ret;
        try {
            if ('\u00fb' == type || '\u00db' == type || 'M' == type || '\u00e9' == type) {
                field = resolveField(index);
                cls = field.getDeclaringClass();
                name = field.getName();
                ret = field.getType();
                if ('\u00fb' == type) {
                    mh = l.findGetter(cls, name, ret);
                }
                else if ('\u00db' == type) {
                    mh = l.findSetter(cls, name, ret);
                }
                else if ('M' == type) {
                    mh = l.findStaticGetter(cls, name, ret);
                }
                else {
                    mh = l.findStaticSetter(cls, name, ret);
                }
            }
            else {
                meth = resolveMethod(index);
                cls = meth.getDeclaringClass();
                name = meth.getName();
                MethodType mt = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());
                if (type == '\u00ea') {

                    mh = l.findVirtual(cls, name, mt);
                }
                else if (type == 'R') {

                    mh = l.findStatic(cls, name, mt);
                }
                else {

                    mh = l.findSpecial(cls, name, mt, cls);
                }
            }
            return MethodHandles.dropArguments(mh, construct.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            if (field != null) {
                sb.append(field.toString());
            }
            else if (meth != null) {
                sb.append(meth.toString());
            }else{
                sb.append(" null ");
            }
            sb.append(" : ").append( e.toString());
            throw new RuntimeException(sb.toString());
        }
    }



    private static FlowException passThrough(FlowException e) {
        return e;
    }



    private static MethodHandle invokerHandle() {
        LinkCell cell = (LinkCell.cells.get(4));
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, (invokerHandle0()), null);
            }
            catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(4, null, LinkCell.failure(e));
            }
            catch (LinkageError e) {
                cell = LinkCell.keep(4, null, e);
            }
        }
        return (MethodHandle)(cell.get());
    }
    private static MethodHandle invokerHandle0() throws NoSuchMethodException, IllegalAccessException {
        return MethodHandles.lookup().findStatic(Updater.class, (new String("")), (invokerSignature()));
    }
    private static MethodType invokerSignature() {
        Class<?>[] paramList = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, paramList);
    }
    private static final class LinkCell {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);
        LinkCell(Object aValue, LinkageError aError) {
            value = aValue;
            error = aError;
        }
        static LinkCell keep(int slot, Object aValue, LinkageError aError) {
            cells.compareAndSet(slot, null, new LinkCell(aValue, aError));
            return cells.get(slot);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle resolve = MethodHandles.identity((Class)args[2]);
                return resolve.invoke(bsm.invokeWithArguments(args));
            }
            catch (Error m) {
                throw m;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object resolute = bsm.invokeWithArguments(args);
                if (!(resolute instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)resolute).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return resolute;
            }
            catch (Error m) {
                throw m;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error = null;
            if (cause.getCause() instanceof LinkageError) {
                error = (LinkageError) cause.getCause();
            }
            else {
                if (error == null) {
                    error = new IncompatibleClassChangeError(cause.getMessage());
                }
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }
                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }
                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }
                error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            }
            return error;
        }

        static
        <T extends Throwable>
        RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }

    }

    // String constants are obtained through lazily linked call sites.
    private static String decodeText0(int a, long b) {
        LinkCell cell = (LinkCell.cells.get(0));
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, (LinkCell.site(textHandle(), MethodHandles.lookup(), "", textSignature())), null);
            }
            catch (LinkageError e) {
                cell = LinkCell.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable m) {
            throw LinkCell.pass(m);
        }
    }
    private static String decodeText1(int a, long b) {
        LinkCell cell = (LinkCell.cells.get(2));
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, (LinkCell.site(textHandle(), MethodHandles.lookup(), "", textSignature())), null);
            }
            catch (LinkageError e) {
                cell = LinkCell.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable m) {
            throw LinkCell.pass(m);
        }
    }

    private static String decodeText2(int a, long b) {
        LinkCell cell = (LinkCell.cells.get(3));
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, (LinkCell.site(textHandle(), MethodHandles.lookup(), "", textSignature())), null);
            }
            catch (LinkageError e) {
                cell = LinkCell.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable m) {
            throw LinkCell.pass(m);
        }
    }
    private static MethodHandle textHandle() {
        LinkCell cell = (LinkCell.cells.get(1));
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, (textHandle0()), null);
            }
            catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(1, null, LinkCell.failure(e));
            }
            catch (LinkageError e) {
                cell = LinkCell.keep(1, null, e);
            }
        }
        return (MethodHandle)(cell.get());
    }
    private static MethodHandle textHandle0() throws NoSuchMethodException, IllegalAccessException {
        return MethodHandles.lookup().findStatic(Updater.class, (new String("")), (bootstrapSignature()));
    }
    private static MethodType bootstrapSignature() {
        Class<?>[] paramList = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, paramList);
    }
    private static MethodType textSignature() {
        Class<?>[] paramList = {int.class, long.class};
        return MethodType.methodType(String.class, paramList);
    }
}
