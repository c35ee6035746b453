/*
 * Lays out a fixed 220 by 40 row holding a ScalePanel and a ShapeNode, wiring the panel's key
 * handler to a LayoutPanel and the node's listener back to this component. The strings given to
 * both children come from static lookups that link a call site once through a cached bootstrap
 * handle and then invoke it with an id and a key. Two shared five-slot tables hold encoded entries
 * and their decoded text: decodeIndex fills a decoded slot once, and the resolve methods replace
 * the encoded entry with the loaded Class, Field or Method so later calls skip the search.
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

public class Paddle
  extends Component2
{
  private ShapeNode body;
  
  /**
   * The field initializer runs before the constructor body, so the ticker exists when the
   * constructor attaches its key handler.
   */
  private ScalePanel ticker = new ScalePanel(bootstrapString(8619, 293082852107892L));
  
  @Override
  public void update()
  {
    // All offsets derive from one unit of 27.5: the ticker is 6 * 27.5 + 5 = 170 wide, and the
    // body, 55 wide and 15 tall, starts one unit past it at getX() + 197.5.
    double unit = 27.5D;
    ticker.setX(getX());
    // The ticker sits 12.5 below the top, 2.5 above the body's top at 15.
    ticker.setY(getY() + 20.0D - 5.0D - 2.5D);
    ticker.setBoundsWidth(unit * 6.0D + 5.0D);
    body.setBoundsWidth(unit * 2.0D);
    body.setBoundsHeight(15.0D);
    body.setX(getX() + ticker.getBoundsWidth() + unit);
    body.setY(getY() + 20.0D - 5.0D);
  }
  
  @Override
  public void draw(Event event) {}
  
  @Override
  public void reset() {}
  
  public Paddle(LayoutPanel layoutPanel)
  {
    // Both children must exist before addChildren is called with them, ticker first.
    this.body = new ShapeNode(bootstrapString2(8620, 293082852107892L), Palette.ACCENT);
    ticker.setKeyHandler(new Handler(this, layoutPanel));
    body.setListener(new Listener3(this));
    addChildren(new Component2[] { ticker, body });
  }
  
  /**
   * Package-level accessor for the private ticker field.
   */
  static ScalePanel getTicker(Paddle paddle)
  {
    return paddle.ticker;
  }
  
  @Override
  public void stop() {}
  
  @Override
  public double getHeight()
  {
    return 40.0D;
  }
  
  @Override
  public void start() {}
  
  @Override
  public double getWidth()
  {
    return 220.0D;
  }
  
  // Returns the class for the key, loading it by its decoded name on first use.
  private static Class resolveClass(long key)
  {
    Object entry = null;
    // decodeIndex runs first so decoded[index] holds the class name before Class.forName needs it.
    int index = decodeIndex(key);
    entry = resolved[index];
    try
    {
      // A String entry means the slot is still unresolved; once it is replaced by the loaded
      // Class, later calls skip loading. Any load failure becomes a RuntimeException carrying only
      // the exception's text.
      if ((entry instanceof String))
      {
        entry = Class.forName(decoded[index]);
        resolved[index] = entry;
      }
    }
    catch (Exception exception)
    {
      throw new RuntimeException(exception.toString());
    }
    return (Class)entry;
  }
  
  // Decodes the table entry selected by the key's top bits once and returns its index.
  private static int decodeIndex(long key)
  {
    // The slot index is the bits above 46; the two early returns leave a slot that is already
    // decoded, or whose entry is no longer a String, untouched.
    int index = (int)(key >>> 46);
    if (decoded[index] != null) {
      return index;
    }
    Object entry = resolved[index];
    if (!(entry instanceof String)) {
      return index;
    }
    int offset = 0;
    // The six bits from 42 to 47 pick a shift value from the switch table.
    switch ((int)(key >>> 42 & 0x3F))
    {
    case 0: 
      offset = 53;
      break;
    case 1: 
      offset = 58;
      break;
    case 2: 
      offset = 31;
      break;
    case 3: 
      offset = 15;
      break;
    case 4: 
      offset = 30;
      break;
    case 5: 
      offset = 47;
      break;
    case 6: 
      offset = 35;
      break;
    case 7: 
      offset = 57;
      break;
    case 8: 
      offset = 38;
      break;
    case 9: 
      offset = 54;
      break;
    case 10: 
      offset = 20;
      break;
    case 11: 
      offset = 5;
      break;
    case 12: 
      offset = 33;
      break;
    case 13: 
      offset = 8;
      break;
    case 14: 
      offset = 23;
      break;
    case 15: 
      offset = 16;
      break;
    case 16: 
      offset = 43;
      break;
    case 17: 
      offset = 12;
      break;
    case 18: 
      offset = 50;
      break;
    case 19: 
      offset = 52;
      break;
    case 20: 
      offset = 34;
      break;
    case 21: 
      offset = 32;
      break;
    case 22: 
      offset = 6;
      break;
    case 23: 
      offset = 22;
      break;
    case 24: 
      offset = 60;
      break;
    case 25: 
      offset = 28;
      break;
    case 26: 
      offset = 4;
      break;
    case 27: 
      offset = 14;
      break;
    case 28: 
      offset = 9;
      break;
    case 29: 
      offset = 42;
      break;
    case 30: 
      offset = 62;
      break;
    case 31: 
      offset = 13;
      break;
    case 32: 
      offset = 56;
      break;
    case 33: 
      offset = 29;
      break;
    case 34: 
      offset = 2;
      break;
    case 35: 
      offset = 7;
      break;
    case 36: 
      offset = 10;
      break;
    case 37: 
      offset = 36;
      break;
    case 38: 
      offset = 59;
      break;
    case 39: 
      offset = 49;
      break;
    case 40: 
      offset = 19;
      break;
    case 41: 
      offset = 27;
      break;
    case 42: 
      offset = 48;
      break;
    case 43: 
      offset = 63;
      break;
    case 44: 
      offset = 1;
      break;
    case 45: 
      offset = 3;
      break;
    case 46: 
      offset = 61;
      break;
    case 47: 
      offset = 51;
      break;
    case 48: 
      offset = 24;
      break;
    case 49: 
      offset = 21;
      break;
    case 50: 
      offset = 46;
      break;
    case 51: 
      offset = 55;
      break;
    case 52: 
      offset = 37;
      break;
    case 53: 
      offset = 17;
      break;
    case 54: 
      offset = 41;
      break;
    case 55: 
      offset = 45;
      break;
    case 56: 
      offset = 44;
      break;
    case 57: 
      offset = 25;
      break;
    case 58: 
      offset = 39;
      break;
    case 59: 
      offset = 26;
      break;
    case 60: 
      offset = 0;
      break;
    case 61: 
      offset = 11;
      break;
    case 62: 
      offset = 18;
      break;
    case 63: 
      offset = 40;
    }
    int shift = offset;
    int[] xorKeys = new int[6];
    // Each of the six 7-bit groups below bit 42, highest first, minus the shift and wrapped into
    // 0..127, becomes one XOR key; for example, a group of 5 with shift 20 gives 5 - 20 + 128 =
    // 113.
    for (int i = 0; i < 6; i++)
    {
      int value = (int)(key >>> 7 * (5 - i) & 0x7F) - shift;
      if (value < 0) {
        value += 128;
      }
      xorKeys[i] = value;
    }
    char[] chars = ((String)entry).toCharArray();
    // Keys cycle over the characters, with character i using key i mod 6, and a zero key stops the
    // loop, leaving the rest of the string unchanged.
    for (int i = 0; i < chars.length; i++)
    {
      int xorKey = xorKeys[(i % xorKeys.length)];
      if (xorKey == 0) {
        break;
      }
      chars[i] = ((char)(chars[i] ^ xorKey));
    }
    // The decoded text is cached by slot while resolved[index] keeps the encoded entry, which the
    // resolve methods later replace.
    decoded[index] = new String(chars);
    return index;
  }
  
  // Looks up the field described by the decoded entry in the class, its superclasses and their interfaces.
  private static Field resolveField(long key)
  {
    int index = decodeIndex(key);
    Object entry = resolved[index];
    if ((entry instanceof String))
    {
      // The decoded descriptor has three parts separated by backspace characters: a base-36 key
      // for the owning class, the field name, and a base-36 key for the field type.
      String descriptor = decoded[index];
      int start = descriptor.indexOf('\b');
      // Each base-36 number is itself a key, resolved through resolveClass and so through its own
      // table slot.
      long classKey = Long.parseLong(descriptor.substring(0, start), 36);
      Class owner = resolveClass(classKey);
      start++;
      int end = descriptor.indexOf('\b', start);
      String name = descriptor.substring(start, end);
      end++;
      classKey = Long.parseLong(descriptor.substring(end), 36);
      Class fieldType = resolveClass(classKey);
      // The walk checks the class's declared fields, then each directly implemented interface and
      // its superinterfaces, then moves to the superclass; once java.lang.Object has been checked
      // without a match, it throws a RuntimeException naming the owner, type and field.
      Class current = owner;
      for (;;)
      {
        Field field = findDeclaredField(current, name, fieldType);
        if (field != null)
        {
          // Caching the Field in resolved lets later calls return it directly from the final line.
          resolved[index] = field;
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++)
          {
            field = searchField(interfaces[i], name, fieldType);
            if (field != null)
            {
              resolved[index] = field;
              return field;
            }
          }
        }
        if (current.getName().equals("java.lang.Object"))
        {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
          throw new RuntimeException(message.toString());
        }
        current = current.getSuperclass();
        // An interface has no superclass, so the walk continues from the class that a fixed key
        // resolves to.
        if (current == null) {
          current = resolveClass(242769682833487L);
        }
      }
    }
    return (Field)entry;
  }
  
  private static Field findDeclaredField(Class owner, String name, Class fieldType)
  {
    // Only fields declared directly on this type qualify, and both the name and the exact field
    // type must match; the first match in getDeclaredFields order is returned, or null if none
    // matches.
    Field[] fields = owner.getDeclaredFields();
    for (Field field : fields) {
      if ((field.getName().equals(name)) && (field.getType() == fieldType)) {
        return field;
      }
    }
    return null;
  }
  
  private static Field searchField(Class owner, String name, Class fieldType)
  {
    // Searches depth-first through the interface's superinterfaces, returning the first match or
    // null.
    Field field = findDeclaredField(owner, name, fieldType);
    if (field != null) {
      return field;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++)
      {
        field = searchField(interfaces[i], name, fieldType);
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }
  
  private static void initTables()
  {
    // Seeds the five slots before any lookup; slot 1 is pre-resolved to the primitive int class,
    // so resolveClass returns it without calling Class.forName.
    Object[] entries = resolved;
    entries[0] = "";
    entries[1] = Integer.TYPE;
    decoded[1] = "java/lang/Integer";
    entries[2] = "";
    entries[3] = "";
    entries[4] = "";
  }
  
  // Looks up the method described by the decoded entry; the last listed type is the return type.
  private static Method resolveMethod(long key)
  {
    int index = decodeIndex(key);
    Object entry = resolved[index];
    if ((entry instanceof String))
    {
      String descriptor = decoded[index];
      // The descriptor holds an owner key, the method name, then one base-36 type key per
      // parameter and one for the return type, each followed by a backspace.
      int start = descriptor.indexOf('\b');
      long classKey = Long.parseLong(descriptor.substring(0, start), 36);
      Class owner = resolveClass(classKey);
      start++;
      int end = descriptor.indexOf('\b', start);
      String name = descriptor.substring(start, end);
      int count = -1;
      int position = end;
      // Counting the separators after the name gives the number of type keys; for example, two
      // parameters plus the return type give count 3 and a parameter array of length 2.
      do
      {
        count++;
        position++;
      } while ((position = descriptor.indexOf('\b', position)) > -1);
      Class[] parameterTypes = new Class[count - 1];
      int parameterCount = parameterTypes.length;
      Class returnType = null;
      int next = end + 1;
      // Every key is resolved in order; the final one is left in returnType, and only the first
      // count - 1 go into parameterTypes.
      for (int i = 0; i < count; i++)
      {
        position = descriptor.indexOf('\b', next);
        classKey = Long.parseLong(descriptor.substring(next, position), 36);
        returnType = resolveClass(classKey);
        if (i < parameterCount) {
          parameterTypes[i] = returnType;
        }
        next = position + 1;
      }
      // Superclasses are searched first for a declared method with the same name, return type and
      // exact parameter types; interfaces are searched only if that walk finds nothing.
      Class current = owner;
      for (;;)
      {
        Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
        if (method != null)
        {
          resolved[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null)
        {
          resolveClass(242769682833487L);
          break;
        }
      }
      // The second walk tries each class's interfaces, recursing into superinterfaces, before
      // moving to the superclass; reaching java.lang.Object without a match throws a
      // RuntimeException listing the full signature.
      current = owner;
      for (;;)
      {
        Class[] interfaces;
        if ((interfaces = current.getInterfaces()) != null) {
          for (int i = 0; i < interfaces.length; i++)
          {
            Method method = searchMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (method != null)
            {
              resolved[index] = method;
              return method;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          current = resolveClass(242769682833487L);
        }
      }
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      for (int i = 0; i < parameterTypes.length; i++)
      {
        message.append(parameterTypes[i].getName());
        if (i + 1 < parameterTypes.length) {
          message.append(", ");
        }
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    }
    return (Method)entry;
  }
  
  private static Method searchMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes)
  {
    // Uses the same depth-first interface search as searchField, applied to methods.
    Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++)
      {
        method = searchMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (method != null) {
          return method;
        }
      }
    }
    return null;
  }
  
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes)
  {
    // Matches on name and exact return type first, then on parameter count and identity of each
    // parameter type; the loop index reaching parameterCount means every type matched.
    Method[] methods = owner.getDeclaredMethods();
    for (Method method : methods) {
      if ((method.getName().equals(name)) && (method.getReturnType() == returnType))
      {
        Class[] declaredTypes = method.getParameterTypes();
        if (declaredTypes.length == parameterCount)
        {
          int i;
          for (i = 0; (i < parameterCount) && (declaredTypes[i] == parameterTypes[i]); i++) {}
          if (i == parameterCount) {
            return method;
          }
        }
      }
    }
    return null;
  }
  
  // Links the call site to the resolved member on first call, then invokes it.
  private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments)
  {
    try
    {
      // The last argument is the long key that selects the member; the handle from resolveHandle
      // ignores that trailing argument.
      MethodHandle handle = resolveHandle(lookup, callSite, name, type, ((Long)arguments[(arguments.length - 1)]).longValue());
      // Setting the target makes later calls through this site go straight to the member, with
      // types cast to the site's type, and skip resolution.
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The first call is made here by spreading the collected argument array, key included,
      // across the handle's parameters.
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }
    catch (Throwable throwable)
    {
      // rethrow passes the original Throwable on unchanged, checked exceptions included, without
      // wrapping it.
      throw rethrow(throwable);
    }
  }
  
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    // The site's first target is the invoker handle, with lookup, site, name and type bound in
    // front and the call's own arguments collected into an Object array.
    MutableCallSite callSite = new MutableCallSite(type);
    try
    {
      callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, callSite, name, type }), type));
      return callSite;
    }
    catch (Exception exception)
    {
      // A failure to build the site is reported with the call name and type.
      throw new RuntimeException(" : " + name + " : " + type.toString(), exception);
    }
  }
  
  // The first character of the name selects field getter/setter, virtual, static or special access.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key)
  {
    char kind = name.charAt(0);
    Class owner = null;
    Object member = null;
    MethodHandle handle = null;
    try
    {
      // Four character codes, 210, 251, 111 and 237, select an instance getter, instance setter,
      // static getter and static setter for a field; any other code resolves a method.
      if ((kind == 210) || (kind == 251) || (kind == 111) || (kind == 237))
      {
        member = resolveField(key);
        owner = ((Field)member).getDeclaringClass();
        String fieldName = ((Field)member).getName();
        Class fieldType = ((Field)member).getType();
        if (kind == 210) {
          handle = lookup.findGetter(owner, fieldName, fieldType);
        } else if (kind == 251) {
          handle = lookup.findSetter(owner, fieldName, fieldType);
        } else if (kind == 111) {
          handle = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, fieldName, fieldType);
        }
      }
      else
      {
        member = resolveMethod(key);
        owner = ((Method)member).getDeclaringClass();
        String methodName = ((Method)member).getName();
        MethodType methodType = MethodType.methodType(((Method)member).getReturnType(), ((Method)member).getParameterTypes());
        // Among method codes, 100 gives a virtual lookup, 198 a static one, and every other code a
        // special lookup with the owner as the caller class.
        if (kind == 100) {
          handle = lookup.findVirtual(owner, methodName, methodType);
        } else if (kind == 198) {
          handle = lookup.findStatic(owner, methodName, methodType);
        } else {
          handle = lookup.findSpecial(owner, methodName, methodType, owner);
        }
      }
      // A trailing long parameter is added and ignored, so the handle accepts the key argument
      // that each call site passes last.
      handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
    }
    catch (Exception exception)
    {
      // Any lookup failure becomes a RuntimeException naming the exception class, the member if
      // one was resolved, and the exception's text.
      StringBuilder message = new StringBuilder();
      message.append(exception.getClass().getName()).append(" : ").append(member != null ? member.toString() : member != null ? member.toString() : " null ").append(" : ").append(exception.toString());
      throw new RuntimeException(message.toString());
    }
    return handle;
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
    throws T
  {
    // The unchecked cast to the inferred type lets a checked Throwable escape without being
    // declared or wrapped.
    throw (T) throwable;
  }
  
  private static String bootstrapString(int id, long key)
  {
    // Cell 0 caches the linked string site or the LinkageError from building it, so a failed link
    // is rethrown on every later call rather than retried.
    Object linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
    if (linked == null) {
      try
      {
        linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      }
      catch (LinkageError linkageError)
      {
        linked = CallSiteLinker.keep(0, null, linkageError);
      }
    }
    try
    {
      MethodHandle target = ((CallSite)((CallSiteLinker)linked).get()).getTarget();
      // invokeExact needs the exact (int, long) to String shape from stringType, which
      // CallSiteLinker.site checks against the site's target.
      return (String)target.invokeExact(id, key);
    }
    catch (Throwable throwable)
    {
      throw CallSiteLinker.pass(throwable);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 caches the static bootstrap handle; failure turns a reflective lookup failure into
    // the matching LinkageError, which is cached like a direct linkage error.
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
    if (linked == null) {
      try
      {
        linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(Paddle.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException reflectiveException)
      {
        linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveException));
      }
      catch (LinkageError linkageError)
      {
        linked = CallSiteLinker.keep(1, null, linkageError);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType()
  {
    // This is the shape of a bootstrap method: a lookup, name and type go in, and a CallSite comes
    // out.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType stringType()
  {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }
  
  private static MethodHandle invokerHandle()
  {
    // Cell 2 caches the invoker handle the same way cell 1 does, typed by invokerType.
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
    if (linked == null) {
      try
      {
        linked = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(Paddle.class, "", invokerType()), null);
      }
      catch (ReflectiveOperationException reflectiveException)
      {
        linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(reflectiveException));
      }
      catch (LinkageError linkageError)
      {
        linked = CallSiteLinker.keep(2, null, linkageError);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType invokerType()
  {
    // The parameters match linkAndInvoke's: lookup, mutable site, name, type and the collected
    // arguments.
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }
  
  private static String bootstrapString2(int id, long key)
  {
    // Same as bootstrapString but with its own cell 3, so each caller links and keeps a separate
    // call site.
    Object linked = (CallSiteLinker)CallSiteLinker.cells.get(3);
    if (linked == null) {
      try
      {
        linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      }
      catch (LinkageError linkageError)
      {
        linked = CallSiteLinker.keep(3, null, linkageError);
      }
    }
    try
    {
      MethodHandle target = ((CallSite)((CallSiteLinker)linked).get()).getTarget();
      return (String)target.invokeExact(id, key);
    }
    catch (Throwable throwable)
    {
      throw CallSiteLinker.pass(throwable);
    }
  }
  
  private static final Object[] resolved = new Object[5];
  
  private static final String[] decoded;
  
  static
  {
    decoded = new String[5];
    initTables();
  }
  
  // Caches one linked value, or the linkage error, per slot.
  private static final class CallSiteLinker
  {
    final Object value;
    
    final LinkageError error;
    
    /**
     * Four cells, indexed 0 to 3 by the static helpers in Paddle.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(4);
    
    static CallSiteLinker keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet stores only into an empty cell, so when two threads race, the first stored
      // result wins and both return it.
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return (CallSiteLinker)cells.get(cell);
    }
    
    CallSiteLinker(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    Object get()
    {
      // A cached error is thrown again on each get.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        // The bootstrap result must be a CallSite whose target type equals the requested type in
        // arguments[2]; other Errors pass through, and any other Throwable is wrapped in
        // BootstrapMethodError.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable throwable)
      {
        throw new BootstrapMethodError(throwable);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Requires a bootstrap with a Lookup as its first parameter and at least two parameters;
        // the result is passed through an identity handle typed by arguments[2], which casts it to
        // that class.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable throwable)
      {
        throw new BootstrapMethodError(throwable);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException exception)
    {
      // A LinkageError cause is returned directly; otherwise the exception type picks
      // NoSuchMethodError, NoSuchFieldError, IllegalAccessError or the default
      // IncompatibleClassChangeError, whose cause is set to the exception's cause or to the
      // exception itself.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
      }
      Object error = new IncompatibleClassChangeError(exception.getMessage());
      if ((exception instanceof IllegalAccessException)) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if ((exception instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if ((exception instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      ((LinkageError)error).initCause(exception.getCause() == null ? exception : exception.getCause());
      return (LinkageError)error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable throwable)
      throws T
    {
      // Same unchecked rethrow as Paddle.rethrow.
      throw (T) throwable;
    }
  }
}
