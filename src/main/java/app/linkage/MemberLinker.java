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

// Resolves fields and methods for dynamically linked call sites.
public class MemberLinker extends BaseLinker
{
  private final ReflectiveInvoker3 equivalence;

  public MemberLinker()
  {
    super(Constants.TARGET_TYPE);

    equivalence = methodLink( invokeLinked( 2946, 325944221086686L ), true, boolean.class, new Class[]{ Constants.TARGET_TYPE } );
  }


  private static String invokeLinked( final int arity, final long operator )
  {
    Linkage link = Linkage.cells.get( 0 );

    if ( link == null ) try
    {
      link = Linkage.keep( 0, Linkage.site( getBootstrap(), MethodHandles.lookup(), "", siteType() ), null );
    }
    catch ( LinkageError problem )
    {
      link = Linkage.keep( 0, null, problem );
    }

    try
    {
      return (String) ((CallSite) link.get()).getTarget().invokeExact( arity, operator );
    }
    catch ( Throwable error )
    {
      throw Linkage.pass( error );
    }
  }


  private static MethodHandle getBootstrap()
  {
    Linkage link = Linkage.cells.get( 1 );

    if ( link == null ) try
    {
      link = Linkage.keep( 1, MethodHandles.lookup().findStatic( MemberLinker.class, "", lookupType() ), null );
    }
    catch ( ReflectiveOperationException error )
    {
      link = Linkage.keep( 1, null, Linkage.failure( error ) );
    }
    catch ( LinkageError error )
    {
      link = Linkage.keep( 1, null, error );
    }

    return (MethodHandle) link.get();
  }


  private static MethodType lookupType()
  {
    final Class<?>[] parameters = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };

    return MethodType.methodType( CallSite.class, parameters );
  }


  private static MethodType siteType()
  {
    final Class<?>[] parameters = { int.class, long.class };

    return MethodType.methodType( String.class, parameters );
  }


  private static MethodHandle getCollector()
  {
    Linkage link = Linkage.cells.get( 2 );

    if ( link == null ) try
    {
      link = Linkage.keep( 2, MethodHandles.lookup().findStatic( MemberLinker.class, "", collectorType() ), null );
    }
    catch ( ReflectiveOperationException error )
    {
      link = Linkage.keep( 2, null, Linkage.failure( error ) );
    }
    catch ( LinkageError error )
    {
      link = Linkage.keep( 2, null, error );
    }

    return (MethodHandle) link.get();
  }


  private static MethodType collectorType()
  {
    final Class<?>[] parameters = {
      MethodHandles.Lookup.class,
      MutableCallSite.class,
      String.class,
      MethodType.class,
      Object[].class
    };

    return MethodType.methodType( Object.class, parameters );
  }


  private static <T extends Throwable> RuntimeException rethrow( final Throwable error ) throws T
  {
    throw (T) error;
  }


  private static final class Linkage
  {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>( 3 );

    final Object value;
    final LinkageError error;

    Linkage( final Object value, final LinkageError error )
    {
      this.value = value;
      this.error = error;
    }


    static Linkage keep( final int slot, final Object value, final LinkageError error )
    {
      cells.compareAndSet( slot, null, new Linkage( value, error ) );

      return cells.get( slot );
    }


    Object get()
    {
      if ( error != null )
      {
        throw error;
      }

      return value;
    }


    static Object site( final MethodHandle bootstrap, final Object... arguments )
    {
      try
      {
        final Object site = bootstrap.invokeWithArguments( arguments );

        if ( !( site instanceof CallSite ) )
        {
          throw new ClassCastException();
        }

        if ( !(( (CallSite) site ).getTarget().type().equals( arguments[ 2 ] )) )
        {
          throw new WrongMethodTypeException();
        }

        return site;
      }
      catch ( Error problem )
      {
        throw problem;
      }
      catch ( Throwable problem )
      {
        throw new BootstrapMethodError( problem );
      }
    }


    static Object constant( final MethodHandle bootstrap, final Object... arguments )
    {
      try
      {
        if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class )
        {
          throw new BootstrapMethodError();
        }

        final MethodHandle identity = MethodHandles.identity( (Class<?>) arguments[ 2 ] );
        final Object value = bootstrap.invokeWithArguments( arguments );

        return identity.invoke( value );
      }
      catch ( Error problem )
      {
        throw problem;
      }
      catch ( Throwable problem )
      {
        throw new BootstrapMethodError( problem );
      }
    }


    static LinkageError failure( final ReflectiveOperationException error )
    {
      if ( error.getCause() instanceof LinkageError )
      {
        return (LinkageError) error.getCause();
      }

      LinkageError problem = new IncompatibleClassChangeError( error.getMessage() );

      if ( error instanceof IllegalAccessException )
      {
        problem = new IllegalAccessError( error.getMessage() );
      }

      if ( error instanceof NoSuchMethodException )
      {
        problem = new NoSuchMethodError( error.getMessage() );
      }

      if ( error instanceof NoSuchFieldException )
      {
        problem = new NoSuchFieldError( error.getMessage() );
      }

      problem.initCause( error.getCause() == null ? error : error.getCause() );

      return problem;
    }


    static <T extends Throwable> RuntimeException pass( final Throwable error ) throws T
    {
      throw (T) error;
    }
  }


  private static final Object[] resolved = new Object[ 5 ];
  private static final String[] names = new String[ 5 ];
  static
  {
    initTables();
  }


  private static void initTables()
  {
    resolved[ 0 ] = "";
    resolved[ 1 ] = int.class;
    names[ 1 ] = "java/lang/Integer";
    resolved[ 2 ] = "";
    resolved[ 3 ] = "";
    resolved[ 4 ] = "";
  }


  private static Field resolveField( final long ref )
  {
    final int slot = decodeSlot( ref );
    final Object raw = resolved[ slot ];

    if ( raw instanceof String )
    {
      final String model = names[ slot ];
      final int zero = 0;
      int bar = model.indexOf( '\u0008' );

      final Class<?> source = resolveClass( Long.parseLong( model.substring( zero, bar ), 36 ) );
      final int from = bar +1;
      bar = model.indexOf( '\u0008', from );
      final String name = model.substring( from, bar );
      final Class<?> type = resolveClass( Long.parseLong( model.substring( bar +1 ), 36 ) );

      Class<?> search = source;

      Field found;
      Class<?>[] inherited;

      while ( true )
      {
        found = findDeclaredField( search, name, type );

        if ( found != null )
          break;

        inherited = search.getInterfaces();

        if ( inherited != null )
        {
          for ( int i = 0; i < inherited.length; i++ )
          {
            found = findFieldRecursive( inherited[ i ], name, type );

            if (found != null)
            {
              break;
            }
          }

          if ( found != null )
          {
            break;
          }
        }

        if (search.getName().equals( "java.lang.Object" ))
        {
          final StringBuffer builder = new StringBuffer();
          builder.append("NoSuchFieldException in ").append( source.getName() ).append(' ').append( type.getName() ).append( ' ' ).append( name );

          throw new RuntimeException( builder.toString() );
        }

        search = search.getSuperclass();

        if (search == null)
        {
          search = resolveClass( 241852104857786L );
        }
      }

      resolved[ slot ] = found;
    }

    return (Field) resolved[ slot ];
  }


  private static Field findDeclaredField( final Class<?> scope, final String name, final Class<?> type )
  {
    final Field[] fields = scope.getDeclaredFields();
    int i = 0;
    Field field;

    while ( i < fields.length )
    {
      field = fields[ i ];

      if (field.getName().equals( name ))
      {
        if ( field.getType() == type )
        {
          return field;
        }
      }

      i++;
    }

    return null;
  }


  private static Field findFieldRecursive( final Class<?> scope, final String name, final Class<?> type )
  {
    Field found = findDeclaredField( scope, name, type );

    if ( found != null )
      return found;

    Class[] inherited = scope.getInterfaces();

    if ( inherited != null )
    {
      for ( int i = 0; i < inherited.length; i++ )
      {
        found = findFieldRecursive( inherited[ i ], name, type );

        if (found != null)
        {
          return found;
        }
      }
    }

    return null;
  }


  private static CallSite bootstrap( final MethodHandles.Lookup caller, final String site, final MethodType type )
  {
    final MutableCallSite builder = new MutableCallSite( type );

    try
    {
      MethodHandle gateway = getCollector();
      gateway = gateway.asCollector( Object[].class, type.parameterCount() );
      gateway = MethodHandles.insertArguments( gateway, 0, caller, builder, site, type );
      gateway = MethodHandles.explicitCastArguments( gateway, type );
      builder.setTarget( gateway );
    }
    catch ( Exception setupException )
    {
      final StringBuilder builder2 = new StringBuilder();
      builder2.append( "" ).append(" : ").append( site ).append(" : ").append( type.toString() );

      throw new RuntimeException( builder2.toString(), setupException );
    }

    return builder;
  }


  private static Method findDeclaredMethod( final Class<?> scope, final String name, final Class<?> arity, final int size, final Class<?>[] types )
  {
    final Method[] methods = scope.getDeclaredMethods();
    int i = 0;
    Method method;
    Class<?>[] tests;
    int p;

    while ( i < methods.length )
    {
      method = methods[ i ];

      if ( method.getName().equals( name ) )
      {
        if ( method.getReturnType() == arity )
        {
          tests = method.getParameterTypes();

          if ( tests.length == size )
          {
            p = 0;
            while ( p < size )
            {
              if ( tests[ p ] != types[ p ] )
              {
                break;
              }

              p++;
            }

            if ( p == size )
            {
              return method;
            }
          }
        }
      }

      i++;
    }

    return null;
  }


  private static Method findMethodRecursive( final Class<?> scope, final String name, final Class<?> arity, final int size, final Class<?>[] types )
  {
    Method found = findDeclaredMethod( scope, name, arity, size, types );

    if ( found != null )
      return found;

    Class<?>[] inherited = scope.getInterfaces();

    if ( inherited != null )
    {
      for ( int i = 0; i < inherited.length; i++ )
      {
        found = findMethodRecursive( inherited[ i ], name, arity, size, types );

        if (found != null)
        {
          return found;
        }
      }
    }

    return null;
  }


  private static Method resolveMethod( final long ref )
  {
    final int slot = decodeSlot( ref );
    final Object raw = resolved[ slot ];

    if ( raw instanceof String )
    {
      final String model = names[ slot ];
      final int zero = 0;
      int bar = model.indexOf( '\u0008' );

      final Class<?> source = resolveClass( Long.parseLong( model.substring( zero, bar ), 36 ) );
      int from = bar +1;
      bar = model.indexOf( '\u0008', from );
      final String name = model.substring( from, bar );

      Class<?> type = null;
      int parameters = -1;
      int scan = bar;
      do
      {
        parameters++;
        scan++;
      }
      while ( ( scan = model.indexOf( '\u0008', scan ) ) > -1 );

      Class<?>[] types = new Class[ parameters -1 ];

      from = bar +1;

      // The last encoded class is the return type, the ones before it the parameter types.
      for ( int p = 0; p < parameters; p++ )
      {
        bar = model.indexOf( '\u0008', from );
        type = resolveClass( Long.parseLong( model.substring( from, bar ), 36 ) );

        if ( p < types.length )
        {
          types[ p ] = type;
        }

        from = bar +1;
      }

      Class<?> search = source;
      Method found;
      Class<?>[] inherited;

      while ( true )
      {
        found = findDeclaredMethod( search, name, type, types.length, types );

        if ( found != null )
        {
          resolved[ slot ] = found;
          return found;
        }

        if (search.getName().equals( "java.lang.Object" ))
        {
          search = null;
          break;
        }

        search = search.getSuperclass();

        if (search == null)
        {
          search = resolveClass( 241852104857786L );
          break;
        }
      }

      search = source;

      while ( true )
      {
        inherited = search.getInterfaces();

        if ( inherited != null )
        {
          for ( int i = 0; i < inherited.length; i++ )
          {
            found = findMethodRecursive( inherited[ i ], name, type, types.length, types );

            if (found != null)
            {
              break;
            }
          }

          if ( found != null )
          {
            break;
          }
        }

        if (search.getName().equals( "java.lang.Object" ))
        {
          final StringBuffer builder = new StringBuffer();
          builder.append("NoSuchMethodException in ").append( source.getName() ).append(' ').append( type.getName() ).append( ' ' ).append( name ).append( '(' );
          int p = 0;
          while ( p < types.length )
          {
            builder.append( types[ p ].getName() );

            if ( ++p < types.length )
            {
              builder.append( ", " );
            }
          }
          builder.append( ')' );

          throw new RuntimeException( builder.toString() );
        }

        search = search.getSuperclass();

        if (search == null)
        {
          search = resolveClass( 241852104857786L );
        }
      }

      resolved[ slot ] = found;
    }

    return (Method) resolved[ slot ];
  }


  private boolean equivalent( final Object expected, final Object candidate )
  {
    return equivalence.invokeBoolean( expected, candidate );
  }


  static boolean equivalentVia( final MemberLinker linker, final Object expected, final Object candidate )
  {
    return linker.equivalent( expected, candidate );
  }


  private static Class<?> resolveClass( final long ref )
  {
    final int slot = decodeSlot( ref );
    Object entry = resolved[ slot ];

    if ( entry instanceof String )
    {
      try
      {
        entry = Class.forName( names[ slot ] );
      }
      catch ( Exception noClassException )
      {
        throw new RuntimeException( noClassException.toString() );
      }

      resolved[ slot ] = entry;
    }

    return (Class<?>) entry;
  }


  private static int decodeSlot( final long operator )
  {
    int slot = (int) ( (long) ( operator >>> 46 ) );
    final String direct = names[ slot ];

    if ( direct == null )
    {
      final Object raw = resolved[ slot ];

      if ( raw instanceof String )
      {
        int shift = 32;

        switch ( (int) ( ( (long) ( operator >>> 42 ) ) & 0x3FL ) )
        {
          case 0 : shift = 57; break;
          case 1 : shift = 49; break;
          case 2 : shift = 33; break;
          case 3 : shift = 46; break;
          case 4 : shift = 35; break;
          case 5 : shift = 13; break;
          case 6 : shift = 18; break;
          case 7 : shift = 24; break;
          case 8 : shift = 22; break;
          case 9 : shift = 54; break;
          case 10 : shift = 45; break;
          case 11 : shift = 38; break;
          case 12 : shift = 2; break;
          case 13 : shift = 23; break;
          case 14 : shift = 14; break;
          case 15 : shift = 5; break;
          case 16 : shift = 11; break;
          case 17 : shift = 10; break;
          case 18 : shift = 29; break;
          case 19 : shift = 56; break;
          case 20 : shift = 21; break;
          case 21 : shift = 44; break;
          case 22 : shift = 27; break;
          case 23 : shift = 36; break;
          case 24 : shift = 40; break;
          case 25 : shift = 51; break;
          case 26 : shift = 4; break;
          case 27 : shift = 58; break;
          case 28 : shift = 9; break;
          case 29 : shift = 0; break;
          case 30 : shift = 30; break;
          case 31 : shift = 19; break;
          case 32 : shift = 62; break;
          case 33 : shift = 39; break;
          case 34 : shift = 50; break;
          case 35 : shift = 53; break;
          case 36 : shift = 1; break;
          case 37 : shift = 12; break;
          case 38 : shift = 17; break;
          case 39 : shift = 16; break;
          case 40 : shift = 61; break;
          case 41 : shift = 55; break;
          case 42 : shift = 8; break;
          case 43 : shift = 43; break;
          case 44 : shift = 48; break;
          case 45 : shift = 42; break;
          case 46 : shift = 60; break;
          case 47 : shift = 41; break;
          case 48 : shift = 6; break;
          case 49 : shift = 15; break;
          case 50 : shift = 25; break;
          case 51 : shift = 26; break;
          case 52 : shift = 47; break;
          case 53 : shift = 63; break;
          case 54 : shift = 31; break;
          case 55 : shift = 20; break;
          case 56 : shift = 28; break;
          case 57 : shift = 59; break;
          case 58 : shift = 37; break;
          case 59 : shift = 52; break;
          case 60 : shift = 3; break;
          case 61 : shift = 7; break;
          case 62 : shift = 34; break;
        }

        final byte[] key = new byte[ 6 ];
        int k = 0;
        int data;

        while ( k < key.length )
        {
          data = (int) ( ( operator >>> ( 7 * ( 5 - k ) ) ) & 127L ) - shift;

          if ( data < 0 )
          {
            data += 128;
          }

          key[ k ] = (byte) data;
          k++;
        }

        final char[] chars = ((String) raw).toCharArray();
        k = 0;
        int pos;
        int code;

        while ( k < chars.length )
        {
          pos = k % key.length;
          code = (int) key[ pos ];

          if ( code == 0 )
          {
            break;
          }

          chars[ k ] = (char) ( chars[ k ] ^ code );
          k++;
        }

        final String unscrambled = new String(chars);
        names[ slot ] = unscrambled;
      }
    }

    return slot;
  }


  private static MethodHandle findHandle( final MethodHandles.Lookup caller, final MutableCallSite site, final String type, final MethodType signature, final long operator )
  {
    final char control = type.charAt( 0 );
    Field field = null;
    Method method = null;
    MethodHandle gateway;

    try
    {
      if (control != 'ø' && control != 'T' && control != 'â' && control != 'ú')
      {
        method = resolveMethod( operator );

        final Class<?> target = method.getDeclaringClass();
        final String name = method.getName();

        final MethodType source = MethodType.methodType( method.getReturnType(), method.getParameterTypes() );

        if (control == 'M')
        {
          gateway = caller.findVirtual( target, name, source );
        }
        else if (control == 'o')
        {
          gateway = caller.findStatic( target, name, source );
        }
        else
        {
          gateway = caller.findSpecial( target, name, source, target );
        }
      }
      else
      {
        field = resolveField( operator );

        final Class<?> target = field.getDeclaringClass();
        final String name = field.getName();
        final Class<?> source = field.getType();

        if (control == 'ø')
        {
          gateway = caller.findGetter( target, name, source );
        }
        else if (control == 'T')
        {
          gateway = caller.findSetter( target, name, source );
        }
        else if (control == 'â')
        {
          gateway = caller.findStaticGetter( target, name, source );
        }
        else
        {
          gateway = caller.findStaticSetter( target, name, source );
        }
      }

      gateway = MethodHandles.dropArguments( gateway, signature.parameterCount() -1, long.class );
    }
    catch ( Exception setupException )
    {
      StringBuilder builder = new StringBuilder();
      builder.append( setupException.getClass().getName() ).append(" : ").append( field != null ? field.toString() : method != null ? method.toString() : " null " ).append(" : ").append( setupException.toString() );

      throw new RuntimeException( builder.toString() );
    }

    return gateway;
  }

  
  private static Object linkCallSite( final MethodHandles.Lookup caller, final MutableCallSite site, final String type, final MethodType signature, final Object[] operands )
  {
    try
    {
      final MethodHandle gateway = findHandle( caller, site, type, signature, (long) operands[ operands.length -1 ] );
      site.setTarget( MethodHandles.explicitCastArguments( gateway, signature ) );

      return gateway.asSpreader( Object[].class, operands.length ).invoke( operands );
    }
    catch ( Throwable error )
    {
      throw rethrow( error );
    }
  }
}
