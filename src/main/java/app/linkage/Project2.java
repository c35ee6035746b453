/*
 * Project2 is a named project with a UUID and an ordered list of RuleSet pages. It can be written
 * to and rebuilt from Gson JSON, deep-cloned, and registered in AppController's registry lists.
 * Static helpers resolve fields, methods and classes from packed long keys. decodeEntry
 * XOR-decodes a table slot once, resolveClass, resolveField and resolveMethod parse that text and
 * cache the reflective result in resolvedCache, and resolveHandle turns it into a MethodHandle.
 * The stringSiteN helpers each link a CallSite once through a bootstrap handle kept in
 * CallSiteLinkage.cells, then call its target with an int and a long to get a String.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

/**
 * The name field and toDisplayString come from AbstractMatcher. clone() builds a new instance
 * through a constructor instead of Object.clone, so it never throws CloneNotSupportedException.
 */
public class Project2 extends AbstractMatcher implements Cloneable {
    /**
     * The uuid is never null once a constructor returns, because the two-argument constructor
     * substitutes a random UUID for null.
     */
    protected UUID uuid;
    /**
     * The pages keep insertion order and may contain duplicates. getPages hands out this same
     * list, so edits made by callers change this project.
     */
    private final List<RuleSet> pages = new ArrayList<>();

    /**
     * Each slot holds decoded text, or null until decodeEntry fills it. Slot 1 is filled ahead of
     * time by initStringTables.
     */
    private static final String[] stringTable = new String[5];
    /**
     * This field is still null when the static block runs, so the setter call there is skipped at
     * class initialization.
     */
    private static String[] bootstrapStrings;
    /**
     * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Field or
     * Method. Every instanceof String test below depends on this.
     */
    private static final Object[] resolvedCache = new Object[5];
    static {
        // Static initializers run in textual order, so both arrays already exist here. They must
        // be filled before any resolve call reads them.
        initStringTables();
        if (getBootstrapStrings() != null) setBootstrapStrings(new String[1]);
    }

    /**
     * The first char of opStr picks the kind of access, and encoded is resolved to the reflective
     * member. The resulting handle gains an ignored long parameter so it accepts the same
     * arguments as the call site.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite s, String opStr, MethodType methodType, long encoded) throws LinkageError {
        int opCode = opStr.charAt(0);
        Class<?> owner;
        String name;
        MethodType mt;
        MethodHandle handle;
        Field field = null;
        Method method = null;
        try {
            // Only these four codes take the field path; every other code is treated as a method.
            if (opCode == 194 /* GETFIELD */ || opCode == 223 /* PUTFIELD */ ||
                    opCode == 225 /* GETSTATIC */ || opCode == 90 /* PUTSTATIC */) {
                field = resolveField(encoded);
                owner = field.getDeclaringClass();
                name = field.getName();
                Class<?> fieldType = field.getType();
                // Instance getters and setters take the receiver as their first parameter; the
                // static ones do not.
                if (opCode == 194 /* GETFIELD */) handle = l.findGetter(owner, name, fieldType);
                else if (opCode == 223 /* PUTFIELD */) handle = l.findSetter(owner, name, fieldType);
                else if (opCode == 225 /* GETSTATIC */) handle = l.findStaticGetter(owner, name, fieldType);
                else handle = l.findStaticSetter(owner, name, fieldType);
            } else {
                method = resolveMethod(encoded);
                owner = method.getDeclaringClass();
                name = method.getName();
                // The type is rebuilt from the reflective Method, so the lookup matches that exact
                // signature.
                mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opCode == 76 /* INVOKEVIRTUAL */) handle = l.findVirtual(owner, name, mt);
                else if (opCode == 245 /* INVOKESTATIC */) handle = l.findStatic(owner, name, mt);
                else handle = l.findSpecial(owner, name, mt, owner);
            }
            // The long is inserted at the index of the site's last parameter. For a site type
            // (Object,int,long)Object the count is 3, so a long is added at index 2 and ignored.
            return MethodHandles.dropArguments(handle, methodType.parameterCount()-1, long.class);
        } catch (Exception x) {
            // The message joins the exception class, the member if it was resolved, and the
            // exception text. Only this text is kept, not the exception as a cause.
            StringBuilder sb = new StringBuilder();
            sb.append(x.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            sb.append(" : ").append(x.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * This runs on the first call through a linked site. It resolves the member, retargets the
     * site so later calls go straight to it, then performs this call.
     */
    private static Object linkInvoke(MethodHandles.Lookup l, MutableCallSite s, String opStr, MethodType methodType, Object[] args) throws LinkageError {
        try {
            // The last argument must be a boxed Long packed key; a cast failure is rethrown
            // unchanged.
            long bsm = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = resolveHandle(l, s, opStr, methodType, bsm);
            // The site is retargeted before invoking, so later calls skip resolution even if this
            // invocation throws.
            s.setTarget(MethodHandles.explicitCastArguments(handle, methodType));

            // The spreader needs the handle to take exactly args.length parameters, which holds
            // because of the long slot added in resolveHandle.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable th) { throw rethrow(th); }
    }

    // Decodes an XOR-encoded table entry once, using keys packed into the encoded value, and returns its index.
    private static int decodeEntry(long encoded) {
        // The bits from 46 upward give the slot. For example, a key whose value shifted right by
        // 46 is 3 selects slot 3.
        int stringIndex = (int) (encoded >>> 46);
        // An already decoded slot returns at once, so each slot is decoded only once.
        if (stringTable[stringIndex] != null) return stringIndex;

        Object entry = resolvedCache[stringIndex];
        // A slot holding a Class, Field or Method has nothing to decode.
        if (!(entry instanceof String)) return stringIndex;

        int shift = 0;
        // Bits 42 to 47 give a selector from 0 to 63. Each of 0 to 62 has a listed shift, and 63
        // takes the default.
        switch ((int) ((encoded >>> 42) & 63L)) {
            case 0: shift = 5; break;
            case 1: shift = 3; break;
            case 2: shift = 41; break;
            case 3: shift = 51; break;
            case 4: shift = 18; break;
            case 5: shift = 50; break;
            case 6: shift = 25; break;
            case 7: shift = 1; break;
            case 8: shift = 38; break;
            case 9: shift = 40; break;
            case 10: shift = 17; break;
            case 11: shift = 20; break;
            case 12: shift = 56; break;
            case 13: shift = 34; break;
            case 14: shift = 21; break;
            case 15: shift = 4; break;
            case 16: shift = 26; break;
            case 17: shift = 9; break;
            case 18: shift = 30; break;
            case 19: shift = 48; break;
            case 20: shift = 22; break;
            case 21: shift = 13; break;
            case 22: shift = 32; break;
            case 23: shift = 62; break;
            case 24: shift = 16; break;
            case 25: shift = 42; break;
            case 26: shift = 37; break;
            case 27: shift = 24; break;
            case 28: shift = 36; break;
            case 29: shift = 31; break;
            case 30: shift = 61; break;
            case 31: shift = 45; break;
            case 32: shift = 0; break;
            case 33: shift = 28; break;
            case 34: shift = 6; break;
            case 35: shift = 54; break;
            case 36: shift = 43; break;
            case 37: shift = 7; break;
            case 38: shift = 53; break;
            case 39: shift = 12; break;
            case 40: shift = 57; break;
            case 41: shift = 49; break;
            case 42: shift = 8; break;
            case 43: shift = 39; break;
            case 44: shift = 29; break;
            case 45: shift = 15; break;
            case 46: shift = 23; break;
            case 47: shift = 2; break;
            case 48: shift = 10; break;
            case 49: shift = 27; break;
            case 50: shift = 52; break;
            case 51: shift = 19; break;
            case 52: shift = 60; break;
            case 53: shift = 58; break;
            case 54: shift = 46; break;
            case 55: shift = 14; break;
            case 56: shift = 59; break;
            case 57: shift = 55; break;
            case 58: shift = 44; break;
            case 59: shift = 35; break;
            case 60: shift = 33; break;
            case 61: shift = 47; break;
            case 62: shift = 11; break;
            default: shift = 63; break;
        }

        // Six 7-bit fields are read from bits 35–41 down to bits 0–6, and the shift is subtracted
        // from each. A negative result wraps by 128, so a field of 10 with shift 25 gives -15,
        // which becomes 113.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int key = (int) ((encoded >>> (7 * (5 - i))) & 127L) - shift;
            if (key < 0) key = key + 128;
            keys[i] = key;
        }
        String encodedString = (String) entry;
        char[] decoded = encodedString.toCharArray();
        // Char i is XORed with keys[i % 6]. Decoding stops at the first zero key and leaves the
        // remaining chars as stored; if keys[2] is 0, only chars 0 and 1 change.
        for (int i = 0; i < decoded.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            decoded[i] = (char) (decoded[i] ^ key);
        }
        // resolvedCache still holds the String here, which tells the resolve methods the slot is
        // decoded but not yet resolved.
        stringTable[stringIndex] =  new String(decoded);
        return stringIndex;
    }

    /**
     * Builds a MutableCallSite whose first target gathers every call argument into an Object[]. It
     * passes that array, after l, the site, opStr and methodType, to the handle from
     * bootstrapHandle0, whose type matches linkInvoke's parameter list.
     */
    private static java.lang.invoke.CallSite bootstrap(MethodHandles.Lookup l, String opStr, MethodType methodType) throws LinkageError {
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(methodType);
        try {
            // asCollector packs all of the site's parameters into one array, then insertArguments
            // fixes the four leading values.
            MethodHandle mh = MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, methodType.parameterCount()), 0, l, site, opStr, methodType);
            // The collected handle returns Object, so explicitCastArguments adapts it to the
            // site's exact type.
            site.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
            return site;
        } catch (Exception x) {
            StringBuilder sb = new StringBuilder();
            // The message carries opStr and the site type, and the original exception is attached
            // as the cause.
            sb.append("").append(" : ").append(opStr).append(" : ");
            sb.append(methodType.toString());
            throw new RuntimeException(sb.toString(), x);
        }
    }

    public UUID getUuid() { return uuid; }

    public void setName(String name) { this.name = name; }

    /**
     * Searches owner's own methods, then each superinterface depth-first in getInterfaces order.
     * Superclasses are not searched here, and the result is null when nothing matches.
     */
    private static Method findMethodInHierarchy(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) return method;

        Class<?>[] iface = owner.getInterfaces();
        if (iface != null) for (int i = 0; i < iface.length; i++) {
            method = findMethodInHierarchy(iface[i], name, returnType, parameterCount, parameterTypes);
            if (method != null) return method;
        }
        return null;
    }

    /**
     * The pages are written in list order into a JSON array. The result has three properties: the
     * UUID as a string, the display name and that array.
     */
    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        JsonArray lo = new JsonArray();
        for (RuleSet po : pages)
            lo.add(po.toJson());
        // Each stringSiteN call has its own linkage cell, so each one links only on its first use.
        result.addProperty(stringSite0(9795, 316807563806790L), uuid.toString());
        result.addProperty(stringSite1(9796, 316807563806790L), toDisplayString());
        result.add(stringSite2(9797, 316807563806790L), lo);
        return result;
    }

    /**
     * The name property and the pages array must both be present. Gson returns null for a missing
     * member, and that null fails here.
     */
    public Project2(JsonObject document) {
        this(JsonFields.getUuid(document, Constants.text(9789)),document.get(Constants.text(9790)).getAsString());

        for (JsonElement element : document.getAsJsonArray(stringSite3(9791, 316807563806790L)))
            addPage(new RuleSet(element.getAsJsonObject()));
    }

    /**
     * A null uuid is replaced with a random one, so every instance ends up with an identity.
     */
    Project2(@Nullable UUID uuid, String name) {
        super(name);
        if (uuid != null) this.uuid = uuid;
        else this.uuid = UUID.randomUUID();
    }

    /**
     * The state is copied through the auth's JSON form, then the UUID read from it is replaced so
     * the new project gets a fresh identity.
     */
    public Project2(AnonymousAuth validAnonymous) {
        this(validAnonymous.toJson());
        uuid = UUID.randomUUID();
    }

    /**
     * Unlike the AnonymousAuth constructor, this keeps the same UUID. Each page is copied through
     * RuleSet.clone, so the two projects share no RuleSet objects.
     */
    @Override
    public Project2 clone() {
        Project2 result = new Project2(getUuid(), toDisplayString());
        for (RuleSet page : pages)
            result.addPage(page.clone());
        return result;
    }

    /**
     * Decodes the slot, and if it still holds a String, loads the class by that text and caches
     * the Class. Load failures become a RuntimeException carrying only their text.
     */
    private static Class resolveClass(long encoded) {
        Class resolved = null;
        int stringIndex = decodeEntry(encoded);
        Object entry = resolvedCache[stringIndex];
        try {
            if (entry instanceof String) {
                resolved = Class.forName(stringTable[stringIndex]);
                resolvedCache[stringIndex] = resolved;
                return resolved;
            }
        } catch (Exception x) { throw new RuntimeException(x.toString()); }
        // Any slot that is not a String is taken to be a Class already; slot 1 is preset this way.
        resolved = (Class) entry;
        return resolved;
    }

    @Override
    public List<RuleSet> getPages() { return pages; }

    /**
     * Wraps this project in a new AnonymousAuth and makes it the node's parent. It is added to the
     * primary list when the node is an IndexedRef, otherwise to the secondary list.
     */
    public AnonymousAuth visit(EntityNode entityNode) {
        AnonymousAuth auth = new AnonymousAuth(this);
        boolean asRemote = entityNode instanceof IndexedRef;
        try {
            entityNode.setParent(auth);
            if (asRemote) AppController.current.getRegistries().getPrimaryList().add(null, auth);
            else AppController.current.getRegistries().getSecondaryList().add(null, auth);
        } catch (RenderException x) {
            // wrapException returns its argument, so the RenderException is rethrown as it is.
            throw wrapException(x);
        }
        return auth;
    }

    /**
     * Same search order as findMethodInHierarchy, for fields: owner's own fields, then
     * superinterfaces depth-first, with null if nothing matches.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String name, Class<?> type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) return field;

        Class<?>[] iface = owner.getInterfaces();
        if (iface != null) for (int i = 0; i < iface.length; i++) {
            field = findFieldInHierarchy(iface[i], name, type);
            if (field != null) return field;
        }
        return null;
    }

    /**
     * List.remove(Object) removes only the first element equal to orphan, and does nothing if
     * there is none.
     */
    public void removePage(RuleSet orphan) { pages.remove(orphan); }

    /**
     * Starts with an empty name, which makeUniqueName then replaces.
     */
    public Project2(boolean asRemote) { this(null, ""); makeUniqueName(asRemote); }

    public void addPage(RuleSet ruleSet) { pages.add(ruleSet); }

    // Entries read "owner<8>name<8>type", with the classes as base-36 encoded keys.
    private static Field resolveField(long encoded) {
        int stringIndex = decodeEntry(encoded);
        Object entry = resolvedCache[stringIndex];

        Field resolved;
        if (entry instanceof String) {
            String str = stringTable[stringIndex];
            Field field = null;
            // Char code 8 separates the parts. Each class part is a base-36 number parsed to a
            // long key; for example "a" parses to 10.
            int next = str.indexOf(8), offset = next + 1;
            Class<?> declaring = resolveClass(Long.parseLong(str.substring(0, next), 36));
            next = str.indexOf(8, offset);
            String name = str.substring(offset, next);
            Class<?> type = resolveClass(Long.parseLong(str.substring(next + 1), 36));
            Class<?> owner = declaring;

            // At each level the walk searches the declared fields, then the interfaces
            // recursively, then moves to the superclass.
            do {
                field = findDeclaredField(owner, name, type);
                if (field != null) {
                    // The found Field replaces the String in its slot, so later calls skip this
                    // walk.
                    resolvedCache[stringIndex] = field;
                    return field;
                }
                Class<?>[] iface = owner.getInterfaces();
                if (iface != null) for (int i = 0; i < iface.length; i++) {
                    field = findFieldInHierarchy(iface[i], name, type);
                    if (field != null) {
                        resolvedCache[stringIndex] = field;
                        return field;
                    }
                }
                // The check comes after java.lang.Object has itself been searched, so its fields
                // are included before the walk gives up.
                if (owner.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(declaring.getName()).append(' ');
                    buffer.append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                owner = owner.getSuperclass();
                // When there is no superclass, the walk continues from the class resolved from a
                // fixed packed key.
                if (owner == null) owner = resolveClass(246683962115876L);
            } while (true);
        }
        resolved = (Field)entry;
        return resolved;
    }

    /**
     * Matches only fields declared directly on owner, with an equal name and the identical type
     * object.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type)
                return field;
        }
        return null;
    }

    /**
     * Returns the same exception object it is given.
     */
    private static RenderException wrapException(RenderException renderException) {return renderException;}

    /**
     * A match needs an equal name, the identical return type, the same parameter count and
     * identical parameter types in order. With parameterCount 0, the first loop pass returns the
     * method.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] parameterTypes0 = method.getParameterTypes();
                if (parameterTypes0.length == parameterCount) {
                    int i = 0;
                    do {
                        if (i >= parameterCount)
                            return method;
                        if (parameterTypes0[i] != parameterTypes[i])
                            break;

                        i++;
                    } while (true);
                }
            }
        }
        return null;
    }

    // Entries read "owner<8>name<8>param...<8>return<8>", with the classes as base-36 encoded keys.
    private static Method resolveMethod(long encoded) {
        int stringIndex = decodeEntry(encoded);
        Object entry = resolvedCache[stringIndex];

        Method resolved;
        if (entry instanceof String) {
            String str = stringTable[stringIndex];
            Method method = null;
            // Separators are found by indexOf(8), the same way as in resolveField.
            int next = str.indexOf(8), offset = next + 1;
            Class<?> clazz0 = resolveClass(Long.parseLong(str.substring(0, next), 36));
            next = str.indexOf(8, offset);
            String name = str.substring(offset, next);
            // Counts the separators after the name, which equals the number of class entries that
            // follow. For "O\bn\bP\bR\b" the loop finds the separators after P and after R, giving
            // 2: one parameter plus the return type.
            int delimiters = -1, end = next;
            do {
                delimiters++;
                end++;
                end = str.indexOf(8, end);
            } while (end > -1);

            Class<?>[] parameterType = new Class[delimiters - 1];
            Class<?> returnType = null;
            offset = next + 1;

            // Every entry is resolved in order. The last one is left as returnType, and the
            // earlier ones fill the parameter array.
            for (int i = 0; i < delimiters; i++) {
                next = str.indexOf(8, offset);
                returnType = resolveClass(Long.parseLong(str.substring(offset, next), 36));
                if (i < parameterType.length)
                    parameterType[i] = returnType;
                offset = next + 1;
            }

            Class<?> clazz = clazz0;
            // The first pass searches only owner and its superclasses by declared methods.
            do {
                method = findDeclaredMethod(clazz, name, returnType, parameterType.length, parameterType);
                if (method != null) {
                    resolvedCache[stringIndex] = method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object"))
                    break;
                clazz = clazz.getSuperclass();
                // For an owner with no superclass chain to java.lang.Object, such as an interface,
                // this pass ends here.
                if (clazz == null) {
                    resolveClass(246683962115876L);
                    break;
                }
            } while (true);

            // The second pass starts again from owner and searches the interfaces of each class
            // level, recursively.
            clazz = clazz0;
            do {
                Class<?>[] iface = clazz.getInterfaces();
                if (iface != null) for (int i = 0; i < iface.length; i++) {
                    method = findMethodInHierarchy(iface[i], name, returnType, parameterType.length, parameterType);
                    if (method != null) {
                        resolvedCache[stringIndex] = method;
                        return method;
                    }
                }
                if (clazz.getName().equals("java.lang.Object"))
                    break;
                clazz = clazz.getSuperclass();
                // As in resolveField, the walk falls back to the class from the fixed packed key
                // when there is no superclass.
                if (clazz == null) clazz = resolveClass(246683962115876L);
            } while (true);

            // The message lists the owner, the return type, the name and the parameter types,
            // separated by ", ".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(clazz0.getName()).append(' ');
            buffer.append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameterType.length; i++) {
                buffer.append(parameterType[i].getName());
                if (i + 1 < parameterType.length) buffer.append(", ");
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        resolved = (Method)entry;
        return resolved;

    }

    // Default name: prefix plus a counter raised for each matching name in the list.
    public void makeUniqueName(boolean asRemote) {
        try {
            // The prefix is one of two table strings, chosen by asRemote, followed by a shared
            // suffix.
            String prefix = asRemote ? stringSite4(9792, 316807563806790L) : stringSite5(9793, 316807563806790L);
            prefix += stringSite6(9794, 316807563806790L);
            int count = 1;
            // asRemote selects the secondary list here and the primary list otherwise.
            KeyList pages = asRemote ? AppController.current.getRegistries().getSecondaryList() : AppController.current.getRegistries().getPrimaryList();
            // There is one pass in list order, and count rises only when a name equals the current
            // candidate, ignoring case. With names "P1" and "P2" in that order and prefix "P", the
            // result is "P3".
            for (Project2 project : pages.getItems()) {
                if (project.toDisplayString().equalsIgnoreCase(prefix + count))
                    count++;
            }
            // This writes the inherited field directly rather than calling setName.
            name = prefix + count;
        } catch (RenderException x) { throw wrapException(x); }
    }

    /**
     * Each cell holds either a linked value or the LinkageError from linking it. The first value
     * stored wins, so racing threads see the same result, and a failure is rethrown on every later
     * use.
     */
    private static final class CallSiteLinkage {
        /**
         * Cells 0 and 2 hold bootstrap handles; cell 1 and cells 3 to 8 hold the seven string call
         * sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet stores only into an empty cell. The cell is read back afterward, so a
         * caller that loses the race gets the stored winner.
         */
        static CallSiteLinkage keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new CallSiteLinkage(value, error));
            return cells.get(n);
        }

        /**
         * A cached failure is thrown again here rather than repeating the linking.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals args[2], the requested MethodType. Errors pass through, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) { throw error; } catch (Throwable th) { throw new BootstrapMethodError(th); }
        }

        /**
         * Needs a bootstrap with at least two parameters and Lookup first. Its result is passed
         * through identity on the class in args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error error) { throw error; } catch (Throwable th) { throw new BootstrapMethodError(th); }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the later
         * instanceof checks override earlier ones, with IncompatibleClassChangeError as the
         * default.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError)
                return (LinkageError) x.getCause();

            LinkageError result = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) result = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException) result = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException) result = new NoSuchFieldError(x.getMessage());
            result.initCause((x.getCause() == null ? x : x.getCause()));
            return result;
        }

        /**
         * The unchecked cast lets any Throwable be thrown without wrapping it or declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T { throw (T) th; }
    }

    public static String[] getBootstrapStrings() { return bootstrapStrings; }

    public static void setBootstrapStrings(String[] ss) { bootstrapStrings = ss; }

    /**
     * Slot 1 is preset as resolved, so decodeEntry and resolveClass return it at once. The other
     * four slots get String entries, which mark them as not yet resolved.
     */
    private static void initStringTables() {
        resolvedCache[0]  = "";
        resolvedCache[1]  = int.class;
        stringTable[1]    = "java/lang/Integer";
        resolvedCache[2]  = "";
        resolvedCache[3]  = "";
        resolvedCache[4]  = "";
    }

    /**
     * Same unchecked rethrow as CallSiteLinkage.pass.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Looks up a static method of Project2 with bootstrapType0 once and caches it in cell 0. A
     * lookup failure is cached as a LinkageError and thrown on every call.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(Project2.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException caught) {
                link = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(caught));
            } catch (LinkageError linkageError) {
                link = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * This is the same parameter list and return type as linkInvoke.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] parameters;

        MethodType type;
        (parameters = new Class[5])[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    /**
     * Links once through cell 1. invokeExact needs the call's static types to be exactly
     * (int,long)String, which the cast and argument types supply. Its result is the first property
     * key in toJson.
     */
    private static String stringSite0(int i, long l) {
        CallSiteLinkage lnk = CallSiteLinkage.cells.get(1);
        if (lnk == null) {
            try {
                lnk = CallSiteLinkage.keep(1, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                lnk = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cached in cell 2, this handle has the standard bootstrap shape
     * (Lookup,String,MethodType)CallSite, which site() invokes.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(Project2.class, "", bootstrapType1()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                link = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                link = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] parameters;
        MethodType type;
        (parameters = new Class[3])[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;

        type = MethodType.methodType(CallSite.class, parameters);
        return type;
    }

    /**
     * site() compares this type with the returned target's type, so each string site's target must
     * take an int and a long and return String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters;
        (parameters = new Class[2])[0] = int.class;
        parameters[1] = long.class;

        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    /**
     * Uses cell 3 and supplies the display-name key in toJson.
     */
    private static String stringSite1(int i, long l) {
        CallSiteLinkage lnk = CallSiteLinkage.cells.get(3);
        if (lnk == null) {
            try {
                lnk = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                lnk = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Uses cell 4 and supplies the pages-array key in toJson.
     */
    private static String stringSite2(int i, long l) {
        CallSiteLinkage lnk = CallSiteLinkage.cells.get(4);
        if (lnk == null) {
            try {
                lnk = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                lnk = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Uses cell 5 and supplies the pages-array key read by the JSON constructor.
     */
    private static String stringSite3(int i, long l) {
        CallSiteLinkage lnk = CallSiteLinkage.cells.get(5);
        if (lnk == null) {
            try {
                lnk = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                lnk = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Uses cell 6 and supplies the prefix makeUniqueName uses when asRemote is true.
     */
    private static String stringSite4(int i, long l) {
        CallSiteLinkage lnk = CallSiteLinkage.cells.get(6);
        if (lnk == null) {
            try {
                lnk = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                lnk = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Uses cell 7 and supplies the prefix makeUniqueName uses when asRemote is false.
     */
    private static String stringSite5(int i, long l) {
        CallSiteLinkage lnk = CallSiteLinkage.cells.get(7);
        if (lnk == null) {
            try {
                lnk = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                lnk = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Uses cell 8 and supplies the suffix makeUniqueName appends to either prefix.
     */
    private static String stringSite6(int i, long l) {
        CallSiteLinkage lnk = CallSiteLinkage.cells.get(8);
        if (lnk == null) {
            try {
                lnk = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                lnk = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
}
