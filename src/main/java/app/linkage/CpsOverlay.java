package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CpsOverlay extends Component2 {

    private static final String[] strings = new String[5];
    private static final Object[] resolvedCache = new Object[5];
    private static boolean flagged;
    private boolean enabled;

    static {
        initCache();
        if(!isClean()) setFlagged(true);
    }

    private final Queue<Long> rightClicks;
    private StatusPanel6 settings;
    private final Queue<Long> leftClicks = new LinkedList<>();
    private double scale;

    public CpsOverlay() {
        rightClicks = new LinkedList<>();
        enabled = false;
    }

    private static void initCache() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    public static boolean isClean() {
        return !isFlagged();
    }

    public static boolean isFlagged() {
        return flagged;
    }

    public static void setFlagged(boolean v) {
        flagged = v;
    }

    @Override
    public double getMarginX() {
        return 0;
    }

    @Override
    public double getMarginY() {
        return 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    @Override
    public void onEvent(Event event) {}

    @Override
    public void update() {
        render();
    }

    public void recordClick(int button) {
        switch(button) {
            case 0:
                leftClicks.add(System.currentTimeMillis() + 1000);
                break;
            case 1:
                rightClicks.add(System.currentTimeMillis() + 1000);
                break;
        }
    }

    public int pruneAndCount(Queue<Long> clicks) {
        long now = System.currentTimeMillis();
        while(!clicks.isEmpty() && clicks.peek() < now) {
            clicks.remove();
        }
        return clicks.size();
    }

    public int getCount(int button) {
        if(button == 0) return pruneAndCount(leftClicks);
        if(button == 1) return pruneAndCount(rightClicks);
        return 0;
    }

    public double getCountWidth() {
        TextRenderer o = getFont(0.65);
        return o.getWidth(pruneAndCount(leftClicks) + "");
    }

    public double getCountHeight() {
        TextRenderer o = getFont(0.65);
        return o.getHeight(pruneAndCount(leftClicks) + "");
    }


    @Override
    public void render() {
        if (settings != null) {
            drawOverlay();
        } else {
            drawCountsAbove();
        }
    }

    public void drawCountsAbove() {
        double cx = getX();
        double cy = getY();
        TextRenderer o = AppController.current.getMonitor().getFont(0.65);

        String left = pruneAndCount(leftClicks) + "";
        if(enabled) {
            o.drawString(left, cx - o.getWidth(left) / 2, cy - o.getHeight(left) / 2, Palette.textColor);
        } else {
            String right = pruneAndCount(rightClicks) + "";
            o.drawString(labelTextSite(1112, 319915724411887L), cx - o.getWidth(labelWidthSite(1113, 319915724411887L)) / 2,
                    cy + o.getHeight(labelHeightSite(1114, 319915724411887L)) / 2, Palette.textColor);
            o.drawString(left, cx - o.getWidth(leftOffsetLabelSite(1115, 319915724411887L))/2 - o.getWidth(left) - 2,
                    cy + o.getHeight(left)/2 + (o.getHeight(leftBaselineLabelSite(1116, 319915724411887L)) - o.getHeight(left))/2, Palette.textColor);
            o.drawString(right, cx + o.getWidth(rightOffsetLabelSite(1117, 319915724411887L))/2 + 2,
                    cy + o.getHeight(right)/2 + (o.getHeight(rightBaselineLabelSite(1118, 319915724411887L)) - o.getHeight(right))/2, Palette.textColor);
        }
    }

    private void drawOverlay() {
        double cx = getX();
        double cy = getY();
        TextRenderer o = AppController.current.getMonitor().getFont(1.0, false);

        String left = String.valueOf(pruneAndCount(leftClicks));
        String right = String.valueOf(pruneAndCount(rightClicks));
        if(enabled) {
            String label = overlayLabelSite(1111, 319915724411887L);
            double width = o.getWidth(left);
            double startX = cx + 11;
            double labelWidth = o.getWidth(label);
            double total = 10 + labelWidth + 1.5 + 8;

            if(settings.isCompactBackground()) {
                RenderUtils.drawFilledRect(getX(), getY(), total, 12, settings.dimColor(new Color(0,0,0, 100)));

                o.drawStringWithShadow(left, startX - width, cy + 2, settings.dimColor(Palette.textColor).getRGB());
                o.drawStringWithShadow(label, startX + 1.5, cy + 2, settings.dimColor(Palette.textColor).getRGB());
            } else {
                o.drawString(left, startX - width, cy + 2, settings.dimColor(Palette.textColor));
                o.drawString(label, startX + 1.5, cy + 2, settings.dimColor(Palette.textColor));
            }

        } else {
            if(!settings.isPanelHidden()) {
                RenderUtils.drawRoundedRectWithShadow(getX(), getY() + 2, getWidth(), 12, settings.dimColor(new Color(20,20,20, 180)), false, 1f, 1f, 3f,
                        new Color(0, 0, 0, 152));
            }

            RenderUtils.drawFilledRect(cx + getWidth() / 2, cy + 4, 1, 9, settings.dimColor(Palette.textColor));
            o.drawStringWithShadow(left, cx + 5, cy + 3, settings.dimColor(Palette.textColor).getRGB());
            o.drawStringWithShadow(right, cx + getWidth() - o.getWidth(right) - 5, cy + 3, settings.dimColor(Palette.textColor).getRGB());
        }
    }

    public CpsOverlay(StatusPanel6 settings) {
        this.rightClicks = new LinkedList<>();
        this.enabled = false;
        this.settings = settings;
    }

    // Decrypts the cached entry selected by the key in place and returns its index.
    private static int decodeIndex(long v) {
        int index = (int)(v >>> 46);
        if (strings[index] != null) {
            return index;
        }
        Object ref = resolvedCache[index];
        if (!(ref instanceof String)) {
            return index;
        }
        int key;
        switch ((int)((v >>> 42) & 63L)) {
            case 0:
                key = 44;
                break;
            case 1:
                key = 53;
                break;
            case 2:
                key = 27;
                break;
            case 3:
                key = 14;
                break;
            case 4:
                key = 23;
                break;
            case 5:
                key = 54;
                break;
            case 6:
                key = 25;
                break;
            case 7:
                key = 6;
                break;
            case 8:
                key = 51;
                break;
            case 9:
                key = 15;
                break;
            case 10:
                key = 26;
                break;
            case 11:
                key = 16;
                break;
            case 12:
                key = 47;
                break;
            case 13:
                key = 37;
                break;
            case 14:
                key = 63;
                break;
            case 15:
                key = 39;
                break;
            case 16:
                key = 55;
                break;
            case 17:
                key = 52;
                break;
            case 18:
                key = 32;
                break;
            case 19:
                key = 0;
                break;
            case 20:
                key = 24;
                break;
            case 21:
                key = 59;
                break;
            case 22:
                key = 36;
                break;
            case 23:
                key = 29;
                break;
            case 24:
                key = 22;
                break;
            case 25:
                key = 31;
                break;
            case 26:
                key = 3;
                break;
            case 27:
                key = 5;
                break;
            case 28:
                key = 40;
                break;
            case 29:
                key = 4;
                break;
            case 30:
                key = 28;
                break;
            case 31:
                key = 30;
                break;
            case 32:
                key = 50;
                break;
            case 33:
                key = 17;
                break;
            case 34:
                key = 60;
                break;
            case 35:
                key = 34;
                break;
            case 36:
                key = 58;
                break;
            case 37:
                key = 12;
                break;
            case 38:
                key = 38;
                break;
            case 39:
                key = 13;
                break;
            case 40:
                key = 2;
                break;
            case 41:
                key = 1;
                break;
            case 42:
                key = 61;
                break;
            case 43:
                key = 43;
                break;
            case 44:
                key = 19;
                break;
            case 45:
                key = 8;
                break;
            case 46:
                key = 62;
                break;
            case 47:
                key = 46;
                break;
            case 48:
                key = 11;
                break;
            case 49:
                key = 49;
                break;
            case 50:
                key = 33;
                break;
            case 51:
                key = 57;
                break;
            case 52:
                key = 56;
                break;
            case 53:
                key = 42;
                break;
            case 54:
                key = 41;
                break;
            case 55:
                key = 20;
                break;
            case 56:
                key = 10;
                break;
            case 57:
                key = 45;
                break;
            case 58:
                key = 9;
                break;
            case 59:
                key = 35;
                break;
            case 60:
                key = 21;
                break;
            case 61:
                key = 7;
                break;
            case 62:
                key = 18;
                break;
            default:
                key = 48;
                break;
        }
        int[] deltas = new int[6];
        for (int i = 0; i < deltas.length; i++) {
            int raw = (int)((v >>> (7 * (5 - i))) & 127L);
            int delta = raw - key;
            if (delta < 0) {
                delta += 128;
            }
            deltas[i] = delta;
        }
        char[] chars = String.valueOf(ref).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int delta = deltas[i % deltas.length];
            if (delta == 0) {
                break;
            }
            chars[i] = (char)(chars[i] ^ delta);
        }
        strings[index] = new String(chars);
        return index;
    }

    private static Class<?> resolveClass(long v) {
        int index = decodeIndex(v);
        Object ref = resolvedCache[index];
        if (ref instanceof String) {
            try {
                Class<?> clazz = Class.forName(strings[index]);
                resolvedCache[index] = clazz;
                return clazz;
            } catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        return (Class<?>)ref;
    }


    private static Method resolveMethod(long v) {
        int index = decodeIndex(v);
        Object ref = resolvedCache[index];
        if (ref instanceof String) {
            String s = strings[index];
            int p0 = s.indexOf('\b');
            long c = Long.parseLong(s.substring(0, p0), 36);
            Class<?> clazz = resolveClass(c);
            p0++;
            int p1 = s.indexOf('\b', p0);
            String name = s.substring(p0, p1);
            int paramCount = -1;
            p0 = p1;
            do {
                paramCount++;
                p0++;
            } while ((p0 = s.indexOf('\b', p0)) > -1);
            Class<?>[] params = new Class<?>[paramCount - 1];
            Class<?> ret = null;
            p0 = p1 + 1;
            for (int i = 0; i < paramCount; i++) {
                p1 = s.indexOf('\b', p0);
                c = Long.parseLong(s.substring(p0, p1), 36);
                ret = resolveClass(c);
                if (i < params.length) {
                    params[i] = ret;
                }
                p0 = p1 + 1;
            }
            Class<?> current = clazz;
            do {
                Method method = findDeclaredMethod(current, name, ret, params.length, params);
                if (method != null) {
                    resolvedCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(216150443881857L);
                    break;
                }
            } while (true);
            current = clazz;
            do {
                Class<?>[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    for (Class<?> iface : ifaces) {
                        Method method = findMethodInInterfaces(iface, name, ret, params.length, params);
                        if (method != null) {
                            resolvedCache[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(216150443881857L);
                }
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < params.length; i++) {
                sb.append(params[i].getName());
                if (i + 1 < params.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)ref;
    }

    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> ret, int paramCount, Class<?>[] params) {
        for (Method m : clazz.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != ret) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length != paramCount) continue;
            boolean ok = true;
            for (int i = 0; i < paramCount; i++) {
                if (p[i] == params[i]) continue;
                ok = false;
                break;
            }
            if (ok) {
                return m;
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class<?> iface, String name, Class<?> ret, int paramCount, Class<?>[] params) {
        Method m = findDeclaredMethod(iface, name, ret, paramCount, params);
        if (m != null) {
            return m;
        }
        Class<?>[] ifaces = iface.getInterfaces();
        if (ifaces != null) {
            for (Class<?> sub : ifaces) {
                Method found = findMethodInInterfaces(sub, name, ret, paramCount, params);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long v) {
        int index = decodeIndex(v);
        Object ref = resolvedCache[index];
        if (ref instanceof String) {
            String s = strings[index];
            int p0 = s.indexOf('\b');
            long c = Long.parseLong(s.substring(0, p0), 36);
            Class<?> clazz = resolveClass(c);
            p0++;
            int p1 = s.indexOf('\b', p0);
            String name = s.substring(p0, p1);
            p1++;
            c = Long.parseLong(s.substring(p1), 36);
            Class<?> type = resolveClass(c);
            Class<?> current = clazz;
            do {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    resolvedCache[index] = field;
                    return field;
                }
                Class<?>[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    for (Class<?> iface : ifaces) {
                        Field f = findFieldInInterfaces(iface, name, type);
                        if (f != null) {
                            resolvedCache[index] = f;
                            return f;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(216150443881857L);
                }
            } while (true);
        }
        return (Field)ref;
    }

    private static Field findDeclaredField(Class<?> clazz, String name, Class<?> type) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class<?> iface, String name, Class<?> type) {
        Field field = findDeclaredField(iface, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] ifaces = iface.getInterfaces();
        if (ifaces != null) {
            for (Class<?> sub : ifaces) {
                Field f = findFieldInInterfaces(sub, name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    // The first char of the descriptor selects the handle kind: field getters/setters
    // ('\u00c8', '\u00ce', static '\u00de', 'm'), otherwise virtual ('Z'), static ('k') or special methods.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        char kind = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00c8' && kind != '\u00ce' && kind != '\u00de' && kind != 'm') {
                method = resolveMethod(key);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'Z') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (kind == 'k') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == '\u00c8') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == '\u00ce') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == '\u00de') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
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

    // Links the call site on first use and invokes the resolved target; the last argument is the key.
    private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String labelTextSite(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(CpsOverlay.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static String labelWidthSite(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String labelHeightSite(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String leftOffsetLabelSite(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String leftBaselineLabelSite(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String rightOffsetLabelSite(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String rightBaselineLabelSite(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle invokeHandle() {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, MethodHandles.lookup().findStatic(CpsOverlay.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(8, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static String overlayLabelSite(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType invokeSiteType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(10);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle boot, Object ... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType expected = (MethodType)args[2];
                if (!((CallSite)result).getTarget().type().equals(expected)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object ... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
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
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
