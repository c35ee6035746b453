/*
 * Encodes and decodes network values on Netty ByteBufs: VarInts in 7-bit groups, UTF-8 strings
 * with a VarInt byte-length prefix, UUIDs as two longs and enums as VarInt ordinals. Error message
 * text for the string and VarInt limits comes from the stringSite methods, each of which lazily
 * links a call site; on its first call the site's target resolves a member from a long key and
 * installs it as the new target. Key resolution goes through range, which turns an encoded entry
 * in cache into text; resolveClass, invokeHandleType and resolveMethod parse that text into a
 * Class, Field or Method and overwrite the cache slot so later lookups skip parsing. CallSiteCell
 * stores each link result or link failure once per index, so every later call sees the first
 * outcome.
 */
package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PacketCodec2
{
    /**
     * Decoded text per slot, filled lazily by range; a non-null entry tells range the slot is
     * already decoded. Slot 1 is set directly by initCache.
     */
    private static final String[] symbols = new String['\5'];

    /**
     * Per-slot entries: a String that range must decode before use, or, once resolved, the Class,
     * Field or Method it names. Its five slots limit the indexes that keys may select to 0 through
     * 4.
     */
    private static final Object[] cache = new Object['\5'];

    static
    {
        // Runs before any static method is used, so range and the resolvers find slot 1 pre-filled
        // and the other slots holding their encoded strings.
        initCache();
    }

    public static void writeVarInt(ByteBuf byteBuf, int value)
    {
        // Writes seven bits per byte, low group first, with the high bit set while more bytes
        // follow. E.g. 300 writes 0x2C | 0x80 = 0xAC, shifts to 2, leaves the loop and writes
        // 0x02. The unsigned shift makes negatives take five bytes: -1 becomes FF FF FF FF 0F.
        while ((value & 0xFFFFFF80) != 0)
        {
            byteBuf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        byteBuf.writeByte(value);
    }


    /**
     * Returns its argument unchanged, so each throw passThrough(e) rethrows the same exception
     * object with its type and stack trace intact.
     */
    private static RuntimeException passThrough(RuntimeException e)
    {
        return e;
    }


    /**
     * Decodes the symbol slot selected by the upper bits of the key, using the
     * lower bits as XOR key material, and returns the slot index.
     */
    private static int range(long l)
    {
        // The top 18 bits choose the slot; a key whose index is 5 or more fails with
        // ArrayIndexOutOfBoundsException here.
        int index = (int) (l >>> 46);
        // Slot already decoded by an earlier call, so the stored text is reused.
        if (symbols[index] != null)
            return index;
        // The slot already holds a resolved Class, Field or Method rather than text, so there is
        // nothing to decode.
        if (!(cache[index] instanceof String))
            return index;
        int v = 0;
        // Bits 42 to 47 pick, through this table, the offset v that is subtracted from each mask
        // group below; a selector of 63 takes the default.
        switch ((int) ((l >>> 42) & 63))
        {
            case 0:
            {
                v = (26);
                break;
            }
            case 1:
            {
                v = (42);
                break;
            }
            case 2:
            {
                v = (35);
                break;
            }
            case 3:
            {
                v = (43);
                break;
            }
            case 4:
            {
                v = (4);
                break;
            }
            case 5:
            {
                v = (3);
                break;
            }
            case 6:
            {
                v = (58);
                break;
            }
            case 7:
            {
                v = (28);
                break;
            }
            case 8:
            {
                v = (44);
                break;
            }
            case 9:
            {
                v = (48);
                break;
            }
            case 10:
            {
                v = (9);
                break;
            }
            case 11:
            {
                v = (56);
                break;
            }
            case 12:
            {
                v = (12);
                break;
            }
            case 13:
            {
                v = (54);
                break;
            }
            case 14:
            {
                v = (36);
                break;
            }
            case 15:
            {
                v = (15);
                break;
            }
            case 16:
            {
                v = (59);
                break;
            }
            case 17:
            {
                v = (45);
                break;
            }
            case 18:
            {
                v = (32);
                break;
            }
            case 19:
            {
                v = (51);
                break;
            }
            case 20:
            {
                v = (62);
                break;
            }
            case 21:
            {
                v = (37);
                break;
            }
            case 22:
            {
                v = (57);
                break;
            }
            case 23:
            {
                v = (0);
                break;
            }
            case 24:
            {
                v = (20);
                break;
            }
            case 25:
            {
                v = (29);
                break;
            }
            case 26:
            {
                v = (2);
                break;
            }
            case 27:
            {
                v = (60);
                break;
            }
            case 28:
            {
                v = (50);
                break;
            }
            case 29:
            {
                v = (41);
                break;
            }
            case 30:
            {
                v = (24);
                break;
            }
            case 31:
            {
                v = (38);
                break;
            }
            case 32:
            {
                v = (53);
                break;
            }
            case 33:
            {
                v = (13);
                break;
            }
            case 34:
            {
                v = (52);
                break;
            }
            case 35:
            {
                v = (27);
                break;
            }
            case 36:
            {
                v = (10);
                break;
            }
            case 37:
            {
                v = (49);
                break;
            }
            case 38:
            {
                v = (17);
                break;
            }
            case 39:
            {
                v = (63);
                break;
            }
            case 40:
            {
                v = (19);
                break;
            }
            case 41:
            {
                v = (47);
                break;
            }
            case 42:
            {
                v = (33);
                break;
            }
            case 43:
            {
                v = (5);
                break;
            }
            case 44:
            {
                v = (34);
                break;
            }
            case 45:
            {
                v = (40);
                break;
            }
            case 46:
            {
                v = (25);
                break;
            }
            case 47:
            {
                v = (61);
                break;
            }
            case 48:
            {
                v = (39);
                break;
            }
            case 49:
            {
                v = (6);
                break;
            }
            case 50:
            {
                v = (31);
                break;
            }
            case 51:
            {
                v = (22);
                break;
            }
            case 52:
            {
                v = (55);
                break;
            }
            case 53:
            {
                v = (21);
                break;
            }
            case 54:
            {
                v = (23);
                break;
            }
            case 55:
            {
                v = (8);
                break;
            }
            case 56:
            {
                v = (18);
                break;
            }
            case 57:
            {
                v = (1);
                break;
            }
            case 58:
            {
                v = (46);
                break;
            }
            case 59:
            {
                v = (11);
                break;
            }
            case 60:
            {
                v = (7);
                break;
            }
            case 61:
            {
                v = (30);
                break;
            }
            case 62:
            {
                v = (16);
                break;
            }
            default:
            {
                v = (14);
            }
        }
        // Builds six mask values from the low 42 bits, most significant 7-bit group first; each is
        // the group minus v wrapped into 0..127, e.g. group 5 with v = 9 gives 5 - 9 + 128 = 124.
        int[] d = new int[6];
        for (int i = (0); i < (6); i++)
        {
            int b = (int) (l >>> (7 * (5 - i)) & 127) - v;
            if (b < (0))
                b += 128;
            d[i] = b;
        }
        char[] t = ((String) cache[index]).toCharArray();
        // XORs the stored chars with the six masks in rotation; a zero mask stops the loop,
        // leaving that char and all after it unchanged.
        for (int i = (0); i < t.length; i++)
        {
            int m = d[i % d.length];
            if (m == (0))
                break;
            t[i] ^= m;
        }
        // Storing the result marks the slot decoded, so later calls that select this index return
        // at the first check.
        symbols[index] = new String(t);
        return index;
    }

    public static void writeString(ByteBuf byteBuf, String value)
    {
        // The limit below applies to the encoded UTF-8 byte count, not to the number of chars in
        // value.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try
        {if (bytes.length > Short.MAX_VALUE)
        {
            // The message is assembled from three stringSite pieces around the char count and the
            // limit; each piece comes from its own lazily linked call site.
            throw new EncoderException(stringSite0(8774, 285596112356354L) + value.length() + stringSite1(8775, 285596112356354L) + Short.MAX_VALUE + stringSite2(8776, 285596112356354L));
        }}catch(RuntimeException e0){throw passThrough(e0);}
        // The byte count goes first so readString can size its buffer before reading the text.
        writeVarInt(byteBuf, bytes.length);
        byteBuf.writeBytes(bytes);
    }

    public static String readString(ByteBuf byteBuf, int maxLength) {
        int len = readVarInt(byteBuf);
        try
        {if (len > maxLength * 4) {
            throw new DecoderException(stringSite3(8777, 285596112356354L) + len + stringSite4(8778, 285596112356354L) + maxLength * 4 + stringSite5(8779, 285596112356354L));
        }}catch(RuntimeException e1){throw passThrough(e1);}

        try
        {if (len < 0) {
            throw new DecoderException(stringSite6(8780, 285596112356354L));
        }}catch(RuntimeException e2){throw passThrough(e2);}

        byte[] bytes = new byte[len];
        // Netty's readBytes throws if fewer than len bytes are readable and advances the reader
        // index on success.
        byteBuf.readBytes(bytes);

        String value = new String(bytes, StandardCharsets.UTF_8);

        try
        {if (value.length() > maxLength) {
            throw new DecoderException(stringSite7(8781, 285596112356354L) + len + stringSite8(8782, 285596112356354L) + maxLength + stringSite9(8783, 285596112356354L));
        }}catch(RuntimeException e3){throw passThrough(e3);}

        return value;
    }

    public static UUID readUUID(ByteBuf buf)
    {
        // Java evaluates constructor arguments left to right, so the first long read is the most
        // significant half, matching the order writeUUID writes.
        return new UUID(buf.readLong(), buf.readLong());
    }

    public static void writeUUID(ByteBuf byteBuf, UUID uuid)
    {
        // Writes 16 bytes, high half first; readUUID depends on this order.
        byteBuf.writeLong(uuid.getMostSignificantBits());
        byteBuf.writeLong(uuid.getLeastSignificantBits());
    }

    public static void writeEnum(ByteBuf byteBuf, Enum<?> enumeration)
    {
        // The ordinal is what goes on the wire, so reordering the enum's constants changes what
        // readers decode.
        writeVarInt(byteBuf, enumeration.ordinal());
    }

    public static <E extends Enum<E>> E readEnum(ByteBuf byteBuf, Class<E> clazz)
    {
        // getEnumConstants returns constants in declaration order, so an array index equals the
        // ordinal writeEnum sent.
        E[] constants = clazz.getEnumConstants();
        int ordinal = readVarInt(byteBuf);
        // readVarInt can yield negative values, so both ends of the range are checked before
        // indexing.
        if (ordinal < 0 || ordinal >= constants.length)
        {
            throw new DecoderException("Invalid ordinal " + ordinal + " for " + clazz.getName());
        }
        return constants[ordinal];
    }

    public static int readVarInt(ByteBuf byteBuf) {
        int out = 0;

        int bytes = 0;
        byte in;

        do {
            in = byteBuf.readByte();
            // Places each byte's low seven bits at offsets 0, 7, 14, 21 and 28; reading 0xAC then
            // 0x02 gives 0x2C | 2 << 7 = 300. In the fifth byte, bits that shift past bit 31 are
            // lost.
            out |= (in & 127) << bytes++ * 7;

            // A sixth byte means the continuation bit was still set after five bytes, which no
            // 32-bit value needs.
            if (bytes > 5) {
                throw new RuntimeException(stringSite10(8773, 285596112356354L));
            }
        } while ((in & 128) == 128);

        return out;
    }

    /**
     * One lazily computed value or its LinkageError per index, shared by the linking methods:
     * index 0 and 2 to 11 hold the call sites of stringSite0 to stringSite10, 1 the bootstrap
     * handle and 12 the dispatch handle.
     */
    private static final class CallSiteCell
    {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(13);

        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error)
        {
            // compareAndSet keeps the first cell stored if threads race; a losing thread drops its
            // own and returns the winner, so all callers observe one outcome.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get()
        {
            // A stored failure is rethrown on every access, so a link that failed once keeps
            // failing without a retry.
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs the bootstrap, then requires a CallSite whose target type equals the MethodType
         * passed at arguments[2]; Errors pass through and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable u)
            {
                throw new BootstrapMethodError(u);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // Requires a Lookup as the first of at least two parameters; the bootstrap result
                // goes through an identity handle for the class at arguments[2], which casts it to
                // that class or throws.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable u)
            {
                throw new BootstrapMethodError(u);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, else IncompatibleClassChangeError; a cause that
         * is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException exception)
        {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            // The underlying cause is attached when present, otherwise the reflective exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable, checked ones included, without declaring it, since the cast to T
         * is erased. The RuntimeException return type lets callers write throw pass(t) so the
         * compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T
        {
            throw (T) e;
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String callTypes,
                                   MethodType methodType, long key)
    {

        // The first char selects the member kind: 'Ç' instance getter, 'è' instance setter, 'Å'
        // static getter, 'C' static setter; any other char resolves a method.
        char callType = callTypes.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle h;

        try
        {
            if (callType == 'Ç' || callType == 'è' || callType == 'Å' || callType == 'C')
            {
                // The field comes from the key; lookup then builds the accessor from its declaring
                // class, name and type.
                field = invokeHandleType(key);
                Class<?> c = field.getDeclaringClass();
                String name = field.getName();
                Class<?> t = field.getType();
                if (callType == 'Ç')
                    h = lookup.findGetter(c, name, t);
                else if (callType == 'è')
                    h = lookup.findSetter(c, name, t);
                else if (callType == 'Å')
                    h = lookup.findStaticGetter(c, name, t);
                else
                    h = lookup.findStaticSetter(c, name, t);
            }
            else
            {
                // For methods, 'á' gives a virtual handle, 'B' a static one, and any other char
                // findSpecial with the declaring class as the caller.
                method = resolveMethod(key);
                Class<?> c = method.getDeclaringClass();
                String name = method.getName();
                // Builds the lookup type from the reflected method's exact return and parameter
                // types.
                MethodType t = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (callType == 'á')
                    h = lookup.findVirtual(c, name, t);
                else if (callType == 'B')
                    h = lookup.findStatic(c, name, t);
                else
                    h = lookup.findSpecial(c, name, t, c);
            }
            // Call sites pass the key as their last argument; adding an ignored long at that
            // position lets the member's handle take it. The later cast to methodType then needs
            // the handle, receiver included, to have exactly parameterCount - 1 parameters.
            h = MethodHandles.dropArguments(h, methodType.parameterCount() - 1, long.class);
            return h;
        }
        catch (Exception e)
        {
            // Reports the exception class, the field or method already found (or " null "), and
            // the exception text; the original exception is not attached as a cause.
            StringBuilder exceptionMessage = new StringBuilder();
            exceptionMessage.append(e.getClass().getName()).append(" : ").append(field != null
                            ? field.toString() : method != null ? method.toString() : " null ").append(" : ")
                            .append(e.toString());
            throw new RuntimeException(exceptionMessage.toString());
        }
    }

    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite cs, String callTypes,
                             MethodType methodType, Object[] args)
    {

        try
        {
            // The key is read from the last argument, as every site passes it there.
            MethodHandle h = resolveHandle(lookup, cs, callTypes, methodType, ((Long) args[args.length - 1]).longValue());
            // Relinks the site first, so later calls go straight to the member;
            // explicitCastArguments adapts the member handle to the site's exact type.
            cs.setTarget(MethodHandles.explicitCastArguments(h, methodType));
            // This first call is still served through the new handle, spread over all arguments;
            // the dropped long parameter absorbs the trailing key.
            return h.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable e)
        {
            // The member's own exception reaches the caller unchanged, checked ones included.
            throw rethrow(e);
        }
    }

    // Links the call site to dispatch, which resolves and installs the real target on first use.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String callTypes, MethodType methodType)
    {
        MutableCallSite cs = new MutableCallSite(methodType);
        try
        {
            // asCollector gathers every site argument into one Object[], and insertArguments binds
            // lookup, cs, callTypes and methodType as dispatch's first four parameters; the cast
            // then fits the result to methodType.
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                            dispatchHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, cs, callTypes,
                            methodType), methodType));
        }
        catch (Exception ex)
        {
            // The failure is reported with callTypes and the site type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(
                            "" + " : " + callTypes + " : " + methodType.toString() + "", ex);
        }
        return cs;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
    {
        // Same erased-cast rethrow as CallSiteCell.pass, used by dispatch so checked exceptions
        // need no declaration.
        throw (T) e;
    }

    private static String stringSite0(int callType, long key)
    {
        // Links this method's call site on first use in cell 0, then invokes it; the key is passed
        // last, where dispatch reads it to resolve the member.
        CallSiteCell c = CallSiteCell.cells.get(0);
        if (c == null)
            try
            {
                // site checks that the target type is (int, long)String, the same type the
                // invokeExact below uses.
                c = CallSiteCell.keep(0,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                // A linkage failure is stored so that every later call rethrows it through get.
                c = CallSiteCell.keep(0, null, e);
            }

        try
        {
            // invokeExact demands an exact type match; the String cast and the int and long
            // arguments make the call type (int, long)String.
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            // Throwables from the target propagate unchanged, including checked ones.
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Looks up and caches in cell 1 the static bootstrap handle of type (Lookup, String,
        // MethodType)CallSite.
        CallSiteCell c = CallSiteCell.cells.get(1);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(1,
                                MethodHandles.lookup().findStatic(PacketCodec2.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e)
            {
                // Reflective failures are stored as their LinkageError equivalents, so later calls
                // fail the same way.
                c = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(1, null, e);
            }
        return (MethodHandle) c.get();
    }

    private static MethodType bootstrapType()
    {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Must equal bootstrap's declared signature, since findStatic matches the type exactly.
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType stringSiteType()
    {
        Class<?>[] p = {int.class, long.class};
        // Type of every string call site: an int and a long in, a String out.
        return MethodType.methodType(String.class, p);
    }

    private static String stringSite1(int callType, long key)
    {
        // Same pattern as stringSite0, with its own call site in cell 2.
        CallSiteCell c = CallSiteCell.cells.get(2);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(2,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(2, null, e);
            }

        try
        {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite2(int callType, long key)
    {
        // Same pattern as stringSite0, using cell 3.
        CallSiteCell c = CallSiteCell.cells.get(3);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(3,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(3, null, e);
            }

        try
        {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite3(int callType, long key)
    {
        // Same pattern as stringSite0, using cell 4.
        CallSiteCell c = CallSiteCell.cells.get(4);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(4,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(4, null, e);
            }

        try
        {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite4(int callType, long key)
    {
        // Same pattern as stringSite0, using cell 5.
        CallSiteCell c = CallSiteCell.cells.get(5);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(5,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(5, null, e);
            }

        try
        {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite5(int callType, long key)
    {
        // Same pattern as stringSite0, using cell 6.
        CallSiteCell c = CallSiteCell.cells.get(6);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(6,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(6, null, e);
            }

        try
        {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite6(int callType, long key)
    {
        // Same pattern as stringSite0, using cell 7.
        CallSiteCell c = CallSiteCell.cells.get(7);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(7,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(7, null, e);
            }

        try
        {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite7(int callType, long key)
    {
        // Same pattern as stringSite0, using cell 8.
        CallSiteCell c = CallSiteCell.cells.get(8);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(8,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(8, null, e);
            }

        try
        {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite8(int callType, long key)
    {
        // Same pattern as stringSite0, using cell 9.
        CallSiteCell c = CallSiteCell.cells.get(9);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(9,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(9, null, e);
            }

        try
        {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite9(int callType, long key)
    {
        // Same pattern as stringSite0, using cell 10.
        CallSiteCell c = CallSiteCell.cells.get(10);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(10,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(10, null, e);
            }

        try
        {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite10(int callType, long key)
    {
        // Same pattern as stringSite0, using cell 11.
        CallSiteCell c = CallSiteCell.cells.get(11);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(11,
                                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(11, null, e);
            }

        try
        {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(callType, key);
        }
        catch (Throwable t)
        {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle dispatchHandle()
    {
        // Looks up and caches in cell 12 the dispatch handle that bootstrap binds into every new
        // call site.
        CallSiteCell c = CallSiteCell.cells.get(12);
        if (c == null)
            try
            {
                c = CallSiteCell.keep(12,
                                MethodHandles.lookup().findStatic(PacketCodec2.class, "", dispatchType()), null);
            }
            catch (ReflectiveOperationException e)
            {
                c = CallSiteCell.keep(12, null, CallSiteCell.failure(e));
            }
            catch (LinkageError e)
            {
                c = CallSiteCell.keep(12, null, e);
            }
        return (MethodHandle) c.get();
    }

    private static MethodType dispatchType()
    {
        Class<?>[] p = {MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                        MethodType.class, Object[].class};
        // Must equal dispatch's signature exactly for findStatic to succeed.
        return MethodType.methodType(Object.class, p);
    }

    private static Field findField(Class<?> clazz, String name, Class<?> type)
    {
        // Searches declared fields only, of any access, matching the name and the exact field
        // type; returns null when none matches.
        for (Field field : clazz.getDeclaredFields())
            if (field.getName().equals(name) && field.getType() == type)
                return field;
        return null;
    }

    private static Field findFieldr(Class<?> clazz, String name, Class<?> type)
    {
        Field field = findField(clazz, name, type);
        if (field != null)
            return field;

        // Depth-first search through superinterfaces, whose fields are static constants.
        Class<?>[] j = clazz.getInterfaces();
        if (j != null)
            for (int i = (0); i < (j.length); i++)
            {
                Field f = findFieldr(j[i], name, type);
                if (f != null)
                    return f;
            }
        return null;
    }

    private static Field invokeHandleType(long key)
    {
        Field f = null;
        int index = range(key);
        Object o = cache[index];
        Class<?> ownerClass = null;
        Class<?> type = null;

        if (o instanceof String)
        {
            String s = symbols[index];
            // The text has three parts separated by char 8: the owner-class key in base 36, the
            // field name, and the field-type key in base 36; e.g. base-36 "2s" is 2 * 36 + 28 =
            // 100. Each key is resolved through resolveClass.
            int i = s.indexOf(8);
            long l = Long.parseLong(s.substring(0, i), 36);

            ownerClass = resolveClass(l);

            int i1 = i + 1;
            int i2 = s.indexOf(8, i1);
            String fieldName = s.substring(i1, i2);

            i1 = i2 + 1;
            l = Long.parseLong(s.substring(i1), 36);
            type = resolveClass(l);

            Class<?> clazz = ownerClass;
            // For each class from the owner upward: its declared fields, then its superinterfaces,
            // then its superclass.
            while (true)
            {
                f = findField(clazz, fieldName, type);
                if (f != null)
                {
                    // Replacing the String with the Field lets later calls for this slot skip
                    // parsing and searching.
                    cache[index] = f;
                    return f;
                }

                Class<?>[] j = clazz.getInterfaces();
                if (j != null)
                    for (int i3 = 0; i3 < j.length; i3++)
                    {
                        f = findFieldr(j[i3], fieldName, type);
                        if (f != null)
                        {
                            cache[index] = f;
                            return f;
                        }
                    }

                // Reaching java.lang.Object without a match ends the search with the owner, type
                // and name in the message.
                if (clazz.getName().equals("java.lang.Object"))
                {
                    StringBuffer exceptionMessage = new StringBuffer();
                    exceptionMessage.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ')
                                    .append(type.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(exceptionMessage.toString());
                }

                clazz = clazz.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then
                // continues from the class resolved from a fixed key.
                if (clazz == null)
                    clazz = resolveClass(234697196131138L);
            }
        }
        else
            f = (Field) o;
        return f;
    }

    private static void initCache()
    {
        Object[] v = cache;
        v[0] = ("");
        v[1] = (int.class);
        // Slot 1 holds int.class itself because Class.forName cannot load a primitive type;
        // resolveClass returns it without a lookup.
        symbols[1] = ("java/lang/Integer");
        v[2] = ("");
        v[3] = ("");
        v[4] = ("");
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?> returnType, int argC, Class<?>[] argT)
    {
        for (Method m : clazz.getDeclaredMethods())
        {
            // Requires the same name and the identical return type before comparing parameters.
            if (!m.getName().equals(name) || m.getReturnType() != returnType)
                continue;
            Class<?>[] j = m.getParameterTypes();
            if (j.length != argC)
                continue;
            // Returns once all argC parameter types have matched by identity, and moves to the
            // next candidate at the first mismatch; with argC 0 it returns at once.
            for (int i = 0; ; i++)
            {
                if (i >= argC)
                    return m;
                if (j[i] != argT[i])
                    break;
            }
        }
        return null;
    }

    private static Method findMethodr(Class<?> clazz, String name, Class<?> returnType, int argC, Class<?>[] argT)
    {
        // Same search as findMethod, extended depth-first through superinterfaces.
        Method m = findMethod(clazz, name, returnType, argC, argT);
        if (m != null)
            return m;

        Class<?>[] j = clazz.getInterfaces();
        if (j != null)
            for (int i = 0; i < j.length; i++)
            {
                m = findMethodr(j[i], name, returnType, argC, argT);
                if (m != null)
                    return m;
            }

        return null;
    }

    private static Method resolveMethod(long key)
    {
        Method method = null;
        int index = range(key);
        Object o = cache[index];
        Class<?> ownerClass = null;
        Class<?> returnType = null;
        int argC = -1;
        Class<?>[] argT = null;

        if (o instanceof String)
        {
            String s = symbols[index];
            // Like the field form, the text begins with the owner-class key and the name, followed
            // by class keys for the signature.
            int i = s.indexOf(8);
            long l = Long.parseLong(s.substring(0, i), 36);

            ownerClass = resolveClass(l);

            int i2 = s.indexOf(8, i + 1);
            String methodName = s.substring(i + 1, i2);

            // The entries after the name are the parameter types followed by the return type.
            int pos = i2;
            // Each type entry, the last included, ends with char 8, so k parameters give k + 1
            // separators after the name and argC becomes k after the decrement below; e.g. entries
            // P and R give argC 1, argT {P} and return type R.
            argC = -1;
            do
            {
                ++argC;
                ++pos;
            }
            while ((pos = s.indexOf(8, pos)) > -1);

            argT = new Class<?>[--argC];

            pos = i2 + 1;
            // Reads argC + 1 entries; the earlier ones fill argT and the last one read stays in
            // returnType.
            for (int i1 = 0; i1 < argC + 1; i1++)
            {
                i2 = s.indexOf(8, pos);
                l = Long.parseLong(s.substring(pos, i2), 36);
                returnType = resolveClass(l);
                if (i1 < argC)
                    argT[i1] = returnType;
                pos = i2 + 1;
            }

            // First pass: declared methods of each class up the superclass chain.
            Class<?> clazz = ownerClass;
            while (true)
            {
                method = findMethod(clazz, methodName, returnType, argC, argT);
                if (method != null)
                {
                    // Replacing the String with the Method lets later calls for this slot skip
                    // parsing and searching.
                    cache[index] = method;
                    return method;
                }

                if (clazz.getName().equals("java.lang.Object"))
                    break;

                clazz = clazz.getSuperclass();
                // A null superclass (an interface owner) resolves a class from a fixed key and
                // ends this pass.
                if (clazz == null)
                {
                    resolveClass(234697196131138L);
                    break;
                }
            }

            // Second pass: superinterfaces of each class in the chain, searched recursively.
            clazz = ownerClass;
            while (true)
            {
                Class<?>[] j = clazz.getInterfaces();
                if (j != null)
                    for (int i4 = 0; i4 < j.length; i4++)
                    {
                        method = findMethodr(j[i4], methodName, returnType, argC, argT);
                        if (method != null)
                        {
                            cache[index] = method;
                            return method;
                        }
                    }

                if (clazz.getName().equals("java.lang.Object"))
                    break;

                clazz = clazz.getSuperclass();
                if (clazz == null)
                    clazz = resolveClass(234697196131138L);
            }

            // The message lists the owner, return type, name and parameter types of the signature
            // that was not found.
            StringBuffer exceptionMessage = new StringBuffer();
            exceptionMessage.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ')
                            .append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i5 = 0; i5 < argC; i5++)
            {
                exceptionMessage.append(argT[i5].getName());
                if (i5 + 1 < argC)
                    exceptionMessage.append(", ");
            }
            exceptionMessage.append(')');
            throw new RuntimeException(exceptionMessage.toString());
        }
        else
            method = (Method) o;
        return method;
    }

    private static Class<?> resolveClass(long l)
    {
        Class<?> clazz = null;
        int index = range(l);
        Object o = cache[index];
        try
        {
            if (o instanceof String)
            {
                String name = symbols[index];
                // Class.forName loads and initializes the named class through this class's loader;
                // the Class then replaces the text in the slot.
                clazz = Class.forName(name);
                cache[index] = clazz;
                return clazz;
            }
        }
        catch (Exception e)
        {
            // Any loading failure becomes a RuntimeException carrying only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        // The slot already holds a Class, as slot 1 does from the start.
        clazz = (Class<?>) o;
        return clazz;
    }

}
