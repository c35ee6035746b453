/*
 * SlotWidget draws a fixed-size square slot showing the item at its panel's current scale index,
 * with a label made of a resolved text prefix and the index plus one. The static members hold the
 * linkage machinery behind that label text and behind any call sites bootstrapped here. A long key
 * selects a slot in cache, decodeIndex XOR-transforms a slot's encoded String into decodedStrings,
 * and resolveClass, resolveField and resolveMethod turn the decoded descriptors into reflective
 * objects that replace the cache entry. bootstrap builds a MutableCallSite whose first call goes
 * through a linking handle, and invokeLinked retargets the site with the handle that linkHandle
 * builds. Linkage keeps each lazily made handle or call site, or its failure, once per cell; the
 * static initializer must fill cache before any key is decoded.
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

public class SlotWidget extends Component2
{

    /**
     * The panel is kept, not copied; render reads its model and scale on every frame, so it must
     * have a model before the first render.
     */
    public SlotWidget(LayoutPanel layoutpanel)
    {
        level = layoutpanel;
    }

    @Override
    public double getPreferredHeight()
    {
        // Preferred size is 70 by 70, which holds render's 55-unit square drawn 15 units below the
        // top.
        return 70D;
    }

    @Override
    public double getPreferredWidth()
    {
        return 70D;
    }

    @Override
    public void render()
    {
        // Text is drawn at 0.8 scale.
        TextRenderer trenderer = getTextRenderer(0.80000000000000004D);
        // d is the side length of the inner square; the outline and icon positions below are all
        // derived from it.
        double d = 55D;
        // Centers the square horizontally: with the preferred width 70 the offset is (70 - 55) / 2
        // = 7.5.
        double offset = (getWidth() - d) / 2D;
        // getScale() is used directly as the index into the model's items with no bounds check
        // here; the entry is cast to StateCodec before its envelope is built.
        ValueHandle element = ((StateCodec)level.getModel().getItems().get(level.getScale())).buildEnvelope();
        // The outer outline is one unit larger than the inner one and starts half a unit further
        // left and up, so it frames the inner square; both start 15 units below getY().
        RenderUtils.drawRectOutlineDefault(getX() + offset - 0.5D, (getY() + 20D) - 5D, d + 1.0D, d + 1.0D, Palette.border);
        RenderUtils.drawRectOutlineDefault(getX() + offset, getY() + 20D - 5D + 0.5D, d, d, Palette.fill);
        // The sprite is skipped when there is no envelope or it holds no item, so an empty slot
        // shows only the outlines; it is placed from getX() plus d / 2, not from the centering
        // offset.
        if(element != null && element.hasItem())
            SpriteCache.renderTo(element, (float)(getX() + d / 2D - 10D), (float)(getY() + d / 2D), 32, 32, 1.0F);
        // The label shows the zero-based scale as one-based, so scale 0 ends with 1.
        String s = decodeStringSite(2616, 297520402195335L) + (level.getScale() + 1);
        // The label is centered 5 + 27.5 units right of getX(), and its vertical position grows
        // with the string's measured width.
        trenderer.drawCenteredString(s, (getX() + 5D) + d / 2D, (getY() + 20D) + d + trenderer.getStringWidth(s), Palette.label);
    }

    /**
     * Events and the lifecycle callbacks below do nothing; the widget only draws.
     */
    @Override
    public void onEvent(Event event)
    {
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void onClose()
    {
    }

    @Override
    public double getAlpha()
    {
        // Alpha and width both defer to Component2.
        return super.getAlpha();
    }

    @Override
    public double getWidth()
    {
        return super.getWidth();
    }

    /**
     * The panel whose model and scale the widget draws.
     */
    private LayoutPanel level;

    /**
     * Plain text for each cache slot, at the same index as cache; a slot is filled at most once by
     * decodeIndex and then reused.
     */
    private static final String decodedStrings[];
    /**
     * Each slot holds either an encoded String that still needs resolving, or the Class, Field or
     * Method resolved from it.
     */
    private static final Object cache[] = new Object[5];

    static 
    {
        // decodedStrings must exist before initStrings runs, because it writes slot 1.
        decodedStrings = new String[5];
        initStrings();
    }

    private static void initStrings()
    {
        cache[0] = "7\r]";
        // Slot 1 starts out resolved: its decoded name is already set, so decodeIndex returns at
        // once, and resolveClass returns Integer.TYPE without Class.forName.
        cache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the cached entry selected by the upper bits of the key, using the lower bits as XOR key material.
    private static int decodeIndex(long l)
    {
        // The slot is taken from bits 46 and up, so a key must keep those bits below 5; for
        // example a key of 3L << 46 selects slot 3.
        int i = (int)(l >>> 46);
        // Decoding happens once per slot; later calls only return the index.
        if(decodedStrings[i] != null)
            return i;
        Object cached = cache[i];
        // Slots that already hold a reflective object need no decoding.
        if(!(cached instanceof String))
            return i;
        byte seed;
        // Six bits from bit 42 upward choose the seed from a fixed table; any value outside 0 to
        // 62 takes the default.
        switch((int)(l >>> 42) & 0x3f)
        {
        case 0:
            seed = 50;
            break;

        case 1:
            seed = 2;
            break;

        case 2:
            seed = 61;
            break;

        case 3:
            seed = 19;
            break;

        case 4:
            seed = 42;
            break;

        case 5:
            seed = 15;
            break;

        case 6:
            seed = 63;
            break;

        case 7:
            seed = 8;
            break;

        case 8:
            seed = 28;
            break;

        case 9:
            seed = 55;
            break;

        case 10:
            seed = 38;
            break;

        case 11:
            seed = 39;
            break;

        case 12:
            seed = 21;
            break;

        case 13:
            seed = 44;
            break;

        case 14:
            seed = 4;
            break;

        case 15:
            seed = 1;
            break;

        case 16:
            seed = 33;
            break;

        case 17:
            seed = 17;
            break;

        case 18:
            seed = 59;
            break;

        case 19:
            seed = 23;
            break;

        case 20:
            seed = 18;
            break;

        case 21:
            seed = 57;
            break;

        case 22:
            seed = 31;
            break;

        case 23:
            seed = 53;
            break;

        case 24:
            seed = 34;
            break;

        case 25:
            seed = 9;
            break;

        case 26:
            seed = 16;
            break;

        case 27:
            seed = 35;
            break;

        case 28:
            seed = 52;
            break;

        case 29:
            seed = 10;
            break;

        case 30:
            seed = 12;
            break;

        case 31:
            seed = 47;
            break;

        case 32:
            seed = 30;
            break;

        case 33:
            seed = 40;
            break;

        case 34:
            seed = 3;
            break;

        case 35:
            seed = 6;
            break;

        case 36:
            seed = 29;
            break;

        case 37:
            seed = 22;
            break;

        case 38:
            seed = 43;
            break;

        case 39:
            seed = 25;
            break;

        case 40:
            seed = 32;
            break;

        case 41:
            seed = 51;
            break;

        case 42:
            seed = 49;
            break;

        case 43:
            seed = 45;
            break;

        case 44:
            seed = 13;
            break;

        case 45:
            seed = 11;
            break;

        case 46:
            seed = 37;
            break;

        case 47:
            seed = 48;
            break;

        case 48:
            seed = 60;
            break;

        case 49:
            seed = 54;
            break;

        case 50:
            seed = 7;
            break;

        case 51:
            seed = 0;
            break;

        case 52:
            seed = 36;
            break;

        case 53:
            seed = 62;
            break;

        case 54:
            seed = 56;
            break;

        case 55:
            seed = 20;
            break;

        case 56:
            seed = 58;
            break;

        case 57:
            seed = 14;
            break;

        case 58:
            seed = 26;
            break;

        case 59:
            seed = 24;
            break;

        case 60:
            seed = 27;
            break;

        case 61:
            seed = 5;
            break;

        case 62:
            seed = 46;
            break;

        default:
            seed = 41;
            break;
        }
        long shift = seed;
        int keys[] = new int[6];
        for(int j = 0; j < 6; j++)
        {
            // Six 7-bit groups are read from high to low, bits 35–41 for j = 0 down to bits 0–6
            // for j = 5, and the seed is subtracted modulo 128; a group of 10 with seed 15 gives
            // -5 + 128 = 123.
            int k = (int)((l >>> 7 * (5 - j)) & 0x7f) - (int)shift;
            if(k < 0)
                k += 128;
            keys[j] = k;
        }

        char chars[] = ((String)cached).toCharArray();
        for(int index = 0; index < chars.length; index++)
        {
            // The six keys repeat every six characters; a zero key stops decoding, leaving the
            // rest of the string as it was.
            int key = keys[index % keys.length];
            if(key == 0)
                break;
            chars[index] ^= key;
        }

        // Only decodedStrings changes here; the cache slot stays a String until a resolve method
        // replaces it.
        decodedStrings[i] = new String(chars);
        return i;
    }

    /**
     * Resolves a key to a Class through Class.forName on the decoded name and stores the Class in
     * the slot, so later calls skip the lookup; failures become a RuntimeException carrying only
     * the message.
     */
    private static Class resolveClass(long l)
    {
        int i = decodeIndex(l);
        Object cached = cache[i];
        try
        {
            if(cached instanceof String)
            {
                Class resolved = Class.forName(decodedStrings[i]);
                cache[i] = resolved;
                return resolved;
            }
        }
        catch(Exception exception)
        {
            throw new RuntimeException(exception.toString());
        }
        // The key must address a class slot; a slot that holds a Field or Method would fail this
        // cast.
        return (Class)cached;
    }

    /**
     * The decoded descriptor has three '\b'-separated parts: the owner's class key in base 36, the
     * field name, and the field type's class key in base 36. For example "a\bx\bb" gives owner key
     * 10, name x and type key 11.
     */
    private static Field resolveField(long l)
    {
        int i = decodeIndex(l);
        Object cached = cache[i];
        if(cached instanceof String)
        {
            String s = decodedStrings[i];
            int j = s.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(s.substring(0, j), 36));
            j++;
            int k = s.indexOf('\b', j);
            String name = s.substring(j, k);
            k++;
            Class fieldType = resolveClass(Long.parseLong(s.substring(k), 36));
            Class current = owner;
            // Each class from the owner upward is searched, first its declared fields and then its
            // interfaces depth-first; the first field matching both name and exact type is cached
            // and returned.
            do
            {
                Field found = findDeclaredField(current, name, fieldType);
                if(found != null)
                {
                    cache[i] = found;
                    return found;
                }
                Class interfaces[] = current.getInterfaces();
                if(interfaces != null)
                {
                    for(int n = 0; n < interfaces.length; n++)
                    {
                        found = findFieldInInterfaces(interfaces[n], name, fieldType);
                        if(found != null)
                        {
                            cache[i] = found;
                            return found;
                        }
                    }

                }
                // Reaching Object with no match throws, naming the owner, the type and the field
                // name.
                if(current.getName().equals("java.lang.Object"))
                {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                if(current != null)
                    continue;
                // When getSuperclass returns null, as for an interface owner, the walk goes on
                // from the class resolved for a fixed key.
                current = resolveClass(264260754165569L);
            } while(true);
        } else
        {
            return (Field)cached;
        }
    }

    /**
     * Descriptor layout: owner key, method name, then the parameter type keys and finally the
     * return type key, all in base 36 and separated by '\b'. The match is cached in the slot.
     */
    private static Method resolveMethod(long l)
    {
        int i = decodeIndex(l);
        Object cached = cache[i];
        if(cached instanceof String)
        {
            String s = decodedStrings[i];
            int j = s.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(s.substring(0, j), 36));
            j++;
            int k = s.indexOf('\b', j);
            String name = s.substring(j, k);
            // Count the separators that follow the method name: one per parameter type plus the return type.
            int count = -1;
            int position = k;
            do
            {
                count++;
                position++;
            } while((position = s.indexOf('\b', position)) > -1);
            // Every type key, the last one included, must be followed by a separator; with keys A,
            // B and R the count is 3, giving two parameters and the return type R.
            Class parameterTypes[] = new Class[count - 1];
            Class returnType = null;
            int start = k + 1;
            for(int n = 0; n < count; n++)
            {
                int end = s.indexOf('\b', start);
                // Each resolved type passes through returnType, so after the loop it holds the
                // last key's class.
                returnType = resolveClass(Long.parseLong(s.substring(start, end), 36));
                if(n < parameterTypes.length)
                    parameterTypes[n] = returnType;
                start = end + 1;
            }

            // First pass: declared methods only, along the superclass chain, requiring exact name,
            // return type and parameter types.
            Class current = owner;
            do
            {
                Method found = findMethod(current, name, returnType, parameterTypes.length, parameterTypes);
                if(found != null)
                {
                    cache[i] = found;
                    return found;
                }
                if(current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                // The first pass stops when the chain ends without reaching Object.
                if(current == null)
                {
                    resolveClass(264260754165569L);
                    break;
                }
            } while(true);
            // Second pass: the interfaces of each class in the chain, searched depth-first through
            // their superinterfaces.
            Class searched = owner;
            do
            {
                Class interfaces[];
                if((interfaces = searched.getInterfaces()) != null)
                {
                    for(int n = 0; n < interfaces.length; n++)
                    {
                        Method found = findMethodInInterfaces(interfaces[n], name, returnType, parameterTypes.length, parameterTypes);
                        if(found != null)
                        {
                            cache[i] = found;
                            return found;
                        }
                    }

                }
                if(searched.getName().equals("java.lang.Object"))
                {
                    StringBuffer message = new StringBuffer();
                    // The message lists the owner, return type, name and comma-separated parameter
                    // types.
                    message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
                    int n = 0;
                    while(n < parameterTypes.length)
                    {
                        message.append(parameterTypes[n].getName());
                        if(++n < parameterTypes.length)
                            message.append(", ");
                    }

                    message.append(')');
                    throw new RuntimeException(message.toString());
                }
                searched = searched.getSuperclass();
                if(searched != null)
                    continue;
                searched = resolveClass(264260754165569L);
            } while(true);
        } else
        {
            return (Method)cached;
        }
    }

    /**
     * Matches by identity of the return type and each parameter type, with no subtype matching;
     * the first match in getDeclaredMethods order wins, and that order is not fixed by the
     * platform.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int count, Class parameterTypes[])
    {
        Method methods[] = owner.getDeclaredMethods();
        int total = methods.length;
        for(int n = 0; n < total; n++)
        {
            Method candidate = methods[n];
            if(!candidate.getName().equals(name) || candidate.getReturnType() != returnType)
                continue;
            Class types[] = candidate.getParameterTypes();
            if(types.length == count)
            {
                int j;
                // The empty loop advances j while parameter types match, so j == count means every
                // parameter matched.
                for(j = 0; j < count && types[j] == parameterTypes[j]; j++);
                if(j == count)
                    return candidate;
            }
        }

        return null;
    }

    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int count, Class parameterTypes[])
    {
        // The interface itself is checked first, then each superinterface recursively.
        Method found = findMethod(type, name, returnType, count, parameterTypes);
        if(found != null)
            return found;
        Class interfaces[] = type.getInterfaces();
        if(interfaces != null)
        {
            for(int k = 0; k < interfaces.length; k++)
            {
                found = findMethodInInterfaces(interfaces[k], name, returnType, count, parameterTypes);
                if(found != null)
                    return found;
            }

        }
        return null;
    }

    private static Field findDeclaredField(Class owner, String name, Class fieldType)
    {
        // Declared fields only; inherited fields are handled by the callers' walks.
        Field fields[] = owner.getDeclaredFields();
        int total = fields.length;
        for(int j = 0; j < total; j++)
        {
            Field candidate = fields[j];
            if(candidate.getName().equals(name) && candidate.getType() == fieldType)
                return candidate;
        }

        return null;
    }

    private static Field findFieldInInterfaces(Class type, String name, Class fieldType)
    {
        // Depth-first over the interface and its superinterfaces, returning the first exact match.
        Field field = findDeclaredField(type, name, fieldType);
        if(field != null)
            return field;
        Class interfaces[] = type.getInterfaces();
        if(interfaces != null)
        {
            for(int i = 0; i < interfaces.length; i++)
            {
                field = findFieldInInterfaces(interfaces[i], name, fieldType);
                if(field != null)
                    return field;
            }

        }
        return null;
    }

    // The first character of the call name selects the kind of handle to look up.
    private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite, String s, MethodType methodtype, long l)
    {
        Method method = null;
        Field field = null;
        MethodHandle methodhandle = null;
        char c = s.charAt(0);
        try
        {
            // 'n' gives an instance getter, 'Ï' an instance setter, 'b' a static getter, and 'i' a
            // static setter.
            if(c == 'n' || c == 'Ï' || c == 'b' || c == 'i')
            {
                field = resolveField(l);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if(c == 'n')
                    methodhandle = lookup.findGetter(owner, name, fieldType);
                else
                if(c == 'Ï')
                    methodhandle = lookup.findSetter(owner, name, fieldType);
                else
                if(c == 'b')
                    methodhandle = lookup.findStaticGetter(owner, name, fieldType);
                else
                    methodhandle = lookup.findStaticSetter(owner, name, fieldType);
            } else
            {
                method = resolveMethod(l);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'O' gives a virtual handle, 'É' a static one, and any other character a special
                // handle with the declaring class as caller.
                if(c == 'O')
                    methodhandle = lookup.findVirtual(owner, name, signature);
                else
                if(c == 'É')
                    methodhandle = lookup.findStatic(owner, name, signature);
                else
                    methodhandle = lookup.findSpecial(owner, name, signature, owner);
            }
            // The call site's last parameter is the long key, so a dropped long at that position
            // lets the handle accept it; a getter (Owner)T becomes (Owner, long)T.
            methodhandle = MethodHandles.dropArguments(methodhandle, methodtype.parameterCount() - 1, new Class[] {
                Long.TYPE
            });
            return methodhandle;
        }
        catch(Exception exception)
        {
            StringBuilder message = new StringBuilder();
            // The message holds the exception class, the member if one was resolved, and the
            // exception text.
            message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on a site's first call: the key is read from the last argument, the site is retargeted
     * with the linked handle cast to its type, and this call is finished through the new handle;
     * later calls go straight to that target.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite, String s, MethodType methodtype, Object arguments[])
    {
        try
        {
            Long boxedKey = (Long)arguments[arguments.length - 1];
            long l = boxedKey.longValue();
            MethodHandle methodhandle = linkHandle(lookup, mutablecallsite, s, methodtype, l);
            mutablecallsite.setTarget(MethodHandles.explicitCastArguments(methodhandle, methodtype));
            return (Object)methodhandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch(Throwable throwable)
        {
            // The original throwable propagates unchanged, checked or not.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 0 holds the linking handle or its failure once stored, so lookup runs only until one
     * result is kept, and a stored failure is rethrown on every call.
     */
    private static MethodHandle getBootstrapHandle()
    {
        Linkage linkage = Linkage.cells.get(0);
        if(linkage == null)
            try
            {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodtype = bootstrapType();
                MethodHandle methodhandle = lookup.findStatic(SlotWidget.class, "", methodtype);
                linkage = Linkage.keep(0, methodhandle, null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                // Reflective exceptions are turned into a LinkageError so they can be stored in
                // the cell.
                linkage = Linkage.keep(0, null, Linkage.failure(reflectiveoperationexception));
            }
            catch(LinkageError linkageerror)
            {
                linkage = Linkage.keep(0, null, linkageerror);
            }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType()
    {
        // Lookup, call site, name, site type and the collected arguments: the same parameter list
        // as invokeLinked.
        Class<?> parameters[] = {
            MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static String decodeStringSite(int i, long l)
    {
        // Cell 1 holds a call site made once by invoking the handle from cell 2 with a lookup, an
        // empty name and the type (int, long) to String; each call then runs the site's target
        // with the two numbers.
        Linkage linkage = Linkage.cells.get(1);
        if(linkage == null)
            try
            {
                MethodHandle methodhandle = decodeSiteHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodtype = decodeSiteMethodType();
                // Linkage.site rejects a result that is not a CallSite or whose target type
                // differs from the requested one.
                CallSite callsite = (CallSite)Linkage.site(methodhandle, new Object[] {
                    lookup, "", methodtype
                });
                linkage = Linkage.keep(1, callsite, null);
            }
            catch(LinkageError linkageerror)
            {
                linkage = Linkage.keep(1, null, linkageerror);
            }
        try
        {
            CallSite linkedSite = (CallSite)linkage.get();
            MethodHandle target = linkedSite.getTarget();
            return (String)target.invokeExact(i, l);
        }
        catch(Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle decodeSiteHandle()
    {
        // Cell 2 holds the static handle that makes the string call site; failures are stored just
        // as for cell 0.
        Linkage linkage = Linkage.cells.get(2);
        if(linkage == null)
            try
            {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodtype = decodeSiteType();
                MethodHandle methodhandle = lookup.findStatic(SlotWidget.class, "", methodtype);
                linkage = Linkage.keep(2, methodhandle, null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveoperationexception));
            }
            catch(LinkageError linkageerror)
            {
                linkage = Linkage.keep(2, null, linkageerror);
            }
        return (MethodHandle)linkage.get();
    }

    private static MethodType decodeSiteType()
    {
        // The standard bootstrap shape: lookup, name and type, returning a CallSite.
        Class<?> parameters[] = {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeSiteMethodType()
    {
        // (int, long) to String, the shape decodeStringSite invokes exactly.
        Class<?> parameters[] = {
            Integer.TYPE, Long.TYPE
        };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The unchecked cast of the type variable lets a checked throwable escape without a throws
     * clause; the RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable)
        throws T
    {
        throw (T)throwable;
    }

    /**
     * Bootstrap shape for invokedynamic: the initial target collects every site argument into an
     * Object[] and prepends lookup, site, name and type, so the first call reaches the linking
     * handle with its full parameter list. A site of type (Object, long)Object collects two
     * arguments.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String s, MethodType methodtype)
    {
        MutableCallSite mutablecallsite = new MutableCallSite(methodtype);
        try
        {
            MethodHandle methodhandle = getBootstrapHandle();
            methodhandle = methodhandle.asCollector(Object[].class, methodtype.parameterCount());
            methodhandle = MethodHandles.insertArguments(methodhandle, 0, new Object[] {
                lookup, mutablecallsite, s, methodtype
            });
            mutablecallsite.setTarget(MethodHandles.explicitCastArguments(methodhandle, methodtype));
            return mutablecallsite;
        }
        catch(Exception exception)
        {
            // Any failure is wrapped with the call name and site type, keeping the cause.
            throw new RuntimeException((new StringBuilder()).append("").append(" : ").append(s).append(" : ").append(methodtype.toString()).toString(), exception);
        }
    }

    // Lazily linked handles and call sites, each kept once per cell together with any linkage failure.
    private static final class Linkage
    {
        /**
         * Three cells: 0 for the linking handle, 1 for the string call site, 2 for the handle that
         * makes that site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            // Only the first value stored in a cell is kept; a racing caller gets the stored
            // winner, not its own object.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // A stored failure is thrown on every access, so a failed link never retries.
            if(error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite))
                    throw new ClassCastException();
                // The site's target must have exactly the type passed as the third argument.
                if(!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch(Error error)
            {
                // Errors pass through unchanged; other throwables become a BootstrapMethodError.
                throw error;
            }
            catch(Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // The handle must take a Lookup first and at least two parameters.
                if(bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the result through identity of the class given as the third argument
                // converts it to that type.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps the reflective exception to the matching LinkageError subclass, defaulting to
         * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as is,
         * and otherwise the cause, or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            if(thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if(thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if(thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown)
            throws T
        {
            // Rethrows the throwable unchanged, checked or not, as rethrowUnchecked does.
            throw (T)thrown;
        }
    }
}
