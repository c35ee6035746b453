/*
 * Draws a row of module labels and decides whether the node is enabled, and carries its own
 * linkage code that resolves fields and methods on demand. The node keeps an insertion-ordered set
 * of modules; each render runs sync, which sets the enabled flag from the module manager and
 * whether the set is empty, and then computeTotal, which lays the labels out left to right. The
 * static half turns packed long keys into reflected members: decodeName recovers a cached string,
 * resolveClass, resolveMethod and resolveField parse it and search the type hierarchy, and
 * resolveHandle turns the result into a method handle. bootstrap and dispatch install that handle
 * on a MutableCallSite the first time it is called. CallSiteLinkage caches each linked handle or
 * its failure in one of three atomic slots.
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
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TrackerSet extends DragNode {
    /**
     * Insertion order fixes the left-to-right order of labels in computeTotal; adding a module
     * that is already present keeps its first position.
     */
    private final LinkedHashSet<Module> module = new LinkedHashSet<>();
    /**
     * The node has a fixed size and sizes itself automatically; getWidth and getHeight below
     * return a constant zero.
     */
    public TrackerSet() {
        setResizable(false);
        setAutoSize(true);
    }

    @Override
    public void onShow() {

    }

    @Override
    public double getHeight() {
        return 0;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void onMouseEvent(CallSiteLinker displayWindow) {

    }

    /**
     * A duplicate add does nothing, because the backing set ignores equal elements.
     */
    public void add(Module mod) {
        this.module.add(mod);
    }

    public void remove(Module mod) {
        this.module.remove(mod);
    }

    /**
     * The node is on only when the manager is enabled or in its default state, and at least one
     * module is held. For example, a manager that is enabled with an empty set gives false, so the
     * node turns off.
     */
    public void sync() {
        boolean state = (ModuleManager2.instance.isEnabled() || ModuleManager2.instance.isDefaultState()) && !this.module.isEmpty();

        // setEnabled runs only when the state changes, so calling sync on every render does not
        // repeat it when nothing has changed.
        if (state != isEnabled()) {
            setEnabled(state);
        }
    }

    @Override
    public double getWidth() {
        return 0;
    }

    @Override
    public String getTitle() {
        // The title comes from the string call site in slot 1, with this id and key as its two
        // arguments.
        return stringSite(4533, 309708769815053L);
    
    }

    /**
     * The x position starts at 10 plus a quarter of the screen width divided by the display scale
     * factor. With a width of 1920 and a scale of 2, that is 10 + 480 / 2 = 250.
     */
    public void computeTotal() {
        double current = 10;
        double c_xpos = (Settings.getScreenWidth() / 4.0) / AppController.current.getDisplay().getScaleFactor();
        current += c_xpos;


        for (Module module : this.module) {
            // Each label is drawn at the running x position, which then moves past the width
            // drawLabel returns plus a 4-unit gap. If the first label returns 20 from 250, the
            // next starts at 274. The flag is true only when two or more modules are held.
            current += (module.drawLabel(current, this.module.size() > 1) + 4);
        }

    }

    @Override
    public void onHide() {

    }

    @Override
    public void render() {
        // sync runs first so the enabled state matches the current module set before the labels
        // are laid out; refresh lays them out without syncing.
        sync();
        computeTotal();
    }

    @Override
    public void refresh() {
        computeTotal();
    }

    /**
     * Links a call site: the returned MutableCallSite has the requested type, and its first target
     * sends every call to the dispatch method.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // The dispatch handle collects all call arguments into an Object[] and has lookup,
            // site, name and type bound in front. The result is cast back to the site's type, so
            // the first call runs dispatch with the real arguments.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // The exception message carries the member name and the call-site type to identify
            // which link failed.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // The first character of the name selects a field getter or setter (instance or static)
    // or a virtual, static or special method.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long info) {
        // The member is chosen from the last call argument, a packed long key, and its use from
        // the first character of name. The characters j, K, T and G select an instance getter, an
        // instance setter, a static getter and a static setter in that order.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'j' && kind != 'K' && kind != 'T' && kind != 'G') {
                method = resolveMethod(info);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00c2') {
                    handle = lookup.findVirtual(owner, memberName, memberType);
                } else if (kind == '\u00e2') {
                    handle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    // findSpecial uses the owner class itself as the special caller, so the lookup
                    // must have private access to that class.
                    handle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(info);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class memberType = field.getType();
                if (kind == 'j') {
                    handle = lookup.findGetter(owner, memberName, memberType);
                } else if (kind == 'K') {
                    handle = lookup.findSetter(owner, memberName, memberType);
                } else if (kind == 'T') {
                    handle = lookup.findStaticGetter(owner, memberName, memberType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, memberType);
                }
            }
            // The call site passes the packed long key as its last argument and the member does
            // not take it. Adding an ignored long parameter at that position makes the handle
            // match the site's arity.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The rethrown message holds the exception class, the member (if one was resolved) and
            // the exception text; the original exception is not attached as a cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs only on the first call through a site. It resolves the member, rebinds the site so that
     * later calls go straight to the member, and then completes this call by hand.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The last collected argument is the boxed long key that picks the member.
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Once the target is replaced, later calls skip dispatch and never resolve the member
            // again.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The spreader turns the collected Object[] back into separate arguments, key
            // included, and the added long parameter discards the key.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow passes any Throwable, including checked exceptions, to the caller unchanged
            // and unwrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the class for a key. The first request loads the class by its decoded name and
     * stores the Class object in place of the string, so later calls return the cached value.
     */
    private static Class resolveClass(long info) {
        Class cls = null;

        int nameId = decodeName(info);
        Object temp = cache[nameId];
        try {
            if (temp instanceof String) {
                // Class.forName loads with the caller's class loader and runs static
                // initialisation. A failure loses its stack trace, because only its text is kept.
                cls = Class.forName(decodedStrings[nameId]);
                cache[nameId] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class)temp;
        return cls;
    }

    /**
     * Parses a decoded method descriptor, searches for the method, and caches the Method object in
     * place of the string so that the parsing and search happen once per key.
     */
    private static Method resolveMethod(long info) {
        Class c = null;
        Class cst = null; // class the search started from
        Method m = null;
        int nameId = decodeName(info);
        Object temp = cache[nameId];
        if (temp instanceof String) {
            String dec = decodedStrings[nameId];
            int begin = 0;
            // Fields are separated by char 8: owner class key, method name, each parameter type
            // key, then the return type key. Every field, the last one included, must end with a
            // separator. Class keys are in base 36.
            int end = dec.indexOf((char) 8, begin);

            c = resolveClass(Long.parseLong(dec.substring(begin, end), 36));
            cst = c;
            begin = end+1;
            end = dec.indexOf((char) 8, begin);
            String mname = dec.substring(begin, end);
            int nameEnd = end;
            int paramCount = -1;
            begin = end;
            // Counts the separators after the name, which equals the number of type keys. With a
            // single parameter the tail is param, separator, return, separator, so paramCount is
            // 2.
            while (true) {
                paramCount++;
                begin++;
                if ((end = dec.indexOf((char) 8, begin)) > -1) {
                    begin = end;
                }
                else {
                    break;
                }
            }
            // The array holds one slot fewer than paramCount, because the last key is the return
            // type.
            Class[] paramTypes = new Class[paramCount-1];
            Class returnType = null;
            begin = nameEnd+1;
            // Each key is resolved into returnType in turn, and all except the last are also
            // stored as parameters, so after the loop returnType holds the final key's class.
            for (int i = 0; i < paramCount; ++i) {
                end = dec.indexOf((char) 8, begin);
                returnType = resolveClass(Long.parseLong(dec.substring(begin, end), 36));
                if (i < paramTypes.length) {
                    paramTypes[i] = returnType;
                }
                begin = end+1;
            }
            // First pass: look for a declared method with the exact same name, return type and
            // parameters on the owner class, then on each superclass up to java.lang.Object.
            while (true) {
                m = findDeclaredMethod(c, mname, returnType, paramCount-1, paramTypes);
                if (m == null) {
                    if (c.getName().equals("java.lang.Object")) {
                        break;
                    }
                    c = c.getSuperclass();
                    if (c == null) {
                        // A null superclass ends the first pass after resolving the cached class
                        // under this fixed key.
                        resolveClass(274012824788584L);
                        break;
                    }
                } else {
                    cache[nameId] = m;
                    return m;
                }
            }
            // Second pass: from the owner class upward, search each class's interfaces, including
            // their super-interfaces, for the method.
            c = cst;
            while (true) {
                Class[] ifaces = c.getInterfaces();
                // search in the inheritance tree
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        m = findMethod(ifaces[i], mname, returnType, paramCount-1, paramTypes);
                        if (m != null) {
                            cache[nameId] = m;
                            return m;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    c = cst;
                    break;
                }
                c = c.getSuperclass();
                if (c == null) {
                    // A null superclass is replaced by the class under the same fixed key, and the
                    // walk continues from that class.
                    c = resolveClass(274012824788584L);
                }
            }
            // The exception message names the class, the return type and the parameter types of
            // the signature that was not found.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(returnType.getName());
            sb.append(' ').append(mname).append('(');
            for (int i = 0; i < paramTypes.length; ++i) {
                sb.append(paramTypes[i].getName());
                if (!(i+1 < paramTypes.length)) continue;
                sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)temp;
    }

    /**
     * Resolves a field from the decoded text: owner key, separator, name, separator, type key. The
     * type key runs to the end of the string with no trailing separator. The first match is cached
     * in place of the string.
     */
    private static Field resolveField(long info) {
        Class c = null;
        Field f = null;
        int nameId = decodeName(info);
        Object temp = cache[nameId];
        if (temp instanceof String) {
            String dec = decodedStrings[nameId];
            int begin = 0;
            int end = dec.indexOf((char) 8, 0);
            c = resolveClass(Long.parseLong(dec.substring(begin, end), 36));
            begin = end+1;
            end = dec.indexOf((char) 8, begin);
            String mname = dec.substring(begin, end);
            Class cst = c;
            begin = end+1;
            // The field's type must match exactly, so a field with the same name but a different
            // type is skipped.
            Class fieldClass = resolveClass(Long.parseLong(dec.substring(begin), 36));
            // At each level the class's own fields are checked first, then its interfaces depth
            // first, then the superclass.
            while (true) {
                f = findDeclaredField(c, mname, fieldClass);
                if (f == null) {
                    Class[] ifaces = c.getInterfaces();
                    if (ifaces != null) {
                        for (int i = 0; i < ifaces.length; ++i) {
                            f = findField(ifaces[i], mname, fieldClass);
                            if (f == null) continue;
                            cache[nameId] = f;
                            return f;
                        }
                    }
                    if (c.getName().equals("java.lang.Object")) {
                        break;
                    }
                    c = c.getSuperclass();
                    if (c != null) continue;
                    // When the superclass is null, the walk continues from the class under the
                    // fixed key rather than stopping.
                    c = resolveClass(274012824788584L);
                    continue;
                }
                cache[nameId] = f;
                return f;
            }
            // The message names the class where the search started, not the class where it
            // stopped.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(cst.getName()).append(' ').append(fieldClass.getName());
            sb.append(' ').append(mname);
            throw new RuntimeException(sb.toString());
        }
        return (Field)temp;
    }

    /**
     * Checks the class's declared fields, then each interface and its super-interfaces depth
     * first, and returns the first match or null.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        // found in this class
        if (f != null) {
            return f;
        }
        // search in interfaces
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                f = findField(ifaces[i], name, type);
                if (f == null) continue;
                return f;
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        int len = fields.length;
        for (int i = 0; i < len; ++i) {
            // Both the name and the exact type must match; a field whose type is only assignable
            // to the requested one does not count.
            if (!fields[i].getName().equals(name) || fields[i].getType() != type) continue;
            return fields[i];
        }
        return null;
    }

    /**
     * Scans only methods declared on this class. A match needs the same name, the identical return
     * type, and the same number and identity of parameter types.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();
        int mlen = methods.length;
        Method method = null;
        main: for (int i = 0; i < mlen; ++i) {
            if (!methods[i].getName().equals(name)) continue;
            method = methods[i];
            if (method.getReturnType() != returnType) continue;
            Class[] params = method.getParameterTypes();
            int plen = params.length;
            // Comparing the lengths first keeps the index loop inside both arrays.
            if (plen != paramCount) continue;
            for (int j = 0; j < plen; ++j) {
                // Any parameter that differs sends the scan to the next declared method through
                // the labeled continue.
                if (params[j] == paramTypes[j]) continue;
                continue main;
            }
            return method;
        }
        return null;
    }

    /**
     * Checks this class, then its interfaces recursively, and returns the first method found in
     * that depth-first order, or null.
     */
    private static Method findMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method m = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (m != null) {
            return m;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                m = findMethod(ifaces[i], name, returnType, paramCount, paramTypes);
                if (m == null) continue;
                return m;
            }
        }
        return null;
    }

    // Decodes the cached string whose index sits in the top bits of c, once, and returns that index.
    private static int decodeName(long c) {
        // The top 18 bits give the slot, bits 42 to 47 select the offset, and the low 42 bits hold
        // six 7-bit key values.
        int id = (int)(c >>> 46);
        // Decoding happens at most once per slot; an already decoded slot, or one that already
        // holds a resolved object, returns at once.
        if (TrackerSet.decodedStrings[id] != null) return id;
        Object encoded = TrackerSet.cache[id];
        if (!(encoded instanceof String)) return id;
        int offset;
        // Each of the 64 selector values maps to its own offset from this fixed table.
        switch((int)(c >>> 42) & 63) {
            case 0:
                offset = 55;
                break;
            case 1:
                offset = 6;
                break;
            case 2:
                offset = 53;
                break;
            case 3:
                offset = 56;
                break;
            case 4:
                offset = 38;
                break;
            case 5:
                offset = 0;
                break;
            case 6:
                offset = 20;
                break;
            case 7:
                offset = 49;
                break;
            case 8:
                offset = 32;
                break;
            case 9:
                offset = 15;
                break;
            case 10:
                offset = 11;
                break;
            case 11:
                offset = 27;
                break;
            case 12:
                offset = 44;
                break;
            case 13:
                offset = 3;
                break;
            case 14:
                offset = 23;
                break;
            case 15:
                offset = 60;
                break;
            case 16:
                offset = 30;
                break;
            case 17:
                offset = 31;
                break;
            case 18:
                offset = 35;
                break;
            case 19:
                offset = 9;
                break;
            case 20:
                offset = 34;
                break;
            case 21:
                offset = 18;
                break;
            case 22:
                offset = 10;
                break;
            case 23:
                offset = 19;
                break;
            case 24:
                offset = 48;
                break;
            case 25:
                offset = 36;
                break;
            case 26:
                offset = 4;
                break;
            case 27:
                offset = 42;
                break;
            case 28:
                offset = 5;
                break;
            case 29:
                offset = 43;
                break;
            case 30:
                offset = 41;
                break;
            case 31:
                offset = 17;
                break;
            case 32:
                offset = 16;
                break;
            case 33:
                offset = 1;
                break;
            case 34:
                offset = 52;
                break;
            case 35:
                offset = 28;
                break;
            case 36:
                offset = 58;
                break;
            case 37:
                offset = 22;
                break;
            case 38:
                offset = 25;
                break;
            case 39:
                offset = 37;
                break;
            case 40:
                offset = 54;
                break;
            case 41:
                offset = 47;
                break;
            case 42:
                offset = 50;
                break;
            case 43:
                offset = 8;
                break;
            case 44:
                offset = 45;
                break;
            case 45:
                offset = 29;
                break;
            case 46:
                offset = 2;
                break;
            case 47:
                offset = 62;
                break;
            case 48:
                offset = 26;
                break;
            case 49:
                offset = 24;
                break;
            case 50:
                offset = 63;
                break;
            case 51:
                offset = 33;
                break;
            case 52:
                offset = 59;
                break;
            case 53:
                offset = 46;
                break;
            case 54:
                offset = 7;
                break;
            case 55:
                offset = 14;
                break;
            case 56:
                offset = 39;
                break;
            case 57:
                offset = 51;
                break;
            case 58:
                offset = 12;
                break;
            case 59:
                offset = 13;
                break;
            case 60:
                offset = 61;
                break;
            case 61:
                offset = 40;
                break;
            case 62:
                offset = 21;
                break;
            default:
                offset = 57;

        }
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; ++i) {
            // The key values are taken from the high bits down, and the offset is subtracted
            // modulo 128. A field of 3 with an offset of 10 gives 3 - 10 = -7, which wraps to 121.
            keys[i] = (int)((c >>> 7 * (5 - i)) & 127) - offset;
            if (keys[i] < 0) {
                keys[i] += 128;
            }
        }
        char[] temp = ((String) encoded).toCharArray();
        for (int i = 0; i < temp.length; ++i) {
            int key = keys[i % keys.length];
            // A zero key stops decoding at that position and leaves the remaining characters as
            // they are.
            if (key == 0) break;
            temp[i] ^= key;
        }
        // The result goes into decodedStrings; the cache slot keeps its string, so the resolve
        // methods still take the parsing path.
        TrackerSet.decodedStrings[id] = new String(temp);
        return id;
    }

    /**
     * Each slot starts as a string and is replaced by the Class, Method or Field it resolves to,
     * which is how a resolve method tells a first request from a repeat.
     */
    private static Object[] cache;
    /**
     * Holds the decoded text for each cache slot; a slot is filled only once, and always before it
     * is parsed.
     */
    private static String[] decodedStrings;
    static {
        // There are five slots, so the slot number taken from any key must be 0 to 4.
        TrackerSet.cache = new Object[5];

        TrackerSet.decodedStrings = new String[5];
        TrackerSet.initStrings();
    }
    /**
     * Slots 0 and 2 to 4 start as strings that still need decoding. Slot 1 is already resolved,
     * and its decoded text is preset, so decodeName skips it.
     */
    private static void initStrings() {
        TrackerSet.cache[0] = "";
        TrackerSet.cache[1] = int.class;
        TrackerSet.decodedStrings[1] = "java/lang/Integer";
        TrackerSet.cache[2] = "";
        TrackerSet.cache[3] = "";
        TrackerSet.cache[4] = "";
    }

    /**
     * The unchecked cast lets any Throwable escape as if it were unchecked. The RuntimeException
     * return type lets callers write throw rethrow(...) so the compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Finds, once, the static method of this class with the dispatch shape, and caches it in slot
     * 0. A lookup failure is stored in that slot too and rethrown on every later call.
     */
    private static MethodHandle dispatchHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(TrackerSet.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError before they are
                // stored.
                linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        // get throws the stored error instead of returning a value if linking failed.
        return (MethodHandle) linked.get();
    }

    /**
     * The shape is (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, which
     * matches dispatch; the bound arguments in bootstrap fill the first four.
     */
    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Links, once, a call site of type (int, long) returning String through the bootstrap handle,
     * caches it in slot 1, and calls its current target with id and key.
     */
    private static String stringSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) returning String type; the String cast and
            // the primitive arguments supply that, and a mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds, once, the static method of this class with the (Lookup, String, MethodType) returning
     * CallSite shape, and caches it in slot 2. A failure is stored and rethrown on each later use.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(TrackerSet.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds the linked result for one slot, either a value or the LinkageError that linking
     * raised, but never both from the keep calls above.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the dispatch handle, slot 1 the string call site, and slot 2 the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError error) {
            this.value = object;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object object, LinkageError error) {
            // If two threads link the same slot at once, the first stored entry wins and both
            // return it, so each slot is set only once.
            cells.compareAndSet(index, null, new CallSiteLinkage(object, error));
            return cells.get(index);
        }

        /**
         * A failed link stays failed: every call throws the same stored error.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. The result is passed through an identity handle of the class in args[2],
         * which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                MethodHandle target = bootstrap;
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Errors pass through unchanged; any other Throwable is wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity((Class)args[2]).invoke(target.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs a bootstrap and accepts the result only if it is a CallSite whose target type
         * equals the MethodType given in args[2].
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A CallSite of the wrong type throws WrongMethodTypeException, which the catch
                // below wraps in BootstrapMethodError.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError a failed link would raise. An existing
         * LinkageError cause is returned as it is. Access, missing method and missing field
         * failures map to their matching errors, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the exception's own cause if it has one, and otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as in the outer class; it lets stringSite raise the target's
         * exceptions unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

}
