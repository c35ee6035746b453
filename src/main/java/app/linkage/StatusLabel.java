package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StatusLabel extends ColorBlock2
{
   private static final String[] names;
   private static final Object[] resolved;private int value = 0;
   
   public void setValue(final int value) {
        this.value = value;
    }
   
   private static Class resolveClass(final long l) {
        Object o = null;
        final int index = decodeIndex(l);
        final Object o2 = StatusLabel.resolved[index];
        try {
            if (o2 instanceof String) {
                return (Class)(StatusLabel.resolved[index] = Class.forName(StatusLabel.names[index]));
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)o2;
    }
   private static RenderException propagate(final RenderException ex) {
        return ex;
    }
   
    private static Method findMethod(final Class owner, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        methodLoop:
        for (final Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    for (int i = 0; i < paramCount; ++i) {
                        if (parameterTypes[i] != paramTypes[i]) {
                            continue methodLoop;
                        }
                    }
                    return method;
                }
            }
        }
        return null;
    }
   
    private static Field findField(final Class owner, final String name, final Class type) {
        for (final Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
   
   private static Object invokeResolved(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            final MethodHandle handle = resolveHandle(lookup, mutableCallSite, s, methodType, (long)array[array.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return handle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
   
    private static Field resolveField(final long l) {
        final int index = decodeIndex(l);
        final Object o = StatusLabel.resolved[index];
        if (!(o instanceof String)) {
            return (Field)o;
        }
        final String s = StatusLabel.names[index];
        final int index2 = s.indexOf(8);
        final Class owner = resolveClass(Long.parseLong(s.substring(0, index2), 36));
        final int start = index2 + 1;
        final int index3 = s.indexOf(8, start);
        final String substring = s.substring(start, index3);
        final Class fieldType = resolveClass(Long.parseLong(s.substring(index3 + 1), 36));
        Class superclass = owner;
        while (true) {
            final Field field = findField(superclass, substring, fieldType);
            if (field != null) {
                return (Field)(StatusLabel.resolved[index] = field);
            }
            final Class[] interfaces = superclass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field field2 = findFieldRecursive(interfaces[i], substring, fieldType);
                    if (field2 != null) {
                        return (Field)(StatusLabel.resolved[index] = field2);
                    }
                }
            }
            if (superclass.getName().equals("java.lang.Object")) {
                final StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(substring);
                throw new RuntimeException(sb.toString());
            }
            if ((superclass = superclass.getSuperclass()) == null) {
                superclass = resolveClass(275775016686058L);
            }
        }
    }
   
   private static void initStrings() {
        StatusLabel.resolved[0] = "";
        StatusLabel.resolved[1] = (Class)Integer.TYPE;
        StatusLabel.names[1] = "java/lang/Integer";
        StatusLabel.resolved[2] = "";
        StatusLabel.resolved[3] = "";
        StatusLabel.resolved[4] = "";
    }
   
   // Decodes the slot named by the key's top bits on first use and returns the slot index.
   private static int decodeIndex(final long key) {
        final int slot = (int)(key >>> 46);
        if (StatusLabel.names[slot] != null) {
            return slot;
        }
        final Object o = StatusLabel.resolved[slot];
        if (!(o instanceof String)) {
            return slot;
        }
        int shift = 0;
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                shift = 30;
                break;
            }
            case 1: {
                shift = 24;
                break;
            }
            case 2: {
                shift = 48;
                break;
            }
            case 3: {
                shift = 21;
                break;
            }
            case 4: {
                shift = 29;
                break;
            }
            case 5: {
                shift = 26;
                break;
            }
            case 6: {
                shift = 35;
                break;
            }
            case 7: {
                shift = 41;
                break;
            }
            case 8: {
                shift = 23;
                break;
            }
            case 9: {
                shift = 38;
                break;
            }
            case 10: {
                shift = 0;
                break;
            }
            case 11: {
                shift = 62;
                break;
            }
            case 12: {
                shift = 14;
                break;
            }
            case 13: {
                shift = 42;
                break;
            }
            case 14: {
                shift = 2;
                break;
            }
            case 15: {
                shift = 10;
                break;
            }
            case 16: {
                shift = 52;
                break;
            }
            case 17: {
                shift = 37;
                break;
            }
            case 18: {
                shift = 18;
                break;
            }
            case 19: {
                shift = 55;
                break;
            }
            case 20: {
                shift = 43;
                break;
            }
            case 21: {
                shift = 61;
                break;
            }
            case 22: {
                shift = 3;
                break;
            }
            case 23: {
                shift = 32;
                break;
            }
            case 24: {
                shift = 13;
                break;
            }
            case 25: {
                shift = 60;
                break;
            }
            case 26: {
                shift = 40;
                break;
            }
            case 27: {
                shift = 54;
                break;
            }
            case 28: {
                shift = 7;
                break;
            }
            case 29: {
                shift = 28;
                break;
            }
            case 30: {
                shift = 44;
                break;
            }
            case 31: {
                shift = 34;
                break;
            }
            case 32: {
                shift = 46;
                break;
            }
            case 33: {
                shift = 11;
                break;
            }
            case 34: {
                shift = 56;
                break;
            }
            case 35: {
                shift = 1;
                break;
            }
            case 36: {
                shift = 27;
                break;
            }
            case 37: {
                shift = 9;
                break;
            }
            case 38: {
                shift = 33;
                break;
            }
            case 39: {
                shift = 15;
                break;
            }
            case 40: {
                shift = 20;
                break;
            }
            case 41: {
                shift = 25;
                break;
            }
            case 42: {
                shift = 19;
                break;
            }
            case 43: {
                shift = 6;
                break;
            }
            case 44: {
                shift = 36;
                break;
            }
            case 45: {
                shift = 4;
                break;
            }
            case 46: {
                shift = 12;
                break;
            }
            case 47: {
                shift = 51;
                break;
            }
            case 48: {
                shift = 57;
                break;
            }
            case 49: {
                shift = 49;
                break;
            }
            case 50: {
                shift = 5;
                break;
            }
            case 51: {
                shift = 47;
                break;
            }
            case 52: {
                shift = 53;
                break;
            }
            case 53: {
                shift = 58;
                break;
            }
            case 54: {
                shift = 63;
                break;
            }
            case 55: {
                shift = 16;
                break;
            }
            case 56: {
                shift = 31;
                break;
            }
            case 57: {
                shift = 8;
                break;
            }
            case 58: {
                shift = 45;
                break;
            }
            case 59: {
                shift = 59;
                break;
            }
            case 60: {
                shift = 22;
                break;
            }
            case 61: {
                shift = 17;
                break;
            }
            case 62: {
                shift = 50;
                break;
            }
            default: {
                shift = 39;
                break;
            }
        }
        final int offset = shift;
        final int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int part = (int)(key >>> 7 * (5 - i) & 0x7FL) - offset;
            if (part < 0) {
                part += 128;
            }
            keys[i] = part;
        }
        final char[] chars = ((String)o).toCharArray();
        for (int j = 0; j < chars.length; ++j) {
            final int mask = keys[j % keys.length];
            if (mask == 0) {
                break;
            }
            chars[j] ^= (char)mask;
        }
        StatusLabel.names[slot] = new String(chars);
        return slot;
    }
   
   @Override
    public void paint() {
        super.paint();
        final Color color = new Color(255, 255, 255, 180);
        String s;
        try {
            if (this.value >= 0) {
                s = positivePrefix(6007, 313755054288340L) + this.value;
            }
            else {
                s = String.valueOf(this.value);
            }
        }
        catch (RenderException ex) {
            throw propagate(ex);
        }
        String s2 = s;
        if (this.value >= 9) {
            s2 = upperLimitText(6008, 313755054288340L);
        }
        else if (this.value <= -9) {
            s2 = lowerLimitText(6009, 313755054288340L);
        }
        try {
            if (this.value > 0) {
                super.setColor(new Color(31, 124, 85));
            }
            else {
                try {
                    if (this.value < 0) {
                        super.setColor(Palette.NEGATIVE);
                    }
                    else {
                        super.setColor(Palette.NEUTRAL);
                    }
                }
                catch (RenderException ex4) {
                    throw propagate(ex4);
                }
            }
        }
        catch (RenderException ex5) {
            throw propagate(ex5);
        }
        this.setHeight(16.0);
        final TextRenderer font = AppController.current.getMonitor().getFont(0.9f, true);
        font.drawStringPacked(s2, (float)this.getX() + this.getWidth() - font.getCachedStringWidth(s2) - 5.0, (float)this.getY() + 1.0f, color);
    }

    private static Method findMethodRecursive(final Class owner, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        final Method method = findMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method method2 = findMethodRecursive(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method2 != null) {
                    return method2;
                }
            }
        }
        return null;
    }
   
   private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapArgsHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s, methodType }), methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
        }
        return mutableCallSite;
    }
   
   private static Method resolveMethod(final long l) {
        final int index = decodeIndex(l);
        final Object o = StatusLabel.resolved[index];
        if (!(o instanceof String)) {
            return (Method)o;
        }
        final String s = StatusLabel.names[index];
        final int index2 = s.indexOf(8);
        Class<?> class1 = resolveClass(Long.parseLong(s.substring(0, index2), 36));
        final int start = index2 + 1;
        final int index3 = s.indexOf(8, start);
        final String substring = s.substring(start, index3);
        int typeCount = -1;
        int cursor = index3;
        do {
            ++typeCount;
            ++cursor;
        } while ((cursor = s.indexOf(8, cursor)) > -1);
        final int length = typeCount - 1;
        final Class[] parameterTypes = new Class[length];
        int index4 = index3 + 1;
        Class returnType = null;
        for (int i = 0; i < typeCount; ++i) {
            final int index5 = s.indexOf(8, index4);
            returnType = resolveClass(Long.parseLong(s.substring(index4, index5), 36));
            if (i < length) {
                parameterTypes[i] = returnType;
            }
            index4 = index5 + 1;
        }
        Class<?> superclass = class1;
        while (true) {
            final Method method = findMethod(superclass, substring, returnType, length, parameterTypes);
            if (method != null) {
                return (Method)(StatusLabel.resolved[index] = method);
            }
            if (superclass.getName().equals("java.lang.Object")) {
                break;
            }
            superclass = superclass.getSuperclass();
            if (superclass == null) {
                resolveClass(275775016686058L);
                break;
            }
        }
        Class<?> superclass2 = class1;
        while (true) {
            final Class<?>[] interfaces = superclass2.getInterfaces();
            if (interfaces != null) {
                for (int j = 0; j < interfaces.length; ++j) {
                    final Method method2 = findMethodRecursive(interfaces[j], substring, returnType, length, parameterTypes);
                    if (method2 != null) {
                        return (Method)(StatusLabel.resolved[index] = method2);
                    }
                }
            }
            if (superclass2.getName().equals("java.lang.Object")) {
                break;
            }
            if ((superclass2 = superclass2.getSuperclass()) == null) {
                superclass2 = resolveClass(275775016686058L);
            }
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(class1.getName()).append(' ').append(returnType.getName()).append(' ').append(substring).append('(');
        for (int k = 0; k < length; ++k) {
            sb.append(parameterTypes[k].getName());
            if (k + 1 < length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }
   
   private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long key) {
        Method m = null;
        Field f = null;
        try {
            Object handle = null;
            switch (s.charAt(0)) {
                case 't':
                case '\u00e5':
                case '\u00c0':
                case '\u00ca': {
                    f = resolveField(key);
                    final Class<?> declaringClass = f.getDeclaringClass();
                    final String name = f.getName();
                    final Class<?> type = f.getType();
                    switch (s.charAt(0)) {
                        case 't': {
                            handle = lookup.findGetter(declaringClass, name, type);
                            break;
                        }
                        case '\u00e5': {
                            handle = lookup.findSetter(declaringClass, name, type);
                            break;
                        }
                        case '\u00c0': {
                            handle = lookup.findStaticGetter(declaringClass, name, type);
                            break;
                        }
                        default: {
                            handle = lookup.findStaticSetter(declaringClass, name, type);
                            break;
                        }
                    }
                    break;
                }
                default: {
                    m = resolveMethod(key);
                    final Class<?> declaringClass = m.getDeclaringClass();
                    final String name = m.getName();
                    final MethodType targetType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                    switch (s.charAt(0)) {
                        case 'õ': {
                            handle = lookup.findVirtual(declaringClass, name, targetType);
                            break;
                        }
                        case 'ë': {
                            handle = lookup.findStatic(declaringClass, name, targetType);
                            break;
                        }
                        default: {
                            handle = lookup.findSpecial(declaringClass, name, targetType, declaringClass);
                            break;
                        }
                    }
                    break;
                }
            }
            return MethodHandles.dropArguments((MethodHandle)handle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ");
            sb.append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }
   
   private static Field findFieldRecursive(final Class owner, final String name, final Class type) {
        final Field field = findField(owner, name, type);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field field2 = findFieldRecursive(interfaces[i], name, type);
                if (field2 != null) {
                    return field2;
                }
            }
        }
        return null;
    }
   
    public StatusLabel() {
        super(20, 10);
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T)x;
    }

    static {
        names = new String[5];
        resolved = new Object[5];
        initStrings();
    }
   
   
    private static String positivePrefix(final int id, final long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCell.keep(0, null, linkageError);
            }
        }
        
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable pass) {
            throw CallSiteCell.pass(pass);
        }
    }
    
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteCell keep(final int n, final Object o, final LinkageError obj) {
            CallSiteCell.cells.compareAndSet(n, null, new CallSiteCell(o, obj));
            return CallSiteCell.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable x) throws T {
            throw (T)x;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteCell>(5);
        }
    }
    private static MethodHandle bootstrapCallSiteHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(StatusLabel.class, "", bootstrapCallSiteType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCell.keep(1, null, linkageError);
            }
            
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType decodeStringType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }
    private static String upperLimitText(final int id, final long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCell.keep(2, null, linkageError);
            }
        }
        
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable pass) {
            throw CallSiteCell.pass(pass);
        }
    }
   
   private static String lowerLimitText(final int id, final long key) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCell.keep(3, null, linkageError);
            }
        }
        
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable pass) {
            throw CallSiteCell.pass(pass);
        }
    }
   
    private static MethodHandle bootstrapArgsHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, MethodHandles.lookup().findStatic(StatusLabel.class, "", bootstrapArgsType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallSiteCell.keep(4, null, CallSiteCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCell.keep(4, null, linkageError);
            }
            
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapArgsType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }
}
