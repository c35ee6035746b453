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

public class PrimaryHandler extends ModuleBase {
    public PrimaryHandler(GameHost host, String id) {
        super(host, id);
        addSettings(new ConfigItem[]{clickChance});
    }

    @Override public String describe() { return clickChance.valueText(); }

    private final RangeValue clickChance = RangeValue.create(this, stringSite0(10048, 331257555591599L), stringSite1(10049, 331257555591599L), stringSite2(10050, 331257555591599L), 0D, 70D, 90D, 100D, 1D, stringSite3(10051, 331257555591599L));
    private boolean active = false;
    private long holdDeadline;

    @MethodHint
    public void onTick(WorldLoadEvent event) {
        if (isBlocked()) return;

        if (!GameClient.session().isLocal()) {
            boolean lagging = event.getWorld().getTickDelay() > TickMonitor.INSTANCE.getTps() + 1;
            boolean destroying = holdDeadline > 0 && System.currentTimeMillis() >= holdDeadline;

            if (lagging || destroying) {
                this.setActive(false);
            }
        }
    }

    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            this.holdDeadline = 0L;
            GameClient.options().attackBinding().setPressed(active);
        }
    }

    @MethodHint
    public void onButtonEvent(MouseButtonEvent event) {
        if (!event.getButtonState()) return;
        if (isBlocked()) return;

        var button = event.getButton() - 100;

        if (button != GameClient.options().triggerBinding().getCode()) return;
        if (!shouldClick()) return;

        if (active) return;
        if (event.getPlayer().isBusy()) return;


        this.setActive(true);
        this.holdDeadline = System.currentTimeMillis() + 50L;
    }

    @Override
    public boolean shouldClick() {
        if (!context().isReady()) return false;

        if (context().isRestricted() && !Presenter.isShown()) return false;

        var chancedValue = clickChance.randomValue();

        return chancedValue >= (Math.random() * 100D);
    }

    private boolean isBlocked() {
        var display = AppController.current.getModuleManager().getModule(SidePanel.class);

        if (display.isEnabled()) {
            return true;
        }

        var autoAim = AppController.current.getModuleManager().getModule(AutoAimModule.class);

        return autoAim.isEnabled();
    }

    // Holds the lazily linked call sites and handles; a failed link keeps its error and rethrows it on every use.
    private static final class IndyLinkage {
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new IndyLinkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        // Runs a bootstrap method and checks that it produced a call site of the requested type.
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        // Maps a reflective failure to the matching linkage error.
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        // Rethrows a Throwable as unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String placeCall, MethodType type) {
        MutableCallSite swap = new MutableCallSite(type);
        try {
            MethodHandle handle = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkBootstrapHandle()
                .asCollector(Object[].class, type.parameterCount()), 0, caller, swap, placeCall, type), type);
            swap.setTarget(handle);
            return swap;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + placeCall + " : " + type.toString(), e);
        }
    }

    private static Field indyDeclaredField(Class o, String name, Class child) {
        Field[] denFields = o.getDeclaredFields();
        for (Field field : denFields) {
            if (field.getName().equals(name) && field.getType() == child) {
                return field;
            }
        }
        return null;
    }

    private static Method indyDeclaredMethod(Class o, String name, Class child, int paramCount, Class[] params) {
        Method[] method = o.getDeclaredMethods();
        for (Method filtered : method) {
            if (filtered.getName().equals(name) && filtered.getReturnType() == child) {
                Class[] parap = filtered.getParameterTypes();
                if (parap.length == paramCount) {
                    boolean match = true;
                    for (int index = 0; index < paramCount && match; ++index) {
                        match = parap[index] == params[index];
                    }
                    if (match) {
                        return filtered;
                    }
                }
            }
        }
        return null;
    }

    private static Field indyLookupFieldInInterfaces(Class iface, String name, Class f) {
        Field worker = indyDeclaredField(iface, name, f);
        if (worker != null) {
            return worker;
        }
        Class[] parent = iface.getInterfaces();
        if (parent != null) {
            for (int c = 0; c < parent.length; ++c) {
                Field offsp = indyLookupFieldInInterfaces(parent[c], name, f);
                if (offsp != null) {
                    return offsp;
                }
            }
        }
        return null;
    }

    private static Method indyLookupInInterfaces(Class clazz, String name, Class child, int paramCount, Class[] params) {
        Method method = indyDeclaredMethod(clazz, name, child, paramCount, params);
        if (method != null) {
            return method;
        }
        Class[] cl = clazz.getInterfaces();
        if (cl != null) {
            for (int p = 0; p < cl.length; ++p) {
                Method found = indyLookupInInterfaces(cl[p], name, child, paramCount, params);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Resolves the method described by a decoded entry: owner, name, then parameter types and return type last.
    private static Method resolveMethod(long packed) {
        int index = decodeString(packed);
        Object cached = handleCache[index];
        if (cached instanceof String) {
            String spec = stringTable[index];
            int ownerEnd = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
            ownerEnd++;
            int nameEnd = spec.indexOf(8, ownerEnd);
            String name = spec.substring(ownerEnd, nameEnd);
            int typeCount = -1;
            int pos = nameEnd;
            do {
                typeCount++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int paramCount;
            Class[] params = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                int next = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, next), 36));
                if (i < paramCount) {
                    params[i] = returnType;
                }
                start = next + 1;
            }
            Class current = owner;
            while (true) {
                Method method = indyDeclaredMethod(current, name, returnType, paramCount, params);
                if (method != null) {
                    handleCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(236653587173415L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = indyLookupInInterfaces(interfaces[i], name, returnType, paramCount, params);
                        if (method != null) {
                            handleCache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(236653587173415L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(params[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    // Resolves the field described by a decoded entry: owner, name and field type.
    private static Field resolveField(long packed) {
        int index = decodeString(packed);
        Object cached = handleCache[index];
        if (cached instanceof String) {
            String spec = stringTable[index];
            int ownerEnd = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
            ownerEnd++;
            int nameEnd = spec.indexOf(8, ownerEnd);
            String name = spec.substring(ownerEnd, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                Field field = indyDeclaredField(current, name, fieldType);
                if (field != null) {
                    handleCache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = indyLookupFieldInInterfaces(interfaces[i], name, fieldType);
                        if (found != null) {
                            handleCache[index] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(236653587173415L);
                }
            }
        }
        return (Field) cached;
    }

    // The first character of the site name selects the kind of handle: field accessors or method invocation.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType type, long packed) {
        char kind = siteName.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00c9' && kind != '\u00c2' && kind != '\u00fa' && kind != '\u00ce') {
                method = resolveMethod(packed);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'I') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (kind == 'x') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                field = resolveField(packed);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00c9') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == '\u00c2') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == '\u00fa') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // The last argument carries the packed key of the target; the site is relinked to it and then invoked.
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, siteName, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static Class resolveClass(long packed) {
        int index = decodeString(packed);
        Object cached = handleCache[index];
        Class type;
        try {
            if (cached instanceof String) {
                type = Class.forName(stringTable[index]);
                handleCache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return type;
    }

    private static final String[] stringTable = new String[5];
    private static final Object[] handleCache = new Object[5];

    static {
        initTables();
    }

    private static void initTables() {
        Object[] cache = handleCache;
        cache[0] = "";
        cache[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the table entry selected by the packed key in place and returns its index.
    private static int decodeString(long packed) {
        int index = (int)(packed >>> 46);
        if (stringTable[index] != null) return index;
        Object pre = handleCache[index];
        if (!(pre instanceof String)) return index;

        int shift;
        switch ((int)((packed >>> 42) & 0x3F)) {
            case 0: shift = 43; break;
            case 1: shift = 18; break;
            case 2: shift = 52; break;
            case 3: shift = 11; break;
            case 4: shift = 46; break;
            case 5: shift = 6; break;
            case 6: shift = 35; break;
            case 7: shift = 28; break;
            case 8: shift = 53; break;
            case 9: shift = 23; break;
            case 10: shift = 0; break;
            case 11: shift = 41; break;
            case 12: shift = 5; break;
            case 13: shift = 63; break;
            case 14: shift = 50; break;
            case 15: shift = 38; break;
            case 16: shift = 57; break;
            case 17: shift = 1; break;
            case 18: shift = 61; break;
            case 19: shift = 2; break;
            case 20: shift = 30; break;
            case 21: shift = 15; break;
            case 22: shift = 37; break;
            case 23: shift = 40; break;
            case 24: shift = 48; break;
            case 25: shift = 58; break;
            case 26: shift = 8; break;
            case 27: shift = 60; break;
            case 28: shift = 44; break;
            case 29: shift = 24; break;
            case 30: shift = 9; break;
            case 31: shift = 55; break;
            case 32: shift = 19; break;
            case 33: shift = 3; break;
            case 34: shift = 27; break;
            case 35: shift = 42; break;
            case 36: shift = 47; break;
            case 37: shift = 45; break;
            case 38: shift = 36; break;
            case 39: shift = 20; break;
            case 40: shift = 14; break;
            case 41: shift = 39; break;
            case 42: shift = 7; break;
            case 43: shift = 49; break;
            case 44: shift = 31; break;
            case 45: shift = 26; break;
            case 46: shift = 16; break;
            case 47: shift = 32; break;
            case 48: shift = 17; break;
            case 49: shift = 21; break;
            case 50: shift = 22; break;
            case 51: shift = 13; break;
            case 52: shift = 51; break;
            case 53: shift = 12; break;
            case 54: shift = 54; break;
            case 55: shift = 34; break;
            case 56: shift = 33; break;
            case 57: shift = 29; break;
            case 58: shift = 10; break;
            case 59: shift = 56; break;
            case 60: shift = 25; break;
            case 61: shift = 59; break;
            case 62: shift = 4; break;
            default: shift = 62; break;
        }
        int seed = shift;
        // Six 7-bit keys from the low bits of the packed value, each reduced by the seed modulo 128.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int shift_i = (int)((packed >>> (7 * (5 - i))) & 0x7F);
            int diff = shift_i - seed;
            if (diff < 0) diff += 128;
            keys[i] = diff;
        }
        char[] chars = ((String) pre).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) break;
            chars[i] ^= (char) k;
        }
        stringTable[index] = new String(chars);
        return index;
    }

    private static String stringSite0(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static String stringSite1(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static String stringSite2(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static String stringSite3(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        IndyLinkage _e = IndyLinkage.cells.get(1);
        if (_e == null) {
            try {
                _e = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(
                    PrimaryHandler.class,
                    "",
                    bootstrapType()), null);
            }
             catch (ReflectiveOperationException _err) {
                _e = IndyLinkage.keep(1, null, IndyLinkage.failure(_err));
            }
             catch (LinkageError _err) {
                _e = IndyLinkage.keep(1, null, _err);
            }
        }
        return (MethodHandle) _e.get();
    }

    private static MethodHandle linkBootstrapHandle() {
        IndyLinkage _e = IndyLinkage.cells.get(5);
        if (_e == null) {
            try {
                _e = IndyLinkage.keep(5, MethodHandles.lookup().findStatic(
                    PrimaryHandler.class,
                    "",
                    linkBootstrapType()), null);
            }
            catch (ReflectiveOperationException _err) {
                _e = IndyLinkage.keep(5, null, IndyLinkage.failure(_err));
            }
             catch (LinkageError _err) {
                _e = IndyLinkage.keep(5, null, _err);
            }
        }
        return (MethodHandle) _e.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType linkBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }
}
