/*
 * Writes timestamped lines to a log file that the constructor creates, and gets the date pattern,
 * path pieces and line format from accessor methods that link lazily through method handles. Each
 * accessor caches a call site in a CallSiteLink cell. On a site's first call, invokeLinked decodes
 * a pooled entry with decodeEntry, finds the member it names by reflection, rebinds the site to a
 * direct handle and runs it. The cache and classNames tables are shared by every resolver, and
 * initTables must fill them before any decode, which the static block ensures.
 */
package app.linkage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FileLogger implements Logger2 {
 /**
  * Built per instance, but its pattern comes from the cell-0 accessor, so only the first
  * FileLogger created pays for that accessor's one-time linking.
  */
 private SimpleDateFormat dateFormat = new SimpleDateFormat(datePatternString(3909, 336038188478380L));
 private PrintWriter writer;
 private File logFile;
 /**
  * Per-index resolution state. A String means the entry is still pending; otherwise the slot holds
  * the resolved Class, Method or Field. The index is taken from the top bits of an id (see
  * decodeEntry).
  */
 private static final Object[] cache = new Object[ 5 ];
 /**
  * Decoded text for each index, filled lazily by decodeEntry; a non-null slot marks the entry as
  * already decoded.
  */
 private static final String[] classNames = new String [ 5 ];
 static
 {
  // Runs after both arrays above exist, because static initializers execute in textual order.
  initTables();
 }
 /**
  * Searches only fields declared directly on owner. The name must be equal and the type must be
  * the identical Class object; null means no match.
  */
 private static Field findField ( Class owner, String fieldName, Class type )
 {
  Field [] fields = owner.getDeclaredFields();
  int fieldLen = fields.length;
  int i = 0;
  while ( i < fieldLen )
  {
   Field f = fields[ i ];
   if ( f.getName().equals ( fieldName ) )
   {
    Class fType = f.getType();
    if ( fType == type )
    {
     return f;
    }
   }
   i++;
  }
  return null;
 }
 /**
  * On IOException the error is reported and writer stays null, so later log calls fail inside
  * their own try block and are reported, not thrown.
  */
 public FileLogger()
 {
  try
  {
   String baseDir = System.getenv(envNameString(3910, 336038188478380L));
   String dirPath = baseDir + File.separator + dirNameString(3911, 336038188478380L);
   File dir = new File ( dirPath );
   // mkdirs also creates missing parent directories, so a nested path works on the first run.
   if ( ! dir.exists() ) dir.mkdirs();
   // The name is prefix, then the construction timestamp with one substring replaced, then suffix,
   // so the file name depends on when the instance was created.
   String filePath = dirPath + File.separator + fileNamePrefixString(3912, 336038188478380L) + dateFormat.format(new Date()).replace(replaceTargetString(3913, 336038188478380L),replacementString(3914, 336038188478380L)) + fileNameSuffixString(3915, 336038188478380L);
   AppController.log(pathMessageString(3916, 336038188478380L) + filePath);
   logFile = new File(filePath);
   // append is false, so an existing file with the same name is truncated.
   FileWriter fileWriter = new FileWriter(logFile,false);
   writer = new PrintWriter(fileWriter);
   // The hook is registered only after the writer exists. At JVM exit it closes, and thereby
   // flushes, the file.
   java.lang.Runtime.getRuntime().addShutdownHook(new Thread(this::close));
  }
  catch ( IOException e )
  {
   AppController.reportError(e);
  }
 }
 // Links a call site to invokeLinked, which resolves the real target on first call
 private static CallSite bootstrap ( Lookup lookup, String fieldName, MethodType type )
 {
  MutableCallSite cs = new MutableCallSite ( type );
  try
  {
   // asCollector packs every call-site argument into one Object[], so one invokeLinked serves any
   // signature; for a site of type (int,long)String the two values arrive as a two-element array.
   MethodHandle mh0 = invokeLinkedHandle().asCollector(Object[].class, type.parameterCount());
   // Binds the four leading parameters so the remaining ones line up with the call-site type. The
   // site itself is passed in so invokeLinked can retarget it later.
   MethodHandle mh1 = MethodHandles.insertArguments(mh0, 0, lookup, cs, fieldName, type);
   // Adapts the Object-typed parameters and result to the exact call-site type, which setTarget
   // requires.
   MethodHandle mh2 = MethodHandles.explicitCastArguments(mh1, type);
   cs.setTarget(mh2);
  }
  catch (Exception e)
  {
   throw new RuntimeException ( "" + " : " + fieldName + " : " + type.toString(), e);
  }
  return cs;
 }
 /**
  * Loads the class by name on first use and caches the Class, so later lookups skip Class.forName.
  * Entry 1 already holds the primitive int type and is returned directly. A load failure becomes a
  * RuntimeException that carries only the original's toString text.
  */
 private static Class resolveClass ( long typeSpec )
 {
  int typeIndex = decodeEntry ( typeSpec );
  Object val = cache[ typeIndex ];
  Class clz = null;
  try
  {
   if ( val instanceof String )
   {
    clz = Class.forName ( classNames[ typeIndex ]);
    cache [ typeIndex ] = clz;
    return clz;
   }
  }
  catch ( Exception e )
  {
   throw new RuntimeException(e.toString());
  }
  clz = (Class) val;
  return clz;
 }
 @Override
 public void close() {
  try {
   if (writer != null) {
    writer.close();
   }
  } catch (Exception e) {
   AppController.reportError(e);
  }
 }
 @Override
 public void log(String message) {
  try {
   String dateTime = dateFormat.format(new Date());
   // The format receives the timestamp first and the message second.
   writer.printf(lineFormatString(3917, 336038188478380L), dateTime, message);
   // Flushing every line keeps the file current even if the process stops before the shutdown hook
   // runs.
   writer.flush();
  } catch (Exception e) {
   AppController.reportError(e);
  }
 }
 // The first character of the name selects the kind of handle: field getters/setters or virtual/static/special methods
 private static MethodHandle resolveHandle ( Lookup lookup, MutableCallSite callSite, String name, MethodType type, long idLong )
 {
  char idType = name.charAt(0);
  MethodHandle mh = null;
  Field field = null;
  Method method = null;
  try
  {
   if ( idType == 'Û' || idType == 'á' || idType == 'Ö' || idType == 'A' )
   {
    // For field kinds, name supplies only the kind character; the field itself comes from the
    // pooled entry named by idLong.
    field = resolveField ( idLong );
    Class owner = field.getDeclaringClass();
    String fieldName = field.getName();
    Class fieldType = field.getType();
    if ( idType == 'Û' )
    {
     mh = lookup.findGetter ( owner, fieldName, fieldType );
    }
    else if ( idType == 'á' )
    {
     mh = lookup.findSetter ( owner, fieldName, fieldType );
    }
    else if ( idType == 'Ö' )
    {
     mh = lookup.findStaticGetter ( owner, fieldName, fieldType );
    }
    else
    {
     mh = lookup.findStaticSetter ( owner, fieldName, fieldType );
    }
   }
   else
   {
    method = resolveMethod ( idLong );
    Class owner = method.getDeclaringClass();
    String methodName = method.getName();
    Class returnType = method.getReturnType();
    Class [] paramTypes = method.getParameterTypes();
    // The type is rebuilt from the reflected signature, so the lookup binds exactly that overload.
    MethodType mt = MethodType.methodType( returnType, paramTypes );
    if ( idType == 'â' )
    {
     mh = lookup.findVirtual ( owner, methodName, mt );
    }
    else if ( idType == 'ü' )
    {
     mh = lookup.findStatic ( owner, methodName, mt );
    }
    else
    {
     // Any other character falls through to findSpecial with owner as the caller, which requires
     // the lookup to have private access to owner.
     mh = lookup.findSpecial ( owner, methodName, mt, owner );
    }
   }
   // Every call-site type ends with the long id, and dropArguments adds a matching ignored long at
   // that position. Example: an instance getter handle (Object)int at a site (Object,long)int
   // becomes (Object,long)int.
   MethodHandle mh2 = MethodHandles.dropArguments ( mh, type.parameterCount() - 1, long.class );
   return mh2;
  }
  catch ( Exception e )
  {
   StringBuilder sb = new StringBuilder();
   // The message names the exception class, the field or method already resolved (or " null " if
   // neither was), and the exception text.
   sb.append ( e.getClass().getName() ).append ( " : " ).append ( field != null ? field.toString() : ( method != null ? method.toString() : " null " ) ).append ( " : " ).append ( e.toString() );
   throw new RuntimeException(sb.toString());
  }
 }
 // Decodes the pooled entry text for the given id once (XOR with keys derived from the id) and returns its index
 private static int decodeEntry ( long x )
 {
  // The top 18 bits pick the table index, which must be below the table length of 5.
  int typeIndex = (int) ( x >>> 46 );
  // Already decoded; decoding again would reapply the XOR and turn the text back into its stored
  // form.
  if ( classNames[ typeIndex ] != null ) return typeIndex;
  Object val = cache[ typeIndex ];
  // A slot that already holds a resolved Class, Method or Field has nothing left to decode.
  if ( ! ( val instanceof String ) ) return typeIndex;
  int seed = 0;
  // Bits 42 to 47 select the seed. Each of the 64 selector values maps to a distinct seed in
  // 0..63, and case 63 is the default.
  switch ( (int) ( x >>> 42 & 0x3f ))
  {
   case 0: seed = 10; break;
   case 1: seed = 47; break;
   case 2: seed = 41; break;
   case 3: seed = 5; break;
   case 4: seed = 28; break;
   case 5: seed = 20; break;
   case 6: seed = 54; break;
   case 7: seed = 2; break;
   case 8: seed = 48; break;
   case 9: seed = 34; break;
   case 10: seed = 42; break;
   case 11: seed = 61; break;
   case 12: seed = 22; break;
   case 13: seed = 40; break;
   case 14: seed = 53; break;
   case 15: seed = 45; break;
   case 16: seed = 55; break;
   case 17: seed = 25; break;
   case 18: seed = 32; break;
   case 19: seed = 35; break;
   case 20: seed = 30; break;
   case 21: seed = 52; break;
   case 22: seed = 39; break;
   case 23: seed = 36; break;
   case 24: seed = 27; break;
   case 25: seed = 7; break;
   case 26: seed = 15; break;
   case 27: seed = 31; break;
   case 28: seed = 56; break;
   case 29: seed = 16; break;
   case 30: seed = 63; break;
   case 31: seed = 26; break;
   case 32: seed = 37; break;
   case 33: seed = 6; break;
   case 34: seed = 18; break;
   case 35: seed = 51; break;
   case 36: seed = 38; break;
   case 37: seed = 23; break;
   case 38: seed = 60; break;
   case 39: seed = 57; break;
   case 40: seed = 9; break;
   case 41: seed = 43; break;
   case 42: seed = 59; break;
   case 43: seed = 4; break;
   case 44: seed = 12; break;
   case 45: seed = 21; break;
   case 46: seed = 3; break;
   case 47: seed = 49; break;
   case 48: seed = 14; break;
   case 49: seed = 19; break;
   case 50: seed = 13; break;
   case 51: seed = 11; break;
   case 52: seed = 44; break;
   case 53: seed = 46; break;
   case 54: seed = 33; break;
   case 55: seed = 8; break;
   case 56: seed = 62; break;
   case 57: seed = 29; break;
   case 58: seed = 58; break;
   case 59: seed = 1; break;
   case 60: seed = 50; break;
   case 61: seed = 0; break;
   case 62: seed = 17; break;
   default: seed = 24; break;
  }
  // Six 7-bit groups are taken from the low 42 bits, most significant first, and each is reduced
  // by the seed modulo 128. Example: a group of 5 with seed 10 gives 5 - 10 + 128 = 123.
  int [ ] keys = new int [ 6 ];
  for ( int i = 0; i < keys.length; i++ )
  {
   // Multiplication binds before the shift and the mask binds last, so i = 0 reads bits 35 to 41
   // and i = 5 reads bits 0 to 6.
   int b = (int) ( x >>> 7 * ( ( keys.length - 1 ) - i ) & 0x7f );
   b = b - seed;
   if ( b < 0 ) b += 128;
   keys[ i ] = b;
  }
  char [ ] chars = ( (String) val ).toCharArray();
  // Keys are applied in turn, so char 0 and char 6 both use keys[0]. A zero key stops the loop and
  // leaves the remaining characters as stored.
  for ( int i = 0; i < chars.length; i++ )
  {
   int keyIndex = i % keys.length;
   int k = keys[ keyIndex ];
   if ( k == 0 ) break;
   chars[ i ] = (char) ( chars[ i ] ^ k );
  }
  // The cache slot keeps its String marker until a resolver replaces it with the reflected object.
  classNames[ typeIndex ] = new String(chars);
  return typeIndex;
 }
 /**
  * Depth-first search of c, then each of its superinterfaces in declaration order; the first match
  * wins and superclasses are not followed here.
  */
 private static Field findFieldRecursive ( Class c, String fieldName, Class type )
 {
  Field f = findField(c, fieldName, type);
  if ( f != null ) return f;
  Class [] interfaces = c.getInterfaces();
  if ( interfaces != null )
  {
   for ( int i = 0; i < interfaces.length; i++ )
   {
    Field f2 = findFieldRecursive(interfaces[ i ], fieldName, type);
    if ( f2 != null ) return f2;
   }
  }
  return null;
 }
 /**
  * Same depth-first order as findFieldRecursive: declared methods of c first, then each
  * superinterface recursively.
  */
 private static Method findMethodRecursive ( Class c, String methodName, Class type, int paramCount, Class [] paramTypes )
 {
  Method method = findDeclaredMethod ( c, methodName, type, paramCount, paramTypes );
  if ( method != null ) return method;
  Class [] interfaces = c.getInterfaces();
  if ( interfaces != null )
  {
   for ( int i = 0; i < interfaces.length; i++ )
   {
    Method m = findMethodRecursive ( interfaces[ i ], methodName, type, paramCount, paramTypes );
    if ( m != null ) return m;
   }
  }
  return null;
 }
 /**
  * Decoded text holds fields separated by char code 8: a base-36 class id, the method name, then a
  * base-36 id for each parameter type followed by one for the return type, each id terminated by a
  * separator. The resolved Method replaces the String in cache, so a second call skips all
  * parsing.
  */
 private static Method resolveMethod ( long idLong )
 {
  int typeIndex = decodeEntry ( idLong );
  Object methodOb = cache[ typeIndex ];
  Method method = null;
  if ( methodOb instanceof String )
  {
   String methodText = classNames[ typeIndex ];
   int startIndex = 0;
   int endIndex = methodText.indexOf ( 8 );
   long classID = Long.parseLong ( methodText.substring ( startIndex, endIndex ), 36 );
   Class methodClass = resolveClass ( classID );
   startIndex = endIndex + 1;
   endIndex = methodText.indexOf ( 8, startIndex );
   String methodName = methodText.substring ( startIndex, endIndex );
   // The name is followed by the parameter type ids and, last, the return type id
   int typeCount = -1;
   int searchIndex = endIndex;
   do
   {
    typeCount++;
    searchIndex++;
   }
   while ( ( searchIndex = methodText.indexOf ( 8, searchIndex )) > -1 );
   // Example: with ids P1 and R after the name, the loop counts 2, so paramsCount is 1, P1 is the
   // only parameter type and R is the return type.
   int paramsCount = typeCount - 1;
   Class [ ] paramTypes = new Class [ paramsCount ];
   Class returnType = null;
   int startIndex0 = endIndex + 1;
   for ( int i = 0; i < typeCount; i++ )
   {
    int endIndex0 = methodText.indexOf ( 8, startIndex0 );
    String typeID = methodText.substring ( startIndex0, endIndex0 );
    long typeLong = Long.parseLong ( typeID, 36 );
    Class type = resolveClass ( typeLong );
    if ( i < paramsCount ) paramTypes[ i ] = type;
    else returnType = type;
    startIndex0 = endIndex0 + 1;
   }
   // First pass: methods declared on methodClass and on each superclass up to Object.
   Class policyClass = methodClass;
   do
   {
    Method m = findDeclaredMethod(policyClass, methodName, returnType, paramsCount, paramTypes);
    if ( m != null )
    {
     method = m;
     cache[ typeIndex ] = method;
     return method;
    }
    if ( ! policyClass.getName().equals("java.lang.Object") )
    {
     policyClass = policyClass.getSuperclass();
     // A null superclass, as for an interface, ends the first pass.
     if ( policyClass == null )
     {
      resolveClass(225597502343027L);
      break;
     }
    }
    else break;
   }
   while ( true );
   // Second pass: the superinterfaces of each class in the same chain, searched recursively, so an
   // interface method is returned only when no class in the chain declares a match.
   policyClass = methodClass;
   do
   {
    Class [ ] interfaces = null;
    if ( (interfaces = policyClass.getInterfaces()) != null )
    {
     for ( int i = 0; i < interfaces.length; i++ )
     {
      Method m = findMethodRecursive(interfaces[ i ], methodName, returnType, paramsCount, paramTypes);
      if (m != null)
      {
       method = m;
       cache[ typeIndex ] = method;
       return method;
      }
     }
    }
    if ( ! policyClass.getName().equals("java.lang.Object") )
    {
     policyClass = policyClass.getSuperclass();
     // Here a null superclass is replaced by the class resolved from a fixed id, and the walk
     // continues from it.
     if ( policyClass == null ) policyClass = resolveClass(225597502343027L);
    }
    else break;
   }
   while ( true );
   // Neither pass matched; the message lists the class, return type, name and parameter types.
   StringBuffer sb = new StringBuffer();
   sb.append ( "NoSuchMethodException" + " in " ).append ( methodClass.getName() ).append ( ' ' ).append ( returnType.getName() ).append ( ' ' ).append ( methodName ).append ( '(' );
   for ( int i = 0; i < paramsCount; )
   {
    sb.append ( paramTypes[ i ].getName() );
    if ( ++i < paramsCount ) sb.append ( ", " );
   }
   sb.append ( ')' );
   throw new RuntimeException(sb.toString());
  }
  else
  {
   method = (Method) methodOb;
  }
  return method;
 }
 /**
  * Includes private methods but only those declared on c. Return and parameter types must be the
  * identical Class objects, so a method taking a supertype does not match.
  */
 private static Method findDeclaredMethod ( Class c, String methodName, Class type, int paramCount, Class [ ] paramTypes )
 {
  for ( Method m : c.getDeclaredMethods() )
  {
   String declaredName = m.getName();
   if ( ! declaredName.equals(methodName) ) continue;
   Class declaredType = m.getReturnType();
   if ( declaredType != type ) continue;
   Class [ ] declaredTypes = m.getParameterTypes();
   if ( declaredTypes.length != paramCount ) continue;
   boolean matched = true;
   for ( int i = 0; i < paramCount; i++ )
   {
    if ( declaredTypes[ i ] != paramTypes[ i ] )
    {
     matched = false;
     break;
    }
   }
   if ( matched )
    return m;
  }
  return null;
 }
 /**
  * Decoded text: a base-36 class id, separator (char 8), field name, separator, then a base-36
  * type id running to the end. Each class from fieldClass upward is checked for its declared
  * fields, then its superinterfaces, and then the walk moves to its superclass; the first match is
  * cached.
  */
 private static Field resolveField ( long idLong )
 {
  int typeIndex = decodeEntry ( idLong );
  Object fieldOb = cache[ typeIndex ];
  Field field = null;
  if ( fieldOb instanceof String )
  {
   String fieldText = classNames[ typeIndex ];
   int startIndex = 0;
   int endIndex = fieldText.indexOf ( 8 );
   long classID = Long.parseLong ( fieldText.substring ( startIndex, endIndex ), 36 );
   Class fieldClass = resolveClass ( classID );
   startIndex = endIndex + 1;
   endIndex = fieldText.indexOf ( 8, startIndex );
   String fieldName = fieldText.substring ( startIndex, endIndex );
   startIndex = endIndex + 1;
   String typeID = fieldText.substring ( startIndex );
   long typeLong = Long.parseLong ( typeID, 36 );
   Class fieldType = resolveClass ( typeLong );
   Class classPolicy = fieldClass;
   Class [ ] interfaces = null;
   do
   {
    Field f = findField(classPolicy, fieldName, fieldType);
    if ( f != null )
    {
     field = f;
     cache[ typeIndex ] = field;
     return field;
    }
    if ( (interfaces = classPolicy.getInterfaces() ) != null )
    {
     for ( int i = 0; i < interfaces.length; i++ )
     {
      Field f2 = findFieldRecursive(interfaces[ i ], fieldName, fieldType);
      if ( f2 != null )
      {
       field = f2;
       cache[ typeIndex ] = field;
       return field;
      }
     }
    }
    if ( ! classPolicy.getName().equals("java.lang.Object") )
    {
     classPolicy = classPolicy.getSuperclass();
     // As in resolveMethod, a null superclass is replaced by the class resolved from the same
     // fixed id.
     if ( classPolicy == null ) classPolicy = resolveClass(225597502343027L);
    }
    else break;
   }
   while ( true );
   StringBuffer sb = new StringBuffer();
   sb.append ( "NoSuchFieldException" + " in " ).append ( fieldClass.getName() ).append ( ' ' ).append ( fieldType.getName() ).append ( ' ' ).append ( fieldName );
   throw new RuntimeException(sb.toString());
  }
  else
  {
   field = (Field) fieldOb;
  }
  return field;
 }
 /**
  * String slots are pending entries to decode and resolve. Slot 1 is pre-resolved to the primitive
  * int type and has its name already set, so decodeEntry returns at once for it.
  */
 private static void initTables()
 {
  cache[0] = "";
  cache[1] = Integer.TYPE;
  classNames[1] = ("java/lang/Integer");
  cache[2] = "";
  cache[3] = "";
  cache[4] = "";
 }
 /**
  * Runs on a call site's first invocation. It resolves the real target and rebinds the site so
  * later calls go straight to that target, then completes this first call itself.
  */
 private static Object invokeLinked ( Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object [] args )
 {
  try
  {
   // The id is always the last argument, and unboxing needs it to be a Long.
   long nameID = (long) args [ args.length - 1 ];
   MethodHandle mh = resolveHandle ( lookup, callSite, name, type, nameID );
   callSite.setTarget ( MethodHandles.explicitCastArguments(mh, type ) );
   // The resolved handle still has the ignored long parameter, so spreading all the arguments, id
   // included, matches its arity.
   Object o = mh.asSpreader ( Object[].class, args.length).invoke( args );
   return o;
  }
  catch ( Throwable t )
  {
   throw FileLogger.<RuntimeException>rethrow(t);
  }
 }
 /**
  * T is inferred as RuntimeException and the cast is unchecked after erasure, so any Throwable,
  * checked or not, is thrown unchanged. The return type only lets callers write throw.
  */
 private static <T extends Throwable> RuntimeException rethrow ( Throwable thrown ) throws T
 {
  throw ((T)thrown);
 }
 /**
  * Holds the outcome of one lazy link step: either a value, or the LinkageError it failed with, so
  * a failure is rethrown on every later use instead of being retried.
  */
 private static final class CallSiteLink
 {
  final Object value;
  final LinkageError error;
  CallSiteLink ( Object value, LinkageError error )
  {
   this.value = value;
   this.error = error;
  }
  Object get ( )
  {
   if ( error != null )
    throw error;
   return value;
  }
  /**
   * One cell for each accessor, indices 0 to 10; a null cell means the step has not run yet.
   */
  static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(11);
  static CallSiteLink keep ( int index, Object value, LinkageError error )
  {
   // compareAndSet lets the first stored result win when threads race, and each caller returns
   // what the cell holds, so all callers share one link.
   cells.compareAndSet ( index, null, new CallSiteLink ( value, error ) );
   return cells.get ( index );
  }
  static <T extends Throwable> RuntimeException pass ( Throwable throwable ) throws T
  {
   throw ((T)throwable);
  }
  /**
   * Mirrors the JVM's check of an invokedynamic bootstrap result: the result must be a CallSite
   * whose target type equals args[2], the requested type. Errors pass through, and other
   * throwables are wrapped in BootstrapMethodError.
   */
  static Object site ( MethodHandle bootstrap, Object ... args )
  {
   try
   {
    Object value = bootstrap.invokeWithArguments ( args );
    if ( value instanceof CallSite )
    {
     CallSite callSite = ( CallSite )( value );
     MethodHandle target = callSite.getTarget ( );
     MethodType type = target.type ( );
     if ( ! type.equals ( args[ 2 ] ) )
      throw new WrongMethodTypeException ( );
    }
    else throw new ClassCastException ( );
    return value;
   }
   catch ( Error error )
   {
    throw error;
   }
   catch ( Throwable throwable )
   {
    throw new BootstrapMethodError ( throwable );
   }
  }
  static Object constant ( MethodHandle bootstrap, Object ... args )
  {
   try
   {
    MethodType bootstrapType = bootstrap.type ( );
    // A constant bootstrap must take at least two parameters, the first a Lookup.
    if ( bootstrapType.parameterCount ( ) < 2 || bootstrapType.parameterType ( 0 ) != Lookup.class )
     throw new BootstrapMethodError ( );
    Object value = bootstrap.invokeWithArguments ( args );
    // The identity handle on the Class in args[2] converts the value to that type and throws if
    // the value does not fit it.
    return MethodHandles.identity ( ( Class<?> )( args[ 2 ] ) ).invoke ( value );
   }
   catch ( Error error )
   {
    throw error;
   }
   catch ( Throwable throwable )
   {
    throw new BootstrapMethodError ( throwable );
   }
  }
  /**
   * Maps reflective failures to the matching linkage errors; types not checked below default to
   * IncompatibleClassChangeError.
   */
  static LinkageError failure ( ReflectiveOperationException exception )
  {
   if ( exception.getCause() instanceof LinkageError )
    return ( LinkageError )( exception.getCause() );
   LinkageError error = new IncompatibleClassChangeError ( exception.getMessage() );
   if ( exception instanceof IllegalAccessException )
    error = new IllegalAccessError(exception.getMessage());
   if ( exception instanceof NoSuchMethodException )
    error = new NoSuchMethodError(exception.getMessage());
   if ( exception instanceof NoSuchFieldException )
    error = new NoSuchFieldError(exception.getMessage());
   // The cause is the original cause when there is one, otherwise the exception itself.
   error.initCause(exception.getCause() == null ? exception : exception.getCause());
   return error;
  }
 }
 /**
  * Looks up once a static method of FileLogger with type (Lookup, String, MethodType)CallSite and
  * caches it in cell 1; a lookup failure is cached there as a LinkageError instead.
  */
 private static MethodHandle bootstrapHandle ( )
 {
  CallSiteLink link = CallSiteLink.cells.get(1);
  if (link == null) {
   try {
    MethodHandle init = MethodHandles.lookup().findStatic(FileLogger.class, "", bootstrapType());
    link = CallSiteLink.keep(1, init, null);
   } catch (ReflectiveOperationException e) {
    link = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
   } catch (LinkageError e) {
    link = CallSiteLink.keep(1, null, e);
   }
  }
  return (MethodHandle)link.get();
 }
 private static MethodType bootstrapType ( )
 {
  final Class<?>[] parameters = { Lookup.class, String.class, MethodType.class };
  return MethodType.methodType(CallSite.class, parameters);
 }
 private static MethodType stringSiteType ( )
 {
  // Every string accessor links against (int, long)String, the same as its own parameters, because
  // invokeExact needs an exact type match.
  Class<?> [ ] parameterTypes = new Class<?> [ ] { int.class, long.class };
  return MethodType.methodType ( String.class, parameterTypes );
 }
 /**
  * Links cell 0 on first use through site with the shared bootstrap, then invokes the call site's
  * current target with both arguments. A cached linkage failure is rethrown on every call.
  */
 private static String datePatternString ( int arg0, long arg1 )
 {
  CallSiteLink link = CallSiteLink.cells.get(0);
  if ( link == null ) {{
   try {
    Object linked = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
    link = CallSiteLink.keep(0, linked, null);
   } catch (LinkageError e) {
    link = CallSiteLink.keep(0, null, e);
   }
  }}
  try
  {
   CallSite callSite = (CallSite)link.get();
   MethodHandle mh = callSite.getTarget();
   return (String)mh.invokeExact(arg0, arg1); 
  }
  catch(Throwable t)
  {
   throw CallSiteLink.pass(t);
  }
 }
 /**
  * Same scheme as datePatternString, on cell 2.
  */
 private static String envNameString ( int arg0, long arg1 )
 {
  CallSiteLink link = CallSiteLink.cells.get(2);
  if ( link == null ) {{
   try {
    Object linked = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
    link = CallSiteLink.keep(2, linked, null);
   } catch (LinkageError e) {
    link = CallSiteLink.keep(2, null, e);
   }
  }}
  try
  {
   CallSite callSite = (CallSite)link.get();
   MethodHandle mh = callSite.getTarget();
   return (String)mh.invokeExact(arg0, arg1); 
  }
  catch(Throwable t)
  {
   throw CallSiteLink.pass(t);
  }
 }
 /**
  * Same scheme as datePatternString, on cell 3.
  */
 private static String dirNameString ( int arg0, long arg1 )
 {
  CallSiteLink link = CallSiteLink.cells.get(3);
  if ( link == null ) {{
   try {
    Object linked = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
    link = CallSiteLink.keep(3, linked, null);
   } catch (LinkageError e) {
    link = CallSiteLink.keep(3, null, e);
   }
  }}
  try
  {
   CallSite callSite = (CallSite)link.get();
   MethodHandle mh = callSite.getTarget();
   return (String)mh.invokeExact(arg0, arg1); 
  }
  catch(Throwable t)
  {
   throw CallSiteLink.pass(t);
  }
 }
 /**
  * Same scheme as datePatternString, on cell 4.
  */
 private static String fileNamePrefixString ( int arg0, long arg1 )
 {
  CallSiteLink link = CallSiteLink.cells.get(4);
  if ( link == null ) {{
   try {
    Object linked = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
    link = CallSiteLink.keep(4, linked, null);
   } catch (LinkageError e) {
    link = CallSiteLink.keep(4, null, e);
   }
  }}
  try
  {
   CallSite callSite = (CallSite)link.get();
   MethodHandle mh = callSite.getTarget();
   return (String)mh.invokeExact(arg0, arg1); 
  }
  catch(Throwable t)
  {
   throw CallSiteLink.pass(t);
  }
 }
 /**
  * Same scheme as datePatternString, on cell 5; the constructor replaces this text in the
  * timestamp.
  */
 private static String replaceTargetString ( int arg0, long arg1 )
 {
  CallSiteLink link = CallSiteLink.cells.get(5);
  if ( link == null ) {{
   try {
    Object linked = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
    link = CallSiteLink.keep(5, linked, null);
   } catch (LinkageError e) {
    link = CallSiteLink.keep(5, null, e);
   }
  }}
  try
  {
   CallSite callSite = (CallSite)link.get();
   MethodHandle mh = callSite.getTarget();
   return (String)mh.invokeExact(arg0, arg1); 
  }
  catch(Throwable t)
  {
   throw CallSiteLink.pass(t);
  }
 }
 /**
  * Same scheme as datePatternString, on cell 6; supplies the text that goes in place of the cell-5
  * text.
  */
 private static String replacementString ( int arg0, long arg1 )
 {
  CallSiteLink link = CallSiteLink.cells.get(6);
  if ( link == null ) {{
   try {
    Object linked = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
    link = CallSiteLink.keep(6, linked, null);
   } catch (LinkageError e) {
    link = CallSiteLink.keep(6, null, e);
   }
  }}
  try
  {
   CallSite callSite = (CallSite)link.get();
   MethodHandle mh = callSite.getTarget();
   return (String)mh.invokeExact(arg0, arg1); 
  }
  catch(Throwable t)
  {
   throw CallSiteLink.pass(t);
  }
 }
 /**
  * Same scheme as datePatternString, on cell 7.
  */
 private static String fileNameSuffixString ( int arg0, long arg1 )
 {
  CallSiteLink link = CallSiteLink.cells.get(7);
  if ( link == null ) {{
   try {
    Object linked = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
    link = CallSiteLink.keep(7, linked, null);
   } catch (LinkageError e) {
    link = CallSiteLink.keep(7, null, e);
   }
  }}
  try
  {
   CallSite callSite = (CallSite)link.get();
   MethodHandle mh = callSite.getTarget();
   return (String)mh.invokeExact(arg0, arg1); 
  }
  catch(Throwable t)
  {
   throw CallSiteLink.pass(t);
  }
 }
 /**
  * Same scheme as datePatternString, on cell 8.
  */
 private static String pathMessageString ( int arg0, long arg1 )
 {
  CallSiteLink link = CallSiteLink.cells.get(8);
  if ( link == null ) {{
   try {
    Object linked = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
    link = CallSiteLink.keep(8, linked, null);
   } catch (LinkageError e) {
    link = CallSiteLink.keep(8, null, e);
   }
  }}
  try
  {
   CallSite callSite = (CallSite)link.get();
   MethodHandle mh = callSite.getTarget();
   return (String)mh.invokeExact(arg0, arg1); 
  }
  catch(Throwable t)
  {
   throw CallSiteLink.pass(t);
  }
 }
 /**
  * Caches in cell 9 the handle that bootstrap binds into every new call site, or the failure to
  * find it.
  */
 private static MethodHandle invokeLinkedHandle ( )
 {
  CallSiteLink link = CallSiteLink.cells.get(9);
  if ( link == null ) {{
   try {
    MethodHandle init = MethodHandles.lookup().findStatic(FileLogger.class, "", invokeLinkedType());
    link = CallSiteLink.keep(9, init, null);
   } catch (ReflectiveOperationException e) {
    link = CallSiteLink.keep(9, null, CallSiteLink.failure(e));
   } catch (LinkageError e) {
    link = CallSiteLink.keep(9, null, e);
   }
  }}
  return (MethodHandle)link.get();
 }
 private static MethodType invokeLinkedType ( )
 {
  // Matches the parameter list of invokeLinked, whose result is Object so any call-site return
  // type can be adapted.
  final Class<?>[] parameters = { Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
  return MethodType.methodType(Object.class, parameters);
 }
 /**
  * Same scheme as datePatternString, on cell 10; called on every log line, though linking happens
  * only once.
  */
 private static String lineFormatString ( int arg0, long arg1 )
 {
  CallSiteLink link = CallSiteLink.cells.get(10);
  if ( link == null ) {{
   try {
    Object linked = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
    link = CallSiteLink.keep(10, linked, null);
   } catch (LinkageError e) {
    link = CallSiteLink.keep(10, null, e);
   }
  }}
  try
  {
   CallSite callSite = (CallSite)link.get();
   MethodHandle mh = callSite.getTarget();
   return (String)mh.invokeExact(arg0, arg1); 
  }
  catch(Throwable t)
  {
   throw CallSiteLink.pass(t);
  }
 }
}
