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

public abstract class ToggleWidget extends ScreenPanel implements Steppable {
    private boolean active = false;
    protected ThemedPanel handler;

    @Override
    public void step() {
        active = !active;
        for (Action component : getActions()) {
            if (!component.isLinked()) continue;
            component.setEnabled(!active);
        }
        if (active) {
            handler.setEnabled(false);
        }
        refresh();
    }

    @Override
    public boolean isFinished() {
        return active;
    }

    public ToggleWidget(String title, String description) {
        this(title, description, 1.0);
    }

    public ToggleWidget(String title, String description, double percent) {
        setPalette(ScreenPanel.Palette.Symbol);
        setWidth(300.0);
        setHeight(100.0);
        setResizable(false);
        getHeader().setVisible(false);
        getHeader().setText(callSiteString(131, 291178923975343L));
        handler = new ThemedPanel(this, title, description, percent);
        setContent(handler);
    }

    public void addComponents(Action ... actions) {
        handler.addLayers(actions);
    }

    public ThemedPanel getHandler() {
        return handler;
    }

    private static final Object[] cache = new Object[5];
    private static final String[] lookupNames = new String[5];

    static {
        initConstants();
    }

    private static void initConstants() {
        Object[] cache = ToggleWidget.cache;
        cache[0] = "";
        cache[1] = int.class;
        lookupNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the cached entry selected by the key in place and returns its index.
    private static int decryptString(long s) {
        int k = (int) (s >>> 46);
        if (lookupNames[k] != null) return k;
        Object v = cache[k];
        if (!(v instanceof String)) return k;
        int i = ((int) (s >>> 42)) & 63;
        int i2 =
        i == 0 ? 20 : i == 1 ? 4 : i == 2 ? 17 : i == 3 ? 2 : i == 4 ? 25 : i == 5 ? 63 :
        i == 6 ? 60 : i == 7 ? 49 : i == 8 ? 7 : i == 9 ? 38 : i == 10 ? 30 :
        i == 11 ? 35 : i == 12 ? 14 : i == 13 ? 5 : i == 14 ? 23 : i == 15 ? 37 :
        i == 16 ? 39 : i == 17 ? 50 : i == 18 ? 8 : i == 19 ? 42 : i == 20 ? 41 :
        i == 21 ? 28 : i == 22 ? 56 : i == 23 ? 6 : i == 24 ? 1 : i == 25 ? 51 :
        i == 26 ? 55 : i == 27 ? 19 : i == 28 ? 40 : i == 29 ? 54 : i == 30 ? 24 :
        i == 31 ? 12 : i == 32 ? 62 : i == 33 ? 27 : i == 34 ? 32 : i == 35 ? 47 :
        i == 36 ? 33 : i == 37 ? 57 : i == 38 ? 26 : i == 39 ? 3 : i == 40 ? 15 :
        i == 41 ? 21 : i == 42 ? 29 : i == 43 ? 59 : i == 44 ? 46 : i == 45 ? 45 :
        i == 46 ? 18 : i == 47 ? 9 : i == 48 ? 13 : i == 49 ? 44 : i == 50 ? 53 :
        i == 51 ? 61 : i == 52 ? 22 : i == 53 ? 34 : i == 54 ? 58 : i == 55 ? 0 :
        i == 56 ? 31 : i == 57 ? 52 : i == 58 ? 43 : i == 59 ? 10 : i == 60 ? 36 :
        i == 61 ? 48 : i == 62 ? 16 : 11;
        int k2 = i2;
        int[] ai = new int[6];
        for (int i4 = 0; i4 < 6; i4 += 1) {
            int i3 = ((int) (s >>> (7 * (5 - i4)))) & 0x7F;
            i3 -= k2;
            if (i3 < 0) i3 += 128;
            ai[i4] = i3;
        }
        char[] ac = ((String) v).toCharArray();
        for (int j = 0; j < ac.length; j++) {
            int k3 = ai[j % ai.length];
            if (k3 == 0) break;
            ac[j] ^= k3;
        }
        lookupNames[k] = new String(ac);
        return k;
    }
    private static Class resolveClass(long s) {
        int k=decryptString(s);
        Object v=cache[k];
        try{if(v instanceof String){Class c=Class.forName(lookupNames[k]);
                cache[k]=c;
                return c;
            }}catch(Exception e){throw new RuntimeException(e.toString());}
        return (Class)v;
    }
    // The decoded entry lists owner class, name, parameter types and return type, separated by '\b'.
    private static Method resolveMethod(long s) {
        int k=decryptString(s);
        String sig=lookupNames[k];
        Object v=cache[k];
        if(v instanceof String){
            int i1=sig.indexOf(8);
            long l=Long.parseLong(sig.substring(0,i1),36);
            Class classObject=resolveClass(l);
            int i2=i1+1;
            i1=sig.indexOf(8,i2);
            String name=sig.substring(i2,i1);
            i2=-1;
            int i3=i1;
            while(true){
                i2++;
                i3++;
                if((i3=sig.indexOf(8,i3))==-1)
                    break;
            }
            Class[] paramTypes=new Class[i2-1];
            int i4=i1+1;
            Class returnType=null;
            for(int i=0;i<i2;i++){
                i1=sig.indexOf(8,i4);
                l=Long.parseLong(sig.substring(i4,i1),36);
                returnType=resolveClass(l);
                if(i<paramTypes.length)
                    paramTypes[i]=returnType;
                i4=i1+1;
            }
            Class cls=classObject;
            Method method;
            while(true){
                if((method=findMethod(cls,name,returnType,paramTypes.length,paramTypes))!=null){
                    cache[k]=method;
                    return method;
                }
                if(cls.getName().equals("java.lang.Object"))
                    break;
                cls=cls.getSuperclass();
                if(cls==null){
                    cls=resolveClass(250418158547987L);
                    break;
                }
            }

            Class[] interfaces;
            Class cls2=classObject;
            while(true)
            {
                if((interfaces=cls2.getInterfaces())!=null)
                    for(int i=0;i<interfaces.length;i++){
                        if((method=findMethodInInterfaces(interfaces[i],name,returnType,paramTypes.length,paramTypes))!=null){
                            cache[k]=method;
                            return method;
                        }
                    }
                if(cls2.getName().equals("java.lang.Object")) break;
                cls2=cls2.getSuperclass();
                if(cls2==null)
                    cls2=resolveClass(250418158547987L);
            }
            StringBuffer message=new StringBuffer();
            message.append("NoSuchMethodException in ").append(classObject.getName()).append(' ');
            message.append(returnType.getName()).append(' ').append(name).append('(');
            for(int i=0;i<paramTypes.length;i++){
                message.append(paramTypes[i].getName());
                if(i+1<paramTypes.length)
                    message.append(", ");
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method)v;
    }

    // The decoded entry lists owner class, field name and field type, separated by '\b'.
    private static Field resolveField(long s) {
        int k=decryptString(s);
        String sig=lookupNames[k];
        Object v=cache[k];
        if(v instanceof String){
            int i1=sig.indexOf(8);
            long l=Long.parseLong(sig.substring(0,i1),36);
            Class classObject=resolveClass(l);
            int i2=i1+1;
            i1=sig.indexOf(8,i2);
            String name=sig.substring(i2, i1);
            i2=i1+1;
            l=Long.parseLong(sig.substring(i2),36);
            Class fieldType=resolveClass(l);
            Class[] interfaces;
            Class current=classObject;
            Field field;
            while(true)
            {
                if((field=findField(current,name,fieldType))!=null){
                    cache[k]=field;
                    return field;
                }
                interfaces=current.getInterfaces();
                if(interfaces!=null)
                    for(int i=0;i<interfaces.length;i++){
                        if((field=findFieldInInterfaces(interfaces[i],name,fieldType))!=null){
                            cache[k]=field;
                            return field;
                        }
                    }
                if(current.getName().equals("java.lang.Object")){
                    StringBuffer message;
                    (message=new StringBuffer()).append("NoSuchFieldException in ").append(classObject.getName()).append(' ');
                    message.append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                if(current.getSuperclass()==null)
                    current=resolveClass(250418158547987L);
                else    current=current.getSuperclass();
            }
        }
        return (Field)v;
    }

    private static Method findMethod(Class owner,String name,Class returnType, int argCount,Class[] argTypes){
        Method[] methods;
        int i;
        for (i = 0, methods = owner.getDeclaredMethods(); i < methods.length;i++){
            Method method;
            if((method=methods[i]).getName().equals(name)&&method.getReturnType()==returnType){
                Class[] parameterTypes;
                if((parameterTypes=method.getParameterTypes()).length==argCount){
                    int j;
                    for(j=0;j<argCount;j++)
                        if(parameterTypes[j]!=argTypes[j])
                            break;
                    if(j>=argCount)
                        return method;
                }
            }
        }
        return null;
    }
    private static Method findMethodInInterfaces(Class owner,String name,Class returnType, int argCount,Class[] argTypes){
        Method method;
        if((method=findMethod(owner,name,returnType,argCount,argTypes))==null){
            Class[] interfaces;
            if((interfaces=owner.getInterfaces())!=null)
                for(int i=0;i<interfaces.length;i++)
                    if((method=findMethodInInterfaces(interfaces[i],name,returnType,argCount,argTypes))!=null)
                        return method;
            return null;
        }
        return method;
    }
    private static Field findField(Class owner,String name,Class fieldType) {
        int i;
        for (i = 0; i < owner.getDeclaredFields().length; i++) {
            Field field=owner.getDeclaredFields()[i];
            if(field.getName().equals(name)&&field.getType() == (fieldType))
                return field;
        }
        return null;
    }
    private static Field findFieldInInterfaces(Class owner,String name,Class fieldType){
        Field field;
        if((field=findField(owner,name,fieldType))==null){
            Class[]interfaces;
            if((interfaces=owner.getInterfaces())!=null)
                for(int i=0;i<interfaces.length;i++)
                    if((field=findFieldInInterfaces(interfaces[i],name,fieldType))!=null)
                        return field;
            return null;
        }
        return field;
    }



    private static String callSiteString(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if(linked==null){
            try {
                Object site=CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType());
                linked = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(0, null, e);
            }
        }
        Object result;
        try {
            result = (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
        return (String) result;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ToggleWidget.class, "", bootstrapType());
                linked = CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(1, null, e);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, kind, type, (Long)args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static MethodHandle invokeHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ToggleWidget.class, "", invokeType());
                linked = CallSiteLinker.keep(2, handle, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(2, null, e);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, kind, type});
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
        }

        return site;
    }

    // The first character of the kind selects the member lookup: virtual, static or special method, or a field accessor.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
        char kindChar = kind.charAt(0);
        Object resolved = null;
        Object field = null;
        Object method = null;

        try {
            MethodHandle handle;
            if (kindChar != '\u00a3' && kindChar != '\u00ee' && kindChar != 'I' && kindChar != '\u00cc') {
                method = resolveMethod(key);
                Class owner = ((Method)method).getDeclaringClass();
                String name = ((Method)method).getName();
                Class[] parameterTypes = ((Method)method).getParameterTypes();
                MethodType methodType = MethodType.methodType(((Method)method).getReturnType(), parameterTypes);
                if (kindChar == 'D') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (kindChar == '\u00db') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = ((Field)field).getDeclaringClass();
                String name = ((Field)field).getName();
                Class fieldType = ((Field)field).getType();
                if (kindChar == '\u00a3') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kindChar == '\u00ee') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kindChar == 'I') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }

            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
            return handle;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return (CallSiteLinker)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return identity.invoke(made);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
