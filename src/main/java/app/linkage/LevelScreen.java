package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class LevelScreen extends SegmentPanel
{

    private static final String[] names = new String[5];
    // Holds encoded entries until they are resolved to a class, field or method.
    private static final Object[] cache = new Object[5];
    static {
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }
    protected Account level;
    private boolean practice;
    protected JsonFieldReport data;
    private @Nullable Runnable onExit;
    public LevelScreen(Check overview, Account level, JsonFieldReport data)
    {
        this(overview, level, data, false);
    }

    public JsonFieldReport getData()
    {
        return data;
    }

    public boolean isPractice()
    {
        return practice;
    }

    public @Nullable Runnable getOnExit()
    {
        return onExit;
    }

    public void setOnExit(@Nullable Runnable onExit)
    {
        this.onExit = onExit;
    }

    public LevelScreen(Check overview, Account level, JsonFieldReport data, boolean practice)
    {
        super(overview);
        this.level = level;
        this.data = data;
        this.practice = practice;
        rebuildPanes();
    }

    @Override
    public void redrawHandle()
    {
        super.redrawHandle();
        handleBox.addChild(new ResizablePanel(0, 1.5));
        handleBox.addChild(new InsetBar(handleBox.getWidth(), 1, 0.5, 0, Palette.DIVIDER), handleBarText(876, 317801353132592L));
    }

    public Account getLevel()
    {
        return level;
    }

    @Override
    protected void rebuildPanes()
    {

        super.rebuildPanes();
        if(data == null)
        {
            return;
        }
        redrawParent();
        getContainer().setShowShadow(false);

        getContainer().addChild(
                new ResizablePanel(5, 0), containerSpacerText(867, 317801353132592L));
        ShadowPainter titleBar = new ShadowPainter(getContainer().getWidth(), 25);
        titleBar.setShowShadow(false);
        titleBar.getCaption().setText(titleBarText(868, 317801353132592L));
        getContainer().addChild(titleBar);
        titleBar.addChild(
                new ResizablePanel(5, 0), titleSpacerText(869, 317801353132592L));
        Label head = new Label(headText(870, 317801353132592L), 5, 5);
        TitleLabel levelName = new TitleLabel(level.getName(), levelNameText(871, 317801353132592L), titleBar.getWidth() - 5 * 2 - head.getWidth(), 1, Palette.TEXT, true);
        levelName.setWidth(levelName.getMinSize());
        levelName.setOffset(10);
        titleBar.addChild(levelName);
        head.setColor(Palette.LABEL);
        onLayout(titleBar);
        DeferredTask exit = new DeferredTask(exitText(872, 317801353132592L), 0.8, true, this, () -> {
            if(onExit != null)
                onExit.run();
        });
        exit.setFixed(true);
        exit.setWidth(titleBar.getWidth() - 2);
        getContainer().addChild(exit);
        getContainer().addChild(new ResizablePanel(0, 6));
        ShadowPainter body = new ShadowPainter(getContainer().getWidth(), getContainer().getHeight() - titleBar.getHeight());
        getContainer().addChild(body);
        body.setShowShadow(false);
        body.getCaption().setText(bodyText(873, 317801353132592L));
        List<JsonOverrideSet> overrides = data.getSortedEntries(false);
        LayoutElement startHandle;
        if(!practice || data.getRecordHandle() == null)
            body.addChild(startHandle = new Overlay(overrides.size()));
        else {
            startHandle = new ProgressTrack(data, body.getWidth(), false);
            ((ProgressTrack) startHandle).setGroup(ModuleRegistry.combatGroup);
            ((ProgressTrack) startHandle).setSource(data);
            body.addChild(startHandle);
        }
        ShadowPainter lessons = new ShadowPainter(body.getWidth(), body.getHeight() - startHandle.getHeight() - exit.getHeight());
        lessons.setShowShadow(false);
        lessons.setSpacer(createSpacer());
        lessons.setHeight(lessons.getHeight() - 6);
        lessons.getCaption().setText(lessonsText(874, 317801353132592L));
        for (JsonOverrideSet set : overrides) {
            DeferredTask task = new DeferredTask(set.getTitle(), 0.8, this, () -> addLesson(set));
            task.setFixed(true);
            task.setWidth(lessons.getWidth() - 4);
            lessons.addChild(task);
        }
        body.addChild(lessons);
    }

    protected void addLesson(JsonOverrideSet set)
    {
        redrawOutline();
        ShadowPainter segment = new ShadowPainter(frameBox.getWidth() - 5, 12);
        segment.getCaption().setText(lessonSegmentText(875, 317801353132592L));
        segment.setShowShadow(false);
        frameBox.addChild(segment);
        CaptionLabel title = new CaptionLabel(set.getTitle(), 1);
        title.setAltLayout(true);
        title.setColor(Palette.TEXT);
        segment.addChild(title);
        for (ValueTracker tracker : set.getItems().stream().sorted(((o1, o2) -> Boolean.compare(o1.isSynced(), o2.isSynced()))).collect(Collectors.toList())) {
            ValueNodeView view = new ValueNodeView(data, set, tracker);
            view.setWidth(frameBox.getWidth() - 5);
            view.setColor(Palette.HIGHLIGHT);
            frameBox.addChild(view);
        }
    }

    protected void addDivider()
    {
        getContainer().addChild(new ResizablePanel(5, 0));
        ShadowPainter column = new ShadowPainter(getContainer().getWidth() - 5, getContainer().getHeight());
        column.setShowShadow(false);
        column.getCaption().setText(dividerText(877, 317801353132592L));
        getContainer().addChild(column);
        column.addChild(new BlockShape(column.getWidth(), 20));
        column.addChild(new ResizablePanel(0, 2));
        column.addChild(new BlockShape(column.getWidth(), 15));
        column.addChild(new ResizablePanel(0, 3));
        column.addChild(new BlockShape(column.getWidth(), 15));
        column.addChild(new ResizablePanel(0, 2));
        column.addChild(new BlockShape(column.getWidth(), 110));
    }
    protected void onLayout(ShadowPainter r)
    {

    }

    private static String handleBarText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(1, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static String lessonSegmentText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(3, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static String containerSpacerText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(4, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static String titleBarText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(5, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static String titleSpacerText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(6, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static String headText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(7, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static String levelNameText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(8, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static String exitText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(9, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static String bodyText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(10, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static String lessonsText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(11, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static String dividerText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(12, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        if (names[index] != null)
            return index;
        Object target = cache[index];
        if (!(target instanceof String))
            return index;
        int temp;
        switch((int)(key >>> 42 & 63)){
            case 0: temp = 37; break;
            case 1: temp = 29; break;
            case 2: temp = 22; break;
            case 3: temp = 33; break;
            case 4: temp = 59; break;
            case 5: temp = 23; break;
            case 6: temp = 11; break;
            case 7: temp = 8; break;
            case 8: temp = 61; break;
            case 9: temp = 39; break;
            case 10: temp = 21; break;
            case 11: temp = 0; break;
            case 12: temp = 51; break;
            case 13: temp = 7; break;
            case 14: temp = 43; break;
            case 15: temp = 42; break;
            case 16: temp = 14; break;
            case 17: temp = 4; break;
            case 18: temp = 40; break;
            case 19: temp = 48; break;
            case 20: temp = 27; break;
            case 21: temp = 25; break;
            case 22: temp = 62; break;
            case 23: temp = 20; break;
            case 24: temp = 31; break;
            case 25: temp = 9; break;
            case 26: temp = 56; break;
            case 27: temp = 3; break;
            case 28: temp = 1; break;
            case 29: temp = 41; break;
            case 30: temp = 57; break;
            case 31: temp = 53; break;
            case 32: temp = 6; break;
            case 33: temp = 54; break;
            case 34: temp = 47; break;
            case 35: temp = 30; break;
            case 36: temp = 45; break;
            case 37: temp = 52; break;
            case 38: temp = 63; break;
            case 39: temp = 10; break;
            case 40: temp = 49; break;
            case 41: temp = 15; break;
            case 42: temp = 58; break;
            case 43: temp = 16; break;
            case 44: temp = 46; break;
            case 45: temp = 17; break;
            case 46: temp = 2; break;
            case 47: temp = 28; break;
            case 48: temp = 12; break;
            case 49: temp = 34; break;
            case 50: temp = 35; break;
            case 51: temp = 50; break;
            case 52: temp = 26; break;
            case 53: temp = 55; break;
            case 54: temp = 24; break;
            case 55: temp = 44; break;
            case 56: temp = 36; break;
            case 57: temp = 32; break;
            case 58: temp = 18; break;
            case 59: temp = 38; break;
            case 60: temp = 19; break;
            case 61: temp = 5; break;
            case 62: temp = 60; break;
            default: temp = 13;
        }
        int shift = temp;
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++){
            int value;
            if ((value = (int) ((key >>> (7 * (5 - i))) & 127) - shift) < 0)
                value += 128;
            keys[i] = value;
        }
        char[] chars = ((String)target).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value;
            if ((value = keys[i % keys.length]) == 0)
                break;
            chars[i] ^= value;
        }
        names[index] = new String(chars);
        return index;
    }

    private static Class<?> findClass(long key) {
        int index = decodeIndex(key);
        Object entry = cache[index];
        try {
            if (entry instanceof String) {
                Class<?> result = Class.forName(names[index]);
                cache[index] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) entry;
    }

    private static Method findMethod(long key) {
        int index = decodeIndex(key);
        if (!(cache[index] instanceof String))
            return (Method) cache[index];
        String spec = names[index];
        int end = spec.indexOf((int) 8);
        Class<?> owner = findClass(Long.parseLong(spec.substring(0, end), 36));
        String methodName = spec.substring(end + 1, end = spec.indexOf((int) 8, end + 1));
        int count = -1;
        int pos = end;
        do { count++; pos++; } while((pos = spec.indexOf((int) 8, pos)) > -1);
        Class<?>[] paramTypes = new Class<?>[count - 1];
        // The last encoded class is the return type.
        Class<?> returnType = null;
        int start = end + 1;
        for (int i = 0; i < count; i++) {
            pos = spec.indexOf((int) 8, start);
            returnType = findClass(Long.parseLong(spec.substring(start, pos), 36));
            if (i < paramTypes.length)
                paramTypes[i] = returnType;
            start = pos + 1;
        }
        Class<?> current = owner;
        do {
            Method method = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
            if (method != null) {
                cache[index] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                findClass(216945113220822L);
                break;
            }
        } while (true);
        current = owner;
        do {
            Class<?>[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method method;
                    if ((method = findInterfaceMethod(interfaces[i], methodName, returnType, paramTypes.length, paramTypes)) != null) {
                        cache[index] = method;
                        return method;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                current = findClass(216945113220822L);
            }
        } while (true);
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (count = 0; count < paramTypes.length; ) {
            message.append(paramTypes[count].getName());
            if (++count < paramTypes.length)
                message.append(", ");
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    private static Field findField(long key) {
        int index = decodeIndex(key);
        if (!(cache[index] instanceof String))
            return (Field) cache[index];
        String spec = names[index];
        int end = spec.indexOf((int) 8);
        Class<?> owner = findClass(Long.parseLong(spec.substring(0, end), 36));
        String fieldName = spec.substring(end + 1, end = spec.indexOf((int) 8, end + 1));
        Class<?> fieldType = findClass(Long.parseLong(spec.substring(end + 1), 36));
        Class<?> current = owner;
        do {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
                cache[index] = field;
                return field;
            }
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field found;
                    if ((found = findInterfaceField(interfaces[i], fieldName, fieldType)) != null) {
                        cache[index] = found;
                        return found;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                current = findClass(216945113220822L);
            }
        } while (true);
        StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(message.toString());
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] paramTypes) {
        methods:
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] actual;
                if ((actual = method.getParameterTypes()).length == count) {
                    for (int i = 0; i < count; i++) {
                        if (actual[i] != paramTypes[i]) {
                            continue methods;
                        }
                    }
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findInterfaceMethod(Class<?> type, String name, Class<?> returnType, int count, Class<?>[] paramTypes) {
        Method method;
        if ((method = findDeclaredMethod(type, name, returnType, count, paramTypes)) != null) {
            return method;
        }
        Class<?>[] interfaces;
        if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found;
                if ((found = findInterfaceMethod(interfaces[i], name, returnType, count, paramTypes)) != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    private static Field findInterfaceField(Class<?> type, String name, Class<?> fieldType) {
        Field field;
        if ((field = findDeclaredField(type, name, fieldType)) != null)
            return field;
        Class<?>[] interfaces;
        if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found;
                if ((found = findInterfaceField(interfaces[i], name, fieldType)) != null)
                    return found;
            }
        }
        return null;
    }

    // The first character of the name selects the kind of handle to look up.
    private static MethodHandle makeMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        MethodHandle handle;
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if (kind == (char) 252 || kind == (char) 116 || kind == (char) 90 || kind == (char) 217) {
                field = findField(key);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == (char) 252) {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == (char) 116) {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == (char) 90) {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = findMethod(key);
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == (char) 79) {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == (char) 98) {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append((field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Object linkSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = makeMethodHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T) e; }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(LevelScreen.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = LinkageCell.keep(2, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linked = LinkageCell.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decodeTextType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });}

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });}

    private static MethodType linkSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });}

    private static MethodHandle linkSiteHandle() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, MethodHandles.lookup().findStatic(LevelScreen.class, "", linkSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linked = LinkageCell.keep(0, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linked = LinkageCell.keep(0, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(linkSiteHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException(
                    (new StringBuilder()).toString() +
                            " : " + name + " : " + type.toString(), e);
        }
     }

    private static final class LinkageCell { static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(13);
        final Object value; final LinkageError error;
        LinkageCell(Object value, LinkageError error) { this.value=value; this.error=error; }
        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index,null,new LinkageCell(value,error)); return cells.get(index);
        }
        Object get() { if(error!=null) throw error; return value; }
        static Object constant(MethodHandle bootstrap,Object... args) {try {if(bootstrap.type().parameterCount()<2 || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));} catch(Error e) { throw e; } catch(Throwable t) { throw new BootstrapMethodError(t);}}
        static Object site(MethodHandle bootstrap,Object... args) { try { Object o = bootstrap.invokeWithArguments(args);if(!(o instanceof CallSite)) throw new ClassCastException(); if(!((CallSite)o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return o;} catch(Error e) { throw e; } catch(Throwable t) { throw new BootstrapMethodError(t); } }
        static LinkageError failure(ReflectiveOperationException e) {if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause(); LinkageError f = new IncompatibleClassChangeError(e.getMessage()); if(e instanceof IllegalAccessException) f=new IllegalAccessError(e.getMessage()); if(e instanceof NoSuchMethodException) f=new NoSuchMethodError(e.getMessage()); if(e instanceof NoSuchFieldException) f=new NoSuchFieldError(e.getMessage()); f.initCause(e.getCause()==null?e:e.getCause()); return f;}
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }

}
