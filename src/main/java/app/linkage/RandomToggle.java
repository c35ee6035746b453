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

public class RandomToggle extends Module {

    private final DecimalValue labelField;
    private final DecimalValue offsetSlider;
    private final BooleanSetting enabledFlag;
    private final Timer mainTicker;
    private final Timer secondTicker;
    private boolean armed;
    private boolean paused;

    public RandomToggle() {
        super(Strings.get(769), -668094, ModuleCategory.swatchH);

        labelField = DecimalValue.withStepAndSuffix(this, stringSite4(774, 339900242990369L), stringSite5(775, 339900242990369L), "", 0d, 0d, 500d, 50d, stringSite6(776, 339900242990369L));
        offsetSlider = DecimalValue.withStepAndSuffix(this, stringSite7(777, 339900242990369L), stringSite8(778, 339900242990369L), "", 0d, 0d, 500d, 50d, stringSite9(779, 339900242990369L));
        enabledFlag = BooleanSetting.create(this, stringSite10(780, 339900242990369L), true, stringSite11(781, 339900242990369L));
        mainTicker = new Timer();
        secondTicker = new Timer();

        addSettings(chanceSlider, labelField, offsetSlider, enabledFlag);
        labelField.withFractionDigits(0);
    }

    public boolean rollChance() {
        return ((chanceSlider.getValue()).doubleValue() >= (Math.random()) * 100.0D);
    }

    private void handleTimerElapsed() {
        if (mainTicker.hasElapsed((labelField.getValue()).longValue())) {
            Settings.getSession().getToggle().setToggleSafe(false);
            this.paused = false;
            this.secondTicker.reset();
            this.armed = true;
        }
    }

    private void onSecondTick() {
        if (secondTicker.hasElapsed((offsetSlider.getValue()).longValue())) {
            ToggleHolder2 holder = Settings.getSession().getToggle();
            boolean toggle = Config2.shouldToggle(holder);

            if (toggle) {
                holder.setToggleSafe(true);
            }
            armed = false;
        }
    }

    @MethodHint
    public void onTick(ActionEvent2 event) {
        if (Settings.getHud().isVisible()) {
            if (paused) {
                handleTimerElapsed();
            } else if (armed) {
                onSecondTick();
            }
        }
    }

    @MethodHint
    public void onAction(OutgoingPacketEvent event) {
        if (event.getTarget().matches(Constants.TARGET_KIND) && !paused && !armed) {

            if (enabledFlag.getCurrent()) {
                int fireTicks = event.getTarget().getFireTicks();

                if (fireTicks > 14) {
                    return;
                }
            }
            if (rollChance()) {
                paused = true;
                mainTicker.reset();
                handleTimerElapsed();
            }
        }
    }

    @Override
    public String getSuffix() {
        return (labelField.valueText());
    }

    private final DecimalValue chanceSlider = DecimalValue.createWithSuffix(this, stringSite0(770, 339900242990369L), stringSite1(771, 339900242990369L), stringSite2(772, 339900242990369L), 0.0D, 90.0D, 100.0D, stringSite3(773, 339900242990369L));

    private static String stringSite0(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite1(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite2(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite3(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite4(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite5(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite6(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite7(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite8(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite9(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite10(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String stringSite11(int key, long secret) {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, secret);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static final String[] resolvedNames = new String[5];
    private static final Object[] resolvedCache = new Object[5];

    // Decodes the table entry selected by the key in place and returns its index.
    private static int decode(long secret) {
        int index = (int) (secret >>> 46);
        if (resolvedNames[index] != null) {
            return index;
        }
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int i;
        switch ((int) (secret >>> 42 & 0x3fL)) {
            case 0:
                i = 56;
                break;
            case 1:
                i = 27;
                break;
            case 2:
                i = 54;
                break;
            case 3:
                i = 23;
                break;
            case 4:
                i = 33;
                break;
            case 5:
                i = 29;
                break;
            case 6:
                i = 19;
                break;
            case 7:
                i = 62;
                break;
            case 8:
                i = 41;
                break;
            case 9:
                i = 61;
                break;
            case 10:
                i = 25;
                break;
            case 11:
                i = 35;
                break;
            case 12:
                i = 5;
                break;
            case 13:
                i = 63;
                break;
            case 14:
                i = 24;
                break;
            case 15:
                i = 16;
                break;
            case 16:
                i = 7;
                break;
            case 17:
                i = 22;
                break;
            case 18:
                i = 14;
                break;
            case 19:
                i = 58;
                break;
            case 20:
                i = 1;
                break;
            case 21:
                i = 60;
                break;
            case 22:
                i = 43;
                break;
            case 23:
                i = 3;
                break;
            case 24:
                i = 42;
                break;
            case 25:
                i = 36;
                break;
            case 26:
                i = 0;
                break;
            case 27:
                i = 18;
                break;
            case 28:
                i = 32;
                break;
            case 29:
                i = 46;
                break;
            case 30:
                i = 45;
                break;
            case 31:
                i = 44;
                break;
            case 32:
                i = 15;
                break;
            case 33:
                i = 10;
                break;
            case 34:
                i = 4;
                break;
            case 35:
                i = 31;
                break;
            case 36:
                i = 20;
                break;
            case 37:
                i = 13;
                break;
            case 38:
                i = 28;
                break;
            case 39:
                i = 11;
                break;
            case 40:
                i = 37;
                break;
            case 41:
                i = 51;
                break;
            case 42:
                i = 26;
                break;
            case 43:
                i = 8;
                break;
            case 44:
                i = 55;
                break;
            case 45:
                i = 30;
                break;
            case 46:
                i = 2;
                break;
            case 47:
                i = 50;
                break;
            case 48:
                i = 48;
                break;
            case 49:
                i = 39;
                break;
            case 50:
                i = 49;
                break;
            case 51:
                i = 53;
                break;
            case 52:
                i = 47;
                break;
            case 53:
                i = 17;
                break;
            case 54:
                i = 6;
                break;
            case 55:
                i = 52;
                break;
            case 56:
                i = 38;
                break;
            case 57:
                i = 34;
                break;
            case 58:
                i = 40;
                break;
            case 59:
                i = 57;
                break;
            case 60:
                i = 59;
                break;
            case 61:
                i = 21;
                break;
            case 62:
                i = 9;
                break;
            default:
                i = 12;
                break;
        }
        int j = i;
        int k = 6;
        int[] arrayOfInt = new int[k];
        for (int m = 0; m < k; m++) {
            int n = (int) (secret >>> 7 * (k - 1 - m) & 0x7FL);
            n -= j;
            if (n < 0) {
                n += 128;
            }
            arrayOfInt[m] = n;
        }
        char[] arrayOfChar = ((String) cached).toCharArray();
        for (int m = 0; m < arrayOfChar.length; m++) {
            k = arrayOfInt[m % arrayOfInt.length];
            if (k == 0) {
                break;
            }
            arrayOfChar[m] = (char) (arrayOfChar[m] ^ k);
        }
        resolvedNames[index] = new String(arrayOfChar);
        return index;
    }

    private static Class resolveClass(long encoded) {
        int idx = decode(encoded);
        Object rec = resolvedCache[idx];
        Class c = null;
        try {
            if (rec instanceof String) {
                c = Class.forName(resolvedNames[idx]);
                resolvedCache[idx] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        c = (Class) rec;
        return c;
    }

    private static Field resolveField(long encoded) {
        int idx = decode(encoded);
        Object rec = resolvedCache[idx];
        Field f = null;
        if (rec instanceof String) {
            String spec = resolvedNames[idx];
            int i1 = spec.indexOf('\b');
            long l = Long.parseLong(spec.substring(0, i1), 36);
            Class<?> cls = resolveClass(l);
            int i2 = spec.indexOf('\b', ++i1);
            String name = spec.substring(i1, i2);
            Class<?> c3 = resolveClass(Long.parseLong(spec.substring(++i2), 36));
            Class<?> c4 = cls;
            while (true) {
                f = findDeclaredField(c4, name, c3);
                if (f != null) {
                    resolvedCache[idx] = f;
                    return f;
                }
                Class[] interfaces = c4.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        f = findFieldInInterfaces(interfaces[j], name, c3);
                        if (f != null) {
                            resolvedCache[idx] = f;
                            return f;
                        }
                    }
                }
                if (c4.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(c3.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                c4 = c4.getSuperclass();
                if (c4 == null) {
                    c4 = resolveClass(243602889364603L);
                }
            }
        }
        f = (Field) rec;
        return f;
    }

    private static Method resolveMethod(long encoded) {
        int idx = decode(encoded);
        Object rec = resolvedCache[idx];
        Method m = null;
        if (rec instanceof String) {
            String spec = resolvedNames[idx];
            int i1 = spec.indexOf('\b');
            long l = Long.parseLong(spec.substring(0, i1), 36);
            Class<?> cls = resolveClass(l);
            int i2 = spec.indexOf('\b', ++i1);
            String name = spec.substring(i1, i2);
            // The remaining entries are the parameter types followed by the return type.
            int count = -1;
            int scan = i2;
            do {
                count++;
                scan++;
            } while ((scan = spec.indexOf('\b', scan)) > -1);
            Class[] paramTypes = new Class[count - 1];
            Class<?> resultType = null;
            int off = i2 + 1;
            for (int j = 0; j < count; j++) {
                int k = spec.indexOf('\b', off);
                resultType = resolveClass(Long.parseLong(spec.substring(off, k), 36));
                if (j < paramTypes.length) {
                    paramTypes[j] = resultType;
                }
                off = k + 1;
            }
            Class<?> c4 = cls;
            while (true) {
                m = findDeclaredMethod(c4, name, resultType, paramTypes.length, paramTypes);
                if (m != null) {
                    resolvedCache[idx] = m;
                    return m;
                }
                if (c4.getName().equals("java.lang.Object")) {
                    break;
                }
                c4 = c4.getSuperclass();
                if (c4 == null) {
                    c4 = resolveClass(243602889364603L);
                    break;
                }
            }
            Class<?> c5 = cls;
            while (true) {
                Class[] interfaces;
                if ((interfaces = c5.getInterfaces()) != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        m = findMethodInInterfaces(interfaces[j], name, resultType, paramTypes.length, paramTypes);
                        if (m != null) {
                            resolvedCache[idx] = m;
                            return m;
                        }
                    }
                }
                if (c5.getName().equals("java.lang.Object")) {
                    break;
                }
                c5 = c5.getSuperclass();
                if (c5 == null) {
                    c5 = resolveClass(243602889364603L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(resultType.getName()).append(' ').append(name).append('(');
            int a = 0;
            while (a < paramTypes.length) {
                sb.append(paramTypes[a].getName());
                if (++a < paramTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        m = (Method) rec;
        return m;
    }

    private static Field findDeclaredField(Class<?> c, String name, Class<?> tp) {
        Field[] fields = c.getDeclaredFields();
        for (Field f : fields) {
            if ((f.getName()).equals(name) && f.getType() == tp) {
                return f;
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class<?> c, String name, Class<?> tp) {
        Field f = findDeclaredField(c, name, tp);
        if (f != null) {
            return f;
        }
        Class[] classes = c.getInterfaces();
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                f = findFieldInInterfaces(classes[i], name, tp);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class<?> c, String name, Class<?> result, int k, Class[] proto) {
        Method[] methods = c.getDeclaredMethods();
        for (Method m : methods) {
            if ((m.getName()).equals(name) && m.getReturnType() == result) {
                Class[] ptypes = m.getParameterTypes();
                if (ptypes.length == k) {
                    boolean match = true;
                    for (int i = 0; match && i < k; i++) {
                        match = match && (ptypes[i] == proto[i]);
                    }
                    if (match) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class<?> c, String name, Class result, int k, Class[] proto) {
        Method m = findDeclaredMethod(c, name, result, k, proto);
        if (m != null) {
            return m;
        }
        Class[] classes = c.getInterfaces();
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                m = findMethodInInterfaces(classes[i], name, result, k, proto);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static MethodHandle invokeHandle() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, MethodHandles.lookup().findStatic(RandomToggle.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                linked = LinkageCell.keep(5, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linked = LinkageCell.keep(5, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    // The first character of the call-site name selects the kind of member handle.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType mt, long encoded) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00a2' && kind != '\u00cd' && kind != 'A' && kind != 'U') {
                method = resolveMethod(encoded);
                Class<?> owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00df') {
                    handle = caller.findVirtual(owner, memberName, memberType);
                } else if (kind == '\u00f0') {
                    handle = caller.findStatic(owner, memberName, memberType);
                } else {
                    handle = caller.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(encoded);
                Class<?> owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> memberType = field.getType();
                if (kind == '\u00a2') {
                    handle = caller.findGetter(owner, memberName, memberType);
                } else if (kind == '\u00cd') {
                    handle = caller.findSetter(owner, memberName, memberType);
                } else if (kind == 'A') {
                    handle = caller.findStaticGetter(owner, memberName, memberType);
                } else {
                    handle = caller.findStaticSetter(owner, memberName, memberType);
                }
            }
            return MethodHandles.dropArguments(handle, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType mt, Object[] args) {
        try {
            MethodHandle mh = resolveHandle(caller, site, name, mt, ((Long) args[(args.length - 1)]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType mt) {
        MutableCallSite site = new MutableCallSite(mt);
        try {
            MethodHandle mh = invokeHandle();

            mh = mh.asCollector(Object[].class, mt.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, caller, site, name, mt);
            mh = MethodHandles.explicitCastArguments(mh, mt);

            site.setTarget(mh);
            return site;
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(mt.toString());
            throw new RuntimeException(sb.toString(), ex);
        }

    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class LinkageCell {

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        initTables();
    }

    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        resolvedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    private static MethodHandle bootstrapSiteHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(RandomToggle.class, "", bootstrapSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linked = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    private static MethodType bootstrapSiteType() {
        Class<?>[] ps = new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        MethodType mt = MethodType.methodType(CallSite.class, ps);
        return mt;
    }

    private static MethodType stringSiteType() {
        Class<?>[] ps = new Class[]{ int.class, long.class };
        MethodType mt = MethodType.methodType(String.class, ps);
        return mt;
    }
}
