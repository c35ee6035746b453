/*
 * Links dynamic call sites to fields and methods found by reflection, resolving each target on its
 * first call and then binding it directly. bootstrap gives a MutableCallSite a provisional target
 * that packs the call's arguments into an Object[] and passes them, with caller lookup, site, name
 * and type, to a static handler held in LinkageCell slot 4. invokeBootstrap reads the trailing
 * long key, findHandle turns it into a field or method handle, and the site is retargeted to it
 * before the first call runs. Keys are decoded by decodeIndex into descriptor text in strings,
 * which resolveClass, resolveField and resolveMethod parse before replacing the matching cache
 * entry with the Class, Field or Method found. LinkageCell keeps lazily linked call sites and
 * handles in five atomic slots, and a linkage failure is stored so that it is rethrown on every
 * later use.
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

class MethodHandleLinker extends AbstractLinker {

    /**
     * Supplies the owner and name that verify compares against each message; only a message
     * matching both gets a report.
     */
    final ReflectiveInvoker3 loader;
    final ReloadAction table;

    MethodHandleLinker (ReloadAction table, ReflectiveInvoker3 loader) {
        this.table = table;
        this.loader = loader;
    }

    /**
     * Resolution state per index, shared by all resolvers: an entry is a String while unresolved
     * and becomes its Class, Field or Method once found. The index comes from the top bits of a
     * key, so every key must yield 0 to 4.
     */
    private static final Object[] cache;
    /**
     * Decoded descriptor text per index; a non-null entry tells decodeIndex that the index needs
     * no further decoding.
     */
    private static final String[] strings;
    static {
        // Both arrays must exist before initStrings writes into them, so allocation comes first.
        strings = new String[5];
        cache = new Object[5];
        initStrings();
    }

    private static MethodHandle findHandle(MethodHandles.Lookup caller,
                                           MutableCallSite index,
                                           String name,
                                           MethodType method,
                                           long type) {

        MethodHandle mh;
        Field field = null;
        Method me = null;

        try {

            // The first character of name picks the handle kind: four characters select instance
            // getter, instance setter, static getter or static setter for the field resolved from
            // the key. Any other character resolves a method and uses findVirtual, findStatic for
            // 'S', or findSpecial with the declaring class as special caller. Every lookup runs
            // with the caller's access rights.
            switch (name.charAt(0)) {
                case '\u00fd':
                case '\u00f9':
                case '\u00c7':
                case 'u':
                    field = resolveField(type);
                    Class csn = field.getDeclaringClass();
                    String mn = field.getName();
                    Class mt = field.getType();
                    if (name.charAt(0) == '\u00fd') mh = caller.findGetter(csn, mn, mt);
                    else if (name.charAt(0) == '\u00f9') mh = caller.findSetter(csn, mn, mt);
                    else if (name.charAt(0) == '\u00c7') mh = caller.findStaticGetter(csn, mn, mt);
                    else mh = caller.findStaticSetter(csn, mn, mt);
                    break;
                default:
                    me = resolveMethod(type);
                    csn = me.getDeclaringClass();
                    mn = me.getName();
                    // The type is built from the reflected return and parameter types, so the
                    // handle binds the exact overload found rather than any method with that name.
                    MethodType mtp = MethodType.methodType(me.getReturnType(), me.getParameterTypes());

                    if (name.charAt(0) == '\u00c9') mh = caller.findVirtual(csn, mn, mtp);
                    else if (name.charAt(0) == 'S') mh = caller.findStatic(csn, mn, mtp);
                    else mh = caller.findSpecial(csn, mn, mtp, csn);
            }

            // 目标句柄忽略调用点末尾的 long 键参数
            mh = MethodHandles.dropArguments(mh, method.parameterCount() - 1, long.class);
            return mh;

        } catch (Exception ex) {
            // The message names whichever of field or method was resolved before the failure; when
            // resolution itself throws, both are still null and " null " is printed.
            throw new RuntimeException(ex.getClass().getName() +
                    " : " + (field == null ? (me == null ? " null " : me.toString()) : field.toString()) +
                    " : " + ex.toString());
        }
    }

    /**
     * Returns silently unless both owner and name match the loader's. A matching message is
     * reported with text produced by three separately linked call sites, joined around the
     * EventTrigger and EventLauncher class names.
     */
    @Override
    public void verify(Message3 msg) throws CheckedFault {
        if (!msg.getOwner().equals(loader.getOwner())) return;
        if (!msg.getName().equals(loader.getName())) return;
        msg.report(decodeTextA(701, 301585102557161L) + EventTrigger.class.getName()
                    + decodeTextB(702, 301585102557161L) + EventLauncher.class.getName()
                    + decodeTextC(703, 301585102557161L));
    }

    /**
     * Looks only at fields declared directly on clz, requiring an equal name and the identical
     * Class as type (compared with ==, so a subtype never matches); null when nothing matches.
     */
    private static Field findDeclaredField(Class clz, String name, Class type) {
        for (Field f : clz.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     按编码键解析类，结果缓存到 cache[idx]
     */
    private static Class resolveClass(long t) {
        Class rt = null;
        // decodeIndex must run first so that strings[idx] holds the name passed to Class.forName.
        // An index whose entry is already a Class skips loading.
        int idx = decodeIndex(t);

        try {

            if (cache[idx] instanceof String) {
                cache[idx] = Class.forName(strings[idx]);
            }

        } catch (Exception ex) {
            // A load failure is rethrown as a RuntimeException that carries only the original's
            // toString text.
            throw new RuntimeException(ex.toString());
        }
        rt = (Class) cache[idx];
        return rt;
    }

    /**
     * Index 1 starts out resolved: its cache entry is already int.class, so resolveClass returns
     * it without calling Class.forName, and strings[1] is never loaded. Slots 0, 2, 3 and 4 start
     * as String entries, which the resolvers treat as unresolved.
     */
    private static void initStrings() {
        cache[0] = "";

        strings[ 1] = "java/lang/Integer";
        cache[1] = int.class; //基本类型常量

        cache[2] = "";

        cache[3] = "";
        cache[4] = "";

    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        // A mutable site is needed because its target is replaced once the real handle has been
        // resolved.
        MutableCallSite call = new MutableCallSite(type);

        try {

            MethodHandle handle = invokeBootstrapHandle();

            // Packs every argument into one Object[] so that one generic handler serves any
            // signature; for example, a (String, long) site passes new Object[]{s, key}.
            handle = handle.asCollector(Object[].class, type.parameterCount());
            // 预先绑定 caller、调用点、名称与类型，首次调用时再解析真实目标
            handle = MethodHandles.insertArguments(handle, 0, caller, call, name, type);

            // Casts the prebound handle back to the exact call-site type, because setTarget
            // rejects a handle of any other type.
            handle = MethodHandles.explicitCastArguments(handle, type);
            call.setTarget(handle);
            return call;

        } catch (Exception ex) {
            throw new RuntimeException("" + " : "
                    + name + " : " + type.toString(), ex);
        }
    }

    /**
     * Depth-first search: the declared methods of clz, then each of its interfaces in declaration
     * order, recursing into their superinterfaces. Superclasses are not visited here;
     * resolveMethod walks those itself.
     */
    private static Method findMethodInHierarchy(Class clz, String name, Class rt, int pn, Class[] ps) {
        Method method = findDeclaredMethod(clz, name, rt, pn, ps);
        if (method != null)
            return method;
        else {
            Class[] interfaces = clz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    method = findMethodInHierarchy(interfaces[i], name, rt, pn, ps);
                    if (method != null)
                        return method;
                }
            }
        }
        return null;
    }

    /**
     * A candidate needs an equal name, the identical return class, exactly pn parameters and the
     * identical class at each position. The labelled continue drops a candidate at its first
     * mismatch, so the first declared method that fully matches is returned, else null.
     */
    private static Method findDeclaredMethod(Class clz, String name, Class rt, int pn, Class[] ps) {
        Method method;
        Method[] methods = clz.getDeclaredMethods();
        methods: for (Method curr : methods) {
            if (curr.getName().equals(name) && curr.getReturnType() == rt) {
                Class[] parameterTypes = curr.getParameterTypes();
                if (parameterTypes.length != pn)
                    continue methods;
                else {
                    method = curr;
                    for (int i = 0; i < pn; ++i)
                        if (parameterTypes[i] != ps[i])
                            continue methods;
                }
                return method;
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodInHierarchy, applied to fields: own declared fields
     * first, then each interface and its superinterfaces.
     */
    private static Field findFieldInHierarchy(Class clz, String name, Class ft) {
        Field f = findDeclaredField(clz, name, ft);
        if (f != null)
            return f;
        else {
            Class[] interfaces = clz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    f = findFieldInHierarchy(interfaces[i], name, ft);
                    if (f != null)
                        return f;
                }
            }
        }

        return null;
    }

    /**
     根据编码键解析字段，结果缓存到 cache[idx]
     */
    private static Field resolveField(long t) {
        // The key's top bits select the slot, and decodeIndex fills strings for it when needed.
        int idx = decodeIndex(t);

        // Only a still-String entry is parsed. Once a Field is cached, the method returns it
        // directly.
        if (cache[idx] instanceof String) {
            // The text is a class key, a backspace separator, the field name, another separator,
            // then the type key. Both keys are base 36, so "1a" parses to 1*36 + 10 = 46.
            String mn = strings[idx]; //字段描述串

            int str_idx = 0;
            //定位到 class名 和 字段名 之间的 \b 分隔符
            int pos = mn.indexOf('\b');
            //class name
            Class from = resolveClass(Long.parseLong(mn.substring(str_idx, pos), 36));

            str_idx = pos;

            ++str_idx;

            pos = mn.indexOf('\b', str_idx);

            //字段名
            String name = mn.substring(str_idx, pos);

            // The second search starts on the separator itself and returns the same position, so
            // the type key is everything after the second separator.
            str_idx = pos;
            pos = mn.indexOf('\b', str_idx);

            str_idx = pos;

            Class type = resolveClass(Long.parseLong(mn.substring(str_idx + 1), 36));

            Field f = null;
            Class clz = from;
            // For each class in turn: its declared fields, then its interfaces depth-first, then
            // its superclass. The loop ends only after java.lang.Object has been checked.
            field: for (; ; ) {
                f = findDeclaredField(clz, name, type);
                if (f != null) {
                    cache[idx] = f;
                    return f;
                }
                Class[] interfaces = clz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findFieldInHierarchy(interfaces[i], name, type);
                        if (f != null) {
                            cache[idx] = f;
                            return f;
                        }
                    }
                }
                String sp = clz.getName();
                if (sp.equals("java.lang" + '.' + "Object")) break field;
                // A class with no superclass, such as an interface, continues from the class
                // resolved from a fixed key instead of ending the walk.
                if ((clz = clz.getSuperclass()) == null) clz = resolveClass(263815271687260L);
            }

            // Reached when the walk ends at Object without a match; the message gives the starting
            // class, the field type and the name.
            if (f == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ")
                        .append(from.getName()).append(' ')
                        .append(type.getName()).append(' ')
                        .append(name);

                throw new RuntimeException(sb.toString());
            }

        }

        return (Field) cache[idx];
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite call_t, String name, MethodType type, Object[] dynArgs2) {
        try {
            // 末尾参数为解析用的编码键
            long flag = ((Long) dynArgs2[dynArgs2.length - 1]).longValue();

            // If resolution throws, the site keeps its provisional target and the cache entry
            // stays a String, so the next call through the site tries again.
            MethodHandle handle = findHandle(caller, call_t, name, type, flag);

            // From here on, calls through the site go straight to the resolved handle, with
            // arguments cast to the site's type.
            call_t.setTarget(
                    MethodHandles.explicitCastArguments(handle, type));

            // This first call still has its arguments packed in dynArgs2, so the handle is spread
            // over all of them; the key lands in the trailing parameter that dropArguments
            // ignores.
            handle = handle.asSpreader(Object[].class, dynArgs2.length);
            Object result = (Object) handle.invoke(dynArgs2);

            return result;
        } catch (Throwable error) {
            // Any Throwable, checked or not, reaches the call site unwrapped.
            throw sneakyThrow(error);
        }
    }

    /**
     根据编码键解析方法，结果缓存到 cache[idx]
     */
    private static Method resolveMethod(long t) {
        int idx = decodeIndex(t);

        // Text layout: class key, separator, method name, separator, then every parameter key and
        // the return key, each followed by its own separator. For example, class, name, A and R,
        // each ended by a separator, describe one parameter A and return type R.
        if (cache[idx] instanceof String) {
            String mn = strings[idx]; //方法描述串
            int str_idx = 0;
            //定位到 class名 和 方法名 之间的 \b 分隔符
            int pos = mn.indexOf('\b');
            //class name
            Class clz = resolveClass(Long.parseLong(mn.substring(str_idx, pos), 36));
            //方法名起始于分隔符后一位
            str_idx = pos;
            ++str_idx;
            pos = mn.indexOf('\b', str_idx);

            //method name
            String name = mn.substring(str_idx, pos);
            str_idx = pos;

            //统计方法名之后的分隔符数，即类型个数（末项为返回类型）
            int pn = -1;
            // In that example the search starts after the name's separator and finds two more
            // separators, so pn ends at 2. A final key without its trailing separator is not
            // counted.
            do {
                ++pn;
                ++str_idx;
            } while ((str_idx = strings[idx].indexOf('\b', str_idx)) > -1);

            // pn counts the return key too, so it is at least 1 when that key is terminated. With
            // no terminated key, pn is 0 and the array length of -1 throws.
            Class[] ps = new Class[pn - 1];
            Class rt = null;

            str_idx = ++pos; //此时 pos 位于首个类型的起始
            // Each pass reads one key up to its separator. Earlier keys fill ps in order, and the
            // last one read stays in rt as the return type.
            for (int i = 0; i < pn; ++i) {

                pos = mn.indexOf('\b', str_idx);

                Class resolved = resolveClass(Long.parseLong(mn.substring(str_idx, pos), 36));
                //最后一项为返回类型
                rt = resolved;

                if (i < pn - 1) {
                    ps[i] = rt;
                }
                str_idx = ++pos;
            }

            Method me = null;
            //沿父类链查找声明的方法
            Class cls_spr = clz;
            Class[] ps_spr = ps;

            // The first pass checks only declared methods up the superclass chain, so an
            // implementation in a class or its superclasses is preferred over an interface
            // declaration.
            method: for (; ; ) {
                if ((me = findDeclaredMethod(cls_spr, name, rt, pn - 1, ps_spr)) != null) {
                    cache[idx] = me;
                    break method;
                }
                String sp = cls_spr.getName();
                if (sp.equals("java" + '.' + "lang" + '.' + "Object")) break method;
                // On a null superclass, the fixed-key class is resolved into its own cache slot
                // and this pass stops.
                if ((cls_spr = cls_spr.getSuperclass()) == null) {
                    resolveClass(263815271687260L);
                    break method;
                }
            }

            if (me == null) {
                Class parent_clz = clz;
                // The second pass searches the interfaces of clz and then of each superclass in
                // turn, depth-first, which finds methods declared only on interfaces.
                method: for (; ; ) {
                    Class[] interfaces;
                    // This loop body runs at most once: the condition guards against a null array,
                    // and the break leaves after the interfaces have been scanned.
                    for (interfaces = parent_clz.getInterfaces(); interfaces != null; ) {
                        for (int i = 0; i < interfaces.length; i++) {
                            if ((me = findMethodInHierarchy(interfaces[i], name, rt, pn - 1, ps)) != null) {
                                cache[idx] = me;
                                break method;
                            }
                        }

                        break;
                    }
                    String sp = parent_clz.getName();
                    if (sp.equals("java" + '.' + "lang" + '.' + "Object")) break method;
                    parent_clz = parent_clz.getSuperclass();
                    // A null superclass continues from the fixed-key class, as in resolveField.
                    if (parent_clz == null) parent_clz = resolveClass(263815271687260L);
                }

            }

            // Reached only when both passes miss. The message gives class, return type, name and
            // parameter list.
            if (me == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ")
                        .append(clz.getName()).append(' ')
                        .append(rt.getName()).append(' ')
                        .append(name)
                        .append('(');
                for (int i = 0; i < ps.length; i++) {
                    sb.append(ps[i].getName());
                    if (i + 1 < ps.length)
                        sb.append(", ");
                }
                sb.append(')');

                throw new RuntimeException(sb.toString());
            }

        }

        return (Method) cache[idx];
    }

    /**
     解码键对应的字符串并返回其索引
     */
    private static int decodeIndex(long t) {
        // The top 18 bits give the index, so a key of 3L << 46 selects index 3. Any result above 4
        // falls outside the five-entry arrays.
        int ce_idx = (int) (t >>> 46);
        // Already decoded, or (next check) already resolved to a Class, Field or Method: nothing
        // is left to transform.
        if (strings[ce_idx] != null) return ce_idx;
        Object c = cache[ce_idx];
        if (!(c instanceof String)) return ce_idx;

        // 按键的第 42–47 位选取偏移量
        switch ((int) ((t >>> 42) & 0b00111111)) {
            case 0:
                c = 25;
                break;
            case 1:
                c = 6;
                break;
            case 2:
                c = 50;
                break;
            case 3:
                c = 27;
                break;
            case 4:
                c = 13;
                break;
            case 5:
                c = 24;
                break;
            case 6:
                c = 58;
                break;
            case 7:
                c = 15;
                break;
            case 8:
                c = 1;
                break;
            case 9:
                c = 54;
                break;
            case 10:
                c = 0;
                break;
            case 11:
                c = 57;
                break;
            case 12:
                c = 61;
                break;
            case 13:
                c = 55;
                break;
            case 14:
                c = 29;
                break;
            case 15:
                c = 17;
                break;
            case 16:
                c = 20;
                break;
            case 17:
                c = 26;
                break;
            case 18:
                c = 52;
                break;
            case 19:
                c = 51;
                break;
            case 20:
                c = 40;
                break;
            case 21:
                c = 43;
                break;
            case 22:
                c = 9;
                break;
            case 23:
                c = 32;
                break;
            case 24:
                c = 12;
                break;
            case 25:
                c = 18;
                break;
            case 26:
                c = 23;
                break;
            case 27:
                c = 28;
                break;
            case 28:
                c = 19;
                break;
            case 29:
                c = 56;
                break;
            case 30:
                c = 63;
                break;
            case 31:
                c = 45;
                break;
            case 32:
                c = 30;
                break;
            case 33:
                c = 44;
                break;
            case 34:
                c = 21;
                break;
            case 35:
                c = 39;
                break;
            case 36:
                c = 14;
                break;
            case 37:
                c = 59;
                break;
            case 38:
                c = 62;
                break;
            case 39:
                c = 46;
                break;
            case 40:
                c = 48;
                break;
            case 41:
                c = 60;
                break;
            case 42:
                c = 22;
                break;
            case 43:
                c = 47;
                break;
            case 44:
                c = 4;
                break;
            case 45:
                c = 16;
                break;
            case 46:
                c = 37;
                break;
            case 47:
                c = 33;
                break;
            case 48:
                c = 49;
                break;
            case 49:
                c = 42;
                break;
            case 50:
                c = 7;
                break;
            case 51:
                c = 31;
                break;
            case 52:
                c = 11;
                break;
            case 53:
                c = 5;
                break;
            case 54:
                c = 34;
                break;
            case 55:
                c = 35;
                break;
            case 56:
                c = 3;
                break;
            case 57:
                c = 10;
                break;
            case 58:
                c = 53;
                break;
            case 59:
                c = 41;
                break;
            case 60:
                c = 2;
                break;
            case 61:
                c = 38;
                break;
            case 62:
                c = 36;
                break;
            // Selector 63 is the only value without its own case, so it takes this branch.
            default:
                c = 8;
        }

        // 由键的低 42 位减去偏移量得到 6 个异或值
        int ck = (int) c;
        int[] ck_array = new int[6];
        char[] c_array;

        // Splits the low 42 bits into six 7-bit groups, most significant first (shift 35 for k = 0
        // down to 0 for k = 5), and subtracts the offset modulo 128. For example, a group of 10
        // with offset 25 gives 10 - 25 + 128 = 113.
        for (int k = 0; k < ck_array.length; ++k) {
            ck_array[k] = (int) ((t >>> ((ck_array.length - 1 - k) * 7)) & 0b01111111);
            ck_array[k] = ck_array[k] - ck;
            if (ck_array[k] < 0) ck_array[k] += 128;
        }

        c_array = ((String) cache[ce_idx]).toCharArray();
        // XORs each character with the six values in rotation. A zero value ends the pass early,
        // leaving that character and all later ones unchanged.
        for (int k = 0; k < (c_array).length; ++k) {
            int b = ck_array[k % ck_array.length];
            if (b == 0) break;
            c_array[k] = (char) ((c_array[k] ^ b));
        }

        // Storing the result makes the first check return at once on later calls for this index.
        strings[ce_idx] = new String(c_array);
        return ce_idx;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeTextA(int slot, long cookie) {
        // Links, once, a call site in cell 0 through the text bootstrap with type (int, long)
        // String. A LinkageError during linking is stored and then rethrown on every later call
        // instead of being retried.
        LinkageCell link = LinkageCell.cells.get(0);
        if (link == null) {
            try {
                link = LinkageCell.keep(0, LinkageCell.site(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                link = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the String cast and the int and long argument types to match the
            // site type exactly; otherwise it throws WrongMethodTypeException.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, cookie);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Finds, once, a static method of this class with bootstrap shape (Lookup, String, MethodType)
     * CallSite and keeps it in cell 1. Reflective failures are turned into the matching
     * LinkageError and cached.
     */
    private static MethodHandle textBootstrap() {
        LinkageCell link = LinkageCell.cells.get(1);
        if (link == null) {
            try {
                link = LinkageCell.keep(1, MethodHandles.lookup().findStatic(
                        MethodHandleLinker.class,
                        "",
                        textBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                link = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                link = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType textBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType textSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Works like decodeTextA, but with its own call site in cell 2.
     */
    private static String decodeTextB(int slot, long cookie) {
        LinkageCell link = LinkageCell.cells.get(2);
        if (link == null) {
            try {
                link = LinkageCell.keep(2, LinkageCell.site(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                link = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, cookie);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Works like decodeTextA, but with its own call site in cell 3.
     */
    private static String decodeTextC(int slot, long cookie) {
        LinkageCell link = LinkageCell.cells.get(3);
        if (link == null) {
            try {
                link = LinkageCell.keep(3, LinkageCell.site(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                link = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(slot, cookie);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Cell 4 holds the handler behind every provisional target from bootstrap. Its type matches
     * the four values that insertArguments binds, plus the packed argument array.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkageCell link = LinkageCell.cells.get(4);
        if (link == null) {
            try {
                link = LinkageCell.keep(4, MethodHandles.lookup().findStatic(
                        MethodHandleLinker.class,
                        "",
                        invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                link = LinkageCell.keep(4, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                link = LinkageCell.keep(4, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Pairs a linked value with the error from linking it. Every keep call in this class supplies
     * one or the other, and get returns the value or throws the error.
     */
    private static final class LinkageCell {
        /**
         * Cells 0, 2 and 3 hold the text call sites, cell 1 the text bootstrap handle and cell 4
         * the invoke handler.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null lets the first finished link win when threads race. A losing
            // thread receives the winner's cell, so all callers see the same site or error.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals the requested type in values[2]. The ClassCastException and
         * WrongMethodTypeException raised here fall into the Throwable branch and become a
         * BootstrapMethodError, while an Error passes through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... values) {
            try {
                Object call = bootstrap.invokeWithArguments(values);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                Object need = values[2];
                if (!((CallSite) call).getTarget().type().equals(need)) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires at least two parameters with Lookup first, calls the bootstrap, then sends the
         * result through an identity handle for the class in values[2]. That handle converts the
         * result to the class or fails, and failures are wrapped the same way as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... values) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) values[2]);
                Object raw = bootstrap.invokeWithArguments(values);
                return identity.invoke(raw);
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become their Error counterparts, anything else becomes IncompatibleClassChangeError, and
         * the original cause (or the exception itself) is attached.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError next = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                next = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                next = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                next = new NoSuchFieldError(error.getMessage());
            }
            next.initCause(error.getCause() == null ? error : error.getCause());
            return next;
        }

        /**
         * Rethrows unchecked in the same way as sneakyThrow, so stored errors and invocation
         * failures reach callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
