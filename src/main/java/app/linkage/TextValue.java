/*
 * Holds an optional piece of text and, each time the text is set, derives from it either a
 * provider looked up by name or a value handle built from a symbol the launcher finds. Instances
 * come from JSON, from a pair of attributes through load, or from clone, and callers then query
 * them through matchesInfo, isValid and the getters. The static half of the class links members at
 * run time. Encoded descriptors in a five-slot cache are decoded by decodeIndex, resolved
 * reflectively into classes, methods and fields, and turned by createHandle into method handles
 * that bootstrap and runBootstrap install in mutable call sites. CallSiteLinkage keeps the linked
 * handles and call sites in an atomic array so that each is linked once.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

/**
 * The only state set directly is text, and it changes only through setText, which rebuilds source
 * and info at once.
 */
public class TextValue implements Cloneable {
    @Nullable
    private String text;
    /**
     * Marked transient so Java serialization and Gson's default field handling skip it; refresh
     * derives it from text.
     */
    @Nullable
    private transient Account2 source;
    /**
     * Also transient and derived by refresh. It is set only when no provider matched the text.
     */
    @Nullable
    private transient ValueHandle info;

    // Resolved classes, methods and fields, or their still encoded descriptors
    private static final Object[] cache = new Object[5];
    /**
     * Decoded descriptor text for each cache slot, filled by decodeIndex. A non-null entry means
     * the slot is already decoded.
     */
    private static final String[] strings = new String[5];

    static {
        // Must run before any resolve call, because decodeIndex and the resolvers read cache and
        // strings by slot.
        initCache();
    }

    @Nullable
    public ValueHandle getInfo() {
        return info;
    }
    /**
     * Turns an encoded key into a Method and caches it in the same slot, so later calls return the
     * cached Method at once.
     */
    private static Method resolveMethod(long info) {
        int i = decodeIndex(info);
        Object o = cache[i];
        if (o instanceof String) {
            String methodInfo = strings[i];
            // Parse owner class name
            int pos = 0;
            // Descriptor layout is owner key, name, then type keys, each ending in a backspace
            // character; owner and type keys are base-36 numbers that go to resolveClass.
            int delim = methodInfo.indexOf('\b');
            Class<?> ownerClass = resolveClass(Long.parseLong(methodInfo.substring(pos, delim), 36));
            pos = delim + 1;

            // Parse method name
            delim = methodInfo.indexOf('\b', pos);
            String methodName = methodInfo.substring(pos, delim);
            pos = delim + 1;

            // Count the type entries after the name; the last one is the return type
            int typeCount = -1;
            int temp = delim;
            do {
                typeCount++;
                temp++;
            } while ((temp = methodInfo.indexOf('\b', temp)) > -1);
            int paramCount = typeCount - 1;
            Class<?>[] paramTypes = new Class<?>[paramCount];

            // Parse parameter types
            Class<?> returnType = null;
            int index = 0;
            while (index < typeCount) {
                delim = methodInfo.indexOf('\b', pos);
                // Each entry is resolved into returnType, so after the loop returnType holds the
                // last entry; only the first paramCount entries are copied into paramTypes.
                returnType = resolveClass(Long.parseLong(methodInfo.substring(pos, delim), 36));
                if (index < paramCount) {
                    paramTypes[index] = returnType;
                }
                pos = delim + 1;
                ++index;
            }

            Class<?> classInMethod = ownerClass;

            Method method;
            // First pass: the declared methods of the owner and each superclass up to Object,
            // matched by name, exact return type and exact parameter types.
            do {
                if ((method = findMethod(classInMethod, methodName, returnType, paramCount, paramTypes)) != null) {
                    cache[i] = method;
                    return method;
                }
                if (classInMethod.getName().equals("java.lang.Object")) {
                    break;
                }
                classInMethod = classInMethod.getSuperclass();
                if (classInMethod == null) {
                    resolveClass(211459987436922L);
                    break;
                }
            } while (true);

            classInMethod = ownerClass;

            // Second pass: interfaces of each class in the same chain, each searched with its own
            // superinterfaces through findMethodInHierarchy.
            do {
                Class<?>[] interfaces = classInMethod.getInterfaces();
                if (interfaces != null) {
                    for (Class<?> methodx : interfaces) {
                        method = findMethodInHierarchy(methodx, methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            cache[i] = method;
                            return method;
                        }
                    }
                }
                if (classInMethod.getName().equals("java.lang.Object")) {
                    break;
                }
                classInMethod = classInMethod.getSuperclass();
                if (classInMethod == null) {
                    classInMethod = resolveClass(211459987436922L);
                }
            } while (true);

            // Reached only when both passes fail. The message shows the owner, return type, name
            // and parameter types that were sought.
            StringBuffer errorBuf = new StringBuffer();
            errorBuf.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int pi = 0;
            while (pi < paramCount) {
                errorBuf.append(paramTypes[pi].getName());
                if (++pi < paramCount) {
                    errorBuf.append(", ");
                }
            }
            errorBuf.append(')');
            throw new RuntimeException(errorBuf.toString());
        }
        return (Method) o;
    }

    /**
     * Looks only at fields declared by this exact class and requires the exact type, so a field
     * whose type is a subtype or supertype does not match. Returns null when nothing matches.
     */
    private static Field findField(Class<?> ownerClass, String fieldName, Class<?> returnType) {
        Field[] declaredFields = ownerClass.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equals(fieldName) && field.getType() == returnType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first search of a type and then of its interfaces, in the order getInterfaces returns
     * them; the first match wins.
     */
    private static Field findFieldInHierarchy(Class<?> startClass, String fieldName, Class<?> returnType) {
        Field field = findField(startClass, fieldName, returnType);
        if (field != null) {
            return field;
        }

        Class<?>[] interfaces = startClass.getInterfaces();
        if (interfaces != null) {
            Class<?>[] interfaceArray = interfaces;
            for (int i = 0; i < interfaceArray.length; i++) {
                Field fieldInHier = findFieldInHierarchy(interfaceArray[i], fieldName, returnType);
                if (fieldInHier != null) {
                    return fieldInHier;
                }
            }
        }
        return null;
    }

    /**
     * A match needs the same name, the identical return type and identical parameter types in the
     * same order. Overloads with a different arity are skipped before the types are compared.
     */
    private static Method findMethod(Class<?> ownerClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method[] methods = ownerClass.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class<?>[] paramTypeArray = method.getParameterTypes();
                if (paramTypeArray.length == paramCount) {
                    int i;
                    for (i = 0; i < paramCount; i++) {
                        if (paramTypeArray[i] != paramTypes[i]) {
                            break;
                        }
                    }
                    if (i >= paramCount) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like findFieldInHierarchy but for methods: the type itself comes first, then each interface
     * recursively.
     */
    private static Method findMethodInHierarchy(Class<?> startClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method method = findMethod(startClass, methodName, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }

        Class<?>[] interfaces = startClass.getInterfaces();
        if (interfaces != null) {
            Class<?>[] interfaceArray = interfaces;
            for (int i = 0; i < interfaceArray.length; i++) {
                Method methodInHier = findMethodInHierarchy(interfaceArray[i], methodName, returnType, paramCount, paramTypes);
                if (methodInHier != null) {
                    return methodInHier;
                }
            }
        }
        return null;
    }

    /**
     * Same caching as resolveMethod. The descriptor is owner key, name, then a type key that runs
     * to the end of the string with no terminator.
     */
    private static Field resolveField(long info) {
        int i = decodeIndex(info);
        Object o = cache[i];
        if (!(o instanceof String)) {
            return (Field) o;
        }
        String fieldInfo = strings[i];
        int pos = 0;
        int delim = fieldInfo.indexOf('\b');
        Class<?> ownerClass = resolveClass(Long.parseLong(fieldInfo.substring(pos, delim), 36));
        pos = delim + 1;

        delim = fieldInfo.indexOf('\b', pos);
        String fieldName = fieldInfo.substring(pos, delim);
        pos = delim + 1;
        Class<?> returnType = resolveClass(Long.parseLong(fieldInfo.substring(pos), 36));

        Class<?> classInField = ownerClass;
        Field field;
        // For each class from the owner up to Object, its own fields are checked before its
        // interfaces, and only then does the search move to the superclass.
        do {
            if ((field = findField(classInField, fieldName, returnType)) != null) {
                cache[i] = field;
                return field;
            }
            Class<?>[] interfaces = classInField.getInterfaces();
            if (interfaces != null) {
                for (int ii=0; ii<interfaces.length; ii++) {
                    Field fieldInHier = findFieldInHierarchy(interfaces[ii], fieldName, returnType);
                    if (fieldInHier != null) {
                        cache[i] = fieldInHier;
                        return fieldInHier;
                    }
                }
            }
            if (classInField.getName().equals("java.lang.Object")) {
                break;
            }
            classInField = classInField.getSuperclass();
            if (classInField == null) {
                classInField = resolveClass(211459987436922L);
            }
        } while (true);

        StringBuffer errorBuf = new StringBuffer();
        errorBuf.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(errorBuf.toString());
    }

    public boolean isTextNull() {
        return text == null;
    }
    /**
     * A null pair, or a pair with both sides null, clears the text. Otherwise the first element
     * wins, and the label of the second is used only when the first is null.
     */
    public void load(@Nullable Attributes<String, SymbolRef> attributes) {
        if (attributes == null) {
            setText((String) null);
        } else if (attributes.getFirst() != null || attributes.getSecond() != null) {
            if (attributes.getFirst() != null) {
                setText(attributes.getFirst());
            } else if (attributes.getSecond() != null) {
                setText(attributes.getSecond().getLabel());
            }
        } else {
            setText((String) null);
        }
    }

    public TextValue() {}

    /**
     * Runs on the first call through a call site. The trailing argument is the long key that names
     * the member. It links the handle, repoints the call site so later calls go straight to the
     * member, and then serves this first call by spreading the collected arguments back out.
     */
    private static Object runBootstrap(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] $args) {
        try {
            long args = (Long) $args[$args.length - 1];
            MethodHandle methodH = createHandle(caller, callSite, name, type, args);
            callSite.setTarget(MethodHandles.explicitCastArguments(methodH, type));
            // explicitCastArguments on the line above adapts the handle to the call site's exact
            // type, which setTarget requires.
            return methodH.asSpreader(Object[].class, $args.length).invoke($args);
        } catch (Throwable t) {
            // rethrow throws the original Throwable unchanged, so checked exceptions from the
            // target reach the caller without being wrapped.
            throw rethrow(t);
        }
    }

    @Nullable
    public String getSourceName() {
        return source != null ? source.getName() : null;
    }

    /**
     * Returns false when there is no text. A derived provider that accepts the handle matches at
     * once; otherwise an empty handle never matches, and a non-empty one matches when the
     * launcher's symbol for it has a label equal to the text. The text is compared as stored, not
     * in the trimmed lowercase form that refresh uses, and info must not be null.
     */
    public boolean matchesInfo(ValueHandle info) {
        final String text = this.text;
        if (text == null) {
            return false;
        }

        Account2 source = peekSource();
        if (source != null && source.accepts(info, info.getType())) {
            return true;
        }

        if (info.isEmptyValue()) {
            return false;
        }

        final SymbolRef x = AppController.current.getLauncher().lookup(info);
        return x != null && text.equals(x.getLabel());
    }

    /**
     * Slots 0, 2, 3 and 4 hold String values, which the resolvers treat as not yet resolved. Slot
     * 1 holds int.class already resolved, and because its strings entry is set, decodeIndex
     * returns it without decoding.
     */
    private static void initCache() {
        cache[0] = "";
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Clears both derived fields first, so blank or null text leaves neither set. The text is
     * trimmed and lowercased, so "  Foo " is looked up as "foo". A registered provider takes
     * priority; only if none is found is a symbol looked up and its value built into info.
     */
    private void refresh() {
        this.source = null;
        this.info = null;

        final String name = text != null ? text.trim().toLowerCase() : null;
        if (name == null || name.isEmpty()) {
            return;
        }

        this.source = ProviderRegistry.getByName(name);
        if (this.source != null) {
            this.info = null;
            return;
        }

        final SymbolRef x = AppController.current.getLauncher().findByName(name);
        if (x == null) {
            return;
        }

        this.info = x.buildValue();
        if (this.info == null) {
            return;
        }

        if (this.info.isEmptyValue()) {
            return;
        }
    }

    /**
     * Copies only the text; setText then rebuilds source and info for the copy rather than sharing
     * this instance's references.
     */
    @Override
    public TextValue clone() {
        final TextValue cloned = new TextValue();
        cloned.setText(this.text);
        return cloned;
    }

    /**
     * Calls Class.forName on the decoded name and stores the Class in the slot. Any failure
     * becomes a RuntimeException that carries only the exception's text, not the exception itself
     * as its cause.
     */
    private static Class resolveClass(long info) {
        int i = decodeIndex(info);
        Object o = cache[i];
        try {
            if (o instanceof String) {
                o = Class.forName(strings[i]);
                cache[i] = o;
                return (Class<?>)o;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) o;
    }

    /**
     * Gives Java null, not a Gson JSON null, when there is no text.
     */
    public JsonElement toJson() {
        return text != null ? new JsonPrimitive(text) : null;
    }

    @Nullable
    public Account2 getSource() {
        return this.source;
    }

    @Nullable
    private Account2 peekSource() {
        return this.source;
    }

    /**
     * A string primitive is taken as the text. An object supplies an array from one of its
     * members, and only the first element is used; an empty array leaves the text null. Any other
     * element type leaves the instance empty.
     */
    public TextValue(JsonElement element) {
        if (element instanceof JsonObject) {
            JsonArray texts = ((JsonObject)element).getAsJsonArray(stringSite(10210, 298431260304510L));
            int i = 0;
            if (i < texts.size()) {
                setText(texts.get(i).getAsString());
            }
        } else if (element instanceof JsonPrimitive) {
            setText(element.getAsString());
        }
    }

    /**
     * The first character of the descriptor selects the access kind. N, Y, c and the last field
     * code mean getter, setter, static getter and static setter; S means virtual, H means static,
     * and any other character means a special call with the declaring class as the caller.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, final String descriptor, MethodType methodType, long info) {
        char accessType = descriptor.charAt(0);
        final MethodHandle methodH;
        Field field = null;
        Method method = null;
        try {
            if (accessType == 'N' || accessType == 'Y' || accessType == 'c' || accessType == '\u00d2') {
                field = resolveField(info);
                Class<?> classInField = field.getDeclaringClass();
                String name = field.getName();
                Class<?> returnType = field.getType();
                if (accessType == 'N') {
                    methodH = lookup.findGetter(classInField, name, returnType);
                } else if (accessType == 'Y') {
                    methodH = lookup.findSetter(classInField, name, returnType);
                } else if (accessType == 'c') {
                    methodH = lookup.findStaticGetter(classInField, name, returnType);
                } else {
                    methodH = lookup.findStaticSetter(classInField, name, returnType);
                }
            } else {
                method = resolveMethod(info);
                Class<?> classInMethod = method.getDeclaringClass();
                String name = method.getName();
                MethodType returnType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (accessType == 'S') {
                    methodH = lookup.findVirtual(classInMethod, name, returnType);
                } else if (accessType == 'H') {
                    methodH = lookup.findStatic(classInMethod, name, returnType);
                } else {
                    methodH = lookup.findSpecial(classInMethod, name, returnType, classInMethod);

                }
            }
            // Call sites pass the member key as a trailing long that the member does not take, so
            // that argument is dropped from the handle.
            return MethodHandles.dropArguments(methodH, methodType.parameterCount()-1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the field or method that had been resolved when the lookup failed,
            // or null if resolution itself threw.
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The initial target is runBootstrap with the lookup, the call site, the name and the type
     * bound in, collecting the call's own arguments into an Object array; the first call therefore
     * links the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        final MethodHandle finalB;
        try {
            MethodHandle bootstrap = MethodHandles.insertArguments(
                    runBootstrapHandle().asCollector(Object[].class, type.parameterCount()),
                    0, caller, callSite, name, type);
            finalB = bootstrap;
            callSite.setTarget(MethodHandles.explicitCastArguments(finalB, type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(""+" : "+name+" : "+type.toString(), e);
        }
    }

    // Decodes the table entry selected by the top bits of the key in place and returns its index
    private static int decodeIndex(long info) {
        // The slot index is the key shifted right by 46 bits, taken as an int.
        int index = (int) (info>>>46);
        int checksum = 0;
        if (strings[index] != null) {
            return index;
        }
        Object o = cache[index];
        if (o instanceof String) {
            // Bits 42 to 47 of the key choose the base value from the table below.
            int data = (int) (info >>> 42 & 0x3FL);
            int key = 0;
            switch (data) {
                case  0 :  key =  39;  break;
                case  1 :  key =  50;  break;
                case  2 :  key =  42;  break;
                case  3 :  key =  29;  break;
                case  4 :  key =  61;  break;
                case  5 :  key =  45;  break;
                case  6 :  key =  13;  break;
                case  7 :  key =  56;  break;
                case  8 :  key =  46;  break;
                case  9 :  key =  62;  break;
                case 10 :  key =  8;  break;
                case 11 :  key =  0;  break;
                case 12 :  key =  63;  break;
                case 13 :  key =  16;  break;
                case 14 :  key =  23;  break;
                case 15 :  key =  60;  break;
                case 16 :  key =  30;  break;
                case 17 :  key =  41;  break;
                case 18 :  key =  2;  break;
                case 19 :  key =  31;  break;
                case 20 :  key =  7;  break;
                case 21 :  key =  37;  break;
                case 22 :  key =  59;  break;
                case 23 :  key =  3;  break;
                case 24 :  key =  15;  break;
                case 25 :  key =  35;  break;
                case 26 :  key =  20;  break;
                case 27 :  key =  43;  break;
                case 28 :  key =  47;  break;
                case 29 :  key =  34;  break;
                case 30 :  key =  9;  break;
                case 31 :  key =  32;  break;
                case 32 :  key =  52;  break;
                case 33 :  key =  33;  break;
                case 34 :  key =  53;  break;
                case 35 :  key =  40;  break;
                case 36 :  key =  36;  break;
                case 37 :  key =  21;  break;
                case 38 :  key =  4;  break;
                case 39 :  key =  11;  break;
                case 40 :  key =  44;  break;
                case 41 :  key =  19;  break;
                case 42 :  key =  12;  break;
                case 43 :  key =  17;  break;
                case 44 :  key =  55;  break;
                case 45 :  key =  5;  break;
                case 46 :  key =  14;  break;
                case 47 :  key =  58;  break;
                case 48 :  key =  54;  break;
                case 49 :  key =  24;  break;
                case 50 :  key =  26;  break;
                case 51 :  key =  48;  break;
                case 52 :  key =  18;  break;
                case 53 :  key =  38;  break;
                case 54 :  key =  10;  break;
                case 55 :  key =  27;  break;
                case 56 :  key =  22;  break;
                case 57 :  key =  51;  break;
                case 58 :  key =  57;  break;
                case 59 :  key =  49;  break;
                case 60 :  key =  1;  break;
                case 61 :  key =  6;  break;
                case 62 :  key =  28;  break;
                default:  key =  25;  break;
            }
            int tlen = 6;
            int[] keys = new int[tlen];
            int i = 0;
            while ( i < tlen ) {
                // Splits the low 42 bits into six 7-bit groups, most significant first, and
                // subtracts the base modulo 128. A group of 5 with a base of 39 gives 5 - 39 =
                // -34, plus 128, so 94.
                int tt = (int) (info>>>(7*(5-i))&0x7F);
                int k = tt - key;
                if (k < 0) {
                    k+=128;
                }
                keys[i] = k;
                i++;
            }
            String src = (String)o;
            int keylen = keys.length;
            char[] text = src.toCharArray();
            // XORs the characters with the six values in rotation. A value of 0 ends the pass and
            // leaves the remaining characters unchanged.
            for (int ix = 0; ix < text.length; ix++) {
                int kk = keys[ix%keylen];
                if (kk == checksum) {
                    break;
                }
                text[ix] ^= kk;
            }
            // Storing the result marks the slot as decoded, so the early return above skips this
            // work on later calls.
            strings[index] = new String(text);
        }
        return index;
    }

    @Nullable
    public String getText() {
        return text;
    }
    /**
     * True only when getSourceName yields null, info is null or an empty value, and text is
     * present.
     */
    public boolean isValid() {
        String sourceName = getSourceName();
        if (sourceName != null) {
            return false;
        }

        ValueHandle info = getInfo();
        if (info != null && !info.isEmptyValue()) {
            return false;
        }

        return text != null;
    }
    /**
     * The one place text changes, so the derived fields cannot fall out of step with it.
     */
    private void setText(@Nullable String text) {
        this.text = text;
        refresh();
    }

    /**
     * The unchecked cast makes the compiler accept a checked Throwable here; the declared
     * RuntimeException return lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Links the call site in cell 0 on first use and then calls its target with the index and key.
     * A LinkageError raised while linking is stored in the cell and thrown again on every later
     * call.
     */
    private static String stringSite(final int idx, final long func) {
        MethodHandle methH;
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()
                ), (LinkageError)null);
            }
            catch (LinkageError err) {
                link = CallSiteLinkage.keep(0, null, err);
            }
        }
        final CallSite callSite = (CallSite)link.get();
        try {
            methH = callSite.getTarget();
            return (String)methH.invokeExact(idx, func);
        }
        catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }
    /**
     * Looks up the bootstrap handle in cell 1 once. A reflective failure is stored as the matching
     * LinkageError from CallSiteLinkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        TextValue.class, "", bootstrapType()
                ), (LinkageError)null);
            }
            catch (ReflectiveOperationException err1) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err1));
            }
            catch (LinkageError err2) {
                link = CallSiteLinkage.keep(1, null, err2);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }
    /**
     * Same pattern as bootstrapHandle, for the runBootstrap handle in cell 2.
     */
    private static MethodHandle runBootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(
                        TextValue.class, "", runBootstrapType()
                ), (LinkageError)null);
            }
            catch (ReflectiveOperationException err1) {
                link = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(err1));
            }
            catch (LinkageError err2) {
                link = CallSiteLinkage.keep(2, null, err2);
            }
        }
        return (MethodHandle)link.get();
    }

    /**
     * Must match runBootstrap's parameters exactly, or findStatic fails.
     */
    private static MethodType runBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Holds either a linked value or the error that linking raised, so a failed link fails the
     * same way each time instead of being retried.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 holds the string call site, cell 1 the bootstrap handle and cell 2 the
         * runBootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps the first value stored, so when threads race, all of them read back
         * the same entry.
         */
        static CallSiteLinkage keep(final int idx, final Object value, final LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * Calls the bootstrap handle and requires a CallSite whose target type equals the
         * requested type, which is args[2]. Errors pass through; anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle target, final Object... args) {
            try {
                final Object result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. Passing the result through
         * identity on the class in args[2] checks that it has that type.
         */
        static Object constant(final MethodHandle target, final Object... args) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }
        /**
         * Throws the given Throwable unchanged, checked or not, using the same unchecked cast as
         * rethrow.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
