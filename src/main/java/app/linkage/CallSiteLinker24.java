/*
 * Links call sites at run time. A bootstrap builds a MutableCallSite whose first call decodes a
 * packed long ID into a member description, resolves it reflectively and rebinds the site to a
 * direct method handle. Decoded text lives in classNames, and resolved Class, Method and Field
 * objects replace the encoded strings in cache. Both arrays are indexed by the top bits of the ID,
 * so each slot is decoded and resolved once. Helper handles and call sites are built lazily into
 * the Linkage cells and shared across threads, and the static initializer must fill cache before
 * any decoding runs.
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

/**
 * Holds three field accessors that are read through a null receiver, plus the static machinery
 * that resolves and relinks call sites.
 */
public class CallSiteLinker24
	extends BaseLinker
{
	/**
	 * Set once in the constructor from BaseLinker.staticFieldLink, and read only through
	 * getObject(null).
	 */
	private FieldAccessor primary;
	private FieldAccessor secondary;
	private FieldAccessor tertiary;

	// Decoded strings, indexed like the entries of <code>cache</code>.
	private static final String[] classNames = new String[5];

	// Encoded strings, replaced by their resolved classes, methods and fields.
	private static final Object[] cache = new Object[5];

	/**
	 * Each accessor is built from text produced by a different decoding call site, each with its
	 * own index and the same seed.
	 */
	public CallSiteLinker24()
	{
		super(Settings.cp);
		tertiary = staticFieldLink(decodeText(3595, 327597380994115L), true, Settings.cp);
		primary = staticFieldLink(decodePrimaryText(3596, 327597380994115L), true, Settings.cp);
		secondary = staticFieldLink(decodeSecondaryText(3597, 327597380994115L), true, Settings.cp);
	}

	private Object callCallSite_tertiary()
	{
		return tertiary.getObject(null);
	}

	private Object callCallSite_primary()
	{
		return primary.getObject(null);
	}

	private Object callCallSite_secondary()
	{
		return secondary.getObject(null);
	}

	/**
	 * These static entry points read one accessor of the given linker, and a null linker ends in a
	 * NullPointerException.
	 */
	static Object tertiaryValueOf(CallSiteLinker24 linker)
	{
		return linker.callCallSite_tertiary();
	}

	static Object primaryValueOf(CallSiteLinker24 linker)
	{
		return linker.callCallSite_primary();
	}

	static Object secondaryValueOf(CallSiteLinker24 linker)
	{
		return linker.callCallSite_secondary();
	}

	/**
	 * Runs once from the static initializer. Slot 1 gets both a resolved class and a decoded name,
	 * so decodeName returns at once for it and resolveClass hands back the stored Class.
	 */
	private static void initConstants()
	{
		cache[0] = "";
		cache[1] = Integer.TYPE;
		classNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	// Bootstrap methods:

	private static CallSite __callSite(MethodHandles.Lookup caller,
		String name, MethodType callSiteType)
	{
		// The site starts unlinked, and its first call replaces this target with the resolved
		// member.
		MutableCallSite callSite = new MutableCallSite(callSiteType);
		try
		{
			// asCollector gathers every call-site argument into one Object[] for the last
			// parameter of the linkType shape, so a site of type (String,long)Object yields a
			// two-element array.
			final MethodHandle linkerMH = invokerHandle().asCollector(Object[].class, callSiteType.parameterCount());
			// Binding caller, site, name and type leaves only the Object[] parameter, so the first
			// call carries the site's own context to the linking handle.
			final MethodHandle targetMH = MethodHandles.insertArguments(linkerMH, 0, caller, callSite, name, callSiteType);
			// The linker handle must be cast to the call site's type.
			callSite.setTarget(MethodHandles.explicitCastArguments(targetMH, callSiteType));
		}
		catch (Exception e)
		{
			// A setup failure reports the site name and type, with the original exception as
			// cause.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
				.append(callSiteType.toString()).toString(), e);
		}
		return callSite;
	}

	/**
	 * Returns the slot index held in the top 18 bits of targetId and, on first use, stores the
	 * decoded text of that slot in classNames. Slots that are already decoded, or already resolved
	 * to a non-String, are returned unchanged.
	 */
	private static int decodeName(long targetId)
	{
		// The ID is a 64-bit long with the following structure:
		// Upper 18 bits index the <code>cache</code> and <code>classNames</code> arrays.
		// The next 6 bits select an offset from the table below.
		// The lower 42 bits hold six 7-bit key values, each reduced by that offset.
		int classNameIx = (int) (targetId >>> 46);
		String className = classNames[classNameIx];
		if (className != null)
		{
			return classNameIx;
		}
		Object value = cache[classNameIx];
		// If value is not a String then it was already resolved to a Class, Method or Field.
		if (!(value instanceof String))
		{
			return classNameIx;
		}
		int shift0;
		// The 6-bit selector picks one of 64 offsets, and selector 63 falls to the default.
		switch ((int) ((targetId >>> 42) & 63))
		{
		case 0:
			shift0 = 23;
			break;
		case 1:
			shift0 = 21;
			break;
		case 2:
			shift0 = 52;
			break;
		case 3:
			shift0 = 0;
			break;
		case 4:
			shift0 = 35;
			break;
		case 5:
			shift0 = 24;
			break;
		case 6:
			shift0 = 14;
			break;
		case 7:
			shift0 = 50;
			break;
		case 8:
			shift0 = 62;
			break;
		case 9:
			shift0 = 17;
			break;
		case 10:
			shift0 = 45;
			break;
		case 11:
			shift0 = 19;
			break;
		case 12:
			shift0 = 33;
			break;
		case 13:
			shift0 = 31;
			break;
		case 14:
			shift0 = 39;
			break;
		case 15:
			shift0 = 46;
			break;
		case 16:
			shift0 = 38;
			break;
		case 17:
			shift0 = 10;
			break;
		case 18:
			shift0 = 49;
			break;
		case 19:
			shift0 = 15;
			break;
		case 20:
			shift0 = 18;
			break;
		case 21:
			shift0 = 43;
			break;
		case 22:
			shift0 = 7;
			break;
		case 23:
			shift0 = 63;
			break;
		case 24:
			shift0 = 53;
			break;
		case 25:
			shift0 = 20;
			break;
		case 26:
			shift0 = 9;
			break;
		case 27:
			shift0 = 54;
			break;
		case 28:
			shift0 = 48;
			break;
		case 29:
			shift0 = 27;
			break;
		case 30:
			shift0 = 28;
			break;
		case 31:
			shift0 = 40;
			break;
		case 32:
			shift0 = 56;
			break;
		case 33:
			shift0 = 47;
			break;
		case 34:
			shift0 = 61;
			break;
		case 35:
			shift0 = 2;
			break;
		case 36:
			shift0 = 59;
			break;
		case 37:
			shift0 = 41;
			break;
		case 38:
			shift0 = 1;
			break;
		case 39:
			shift0 = 60;
			break;
		case 40:
			shift0 = 6;
			break;
		case 41:
			shift0 = 5;
			break;
		case 42:
			shift0 = 26;
			break;
		case 43:
			shift0 = 22;
			break;
		case 44:
			shift0 = 32;
			break;
		case 45:
			shift0 = 25;
			break;
		case 46:
			shift0 = 57;
			break;
		case 47:
			shift0 = 12;
			break;
		case 48:
			shift0 = 30;
			break;
		case 49:
			shift0 = 42;
			break;
		case 50:
			shift0 = 8;
			break;
		case 51:
			shift0 = 51;
			break;
		case 52:
			shift0 = 58;
			break;
		case 53:
			shift0 = 55;
			break;
		case 54:
			shift0 = 16;
			break;
		case 55:
			shift0 = 44;
			break;
		case 56:
			shift0 = 3;
			break;
		case 57:
			shift0 = 36;
			break;
		case 58:
			shift0 = 29;
			break;
		case 59:
			shift0 = 37;
			break;
		case 60:
			shift0 = 34;
			break;
		case 61:
			shift0 = 4;
			break;
		case 62:
			shift0 = 11;
			break;
		default:
			shift0 = 13;
			break;
		}
		// Each key is a 7-bit field minus the offset, wrapped into 0..127, so a field of 5 with
		// offset 23 gives 5 - 23 = -18, which becomes 110. Key 0 comes from bits 35..41 and key 5
		// from bits 0..6.
		int[] xors = new int[6];
		for (int i = 0; i < 6; i++)
		{
			int shift = 7 * (5 - i);
			int xor = (int) ((targetId >>> shift) & 127) - shift0;
			if (xor < 0)
			{
				xor += 128;
			}
			xors[i] = xor;
		}
		// Keys repeat every six characters, so the character at index 6 uses key 0 again.
		// Characters from the first zero key onward keep their stored values.
		char[] nameAsChars = ((String) value).toCharArray();
		for (int i = 0; i < nameAsChars.length; i++)
		{
			int xor = xors[i % xors.length];
			// A zero key ends the decoding.
			if (xor == 0)
			{
				break;
			}
			nameAsChars[i] ^= xor;
		}
		// Writing classNames marks the slot decoded, so later calls return at the first check.
		classNames[classNameIx] = new String(nameAsChars);
		return classNameIx;
	}

	/**
	 * Resolves a slot to a Class by calling Class.forName on its decoded name and replacing the
	 * cache entry, so later calls skip the lookup. A lookup failure becomes a RuntimeException
	 * that carries only the exception's text.
	 */
	private static Class resolveClass(long targetId)
	{
		Class cls = null;
		int classNameIx = decodeName(targetId);
		Object value = cache[classNameIx];
		try
		{
			if (value instanceof String)
			{
				cls = Class.forName(classNames[classNameIx]);
				cache[classNameIx] = cls;
				return cls;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		cls = (Class) value;
		return cls;
	}

	/**
	 * Resolves a slot to a Method. Its decoded text holds tokens separated by char 8: a base-36
	 * class ID, the method name, base-36 IDs of each parameter type and then the return type ID.
	 * Every token needs a separator after it, because each token's end is found by indexOf. The
	 * nested IDs go through resolveClass, which may decode other slots.
	 */
	private static Method resolveMethod(long targetId)
	{
		int classNameIx = decodeName(targetId);
		Object target = cache[classNameIx];
		if (target instanceof String)
		{
			Method m = null;
			Class targetClass = null;
			String className = classNames[classNameIx];
			// Entries are separated by the character 8.
			// Extract class name
			int nextQueryToken = className.indexOf(8);
			targetClass = resolveClass(Long.parseLong(className.substring(0, nextQueryToken), 36));
			nextQueryToken++;
			int startQuery = nextQueryToken;
			// Extract method name
			nextQueryToken = className.indexOf(8, startQuery);
			String methodName = className.substring(startQuery, nextQueryToken);
			// Count the argument and return type entries.
			int numTokens = -1;
			int nextQuery = nextQueryToken;
			do
			{
				numTokens++;
				nextQuery++;
			}
			while ((nextQuery = className.indexOf(8, nextQuery)) > -1);
			// Extract argument classes and return type
			int numArgs = numTokens - 1;
			Class[] argClasses = new Class[numArgs];
			startQuery = nextQueryToken + 1;
			Class returnType = null;
			for (int i = 0; i < numTokens; i++)
			{
				nextQueryToken = className.indexOf(8, startQuery);
				Class cls = resolveClass(Long.parseLong(className.substring(startQuery, nextQueryToken), 36));
				if (i < numArgs)
				{
					argClasses[i] = cls;
				}
				else
				{
					returnType = cls;
				}
				startQuery = nextQueryToken + 1;
			}
			// Try to find method with required signature in the class and its superclasses.
			Class searchClass = targetClass;
			while (true)
			{
				m = findDeclaredMethod(searchClass, methodName, returnType, numArgs, argClasses);
				if (m != null)
				{
					cache[classNameIx] = m;
					return m;
				}
				if (searchClass.getName().equals("java.lang.Object"))
				{
					break;
				}
				// A null superclass, as for an interface, resolves the class of a fixed ID and
				// ends this phase.
				if ((searchClass = searchClass.getSuperclass()) == null)
				{
					resolveClass(220878236189270L);
					break;
				}
			}
			// Then look through the interfaces of the class and its superclasses.
			searchClass = targetClass;
			while (true)
			{
				Class[] ifaces = searchClass.getInterfaces();
				if (ifaces != null)
				{
					for (int i = 0; i < ifaces.length; i++)
					{
						m = findMethodInHierarchy(ifaces[i], methodName, returnType, numArgs, argClasses);
						if (m != null)
						{
							cache[classNameIx] = m;
							return m;
						}
					}
				}
				if (searchClass.getName().equals("java.lang.Object"))
				{
					break;
				}
				// Here a null superclass continues the walk from the class that the fixed ID
				// resolves to, and the loop stops only at a class named java.lang.Object.
				if ((searchClass = searchClass.getSuperclass()) == null)
				{
					searchClass = resolveClass(220878236189270L);
				}
			}
			// With no match in either phase, the message lists the owner, return type, name and
			// parameter types.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(targetClass.getName()).append(' ').append(returnType.getName())
				.append(' ').append(methodName).append('(');
			int i = 0;
			while (i < numArgs)
			{
				buffer.append(argClasses[i].getName());
				if (++i < numArgs)
				{
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) target;
	}

	/**
	 * Resolves a slot to a Field. The text holds a base-36 class ID, the field name and a base-36
	 * type ID, separated by char 8. There is no trailing separator, since the type ID runs to the
	 * end of the text.
	 */
	private static Field resolveField(long targetId)
	{
		int classNameIx = decodeName(targetId);
		Object target = cache[classNameIx];
		if (target instanceof String)
		{
			Field m = null;
			Class targetClass = null;
			String className = classNames[classNameIx];
			// Entries are separated by the character 8.
			// Extract class name
			int nextQueryToken = className.indexOf(8);
			targetClass = resolveClass(Long.parseLong(className.substring(0, nextQueryToken), 36));
			Class ownerClass = targetClass;
			nextQueryToken++;
			int startQuery = nextQueryToken;
			// Extract field name
			nextQueryToken = className.indexOf(8, startQuery);
			String fieldName = className.substring(startQuery, nextQueryToken);
			// Extract field type.
			nextQueryToken++;
			startQuery = nextQueryToken;
			Class returnType = resolveClass(Long.parseLong(className.substring(startQuery), 36));
			// Try to find field with required signature.
			do
			{
				// At each level of the superclass chain, declared fields are checked before
				// interface fields, and both name and type must match exactly.
				m = findDeclaredField(targetClass, fieldName, returnType);
				if (m != null)
				{
					cache[classNameIx] = m;
					return m;
				}
				Class[] ifaces = targetClass.getInterfaces();
				if (ifaces != null)
				{
					for (int i = 0; i < ifaces.length; i++)
					{
						m = findFieldInHierarchy(ifaces[i], fieldName, returnType);
						if (m != null)
						{
							cache[classNameIx] = m;
							return m;
						}
					}
				}
				if (targetClass.getName().equals("java.lang.Object"))
				{
					throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(fieldName).toString());
				}
				// A null superclass continues from the class that the fixed ID resolves to, and
				// reaching a class named java.lang.Object without a match throws.
				targetClass = targetClass.getSuperclass();
				if (targetClass == null)
				{
					targetClass = resolveClass(220878236189270L);
				}
			} while (true);
		}
		return (Field) target;
	}

	/**
	 * Builds the direct handle for a call site: the first character of name picks the member kind
	 * and access mode, and targetId names the member.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name,
			MethodType callSiteType, long targetId)
	{
		Field m = null;
		Method m2 = null;
		try
		{
			// tag character
			char tag = name.charAt(0);
			// Every lookup goes through caller, so the calling class's access rules decide what
			// can be linked.
			MethodHandle targetMH;
			if (tag == 'I' || tag == 'Ï' || tag == 'm' || tag == 'v')
			{
				// These four tags resolve a field and pick, in order, a getter, setter, static
				// getter or static setter.
				m = resolveField(targetId);
				String memberName = m.getName();
				Class declaringClass = m.getDeclaringClass();
				Class fieldType = m.getType();
				if (tag == 'I')
				{
					targetMH = caller.findGetter(declaringClass, memberName, fieldType);
				}
				else if (tag == 'Ï')
				{
					targetMH = caller.findSetter(declaringClass, memberName, fieldType);
				}
				else if (tag == 'm')
				{
					targetMH = caller.findStaticGetter(declaringClass, memberName, fieldType);
				}
				else
				{
					targetMH = caller.findStaticSetter(declaringClass, memberName, fieldType);
				}
			}
			else
			{
				m2 = resolveMethod(targetId);
				String methodName = m2.getName();
				Class declaringClass = m2.getDeclaringClass();
				// The type is rebuilt from the resolved Method, so the member's declared types,
				// not the call site's, define the handle.
				MethodType mt = MethodType.methodType(m2.getReturnType(), m2.getParameterTypes());
				if (tag == 'K')
				{
					targetMH = caller.findVirtual(declaringClass, methodName, mt);
				}
				else if (tag == 'H')
				{
					targetMH = caller.findStatic(declaringClass, methodName, mt);
				}
				else
				{
					// Any tag other than K or H gives findSpecial, with the declaring class as the
					// special caller.
					targetMH = caller.findSpecial(declaringClass, methodName, mt, declaringClass);
				}
			}
			// The call site passes targetId as its last argument. Dropping a long at that position
			// makes the handle take and ignore it, so it fits the site's type after
			// explicitCastArguments.
			targetMH = MethodHandles.dropArguments(targetMH, callSiteType.parameterCount() - 1, long.class);
			return targetMH;
		}
		catch (Exception e)
		{
			// A failure reports the exception class, the resolved member if there is one, and the
			// exception text.
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ");
			builder.append(m != null ? m.toString() : m2 != null ? m2.toString() : " null ");
			builder.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Serves as the first target of each site. It resolves the member, relinks the site so later
	 * calls go straight to the member, and completes this first call with the same arguments.
	 */
	private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType mt,
			Object[] extraArgs)
	{
		try
		{
			// The last collected argument is the boxed targetId, and the cast to Long fails if the
			// site's last parameter was not a long.
			Object targetId = extraArgs[extraArgs.length - 1];
			MethodHandle targetMH = resolveHandle(caller, callSite, name, mt, (Long) targetId);
			callSite.setTarget(MethodHandles.explicitCastArguments(targetMH, mt));
			// The spreader feeds the array, targetId included, back as separate arguments, and the
			// dropped parameter absorbs targetId.
			targetMH = targetMH.asSpreader(Object[].class, extraArgs.length);
			return (Object) targetMH.invoke(extraArgs);
		}
		catch (Throwable t)
		{
			// Throwables pass through unwrapped, checked ones included.
			throw rethrow(t);
		}
	}

	/**
	 * Searches an interface and its superinterfaces depth first, and returns null when nothing
	 * matches.
	 */
	private static Field findFieldInHierarchy(Class cls, String name, Class type)
	{
		Field m = findDeclaredField(cls, name, type);
		if (m != null)
		{
			return m;
		}
		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null)
		{
			for (int i = 0; i < ifaces.length; i++)
			{
				m = findFieldInHierarchy(ifaces[i], name, type);
				if (m != null)
				{
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Runs the same depth-first interface search for a method with the exact signature.
	 */
	private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes)
	{
		Method m = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
		if (m != null)
		{
			return m;
		}
		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null)
		{
			for (int i = 0; i < ifaces.length; i++)
			{
				m = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, paramTypes);
				if (m != null)
				{
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Checks only fields declared directly in cls, at any access level. Type identity is required,
	 * so a field of a subtype does not match.
	 */
	private static Field findDeclaredField(Class cls, String name, Class type)
	{
		Field[] declaredFields = cls.getDeclaredFields();
		for (Field field : declaredFields)
		{
			if (field.getName().equals(name) && field.getType() == type)
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Checks only methods declared in cls and returns the first whose name is equal and whose
	 * return type and parameter types, in order, are identical. paramTypes must hold at least
	 * paramCount entries.
	 */
	private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes)
	{
		Method[] declaredMethods = cls.getDeclaredMethods();
		for (Method method : declaredMethods)
		{
			if (method.getName().equals(name) && method.getReturnType() == returnType)
			{
				Class[] methodArgs = method.getParameterTypes();
				if (methodArgs.length == paramCount)
				{
					int i = 0;
					for (; i < paramCount; i++)
					{
						if (methodArgs[i] != paramTypes[i])
						{
							break;
						}
					}
					if (i == paramCount)
					{
						return method;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Throws t unchanged while letting callers write throw rethrow(t), and the unchecked cast lets
	 * checked exceptions escape without a throws clause.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
		throws T
	{
		throw (T) t;
	}

	/**
	 * Lazily builds the call site in Linkage cell 0 with the handle from bootstrapHandle, then
	 * decodes through its target. invokeExact needs exactly the (int,long)String shape, hence the
	 * String cast. A bootstrap failure is stored in the cell and rethrown on every later call.
	 */
	private static String decodeText(int index, long seed)
	{
		Linkage indyCacheCell = Linkage.cells.get(0);
		if (indyCacheCell == null)
		{
			try
			{
				indyCacheCell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError error)
			{
				indyCacheCell = Linkage.keep(0, null, error);
			}
		}
		try
		{
			return (String) ((CallSite) indyCacheCell.get()).getTarget().invokeExact(index, seed);
		}
		catch (Throwable error)
		{
			throw Linkage.pass(error);
		}
	}

	/**
	 * Caches in cell 1 a static handle of this class with the (Lookup,String,MethodType)CallSite
	 * shape. A reflective failure becomes the matching LinkageError, which is stored and then
	 * rethrown by get.
	 */
	private static MethodHandle bootstrapHandle()
	{
		Linkage indyCacheCell = Linkage.cells.get(1);
		if (indyCacheCell == null)
		{
			try
			{
				indyCacheCell = Linkage.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker24.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException exception)
			{
				indyCacheCell = Linkage.keep(1, null, Linkage.failure(exception));
			}
			catch (LinkageError error)
			{
				indyCacheCell = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) indyCacheCell.get();
	}

	private static MethodType bootstrapType()
	{
		Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	/**
	 * Gives the shape of the decoding call sites, where an int index and a long seed yield a
	 * String.
	 */
	private static MethodType decodeType()
	{
		Class<?>[] parameterTypes = {int.class, long.class};
		return MethodType.methodType(String.class, parameterTypes);
	}

	/**
	 * Caches in cell 2 the linking handle whose shape linkType gives, which the bootstrap uses as
	 * each site's first target.
	 */
	private static MethodHandle invokerHandle()
	{
		Linkage indyCacheCell = Linkage.cells.get(2);
		if (indyCacheCell == null)
		{
			try
			{
				indyCacheCell = Linkage.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker24.class, "", linkType()), null);
			}
			catch (ReflectiveOperationException exception)
			{
				indyCacheCell = Linkage.keep(2, null, Linkage.failure(exception));
			}
			catch (LinkageError error)
			{
				indyCacheCell = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) indyCacheCell.get();
	}

	private static MethodType linkType()
	{
		Class<?>[] parameterTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameterTypes);
	}

	/**
	 * Works like decodeText, with its own call site kept in cell 3.
	 */
	private static String decodePrimaryText(int index, long seed)
	{
		Linkage indyCacheCell = Linkage.cells.get(3);
		if (indyCacheCell == null)
		{
			try
			{
				indyCacheCell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError error)
			{
				indyCacheCell = Linkage.keep(3, null, error);
			}
		}
		try
		{
			return (String) ((CallSite) indyCacheCell.get()).getTarget().invokeExact(index, seed);
		}
		catch (Throwable error)
		{
			throw Linkage.pass(error);
		}
	}

	/**
	 * Works like decodeText, with its own call site kept in cell 4.
	 */
	private static String decodeSecondaryText(int index, long seed)
	{
		Linkage indyCacheCell = Linkage.cells.get(4);
		if (indyCacheCell == null)
		{
			try
			{
				indyCacheCell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError error)
			{
				indyCacheCell = Linkage.keep(4, null, error);
			}
		}
		try
		{
			return (String) ((CallSite) indyCacheCell.get()).getTarget().invokeExact(index, seed);
		}
		catch (Throwable error)
		{
			throw Linkage.pass(error);
		}
	}

	/**
	 * Holds one stored result of a lazy link step, either a value or a LinkageError, and is never
	 * replaced once set in cells.
	 */
	private static final class Linkage
	{
		/**
		 * Slots 0 to 4 hold a text site, the bootstrap handle, the linking handle and two more
		 * text sites.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first cell stored for an index is kept. A thread that loses the race gets the
		 * winner's cell, so every caller sees one outcome.
		 */
		static Linkage keep(int index, Object value, LinkageError error)
		{
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * Replays a stored failure on each access instead of retrying.
		 */
		Object get()
		{
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with lookup, name and type, and accepts only a CallSite whose target
		 * type equals the requested type in arguments[2]. Errors pass through, and other
		 * throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable cause)
			{
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				Object result = bootstrap.invokeWithArguments(arguments);
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable cause)
			{
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Maps a reflective failure to its LinkageError form, and returns a LinkageError cause as
		 * it is. The checks run in order, so a matching subclass overrides the
		 * IncompatibleClassChangeError default. The new error's cause is the original cause when
		 * there is one, otherwise the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException exception)
		{
			if (exception.getCause() instanceof LinkageError)
			{
				return (LinkageError) exception.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(exception.getMessage());
			}
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		/**
		 * Does the same unchecked rethrow as rethrow, for failures raised inside the Linkage
		 * helpers.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		static <T extends Throwable> RuntimeException pass(Throwable error)
			throws T
		{
			throw (T) error;
		}
	}

	/**
	 * Runs after the array initializers above, so initConstants can fill slots before any
	 * decoding.
	 */
	static
	{
		initConstants();
	}
}
