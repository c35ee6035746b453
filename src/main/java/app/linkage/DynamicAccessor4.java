/*
 * Binds a set of drawing-related handles at construction, choosing which members to link by
 * comparing Config3's cached value against 13 and 35. Later, it reads a result from a target
 * object through whichever processor that branch linked. The String handed to each link call comes
 * from a string site, and each site is bootstrapped once and cached in a LinkageCells slot. Fields
 * and methods are also resolved from packed long keys: a key selects a slot in two shared static
 * tables, the slot's text is decoded once and split into class keys and a member name, and the
 * resolved Class, Field or Method then replaces the text in the table. bootstrap and
 * invokeBootstrap turn such a resolution into a method handle installed on a mutable call site, so
 * only the first call through a site pays for the lookup.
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

public class DynamicAccessor4 extends BaseLinker
{
  /**
   * Linked only when the cached value is 13 or lower and null otherwise. Its target returns an int
   * and takes the context, an int and a float.
   */
  public ReflectiveInvoker3 pageCountHandle;
  
  /**
   * Set only when the cached value is at least 35, and process reads through it on that branch
   * alone.
   */
  private FieldAccessor primaryProcessor;
  
  /**
   * Linked on every constructor branch, but its signature differs: float, float, two Constants
   * argument classes and an int after the context on the 35-and-up branch, versus three doubles
   * and two floats otherwise. Callers must pass arguments matching the branch that ran.
   */
  public ReflectiveInvoker3 drawHandle;
  
  /**
   * Linked only on the 13-or-lower branch, where FeatureFlags.useAltContext decides whether its
   * first parameter is Constants.altContextClass or Constants.contextClass.
   */
  public ReflectiveInvoker3 flushHandle;
  
  /**
   * Linked only on the 13-or-lower branch, and process uses it as its last resort.
   */
  private FieldAccessor fallbackProcessor;
  
  /**
   * Linked only when the cached value is between 14 and 34 inclusive. It takes no extra arguments
   * and returns a Constants.resultClass value.
   */
  private ReflectiveInvoker3 secondaryProcessor;
  
  /**
   * Slot i holds encoded text until it is resolved, then the Class, Field or Method it names, so a
   * String entry means not yet resolved. Entries are written without locking and are only ever
   * replaced by their resolved object.
   */
  private static final Object[] resolvedCache = new Object[5];
  
  /**
   * Decoded text for slot i, null until decodeIndex fills it. A non-null entry makes later
   * decodeIndex calls for that slot return at once.
   */
  private static final String[] classNames = new String[5];
  
  /**
   * Returns its argument unchanged, so a caller's throw statement rethrows the original
   * RenderException with its stack trace intact.
   */
  private static RenderException toRuntime(RenderException paramRenderException) {
    return paramRenderException;
  }
  
  static {
    // Fills both tables during class initialisation, before any resolver can read them.
    initStrings();
  }
  
  /**
   * Slot 1 is preloaded: its cache entry already holds int.class and its name entry is non-null.
   * decodeIndex therefore returns early for it, and loadClass hands back int.class without calling
   * Class.forName.
   */
  private static void initStrings() {
    resolvedCache[0] = "";
    resolvedCache[1] = int.class;
    classNames[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }
  
  /**
   * Expects the decoded text to be an owner key, a backspace, the field name, a backspace and a
   * type key, with both keys written in base 36 and resolved through loadClass. For text "a1",
   * backspace, "value", backspace, "b2", the owner key is 10*36+1 = 361, the name is "value" and
   * the type key is 11*36+2 = 398. Later calls for the same slot return the cached Field directly.
   */
  private static Field resolveField(long paramLong) {
    Class clazz2, clazz3, clazz1;
    int i = decodeIndex(paramLong);
    Object object = resolvedCache[i];
    if (object instanceof String) {
      String str = classNames[i];
      int j = str.indexOf('\b');
      clazz2 = loadClass(Long.parseLong(str.substring(0, j), 36));
      int k = str.indexOf('\b', ++j);
      String str1 = str.substring(j, k);
      j = k + 1;
      clazz3 = loadClass(Long.parseLong(str.substring(j), 36));
      clazz1 = clazz2;
      // Walks from the owner up the superclass chain. At each class it checks declared fields
      // first, then every interface depth-first, and caches the first match in the slot.
      while (true) {
        Field field = findDeclaredField(clazz1, str1, clazz3);
        if (field != null) {
          resolvedCache[i] = field;
          return field;
        } 
        Class[] arrayOfClass = clazz1.getInterfaces();
        if (arrayOfClass != null)
          for (byte b = 0; b < arrayOfClass.length; b++) {
            field = findFieldInHierarchy(arrayOfClass[b], str1, clazz3);
            if (field != null) {
              resolvedCache[i] = field;
              return field;
            } 
          }  
        // Reaching java.lang.Object with no match ends the search with a RuntimeException naming
        // the owner, the type and the field.
        if (clazz1.getName().equals("java.lang.Object")) {
          StringBuffer stringBuffer = new StringBuffer();
          stringBuffer.append("NoSuchFieldException in ").append(clazz2.getName())
            .append(' ').append(clazz3.getName())
            .append(' ').append(str1);
          throw new RuntimeException(stringBuffer.toString());
        } 
        clazz1 = clazz1.getSuperclass();
        // A null superclass, as for an interface owner, moves the walk on to the class loaded from
        // a fixed key rather than stopping it.
        if (clazz1 == null)
          clazz1 = loadClass(269432928913154L); 
      } 
    } 
    return (Field)object;
  }
  
  /**
   * Picks one of three link sets from Config3.getCachedValue(): 35 and above, 14 to 34, or 13 and
   * below. Each string site is called with its own int and the same long, and fields outside the
   * chosen set stay null. For example, a value of 20 links the double-based drawHandle and
   * secondaryProcessor, leaving primaryProcessor, fallbackProcessor, flushHandle and
   * pageCountHandle null.
   */
  public DynamicAccessor4() {
    super(Constants.targetClass);
    if (Config3.getCachedValue() > 13) {
      if (Config3.getCachedValue() >= 35) {
        drawHandle = methodLink(stringSite0(3354, 317438506356111L), true, void.class, Constants.contextClass, float.class, float.class, Constants.drawArgClass, Constants.drawExtraArgClass, int.class);
        primaryProcessor = fieldLinkWithOwner(Constants.holderClass, stringSite1(3355, 317438506356111L), true, Constants.holderValueClass);
        // Returning here keeps the 14-to-34 links below from overwriting drawHandle.
        return;
      } 
      drawHandle = methodLink(stringSite2(3356, 317438506356111L), true, void.class, Constants.contextClass, double.class, double.class, double.class, float.class, float.class);
      secondaryProcessor = methodLink(stringSite3(3357, 317438506356111L), true, Constants.resultClass, new Class[0]);
    } else {
      this.drawHandle = methodLink(stringSite4(3358, 317438506356111L), true, void.class, Constants.contextClass, double.class, double.class, double.class, float.class, float.class);
      this.fallbackProcessor = fieldLinkTyped(stringSite5(3359, 317438506356111L), true, Constants.legacyResultClass);
      if (FeatureFlags.useAltContext) {
        this.flushHandle = methodLink(stringSite6(3360, 317438506356111L), true, void.class, Constants.altContextClass, float.class);
      } else {
        this.flushHandle = methodLink(stringSite7(3361, 317438506356111L), true, void.class, Constants.contextClass, float.class);
      } 
      this.pageCountHandle = methodLink(stringSite8(3362, 317438506356111L), true, int.class, Constants.contextClass, int.class, float.class);
    } 
  }
  
  /**
   * Builds a call site whose first target is the invokeBootstrap handle, with the lookup, the site
   * itself, the name and the type bound in front and the call's own arguments gathered into one
   * Object array. explicitCastArguments adapts that to the exact site type, so the first
   * invocation resolves and relinks the site. A failure while wiring is wrapped in a
   * RuntimeException carrying the name and type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType) {
    MutableCallSite mutableCallSite = new MutableCallSite(paramMethodType);
    try {
      mutableCallSite.setTarget(
          MethodHandles.explicitCastArguments(
            MethodHandles.insertArguments((MethodHandle)invokeBootstrapHandle().asCollector(Object[].class, paramMethodType
              .parameterCount()), 0, new Object[] { paramLookup, mutableCallSite, paramString, paramMethodType }), paramMethodType));
      return mutableCallSite;
    } catch (Exception exception) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(paramString).append(" : ").append(paramMethodType.toString()).toString(), exception);
    } 
  }
  
  /**
   * Compares name and type with ==, so a field whose type is a subclass or boxed form of the
   * wanted type does not match. Fields of any visibility count, but inherited ones do not.
   */
  private static Field findDeclaredField(Class paramClass, String paramString, Class paramClass1) {
    Field[] arrayOfField = paramClass.getDeclaredFields();
    for (Field field : arrayOfField) {
      if (field.getName().equals(paramString) && field.getType() == paramClass1)
        return field; 
    } 
    return null;
  }
  
  /**
   * Uses the same thresholds as the constructor to pick a processor. The cached value must
   * therefore not have crossed 13 or 35 since construction, or the chosen field is null. For
   * values from 14 to 34, the method is invoked with an empty argument array.
   */
  private Object process(Object paramObject) {
    try {
      if (Config3.getCachedValue() >= 35)
        return primaryProcessor.getObject(paramObject); 
    } catch (RenderException renderException) {
      // The RenderException passes through unchanged, and exceptions of other types are not caught
      // here at all.
      throw toRuntime(renderException);
    } 
    try {
      if (Config3.getCachedValue() > 13)
        return secondaryProcessor.invokeObjectResult(paramObject, new Object[0]); 
    } catch (RenderException renderException) {
      throw toRuntime(renderException);
    } 
    return fallbackProcessor.getObject(paramObject);
  }
  
  /**
   * Decoded text is an owner key and a name, then one base-36 key per parameter followed by the
   * return-type key, each key ending in a backspace. For owner, name, P1, P2, R with a trailing
   * separator, the counting loop finds three separators after the name. m is then 3, the parameter
   * array holds P1 and P2, and clazz3 ends as R.
   */
  private static Method resolveMethod(long paramLong) {
    int i = decodeIndex(paramLong);
    Object object = resolvedCache[i];
    if (object instanceof String) {
      String str = classNames[i];
      int j = str.indexOf('\b');
      Class clazz1 = loadClass(Long.parseLong(str.substring(0, j), 36));
      int k = str.indexOf('\b', ++j);
      String str1 = str.substring(j, k);
      int m = -1;
      int n = k;
      // Counts the separators after the name. Every type key, the last included, is followed by
      // one, so m equals the number of type keys.
      do {
        m++;
        n++;
      } while ((n = str.indexOf('\b', n)) > -1);
      Class<?>[] arrayOfClass = new Class[m - 1];
      Class clazz3 = null;
      n = k + 1;
      // Loads every key in order. The first m minus one keys fill the parameter array, and the
      // last one stays in clazz3 as the return type.
      for (byte b = 0; b < m; b++) {
        k = str.indexOf('\b', n);
        clazz3 = loadClass(Long.parseLong(str.substring(n, k), 36));
        if (b < arrayOfClass.length)
          arrayOfClass[b] = clazz3; 
        n = k + 1;
      } 
      // The first pass checks only declared methods along the superclass chain, so a class's own
      // method wins over an interface declaration with the same signature.
      Class clazz2 = clazz1;
      while (true) {
        Method method = findDeclaredMethod(clazz2, str1, clazz3, arrayOfClass.length, arrayOfClass);
        if (method != null) {
          resolvedCache[i] = method;
          return method;
        } 
        if (clazz2.getName().equals("java.lang.Object"))
          break; 
        clazz2 = clazz2.getSuperclass();
        // A null superclass ends the first pass after loading the fixed-key class.
        if (clazz2 == null) {
          clazz2 = loadClass(269432928913154L);
          break;
        } 
      } 
      // The second pass restarts at the owner and searches each chain class's interfaces
      // depth-first.
      clazz2 = clazz1;
      while (true) {
        Class[] arrayOfClass1 = clazz2.getInterfaces();
        if (arrayOfClass1 != null)
          for (byte b = 0; b < arrayOfClass1.length; b++) {
            Method method = findMethodInHierarchy(arrayOfClass1[b], str1, clazz3, arrayOfClass.length, arrayOfClass);
            if (method != null) {
              resolvedCache[i] = method;
              return method;
            } 
          }  
        if (clazz2.getName().equals("java.lang.Object"))
          break; 
        clazz2 = clazz2.getSuperclass();
        // Here a null superclass continues the interface pass from the fixed-key class instead of
        // ending it.
        if (clazz2 == null)
          clazz2 = loadClass(269432928913154L); 
      } 
      // Neither pass matched, so the message lists the owner, the return type, the name and the
      // parameter types.
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("NoSuchMethodException in ").append(clazz1.getName())
        .append(' ').append(clazz3.getName())
        .append(' ').append(str1)
        .append('(');
      for (byte b1 = 0; b1 < arrayOfClass.length; b1++) {
        stringBuffer.append(arrayOfClass[b1].getName());
        if (b1 + 1 < arrayOfClass.length)
          stringBuffer.append(", "); 
      } 
      stringBuffer.append(')');
      throw new RuntimeException(stringBuffer.toString());
    } 
    return (Method)object;
  }
  
  /**
   * Checks the given type's own fields, then recurses into its superinterfaces depth-first and
   * returns the first match.
   */
  private static Field findFieldInHierarchy(Class paramClass, String paramString, Class paramClass1) {
    Field field = findDeclaredField(paramClass, paramString, paramClass1);
    if (field != null)
      return field; 
    Class[] arrayOfClass = paramClass.getInterfaces();
    if (arrayOfClass != null)
      for (byte b = 0; b < arrayOfClass.length; b++) {
        field = findFieldInHierarchy(arrayOfClass[b], paramString, paramClass1);
        if (field != null)
          return field; 
      }  
    return null;
  }
  
  /**
   * Resolves slot i to a Class on first use by passing the decoded name to Class.forName and
   * caching the result. Later calls, and preloaded slots such as slot 1, return the stored Class.
   * A lookup failure becomes a RuntimeException carrying only the original exception's text.
   */
  private static Class loadClass(long paramLong) {
    Class clazz;
    int i = decodeIndex(paramLong);
    Object object = resolvedCache[i];
    try {
      if (object instanceof String) {
        Class clazz1 = Class.forName(classNames[i]);
        resolvedCache[i] = clazz1;
        return clazz1;
      } 
    } catch (Exception exception) {
      throw new RuntimeException(exception.toString());
    } 
    clazz = (Class)object;
    return clazz;
  }
  
  /**
   * The first character of the call-site name selects the kind of handle. 'S', 'º', 'k' and 'ï'
   * give an instance getter, instance setter, static getter and static setter for a resolved
   * field. 'Ì' and 'I' give a virtual and a static method lookup, and any other character gives
   * findSpecial with the declaring class as caller. The method type is rebuilt from the reflected
   * return and parameter types.
   */
  private static MethodHandle createMethodHandle(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, long paramLong) {
    MethodHandle methodHandle = null;
    Method method = null;
    Field field = null;
    char c = paramString.charAt(0);
    try {
      if (c == 'S' || c == 'º' || c == 'k' || c == 'ï') {
        field = resolveField(paramLong);
        Class clazz = field.getDeclaringClass();
        String str = field.getName();
        Class clazz1 = field.getType();
        if (c == 'S') {
          methodHandle = paramLookup.findGetter(clazz, str, clazz1);
        } else if (c == 'º') {
          methodHandle = paramLookup.findSetter(clazz, str, clazz1);
        } else if (c == 'k') {
          methodHandle = paramLookup.findStaticGetter(clazz, str, clazz1);
        } else {
          methodHandle = paramLookup.findStaticSetter(clazz, str, clazz1);
        } 
      } else {
        method = resolveMethod(paramLong);
        Class clazz = method.getDeclaringClass();
        String str = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (c == 'Ì') {
          methodHandle = paramLookup.findVirtual(clazz, str, methodType);
        } else if (c == 'I') {
          methodHandle = paramLookup.findStatic(clazz, str, methodType);
        } else {
          methodHandle = paramLookup.findSpecial(clazz, str, methodType, clazz);
        } 
      } 
      // The call site passes the lookup key as a trailing long, which the target ignores
      return MethodHandles.dropArguments(methodHandle, paramMethodType.parameterCount() - 1, new Class[] { long.class });
    } catch (Exception exception) {
      // The error text names the exception class and then the resolved field or method, or " null
      // " when resolution itself failed.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(exception.getClass().getName()).append(" : ")
        .append((field != null) ? field.toString() : ((method != null) ? method
          .toString() : " null ")).append(" : ").append(exception.toString());
      throw new RuntimeException(stringBuilder.toString());
    } 
  }
  
  /**
   * Static entry point that lets code holding an instance reach the private process method.
   */
  static Object processWith(DynamicAccessor4 paramDynamicAccessor4, Object paramObject) {
    return paramDynamicAccessor4.process(paramObject);
  }
  
  /**
   * Runs on the first call through a site, where the last collected argument is the Long key. The
   * resolved handle is cast to the site type and installed as the new target, then spread over the
   * collected arguments to answer this first call. Later calls go straight to the installed
   * target, and any throwable, checked or not, propagates unchanged.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, Object[] paramArrayOfObject) {
    try {
      MethodHandle methodHandle = createMethodHandle(paramLookup, paramMutableCallSite, paramString, paramMethodType, ((Long)paramArrayOfObject[paramArrayOfObject.length - 1]).longValue());
      paramMutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, paramMethodType));
      // The spread count equals the collected array length, which is the site's parameter count
      // including the trailing key that the handle drops.
      return methodHandle.asSpreader(Object[].class, paramArrayOfObject.length).invoke(paramArrayOfObject);
    } catch (Throwable throwable) {
      throw rethrowUnchecked(throwable);
    } 
  }
  
  /**
   * Matches the name, the exact return type, a parameter count of paramInt and each parameter
   * class by identity, so paramInt must not exceed the array's length. Returns the first match in
   * getDeclaredMethods order.
   */
  private static Method findDeclaredMethod(Class paramClass1, String paramString, Class paramClass2, int paramInt, Class[] paramArrayOfClass) {
    Method[] arrayOfMethod = paramClass1.getDeclaredMethods();
    for (Method method : arrayOfMethod) {
      if (method.getName().equals(paramString) && method.getReturnType() == paramClass2) {
        Class[] arrayOfClass = method.getParameterTypes();
        if (arrayOfClass.length == paramInt) {
          boolean bool = true;
          for (byte b = 0; b < paramInt; b++) {
            if (arrayOfClass[b] != paramArrayOfClass[b]) {
              bool = false;
              break;
            } 
          } 
          if (bool)
            return method; 
        } 
      } 
    } 
    return null;
  }
  
  /**
   * Checks the given type's own methods, then recurses into its superinterfaces depth-first and
   * returns the first match.
   */
  private static Method findMethodInHierarchy(Class paramClass1, String paramString, Class paramClass2, int paramInt, Class[] paramArrayOfClass) {
    Method method = findDeclaredMethod(paramClass1, paramString, paramClass2, paramInt, paramArrayOfClass);
    if (method != null)
      return method; 
    Class[] arrayOfClass = paramClass1.getInterfaces();
    if (arrayOfClass != null)
      for (byte b = 0; b < arrayOfClass.length; b++) {
        method = findMethodInHierarchy(arrayOfClass[b], paramString, paramClass2, paramInt, paramArrayOfClass);
        if (method != null)
          return method; 
      }  
    return null;
  }
  
  // Decodes the table entry selected by the key once and returns its index
  private static int decodeIndex(long paramLong) {
    // Bits 46 and above of the key give the slot index.
    int i = (int)(paramLong >>> 46L);
    if (classNames[i] != null)
      return i; 
    Object object = resolvedCache[i];
    if (!(object instanceof String))
      return i; 
    byte b = 0;
    // Bits 42 to 47 select, through this fixed table, an offset that is subtracted from each key
    // group below.
    switch ((int)(paramLong >>> 42L & 0x3FL)) {
      case 0:
        b = 25;
        break;
      case 1:
        b = 46;
        break;
      case 2:
        b = 32;
        break;
      case 3:
        b = 16;
        break;
      case 4:
        b = 2;
        break;
      case 5:
        b = 49;
        break;
      case 6:
        b = 10;
        break;
      case 7:
        b = 27;
        break;
      case 8:
        b = 31;
        break;
      case 9:
        b = 39;
        break;
      case 10:
        b = 19;
        break;
      case 11:
        b = 4;
        break;
      case 12:
        b = 8;
        break;
      case 13:
        b = 23;
        break;
      case 14:
        b = 58;
        break;
      case 15:
        b = 12;
        break;
      case 16:
        b = 26;
        break;
      case 17:
        b = 60;
        break;
      case 18:
        b = 17;
        break;
      case 19:
        b = 20;
        break;
      case 20:
        b = 53;
        break;
      case 21:
        b = 61;
        break;
      case 22:
        b = 11;
        break;
      case 23:
        b = 52;
        break;
      case 24:
        b = 34;
        break;
      case 25:
        b = 9;
        break;
      case 26:
        b = 7;
        break;
      case 27:
        b = 41;
        break;
      case 28:
        b = 40;
        break;
      case 29:
        b = 33;
        break;
      case 30:
        b = 6;
        break;
      case 31:
        b = 24;
        break;
      case 32:
        b = 48;
        break;
      case 33:
        b = 63;
        break;
      case 34:
        b = 56;
        break;
      case 35:
        b = 62;
        break;
      case 36:
        b = 55;
        break;
      case 37:
        b = 54;
        break;
      case 38:
        b = 35;
        break;
      case 39:
        b = 18;
        break;
      case 40:
        b = 44;
        break;
      case 41:
        b = 50;
        break;
      case 42:
        b = 43;
        break;
      case 43:
        b = 28;
        break;
      case 44:
        b = 1;
        break;
      case 45:
        b = 3;
        break;
      case 46:
        b = 42;
        break;
      case 47:
        b = 13;
        break;
      case 48:
        b = 30;
        break;
      case 49:
        b = 0;
        break;
      case 50:
        b = 5;
        break;
      case 51:
        b = 57;
        break;
      case 52:
        b = 29;
        break;
      case 53:
        b = 14;
        break;
      case 54:
        b = 22;
        break;
      case 55:
        b = 15;
        break;
      case 56:
        b = 37;
        break;
      case 57:
        b = 36;
        break;
      case 58:
        b = 38;
        break;
      case 59:
        b = 21;
        break;
      case 60:
        b = 47;
        break;
      case 61:
        b = 51;
        break;
      case 62:
        b = 45;
        break;
      default:
        b = 59;
        break;
    } 
    byte b1 = b;
    // Splits the low 42 bits into six 7-bit groups, most significant first, and subtracts the
    // offset modulo 128. For example, a group of 5 with offset 25 gives 5 - 25 + 128 = 108.
    int[] arrayOfInt = new int[6];
    for (byte b2 = 0; b2 < 6; b2++) {
      int j = (int)(paramLong >>> 7 * (5 - b2) & 0x7FL) - b1;
      if (j < 0)
        j += 128; 
      arrayOfInt[b2] = j;
    } 
    char[] arrayOfChar = ((String)object).toCharArray();
    // XORs each character with a group chosen cyclically by position. A zero group stops decoding
    // there and leaves the remaining characters as they were.
    for (byte b3 = 0; b3 < arrayOfChar.length; b3++) {
      int j = arrayOfInt[b3 % arrayOfInt.length];
      if (j == 0)
        break; 
      arrayOfChar[b3] = (char)(arrayOfChar[b3] ^ j);
    } 
    // Stores the decoded text, while the encoded string stays in resolvedCache until a resolver
    // replaces it.
    classNames[i] = new String(arrayOfChar);
    return i;
  }
  
  /**
   * The cast to T is erased, so the original throwable escapes even if it is checked. The
   * RuntimeException return type lets callers write throw in front of the call for flow analysis.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable paramThrowable) throws T {
    throw (T)paramThrowable;
  }
  
  /**
   * Cell 0 caches either the handle or a LinkageError. A failed lookup is therefore remembered and
   * thrown again on every later call instead of being retried.
   */
  private static MethodHandle invokeBootstrapHandle() {
    LinkageCells localLinkageCells = LinkageCells.cells.get(0);
    if (localLinkageCells == null) {
      try {
        localLinkageCells = LinkageCells.keep(0, MethodHandles.lookup().findStatic(DynamicAccessor4.class, "", invokeBootstrapType()), null);
      } catch (ReflectiveOperationException localReflectiveOperationException) {
        localLinkageCells = LinkageCells.keep(0, null, LinkageCells.failure(localReflectiveOperationException));
      } catch (LinkageError localLinkageError) {
        localLinkageCells = LinkageCells.keep(0, null, localLinkageError);
      } 
    } 
    return (MethodHandle)localLinkageCells.get();
  }
  
  /**
   * Must match invokeBootstrap's parameter list exactly, or the static lookup fails and cell 0
   * keeps the error.
   */
  private static MethodType invokeBootstrapType() {
    Class[] arrayOfClass = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, arrayOfClass);
  }
  
  /**
   * Links cell 1 to a call site once, then calls its current target with exactly (int, long)
   * returning String. These argument types and the cast must match stringSiteType, or invokeExact
   * throws WrongMethodTypeException. Any throwable, including a cached LinkageError, propagates
   * unchanged through pass.
   */
  private static String stringSite0(int paramInt, long paramLong) {
    LinkageCells localLinkageCells = LinkageCells.cells.get(1);
    if (localLinkageCells == null) {
      try {
        localLinkageCells = LinkageCells.keep(1, LinkageCells.site(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError localLinkageError) {
        localLinkageCells = LinkageCells.keep(1, null, localLinkageError);
      } 
    } 
    try {
      return (String)((CallSite)localLinkageCells.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable localThrowable) {
      throw LinkageCells.<RuntimeException>pass(localThrowable);
    } 
  }
  
  /**
   * Cell 2 holds the handle that all nine string-site methods use to create their call sites.
   */
  private static MethodHandle siteBootstrapHandle() {
    LinkageCells localLinkageCells = LinkageCells.cells.get(2);
    if (localLinkageCells == null) {
      try {
        localLinkageCells = LinkageCells.keep(2, MethodHandles.lookup().findStatic(DynamicAccessor4.class, "", siteBootstrapType()), null);
      } catch (ReflectiveOperationException localReflectiveOperationException) {
        localLinkageCells = LinkageCells.keep(2, null, LinkageCells.failure(localReflectiveOperationException));
      } catch (LinkageError localLinkageError) {
        localLinkageCells = LinkageCells.keep(2, null, localLinkageError);
      } 
    } 
    return (MethodHandle)localLinkageCells.get();
  }
  
  /**
   * Lookup, name and type form the standard bootstrap prefix, and the target must return a
   * CallSite.
   */
  private static MethodType siteBootstrapType() {
    Class[] arrayOfClass = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, arrayOfClass);
  }
  
  /**
   * Expected type of every string site, and LinkageCells.site rejects a call site whose target
   * type differs.
   */
  private static MethodType stringSiteType() {
    Class[] arrayOfClass = { int.class, long.class };
    return MethodType.methodType(String.class, arrayOfClass);
  }
  
  /**
   * Same pattern as stringSite0 but backed by cell 3, so each method keeps its own independent
   * call site.
   */
  private static String stringSite1(int paramInt, long paramLong) {
    LinkageCells linkageCells = LinkageCells.cells.get(3);
    if (linkageCells == null) {
      try {
        linkageCells = LinkageCells.keep(3, LinkageCells.site(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        linkageCells = LinkageCells.keep(3, null, linkageError);
      } 
    } 
    try {
      return (String)((CallSite)linkageCells.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw LinkageCells.<RuntimeException>pass(throwable);
    } 
  }
  
  /**
   * Same pattern as stringSite0, backed by cell 4.
   */
  private static String stringSite2(int paramInt, long paramLong) {
    LinkageCells linkageCells = LinkageCells.cells.get(4);
    if (linkageCells == null) {
      try {
        linkageCells = LinkageCells.keep(4, LinkageCells.site(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        linkageCells = LinkageCells.keep(4, null, linkageError);
      } 
    } 
    try {
      return (String)((CallSite)linkageCells.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw LinkageCells.<RuntimeException>pass(throwable);
    } 
  }
  
  /**
   * Same pattern as stringSite0, backed by cell 5.
   */
  private static String stringSite3(int paramInt, long paramLong) {
    LinkageCells linkageCells = LinkageCells.cells.get(5);
    if (linkageCells == null) {
      try {
        linkageCells = LinkageCells.keep(5, LinkageCells.site(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        linkageCells = LinkageCells.keep(5, null, linkageError);
      } 
    } 
    try {
      return (String)((CallSite)linkageCells.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw LinkageCells.<RuntimeException>pass(throwable);
    } 
  }
  
  /**
   * Write-once holder for a lazily linked value or the LinkageError its linking raised. Each slot
   * of cells is owned by one method: 0 by invokeBootstrapHandle, 2 by siteBootstrapHandle, and 1
   * and 3 to 10 by stringSite0 through stringSite8.
   */
  private static final class LinkageCells {
    static final AtomicReferenceArray<LinkageCells> cells = new AtomicReferenceArray<>(11);
    
    final Object value;
    
    final LinkageError error;
    
    LinkageCells(Object param1Object, LinkageError param1LinkageError) {
      this.value = param1Object;
      this.error = param1LinkageError;
    }
    
    /**
     * Only the first compareAndSet into an empty slot succeeds, and every caller then reads the
     * slot back. Racing threads therefore all use the same winner, even if each of them built a
     * value.
     */
    static LinkageCells keep(int param1Int, Object param1Object, LinkageError param1LinkageError) {
      cells.compareAndSet(param1Int, null, new LinkageCells(param1Object, param1LinkageError));
      return cells.get(param1Int);
    }
    
    /**
     * Rethrows the stored error on every call, so a failed link never yields a null value
     * silently.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Invokes the bootstrap handle with the lookup, name and type, then requires a CallSite whose
     * target type equals the type argument at position 2. Errors pass through as they are, and
     * other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle param1MethodHandle, Object... param1VarArgs) {
      try {
        Object object = param1MethodHandle.invokeWithArguments(param1VarArgs);
        if (!(object instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)object).getTarget().type().equals(param1VarArgs[2]))
          throw new WrongMethodTypeException(); 
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Requires a bootstrap handle with at least two parameters, the first being
     * MethodHandles.Lookup. Its result passes through an identity handle for the class given as
     * the third argument, which casts the value to that type.
     */
    static Object constant(MethodHandle param1MethodHandle, Object... param1VarArgs) {
      try {
        if (param1MethodHandle.type().parameterCount() < 2 || param1MethodHandle
          .type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)param1VarArgs[2]).invoke(param1MethodHandle.invokeWithArguments(param1VarArgs));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * A cause that is already a LinkageError is returned directly. Otherwise the exception becomes
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its type, or
     * IncompatibleClassChangeError for any other type, with the original cause, or the exception
     * itself, attached.
     */
    static LinkageError failure(ReflectiveOperationException param1ReflectiveOperationException) {
      if (param1ReflectiveOperationException.getCause() instanceof LinkageError)
        return (LinkageError)param1ReflectiveOperationException.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(param1ReflectiveOperationException.getMessage());
      if (param1ReflectiveOperationException instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(param1ReflectiveOperationException.getMessage()); 
      if (param1ReflectiveOperationException instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(param1ReflectiveOperationException.getMessage()); 
      if (param1ReflectiveOperationException instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(param1ReflectiveOperationException.getMessage()); 
      linkageError.initCause((param1ReflectiveOperationException.getCause() == null) ? param1ReflectiveOperationException : param1ReflectiveOperationException
          .getCause());
      return linkageError;
    }
    
    /**
     * Same erased-cast rethrow as rethrowUnchecked, used by the string-site methods.
     */
    static <T extends Throwable> RuntimeException pass(Throwable param1Throwable) throws T {
      throw (T)param1Throwable;
    }
  }
  
  /**
   * Same pattern as stringSite0, backed by cell 6.
   */
  private static String stringSite4(int paramInt, long paramLong) {
    LinkageCells linkageCells = LinkageCells.cells.get(6);
    if (linkageCells == null) {
      try {
        linkageCells = LinkageCells.keep(6, LinkageCells.site(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        linkageCells = LinkageCells.keep(6, null, linkageError);
      } 
    } 
    try {
      return (String)((CallSite)linkageCells.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw LinkageCells.<RuntimeException>pass(throwable);
    } 
  }
  
  /**
   * Same pattern as stringSite0, backed by cell 7.
   */
  private static String stringSite5(int paramInt, long paramLong) {
    LinkageCells linkageCells = LinkageCells.cells.get(7);
    if (linkageCells == null) {
      try {
        linkageCells = LinkageCells.keep(7, LinkageCells.site(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        linkageCells = LinkageCells.keep(7, null, linkageError);
      } 
    } 
    try {
      return (String)((CallSite)linkageCells.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw LinkageCells.<RuntimeException>pass(throwable);
    } 
  }
  
  /**
   * Same pattern as stringSite0, backed by cell 8.
   */
  private static String stringSite6(int paramInt, long paramLong) {
    LinkageCells linkageCells = LinkageCells.cells.get(8);
    if (linkageCells == null) {
      try {
        linkageCells = LinkageCells.keep(8, LinkageCells.site(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        linkageCells = LinkageCells.keep(8, null, linkageError);
      } 
    } 
    try {
      return (String)((CallSite)linkageCells.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw LinkageCells.<RuntimeException>pass(throwable);
    } 
  }
  
  /**
   * Same pattern as stringSite0, backed by cell 9.
   */
  private static String stringSite7(int paramInt, long paramLong) {
    LinkageCells linkageCells = LinkageCells.cells.get(9);
    if (linkageCells == null) {
      try {
        linkageCells = LinkageCells.keep(9, LinkageCells.site(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        linkageCells = LinkageCells.keep(9, null, linkageError);
      } 
    } 
    try {
      return (String)((CallSite)linkageCells.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw LinkageCells.<RuntimeException>pass(throwable);
    } 
  }
  
  /**
   * Same pattern as stringSite0, backed by cell 10, the last slot in the cells array.
   */
  private static String stringSite8(int paramInt, long paramLong) {
    LinkageCells linkageCells = LinkageCells.cells.get(10);
    if (linkageCells == null) {
      try {
        linkageCells = LinkageCells.keep(10, LinkageCells.site(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        linkageCells = LinkageCells.keep(10, null, linkageError);
      } 
    } 
    try {
      return (String)((CallSite)linkageCells.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw LinkageCells.<RuntimeException>pass(throwable);
    } 
  }
}
