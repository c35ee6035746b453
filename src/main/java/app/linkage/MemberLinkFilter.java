/*
 * A ToolbarSlot handler that matches a slot when the slot's source text equals a string from
 * lookupString, backed by static machinery that resolves classes, fields and methods from masked
 * table entries and links call sites on first use. The arrays strings and resolved share one slot
 * index taken from the top bits of a long key; decodeSlot must run before strings[slot] is read,
 * so each resolve method calls it first. resolveClass, resolveField and resolveMethod replace a
 * slot's String entry with the reflective object they find, so later calls return the cached
 * object. LinkCell.cells holds three lazily built handles or call sites, and any failure while
 * building one is cached too.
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

class MemberLinkFilter extends HandlerBase<ToolbarSlot>
{
	final ReflectiveInvoker3 context;

	MemberLinkFilter(ReflectiveInvoker3 context, Class cls)
	{
		super(cls);
		this.context = context;
	}

	@Override
	public boolean matches(ToolbarSlot slot)
	{
		// The text comes from the String-typed call site held in LinkCell slot 1, built on the
		// first call and invoked with this id and seed.
		return slot.getSource().getText().equals(lookupString(4257,285463284305893L));
	}
	/**
	 * Plain text per slot, filled by decodeSlot; an entry stays null until its slot is first
	 * unmasked.
	 */
	private static final String[] strings = new String[5];
    /**
     * Per slot, either a masked String, meaning not yet resolved, or the Class, Field or Method it
     * resolved to; the resolve methods test for String to decide whether any work is left.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * The unmasked spec has the form owner-key, name, type-key, split by the char with code 8, and
     * both keys are base-36 longs fed back into resolveClass; for example, with made-up values,
     * "1z", "count", "2a" gives keys 71 and 82.
     */
    private static Field resolveField(long key)
{
    final int slot = decodeSlot(key);
    Object cached = resolved[slot];
    if (cached instanceof String)
{
        final String spec = strings[slot];
        // indexOf(int) searches for the char whose code is 8, not for the digit '8'.
        final int separator = spec.indexOf(8);
        Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
        final int nameStart = separator + 1;
        final int nameEnd = spec.indexOf(8, nameStart);
        final String name = spec.substring(nameStart, nameEnd);
        final Class type = resolveClass(Long.parseLong(spec.substring(nameEnd + 1), 36));
        Class cursor = owner;
        // At each class level the declared fields are tried first, then every interface is
        // searched depth-first, and only then the superclass.
        while (true){
            Field found = findDeclaredField(cursor, name, type);
            if (found != null)
{
                resolved[slot] = found;
                return found;
            }
            Class[] interfaces = cursor.getInterfaces();
            if (interfaces != null) for (int i = 0; i < interfaces.length; i++)
{
                found = findFieldInInterfaces(interfaces[i], name, type);
                if (found != null)
{
                    resolved[slot] = found;
                    return found;
                }
            }
            // The search ends after java.lang.Object has been checked, and the failure is reported
            // as a RuntimeException that names the owner, type and field.
            if (cursor.getName().equals("java.lang.Object")) break;
            cursor = cursor.getSuperclass();
            // An interface has no superclass, so the walk continues from the class keyed by this
            // fixed constant.
            if (cursor == null) cursor = resolveClass(266244635744993L);
        }
        {StringBuffer sb = new StringBuffer(); sb.append("NoSuchFieldException in ").append(owner.getName()); sb.append(' ').append(type.getName()).append(' ').append(name); throw new RuntimeException(sb.toString());}
    }
    return (Field) cached;
}

/**
 * Only fields declared on this exact class match; the name must be equal and the type identical
 * (==), so a subtype or a boxed counterpart does not match.
 */
private static Field findDeclaredField(Class owner, String declaredName, Class declaredType)
{
    final Field[] fields = owner.getDeclaredFields();
    for (int i = 0; i < fields.length; i++)
{
        final Field candidate = fields[i];
        if (candidate.getName().equals(declaredName) && candidate.getType() == declaredType) return candidate;
    }
    return null;
}

// Resolves the member behind the call site on first use, relinks the site and performs the call.
private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType methodType, Object[] callArguments)
{
    try
    {
        // Every linked site passes a Long member key as its last argument, which chooses the spec
        // slot for the member.
        long memberKey = ((Long) callArguments[callArguments.length - 1]).longValue();
        MethodHandle access = createHandle(lookup, site, descriptor, methodType, memberKey);
        // Relinking the site means later calls go straight to the member handle and skip this
        // method; explicitCastArguments adapts the handle's exact types to the site's type.
        site.setTarget(MethodHandles.explicitCastArguments(access, methodType));
        // The first call still has to be served, so the collected arguments are spread back out
        // and passed to the new handle, key included, which the handle drops.
        return access.asSpreader(Object[].class, callArguments.length).invoke(callArguments);
    }
    catch (Throwable throwable){throw rethrowUnchecked(throwable);}
}

/**
 * The unmasked text is passed to Class.forName; any failure is rethrown as a RuntimeException that
 * keeps only the exception's toString text. Slot 1 is preset to int.class, so it returns at once.
 */
private static Class resolveClass(long key)
{
    final int slot = decodeSlot(key);
    Object cached = resolved[slot];
    try{
        if (cached instanceof String)
        {
            Class loaded = Class.forName(strings[slot]);
            resolved[slot] = loaded;
            return loaded;
        }
    }
    catch (Exception exception){throw new RuntimeException(exception.toString());}
    return (Class) cached;
}

/**
 * The spec is owner-key, name, then one or more type keys, each followed by a char-8 separator;
 * the last type key is the return type. For example, owner, name, A, R with separators after A and
 * R gives parameterCount 2, parameterTypes {A} and returnType R.
 */
private static Method resolveMethod(long key)
{
    final int slot = decodeSlot(key);
    Object cached = resolved[slot];
    if (cached instanceof String)
    {
        final String spec = strings[slot];
        final int separator = spec.indexOf(8);
        Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
        final int nameStart = separator + 1;
        final int nameEnd = spec.indexOf(8, nameStart);
        final String name = spec.substring(nameStart, nameEnd);
        int parameterCount = -1;
        int scan = nameEnd;
        // Counts the separators after the name: scan steps past each hit and searches again, so
        // each type token with its trailing separator adds one.
        do{
            parameterCount++;
            scan++;
        }
        while ((scan = spec.indexOf(8, scan)) > -1);
        // One token is the return type, so the parameter array is one shorter than the token
        // count.
        Class[] parameterTypes = new Class[parameterCount - 1];
        Class returnType = null;
        int parameterStart = nameEnd + 1;
        for (int i = 0; i < parameterCount; i++)
        {
            final int parameterEnd = spec.indexOf(8, parameterStart);
            // Every token is resolved into returnType in turn, so after the loop returnType holds
            // the last token, and only the earlier tokens are copied into parameterTypes.
            returnType = resolveClass(Long.parseLong(spec.substring(parameterStart, parameterEnd), 36));
            if (i < parameterTypes.length) parameterTypes[i] = returnType;
            parameterStart = parameterEnd + 1;
        }
        // First pass: the declared methods of the owner and each superclass up to
        // java.lang.Object.
        Class cursor = owner;
        while (true)
        {
            Method found = findDeclaredMethod(cursor, name, returnType, parameterCount - 1, parameterTypes);
            if (found != null)
            {
                resolved[slot] = found;
                return found;
            }
            if (cursor.getName().equals("java.lang.Object")) break;
            cursor = cursor.getSuperclass();
            // A null superclass means the owner is an interface; the class keyed by the constant
            // is resolved and cached, and this pass ends.
            if (cursor == null)
            {
                resolveClass(266244635744993L);
                break;
            }
        }
        // Second pass: from the owner up through the superclasses, the interfaces of each level
        // are searched depth-first.
        cursor = owner;
        while (true)
        {
            Class[] interfaces = cursor.getInterfaces();
            if (interfaces != null) for (int i = 0; i < interfaces.length; i++)
            {
                Method found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount - 1, parameterTypes);
                if (found != null)
                {
                    resolved[slot] = found;
                    return found;
                }
            }
            if (cursor.getName().equals("java.lang.Object")) break;
            cursor = cursor.getSuperclass();
            if (cursor == null) cursor = resolveClass(266244635744993L);
        }
        {StringBuffer sb = new StringBuffer(); sb.append("NoSuchMethodException in ").append(owner.getName()); sb.append(' ').append(returnType.getName()).append(' ').append(name).append('('); for (int i = 0; i < parameterCount - 1; i++){sb.append(parameterTypes[i].getName()); if (i + 1 < parameterCount - 1) sb.append(", ");} sb.append(')'); throw new RuntimeException(sb.toString());}
    }
    return (Method) cached;
}

// The first descriptor character selects the access kind: field getter/setter (static or not), or virtual, static or special method call.
private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType methodType, long memberKey)
{
    final char operation = descriptor.charAt(0);
    Field field = null;
    Method method = null;
    try
    {
        MethodHandle target;
        // The four field kinds are '£' instance getter, 'Y' instance setter, 'Å' static getter and
        // 'ó' static setter, each looked up from the declaring class, name and type of the
        // resolved field.
        if (operation == '£' || operation == 'Y' || operation == 'Å' || operation == 'ó')
        {
            field = resolveField(memberKey);
            final Class owner = field.getDeclaringClass();
            final String name = field.getName();
            final Class type = field.getType();
            if (operation == '£') target = lookup.findGetter(owner, name, type);
            else if (operation == 'Y') target = lookup.findSetter(owner, name, type);
            else if (operation == 'Å') target = lookup.findStaticGetter(owner, name, type);
            else target = lookup.findStaticSetter(owner, name, type);
        }
        else
        {
            method = resolveMethod(memberKey);
            final Class owner = method.getDeclaringClass();
            final String name = method.getName();
            final MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // 'ª' gives a virtual lookup and 'Þ' a static one; any other char gives findSpecial
            // with the declaring class as the special caller.
            if (operation == 'ª') target = lookup.findVirtual(owner, name, type);
            else if (operation == 'Þ') target = lookup.findStatic(owner, name, type);
            else target = lookup.findSpecial(owner, name, type, owner);
        }
        // The site's type ends with the long member key, so an ignored long is added at that last
        // position and the handle accepts the same arguments as the site.
        return MethodHandles.dropArguments(target, methodType.parameterCount() - 1, long.class);
    }
    catch (Exception exception)
    {
        StringBuilder message = new StringBuilder();
        // The message names the exception class, the member resolved so far, or " null " when
        // resolving it threw, and the exception text.
        message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception.toString());
        throw new RuntimeException(message.toString());
    }
}

/**
 * Tries the declared methods of this interface, then searches its superinterfaces depth-first,
 * returning the first exact match.
 */
private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes)
{
    Method found = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (found != null) return found;
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) for (int i = 0; i < interfaces.length; i++)
    {
        found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (found != null) return found;
    }
    return null;
}

/**
 * Creates a MutableCallSite whose first target is bootstrapInvoke with lookup, site, descriptor
 * and type bound, so the first call resolves the member and relinks the site.
 */
private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String descriptor, MethodType methodType)
{
    MutableCallSite site = new MutableCallSite(methodType);
    try
    {
        // asCollector packs all of the site's arguments into one Object[], which matches
        // bootstrapInvoke's last parameter after the four leading values are bound.
        site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, site, descriptor, methodType), methodType));
        return site;
    }
    catch (Exception exception)
    {
        throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ").append(methodType.toString()).toString(), exception);
    }
}

/**
 * Same depth-first search as findMethodInInterfaces, but for fields with an exact name and type.
 */
private static Field findFieldInInterfaces(Class owner, String name, Class type)
{
    Field found = findDeclaredField(owner, name, type);
    if (found != null) return found;
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) for (int i = 0; i < interfaces.length; i++)
    {
        found = findFieldInInterfaces(interfaces[i], name, type);
        if (found != null) return found;
    }
    return null;
}

/**
 * Matches on an equal name, an identical return type and identical parameter types, in order and
 * with no widening; parameterCount excludes the return type.
 */
private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes)
{
    final Method[] methods = owner.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++)
    {
        final Method candidate = methods[i];
        if (candidate.getName().equals(name) && candidate.getReturnType() == returnType)
        {
            final Class[] accepted = candidate.getParameterTypes();
            if (accepted.length == parameterCount)
            {
                boolean compatible = true;
                for (int p = 0; p < parameterCount; p++) if (accepted[p] != parameterTypes[p]){compatible = false; break;}
                if (compatible) return candidate;
            }
        }
    }
    return null;
}

/**
 * The bootstrap method handle is looked up once and kept in LinkCell slot 0; a lookup failure is
 * stored as a LinkageError instead.
 */
private static MethodHandle bootstrapHandle()
{
    LinkCell cell = LinkCell.cells.get(0);
    if (cell == null)
    {
        try{cell = LinkCell.keep(0, MethodHandles.lookup().findStatic(MemberLinkFilter.class, "", bootstrapType()), null);}
        catch (ReflectiveOperationException exception){cell = LinkCell.keep(0, null, LinkCell.failure(exception));}
        catch (LinkageError exception){cell = LinkCell.keep(0, null, exception);}
    }
    // get rethrows a stored LinkageError on every call, so a failed lookup is not retried.
    return (MethodHandle) cell.get();
}

/**
 * Lookup, site, descriptor, method type and an Object[] of call arguments, returning Object,
 * matching bootstrapInvoke.
 */
private static MethodType bootstrapType()
{
    return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
}

private static String lookupString(int id, long seed)
{
    LinkCell cell = LinkCell.cells.get(1);
    if (cell == null)
    {
        try{cell = LinkCell.keep(1, LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);}
        catch (LinkageError exception){cell = LinkCell.keep(1, null, exception);}
    }
    // invokeExact needs the target type to be exactly (int, long)String; LinkCell.site checked
    // this when the site was built.
    try{return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, seed);}
    catch (Throwable error){throw LinkCell.pass(error);}
}

// Unmasks the table entry selected by the key on first use and caches the plain text.
private static int decodeSlot(long key)
{
    // The top 18 bits of the key select the slot.
    final int slot = (int) (key >>> 46);
    // A slot that is already unmasked is returned as is.
    if (strings[slot] != null) return slot;
    Object cached = resolved[slot];
    // A Class, Field or Method entry is resolved already and has nothing to unmask.
    if (!(cached instanceof String)) return slot;
    int bias;
    // Six bits, 42 to 47, choose the bias; tag 63 falls to the default.
    final int tag = (int) ((key >>> 42) & 0x3fL);
    switch (tag)
{
        case 0 -> bias = 34;
        case 1 -> bias = 57;
        case 2 -> bias = 53;
        case 3 -> bias = 7;
        case 4 -> bias = 31;
        case 5 -> bias = 60;
        case 6 -> bias = 1;
        case 7 -> bias = 8;
        case 8 -> bias = 29;
        case 9 -> bias = 39;
        case 10 -> bias = 9;
        case 11 -> bias = 37;
        case 12 -> bias = 0;
        case 13 -> bias = 50;
        case 14 -> bias = 44;
        case 15 -> bias = 40;
        case 16 -> bias = 22;
        case 17 -> bias = 18;
        case 18 -> bias = 20;
        case 19 -> bias = 32;
        case 20 -> bias = 15;
        case 21 -> bias = 25;
        case 22 -> bias = 27;
        case 23 -> bias = 14;
        case 24 -> bias = 42;
        case 25 -> bias = 24;
        case 26 -> bias = 10;
        case 27 -> bias = 17;
        case 28 -> bias = 11;
        case 29 -> bias = 6;
        case 30 -> bias = 26;
        case 31 -> bias = 38;
        case 32 -> bias = 23;
        case 33 -> bias = 45;
        case 34 -> bias = 16;
        case 35 -> bias = 59;
        case 36 -> bias = 41;
        case 37 -> bias = 2;
        case 38 -> bias = 48;
        case 39 -> bias = 21;
        case 40 -> bias = 36;
        case 41 -> bias = 55;
        case 42 -> bias = 54;
        case 43 -> bias = 5;
        case 44 -> bias = 3;
        case 45 -> bias = 58;
        case 46 -> bias = 62;
        case 47 -> bias = 47;
        case 48 -> bias = 46;
        case 49 -> bias = 30;
        case 50 -> bias = 13;
        case 51 -> bias = 49;
        case 52 -> bias = 33;
        case 53 -> bias = 56;
        case 54 -> bias = 19;
        case 55 -> bias = 63;
        case 56 -> bias = 35;
        case 57 -> bias = 28;
        case 58 -> bias = 12;
        case 59 -> bias = 4;
        case 60 -> bias = 43;
        case 61 -> bias = 51;
        case 62 -> bias = 61;
        default -> bias = 52;
    }
    // The low 42 bits form six 7-bit groups, highest group first, and each one minus the bias is
    // wrapped into 0 to 127; for example, a group of 10 with bias 34 gives -24 plus 128, which is
    // 104.
    final int[] mask = new int[6];
    for (int i = 0; i < mask.length; i++)
{
        final int value = (int) ((key >>> (7 * (5 - i))) & 0x7fL) - bias;
        mask[i] = value < 0 ? value + 128 : value;
    }
    final char[] chars = ((String) cached).toCharArray();
    // Each char is XORed with the mask values in turn, cycling every six chars.
    for (int i = 0; i < chars.length; i++)
{
        final int value = mask[i % mask.length];
        // A zero mask value stops the loop, so that char and all later ones stay as they were.
        if (value == 0) break;
        chars[i] ^= value;
    }
    strings[slot] = new String(chars);
    return slot;
}

/**
 * Throws the given Throwable through an unchecked type parameter, so checked exceptions pass
 * through without wrapping; the return type only lets callers write throw.
 */
@SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {throw (T) throwable;}

    /**
     * A write-once holder for a lazily built value or the LinkageError that building it raised.
     */
    private static final class LinkCell
    {
        /**
         * Slot 0 holds the bootstrapInvoke handle, slot 1 the string call site and slot 2 the site
         * bootstrap handle.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored cell, and get returns that cell, so threads racing
         * on the same id all use one result.
         */
        static LinkCell keep(int id, Object value, LinkageError error)
        {
            cells.compareAndSet(id, null, new LinkCell(value, error));
            return cells.get(id);
        }

        Object get()
        {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments and requires a CallSite whose target type
         * equals arguments[2]; any non-Error failure becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                final Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the MethodType the caller asked for.
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return value;
            }
            catch (Error error){throw error;}
            catch (Throwable throwable){throw new BootstrapMethodError(throwable);}
        }

        /**
         * Requires a bootstrap that takes a Lookup first and at least two parameters, then casts
         * its result to the class given in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error){throw error;}
            catch (Throwable throwable){throw new BootstrapMethodError(throwable);}
        }

        /**
         * A LinkageError cause is returned as is; otherwise the matching error is built, and
         * because NoSuchFieldException is checked last it wins over the earlier choices.
         */
        static LinkageError failure(ReflectiveOperationException exception)
        {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            // The cause of the new error is the original cause when there is one, else the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T{throw (T) throwable;}
    }

/**
 * The site bootstrap handle is looked up once and cached in LinkCell slot 2 the same way as slot
 * 0.
 */
private static MethodHandle siteBootstrapHandle()
{
    LinkCell cell = LinkCell.cells.get(2);
    if (cell == null)
    {
        try{cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(MemberLinkFilter.class, "", siteBootstrapType()), null);}
        catch (ReflectiveOperationException exception){cell = LinkCell.keep(2, null, LinkCell.failure(exception));}
        catch (LinkageError exception){cell = LinkCell.keep(2, null, exception);}
    }
    return (MethodHandle) cell.get();
}

private static MethodType siteBootstrapType()
{
    // Lookup, name and MethodType, returning a CallSite, the shape LinkCell.site is called with.
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
}

private static MethodType decodeType()
{
    // The type of the string call site: an int id and a long seed, returning String.
    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
}

/**
 * Runs once from the static initializer; every slot except 1 starts with a String entry, and slot
 * 1 is preset to a resolved Class with its text already filled in.
 */
private static void initTables()
{
    resolved[0] = "";
    resolved[1] = int.class;
    strings[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
}

static{initTables();}
}
