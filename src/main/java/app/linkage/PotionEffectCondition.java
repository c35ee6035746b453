/*
 * Models a condition that matches a value handle when it carries a given short effect id,
 * optionally comparing one of two numbers stored on that entry with an amplifier through a
 * Comparison. Instances are built with chained setters, the no-argument or four-argument
 * constructor, or from a JsonObject holding presence, effect id, amplifier and comparison. toJson
 * adds presence, effect id and amplifier to the base object. The JSON property names are produced
 * at run time by the stringFromCell methods, each backed by a lazily created call site kept in
 * CallSiteMapper.cells. The remaining static helpers resolve classes, methods and fields from
 * encoded entries in the shared cache and strings arrays and turn them into method handles that
 * become a MutableCallSite's target.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

/**
 * Holds four settings that accepts reads on every call; the setters mutate in place and return
 * this so they can be chained, so every holder of a shared instance sees the change.
 */
public class PotionEffectCondition implements Condition
{
    /**
     * Default operator used when none is set; only the REQUIRED and PRODUCED presence modes
     * consult it in accepts.
     */
    private Comparison comparison = Comparison.EQUALS;

    /**
     * Boxed so that null can mean no effect chosen: accepts then rejects every handle and
     * getEffect returns null.
     */
    private Short effectId;

    /**
     * The default mode HAS matches on the id alone, ignoring amplifier and comparison.
     */
    private Presence presence = Presence.HAS;

    /**
     * The JSON constructor falls back to the same value 1 when the amplifier property is missing.
     */
    private int amplifier = 1;

    public PotionEffectCondition setEffectId(Short effectId)
    {
        this.effectId = effectId;
        return this;
    }

    public PotionEffectCondition setPresence(Presence presence)
    {
        this.presence = presence;
        return this;
    }

    @Override
    public PotionEffectCondition setOperator(Comparison comparison)
    {
        this.comparison = comparison;
        return this;
    }

    /**
     * Shows only the amplifier, so conditions with different effects or operators can describe the
     * same; parse reads this form back.
     */
    @Override
    public String describe()
    {
        return String.valueOf(amplifier);
    }

    public PotionEffectCondition setAmplifier(int amplifier)
    {
        this.amplifier = amplifier;
        return this;
    }

    /**
     * Accepts only a plain decimal int such as "3"; any other text throws NumberFormatException
     * from Integer.parseInt and leaves the amplifier unchanged. Presence, effect id and operator
     * are not touched.
     */
    @Override
    public PotionEffectCondition parse(String str) throws NumberFormatException
    {
        this.amplifier = Integer.parseInt(str);
        return this;
    }

    /**
     * Delegates to clone, so the same non-null effect id precondition applies.
     */
    @Override
    public ObjectValue copy()
    {
        return this.clone();
    }

    /**
     * Rebuilds through the four-argument constructor, whose short parameter unboxes effectId; a
     * null id therefore throws NullPointerException here instead of copying the unset state.
     */
    @Override
    public PotionEffectCondition clone()
    {
        return new PotionEffectCondition(presence, effectId, amplifier, comparison);
    }

    /**
     * Takes a primitive short, so an instance built this way always has an effect id set.
     */
    public PotionEffectCondition(Presence presence, short effectId, int amplifier, Comparison comparison)
    {
        this.presence = presence;
        this.effectId = effectId;
        this.amplifier = amplifier;
        this.comparison = comparison;
    }

    /**
     * Keeps every default: EQUALS, HAS, amplifier 1 and no effect id.
     */
    public PotionEffectCondition()
    {
    }

    @Override
    public ItemCategory getType()
    {
        return ItemCategory.POTION_EFFECT;
    }

    public Presence getPresence()
    {
        return presence;
    }

    public Short getEffectId()
    {
        return effectId;
    }

    /**
     * Resolves the stored id through EntryRegistry on each call; null when no id is set, otherwise
     * whatever the registry returns for that key.
     */
    @Nullable
    public ItemData getEffect()
    {
        if (this.effectId == null)
            return null;
        return EntryRegistry.lookupByShortKey(this.effectId);
    }

    @Override
    public Comparison getOperator()
    {
        return comparison;
    }

    public int getAmplifier()
    {
        return amplifier;
    }

    /**
     * Starts from the interface's default JSON and adds presence by its key, effect id and
     * amplifier; each property name comes from its own stringFromCell call, with a distinct id and
     * the same key value.
     */
    @Override
    public JsonObject toJson()
    {
        JsonObject json = Condition.super.toJson();
        json.addProperty(stringFromCell1(203, 315840505495570L), presence.getKey());
        json.addProperty(stringFromCell3(204, 315840505495570L), effectId);
        json.addProperty(stringFromCell4(205, 315840505495570L), amplifier);
        return json;
    }

    /**
     * Amplifier falls back to 1 when JsonFields.getInteger yields null. Comparison has no
     * fallback, and because JsonObject.get returns null for an absent member, a missing comparison
     * property throws NullPointerException.
     */
    public PotionEffectCondition(JsonObject obj)
    {
        this.presence = Presence.fromKey(JsonFields.getString(obj, stringFromCell5(199, 315840505495570L)));
        this.effectId = JsonFields.getShort(obj, stringFromCell6(200, 315840505495570L));
        this.amplifier = Optional.ofNullable(JsonFields.getInteger(obj, stringFromCell7(201, 315840505495570L))).orElse(1);
        this.comparison = Comparison.fromKey(obj.get(stringFromCell8(202, 315840505495570L)).getAsString());
    }

    /**
     * Rejects at once without an effect id or with an empty handle, and otherwise looks only
     * inside handles whose type is one of the two carrier constants. Child entries are scanned in
     * order, and the first whose registry entry has the same short id decides the result; later
     * entries with that id are never consulted, even when the first fails the comparison.
     */
    @Override
    public boolean accepts(ValueHandle type)
    {
        if (effectId == null)
            return false;
        if (type.isEmpty())
            return false;
        ClassFilter2 section = type.getType();
        if (!section.isEmpty() && (section.isOf(Constants.EFFECT_CARRIER) || section.isOf(Constants.SECONDARY_EFFECT_CARRIER)))
        {
            // Each child wrapper is mapped back to a registry entry; unknown entries (null) and
            // entries of other effects are skipped.
            for (GlDepthHolder index : new NodeList(section).loadChildWrappers(type))
            {
                ItemData effect = EntryRegistry.lookupByKey(index);
                if (effect == null || effect.getShortId() != effectId)
                    continue;
                // Example: with presence REQUIRED, amplifier 2 and a matching child whose primary
                // value is 3, the result is comparison.test(3, 2); PRODUCED does the same with the
                // secondary value.
                switch (presence)
                {
                    case HAS ->
                    {
                        return true;
                    }
                    case REQUIRED ->
                    {
                        return comparison.test(index.getPrimaryValue(), amplifier);
                    }
                    case PRODUCED ->
                    {
                        return comparison.test(index.getSecondaryValue(), amplifier);
                    }
                }
            }
        }
        // Reached when the type is empty, is not a carrier, or no child has the wanted id.
        return false;
    }

    /**
     * Each slot holds either a not yet resolved String or, once resolved, the Class, Method or
     * Field for that slot; decodeIndex, loadClass, resolveMethod and resolveField all index it by
     * the key's top bits.
     */
    private static final Object[] cache = new Object[5];

    /**
     * Parallel to cache: a non-null entry is the decoded text for the slot, and its presence tells
     * decodeIndex that the slot needs no more decoding.
     */
    private static final String[] strings;

    /**
     * Runs once at class initialization, so both arrays are filled before any static helper reads
     * them.
     */
    static
    {
        strings = new String[5];
        initCache();
    }

    /**
     * Slot 1 is preset to int.class with its name already in strings, so loadClass returns it
     * directly; the other slots start as strings and are treated as unresolved.
     */
    private static void initCache()
    {
        final Object[] entries = cache;
        entries[0] = "";
        entries[1] = int.class;
        strings[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    /**
     * Checks fields declared on the class itself, then recurses depth first into each directly
     * implemented interface; superclasses are not walked here, because resolveField does that.
     */
    private static Field findField(final Class clazz, final String name, final Class type)
    {
        final Field field;
        if ((field = findDeclaredField(clazz, name, type)) != null)
        {
            return field;
        }

        final Class[] interfaces;
        if ((interfaces = clazz.getInterfaces()) != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                final Field field1;
                if ((field1 = findField(interfaces[i], name, type)) != null)
                {
                    return field1;
                }
            }
        }
        return null;
    }

    /**
     * A match needs the exact name and the identical field type, compared with ==, so a subtype or
     * boxed type does not match. Returns the first match in getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(final Class clazz, final String name, final Class type)
    {
        final java.lang.reflect.Field[] fields;
        fields = clazz.getDeclaredFields();

        for (java.lang.reflect.Field field : fields)
        {
            if (field.getName().equals(name)
                    && field.getType() == type)
            {
                return field;
            }
        }

        return null;
    }

    /**
     * Same depth-first search as findField but for methods; resolveMethod uses it once the
     * superclass chain has no declared match.
     */
    private static Method findMethodInInterfaces(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] paramTypes)
    {
        final Method method;
        if ((method = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes)) != null)
        {
            return method;
        }

        final Class[] interfaces;
        if ((interfaces = clazz.getInterfaces()) != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                final Method method1;
                if ((method1 = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes)) != null)
                {
                    return method1;
                }
            }
        }
        return null;
    }

    /**
     * A method matches only if its name, return type and every parameter type are identical and
     * its parameter count equals paramCount; paramTypes must hold at least paramCount entries.
     * Returns null when nothing declared on this exact class matches.
     */
    private static Method findDeclaredMethod(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] paramTypes)
    {
        final java.lang.reflect.Method[] methods;

        methods = clazz.getDeclaredMethods();

        for (java.lang.reflect.Method method : methods)
        {
            if (method.getName().equals(name) &&
                    method.getReturnType() == returnType)
            {
                final Class[] paramTypes2;
                if ((paramTypes2 = method.getParameterTypes()).length == paramCount)
                {
                    boolean brk = false;
                    for (int i = 0; i < paramCount; i++)
                    {
                        if (paramTypes2[i] != paramTypes[i])
                        {
                            brk = true;
                            break;
                        }
                    }
                    if (!brk)
                    {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Decodes the slot first, then on first use loads the class by the decoded name and replaces
     * the string in cache with the Class, so later calls skip Class.forName. A load failure is
     * rethrown as a RuntimeException carrying only the exception's text, and a slot that already
     * holds a non-string is cast to Class as it is.
     */
    private static Class loadClass(long key)
    {
        final Object c;
        final int index = decodeIndex(key);
        c = cache[index];
        Class retVal;

        try
        {
            if (c instanceof String)
            {
                retVal = Class.forName(strings[index]);
                cache[index] = retVal;
                return retVal;
            }
        } catch (final Exception ex)
        {
            throw new RuntimeException(ex.toString());
        }
        return (Class) c;
    }

    // Entry layout: owner class key, name, parameter type keys and return type key, separated by '\b'
    private static Method resolveMethod(final long key)
    {
        // Once resolved, the cached Method is returned directly; only a slot that still holds a
        // string is parsed.
        final int index = decodeIndex(key);
        final Object c = cache[index];
        if (!(c instanceof String))
        {
            return (Method) c;
        }

        final String keyStr = strings[index];

        int offset = 0;

        final Class clazz0;

        int n = keyStr.indexOf('\b');

        // Class keys are written in base 36 and go through loadClass, so each one names another
        // cache slot.
        clazz0 = loadClass(Long.parseLong(keyStr.substring(offset, n), 36));

        offset = n + 1;

        final String name;

        n = keyStr.indexOf('\b', offset);
        name = keyStr.substring(offset, n);
        offset = n + 1;

        //calculate param count
        int paramCount = -1;

        // Counts every '\b' from the one after the name onward. Example: "O\bn\bP\bR\b" has three
        // such separators, so paramCount climbs from -1 to 2, and the decrement below leaves one
        // parameter, P, with R as the return type.
        for(int n0 = n;; paramCount++, n0++)
        {
            if((n0 = keyStr.indexOf('\b', n0)) > -1)
            {
                continue;
            }
            break;
        }

        paramCount--;

        final Class[] paramTypes = new Class[paramCount];

        Class returnType0 = null;

        // Reads paramCount + 1 segments, each ending in '\b'; all but the last are parameter
        // types, and the last, kept in returnType0, is the return type.
        for (int i = 0; i < paramCount + 1; i++)
        {
            n = keyStr.indexOf('\b', offset);

            returnType0 = loadClass(Long.parseLong(keyStr.substring(offset, n), 36));
            if (i < paramCount)
                paramTypes[i] = returnType0;

            offset = n + 1;
        }

        Class clazz1;

        clazz1 = clazz0;
        // First pass: methods declared on the owner and then on each superclass, stopping after
        // java.lang.Object.
        for(;;)
        {
            final Method method;
            if ((method = findDeclaredMethod(clazz1, name, returnType0, paramCount, paramTypes)) != null)
            {
                cache[index] = method;
                return method;
            }
            if(clazz1.getName().equals("java.lang.Object"))
            {
                break;
            }
            // An owner with no superclass, such as an interface, triggers a loadClass call for a
            // fixed key and ends the pass; the loaded class is not used in this pass.
            if((clazz1 = clazz1.getSuperclass()) == null)
            {
                loadClass(243287714698155L);
                break;
            }
        }

        Class clazz2;

        clazz2 = clazz0;
        // Second pass: the interfaces of the owner and of each superclass, each searched depth
        // first. When the superclass is null, the class for the fixed key is loaded and the walk
        // continues from it, so the loop ends only at java.lang.Object or on a match.
        for(;;)
        {
            final Class[] interfaces;

            if((interfaces = clazz2.getInterfaces()) != null)
            {
                for (int x = 0; x < interfaces.length; x++)
                {
                    final Method method1;
                    if ((method1 = findMethodInInterfaces(interfaces[x], name, returnType0, paramCount, paramTypes)) != null)
                    {
                        cache[index] = method1;
                        return method1;
                    }
                }
            }
            if(clazz2.getName().equals("java.lang.Object"))
            {
                break;
            }
            if((clazz2 = clazz2.getSuperclass()) == null)
            {
                clazz2 = loadClass(243287714698155L);
            }
        }
        // Neither pass matched; the message lists owner, return type, name and parameter types.
        final StringBuffer sb = new StringBuffer();

        sb.append("NoSuchMethodException in ").append(clazz0.getName()).append(' ').append(returnType0.getName()).append(' ').append(name).append('(');

        for(int y = 0; y < paramCount; y++)
        {
            sb.append(paramTypes[y].getName());

            if (y + 1 < paramCount)
                sb.append(", ");
        }

        sb.append(')');

        throw new RuntimeException(sb.toString());
    }

    // Entry layout: owner class key, name and field type key, separated by '\b'
    private static Field resolveField(final long key)
    {
        final int index = decodeIndex(key);
        final Object c = cache[index];

        if (!(c instanceof String))
        {
            return (Field) c;
        }

        final String keyStr = strings[index];

        int offset = 0;

        final Class clazz0;
        int n = keyStr.indexOf('\b');

        clazz0 = loadClass(Long.parseLong(keyStr.substring(offset, n), 36));

        offset = n + 1;

        n = keyStr.indexOf('\b', offset);
        final String name = keyStr.substring(offset, n);

        final Class type;
        offset = n + 1;
        type = loadClass(Long.parseLong(keyStr.substring(offset), 36));

        Class clazz1;

        clazz1 = clazz0;
        for(;;)
        {
            final Field field;
            if ((field = findDeclaredField(clazz1, name, type)) != null)
            {
                cache[index] = field;
                return field;
            }
            final Class[] interfaces;
            if ((interfaces = clazz1.getInterfaces()) != null)
            {
                for (int x = 0; x < interfaces.length; x++)
                {
                    final Field field1;
                    if ((field1 = findField(interfaces[x], name, type)) != null)
                    {
                        cache[index] = field1;
                        return field1;
                    }
                }
            }
            if(clazz1.getName().equals("java.lang.Object"))
            {
                break;
            }
            // Same fixed-key fallback as in resolveMethod's second pass, used when the chain runs
            // out before java.lang.Object.
            if((clazz1 = clazz1.getSuperclass()) == null)
            {
                clazz1 = loadClass(243287714698155L);
            }
        }

        final StringBuffer sb = new StringBuffer();

        sb.append("NoSuchFieldException in ").append(clazz0.getName()).append(' ').append(type.getName()).append(' ').append(name);

        throw new RuntimeException(sb.toString());
    }

    // The key's top bits select the cache slot; a still encoded string there is XOR-decoded once and stored
    private static int decodeIndex(final long key)
    {
        // The slot number is the key from bit 46 upward, and bits 42 to 47 select a shift from the
        // table below.
        final int index = (int) (key >>> 46);
        // Already decoded, so later lookups reuse strings[index] without touching cache.
        if (strings[index] != null)
        {
            return index;
        }
        final Object c = cache[index];
        // Resolved or preset slots hold a non-string and need no text.
        if (!(c instanceof String))
        {
            return index;
        }
        final char[] cstr = ((String) c).toCharArray();

        final char[] xorvalues = new char[6];
        int Key;
        // Maps the six-bit selector to a shift value; all 64 selector values are covered, the last
        // one through default.
        switch((int) (key >>> 42 & 0x3F))
        {
            case 0: Key = 25; break;
            case 1: Key = 5; break;
            case 2: Key = 8; break;
            case 3: Key = 63; break;
            case 4: Key = 38; break;
            case 5: Key = 57; break;
            case 6: Key = 2; break;
            case 7: Key = 19; break;
            case 8: Key = 39; break;
            case 9: Key = 55; break;
            case 10: Key = 32; break;
            case 11: Key = 59; break;
            case 12: Key = 11; break;
            case 13: Key = 40; break;
            case 14: Key = 48; break;
            case 15: Key = 20; break;
            case 16: Key = 47; break;
            case 17: Key = 50; break;
            case 18: Key = 28; break;
            case 19: Key = 52; break;
            case 20: Key = 12; break;
            case 21: Key = 61; break;
            case 22: Key = 13; break;
            case 23: Key = 54; break;
            case 24: Key = 6; break;
            case 25: Key = 21; break;
            case 26: Key = 30; break;
            case 27: Key = 15; break;
            case 28: Key = 53; break;
            case 29: Key = 26; break;
            case 30: Key = 9; break;
            case 31: Key = 45; break;
            case 32: Key = 17; break;
            case 33: Key = 18; break;
            case 34: Key = 37; break;
            case 35: Key = 24; break;
            case 36: Key = 3; break;
            case 37: Key = 1; break;
            case 38: Key = 4; break;
            case 39: Key = 41; break;
            case 40: Key = 35; break;
            case 41: Key = 44; break;
            case 42: Key = 56; break;
            case 43: Key = 60; break;
            case 44: Key = 49; break;
            case 45: Key = 43; break;
            case 46: Key = 29; break;
            case 47: Key = 46; break;
            case 48: Key = 16; break;
            case 49: Key = 51; break;
            case 50: Key = 34; break;
            case 51: Key = 36; break;
            case 52: Key = 27; break;
            case 53: Key = 42; break;
            case 54: Key = 10; break;
            case 55: Key = 7; break;
            case 56: Key = 58; break;
            case 57: Key = 31; break;
            case 58: Key = 22; break;
            case 59: Key = 23; break;
            case 60: Key = 14; break;
            case 61: Key = 33; break;
            case 62: Key = 0; break;
            default: Key = 62; break;
        }
        // Bits 0 to 41 hold six 7-bit groups, the first taken from bits 35 to 41 and the last from
        // bits 0 to 6. Each group minus the shift, wrapped into 0 to 127, is one pattern
        // character. Example: a group of 10 with a shift of 20 gives -10, stored as 118.
        for (int i = 0; i < 6; i++)
        {
            final int xorval = (int) (key >>> 7 * (5 - i) & 0x7f) - Key;
            xorvalues[i] = (char)(xorval < 0 ? xorval + 128 : xorval);
        }
        // Characters are XORed with the pattern in turn, cycling every six; a zero pattern
        // character stops the loop and leaves the remaining characters as they were.
        for(int i = 0; i < cstr.length; i++)
        {
            final int xorvalue;
            if ((xorvalue = xorvalues[i % xorvalues.length]) == 0)
            {
                break;
            }
            cstr[i] = (char)(cstr[i] ^ xorvalue);
        }

        // The decoded text goes into strings while cache keeps the original string, so loadClass
        // and the resolvers still see an unresolved slot and parse strings[index].
        strings[index] = new String(cstr);

        return index;
    }

    /**
     * Given a site and its collected arguments, the last of which is the long key, this builds the
     * member handle and installs it, cast to the site's type, as the new target, so later calls
     * through that site skip this method. The current call is then completed by spreading the
     * arguments into the handle.
     */
    private static Object bootstrapInvoke(final Lookup lookup, final MutableCallSite callSite, final String descriptor, final MethodType methodType, final Object[] args)
    {
        try
        {
            final long key;
            key = (long)args[args.length - 1];
            final MethodHandle handle;
            handle = makeMemberHandle(lookup, callSite, descriptor, methodType, key);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch(final Throwable thrown)
        {
            // Passes any failure on unchanged and unwrapped; the throw form only lets the catch
            // block end without a return value.
            throw rethrow(thrown);
        }
    }

    /**
     * Throws the given Throwable as it is; the cast to T is unchecked and erased, so checked
     * exceptions pass out without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t)
            throws T
    {
        throw (T) t;
    }

    /**
     * The first character of kind selects the access. Four characters pick the instance getter,
     * instance setter, static getter and static setter of a resolved field; 'Í' and 'L' pick
     * virtual and static method lookup; any other character picks a special lookup with the owner
     * as caller.
     */
    private static MethodHandle makeMemberHandle(final Lookup lookup, final MutableCallSite callSite, final String kind, final MethodType type, final long key)
    {
        final char kindChar = kind.charAt(0);
        Field field = null;
        Method method = null;

        try
        {
            // field access kinds
            if(kindChar == 'Ñ' || kindChar == 'X' || kindChar == 'ß' || kindChar == 'ã')
            {
                MethodHandle handle;
                final Class<?> owner;
                final String name;
                final Class<?> valueClass;

                field = resolveField(key);

                owner = field.getDeclaringClass();
                name = field.getName();
                valueClass = field.getType();

                if(kindChar == 'Ñ')
                {
                    handle = lookup.findGetter(owner, name, valueClass);
                }
                else if(kindChar == 'X')
                {
                    handle = lookup.findSetter(owner, name, valueClass);
                }
                else if(kindChar == 'ß')
                {
                    handle = lookup.findStaticGetter(owner, name, valueClass);
                }
                else
                {
                    handle = lookup.findStaticSetter(owner, name, valueClass);
                }
                // Adds a long parameter at the position of the site type's last parameter, so the
                // handle accepts the trailing key and discards it.
                return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
            }
            MethodHandle handle;
            final Class<?> owner0;
            final String name0;
            final MethodType handleType;

            method = resolveMethod(key);


            owner0 = method.getDeclaringClass();
            name0 = method.getName();
            handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

            if(kindChar == 'Í')     //invokevirtual
            {
                handle = lookup.findVirtual(owner0, name0, handleType);
            }
            else if(kindChar == 'L')   //invokestatic
            {
                handle = lookup.findStatic(owner0, name0, handleType);
            }
            else //invokespecial
            {
                handle = lookup.findSpecial(owner0, name0, handleType, owner0);
            }

            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch (Exception x)
        {
            // Wraps any lookup failure, naming the exception class, the member resolved so far if
            // there is one, and the exception text.
            throw new RuntimeException("" + x.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + x.toString());
        }
    }

    /**
     * Looks the handle up once and keeps either the handle or the failure in cell 0; a failure is
     * stored as a LinkageError and rethrown by get on this call and every later one. The lookup
     * uses this class, the literal name shown and bootstrapInvokeType.
     */
    private static MethodHandle bootstrapInvokeHandle()
    {
        CallSiteMapper callsitemapper = CallSiteMapper.cells.get(0);

        if(callsitemapper == null)
        {
            try
            {
                callsitemapper = CallSiteMapper.keep(0, MethodHandles.lookup().findStatic(app.linkage.PotionEffectCondition.class, "", bootstrapInvokeType()), null);
            }
            catch (ReflectiveOperationException exception)
            {
                callsitemapper = CallSiteMapper.keep(0, null, CallSiteMapper.failure(exception));
            }
            catch (LinkageError linkageerror)
            {
                callsitemapper = CallSiteMapper.keep(0, null, linkageerror);
            }
        }
        return (MethodHandle)callsitemapper.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same shape as
     * bootstrapInvoke's parameters.
     */
    private static MethodType bootstrapInvokeType()
    {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * On first use, creates a call site of type (int, long) returning String from the handle given
     * by bootstrapHandle and stores it in cell 1; a linkage failure is stored instead and rethrown
     * on every call. Because the target is called with invokeExact, the id and key must stay int
     * and long, and the cast to String is part of the exact call type.
     */
    private static String stringFromCell1(final int id, final long key)
    {
        CallSiteMapper callsitemapper = CallSiteMapper.cells.get(1);

        if(callsitemapper == null)
        {
            try
            {
                callsitemapper = CallSiteMapper.keep(1, CallSiteMapper.site(bootstrapHandle(), MethodHandles.lookup(), "", CallSiteMapper.siteType()), null);
            }
            catch (LinkageError linkageerror)
            {
                callsitemapper = CallSiteMapper.keep(1, null, linkageerror);
            }
        }
        try
        {
            return (String) ((CallSite) callsitemapper.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            // Failures from the target leave unwrapped through pass.
            throw CallSiteMapper.pass(thrown);
        }
    }

    /**
     * Same pattern as stringFromCell1, cached in cell 3; toJson uses it for the effect id property
     * name.
     */
    private static String stringFromCell3(final int id, final long key)
    {
        CallSiteMapper callsitemapper = CallSiteMapper.cells.get(3);

        if(callsitemapper == null)
        {
            try
            {
                callsitemapper = CallSiteMapper.keep(3, CallSiteMapper.site(bootstrapHandle(), MethodHandles.lookup(), "", CallSiteMapper.siteType()), null);
            }
            catch (LinkageError linkageerror)
            {
                callsitemapper = CallSiteMapper.keep(3, null, linkageerror);
            }
        }
        try
        {
            return (String) ((CallSite) callsitemapper.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteMapper.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 4; toJson uses it for the amplifier property name.
     */
    private static String stringFromCell4(final int id, final long key)
    {
        CallSiteMapper callsitemapper = CallSiteMapper.cells.get(4);

        if(callsitemapper == null)
        {
            try
            {
                callsitemapper = CallSiteMapper.keep(4, CallSiteMapper.site(bootstrapHandle(), MethodHandles.lookup(), "", CallSiteMapper.siteType()), null);
            }
            catch (LinkageError linkageerror)
            {
                callsitemapper = CallSiteMapper.keep(4, null, linkageerror);
            }
        }
        try
        {
            return (String) ((CallSite) callsitemapper.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteMapper.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 5; the JSON constructor uses it for the presence property name.
     */
    private static String stringFromCell5(final int id, final long key)
    {
        CallSiteMapper callsitemapper = CallSiteMapper.cells.get(5);

        if(callsitemapper == null)
        {
            try
            {
                callsitemapper = CallSiteMapper.keep(5, CallSiteMapper.site(bootstrapHandle(), MethodHandles.lookup(), "", CallSiteMapper.siteType()), null);
            }
            catch (LinkageError linkageerror)
            {
                callsitemapper = CallSiteMapper.keep(5, null, linkageerror);
            }
        }
        try
        {
            return (String) ((CallSite) callsitemapper.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteMapper.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 6, for the effect id property read by the JSON constructor.
     */
    private static String stringFromCell6(final int id, final long key)
    {
        CallSiteMapper callsitemapper = CallSiteMapper.cells.get(6);

        if(callsitemapper == null)
        {
            try
            {
                callsitemapper = CallSiteMapper.keep(6, CallSiteMapper.site(bootstrapHandle(), MethodHandles.lookup(), "", CallSiteMapper.siteType()), null);
            }
            catch (LinkageError linkageerror)
            {
                callsitemapper = CallSiteMapper.keep(6, null, linkageerror);
            }
        }
        try
        {
            return (String) ((CallSite) callsitemapper.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteMapper.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 7, for the amplifier property read by the JSON constructor.
     */
    private static String stringFromCell7(final int id, final long key)
    {
        CallSiteMapper callsitemapper = CallSiteMapper.cells.get(7);

        if(callsitemapper == null)
        {
            try
            {
                callsitemapper = CallSiteMapper.keep(7, CallSiteMapper.site(bootstrapHandle(), MethodHandles.lookup(), "", CallSiteMapper.siteType()), null);
            }
            catch (LinkageError linkageerror)
            {
                callsitemapper = CallSiteMapper.keep(7, null, linkageerror);
            }
        }
        try
        {
            return (String) ((CallSite) callsitemapper.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteMapper.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 8, the last of the nine cells, for the comparison property read
     * by the JSON constructor.
     */
    private static String stringFromCell8(final int id, final long key)
    {
        CallSiteMapper callsitemapper = CallSiteMapper.cells.get(8);

        if(callsitemapper == null)
        {
            try
            {
                callsitemapper = CallSiteMapper.keep(8, CallSiteMapper.site(bootstrapHandle(), MethodHandles.lookup(), "", CallSiteMapper.siteType()), null);
            }
            catch (LinkageError linkageerror)
            {
                callsitemapper = CallSiteMapper.keep(8, null, linkageerror);
            }
        }
        try
        {
            return (String) ((CallSite) callsitemapper.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteMapper.pass(thrown);
        }
    }

    /**
     * Builds a site whose initial target collects all call arguments into an Object[] and prepends
     * lookup, the site itself, descriptor and type before calling the handle from
     * bootstrapInvokeHandle; explicitCastArguments fits that target to methodType.
     */
    private static CallSite bootstrap(final Lookup lookup, final String descriptor, final MethodType methodType)
    {
        final MutableCallSite callSite = new MutableCallSite(methodType);
        try
        {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, descriptor, methodType), methodType));
            return callSite;
        }
        catch (Exception e)
        {
            // The failure message holds the descriptor and the site type, with the cause attached.
            throw new RuntimeException("" + " : " + descriptor + " : " + methodType.toString(), e);
        }
    }

    /**
     * Same lazy, cached-in-a-cell pattern as bootstrapInvokeHandle, using cell 2 and a static
     * method of bootstrapType; the stringFromCell methods pass the result to CallSiteMapper.site.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallSiteMapper callsitemapper = CallSiteMapper.cells.get(2);

        if(callsitemapper == null)
        {
            try
            {
                callsitemapper = CallSiteMapper.keep(2, MethodHandles.lookup().findStatic(app.linkage.PotionEffectCondition.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception)
            {
                callsitemapper = CallSiteMapper.keep(2, null, CallSiteMapper.failure(exception));
            }
            catch (LinkageError linkageerror)
            {
                callsitemapper = CallSiteMapper.keep(2, null, linkageerror);
            }
        }
        return (MethodHandle)callsitemapper.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the shape of bootstrap's parameters.
     */
    private static MethodType bootstrapType()
    {
        return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Immutable holder for one lazily computed value or for the LinkageError raised while
     * computing it; cells gives each helper its own slot, from 0 to 8.
     */
    private static final class CallSiteMapper
    {
        final Object value;
        final LinkageError error;

        CallSiteMapper(final Object o, final LinkageError err)
        {
            value = o;
            error = err;
        }

        /**
         * compareAndSet keeps only the first holder stored in a slot, so when threads race, every
         * caller gets back the same winner read from the array, not necessarily its own holder.
         */
        static CallSiteMapper keep(final int i, final Object o, final LinkageError err)
        {
            cells.compareAndSet(i, null, new CallSiteMapper(o, err));
            return cells.get(i);
        }

        /**
         * Rethrows the stored error on each call, so a failed link fails the same way on every use
         * instead of being retried.
         */
        Object get()
        {
            if(error != null)
            {
                throw error;
            }
            else
            {
                return value;
            }
        }

        /**
         * (int, long) returning String, the type each stringFromCell site is checked against in
         * site0.
         */
        static MethodType siteType()
        {
            return MethodType.methodType(String.class, new Class[] {int.class, long.class});
        }

        static Object site(final MethodHandle bootstrap, final Object ... args)
        {
            return site0(bootstrap, args);
        }

        /**
         * Invokes the bootstrap with the given arguments, with args[2] expected to be the
         * requested type; the result must be a CallSite whose target type equals that type
         * exactly. Errors pass through unchanged, and other throwables become a
         * BootstrapMethodError.
         */
        private static Object site0(final MethodHandle bootstrap, final Object ... args)
        {
            try
            {
                Object obj1;
                if(!((obj1 = bootstrap.invokeWithArguments(args)) instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                final CallSite cs1;
                if(!(cs1 = (CallSite)obj1).getTarget().type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }
                final Object callsite;
                callsite = obj1;
                return callsite;
            }
            catch (Error err)
            {
                throw err;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object ... args)
        {
            return constant0(bootstrap, args);
        }

        /**
         * Accepts only a bootstrap taking at least two parameters with a Lookup first; its result
         * passes through an identity handle for the class in args[2], which casts it to that
         * class.
         */
        private static Object constant0(final MethodHandle bootstrap, final Object ... args)
        {
            try
            {
                if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                {
                    final Object obj;
                    obj = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class)args[2]).invoke(obj);
                }
                throw new BootstrapMethodError();
            }
            catch (Error err)
            {
                throw err;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Nine slots: 0 and 2 hold bootstrap handles, and 1 and 3 to 8 hold the string call sites.
         */
        static final AtomicReferenceArray<CallSiteMapper> cells = new AtomicReferenceArray<>(9);

        /**
         * Reuses a LinkageError cause as it is. Otherwise the error is chosen by exception type,
         * checked in order so that a later match replaces an earlier one, with
         * IncompatibleClassChangeError as the fallback; its cause is set to the original cause, or
         * to the exception itself when there is none.
         */
        static LinkageError failure(final ReflectiveOperationException err)
        {
            if(err.getCause() instanceof LinkageError)
            {
                return (LinkageError)err.getCause();
            }
            LinkageError linkageerror;
            linkageerror = new IncompatibleClassChangeError(err.getMessage());
            if(err instanceof IllegalAccessException)
            {
                linkageerror = new IllegalAccessError(err.getMessage());
            }
            if(err instanceof NoSuchMethodException)
            {
                linkageerror = new NoSuchMethodError(err.getMessage());
            }
            if(err instanceof NoSuchFieldException)
            {
                linkageerror = new NoSuchFieldError(err.getMessage());
            }
            linkageerror.initCause(err.getCause() != null ? err.getCause() : err);
            return linkageerror;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the stringFromCell methods.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t)
                throws T
        {
            throw (T) t;
        }
    }
}
