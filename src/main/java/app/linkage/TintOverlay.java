/*
 * Provides a hook that fills the canvas with a colour taken from an HSB colour setting, plus
 * static machinery that turns packed long values into strings, classes, fields, methods and linked
 * call sites. The field initialiser and constructor get their text from decodeStringA and
 * decodeStringB, each of which builds a call site once through a bootstrap handle kept in a
 * LinkCell slot and then invokes it. Call sites built by bootstrap send their arguments to a
 * static handle with the invokeLinked signature, which resolves a member through resolveHandle and
 * retargets the site. Member lookups read strings through decryptEntry and replace String
 * placeholders in cache with the resolved Class, Field or Method.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Tints the canvas with a configurable colour.
 */
public class TintOverlay extends BaseHook
{

	/**
	 * Colour setting owned by this hook; its default is red with alpha 127, about half
	 * transparent, and its label comes from decodeStringA.
	 */
	private HsbColorSetting painter = HsbColorSetting.fromColor(
														this,
														decodeStringA(4544, 322001269658996L),
														new Color(255, 0, 0, 127));

	public TintOverlay()
	{
		// Passes two entries from Constants and Defaults.quaternary to the BaseHook constructor.
		super(Constants.cs(4542), Defaults.quaternary, Constants.cs(4543));

		this.setDescription(decodeStringB(4545, 322001269658996L));
		// Registers the colour setting so it shows up with the hook's other settings.
		this.addSettings(new ConfigItem[]{painter});
	}

	@MethodHint
	public void applyTint(Canvas3 canvas)
	{
		// Reads the current setting at each call, so colour changes take effect on the next frame
		// without any extra state.
		Color c = painter.toDisplayColor();
		// Divides each 0..255 channel by 255 to get the 0.0..1.0 range setColor takes; the default
		// alpha 127 becomes about 0.498.
		Canvas3.setColor(c.getRed() / 255.0f, c.getGreen() / 255.0F, c.getBlue() / 255.0F, c.getAlpha() / 255.0F);
	}

	/**
	 * Decoded text per entry index; null means the entry has not been decoded yet.
	 */
	private static final String[] strings  = new String[5];

	/**
	 * Per-index resolution state: a String marks an unresolved entry, and a Class, Field or Method
	 * replaces it once resolved.
	 */
	private static final Object[] cache    = new Object[5];
	private static void initConstants()
	{
		cache[0] = "";
		// Index 1 holds Integer.TYPE from the start, so resolveClass returns the primitive int
		// class without Class.forName, and because strings[1] is set decryptEntry never decodes
		// this index.
		cache[1] = Integer.TYPE;strings[1] = "java/lang/Integer";
		cache[2] = ""; cache[3] = ""; cache[4] = "";
	}

	static
	{
		// Must run before any resolver, because every lookup depends on the String placeholders it
		// puts into cache.
		initConstants();
	}

	private static Method resolveMethod(long e01) 
	{
	  // The decoded entry reads as: base-36 owner reference, '\b', method name, '\b', then one
	  // base-36 class reference per type, each ending in '\b', with the return type last.
	  int i =  decryptEntry(e01);
	  
		Object cached = cache[i];
		if(cached instanceof String)
		{
			String st = strings[i];
			
			int off = st.indexOf('\b');
			Class<?> owner = resolveClass(Long.parseLong(st.substring(0, off), 36));
			int start = off + 1;				
			off = st.indexOf('\b', start);
			String n = st.substring(start, off);
			start = off + 1;

			// Counts the '\b' marks after the name; for "A\bB\b" after the name this gives size 2,
			// so there is one parameter A and the return type is B. Each type, including the last,
			// needs its terminator, or size is too small.
			int size = -1;
			int aux = off;
			do
			{
				size++;
				aux++;
			}
			while((aux = st.indexOf('\b', aux)) > -1);			
		
			// Needs size of at least 1; with no type references the array length would be -1.
			Class<?>[] params = new Class<?>[size - 1];
			Class<?> ret = null;				
			
			// the last encoded class is the return type, the others are the parameters
			for(int o = 0; o<size; o++)
			{
				off = st.indexOf('\b', start);				
				ret = resolveClass(Long.parseLong(st.substring(start, off), 36));		
				if( o < size-1)
					params[o] = ret;
				start = off + 1;
			}

			Class<?> c = (Class<?>)owner;
			Method method = null;
			
			// First pass: walks the superclass chain looking for a declared method with an exact
			// match, stopping after java.lang.Object.
			while(true) 
			{
				method = findMethod(c, n, ret, size - 1, params);
				if (method != null)
				{
					cache[i] = method;
					return method;
				}
				if (c.getName().equals("java.lang.Object"))
				{
					break;
				}
				c = c.getSuperclass();

				// A null superclass comes from an interface or primitive owner; c is switched to
				// the class of a fixed entry and the first pass ends.
				if (c == null) {
					c = resolveClass(250497225382124L);
					
					break;
				}
			}
			
			c = (Class<?>)owner;
			
			// Second pass: for each class in the chain, searches its interfaces depth-first; here
			// a null superclass is replaced by the fixed-entry class and the walk goes on.
			while(true) 
			{
				
				final Class<?>[] interfaces = c.getInterfaces();
				if (interfaces != null) 
				{
					for (int o = 0; o < interfaces.length; o++) 
					{
						method = findMethodInInterfaces(interfaces[o], n, ret, size - 1, params);

						if (method != null) {
							cache[i] = method;
							return method;
						}
					}
				}

				if (c.getName().equals("java.lang.Object"))
				{
					break;
				}

				c = c.getSuperclass();
				
				if (c == null) 
				{
					c = resolveClass(250497225382124L);
				}
			}
			
			// Neither pass matched; the cache entry stays a String, so a later call repeats the
			// whole search before failing the same way.
			StringBuffer sb = new StringBuffer();

			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(n).append('(');
			for (int o = 0; o < (size - 1); o++) 
			{
				sb.append(params[o].getName());
				if ((o + 1) < (size - 1)) 
				{
					sb.append(", ");
				}
			}
			sb.append(')');

			throw new RuntimeException(sb.toString());
		}
		return (Method)cached;
	}
	
	private static Method findMethod(Class<?> target, String n, /*RETURN_TYPE*/Class<?> rt, int nParams, Class<?>[] arr) 
	{
		// Matches only on the exact name, an identical return type and identical parameter
		// classes, with no widening or covariant returns, and returns the first match in
		// getDeclaredMethods order.
		Method[] methods = target.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(n)	&& (method.getReturnType() == rt ))
			{
				Class<?>[] parameterTypes = method.getParameterTypes();

				if (parameterTypes.length == nParams) 
				{
					boolean found = true;
					for (int i = 0; i < nParams; i++) 
					{
						if (parameterTypes[i] != arr[i]) 
						{
							found = false;
							break;
						}
					}
					if (found)
					{
						return method;
					}
				}
			}
		}
		return null;
	}


	private static Class<?> resolveClass(long e01)
	{
		int i = decryptEntry(e01);
		Object material = cache[i];
		Class<?> result;
		try
		{
			// Resolves only once per index; the Class replaces the String so later calls skip
			// Class.forName, which needs the decoded binary class name.
			if (material instanceof String)
			{
				result = Class.forName((strings[i]));
				material = cache[i] = result;
			}
		}
		catch (Exception e)
		{
			// Keeps only the exception's text; the original exception is not attached as the
			// cause.
			throw new RuntimeException(e.toString());
		}

		return (Class<?>)material;
	}

	private static Field resolveField(long e01)
	{

		int i = decryptEntry(e01);
		Object cached = cache[i];
		if (cached instanceof String) 
		{
			// The decoded field entry reads as: base-36 owner reference, '\b', field name, '\b',
			// base-36 type reference, with no trailing separator.
			String name = strings[i];
			int pos = name.indexOf('\b');
			Class<?> owner = resolveClass(Long.parseLong(name.substring(0, pos), 36));
			int start = pos + 1;
			pos = name.indexOf('\b', start);
			String fieldName = name.substring(start, pos);
			Class<?> t = resolveClass(Long.parseLong(name.substring(pos + 1), 36));

			Class<?> c = owner;
			Field field = null;
			// For each class, tries its declared fields, then its interfaces depth-first, then
			// moves to the superclass; a hit is cached so later calls return at once.
			while (true) 
			{
				field = findField(c, fieldName, t);

				if (field != null) {
					cache[i] = field;
					return field;
				}

				Class<?>[] interfaces = c.getInterfaces();
				if (interfaces != null) 
				{
					for (int o = 0; o < interfaces.length; o++) 
					{
						field = findFieldInInterfaces(interfaces[o], fieldName, t); 
						if (field != null) 
						{
							cache[i] = field;
							return field;
						}
					}
				}

				if (c.getName().equals("java.lang.Object"))
				{
					break;
				}

				c = c.getSuperclass();
				if (c == null)
				{
					c = resolveClass(250497225382124L);
				}
			}

			// A miss leaves the String placeholder in place, so the next call searches again.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(t.getName()).append(' ').append(fieldName);
			throw new RuntimeException(sb.toString());
		}
		return (Field)cached;
	}

	private static Field findField(Class<?> target, String n, Class<?> rt) 
	{
		// The field type must be the identical Class object; a subclass or wrapper type does not
		// match.
		Field[] f = target.getDeclaredFields();
		for (Field field : f) {
			if (field.getName().equals(n) && field.getType() == rt)
			{
				return field;
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class<?> interfacey, String n, /*RETURN_TYPE*/Class<?> rt, int nParams, Class<?>[] arr) 
	{
		// Tries the interface itself before recursing into its superinterfaces, so the nearest
		// declaration wins.
		Method method = findMethod(interfacey, n, rt, nParams, arr);
		if (method != null)
		{
			return method;
		}

		Class<?>[] interfaces = interfacey.getInterfaces();
		if (interfaces != null) 
		{
			for (int i = 0; i < interfaces.length; i++) 
			{
				method = findMethodInInterfaces(interfaces[i], n, rt, nParams, arr);
				if (method != null)
				{
					return method;
				}
			}
		}
		return null;
	}
	
	private static Field findFieldInInterfaces(Class<?> interfacey, String n, Class<?> rt)
	{
		// Same depth-first order as findMethodInInterfaces, applied to fields.
		Field field = findField(interfacey, n, rt);
		if (field != null)
		{
			return field;
		}

		Class<?>[] interfaces = interfacey.getInterfaces();
		if (interfaces != null) 
		{
			for (int i = 0; i < interfaces.length; i++) 
			{
				field = findFieldInInterfaces(interfaces[i], n, rt);
				if (field != null)
				{
					return field;
				}
			}
		}
		return null;
	}
	
	/**
	 * Lazily decrypts the string associated with entries referencing classes, fields or methods
	 * and returns the index of the entry.
	 * 
	 * @param l the encoded reference
	 * @return the index of the entry
	 */
	
	private static int decryptEntry(long l) 
	{
	  // The top 18 bits give the index; a value of 3L << 46 selects entry 3.
	  int i = (int) (l >>> 46);

		// Each entry is decoded at most once; a stored result is reused.
		if (strings[i] != null)
		{
			return i;
		}

		Object material = cache[i];

		// An entry already resolved to a Class, Field or Method needs no decoding.
		if (!(material instanceof String))
		{
			return i;
		}

		int key;
		// Bits 42 to 47 give a selector from 0 to 63 that the switch maps to a 7-bit key.
		switch ((int)(l >>> 42 & 63)) 
		{
	     default: key = 56; break;
	     case 50:key = 14; break;
	     case 46:key = 10; break;
	     case 28:key = 50; break;
	     case 10:key = 34; break;
	     case 0:key = 47; break;
	     case 51:key = 33; break;
	     case 47:key = 23; break;
	     case 32:key = 11; break;
	     case 52:key = 53; break;
	     case 13:key = 54; break;
	     case 2:key = 21; break;
	     case 45:key = 18; break;
	     case 55:key = 30; break;
	     case 20:key = 0; break;
	     case 15:key = 8; break;
	     case 5:key = 27; break;
	     case 21:key = 37; break;
	     case 17:key = 48; break;
	     case 7:key = 57; break;
	     case 39:key = 17; break;
	     case 19:key = 5; break;
	     case 11:key = 16; break;
	     case 29:key = 19; break;
	     case 24:key = 36; break;
	     case 3:key = 26; break;
	     case 34:key = 12; break;
	     case 6:key = 59; break;
	     case 25:key = 43; break;
	     case 31:key = 55; break;
	     case 36:key = 58; break;
	     case 12:key = 41; break;
	     case 14:key = 13; break;
	     case 9:key = 22; break;
	     case 23:key = 29; break;
	     case 57:key = 28; break;
	     case 22:key = 61; break;
	     case 30:key = 38; break;
	     case 40:key = 31; break;
	     case 54:key = 24; break;
	     case 42:key = 46; break;
	     case 56:key = 42; break;
	     case 35:key = 51; break;
	     case 44:key = 32; break;
	     case 33:key = 49; break;
	     case 60:key = 9; break;
	     case 4:key = 3; break;
	     case 59:key = 63; break;
	     case 8:key = 62; break;
	     case 62:key = 7; break;
	     case 61:key = 40; break;
	     case 49:key = 60; break;
	     case 58:key = 45; break;
	     case 37:key = 20; break;
	     case 27:key = 52; break;
	     case 43:key = 44; break;
	     case 18:key = 4; break;
	     case 1:key = 1; break;
	     case 63:key = 56; break;
	     case 48:key = 15; break;
	     case 26:key = 35; break;
	     case 16:key = 25; break;
	     case 38:key = 2; break;
	     case 41:key = 39; break;
	     case 53:key = 6; break; 
	     
		}

		int[] paddings = new int[6];
		for (int x = 0; x < paddings.length; x++) 
		{
			// The low 42 bits hold six 7-bit groups, the first taken from bits 35 to 41; each
			// minus the key, modulo 128, becomes a pad, so a group of 5 with key 10 gives 5 - 10 +
			// 128 = 123.
			paddings[x] = ((int) (l >>> 7 * (5 - x) & 127)) - key;
			if (paddings[x] < 0) 
			{
				paddings[x] += 128;
			}
		}
		
		char[] chars = ((String)material).toCharArray();
		
		for (int x = 0; x < chars.length; x++)
		{
			// Pads repeat every six characters: characters 0 and 6 both use pad 0.
			int padding = paddings[x  % paddings.length];
			if (padding == 0)
			{
				// A zero pad ends decoding, and the remaining characters stay as stored.
				break;
			}
			chars[x] ^= padding;
		}
		
		// cache keeps its String, so the resolvers still see the entry as unresolved and go on to
		// look up the member.
		strings[i] = new String(chars);
		return i;
	}

	private static String decodeStringA(int arg0, long arg1) 
	{
		// Slot 0 holds this decoder's call site; it is built only on the first call.
		LinkCell link = LinkCell.cells.get(0);
		if (link == null)
		{
			try
			{
				// The bootstrap handle gets a fresh lookup, the name and decodeType, and site
				// checks that the result's target has exactly that type.
				link = LinkCell.keep(0, LinkCell.site(bootstrapHandleA(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (java.lang.LinkageError exception)
			{
				// A link failure is stored, so every later call rethrows the same error and never
				// retries linking.
				link = LinkCell.keep(0, null, exception);
			}
		}
		try
		{
			// invokeExact needs the exact (int, long)String signature, which is why the arguments
			// stay primitive and the result is cast to String.
			return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (java.lang.Throwable throwable)
		{
			// pass rethrows checked throwables unchanged without declaring them.
			throw LinkCell.pass(throwable);
		}
	}
	
	private static java.lang.invoke.MethodHandle bootstrapHandleA() 
	{
		// Slot 1 caches the bootstrap handle that both string decoders share.
		LinkCell link = LinkCell.cells.get(1);
		if (link == null)
		{
			try
			{
				link = LinkCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(TintOverlay.class, "", bootstrapType()), null);
			}
			catch (java.lang.ReflectiveOperationException exception)
			{
				// Reflective failures are turned into the matching LinkageError before being
				// stored.
				link = LinkCell.keep(1, null, LinkCell.failure(exception));
			}
			catch (java.lang.LinkageError exception)
			{
				link = LinkCell.keep(1, null, exception);
			}
		}
		return (java.lang.invoke.MethodHandle) link.get();
	}
		

	private static java.lang.invoke.MethodType bootstrapType() 
	{
		// Lookup, String, MethodType returning CallSite: the shape of bootstrap below.
		java.lang.Class<?>[] parameterTypes = { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
	}

	private static java.lang.invoke.MethodType decodeType() 
	{
		// (int, long) returning String: the shape every decoder call site must have.
		java.lang.Class<?>[] parameterTypes = { int.class, long.class };
		return java.lang.invoke.MethodType.methodType(String.class, parameterTypes);
	}

	private static String decodeStringB(int arg0, long arg1) 
	{
		// Works like decodeStringA but has its own call site in slot 2.
		LinkCell link = LinkCell.cells.get(2);
		if (link == null)
		{
			try
			{
				link = LinkCell.keep(2, LinkCell.site(bootstrapHandleA(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (java.lang.LinkageError exception)
			{
				link = LinkCell.keep(2, null, exception);
			}
		}
		try
		{
			return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (java.lang.Throwable throwable)
		{
			throw LinkCell.pass(throwable);
		}
	}
	
	/**
	* Small utility object for storing the resolved values and invoking the bootstrap methods.
	* 
	*/

	private static final class LinkCell 
	{
		/**
		 * Four slots: 0 and 2 for the decoders' call sites, 1 for the bootstrap handle, 3 for the
		 * linker handle.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<LinkCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);

		final Object value;
		final java.lang.LinkageError error;

		LinkCell(Object value, java.lang.LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static LinkCell keep(int i, Object value, java.lang.LinkageError error)
		{
			// compareAndSet keeps the first cell stored, so racing threads all use the same value
			// or error, which is why the slot is read back.
			cells.compareAndSet(i, null, new LinkCell(value, error));
			return cells.get(i);
		}

		Object get()
		{
			// Rethrows the stored link error on every access.
			if (error != null) 
			{
				throw error;
			}
			return value;
		}

		static Object site(java.lang.invoke.MethodHandle h, Object... x) 
		{
			try
			{
				// The arguments are lookup, name and expected type, in that order; x[2] is the
				// type checked below.
				Object siteObject =  h.invokeWithArguments(x);
				
				if(!( siteObject instanceof java.lang.invoke.CallSite))
				{
					throw new ClassCastException();
				}

				java.lang.invoke.MethodType type = ((java.lang.invoke.CallSite) siteObject).getTarget().type();
				
				// The target type must equal the requested type exactly, or later invokeExact
				// calls would fail.
				if (!type.equals(x[2]))
				{
					throw new java.lang.invoke.WrongMethodTypeException();
				}

				return siteObject;
			}
			catch (java.lang.Error err)
			{
				throw err;
			}
			catch (java.lang.Throwable throwable)
			{
				throw new java.lang.BootstrapMethodError(throwable);
			}
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... x)
		{
			try
			{
				
				// A bootstrap handle must take at least two parameters and accept a Lookup first.
				if ((bootstrap.type().parameterCount() < 2) || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
				{
					throw new java.lang.BootstrapMethodError();
				}

				java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity((java.lang.Class) x[2]);
				Object result = bootstrap.invokeWithArguments(x);

				// The identity handle for the class in x[2] casts the bootstrap result to that
				// type, and a mismatch ends up as a BootstrapMethodError.
				return identity.invoke(result);
			}
			catch (java.lang.Error err)
			{
				throw err;
			}
			catch (java.lang.Throwable throwable)
			{
				throw new java.lang.BootstrapMethodError(throwable);
			}
		}

		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException exception)
		{
			// A LinkageError cause is returned as is; otherwise the exception type picks the
			// error, with later checks overriding the IncompatibleClassChangeError default.
			if (exception.getCause() instanceof java.lang.LinkageError)
			{
				return (java.lang.LinkageError) exception.getCause();
			}

			java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(exception.getMessage());

	        if (exception instanceof java.lang.IllegalAccessException)
	        {
				error = new java.lang.IllegalAccessError(exception.getMessage());
			}

			if (exception instanceof java.lang.NoSuchMethodException)
			{
				error = new java.lang.NoSuchMethodError(exception.getMessage());
			}

			if (exception instanceof java.lang.NoSuchFieldException)
			{
				error = new java.lang.NoSuchFieldError(exception.getMessage());
			}

			// Keeps the root cause, or the exception itself if it has none, for stack traces.
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T 
		{
			throw (T)t;
		}

	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String arg1, MethodType type) 
	{
		// A mutable site starts on the generic linking path and is later retargeted to the
		// resolved member.
		MutableCallSite callSite = new MutableCallSite(type); 
		
		try 
		{
			// Binds lookup, site, name and type as the first four arguments and gathers the call's
			// own arguments into an Object[].
			MethodHandle handle = MethodHandles.insertArguments(decodeMethodHandleB().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, arg1, type);

			// Adapts primitive and reference argument types to the site's exact type.
			MethodHandle methodHandle = MethodHandles.explicitCastArguments(handle, type);
			callSite.setTarget(methodHandle);
		}
		catch (Exception exception) 
		{
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(arg1).append(" : ").append(type.toString()).toString(), exception);
		}

		return callSite;  
	}

	private static MethodHandle decodeMethodHandleB()
	{
		// Slot 3 caches the linking handle that every bootstrapped site shares.
		LinkCell link = LinkCell.cells.get(3);
		if (link == null) 
		{
			try 
			{
				link = LinkCell.keep(3, MethodHandles.lookup().findStatic(TintOverlay.class, "", invokeType()), null);
			} 
			catch (ReflectiveOperationException exception) 
			{
				link = LinkCell.keep(3, null, LinkCell.failure(exception));
			} 
			catch (LinkageError exception) 
			{
				link = LinkCell.keep(3, null, exception);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodType invokeType() 
	{
		// Matches invokeLinked's parameters: lookup, site, name, type and the collected arguments.
		Class<?>[] parameterTypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameterTypes);
	}


	/**
	 * A utility method for invoking loading classes, methods and fields.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments)
	{
		try
		{
			// The encoded value of the linkable element is always the last parameter.
			long l = (Long)arguments[arguments.length - 1];

			// Retargeting here means only the first call through a site pays for resolution; later
			// calls go straight to the member.
			MethodHandle methodHandle = resolveHandle(lookup, callSite, name, type, l);
			callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
			
			// Runs the first call through the fresh handle, spreading the collected arguments back
			// out, the trailing long included.
			return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} 
		catch (java.lang.Throwable throwable) 
		{
			throw rethrow(throwable); 
		}
	}

	// Generics trick for rethrowing checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T 
	{
		throw (T)t;
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long l) 
	{
		// the first character of the name selects the kind of access
		char mode = name.charAt(0);

		Field field = null;
		Method method = null;
		MethodHandle result = null;	
		
		try 
		{
			if(mode == 255 || mode == 'R' || mode == 'z' || mode == 202 )
			{
				field = resolveField(l);
				Class<?> owner = field.getDeclaringClass();
				String   name2  = field.getName();
				Class<?> type2 = field.getType();
				if (mode == 255)
				{
					result = lookup.findGetter(owner, name2, type2);
				}
				else if (mode == 'R') 
				{
					result =  lookup.findSetter(owner, name2, type2);
				}
				else if (mode == 'z')
				{
					result = lookup.findStaticGetter(owner, name2, type2);
				}

				else
				{
					result =  lookup.findStaticSetter(owner, name2, type2);
				}
			}
			else
			{
				method = resolveMethod(l);
				Class<?> owner = method.getDeclaringClass();
				String   name2  = method.getName();
				MethodType type2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				if (mode == 'M')
				{
					result = lookup.findVirtual(owner, name2, type2);
				}
				else if (mode == '\u00FD')
				{
					result = lookup.findStatic(owner, name2, type2);
				}
				else
				{
					result = lookup.findSpecial(owner, name2, type2, owner);
				}
			}

			// accept and ignore the encoded long as the last parameter
			result = MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);		
		}
		catch (Exception e) 
		{
			// The message names the exception class, the member if one was resolved, and the error
			// text; the cause itself is dropped.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").
			append(field != null ? field.toString() : 
					(method != null ? method.toString() : " null ")).append(" : ").append(e.toString());

			throw new RuntimeException(sb.toString());
			
		}

		return result;
	}

}
