/*
 * Keeps one layer entry per owner name and records a load node and a store node for it, then
 * serves names and instruction lists to callers through the Generator interface. visitBlock either
 * creates a new LayerEntry or attaches to the block's existing layers whose className equals the
 * owner, appending to primaryList and secondaryList. The static half links call sites lazily:
 * bootstrap installs a target that calls dispatch on first use, which resolves a Field or Method
 * from a token and rebinds the site. Resolution goes through decodeCell, resolveClass,
 * resolveField and resolveMethod, which replace each string slot of cache with the resolved Class,
 * Field or Method so each slot is resolved once. Linkage stores each lazily built handle or call
 * site, or the error that building it raised, in a shared array.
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
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The getters read state that only bindClass, setClassName, the constructor and visitBlock write,
 * so their results depend on which of those ran first.
 */
public class TypeRef implements Generator
{
    /**
     * Null until setClassName stores a converted runtime class name.
     */
    private String className;
    /**
     * Set by visitBlock, either to the derived name of a newly created entry or to the memberName
     * of a matching layer; getBoundName falls back to it.
     */
    protected String fallbackName;
    /**
     * Fixed at construction; visitBlock compares it with equals against a decoded text and against
     * each layer's className, so it must not be null.
     */
    private String ownerName;
    /**
     * When non-null it takes precedence over fallbackName in getBoundName.
     */
    private String boundName;
    /**
     * The layer created or last matched by visitBlock; assignEntry writes the symbol into it.
     */
    protected LayerEntry currentEntry;
    /**
     * Becomes true only inside setClassName and is never reset.
     */
    private boolean nameSet;
    /**
     * Receives one load node per visitBlock match, built from the layer's memberName and index.
     */
    protected InsnList primaryList;
    /**
     * Receives the store node paired with each load node in primaryList, in the same order.
     */
    protected InsnList secondaryList;
    /**
     * The node most recently appended to primaryList.
     */
    protected ScaledNode fieldHandle;
    /**
     * The node most recently appended to secondaryList.
     */
    protected ScaledNode ownHandle;
    /**
     * Static and shared by every instance; written by setFlags and the static initializer, read by
     * checkState.
     */
    private static int flags;
    
    @Override
    public InsnList getPrimaryList() {
        return this.primaryList;
    }
    
    @Override
    public InsnList getSecondaryList() {
        return this.secondaryList;
    }
    
    /**
     * True only after setClassName has been called on this instance.
     */
    @Override
    public boolean isNamed() {
        return this.nameSet;
    }
    
    @Override
    public String getClassName() {
        return this.className;
    }
    
    /**
     * Prefers the class bound by bindClass; without it the result is whatever visitBlock stored,
     * and null if visitBlock has not matched or created a layer yet.
     */
    @Override
    public String getBoundName() {
        if (this.boundName != null) {
            return this.boundName;
        }
        return this.fallbackName;
    }
    
    /**
     * Stores the descriptor computed by ClassIds and returns this so calls can be chained.
     */
    public TypeRef bindClass(final Class<?> clazz) {
        this.boundName = ClassIds.descriptorOf(clazz);
        return this;
    }
    
    /**
     * Marks the name as set and returns this; value must not be null because its runtime name is
     * read directly.
     */
    @Override
    public Generator setClassName(final Class<?> value) {
        this.nameSet = true;
        // Replaces every occurrence of the text from decodeText0 with the text from decodeText1 in
        // the class name; both texts come from lazily linked call sites.
        this.className = value.getName().replace(decodeText0(9325, 306726617874593L), decodeText1(9326, 306726617874593L));
        return this;
    }
    
    /**
     * Both instruction lists start empty and boundName starts null, so getBoundName returns
     * fallbackName until bindClass runs.
     */
    public TypeRef(final String owner) {
        this.primaryList = new InsnList();
        this.secondaryList = new InsnList();
        this.boundName = null;
        this.ownerName = owner;
    }
    
    /**
     * The first branch runs only when the owner matches one decoded text and the block has no
     * layers yet; once it adds an entry, a later visit of the same block takes the matching branch
     * instead.
     */
    @Override
    public void visitBlock(final ClassModel classModel, final Block2 block) {
        if (this.ownerName.equals(decodeText2(9321, 306726617874593L)) && block.layers.size() == 0) {
            // The derived name wraps classModel.name between two decoded texts and also becomes
            // fallbackName.
            final String derivedName = decodeText3(9322, 306726617874593L) + classModel.name + decodeText4(9323, 306726617874593L);
            Symbol headerSymbol = null;
            Symbol trailerSymbol = null;
            // Finds the first Symbol as header and the last Symbol as trailer. For [A, S1, B] the
            // header is S1; the iterator runs to the end, then walks back past B and stops at S1,
            // so trailer equals header. For [S1] alone the inner loop never runs and trailer stays
            // null; with no Symbol both stay null.
            final ListIterator it = block.attributes.iterator();
            boolean searching = true;
            while (it.hasNext() && searching) {
                final Attribute next = (Attribute)it.next();
                if (next instanceof Symbol) {
                    headerSymbol = (Symbol)next;
                    while (it.hasNext()) {
                        it.next();
                        // Only after reaching the last element does the backward scan start, so it
                        // begins from the end of the list.
                        if (!it.hasNext()) {
                            while (it.hasPrevious()) {
                                final Attribute previous = (Attribute)it.previous();
                                if (previous instanceof Symbol) {
                                    trailerSymbol = (Symbol)previous;
                                    searching = false;
                                    break;
                                }
                            }
                            // Leaves the forward loop after the backward scan; searching is
                            // cleared only when a Symbol was found going back.
                            break;
                        }
                    }
                }
            }
            // The new entry has index 0, matching the index of the two nodes added below.
            this.currentEntry = new LayerEntry(decodeText5(9324, 306726617874593L), derivedName, null, headerSymbol, trailerSymbol, 0);
            // Adding to block.layers makes the entry visible to later visitBlock calls on the same
            // block, including those of other TypeRef instances.
            block.layers.add(this.currentEntry);
            this.primaryList.add(this.fieldHandle = new ScaledNode(25, 0));
            this.secondaryList.add(this.ownHandle = new ScaledNode(58, 0));
            this.fallbackName = derivedName;
        }
        else {
            // Every layer whose className equals the owner adds a pair of nodes, so duplicates
            // grow both lists, while currentEntry and fallbackName end up from the last match.
            // With no match nothing changes and currentEntry keeps its previous value.
            for (final LayerEntry layer : block.layers) {
                if (layer.className.equals(this.ownerName)) {
                    this.currentEntry = layer;
                    // MethodEmitter picks the load and store opcodes from the layer's memberName,
                    // and both nodes use the layer's own index.
                    this.primaryList.add(this.fieldHandle = new ScaledNode(MethodEmitter.loadOpcode(layer.memberName), layer.index));
                    this.secondaryList.add(this.ownHandle = new ScaledNode(MethodEmitter.storeOpcode(layer.memberName), layer.index));
                    this.fallbackName = this.currentEntry.memberName;
                }
            }
        }
    }
    
    /**
     * Checks the fields declared on declaring first, then searches its interfaces depth-first in
     * getInterfaces order, returning the first match or null.
     */
    private static Field findInheritedField(final Class<?> declaring, final String name, final Class<?> fieldType) {
        final Field found = findDeclaredField(declaring, name, fieldType);
        if (found != null) {
            return found;
        }
        final Class<?>[] interfaces = declaring.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field result = findInheritedField(interfaces[i], name, fieldType);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
    
    /**
     * Looks only at fields declared on this class, not inherited ones; a match needs an equal name
     * and the identical Class object as type, so a subtype or boxed type does not match.
     */
    private static Field findDeclaredField(final Class<?> declaring, final String name, final Class<?> fieldType) {
        final Field[] fields = declaring.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == fieldType) {
                return fields[i];
            }
        }
        return null;
    }
    
    /**
     * Writes the static value shared by all instances; checkState reads it back through getFlags.
     */
    public static void setFlags(final int value) {
        TypeRef.flags = value;
    }
    
    /**
     * A no-op until visitBlock has set currentEntry; afterwards it overwrites the entry's symbol
     * on every call.
     */
    void assignEntry(final Symbol symbol) {
        try {
            if (this.currentEntry != null) {
                this.currentEntry.symbol = symbol;
            }
        }
        catch (HookException e) {
            throw e;
        }
    }
    
    /**
     * Returns 41 when the flag is 0 and 0 for any other value.
     */
    public static int checkState() {
        final int gate = getFlags();
        try {
            if (gate == 0) {
                return 41;
            }
        }
        catch (HookException e) {
            throw e;
        }
        return 0;
    }
    
    public static int getFlags() {
        return TypeRef.flags;
    }
    
    /**
     * Index-aligned with cache; an entry stays null until decodeCell fills it, except slot 1,
     * which initCache fills.
     */
    private static final String[] decodedStrings;
    
    /**
     * Each slot holds a String before resolution and the resolved Class, Field or Method after it,
     * so resolvers use the String check to detect an unresolved slot.
     */
    private static final Object[] cache = new Object[5];
    
    static {
        decodedStrings = new String[5];
        // Must run before any resolver, since decodeCell and the resolvers index both arrays.
        initCache();
        if (getFlags() != 0) {
            setFlags(39);
        }
    }
    
    // Decodes the table entry selected by the token in place, using a key derived from the token's low bits.
    private static int decodeCell(final long token) {
        // The bits from 46 up select the slot, so a token must keep its top bits within the five
        // slots or the array access throws.
        final int i = (int)(token >>> 46);
        // A slot already decoded, or one holding a resolved object rather than a String, is
        // returned as is, so decoding runs at most once per slot.
        if (decodedStrings[i] != null) {
            return i;
        }
        final Object cached = TypeRef.cache[i];
        if (!(cached instanceof String)) {
            return i;
        }
        int selector = 0;
        int shift = 0;
        // Six bits starting at bit 42 pick the shift; values 0 to 62 map through this table and 63
        // reaches the default.
        switch ((int)(token >>> 42 & 0x3FL)) {
            case 0: {
                selector = 9;
                break;
            }
            case 1: {
                selector = 24;
                break;
            }
            case 2: {
                selector = 59;
                break;
            }
            case 3: {
                selector = 4;
                break;
            }
            case 4: {
                selector = 7;
                break;
            }
            case 5: {
                selector = 54;
                break;
            }
            case 6: {
                selector = 42;
                break;
            }
            case 7: {
                selector = 2;
                break;
            }
            case 8: {
                selector = 34;
                break;
            }
            case 9: {
                selector = 23;
                break;
            }
            case 10: {
                selector = 53;
                break;
            }
            case 11: {
                selector = 61;
                break;
            }
            case 12: {
                selector = 8;
                break;
            }
            case 13: {
                selector = 22;
                break;
            }
            case 14: {
                selector = 37;
                break;
            }
            case 15: {
                selector = 45;
                break;
            }
            case 16: {
                selector = 49;
                break;
            }
            case 17: {
                selector = 10;
                break;
            }
            case 18: {
                selector = 52;
                break;
            }
            case 19: {
                selector = 14;
                break;
            }
            case 20: {
                selector = 40;
                break;
            }
            case 21: {
                selector = 21;
                break;
            }
            case 22: {
                selector = 3;
                break;
            }
            case 23: {
                selector = 48;
                break;
            }
            case 24: {
                selector = 28;
                break;
            }
            case 25: {
                selector = 25;
                break;
            }
            case 26: {
                selector = 50;
                break;
            }
            case 27: {
                selector = 60;
                break;
            }
            case 28: {
                selector = 30;
                break;
            }
            case 29: {
                selector = 44;
                break;
            }
            case 30: {
                selector = 56;
                break;
            }
            case 31: {
                selector = 5;
                break;
            }
            case 32: {
                selector = 46;
                break;
            }
            case 33: {
                selector = 17;
                break;
            }
            case 34: {
                selector = 38;
                break;
            }
            case 35: {
                selector = 43;
                break;
            }
            case 36: {
                selector = 55;
                break;
            }
            case 37: {
                selector = 57;
                break;
            }
            case 38: {
                selector = 32;
                break;
            }
            case 39: {
                selector = 31;
                break;
            }
            case 40: {
                selector = 58;
                break;
            }
            case 41: {
                selector = 18;
                break;
            }
            case 42: {
                selector = 20;
                break;
            }
            case 43: {
                selector = 6;
                break;
            }
            case 44: {
                selector = 36;
                break;
            }
            case 45: {
                selector = 26;
                break;
            }
            case 46: {
                selector = 29;
                break;
            }
            case 47: {
                selector = 47;
                break;
            }
            case 48: {
                selector = 41;
                break;
            }
            case 49: {
                selector = 35;
                break;
            }
            case 50: {
                selector = 11;
                break;
            }
            case 51: {
                selector = 19;
                break;
            }
            case 52: {
                selector = 51;
                break;
            }
            case 53: {
                selector = 33;
                break;
            }
            case 54: {
                selector = 62;
                break;
            }
            case 55: {
                selector = 0;
                break;
            }
            case 56: {
                selector = 13;
                break;
            }
            case 57: {
                selector = 15;
                break;
            }
            case 58: {
                selector = 16;
                break;
            }
            case 59: {
                selector = 39;
                break;
            }
            case 60: {
                selector = 12;
                break;
            }
            case 61: {
                selector = 1;
                break;
            }
            case 62: {
                selector = 27;
                break;
            }
            default: {
                selector = 63;
                break;
            }
        }
        shift = selector;
        final int[] bytes = new int[6];
        // Splits the low 42 bits into six 7-bit groups, highest first: group 0 is bits 35 to 41
        // and group 5 is bits 0 to 6. Each group minus the shift wraps modulo 128, so a group of 3
        // with shift 9 gives 3 - 9 + 128 = 122.
        for (int i2 = 0; i2 < 6; ++i2) {
            int val = (int)(token >>> 7 * (5 - i2) & 0x7FL) - shift;
            if (val < 0) {
                val += 128;
            }
            bytes[i2] = val;
        }
        final char[] chars = ((String)cached).toCharArray();
        // Each character is XORed with the group at its position modulo 6; the first zero group
        // ends the loop and leaves the remaining characters unchanged.
        for (int i2 = 0; i2 < chars.length; ++i2) {
            final int earlyOut = bytes[i2 % bytes.length];
            if (earlyOut == 0) {
                break;
            }
            final char[] array = chars;
            final int n = i2;
            array[n] ^= earlyOut;
        }
        decodedStrings[i] = new String(chars);
        return i;
    }
    
    /**
     * Slot 1 already holds a Class, so resolveClass returns it without calling Class.forName;
     * slots 0 and 2 to 4 hold strings that the resolvers decode on first use.
     */
    private static void initCache() {
        TypeRef.cache[0] = "";
        TypeRef.cache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        TypeRef.cache[2] = "";
        TypeRef.cache[3] = "";
        TypeRef.cache[4] = "";
    }
    
    /**
     * The decoded text holds three parts separated by character code 8: an owner token in base 36,
     * the field name, and a type token in base 36. The walk goes from owner up its superclasses,
     * checking declared fields then the interface hierarchy at each level, and caches the first
     * match in the slot; without a match it throws with the owner, type and name.
     */
    private static Field resolveField(final long ref) {
        final int h = decodeCell(ref);
        final Object cached = TypeRef.cache[h];
        if (cached instanceof String) {
            final String s = decodedStrings[h];
            final int i1 = s.indexOf(8);
            // The parsed number is itself a token whose top bits select another slot, so this
            // resolves a class through the same cache.
            final Class<?> owner = resolveClass(Long.parseLong(s.substring(0, i1), 36));
            final int i2 = s.indexOf(8, i1 + 1);
            final String name = s.substring(i1 + 1, i2);
            final Class<?> fieldType = resolveClass(Long.parseLong(s.substring(i2 + 1), 36));
            Class<?> current = owner;
            while (true) {
                final Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    TypeRef.cache[h] = field;
                    return field;
                }
                final Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int iter = 0; iter < interfaces.length; ++iter) {
                        final Field inherited = findInheritedField(interfaces[iter], name, fieldType);
                        if (inherited != null) {
                            TypeRef.cache[h] = inherited;
                            return inherited;
                        }
                    }
                }
                // The walk ends after java.lang.Object has been checked, identified by name.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) != null) {
                    continue;
                }
                // When getSuperclass returns null, as for an interface, the walk continues from
                // the class resolved from a fixed token instead.
                current = resolveClass(270694537480297L);
            }
            final StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(buf.toString());
        }
        return (Field)cached;
    }
    
    /**
     * Requires an equal name, the identical return type, exactly paramCount parameters and each
     * parameter type identical; paramTypes must have at least paramCount entries.
     */
    private static Method findDeclaredMethod(final Class<?> declaring, final String name, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
        final Method[] methods = declaring.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                final Class<?>[] params = methods[i].getParameterTypes();
                if (params.length == paramCount) {
                    boolean match = true;
                    for (int j = 0; j < paramCount; ++j) {
                        if (params[j] != paramTypes[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * The decoded text has an owner token, the name, then one or more class tokens, each ending
     * with character code 8; the last token is the return type and the others are parameter types.
     * For owner, name, A, B, R with a separator after each, paramCount counts 3 separators after
     * the name, giving parameter types [A, B] and return type R.
     */
    private static Method resolveMethod(final long ref) {
        final int h = decodeCell(ref);
        final Object cached = TypeRef.cache[h];
        if (cached instanceof String) {
            final String s = decodedStrings[h];
            final int p0 = s.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(s.substring(0, p0), 36));
            final int p2 = s.indexOf(8, p0 + 1);
            final String name = s.substring(p0 + 1, p2);
            int paramCount = -1;
            int p3 = p2;
            // Counts separators after the name: the first pass starts searching right after the
            // name's separator, and each separator found adds one.
            do {
                ++paramCount;
                ++p3;
            } while ((p3 = s.indexOf(8, p3)) > -1);
            // At least one token, the return type, must follow the name, or this array size
            // becomes negative.
            final Class<?>[] paramTypes = new Class[paramCount - 1];
            final int fromIdx = p2 + 1;
            Class<?> retType = null;
            int searchFrom = fromIdx;
            // retType ends up holding the last token, because each pass overwrites it and only the
            // first paramCount - 1 are stored as parameters.
            for (int j = 0; j < paramCount; ++j) {
                p3 = s.indexOf(8, searchFrom);
                retType = resolveClass(Long.parseLong(s.substring(searchFrom, p3), 36));
                if (j < paramTypes.length) {
                    paramTypes[j] = retType;
                }
                searchFrom = p3 + 1;
            }
            Class<?> current = owner;
            // First pass: declared methods of owner and each superclass, ending at
            // java.lang.Object or when getSuperclass returns null.
            while (true) {
                final Method method = findDeclaredMethod(current, name, retType, paramTypes.length, paramTypes);
                if (method != null) {
                    TypeRef.cache[h] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(270694537480297L);
                    break;
                }
            }
            // Second pass: interfaces of owner and of each superclass in turn, each searched
            // depth-first; the first match is cached in the slot.
            Class<?> ifaces = owner;
            while (true) {
                final Class<?>[] interfaces = ifaces.getInterfaces();
                if (interfaces != null) {
                    for (int iter = 0; iter < interfaces.length; ++iter) {
                        final Method inherited = findMethodInInterfaces(interfaces[iter], name, retType, paramTypes.length, paramTypes);
                        if (inherited != null) {
                            TypeRef.cache[h] = inherited;
                            return inherited;
                        }
                    }
                }
                if (ifaces.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((ifaces = ifaces.getSuperclass()) == null) {
                    ifaces = resolveClass(270694537480297L);
                }
            }
            // The message lists owner, return type, name and parameter types, separated by commas.
            final StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');
            for (int k = 0; k < paramTypes.length; ++k) {
                buf.append(paramTypes[k].getName());
                if (k + 1 < paramTypes.length) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method)cached;
    }
    
    /**
     * Checks the interface itself, then each of its superinterfaces recursively, returning the
     * first match found depth-first.
     */
    private static Method findMethodInInterfaces(final Class<?> iface, final String name, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
        final Method found = findDeclaredMethod(iface, name, returnType, paramCount, paramTypes);
        if (found != null) {
            return found;
        }
        final Class<?>[] superInterfaces = iface.getInterfaces();
        if (superInterfaces != null) {
            for (int i = 0; i < superInterfaces.length; ++i) {
                final Method result = findMethodInInterfaces(superInterfaces[i], name, returnType, paramCount, paramTypes);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
    
    /**
     * Class.forName in its one-argument form also initializes the class; the loaded Class replaces
     * the String in the slot, so later calls return it directly.
     */
    private static Class<?> resolveClass(final long ref) {
        final int h = decodeCell(ref);
        final Object cached = TypeRef.cache[h];
        try {
            if (cached instanceof String) {
                final Class<?> result = Class.forName(decodedStrings[h]);
                TypeRef.cache[h] = result;
                return result;
            }
        }
        catch (Exception e) {
            // Only the exception's text goes into the new exception, without the original as
            // cause.
            throw new RuntimeException(e.toString());
        }
        return (Class<?>)cached;
    }
    
    /**
     * The initial target gathers every call argument into an Object[] and passes it to dispatch
     * together with the lookup, the site, the name and the type, so the first call on the site
     * resolves its member.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector packs type.parameterCount() arguments into the trailing Object[] of the
            // dispatch handle, insertArguments binds its first four parameters, and
            // explicitCastArguments adapts the result to the site's exact type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        }
        catch (Exception e) {
            // The message carries the call-site name and type, and the original exception is
            // attached as cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }
    
    // The first character of the call-site name selects a field getter/setter or a virtual, static or special method.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long ref) {
        // ref is the trailing long argument of every call through such a site and selects the
        // member in the cache.
        final char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // 'o' and three other characters choose field access; every other first character
            // resolves a method.
            if (kind != 'o' && kind != '\u00c2' && kind != '\u00cd' && kind != '\u00fd') {
                method = resolveMethod(ref);
                final Class<?> owner = method.getDeclaringClass();
                final String memberName = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'Y' gives a virtual handle, one other character a static handle, and every
                // remaining character a special handle with the owner as the special caller.
                if (kind == 'Y') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                }
                else if (kind == '\u00f2') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                }
                else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            }
            else {
                field = resolveField(ref);
                final Class<?> owner = field.getDeclaringClass();
                final String memberName = field.getName();
                final Class<?> fieldType = field.getType();
                // 'o' gives an instance getter; the other three characters give an instance
                // setter, a static getter and a static setter, in that order of checks.
                if (kind == 'o') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                }
                else if (kind == '\u00c2') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                }
                else if (kind == '\u00cd') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // Drops the trailing long so the handle takes the same leading arguments as the
            // member; a site of type (A, B, long)R binds to a member handle of type (A, B)R.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            // The message names the exception class, the resolved member if any, and the exception
            // text; the original is not chained as cause.
            final StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }
    
    /**
     * Runs only while the site still holds its initial target: it rebinds the site to the resolved
     * member, then serves this first call by spreading args, token included, into the new handle.
     */
    private static Object dispatch(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            final MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
            // Rebinding happens before the call, so the site stays linked to the member even when
            // this first invocation throws.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * The unchecked cast lets any Throwable, checked ones included, escape unwrapped; the return
     * type exists only so callers can write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    /**
     * Cell 0 holds a call site built once through the bootstrap handle with type (int,
     * long)String; a LinkageError from building it is stored, and each later call rethrows it
     * through get.
     */
    private static String decodeText0(final int index, final long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which textSiteType gives
            // the site.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Cell 1 caches a handle to a static method of this class with bootstrapType; a
     * ReflectiveOperationException becomes a LinkageError through failure and is stored like any
     * other LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TypeRef.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Has the same shape as bootstrap's parameters and return type.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    /**
     * Matches the parameters of the decodeText methods and the exact signature their invokeExact
     * calls use.
     */
    private static MethodType textSiteType() {
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    
    /**
     * Same steps as decodeText0, using cell 2.
     */
    private static String decodeText1(final int index, final long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Cell 3 caches a handle to a static method of this class with dispatchType, which bootstrap
     * then adapts for each call site.
     */
    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(TypeRef.class, "", dispatchType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Has the same shape as dispatch's parameters and return type.
     */
    private static MethodType dispatchType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }
    
    /**
     * Same steps as decodeText0, using cell 4.
     */
    private static String decodeText2(final int index, final long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same steps as decodeText0, using cell 5.
     */
    private static String decodeText3(final int index, final long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same steps as decodeText0, using cell 6.
     */
    private static String decodeText4(final int index, final long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same steps as decodeText0, using cell 7.
     */
    private static String decodeText5(final int index, final long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Each of the eight cells is used by exactly one method above: cells 0, 2, 4, 5, 6 and 7
         * hold call sites, cells 1 and 3 hold method handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet lets only the first value stored in a cell stand; when two threads race,
         * both return the winner read back from the cell, so each later caller sees the same
         * object or error.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        /**
         * A stored error is thrown again on every call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * arguments[2] must be the expected MethodType: the result must be a CallSite whose target
         * has exactly that type. Errors pass through unchanged and any other Throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * Requires a bootstrap with at least two parameters and a Lookup first; arguments[2] must
         * be a Class, and passing the result through identity of that class converts it to that
         * type or fails.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors and any
         * other exception to IncompatibleClassChangeError, with the cause set to the original's
         * cause or to the original itself.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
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
        
        /**
         * Same unchecked-cast trick as rethrow: the Throwable is thrown unwrapped, and the return
         * type only allows throw Linkage.pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
