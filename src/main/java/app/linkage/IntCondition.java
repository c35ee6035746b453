/*
 * Holds an integer and a Comparison operator, builds itself from JSON or text, and writes its
 * value back to JSON. It accepts a ValueHandle when that handle's count compares against the
 * stored value. JSON property names come from siteString helpers, which lazily link call sites
 * through CallLinkage cells and invoke them with fixed tag and key numbers. The remaining static
 * code resolves fields and methods at run time: a packed long slot selects a constantCache entry,
 * decodeName turns its text into nameCache, and loadClass, resolveField and resolveMethod replace
 * that text with the Class, Field or Method they find.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class IntCondition implements Condition {
    /**
     * Defaults used by the no-argument constructor: a value of 1 compared with EQUALS.
     */
    private int value = 1;
    private Comparison operator = Comparison.EQUALS;

    public IntCondition() {
    }

    public IntCondition(int value, Comparison operator) {
        this.value = value;
        this.operator = operator;
    }

    /**
     * Reads the value and the operator from two JSON properties. Gson's get returns null for a
     * missing key, so an absent property ends in a NullPointerException, and a non-numeric value
     * makes getAsInt throw.
     */
    public IntCondition(JsonObject fileInput) {
        value = fileInput.get(siteString1(692, 283303257421636L)).getAsInt();
        operator = Comparison.fromKey(fileInput.get(siteString2(693, 283303257421636L)).getAsString());
    }

    /**
     * Returns a new instance with the same value and operator, so changing the copy through
     * setValue or setOperator leaves this one untouched.
     */
    @Override
    public IntCondition clone() {
        return new IntCondition(value, operator);
    }

    @Override
    public IntCondition copy() {
        return clone();
    }

    @Override
    public JsonObject toJson() {
        // Adds only the integer value, under one property; anything else in the result comes from
        // the interface's default toJson.
        JsonObject fileOutput = Condition.super.toJson();
        fileOutput.addProperty(siteString0(694, 283303257421636L), value);
        return fileOutput;
    }

    @Override
    public ItemCategory getType() {
        return ItemCategory.QUANTITY;
    }

    /**
     * Replaces only the value and leaves the operator as it is. Input "12" stores 12, while "abc"
     * or "12.5" makes Integer.parseInt throw NumberFormatException before anything changes.
     */
    @Override
    public IntCondition parse(String input) {
        value = Integer.parseInt(input);
        return this;
    }

    @Override
    public boolean accepts(ValueHandle reader) {
        try {
            // An empty reader is rejected for every operator. Otherwise the reader's count is the
            // left operand and the stored value the right, so a count of 3 against a value of 1 is
            // tested as test(3, 1).
            if (!reader.isEmptyValue())
                return operator.test(reader.getCount(), value);
            return false;
        } catch (NumberFormatException e) {
            // Rethrows the same exception object, because unwrap returns its argument.
            throw unwrap(e);
        }
    }

    @Override
    public IntCondition setOperator(Comparison operator) {
        this.operator = operator;
        return this;
    }

    @Override
    public Comparison getOperator() {
        return operator;
    }

    @Override
    public String describe() {
        // Only the number is shown; the operator is not part of this text.
        return String.valueOf(value);
    }

    /**
     * Returns this so calls can chain, e.g. new IntCondition().setValue(5).setOperator(op).
     */
    public IntCondition setValue(int i) {
        value = i;
        return this;
    }

    public int getValue() {
        return value;
    }

    /**
     * Parallel five-entry caches indexed by the top bits of a slot. constantCache starts with text
     * or a preset class and is overwritten with the Class, Field or Method once resolved.
     * nameCache keeps the decoded text, so each entry is decoded at most once.
     */
    private static final Object[] constantCache = new Object [5];
    private static final String[] nameCache = new String[5];

    /**
     * Creates a call site whose first target packs every call argument into an Object[] and
     * forwards it to collectorHandle, with lookup, the site, name and type already inserted in
     * front. explicitCastArguments makes that handle match the requested type exactly, as
     * setTarget requires. A failure becomes a RuntimeException carrying the name and type.
     */
    private static CallSite invoke(MethodHandles.Lookup lookup, String name, MethodType type) {
        final MutableCallSite call_site = new MutableCallSite(type);
        MethodHandle handle;
        try {
            handle = MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, call_site, name, type);
            handle = MethodHandles.explicitCastArguments(handle, type);
            call_site.setTarget(handle);
        } catch(Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return call_site;
    }

    // Decodes the cached name for the given slot once and returns its cache index.
    private static int decodeName(long slot) {
        // The index is the bits above 46; a slot whose top bits give 5 or more falls outside both
        // five-entry caches and throws ArrayIndexOutOfBoundsException.
        int idx = (int) (slot >>> 46);
        if (nameCache[idx] == null) {
            Object constant = constantCache[idx];
            // Only text entries are decoded; entries already replaced by a Class, Field or Method,
            // or whose name is already cached, as index 1 is by initConstants, are returned as
            // they are.
            if (constant instanceof String) {
                int shift = 22;
                // The six bits above bit 42 select the seed; a value of 63 matches no case, so the
                // seed stays at its starting value of 22.
                switch ((int) ((slot >>> 42) & 63)) {
                    case 0:{
                        shift = 36;
                        break;
                    }
                    case 1:{
                        shift = 19;
                        break;
                    }
                    case 2:{
                        shift = 43;
                        break;
                    }
                    case 3:{
                        shift = 49;
                        break;
                    }
                    case 4:{
                        shift = 25;
                        break;
                    }
                    case 5:{
                        shift = 60;
                        break;
                    }
                    case 6:{
                        shift = 37;
                        break;
                    }
                    case 7:{
                        shift = 44;
                        break;
                    }
                    case 8:{
                        shift = 29;
                        break;
                    }
                    case 9:{
                        shift = 42;
                        break;
                    }
                    case 10:{
                        shift = 11;
                        break;
                    }
                    case 11:{
                        shift = 9;
                        break;
                    }
                    case 12:{
                        shift = 18;
                        break;
                    }
                    case 13:{
                        shift = 54;
                        break;
                    }
                    case 14:{
                        shift = 52;
                        break;
                    }
                    case 15:{
                        shift = 7;
                        break;
                    }
                    case 16:{
                        shift = 23;
                        break;
                    }
                    case 17:{
                        shift = 51;
                        break;
                    }
                    case 18:{
                        shift = 45;
                        break;
                    }
                    case 19:{
                        shift = 55;
                        break;
                    }
                    case 20:{
                        shift = 13;
                        break;
                    }
                    case 21:{
                        shift = 59;
                        break;
                    }
                    case 22:{
                        shift = 63;
                        break;
                    }
                    case 23:{
                        shift = 56;
                        break;
                    }
                    case 24:{
                        shift = 58;
                        break;
                    }
                    case 25:{
                        shift = 21;
                        break;
                    }
                    case 26:{
                        shift = 34;
                        break;
                    }
                    case 27:{
                        shift = 1;
                        break;
                    }
                    case 28:{
                        shift = 5;
                        break;
                    }
                    case 29:{
                        shift = 47;
                        break;
                    }
                    case 30:{
                        shift = 12;
                        break;
                    }
                    case 31:{
                        shift = 28;
                        break;
                    }
                    case 32:{
                        shift = 32;
                        break;
                    }
                    case 33:{
                        shift = 10;
                        break;
                    }
                    case 34:{
                        shift = 30;
                        break;
                    }
                    case 35:{
                        shift = 46;
                        break;
                    }
                    case 36:{
                        shift = 31;
                        break;
                    }
                    case 37:{
                        shift = 14;
                        break;
                    }
                    case 38:{
                        shift = 35;
                        break;
                    }
                    case 39:{
                        shift = 3;
                        break;
                    }
                    case 40:{
                        shift = 33;
                        break;
                    }
                    case 41:{
                        shift = 26;
                        break;
                    }
                    case 42:{
                        shift = 4;
                        break;
                    }
                    case 43:{
                        shift = 40;
                        break;
                    }
                    case 44:{
                        shift = 17;
                        break;
                    }
                    case 45:{
                        shift = 57;
                        break;
                    }
                    case 46:{
                        shift = 62;
                        break;
                    }
                    case 47:{
                        shift = 48;
                        break;
                    }
                    case 48:{
                        shift = 27;
                        break;
                    }
                    case 49:{
                        shift = 38;
                        break;
                    }
                    case 50:{
                        shift = 2;
                        break;
                    }
                    case 51:{
                        shift = 41;
                        break;
                    }
                    case 52:{
                        shift = 6;
                        break;
                    }
                    case 53:{
                        shift = 8;
                        break;
                    }
                    case 54:{
                        shift = 24;
                        break;
                    }
                    case 55:{
                        shift = 61;
                        break;
                    }
                    case 56:{
                        shift = 20;
                        break;
                    }
                    case 57:{
                        shift = 0;
                        break;
                    }
                    case 58:{
                        shift = 15;
                        break;
                    }
                    case 59:{
                        shift = 39;
                        break;
                    }
                    case 60:{
                        shift = 50;
                        break;
                    }
                    case 61:{
                        shift = 53;
                        break;
                    }
                    case 62:{
                        shift = 16;
                        break;
                    }
                }
                int seed = shift;
                int[] key = new int[6];
                int i = 0;
                while (i < 6) {
                    // Each of the six key parts is a 7-bit group of the slot, taken from bits
                    // 35–41 down to bits 0–6, minus the seed and wrapped into 0–127. For example,
                    // a group of 5 with a seed of 9 gives -4, which becomes 124.
                    int next = (int) (((slot >>> (7 * (5 - i))) & 127) - seed);
                    if (next < 0)
                        next += 128;
                    key[i] = next;
                    i++;
                }
                char[] chars = ((String) constant).toCharArray();
                i = 0;
                while (i < chars.length) {
                    // The key repeats every six characters; a zero key part stops the loop and
                    // leaves that character and all later ones unchanged.
                    int keyPart = key[i % key.length];
                    if (keyPart == 0)
                        break;
                    chars[i] ^= keyPart;
                    i ++;
                }
                // Storing the result makes the null check above skip decoding on every later call
                // for this index.
                nameCache[idx] = new String(chars);
            }
        }
        return idx;
    }

    /**
     * Runs on the first call through a site made by invoke. It resolves the member from the slot
     * in the last argument, then points the site at the resolved handle so later calls bypass this
     * method. It then completes the current call by spreading the collected arguments. Any
     * Throwable, checked or not, leaves through rethrow unchanged.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite call_site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = IntCondition.resolveHandle(lookup, call_site, name, type, ((Long) args[args.length - 1]).longValue());
            call_site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite call_site, String name, MethodType type, long slot) {
        MethodHandle handle = null;
        // The first character of the name encodes the access kind; any character other than the
        // four field codes, 98 and 222 is handled as a special invocation.
        char kind = name.charAt(0);
        Field resolved_field = null;
        Method resolved_method = null;
        try {
            if (kind == 214 || kind == 240 || kind == 201 || kind == 89) { //getfield or putfield or getstatic or putstatic
                resolved_field = resolveField(slot);
                Class<?> owner = resolved_field.getDeclaringClass();
                String member_name = resolved_field.getName();
                Class<?> return_type = resolved_field.getType();
                if (kind == 214) {
                    handle = lookup.findGetter(owner, member_name, return_type);
                } else if (kind == 240) {
                    handle = lookup.findSetter(owner, member_name, return_type);
                } else if (kind == 201) {
                    handle = lookup.findStaticGetter(owner, member_name, return_type);
                } else {
                    handle = lookup.findStaticSetter(owner, member_name, return_type);
                }
            } else { //invoke virtual,static,special,interface
                resolved_method = resolveMethod(slot);
                Class<?> owner = resolved_method.getDeclaringClass();
                String member_name = resolved_method.getName();
                MethodType m_type = MethodType.methodType(resolved_method.getReturnType(), resolved_method.getParameterTypes());
                if (kind == 98) { //invoke virtual, interface
                    handle = lookup.findVirtual(owner, member_name, m_type);
                } else if (kind == 222) { //invoke static
                    handle = lookup.findStatic(owner, member_name, m_type);
                } else { //invoke special
                    handle = lookup.findSpecial(owner, member_name, m_type, owner);
                }
            }
            // Call sites pass the slot as a trailing long, so the resolved handle gets a matching
            // ignored parameter at the end; for a call type of (Object, long)Object, the dropped
            // position is 1.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the member when resolution got that far, and otherwise the text
            // null, followed by the original exception's text; the exception itself is not
            // attached as a cause.
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ").append((resolved_field != null ? resolved_field.toString() : resolved_method != null ? resolved_method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
        return handle;
    }

    /**
     * Decodes the entry's name, loads the class with Class.forName, and replaces the text in
     * constantCache with the Class, so each entry is loaded once. Entries preset to a Class, such
     * as int.class at index 1, are returned without any loading. A loading failure is rethrown as
     * a RuntimeException holding only its text.
     */
    private static Class loadClass(long slot) {
        Class handle = null;
        int idx = decodeName(slot);
        Object constant = constantCache[idx];
        try {
            if (constant instanceof String) {
                String class_name = nameCache[idx];
                constant = (Class) Class.forName(class_name);
                constantCache[idx] = constant;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        handle = (Class) constant;
        return handle;
    }

    private static Field resolveField(long slot) {
        Object resolved_field = null;
        int idx = decodeName(slot);
        Object constant = constantCache[idx];
        // The decoded text has three parts separated by the character with code 8: the owner class
        // slot in base 36, the field name, and the field type slot in base 36, which runs to the
        // end of the text. For instance, the part "zz" parses to slot 35 × 36 + 35 = 1295.
        if (constant instanceof String) {
            String descriptor = (String) nameCache[idx];
            int pos0 = -1;
            int pos1 = -1;
            pos0 = descriptor.indexOf(8);
            Class owner_class = loadClass(Long.parseLong(descriptor.substring(0, pos0), 36));
            pos1 = descriptor.indexOf(8, pos0 + 1);
            String field_name = descriptor.substring(pos0 + 1, pos1);
            Class field_type = loadClass(Long.parseLong(descriptor.substring(pos1 + 1), 36));
            Class current_class = owner_class;
            // Each round checks the current class's own fields, then its interfaces and their
            // super-interfaces through findField, then moves to the superclass; the first match is
            // cached in constantCache.
            do {
                resolved_field = findDeclaredField(current_class, field_name, field_type);
                if (resolved_field != null) {
                    constantCache[idx] = resolved_field;
                    break;
                }
                {
                    Class[] interfaces = null;
                    if ((interfaces = (Class[]) current_class.getInterfaces()) != null)
                        for (int i = 0; i < interfaces.length; i ++) {
                            resolved_field = findField((Class) interfaces[i], field_name, field_type);
                            if (resolved_field != null) {
                                constantCache[idx] = resolved_field;
                                break;
                            }
                        }
                    if (resolved_field != null)
                        break;
                }
                // The Object check runs after that class has been searched, so a field declared on
                // Object can still be found before the loop gives up and throws.
                if (current_class.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(owner_class.getName()).append(' ').append(field_type.getName()).append(' ').append(field_name);
                    throw new RuntimeException(msg.toString());
                }
                current_class = current_class.getSuperclass();
                // A class with no superclass, such as an interface, continues the walk from the
                // class in the fixed slot instead of ending with null.
                if (current_class == null)
                    current_class = loadClass(216936293298357L);
            } while (true);
        } else {
            // Later calls for the same index take this branch and return the cached Field
            // directly.
            resolved_field = (Field) constant;
        }
        return (Field) resolved_field;
    }

    private static Method resolveMethod(long slot) {
        Object resolved_method = null;
        int idx = decodeName(slot);
        Object constant = constantCache[idx];
        if (constant instanceof String) {
            String descriptor = (String) nameCache[idx];
            int pos0 = -1;
            int pos1 = -1;
            pos0 = descriptor.indexOf(8);
            Class owner_class = loadClass(Long.parseLong(descriptor.substring(0, pos0), 36));
            pos1 = descriptor.indexOf(8, pos0 + 1);
            String method_name = descriptor.substring(pos0 + 1, pos1);
            Class ret_type = null;
            int count = -1;
            // count ends as the number of separators after the one that ends the name. Each class
            // slot is followed by a separator; the last slot is the return type and the others are
            // parameters. So owner, name, parameter, return type, each followed by a separator,
            // gives count 2 and a params array of length 1.
            pos0 = pos1;
            do {
                count ++;
                pos0 ++;
            } while ((pos0 = descriptor.indexOf(8, pos0)) > -1);
            Class[] params = new Class[count - 1];
            pos0 = pos1;
            for (int i = 0; i < count; i ++) {
                pos1 = descriptor.indexOf(8, pos0 + 1);
                ret_type = loadClass(Long.parseLong(descriptor.substring(pos0 + 1, pos1), 36));
                pos0 = pos1;
                if (i < (count - 1))
                    params[i] = ret_type;
            }
            Class current_class = owner_class;
            // First pass: methods declared on the owner and on each superclass, stopping once
            // Object has been searched. A missing superclass loads the fixed-slot class and ends
            // this pass without searching it.
            do {
                resolved_method = findDeclaredMethod(current_class, method_name, ret_type, count - 1, params);
                if (resolved_method != null) {
                    constantCache[idx] = resolved_method;
                    break;
                }
                if (current_class.getName().equals("java.lang.Object"))
                    break;
                else {
                    current_class = current_class.getSuperclass();
                    if (current_class == null) {
                        loadClass(216936293298357L);
                        break;
                    }
                }
            } while (true);
            // Second pass, run only when the first found nothing: the interfaces of the owner and
            // of each superclass, searched depth-first through findMethod.
            if (resolved_method == null) {
                current_class = owner_class;
                do {
                    Class[] interfaces = null;
                    if ((interfaces = current_class.getInterfaces()) != null)
                        for (int i = 0; i < interfaces.length; i ++) {
                            resolved_method = findMethod((Class) interfaces[i], method_name, ret_type, count - 1, params);
                            if (resolved_method != null) {
                                constantCache[idx] = resolved_method;
                                break;
                            }
                        }
                    if (resolved_method != null)
                        break;
                    else {
                        if (current_class.getName().equals("java.lang.Object"))
                            break;
                        else {
                            current_class = current_class.getSuperclass();
                            if (current_class == null)
                                current_class = loadClass(216936293298357L);
                        }
                    }
                } while(true);
            }
            // The message lists the owner, return type, name and parameter types, e.g.
            // "NoSuchMethodException in java.util.List int size()" for a method with no
            // parameters.
            if (resolved_method == null) {
                StringBuffer msg = new StringBuffer();
                msg.append("NoSuchMethodException in ").append(owner_class.getName()).append(' ').append(ret_type.getName()).append(' ').append(method_name).append('(');
                for (int i = 0; i < count - 1; i ++) {
                    msg.append(params[i].getName());
                    if ((i + 1) < (count - 1))
                        msg.append(", ");
                }
                msg.append(')');
                throw new RuntimeException(msg.toString());
            }
        } else {
            resolved_method = (Method) constant;
        }
        return (Method) resolved_method;
    }

    /**
     * Checks the class's own fields, then each interface in declaration order and, recursively,
     * that interface's super-interfaces, returning the first match or null.
     */
    private static Field findField(Class current_class, String field_name, Class field_type) {
        Field handle = findDeclaredField(current_class, field_name, field_type);
        if (handle != null)
            return handle;
        else {
            Class[] interfaces = null;
            if ((interfaces = (Class[]) current_class.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    handle = findField((Class) interfaces[i], field_name, field_type);
                    if (handle != null)
                        break;
                }
            }
            return handle;
        }
    }

    /**
     * A match needs an equal name and the identical type object, so a field of a subtype, or of
     * Integer when int is asked for, does not count.
     */
    private static Field findDeclaredField(Class current_class, String field_name, Class field_type) {
        Field handle = null;
        Field[] fields = current_class.getDeclaredFields();
        for (int i = 0; i < fields.length; i ++) {
            handle = fields[i];
            if (handle.getName().equals(field_name) && handle.getType() == field_type)
                return handle;
            else handle = null;
        }
        return handle;
    }

    /**
     * Searches in the same order as findField: the class's own declared methods first, then its
     * interfaces depth-first; returns null when nothing matches.
     */
    private static Method findMethod(Class current_class, String method_name, Class ret_type, int count, Class[] params) {
        Method handle = findDeclaredMethod(current_class, method_name, ret_type, count, params);
        if (handle != null)
            return handle;
        else {
            Class[] interfaces = null;
            if ((interfaces = (Class[]) current_class.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    handle = findMethod((Class) interfaces[i], method_name, ret_type, count, params);
                    if (handle != null)
                        break;
                }
            }
            return handle;
        }
    }

    /**
     * Matches on name, identical return type, parameter count, and identical parameter types in
     * order; any mismatch clears the candidate, so the loop ends with null unless a method was
     * returned early.
     */
    private static Method findDeclaredMethod(Class current_class, String method_name, Class ret_type, int count, Class[] params) {
        Method handle = null;
        Method[] methods = current_class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i ++) {
            handle = methods[i];
            if (handle.getName().equals(method_name) && handle.getReturnType() == ret_type) {
                Class[] types = handle.getParameterTypes();
                if (types.length == count) {
                    boolean match = true;
                    for (int j = 0; j < count; j ++) {
                        match = types[j] == params[j];
                        if (!match)
                            break;
                    }
                    if (match)
                        return handle;
                    else handle = null;
                } else handle = null;
            } else handle = null;
        }
        return handle;
    }

    private static String siteString0(int tag, long key) {
        // Cell 0 holds this site. The first caller builds it through the bootstrap handle; if that
        // raises a LinkageError, the error is stored instead, so every later call rethrows it.
        // invokeExact needs the (int, long) arguments and the String cast to match the site type
        // exactly.
        CallLinkage holder = CallLinkage.cells.get(0);
        if (holder == null) {
            try {
                holder = CallLinkage.keep(0, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                holder = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(tag, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle stringBootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by the three string sites; reflective failures
        // are stored as the matching LinkageError produced by failure.
        CallLinkage holder = CallLinkage.cells.get(1);
        if (holder == null) {
            try {
                holder = CallLinkage.keep(1, MethodHandles.lookup().findStatic(IntCondition.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                holder = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                holder = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) holder.get();
    }

    private static MethodType bootstrapType() {
        // Bootstrap shape: a lookup, a name and a call type in, a CallSite out.
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        // Type of each string site: an int tag and a long key in, a String out; CallLinkage.site
        // checks the returned target against it.
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    private static String siteString1(int tag, long key) {
        // Works like siteString0 but is cached in cell 2, so it links its own call site.
        CallLinkage holder = CallLinkage.cells.get(2);
        if (holder == null) {
            try {
                holder = CallLinkage.keep(2, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                holder = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(tag, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString2(int tag, long key) {
        // Cell 3 holds the third independent string site.
        CallLinkage holder = CallLinkage.cells.get(3);
        if (holder == null) {
            try {
                holder = CallLinkage.keep(3, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                holder = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(tag, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle collectorHandle() {
        // Cell 4 caches the handle that invoke installs as each site's first target; its type must
        // accept the five values invoke supplies: lookup, site, name, type and the collected
        // arguments.
        CallLinkage holder = CallLinkage.cells.get(4);
        if (holder == null) {
            try {
                holder = CallLinkage.keep(4, MethodHandles.lookup().findStatic(IntCondition.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                holder = CallLinkage.keep(4, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                holder = CallLinkage.keep(4, null, e);
            }
        }
        return (MethodHandle) holder.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static void initConstants() {
        // Seeds the caches before any lookup; index 1 is preset to a Class and a name, so
        // decodeName and loadClass both skip it.
        constantCache[0] = "";
        constantCache[1] = (int.class);
        nameCache[1] = ("java/lang/Integer");
        constantCache[2] = "";
        constantCache[3] = "";
        constantCache[4] = "";
    }

    private static NumberFormatException unwrap(NumberFormatException e) {
        return e;
    }

    static {
        // Runs before any site or resolver can read the caches, because static initialization
        // completes before the class's methods are used.
        initConstants();
    }

    /**
     * The unchecked cast to T lets any Throwable, checked ones included, propagate without being
     * wrapped or declared. The method never returns; its RuntimeException return type only lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallLinkage {
        /**
         * One cell per linked value, each filled at most once.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);

        /**
         * A holder carries either a value or the LinkageError raised while producing it.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first holder stored, so when threads race, every caller gets
            // the same winner back, not necessarily the one it built.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every access, so a failed link fails the same way
            // each time instead of being retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle method, Object... args) {
            try {
                // Runs the bootstrap, then checks that it returned a CallSite whose target type
                // equals the requested type in args[2]. Errors pass through untouched, and
                // anything else is wrapped in BootstrapMethodError.
                Object site = method.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle method, Object... args) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already given as the cause is returned directly. Otherwise the
            // reflective exception is mapped to the closest LinkageError, falling back to
            // IncompatibleClassChangeError, with the original cause, or the exception itself,
            // attached.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(thrown.getMessage());
            }
            replacement.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return replacement;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Works like rethrow: throws the given Throwable unchanged through an unchecked cast.
            throw (T) thrown;
        }
    }
}
