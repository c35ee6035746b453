/*
 * Gives callers typed read, write and call access to members of target objects that are linked at
 * run time, plus a self-relinking call site that turns encoded locators into direct method
 * handles. The constructor links each FieldAccessor and ReflectiveInvoker3 through the inherited
 * link helpers. It chooses descriptor strings by Config3.getCachedValue() thresholds and by
 * FeatureFlags.skipOptionalLinks. Private getters and setters then delegate to those links, and
 * the static access* methods expose them to callers that hold an instance. Descriptor strings come
 * from decodeString0 to decodeString46, each backed by a CallSite that is created lazily and kept
 * in its own LinkageCell slot. Separately, bootstrap builds a MutableCallSite whose first call
 * goes through the handle from linkSiteHandle; dispatch, which has that handle's shape, resolves a
 * Field or Method through decodeIndex, findField or findMethod and the shared static cache, then
 * retargets the site to a direct handle.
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

/**
 * Every instance links the same set of members against LinkedTypes.accessorTarget, passed to the
 * superclass constructor; the static tables and LinkageCell slots are shared by all instances.
 */
public class DynamicAccessors extends BaseLinker {
    /**
     * Double link chosen from one of two descriptors, depending on whether
     * Config3.getCachedValue() is exactly 15; setScale writes it and getScale reads it.
     */
    private final FieldAccessor scaleField;
    /**
     * Link to a void method taking one LinkedTypes.argumentType argument; setObject invokes it and
     * discards the result.
     */
    private final ReflectiveInvoker3 objectSetter;
    /**
     * Link to a no-argument void method, invoked by resetState.
     */
    private final ReflectiveInvoker3 resetter;
    /**
     * Link to a no-argument method returning int. On the 23-or-above path it is looked up in
     * LinkedTypes.ownerType, otherwise on the default target.
     */
    private final ReflectiveInvoker3 sizeGetter;
    /**
     * Not final because only the 23-or-above constructor branch assigns it. On the other path it
     * stays null, so getFloatValue relies on that branch having run.
     */
    private ReflectiveInvoker3 floatGetter;
    /**
     * Link to a no-argument method returning LinkedTypes.valueType, read as Object by
     * getValueObject.
     */
    private final ReflectiveInvoker3 valueGetter;
    /**
     * Double link whose descriptor also depends on whether the cached config value equals 15;
     * shared by setDoubleField and getDoubleValue.
     */
    private final FieldAccessor doubleField;
    /**
     * Double link used by both getValue and setValue, so a write through one is what the other
     * reads back.
     */
    private final FieldAccessor valueField;
    /**
     * Assigned only when FeatureFlags.skipOptionalLinks is false, and it is the only link made
     * with false as the second argument. invalidate depends on it being set.
     */
    private ReflectiveInvoker3 invalidator;
    /**
     * Despite its name, this is a method link: a void method taking one LinkedTypes.argumentType,
     * called by setObjectField.
     */
    private ReflectiveInvoker3 objectField;
    private ReflectiveInvoker3 labelHolder;
    private final FieldAccessor doubleAlt;
    /**
     * Linked only when Config3.getCachedValue() is below 23, for a void method taking a
     * LinkedTypes.referenceType and an int. setObjectInt needs that path.
     */
    private ReflectiveInvoker3 objectIntSetter;
    /**
     * Link to a no-argument method returning LinkedTypes.referenceType. It is declared in
     * LinkedTypes.ownerType on the 23-or-above path and found on the default target otherwise;
     * getDeclaredValue calls it.
     */
    private final ReflectiveInvoker3 propertyGetter;
    /**
     * Field link whose declared type is LinkedTypes.entryType when the cached config value is 35
     * or more, and LinkedTypes.itemType otherwise. getItem reads it as Object.
     */
    private final FieldAccessor itemGetter;
    /**
     * Field of type LinkedTypes.referenceType, looked up inside LinkedTypes.ownerType on the
     * 23-or-above path. getLabel and setReference share it.
     */
    private final FieldAccessor referenceField;
    /**
     * Field initializers like this one run right after the superclass constructor and before the
     * constructor body. The holder link therefore exists before any branch below executes.
     */
    private final FieldAccessor holderField = fieldLinkTyped(decodeString0(2142, 291566240242302L), true, LinkedTypes.holderType);
    /**
     * Boolean no-argument method link, assigned on both 35 branches. On the 35-or-above path it is
     * looked up in LinkedTypes.ownerType.
     */
    private ReflectiveInvoker3 activeFlag;
    /**
     * Linked through decodeString1 during construction with declared type LinkedTypes.itemType;
     * getCount returns it untyped.
     */
    private final FieldAccessor countField = fieldLinkTyped(decodeString1(2143, 291566240242302L), true, LinkedTypes.itemType);
    /**
     * Field of type LinkedTypes.sourceType, linked with a different descriptor on each side of the
     * 35 threshold.
     */
    private final FieldAccessor sourceField;
    /**
     * Link to a no-argument method returning float, made unconditionally.
     */
    private final ReflectiveInvoker3 weightGetter;
    /**
     * Not final, but the last try block in the constructor assigns it unconditionally.
     */
    private ReflectiveInvoker3 valueSetter;
    private final ReflectiveInvoker3 enabledFlag;
    private final ReflectiveInvoker3 refGetter;
    /**
     * On the 23-or-above path this boolean method is looked up in LinkedTypes.flagOwnerType rather
     * than LinkedTypes.ownerType.
     */
    private final ReflectiveInvoker3 clearFlag;
    private final FieldAccessor weightField;
    private final FieldAccessor objectGetter;
    /**
     * Returns LinkedTypes.nameType. On the 35-or-above path it is looked up in
     * LinkedTypes.argumentType.
     */
    private final ReflectiveInvoker3 nameGetter;
    /**
     * Int field, found in LinkedTypes.ownerType on the 23-or-above path; getInt and setInt share
     * it.
     */
    private final FieldAccessor intField;
    private final FieldAccessor rateField;
    /**
     * Linked only on the 23-or-above path for a no-argument void method. updateOwner requires that
     * path.
     */
    private ReflectiveInvoker3 ownerSetter;

    private void setScale(Object target, double value) {
        scaleField.setDouble(target, value);
    }

    /**
     * Static bridge to the private getValue. Callers pass the instance explicitly, and a null
     * accessors throws NullPointerException before any link is touched.
     */
    static double accessGetValue(DynamicAccessors accessors, Object target) {
        return accessors.getValue(target);
    }

    private double getScale(Object target) {
        return scaleField.getDouble(target);
    }

    /**
     * Passes the float on to getFloatValue, which needs floatGetter from the 23-or-above
     * constructor path.
     */
    static float accessGetFloatValue(DynamicAccessors accessors, Object target, float value) {
        return accessors.getFloatValue(target, value);
    }

    static double accessGetScale(DynamicAccessors accessors, Object target) {
        return accessors.getScale(target);
    }

    private double getValue(Object target) {
        return valueField.getDouble(target);
    }

    /**
     * Returns whatever countField holds on the target, typed as Object, so the caller must cast.
     */
    static Object accessGetCount(DynamicAccessors accessors, Object target) {
        return accessors.getCount(target);
    }

    private double getWeightValue(Object target) {
        return weightField.getDouble(target);
    }

    static boolean accessIsActive(DynamicAccessors accessors, Object target) {
        return accessors.isActive(target);
    }

    private int getInt(Object target) {
        return intField.getInt(target);
    }

    /**
     * The result comes from calling propertyGetter on the target, not from reading a field.
     */
    static Object accessGetDeclaredValue(DynamicAccessors accessors, Object target) {
        return accessors.getDeclaredValue(target);
    }

    private void setRate(Object target, double value) {
        rateField.setDouble(target, value);
    }

    /**
     * The only public instance accessor. It reads holderField, which a field initializer links, so
     * it is ready as soon as construction finishes.
     */
    public Object getHolder(Object target) {
        return holderField.getObject(target);
    }

    /**
     * Needs invalidator, which stays null when FeatureFlags.skipOptionalLinks was set during
     * construction.
     */
    private void invalidate(Object target) {
        invalidator.invokeAndDiscard(target);
    }

    /**
     * Turns a locator into a direct MethodHandle for a field access or a method call. The returned
     * handle takes the call site's full argument list, including the trailing long locator.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long locator) {
        // Only the first character of kind matters; the rest of the string is ignored.
        char mode = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // the first character of the kind selects a field access or a method call
            if (mode != 'e' && mode != '\u00cd' && mode != '\u00c5' && mode != '\u00c2') {
                // findMethod deciphers and caches the Method on first use, so later links of the
                // same locator skip the search.
                method = findMethod(locator);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                // The MethodType is rebuilt from the reflected signature, so the lookup matches
                // exactly the overload findMethod chose.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (mode == '\u00e2') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (mode == '\u00fd') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    // findSpecial with declaringClass as the special caller invokes that class's
                    // own implementation without virtual dispatch.
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                // findField resolves and caches the Field the same way findMethod does for
                // methods.
                field = findField(locator);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (mode == 'e') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (mode == '\u00cd') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (mode == '\u00c5') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // the trailing locator argument is not passed on to the target
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any lookup or resolution failure becomes a RuntimeException whose message holds the
            // exception class, the member if one was found, and the exception text. The original
            // exception is not attached as the cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private void setObjectField(Object target, Object value) {
        objectField.invokeAndDiscard(target, value);
    }

    static void accessSetDoubleField(DynamicAccessors accessors, Object target, double value) {
        accessors.setDoubleField(target, value);
    }

    private void setValue(Object target, double value) {
        valueField.setDouble(target, value);
    }

    /**
     * Searches only the methods aClass itself declares, not inherited ones. It returns the first
     * match in getDeclaredMethods order, or null. ptypes must have at least length entries.
     */
    private static Method getDeclaredMethod(Class aClass, String name, Class returnType, int length, Class[] ptypes) {
        Method[] methods = aClass.getDeclaredMethods();
        
        for (Method method: methods) {
            // Return types are compared by identity, so a method that differs only by a covariant
            // return type is not a match.
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] cTypes = method.getParameterTypes();
                
                if (cTypes.length == length) {
                    boolean matches = true;
                    
                    for (int j = 0; j < length; ++j) {
                        // Parameter types are compared by identity, so a boxed type never matches
                        // its primitive, and an exact signature is required.
                        if (cTypes[j] != ptypes[j]) {
                            matches = false;
                            break;
                        }
                    }
                    
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        
        return null;
    }

    private Object getValueObject(Object target) {
        return valueGetter.invokeObject(target);
    }

    /**
     * Boxes the argument with Float.valueOf before handing it to the linked invoker; floatGetter
     * must be set, which the 23-or-above path does.
     */
    private float getFloatValue(Object target, float value) {
        return floatGetter.invokeFloat(target, Float.valueOf(value));
    }

    private void setReference(Object target, Object value) {
        referenceField.setObject(target, value);
    }

    /**
     * Delegates to getWeight, which invokes the no-argument float method linked as weightGetter.
     */
    static float accessGetWeight(DynamicAccessors accessors, Object target) {
        return accessors.getWeight(target);
    }

    private Object getName(Object target) {
        return nameGetter.invokeObject(target);
    }

    private void setDoubleField(Object target, double value) {
        doubleField.setDouble(target, value);
    }

    private Object getItem(Object target) {
        return itemGetter.getObject(target);
    }

    static void accessSetRate(DynamicAccessors accessors, Object target, double value) {
        accessors.setRate(target, value);
    }

    /**
     * updateOwner uses ownerSetter, linked only when the cached config value is 23 or more.
     */
    static void accessUpdateOwner(DynamicAccessors accessors, Object target) {
        accessors.updateOwner(target);
    }

    /**
     * Returns the boolean result of the linked clearFlag method.
     */
    private boolean clearState(Object target) {
        return clearFlag.invokeBoolean(target);
    }

    private float getWeight(Object target) {
        return weightGetter.invokeFloat(target);
    }

    private void setWeightValue(Object target, double value) {
        weightField.setDouble(target, value);
    }

    static Object accessGetLabel(DynamicAccessors accessors, Object target) {
        return accessors.getLabel(target);
    }

    static void accessSetValue(DynamicAccessors accessors, Object target, double value) {
        accessors.setValue(target, value);
    }

    /**
     * Returns the Field for a locator. It resolves the field on the first call and returns the
     * cached Field afterwards. The descriptor in names holds an owner class token, a field name
     * and a field type token.
     */
    private static Field findField(long locator) {
        // decodeIndex guarantees names[index] holds the deciphered descriptor before parsing
        // begins.
        int index = decodeIndex(locator);
        
        // A String in cache marks an unresolved slot. Once the Field is found it replaces the
        // string, so later calls skip to the final return.
        if (cache[index] instanceof String) {
            // descriptor: owner class, field name and field type, separated by backspace characters
            String string = names[index];
            int startIndex = -1;
            int endIndex = -1;
            startIndex = string.indexOf('\b');
            // Class tokens are base-36 numbers that are themselves locators, fed back through
            // findClass. For example, the token "k2" parses as 20*36 + 2 = 722.
            Class ownerClass = findClass(Long.parseLong(string.substring(0, startIndex), 36));
            ++startIndex;
            endIndex = string.indexOf('\b', startIndex);
            String fieldName = string.substring(startIndex, endIndex);
            // The field type token runs from just past the second separator to the end of the
            // string, so this descriptor has no trailing separator.
            Class fieldType = findClass(Long.parseLong(string.substring(++endIndex), 36));
            Field field;
            Class currentClass = ownerClass;
            
            // Walks up from the owner class: first its declared fields, then each of its
            // interfaces depth-first, then the superclass.
            while (true) {
                field = getDeclaredField(currentClass, fieldName, fieldType);
                
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                
                // Interfaces are searched before moving to the superclass, so an interface
                // constant can be chosen over a same-named superclass field.
                Class[] superInterfaces = currentClass.getInterfaces();

                if (superInterfaces != null) {
                    for (int i = 0; i < superInterfaces.length; i++) {
                        field = findInheritedField(superInterfaces[i], fieldName, fieldType);
                        
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }

                // Comparing by name ends the walk once the root class has been searched, which
                // stops the loop for ordinary classes.
                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }

                currentClass = currentClass.getSuperclass();
                
                // getSuperclass returns null for interfaces and primitive types; the walk then
                // continues from the class resolved for a fixed locator.
                if (currentClass == null) {
                    currentClass = findClass(269243331463911L);
                }
            }
            
            // Nothing matched anywhere. The message names the owner, type and field, and the
            // exception thrown is RuntimeException.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buffer.toString());
        }
        
        return (Field) cache[index];
    }
    
    /**
     * names holds deciphered descriptors. cache holds, at the same index, either a
     * still-unresolved String or the resolved Class, Field or Method. Both are static, so every
     * instance and thread shares them.
     */
    private static final String[] names;
    private static final Object[] cache;
    static {
        // Only five slots exist, so decodeIndex must receive locators whose top bits give 0 to 4;
        // a larger index throws ArrayIndexOutOfBoundsException.
        names = new String[5];
        cache = new Object[5];
        // Seeding must happen in this static block, because findClass, findField and findMethod
        // read both arrays as soon as any locator is used.
        initStrings();
    }

    static double accessGetDoubleValue(DynamicAccessors accessors, Object target) {
        return accessors.getDoubleValue(target);
    }

    /**
     * getSize invokes sizeGetter, which both constructor branches assign, so it works on either
     * path.
     */
    static int accessGetSize(DynamicAccessors accessors, Object target) {
        return accessors.getSize(target);
    }

    static void accessSetValueField(DynamicAccessors accessors, Object target, Object value) {
        accessors.setValueField(target, value);
    }

    private void setDoubleAlt(Object target, double value) {
        doubleAlt.setDouble(target, value);
    }

    private Object getObject(Object target) {
        return objectGetter.getObject(target);
    }

    /**
     * Links every member in a fixed order. The holderField and countField initializers run first,
     * then three groups chosen by Config3.getCachedValue(), then unconditional method links.
     */
    public DynamicAccessors() {
        // super must run first; the holderField and countField initializers then run before the
        // branches below.
        super(LinkedTypes.accessorTarget);
        // Each branch assigns all six final double links, as Java requires for final fields. A new
        // final field needs an assignment on both sides of every branch.
        if (Config3.getCachedValue() == 15) {
            doubleAlt = fieldLinkTyped(decodeString2(2144, 291566240242302L), true, double.class);
            doubleField = fieldLinkTyped(decodeString3(2145, 291566240242302L), true, double.class);
            valueField = fieldLinkTyped(decodeString4(2146, 291566240242302L), true, double.class);
            weightField = fieldLinkTyped(decodeString5(2147, 291566240242302L), true, double.class);
            scaleField = fieldLinkTyped(decodeString6(2148, 291566240242302L), true, double.class);
            rateField = fieldLinkTyped(decodeString7(2149, 291566240242302L), true, double.class);
        } else {
            doubleAlt = fieldLinkTyped(decodeString8(2150, 291566240242302L), true, double.class);
            doubleField = fieldLinkTyped(decodeString9(2151, 291566240242302L), true, double.class);
            valueField = fieldLinkTyped(decodeString10(2152, 291566240242302L), true, double.class);
            weightField = fieldLinkTyped(decodeString11(2153, 291566240242302L), true, double.class);
            scaleField = fieldLinkTyped(decodeString12(2154, 291566240242302L), true, double.class);
            rateField = fieldLinkTyped(decodeString13(2155, 291566240242302L), true, double.class);
        }
        try {
            // The 23-or-above branch links ownerSetter and floatGetter and leaves objectIntSetter
            // null; the other branch does the reverse. Callers of those three depend on which path
            // ran.
            if (Config3.getCachedValue() >= 23) {
                // fieldLinkIn and methodLinkFrom take an explicit owner type, while fieldLinkTyped
                // and methodLink are used for the default target.
                intField = fieldLinkIn(LinkedTypes.ownerType, decodeString14(2156, 291566240242302L), true, int.class);
                referenceField = fieldLinkIn(LinkedTypes.ownerType, decodeString15(2157, 291566240242302L), true, LinkedTypes.referenceType);
                ownerSetter = methodLink(decodeString16(2158, 291566240242302L), true, void.class, new Class[0]);
                floatGetter = methodLink(decodeString17(2159, 291566240242302L), true, float.class, new Class[]{float.class});
                propertyGetter = methodLinkFrom(LinkedTypes.ownerType, decodeString18(2160, 291566240242302L), true, LinkedTypes.referenceType, new Class[0]);
                enabledFlag = methodLinkFrom(LinkedTypes.ownerType, decodeString19(2161, 291566240242302L), true, boolean.class, new Class[0]);
                clearFlag = methodLinkFrom(LinkedTypes.flagOwnerType, decodeString20(2162, 291566240242302L), true, boolean.class, new Class[0]);
                sizeGetter = methodLinkFrom(LinkedTypes.ownerType, decodeString21(2163, 291566240242302L), true, int.class, new Class[0]);
            } else {
                intField = fieldLinkTyped(decodeString22(2164, 291566240242302L), true, int.class);
                referenceField = fieldLinkTyped(decodeString23(2165, 291566240242302L), true, LinkedTypes.referenceType);
                propertyGetter = methodLink(decodeString24(2166, 291566240242302L), true, LinkedTypes.referenceType, new Class[0]);
                enabledFlag = methodLink(decodeString25(2167, 291566240242302L), true, boolean.class, new Class[0]);
                clearFlag = methodLink(decodeString26(2168, 291566240242302L), true, boolean.class, new Class[0]);
                objectIntSetter = methodLink(decodeString27(2169, 291566240242302L), true, void.class, LinkedTypes.referenceType, int.class);
                sizeGetter = methodLink(decodeString28(2170, 291566240242302L), true, int.class, new Class[0]);
            }
        } catch (RenderException throwing) {
            // exceptionFrame returns the same object, so the original RenderException propagates
            // unchanged and construction aborts at the first failing link.
            throw exceptionFrame(throwing);
        }
        try {
            // At 35 or more, itemGetter's declared type becomes LinkedTypes.entryType, and
            // activeFlag and nameGetter are looked up in specific owner types.
            if (Config3.getCachedValue() >= 35) {
                itemGetter = fieldLinkTyped(decodeString29(2171, 291566240242302L), true, LinkedTypes.entryType);
                objectGetter = fieldLinkTyped(decodeString30(2172, 291566240242302L), true, LinkedTypes.objectType);
                sourceField = fieldLinkTyped(decodeString31(2173, 291566240242302L), true, LinkedTypes.sourceType);
                activeFlag = methodLinkFrom(LinkedTypes.ownerType, decodeString32(2174, 291566240242302L), true, boolean.class, new Class[0]);
                nameGetter = methodLinkFrom(LinkedTypes.argumentType, decodeString33(2175, 291566240242302L), true, LinkedTypes.nameType, new Class[0]);
            } else {
                itemGetter = fieldLinkTyped(decodeString34(2176, 291566240242302L), true, LinkedTypes.itemType);
                objectGetter = fieldLinkTyped(decodeString35(2177, 291566240242302L), true, LinkedTypes.objectType);
                sourceField = fieldLinkTyped(decodeString36(2178, 291566240242302L), true, LinkedTypes.sourceType);
                activeFlag = methodLink(decodeString37(2179, 291566240242302L), true, boolean.class, new Class[0]);
                nameGetter = methodLink(decodeString38(2180, 291566240242302L), true, LinkedTypes.nameType, new Class[0]);
            }
        } catch (RenderException throwing) {
            throw exceptionFrame(throwing);
        }
        try {
            // These seven links are made on every path, in this order.
            weightGetter = methodLink(decodeString39(2181, 291566240242302L), true, float.class, new Class[0]);
            resetter = methodLink(decodeString40(2182, 291566240242302L), true, void.class, new Class[0]);
            objectSetter = methodLink(decodeString41(2183, 291566240242302L), true, void.class, new Class[]{LinkedTypes.argumentType});
            valueGetter = methodLink(decodeString42(2184, 291566240242302L), true, LinkedTypes.valueType, new Class[0]);
            refGetter = methodLink(decodeString43(2185, 291566240242302L), true, LinkedTypes.refType, new Class[0]);
            valueSetter = methodLink(decodeString44(2186, 291566240242302L), true, void.class, new Class[]{LinkedTypes.argumentType});
            objectField = methodLink(decodeString45(2187, 291566240242302L), true, void.class, new Class[]{LinkedTypes.argumentType});
            // When skipOptionalLinks is set, invalidator stays null and invalidate must not be
            // called.
            if (!FeatureFlags.skipOptionalLinks) {
                invalidator = methodLink(decodeString46(2188, 291566240242302L), false, void.class, new Class[0]);
            }
        } catch (RenderException throwing) {
            throw exceptionFrame(throwing);
        }
    }

    private double getDoubleAlt(Object target) {
        return doubleAlt.getDouble(target);
    }

    /**
     * Reads through the propertyGetter method link, declared in LinkedTypes.ownerType on the
     * 23-or-above path.
     */
    private Object getDeclaredValue(Object target) {
        return propertyGetter.invokeObject(target);
    }

    /**
     * Creates a MutableCallSite of the requested type whose first target collects every argument
     * into an Object[] and passes it, along with lookup, site, kind and type, to the
     * linkSiteHandle method.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector packs all parameterCount arguments into an Object[], boxing primitives.
            // insertArguments binds the four leading values, and explicitCastArguments adapts the
            // Object result back to the site's type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkSiteHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            // Example: for a site type (Object, long) double, the two arguments are boxed into a
            // two-element array, and the Object result is unboxed to double on return.
            return site;
        } catch (Exception e) {
            // A failure while building the target becomes a RuntimeException that names kind and
            // type and keeps the original as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    static boolean accessClearState(DynamicAccessors accessors, Object target) {
        return accessors.clearState(target);
    }

    static double accessGetRate(DynamicAccessors accessors, Object target) {
        return accessors.getRate(target);
    }

    /**
     * Reads the same referenceField that setReference writes.
     */
    private Object getLabel(Object target) {
        return referenceField.getObject(target);
    }

    /**
     * Runs on the first call through a site built by bootstrap. It resolves the real handle,
     * retargets the site, and returns the result of this first invocation.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
        try {
            // The locator travels as the last array element, boxed to Long by the collector; a
            // different type there throws ClassCastException.
            MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) arguments[arguments.length - 1]).longValue());
            // Retargeting first means later calls through the site run the resolved handle
            // directly instead of coming back here.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call spreads the full array, including the locator that the dropped long
            // parameter absorbs.
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable throwing) {
            // throwFrame rethrows the exact Throwable, checked exceptions included, without
            // wrapping it.
            throw throwFrame(throwing);
        }
    }

    private double getDoubleValue(Object target) {
        return doubleField.getDouble(target);
    }

    static void accessSetWeightValue(DynamicAccessors accessors, Object target, double value) {
        accessors.setWeightValue(target, value);
    }

    /**
     * Invokes activeFlag, which both 35 branches assign, so it is always available after
     * construction.
     */
    private boolean isActive(Object target) {
        return activeFlag.invokeBoolean(target);
    }

    static void accessResetState(DynamicAccessors accessors, Object target) {
        accessors.resetState(target);
    }

    /**
     * Needs ownerSetter, linked only when the cached config value was 23 or more.
     */
    private void updateOwner(Object target) {
        ownerSetter.invokeAndDiscard(target);
    }

    static Object accessGetSource(DynamicAccessors accessors, Object target) {
        return accessors.getSource(target);
    }

    static void accessSetDoubleAlt(DynamicAccessors accessors, Object target, double value) {
        accessors.setDoubleAlt(target, value);
    }

    /**
     * Writes intField, which on the 23-or-above path lives in LinkedTypes.ownerType.
     */
    private void setInt(Object target, int index) {
        intField.setInt(target, index);
    }

    static Object accessGetObject(DynamicAccessors accessors, Object target) {
        return accessors.getObject(target);
    }

    private void setValueField(Object target, Object value) {
        valueSetter.invokeAndDiscard(target, value);
    }

    static int accessGetInt(DynamicAccessors accessors, Object target) {
        return accessors.getInt(target);
    }

    static void accessSetObject(DynamicAccessors accessors, Object target, Object value) {
        accessors.setObject(target, value);
    }

    private int getSize(Object target) {
        return sizeGetter.invokeInt(target);
    }

    private void noop(Object target) {}

    static Object accessGetRef(DynamicAccessors accessors, Object target) {
        return accessors.getRef(target);
    }

    /**
     * Identity on the exception, so throw exceptionFrame(e) rethrows e itself with its stack
     * trace.
     */
    private static RenderException exceptionFrame(RenderException throwing) {
        return throwing;
    }

    static Object accessGetItem(DynamicAccessors accessors, Object target) {
        return accessors.getItem(target);
    }

    static Object accessGetValueObject(DynamicAccessors accessors, Object target) {
        return accessors.getValueObject(target);
    }

    /**
     * objectIntSetter is linked only when the cached config value was below 23, so this method
     * relies on that path.
     */
    private void setObjectInt(Object target, Object value, int index) {
        objectIntSetter.invokeAndDiscard(target, value, index);
    }
    
    /**
     * Depth-first search: the class's own declared fields first, then each superinterface
     * recursively in getInterfaces order. Returns null when nothing matches.
     */
    private static Field findInheritedField(Class ownerClass, String fieldName, Class fieldType) {
        Field field = getDeclaredField(ownerClass, fieldName, fieldType);
        
        if (field != null) {
            return field;
        }
        
        Class[] interfaces = ownerClass.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field result = findInheritedField(interfaces[i], fieldName, fieldType);
                
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    static void accessSetObjectField(DynamicAccessors accessors, Object target, Object value) {
        accessors.setObjectField(target, value);
    }

    private Object getSource(Object target) {
        return sourceField.getObject(target);
    }

    private void resetState(Object target) {
        resetter.invokeAndDiscard(target);
    }

    static void accessSetScale(DynamicAccessors accessors, Object target, double value) {
        accessors.setScale(target, value);
    }

    /**
     * Invokes the void method linked as objectSetter with a single argument and discards any
     * result.
     */
    private void setObject(Object target, Object value) {
        objectSetter.invokeAndDiscard(target, value);
    }

    private boolean isEnabled(Object target) {
        return enabledFlag.invokeBoolean(target);
    }

    static void accessInvalidate(DynamicAccessors accessors, Object target) {
        accessors.invalidate(target);
    }

    static Object accessGetName(DynamicAccessors accessors, Object target) {
        return accessors.getName(target);
    }

    static void accessSetReference(DynamicAccessors accessors, Object target, Object value) {
        accessors.setReference(target, value);
    }
    
    /**
     * Looks only at fields aClass declares. Both name and exact type must match, and the first
     * such field in getDeclaredFields order is returned, or null.
     */
    private static Field getDeclaredField(Class aClass, String name, Class type) {
        Field[] fields = aClass.getDeclaredFields();
        
        for (Field field: fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        
        return null;
    }
    
    /**
     * Same depth-first order as findInheritedField, but for methods. Both classes and interfaces
     * reach here through getInterfaces, so only interface methods are found by the recursion.
     */
    private static Method findInheritedMethod(Class ownerClass, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method result = getDeclaredMethod(ownerClass, methodName, returnType, paramCount, paramTypes);
        
        if (result != null) {
            return result;
        }

        Class[] superInterfaces = ownerClass.getInterfaces();
        
        if (superInterfaces != null) {
            for (int i = 0; i < superInterfaces.length; i++) {
                result = findInheritedMethod(superInterfaces[i], methodName, returnType, paramCount, paramTypes);
                
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    static void accessSetInt(DynamicAccessors accessors, Object target, int index) {
        accessors.setInt(target, index);
    }

    static void accessSetObjectInt(DynamicAccessors accessors, Object target, Object value, int index) {
        accessors.setObjectInt(target, value, index);
    }

    private Object getCount(Object target) {
        return countField.getObject(target);
    }
    
    /**
     * Returns the Class for a locator. On first use it loads the class by the deciphered name in
     * names and caches it, replacing the slot's String. Later calls return the cached Class
     * without loading again.
     */
    private static Class findClass(long locator) {
        int index = decodeIndex(locator);
        Object cached = cache[index];
        Class classz;
        
        try {
            if (cached instanceof String) {
                // names[index] was filled by decodeIndex just above, so forName receives the
                // deciphered class name.
                classz = Class.forName(names[index]);
                cache[index] = classz;
                return classz;
            }
        } catch (Exception e) {
            // Loading failures such as ClassNotFoundException become a RuntimeException carrying
            // only the exception's text, without the original as the cause.
            throw new RuntimeException(e.toString());
        }
        
        classz = (Class) cached;
        return classz;
    }

    static double accessGetWeightValue(DynamicAccessors accessors, Object target) {
        return accessors.getWeightValue(target);
    }

    private double getRate(Object target) {
        return rateField.getDouble(target);
    }
    
    /**
     * Returns the Method for a locator. The descriptor holds an owner class token, a method name,
     * then one token per parameter type and a final return type token, each followed by a
     * separator. The result is cached in the slot.
     */
    private static Method findMethod(long symEncoded) {
        int index = decodeIndex(symEncoded);
        Method method = null;
        
        if (cache[index] instanceof String) {
            // descriptor: owner class, method name, parameter types and finally the return type,
            // separated by backspace characters
            String string = names[index];
            int startIndex = -1;
            int endIndex = -1;
            startIndex = string.indexOf('\b');
            Class ownerClass = findClass(Long.parseLong(string.substring(0, startIndex), 36));
            ++startIndex;
            endIndex = string.indexOf('\b', startIndex);
            String methodName = string.substring(startIndex, endIndex);
            int typeCount = -1;
            int position = endIndex;

            // Counts the separators after the name. For "O\bm\bA\bB\bR\b", searches from after m
            // find separators after A, B and R, so typeCount ends at 3.
            do {
                ++typeCount;
                ++position;
            } while ((position = string.indexOf('\b', position)) > -1);

            int paramCount;
            // The last type token is the return type, so with typeCount 3 there are two
            // parameters, and with typeCount 1 there are none.
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            startIndex = endIndex + 1;
            
            // Every token is resolved through findClass. returnType ends holding the last one, and
            // the first paramCount are also copied into paramTypes.
            for (int i = 0; i < typeCount; i++) {
                // Each type token ends in a separator, so partEnd is found for every token,
                // including the last.
                int partEnd = string.indexOf('\b', startIndex);
                returnType = findClass(Long.parseLong(string.substring(startIndex, partEnd), 36));

                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                startIndex = partEnd + 1;
            }

            Class currentClass = ownerClass;
            
            // First pass: only declared methods along the superclass chain, so a class method
            // always wins over an interface method with the same signature.
            while (true) {
                method = getDeclaredMethod(currentClass, methodName, returnType, paramCount, paramTypes);
                
                if (method != null) {
                    cache[index] = method;
                    return method;
                }

                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }

                currentClass = currentClass.getSuperclass();
                
                // With no superclass, as for an interface owner, the class pass ends and the
                // interface pass below starts.
                if (currentClass == null) {
                    findClass(269243331463911L);
                    break;
                }
            }

            // Second pass: for each class in the chain, searches its interfaces depth-first
            // through findInheritedMethod.
            currentClass = ownerClass;
            
            while (true) {
                Class[] superInterfaces = currentClass.getInterfaces();

                if (superInterfaces != null) {
                    for (int i = 0; i < superInterfaces.length; i++) {
                        method = findInheritedMethod(superInterfaces[i], methodName, returnType, paramCount, paramTypes);

                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }

                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }

                currentClass = currentClass.getSuperclass();
                
                if (currentClass == null) {
                    currentClass = findClass(269243331463911L);
                }
            }
            
            // The message spells out the owner, return type, name and comma-separated parameter
            // types, then a RuntimeException is thrown.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            
            for (int i = 0; i < paramCount; i++) {
                buffer.append(paramTypes[i].getName());

                if (i + 1 < paramCount) {
                    buffer.append(", ");
                }
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else {
            // Already resolved: the slot holds the Method from an earlier call.
            method = ((Method)cache[index]);
        }
        
        return method;
    }

    static boolean accessIsEnabled(DynamicAccessors accessors, Object target) {
        return accessors.isEnabled(target);
    }

    private Object getRef(Object target) {
        return refGetter.invokeObject(target);
    }

    static double accessGetDoubleAlt(DynamicAccessors accessors, Object target) {
        return accessors.getDoubleAlt(target);
    }
    
    /**
     * Slot 1 starts resolved as the int primitive class, so findClass returns it without loading
     * anything. The other slots start as strings and count as unresolved until replaced.
     */
    private static void initStrings() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }
    
    // Deciphers the descriptor held in the locator's slot on first use and returns the slot index.
    private static int decodeIndex(long locator) {
        // The top 18 bits of the locator select the slot; a locator whose top bits are 3 uses slot
        // 3.
        int index = (int)(locator >>> 46);
        
        // A non-null names entry means the slot was already deciphered or seeded, so the work
        // happens at most once per slot.
        if (names[index] != null) {
            return index;
        } else {
            Object value = cache[index];

            // A Class, Field or Method already in cache leaves nothing to decipher, so the index
            // is returned at once.
            if (!(value instanceof String)) {
                return index;
            }

            char[] data = ((String)value).toCharArray();

            // Bits 42 to 47 pick one of 64 groups. The switch maps groups 0 to 62 to a key, and
            // group 63 keeps the default 31.
            int group = (int)(locator >>> 42 & 63L);
            int key = 31;

            switch (group) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 2;
                    break;
                case 4:
                    key = 27;
                    break;
                case 5:
                    key = 14;
                    break;
                case 6:
                    key = 22;
                    break;
                case 7:
                    key = 55;
                    break;
                case 8:
                    key = 19;
                    break;
                case 9:
                    key = 39;
                    break;
                case 10:
                    key = 47;
                    break;
                case 11:
                    key = 59;
                    break;
                case 12:
                    key = 48;
                    break;
                case 13:
                    key = 12;
                    break;
                case 14:
                    key = 38;
                    break;
                case 15:
                    key = 45;
                    break;
                case 16:
                    key = 49;
                    break;
                case 17:
                    key = 33;
                    break;
                case 18:
                    key = 35;
                    break;
                case 19:
                    key = 3;
                    break;
                case 20:
                    key = 20;
                    break;
                case 21:
                    key = 0;
                    break;
                case 22:
                    key = 24;
                    break;
                case 23:
                    key = 54;
                    break;
                case 24:
                    key = 1;
                    break;
                case 25:
                    key = 61;
                    break;
                case 26:
                    key = 13;
                    break;
                case 27:
                    key = 53;
                    break;
                case 28:
                    key = 30;
                    break;
                case 29:
                    key = 18;
                    break;
                case 30:
                    key = 60;
                    break;
                case 31:
                    key = 36;
                    break;
                case 32:
                    key = 7;
                    break;
                case 33:
                    key = 52;
                    break;
                case 34:
                    key = 15;
                    break;
                case 35:
                    key = 62;
                    break;
                case 36:
                    key = 42;
                    break;
                case 37:
                    key = 57;
                    break;
                case 38:
                    key = 10;
                    break;
                case 39:
                    key = 51;
                    break;
                case 40:
                    key = 23;
                    break;
                case 41:
                    key = 4;
                    break;
                case 42:
                    key = 40;
                    break;
                case 43:
                    key = 32;
                    break;
                case 44:
                    key = 37;
                    break;
                case 45:
                    key = 43;
                    break;
                case 46:
                    key = 8;
                    break;
                case 47:
                    key = 63;
                    break;
                case 48:
                    key = 34;
                    break;
                case 49:
                    key = 50;
                    break;
                case 50:
                    key = 44;
                    break;
                case 51:
                    key = 29;
                    break;
                case 52:
                    key = 26;
                    break;
                case 53:
                    key = 41;
                    break;
                case 54:
                    key = 17;
                    break;
                case 55:
                    key = 11;
                    break;
                case 56:
                    key = 46;
                    break;
                case 57:
                    key = 9;
                    break;
                case 58:
                    key = 58;
                    break;
                case 59:
                    key = 16;
                    break;
                case 60:
                    key = 21;
                    break;
                case 61:
                    key = 56;
                    break;
                case 62:
                    key = 6;
            }
            
            // Builds six entries from the low 42 bits, seven bits each, high to low (i = 0 uses
            // bits 35 to 41, i = 5 uses bits 0 to 6), each reduced by key modulo 128. For key 5, a
            // field of 10 gives 5 and a field of 3 gives 3 - 5 + 128 = 126.
            int[] keyStream = new int[6];
            
            for (int i = 0; i < 6; i++) {
                int key2 = (int)(locator >>> 7 * (5 - i) & 127L);
                key2 -= key;

                if (key2 < 0) {
                    key2 += 128;
                }

                keyStream[i] = key2;
            }

            // Characters are XORed with the six entries in turn, so character 7 uses entry 1. A
            // zero entry stops the loop and leaves the remaining characters unchanged.
            for (int i = 0; i < data.length; i++) {
                int keyPart = keyStream[i % keyStream.length];
                
                if (keyPart == 0) {
                    break;
                }

                data[i] ^= keyPart;
            }

            // Stored in names while cache keeps its String, which findClass, findField and
            // findMethod treat as the sign that the member is still unresolved.
            names[index] = new String(data);
            return index;
        }
    }

    /**
     * Uses an unchecked generic cast so any Throwable, checked ones included, can be thrown
     * without a throws clause. The RuntimeException return type only lets callers write throw in
     * front of the call.
     */
    private static <T extends Throwable> RuntimeException throwFrame(Throwable throwing) throws T {
        throw (T) throwing;
    }

    /**
     * Returns a descriptor string for the holderField initializer. On first use it creates a call
     * site and keeps it in LinkageCell slot 0, then invokes the site's target with the call-site
     * number and locator.
     */
    private static String decodeString0(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // Builds the site by running bootstrapHandle's method with this class's lookup and
                // decodeStringType(). LinkageCell.site rejects a result whose target type differs
                // from that type.
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored in the cell, so every later call rethrows the same
                // error instead of retrying.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which is why the arguments
            // stay primitive and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw without wrapping it.
            throw LinkageCell.pass(thrown);
        }
    }
    
    /**
     * Looks up, once, a static method of this class with bootstrap's (Lookup, String, MethodType)
     * to CallSite shape, and keeps the handle in cell 1. Reflective failures are turned into a
     * LinkageError that later calls rethrow.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicAccessors.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException throwing) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(throwing));
            } catch (LinkageError throwing) {
                linked = LinkageCell.keep(1, null, throwing);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    /**
     * Same shape as bootstrap's signature, as required by LinkageCell.site, which invokes the
     * handle with exactly these three arguments.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The shape every decodeString call site must have; LinkageCell.site checks the target against
     * it and invokeExact relies on it.
     */
    private static MethodType decodeStringType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    /**
     * Same lazy site pattern as decodeString0, using cell 2; feeds the countField initializer.
     */
    private static String decodeString1(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 3; supplies the doubleAlt descriptor when Config3.getCachedValue() is exactly 15.
     */
    private static String decodeString2(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 4; the doubleField descriptor on the equals-15 path.
     */
    private static String decodeString3(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 5; the valueField descriptor on the equals-15 path.
     */
    private static String decodeString4(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 6; the weightField descriptor on the equals-15 path.
     */
    private static String decodeString5(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 7; the scaleField descriptor on the equals-15 path.
     */
    private static String decodeString6(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 8; the rateField descriptor on the equals-15 path.
     */
    private static String decodeString7(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 9; the doubleAlt descriptor when the cached value is anything other than 15.
     */
    private static String decodeString8(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 10; the doubleField descriptor on the not-15 path.
     */
    private static String decodeString9(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 11; the valueField descriptor on the not-15 path.
     */
    private static String decodeString10(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 12; the weightField descriptor on the not-15 path.
     */
    private static String decodeString11(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 13; the scaleField descriptor on the not-15 path.
     */
    private static String decodeString12(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 14; the rateField descriptor on the not-15 path.
     */
    private static String decodeString13(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 15; the intField name looked up in LinkedTypes.ownerType when the cached value is 23 or
     * more.
     */
    private static String decodeString14(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 16; the referenceField name in LinkedTypes.ownerType on the 23-or-above path.
     */
    private static String decodeString15(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 17; the ownerSetter method name, used only on the 23-or-above path.
     */
    private static String decodeString16(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 18; the floatGetter method name, used only on the 23-or-above path.
     */
    private static String decodeString17(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 19; the propertyGetter name looked up in LinkedTypes.ownerType on the 23-or-above path.
     */
    private static String decodeString18(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 20; the enabledFlag name on the 23-or-above path.
     */
    private static String decodeString19(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 21; the clearFlag name, looked up in LinkedTypes.flagOwnerType on the 23-or-above path.
     */
    private static String decodeString20(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 22; the sizeGetter name on the 23-or-above path.
     */
    private static String decodeString21(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 23; the intField descriptor when the cached value is below 23.
     */
    private static String decodeString22(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 24; the referenceField descriptor below 23.
     */
    private static String decodeString23(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(24, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 25; the propertyGetter name below 23, linked on the default target.
     */
    private static String decodeString24(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(25, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 26; the enabledFlag name below 23.
     */
    private static String decodeString25(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(26, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 27; the clearFlag name below 23.
     */
    private static String decodeString26(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(27, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 28; the objectIntSetter name, the only link that exists solely below 23.
     */
    private static String decodeString27(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(28, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 29; the sizeGetter name below 23.
     */
    private static String decodeString28(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(29, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 30; the itemGetter descriptor when the cached value is 35 or more.
     */
    private static String decodeString29(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(30);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(30, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 31; the objectGetter descriptor at 35 or more.
     */
    private static String decodeString30(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(31);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(31, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 32; the sourceField descriptor at 35 or more.
     */
    private static String decodeString31(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(32);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(32, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 33; the activeFlag name, looked up in LinkedTypes.ownerType at 35 or more.
     */
    private static String decodeString32(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(33);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(33, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 34; the nameGetter name, looked up in LinkedTypes.argumentType at 35 or more.
     */
    private static String decodeString33(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(34);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(34, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 35; the itemGetter descriptor below 35.
     */
    private static String decodeString34(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(35);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(35, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 36; the objectGetter descriptor below 35.
     */
    private static String decodeString35(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(36);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(36, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 37; the sourceField descriptor below 35.
     */
    private static String decodeString36(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(37);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(37, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 38; the activeFlag name below 35.
     */
    private static String decodeString37(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(38);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(38, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 39; the nameGetter name below 35.
     */
    private static String decodeString38(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(39);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(39, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 40; the weightGetter name, requested on every construction.
     */
    private static String decodeString39(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(40);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(40, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 41; the resetter name, requested on every construction.
     */
    private static String decodeString40(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(41);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(41, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 42; the objectSetter name, requested on every construction.
     */
    private static String decodeString41(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(42);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(42, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 43; the valueGetter name, requested on every construction.
     */
    private static String decodeString42(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(43);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(43, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 44; the refGetter name, requested on every construction.
     */
    private static String decodeString43(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(44);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(44, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 45; the valueSetter name, requested on every construction.
     */
    private static String decodeString44(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(45);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(45, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 46; the objectField name, requested on every construction.
     */
    private static String decodeString45(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(46);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(46, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 47; the invalidator name, requested only when FeatureFlags.skipOptionalLinks is false.
     */
    private static String decodeString46(int callsite, long locator) {
        LinkageCell linked = LinkageCell.cells.get(47);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(47, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, locator);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Looks up, once, a static method of this class with dispatch's shape, and keeps the handle in
     * cell 48 for bootstrap. Reflective failures become a cached LinkageError.
     */
    private static MethodHandle linkSiteHandle() {
        LinkageCell linked = LinkageCell.cells.get(48);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(48, MethodHandles.lookup().findStatic(DynamicAccessors.class, "", linkSiteType()), null);
            } catch (ReflectiveOperationException throwing) {
                linked = LinkageCell.keep(48, null, LinkageCell.failure(throwing));
            } catch (LinkageError throwing) {
                linked = LinkageCell.keep(48, null, throwing);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, site, kind and type are bound by bootstrap, and the Object[] holds the collected
     * call arguments.
     */
    private static MethodType linkSiteType() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }
    
    /**
     * Holds, per slot, either a linked value (a CallSite or MethodHandle) or the LinkageError from
     * the failed attempt. Once stored, a cell never changes.
     */
    private static final class LinkageCell {
        /**
         * 49 slots: 0 for decodeString0, 1 for bootstrapHandle, 2 to 47 for decodeString1 to
         * decodeString46, and 48 for linkSiteHandle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(49);

        final Object linkageValue;
        final LinkageError linkageFailure;

        LinkageCell(Object linkageValue, LinkageError linkageFailure) {
            this.linkageValue = linkageValue;
            this.linkageFailure = linkageFailure;
        }

        // the first stored result for a cell wins
        static LinkageCell keep(int cell, Object value, LinkageError failure) {
            // compareAndSet fills only an empty slot, so when threads race, every caller gets back
            // the first stored cell, failures included.
            cells.compareAndSet(cell, null, new LinkageCell(value, failure));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored LinkageError on every call, so a failed link keeps failing the same
         * way rather than being retried.
         */
        Object get() {
            if (linkageFailure != null) {
                throw linkageFailure;
            }
            return linkageValue;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type). It checks that the result is a
         * CallSite whose target type equals args[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                // Errors, including LinkageError, pass through unchanged; any other throwable is
                // wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. It runs the
         * bootstrap and passes the result through an identity handle for the Class in args[2], so
         * a value of the wrong type fails.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned directly; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException each get their own error type, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError e1 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                e1 = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                e1 = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                e1 = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            e1.initCause(e.getCause() == null ? e : e.getCause());
            return e1;
        }

        /**
         * Throws t unchanged through an unchecked generic cast, so checked exceptions from
         * invokeExact escape without a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
