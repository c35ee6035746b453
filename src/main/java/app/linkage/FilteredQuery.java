/*
 * Filters toolbar slots by comparing each slot's model name with a string produced at run time,
 * and on a match replaces the filter's results with that slot's items. The string comes from
 * siteString, which builds and caches a call site whose first call runs a bootstrap that resolves
 * a field or method from a packed key and then rebinds the site to it. Packed keys become names
 * through decodeName, which fills the shared names and resolvedCache tables; loadClass,
 * resolveMethod and resolveField then replace the cached strings with the resolved Class, Method
 * or Field. CallLinkage cells hold each one-time lookup result or its failure.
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
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

class FilteredQuery extends Filter<ToolbarSlot>
{
  final Context2 context;
  /**
   * Last slot for which accept returned true; it is not cleared between calls, so filter keeps
   * using it until another slot matches.
   */
  ToolbarSlot match = null;

  FilteredQuery( Context2 qc, Class query )
  {
    super( query );
    this.context = qc;
  }

  @Override
  public boolean accept( ToolbarSlot slot )
  {
    boolean result = false;
    try
    {
      // The comparison string comes from the cached call site in siteString; the first accept call
      // also builds that site.
      result = (slot.getModel().getName().equals( siteString(4465, 295948299660230L) ));
      if( result )
      {
        match = slot;
      }
    }
    catch( RenderException e )
    {
      // unwrap returns its argument, so the same RenderException is rethrown unchanged.
      throw unwrap(e);
    }
    return result;
  }

  @Override
  public ArrayList<Component2> filter( Component2 model )
  {
    // Models that are not of the filter's type yield null rather than an empty list.
    if( getType().isInstance( model ) )
    {
      ArrayList<Component2> results = super.filter( model );
      try
      {
        // Without a recorded match the superclass result is returned as is; with one, a fresh copy
        // of the matched slot's items is returned instead, so callers may modify it.
        if( results == null || match == null ) return results;
        return new ArrayList<Component2>(match.getItems());
      }
      catch( RenderException e )
      {
        throw unwrap(e);
      }
    }
    return null;
  }

  /**
   * Parallel tables indexed by the top 18 bits of a packed key: resolvedCache first holds the
   * encoded string and is later overwritten with the resolved Class, Method or Field, while names
   * holds the decoded text.
   */
  private static final Object[]       resolvedCache    = new Object[5];
  private static final String[]       names           = new String[5];

  static
  {
    initNames();
  }

  // Decodes the packed entry once into the name table and returns its index.
  private static int decodeName( long compressedName )
  {
    // The top 18 bits select the table slot; for example, a key whose top bits equal 3 uses entry
    // 3.
    final int nameIndex = (int) (compressedName >>> (64 - 18));
    // Entries that are already decoded, including the one filled in initNames, are returned
    // without decoding again.
    if( names[nameIndex] != null ) return nameIndex;
    final Object cachedName = resolvedCache[nameIndex];
    // Entries already replaced by a resolved Class, Method or Field need no text and are left as
    // they are.
    if( !(cachedName instanceof String) ) return nameIndex;
    int decodeKey = 0;
    // Bits 42 to 47 pick one of 64 offsets from this table; the default branch covers the value
    // 63.
    switch( (int) (compressedName >>> 42 & 63) )
    {
      case 0 :
        decodeKey = 51;
        break;
      case 1 :
        decodeKey = 44;
        break;
      case 2 :
        decodeKey = 11;
        break;
      case 3 :
        decodeKey = 13;
        break;
      case 4 :
        decodeKey = 10;
        break;
      case 5 :
        decodeKey = 0;
        break;
      case 6 :
        decodeKey = 63;
        break;
      case 7 :
        decodeKey = 45;
        break;
      case 8 :
        decodeKey = 38;
        break;
      case 9 :
        decodeKey = 62;
        break;
      case 10 :
        decodeKey = 46;
        break;
      case 11 :
        decodeKey = 55;
        break;
      case 12 :
        decodeKey = 60;
        break;
      case 13 :
        decodeKey = 2;
        break;
      case 14 :
        decodeKey = 14;
        break;
      case 15 :
        decodeKey = 37;
        break;
      case 16 :
        decodeKey = 49;
        break;
      case 17 :
        decodeKey = 5;
        break;
      case 18 :
        decodeKey = 24;
        break;
      case 19 :
        decodeKey = 31;
        break;
      case 20 :
        decodeKey = 9;
        break;
      case 21 :
        decodeKey = 23;
        break;
      case 22 :
        decodeKey = 54;
        break;
      case 23 :
        decodeKey = 21;
        break;
      case 24 :
        decodeKey = 41;
        break;
      case 25 :
        decodeKey = 53;
        break;
      case 26 :
        decodeKey = 22;
        break;
      case 27 :
        decodeKey = 47;
        break;
      case 28 :
        decodeKey = 6;
        break;
      case 29 :
        decodeKey = 57;
        break;
      case 30 :
        decodeKey = 61;
        break;
      case 31 :
        decodeKey = 34;
        break;
      case 32 :
        decodeKey = 27;
        break;
      case 33 :
        decodeKey = 8;
        break;
      case 34 :
        decodeKey = 20;
        break;
      case 35 :
        decodeKey = 42;
        break;
      case 36 :
        decodeKey = 18;
        break;
      case 37 :
        decodeKey = 17;
        break;
      case 38 :
        decodeKey = 29;
        break;
      case 39 :
        decodeKey = 19;
        break;
      case 40 :
        decodeKey = 16;
        break;
      case 41 :
        decodeKey = 48;
        break;
      case 42 :
        decodeKey = 36;
        break;
      case 43 :
        decodeKey = 58;
        break;
      case 44 :
        decodeKey = 40;
        break;
      case 45 :
        decodeKey = 59;
        break;
      case 46 :
        decodeKey = 43;
        break;
      case 47 :
        decodeKey = 1;
        break;
      case 48 :
        decodeKey = 4;
        break;
      case 49 :
        decodeKey = 32;
        break;
      case 50 :
        decodeKey = 7;
        break;
      case 51 :
        decodeKey = 28;
        break;
      case 52 :
        decodeKey = 50;
        break;
      case 53 :
        decodeKey = 3;
        break;
      case 54 :
        decodeKey = 12;
        break;
      case 55 :
        decodeKey = 26;
        break;
      case 56 :
        decodeKey = 52;
        break;
      case 57 :
        decodeKey = 39;
        break;
      case 58 :
        decodeKey = 25;
        break;
      case 59 :
        decodeKey = 56;
        break;
      case 60 :
        decodeKey = 33;
        break;
      case 61 :
        decodeKey = 35;
        break;
      case 62 :
        decodeKey = 15;
        break;
      default :
        decodeKey = 30;
        break;
    }
    // Bits 0 to 41 hold six 7-bit groups, highest first; each group minus the offset, wrapped into
    // 0..127, becomes one XOR value. For example, a group of 5 with offset 10 gives -5 + 128 =
    // 123.
    int[] decodeKeys = new int[6];
    for( int i = 0; i < 6; i++ )
    {
      final int d = (int) (compressedName >>> (7 * (5 - i)) & 0x7Fl) - decodeKey;
      decodeKeys[i] = d >= 0
          ? d
          : d + 128;
    }
    final char[] chars = ((String) cachedName).toCharArray();
    for( int i = 0; i < chars.length; ++i )
    {
      // The six values repeat across the text, so character 7 uses value 1.
      final int x = decodeKeys[i % decodeKeys.length];
      // A zero XOR value stops decoding and leaves the remaining characters unchanged.
      if( x == 0 )
      {
        break;
      }
      else
      {
        chars[i] ^= x;
      }
    }
    // Decoded text is stored by index, while resolvedCache keeps the encoded string until a
    // resolver replaces it.
    names[nameIndex] = new String( chars );
    return nameIndex;
  }

  private static void initNames()
  {
    // Entry 1 is pre-resolved: its names slot is filled so decodeName skips it, and loadClass
    // returns int.class straight from resolvedCache.
    resolvedCache[0] = "\fPT";
    resolvedCache[1] = int.class;
    names[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }

  /**
   * Holds one lazily computed value or the LinkageError raised while computing it, so a failed
   * lookup fails the same way on every later use.
   */
  private static final class CallLinkage {
    /**
     * Cell 0 holds the handle for bootstrapMethod, cell 1 the call site for siteString and cell 2
     * the handle for siteBootstrap.
     */
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    CallLinkage(Object v, LinkageError e) {
      value = v;
      error = e;
    }

    static CallLinkage keep(int cell, Object result, LinkageError failure) {
      // compareAndSet keeps only the first entry stored in a cell; a thread that loses the race
      // gets the winner's entry back, so all callers share one outcome.
      cells.compareAndSet(cell, null, new CallLinkage(result, failure));
      return cells.get(cell);
    }

    Object get() {
      // A stored failure is rethrown on every access instead of the lookup being retried.
      if (error != null) throw error;
      return value;
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap must take at least two arguments with a Lookup first; otherwise
        // BootstrapMethodError is thrown.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // args[2] is treated as the expected Class, and the identity handle casts the bootstrap
        // result to it.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        // The new site's target type must equal args[2], the requested MethodType; this
        // WrongMethodTypeException, like the ClassCastException above, is wrapped in
        // BootstrapMethodError below.
        if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is; otherwise the exception type picks the error, with
      // IncompatibleClassChangeError for any type not matched by the checks below.
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError link = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) link = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) link = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) link = new NoSuchFieldError(e.getMessage());
      // The cause points at the original cause when there is one, else at the reflective exception
      // itself.
      link.initCause(e.getCause() == null ? e : e.getCause());
      return link;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast to T lets a checked throwable be rethrown without a throws clause; the
      // return type only lets callers write throw pass(t).
      throw (T) t;
    }
  }

  private static RenderException unwrap(RenderException e) {
    return e;
  }

  /**
   * Depth-first search of an interface and its superinterfaces for a declared method with this
   * exact name, return type and parameter types; returns the first one found, or null.
   */
  private static Method findMethodInHierarchy( Class clazz, String name,
      Class returnType, int paramCnt, Class[] paramTypes)
  {
    Method found = findDeclaredMethod( clazz, name, returnType, paramCnt, paramTypes );
    if( found != null ) return found;

    Class[] ifcs = clazz.getInterfaces();
    if( ifcs != null)
    {
      for( int i = 0; i < ifcs.length; i++)
      {
        found = findMethodInHierarchy( ifcs[i], name, returnType, paramCnt, paramTypes);
        if( found != null ) return found;
      }
    }

    return null;
  }

  /**
   * Turns a packed key into a Method; the result replaces the string in resolvedCache, so later
   * calls with the same key return it directly.
   */
  private static Method resolveMethod( long compressedName )
  {
    final int nameIndex = decodeName( compressedName );
    final Object cachedName = resolvedCache[nameIndex];
    if( cachedName instanceof  String)
    {
      // declaring class, method name, parameter types and return type, each ended by '\b'
      String descriptor = names[nameIndex];
      int csi = descriptor.indexOf( 8 ); // declaring class
      // The class part is a base-36 number that is itself a packed key, decoded and resolved by
      // loadClass.
      Class clazz = loadClass( Long.parseLong( descriptor.substring( 0, csi ), Character.MAX_RADIX ) );
      csi += 1;
      int msi = descriptor.indexOf( 8, csi ); // method name
      String name = descriptor.substring( csi, msi );
      // Counts the separators after the method name, which equals the number of type entries. A
      // descriptor with types A, B and R after the name gives paramCnt 3: two parameters and
      // return type R.
      int paramCnt = -1;
      int start = msi;
      do
      {
        paramCnt++;
        start++;
      }
      while( (start = descriptor.indexOf( 8, start)) > -1);
      Class[] paramTypes = new Class[paramCnt-1];
      Method found = null;
      Class returnType = null;
      int start2 = msi+1;
      // Each type entry is another base-36 key resolved through loadClass; after the loop
      // returnType holds the last one.
      for( int i = 0; i < paramCnt; i++)
      {
        int pInd = descriptor.indexOf( 8, start2);
        String type = descriptor.substring( start2, pInd );
        returnType = loadClass( Long.parseLong( type, Character.MAX_RADIX) );
        if( i < paramCnt-1 ) paramTypes[i] = returnType; // the last entry is the return type
        start2 = pInd+1;
      }

      // First pass walks the superclass chain looking for a declared method; a class whose
      // superclass is null ends the walk after the class for the fixed key is loaded.
      Class curClass = clazz;
      while( true)
      {
        found = findDeclaredMethod( curClass, name, returnType, paramCnt-1, paramTypes );
        if( found != null )
        {
          resolvedCache[nameIndex] = found;
          return found;
        }

        if( curClass.getName().equals("java.lang.Object")) break;
        else
        {
          curClass = curClass.getSuperclass();
          if( curClass == null)
          {
            loadClass( 230026188555396L );
            break;
          }
        }
      }

      // Second pass searches the interfaces of each class in the chain, depth first; when the
      // superclass is null, the walk continues from the class loaded for the fixed key.
      curClass = clazz;
      while( true)
      {
        Class[] ifcs = null;
        if( (ifcs = curClass.getInterfaces()) != null)
        {
          for( int i = 0; i < ifcs.length; i++)
          {
            found = findMethodInHierarchy( ifcs[i], name, returnType, paramCnt-1, paramTypes);
            if( found != null )
            {
              resolvedCache[nameIndex] = found;
              return found;
            }
          }
        }

        if( curClass.getName().equals("java.lang.Object")) break;
        else
        {
          curClass = curClass.getSuperclass();
          if( curClass == null)
          {
            curClass =  loadClass( 230026188555396L );
          }
        }
      }

      // Neither pass found a match: the message lists the class, return type, name and parameter
      // types, as in "in C R m(A, B)".
      StringBuffer errmsg = new StringBuffer();
      errmsg.append( "NoSuchMethodException in ").append( clazz.getName())
            .append(' ').append( returnType.getName())
            .append(' ').append( name).append('(');
      // The separator is added only between names, so one parameter gives no trailing comma.
      for( int i = 0; i< paramCnt-1; )
      {
        errmsg.append( paramTypes[i].getName());
        if( ++i < paramCnt-1 ) errmsg.append( ", ");
      }
      errmsg.append( ')');
      throw new RuntimeException( errmsg.toString());
    }

    // A non-string entry was resolved earlier and is cast back to Method.
    return (Method) cachedName;
  }

  private static MethodHandle findTarget( MethodHandles.Lookup l,
                                MutableCallSite ms,
                                String name,
                                MethodType mt,
                                long compressedName )
  {
    // the first character of the call name selects the kind of member access
    final char kind = name.charAt( 0 );

    MethodHandle mh = null;

    Field f = null;
    Method m = null;
    try
    {
      // 'e' and 'ó' give instance getter and setter, 'ç' and 'á' their static forms; any other
      // character resolves a method, bound with findVirtual for 'Q', findStatic for 'k' and
      // otherwise findSpecial with the declaring class as caller.
      switch( kind )
      {
        case 'e' :
        case 'ó' :
        case 'ç' :
        case 'á' :
          f = resolveField( compressedName );
          Class clazz = f.getDeclaringClass();
          String memberName = f.getName();
          Class returnType = f.getType();
          switch( kind )
          {
            case 'e' :
              mh = l.findGetter( clazz, memberName, returnType );
              break;
            case 'ó' :
              mh = l.findSetter( clazz, memberName, returnType );
              break;
            case 'ç' :
              mh = l.findStaticGetter( clazz, memberName, returnType );
              break;
            default :
              mh = l.findStaticSetter( clazz, memberName, returnType );
              break;
          }
          break;
        default :
          m = resolveMethod( compressedName );
          clazz = m.getDeclaringClass();
          memberName = m.getName();
          MethodType methodType = MethodType.methodType( m.getReturnType(), m.getParameterTypes() );
          switch( kind )
          {
            case 'Q' :
              mh = l.findVirtual( clazz, memberName, methodType );
              break;
            case 'k' :
              mh = l.findStatic( clazz, memberName, methodType );
              break;
            default :
              mh = l.findSpecial( clazz, memberName, methodType, clazz );
              break;
          }
          break;
      }
      // Call sites pass the packed key as a trailing long, and dropArguments makes the target
      // accept and ignore it; a getter (Obj)T becomes (Obj, long)T. The call type must therefore
      // equal the member's type plus that long.
      return MethodHandles.dropArguments( mh, mt.parameterCount()-1, long.class );
    }
    catch( Exception lve )
    {
      // Reflection and lookup failures are rethrown as RuntimeException naming the exception class
      // and the member resolved before the failure, or null if there was none.
      StringBuilder sb = new StringBuilder();
      sb.append( lve.getClass().getName() ).append( " : " )
        .append( f != null ? f.toString() : m != null ? m.toString() : " null " ).append( " : " )
        .append( lve.toString() );
      throw new RuntimeException( sb.toString() );
    }
  }

  /**
   * Resolves a packed key to a Class by its decoded name with Class.forName and caches the Class
   * in resolvedCache; any failure becomes a RuntimeException carrying the original exception's
   * text.
   */
  private static Class loadClass( long compressedName )
  {
    int nameIndex = decodeName( compressedName );
    Object cache = resolvedCache[nameIndex];
    Class clazz = null;
    try
    {
      if( cache instanceof String)
      {
        clazz = Class.forName( names[nameIndex] );
        resolvedCache[nameIndex] = clazz;
        return clazz;
      }
    }
    catch( Exception cnfe )
    {
      throw new RuntimeException( cnfe.toString() );
    }
    // Non-string entries are already Class objects, set either here or in initNames.
    clazz = (Class) cache;
    return clazz;
  }

  /**
   * Depth-first search of an interface and its superinterfaces for a declared field with this
   * exact name and type.
   */
  private static Field findFieldInHierarchy( Class clazz, String name, Class returnType )
  {
    Field f = findDeclaredField( clazz, name, returnType );
    if( f != null ) return f;
    Class[] ifcs = clazz.getInterfaces();
    if( ifcs != null )
    {
      for( int i = 0; i < ifcs.length; i++ )
      {
        f = findFieldInHierarchy( ifcs[i], name, returnType );
        if( f != null ) return f;
      }
    }
    return null;
  }

  /**
   * Like resolveMethod but for fields: each class in the superclass chain is checked for a
   * declared field and then for its interfaces before the walk moves up, and the Field found is
   * cached.
   */
  private static Field resolveField( long compressedName )
  {
    final int nameIndex = decodeName( compressedName );
    final Object cachedName = resolvedCache[nameIndex];
    if( cachedName instanceof String)
    {
      // declaring class, field name and field type, separated by '\b'
      String descriptor = names[nameIndex];
      int csi = descriptor.indexOf( 8 );
      Class clazz = loadClass( Long.parseLong( descriptor.substring( 0, csi ), Character.MAX_RADIX ) );
      csi += 1;
      int msi = descriptor.indexOf( 8, csi );
      String name = descriptor.substring( csi, msi );
      // Everything after the second separator is the type key, so a field descriptor has no
      // trailing separator.
      String type = descriptor.substring( msi + 1 );
      Class returnType = loadClass( Long.parseLong( type, Character.MAX_RADIX ) );
      Class curClass = clazz;
      while( true )
      {
        Field f = findDeclaredField( curClass, name, returnType );
        if( f != null )
        {
          resolvedCache[nameIndex] = f;
          return f;
        }
        Class[] ifcs = null;
        if( (ifcs = curClass.getInterfaces()) != null )
        {
          for( int i = 0; i < ifcs.length; i++ )
          {
            f = findFieldInHierarchy( ifcs[i], name, returnType );
            if( f != null )
            {
              resolvedCache[nameIndex] = f;
              return f;
            }
          }
        }
        if( curClass.getName().equals( "java.lang.Object" ) ) break;
        else
        {
          curClass = curClass.getSuperclass();
          if( curClass == null )
          {
            curClass =  loadClass( 230026188555396L );
          }
        }
      }
      // The message names the class, the field type and the field name.
      StringBuffer errmsg = new StringBuffer();
      errmsg.append( "NoSuchFieldException in " ).append( clazz.getName() )
            .append( ' ' ).append( returnType.getName() ).append( ' ' ).append( name );
      throw new RuntimeException( errmsg.toString() );
    }
    else
    {
      return (Field) cachedName;
    }
  }

  /**
   * Matches exactly: return and parameter types are compared with ==, so a subtype or a boxed type
   * does not match.
   */
  private static Method findDeclaredMethod( Class clazz, String name,
                                         Class returnType, int paramCnt, Class[] paramTypes )
  {
    final Method[] ms = clazz.getDeclaredMethods();
    for( int i = 0; i < ms.length; i++ )
    {
      if( ms[i].getName().equals( name ) &&
          ms[i].getReturnType() == returnType )
      {
        Class[] params = ms[i].getParameterTypes();
        if( params.length == paramCnt )
        {
          int j;
          for( j = 0; j < paramCnt; j++ )
          {
            if( params[j] != paramTypes[j] )
            {
              break;
            }
          }
          // j reaches paramCnt only when every parameter type matched.
          if( j == paramCnt ) return ms[i];
        }
      }
    }
    return null;
  }

  /**
   * Returns the first declared field with this name whose type is exactly returnType.
   */
  private static Field findDeclaredField( Class clazz, String name, Class returnType )
  {
    final Field[] fs = clazz.getDeclaredFields();
    for( int i = 0; i < fs.length; i++ )
    {
      if( fs[i].getName().equals( name ) && fs[i].getType() == returnType )
        return fs[i];
    }
    return null;
  }

  /**
   * Looks up a static method of this class with the bootstrapType signature just once, caching
   * either the handle or the failure in cell 0.
   */
  private static java.lang.invoke.MethodHandle bootstrapMethod()
  {
    CallLinkage local = CallLinkage.cells.get(0);
    if (local == null) {
      try {
        local = CallLinkage.keep(0,
            java.lang.invoke.MethodHandles.lookup().findStatic(FilteredQuery.class, (""), bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        local = CallLinkage.keep(0, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        local = CallLinkage.keep(0, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) local.get();
  }

  /**
   * Signature of a bootstrap that takes Lookup, MutableCallSite, call name, call type and the
   * boxed call arguments and returns Object; it matches bootstrapHandle.
   */
  private static java.lang.invoke.MethodType bootstrapType()
  {
    Class<?>[] types = new Class<?>[]
      { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class,
          java.lang.invoke.MethodType.class, Object[].class };
    return java.lang.invoke.MethodType.methodType( Object.class, types );
  }

  /**
   * Runs on a site's first call. The packed key is the last argument; the resolved target is cast
   * to the call type and installed in the site, then invoked with the collected arguments so that
   * this first call also returns a result.
   */
  private static Object bootstrapHandle( java.lang.invoke.MethodHandles.Lookup lookup,
      java.lang.invoke.MutableCallSite mutableCallSite, String typeName, java.lang.invoke.MethodType methodType,
      Object[] args )
  {
    try
    {
      long compressedName = ((Long) args[args.length - 1]).longValue();
      java.lang.invoke.MethodHandle target = findTarget( lookup, mutableCallSite, typeName, methodType,
          compressedName );
      mutableCallSite.setTarget( java.lang.invoke.MethodHandles.explicitCastArguments( target, methodType ) );
      // asSpreader spreads the array back into the target's parameters, including the trailing
      // key, which the target drops.
      java.lang.invoke.MethodHandle boxedTarget = target.asSpreader( Object[].class, args.length );
      return boxedTarget.invoke( args );
    }
    catch( Throwable e )
    {
      // rethrowUnchecked rethrows the same throwable, whether it is checked or not.
      throw rethrowUnchecked( e );
    }
  }

  private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable e ) throws T
  {
    throw (T) e;
  }

  /**
   * Creates a mutable site whose first target is the bootstrap with lookup, site, name and type
   * bound in, so the first call runs through the bootstrap and later calls reach the installed
   * target directly.
   */
  private static CallSite bootstrapCallSite( java.lang.invoke.MethodHandles.Lookup lookup, String typeName,
      java.lang.invoke.MethodType methodType )
  {
    java.lang.invoke.MutableCallSite mutableCallSite = new java.lang.invoke.MutableCallSite( methodType );
    try
    {
      java.lang.invoke.MethodHandle boxedBootstrap;
      java.lang.invoke.MethodHandle bootstrap = bootstrapMethod();
      bootstrap = java.lang.invoke.MethodHandles.insertArguments( bootstrap, 0, lookup, mutableCallSite, typeName,
          methodType );
      // asCollector gathers all call arguments into one Object[], and explicitCastArguments adapts
      // the handle to the call type.
      bootstrap = bootstrap.asCollector( Object[].class, methodType.parameterCount() );
      boxedBootstrap = java.lang.invoke.MethodHandles.explicitCastArguments( bootstrap, methodType );
      mutableCallSite.setTarget( boxedBootstrap );
      return mutableCallSite;
    }
    catch( Exception e )
    {
      throw new RuntimeException( new StringBuilder().append( "" ).append( " : " ).append( typeName ).append( " : " )
          .append( methodType.toString() ).toString(), e );
    }
  }

  /**
   * Produces the comparison string through a call site of type (int, long)String that is built on
   * first use from siteBootstrap and cached in cell 1; invokeExact requires exactly that type.
   */
  private static String siteString(int f, long pv) {
    CallLinkage committed = CallLinkage.cells.get(1);
    if (committed == null) {
      try {
        // site checks that the new site's target type equals siteStringType before the site is
        // stored.
        committed = CallLinkage.keep(1, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), (""), siteStringType()), null);
      } catch (LinkageError e) {
        committed = CallLinkage.keep(1, null, e);
      }
    }
    try {
      return (String) ((CallSite) committed.get()).getTarget().invokeExact(f, pv);
    } catch (Throwable rethrow) {
      // Any failure of the target propagates unchanged through pass.
      throw CallLinkage.pass(rethrow);
    }
  }

  /**
   * Looks up a static method of this class with the siteBootstrapType signature just once, caching
   * either the handle or the failure in cell 2.
   */
  private static MethodHandle siteBootstrap() {
    CallLinkage committed = CallLinkage.cells.get(2);
    if (committed == null) {
      try {
        committed = CallLinkage.keep(2,
            MethodHandles.lookup().findStatic(FilteredQuery.class, (""), siteBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        committed = CallLinkage.keep(2, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        committed = CallLinkage.keep(2, null, e);
      }
    }
    return (MethodHandle) committed.get();
  }

  /**
   * Matches bootstrapCallSite: a Lookup, a name and a type in, a CallSite out.
   */
  private static MethodType siteBootstrapType() {
    Class<?>[] types = new Class<?>[]
      { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType siteStringType() {
    Class<?>[] types = new Class<?>[]
      { int.class, long.class };
    return MethodType.methodType(String.class, types);
  }
}
