/*
 * Holds a numeric interval setting as a two-element double array of low and high, with fixed outer
 * bounds, a snapping step and two DecimalFormat instances, and reads and writes both ends through
 * Gson objects. The setters clamp into the bounds or into the ±limit window, snap to the step,
 * then call setChange. Some text, such as the suffix prefix, the range separator, the JSON keys
 * and the fallback pattern, comes from static helpers. Each helper builds one call site through
 * LinkageCell and invokes it with an int and a long key. decodeString turns a key into text, and
 * the resolve methods turn that text into a Class, Method or Field, caching each result in the
 * shared objectCache and stringTable arrays. invokeDynamic rebinds a MutableCallSite to the
 * resolved member on its first call.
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
import java.text.DecimalFormat;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Uses double[] as the inherited value type, with low at index 0 and high at index 1, as getLow
 * and getHigh read them.
 */
public class RangeValue extends ConfigItem<double[], RangeValue> {
    /**
     * Symmetric cap used only by setValues: each end is forced into [-limit, limit], so 1,200,000
     * becomes 999999 and -1,200,000 becomes -999999; setLow and setHigh use minimum and maximum
     * instead.
     */
    private double limit = 999999.0;
    /**
     * Shared per-key cache: a slot starts as a String for decodeString and is replaced by the
     * Class, Method or Field resolved from it, so each key is resolved once.
     */
    private static final Object[] objectCache = new Object[5];
    /**
     * Outer bounds that setLow and setHigh clamp into; setValues and the raw setters do not
     * consult them.
     */
    private final double minimum;
    private final double maximum;

    public double getMinimum() {
        return this.minimum;
    }

    public double getMaximum() {
        return this.maximum;
    }

    /**
     * Snapping increment, 0.01 unless a create overload or setStep changes it; also the gap kept
     * when setLow or setHigh would cross the other end.
     */
    private double step;
    /**
     * Pattern text after TextUtil.normalize; both formats are built from it, and asSelf passes it
     * to the copy.
     */
    private final String pattern;
    /**
     * Appended by valueText after trimming; empty input stays empty, and any other input gets the
     * text from suffixPrefix in front.
     */
    private final String suffix;
    /**
     * Used by formatLow and formatHigh; setFractionDigits leaves it alone.
     */
    private final DecimalFormat valueFormat;
    /**
     * Used by valueText; a separate instance so that setFractionDigits changes only the combined
     * text.
     */
    private final DecimalFormat textFormat;
    private final Random random = new Random();
    /**
     * Decoded text per objectCache slot, filled by decodeString; a non-null entry means the slot
     * needs no more decoding.
     */
    private static final String[] stringTable = new String[5];

    static {
        // Runs before any helper can resolve a key, so the caches hold their starting entries
        // first.
        RangeValue.initTables();
    }

    /**
     * Seeds the caches: String slots are decoded on first use, while slot 1 already holds a Class
     * and a stringTable entry, so decodeString and resolveClass return it without decoding.
     */
    private static void initTables() {
        Object[] objectArray = objectCache;
        objectArray[0] = "";
        objectArray[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        objectArray[2] = "";
        objectArray[3] = "";
        objectArray[4] = "";
    }

    /**
     * Builds the item with its default two-element array; the formats are created last because
     * createFormat reads the pattern field, which must already be set.
     */
    public RangeValue(Object owner, String rawName, double[] defaultValue, double minimum, double maximum, String valuePattern, String suffix) {
        super(owner, rawName, defaultValue);
        this.step = 0.01;
        this.minimum = minimum;
        this.maximum = maximum;
        this.pattern = TextUtil.normalize(valuePattern);
        // Only a non-empty suffix gets the prefix, so an item without a unit shows nothing after
        // the numbers in valueText.
        this.suffix = suffix.isEmpty() ? suffix : RangeValue.suffixPrefix(3929, 325282705895538L) + suffix;
        this.valueFormat = this.createFormat();
        this.textFormat = this.createFormat();
    }

    /**
     * Initial target of each call site made by bootstrap. On the first call it resolves the real
     * member from the trailing long key and points the call site at it, so later calls skip this
     * method. It then performs this first call itself.
     */
    private static Object invokeDynamic(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
        try {
            // The key travels as the last argument; it must be a Long, or the unboxing cast throws
            // ClassCastException.
            long l = (long)objectArray[objectArray.length - 1];
            MethodHandle methodHandle = RangeValue.dynamicHandle(lookup, mutableCallSite, string, methodType, l);
            // explicitCastArguments adapts the resolved handle to the call site's exact type,
            // which setTarget requires.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // Spreads the collected arguments, key included, back into the resolved handle; the
            // key lands on the ignored parameter that dynamicHandle appends.
            return (Object)methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, whether it is checked or not.
            throw RangeValue.rethrow(throwable);
        }
    }

    // Decodes the table entry whose index is packed into the key, caching the result in stringTable.
    private static int decodeString(long l) {
        // The top 18 bits pick the slot, so a key whose bits above 45 equal 3 uses slot 3.
        int n = (int)(l >>> 46);
        if (stringTable[n] != null) {
            return n;
        }
        // A slot that no longer holds a String has already been resolved to a Class, Method or
        // Field, so there is nothing to decode.
        Object object = objectCache[n];
        if (!(object instanceof String)) {
            return n;
        }
        int n2;
        // Bits 42 to 47 select one of 64 offsets; values 0 to 62 are listed, and 63 falls to the
        // default.
        switch ((int)(l >>> 42 & 0x3FL)) {
            case 0: {
                n2 = 17;
                break;
            }
            case 1: {
                n2 = 34;
                break;
            }
            case 2: {
                n2 = 53;
                break;
            }
            case 3: {
                n2 = 56;
                break;
            }
            case 4: {
                n2 = 48;
                break;
            }
            case 5: {
                n2 = 60;
                break;
            }
            case 6: {
                n2 = 58;
                break;
            }
            case 7: {
                n2 = 51;
                break;
            }
            case 8: {
                n2 = 42;
                break;
            }
            case 9: {
                n2 = 57;
                break;
            }
            case 10: {
                n2 = 52;
                break;
            }
            case 11: {
                n2 = 7;
                break;
            }
            case 12: {
                n2 = 49;
                break;
            }
            case 13: {
                n2 = 15;
                break;
            }
            case 14: {
                n2 = 8;
                break;
            }
            case 15: {
                n2 = 27;
                break;
            }
            case 16: {
                n2 = 1;
                break;
            }
            case 17: {
                n2 = 31;
                break;
            }
            case 18: {
                n2 = 10;
                break;
            }
            case 19: {
                n2 = 47;
                break;
            }
            case 20: {
                n2 = 20;
                break;
            }
            case 21: {
                n2 = 28;
                break;
            }
            case 22: {
                n2 = 4;
                break;
            }
            case 23: {
                n2 = 11;
                break;
            }
            case 24: {
                n2 = 21;
                break;
            }
            case 25: {
                n2 = 5;
                break;
            }
            case 26: {
                n2 = 13;
                break;
            }
            case 27: {
                n2 = 6;
                break;
            }
            case 28: {
                n2 = 40;
                break;
            }
            case 29: {
                n2 = 55;
                break;
            }
            case 30: {
                n2 = 16;
                break;
            }
            case 31: {
                n2 = 0;
                break;
            }
            case 32: {
                n2 = 43;
                break;
            }
            case 33: {
                n2 = 61;
                break;
            }
            case 34: {
                n2 = 37;
                break;
            }
            case 35: {
                n2 = 24;
                break;
            }
            case 36: {
                n2 = 44;
                break;
            }
            case 37: {
                n2 = 22;
                break;
            }
            case 38: {
                n2 = 38;
                break;
            }
            case 39: {
                n2 = 14;
                break;
            }
            case 40: {
                n2 = 45;
                break;
            }
            case 41: {
                n2 = 3;
                break;
            }
            case 42: {
                n2 = 30;
                break;
            }
            case 43: {
                n2 = 18;
                break;
            }
            case 44: {
                n2 = 50;
                break;
            }
            case 45: {
                n2 = 23;
                break;
            }
            case 46: {
                n2 = 63;
                break;
            }
            case 47: {
                n2 = 41;
                break;
            }
            case 48: {
                n2 = 32;
                break;
            }
            case 49: {
                n2 = 12;
                break;
            }
            case 50: {
                n2 = 39;
                break;
            }
            case 51: {
                n2 = 26;
                break;
            }
            case 52: {
                n2 = 9;
                break;
            }
            case 53: {
                n2 = 29;
                break;
            }
            case 54: {
                n2 = 19;
                break;
            }
            case 55: {
                n2 = 46;
                break;
            }
            case 56: {
                n2 = 59;
                break;
            }
            case 57: {
                n2 = 33;
                break;
            }
            case 58: {
                n2 = 62;
                break;
            }
            case 59: {
                n2 = 2;
                break;
            }
            case 60: {
                n2 = 35;
                break;
            }
            case 61: {
                n2 = 54;
                break;
            }
            case 62: {
                n2 = 36;
                break;
            }
            default: {
                n2 = 25;
            }
        }
        // Builds a six-entry mask from the six 7-bit fields in bits 0 to 41, read from the highest
        // field (bits 35 to 41) downward, each reduced by the offset modulo 128.
        int[] nArray = new int[6];
        int n3 = 0;
        while (n3 < 6) {
            int n5 = (int)(l >>> 7 * (5 - n3) & 0x7FL) - n2;
            // Wraps negatives back into 0 to 127: a field of 5 with an offset of 30 gives -25,
            // which becomes 103.
            if (n5 < 0) {
                n5 += 128;
            }
            nArray[n3] = n5;
            ++n3;
        }
        // Works on a copy of the slot's text; the objectCache slot keeps its String until a
        // resolve method replaces it.
        char[] cArray = ((String)object).toCharArray();
        n3 = 0;
        while (n3 < cArray.length) {
            // The mask repeats every six characters: index 6 reuses entry 0, and index 7 reuses
            // entry 1.
            int n7 = nArray[n3 % nArray.length];
            // A zero mask entry ends the loop, leaving that character and every later one
            // unchanged.
            if (n7 == 0) break;
            cArray[n3] = (char)(cArray[n3] ^ (char)n7);
            ++n3;
        }
        // Caches the result so that later calls return at the first check.
        RangeValue.stringTable[n] = new String(cArray);
        return n;
    }

    /**
     * Packs low and high into the default array and sets the step before the item is returned.
     */
    public static RangeValue create(Object owner, String rawName, String valuePattern, String suffix, double minimum, double low, double high, double maximum, double step) {
        RangeValue rangeValue = new RangeValue(owner, rawName, new double[]{low, high}, minimum, maximum, valuePattern, suffix);
        rangeValue.step = step;
        return rangeValue;
    }

    /**
     * Same without a step, so the constructor's 0.01 stays.
     */
    public static RangeValue create(Object owner, String rawName, String valuePattern, String suffix, double minimum, double low, double high, double maximum) {
        return new RangeValue(owner, rawName, new double[]{low, high}, minimum, maximum, valuePattern, suffix);
    }

    /**
     * Also sets the label and returns what setLabel returns.
     */
    public static RangeValue create(Object owner, String rawName, String valuePattern, String suffix, double minimum, double low, double high, double maximum, double step, String displayName) {
        RangeValue rangeValue = new RangeValue(owner, rawName, new double[]{low, high}, minimum, maximum, valuePattern, suffix);
        rangeValue.step = step;
        return rangeValue.setLabel(displayName);
    }

    /**
     * Takes the step last and sets it before returning.
     */
    public static RangeValue create(Object owner, String rawName, String displayName, String valuePattern, String suffix, double minimum, double low, double high, double maximum, double step) {
        RangeValue rangeValue = new RangeValue(owner, rawName, new double[]{low, high}, minimum, maximum, valuePattern, suffix);
        rangeValue.step = step;
        return rangeValue;
    }

    @Override
    public void setValues(double[] values) {
        try {
            // Passes the array to the superclass first. It then clamps each end in place into
            // [-limit, limit] and writes both ends again through the raw setters. Those setters
            // snap to the step but skip the minimum/maximum bounds and the ordering check.
            super.setValues(values);
            // Example with limit 999999: {2000000, -3} becomes {999999, -3} before the raw setters
            // run.
            if (values[0] > this.limit) {
                values[0] = this.limit;
            } else if (values[0] < -this.limit) {
                values[0] = -this.limit;
            }
            if (values[1] > this.limit) {
                values[1] = this.limit;
            } else if (values[1] < -this.limit) {
                values[1] = -this.limit;
            }
            // Low is written first against the current high, then high against the low just
            // written.
            this.setLowRaw(values[0]);
            this.setHighRaw(values[1]);
            this.setChange();
        }
        catch (RenderException renderException) {
            throw RangeValue.wrapException(renderException);
        }
    }

    /**
     * Returns its argument unchanged, so each catch block rethrows the same RenderException.
     */
    private static RenderException wrapException(RenderException renderException) {
        return renderException;
    }

    @Override
    public String valueText() {
        // Uses textFormat, so digits set by setFractionDigits apply; trimming the suffix keeps its
        // outer spaces out of the result.
        String string = this.textFormat.format(this.getLow());
        String string2 = this.textFormat.format(this.getHigh());
        return string + RangeValue.rangeSeparator(3936, 325282705895538L) + string2 + this.suffix.trim();
    }

    /**
     * Formats one end with valueFormat, which setFractionDigits does not affect.
     */
    public String formatLow() {
        return this.valueFormat.format(this.getLow());
    }

    public String formatHigh() {
        return this.valueFormat.format(this.getHigh());
    }

    @Override
    public void setText(String string) {
    }

    /**
     * getMin, getMax, setMin, setMax and the text getters forward to the low/high methods, so both
     * naming styles share one behaviour.
     */
    public double getMin() {
        return getLow();
    }

    public double getMax() {
        return getHigh();
    }

    public void setMin(double d) {
        setLow(d);
    }

    public void setMax(double d) {
        setHigh(d);
    }

    /**
     * Forwards to the inherited setValue, not to the overridden setValues.
     */
    public void setRange(double[] values) {
        setValue(values);
    }

    public DecimalFormat getFormat() {
        return getValueFormat();
    }

    public String getMinText() {
        return formatLow();
    }

    public String getMaxText() {
        return formatHigh();
    }

    public double getLow() {
        return this.getCurrent()[0];
    }

    public double getHigh() {
        return this.getCurrent()[1];
    }

    /**
     * Moves the low end while keeping high. A value above high is replaced by high minus one step,
     * and any other value is clamped into [minimum, maximum]. The result is then snapped with
     * MathUtil.snap.
     */
    public void setLow(double d) {
        try {
            double d2;
            // Example: high 6, step 0.5 and d 7 give 5.5 before snapping; this branch does not
            // apply the minimum/maximum clamp.
            if (d > this.getHigh()) {
                d2 = this.getHigh() - this.getStep();
            } else {
                // Example: minimum 0 and maximum 10 turn -3 into 0 and 12 into 10.
                d2 = Math.max(this.minimum, Math.min(this.maximum, d));
            }
            super.setValues(new double[]{MathUtil.snap(d2, this.getStep()), this.getHigh()});
            this.setChange();
        }
        catch (RenderException renderException) {
            throw RangeValue.wrapException(renderException);
        }
    }

    /**
     * Mirror of setLow: a value below low becomes low plus one step, and any other value is
     * clamped into [minimum, maximum] and then snapped; low 2, step 0.5 and d 1 give 2.5.
     */
    public void setHigh(double d) {
        try {
            double d2;
            if (d < this.getLow()) {
                d2 = this.getLow() + this.getStep();
            } else {
                d2 = Math.max(this.minimum, Math.min(this.maximum, d));
            }
            super.setValues(new double[]{this.getLow(), MathUtil.snap(d2, this.getStep())});
            this.setChange();
        }
        catch (RenderException renderException) {
            throw RangeValue.wrapException(renderException);
        }
    }

    public DecimalFormat getValueFormat() {
        return this.valueFormat;
    }

    /**
     * Changes only textFormat, so valueText shows the new digit count while formatLow and
     * formatHigh keep the pattern's; returns this for chaining.
     */
    public RangeValue setFractionDigits(int digits) {
        this.textFormat.setMaximumFractionDigits(digits);
        return this;
    }

    public double getStep() {
        return this.step;
    }

    /**
     * Applies to later snaps only; values already stored are not re-snapped.
     */
    public void setStep(double d) {
        this.step = d;
    }

    /**
     * Snaps to the step but applies neither the bounds nor the ordering check, so the caller must
     * keep low at or below high.
     */
    public void setLowRaw(double d) {
        double d2 = d;
        super.setValues(new double[]{MathUtil.snap(d2, this.getStep()), this.getHigh()});
        this.setChange();
    }

    /**
     * Same for the high end, keeping the current low.
     */
    public void setHighRaw(double d) {
        double d2 = d;
        super.setValues(new double[]{this.getLow(), MathUtil.snap(d2, this.getStep())});
        this.setChange();
    }

    /**
     * Takes effect at the next setValues call; values already stored are not re-clamped.
     */
    public void setLimit(double d) {
        this.limit = d;
    }

    /**
     * Casting truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
     */
    public int getLowInt() {
        return (int)this.getLow();
    }

    public int getHighInt() {
        return (int)this.getHigh();
    }

    /**
     * Builds one DecimalFormat from the pattern field; must run after pattern is assigned.
     */
    private DecimalFormat createFormat() {
        DecimalFormat decimalFormat = null;
        try {
            decimalFormat = new DecimalFormat(this.pattern);
        }
        catch (Exception exception) {
            AppController.reportError(exception);
            // An invalid pattern makes the constructor throw; the error is reported to
            // AppController, and the fallback pattern is used instead.
            decimalFormat = new DecimalFormat(RangeValue.fallbackPattern(3930, 325282705895538L));
        }
        // Forces at least one integer digit, so a pattern such as #.## prints 0.5 as 0.5 rather
        // than .5.
        decimalFormat.setMinimumIntegerDigits(1);
        return decimalFormat;
    }

    /**
     * Uniform value in [low, high): low 2, high 4 and a draw of 0.25 give 2.5; when low equals
     * high the result is low.
     */
    public double randomValue() {
        double d = this.getLow();
        return d + (this.getHigh() - d) * this.random.nextDouble();
    }

    @Override
    public JsonObject toJson(boolean bl) {
        JsonObject jsonObject = this.toJsonBase();
        try {
            // Each end is written only when it differs from the matching entry of the inherited
            // value array; fromJson fills any end left out from that same entry.
            if (this.getLow() != this.value[0]) {
                jsonObject.addProperty(RangeValue.lowWriteKey(3931, 325282705895538L), (Number)this.getLow());
            }
            if (this.getHigh() != this.value[1]) {
                jsonObject.addProperty(RangeValue.highWriteKey(3932, 325282705895538L), (Number)this.getHigh());
            }
        }
        catch (RenderException renderException) {
            throw RangeValue.wrapException(renderException);
        }
        return jsonObject;
    }

    @Override
    public boolean fromJson(JsonObject jsonObject) {
        // Acts only when the object's name property equals this item's path, ignoring case;
        // otherwise it returns false and leaves the value unchanged.
        if (jsonObject.get(RangeValue.nameKey(3933, 325282705895538L)).getAsString().equalsIgnoreCase(this.getPath())) {
            Double d = JsonFields.getDouble(jsonObject, RangeValue.lowReadKey(3934, 325282705895538L));
            Double d2 = JsonFields.getDouble(jsonObject, RangeValue.highReadKey(3935, 325282705895538L));
            try {
                // Neither end is present, so there is nothing to apply.
                if (d == null && d2 == null) return false;
                double[] dArray = new double[2];
                // A missing end is filled from the inherited value array: JSON with only a low of
                // 3 and a value array of {1, 9} yields {3, 9}.
                double d3 = d != null ? d : this.value[0];
                dArray[0] = d3;
                double[] dArray2 = dArray;
                double d4 = d2 != null ? d2 : this.value[1];
                dArray2[1] = d4;
                double[] dArray3 = dArray2;
                // setValues applies the ±limit clamp and the step snap to the loaded numbers.
                this.setValues(dArray3);
            }
            catch (RenderException renderException) {
                throw RangeValue.wrapException(renderException);
            }
            return true;
        }
        return false;
    }

    @Override
    public RangeValue asSelf() {
        // Builds an instance with a null owner from this item's name, current value, bounds,
        // pattern and stored suffix.
        return new RangeValue(null, this.getRawName(), this.getValue(), this.getMinimum(), this.getMaximum(), this.pattern, this.suffix);
    }

    public String getSuffix() {
        return this.suffix;
    }

    // Resolves the field or method packed into the key and returns a handle for the call site's type.
    private static MethodHandle dynamicHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
        // The first character of the name chooses the member kind: four marker characters mean a
        // field access, and any other character means a method.
        char kind = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (kind != '\u00c8' && kind != '\u00cb' && kind != '\u00da' && kind != '\u00e1') {
                method = RangeValue.resolveMethod(l);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // One marker selects a virtual call and another a static call; any other character
                // gives a special call with the declaring class as the caller.
                if (kind == '\u00ba') {
                    methodHandle = lookup.findVirtual(declaringClass, name, type);
                } else if (kind == '\u00c7') {
                    methodHandle = lookup.findStatic(declaringClass, name, type);
                } else {
                    methodHandle = lookup.findSpecial(declaringClass, name, type, declaringClass);
                }
            } else {
                field = RangeValue.resolveField(l);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                // For fields, the four markers map to instance getter, instance setter, static
                // getter and static setter.
                if (kind == '\u00c8') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                } else if (kind == '\u00cb') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                } else if (kind == '\u00da') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            // Inserts an ignored long parameter at the last position, so the handle accepts the
            // call site's trailing key.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception exception) {
            // Any lookup failure becomes a RuntimeException naming the exception class, the member
            // if one was resolved, and the original message.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    // Looks the method up in the class, its superclasses and their interfaces, caching the result.
    private static Method resolveMethod(long l) {
        // The decoded text holds fields separated by the character with code 8. It starts with the
        // owner class key in base 36 and the method name. Then come one base-36 class key per
        // parameter and the return type key, each followed by a separator.
        int n = RangeValue.decodeString(l);
        Object object = objectCache[n];
        if (object instanceof String) {
            String string = stringTable[n];
            int start = string.indexOf(8);
            Class owner = RangeValue.resolveClass(Long.parseLong(string.substring(0, start), 36));
            start++;
            int end = string.indexOf(8, start);
            String name = string.substring(start, end);
            // Counts separators after the name: for owner, name, A, B, R with a separator after
            // each, count is 3, so there are 2 parameters and R is the return type.
            int count = -1;
            int position = end;
            do {
                count++;
                position++;
            } while ((position = string.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = count - 1];
            Class returnType = null;
            int offset = end + 1;
            // Resolves every key in order; the last one left in returnType is the return type, and
            // the earlier ones fill parameterTypes.
            for (int i = 0; i < count; i++) {
                int next = string.indexOf(8, offset);
                returnType = RangeValue.resolveClass(Long.parseLong(string.substring(offset, next), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                offset = next + 1;
            }
            // First pass: declared methods of the owner and of each superclass, up to Object.
            Class current = owner;
            while (true) {
                Method method = RangeValue.findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    objectCache[n] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A class without a superclass ends the first pass.
                if ((current = current.getSuperclass()) == null) {
                    RangeValue.resolveClass(213626786595821L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the chain, searched recursively through
            // their own superinterfaces.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = RangeValue.findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            objectCache[n] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    // A missing superclass is replaced by the class resolved from a fixed key, so
                    // the walk continues.
                    searched = RangeValue.resolveClass(213626786595821L);
                }
            }
            // No match in either pass: the error text lists the owner, return type, name and
            // parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        // The slot is already resolved, so the cached Method is returned.
        return (Method)object;
    }

    /**
     * Checks a class's own fields, then each superinterface depth-first; returns null when none
     * matches.
     */
    private static Field findInterfaceField(Class clazz, String name, Class type) {
        Field field = RangeValue.findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = RangeValue.findInterfaceField(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches on exact name, the identical return type and identical parameter types in order; a
     * subtype or boxed type does not match.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int count, Class[] parameterTypes) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == count) {
                    int i = 0;
                    while (true) {
                        if (i >= count) {
                            return method;
                        }
                        if (types[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Loads the class named by the decoded text and caches the Class in its slot; a slot already
     * holding a Class is returned directly.
     */
    private static Class resolveClass(long l) {
        int n = RangeValue.decodeString(l);
        Object object = objectCache[n];
        Class clazz;
        try {
            if (object instanceof String) {
                clazz = Class.forName(stringTable[n]);
                objectCache[n] = clazz;
                return clazz;
            }
        }
        catch (Exception exception) {
            // Load failures surface as a RuntimeException carrying the original exception's text.
            throw new RuntimeException(exception.toString());
        }
        clazz = (Class)object;
        return clazz;
    }

    // Looks the field up in the class, its superclasses and their interfaces, caching the result.
    private static Field resolveField(long l) {
        // Decoded text layout: owner class key in base 36, field name, then the field type key,
        // separated by the character with code 8, with no separator after the type.
        int n = RangeValue.decodeString(l);
        Object object = objectCache[n];
        if (object instanceof String) {
            String string = stringTable[n];
            int start = string.indexOf(8);
            Class owner = RangeValue.resolveClass(Long.parseLong(string.substring(0, start), 36));
            start++;
            int end = string.indexOf(8, start);
            String name = string.substring(start, end);
            end++;
            Class type = RangeValue.resolveClass(Long.parseLong(string.substring(end), 36));
            Class current = owner;
            // At each class it checks declared fields, then that class's interfaces, before moving
            // to the superclass.
            while (true) {
                Field field = RangeValue.findDeclaredField(current, name, type);
                if (field != null) {
                    objectCache[n] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = RangeValue.findInterfaceField(interfaces[i], name, type);
                        if (found != null) {
                            objectCache[n] = found;
                            return found;
                        }
                    }
                }
                // Reaching Object without a match ends the search with an error naming the owner,
                // type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = RangeValue.resolveClass(213626786595821L);
                }
            }
        }
        return (Field)object;
    }

    /**
     * Creates a mutable call site whose first target is invokeHandle, with the lookup, call site,
     * name and type bound in front and the call's arguments collected into an Object array, so the
     * first call runs invokeDynamic.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(RangeValue.invokeHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            // A failure to build the target is wrapped with the requested name and type.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(string).append(" : ")
                    .append(methodType.toString()).toString(), exception);
        }
    }

    /**
     * Exact match on the name and on the identical type class.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Same depth-first interface walk as findInterfaceField, for methods.
     */
    private static Method findInterfaceMethod(Class clazz, String name, Class returnType, int count, Class[] parameterTypes) {
        Method method = RangeValue.findDeclaredMethod(clazz, name, returnType, count, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = RangeValue.findInterfaceMethod(interfaces[i], name, returnType, count, parameterTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Throws the argument itself: the unchecked generic cast lets a checked throwable pass without
     * a throws clause, and the return type lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Links call-site slot 0 on first use and invokes its target with the int and long arguments;
     * a LinkageError from linking is stored, so each later call rethrows it.
     */
    private static String suffixPrefix(int n, long l) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            // LinkageCell.site checks that the call site has the (int, long) to String type that
            // invokeExact below needs.
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(RangeValue.bootstrapHandle(), MethodHandles.lookup(), "", RangeValue.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the exact static types, hence the int and long arguments and
            // the String cast.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Finds, once, a static method of this class with the bootstrap signature and keeps it in slot
     * 1; a reflective failure is converted to the matching LinkageError and stored instead.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(RangeValue.class, "", RangeValue.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Lookup, String and MethodType returning CallSite: the signature a bootstrap method takes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of every string call site: (int, long) returning String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses slot 2; each helper owns a distinct slot, so their call sites are linked and cached
     * separately.
     */
    private static String nameKey(int n, long l) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(RangeValue.bootstrapHandle(), MethodHandles.lookup(), "", RangeValue.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 3; its text names the low end read by fromJson.
     */
    private static String lowReadKey(int n, long l) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(RangeValue.bootstrapHandle(), MethodHandles.lookup(), "", RangeValue.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 4; its text names the high end read by fromJson.
     */
    private static String highReadKey(int n, long l) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(RangeValue.bootstrapHandle(), MethodHandles.lookup(), "", RangeValue.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 5; called only when createFormat's own pattern fails.
     */
    private static String fallbackPattern(int n, long l) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(RangeValue.bootstrapHandle(), MethodHandles.lookup(), "", RangeValue.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 6; its text is the property name for the low end in toJson.
     */
    private static String lowWriteKey(int n, long l) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(RangeValue.bootstrapHandle(), MethodHandles.lookup(), "", RangeValue.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 7; its text is the property name for the high end in toJson.
     */
    private static String highWriteKey(int n, long l) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(RangeValue.bootstrapHandle(), MethodHandles.lookup(), "", RangeValue.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 8; its text sits between the two numbers in valueText.
     */
    private static String rangeSeparator(int n, long l) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(RangeValue.bootstrapHandle(), MethodHandles.lookup(), "", RangeValue.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Finds, once, a static method of this class with invokeDynamic's signature and keeps it in
     * slot 9; bootstrap binds its leading arguments.
     */
    private static MethodHandle invokeHandle() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, MethodHandles.lookup().findStatic(RangeValue.class, "", RangeValue.invokeType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = LinkageCell.keep(9, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(9, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and Object array returning Object: the parameter
     * list of invokeDynamic.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One immutable linking result, either a value or the LinkageError that prevented it, kept in
     * a fixed slot of cells.
     */
    private static final class LinkageCell {
        /**
         * Ten slots, indexes 0 to 9, one per helper in this class.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(10);
        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet keeps only the first cell written to a slot; a thread that loses the race
         * gets the winner's cell, so all callers use one result.
         */
        static LinkageCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new LinkageCell(object, linkageError));
            return cells.get(n);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with the given arguments and checks that the result is a
         * CallSite; Errors pass through, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The third argument is the requested MethodType, since the arguments arrive as
                // lookup, name, type.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the class given as the third argument,
         * which casts it to that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the LinkageError of the same kind. An access failure gives
         * IllegalAccessError, a missing method NoSuchMethodError, a missing field
         * NoSuchFieldError, and anything else IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause keeps the underlying exception, or the reflective exception itself when it
            // has no cause.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as RangeValue.rethrow, for the linking helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
