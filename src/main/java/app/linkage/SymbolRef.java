/*
 * Holds a symbol reference (a label, a target and an optional extra string carrying one or two
 * integer codes) and builds a ClassFilter2 and a ValueHandle from it: from the target when
 * Config3's cached value is at least 35, and from the codes otherwise. bootstrap makes a
 * MutableCallSite whose first call goes to a handle of invokeBootstrap's type; invokeBootstrap
 * takes the trailing long token, resolves the field or method it names and retargets the site to
 * it. resolvedCache and decodedStrings share slots: an entry starts as a String, is decoded on
 * first use, then is replaced by the Class, Field or Method it resolves to. Each decode helper and
 * handle getter links once and keeps the outcome in its own LinkCell.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class SymbolRef{
    private final String label;
    private final String target;
    @Nullable
    private final String extra;
    /**
     * Both are null when extra is null. Otherwise primaryCode is the first number in extra, and
     * secondaryCode is the second number, or 0 when extra holds only one.
     */
    @Nullable
    private final Integer primaryCode, secondaryCode;

    /**
     * Indexed by the slot in the top bits of a token. A String entry is not yet resolved;
     * resolveClass, resolveField and resolveMethod overwrite it with the object they find, so
     * later lookups return it directly. Entry 1 starts as int.class.
     */
    private static final Object[] resolvedCache = new Object[]{
        /*0*/"",
        /*1*/int.class,
        /*2*/"",
        /*3*/"",
        /*4*/"",
    };
    /**
     * Parallel to resolvedCache. decodeTableIndex fills an entry from the String at the same slot,
     * and initTables presets one. Once an entry is non-null it is never decoded again.
     */
    private static final String[] decodedStrings = new String[resolvedCache.length];
    static {
        initTables();
    }

    /**
     * Presetting slot 1 makes decodeTableIndex return at once for it, and resolveClass then finds
     * int.class already cached there.
     */
    private static void initTables(){
        decodedStrings[1] = "java/lang/Integer";
    }

    /**
     * Splits raw on the string from decodeSplitRegex, used as a regular expression. Fewer than
     * three parts throws ArrayIndexOutOfBoundsException, and parts after the third are ignored. A
     * third part equal to the decodeNullMarker string becomes a null extra.
     */
    public static SymbolRef parse(String raw){
        String[] parts = raw.split(SymbolRef.decodeSplitRegex(9367, 322006067763878L));
        String label = parts[0], target = parts[1], extra = parts[2];
        if(extra.equals(SymbolRef.decodeNullMarker(9368, 322006067763878L))){extra = null;}
        return new SymbolRef(label, target, extra);
    }

    /**
     * When extra is present, it is split on the decodeSplit string. The first piece must parse as
     * an int or NumberFormatException is thrown. Pieces 12 and 3 give primaryCode 12 and
     * secondaryCode 3; a single piece 12 gives 12 and 0.
     */
    public SymbolRef(String label, String target, @Nullable String extra){
        this.label = label;
        this.target = target;
        this.extra = extra;
        if(extra != null){
            String[] parts = extra.split(SymbolRef.decodeSplit(9369, 322006067763878L));
            this.primaryCode = Integer.parseInt(parts[0]);
            this.secondaryCode = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        }else{
            this.primaryCode = null;
            this.secondaryCode = null;
        }
    }

    /**
     * At a cached value of 35 or more, the source comes from the target string. Below that it
     * comes from primaryCode, and the result is null when there was no extra.
     */
    @Nullable
    public ClassFilter2 resolveSource(){
        if(Config3.getCachedValue() >= 35){
            return ClassFilter2.from(target);
        }else{
            if(primaryCode == null){return null;}
            return ClassFilter2.byId(primaryCode);
        }
    }

    /**
     * Returns null when no source resolves or the source is empty. Both branches build the handle
     * the same way; below the threshold secondaryCode is applied as flags. secondaryCode is
     * non-null whenever primaryCode is, so every handle built there gets flags, which are 0 when
     * extra had one piece.
     */
    @Nullable
    public ValueHandle buildValue(){
        ClassFilter2 source = this.resolveSource();
        if(source == null || source.isEmpty()){return null;}
        ValueHandle result;
        if(Config3.getCachedValue() >= 35){
            result = ValueHandle.of(source);
        }else{
            result = ValueHandle.of(source);
            if(secondaryCode != null){
                result.setFlags(secondaryCode);
            }
        }
        return result;
    }

    public String getLabel(){
        return label;
    }

    public String getTarget3(){
        return target;
    }

    public boolean hasTarget(){
        return target != null;
    }

    @Nullable
    public String getExtra(){
        return extra;
    }

    @Nullable
    public Integer getPrimaryCode(){
        return primaryCode;
    }

    @Nullable
    public Integer getSecondaryCode(){
        return secondaryCode;
    }

    /**
     * Joins label, extra and target, each closed by a single quote, behind prefixes fetched
     * through the decode helpers, and ends with a brace. A null extra prints as null.
     */
    @Override
    public String toString(){
        return SymbolRef.decodeLabelPrefix(9370, 322006067763878L) + label + '\'' + SymbolRef.decodeExtraPrefix(9371, 322006067763878L) + extra + '\'' + SymbolRef.decodeTargetPrefix(9372, 322006067763878L) + target + '\'' + '}';
    }

    /**
     * Bootstrap for a call site of type stackSig. The initial target is the invokeSiteHandle
     * method with lookup, the site itself, name and stackSig bound in front, and all call
     * arguments gathered into one Object[]. explicitCastArguments then fits its parameters and
     * Object result to stackSig, so the first call reaches that handle with the site in hand.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType stackSig){
        MutableCallSite callSite = new MutableCallSite(stackSig);
        try{
            MethodHandle delegate = MethodHandles.insertArguments(invokeSiteHandle().asCollector(Object[].class, stackSig.parameterCount()), 0, lookup, callSite, name, stackSig);
            callSite.setTarget(MethodHandles.explicitCastArguments(delegate, stackSig));
        }catch(Exception e){
            throw new RuntimeException("" + " : " + name + " : " + stackSig.toString(), e);
        }
        return callSite;
    }

    /**
     * Runs on the first call through a site. The last argument must be the Long token that picks
     * the member to link. The site is retargeted so that later calls go straight to the member,
     * and this call is completed by spreading args over the new handle. Any Throwable, checked or
     * not, is rethrown unchanged.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args){
        try{
            MethodHandle delegate = bootstrapHandle(lookup, site, name, type, (Long)args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(delegate, type));
            MethodHandle spreader = delegate.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        }catch(Throwable t){
            throw SymbolRef.rethrowUnchecked(t);
        }
    }

    // The first character of the site name selects field access or the kind of method call
    private static MethodHandle bootstrapHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long token){
        char tag = name.charAt(0);
        Method resolvedMethod = null;
        Field resolvedField = null;
        try{
            MethodHandle bootstrapResult;
            // These four tags select field access: ÿ instance getter, ò instance setter, T static
            // getter, ß static setter. Any other tag is treated as a method call, so an unknown
            // tag ends in findSpecial.
            if(tag == '\u00ff' || tag == '\u00f2' || tag == 'T' || tag == '\u00df'){
                resolvedField = resolveField(token);
                Class<?> owner = resolvedField.getDeclaringClass();
                String fieldName = resolvedField.getName();
                Class<?> fieldType = resolvedField.getType();
                if(tag == '\u00ff'){
                    bootstrapResult = lookup.findGetter(owner, fieldName, fieldType);
                }else if(tag == '\u00f2'){
                    bootstrapResult = lookup.findSetter(owner, fieldName, fieldType);
                }else if(tag == 'T'){
                    bootstrapResult = lookup.findStaticGetter(owner, fieldName, fieldType);
                }else{
                    bootstrapResult = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            }else{
                resolvedMethod = resolveMethod(token);
                Class<?> owner = resolvedMethod.getDeclaringClass();
                String methodName = resolvedMethod.getName();
                // The type is rebuilt from the reflected Method so the lookup matches the resolved
                // signature exactly; for example, int foo(String) gives (String)int.
                MethodType methodType = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
                if(tag == 'Z'){
                    bootstrapResult = lookup.findVirtual(owner, methodName, methodType);
                }else if(tag == '\u00ee'){
                    bootstrapResult = lookup.findStatic(owner, methodName, methodType);
                }else{
                    // Links a non-virtual call with owner as the special caller, which the lookup
                    // must have access to use.
                    bootstrapResult = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // The site passes the token as its last argument. Dropping a long at that position
            // lets the member handle accept and ignore it; for example, a site of type
            // (Object,int,long) feeds (Object,int) to the member.
            return MethodHandles.dropArguments(bootstrapResult, type.parameterCount() - 1, Long.TYPE);
        }catch(Exception e){
            // The message names the field or method resolved before the failure, or " null " if
            // resolution itself threw.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(resolvedField != null ? resolvedField.toString() : (resolvedMethod != null ? resolvedMethod.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, escape without being declared.
     * The method never returns normally; callers write throw before it only to satisfy the
     * compiler.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T{
        throw (T)t;
    }

    /**
     * Looks up a static SymbolRef method of invokeSiteType once and stores it, or the LinkageError
     * met, in cell 7. Later calls reuse that cell, so a failed lookup throws the same error every
     * time.
     */
    private static MethodHandle invokeSiteHandle(){
        LinkCell cell = LinkCell.cells.get(7);
        if(cell == null){
            try{
                cell = LinkCell.keep(7, MethodHandles.lookup().findStatic(SymbolRef.class, "", invokeSiteType()), null);
            }catch(ReflectiveOperationException ex){
                cell = LinkCell.keep(7, null, LinkCell.failure(ex));
            }catch(LinkageError err){
                cell = LinkCell.keep(7, null, err);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Same parameters as invokeBootstrap, with the call arguments collected into the final
     * Object[].
     */
    private static MethodType invokeSiteType(){
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Standard bootstrap shape, the one bootstrap has: Lookup, name and MethodType in, CallSite
     * out.
     */
    private static MethodType bootstrapType(){
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Type of the call sites the decode helpers invoke: an int slot and a long token in, a String
     * out.
     */
    private static MethodType stringSiteType(){
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same caching as invokeSiteHandle, using cell 1 and a method of bootstrapType.
     */
    private static MethodHandle bootstrapSiteHandle(){
        LinkCell cell = LinkCell.cells.get(1);
        if(cell == null){
            try{
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(SymbolRef.class, "", bootstrapType()), null);
            }catch(ReflectiveOperationException ex){
                cell = LinkCell.keep(1, null, LinkCell.failure(ex));
            }catch(LinkageError err){
                cell = LinkCell.keep(1, null, err);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Decodes the slot's entry if needed. On first use it loads the class by that decoded name
     * with Class.forName and caches the Class, so later calls return it from resolvedCache. A load
     * failure becomes a RuntimeException carrying only the original's text.
     */
    private static Class<?> resolveClass(long token){
        Class<?> result = null;
        int slot = decodeTableIndex(token);
        Object value = resolvedCache[slot];
        try{
            if(value instanceof String){
                result = Class.forName(decodedStrings[slot]);
                resolvedCache[slot] = result;
                return result;
            }
        }catch(Exception ex){
            throw new RuntimeException(ex.toString());
        }
        result = (Class<?>)value;
        return result;
    }

    // Entry layout: owner, name and type, separated by the character 8; class ids are base 36
    private static Field resolveField(long token){
        int slot = decodeTableIndex(token);
        Object value = resolvedCache[slot];
        if(!(value instanceof String)){
            return (Field)value;
        }
        String encoded = decodedStrings[slot];
        // Looks for the character with code 8, the separator, not the digit 8.
        int separator = encoded.indexOf(8);
        // Class ids are base-36 numbers reused as tokens for resolveClass; for example, "1z" is
        // 1*36+35 = 71.
        Class<?> owner = resolveClass(Long.parseLong(encoded.substring(0, separator), 36));
        separator++;
        int nameEnd = encoded.indexOf(8, separator);
        String fieldName = encoded.substring(separator, nameEnd);
        nameEnd++;
        Class<?> fieldType = resolveClass(Long.parseLong(encoded.substring(nameEnd), 36));
        Field found;
        // Search order for each class: its own declared fields, then its interfaces and their
        // superinterfaces depth-first, then its superclass, stopping after java.lang.Object. The
        // first match is cached in the slot.
        Class<?> currentOwner = owner;
        while(true){
            found = findDeclaredField(currentOwner, fieldName, fieldType);
            if(found != null){
                resolvedCache[slot] = found;
                return found;
            }
            Class<?>[] owners = currentOwner.getInterfaces();
            if(owners != null){
                for(int i = 0; i < owners.length; i++){
                    found = findFieldInHierarchy(owners[i], fieldName, fieldType);
                    if(found != null){
                        resolvedCache[slot] = found;
                        return found;
                    }
                }
            }
            if(currentOwner.getName().equals("java.lang.Object")){break;}
            currentOwner = currentOwner.getSuperclass();
            // getSuperclass returns null for interfaces and primitives; the search then moves on
            // to the class resolved from a fixed token.
            if(currentOwner == null){
                currentOwner = resolveClass(233471502675819L);
            }
        }
        // Reached only after java.lang.Object has been searched without a match.
        StringBuilder sb = new StringBuilder();
        sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Only fields declared directly on owner count, at any access level. The type must be the
     * identical Class, so a subtype or boxed type does not match.
     */
    private static Field findDeclaredField(Class<?> owner, String fieldName, Class<?> fieldType){
        Field[] fields = owner.getDeclaredFields();
        for(Field check : fields){
            if(check.getName().equals(fieldName) && check.getType() == fieldType){
                return check;
            }
        }
        return null;
    }

    /**
     * Depth-first over owner and its superinterfaces, returning the first match. Superclasses are
     * not visited; the caller uses this method only for interfaces.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String fieldName, Class<?> fieldType){
        Field found = findDeclaredField(owner, fieldName, fieldType);
        if(found != null){
            return found;
        }
        Class<?>[] owners = owner.getInterfaces();
        if(owners != null){
            for(int i = 0; i < owners.length; i++){
                found = findFieldInHierarchy(owners[i], fieldName, fieldType);
                if(found != null){
                    return found;
                }
            }
        }
        return null;
    }

    // Entry layout: owner, name, then the parameter types and last the return type, each followed by the character 8
    private static Method resolveMethod(long token){
        int slot = decodeTableIndex(token);
        Object value = resolvedCache[slot];
        if(!(value instanceof String)){
            return (Method)value;
        }
        String encoded = decodedStrings[slot];
        int separator = encoded.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(encoded.substring(0, separator), 36));
        separator++;
        int nameEnd = encoded.indexOf(8, separator);
        String methodName = encoded.substring(separator, nameEnd);
        // Counts the separators after the name, one per type, since each type is followed by the
        // character 8. Three types a, b and c give typeCount 3: two parameters and the return
        // type. An entry with no types would make the array size negative.
        int typeCount = -1;
        int position = nameEnd;
        do{
            typeCount++;
            position++;
        }while((position = encoded.indexOf(8, position)) > -1);
        Class<?>[] paramTypes = new Class[typeCount - 1];
        Class<?> returnType = null;
        int start = nameEnd + 1;
        // The last type read is the return type; the ones before it fill paramTypes in order.
        for(int i = 0; i < typeCount; i++){
            int end = encoded.indexOf(8, start);
            Class<?> type = resolveClass(Long.parseLong(encoded.substring(start, end), 36));
            if(i < paramTypes.length){
                paramTypes[i] = type;
            }else{
                returnType = type;
            }
            start = end + 1;
        }
        Method found;
        // First pass: walks the class chain only, checking the methods each class declares.
        Class<?> currentOwner = owner;
        while(true){
            found = matchMethod(currentOwner, methodName, returnType, paramTypes.length, paramTypes);
            if(found != null){
                resolvedCache[slot] = found;
                return found;
            }
            if(currentOwner.getName().equals("java.lang.Object")){break;}
            currentOwner = currentOwner.getSuperclass();
            if(currentOwner == null){
                resolveClass(233471502675819L);
                break;
            }
        }
        Class<?>[] owners;
        // Second pass: walks the same chain again but searches each class's interfaces
        // depth-first. A method declared in the class chain is therefore found before any
        // interface method.
        Class<?> currentOwner0 = owner;
        while(true){
            owners = currentOwner0.getInterfaces();
            if(owners != null){
                for(int i = 0; i < owners.length; i++){
                    found = findMethodInHierarchy(owners[i], methodName, returnType, paramTypes.length, paramTypes);
                    if(found != null){
                        resolvedCache[slot] = found;
                        return found;
                    }
                }
            }
            if(currentOwner0.getName().equals("java.lang.Object")){break;}
            currentOwner0 = currentOwner0.getSuperclass();
            if(currentOwner0 == null){
                currentOwner0 = resolveClass(233471502675819L);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for(int i = 0; i < paramTypes.length; i++){
            sb.append(paramTypes[i].getName());
            if(i + 1 < paramTypes.length){sb.append(", ");}
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Requires an exact match on name, return type and each parameter Class. If several declared
     * methods match, the first one returned by getDeclaredMethods is used.
     */
    private static Method matchMethod(Class<?> owner, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes){
        Method[] methods = owner.getDeclaredMethods();
        for(Method check : methods){
            if(check.getName().equals(methodName) && check.getReturnType() == returnType){
                Class<?>[] checkParams = check.getParameterTypes();
                if(checkParams.length == paramCount){
                    boolean match = true;
                    for(int i = 0; i < paramCount; i++){
                        if(checkParams[i] != paramTypes[i]){match = false;break;}
                    }
                    if(match){return check;}
                }
            }
        }
        return null;
    }

    /**
     * Depth-first over owner and its superinterfaces, used for the interface pass of
     * resolveMethod.
     */
    private static Method findMethodInHierarchy(Class<?> owner, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes){
        Method found = matchMethod(owner, methodName, returnType, paramCount, paramTypes);
        if(found != null){
            return found;
        }
        Class<?>[] owners = owner.getInterfaces();
        if(owners != null){
            for(int i = 0; i < owners.length; i++){
                found = findMethodInHierarchy(owners[i], methodName, returnType, paramCount, paramTypes);
                if(found != null){
                    return found;
                }
            }
        }
        return null;
    }

    // Decodes the table entry selected by the token on first use, XOR-ing it with keys taken from the token
    private static int decodeTableIndex(long token){
        // The top 18 bits give the slot; for example, a token of 1L << 46 gives slot 1.
        int slot = (int)(token >>> 46);
        // Already decoded, or preset by initTables.
        if(decodedStrings[slot] != null){
            return slot;
        }
        Object value = resolvedCache[slot];
        // An entry already replaced by a resolved object needs no decoding.
        if(!(value instanceof String)){
            return slot;
        }
        int shift;
        // Bits 42 to 47 pick one of 64 offsets; selector 63 falls to the default case.
        int selector = (int)((token >>> 42) & 63L);
        switch(selector){
            case 0:
                shift = 37;
                break;
            case 1:
                shift = 9;
                break;
            case 2:
                shift = 29;
                break;
            case 3:
                shift = 41;
                break;
            case 4:
                shift = 18;
                break;
            case 5:
                shift = 45;
                break;
            case 6:
                shift = 46;
                break;
            case 7:
                shift = 61;
                break;
            case 8:
                shift = 47;
                break;
            case 9:
                shift = 5;
                break;
            case 10:
                shift = 23;
                break;
            case 11:
                shift = 49;
                break;
            case 12:
                shift = 58;
                break;
            case 13:
                shift = 33;
                break;
            case 14:
                shift = 59;
                break;
            case 15:
                shift = 25;
                break;
            case 16:
                shift = 21;
                break;
            case 17:
                shift = 1;
                break;
            case 18:
                shift = 2;
                break;
            case 19:
                shift = 39;
                break;
            case 20:
                shift = 36;
                break;
            case 21:
                shift = 50;
                break;
            case 22:
                shift = 40;
                break;
            case 23:
                shift = 10;
                break;
            case 24:
                shift = 63;
                break;
            case 25:
                shift = 3;
                break;
            case 26:
                shift = 42;
                break;
            case 27:
                shift = 16;
                break;
            case 28:
                shift = 53;
                break;
            case 29:
                shift = 54;
                break;
            case 30:
                shift = 43;
                break;
            case 31:
                shift = 17;
                break;
            case 32:
                shift = 27;
                break;
            case 33:
                shift = 19;
                break;
            case 34:
                shift = 51;
                break;
            case 35:
                shift = 14;
                break;
            case 36:
                shift = 56;
                break;
            case 37:
                shift = 13;
                break;
            case 38:
                shift = 52;
                break;
            case 39:
                shift = 34;
                break;
            case 40:
                shift = 38;
                break;
            case 41:
                shift = 48;
                break;
            case 42:
                shift = 31;
                break;
            case 43:
                shift = 28;
                break;
            case 44:
                shift = 4;
                break;
            case 45:
                shift = 24;
                break;
            case 46:
                shift = 7;
                break;
            case 47:
                shift = 26;
                break;
            case 48:
                shift = 20;
                break;
            case 49:
                shift = 8;
                break;
            case 50:
                shift = 44;
                break;
            case 51:
                shift = 32;
                break;
            case 52:
                shift = 15;
                break;
            case 53:
                shift = 62;
                break;
            case 54:
                shift = 0;
                break;
            case 55:
                shift = 6;
                break;
            case 56:
                shift = 11;
                break;
            case 57:
                shift = 30;
                break;
            case 58:
                shift = 55;
                break;
            case 59:
                shift = 60;
                break;
            case 60:
                shift = 12;
                break;
            case 61:
                shift = 35;
                break;
            case 62:
                shift = 22;
                break;
            default:
                shift = 57;
                break;
        }
        int base = shift;
        int[] keys = new int[6];
        for(int i = 0; i < keys.length; i++){
            // Six 7-bit keys come from the low 42 bits, most significant first, each reduced by
            // the offset modulo 128. With offset 5, a group of 3 gives 3 - 5 + 128 = 126, and a
            // group of 9 gives 4.
            keys[i] = (int)((token >>> (7 * (5 - i))) & 127L) - base;
            if(keys[i] < 0){keys[i] += 128;}
        }
        char[] chars = ((String)value).toCharArray();
        // Characters are XOR-ed with the keys in turn, cycling every six. A key of 0 stops
        // decoding at that character and leaves the rest unchanged.
        for(int i = 0; i < chars.length; i++){
            int key = keys[i % keys.length];
            if(key == 0){break;}
            chars[i] ^= key;
        }
        // Stored once, so later calls return at the first check.
        decodedStrings[slot] = new String(chars);
        return slot;
    }

    /**
     * On first use, links a call site of stringSiteType through the bootstrapSiteHandle method and
     * keeps it, or the LinkageError met, in cell 4. Each call then invokes the site's current
     * target with slot and token and returns its String. Any Throwable passes through unchanged.
     */
    private static String decodeLabelPrefix(int slot, long token){
        LinkCell cell = LinkCell.cells.get(4);
        if(cell == null){
            try{
                cell = LinkCell.keep(4, LinkCell.link(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }catch(LinkageError err){
                cell = LinkCell.keep(4, null, err);
            }
        }
        try{
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, token);
        }catch(Throwable thrown){
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeLabelPrefix, using cell 5; parse splits raw on the result.
     */
    private static String decodeSplitRegex(int slot, long token){
        LinkCell cell = LinkCell.cells.get(5);
        if(cell == null){
            try{
                cell = LinkCell.keep(5, LinkCell.link(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }catch(LinkageError err){
                cell = LinkCell.keep(5, null, err);
            }
        }
        try{
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, token);
        }catch(Throwable thrown){
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Same scheme with cell 6; parse compares the third part with the result.
     */
    private static String decodeNullMarker(int slot, long token){
        LinkCell cell = LinkCell.cells.get(6);
        if(cell == null){
            try{
                cell = LinkCell.keep(6, LinkCell.link(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }catch(LinkageError err){
                cell = LinkCell.keep(6, null, err);
            }
        }
        try{
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, token);
        }catch(Throwable thrown){
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Same scheme with cell 3; toString places the result before extra.
     */
    private static String decodeExtraPrefix(int slot, long token){
        LinkCell cell = LinkCell.cells.get(3);
        if(cell == null){
            try{
                cell = LinkCell.keep(3, LinkCell.link(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }catch(LinkageError err){
                cell = LinkCell.keep(3, null, err);
            }
        }
        try{
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, token);
        }catch(Throwable thrown){
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Same scheme with cell 2; toString places the result before target.
     */
    private static String decodeTargetPrefix(int slot, long token){
        LinkCell cell = LinkCell.cells.get(2);
        if(cell == null){
            try{
                cell = LinkCell.keep(2, LinkCell.link(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }catch(LinkageError err){
                cell = LinkCell.keep(2, null, err);
            }
        }
        try{
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, token);
        }catch(Throwable thrown){
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Same scheme with cell 0; the constructor splits extra on the result.
     */
    private static String decodeSplit(int slot, long token){
        LinkCell cell = LinkCell.cells.get(0);
        if(cell == null){
            try{
                cell = LinkCell.keep(0, LinkCell.link(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }catch(LinkageError err){
                cell = LinkCell.keep(0, null, err);
            }
        }
        try{
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, token);
        }catch(Throwable thrown){
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Set and read only through setInitArgs and getInitArgs.
     */
    private static String[] initArgs;

    public static void setInitArgs(String[] args){
        SymbolRef.initArgs = args;
    }

    public static String[] getInitArgs(){
        return SymbolRef.initArgs;
    }

    static{
        initArgs = null;
        if(getInitArgs() != null){setInitArgs(new String[4]);}
    }

    /**
     * Immutable outcome of one link attempt: either a value or the LinkageError that stopped it.
     * cells has slots 0 to 7, and each slot is used by exactly one method of SymbolRef.
     */
    private static final class LinkCell{
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(8);

        private final Object value;

        private final LinkageError error;

        private LinkCell(Object value, LinkageError error){
            this.value=value;
            this.error=error;
        }

        /**
         * compareAndSet keeps only the first cell stored in a slot. When two threads race, both
         * get back the winner, so every caller sees the same value or error.
         */
        static LinkCell keep(int slot, Object value, LinkageError error){
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the stored error on every call, so a failed link keeps failing the same way.
         */
        Object get(){
            if(error!=null){throw error;}
            return value;
        }

        /**
         * Invokes the bootstrap with args (lookup, name, type). The result must be a CallSite
         * whose target type equals args[2], or ClassCastException or WrongMethodTypeException is
         * raised and wrapped. Errors pass through; other throwables become BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args){
            try{
                Object result=bootstrap.invokeWithArguments(args);
                if(!(result instanceof CallSite)){throw new ClassCastException();}
                if(!((CallSite)result).getTarget().type().equals(args[2])){throw new WrongMethodTypeException();}
                return result;
            }catch(Error ex){
                throw ex;
            }catch(Throwable ex){
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args){
            try{
                if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){throw new BootstrapMethodError();}
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }catch(Error ex){
                throw ex;
            }catch(Throwable ex){
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * the matching Error, and anything else to IncompatibleClassChangeError, with the cause,
         * or the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException source){
            if(source.getCause() instanceof LinkageError){return (LinkageError)source.getCause();}
            LinkageError error=new IncompatibleClassChangeError(source.getMessage());
            if(source instanceof IllegalAccessException){error=new IllegalAccessError(source.getMessage());}
            if(source instanceof NoSuchMethodException){error=new NoSuchMethodError(source.getMessage());}
            if(source instanceof NoSuchFieldException){error=new NoSuchFieldError(source.getMessage());}
            error.initCause(source.getCause()==null?source:source.getCause());
            return error;
        }

        /**
         * Uses the same unchecked-cast trick as rethrowUnchecked, so any Throwable leaves
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown)throws T{
            throw (T)thrown;
        }
    }
}
