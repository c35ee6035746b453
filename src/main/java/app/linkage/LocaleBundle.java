/*
 * Represents one selectable language option that loads a properties resource for its locale code,
 * takes its display name from that resource, and keeps a key-to-text override map that translate
 * falls back from. The resource bytes and the property keys come from static helpers (decodeBytes,
 * decodeStringOne/Two/Three), each backed by a MutableCallSite that is created lazily and memoised
 * in one slot of Linkage.cells. On its first call, such a site runs invokeBootstrap, which
 * resolves a reflective member from the packed long key passed as the last argument and relinks
 * the site to that member. Member descriptors live in constantCache and constantNames: decodeCell
 * decodes a slot once, and resolveClass, resolveField and resolveMethod then replace the cached
 * String with the resolved object.
 */
package app.linkage;

import static java.lang.invoke.MethodHandles.dropArguments;
import static java.lang.invoke.MethodHandles.explicitCastArguments;
import static java.lang.invoke.MethodHandles.lookup;
import static java.lang.invoke.MethodType.methodType;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Option item for one locale; the locale code comes from the constructor and cannot change
 * afterwards.
 */
public class LocaleBundle extends OptionItem
{
	// locale code, used to pick the resource to load
	private String language;
	// name to display to the user, read from the loaded properties
	private String displayName;
	// resource-keys translations
	private HashMap<String, String> overrides = new HashMap();
	
	/**
	 * Key/value pairs parsed from the locale resource; may be empty or partly filled when loading
	 * fails, because the failure is only reported.
	 */
	private Properties properties = new Properties();


	/**
	 * Passes empty text to the superclass and loads at once, so displayName is set before the
	 * constructor returns, or stays null if loading fails.
	 */
	public LocaleBundle(String s) {
		super("");
		language = s;
		loadProperties();
	}


	/**
	 * Returns the locale code, not the display name.
	 */
	@Override
	public String getText() {
		return language;
	}


	/**
	 * Returns the same edition for every locale.
	 */
	public Edition getKind() {
		return Edition.PROXIMA;
	}


	/**
	 * Same as the two-argument form with symbolic set to false.
	 */
	public TextRenderer createSized( float size ) {
		return createSized( size, false );
	}
	
	
	/**
	 * Requires AppController.current to be set; the renderer uses this bundle's edition at the
	 * given size.
	 */
	public TextRenderer createSized( float size, boolean symbolic ) {
		return AppController.current.getMonitor().createRenderer(getKind(), size, symbolic);
	}


	/**
	 * Null when the resource failed to load or lacks the display-name key.
	 */
	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	
	/**
	 * Same value as getDisplayName, so it can be null.
	 */
	@Override
	public String toString() {
		return displayName;
	}


	/**
	 * Returns the instance this bundle holds, which is also what mergeFrom iterates, so changes
	 * made through it affect later merges.
	 */
	public Properties getProperties() {
		return properties;
	}


	/**
	 * Fetches the resource bytes for the lowercased code plus a suffix from decodeStringTwo,
	 * parses them, then reads the display name under a key from decodeStringThree; any exception
	 * is reported and swallowed so construction still completes.
	 */
	private void loadProperties() {
		// Seed for the key lookups: 3448 here, then 3449 for the display-name key; mergeFrom uses
		// 3450.
		int sid = 3448;
		// Lowercasing makes "EN" and "en" select the same resource.
		byte[] props = decodeBytes ( language.toLowerCase() +
					decodeStringTwo( sid, 509895663402848L ),
					485559535943218L );

		try {
			ByteArrayInputStream reader = new ByteArrayInputStream(props);

			// An explicit UTF-8 reader is used because Properties.load on a raw stream reads
			// ISO-8859-1.
			properties.load( new InputStreamReader(reader, StandardCharsets.UTF_8) );

			// sid+=1 changes sid to 3449 before the call.
			displayName = properties.getProperty( decodeStringThree
						( sid+=1, 509895663402848L ) );
		} catch(Exception ex) {
			// Reported only; the bundle stays usable, with whatever properties were loaded.
			AppController.reportError(ex);
		}
	}


	/**
	 * A later call with the same key replaces the earlier value; HashMap also accepts a null key.
	 */
	public void addTranslation(String k, String v) {
		overrides.put(k, v);
	}


	/**
	 * With no override, the key itself comes back, so untranslated keys stay visible as is.
	 */
	public String translate( String k ) {
		return overrides.getOrDefault(k, k);
	}


	/** Maps the other item's texts to this bundle's texts, key by key. */
	public void mergeFrom( final TextItem coll ) {
		// Keys that start with the prefix from the lookup seeded with 3450 are skipped; every
		// other key maps the other item's value to this bundle's value.
		int sid = 3450; 
		// Keys are cast to String; Properties.load only stores String keys.
		for ( Iterator iterator = properties.keySet().iterator(); iterator.hasNext(); ) {
      String key = (String) iterator.next();
      try
      {
			    if ( key.startsWith( decodeStringOne( sid, 509895663402848L )) ) 
				      continue;
      }
      catch (HookException ex)
      {
        // toThrowable returns its argument, so the same exception is rethrown.
        throw toThrowable (ex);
      }

			// Null when the other item lacks the key, in which case the override is stored under a
			// null key.
			String kv = coll.getProperties().getProperty(key);
			String tv  = properties.getProperty(key);
      
      try
      {
			    // Only non-empty values are recorded, so an empty translation leaves translate
			    // returning the key.
			    if ( tv!=null && tv.length()>0 )
				      addTranslation(kv, tv);
      }
      catch (HookException ex)
      {
        throw toThrowable (ex);
      }
		}
	}

  /**
   * Returns its argument unchanged.
   */
  private static HookException toThrowable (HookException val) {
    return val;
  }

  /**
   * Searches only the fields declared by cls itself, matching both the name and the exact type by
   * identity; superclasses are not searched, and null means no match.
   */
  private static Field findField (Class cls, String name, Class type)
  {
    for (Field field : cls.getDeclaredFields())
    {
      if (field.getName().equals(name) && field.getType() == type)
      {
        return field;
      }
    }
    return null;
  }

  /**
   * Depth-first search of cls, then of each interface in getInterfaces order, each with its own
   * superinterfaces; the first match wins.
   */
  private static Field findFieldInInterfaces (Class cls, String name, Class type)
  {
    Field field = findField (cls, name, type);
    if (field != null)
    {
      return field;
    }
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null)
    {
      for (int i = 0; i < interfaces.length; i++)
      {
        Field found = findFieldInInterfaces (interfaces[i], name, type);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Matches name, exact return type, parameter count, and each parameter type by identity, within
   * the methods declared by cls only; params must hold at least paramCount entries.
   */
  private static Method findMethod (Class cls, String name, Class returnType, int paramCount, Class[] params)
  {
    for (Method method : cls.getDeclaredMethods())
    {
      if (method.getName().equals(name) && method.getReturnType() == returnType)
      {
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == paramCount)
        {
          // Returns once all paramCount types have matched; the first mismatch breaks out and the
          // next declared method is tried.
          int i = 0;
          while (true)
          {
            if (i >= paramCount)
            {
              return method;
            }
            if (parameterTypes[i] != params[i])
            {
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
   * Same depth-first order as findFieldInInterfaces, applied to methods.
   */
  private static Method findMethodInInterfaces (Class cls, String name, Class returnType, int paramCount, Class[] params)
  {
    Method method = findMethod (cls, name, returnType, paramCount, params);
    if (method != null)
    {
      return method;
    }
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null)
    {
      for (int i = 0; i < interfaces.length; i++)
      {
        Method found = findMethodInInterfaces (interfaces[i], name, returnType, paramCount, params);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Serves as the first target of every call site made by bootstrapCallSite: it resolves the real
   * handle, relinks the site, and completes this first call itself, so the caller gets a result
   * either way.
   */
  private static Object invokeBootstrap (Lookup caller,
                                         final MutableCallSite hook,
                                         final String name,
                                         final MethodType type,
                                         final Object[] args)
  {
    try
    {
        // The call key is the last call argument, boxed to Long when the arguments were collected
        // into Object[].
        long callKey = ((Long) (args[args.length - 1])).longValue();
        MethodHandle target = resolveHandle (caller, hook, name, type, callKey);
        // Relinking before the invoke means later calls go straight to the resolved member;
        // explicitCastArguments adapts boxed or Object types to the site type.
        hook.setTarget (explicitCastArguments (target, type));
        // The resolved handle ignores its trailing long, so spreading all args.length values, key
        // included, fits its arity.
        return target.asSpreader (Object[].class, args.length).invoke (args);
    }
    catch (Throwable t)
    {
        // Rethrows the original throwable without wrapping it.
        throw sneakyThrow (t);
    }
  }

  /**
   * T is inferred as RuntimeException at call sites, so a checked throwable passes the compiler
   * unchanged; the method never returns normally.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable t)
      throws T
  {
      throw (T) t;
  }

  // resolves a cached class reference, loading it on first use
  private static Class resolveClass (final long callKey)
  {
    int sid = decodeCell (callKey);
    Object val = constantCache[sid];
    try
    {
      if (val instanceof String)
      {
        Class cls = Class.forName (constantNames[sid]);
        constantCache[sid] = cls;
        return cls;
      }
    }
    catch (Exception ex)
    {
      // Only the message text is kept; the original exception is not attached as cause.
      throw new RuntimeException (ex.toString());
    }
    return (Class) val;
  }

  // descriptor: owner, name and type, separated by '\b'
  private static Field resolveField (final long callKey)
  {
    int sid = decodeCell (callKey);
    Object val = constantCache[sid];
    if (val instanceof String)
    {
      String desc = constantNames[sid];
      // Character code 8 is the '\b' separator.
      int pos = desc.indexOf(8);
      // Base 36 parsing, so the text "10" gives the key 36.
      Class owner = resolveClass (Long.parseLong (desc.substring(0, pos), 36));
      pos++;
      int end = desc.indexOf(8, pos);
      String fieldName = desc.substring(pos, end);
      end++;
      Class ftype = resolveClass (Long.parseLong (desc.substring(end), 36));
      Class cls = owner;
      while (true)
      {
        Field field = findField (cls, fieldName, ftype);
        if (field != null)
        {
          constantCache[sid] = field;
          return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null)
        {
          for (int i = 0; i < interfaces.length; i++)
          {
            Field found = findFieldInInterfaces (interfaces[i], fieldName, ftype);
            if (found != null)
            {
              constantCache[sid] = found;
              return found;
            }
          }
        }
        // Reaching Object with no match ends the search with an error naming the owner, field type
        // and field name.
        if (cls.getName().equals("java.lang.Object"))
        {
          StringBuffer sb = new StringBuffer();
          sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ftype.getName())
            .append(' ').append(fieldName);
          throw new RuntimeException(sb.toString());
        }
        cls = cls.getSuperclass();
        // A null superclass means an interface or primitive was reached; the search continues at
        // the class resolved from a fixed key.
        if (cls == null)
        {
          cls = resolveClass (369096698213488L);
        }
      }
    }
    return (Field) val;
  }

  // descriptor: owner, name, parameter types and return type, separated by '\b'
  private static Method resolveMethod (final long callKey)
  {
    int sid = decodeCell (callKey);
    Object val = constantCache[sid];
    if (val instanceof String)
    {
      String desc = constantNames[sid];
      int pos = desc.indexOf(8);
      Class owner = resolveClass (Long.parseLong (desc.substring(0, pos), 36));
      pos++;
      int nameEnd = desc.indexOf(8, pos);
      String methodName = desc.substring(pos, nameEnd);
      // Counts separators after the name: for name\bA\bB\bR\b, count is 3 and paramCount is 2,
      // with the last segment used as the return type.
      int count = -1;
      int scan = nameEnd;
      do
      {
        count++;
        scan++;
      } while ((scan = desc.indexOf(8, scan)) > -1);
      int paramCount = count - 1;
      Class[] params = new Class[paramCount];
      Class returnType = null;
      int start = nameEnd + 1;
      for (int i = 0; i < count; i++)
      {
        int end = desc.indexOf(8, start);
        // Each segment is resolved into returnType; the first paramCount segments are also copied
        // into params, so the last one remains the return type.
        returnType = resolveClass (Long.parseLong (desc.substring(start, end), 36));
        if (i < paramCount)
        {
          params[i] = returnType;
        }
        start = end + 1;
      }
      Class cls = owner;
      while (true)
      {
        Method method = findMethod (cls, methodName, returnType, paramCount, params);
        if (method != null)
        {
          constantCache[sid] = method;
          return method;
        }
        if (cls.getName().equals("java.lang.Object"))
        {
          break;
        }
        // A null superclass ends the class walk, and the search moves on to interfaces.
        if ((cls = cls.getSuperclass()) == null)
        {
          resolveClass (369096698213488L);
          break;
        }
      }
      // The interface phase starts again from the owner, so interfaces of each class in the chain
      // are checked.
      Class current = owner;
      while (true)
      {
        Class[] interfaces;
        if ((interfaces = current.getInterfaces()) != null)
        {
          for (int i = 0; i < interfaces.length; i++)
          {
            Method method = findMethodInInterfaces (interfaces[i], methodName, returnType, paramCount, params);
            if (method != null)
            {
              constantCache[sid] = method;
              return method;
            }
          }
        }
        if (current.getName().equals("java.lang.Object"))
        {
          break;
        }
        if ((current = current.getSuperclass()) == null)
        {
          current = resolveClass (369096698213488L);
        }
      }
      // No match anywhere: the error shows the full signature, with parameters separated by
      // commas.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
        .append(methodName).append('(');
      int i = 0;
      while (i < paramCount)
      {
        sb.append(params[i].getName());
        if (++i < paramCount)
        {
          sb.append(", ");
        }
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method) val;
  }

  /**
   * The first character code of the name selects the member kind: 234, 197, 211 and 'i' mean
   * instance getter, instance setter, static getter and static setter; for methods, 237 means
   * virtual, 'j' static, and anything else special. Lookups go through the caller's Lookup, so its
   * access rules apply.
   */
  private static MethodHandle resolveHandle (Lookup caller,
                                            final MutableCallSite hook,
                                            final String name,
                                            final MethodType type,
                                            final long callKey)
  {
    int flags = name.charAt(0);
    Method method = null;
    Field field = null;
    boolean isField = (flags == 234 || flags == 197 || flags == 211 || flags == 'i');
    MethodHandle result;
    try
    {
      if (isField)
      {
          field = resolveField (callKey);
          Class cls = field.getDeclaringClass();
          String fieldName = field.getName();
          Class<?> ftype = field.getType();
          if (flags == 234)
          {
              result = caller.findGetter (cls, fieldName, ftype);
          }
          else if (flags == 197)
          {
              result = caller.findSetter (cls, fieldName, ftype);
          }
          else if (flags == 211)
          {
              result = caller.findStaticGetter (cls, fieldName, ftype);
          }
          else
          {
              result = caller.findStaticSetter (cls, fieldName, ftype);
          }
      }
      else
      {
          method = resolveMethod (callKey);
          Class cls = method.getDeclaringClass();
          String methodName = method.getName();
          MethodType signature = methodType (method.getReturnType(),
                                             method.getParameterTypes());
          if (flags == 237)
              result = caller.findVirtual (cls, methodName, signature);
          else if (flags == 'j')
              result = caller.findStatic (cls, methodName, signature);
          else
              result = caller.findSpecial (cls, methodName, signature, cls);
      }
      // Drops a long at the last parameter position so the handle accepts and ignores the trailing
      // call key; for site type (int,long)String the drop is at index 1.
      return dropArguments (result, type.parameterCount() - 1, long.class);
    }
    catch (Exception ex)
    {
      // Any failure becomes a RuntimeException naming the exception class, the member if one was
      // resolved, and the message.
      StringBuilder sb = new StringBuilder();
      sb.append(ex.getClass().getName()).append(" : ")
        .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
        .append(" : ").append(ex.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  // decodes the cached descriptor selected by the key, once, and returns its slot
  private static int decodeCell( final long info)
  {
      final int sid = (int) (info >>> 46);
      // Already decoded slots, including preset slot 1, return at once.
      if ( constantNames[sid] != null )
      {
          return sid;
      }

      Object val = constantCache[ sid ];
      // Only String cache entries are decoded; slots already holding a resolved object are left as
      // they are.
      if (val instanceof String)
      {
          // Values 0–62 map through the table; 63 falls to the default.
          int type = (int) ((info >>> 42) & 0x3f);
          int key ;
          switch (type)
          {
              case 0:  key=47;break;
              case 1:  key=3;break;
              case 2:  key=30;break;
              case 3:  key=52;break;
              case 4:  key=34;break;
              case 5:  key=33;break;
              case 6:  key=15;break;
              case 7:  key=22;break;
              case 8:  key=60;break;
              case 9:  key=51;break;
              case 10: key=25;break;
              case 11: key=57;break;
              case 12: key=16;break;
              case 13: key=54;break;
              case 14: key=48;break;
              case 15: key=2;break;
              case 16: key=0;break;
              case 17: key=28;break;
              case 18: key=18;break;
              case 19: key=6;break;
              case 20: key=31;break;
              case 21: key=11;break;
              case 22: key=10;break;
              case 23: key=55;break;
              case 24: key=7;break;
              case 25: key=43;break;
              case 26: key=35;break;
              case 27: key=38;break;
              case 28: key=21;break;
              case 29: key=29;break;
              case 30: key=62;break;
              case 31: key=20;break;
              case 32: key=19;break;
              case 33: key=50;break;
              case 34: key=63;break;
              case 35: key=39;break;
              case 36: key=23;break;
              case 37: key=1;break;
              case 38: key=59;break;
              case 39: key=61;break;
              case 40: key=5;break;
              case 41: key=42;break;
              case 42: key=13;break;
              case 43: key=36;break;
              case 44: key=44;break;
              case 45: key=46;break;
              case 46: key=40;break;
              case 47: key=12;break;
              case 48: key=14;break;
              case 49: key=27;break;
              case 50: key=17;break;
              case 51: key=56;break;
              case 52: key=8;break;
              case 53: key=41;break;
              case 54: key=49;break;
              case 55: key=26;break;
              case 56: key=9;break;
              case 57: key=45;break;
              case 58: key=4;break;
              case 59: key=53;break;
              case 60: key=24;break;
              case 61: key=58;break;
              case 62: key=37;break;
              default: key=32;
          }
          // six 7-bit masks taken from the low bits of the key
          final int[] shifts = new int[6];
          for ( int i = 0; i < 6; i++ )
          {
            // Field i comes from bits 7*(5-i) upward; subtracting the key wraps into 0–127, so a
            // field of 10 with key 47 gives 91.
            int shift = (int) ((info >>> (7 * (5 - i))) & 0x7fL) - key;
            if (shift < 0)
            {
                shift += 128;
            }
            shifts[i] = shift;
          }
          char[] chars = ((String) val).toCharArray();
          for ( int i = 0; i < chars.length; i++ )
          {
            // Masks repeat every six characters, so character 7 uses shifts[1].
            int shift = shifts[i % shifts.length];
            // A zero mask stops the decoding, leaving the remaining characters as stored.
            if ( shift == 0 )
                break;

            chars[i] ^= shift;
          }
          // The cache entry stays a String until a resolve method replaces it with a Class, Field
          // or Method.
          constantNames[sid] = new String(chars);
      }
      return sid;
  }
  /**
   * Slot 0 holds this lookup's call site, created on first use; a failure to create it is stored
   * as an error, so later calls rethrow that error instead of retrying.
   */
  private static String decodeStringOne (int sid, long sref) {
    Linkage l = null;
    l = Linkage.cells.get( 0 );
    if (l==null) {
      try {
        l = Linkage.keep( 0,
                          Linkage.createCallSite ( bootstrapCallSiteHandle(),
                                                   lookup(), "",
                                                   decodeStringType() ),
                          null );
      } catch (LinkageError err) {
        l = Linkage.keep( 0, null, err );
      }
    }
    try {
        // invokeExact needs the exact (int,long)String type, which matches decodeStringType and
        // the String cast.
        return (String) ((CallSite) l.get()).getTarget().invokeExact(sid, sref);
    } catch (Throwable t) {
        throw Linkage.rethrowUnchecked(t);
    }
  }
  /**
   * Builds a site whose initial target is invokeBootstrap with the lookup, the site, the name and
   * the type bound in, and with the call arguments collected into Object[].
   */
  private static CallSite bootstrapCallSite (Lookup _lkp, final String _name, final MethodType _type) {
    MutableCallSite ms = new MutableCallSite( _type );

    try
    {
        // The bindTo order must match invokeBootstrapType: Lookup, MutableCallSite, String,
        // MethodType, then the collected array.
        MethodHandle instantiate = invokeBootstrapHandle()
                                   .asCollector (Object[].class, _type.parameterCount())
                                   .bindTo (_lkp)
                                   .bindTo (ms)
                                   .bindTo (_name)
                                   .bindTo (_type);

        // Casting adapts invokeBootstrap's Object return to the site's declared return type.
        ms.setTarget (explicitCastArguments (instantiate, _type));
        return ms;
    }
    catch (Exception ex)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("").append(" : ").append(_name)
        .append(" : ").append(_type.toString());
      throw new RuntimeException(sb.toString(), ex);
    }
  }
  /**
   * Slot 1 memoises the handle to this class's static bootstrap; a reflective failure is converted
   * to a LinkageError and cached.
   */
  private static MethodHandle bootstrapCallSiteHandle () {
    Linkage l = Linkage.cells.get( 1 );
    if (l==null) {
      try {
        l = Linkage.keep( 1, MethodHandles.lookup().findStatic (LocaleBundle.class,
                                                  "", bootstrapCallSiteType()),null );
      }
      catch (ReflectiveOperationException ex) {
        l = Linkage.keep( 1, null, Linkage.toError (ex) );
      }
catch (LinkageError err) {
        l = Linkage.keep( 1, null, err );
      }
    }
    return (MethodHandle) l.get();
  }
  /**
   * The (Lookup, String, MethodType) to CallSite shape that createCallSite invokes with three
   * arguments.
   */
  private static MethodType bootstrapCallSiteType () {
    return MethodType.methodType(CallSite.class, (Class<?>[])new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class} );
  }
  /**
   * Shared by the three string lookups, which must all call with (int,long).
   */
  private static MethodType decodeStringType () {
    return MethodType.methodType(String.class, (Class<?>[])new Class[]{int.class, long.class} );
  }
  /**
   * Slot 2 call site, typed (String,long)byte[], memoised like the others.
   */
  private static byte[] decodeBytes (String sx, long sy) {
    Linkage l = null;
    l = Linkage.cells.get( 2 );
    if (l==null) {
      try {
        l = Linkage.keep( 2,
                          Linkage.createCallSite ( bootstrapCallSiteHandle(),
                                                   lookup(), "",
                                                   decodeBytesType() ),
                          null );
      } catch (LinkageError err) {
        l = Linkage.keep( 2, null, err );
      }
    }
    try {
        return (byte[]) ((CallSite) l.get()).getTarget().invokeExact(sx, sy);
    } catch (Throwable t) {
        throw Linkage.rethrowUnchecked(t);
    }
  }
  private static MethodType decodeBytesType () {
    return MethodType.methodType(byte[].class, (Class<?>[])new Class[]{String.class, long.class} );
  }
  /**
   * Slot 3 call site, with the same type as slot 0.
   */
  private static String decodeStringTwo (int sid, long sref) {
    Linkage l = null;
    l = Linkage.cells.get( 3 );
    if (l==null) {
      try {
        l = Linkage.keep( 3,
                          Linkage.createCallSite ( bootstrapCallSiteHandle(),
                                                   lookup(), "",
                                                   decodeStringType() ),
                          null );
      } catch (LinkageError err) {
        l = Linkage.keep( 3, null, err );
      }
    }
    try {
        return (String) ((CallSite) l.get()).getTarget().invokeExact(sid, sref);
    } catch (Throwable t) {
        throw Linkage.rethrowUnchecked(t);
    }
  }
  /**
   * Slot 4 call site, with the same type as slot 0.
   */
  private static String decodeStringThree (int sid, long sref) {
    Linkage l = null;
    l = Linkage.cells.get( 4 );
    if (l==null) {
      try {
        l = Linkage.keep( 4,
                          Linkage.createCallSite ( bootstrapCallSiteHandle(),
                                                   lookup(), "",
                                                   decodeStringType() ),
                          null );
      } catch (LinkageError err) {
        l = Linkage.keep( 4, null, err );
      }
    }
    try {
        return (String) ((CallSite) l.get()).getTarget().invokeExact(sid, sref);
    } catch (Throwable t) {
        throw Linkage.rethrowUnchecked(t);
    }
  }
  /**
   * Slot 5 memoises the handle to invokeBootstrap, with the same error caching as slot 1.
   */
  private static MethodHandle invokeBootstrapHandle () {
    Linkage l = Linkage.cells.get( 5 );
    if (l==null) {
      try {
        l = Linkage.keep( 5, MethodHandles.lookup().findStatic (LocaleBundle.class,
                                                  "", invokeBootstrapType()),null );
      }
      catch (ReflectiveOperationException ex) {
        l = Linkage.keep( 5, null, Linkage.toError (ex) );
      }
catch (LinkageError err) {
        l = Linkage.keep( 5, null, err );
      }
    }
    return (MethodHandle) l.get();
  }
  private static MethodType invokeBootstrapType () {
    return MethodType.methodType(Object.class, (Class<?>[])new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class} );
  }
  /**
   * One memoised result per slot, holding either a value or the LinkageError that get rethrows.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<> (6);
    final Object value;
    final LinkageError error;
    Linkage (final Object val, final LinkageError err) {
      value = val;
      error = err;
    }
    /**
     * compareAndSet only fills an empty slot, so concurrent callers all get the first stored
     * Linkage, even when theirs differs.
     */
    static Linkage keep (final int sid, final Object val, final LinkageError err) {
      cells.compareAndSet(sid, null, new Linkage(val, err));
      return cells.get(sid);
    }
    Object get () {
      if (error!=null) {
        throw error;
      }
      return value;
    }
    /**
     * Invokes the bootstrap with (lookup, name, type), rejects a non-CallSite result or a target
     * type differing from args[2], passes Errors through and wraps any other throwable in
     * BootstrapMethodError.
     */
    static Object createCallSite (MethodHandle methodHandle, Object... invokeBootstrapMethodArgs) {
      try {
        Object c = methodHandle.invokeWithArguments(invokeBootstrapMethodArgs);
        if (!(c instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) c).getTarget().type().equals(invokeBootstrapMethodArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return c;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Requires a handle with at least two parameters and Lookup first; the result is passed
     * through identity of the class in args[2], which checks its type.
     */
    static Object createConstant (MethodHandle methodHandle, Object... invokeBootstrapMapArgs) {
      try {
        if ((methodHandle.type().parameterCount() < 2) || (methodHandle.type().parameterType(0) != Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) invokeBootstrapMapArgs[2]).invoke(methodHandle.invokeWithArguments(invokeBootstrapMapArgs));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * A cause that is already a LinkageError is returned as is; otherwise the exception maps to
     * the matching Error, defaulting to IncompatibleClassChangeError, with the cause or the
     * exception itself attached.
     */
    static LinkageError toError (ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
      }
      err.initCause(e.getCause()!=null?e.getCause():e);
      return err;
    }
    static <T extends Throwable> RuntimeException rethrowUnchecked (final Throwable th)
               throws T {
        throw (T) th;
    }
  }

/**
 * Entries are Strings until resolved; slot 1 already holds int.class.
 */
private static final Object[] constantCache = {"", int.class, "", "", "", "", "", ""};
/**
 * Decoded descriptors, null until decodeCell fills them; slot 1 is preset and is never decoded.
 */
private static final String[] constantNames = {null, "java/lang/Integer", null, null, null, null, null, null};
}
