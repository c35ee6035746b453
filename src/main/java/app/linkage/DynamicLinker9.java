/*
 * Resolves classes, fields and methods at run time from long keys, binds them to mutable call
 * sites through method handles, and reads a value from an instance through one of three accessors.
 * A key picks a slot in the shared strings and cells tables. decodeString turns that slot's
 * encoded text into a '\b'-separated entry once. resolveClass, resolveField and resolveMethod
 * parse the entry, search the class hierarchy by reflection and cache the Class, Field or Method
 * back into the same slot. A call site from createCallSite runs invokeLinked on its first call,
 * which builds a direct handle and relinks the site to it, while LinkCell stores each bootstrap
 * result or linkage error at most once per slot.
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

public class DynamicLinker9 extends BaseLink
{
	/**
	 * Static and shared by every instance; the static initializer sets it to a non-null value when
	 * the class loads.
	 */
	private static String config;
	/**
	 * The constructor assigns at most one of these three accessors, chosen by the Config3 cached
	 * value, and leaves the others null.
	 */
	private FieldAccessor legacyAccessor;
	private ReflectiveInvoker3 accessor23;
	private ReflectiveInvoker3 accessor35;
	// decoded strings and resolved members, indexed by the key's upper bits
	private static final String strings[] = new String[5];
	/**
	 * A slot holds encoded String text until it is resolved, then holds the Class, Field or
	 * Method; the resolvers test instanceof String to tell the two states apart.
	 */
	private static final Object cells[] = new Object[5];

	public static String getConfig()
	{
		return config;
	}

	/**
	 * Static bridge to the private dispatch method; l must be non-null, or the call throws
	 * NullPointerException.
	 */
	static Object invokeAccessor(DynamicLinker9 l, Object instance)
	{
		return l.dispatch(instance);
	}

	/**
	 * Slot 1 gets both its decoded text and its resolved Class here, so decodeString returns at
	 * once and resolveClass returns int.class without calling Class.forName.
	 */
	private static void initTable()
	{
		cells[0] = "";
		cells[1] = int.class;
		strings[1] = "java/lang/Integer";
		cells[2] = ""
				;
		cells[3] = "";
		cells[4] = "";
	}

	/**
	 * Searches only the fields declared by c itself. Name and type must both match, and the type
	 * is compared with ==, so a field whose type is a subtype does not match. Returns null when
	 * nothing matches.
	 */
	private static Field findField(Class c, String fieldName, Class returnType)
	{
		Field fields[] = c.getDeclaredFields();
		Field f = null;
		for(int i=0;i<fields.length;i++)
		{
			f=fields[i];
			if(f.getName().equals(fieldName)&& f.getType()==returnType) return f;
		}
		return null;
	}

	/**
	 * Tries the methods declared by c, then recurses depth-first into its interfaces in
	 * declaration order. Superclasses are not searched here; resolveMethod walks them itself.
	 */
	private static Method findMethod(Class c, String methodName, Class returnType, int pcount, Class params[])
	{
		Method m = findDeclaredMethod(c,methodName,returnType, pcount, params);
		if(m != null)
			return m;
		Class interfaces[] = c.getInterfaces();
		if(interfaces != null)
		{
			for(int x=0;x<interfaces.length;x++)
			{
				m = findMethod(interfaces[x],methodName,returnType, pcount, params);
				if(m != null)
				{
					return m;
				}
			}
		}
		return null;
	}

	// entry layout: owner id, field name and type id separated by '\b', ids in base 36
	private static Field resolveField(long stringID)
	{
		// decodeString returns the slot index; if the slot already holds a resolved Field, the
		// parsing below is skipped and the cached Field is returned.
		int i = decodeString(stringID);
		Object o = cells[i];
		if(o instanceof String)
		{
			String f = strings[i];
			int start = 0, end = f.indexOf('\b');
			// The base-36 owner id is itself a key for resolveClass, so the owner is resolved
			// through its own slot and cached there.
			Class owner=resolveClass(Long.parseLong(f.substring(start,end),36));
			start = end+1;
			end = f.indexOf('\b',start);
			String fieldName=f.substring(start,end);
			start = end+1;
			Class returnType=resolveClass(Long.parseLong(f.substring(start),36));

			Field fd = null;
			Class cowner=owner;
			// Walks from the owner up the superclass chain. At each level it checks declared
			// fields first, then the interface hierarchies, and caches the first match in the
			// slot.
			do
			{
				fd= findField(cowner,fieldName, returnType);
				if(fd!=null)
				{
					cells[i]=fd;
					return fd;
				}
				else
				{
					Class in[] = cowner.getInterfaces();
					if(in != null)
					{
						for(int x=0;x<in.length;x++)
						{
							fd= findFieldInHierarchy(in[x],fieldName, returnType);
							if(fd != null)
							{
								cells[i]=fd;
								return fd;
							}
						}

					}
					if(fd==null)
					{
						// The walk ends at java.lang.Object with a RuntimeException naming the
						// owner, the field type and the field name.
						if(cowner.getName().equals("java.lang.Object"))
						{
							StringBuffer sb = new StringBuffer();
							sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(fieldName);
							throw new RuntimeException(sb.toString());
						}
						else
						{
							cowner = cowner.getSuperclass();

							// getSuperclass returns null for interfaces and primitive types, so
							// the walk continues from a class resolved through a fixed key
							// instead.
							if(cowner == null)
							{
								cowner = resolveClass(222402480847766L);

							}

						}

					}
				}
			}
			while(Boolean.TRUE);

		}
		return (Field)o;
	}

	/**
	 * Uses the same thresholds as the constructor, which assigned only the matching accessor. The
	 * cached value must still select the same branch here, or the branch's accessor field is null.
	 */
	private Object dispatch(Object instance)
	{
		try
		{
			if (Config3.getCachedValue() >= 35)
			{
				return accessor35.invokeObject(instance);
			}
		}
		catch (RenderException m)
		{
			// wrapFailure returns its argument unchanged, so the original RenderException
			// propagates.
			throw wrapFailure(m);
		}
		try
		{
			if (Config3.getCachedValue() >= 23)
			{
				return accessor23.invokeObject(instance);
			}
		}
		catch (RenderException m)
		{
			throw wrapFailure(m);
		}
		return legacyAccessor.getObject(instance);
	}

	/**
	 * An unresolved slot is loaded with Class.forName on its decoded text and cached. Any failure
	 * becomes a RuntimeException carrying only the original exception's toString, with no cause.
	 */
	private static Class resolveClass(long stringID)
	{
		Class c = null;
		int i = decodeString(stringID);
		Object o = cells[i];
		try
		{
			if(o instanceof String)
			{
				String f = strings[i];
				c = Class.forName(f);
				cells[i] = c;
				return c;
			}
		}
		catch(Exception x)
		{
			throw new RuntimeException(x.toString());
		}
		c = (Class)o;
		return c;
	}

	/**
	 * Used for interfaces: checks the fields declared by clz, then recurses through its
	 * super-interfaces depth-first.
	 */
	private static Field findFieldInHierarchy(Class clz, String fieldName, Class returnType)
	{
		Field fd = findField(clz,fieldName,returnType);
		if(fd!=null)
		{
			return fd;
		}
		Class interfaces[] = clz.getInterfaces();
		if(interfaces != null )
		{
			for(int i=0;i<interfaces.length;i++)
			{
				fd = findFieldInHierarchy(interfaces[i],fieldName,returnType);
				if(fd != null)
				{
					return fd;
				}
			}

		}
		return null;
	}

	// entry layout: owner id, method name, parameter ids and return type id separated by '\b'
	private static Method resolveMethod(long stringID)
	{
		int i = decodeString(stringID);
		Object o = cells[i];
		if(o instanceof String)
		{
			String f = strings[i];
			int start = 0, end = f.indexOf('\b');
			Class owner=resolveClass(Long.parseLong(f.substring(start,end),36));
			start = end+1;
			end = f.indexOf('\b',start);
			String methodName=f.substring(start,end);
			// Counts the '\b' separators after the method name. Every parameter id and the return
			// id is followed by '\b'. For example, two ids after the name give count 2: one
			// parameter plus the return type.
			int count = -1;
			int scan = end;
			do
			{
				count++;
				scan++;
			}
			while((scan = f.indexOf('\b',scan))>-1);

			// The last id is the return type, so there are count-1 parameters.
			Class params[] = new Class[count-1];
			Class returnType = null;
			start = end+1;
			for(int x=0;x<count;x++)
			{
				end = f.indexOf('\b',start);
				// Each id is resolved in turn; after the loop returnType holds the last one, and
				// the earlier ids have been stored as parameters.
				returnType = resolveClass(Long.parseLong(f.substring(start,end),36));
				if(x<count-1)
					params[x] = returnType;
				start=end+1;
			}

			Class cowner=owner;

			// First pass: methods declared along the superclass chain, with an exact match on
			// name, return type and parameter types.
			do
			{
				Method m = findDeclaredMethod(cowner,methodName, returnType, params.length, params);
				if(m != null)
				{
					cells[i]= m;
					return m;
				}
				if(cowner.getName().equals("java.lang.Object"))
				{
					break;
				}
				else
				{
					cowner = cowner.getSuperclass();

					if(cowner == null)
					{
						resolveClass(222402480847766L);
						break;
					}
				}
			}
			while(Boolean.TRUE);

			// Second pass starts again at the owner and searches the interfaces of each class
			// level, including inherited interface methods, before failing.
			cowner = owner;
			do
			{
				Class in[] = cowner.getInterfaces();
				if(in != null)
				{
					for(int x=0;x<in.length;x++)
					{
						Method m = findMethod(in[x],methodName, returnType, params.length, params);
						if(m != null)
						{
							cells[i] = m;
							return m;
						}
					}

				}
				if(cowner.getName().equals("java.lang.Object"))
				{
					break;
				}
				else
				{
					cowner = cowner.getSuperclass();
					if(cowner==null)
					{
						cowner = resolveClass(222402480847766L);
					}
				}
			}
			while(Boolean.TRUE);

			// Builds a message of the form owner, return type, name(param, param) for the
			// RuntimeException.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
			int x=0;
			for(;x<params.length;)
			{
				sb.append(params[x].getName());
				if((++x) < params.length)
				{
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());

		}
		return (Method)o;
	}

	private static RenderException wrapFailure(RenderException m)
	{
		return m;
	}

	// decodes the table entry selected by the key once and caches the result
	private static int decodeString(long c)
	{
		// The slot index comes from bits 46 and up, so it must be less than 5. Six bits starting
		// at bit 42 select the offset below.
		int i=(int)(c>>>46);
		String d = strings[i];
		// Returns early when the text is already decoded or the slot already holds a resolved
		// member.
		if(d != null) return i;
		Object o=cells[i];
		if(!(o instanceof String))
			return i;
		char s[] = ((String)o).toCharArray();
		int n[] = new int[6];
		// 18 stays as the default for selector 63, which has no case.
		int offset = 18;
		switch((int)((c>>>42)&0x3f))
		{
			case 0: offset=26;break;
			case 1: offset=44;break;
			case 2: offset=30;break;
			case 3: offset=5;break;
			case 4: offset=28;break;
			case 5: offset=47;break;
			case 6: offset=63;break;
			case 7: offset=12;break;
			case 8: offset=22;break;
			case 9: offset=46;break;
			case 10: offset=2;break;
			case 11: offset=41;break;
			case 12: offset=37;break;
			case 13: offset=16;break;
			case 14: offset=10;break;
			case 15: offset=48;break;
			case 16: offset=31;break;
			case 17: offset=11;break;
			case 18: offset=59;break;
			case 19: offset=23;break;
			case 20: offset=15;break;
			case 21: offset=49;break;
			case 22: offset=9;break;
			case 23: offset=21;break;
			case 24: offset=55;break;
			case 25: offset=32;break;
			case 26: offset=40;break;
			case 27: offset=6;break;
			case 28: offset=33;break;
			case 29: offset=1;break;
			case 30: offset=58;break;
			case 31: offset=14;break;
			case 32: offset=29;break;
			case 33: offset=62;break;
			case 34: offset=20;break;
			case 35: offset=34;break;
			case 36: offset=54;break;
			case 37: offset=53;break;
			case 38: offset=56;break;
			case 39: offset=38;break;
			case 40: offset=7;break;
			case 41: offset=0;break;
			case 42: offset=8;break;
			case 43: offset=24;break;
			case 44: offset=36;break;
			case 45: offset=19;break;
			case 46: offset=50;break;
			case 47: offset=61;break;
			case 48: offset=13;break;
			case 49: offset=57;break;
			case 50: offset=17;break;
			case 51: offset=42;break;
			case 52: offset=51;break;
			case 53: offset=25;break;
			case 54: offset=35;break;
			case 55: offset=3;break;
			case 56: offset=60;break;
			case 57: offset=52;break;
			case 58: offset=39;break;
			case 59: offset=27;break;
			case 60: offset=43;break;
			case 61: offset=45;break;
			case 62: offset=4;break;

		}
		// Splits the low 42 bits into six 7-bit groups, most significant first, and subtracts the
		// offset modulo 128. For example, a group of 10 with offset 26 gives -16, which wraps to
		// 112.
		for(int x=0;x < n.length;x++)
		{
			int z = (int)((c >>> 7*(n.length-1-x))&0x7f) - offset;
			if(z < 0) z+=128;
			n[x]=z;
		}
		// XORs each char with the repeating six-value mask. A zero mask value stops decoding, so
		// chars from that position on stay unchanged.
		for(int x = 0;x<s.length;x++)
		{
			int q = n[x%n.length];
			if(q == 0) break;
			s[x]^=q;
		}
		// Caching the decoded text makes later calls for this slot return at the first check.
		strings[i] = new String(s);
		return i;
	}

	// resolves the member on first call, relinks the site and invokes it
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mcs, String encoded, MethodType mt, Object[] args)
	{
		try
		{
			// The last call argument must be a Long holding the key; the new handle takes it as a
			// trailing parameter and ignores it.
			MethodHandle mh = createHandle(lookup, mcs, encoded, mt, ((Long)args[args.length-1]).longValue());
			// Later calls go straight to the new target and no longer pass through this method.
			// explicitCastArguments adapts the handle to the site's exact type.
			mcs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
			return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
		}
		catch(Throwable x)
		{
			// rethrow throws the caught Throwable unchanged, including checked exceptions, without
			// wrapping it.
			throw rethrow(x);
		}
	}

	/**
	 * The initial target is invokeLinked with lookup, site, encoded text and type bound as its
	 * first four arguments. asCollector gathers the site's own arguments into the Object[]
	 * parameter.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup lookup, String s, MethodType mt)
	{
		MutableCallSite mcs = new MutableCallSite(mt);
		try
		{
			mcs.setTarget(MethodHandles.explicitCastArguments(
				MethodHandles.insertArguments(
					bootstrapHandle().asCollector(Object[].class,mt.parameterCount()),
					0,
					lookup,
					mcs,
					s,
					mt
				),
				mt
			));
		}
		catch(Exception x)
		{
			// The message carries the encoded text and the site type.
			throw new RuntimeException("" + " : " + s + " : " + mt.toString(), x);
		}
		return mcs;
	}

	/**
	 * The first char of encoded picks the handle kind. 'l', 'Ò', 'X' and 'z' give an instance
	 * getter, instance setter, static getter and static setter; for methods, 'Ü' gives virtual,
	 * 'Æ' static, and any other char special.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mcs, String encoded, MethodType mt, long key)
	{
		char c = encoded.charAt(0);
		Method method = null;
		Field field = null;
		MethodHandle mh = null;
		try
		{
			if(c == 'l' || c == 'Ò' || c == 'X' || c == 'z' )
			{
				field = resolveField(key);
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class returnType = field.getType();
				if(c=='l')
				{
					mh = lookup.findGetter(owner, name, returnType);
				}
				else if(c=='Ò')
				{
					mh = lookup.findSetter(owner, name, returnType);
				}
				else if(c=='X')
				{
					mh = lookup.findStaticGetter(owner, name, returnType);
				}
				else
				{
					mh = lookup.findStaticSetter(owner, name, returnType);
				}
			}
			else
			{
				method = resolveMethod(key);
				Class owner = method.getDeclaringClass();
				String methodName = method.getName();
				Class params[] = method.getParameterTypes();
				MethodType methodType = MethodType.methodType(method.getReturnType(),params);
				if(c=='Ü')
				{
					mh = lookup.findVirtual(owner, methodName, methodType);
				}
				else if(c=='Æ')
				{
					mh = lookup.findStatic(owner, methodName, methodType);
				}
				else
				{
					// findSpecial uses the owner as the special caller, so this handle calls that
					// exact method without virtual dispatch.
					mh = lookup.findSpecial(owner, methodName, methodType, owner);
				}
			}
			// Adds a long parameter at the last position so the handle's type matches the site,
			// whose final argument is the key.
			return MethodHandles.dropArguments(mh, mt.parameterCount()-1,long.class);
		}
		catch(Exception x)
		{
			StringBuilder sb = new StringBuilder();
			// Reports the exception class, the member if one was resolved (or " null "), and the
			// exception text.
			sb.append(x.getClass().getName()).append(" : ").append((field!=null?field.toString():(method!=null?method.toString():" null ")) ).append(" : ").append(x.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	public DynamicLinker9()
	{
		super(Constants.BASE_FLAGS);
		if (Config3.getCachedValue() >= 35)
		{
			accessor35 = methodLinkFrom(Constants.OWNER_TYPE, siteStringA(4583, 319258721742079L), true, Constants.VALUE_TYPE, new Class[]{});
		}
		else
		{
			try
			{
				if (Config3.getCachedValue() >= 23)
				{
					accessor23 = methodLink(siteStringB(4584, 319258721742079L), true, Constants.VALUE_TYPE, new Class[]{});
					// Returning here skips the legacy field accessor below.
					return;
				}
			}
			catch (RenderException m)
			{
				throw wrapFailure(m);
			}
			legacyAccessor = fieldLinkTyped(siteStringC(4585, 319258721742079L), true, Constants.VALUE_TYPE);
		}
	}

	public static void setConfig(String _config)
	{
		config = _config;
	}

	/**
	 * Runs initTable before any decoding and gives config a non-null initial value.
	 */
	static 
	{
		initTable();
		if(getConfig()==null)
		{
			setConfig("");
		}
	}

	/**
	 * Return type and each parameter type are compared with ==. The inner loop breaks at the first
	 * mismatch, so x reaches pcount only when every parameter matched.
	 */
	private static Method findDeclaredMethod(Class c, String methodName, Class returnType, int pcount, Class[] params)
	{
		Method methods[] = c.getDeclaredMethods();
		Method m = null;
		for(int i=0;i<methods.length;i++)
		{
			m = methods[i];
			if(m.getName().equals(methodName) && m.getReturnType()==returnType)
			{
				Class mParams[] = m.getParameterTypes();
				if(mParams.length == pcount)
				{
					int x=0;
					for(;x<pcount;x++)
					{
						if(mParams[x] != params[x])
						{
							break;
						}
					}
					if(x == pcount)
					{
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The unchecked cast lets any Throwable escape without being declared. The RuntimeException
	 * return type only lets callers write throw rethrow(x).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T
	{
		throw (T)x;
	}

	/**
	 * Looks up the static method with invokeLinkedType once and keeps it in LinkCell slot 0. A
	 * lookup failure is stored as a LinkageError and rethrown by get on every later call.
	 */
	private static MethodHandle bootstrapHandle()
	{
		LinkCell linkCell = LinkCell.cells.get(0);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(0, MethodHandles.lookup().findStatic(DynamicLinker9.class, "", invokeLinkedType()), null);
			} catch (ReflectiveOperationException bootstrapFailure) {
				linkCell = LinkCell.keep(0, null, LinkCell.failure(bootstrapFailure));
			} catch (LinkageError bootstrapFailure) {
				linkCell = LinkCell.keep(0, null, bootstrapFailure);
			}
		}
		return (MethodHandle) linkCell.get();
	}

	private static MethodType invokeLinkedType()
	{
		// Matches the parameters of invokeLinked, so the handle fits the site-binding code in
		// createCallSite.
		Class<?>[] signature = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, signature);
	}

	/**
	 * Builds a call site in LinkCell slot 1 once through createSiteHandle, then calls its (int,
	 * long)String target with the given index and key.
	 */
	private static String siteStringA(int index, long key)
	{
		LinkCell linkCell = LinkCell.cells.get(1);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(1, LinkCell.site(createSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError bootstrapFailure) {
				linkCell = LinkCell.keep(1, null, bootstrapFailure);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	/**
	 * Caches in slot 2 the bootstrap handle that siteStringA, siteStringB and siteStringC each use
	 * to build their call sites.
	 */
	private static MethodHandle createSiteHandle()
	{
		LinkCell linkCell = LinkCell.cells.get(2);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(2, MethodHandles.lookup().findStatic(DynamicLinker9.class, "", createSiteType()), null);
			} catch (ReflectiveOperationException bootstrapFailure) {
				linkCell = LinkCell.keep(2, null, LinkCell.failure(bootstrapFailure));
			} catch (LinkageError bootstrapFailure) {
				linkCell = LinkCell.keep(2, null, bootstrapFailure);
			}
		}
		return (MethodHandle) linkCell.get();
	}

	private static MethodType createSiteType()
	{
		Class<?>[] signature = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, signature);
	}

	private static MethodType stringSiteType()
	{
		// LinkCell.site rejects a built call site unless its target has exactly this type.
		Class<?>[] signature = {int.class, long.class};
		return MethodType.methodType(String.class, signature);
	}

	/**
	 * Same steps as siteStringA, but with its own call site kept in LinkCell slot 3.
	 */
	private static String siteStringB(int index, long key)
	{
		LinkCell linkCell = LinkCell.cells.get(3);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(3, LinkCell.site(createSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError bootstrapFailure) {
				linkCell = LinkCell.keep(3, null, bootstrapFailure);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	/**
	 * Same steps as siteStringA, but with its own call site kept in LinkCell slot 4.
	 */
	private static String siteStringC(int index, long key)
	{
		LinkCell linkCell = LinkCell.cells.get(4);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(4, LinkCell.site(createSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError bootstrapFailure) {
				linkCell = LinkCell.keep(4, null, bootstrapFailure);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	private static final class LinkCell
	{
		/**
		 * Slots 0 to 4 are used by bootstrapHandle, siteStringA, createSiteHandle, siteStringB and
		 * siteStringC.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);

		/**
		 * Holds the cached handle or call site; null when error is set.
		 */
		final Object value;

		final LinkageError error;

		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkCell keep(int index, Object value, LinkageError error) {
			// compareAndSet keeps the first cell stored, so threads that race return the same
			// stored cell.
			cells.compareAndSet(index, null, new LinkCell(value, error));
			return cells.get(index);
		}

		Object get() {
			// A stored error is thrown again on every call, so a failed link never retries.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the MethodType the caller passed; any other type is rejected
				// with WrongMethodTypeException.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				// Errors pass through as they are; any other throwable is wrapped in
				// BootstrapMethodError.
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires a bootstrap that takes a Lookup first and at least two parameters; its
				// result is cast to the class in arguments[2].
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException bootstrapFailure) {
			// A LinkageError cause is returned as it is. Otherwise the reflective exception is
			// mapped to the matching error, with IncompatibleClassChangeError as the default.
			if (bootstrapFailure.getCause() instanceof LinkageError) {
				return (LinkageError) bootstrapFailure.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(bootstrapFailure.getMessage());
			if (bootstrapFailure instanceof IllegalAccessException) {
				error = new IllegalAccessError(bootstrapFailure.getMessage());
			}
			if (bootstrapFailure instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(bootstrapFailure.getMessage());
			}
			if (bootstrapFailure instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(bootstrapFailure.getMessage());
			}
			error.initCause(bootstrapFailure.getCause() == null ? bootstrapFailure : bootstrapFailure.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// Same unchecked-throw trick as rethrow, so bootstrap failures escape unchanged.
			throw (T) t;
		}
	}
}
