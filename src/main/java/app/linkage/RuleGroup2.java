package app.linkage;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

/**
 * Represents a group of text conditions, the collective matching of which can constitute a positive result
 * for the whole group.
 */
public class RuleGroup2 implements ObjectValue<RuleGroup2>
{

    private static final String[] stringCache = new String[5];
    private static final Object[] resolved = new Object[5];

    private static void initStrings() {
        resolved[0] = "=2.";
        resolved[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }
    
    static {
        initStrings();
        if (isReady())
            setReady(true);
    }

    private final List<TextValue> conditions = new ArrayList<>();
    private MatchMode2 mode = MatchMode2.IS_IN;

    private static Class resolveClass(long l) {
        int i = decodeString(l);
        Object o = resolved[i];
        try {
            if (o instanceof String) {
                Class c = Class.forName(stringCache[i]);
                resolved[i] = c;
                return c;
            }
        } catch (Exception e) {
            String msg = e.toString();
            throw new RuntimeException(msg);
        }
        return (Class) o;
    }

    @Nullable
    public TextValue findCondition(String t)
    {
        for (TextValue c : conditions)
        {
            if (c.getText() == null)
                continue;
            if (!(c.getText().equalsIgnoreCase(t)))
                continue;
            return c;
        }
        return null;
    }

    private static boolean ready;

    public static boolean isReady() {
        return ready;
    }
    public static void setReady(boolean b) {
        ready = b;
    }

    @Override
    public boolean accepts(final ValueHandle inf)
    {
        boolean matching = mode.equals(MatchMode2.IS_IN);
        for (TextValue c : conditions)
        {
            if (c.matchesInfo(inf))
                return matching;
        }
        return !matching;
    }

    @Override
    public ItemCategory getType()
    {
        return ItemCategory.MATERIAL;
    }

    @Override
    public JsonObject toJson()
    {
        JsonObject jo = ObjectValue.super.toJson();

        JsonArray ja = new JsonArray();
        for (TextValue c : conditions)
        {
            ja.add(c.toJson());
        }
        
        jo.addProperty(readOutputKey(10236, 327920516699052L), mode.getKey());
        
        if (ja.size() > 0)
            jo.add(readArrayOutputKey(10237, 327920516699052L), ja);

        return jo;
    }

    public RuleGroup2(final JsonObject jo)
    {
        super();
        mode = MatchMode2.fromKey(jo.get(readKey(10234, 327920516699052L)).getAsString());

        JsonArray ja = JsonFields.getJsonArray(jo, readArrayKey(10235, 327920516699052L));
        if (ja != null)
        {
            for (int i = 0; i < ja.size(); i++)
            {
                JsonElement je = ja.get(i);
                TextValue c = new TextValue(je);
                conditions.add(c);
            }
        }

    }

    public RuleGroup2(List<TextValue> sc, MatchMode2 m)
    {
        for (TextValue c : sc)
        {
            this.conditions.add(c.clone());
        }
        this.mode = m;
    }

    public RuleGroup2() {}

    public static boolean isDisabled() {
        try {
        try {
            return !ready;
        } catch (HookException e) { throw checked(e); }
        } catch (HookException e) { throw checked(e); }
    }

    public MatchMode2 getMode()
    {
        return mode;
    }

    public void addEntry(Attributes<String, SymbolRef> entry)
    {
        var condition = new TextValue();
        condition.load(entry);
        addCondition(condition);
    }

    public void clearConditions()
    {
        conditions.clear();
    }

    public @UnmodifiableView List<TextValue> getConditions()
    {
        return conditions;
    }

    public void addCondition(TextValue newItem)
    {
        conditions.add(newItem);
    }

    public void removeCondition(TextValue item)
    {
        conditions.remove(item);
    }

    public void setMode(MatchMode2 mode0)
    {
        mode = mode0;
    }

    @Override
    public RuleGroup2 copy()
    {
        return new RuleGroup2(conditions, mode);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

    
    private static HookException checked(HookException e) { return e; }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
    
    private static String readKey(int n, long l) {
CallSiteLinker c = CallSiteLinker.cells.get(0);
if (c == null) {
    try {
        c = CallSiteLinker.keep(0, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError e) {
        c = CallSiteLinker.keep(0, null, e);
    }
}
try {
    return (String)((CallSite)c.get()).getTarget().invokeExact(n, l);
} catch (Throwable t) {
    throw CallSiteLinker.pass(t);
}
    }
    private static String readArrayKey(int n, long l) {
CallSiteLinker c = CallSiteLinker.cells.get(2);
if (c == null) {
    try {
        c = CallSiteLinker.keep(2, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError e) {
        c = CallSiteLinker.keep(2, null, e);
    }
}
try {
    return (String)((CallSite)c.get()).getTarget().invokeExact(n, l);
} catch (Throwable t) {
    throw CallSiteLinker.pass(t);
}
    }
    private static String readOutputKey(int n, long l) {
CallSiteLinker c = CallSiteLinker.cells.get(3);
if (c == null) {
    try {
        c = CallSiteLinker.keep(3, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError e) {
        c = CallSiteLinker.keep(3, null, e);
    }
}
try {
    return (String)((CallSite)c.get()).getTarget().invokeExact(n, l);
} catch (Throwable t) {
    throw CallSiteLinker.pass(t);
}
    }
    private static String readArrayOutputKey(int n, long l) {
CallSiteLinker c = CallSiteLinker.cells.get(4);
if (c == null) {
    try {
        c = CallSiteLinker.keep(4, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError e) {
        c = CallSiteLinker.keep(4, null, e);
    }
}
try {
    return (String)((CallSite)c.get()).getTarget().invokeExact(n, l);
} catch (Throwable t) {
    throw CallSiteLinker.pass(t);
}
    }
    
    // decodes the table entry selected by the id in place and returns its index
    private static int decodeString(long id) {
int index = (int)(id >>> 46);
if (stringCache[index] != null)
    return index;
Object entry = resolved[index];
if (!(entry instanceof String)) {
    return index;
}
int wheel;
switch ((int)((id >>> 42) & 0x3fL)) {
    case 0: wheel = 27; break;
    case 1: wheel = 52; break;
    case 2: wheel = 24; break;
    case 3: wheel = 58; break;
    case 4: wheel = 61; break;
    case 5: wheel = 13; break;
    case 6: wheel = 43; break;
    case 7: wheel = 59; break;
    case 8: wheel = 50; break;
    case 9: wheel = 39; break;
    case 10: wheel = 62; break;
    case 11: wheel = 51; break;
    case 12: wheel = 26; break;
    case 13: wheel = 12; break;
    case 14: wheel = 18; break;
    case 15: wheel = 55; break;
    case 16: wheel = 33; break;
    case 17: wheel = 63; break;
    case 18: wheel = 4; break;
    case 19: wheel = 22; break;
    case 20: wheel = 47; break;
    case 21: wheel = 8; break;
    case 22: wheel = 42; break;
    case 23: wheel = 16; break;
    case 24: wheel = 2; break;
    case 25: wheel = 54; break;
    case 26: wheel = 5; break;
    case 27: wheel = 56; break;
    case 28: wheel = 25; break;
    case 29: wheel = 35; break;
    case 30: wheel = 36; break;
    case 31: wheel = 46; break;
    case 32: wheel = 60; break;
    case 33: wheel = 6; break;
    case 34: wheel = 41; break;
    case 35: wheel = 23; break;
    case 36: wheel = 0; break;
    case 37: wheel = 29; break;
    case 38: wheel = 32; break;
    case 39: wheel = 37; break;
    case 40: wheel = 3; break;
    case 41: wheel = 38; break;
    case 42: wheel = 44; break;
    case 43: wheel = 19; break;
    case 44: wheel = 45; break;
    case 45: wheel = 11; break;
    case 46: wheel = 30; break;
    case 47: wheel = 28; break;
    case 48: wheel = 1; break;
    case 49: wheel = 7; break;
    case 50: wheel = 34; break;
    case 51: wheel = 21; break;
    case 52: wheel = 20; break;
    case 53: wheel = 40; break;
    case 54: wheel = 31; break;
    case 55: wheel = 17; break;
    case 56: wheel = 53; break;
    case 57: wheel = 15; break;
    case 58: wheel = 14; break;
    case 59: wheel = 49; break;
    case 60: wheel = 57; break;
    case 61: wheel = 10; break;
    case 62: wheel = 48; break;
    default: wheel = 9; break;
}
int localKey = wheel;
int[] keys = new int[6];
for (int i = 0; i < 6; i++) {
    int v = (int)((id >>> (7 * (5 - i))) & 0x7fL);
    v = v - localKey;
    if (v < 0) v += 128;
    keys[i] = v;
}
String s = (String)entry;
char[] cs = s.toCharArray();
for (int idx = 0; idx < cs.length; idx++) {
    int k = keys[idx % keys.length];
    if (k == 0) break;
    cs[idx] ^= k;
}
stringCache[index] = new String(cs);
return index;
    }
    private static MethodType stringBootstrapType() {
Class<?>[] a = { MethodHandles.Lookup.class, String.class, MethodType.class };
return MethodType.methodType(CallSite.class, a);
    }
    private static CallSite bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
MutableCallSite s = new MutableCallSite(t);
try {
    s.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(callBootstrap().asCollector(Object[].class, t.parameterCount()), 0, l, s, n, t), t));
    return s;
} catch (Exception e) {
    throw new RuntimeException("" + " : " + n + " : " + t.toString(), (Throwable)e);
    
}
    }
    private static Object bootstrapCall(MethodHandles.Lookup l, MutableCallSite site, String n, MethodType t, Object[] a) {
try {
    // the last argument carries the member id
    long id = (Long)a[a.length - 1];
    MethodHandle mh = resolveHandle(l, site, n, t, id);
    site.setTarget(MethodHandles.explicitCastArguments(mh, t));
    return mh.asSpreader(Object[].class, a.length).invoke(a);
} catch (Throwable t1) {
    throw rethrow(t1);
}
    }
    private static MethodType stringSiteType() {
Class<?>[] a = { int.class, long.class };
return MethodType.methodType(String.class, a);
    }
    private static MethodType callBootstrapType() {
Class<?>[] a = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
return MethodType.methodType(Object.class, a);
    }
    private static Field resolveField(long id) {
int index = decodeString(id);
Object entry = resolved[index];
    if (entry instanceof String) {
        String desc = stringCache[index];
        int rem = desc.indexOf('\b');
        Class cl = resolveClass(Long.parseLong(desc.substring(0, rem), 36));
        rem++;
        int next = desc.indexOf('\b', rem);
        String name = desc.substring(rem, next);
        next++;
        Class type = resolveClass(Long.parseLong(desc.substring(next), 36));
        Class claz = cl;
        while (true) {
        Field f = findDeclaredField(claz, name, type);
        if (f != null) {
            resolved[index] = f;
            return f;
        }
        Class[] intfcs = claz.getInterfaces();
        if (intfcs != null) {
            for (int i = 0; i < intfcs.length; i++) {
                f = findField(intfcs[i], name, type);
                if (f != null) {
                    resolved[index] = f;
                    return f;
                }
            }
        }
        if (claz.getName().equals("java.lang.Object")) {
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(cl.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(buf.toString());
        }
        claz = claz.getSuperclass();
        if (claz == null)
            claz = resolveClass(230787488438726L);
        }
    }
    return (Field)entry;
    }
    private static MethodHandle callBootstrap() {
CallSiteLinker c = CallSiteLinker.cells.get(5);
if (c == null) {
    try {
        c = CallSiteLinker.keep(5, MethodHandles.lookup().findStatic(RuleGroup2.class, "", callBootstrapType()), null);
    } catch (ReflectiveOperationException e) {
        c = CallSiteLinker.keep(5, null, CallSiteLinker.failure(e));
    } catch (LinkageError e) {
        c = CallSiteLinker.keep(5, null, e);
    }
}
return (MethodHandle)c.get();
    }
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String n, MethodType type, long id) {
char c = n.charAt(0);
Field field = null;
Method method = null;
Class cl;
try { 
MethodHandle handle;
if (c == 226 || c == 120 || c == 99 || c == 240) { // getter/setter
    field = resolveField(id);
    cl = field.getDeclaringClass();
    String name = field.getName();
    Class fType = field.getType();
    if (c == 226) handle = lookup.findGetter(cl, name, fType); else if (c == 120) handle = lookup.findSetter(cl, name, fType); else if (c == 99) handle = lookup.findStaticGetter(cl, name, fType); else handle = lookup.findStaticSetter(cl, name, fType);
} else {
            method = resolveMethod(id);
            cl = method.getDeclaringClass();
            String name = method.getName();
            MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (c == 'o') { // virtual
                handle = lookup.findVirtual(cl, name, mType);
            } else if (c == 'P') { // static
                handle = lookup.findStatic(cl, name, mType);
            } else { // special
                handle = lookup.findSpecial(cl, name, mType, cl);
            }
}
int argCount = type.parameterCount();
return MethodHandles.dropArguments(handle, argCount - 1, long.class);
} catch (Exception e) {
StringBuilder str = new StringBuilder();
str.append(e.getClass().getName()).append(" : ");
if (field != null) {
    str.append(field.toString());
} else if (method != null)
    str.append(method.toString());
else
    str.append(" null ");
str.append(" : ").append(e.toString());
throw new RuntimeException(str.toString());
}
    }
    private static MethodHandle stringBootstrap() {
CallSiteLinker c = CallSiteLinker.cells.get(1);
if (c == null) {
    try {
        c = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(RuleGroup2.class, "", stringBootstrapType()), null);
    } catch (ReflectiveOperationException e) {
        c = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
    } catch (LinkageError e) {
        c = CallSiteLinker.keep(1, null, e);
    }
}
return (MethodHandle)c.get();
    }
    private static Field findField(Class type, String name, Class fType) {
Field f = findDeclaredField(type, name, fType);
        if (f != null) {
            return f;
        }
Class[] intfcs = type.getInterfaces();
if (intfcs != null) {
    for (int i = 0; i < intfcs.length; i++) {
        f = findField(intfcs[i], name, fType);
        if (f != null) {
            return f;
        }
    }
}
return null;
    }
    private static Method findMethod(Class type, String name, Class rType, int argCount, Class[] argTypes) {
Method m = findDeclaredMethod(type, name, rType, argCount, argTypes);
if (m != null) {
    return m;
}
Class[] intfcs = type.getInterfaces();
if (intfcs != null) {
    for (int i = 0; i < intfcs.length; i++) {
        m = findMethod(intfcs[i], name, rType, argCount, argTypes);
        if (m != null) {
            return m;
        }
    }
}
return null;
    }
    private static Method resolveMethod(long id) {
int index = decodeString(id);
Object entry = resolved[index];
if (entry instanceof String) {
        String desc = stringCache[index];
        int off = desc.indexOf('\b');
        Class cl = resolveClass(Long.parseLong(desc.substring(0, off), 36));
        off++;
        int i = desc.indexOf('\b', off);
        String name = desc.substring(off, i);
        int param = -1;
        int scan = i;
        do {
            param++;
            scan++;
        } while ((scan = desc.indexOf('\b', scan)) > -1);
        Class[] pTypes = new Class[param - 1];
        param = pTypes.length;
        Class rType = null;
        off = i + 1;
        for (int j = 0; j < param + 1; j++) {
            i = desc.indexOf('\b', off);
            rType = resolveClass(Long.parseLong(desc.substring(off, i), 36));
            if (j < param)
                pTypes[j] = rType;
            off = i + 1;
        }
        // lookup in class
        Class claz = cl;
        while (true) {
        Method m = findDeclaredMethod(claz, name, rType, param, pTypes);
        if (m != null) {
            resolved[index] = m;
            return m;
        }
        if (claz.getName().equals("java.lang.Object"))
            break;
        claz = claz.getSuperclass();
        if (claz == null) {
            resolveClass(230787488438726L);
            break;
        }
        }
        // lookup in interfaces
        claz = cl;
        while (true) {
        Class[] intfcs = claz.getInterfaces();
        if (intfcs != null) {
            for (i = 0; i < intfcs.length; i++) {
                Method m = findMethod(intfcs[i], name, rType, param, pTypes);
                if (m != null) {
                    resolved[index] = m;
                    return m;
                } 
            }
        }
        if (claz.getName().equals("java.lang.Object"))
            break;
        claz = claz.getSuperclass();
        if (claz == null)
            claz = resolveClass(230787488438726L);
        }
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException in ").append(cl.getName()).append(' ').append(rType.getName()).append(' ').append(name)
        .append('(');
        for (int z = 0; z < param; ) {
            buf.append(pTypes[z].getName());
            if (++z < param)
               buf.append(", ");
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
    
}
return (Method) entry;
    }
    private static Field findDeclaredField(Class c, String n, Class t) {
Field[] fields = c.getDeclaredFields();
for (Field f : fields) {
    if (f.getName().equals(n)) {
        if (f.getType() == t)
            return f;
    }
}
return null;
    }
    private static Method findDeclaredMethod(Class cl, String n, Class r, int numArgs, Class[] args) {
Method[] methods = cl.getDeclaredMethods();
outer:
for (Method m : methods) {
    if (m.getName().equals(n)) {
        if (m.getReturnType() == r) {
            Class[] pTypes = m.getParameterTypes();
            if (pTypes.length == numArgs) {
                for (int i = 0; i < numArgs; i++) {
                    if (pTypes[i] != args[i])
                        continue outer;
                }
                return m;
            }
        }
    }
}
return null;
    }
    private static final class CallSiteLinker {
static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
final Object value;
final LinkageError error;
private CallSiteLinker(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
}
static CallSiteLinker keep(int n, Object o, LinkageError e) {
    cells.compareAndSet(n, null, new CallSiteLinker(o, e));
    return cells.get(n);
}
Object get() {
    if (this.error != null)
        throw this.error;
    return this.value;
}
static Object constant(MethodHandle mh, Object... a) {
    try {
        if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)a[2]).invoke(mh.invokeWithArguments(a));
    } catch (Error e) {
        throw e;
    } catch (Throwable e) {
        throw new BootstrapMethodError(e);
    }
}
static LinkageError failure(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause();
    LinkageError err = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
    }
    if (e instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(e.getMessage());
    }
    if (e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
    }
    err.initCause((e.getCause() == null ? e : e.getCause()));
    return err;
}
static Object site(MethodHandle mh, Object... a) {
    try {
        Object result = mh.invokeWithArguments(a);
        if (!(result instanceof CallSite))
            throw new ClassCastException();
        CallSite site = (CallSite)result;
        if (!site.getTarget().type().equals(a[2]))
            throw new WrongMethodTypeException();
        return result;
    } catch (Error e) {
        throw e;
    } catch (Throwable e) {
        throw new BootstrapMethodError(e);
    }
}
static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
}
    }

}
