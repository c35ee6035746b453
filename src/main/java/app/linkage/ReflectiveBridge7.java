/*
 * Builds three reflective readers and the runtime that resolves classes, fields and methods from
 * packed long keys. The constructor picks which pair of members to use for the string and name
 * readers based on Config3's cached value. Each key names a slot that is shared by objectCache and
 * stringCache. The slot's text is recovered by XOR with values derived from the key, then turned
 * into a Class, Field or Method, which replaces the text in the slot. bootstrap builds a
 * MutableCallSite whose first call runs resolveAndInvoke; that resolves the member, rebinds the
 * site to a direct handle and completes the call. The callString helpers create their call sites
 * lazily through LinkageCell, which keeps one outcome per slot.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveBridge7 extends BaseLink
{
	/**
	 * Per-slot state: a String entry still waiting to be resolved, or the Class, Field or Method
	 * that replaced it once it was resolved.
	 */
	private static final Object[] objectCache = new Object[5];

	private final ReflectiveInvoker3 stringReader;

	/**
	 * Decoded text for each slot, filled on the first decodeStringIndex call for that slot and
	 * reused afterwards.
	 */
	private static final String[] stringCache = new String[5];

	private final ReflectiveInvoker3 listReader;

	private final ReflectiveInvoker3 nameReader;

	/**
	 * The tables must be seeded before any key is decoded, so the seeding runs when the class
	 * loads.
	 */
	static
	{
		initTables();
	}

	/**
	 * Becomes the first target of every call site made by bootstrap. The trailing argument is the
	 * boxed long key that identifies the member.
	 */
	private static Object resolveAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String encodedName, final MethodType methodType, final Object[] arguments)
	{
		try
		{
			final MethodHandle handle = ReflectiveBridge7.resolveHandle(lookup, mutableCallSite, encodedName, methodType, ((Long)arguments[arguments.length - 1]).longValue());
			// The site is rebound before the member is invoked, so later calls through it go
			// straight to the resolved handle and skip resolution.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			// This first call arrived packed in an Object[], so it is spread back into separate
			// arguments. The key is still included, and the handle ignores it because of the
			// dropArguments in resolveHandle.
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		}
		catch(Throwable cause)
		{
			// rethrow passes checked throwables through unwrapped. Its RuntimeException return
			// type only lets this line be written as a throw.
			throw ReflectiveBridge7.rethrow(cause);
		}
	}

	/**
	 * Returns the first declared method that matches exactly: same name, identical return type,
	 * the given parameter count and each parameter type identical. Inherited methods are not
	 * checked. parameterTypes needs at least parameterCount entries.
	 */
	private static Method findDeclaredMethod(Class clazz, final String methodName, final Class returnType, final int parameterCount, final Class[] parameterTypes)
	{
		final Method[] methods = clazz.getDeclaredMethods();
		for(int i = 0; i < methods.length; ++i)
		{
			final Method method = methods[i];
			if(method.getName().equals(methodName)
			&& method.getReturnType() == returnType)
			{
				final Class[] methodParameters = method.getParameterTypes();
				if(methodParameters.length == parameterCount)
				{
					boolean matches = true;
					for(int j = 0; j < parameterCount; ++j)
					if(methodParameters[j] != parameterTypes[j]) matches = false;
					if(matches) return method;
				}
			}
		}
		return null;
	}

	public ReflectiveBridge7()
	{
		super(Constants.REFLECTIVE_BRIDGE);
		// A cached value of 35 or more selects the first pair of member names. Anything lower
		// selects the second pair. The list reader is the same in both branches.
		if(Config3.getCachedValue() >= 35)
		{
			stringReader = methodLink(callString0(8013, 300913948737351L), true, java.lang.String.class, new Class[] {});
			nameReader = methodLink(callString1(8014, 300913948737351L), true, java.lang.String.class, new Class[] {});
		}
		else
		{
			stringReader = methodLink(callString2(8015, 300913948737351L), true, java.lang.String.class, new Class[] {});
			nameReader = methodLink(callString3(8016, 300913948737351L), true, java.lang.String.class, new Class[] {});
		}
		listReader = methodLink(callString4(8017, 300913948737351L), true, java.util.List.class, new Class[] {});
	}

	/**
	 * The site starts out pointing at resolveAndInvoke, with lookup, site, name and type already
	 * bound. The call site's own arguments are collected into an Object[], which fills the last
	 * parameter.
	 */
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String encodedName, final MethodType methodType)
	{
		final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try
		{
			final MethodHandle resolveHandle = resolveAndInvokeHandle().asCollector(Object[].class, methodType.parameterCount());
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolveHandle, 0, lookup, mutableCallSite, encodedName, methodType), methodType));
			return mutableCallSite;
		}
		catch(Exception e)
		{
			// The failure is reported with the encoded name and the site type so the broken link
			// can be identified.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(encodedName).append(" : ").append(methodType.toString()).toString(), e);
		}
	}

	/**
	 * The long key chooses the member, and the first character of encodedName chooses how it is
	 * accessed.
	 */
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String encodedName, final MethodType methodType, final long key)
	{
		// The first character selects the kind of member access
		final char access = encodedName.charAt(0);
		MethodHandle handle = null;
		Field field = null;
		Method method = null;
		try
		{
			// These four characters select field access: instance getter, instance setter, static
			// getter and static setter, in that order below.
			if(access == 'V'
			|| access == 'a'
			|| access == '\375'
			|| access == '\310')
			{
				field = ReflectiveBridge7.resolveField(key);
				final Class declaringClass = field.getDeclaringClass();
				final String name = field.getName();
				final Class type = field.getType();
				if(access == 'V') handle = lookup.findGetter(declaringClass, name, type);
				else if(access == 'a') handle = lookup.findSetter(declaringClass, name, type);
				else if(access == '\375') handle = lookup.findStaticGetter(declaringClass, name, type);
				else handle = lookup.findStaticSetter(declaringClass, name, type);

			}
			else
			{
				method = ReflectiveBridge7.resolveMethod(key);
				final Class declaringClass2 = method.getDeclaringClass();
				final String name2 = method.getName();
				final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// 'L' binds a virtual method and '\326' binds a static one. Any other character
				// binds a special (non-virtual) invocation that uses the declaring class as the
				// caller.
				if(access == 'L') handle = lookup.findVirtual(declaringClass2, name2, methodType2);
				else if(access == '\326') handle = lookup.findStatic(declaringClass2, name2, methodType2);
				else handle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);

			}
			// Adds an ignored long parameter in the last position so the handle accepts the
			// trailing key that each call site still passes.
			return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
		}
		catch(Exception e)
		{
			throw new RuntimeException(new StringBuilder().append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString()).toString());
		}
	}

	// Decodes the table entry selected by the key once and caches the result
	private static int decodeStringIndex(final long key)
	{
		// The top 18 bits select the slot. Slot 1 already has text in stringCache, and resolved
		// slots hold a non-String object; both return early without decoding.
		final int n = (int)(key >>> 46);
		if(ReflectiveBridge7.stringCache[n] != null) return n;
		final Object o = ReflectiveBridge7.objectCache[n];
		if(!(o instanceof String)) return n;
		// Bits 42 to 47 (0 to 63) choose an offset from the switch below. Case 63 falls to the
		// default.
		final int n2 = (int)(key >>> 42 & 0x3FL);
		int n3 = 0;
		int n4 = 0;
		switch(n2)
		{
			case 0:
			{
				n4 = 19;
				break;
			}
			case 1:
			{
				n4 = 33;
				break;
			}
			case 2:
			{
				n4 = 10;
				break;
			}
			case 3:
			{
				n4 = 32;
				break;
			}
			case 4:
			{
				n4 = 15;
				break;
			}
			case 5:
			{
				n4 = 39;
				break;
			}
			case 6:
			{
				n4 = 29;
				break;
			}
			case 7:
			{
				n4 = 24;
				break;
			}
			case 8:
			{
				n4 = 57;
				break;
			}
			case 9:
			{
				n4 = 61;
				break;
			}
			case 10:
			{
				n4 = 63;
				break;
			}
			case 11:
			{
				n4 = 31;
				break;
			}
			case 12:
			{
				n4 = 48;
				break;
			}
			case 13:
			{
				n4 = 37;
				break;
			}
			case 14:
			{
				n4 = 46;
				break;
			}
			case 15:
			{
				n4 = 28;
				break;
			}
			case 16:
			{
				n4 = 51;
				break;
			}
			case 17:
			{
				n4 = 44;
				break;
			}
			case 18:
			{
				n4 = 62;
				break;
			}
			case 19:
			{
				n4 = 55;
				break;
			}
			case 20:
			{
				n4 = 40;
				break;
			}
			case 21:
			{
				n4 = 25;
				break;
			}
			case 22:
			{
				n4 = 53;
				break;
			}
			case 23:
			{
				n4 = 42;
				break;
			}
			case 24:
			{
				n4 = 13;
				break;
			}
			case 25:
			{
				n4 = 8;
				break;
			}
			case 26:
			{
				n4 = 9;
				break;
			}
			case 27:
			{
				n4 = 6;
				break;
			}
			case 28:
			{
				n4 = 11;
				break;
			}
			case 29:
			{
				n4 = 54;
				break;
			}
			case 30:
			{
				n4 = 3;
				break;
			}
			case 31:
			{
				n4 = 52;
				break;
			}
			case 32:
			{
				n4 = 60;
				break;
			}
			case 33:
			{
				n4 = 20;
				break;
			}
			case 34:
			{
				n4 = 22;
				break;
			}
			case 35:
			{
				n4 = 4;
				break;
			}
			case 36:
			{
				n4 = 41;
				break;
			}
			case 37:
			{
				n4 = 47;
				break;
			}
			case 38:
			{
				n4 = 45;
				break;
			}
			case 39:
			{
				n4 = 26;
				break;
			}
			case 40:
			{
				n4 = 27;
				break;
			}
			case 41:
			{
				n4 = 14;
				break;
			}
			case 42:
			{
				n4 = 30;
				break;
			}
			case 43:
			{
				n4 = 56;
				break;
			}
			case 44:
			{
				n4 = 58;
				break;
			}
			case 45:
			{
				n4 = 34;
				break;
			}
			case 46:
			{
				n4 = 1;
				break;
			}
			case 47:
			{
				n4 = 5;
				break;
			}
			case 48:
			{
				n4 = 59;
				break;
			}
			case 49:
			{
				n4 = 49;
				break;
			}
			case 50:
			{
				n4 = 35;
				break;
			}
			case 51:
			{
				n4 = 7;
				break;
			}
			case 52:
			{
				n4 = 17;
				break;
			}
			case 53:
			{
				n4 = 2;
				break;
			}
			case 54:
			{
				n4 = 36;
				break;
			}
			case 55:
			{
				n4 = 50;
				break;
			}
			case 56:
			{
				n4 = 38;
				break;
			}
			case 57:
			{
				n4 = 18;
				break;
			}
			case 58:
			{
				n4 = 43;
				break;
			}
			case 59:
			{
				n4 = 12;
				break;
			}
			case 60:
			{
				n4 = 16;
				break;
			}
			case 61:
			{
				n4 = 21;
				break;
			}
			case 62:
			{
				n4 = 0;
				break;
			}
			default:
			{
				n4 = 23;
				break;
			}
		}
		final int n5 = n4;
		final int[] array = new int[6];
		// Splits bits 0 to 41 into six 7-bit chunks, highest first, and subtracts the offset,
		// wrapping into 0 to 127. For example, an offset of 10 turns a chunk of 5 into 123 and a
		// chunk of 12 into 2.
		for(int i = 0; i < 6; ++i)
		{
			n3 = (int)(key >>> 7 * (5 - i) & 0x7FL);
			final int n6 = n3 - n5;
			array[i] = ((n6 >= 0) ? n6 : (128 + n6));
		}
		final char[] charArray = ((String)o).toCharArray();
		for(int j = 0; j < charArray.length; ++j)
		{
			final int n7 = array[j % array.length];
			// A derived value of zero ends the XOR, so the remaining characters stay as they are.
			if(n7 == 0) break;
			charArray[j] ^= n7;
		}
		// objectCache keeps the undecoded String, which tells resolvers the slot is still
		// unresolved.
		ReflectiveBridge7.stringCache[n] = new String(charArray);
		return n;
	}

	/**
	 * Loads the class named by the slot's decoded text the first time and stores the Class in the
	 * slot. Later calls just cast what is stored. Slot 1 holds int.class from the start.
	 */
	private static Class resolveClass(final long key)
	{
		Class forName = null;
		final int decodeStringIndex = decodeStringIndex(key);
		final Object o = ReflectiveBridge7.objectCache[decodeStringIndex];
		try
		{
			if(o instanceof String)
			{
				forName = Class.forName(ReflectiveBridge7.stringCache[decodeStringIndex]);
				ReflectiveBridge7.objectCache[decodeStringIndex] = forName;
				return forName;
			}
		}
		catch(Exception e)
		{
			// A failed load becomes a RuntimeException that carries only the text of the original
			// exception.
			throw new RuntimeException(e.toString());
		}
		forName = (Class)o;
		return forName;
	}

	private String readName(final Object o)
	{
		return (String)nameReader.invoke(o);
	}

	/**
	 * Checks the type's declared fields first, then searches its superinterfaces depth-first in
	 * declaration order. Superclasses are not visited here; resolveField walks them.
	 */
	private static Field findField(final Class type, final String fieldName, final Class fieldType)
	{
		Field declaredField = findDeclaredField(type, fieldName, fieldType);
		if(declaredField != null) return declaredField;
		final Class[] interfaces = type.getInterfaces();
		if(interfaces != null)
		for(int i = 0; i < interfaces.length; ++i)
		if((declaredField = findField(interfaces[i], fieldName, fieldType)) != null) return declaredField;

		return null;
	}

	/**
	 * Slot 1 is resolved in advance, with text in stringCache and int.class in objectCache. The
	 * other slots start as String entries that must be decoded.
	 */
	private static void initTables()
	{
		ReflectiveBridge7.objectCache[0] = "";
		ReflectiveBridge7.objectCache[1] = int.class;
		ReflectiveBridge7.stringCache[1] = "java/lang/Integer";
		ReflectiveBridge7.objectCache[2] = "";
		ReflectiveBridge7.objectCache[3] = "";
		ReflectiveBridge7.objectCache[4] = "";
	}

	/**
	 * Static accessors let other code reach this instance's private readers. Each one only
	 * forwards the object.
	 */
	static List readListOf(final ReflectiveBridge7 reflectiveBridge7, final Object o)
	{
		return reflectiveBridge7.readList(o);
	}

	private static Field findDeclaredField(Class clazz, final String fieldName, final Class fieldType)
	{
		final Field[] declaredFields = clazz.getDeclaredFields();
		for(int i = 0; i < declaredFields.length; ++i)
		{
			final Field field = declaredFields[i];
			if(field.getName().equals(fieldName)
			&& field.getType() == fieldType)
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Works the same way as findField, but for methods: first the declared methods, then
	 * superinterfaces depth-first.
	 */
	private static Method findMethod(Class customizeSite, final String methodName, final Class returnType, final int parameterCount, final Class[] parameterTypes)
	{
		Method method = findDeclaredMethod(customizeSite, methodName, returnType, parameterCount, parameterTypes);
		if(method != null) return method;
		final Class[] interfaces = customizeSite.getInterfaces();
		if(interfaces != null)
		for(int i = 0; i < interfaces.length; ++i)
		if((method = findMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes)) != null) return method;

		return null;
	}

	private static Field resolveField(final long key)
	{
		Field declaredField = null;
		final int decodeStringIndex = decodeStringIndex(key);
		final Object o = ReflectiveBridge7.objectCache[decodeStringIndex];
		if(o instanceof String)
		{
			// The decoded text holds three parts separated by char 8: the base-36 key of the
			// owning class, the field name, and the base-36 key of the field type. For example, a
			// part "1z" parses as 71.
			final String descriptor = ReflectiveBridge7.stringCache[decodeStringIndex];
			final int index = descriptor.indexOf(8);
			final Class resolveClass = resolveClass(Long.parseLong(descriptor.substring(0, index), 36));
			final int index2 = index + 1;
			final int index3 = descriptor.indexOf(8, index2);
			final String substring = descriptor.substring(index2, index3);
			final Class resolveClass2 = resolveClass(Long.parseLong(descriptor.substring(index3 + 1), 36));
			Class clazz = resolveClass;
			// Each step checks the class's own fields, then its interfaces, then moves to its
			// superclass, stopping after java.lang.Object. A null superclass switches the search
			// to the class resolved from the fixed key.
			while(true)
			{
				declaredField = findDeclaredField(clazz, substring, resolveClass2);
				if(declaredField != null) break;
				final Class[] interfaces = clazz.getInterfaces();
				if(interfaces != null)
				for(int i = 0; i < interfaces.length; ++i)
				{
					final Field field = findField(interfaces[i], substring, resolveClass2);
					if(field != null)
					{
						// A match found through an interface is cached and returned at once,
						// skipping the shared caching step below.
						ReflectiveBridge7.objectCache[decodeStringIndex] = field;
						return field;
					}
				}
				if(clazz.getName().equals("java.lang.Object")) break;
				clazz = clazz.getSuperclass();
				if(clazz != null) continue;
				clazz = resolveClass(229012149500829L);
			}
			if(declaredField != null) ReflectiveBridge7.objectCache[decodeStringIndex] = declaredField;
			else
			{
				final StringBuffer sb = new StringBuffer();
				// The message gives the owner, type and name so the missing member can be found
				// without the key.
				sb.append("NoSuchFieldException in ").append(resolveClass.getName()).append(' ').append(resolveClass2.getName()).append(' ').append(substring);
				throw new RuntimeException(sb.toString());
			}
		}
		else
		{
			declaredField = (Field)o;
		}
		return declaredField;
	}

	static String readNameOf(final ReflectiveBridge7 reflectiveBridge7, final Object o)
	{
		return reflectiveBridge7.readName(o);
	}

	static String readStringOf(final ReflectiveBridge7 reflectiveBridge7, final Object o)
	{
		return reflectiveBridge7.readString(o);
	}

	private List<Object> readList(final Object o)
	{
		return (List<Object>)listReader.invoke(o);
	}

	private String readString(final Object o)
	{
		return (String)stringReader.invoke(o);
	}

	/**
	 * Resolves a method on first use and caches it in the key's slot. After that, later calls cast
	 * the cached Method.
	 */
	private static Method resolveMethod(final long key)
	{
		Method method = null;
		final int decodeStringIndex = decodeStringIndex(key);
		final Object o = ReflectiveBridge7.objectCache[decodeStringIndex];
		if(o instanceof String)
		{
			// The layout is owner, separator, name, separator, then each parameter key followed by
			// a separator, and finally the return-type key followed by a separator. Every key is
			// in base 36.
			final String descriptor = ReflectiveBridge7.stringCache[decodeStringIndex];
			final int index = descriptor.indexOf(8);
			final Class resolveClass = resolveClass(Long.parseLong(descriptor.substring(0, index), 36));
			final int index2 = index + 1;
			final int index3 = descriptor.indexOf(8, index2);
			final String substring = descriptor.substring(index2, index3);
			// Counts the separators after the name. For example, owner, name, A, B, R with a
			// trailing separator gives n = 3: two parameters, A and B, with R as the return type.
			int n = -1;
			int index4 = index3;
			do
			{
				++n;
				++index4;
			} while((index4 = descriptor.indexOf(8, index4)) > -1);
			final Class[] array = new Class[n - 1];
			Class resolveClass2 = null;
			int i = index3 + 1;
			for(int j = 0; j < n; ++j)
			{
				// Each type part must end with a separator. Without one, indexOf returns -1 and
				// substring fails. The last part parsed is left in resolveClass2 as the return
				// type.
				final int index5 = descriptor.indexOf(8, i);
				resolveClass2 = resolveClass(Long.parseLong(descriptor.substring(i, index5), 36));
				if(j < array.length) array[j] = resolveClass2;
				i = index5 + 1;
			}
			Class clazz = resolveClass;
			// The first pass checks only methods declared on the class and its superclasses. If a
			// superclass is null, the pass ends.
			while(true)
			{
				method = findDeclaredMethod(clazz, substring, resolveClass2, array.length, array);
				if(method != null) break;

				if(clazz.getName().equals("java.lang.Object")) break;
				clazz = clazz.getSuperclass();
				if(clazz != null) continue;
				resolveClass(229012149500829L);
				break;
			}
			if(method != null) ReflectiveBridge7.objectCache[decodeStringIndex] = method;
			else
			{
				// The second pass, reached only when the first finds nothing, searches the
				// interfaces of each class in the chain, nearest class first.
				clazz = resolveClass;
				while(true)
				{
					final Class[] interfaces = clazz.getInterfaces();
					if(interfaces != null)
					for(int k = 0; k < interfaces.length; ++k)
					{
						final Method method2 = findMethod(interfaces[k], substring, resolveClass2, array.length, array);
						if(method2 != null)
						{
							method = method2;
							ReflectiveBridge7.objectCache[decodeStringIndex] = method2;
							return method2;
						}
					}
					if(clazz.getName().equals("java.lang.Object")) break;
					clazz = clazz.getSuperclass();
					if(clazz != null) continue;
					clazz = resolveClass(229012149500829L);
				}
				if(method != null) ReflectiveBridge7.objectCache[decodeStringIndex] = method;
				else
				{
					final StringBuffer sb = new StringBuffer();
					// The message lists the owner, return type, name and parameter types to
					// describe the signature that was not found.
					sb.append("NoSuchMethodException in ").append(resolveClass.getName()).append(' ').append(resolveClass2.getName()).append(' ').append(substring).append('(');
					for(int l = 0; l < array.length; ++l)
					{
						sb.append(array[l].getName());
						if(l + 1 < array.length) sb.append(", ");
					}
					sb.append(')');
					throw new RuntimeException(sb.toString());
				}
			}
		}
		else
		{
			method = (Method)o;
		}
		return method;
	}

	/**
	 * The type parameter is erased, so the cast is unchecked and any throwable leaves unchanged,
	 * including checked ones.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
	{
		throw (T)throwable;
	}

	/**
	 * Uses cell slot 0. The first call creates a call site of type (int, long) to String; later
	 * calls reuse it. A LinkageError raised while linking is stored in the cell and thrown again
	 * on every later call.
	 */
	private static String callString0(final int n, final long n2)
	{
		LinkageCell linkageCell = LinkageCell.cells.get(0);
		if(linkageCell == null) try
		{
			linkageCell = LinkageCell.keep(0, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		}
		catch(LinkageError error)
		{
			linkageCell = LinkageCell.keep(0, null, error);
		}
		try
		{
			// invokeExact needs the exact site type, so the int and long arguments and the String
			// cast must match siteType.
			return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, n2);
		}
		catch(Throwable t)
		{
			throw LinkageCell.passThrough(t);
		}
	}

	/**
	 * Shares cell slot 1 with every callString helper, so the bootstrap handle is looked up only
	 * once. A lookup failure is stored as a LinkageError and thrown again later.
	 */
	private static MethodHandle bootstrapHandle()
	{
		LinkageCell linkageCell = LinkageCell.cells.get(1);
		if(linkageCell == null) try
		{
			linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveBridge7.class, "", bootstrapType()), null);
		}
		catch(ReflectiveOperationException error)
		{
			linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(error));
		}
		catch(LinkageError error2)
		{
			linkageCell = LinkageCell.keep(1, null, error2);
		}
		return (MethodHandle)linkageCell.get();
	}

	private static MethodType bootstrapType()
	{
		return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType siteType()
	{
		return MethodType.methodType(String.class, new Class[] {int.class, long.class});
	}

	/**
	 * Works the same as callString0, but with its own call site in cell slot 2.
	 */
	private static String callString1(final int n, final long n2)
	{
		LinkageCell linkageCell = LinkageCell.cells.get(2);
		if(linkageCell == null) try
		{
			linkageCell = LinkageCell.keep(2, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		}
		catch(LinkageError error)
		{
			linkageCell = LinkageCell.keep(2, null, error);
		}
		try
		{
			return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, n2);
		}
		catch(Throwable t)
		{
			throw LinkageCell.passThrough(t);
		}
	}

	/**
	 * Works the same as callString0, with cell slot 3.
	 */
	private static String callString2(final int n, final long n2)
	{
		LinkageCell linkageCell = LinkageCell.cells.get(3);
		if(linkageCell == null) try
		{
			linkageCell = LinkageCell.keep(3, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		}
		catch(LinkageError error)
		{
			linkageCell = LinkageCell.keep(3, null, error);
		}
		try
		{
			return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, n2);
		}
		catch(Throwable t)
		{
			throw LinkageCell.passThrough(t);
		}
	}

	/**
	 * Works the same as callString0, with cell slot 4.
	 */
	private static String callString3(final int n, final long n2)
	{
		LinkageCell linkageCell = LinkageCell.cells.get(4);
		if(linkageCell == null) try
		{
			linkageCell = LinkageCell.keep(4, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		}
		catch(LinkageError error)
		{
			linkageCell = LinkageCell.keep(4, null, error);
		}
		try
		{
			return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, n2);
		}
		catch(Throwable t)
		{
			throw LinkageCell.passThrough(t);
		}
	}

	/**
	 * Works the same as callString0, with cell slot 5. The constructor calls it for the list
	 * reader in both branches.
	 */
	private static String callString4(final int n, final long n2)
	{
		LinkageCell linkageCell = LinkageCell.cells.get(5);
		if(linkageCell == null) try
		{
			linkageCell = LinkageCell.keep(5, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		}
		catch(LinkageError error)
		{
			linkageCell = LinkageCell.keep(5, null, error);
		}
		try
		{
			return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, n2);
		}
		catch(Throwable t)
		{
			throw LinkageCell.passThrough(t);
		}
	}

	/**
	 * Caches in cell slot 6 the handle that bootstrap binds as each new site's first target, so it
	 * is looked up only once.
	 */
	private static MethodHandle resolveAndInvokeHandle()
	{
		LinkageCell linkageCell = LinkageCell.cells.get(6);
		if(linkageCell == null) try
		{
			linkageCell = LinkageCell.keep(6, MethodHandles.lookup().findStatic(ReflectiveBridge7.class, "", resolveAndInvokeType()), null);
		}
		catch(ReflectiveOperationException error)
		{
			linkageCell = LinkageCell.keep(6, null, LinkageCell.failure(error));
		}
		catch(LinkageError error2)
		{
			linkageCell = LinkageCell.keep(6, null, error2);
		}
		return (MethodHandle)linkageCell.get();
	}

	private static MethodType resolveAndInvokeType()
	{
		return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
	}

	/**
	 * Holds either a linked value or the LinkageError from linking, for one of seven shared slots.
	 */
	private static final class LinkageCell
	{
		static final AtomicReferenceArray<LinkageCell> cells;

		final Object value;

		final LinkageError error;

		LinkageCell(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(final int index, final Object value, final LinkageError error)
		{
			// The first stored outcome wins. Threads that race read back the same cell, so all of
			// them use one call site or see one error.
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}

		/**
		 * Throws the stored error instead of returning a value, so a failed link fails the same
		 * way on every use.
		 */
		Object get()
		{
			if(error != null) throw error;
			return value;
		}

		/**
		 * args holds the lookup, name and expected type. The bootstrap result must be a CallSite
		 * whose target type equals args[2]. Errors pass through unchanged; anything else is
		 * wrapped in BootstrapMethodError.
		 */
		static Object createSite(final MethodHandle methodHandle, final Object... args)
		{
			try
			{
				final Object invokeWithArguments = methodHandle.invokeWithArguments(args);
				if(!(invokeWithArguments instanceof CallSite)) throw new ClassCastException();
				if(!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return invokeWithArguments;
			}
			catch(Error error)
			{
				throw error;
			}
			catch(Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		static Object createConstant(final MethodHandle methodHandle, final Object... args)
		{
			try
			{
				// The handle must take a Lookup first and at least two parameters. Its result is
				// then converted through an identity handle of the class in args[2].
				if(methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class)args[2]).invoke(methodHandle.invokeWithArguments(args));
			}
			catch(Error error)
			{
				throw error;
			}
			catch(Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective failure into the matching LinkageError subtype, with
		 * IncompatibleClassChangeError as the fallback. A cause that is already a LinkageError is
		 * returned as it is.
		 */
		static LinkageError failure(final ReflectiveOperationException ex)
		{
			if(ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
			LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
			if(ex instanceof IllegalAccessException) linkageError = new IllegalAccessError(ex.getMessage());
			if(ex instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(ex.getMessage());
			if(ex instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(ex.getMessage());
			// Links the new error to the underlying cause when there is one, or else to the
			// exception itself.
			linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
			return linkageError;
		}

		static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T
		{
			throw (T)throwable;
		}

		static
		{
			// Seven slots: 0 and 2 to 5 for the callString sites, 1 for the bootstrap handle and 6
			// for the resolveAndInvoke handle.
			cells = new AtomicReferenceArray<>(7);
		}
	}
}
