package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PresetManager {
    private static int[] keys;
    private static final String[] classNames;
    public BooleanSetting enabledSetting;
    public BooleanSetting visibleSetting;
    public BooleanSetting selectedOnly;
    public BooleanSetting autoSave;
    public HsbColorSetting colorSetting;
    private final Set<Setting2> presets = new HashSet<>();

    private static final Object[] cache;

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = PresetManager.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int index = 0; index < interfaces.length; ++index) {
                    method = PresetManager.findMethodInHierarchy(interfaces[index], name, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    public void refresh() {
        if (!Settings.getInstance().isDisabled()) {
            for (Object value : Settings.getInstance().getValues()) {
                new SourceAccessor(value).apply();
            }
        }

    }

    public Setting2 findPresetByName(String name) {
        for (Setting2 preset : presets) {
            if (preset.getName2().equalsIgnoreCase(name)) {
                return preset;
            }
        }

        return null;
    }

    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = PresetManager.findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int index = 0; index < interfaces.length; ++index) {
                    field = PresetManager.findFieldInHierarchy(interfaces[index], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    private static Class resolveClass(long key) {
        int index = PresetManager.decodeIndex(key);
        Object entry = cache[index];

        try {
            if (entry instanceof String) {
                entry = Class.forName(classNames[index]);
                cache[index] = entry;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) entry;
    }

    public boolean isPresetEnabled(ViewFloats view) {
        Setting2 preset = this.findPreset(view.getName());
        if (preset != null) {
            return preset.getEnabled();
        } else {
            return false;
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle collector = PresetManager.bootstrapHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(bound, type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }

        return site;
    }

    public boolean isEnabledFor(String name) {
        Setting2 preset = this.findPreset(name);
        return preset != null && preset.getEnabled();
    }

    public boolean isFriend(ViewFloats view) {
        return this.isPresetEnabled(view);
    }

    public boolean contains(ViewFloats view) {
        return this.isFriend(view);
    }

    public Setting2 findPreset(String name) {
        return this.lookupPreset(name, true);
    }

    public static void setKeys(int[] values) {
        keys = values;
    }

    public boolean hasPresetFor(ViewFloats view) {
        return this.containsName(view.getName());
    }

    public static int[] getKeys() {
        return keys;
    }

    public void removePreset(Setting2 preset) {
        this.presets.remove(preset);
        this.refresh();
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    // Decodes the table entry selected by the key in place and returns its index.
    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        if (classNames[index] != null) {
            return index;
        } else {
            Object entry = cache[index];
            if (!(entry instanceof String)) {
                return index;
            } else {
                int offset;
                switch ((int) (key >>> 42 & 63L)) {
                    case 0:
                        offset = 59;
                        break;
                    case 1:
                        offset = 19;
                        break;
                    case 2:
                        offset = 47;
                        break;
                    case 3:
                        offset = 15;
                        break;
                    case 4:
                        offset = 57;
                        break;
                    case 5:
                        offset = 49;
                        break;
                    case 6:
                        offset = 6;
                        break;
                    case 7:
                        offset = 62;
                        break;
                    case 8:
                        offset = 17;
                        break;
                    case 9:
                        offset = 0;
                        break;
                    case 10:
                        offset = 22;
                        break;
                    case 11:
                        offset = 33;
                        break;
                    case 12:
                        offset = 40;
                        break;
                    case 13:
                        offset = 48;
                        break;
                    case 14:
                        offset = 37;
                        break;
                    case 15:
                        offset = 25;
                        break;
                    case 16:
                        offset = 41;
                        break;
                    case 17:
                        offset = 39;
                        break;
                    case 18:
                        offset = 53;
                        break;
                    case 19:
                        offset = 26;
                        break;
                    case 20:
                        offset = 27;
                        break;
                    case 21:
                        offset = 45;
                        break;
                    case 22:
                        offset = 34;
                        break;
                    case 23:
                        offset = 14;
                        break;
                    case 24:
                        offset = 23;
                        break;
                    case 25:
                        offset = 42;
                        break;
                    case 26:
                        offset = 63;
                        break;
                    case 27:
                        offset = 56;
                        break;
                    case 28:
                        offset = 24;
                        break;
                    case 29:
                        offset = 36;
                        break;
                    case 30:
                        offset = 58;
                        break;
                    case 31:
                        offset = 4;
                        break;
                    case 32:
                        offset = 52;
                        break;
                    case 33:
                        offset = 38;
                        break;
                    case 34:
                        offset = 46;
                        break;
                    case 35:
                        offset = 29;
                        break;
                    case 36:
                        offset = 55;
                        break;
                    case 37:
                        offset = 10;
                        break;
                    case 38:
                        offset = 35;
                        break;
                    case 39:
                        offset = 16;
                        break;
                    case 40:
                        offset = 51;
                        break;
                    case 41:
                        offset = 3;
                        break;
                    case 42:
                        offset = 44;
                        break;
                    case 43:
                        offset = 28;
                        break;
                    case 44:
                        offset = 30;
                        break;
                    case 45:
                        offset = 31;
                        break;
                    case 46:
                        offset = 50;
                        break;
                    case 47:
                        offset = 13;
                        break;
                    case 48:
                        offset = 8;
                        break;
                    case 49:
                        offset = 9;
                        break;
                    case 50:
                        offset = 21;
                        break;
                    case 51:
                        offset = 18;
                        break;
                    case 52:
                        offset = 2;
                        break;
                    case 53:
                        offset = 61;
                        break;
                    case 54:
                        offset = 12;
                        break;
                    case 55:
                        offset = 7;
                        break;
                    case 56:
                        offset = 60;
                        break;
                    case 57:
                        offset = 11;
                        break;
                    case 58:
                        offset = 1;
                        break;
                    case 59:
                        offset = 32;
                        break;
                    case 60:
                        offset = 43;
                        break;
                    case 61:
                        offset = 5;
                        break;
                    case 62:
                        offset = 20;
                        break;
                    default:
                        offset = 54;
                }

                int[] mask = new int[6];

                for (int part = 0; part < 6; ++part) {
                    int value = (int) (key >>> 7 * (5 - part) & 127L) - offset;
                    if (value < 0) {
                        value += 128;
                    }

                    mask[part] = value;
                }

                char[] chars = ((String) entry).toCharArray();

                for (int position = 0; position < chars.length; ++position) {
                    int value = mask[position % mask.length];
                    if (value == 0) {
                        break;
                    }

                    chars[position] = (char) (chars[position] ^ value);
                }

                classNames[index] = new String(chars);
                return index;
            }
        }
    }

    // The decoded entry holds owner class key, field name and field type key, separated by '\b'.
    private static Field resolveField(long key) {
        int index = PresetManager.decodeIndex(key);
        Object entry = cache[index];
        if (entry instanceof String) {
            String descriptor = classNames[index];
            int nameStart = descriptor.indexOf(8);
            Class owner = PresetManager.resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            ++nameStart;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String fieldName = descriptor.substring(nameStart, nameEnd);
            ++nameEnd;
            Class fieldType = PresetManager.resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;

            while (true) {
                Field field = PresetManager.findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int position = 0; position < interfaces.length; ++position) {
                        field = PresetManager.findFieldInHierarchy(interfaces[position], fieldName, fieldType);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = PresetManager.resolveClass(240305576090659L);
                }
            }
        } else {
            return (Field) entry;
        }
    }

    public void addPreset(Setting2 preset) {
        Setting2 existing = this.findPresetByName(preset.getName2());
        if (existing != null) {
            this.presets.remove(existing);
        }

        this.presets.add(preset);
        this.refresh();
    }

    public PresetManager() {
        this.enabledSetting = BooleanSetting.create(this, PresetManager.stringSite0(8475, 339829903702839L), true);
        this.visibleSetting = BooleanSetting.create(this, PresetManager.stringSite1(8476, 339829903702839L), true);
        this.selectedOnly = BooleanSetting.create(this, PresetManager.stringSite2(8477, 339829903702839L), false, PresetManager.stringSite3(8478, 339829903702839L));
        this.autoSave = BooleanSetting.create(this, PresetManager.stringSite4(8479, 339829903702839L), true, PresetManager.stringSite5(8480, 339829903702839L));
        this.colorSetting = HsbColorSetting.fromColor(this, PresetManager.stringSite6(8481, 339829903702839L), new Color(244, 66, 66));
        this.selectedOnly.addHook((setting) -> {
            this.refresh();
        });
    }

    public void clearPresets() {
        this.getPresets().clear();
    }

    public JsonArray toJson() {
        JsonArray array = new JsonArray();

        for (Setting2 preset : this.getPresets()) {
            array.add(preset.toJson());
        }

        return array;
    }

    public boolean containsName(String name) {
        if (!this.enabledSetting.getCurrent()) {
            return false;
        } else {
            return this.findPresetByName(name) != null;
        }
    }

    public void togglePreset() {
        Node2 hit = Settings.getHitResult();
        if (!hit.isEmpty()) {
            Entity2 target = hit.getTarget();
            if (!target.isEmpty()) {
                if (target.isImmersedIn(Constants.AUTO_SAVE)) {
                    String name = (new SourceAccessor(target)).getName();
                    Setting2 preset = this.findPresetByName(name);
                    if (preset != null) {
                        this.removePreset(preset);
                    } else {
                        this.addPreset(new Setting2(name, name));
                    }

                }
            }
        }
    }

    public Setting2 lookupPreset(String name, boolean requireEnabled) {
        if (!this.enabledSetting.getCurrent() && requireEnabled) {
            return null;
        } else {
            return this.findPresetByName(name);
        }
    }

    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Links the call site to the resolved member; the last argument is the member key.
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = PresetManager.createHandle(lookup, site, name, type, (Long) arguments[arguments.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // The first character of the name selects the access kind: field getter, setter, static getter,
    // static setter, or a virtual, static or special method call.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            if (kind != 213 && kind != 248 && kind != 86 && kind != 65) {
                method = PresetManager.resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 90) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 209) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = PresetManager.resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 213) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 248) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 86) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    public void fromJson(JsonArray array) {
        if (array.size() != 0) {
            this.clearPresets();

            for (int index = 0; index < array.size(); ++index) {
                // Entries that fail to load are skipped.
                try {
                    JsonElement element = array.get(index);
                    if (element.isJsonObject()) {
                        if (!element.isJsonNull()) {
                            this.addPreset(Setting2.ofJson(element.getAsJsonObject()));
                        }
                    }
                } catch (Exception e) {
                }
            }

            ModuleManager2.getModule(ToggleItem.class).init();
        }
    }

    public Set<Setting2> getPresets() {
        return this.presets;
    }

    // The decoded entry holds owner class key, method name, parameter type keys and return type key,
    // separated by '\b'.
    private static Method resolveMethod(long key) {
        int index = PresetManager.decodeIndex(key);
        Object entry = cache[index];
        if (entry instanceof String) {
            String descriptor = classNames[index];
            int nameStart = descriptor.indexOf(8);
            Class owner = PresetManager.resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            ++nameStart;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String methodName = descriptor.substring(nameStart, nameEnd);
            int typeCount = -1;
            int searchFrom = nameEnd;

            do {
                ++typeCount;
                ++searchFrom;
            } while ((searchFrom = descriptor.indexOf(8, searchFrom)) > -1);

            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int typeStart = nameEnd + 1;

            for (int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                returnType = PresetManager.resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (typeIndex < parameterCount) {
                    parameterTypes[typeIndex] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            Class current = owner;

            while (true) {
                Method method = PresetManager.findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    PresetManager.resolveClass(240305576090659L);
                    break;
                }
            }

            current = owner;

            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int position = 0; position < interfaces.length; ++position) {
                        Method method = PresetManager.findMethodInHierarchy(interfaces[position], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = PresetManager.resolveClass(240305576090659L);
                }
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
            buffer.append(returnType.getName());
            buffer.append(' ').append(methodName).append('(');

            int position = 0;
            while (position < parameterCount) {
                buffer.append(parameterTypes[position].getName());
                if (++position < parameterCount) {
                    buffer.append(", ");
                }
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }

        return (Method) entry;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == parameterCount) {
                    int position = 0;
                    while (true) {
                        if (position >= parameterCount) {
                            return method;
                        }

                        if (actualTypes[position] != parameterTypes[position]) {
                            break;
                        }

                        ++position;
                    }
                }
            }
        }

        return null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle() {
        int cell = 0;
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(cell, MethodHandles.lookup().findStatic(PresetManager.class, "", PresetManager.bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(cell, (Object) null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(cell, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String stringSite0(int id, long key) {
        int cell = 1;
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(cell, CallLinkage.site(PresetManager.stringBootstrap(), MethodHandles.lookup(), "", PresetManager.stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(cell, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle stringBootstrap() {
        int cell = 2;
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(cell, MethodHandles.lookup().findStatic(PresetManager.class, "", PresetManager.stringBootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(cell, (Object) null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(cell, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int id, long key) {
        int cell = 3;
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(cell, CallLinkage.site(PresetManager.stringBootstrap(), MethodHandles.lookup(), "", PresetManager.stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(cell, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite2(int id, long key) {
        int cell = 4;
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(cell, CallLinkage.site(PresetManager.stringBootstrap(), MethodHandles.lookup(), "", PresetManager.stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(cell, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite3(int id, long key) {
        int cell = 5;
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(cell, CallLinkage.site(PresetManager.stringBootstrap(), MethodHandles.lookup(), "", PresetManager.stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(cell, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite4(int id, long key) {
        int cell = 6;
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(cell, CallLinkage.site(PresetManager.stringBootstrap(), MethodHandles.lookup(), "", PresetManager.stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(cell, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite5(int id, long key) {
        int cell = 7;
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(cell, CallLinkage.site(PresetManager.stringBootstrap(), MethodHandles.lookup(), "", PresetManager.stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(cell, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite6(int id, long key) {
        int cell = 8;
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(cell, CallLinkage.site(PresetManager.stringBootstrap(), MethodHandles.lookup(), "", PresetManager.stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(cell, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    static {
        classNames = new String[5];
        cache = new Object[5];
        initTables();
        if (getKeys() == null) {
            setKeys(new int[5]);
        }

    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (CallLinkage) null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
