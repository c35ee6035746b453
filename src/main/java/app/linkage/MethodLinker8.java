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

public class MethodLinker8 extends BaseLinker
{
  private static boolean enabled;

  private static final String[] names;

  private static final Object[] cache = new Object[5];

  // Access kinds selected by the first character of the opcode string
  private static final char GETFIELD = '\u00cb';
  private static final char PUTFIELD = 'O';
  private static final char GETSTATIC = '\u00df';
  private static final char PUTSTATIC = '\u00c7';
  private static final char INVOKEVIRTUAL = '\u00ed';
  private static final char INVOKESTATIC = '\u00d8';

  static
  {
    names = new String[5];
    initTables();
    if (isDisabled())
    {
      setEnabled(true);
    }
  }

  private static Method resolveMethod(long link)
  {
    Method method = null;

    int index = decodeName(link);

    //First check to see if this method has been registered
    Object entry = cache[index];

    if (entry instanceof String)
    {
      String name = names[index];
      int st = 0;
      int en = name.indexOf(8, st);

      // Get the class name
      Class clasz = resolveClass(Long.parseLong(name.substring(st, en), 36));
      st = en;
      st++;
      en = st;
      int count = 0;
      en = name.indexOf(8, st);

      // Get the method name
      String method_name = name.substring(st, en);
      st = en;
      st++;

      // Count the separators following the method name
      count = -1;
      int pos = en;
      do
      {
        count++;
        pos++;
      }
      while ((pos = name.indexOf(8, pos)) > -1);

      int pc = count - 1;
      Class[] params = new Class[pc];
      Class rc = null;
      st = en;
      st++;

      for (int i = 0; i < count; i++)
      {
        en = name.indexOf(8, st);
        rc = resolveClass(Long.parseLong(name.substring(st, en), 36));
        if (i < pc)
        {
          params[i] = rc;
        }
        st = en + 1;
      }

      Class clazz = clasz;

      while (true)
      {
        method = findMethod(clazz, method_name, rc, pc, params);
        if (method != null)
        {
          cache[index] = method;
          return method;
        }
        String clazz_name = clazz.getName();

        if (clazz_name.equals("java.lang.Object"))
        {
          break;
        }

        clazz = clazz.getSuperclass();
        if (clazz == null)
        {
          resolveClass(228879072532008L);
          break;
        }
      }

      clazz = clasz;

      while (true)
      {
        Class[] interfaces = clazz.getInterfaces();

        if (interfaces != null)
        {
          for (int i = 0; i < interfaces.length; i++)
          {
            method = findMethodRecursive(interfaces[i], method_name, rc, pc, params);
            if (method != null)
            {
              cache[index] = method;
              return method;
            }
          }
        }

        String clazz_name = clazz.getName();
        if (clazz_name.equals("java.lang.Object"))
        {
          break;
        }

        clazz = clazz.getSuperclass();
        if (clazz == null)
        {
          clazz = resolveClass(228879072532008L);
        }
      }

      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(clasz.getName() + ' ' + rc.getName() + ' ' + method_name + '(');

      int i = 0;
      while (i < pc)
      {
        sb.append(params[i].getName());
        i++;

        if (i < pc)
        {
          sb.append(", ");
        }
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    else
    {
      method = (Method) entry;
    }

    return (Method) method;
  }

  private static Field findFieldRecursive(Class clazz, String field_name, Class rc)
  {
    Field field = findDeclaredField(clazz, field_name, rc);
    if (field != null)
    {
      return field;
    }

    Class[] interfaces = clazz.getInterfaces();

    if (interfaces != null)
    {
      for (int i = 0; i < interfaces.length; i++)
      {
        field = findFieldRecursive(interfaces[i], field_name, rc);

        if (field != null)
        {
          return field;
        }
      }
    }

    return field;
  }

  /**
   * Resolves an encoded class id to a Class object, caching the result
   * 
   * @return Class object
   */
  private static Class resolveClass(long link)
  {
    Object entry = null;
    Class clasz = null;

    int index = decodeName(link);

    entry = cache[index];

    try
    {
      if (entry instanceof String)
      {
        String class_name = names[index];
        clasz = Class.forName(class_name);
        cache[index] = clasz;
        return clasz;
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.toString());
    }

    clasz = (Class) entry;
    return clasz;
  }

  public static boolean isDisabled()
  {
    boolean enabled = isEnabled();
    try
    {
      if (!enabled)
      {
        return true;
      }
    }
    catch (RenderException m)
    {
      throw passThrough(m);
    }
    return false;
  }

  public static void setEnabled(boolean enabled)
  {
    MethodLinker8.enabled = enabled;
  }

  /**
   * Make an invoker
   */
  private final ReflectiveInvoker3 invoker = methodLink(linkStringA(8815, 295963546192973L), true, LinkTypes.RESULT_TYPE, new Class[] { LinkTypes.ARGUMENT_TYPE });

  private Object invokeInvoker(Object p1, Object p2)
  {
    return invoker.invoke(p1,p2);
  }

  /**
   * Dynamically finds and resolves methods,fields etc
   * 
   * @param opcode
   *          its first character selects the kind of field access or method
   *          lookup
   * @param link
   *          encoded id of the member to resolve
   * @return a handle for the member, with the trailing long argument dropped
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String opcode, MethodType type, long link)
  {
    MethodHandle handle = null;
    Field field = null;
    Method method = null;
    char test = opcode.charAt(0);
    try
    {
      if ((test == GETFIELD) || (test == PUTFIELD) || (test == GETSTATIC) || (test == PUTSTATIC))
      {
        field = resolveField(link);
        Class ownerClass = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();

        if (test == GETFIELD)
        {
          // Resolve field getter
          handle = lookup.findGetter(ownerClass, fieldName, fieldType);
        }
        else if (test == PUTFIELD)
        {
          // Resolve field setter
          handle = lookup.findSetter(ownerClass, fieldName, fieldType);
        }
        else if (test == GETSTATIC)
        {
          // Resolve field static getter
          handle = lookup.findStaticGetter(ownerClass, fieldName, fieldType);
        }
        else
        {
          // Resolve field static setter
          handle = lookup.findStaticSetter(ownerClass, fieldName, fieldType);
        }
      }
      else
      {
        // Resolve method
        method = resolveMethod(link);
        Class declaringClass = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

        if (test == INVOKEVIRTUAL)
        {
          handle = lookup.findVirtual(declaringClass, methodName, mt);
        }
        else if (test == INVOKESTATIC)
        {
          handle = lookup.findStatic(declaringClass, methodName, mt);
        }
        else
        {
          handle = lookup.findSpecial(declaringClass, methodName, mt, declaringClass);
        }
      }
      handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    }
    catch (Exception e)
    {
      StringBuilder error = new StringBuilder();
      error.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(error.toString());
    }
    return handle;
  }

  static Object invokeOn(MethodLinker8 linker, Object x, Object y)
  {
    return linker.invokeInvoker(x,y);
  }

  /**
   * Creates a mutable call site whose target resolves the member on its first
   * call and then relinks the site
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String opcode, MethodType type)
  {
    MutableCallSite callSite = new MutableCallSite(type);
    try
    {
      MethodHandle bootstrapInvoke = bootstrapHandleB().asCollector(Object[].class, type.parameterCount());
      bootstrapInvoke = MethodHandles.insertArguments(bootstrapInvoke, 0, lookup, callSite, opcode, type);
      callSite.setTarget(MethodHandles.explicitCastArguments(bootstrapInvoke, type));
    }
    catch (Exception e)
    {
      throw new RuntimeException("" + " : " + opcode + " : " + type.toString(), e);
    }
    return callSite;
  }

  public MethodLinker8()
  {
    super(LinkTypes.END_MARKER);
  }

  public static boolean isEnabled()
  {
    return enabled;
  }

  private static RenderException passThrough(RenderException r)
  {
    return r;
  }

  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String opcode, MethodType type, Object[] args)
  {
    try
    {
      // Resolve a method|field etc
      MethodHandle handle = resolveHandle(lookup, callSite, opcode, type, ((Long) args[args.length - 1]));

      // This relinks the call
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch (Throwable ex)
    {
      throw rethrow(ex);
    }
  }

  private static Method findMethodRecursive(Class searchClazz, String method_name, Class rc, int pc, Class[] params)
  {
    Method method = findMethod(searchClazz, method_name, rc, pc, params);
    if (method != null)
    {
      return method;
    }

    Class superClazz = searchClazz;

    Class[] interfaces = superClazz.getInterfaces();

    if (interfaces != null)
    {
      for (int i = 0; i < interfaces.length; i++)
      {
        method = findMethodRecursive(interfaces[i], method_name, rc, pc, params);

        if (method != null)
        {
          return method;
        }
      }
    }

    return null;
  }

  private static void initTables()
  {
    cache[0] = new String();
    cache[1] = int.class;
    names[1] = new String("java/lang/Integer");
    cache[2] = new String();
    cache[3] = new String();
    cache[4] = new String();
  }

  /**
   * Decodes the cached string for the given link into the names table and
   * returns its index
   */
  private static int decodeName(long link)
  {
    int index = (int) (link >>> 46);

    if (names[index] != null)
    {
      return index;
    }

    Object entry = cache[index];

    if (!(entry instanceof String))
    {
      return index;
    }

    int base = 0;

    int num = (int) ((link >>> 42) & 63L);

    switch (num)
    {
    case 0:
      base = 46;
      break;
    case 1:
      base = 16;
      break;
    case 2:
      base = 40;
      break;
    case 3:
      base = 51;
      break;
    case 4:
      base = 52;
      break;
    case 5:
      base = 29;
      break;
    case 6:
      base = 26;
      break;
    case 7:
      base = 5;
      break;
    case 8:
      base = 28;
      break;
    case 9:
      base = 17;
      break;
    case 10:
      base = 60;
      break;
    case 11:
      base = 61;
      break;
    case 12:
      base = 4;
      break;
    case 13:
      base = 39;
      break;
    case 14:
      base = 44;
      break;
    case 15:
      base = 19;
      break;
    case 16:
      base = 56;
      break;
    case 17:
      base = 1;
      break;
    case 18:
      base = 63;
      break;
    case 19:
      base = 58;
      break;
    case 20:
      base = 34;
      break;
    case 21:
      base = 11;
      break;
    case 22:
      base = 18;
      break;
    case 23:
      base = 7;
      break;
    case 24:
      base = 59;
      break;
    case 25:
      base = 9;
      break;
    case 26:
      base = 13;
      break;
    case 27:
      base = 25;
      break;
    case 28:
      base = 37;
      break;
    case 29:
      base = 30;
      break;
    case 30:
      base = 45;
      break;
    case 31:
      base = 23;
      break;
    case 32:
      base = 53;
      break;
    case 33:
      base = 2;
      break;
    case 34:
      base = 14;
      break;
    case 35:
      base = 15;
      break;
    case 36:
      base = 20;
      break;
    case 37:
      base = 21;
      break;
    case 38:
      base = 27;
      break;
    case 39:
      base = 22;
      break;
    case 40:
      base = 6;
      break;
    case 41:
      base = 54;
      break;
    case 42:
      base = 31;
      break;
    case 43:
      base = 0;
      break;
    case 44:
      base = 57;
      break;
    case 45:
      base = 10;
      break;
    case 46:
      base = 36;
      break;
    case 47:
      base = 32;
      break;
    case 48:
      base = 55;
      break;
    case 49:
      base = 35;
      break;
    case 50:
      base = 12;
      break;
    case 51:
      base = 49;
      break;
    case 52:
      base = 24;
      break;
    case 53:
      base = 8;
      break;
    case 54:
      base = 33;
      break;
    case 55:
      base = 3;
      break;
    case 56:
      base = 48;
      break;
    case 57:
      base = 62;
      break;
    case 58:
      base = 50;
      break;
    case 59:
      base = 42;
      break;
    case 60:
      base = 38;
      break;
    case 61:
      base = 43;
      break;
    case 62:
      base = 47;
      break;
    default:
      base = 41;
      break;
  }

    int clim = 6;
    int[] char_bits = new int[clim];

    for (int i = 0; i < clim; i++)
    {
      int bits = (int) ((link >>> (7 * (clim - 1 - i))) & 127);
      bits -= base;
      if (bits < 0)
      {
        bits += 128;
      }
      char_bits[i] = bits;
    }

    char[] chars = ((String) entry).toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key = char_bits[i % char_bits.length];

      if (key == 0)
      {
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }

    names[index] = new String(chars);

    return index;
  }

  static void storeOn(MethodLinker8 linker, Object x, Object y)
  {
    linker.forward(x,y);
  }

  private void forward(Object p1, Object p2)
  {
    delegate.invokeAndDiscard(p1,p2);
  }

  /**
   * Invoker for a target that returns nothing.
   */
  public ReflectiveInvoker3 delegate = methodLink(linkStringB(8816, 295963546192973L), true, void.class, new Class[] { LinkTypes.ARGUMENT_TYPE });

  private static Method findMethod(Class clazz, String method_name, Class rc, int pc, Class[] params)
  {
    Method[] methods = clazz.getDeclaredMethods();
    mloop: for (Method method : methods)
    {
      if (method.getName().equals(method_name))
      {
        if (method.getReturnType() == rc)
        {
          Class[] mdps = method.getParameterTypes();
          if (mdps.length == pc)
          {
            for (int j = 0; j < pc; j++)
            {
              if (mdps[j] != params[j])
              {
                continue mloop;
              }
            }
            // By this point we have found the Method object
            return method;
          }
        }
      }
    }

    return null;
  }

  private static Field resolveField(long link)
  {
    Field member = null;
    int index = decodeName(link);
    Object entry = cache[index];
    int st = 0;
    int en = 0;

    if (entry instanceof String)
    {
      String name = names[index];

      en = name.indexOf(8, st);
      // Get the class name
      Class clasz = resolveClass(Long.parseLong(name.substring(st, en), 36));

      // Get the field name
      st = en;
      st++;
      en = st;
      en = name.indexOf(8, st);
      String field_name = name.substring(st, en);

      // Get the field class
      st = en;
      st++;
      en = name.length();
      Class fc = resolveClass(Long.parseLong(name.substring(st, en), 36));

      Class fieldClazz = clasz;

      while (true)
      {
        Field field = findDeclaredField(fieldClazz, field_name, fc);
        if (field != null)
        {
          member = field;
          cache[index] = member;
          return member;
        }

        Class superclazz = fieldClazz;
        Class[] interfaces = fieldClazz.getInterfaces();

        if (interfaces != null)
        {
          for (int i = 0; i < interfaces.length; i++)
          {
            field = findFieldRecursive(interfaces[i], field_name, fc);
            if (field != null)
            {
              member = field;
              cache[index] = member;
              return member;
            }
          }
        }

        String superclazz_name = superclazz.getName();
        if (superclazz_name.equals("java.lang.Object"))
        {
          break;
        }

        fieldClazz = superclazz.getSuperclass();
        if (fieldClazz == null)
        {
          fieldClazz = resolveClass(228879072532008L);
        }
      }

      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ").append(clasz.getName() + ' ' + fc.getName() + ' ' + field_name);
      throw new RuntimeException(sb.toString());
    }
    else
    {
      member = (Field) entry;
    }

    return (Field) member;
  }

  private static Field findDeclaredField(Class fdcfClazz, String field_name, Class fc)
  {
    Field field = null;
    Field[] fields = fdcfClazz.getDeclaredFields();
    for (Field fdcfField : fields)
    {
      if (fdcfField.getName().equals(field_name))
      {
        if (fdcfField.getType() == fc)
        {
          field = fdcfField;
          return field;
        }
      }
    }
    return null;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T
  {
    throw (T) ex;
  }

  private static String linkStringA(int methodNumber, long tag)
  {
    CallLinkage linkage = CallLinkage.cells.get(0);

    if (linkage == null)
    {
      try
      {
        CallSite site = (CallSite) CallLinkage.site( bootstrapHandleA(), MethodHandles.lookup(), "", stringLinkType());
        linkage = CallLinkage.keep(0, site, null);
      }
      catch (LinkageError linkageError)
      {
        linkage = CallLinkage.keep(0, null, linkageError);
      }
    }

    try
    {
      CallSite site = (CallSite) linkage.get();
      return (String) site.getTarget().invokeExact(methodNumber, tag);
    }
    catch (Throwable thrown)
    {
      throw CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandleA()
  {
    CallLinkage linkage = CallLinkage.cells.get(1);

    if (linkage == null)
    {
      try
      {
        MethodHandle handle = MethodHandles.lookup().findStatic( MethodLinker8.class, "", bootstrapTypeA());
        linkage = CallLinkage.keep(1, handle, null);
      }
      catch (ReflectiveOperationException linkageError)
      {
        linkage = CallLinkage.keep(1, null, CallLinkage.failure(linkageError));
      }
      catch (LinkageError linkageError)
      {
        linkage = CallLinkage.keep(1, null, linkageError);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapTypeA()
  {
    Class<?>[] parameters =
    { MethodHandles.Lookup.class, String.class, MethodType.class };

    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType stringLinkType()
  {
    Class<?>[] parameters =
    { int.class, long.class };

    return MethodType.methodType(String.class, parameters);
  }

  private static String linkStringB(int methodNumber, long tag)
  {
    CallLinkage linkage = CallLinkage.cells.get(2);

    if (linkage == null)
    {
      try
      {
        CallSite site = (CallSite) CallLinkage.site( bootstrapHandleA(), MethodHandles.lookup(), "", stringLinkType());
        linkage = CallLinkage.keep(2, site, null);
      }
      catch (LinkageError linkageError)
      {
        linkage = CallLinkage.keep(2, null, linkageError);
      }
    }

    try
    {
      CallSite site = (CallSite) linkage.get();
      return (String) site.getTarget().invokeExact(methodNumber, tag);
    }
    catch (Throwable thrown)
    {
      throw CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandleB()
  {
    CallLinkage linkage = CallLinkage.cells.get(3);

    if (linkage == null)
    {
      try
      {
        MethodHandle handle = MethodHandles.lookup().findStatic( MethodLinker8.class, "", invokeLinkType());
        linkage = CallLinkage.keep(3, handle, null);
      }
      catch (ReflectiveOperationException linkageError)
      {
        linkage = CallLinkage.keep(3, null, CallLinkage.failure(linkageError));
      }
      catch (LinkageError linkageError)
      {
        linkage = CallLinkage.keep(3, null, linkageError);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType invokeLinkType()
  {
    Class<?>[] parameters =
    { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };

    return MethodType.methodType(Object.class, parameters);
  }

  private static final class CallLinkage
  {
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);

    final Object value;

    final LinkageError error;

    CallLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallLinkage keep(int cell, Object value, LinkageError error)
    {
      CallLinkage linkage = new CallLinkage(value, error);

      if (cells.compareAndSet(cell, null, linkage))
      {
        return linkage;
      }

      return (CallLinkage) cells.get(cell);
    }

    Object get()
    {
      if (this.error != null)
      {
        throw this.error;
      }

      return this.value;
    }

    static Object site(MethodHandle target, Object... args)
    {
      try
      {
        Object value = target.invokeWithArguments(args);

        if (!(value instanceof CallSite))
        {
          throw new ClassCastException();
        }

        if (!((CallSite) value).getTarget().type().equals(args[2]))
        {
          throw new WrongMethodTypeException();
        }

        return value;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle target, Object... args)
    {
      try
      {
        if ((target.type().parameterCount() < 2) || (target.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }

        Class<?> type = (Class<?>) args[2];
        return MethodHandles.identity(type).invoke(target.invokeWithArguments(args));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException error)
    {
      if (error.getCause() instanceof LinkageError)
      {
        return (LinkageError) error.getCause();
      }

      LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());

      if (error instanceof IllegalAccessException)
      {
        linkageError = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException)
      {
        linkageError = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException)
      {
        linkageError = new NoSuchFieldError(error.getMessage());
      }

      linkageError.initCause(error.getCause() == null ? error : error.getCause());
      return linkageError;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      throw (T) thrown;
    }
  }
}
