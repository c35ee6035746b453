/*
 * A numeric configuration item that holds a Double with a floor, a ceiling, a step and two
 * DecimalFormat instances built from a pattern. Values passed to storeValue are clamped to plus or
 * minus limit, rounded to the step and marked changed, and an HsbColorSetting source is then told
 * to push its values. The rest of the class is private linkage machinery: slotIndex decodes cached
 * strings from a long key, resolveClass, resolveField and resolveMethod turn them into reflective
 * members cached in slotCache, and the bootstrap methods build MutableCallSite targets from those
 * members. CallLinkage caches bootstrap handles and call sites in an atomic array, keeping the
 * first stored result or error.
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
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The second type argument lets inherited methods such as setLabel return DecimalValue, which is
 * why createWithSuffix can return the setLabel result directly.
 */
public class DecimalValue extends ConfigItem<Double, DecimalValue> {
    /**
     * Stored and returned by getFloor only; storeValue clamps against limit, not against floor or
     * ceiling.
     */
    private final double floor;
    /**
     * Returned by getValueFormat, getDecimalFormat and getNumberFormat; it is a separate instance
     * from textFormat, so withFractionDigits never changes it.
     */
    private final DecimalFormat valueFormat;
    /**
     * Holds valueArg unchanged when it is empty, otherwise valueArg with a decoded prefix added by
     * the constructor.
     */
    private final String suffix;
    private final DecimalFormat textFormat;
    private final double ceiling;          
    /**
     * Magnitude bound used by storeValue; setLimit replaces it and factories never set it.
     */
    private double limit = 999999;
    /**
     * Grid passed to MathUtil.roundToStep; the step-taking factories overwrite this default after
     * construction.
     */
    private double step = 0.01;
    /**
     * Raw DecimalFormat pattern taken from textArg; createFormat reads it, so it must be set
     * before either format is built.
     */
    private final String pattern;
    
    /**
     * Static flags start false, so isUnverified is true until the static block runs.
     */
    private static boolean verified;
    /**
     * Each slot holds an undecoded String until resolved, then the Class, Field or Method it
     * names.
     */
    private static final Object[] slotCache = new Object[5];
    /**
     * Decoded text per slot, filled lazily by slotIndex; a non-null entry tells slotIndex the slot
     * needs no more decoding.
     */
    private static final String[] decodedStrings = new String[5];

static {
    // Static initializers run in textual order, so both arrays already exist when this fills them.
    defineStrings();
    // verified is still false here, so this branch always runs and the class is marked verified on
    // load.
    if (!isUnverified())
        setVerified(true);
}

    private static void  defineStrings() {
    slotCache[0] = "";
    // Slot 1 is stored as a Class and also given decoded text, so slotIndex returns at once and
    // resolveClass returns int.class without Class.forName.
    slotCache[1] = int.class;
    decodedStrings[1] = "java/lang/Integer";
    slotCache[2] = "";
    slotCache[3] = "";
    slotCache[4] = "";
    } 

    /**
     * Affects only textFormat, which valueText uses; returns this for chaining.
     */
    public DecimalValue withFractionDigits(int digits){
        textFormat.setMaximumFractionDigits(digits);
        return this;
    }

    public static void setVerified(boolean value) {
        verified = value;
    }

    public static boolean isVerified() {
        return verified;
    }
    public static boolean isUnverified() {
        return !verified;
    }

    /**
     * The constructor takes current before floor and ceiling, so the argument order changes here.
     */
    public static DecimalValue create(Object first, String name, String textArg, String valueArg,
                                      double floor, double current, double ceiling) {
        return new DecimalValue(first, name, current, floor, ceiling, textArg, valueArg);
    }
    public static DecimalValue create(Object first, String name, String textArg, String valueArg,
                                      double floor, double current, double ceiling, double step) {
        // step is assigned only after the constructor returns, so during construction it is still
        // the 0.01 default.
        DecimalValue d= new DecimalValue(first, name, current, floor, ceiling, textArg, valueArg);
        d.step=step;
        return d;
    }
    
    public static DecimalValue withStep(Object first, String name, String textArg, String valueArg,
            double floor, double current, double ceiling, double step) {
        return create(first, name, textArg, valueArg, floor, current, ceiling, step);
    }

    public static DecimalValue withStepAndSuffix(Object first, String name, String textArg, String valueArg,
            double floor, double current, double ceiling, double step , String suffix) {
        DecimalValue d= new DecimalValue(first, name, current, floor, ceiling, textArg, valueArg);
        // setLabel sets the inherited label; the suffix field itself comes from valueArg.
        d.setLabel(suffix);
        d.step=step;
        return d;
    }

    public static DecimalValue withTextArgs(Object first, String name, String dataLabel, String textArg, String valueArg,
            double floor, double current, double ceiling) {
        return new DecimalValue(first, name, current, floor, ceiling, textArg, valueArg);
    }
    public static DecimalValue createWithSuffix(Object first, String name, String textArg, String valueArg,
            double floor, double current, double ceiling, String suffix) {
        return new DecimalValue(first, name, current, floor, ceiling, textArg, valueArg).setLabel(suffix);
    }

    @Override
    public DecimalValue asSelf(){
        // Only constructor arguments are copied, so the copy has a null source and the default
        // step and limit, whatever this instance had.
        return new DecimalValue(null, getName(), getCurrent().doubleValue(), floor, ceiling, pattern, suffix);
    }

    public DecimalValue(Object obj, String name, double current, double floor, double ceiling, String textArg, String valueArg) {
        super(obj, name, current);
        this.floor = floor;
        this.ceiling = ceiling;
        // Only a non-empty valueArg gets the prefix, which is fetched through the call site cached
        // in CallLinkage cell 3.
        if (!valueArg.isEmpty()) {
            valueArg = decodeText2(3927, 310506731125339L) + valueArg;
        }
        this.suffix = valueArg;
        this.pattern = textArg;
        // Two calls give two independent formats built from the same pattern.
        valueFormat = createFormat();
        textFormat = createFormat();
    }

    /**
     * DecimalFormat throws on an invalid or null pattern; the error is reported and a fixed
     * fallback format is used instead, so construction still succeeds.
     */
    private DecimalFormat createFormat() {
        DecimalFormat format;
        try {
            format = new DecimalFormat(pattern);
        } catch (Exception e) {
            AppController.reportError(e);
            format = new DecimalFormat(decodeText(3928, 310506731125339L));
        }

        // Forces a leading zero: with a pattern like "#.##", 0.5 would otherwise format as ".5"
        // rather than "0.5".
        format.setMinimumIntegerDigits(1);
        return format;
    }

    public DecimalFormat getValueFormat() {
        return valueFormat;
    }
 
    @Override
    public String valueText() {
        Double current = getCurrent();
        String.valueOf(current);
        // Formats with textFormat, so fraction digits set by withFractionDigits apply here.
        return textFormat.format(current);
    }

    @Override
    public void setText(String text) {
        // Empty text leaves the value unchanged; non-numeric text makes Double.parseDouble throw
        // NumberFormatException.
        if(text.isEmpty()){ return;}
        Double number = Double.parseDouble(text);
        setValue(number);
    }
    public void setValue(Double value){
        // Calls the parent store directly, so unlike storeValue this path neither clamps to limit
        // nor rounds to step.
        super.storeValue(value);
        setChange();
    }
    @Override
    public void storeValue(Double value) {
        Double number = value;
        // Clamps symmetrically: with the default limit of 999999, 2000000 becomes 999999 and
        // -2000000 becomes -999999.
        if (number > limit) {
            number = limit;
        } else if (number < -limit) {
            number = -limit;
        }
        // Rounding happens after clamping, so the stored value always lies on the step grid.
        number = MathUtil.roundToStep(number,step);
        super.storeValue(number);
        setChange();
        // Runs after the value is stored, so the owning color setting pushes the new value rather
        // than the old one.
        if(getSource() instanceof HsbColorSetting){
            ((HsbColorSetting)getSource()).pushValues();
        }
    }
    @Override
    public void setRounded(Double value) {
        // Example: 2.5678 times 100 is 256.78, Math.round gives 257, and dividing by 100.0 gives
        // 2.57.
        super.setRounded(Math.round(value*100)/100.0);//round to 2 places
    }

    public double getFloor() {
        return floor;
    }

    public double getCeiling() {
        return ceiling;
    }

    public String getUnit() {
        return getSuffix();
    }

    public DecimalFormat getDecimalFormat() {
        return getValueFormat();
    }

    /**
     * Same object as getValueFormat and getDecimalFormat; none of the three returns textFormat.
     */
    public DecimalFormat getNumberFormat() {
        return getValueFormat();
    }

    public String getSuffix() {
        return suffix;
    }
    public double getStep(){
        return step;
    }
    public void setLimit(double d){
        limit=d;
    }

    // resolves a cache slot to a class, decoding and caching it on first use
    private static Class resolveClass(long slotKey) {
        // Class.forName runs only while the slot still holds a String; the loaded Class then
        // replaces it, and later calls go straight to the cast below.
        int $index = slotIndex(slotKey);
        Object slotValue = slotCache[$index];
        Class handle;
        try {
            if (slotValue instanceof String) {
                handle = Class.forName(decodedStrings[$index]);
                slotCache[$index] = handle;
                return handle;
            }
        } catch (Exception ex) {
            // Only the exception text survives; the original exception is not attached as the
            // cause.
            throw new RuntimeException(ex.toString());
        }
        handle = (Class) slotValue;
        return handle;
    }

    /**
     * Decoded key has three parts separated by char 8: the owner class key in base 36, the field
     * name, and the field type key in base 36. Each class key is resolved through resolveClass.
     * The search checks the class's declared fields, then its interfaces recursively, then moves
     * to the superclass, and the Field found replaces the slot's String.
     */
    private static Field resolveField(long slotKey) {
        int $index = slotIndex(slotKey);
        Object slotValue = slotCache[$index];
        if (slotValue instanceof String) {
            String key = decodedStrings[$index];
            int delim = key.indexOf(8);
            Class   owner = resolveClass(Long.parseLong(key.substring(0, delim), 36));
            int head = delim + 1;
            delim = key.indexOf(8, head);
            String name = key.substring(head, delim);
            head = delim + 1;
            Class   type = resolveClass(Long.parseLong(key.substring(head), 36));
            Class   $cls = owner;
            Field field;
            do {
                field = findField($cls, name, type);
                if (field != null) {
                    slotCache[$index] = field;
                    return field;
                }
                Class[] classes = $cls.getInterfaces();
                if (classes != null) {
                    for (int $j = 0; $j < classes.length; $j++) {
                        field = findFieldInInterfaces(classes[$j], name, type);
                        if (field != null) {
                            slotCache[$index] = field;
                            return field;
                        }
                    }
                }
                // java.lang.Object is the last class searched; the loop ends here if nothing
                // matched.
                if ($cls.getName().equals("java.lang.Object")) break;
                // getSuperclass returns null for interfaces and primitive types, so the search
                // continues from the class resolved from a fixed slot key.
                if (($cls = $cls.getSuperclass()) == null) {
                    $cls = resolveClass(225956652472223L);
                }
            } while (true);
            // Unresolved fields fail with a RuntimeException naming the owner, type and field
            // name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) slotValue;   
    }

    /**
     * Only declared fields of this exact class, of any visibility, and the type must be the
     * identical Class object.
     */
    private static Field findField(Class   $cls, String name, Class   type) {
        for (Field field : $cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first search through an interface and every interface it extends.
     */
    private static Field findFieldInInterfaces(Class   $cls, String name, Class   type) {
        Field field = findField($cls, name, type);
        if (field != null) {
            return field;
        }
        Class[] classes = $cls.getInterfaces();
        if (classes != null) {
            for (int $j = 0; $j < classes.length; $j++) {
                field = findFieldInInterfaces(classes[$j], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Decoded key is the owner class key, the method name, then one part per parameter type and
     * finally the return type, each part ending with char 8. Methods are first searched through
     * the superclass chain, then through the interfaces of each class in that chain.
     */
    private static Method resolveMethod(long slotKey) {
        int $index = slotIndex(slotKey);
        Object slotValue = slotCache[$index];
        if (slotValue instanceof String) {
            String key = decodedStrings[$index];
            int delim = key.indexOf(8);
            Class   owner = resolveClass(Long.parseLong(key.substring(0, delim), 36));
            int head = delim + 1;
            delim = key.indexOf(8, head);
            String name = key.substring(head, delim);
            // parts after the name: parameter types, then the return type
            int partsCount = -1;
            // Counts the delimiters after the one that ends the name. Example: for parts P and R,
            // each followed by char 8, the loop ends with partsCount 2, so classesCount is 1
            // parameter and R is the return type.
            int scan = delim;
            do {
                partsCount++;
                scan++;
            } while ((scan = key.indexOf(8, scan)) > -1);
            int classesCount = partsCount - 1;
            Class[] classes = new Class[classesCount];
            Class   ret = null;
            head = delim + 1;
            for (int $j = 0; $j < partsCount; $j++) {
                delim = key.indexOf(8, head);
                // Every part is resolved into ret, so after the loop ret holds the last part, the
                // return type, while earlier parts fill the parameter array.
                ret = resolveClass(Long.parseLong(key.substring(head, delim), 36));
                if ($j < classesCount) {
                    classes[$j] = ret;
                }
                head = delim + 1;
            }
            Class   $cls = owner;
            Method method;
            do {
                method = findMethod($cls, name, ret, classesCount, classes);
                if (method != null) {
                    slotCache[$index] = method;
                    return method;
                }
                if ($cls.getName().equals("java.lang.Object")) break;
                if (($cls = $cls.getSuperclass()) == null) {
                    // Unlike the field search, a null superclass ends this pass; the resolved
                    // class is discarded.
                    resolveClass(225956652472223L);
                    break;
                }
            } while (true);
            // Second pass restarts from the owner and checks the interfaces of each class up the
            // chain.
            $cls = owner;
            do {
                Class[] classes0 = $cls.getInterfaces();
                if (classes0 != null) {
                    for (int $j = 0; $j < classes0.length; $j++) {
                        method = findMethodInInterfaces(classes0[$j], name, ret, classesCount, classes);
                        if (method != null) {
                            slotCache[$index] = method;
                            return method;
                        }
                    }
                }
                if ($cls.getName().equals("java.lang.Object")) break;
                if (($cls = $cls.getSuperclass()) == null) {
                    $cls = resolveClass(225956652472223L);
                }
            } while (true);
            // Failure message lists owner, return type, name and parameter types in order.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
            int $j = 0;
            while ($j < classesCount) {
                sb.append(classes[$j].getName());
                if (++$j < classesCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) slotValue;
    }

    /**
     * Name, return type and every parameter type must match by identity, and the parameter count
     * must equal argsCount.
     */
    private static Method findMethod(Class   $cls, String name, Class   ret, int argsCount, Class[] classes) {
        for (Method method : $cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == ret) {
                Class[] classes0 = method.getParameterTypes();
                if (classes0.length == argsCount) {
                    int $j = 0;
                    while (true) {
                        if ($j >= argsCount) {
                            return method;
                        }
                        if (classes0[$j] != classes[$j]) break;
                        $j++;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class   $cls, String name, Class   ret, int argsCount, Class[] classes) {
        Method method = findMethod($cls, name, ret, argsCount, classes);
        if (method != null) {
            return method;
        }
        Class[] classes0 = $cls.getInterfaces();
        if (classes0 != null) {
            for (int $j = 0; $j < classes0.length; $j++) {
                method = findMethodInInterfaces(classes0[$j], name, ret, argsCount, classes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    } 

    /**
     * The slot index comes from the top bits of the key, and a slot that is already decoded or no
     * longer holds a String returns at once. Otherwise six bits starting at bit 42 select a shift
     * from the table, and the low 42 bits give six 7-bit groups, most significant first. Each
     * group minus the shift, wrapped into 0 to 127, becomes an offset, and the string's chars are
     * XORed with the offsets in turn.
     */
    private static int  slotIndex(long slotKey) {
        int $index = (int) (slotKey >>> 46);
        if (decodedStrings[$index] != null) return $index;
        Object slotValue = slotCache[$index];
        if (!(slotValue instanceof String)) return $index;
        int mask = (int) (slotKey >>> 42 & 63L);
        int $i = 0;
        switch (mask) {
        case  0: $i=1;break;
        case  1: $i=30;break;
        case  2: $i=57;break;
        case  3: $i=44;break;
        case  4: $i=24;break;
        case  5: $i=39;break;
        case  6: $i=40;break;
        case  7: $i=49;break;
        case  8: $i=47;break;
        case  9: $i=9;break;
        case 10: $i=32;break;
        case 11: $i=33;break;
        case 12: $i=62;break;
        case 13: $i=58;break;
        case 14: $i=22;break;
        case 15: $i=53;break;
        case 16: $i=55;break;
        case 17: $i=26;break;
        case 18: $i=16;break;
        case 19: $i=3;break;
        case 20: $i=7;break;
        case 21: $i=10;break;
        case 22: $i=15;break;
        case 23: $i=4;break;
        case 24: $i=46;break;
        case 25: $i=59;break;
        case 26: $i=36;break;
        case 27: $i=5;break;
        case 28: $i=54;break;
        case 29: $i=63;break;
        case 30: $i=27;break;
        case 31: $i=11;break;
        case 32: $i=45;break;
        case 33: $i=18;break;
        case 34: $i=35;break;
        case 35: $i=52;break;
        case 36: $i=48;break;
        case 37: $i=19;break;
        case 38: $i=42;break;
        case 39: $i=38;break;
        case 40: $i=23;break;
        case 41: $i=17;break;
        case 42: $i=20;break;
        case 43: $i=28;break;
        case 44: $i=12;break;
        case 45: $i=14;break;
        case 46: $i=31;break;
        case 47: $i=41;break;
        case 48: $i=6;break;
        case 49: $i=13;break;
        case 50: $i=51;break;
        case 51: $i=2;break;
        case 52: $i=8;break;
        case 53: $i=37;break;
        case 54: $i=43;break;
        case 55: $i=21;break;
        case 56: $i=0;break;
        case 57: $i=34;break;
        case 58: $i=60;break;
        case 59: $i=61;break;
        case 60: $i=56;break;
        case 61: $i=50;break;
        case 62: $i=25;break;
        default: $i=29;break;
        }
        int shift = $i;
        int[] offset = new int[6];
        for (int k = 0; k < 6; k++) {
            int part = (int) (slotKey >>> 7*(5 -k) & 127L);
            part -= shift;
            // Subtraction wraps modulo 128: a group of 3 with a shift of 10 gives -7, stored as
            // 121.
            offset[k] = part < 0 ? part+128 : part;
        }
        char[] charArray = ((String) slotValue).toCharArray();
        for (int k = 0; k < charArray.length; k++) {
            int $j = offset[k%offset.length];
            // A zero offset ends decoding, leaving the remaining chars as they are.
            if ($j == 0) {
                break;
            }
            charArray[k] = (char) (charArray[k] ^ $j);
        }
        // Stored before returning, so each slot is decoded at most once.
        decodedStrings[$index] = new String(charArray);
        return $index;
    } 

    /**
     * The cast to an erased type parameter lets a checked exception be thrown without being
     * declared; the return type lets callers write throw before the call.
     */
    private static <$ex extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws $ex {
        throw ($ex) e;
    }

    /**
     * Holds either a value or a LinkageError for one bootstrap artifact; get hands back the value
     * or rethrows the error.
     */
    private static final class CallLinkage {
        /**
         * Cell 0 holds the bootstrapInvoke handle, cell 1 the decodeText site, cell 2 the
         * site-bootstrap handle, and cell 3 the decodeText2 site.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallLinkage keep(int index, Object value, LinkageError error) {
            // Only the first stored entry survives a race; returning cells.get makes every caller
            // use that same entry, whether it holds a value or an error.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }
        Object get() {
            // A stored failure is rethrown on every call and never retried.
            if (error != null) throw error;
            return value;
        }
        /**
         * The result must be a CallSite whose target type equals args[2], the requested
         * MethodType; Errors pass through unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                BootstrapMethodError bme = new BootstrapMethodError(t);
                throw bme;
            }
        }
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires a bootstrap method with at least two parameters and a Lookup first;
                // identity on the class in args[2] adapts the result to that type.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) 
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                BootstrapMethodError bme = new BootstrapMethodError();
                throw bme;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                BootstrapMethodError bme = new BootstrapMethodError(t);
                throw bme;
            }
        }
        /**
         * A LinkageError cause is returned as is; otherwise the later checks override the default,
         * so for example NoSuchFieldException becomes NoSuchFieldError with the original exception
         * or its cause attached.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
        /**
         * Throws any throwable unchecked; the declared return type only allows a throw at the call
         * site.
         */
        static <$ex extends Throwable> RuntimeException pass(Throwable t) throws $ex {
            throw ($ex) t;
        }
    } 

    /* resolves the member for the call site, relinks the site to it and invokes it */
    private static Object bootstrapInvoke(MethodHandles.Lookup l, MutableCallSite callsite, String argString, MethodType type, Object[] args) {
        try {
            // The last call argument is the slot key naming the member to link.
            MethodHandle methodHandle = bootstrapHandle(l, callsite, argString, type, (long) args[args.length - 1]);
            // Relinks the site so later calls go straight to the member, with
            // explicitCastArguments adapting it to the site's type.
            callsite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
            // This first call still has its arguments in an Object array, so they are spread back
            // into positional arguments.
            methodHandle = methodHandle.asSpreader(Object[].class, args.length);
            return methodHandle.invoke(args);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /* builds a handle for a field access or method call; the trailing slot key argument is dropped */
    private static MethodHandle bootstrapHandle(MethodHandles.Lookup l, MutableCallSite callsite,
                            String argString, MethodType type, long slotKey) {
        // The first char of argString selects a field access or a method call; an op other than
        // VIRTUAL or STATIC, among the method ops, is linked with findSpecial using the declaring
        // class as caller.
        MethodHandle handle = null;
        char op = argString.charAt(0);
        Method method = null;
        Field field = null;
        
        try {
            if (op==FIELD_GETTER || op==FIELD_SETTER || op==STATIC_FIELD_GETTER || op==STATIC_FIELD_SETTER) {
                field = resolveField(slotKey);
                Class $cls = field.getDeclaringClass();
                String name = field.getName();
                Class   type0 = field.getType();
                if (op==FIELD_GETTER) {
                    handle = l.findGetter($cls, name, type0);
                } else if (op==FIELD_SETTER) {
                    handle = l.findSetter($cls, name, type0);
                } else if (op==STATIC_FIELD_GETTER) {
                    handle = l.findStaticGetter($cls, name, type0);
                } else {
                    handle = l.findStaticSetter($cls, name, type0);
                }
            } else {
                method = resolveMethod(slotKey);
                Class $cls = method.getDeclaringClass();
                String name = method.getName();
                MethodType type0 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op==VIRTUAL) { 
                    handle = l.findVirtual($cls, name, type0);
                } else if (op==STATIC) { 
                    handle = l.findStatic($cls, name, type0);
                } else {
                    handle = l.findSpecial($cls, name, type0, $cls);
                }
            }
            // Adds an ignored long parameter at the last position so the handle accepts the slot
            // key that each call site passes.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Lookup failures become a RuntimeException naming the exception class, the member if
            // one was resolved, and the cause.
            StringBuilder eb = new StringBuilder();
            eb.append(e.getClass().getName()).append(" : ").append(field != null? field.toString() : method != null? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(eb.toString());
        }
    }

    /**
     * The initial target prepends the lookup, the site, argString and type, and collects every
     * call argument into one Object array for bootstrapInvoke, so each site is resolved and
     * relinked on its first call.
     */
    private static CallSite bootstrap(MethodHandles.Lookup l, String argString, MethodType type) {
        MutableCallSite callsite;
        callsite = new MutableCallSite(type);
        try {
            MethodHandle methodHandle = bootstrapInvokeHandle();
            methodHandle = methodHandle.asCollector(Object[].class, type.parameterCount());
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, l, callsite, argString, type);
            callsite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
            return callsite;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(argString).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /*
     * used for dynamically getting/setting fields
     */
    private static final char FIELD_GETTER        = 0xD0;
    /**
     * Ops are compared against the first char of argString in bootstrapHandle.
     */
    private static final char FIELD_SETTER        = 0xDC;
    private static final char STATIC_FIELD_GETTER = 0xC4;
    private static final char STATIC_FIELD_SETTER = 0xC0;
    /*
     * used for dynamically calling methods
     */
    private static final char VIRTUAL             = 0xA5;
    /**
     * Any method op other than VIRTUAL and STATIC falls through to findSpecial.
     */
    private static final char STATIC              = 0x46;

    /**
     * Parameter list matches bootstrapInvoke, whose handle the bootstrap method binds.
     */
    private static MethodType bootstrapInvokeType() {
    Class<?>[] targetTypes = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, targetTypes);
    }

    /**
     * Looked up once by findStatic on this class and cached in cell 0; a failure is stored as a
     * LinkageError and rethrown on each later call.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallLinkage.keep(0, MethodHandles.lookup().findStatic(DecimalValue.class, "", DecimalValue.bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                link = CallLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches the Lookup, String, MethodType signature of bootstrap, which returns a CallSite.
     */
    private static MethodType bootstrapSiteType() {
        Class<?>[] targetTypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, targetTypes);
    }

    /**
     * Same caching as bootstrapInvokeHandle, using cell 2.
     */
    private static MethodHandle bootstrapSiteHandle() {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(2, MethodHandles.lookup().findStatic(DecimalValue.class, "", DecimalValue.bootstrapSiteType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                link = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Both decode sites take an int and a long and return a String.
     */
    private static MethodType decodeType() {
        Class<?>[] targetTypes = new Class[] { int.class, long.class };
    return MethodType.methodType(String.class, targetTypes);
    }

    /**
     * The site in cell 1 is built on first use through the site-bootstrap handle; invokeExact
     * needs exactly an int, a long and a String result, which the arguments and the cast supply.
     */
    private static String decodeText(int objIndex, long slotKey) {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.keep(1, CallLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(objIndex, slotKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same as decodeText but keeps its own call site in cell 3.
     */
    private static String decodeText2(int objIndex, long slotKey) {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.keep(3, CallLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(objIndex, slotKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
}
