package app.linkage;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PlayerListOverlay extends BaseHook
{
    Timer timer = new Timer();
    private static final Object[] resolvedCache = new Object[5];
    public final JsonSettings replacements;
    private static final String[] decodedStrings = new String[5];
    public final BooleanSetting shadowEnabled;
    LabelNode target = null;

    static
    {
        initTables();
    }

    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int numArgs, Class[] argTypes)
    {
        Method method = findDeclaredMethod(owner, name, returnType, numArgs, argTypes);

        if (method != null)
        {
            return method;
        }
        else
        {
            Class[] interfaces = owner.getInterfaces();

            if (interfaces != null)
            {
                for (int errIdx = 0; errIdx < interfaces.length; ++errIdx)
                {
                    Method subInterfaceMethod = findMethodInInterfaces(interfaces[errIdx], name, returnType, numArgs, argTypes);

                    if (subInterfaceMethod != null)
                    {
                        return subInterfaceMethod;
                    }
                }
            }

            return null;
        }
    }

    public PlayerListOverlay()
    {
        super(Strings.get(6395), Defaults.tertiary, Strings.get(6396), CallResolver.class);
        this.shadowEnabled = BooleanSetting.create(this, stringSite0(6397, 303374326856319L), false);
        this.replacements = JsonSettings.create(this, stringSite1(6398, 303374326856319L), stringSite2(6399, 303374326856319L), stringSite3(6400, 303374326856319L)).b(true);
        this.addSettings(new ConfigItem[] {this.shadowEnabled, this.replacements});
        this.b(stringSite4(6401, 303374326856319L));
    }

    private static Field findDeclaredField(Class owner, String name, Class type)
    {
        Field[] fields = owner.getDeclaredFields();

        for (int i = 0; i < fields.length; ++i)
        {
            Field field = fields[i];

            if (field.getName().equals(name) && field.getType() == type)
            {
                return field;
            }
        }

        return null;
    }

    // Replaces the first match of search in input, skipping section-sign formatting codes while matching.
    private String replaceMatch(String search, String input, String replacement)
    {
        String originalInput = input;
        char[] inputChars = input.toCharArray();
        String strippedString = "";

        for (int charIndex = 0; charIndex < inputChars.length; ++charIndex)
        {
            char current = inputChars[charIndex];

            if (current == 167)
            {
                ++charIndex;
                continue;
            }

            if (Integer.valueOf(current) > 1000)
            {
                continue;
            }

            strippedString += current;
        }

        String strippedString1 = strippedString.toLowerCase();
        input = input.toLowerCase();
        search = search.toLowerCase();

        if (strippedString1.contains(search))
        {
            char[] searchChars = search.toCharArray();
            char[] inputCharArray = input.toCharArray();
            int searchIndex = 0;
            int startIndex = -1;
            int endIndex = -1;
            int matchLength = searchChars.length;

            for (int k = 0; k < inputCharArray.length; ++k)
            {
                if (searchIndex > searchChars.length - 1)
                {
                    break;
                }

                char c = inputCharArray[k];

                if (c == searchChars[searchIndex])
                {
                    if (startIndex == -1)
                    {
                        startIndex = k;
                    }
                    ++searchIndex;

                    if (searchIndex == matchLength)
                    {
                        endIndex = k;
                    }
                }
                else if (startIndex != -1 && c == 167)
                {
                    ++k;
                }
            }

            if (startIndex == -1 || endIndex == -1 || endIndex <= startIndex)
            {
                return originalInput;
            }

            String result = "";

            for (int position = 0; position < inputCharArray.length; ++position)
            {
                if (position < startIndex || position > endIndex)
                {
                    result += inputCharArray[position];
                }

                if (position == startIndex)
                {
                    result += replacement;
                }
            }

            return result;
        }
        else
        {
            return originalInput;
        }
    }

    @Override
    public void onDisable()
    {
        ScoreEvent.setLocked(false);
    }

    @Override
    public void onEnable()
    {
        ScoreEvent.setLocked(true);
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int numArgs, Class[] argTypes)
    {
        Method[] methods = owner.getDeclaredMethods();

        for (int i = 0; i < methods.length; ++i)
        {
            Method method = methods[i];

            if (method.getName().equals(name) && method.getReturnType() == returnType)
            {
                Class[] parameterTypes = method.getParameterTypes();

                if (parameterTypes.length == numArgs)
                {
                    boolean matches = true;

                    for (int j = 0; j < numArgs; ++j)
                    {
                        if (parameterTypes[j] != argTypes[j])
                        {
                            matches = false;
                            break;
                        }
                    }

                    if (matches)
                    {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup callerLookup, MutableCallSite callsite, String kind, MethodType type, long encodedRef)
    {
        int hookIndex = kind.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle = null;

        try
        {
            if (hookIndex == 240 || hookIndex == 232 || hookIndex == 196 || hookIndex == 210)
            {
                field = decodeField(encodedRef);
                Class owner = field.getDeclaringClass();
                String paramTypes = field.getName();
                Class index = field.getType();

                if (hookIndex == 240)
                {
                    handle = callerLookup.findGetter(owner, paramTypes, index);
                }
                else if (hookIndex == 232)
                {
                    handle = callerLookup.findSetter(owner, paramTypes, index);
                }
                else if (hookIndex == 196)
                {
                    handle = callerLookup.findStaticGetter(owner, paramTypes, index);
                }
                else
                {
                    handle = callerLookup.findStaticSetter(owner, paramTypes, index);
                }
            }
            else
            {
                method = decodeMethod(encodedRef);
                Class localMethodHandles = method.getDeclaringClass();
                String methodType = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (hookIndex == 165)
                {
                    handle = callerLookup.findVirtual(localMethodHandles, methodType, signature);
                }
                else if (hookIndex == 224)
                {
                    handle = callerLookup.findStatic(localMethodHandles, methodType, signature);
                }
                else
                {
                    handle = callerLookup.findSpecial(localMethodHandles, methodType, signature, localMethodHandles);
                }
            }

            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] {Long.TYPE});
        }
        catch (Exception ex)
        {
            StringBuilder sbError = new StringBuilder();
            sbError.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sbError.toString());
        }
    }

    private static Method decodeMethod(long encodedRef)
    {
        int slot = decodeIndex(encodedRef);
        Object cached = resolvedCache[slot];

        if (cached instanceof String)
        {
            String descriptor = decodedStrings[slot];
            int right = descriptor.indexOf(8);
            Class owner = decodeClass(Long.parseLong(descriptor.substring(0, right), 36));
            int nameStart = right + 1;
            right = descriptor.indexOf(8, nameStart);
            String methodName = descriptor.substring(nameStart, right);
            int index = -1;
            int paramTypes = right;

            // Count the separator-delimited type entries after the name
            while (true)
            {
                ++index;
                ++paramTypes;
                paramTypes = descriptor.indexOf(8, paramTypes);

                if (paramTypes <= -1)
                {
                    break;
                }
            }

            Class[] argTypes = new Class[index - 1];
            Class returnType = null;
            paramTypes = right + 1;

            // The last decoded type is the return type
            for (int j = 0; j < index; ++j)
            {
                right = descriptor.indexOf(8, paramTypes);
                returnType = decodeClass(Long.parseLong(descriptor.substring(paramTypes, right), 36));

                if (j < argTypes.length)
                {
                    argTypes[j] = returnType;
                }

                paramTypes = right + 1;
            }

            Class searchClass = owner;

            while (true)
            {
                Method found = findDeclaredMethod(searchClass, methodName, returnType, argTypes.length, argTypes);

                if (found != null)
                {
                    resolvedCache[slot] = found;
                    return found;
                }

                if (searchClass.getName().equals("java.lang.Object"))
                {
                    break;
                }

                searchClass = searchClass.getSuperclass();

                if (searchClass == null)
                {
                    decodeClass(279823915079684L);
                    break;
                }
            }

            searchClass = owner;

            while (true)
            {
                Class[] interfaces = searchClass.getInterfaces();

                if (interfaces != null)
                {
                    for (int j = 0; j < interfaces.length; ++j)
                    {
                        Method found = findMethodInInterfaces(interfaces[j], methodName, returnType, argTypes.length, argTypes);

                        if (found != null)
                        {
                            resolvedCache[slot] = found;
                            return found;
                        }
                    }
                }

                if (searchClass.getName().equals("java.lang.Object"))
                {
                    break;
                }

                searchClass = searchClass.getSuperclass();

                if (searchClass == null)
                {
                    searchClass = decodeClass(279823915079684L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for (paramTypes = 0; paramTypes < argTypes.length; ++paramTypes)
            {
                message.append(argTypes[paramTypes].getName());

                if (paramTypes + 1 < argTypes.length)
                {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }
        else
        {
            return (Method)cached;
        }
    }

    private static RenderException wrapException(RenderException exception)
    {
        return exception;
    }

    private static void initTables()
    {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    private static Field findFieldInInterfaces(Class owner, String name, Class type)
    {
        Field field = findDeclaredField(owner, name, type);

        if (field != null)
        {
            return field;
        }
        else
        {
            Class[] interfaces = owner.getInterfaces();

            if (interfaces != null)
            {
                for (int errIdx = 0; errIdx < interfaces.length; ++errIdx)
                {
                    Field subInterfaceField = findFieldInInterfaces(interfaces[errIdx], name, type);

                    if (subInterfaceField != null)
                    {
                        return subInterfaceField;
                    }
                }
            }

            return null;
        }
    }

    private static Class decodeClass(long encodedRef)
    {
        int index = decodeIndex(encodedRef);
        Object cacheElement = resolvedCache[index];

        try
        {
            if (cacheElement instanceof String)
            {
                Class resolved = Class.forName(decodedStrings[index]);
                resolvedCache[index] = resolved;
                return resolved;
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.toString());
        }

        return (Class)cacheElement;
    }

    public Vector32 renderEntries(double x, double y, boolean shadow)
    {
        boolean networkEnabled = false;

        if (Settings.N() != null)
        {
            networkEnabled = Settings.M();
        }

        if (this.target == null)
        {
            return new Vector32(0.0D, 0.0D, 0.0D);
        }
        else if (networkEnabled || timer.a(10000L))
        {
            this.target = null;
            return new Vector32(0.0D, 0.0D, 0.0D);
        }
        else
        {
            boolean showValues = shadowEnabled.getCurrent();
            TextRenderer3 renderer = Settings.g();
            ItemCollection items = this.target.getItems();
            ScoreEvent.setLocked(false);
            Collection allItems = items.findItems(this.target);
            ScoreEvent.setLocked(true);
            ArrayList filtered = Lists.newArrayList(Iterables.filter(allItems, new LinkedPrefixFilter(this)));
            Collection visible;

            // Keep only the last 15 entries
            if (filtered.size() > 15)
            {
                visible = Lists.newArrayList(Iterables.skip(filtered, filtered.size() - 15));
            }
            else
            {
                visible = filtered;
            }

            int maxWidth = renderer.glyphWidth(this.target.getText());
            Iterator widthIterator = visible.iterator();

            while (widthIterator.hasNext())
            {
                GlUniformHolder holder = (GlUniformHolder)widthIterator.next();
                AssetName assetName = items.lookupByName(holder.getName());
                String line = AssetName.resolveName(assetName, holder.getName()) + stringSite5(6402, 303374326856319L);

                if (showValues)
                {
                    line = line + "" + holder.getLocation();
                }

                maxWidth = Math.max(maxWidth, renderer.glyphWidth(line));
            }

            int bottom = (int)(y + (double)(visible.size() * renderer.fontHeight())) + 8;
            int offset = 3;
            int left = (int)x + 1;
            int row = 0;
            double width = (double)maxWidth;
            double height = 0.0D;
            Map replacementMap = (Map)this.replacements.b();
            Iterator rowIterator = visible.iterator();

            while (rowIterator.hasNext())
            {
                GlUniformHolder entry = (GlUniformHolder)rowIterator.next();
                ++row;
                AssetName entryName = items.lookupByName(entry.getName());
                String label = AssetName.resolveName(entryName, entry.getName());
                Iterator keyIterator = replacementMap.keySet().iterator();

                while (keyIterator.hasNext())
                {
                    String key = (String)keyIterator.next();
                    label = this.replaceMatch(key, label, (String)replacementMap.get(key));
                }

                String valueText = "" + entry.getLocation();
                int rowY = bottom - row * renderer.fontHeight();

                try
                {
                    if (shadow)
                    {
                        GLColor.drawRectInt(left - 2, rowY, (double)left + width, rowY + renderer.fontHeight(), 1342177280);
                    }
                }
                catch (RenderException e)
                {
                    throw wrapException(e);
                }

                height += (double) renderer.fontHeight();

                try
                {
                    if (Config3.getCachedValue() >= 35)
                    {
                        renderer.b(StackHandle.create(), new FontRef(entryName, entry.getName()), left, rowY, -1);
                    }
                    else
                    {
                        renderer.drawShadowText(label, left, rowY, 553648127);
                    }
                }
                catch (RenderException e)
                {
                    throw wrapException(e);
                }

                try
                {
                    if (showValues)
                    {
                        renderer.drawStringWithShadow(valueText, left + width - renderer.glyphWidth(valueText), rowY, 3648127);
                    }
                }
                catch (RenderException e)
                {
                    throw wrapException(e);
                }

                GlState.setColor(1.0F, 1.0F, 1.0F, 1.0F);

                // The title is drawn above the last row
                if (row == visible.size())
                {
                    String title = this.target.getText();
                    Iterator titleKeys = replacementMap.keySet().iterator();

                    while (titleKeys.hasNext())
                    {
                        String titleKey = (String)titleKeys.next();
                        title = this.replaceMatch(titleKey, title, (String)replacementMap.get(titleKey));
                    }

                    try
                    {
                        if (shadow)
                        {
                            GLColor.drawRectInt(left - 2, rowY - renderer.fontHeight() - 1, (double)left + width, rowY - 1, 1610612736);
                            GLColor.drawRectInt(left - 2, rowY - 1, (double)left + width, rowY, 1342177280);
                        }
                    }
                    catch (RenderException e)
                    {
                        throw wrapException(e);
                    }

                    try
                    {
                        if (Config3.getCachedValue() >= 35)
                        {
                            renderer.b(StackHandle.create(), this.target.getOwnerRef(), left + maxWidth / 2 - renderer.glyphWidth(title) / 2, rowY - renderer.fontHeight(), -1);
                        }
                        else
                        {
                            renderer.drawShadowText(title, left + maxWidth / 2 - renderer.glyphWidth(title) / 2, rowY - renderer.fontHeight(), 553648127);
                        }
                    }
                    catch (RenderException e)
                    {
                        throw wrapException(e);
                    }
                }

                GlState.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }

            return new Vector32(width, height + 5.0D, 0.0D);
        }
    }

    // Decodes the string stored at the slot named by the upper bits of encodedRef, keyed by its lower bits.
    private static int decodeIndex(long encodedRef)
    {
        int index = (int)(encodedRef >>> 46);

        if (decodedStrings[index] != null)
        {
            return index;
        }
        else
        {
            Object cached = resolvedCache[index];

            if (!(cached instanceof String))
            {
                return index;
            }
            else
            {
                int decodeKey;

                switch ((int)(encodedRef >>> 42 & 63L))
                {
                    case 0:
                        decodeKey = 52;
                        break;
                    case 1:
                        decodeKey = 63;
                        break;
                    case 2:
                        decodeKey = 38;
                        break;
                    case 3:
                        decodeKey = 32;
                        break;
                    case 4:
                        decodeKey = 46;
                        break;
                    case 5:
                        decodeKey = 5;
                        break;
                    case 6:
                        decodeKey = 30;
                        break;
                    case 7:
                        decodeKey = 0;
                        break;
                    case 8:
                        decodeKey = 51;
                        break;
                    case 9:
                        decodeKey = 41;
                        break;
                    case 10:
                        decodeKey = 22;
                        break;
                    case 11:
                        decodeKey = 14;
                        break;
                    case 12:
                        decodeKey = 36;
                        break;
                    case 13:
                        decodeKey = 44;
                        break;
                    case 14:
                        decodeKey = 34;
                        break;
                    case 15:
                        decodeKey = 6;
                        break;
                    case 16:
                        decodeKey = 45;
                        break;
                    case 17:
                        decodeKey = 43;
                        break;
                    case 18:
                        decodeKey = 62;
                        break;
                    case 19:
                        decodeKey = 40;
                        break;
                    case 20:
                        decodeKey = 25;
                        break;
                    case 21:
                        decodeKey = 9;
                        break;
                    case 22:
                        decodeKey = 20;
                        break;
                    case 23:
                        decodeKey = 24;
                        break;
                    case 24:
                        decodeKey = 21;
                        break;
                    case 25:
                        decodeKey = 59;
                        break;
                    case 26:
                        decodeKey = 11;
                        break;
                    case 27:
                        decodeKey = 12;
                        break;
                    case 28:
                        decodeKey = 61;
                        break;
                    case 29:
                        decodeKey = 56;
                        break;
                    case 30:
                        decodeKey = 10;
                        break;
                    case 31:
                        decodeKey = 54;
                        break;
                    case 32:
                        decodeKey = 55;
                        break;
                    case 33:
                        decodeKey = 4;
                        break;
                    case 34:
                        decodeKey = 49;
                        break;
                    case 35:
                        decodeKey = 16;
                        break;
                    case 36:
                        decodeKey = 18;
                        break;
                    case 37:
                        decodeKey = 27;
                        break;
                    case 38:
                        decodeKey = 53;
                        break;
                    case 39:
                        decodeKey = 42;
                        break;
                    case 40:
                        decodeKey = 47;
                        break;
                    case 41:
                        decodeKey = 15;
                        break;
                    case 42:
                        decodeKey = 2;
                        break;
                    case 43:
                        decodeKey = 8;
                        break;
                    case 44:
                        decodeKey = 29;
                        break;
                    case 45:
                        decodeKey = 60;
                        break;
                    case 46:
                        decodeKey = 28;
                        break;
                    case 47:
                        decodeKey = 58;
                        break;
                    case 48:
                        decodeKey = 57;
                        break;
                    case 49:
                        decodeKey = 17;
                        break;
                    case 50:
                        decodeKey = 39;
                        break;
                    case 51:
                        decodeKey = 33;
                        break;
                    case 52:
                        decodeKey = 48;
                        break;
                    case 53:
                        decodeKey = 37;
                        break;
                    case 54:
                        decodeKey = 50;
                        break;
                    case 55:
                        decodeKey = 23;
                        break;
                    case 56:
                        decodeKey = 26;
                        break;
                    case 57:
                        decodeKey = 35;
                        break;
                    case 58:
                        decodeKey = 13;
                        break;
                    case 59:
                        decodeKey = 3;
                        break;
                    case 60:
                        decodeKey = 7;
                        break;
                    case 61:
                        decodeKey = 19;
                        break;
                    case 62:
                        decodeKey = 31;
                        break;
                    default:
                        decodeKey = 1;
                }

                int[] decodeSecrets = new int[6];

                for (int i = 0; i < 6; ++i)
                {
                    decodeSecrets[i] = (int)(encodedRef >>> 7 * (5 - i) & 127L) - decodeKey;

                    if (decodeSecrets[i] < 0)
                    {
                        decodeSecrets[i] += 128;
                    }
                }

                char[] chars = ((String)cached).toCharArray();

                for (int i = 0; i < chars.length; ++i)
                {
                    char nextDecodeSecret = (char)decodeSecrets[i % decodeSecrets.length];

                    if (nextDecodeSecret == 0)
                    {
                        break;
                    }

                    chars[i] = (char)(chars[i] ^ nextDecodeSecret);
                }

                decodedStrings[index] = new String(chars);
                return index;
            }
        }
    }

    public void setTarget(LabelNode target)
    {
        this.target = target;
        this.timer.d();
    }

    private static Object invokeBootstrap(MethodHandles.Lookup callerLookup, MutableCallSite callsite, String kind, MethodType type, Object[] args)
    {
        try
        {
            long encodedRef = ((Long)args[args.length - 1]).longValue();
            MethodHandle handle = resolveHandle(callerLookup, callsite, kind, type, encodedRef);
            callsite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown)
        {
            throw rethrowChecked(thrown);
        }
    }

    private static CallSite createCallSite(MethodHandles.Lookup callerLookup, String kind, MethodType type)
    {
        MutableCallSite callsite = new MutableCallSite(type);

        try
        {
            MethodHandle ex = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] {callerLookup, callsite, kind, type});
            callsite.setTarget(MethodHandles.explicitCastArguments(ex, type));
            return callsite;
        }
        catch (Exception error)
        {
            throw new RuntimeException("" + " : " + kind + " : " + type.toString(), error);
        }
    }

    private static Field decodeField(long encodedRef)
    {
        int slot = decodeIndex(encodedRef);
        Object cached = resolvedCache[slot];

        if (cached instanceof String)
        {
            String descriptor = decodedStrings[slot];
            int right = descriptor.indexOf(8);
            Class declaringClass = decodeClass(Long.parseLong(descriptor.substring(0, right), 36));
            int rightNext = right + 1;
            right = descriptor.indexOf(8, rightNext);
            String fieldName = descriptor.substring(rightNext, right);
            rightNext = right + 1;
            Class fieldType = decodeClass(Long.parseLong(descriptor.substring(rightNext), 36));
            Class searchClass = declaringClass;

            while (true)
            {
                Field declaredField = findDeclaredField(searchClass, fieldName, fieldType);

                if (declaredField != null)
                {
                    resolvedCache[slot] = declaredField;
                    return declaredField;
                }

                Class[] interfaces = searchClass.getInterfaces();

                if (interfaces != null)
                {
                    for (int i = 0; i < interfaces.length; ++i)
                    {
                        Field interfaceField = findFieldInInterfaces(interfaces[i], fieldName, fieldType);

                        if (interfaceField != null)
                        {
                            resolvedCache[slot] = interfaceField;
                            return interfaceField;
                        }
                    }
                }

                if (searchClass.getName().equals("java.lang.Object"))
                {
                    StringBuffer err = new StringBuffer();
                    err.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(err.toString());
                }

                searchClass = searchClass.getSuperclass();

                if (searchClass == null)
                {
                    searchClass = decodeClass(279823915079684L);
                }
            }
        }
        else
        {
            return (Field)cached;
        }
    }

    private static <T extends Throwable> RuntimeException rethrowChecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    private static String stringSite0(int index, long key)
    {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null)
        {
            try { cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null); }
            catch (LinkageError error) { cached = CallSiteCache.keep(0, null, error); }
        }
        try { return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key); }
        catch (Throwable error) { throw CallSiteCache.pass(error); }
    }

    private static MethodHandle bootstrapHandle()
    {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null)
        {
            try { cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PlayerListOverlay.class, "", bootstrapType()), null); }
            catch (ReflectiveOperationException error) { cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error)); }
            catch (LinkageError error) { cached = CallSiteCache.keep(1, null, error); }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType()
    {
        @SuppressWarnings("rawtypes")
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType()
    {
        @SuppressWarnings("rawtypes")
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int index, long key)
    {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null)
        {
            try { cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null); }
            catch (LinkageError error) { cached = CallSiteCache.keep(2, null, error); }
        }
        try { return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key); }
        catch (Throwable error) { throw CallSiteCache.pass(error); }
    }

    private static String stringSite2(int index, long key)
    {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null)
        {
            try { cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null); }
            catch (LinkageError error) { cached = CallSiteCache.keep(3, null, error); }
        }
        try { return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key); }
        catch (Throwable error) { throw CallSiteCache.pass(error); }
    }

    private static String stringSite3(int index, long key)
    {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null)
        {
            try { cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null); }
            catch (LinkageError error) { cached = CallSiteCache.keep(4, null, error); }
        }
        try { return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key); }
        catch (Throwable error) { throw CallSiteCache.pass(error); }
    }

    private static String stringSite4(int index, long key)
    {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null)
        {
            try { cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null); }
            catch (LinkageError error) { cached = CallSiteCache.keep(5, null, error); }
        }
        try { return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key); }
        catch (Throwable error) { throw CallSiteCache.pass(error); }
    }

    private static String stringSite5(int index, long key)
    {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null)
        {
            try { cached = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null); }
            catch (LinkageError error) { cached = CallSiteCache.keep(6, null, error); }
        }
        try { return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key); }
        catch (Throwable error) { throw CallSiteCache.pass(error); }
    }

    private static MethodHandle invokeHandle()
    {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null)
        {
            try { cached = CallSiteCache.keep(7, MethodHandles.lookup().findStatic(PlayerListOverlay.class, "", invokeSiteType()), null); }
            catch (ReflectiveOperationException error) { cached = CallSiteCache.keep(7, null, CallSiteCache.failure(error)); }
            catch (LinkageError error) { cached = CallSiteCache.keep(7, null, error); }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType invokeSiteType()
    {
        @SuppressWarnings("rawtypes")
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteCache
    {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(8);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable error)
            {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable error)
            {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error)
        {
            if (error.getCause() instanceof LinkageError)
            {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
            {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException)
            {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException)
            {
                converted = new NoSuchFieldError(error.getMessage());
            }
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T
        {
            throw (T) error;
        }
    }
}
