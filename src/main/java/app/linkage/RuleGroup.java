/*
 * Keeps a named, coloured group of FeatureFlag rules with a level, answers match and lookup
 * queries over the rule list, and saves or restores that list as JSON. The JSON keys come from
 * readString methods, each of which links a MutableCallSite on first use through bootstrap, whose
 * first call runs linkCall. linkCall then resolves a reflective member from a per-slot descriptor
 * through decodeIndex and the resolve methods, and rebinds the site. The two static caches and the
 * CallLinkage cells are shared by every instance, and each slot is resolved once and then reused.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RuleGroup extends DataSource<FeatureFlag, RuleGroup> {
    public static final Color GREEN = new Color(0, 0xAA, 0);
    public static final Color GRAY = new Color(0xAA, 0xAA, 0xAA);
    public static final Color RED = new Color(0xAA, 0, 0);

    /**
     * Holds the descriptor text for each slot once decodeIndex has produced it; slot 1 is set
     * directly by initCache.
     */
    private static final String[] stringCache;
    /**
     * Holds per-slot values. A String entry marks a slot that is not yet resolved, and a resolved
     * slot holds the Class, Field or Method itself. This initializer runs before the static block
     * below because static initializers run in textual order.
     */
    private static final Object[] valueCache = new Object[5];

    private final Color color;
    /**
     * A level of -1 makes addRule force each added rule's priority to -1; the createWith factories
     * always pass -1.
     */
    private final int level;

    static {
        stringCache = new String[5];
        initCache();
    }

    /**
     * The rules go both to the superclass constructor and, afterwards, into items(), so the
     * working list starts with the same entries. The private constructor alone does not fill
     * items(), which copy relies on.
     */
    public static RuleGroup create(Object parent, String name, String comment, Color color, int level, List<FeatureFlag> rules) {
        RuleGroup group = new RuleGroup(parent, name, comment, color, level, rules);
        group.items().addAll(rules);
        return group;
    }

    @Override
    public FeatureFlag createRule(String name, int priority) {
        FeatureFlag rule = new FeatureFlag(name, priority);
        return addRule(rule);
    }

    public int getLevel() {
        return this.level;
    }

    @Override
    public List<FeatureFlag> getRules() {
        // Returns a fresh ArrayList, so callers can change the result without touching the group's
        // own list.
        return new ArrayList<>(this.items());
    }

    /**
     * Any exception thrown by the list's remove is ignored, so a failing removal leaves the group
     * unchanged without telling the caller.
     */
    public void removeRule(FeatureFlag rule) {
        try {
            List<FeatureFlag> rules = this.items();
            rules.remove(rule);
        }
        catch (Exception e) {
        }
    }

    public boolean matchesFlag(ValueHandle element) {
        return this.matchesFlag(element, false);
    }

    /**
     * Inversion only decides the empty case. An empty group gives true when not inverted and false
     * when inverted. A non-empty group gives true as soon as one rule matches, whatever the flag.
     */
    public boolean matchesFlag(ValueHandle element, boolean inverted) {
        if (inverted && this.items().isEmpty()) {
            return false;
        }
        if (!inverted && this.items().isEmpty()) {
            return true;
        }
        for (FeatureFlag rule : this.items()) {
            if (!rule.matches(element)) continue;
            return true;
        }
        return false;
    }

    /**
     * Only rules that are on take part, and names are compared case-insensitively. The result is
     * true when no rule is on (an empty group included) or when an on-rule carries the name. It is
     * false when some on-rule exists but none carries the name. For example, [A on, B off] with
     * "b" gives false because A is on and differs, while B is skipped.
     */
    public boolean hasRule(String name) {
        boolean hasRule = true;
        for (FeatureFlag rule : this.items()) {
            if (!rule.isOn()) continue;
            if (rule.getName5().toLowerCase().equals(name.toLowerCase())) {
                return true;
            }
            hasRule = false;
        }
        return hasRule;
    }

    /**
     * Returns the first rule whose name equals the argument ignoring case, or null when none does.
     */
    public FeatureFlag findRule(String name) {
        for (FeatureFlag rule : this.items()) {
            if (!rule.getName5().toLowerCase().equals(name.toLowerCase())) continue;
            return rule;
        }
        return null;
    }

    /**
     * True only when no rule matches the element; an empty group therefore gives true.
     */
    public boolean matches(ValueHandle element) {
        for (FeatureFlag rule : this.items()) {
            if (!rule.matches(element)) continue;
            return false;
        }
        return true;
    }

    public boolean noRuleMatches(ValueHandle element) {
        return matches(element);
    }

    /**
     * Unlike matches, an empty group counts as a hit here, and otherwise any single matching rule
     * is enough.
     */
    public boolean anyRuleMatches(ValueHandle element) {
        if (this.items().isEmpty()) {
            return true;
        }
        for (FeatureFlag rule : this.items()) {
            if (!rule.matches(element)) continue;
            return true;
        }
        return false;
    }

    @Override
    public JsonObject toJson(boolean includeExtensions) {
        JsonObject json = this.toJsonBase();
        JsonArray rules = new JsonArray();
        for (FeatureFlag rule : this.items()) {
            rules.add(rule.toJson());
        }
        // The array of serialised rules is stored under a key produced by readString3.
        json.add(readString3(2724, 294517651650911L), rules);
        return json;
    }

    @Override
    public boolean fromJson(JsonObject json) {
        // Rules are only loaded when the name stored in the JSON equals this group's name ignoring
        // case; otherwise the superclass handles the object.
        if (json.get(readString0(2721, 294517651650911L)).getAsString().equalsIgnoreCase(this.getName())) {
            // A non-array value still returns true, but the current rules are kept untouched.
            if (!json.get(readString1(2722, 294517651650911L)).isJsonArray()) {
                return true;
            }
            JsonArray array = json.get(readString2(2723, 294517651650911L)).getAsJsonArray();
            // Iterates a copy because removeRule changes items() during the loop.
            for (FeatureFlag rule : new ArrayList<FeatureFlag>(this.items())) {
                this.removeRule(rule);
            }
            for (JsonElement element : array) {
                try {
                    FeatureFlag rule = new FeatureFlag("", -1);
                    rule.loadJson(element.getAsJsonObject());
                    // addRule is used so that a level of -1 still resets each loaded rule's
                    // priority.
                    this.addRule(rule);
                }
                catch (Exception exception) {
                    // entries that cannot be parsed are skipped
                }
            }
            return true;
        }
        return super.fromJson(json);
    }

    @Override
    public RuleGroup copy() {
        // Builds through the private constructor with a null parent and the saved rules, so
        // items() of the copy is not filled the way create fills it.
        return new RuleGroup(null, this.getName(), this.getDescription(), this.getColor(), this.getLevel(), this.savedItems());
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public void restoreDefaults() {
        // Passes a copy so that clearing the working list cannot also empty the source. It calls
        // the superclass version rather than the override below.
        super.replaceRules(new ArrayList<FeatureFlag>(this.savedItems()));
    }

    @Override
    public void setRules(List<FeatureFlag> rules) {
        super.setRules(rules);
    }

    private RuleGroup(Object parent, String name, String comment, Color color, int level, List<FeatureFlag> rules) {
        super(parent, name, comment, rules);
        this.color = color;
        this.level = level;
    }

    @Override
    public void replaceRules(List<FeatureFlag> rules) {
        // Clears before adding, so the argument must not be the items() list itself or it would
        // end up empty.
        super.items().clear();
        super.items().addAll(rules);
    }

    @Override
    public boolean sameRules() {
        List<FeatureFlag> items1 = this.items();
        List<FeatureFlag> items2 = this.savedItems();
        // The size check is a shortcut before the element-by-element equals comparison of the
        // working and saved lists.
        return items1.size() == items2.size() && items1.equals(items2);
    }

    public FeatureFlag addRule(FeatureFlag rule) {
        // The rule is appended before its priority is changed, so the instance stored in the list
        // is the same one returned to the caller.
        this.items().add(rule);
        if (this.level == -1) {
            rule.setPriority(-1);
        }
        return rule;
    }

    public Color getColor() {
        return this.color;
    }

    public static RuleGroup createWithRules(Object parent, String name, String comment, Color color, List<FeatureFlag> rules) {
        return RuleGroup.create(parent, name, comment, color, -1, rules);
    }

    public static RuleGroup createWithItems(Object parent, String name, String comment, Color color, FeatureFlag ... rules) {
        return RuleGroup.create(parent, name, comment, color, -1, Arrays.asList(rules));
    }

    /**
     * Slot 1 holds a Class rather than a String, so resolveClass returns Integer.TYPE for it
     * without calling Class.forName. The other slots hold Strings and therefore stay marked as
     * unresolved.
     */
    private static void initCache() {
        Object[] values = valueCache;
        values[0] = "";
        values[1] = Integer.TYPE;
        stringCache[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
        values[4] = "";
    }

    // Each readString method resolves its value through a lazily linked call site.
    private static String readString0(int root, long key) {
        // Cell 0 is this method's own cell; the four readString methods use cells 0, 2, 3 and 5,
        // while cells 1 and 4 hold the bootstrap and link handles.
        CallLinkage cached = CallLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError failure) {
                // A failed link is cached, so every later call rethrows the same LinkageError
                // through get instead of retrying.
                cached = CallLinkage.keep(0, null, failure);
            }
        }
        try {
            // The first call through the site runs linkCall, which rebinds the target; later calls
            // go straight to the resolved handle.
            return (String)((CallSite)cached.get()).getTarget().invokeExact(root, key);
        }
        catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String readString1(int root, long key) {
        CallLinkage cached = CallLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError failure) {
                cached = CallLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(root, key);
        }
        catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String readString2(int root, long key) {
        CallLinkage cached = CallLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError failure) {
                cached = CallLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(root, key);
        }
        catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String readString3(int root, long key) {
        CallLinkage cached = CallLinkage.cells.get(5);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError failure) {
                cached = CallLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(root, key);
        }
        catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    /**
     * Both the name and the exact field type must match; only fields declared by the owner itself
     * are searched, not inherited ones.
     */
    private static Field findField(Class<?> owner, String fieldName, Class<?> fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (!field.getName().equals(fieldName) || field.getType() != fieldType) continue;
            return field;
        }
        return null;
    }

    /**
     * Searches the owner first, then each of its interfaces depth-first, and returns the first hit
     * or null.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String fieldName, Class<?> fieldType) {
        Field field = RuleGroup.findField(owner, fieldName, fieldType);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = RuleGroup.findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                if (field == null) continue;
                return field;
            }
        }
        return null;
    }

    /**
     * Name, exact return type, parameter count and each parameter type must all match. A mismatch
     * at any position jumps to the next declared method through the labelled continue.
     */
    private static Method findMethod(Class<?> owner, String methodName, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        search:
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || method.getReturnType() != returnType) continue;
            Class<?>[] methodParameterTypes = method.getParameterTypes();
            if (methodParameterTypes.length != parameterCount) continue;
            for (int i = 0; i < parameterCount; ++i) {
                if (methodParameterTypes[i] == parameterTypes[i]) continue;
                continue search;
            }
            return method;
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class<?> owner, String methodName, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method method = RuleGroup.findMethod(owner, methodName, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                method = RuleGroup.findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                if (method == null) continue;
                return method;
            }
        }
        return null;
    }

    /**
     * On first use the slot's descriptor is loaded with Class.forName and the Class replaces the
     * String marker, so later calls return the cached Class.
     */
    private static Class<?> resolveClass(long cacheKey) {
        Class<?> type;
        int index = RuleGroup.decodeIndex(cacheKey);
        Object cached = valueCache[index];
        try {
            if (cached instanceof String) {
                type = Class.forName(stringCache[index]);
                valueCache[index] = type;
                return type;
            }
        }
        catch (Exception exception) {
            // Any loading failure is rethrown as an unchecked RuntimeException that carries only
            // the original exception's text.
            throw new RuntimeException(exception.toString());
        }
        type = (Class<?>)cached;
        return type;
    }

    private static Field resolveField(long cacheKey) {
        int index = RuleGroup.decodeIndex(cacheKey);
        Object cached = valueCache[index];
        if (!(cached instanceof String)) {
            return (Field)cached;
        }
        String descriptor = stringCache[index];
        // The descriptor is split on character code 8 into a base-36 owner key, a field name and a
        // base-36 field type key, and each key is resolved through resolveClass.
        int marker = descriptor.indexOf(8);
        Class<?> owner = RuleGroup.resolveClass(Long.parseLong(descriptor.substring(0, marker), 36));
        int nameStart = marker + 1;
        int nameEnd = descriptor.indexOf(8, nameStart);
        String fieldName = descriptor.substring(nameStart, nameEnd);
        Class<?> fieldType = RuleGroup.resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
        Class<?> searchOwner = owner;
        // Each round checks the current class, then its interfaces through findFieldInHierarchy,
        // then moves to the superclass. It stops after java.lang.Object has been checked.
        while (true) {
            Field field;
            if ((field = RuleGroup.findField(searchOwner, fieldName, fieldType)) != null) {
                valueCache[index] = field;
                return field;
            }
            Class<?>[] interfaces = searchOwner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((field = RuleGroup.findFieldInHierarchy(interfaces[i], fieldName, fieldType)) == null) continue;
                    valueCache[index] = field;
                    return field;
                }
            }
            if (searchOwner.getName().equals("java.lang.Object")) {
                break;
            }
            if ((searchOwner = searchOwner.getSuperclass()) != null) continue;
            // When a class has no superclass, the search continues from the class resolved for
            // this fixed key instead of ending.
            searchOwner = RuleGroup.resolveClass(237583464449024L);
        }
        StringBuffer error = new StringBuffer();
        error.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(error.toString());
    }

    private static Method resolveMethod(long cacheKey) {
        int index = RuleGroup.decodeIndex(cacheKey);
        Object cached = valueCache[index];
        if (!(cached instanceof String)) {
            return (Method)cached;
        }
        String descriptor = stringCache[index];
        // Uses the same layout as resolveField, except that each type segment after the name ends
        // in character code 8. The last segment is the return type and the ones before it are
        // parameters.
        int marker = descriptor.indexOf(8);
        Class<?> owner = RuleGroup.resolveClass(Long.parseLong(descriptor.substring(0, marker), 36));
        int nameStart = marker + 1;
        int nameEnd = descriptor.indexOf(8, nameStart);
        String methodName = descriptor.substring(nameStart, nameEnd);
        int parameterStart = nameEnd + 1;
        // counts the type segments, the return type included
        int parameterCount = -1;
        int parameterEnd = nameEnd;
        // For example, with two delimited segments after the name the loop ends with
        // parameterCount 2, which yields one parameter type and a return type.
        do {
            ++parameterCount;
            ++parameterEnd;
        } while ((parameterEnd = descriptor.indexOf(8, parameterEnd)) > -1);
        Class<?>[] parameterTypes = new Class[parameterCount - 1];
        Class<?> returnType = null;
        int typeStart = parameterStart;
        for (int j = 0; j < parameterCount; ++j) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = RuleGroup.resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (j < parameterCount - 1) {
                parameterTypes[j] = returnType;
            }
            typeStart = typeEnd + 1;
        }
        Method method;
        Class<?> searchOwner = owner;
        // The first pass walks only the superclass chain with findMethod, and the second pass
        // below checks the interfaces of each class in that chain.
        while (true) {
            if ((method = RuleGroup.findMethod(searchOwner, methodName, returnType, parameterTypes.length, parameterTypes)) != null) {
                valueCache[index] = method;
                return method;
            }
            if (searchOwner.getName().equals("java.lang.Object")) {
                break;
            }
            if ((searchOwner = searchOwner.getSuperclass()) == null) {
                RuleGroup.resolveClass(237583464449024L);
                break;
            }
        }
        searchOwner = owner;
        while (true) {
            Class<?>[] interfaces;
            if ((interfaces = searchOwner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((method = RuleGroup.findMethodInHierarchy(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes)) == null) continue;
                    valueCache[index] = method;
                    return method;
                }
            }
            if (searchOwner.getName().equals("java.lang.Object")) break;
            if ((searchOwner = searchOwner.getSuperclass()) != null) continue;
            searchOwner = RuleGroup.resolveClass(237583464449024L);
        }
        StringBuffer error = new StringBuffer();
        error.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < parameterTypes.length; ++i) {
            error.append(parameterTypes[i].getName());
            if (i + 1 >= parameterTypes.length) continue;
            error.append(", ");
        }
        error.append(')');
        throw new RuntimeException(error.toString());
    }

    private static Exception passThrough(Exception exception) {
        return exception;
    }

    private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite callSite, String operation, MethodType methodType, Object[] arguments) {
        try {
            // The call's last argument is the long cache key, so the rest of the argument list has
            // the shape the call site was typed with.
            long cacheKey = (Long)arguments[arguments.length - 1];
            MethodHandle target = RuleGroup.resolveHandle(lookup, callSite, operation, methodType, cacheKey);
            // Rebinding the site means resolution happens only on the first call; the cast adapts
            // the resolved handle to the site's exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
            // This first call is still completed here by spreading the collected arguments into
            // the resolved handle.
            return target.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // Binds lookup, site, name and type in front of linkCall and collects the call's own
            // arguments into an Object array. This makes the site's first target run the linking
            // step.
            MethodHandle baseHandle = MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(baseHandle, type));
            return callSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
    }

    // The first character of the operation selects the kind of member handle.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String operation, MethodType methodType, long cacheKey) {
        MethodHandle result;
        Field field = null;
        Method method = null;
        // The code selects getter, setter, static getter or static setter for 228, 210, 203 or
        // 201, virtual for 113, static for 109, and special otherwise.
        int index = operation.charAt(0);
        try {
            if (index == 228 || index == 210 || index == 203 || index == 201) {
                field = RuleGroup.resolveField(cacheKey);
                Class<?> owner2 = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> fieldType = field.getType();
                if (index == 228) {
                    result = lookup.findGetter(owner2, memberName, fieldType);
                } else if (index == 210) {
                    result = lookup.findSetter(owner2, memberName, fieldType);
                } else if (index == 203) {
                    result = lookup.findStaticGetter(owner2, memberName, fieldType);
                } else {
                    result = lookup.findStaticSetter(owner2, memberName, fieldType);
                }
            } else {
                method = RuleGroup.resolveMethod(cacheKey);
                Class<?> owner2 = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (index == 113) {
                    result = lookup.findVirtual(owner2, memberName, mt);
                } else if (index == 109) {
                    result = lookup.findStatic(owner2, memberName, mt);
                } else {
                    result = lookup.findSpecial(owner2, memberName, mt, owner2);
                }
            }
            // Adds a trailing ignored long parameter so the handle accepts the cache key that
            // every call site passes last.
            return MethodHandles.dropArguments(result, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            StringBuilder error = new StringBuilder();
            // The message names the field or method that was already resolved when the failure
            // happened, or " null " when neither was resolved.
            error.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(error.toString());
        }
    }

    // Decodes the cache slot held in the key and decrypts its descriptor on first use.
    private static int decodeIndex(long cacheKey) {
        // The top 18 bits of the key give the slot index, and bits 42 to 47 pick the offset from
        // the table below.
        int index = (int)(cacheKey >>> 46);
        // A slot whose descriptor is already present, such as slot 1, is returned without being
        // decoded again.
        if (stringCache[index] != null) {
            return index;
        }
        Object cached = valueCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int offset;
        switch ((int)(cacheKey >>> 42 & 0x3FL)) {
            case 0: offset = 33; break;
            case 1: offset = 23; break;
            case 2: offset = 28; break;
            case 3: offset = 6; break;
            case 4: offset = 7; break;
            case 5: offset = 29; break;
            case 6: offset = 9; break;
            case 7: offset = 26; break;
            case 8: offset = 55; break;
            case 9: offset = 47; break;
            case 10: offset = 54; break;
            case 11: offset = 38; break;
            case 12: offset = 25; break;
            case 13: offset = 50; break;
            case 14: offset = 59; break;
            case 15: offset = 41; break;
            case 16: offset = 36; break;
            case 17: offset = 16; break;
            case 18: offset = 22; break;
            case 19: offset = 31; break;
            case 20: offset = 12; break;
            case 21: offset = 21; break;
            case 22: offset = 44; break;
            case 23: offset = 27; break;
            case 24: offset = 45; break;
            case 25: offset = 10; break;
            case 26: offset = 19; break;
            case 27: offset = 14; break;
            case 28: offset = 39; break;
            case 29: offset = 52; break;
            case 30: offset = 40; break;
            case 31: offset = 37; break;
            case 32: offset = 49; break;
            case 33: offset = 3; break;
            case 34: offset = 56; break;
            case 35: offset = 53; break;
            case 36: offset = 24; break;
            case 37: offset = 48; break;
            case 38: offset = 18; break;
            case 39: offset = 13; break;
            case 40: offset = 63; break;
            case 41: offset = 4; break;
            case 42: offset = 62; break;
            case 43: offset = 35; break;
            case 44: offset = 61; break;
            case 45: offset = 43; break;
            case 46: offset = 46; break;
            case 47: offset = 57; break;
            case 48: offset = 32; break;
            case 49: offset = 51; break;
            case 50: offset = 60; break;
            case 51: offset = 58; break;
            case 52: offset = 0; break;
            case 53: offset = 34; break;
            case 54: offset = 1; break;
            case 55: offset = 15; break;
            case 56: offset = 5; break;
            case 57: offset = 42; break;
            case 58: offset = 17; break;
            case 59: offset = 11; break;
            case 60: offset = 2; break;
            case 61: offset = 8; break;
            case 62: offset = 20; break;
            default: offset = 30; break;
        }
        int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Each of the low six 7-bit groups minus the offset, wrapped into 0 to 127, becomes
            // one XOR key. For example, a group of 5 with offset 33 gives 5 - 33 = -28, and adding
            // 128 makes 100.
            int key = (int)(cacheKey >>> 7 * (5 - i) & 0x7FL) - offset;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String)cached).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // The six keys repeat over the characters, and the first zero key stops decoding,
            // which leaves the remaining characters unchanged.
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] ^= key;
        }
        stringCache[index] = new String(chars);
        return index;
    }

    /**
     * The handle is looked up once and cached in cell 1; a lookup failure is converted to a
     * LinkageError and cached as well.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cached = CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                MethodHandle result = MethodHandles.lookup().findStatic(RuleGroup.class, "", bootstrapType());
                cached = CallLinkage.keep(1, result, null);
            }
            catch (ReflectiveOperationException failure) {
                cached = CallLinkage.keep(1, null, CallLinkage.failure(failure));
            }
            catch (LinkageError failure) {
                cached = CallLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle)cached.get();
    }

    /**
     * Caches the handle to the linking method in cell 4, in the same way as bootstrapHandle.
     */
    private static MethodHandle linkHandle() {
        CallLinkage cached = CallLinkage.cells.get(4);
        if (cached == null) {
            try {
                MethodHandle result = MethodHandles.lookup().findStatic(RuleGroup.class, "", linkSiteType());
                cached = CallLinkage.keep(4, result, null);
            }
            catch (ReflectiveOperationException failure) {
                cached = CallLinkage.keep(4, null, CallLinkage.failure(failure));
            }
            catch (LinkageError failure) {
                cached = CallLinkage.keep(4, null, failure);
            }
        }
        return (MethodHandle)cached.get();
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static MethodType linkSiteType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Each cell of the shared array holds either a value or the LinkageError from the first
     * attempt to compute it.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into a cell takes effect, so threads that race here all return
            // the same cached entry.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap-style factory and rejects a result that is not a CallSite, or whose
         * target type differs from the MethodType passed third. Checked failures are wrapped in
         * BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle factory, Object ... arguments) {
            try {
                Object result = factory.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle factory, Object ... arguments) {
            try {
                // The factory must take at least two parameters with a Lookup first; its result is
                // then passed through an identity handle for the class given as the third
                // argument.
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(factory.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching Errors, and
         * anything else maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
