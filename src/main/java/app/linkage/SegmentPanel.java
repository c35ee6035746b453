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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

/**
 Split pane whose second pane holds a frame box and, when auto layout is on,
 a handle box above it.
 */
public class SegmentPanel extends SplitPane {
    protected final Check parent;
    protected boolean autoLayout = true;
    protected ShadowPainter handleBox;
    protected ShadowPainter frameBox;
    @Nullable
    private DeferredTask overlay;
    @Nullable
    private ProxyWidget listener;
    @Nullable
    private CompletableFuture<?> pending;
    private static String label;

    public SegmentPanel(Check parent) {
        super(-1.0, -1.0, new ShadowPainter(-1.0, -1.0), new ShadowPainter(-1.0, -1.0));
        this.parent = parent;
        rebuildPanes();
    }

    /**
     Restyles and refreshes the frame box.
     */
    public void redrawOutline() {
        frameBox.getStyle().apply(outlineStyle(4567, 335577565064099L));
        frameBox.refresh();
    }

    protected void rebuildPanes() {
        setVisible(false);
        this.getFirstPane().clear();
        getFirstPane().setVisible(false);
        getSecondPane().clear();
        getSecondPane().setVisible(false);

        setWidth(parent.getWidth() - 5.0 * 4.0);
        setHeight(parent.getHeight() - parent.getHeader().getHeight() - 2.0 - 5.0 * 4.0 - 5.0);

        final ShadowPainter r = getSecondPane();
        getSecondPane().setAutoSize(false);
        getSecondPane().getStyle().apply(paneStyle(4564, 335577565064099L));
        getSecondPane().setFixedHeight(getSecondPane().getHeight());
        addPane(r, new Object[0]);
        this.handleBox = new ShadowPainter(r.getWidth(), 30.0);
        handleBox.getStyle().apply(handleStyle(4565, 335577565064099L));
        handleBox.setVisible(false);
        if (autoLayout)
            this.frameBox = new ShadowPainter(r.getWidth() - 1,
                    r.getHeight() - this.handleBox.getHeight());
        else
            this.frameBox = new ShadowPainter(r.getWidth() - 1, r.getHeight());

        frameBox.setFixedHeight(frameBox.getHeight() + 2);
        frameBox.setVisible(false);
        frameBox.setColor(Color.MAGENTA);
        r.addChild(frameBox, new Object[0]);

        if (autoLayout) {
            r.addChild(handleBox, new Object[0]);
            new InsetBar(handleBox.getWidth(), 1.0, 1.0, 0.0, Palette.BORDER).setFilled(false);
        }
    }

    public static void setLabel(String label) {
        SegmentPanel.label = label;
    }
    public static String getLabel() {
        return label;
    }
    public void setListener(@Nullable ProxyWidget listener) {
        this.listener = listener;
    }
    public @Nullable ProxyWidget getListener() {
        return listener;
    }
    public void setPending(@Nullable CompletableFuture<?> pending) {
        this.pending = pending;
    }
    public @Nullable CompletableFuture<?> getPending() {
        return pending;
    }
    /**
     Cancels the pending task unless it is missing, already cancelled or failed.
     */
    public void cancelPending() {
        CompletableFuture<?> pending = this.pending;
        if (pending != null && !pending.isCancelled() && !pending.isCompletedExceptionally()) {
            pending.cancel(true);
        }//end if
    }//cancelPending method
    /**
     Deselects the previous overlay before replacing it.
     */
    public void setOverlay(@Nullable DeferredTask overlay) {
        if (this.overlay != null) {
            this.overlay.setSelectedState(false);
        }//end if
       this.overlay = overlay;
    }
    public @Nullable DeferredTask getOverlay() {
        return overlay;
    }

    public void redrawHandle() {
        handleBox.getStyle().apply(handleRefreshStyle(4568, 335577565064099L));
        handleBox.setVisible(false);
        handleBox.refresh();
    }

    public void redrawParent() {
        getFirstPane().getStyle().apply(firstPaneStyle(4566, 335577565064099L));
        getFirstPane().setVisible(false);
        getFirstPane().refresh();
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells =
                new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                           != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(
                    thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null
                    ? thrown
                    : thrown.getCause());
            return error;
        }static <T extends Throwable> RuntimeException pass(Throwable thrown)
                                                                     throws T {
            throw (T) thrown;
        }
    }
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SegmentPanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }
    private static MethodHandle invokerHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, MethodHandles.lookup().findStatic(SegmentPanel.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(4, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, (Long) arguments[arguments.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable undeclared$) {
            throw rethrow(undeclared$);
        }
    }
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }
    /**
     Builds the handle for a call site; the first character of the kind selects
     field access (getter, setter, static getter, static setter) or the call style.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long token) {
        char code = kind.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle;
        try {
            if (code == 0x69 || code == 0xFD || code == 0xF5 || code == 0x4F) {
                field = resolveField(token);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> valueType = field.getType();
                if (code == 0x69) {
                    handle = lookup.findGetter(owner, name, valueType);
                } else if (code == 0xFD) {
                    handle = lookup.findSetter(owner, name, valueType);
                } else if (code == 0xF5) {
                    handle = lookup.findStaticGetter(owner, name, valueType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, valueType);
                }
            } else {
                method = resolveMethod(token);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType invoked = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (code == 0x6B) {
                    handle = lookup.findVirtual(owner, name, invoked);
                } else if (code == 0x4C) {
                    handle = lookup.findStatic(owner, name, invoked);
                } else {
                    handle = lookup.findSpecial(owner, name, invoked, owner);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append(" : ");
            builder.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            builder.append(" : ");
            builder.append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }
    private static final String[] strings;
    private static final Object[] resolved = new Object[5];
    private static void initStrings() {
        resolved[0] = "";
        resolved[1] = int.class;
        strings[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     Decodes the string slot selected by the token once and returns its index.
     */
    private static int decodeIndex(long token) {
        int index = (int) (token >>> 46);
        if (strings[index] == null) {
            Object payload = resolved[index];
            if (payload instanceof String) {
                int base;
                switch ((int) (token >>> 42 & 63)) {
                case 0: base = 11; break;
                case 1: base = 15; break;
                case 2: base = 53; break;
                case 3: base = 61; break;
                case 4: base = 43; break;
                case 5: base = 50; break;
                case 6: base = 35; break;
                case 7: base = 59; break;
                case 8: base = 40; break;
                case 9: base = 47; break;
                case 10: base = 30; break;
                case 11: base = 8; break;
                case 12: base = 37; break;
                case 13: base = 42; break;
                case 14: base = 12; break;
                case 15: base = 36; break;
                case 16: base = 49; break;
                case 17: base = 57; break;
                case 18: base = 5; break;
                case 19: base = 2; break;
                case 20: base = 31; break;
                case 21: base = 0; break;
                case 22: base = 22; break;
                case 23: base = 24; break;
                case 24: base = 17; break;
                case 25: base = 60; break;
                case 26: base = 18; break;
                case 27: base = 6; break;
                case 28: base = 63; break;
                case 29: base = 38; break;
                case 30: base = 62; break;
                case 31: base = 10; break;
                case 32: base = 48; break;
                case 33: base = 23; break;
                case 34: base = 46; break;
                case 35: base = 25; break;
                case 36: base = 19; break;
                case 37: base = 13; break;
                case 38: base = 44; break;
                case 39: base = 52; break;
                case 40: base = 4; break;
                case 41: base = 16; break;
                case 42: base = 34; break;
                case 43: base = 21; break;
                case 44: base = 41; break;
                case 45: base = 39; break;
                case 46: base = 29; break;
                case 47: base = 3; break;
                case 48: base = 56; break;
                case 49: base = 27; break;
                case 50: base = 32; break;
                case 51: base = 55; break;
                case 52: base = 28; break;
                case 53: base = 58; break;
                case 54: base = 26; break;
                case 55: base = 54; break;
                case 56: base = 45; break;
                case 57: base = 14; break;
                case 58: base = 9; break;
                case 59: base = 51; break;
                case 60: base = 20; break;
                case 61: base = 7; break;
                case 62: base = 1; break;
                default: base = 33; break;
            }
            int[] keys = new int[6];
            for (int i = 0, limit = keys.length, shift; i < limit; i++) {
                shift = (int) (token >>> 7 * (5 - i) & 127) - base;
                if (shift < 0) shift += 128;
                keys[i] = shift;
            }
            char[] chars = ((String) payload).toCharArray();
            for (int i = 0, shift; i < chars.length; i++) {
                shift = keys[i % keys.length];
                if (shift == 0) break;
                chars[i] ^= shift;
            }
            strings[index] = new String(chars);
            }
        }
        return index;
    }
    private static String outlineStyle(int site, long token) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, token);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String paneStyle(int site, long token) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, token);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String handleStyle(int site, long token) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, token);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String firstPaneStyle(int site, long token) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, token);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String handleRefreshStyle(int site, long token) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, token);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static Class resolveClass(long token) {
        Object p = null;
        int index = decodeIndex(token);
        p = resolved[index];
        try {
            if (p instanceof String) {
                Class found = Class.forName(strings[index]);
                resolved[index] = found;
                return found;
            }
        } catch (Exception e) {
            String mesg = "" + e.toString();
            throw new RuntimeException(mesg);
        }
        return (Class) p;
    }
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field f : owner.getDeclaredFields()) {
            if (!f.getName().equals(name)) continue;
            if (f.getType() == type) return f;
        }
        return null;
    }
    private static Field findFieldRecursive(Class owner, String name, Class type) {
        Field f = findDeclaredField(owner, name, type);
        if (f != null) return f;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldRecursive(interfaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }
    /**
     Resolves a field from its encoded owner, name and type, searching super
     classes and interfaces, and caches the result.
     */
    private static Field resolveField(long token) {
        int index = decodeIndex(token);
        Object p = resolved[index];
        if (p instanceof String) {
            String def = strings[(int) index];
            int at = def.indexOf('\b'), last;
            Class owner = resolveClass(Long.parseLong(def.substring(0, at), 36));
            last = at + 1;
            at = def.indexOf('\b', last);
            String fname = def.substring(last, at);
            last = at + 1;
            Class ftype = resolveClass(Long.parseLong(def.substring(last), 36));
            Class current = owner;
            while (true) {
                Field f = findDeclaredField(current, fname, ftype);
                if (f != null) {
                    resolved[index] = f;
                    return f;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findFieldRecursive(interfaces[i], fname, ftype);
                        if (f != null) {
                            resolved[index] = f;
                            return f;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer mesg = new StringBuffer();
                    mesg.append("NoSuchFieldException in ").append(owner.getName())
                        .append(' ').append(ftype.getName()).append(' ').append(fname);
                    throw new RuntimeException(mesg.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(276849022738054L);
                }
            }
        }
        return (Field) p;
    }
    private static Method findDeclaredMethod(Class owner, String name, Class rtype, int count, Class[] params) {
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != rtype) continue;
            Class[] params2 = m.getParameterTypes();
            if (params2.length != count) continue;
            int i = 0;
            while (i < count) {
                if (params2[i] != params[i]) break;
                i++;
            }
            if (i == count) return m;
        }
        return null;
    }
    private static Method findMethodRecursive(Class owner, String name, Class rtype, int count, Class[] params) {
        Method m = findDeclaredMethod(owner, name, rtype, count, params);
        if (m != null) return m;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodRecursive(interfaces[i], name, rtype, count, params);
                if (m != null) return m;
            }
        }
        return null;
    }
    /**
     Resolves a method from its encoded owner, name, parameter types and return
     type (the last entry), searching super classes first and then interfaces,
     and caches the result.
     */
    private static Method resolveMethod(long token) {
        int index = decodeIndex(token);
        Object p = resolved[index];
        if (p instanceof String) {
            String def = strings[(int) index];
            int at = def.indexOf('\b'), last;
            Class owner = resolveClass(Long.parseLong(def.substring(0, at), 36));
            last = at + 1;
            at = def.indexOf('\b', last);
            String mname = def.substring(last, at);
            int count = -1;
            int ptr = at;
            do {
                count++;
                ptr++;
            } while ((ptr = def.indexOf('\b', ptr)) > -1);
            int paramCount;
            Class[] params = new Class[paramCount = count - 1];
            Class rtype = null;
            last = at + 1;
            for (int j = 0; j < count; j++) {
                int next = def.indexOf('\b', last);
                rtype = resolveClass(Long.parseLong(def.substring(last, next), 36));
                if (j < paramCount) params[j] = rtype;
                last = next + 1;
            }
            Class current = owner;
            do {
                Method m = findDeclaredMethod(current, mname, rtype, paramCount, params);
                if (m != null) {
                    resolved[index] = m;
                    return m;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(276849022738054L);
                    break;
                }
            } while (true);
            current = owner;
            do {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method m = findMethodRecursive(interfaces[i], mname, rtype, paramCount, params);
                        if (m != null) {
                            resolved[index] = m;
                            return m;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(276849022738054L);
                }
            } while (true);
            StringBuffer mesg = new StringBuffer();
            mesg.append("NoSuchMethodException in ").append(owner.getName())
                .append(' ').append(rtype.getName())
                .append(' ').append(mname).append('(');
            int i = 0;
            while (i < paramCount) {
                mesg.append(params[i].getName());
                if (++i < paramCount) mesg.append(", ");
            }
            mesg.append(')');
            throw new RuntimeException(mesg.toString());
        }
        return (Method) p;
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        strings = new String[5];
        initStrings();
        if (getLabel() != null) {
            setLabel("");
        }
    }

}
