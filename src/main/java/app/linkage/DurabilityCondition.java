/*
 * Decides whether an item's remaining durability, taken as max damage minus the handle's flags,
 * passes a comparison against a stored threshold, either as raw points or as a whole percentage,
 * and reads and writes that setting as a Gson JsonObject. The JSON member names come from
 * constantString0 to constantString3, which each link a call site once and keep it in a
 * CallLinkage cell. decode turns a long tag into a slot of the parallel cache and field arrays.
 * resolveClass, resolveField and resolveMethod turn that slot's packed text into reflective
 * members and cache them. bootstrap, invokeBootstrap and createHandle build a MutableCallSite that
 * swaps its own target for a direct member handle on first use.
 */
package app.linkage;

import com.google.gson.JsonObject;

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
 * Mutable condition: every setter changes this instance and returns it, so calls can be chained.
 */
public class DurabilityCondition implements Condition{

    private Comparison operator;
    private ValueUnit unit;
    /**
     * Meaning depends on unit: remaining durability points for ABSOLUTE, a whole percent from 0 to
     * 100 for PERCENTAGE.
     */
    private int threshold;


    /**
     * The threshold keeps its int default of 0, so a fresh instance accepts only values whose
     * computed durability equals 0.
     */
    public DurabilityCondition() {
        this.operator = Comparison.EQUALS;
        this.unit = ValueUnit.PERCENTAGE;
    }

    /**
     * Stores the arguments as given, with no null checks on operator or unit.
     */
    public DurabilityCondition(int threshold, Comparison operator, ValueUnit unit) {
        this.threshold = threshold;
        this.operator = operator;
        this.unit = unit;
    }

    /**
     * Only the threshold and the operator are read from the object, and the unit is set to
     * PERCENTAGE.
     */
    public DurabilityCondition(JsonObject jsonObject){
        this.unit = ValueUnit.PERCENTAGE;
        // Gson returns null from get for an absent member, so a missing threshold key throws
        // NullPointerException here rather than falling back to a default.
        this.threshold = jsonObject.get(constantString0(537, 312865152160953L)).getAsInt();
        // The operator is stored as a string key and mapped back through Comparison.fromKey.
        this.operator = Comparison.fromKey(jsonObject.get(constantString1(538, 312865152160953L)).getAsString());
    }

    @Override
    public Comparison getOperator(){
        return operator;
    }


    public ValueUnit getUnit(){
        return this.unit;
    }

    public DurabilityCondition setUnit(ValueUnit unit) {
        this.unit = unit;
        return this;
    }


    @Override
    public ItemCategory getType(){
        return ItemCategory.ITEM_DURABILITY;
    }

    @Override
    public JsonObject toJson() {
        // Builds on the interface's default JSON and adds the unit's key and the threshold under
        // two more member names.
        JsonObject object = Condition.super.toJson();
        object.addProperty(constantString2(539, 312865152160953L), unit.getKey());
        object.addProperty(constantString3(540, 312865152160953L), threshold);
        return object;
    }

    public int getThreshold() {
        return threshold;
    }


    public DurabilityCondition setThreshold(int threshold) {
        this.threshold = threshold;
        return this;
    }

    @Override
    public DurabilityCondition parse(String threshold) throws NumberFormatException {
        this.threshold = Integer.parseInt(threshold);
        return this;
    }

    @Override
    public boolean accepts(ValueHandle handle) {
        // An empty value is rejected before its type is read. A NumberFormatException from the
        // emptiness check passes through unwrap, which returns it unchanged, and is rethrown.
        try{if(handle.isEmptyValue()) return false;}catch(NumberFormatException ex){throw unwrap(ex);}
        // Durability is counted down from the type's max damage, and the handle's flags act as the
        // damage already taken.
        int max = handle.getType().getMaxDamage();
        int check = 0;
        switch(unit){
            case ABSOLUTE:
                // Example: max 250 and flags 50 give check 200, which is compared directly with
                // the threshold.
                check = max - handle.getFlags();
                break;
            case PERCENTAGE:
                // Example: max 250 and flags 51 give 199 / 250 * 100 = 79.6, which truncates to
                // 79. With a max of zero, the double division yields NaN or an infinity, which the
                // int cast turns into 0 or an extreme int.
                check = (int)((double)(max - handle.getFlags()) / (double)max * 100D);
                break;
            default:
                break;
        }

        // The computed durability is the first argument and the threshold the second, so for
        // example a GREATER comparison reads as check > threshold.
        return operator.test(check, threshold);
    }


    @Override
    public DurabilityCondition setOperator(Comparison operator) {
        this.operator = operator;
        return this;
    }

    @Override
    public DurabilityCondition clone() {
        // Builds a new instance with the same threshold, operator and unit. copy relies on this.
        return new DurabilityCondition(threshold, operator, unit);
    }

    @Override
    public ObjectValue copy(){
        return clone();
    }


    @Override
    public String describe() {
        // Only the threshold appears in the text. The operator and the unit are left out.
        return String.valueOf(threshold);
    }

    private static NumberFormatException unwrap(NumberFormatException a) {
        return a;
    }

    /**
     * Returns the Class in the tag's slot. A slot still holding a String is resolved with
     * Class.forName on the decoded name, and the Class then replaces that String, so later calls
     * return it straight from cache.
     */
    private static Class resolveClass(long tag) {
            int key;
            Object obj = cache[key = decode(tag)];
        try {
            if (obj instanceof String) {
                return (Class)(cache[key] = Class.forName(field[key]));
            }
        } catch (Exception e) {
            // The RuntimeException carries only the text of the failure, not the exception itself
            // as its cause.
            throw new RuntimeException(e.toString());
        }
        return (Class)obj;
    }

    private static Field resolveField(long tag) {
        int key;
        Object obj = cache[key = decode(tag)];
        if (obj instanceof String) {
            // The decoded text has three parts split by backspace characters: the owner class tag
            // in base 36, the field name, and the field type's class tag in base 36.
            String data = field[key];
            int pos = data.indexOf('\b');
            // Example of the base-36 parsing: the part "k1" parses as 20 * 36 + 1 = 721, which is
            // then handed to resolveClass as a new tag.
            Class cls = resolveClass(Long.parseLong(data.substring(0, pos), 36));
            int sep = data.indexOf('\b', ++pos);
            String name = data.substring(pos, sep);
            Class type = resolveClass(Long.parseLong(data.substring(++sep), 36));
            Class test = cls;
            // The search order for each class, from the owner upward, is its declared fields
            // first, then its interfaces depth-first, then its superclass. The first match by
            // exact name and exact type is cached in place of the text.
            for (;;) {
                Field field = findField(test, name, type);
                if (field != null) {
                    cache[key] = field;
                    return field;
                }
                Class[] intfs = test.getInterfaces();
                if (intfs != null) {
                    for (int i = 0; i < intfs.length; i++) {
                        field = findFieldDeep(intfs[i], name, type);
                        if (field != null) {
                            cache[key] = field;
                            return field;
                        }
                    }
                }
                if (test.getName().equals("java.lang.Object")) {
                    break;
                }
                test = test.getSuperclass();
                if (test == null)
                    test = resolveClass(238655651495077L);
            }
            // Reached only after the walk ends at java.lang.Object without a match.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ");
            buf.append(cls.getName()).append(' ');
            buf.append(type.getName()).append(' ').append(name);
            throw new RuntimeException(buf.toString());
        } else {
            return (Field)obj;
        }
    }

    private static Method resolveMethod(long tag) {
        int key;
        Object obj = cache[key = decode(tag)];
        if (obj instanceof String) {
            // The layout is the owner tag, the name, then one base-36 class tag per parameter and
            // finally the return type's tag, each type entry ending in a backspace.
            String data = field[key];
            int pos = data.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(data.substring(0, pos), 36));
            int sep = data.indexOf('\b', ++pos);
            String name = data.substring(pos, sep);
            pos = sep;
            // number of type entries (parameters plus return type) after the name
            int count = -1;
            do {
                count++;
                pos++;
            } while ((pos = data.indexOf('\b', pos)) > -1);
            Class returnType = null;
            // Example: for the text after the name "p\br\b", count is 2, so there is one parameter
            // slot for p and r becomes the return type.
            Class[] parameterTypes = new Class[count - 1];
            pos = sep;
            pos++;
            // The loop overwrites returnType on every entry, so after the last pass it holds the
            // final entry, which is the return type.
            for (int i = 0; i < count; i++) {
                sep = data.indexOf('\b', pos);
                Class type;
                returnType = type = resolveClass(Long.parseLong(data.substring(pos, sep), 36));
                if (i < count - 1)
                    parameterTypes[i] = type;
                pos = sep;
                pos++;
            }
            // The first pass checks only methods declared on the owner and its superclasses.
            Class test = cls;
            for (;;) {
                Method method = findMethod(test, name, returnType, count - 1, parameterTypes);
                if (method != null) {
                    cache[key] = method;
                    return method;
                }
                if (test.getName().equals("java.lang.Object")) {
                    break;
                }
                test = test.getSuperclass();
                if (test == null) {
                    resolveClass(238655651495077L);
                    break;
                }
            }
            // The second pass walks the same chain again, this time searching each class's
            // interfaces depth-first.
            test = cls;
            for (;;) {
                Class[] intfs = test.getInterfaces();
                if (intfs != null) {
                    for (int i = 0; i < intfs.length; i++) {
                        Method method = findMethodDeep(intfs[i], name, returnType, count - 1, parameterTypes);
                        if (method != null) {
                            cache[key] = method;
                            return method;
                        }
                    }
                }
                if (test.getName().equals("java.lang.Object")) {
                    break;
                }
                test = test.getSuperclass();
                if (test == null)
                    test = resolveClass(238655651495077L);
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ");
            buf.append(cls.getName()).append(' ');
            buf.append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameterTypes.length; i++) {
                buf.append(parameterTypes[i].getName());
                if (i + 1 < parameterTypes.length)
                    buf.append(", ");
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        } else {
            return (Method)obj;
        }
    }

    // Decodes the packed entry for the tag into the string table once and returns its slot.
    private static int decode(long tag) {
        // The top 18 bits of the tag choose the slot, so the tag only works if those bits are
        // below the arrays' length of 5.
        int key = (int)(tag >>> 46);
        if (field[key] != null)
            return key;
        Object obj = cache[key];
        if (!(obj instanceof String))
            return key;
        int offset;
        // Bits 42 to 47 choose one offset from the table.
        switch ((int)(tag >>> 42 & 0x3fL)) {
            case 0: offset = 54; break;
            case 1: offset = 41; break;
            case 2: offset = 15; break;
            case 3: offset = 14; break;
            case 4: offset = 44; break;
            case 5: offset = 49; break;
            case 6: offset = 3; break;
            case 7: offset = 63; break;
            case 8: offset = 11; break;
            case 9: offset = 17; break;
            case 10: offset = 47; break;
            case 11: offset = 61; break;
            case 12: offset = 16; break;
            case 13: offset = 8; break;
            case 14: offset = 39; break;
            case 15: offset = 43; break;
            case 16: offset = 60; break;
            case 17: offset = 22; break;
            case 18: offset = 48; break;
            case 19: offset = 40; break;
            case 20: offset = 36; break;
            case 21: offset = 18; break;
            case 22: offset = 10; break;
            case 23: offset = 52; break;
            case 24: offset = 23; break;
            case 25: offset = 46; break;
            case 26: offset = 0; break;
            case 27: offset = 33; break;
            case 28: offset = 31; break;
            case 29: offset = 7; break;
            case 30: offset = 32; break;
            case 31: offset = 25; break;
            case 32: offset = 29; break;
            case 33: offset = 42; break;
            case 34: offset = 57; break;
            case 35: offset = 55; break;
            case 36: offset = 12; break;
            case 37: offset = 4; break;
            case 38: offset = 34; break;
            case 39: offset = 1; break;
            case 40: offset = 13; break;
            case 41: offset = 50; break;
            case 42: offset = 56; break;
            case 43: offset = 5; break;
            case 44: offset = 20; break;
            case 45: offset = 21; break;
            case 46: offset = 51; break;
            case 47: offset = 35; break;
            case 48: offset = 58; break;
            case 49: offset = 30; break;
            case 50: offset = 45; break;
            case 51: offset = 2; break;
            case 52: offset = 26; break;
            case 53: offset = 37; break;
            case 54: offset = 19; break;
            case 55: offset = 38; break;
            case 56: offset = 27; break;
            case 57: offset = 9; break;
            case 58: offset = 59; break;
            case 59: offset = 28; break;
            case 60: offset = 53; break;
            case 61: offset = 6; break;
            case 62: offset = 62; break;
            default: offset = 24; break;
        }
        int[] codes = new int[6];
        for (int i = 0; i < 6; i++) {
            // The low 42 bits hold six 7-bit groups, highest first. Each group minus the offset is
            // wrapped into 0 to 127, so a group of 5 with an offset of 9 gives -4 and then 124.
            codes[i] = (int)(tag >>> 7 * (5 - i) & 0x7fL) - offset;
            if (codes[i] < 0)
                codes[i] += 128;
        }
        char[] chars = ((String)obj).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The six codes are reused in turn, so the seventh character uses the first code
            // again.
            int code = codes[i % codes.length];
            // A zero code ends the whole pass, which leaves that character and every later one as
            // they are.
            if (code == 0)
                break;
            chars[i] ^= code;
        }
        // Stored in field so that later calls for the same slot return at the first check.
        field[key] = new String(chars);
        return key;
    }

    /**
     * cache and field are parallel by slot. cache holds either the packed String or the resolved
     * Class, Field or Method, and field holds the decoded text.
     */
    private static final Object cache[] = new Object[5];
    private static final String field[] = new String[5];

    static {
        initCache();
    }

    private static void initCache() {
        Object[] local = cache;
        // A slot holding a String is treated as unresolved, and decode and the resolvers replace
        // its contents on first use.
        local[0] = "";

        // Slot 1 already holds a Class, so resolveClass returns int.class directly, and decode
        // returns early because field[1] is set.
        local[1] = int.class;
        field[1] = "java/lang/Integer";

        local[2] = "";
        local[3] = "";
        local[4] = "";
    }


    /**
     * Checks the class itself first, then recurses into each interface in declaration order,
     * returning the first hit.
     */
    private static Field findFieldDeep(Class cls, String name, Class type) {
        Field field = findField(cls, name, type);
        if (field != null)
            return field;
        Class[] intfs = cls.getInterfaces();
        if (intfs != null) {
            for (int i = 0; i < intfs.length; i++) {
                field = findFieldDeep(intfs[i], name, type);
                if (field != null)
                    return field;
            }
        }
        return null;
    }

    private static Field findField(Class cls, String name, Class type) {
        // getDeclaredFields covers every visibility but leaves out inherited fields, which is why
        // the callers walk interfaces and superclasses themselves.
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields)
            if (field.getName().equals(name) && field.getType() == type)
                return field;
        return null;
    }

    private static Method findMethodDeep(Class cls, String name, Class type, int parameterCount, Class[] parameterTypes) {
        Method method = findMethod(cls, name, type, parameterCount, parameterTypes);
        if (method != null)
            return method;
        Class[] intfs = cls.getInterfaces();
        if (intfs != null) {
            for (int i = 0; i < intfs.length; i++) {
                method = findMethodDeep(intfs[i], name, type, parameterCount, parameterTypes);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    private static Method findMethod(Class cls, String name, Class type, int parameterCount, Class[] parameterTypes) {
        // A method matches only on an exact name, the identical return type and the identical
        // parameter types in order, using reference comparison rather than assignability.
        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods)
            if (
                    method.getName().equals(name) &&
                    method.getReturnType() == type
               )
            {
                Class[] params = method.getParameterTypes();
                if (params.length == parameterCount) {
                    int i = 0;
                    // For example, a wanted parameter list of (int) matches m(int) but not
                    // m(Integer) or m(long).
                    while (i < parameterCount && params[i] == parameterTypes[i])
                        i++;
                    if (i >= parameterCount)
                        return method;
                }
            }
        return null;
    }

    /**
     * The site's first target is invokeBootstrap with lookup, site, name and type bound in front,
     * and with the call's own arguments gathered into an Object[]. explicitCastArguments makes
     * that handle fit the site's type exactly.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
                        .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
    }

    /**
     * The last call argument must be the boxed long tag, because it is cast to Long to find the
     * member.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createHandle(lookup, site, name, type, (Long)args[args.length - 1]);
            // Relinking the site first means later calls go straight to the member. This first
            // call is then completed by spreading the collected arguments into the new handle.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) { throw rethrow(e); }
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long data) {
        // The first character of the call-site name chooses the kind of handle to build.
        char kind = name.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle = null;
        try {
            if (kind == '\u00db' || kind == '\u00a5' || kind == 'a' || kind == '\u00f6') {
                field = resolveField(data);
                Class cls = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldClass = field.getType();
                if (kind == '\u00db')
                    handle = lookup.findGetter(cls, fieldName, fieldClass);
                else if (kind == '\u00a5')
                    handle = lookup.findSetter(cls, fieldName, fieldClass);
                else if (kind == 'a')
                    handle = lookup.findStaticGetter(cls, fieldName, fieldClass);
                else
                    handle = lookup.findStaticSetter(cls, fieldName, fieldClass);
            } else {
                method = resolveMethod(data);
                Class cls = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00ce')
                    handle = lookup.findVirtual(cls, methodName, methodType);
                else if (kind == '\u00f3')
                    handle = lookup.findStatic(cls, methodName, methodType);
                else
                    handle = lookup.findSpecial(cls, methodName, methodType, cls);
            }
            // The trailing long tag is dropped, so the handle takes the same arguments as the site
            // but ignores the tag.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            StringBuilder builder = new StringBuilder();
            builder.append(exception.getClass().getName()).append(" : ")
                .append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "))
                .append(" : ").append(exception.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * throwError rethrows any Throwable unchecked, so this never returns. The RuntimeException
     * return type only lets callers write throw rethrow(e).
     */
    private static RuntimeException rethrow(Throwable e) {
        throwError(e);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwError(Throwable e) throws T {
        throw (T)e;
    }

    /**
     * Links a call site of type (int, long) returning String once, into cell 0, then calls its
     * target with the index and the key. A LinkageError during linking is stored, so every later
     * call rethrows it.
     */
    private static String constantString0(int index, long key) {
        CallLinkage site0 = CallLinkage.cells.get(0);
        if (site0 == null) {
            try {
                site0 = CallLinkage.keep(0, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                site0 = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which the String cast and the
            // int and long arguments supply.
            return (String)((CallSite)site0.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) { throw CallLinkage.pass(e); }
    }

    /**
     * Uses cell 1 and is shared by all four string accessors, so the static bootstrap method is
     * looked up once. Reflection failures are turned into a matching LinkageError by failure.
     */
    private static MethodHandle stringBootstrapHandle() {
        CallLinkage link0 = CallLinkage.cells.get(1);
        if (link0 == null) {
            MethodHandle handle;
            try {
                handle = MethodHandles.lookup().findStatic(DurabilityCondition.class, "", stringBootstrapType());
                link0 = CallLinkage.keep(1, handle, null);
            } catch(ReflectiveOperationException exception) {
                link0 = CallLinkage.keep(1, null, CallLinkage.failure(exception));
            } catch(LinkageError error) {
                link0 = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)link0.get();
    }

    private static MethodType stringBootstrapType() {
        Class[] array = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, array);
    }

    private static MethodType stringSiteType() {
        Class[] array = {int.class, long.class};
        return MethodType.methodType(String.class, array);
    }

    /**
     * Same steps as constantString0, using cell 2.
     */
    private static String constantString1(int index, long key){
        CallLinkage site1 = CallLinkage.cells.get(2);
        if(site1==null){

            try{

                Object temp = CallLinkage.site(stringBootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType());
                site1 = CallLinkage.keep(2, temp, null);
            }catch (LinkageError error){
                site1 = CallLinkage.keep(2, null, error);
            }
        }
        try{
            return (String)((CallSite)site1.get()).getTarget().invokeExact(index, key);
        }catch (Throwable e){
            throw CallLinkage.pass(e);
        }


    }

    /**
     * Uses cell 3 to cache the handle for invokeBootstrap, whose shape is given by
     * invokeBootstrapType. bootstrap needs it for every site it creates.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null)
            try {
                link = CallLinkage.keep(3, MethodHandles.lookup().findStatic(DurabilityCondition.class, "",
                        invokeBootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                link = CallLinkage.keep(3, null, CallLinkage.failure(cause));
            } catch (LinkageError cause) {
                link = CallLinkage.keep(3, null, cause);
            }
        return (MethodHandle)link.get();
    }

    private static MethodType invokeBootstrapType() {
        Class[] array = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Same steps as constantString0, using cell 4.
     */
    private static String constantString2(int index, long key){
        CallLinkage site2 = CallLinkage.cells.get(4);
        if(site2==null){
            try{
                Object temp = CallLinkage.site(stringBootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType());
                site2 = CallLinkage.keep(4, temp, null);
            }catch (LinkageError error){
                site2 = CallLinkage.keep(4, null, error);
            }
        }
        try{
            return (String)((CallSite)site2.get()).getTarget().invokeExact(index, key);
        }catch (Throwable e){
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Same steps as constantString0, using cell 5.
     */
    private static String constantString3(int index, long key){
        CallLinkage site3 = CallLinkage.cells.get(5);
        if(site3==null){
            try{
                Object temp = CallLinkage.site(stringBootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType());
                site3 = CallLinkage.keep(5, temp, null);
            }catch (LinkageError error){
                site3 = CallLinkage.keep(5, null, error);
            }
        }
        try{
            return (String)((CallSite)site3.get()).getTarget().invokeExact(index, key);
        }catch (Throwable e){
            throw CallLinkage.pass(e);
        }
    }

    // Lazily linked call site or handle, or the error that linking raised.
    private static final class CallLinkage {
        final Object value;
        final LinkageError error;

        /**
         * Slots: 0, 2, 4 and 5 hold the string call sites, 1 holds the string bootstrap handle,
         * and 3 holds the invoke bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
        /**
         * compareAndSet lets the first writer win when threads race. A thread that loses gets the
         * stored winner back, not its own object.
         */
        static CallLinkage keep(int type, Object new_object, LinkageError error) {
            cells.compareAndSet(type, null, new CallLinkage(new_object, error));
            return cells.get(type);
        }

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored linking error is thrown again on every access, so a failed link is never
         * retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals args[2], the
         * requested MethodType. Otherwise it fails with a BootstrapMethodError, while Errors pass
         * through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);

                MethodHandle target = null;
                if (value instanceof CallSite)
                    target = ((CallSite)value).getTarget();

                if (!(value instanceof CallSite))
                    throw new ClassCastException();

                if (!target.type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 &&
                    bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            throw new BootstrapMethodError();
        }

        /**
         * A LinkageError already set as the cause is returned as is. Otherwise
         * IncompatibleClassChangeError is replaced by the error matching the exception type, so
         * for example a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
         * that exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError linkage_error = null;
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError)cause.getCause();
            else
                linkage_error = new IncompatibleClassChangeError(cause.getMessage());

            if (cause instanceof IllegalAccessException)
                linkage_error = new IllegalAccessError(cause.getMessage());


            if (cause instanceof NoSuchMethodException)
                linkage_error = new NoSuchMethodError(cause.getMessage());

            if (cause instanceof NoSuchFieldException)
                linkage_error = new NoSuchFieldError(cause.getMessage());

            linkage_error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkage_error;
        }

        /**
         * Rethrows the cause unchecked, with the same shape as throwError, so callers can write
         * throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T)cause;
        }
    }
}
