/*
 * Builds reflective field and method accessors for the target type through the inherited linker
 * helpers, choosing which members to link from a cached configuration value, and reads values back
 * through them. The member names come from string helpers that each link a call site once and keep
 * it in a shared cell array. Static resolvers turn packed long keys into Class, Field and Method
 * objects and cache each result in the parallel names and cache arrays. A bootstrap installs a
 * mutable call site whose first call resolves the member, builds a matching handle, retargets the
 * site to it and then runs the call.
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

/**
 * Dynamically Linked Accessor helper class
 */
public class DynamicAccessors2 extends BaseLinker
{
	/**
	 * Linked only when the cached configuration value is below 35; with the other branch it stays
	 * null, so mapOf needs the else branch to have run.
	 */
	private FieldAccessor mapAccessor;
	/**
	 * Like mapAccessor, set only in the below-35 branch; wrapSet and setOf read through it.
	 */
	private FieldAccessor setAccessor;

	/**
	 * Global enabled flag.
	 */
	private static boolean enabled;
	/**
	 * Set only in the branch for values of 35 and up; getValue reads it statically to get the
	 * holder that sourceAccessor is then read from.
	 */
	private FieldAccessor altAccessor;
	/**
	 * Set in both constructor branches, but in the first it is linked with fieldLinkIn and in the
	 * second with fieldLinkFrom.
	 */
	private FieldAccessor sourceAccessor;
	/**
	 * Linked only when the configuration value is 35 or more, as a method taking Class, String and
	 * Function; otherwise null.
	 */
	public ReflectiveInvoker3 resolver;
	
	/**
	 * The branch taken here must agree with the one getValue takes, since both test the same
	 * cached value against 35.
	 */
	public DynamicAccessors2()
	{
		super(Constants.targetType);
		// A value of 34 takes the else branch and links a static source field plus typed Map and
		// Set fields; 35 or more links the alternate holder, the source field and the resolver
		// method instead.
		if (Config3.getCachedValue() >= 35) {
			// Each stringSiteN call passes its own int key together with the same long lookup and
			// returns the member name to link.
			altAccessor = this.fieldLinkFrom(Constants.holderType, stringSite0(8701, 314362525935917L),
					false, Constants.holderType);
			sourceAccessor = this.fieldLinkIn(Constants.holderType, stringSite1(8702, 314362525935917L),
					false, Constants.targetType);
			resolver = this.methodLink(stringSite2(8703, 314362525935917L),
					false, Class.class, String.class, Function.class);
		}
		else {
			sourceAccessor = this.fieldLinkFrom(Constants.holderType, stringSite3(8704, 314362525935917L),
					false, Constants.targetType);
			mapAccessor = this.fieldLinkTyped(stringSite4(8705, 314362525935917L),
					false, Map.class);
			setAccessor = this.fieldLinkTyped(stringSite5(8706, 314362525935917L),
					false, Set.class);
		}
	}

	/**
	 * Deep lookup for method.
	 * 
	 * @return Method or null
	 */
	private static Method findMethodDeep(Class clazzTarget, String sMethod, Class returnType, int argCount, Class[] typeArgs)
	{
		// Checks the class's own declared methods first; only on a miss does it recurse
		// depth-first into each directly implemented interface, in declaration order. Superclasses
		// are not visited here.
		Method result = findDeclaredMethod(clazzTarget, sMethod, returnType, argCount, typeArgs);
		if (result != null)
		{
			return result;
		}
	
		Class[] arrayInterfaces = clazzTarget.getInterfaces();
		if (arrayInterfaces != null)
		{
			for (int i = 0; i < arrayInterfaces.length; i++)
			{
				result = findMethodDeep(arrayInterfaces[i], sMethod, returnType, argCount, typeArgs);
				if (result != null)
				{
					return result;
				}
			}
		}
	
		return null;
	}

	/**
	 * Find a method matching signature.
	 * 
	 * @return Method or null
	 */
	private static Method findDeclaredMethod(Class clazzTarget, String sMethod, Class returnType, int argCount, Class[] typeArgs)
	{
		// getDeclaredMethods covers private members of this class but no inherited ones, so
		// callers walk the hierarchy themselves.
		Method[] arrayMethods = clazzTarget.getDeclaredMethods();
		for (Method method : arrayMethods)
		{
			// Return type must be the identical Class, so a method returning a subtype of
			// returnType does not match.
			if (method.getName().equals(sMethod) && method.getReturnType() == returnType)
			{
				Class<?>[] arrayParameterTypes = method.getParameterTypes();
				if (arrayParameterTypes.length == argCount)
				{
					boolean isMatching = true;
					// typeArgs must hold at least argCount entries. For example, with argCount 2 a
					// method (String, int) matches only typeArgs {String.class, int.class}, in
					// that order and with exact types.
					for (int i = 0; i < argCount; i++)
					{
						if (arrayParameterTypes[i] != typeArgs[i])
						{
							isMatching = false;
							break;
						}
					}
	
					if (isMatching)
					{
						return method;
					}
				}
			}
		}
	
		return null;
	}

	/**
	 * Search interfaces as well.
	 */
	private static Field findFieldDeep(Class clazzTarget, String sField, Class clazzType)
	{
		// Searches the class's own fields, then each interface depth-first; superclasses are left
		// to the caller.
		Field result = findField(clazzTarget, sField, clazzType);
		if (result != null)
		{
			return result;
		}
	
		Class[] arrayInterfaces = clazzTarget.getInterfaces();
		if (arrayInterfaces != null)
		{
			for (int i = 0; i < arrayInterfaces.length; i++)
			{
				result = findFieldDeep(arrayInterfaces[i], sField, clazzType);
				if (result != null)
				{
					return result;
				}
			}
		}
	
		return null;
	}

	/**
	 * Just parse the fields and test type and name.
	 */
	private static Field findField(Class clazzTarget, String sField, Class clazzType)
	{
		Field[] arrayFields = clazzTarget.getDeclaredFields();
		for (Field field : arrayFields)
		{
			// Name and exact field type must both match; a field declared with a subtype or
			// supertype of clazzType is skipped.
			if (field.getName().equals(sField) && field.getType() == clazzType)
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * @return is disabled
	 */
	public static boolean isDisabled()
	{
		// Returns the negation of the static enabled flag.
		boolean isEnabledNow = isEnabled();
		try
		{
			if (!isEnabledNow)
			{
				return true;
			}
		}
		catch (RenderException feExiting)
		{
			throw unwrap38(feExiting);
		}
		return false;
	}

	/**
	 * @return is enabled
	 */
	public static boolean isEnabled()
	{
		return enabled;
	}

	public static void setEnabled(boolean isEnabled)
	{
		// Static, so the flag is shared by every instance and by the static initializer.
		enabled = isEnabled;
	}

	public Map mapOf(Object o)
	{
		// Reads the linked Map field from instance o.
		return (Map)(mapAccessor.getObject(o));
	}

	private Set wrapSet(Object o)
	{
		return (Set) setAccessor.getObject(o);
	}

	/**
	 * Static package-level route to the private wrapSet, given an instance whose setAccessor was
	 * linked.
	 */
	static Set setOf(DynamicAccessors2 j, Object o)
	{
		return j.wrapSet(o);
	}

	/**
	 * @return the object in the source.
	 */
	public Object getValue()
	{
		try {
			// With a value of 35 or more, the alternate field is read statically (null receiver)
			// to get a holder, and the source field is read from that holder; below 35 the source
			// field itself is read statically.
			if (Config3.getCachedValue() >= 35) {
				return sourceAccessor.getObject(altAccessor.getObject(null));
			}
		}
		catch (RenderException feExiting)
		{
			throw unwrap38(feExiting);
		}
		return sourceAccessor.getObject(null);
	}

	/**
	 * Decoded names per slot, filled on first decode and never overwritten once set.
	 */
	private static final String[] names = new String[5];
	/**
	 * Each slot starts as a raw String entry (or an already resolved Class) and is replaced by the
	 * resolved Class, Field or Method on first successful use.
	 */
	private static final Object[] cache = new Object[5];

	/**
	 * Decodes the name stored at the index encoded in the key and returns that index.
	 */
	private static int decodeName(long lookup)
	{
		// The top 18 bits of the key give the slot index; a key whose bits from 46 upward equal 3
		// selects slot 3.
		int offset = (int) (lookup >>> 46);
		// A slot decoded before is reused, so decoding runs at most once per slot.
		if (names[offset] != null) return offset;
		Object o = cache[offset];
		// A slot that already holds a resolved object needs no decoding and its index is returned
		// as is.
		if (! (o instanceof String)) return offset;
		
		// Bits 42 to 47 give a six-bit selector from 0 to 63; the switch maps each listed selector
		// to a shift amount, and the unlisted one falls to the default.
		int key = (int) (lookup >>> 42 & 0x3fL);

		switch (key) {
		case 0000: key =  26; break;
		case 0001: key =  18; break;
		case 0002: key =  46; break;
		case 0003: key =  63; break;
		case 0004: key =  11; break;
		case 0005: key =   6; break;
		case 0006: key =  28; break;
		case 0007: key =  24; break;
		case 0010: key =  33; break;
		case 0011: key =  32; break;
		case 0012: key =  44; break;
		case 0013: key =   9; break;
		case 0014: key =  37; break;
		case 0015: key =  19; break;
		case 0016: key =  31; break;
		case 0017: key =  61; break;
		case 0020: key =  40; break;
		case 0021: key =  48; break;
		case 0022: key =  59; break;
		case 0023: key =   0; break;
		case 0024: key =  54; break;
		case 0025: key =  15; break;
		case 0026: key =  57; break;
		case 0027: key =  23; break;
		case 0030: key =  22; break;
		case 0031: key =  55; break;
		case 0032: key =  34; break;
		case 0033: key =   5; break;
		case 0034: key =  27; break;
		case 0035: key =   1; break;
		case 0036: key =   8; break;
		case 0037: key =  30; break;
		case 0040: key =   7; break;
		case 0041: key =  14; break;
		case 0042: key =  53; break;
		case 0043: key =  10; break;
		case 0044: key =  45; break;
		case 0045: key =  58; break;
		case 0046: key =  17; break;
		case 0047: key =  39; break;
		case 0050: key =   3; break;
		case 0051: key =  60; break;
		case 0052: key =   2; break;
		case 0053: key =  20; break;
		case 0054: key =   4; break;
		case 0055: key =  16; break;
		case 0056: key =  36; break;
		case 0057: key =  13; break;
		case 0060: key =  25; break;
		case 0061: key =  38; break;
		case 0062: key =  21; break;
		case 0063: key =  35; break;
		case 0064: key =  42; break;
		case 0065: key =  47; break;
		case 0066: key =  56; break;
		case 0067: key =  29; break;
		case 0070: key =  49; break;
		case 0071: key =  51; break;
		case 0072: key =  62; break;
		case 0073: key =  41; break;
		case 0074: key =  43; break;
		case 0075: key =  52; break;
		case 0076: key =  50; break;
		default: key =  12; break;
		}

		int order[] = new int[6];

		for (int i = 0; i < order.length; ++i) {
			// The low 42 bits hold six 7-bit groups, most significant first. Each group minus the
			// shift wraps into 0..127: a group of 5 with a shift of 9 gives 5 - 9 = -4, then 124.
			int char16 = (int) (lookup >>> (7 * (5 - i)) & 0x7fL);
			char16 -= key;
			if (char16 < 0) char16 += 128;
			order[i] = char16;
		}

		char[] array = ((String) o).toCharArray();

		// Each character is XORed with the groups in turn, cycling every six characters, so an
		// eight-character string reuses groups 0 and 1 for its last two. A zero group stops the
		// loop and leaves the remaining characters unchanged.
		for (int i = 0; i < array.length; ++i) {
			int code = order[i % order.length];
			if (code == 0) break;
			array[i] ^= code;
		}

		// Only the decoded text is stored here; the cache slot keeps its raw entry until a
		// resolver replaces it.
		names[offset] = new String(array);
		return offset;
	}

	private static Class resolveClass(long lookup)
	{
		int offset = decodeName(lookup);
		Object o = cache[offset];

		try
		{
			// On first use the class is loaded by its decoded name and stored, so later calls
			// return the cached Class without loading again.
			if (o instanceof String)
			{
				Class clz = Class.forName(names[offset]);
				cache[offset] = clz;
				return clz;
			}
		}
		catch (Exception e)
		{
			// Only the message text of the load failure is kept in the new exception.
			throw new RuntimeException(e.toString());
		}

		return (Class) o;
	}

	private static Field resolveField(long lookup)
	{
		int offset = decodeName(lookup);
		Object o = cache[offset];

		// The decoded entry has three parts split by the character 8: a base-36 key for the owner
		// class, the field name, and a base-36 key for the field type. Each key is itself resolved
		// through resolveClass.
		if (o instanceof String)
		{

			String string = names[offset];
			int head = string.indexOf((char) 8);
			Class clazz = resolveClass(Long.parseLong(string.substring(0, head), 36));
			int tail = string.indexOf((char) 8, head + 1);
			String fieldName = string.substring(head + 1, tail);
			Class fieldType = resolveClass(Long.parseLong(string.substring(tail + 1), 36));

			Class current = clazz;
			String name  = fieldName;
			Class type = fieldType;

			// Walks up from the owner class, checking declared fields and then interfaces at each
			// level, and caches the first match in the slot.
			while (true) {
				Field field = findField(current, name, type);

				if (field != null)
				{
					cache[offset] = field;
					return field;
				}

				{
					Class[] arrayInterfaces = current.getInterfaces();
					if (arrayInterfaces != null)
					{
						for (int i = 0; i < arrayInterfaces.length; i++)
						{
							Field fieldInterface = findFieldDeep(arrayInterfaces[i], name, type);
							if (fieldInterface != null)
							{
								cache[offset] = fieldInterface;
								return fieldInterface;
							}
						}
					}
				}

				// Reaching java.lang.Object without a match ends the search with an exception
				// naming the owner, type and field.
				if (current.getName().equals("java.lang.Object"))
				{
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(clazz.getName());
					buffer.append(' ').append(fieldType.getName());
					buffer.append(' ').append(fieldName);
					throw new RuntimeException(buffer.toString());
				}

				// A null superclass, as for an interface, moves the search on to the class
				// resolved from a fixed key.
				current = current.getSuperclass();
				if (current == null)
				{
					current = resolveClass(222539023531789L);
				}
			}
		}

		return (Field) o;
	}

	private static Method resolveMethod(long lookup)
	{

		int offset = decodeName(lookup);
		Object o = cache[offset];

		if (o instanceof String)
		{

			// The decoded entry is the owner key, the method name, then one base-36 type key per
			// parameter and one for the return type, each followed by the character 8.
			String string = names[offset];
			int head = string.indexOf((char) 8);
			Class clazz = resolveClass(Long.parseLong(string.substring(0, head), 36));
			int tail = string.indexOf((char) 8, head + 1);
			String methodName = string.substring(head + 1, tail);

			int tailLoop = tail;
			int tailCount = -1;

			// Counts the separators after the name. For owner, name, P1 and R each followed by a
			// separator, the count is 2, giving one parameter slot.
			do
			{
				++tailCount;
				++tailLoop;
			}
			while ((tailLoop = string.indexOf((char) 8, tailLoop)) > -1);

			Class[] methodTypes = new Class[tailCount - 1];

			Class methodType = null;

			// Every type key is resolved, but only the first count minus one go into methodTypes;
			// the last one read stays in methodType as the return type.
			for (int i = 0, tailPrior = tail + 1; i < tailCount; ++i)
			{
				tail = string.indexOf((char) 8, tailPrior);
				methodType = resolveClass(Long.parseLong(string.substring(tailPrior, tail), 36));
				if (i < methodTypes.length)
				{
					methodTypes[i] = methodType;
				}
				tailPrior = tail + 1;
			}

			Class current = clazz;

			String name = methodName;
			Class returnType = methodType;
			Class[] arrayParameterTypes = methodTypes;
			int argCount = arrayParameterTypes.length;

			// First pass searches declared methods up the superclass chain and caches any match.
			while (true)
			{
				Method method = findDeclaredMethod(current, name, returnType, argCount, arrayParameterTypes);

				if (method != null)
				{
					cache[offset] = method;
					return method;
				}

				if (current.getName().equals("java.lang.Object"))
				{
					break;
				}

				current = current.getSuperclass();
				if (current == null)
				{
					current = resolveClass(222539023531789L);
					break;
				}
			}

			// Second pass restarts at the owner class and searches the interfaces at each level
			// depth-first, throwing with the full signature once java.lang.Object has been
			// checked.
			Class currentInterface = clazz;

			do
			{

				Class[] arrayInterfaces = currentInterface.getInterfaces();
				if (arrayInterfaces != null)
				{
					for (int i = 0; i < arrayInterfaces.length; i++)
					{
						Method methodInterface = findMethodDeep(arrayInterfaces[i], name, returnType, argCount, arrayParameterTypes);
						if (methodInterface != null)
						{
							cache[offset] = methodInterface;
							return methodInterface;
						}
					}
				}

				if (currentInterface.getName().equals("java.lang.Object"))
				{
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchMethodException in ").append(clazz.getName());

					buffer.append(' ').append(returnType.getName());
					buffer.append(' ').append(methodName);
					buffer.append('(');

					for (int i = 0; i < argCount; )
					{
						buffer.append(arrayParameterTypes[i].getName());
						if (++i < argCount)
						{
							buffer.append(", ");
						}
					}

					buffer.append(')');

					throw new RuntimeException(buffer.toString());
				}

				currentInterface = currentInterface.getSuperclass();
				if (currentInterface == null)
				{
					currentInterface = resolveClass(222539023531789L);
				}
			} while (true);


		}

		return (Method) o;
	}

	/**
	 * Bootstrap method for invokedynamic.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup l, String name, MethodType type)
	{
		// The site's first target is the handle from bootstrapHandle. All call arguments are
		// collected into an Object array, and the lookup, the site itself, the name and the type
		// are bound in front of it. The result is then cast to the site's type.
		MutableCallSite ms = new MutableCallSite(type);
		try
		{
			MethodHandle bootstrapHandle = bootstrapHandle();
			bootstrapHandle = bootstrapHandle.asCollector(Object[].class, type.parameterCount());
			bootstrapHandle =
					MethodHandles.insertArguments(bootstrapHandle, 0, l, ms, name, type);
			MethodHandle linkCall = MethodHandles.explicitCastArguments(
					bootstrapHandle,
					type);
			ms.setTarget(linkCall);
		}
		catch (Exception e)
		{
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
		return ms;
	}

	/**
	 * Link helper method.
	 */
	private static Object linkCall(MethodHandles.Lookup l, MutableCallSite ms, String name, MethodType type,
			Object[] args)
	{
		try
		{
			// The last call argument must be a boxed Long naming the member to resolve.
			MethodHandle handle = findHandle(l, ms, name, type, ((Long) args[args.length - 1]));
			MethodHandle fix = MethodHandles.explicitCastArguments(handle, type);
			// Retargeting makes later calls through the site go straight to the resolved handle;
			// only this first call pays for resolution.
			ms.setTarget(fix);
			// The first call itself runs the resolved handle directly by spreading the collected
			// arguments back out.
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Resolves the field or method encoded in the key and creates a handle
	 * of the kind given by the first character of the name.
	 * @return MethodHandle
	 */
	@SuppressWarnings("unchecked")
	private static MethodHandle findHandle(MethodHandles.Lookup l, MutableCallSite ms, String name, MethodType type, long rt)
	{

		MethodHandle handle;

		char first = name.charAt(0);

		Field field = null;
		Method method = null;

		try
		{
			// The first character of the name picks the kind. The four field kinds are an instance
			// getter, an instance setter, a static getter and a static setter. For methods, 'H'
			// gives a virtual handle and 'U' a static one, and any other character gives a special
			// handle with the declaring class as caller.
			if (first == '\u00c6' || (first == 'P' || (first == 'S' || first == '\u00e3')))
			{
				field = resolveField(rt);

				Class target = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();

				if (first == '\u00c6')
				{
					handle = l.findGetter(target, fieldName, fieldType);
				}
				else if (first == 'P')
				{
					handle = l.findSetter(target, fieldName, fieldType);
				}
				else if (first == 'S')
				{
					handle = l.findStaticGetter(target, fieldName, fieldType);
				}
				else // first == '\u00e3'
				{

					handle = l.findStaticSetter(target, fieldName, fieldType);
				}
			}
			else
			{
				method = resolveMethod(rt);

				Class target = method.getDeclaringClass();
				String name0 = method.getName();

				Class[] parameterTypes = method.getParameterTypes();
				Class returnType = method.getReturnType();

				MethodType methodType = MethodType.methodType(returnType, parameterTypes);

				if (first == 'H')
				{
					handle = l.findVirtual(target, name0, methodType );

				}
				else if (first == 'U')
				{
					handle = l.findStatic(target, name0, methodType );
				}
				else
				{
					handle = l.findSpecial(target, name0, methodType, target);
				}
			}

			// Appends an ignored long parameter so the handle accepts the key the call site passes
			// last; a getter of type (Object)Object becomes (Object,long)Object for a
			// two-parameter site.
			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);

			return handle;
		}
		catch (Exception e)
		{

			// The message joins the exception class, the resolved member or the text " null ", and
			// the exception's own text.
			StringBuilder b = new StringBuilder();
			b.append(e.getClass().getName()).append(" : ");
			b.append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ");
			b.append(e.toString());

			throw new RuntimeException(b.toString());

		}

	}

	private static RenderException unwrap38(RenderException feExiting)
	{
		// Returns its argument unchanged.
		return feExiting;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so any throwable, checked or not, propagates without being
		// declared; the method never returns normally.
		throw (T) thrown;
	}


	/**
	 * Holds either a linked value or the LinkageError from linking it. Eight shared cells are each
	 * owned by one helper below: cell 0 by bootstrapHandle, cell 2 by siteBootstrapHandle, and
	 * cells 1 and 3 to 7 by stringSite0 to stringSite5.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(8);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int allowed, Object value, LinkageError error) {
			// Installs only into an empty cell, so when threads race on first use all of them
			// return the one cell that won.
			cells.compareAndSet(allowed, null, new CallLinkage(value, error));
			return cells.get(allowed);
		}

		Object get() {
			// A stored failure is rethrown on every call, so a cell that failed to link keeps
			// failing.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must produce a CallSite whose target type equals the requested
				// type in arguments[2]; Errors pass through, and other throwables become a
				// BootstrapMethodError.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				MethodType type = ((CallSite)made).getTarget().type();
				if (!type.equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (Error vme) {
				throw vme;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must take at least two parameters with a Lookup first; its result
				// is passed through an identity handle for the class in arguments[2].
				if ((bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				MethodHandle filter = MethodHandles.identity((Class<?>)(arguments[2]));
				return filter.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error vme) {
				throw vme;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A cause that is already a LinkageError is returned as is. Otherwise the default is
			// IncompatibleClassChangeError, and later checks replace it with an access,
			// missing-method or missing-field error.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());

			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}

			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}

			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}

			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		static <T extends Throwable>RuntimeException pass(Throwable t) throws T {
			// Same unchecked rethrow as rethrow above, for use inside the nested class.
			throw (T)t;
		}
	}

	private static MethodHandle bootstrapHandle()
		{
		// Looks the handle up once and keeps it, or the failure, in cell 0 for every later
		// bootstrap.
		CallLinkage cell = CallLinkage.cells.get(0);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(0, MethodHandles.lookup()
					.findStatic(DynamicAccessors2.class, "", linkCallType()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallLinkage.keep(0, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				cell = CallLinkage.keep(0, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType linkCallType()
		{
		// Matches linkCall's parameters, so the handle found from it fits the arguments bootstrap
		// binds.
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class,
			MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static String stringSite0(int key, long lookup)
		{
		// The first call links a site of type (int, long)String through the site bootstrap and
		// keeps it in cell 1; every call invokes its target with the key and lookup.
		CallLinkage cell = CallLinkage.cells.get(1);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(1, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(),
					"", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(1, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long)String shape, which the declared parameter
			// types and the String cast supply.
			return (String) ((CallSite)cell.get()).getTarget().invokeExact(key, lookup);
		} catch (Throwable _t) {
			throw CallLinkage.pass(_t);
		}
	}

	private static MethodHandle siteBootstrapHandle()
		{
		// Cached in cell 2 and shared by all six string helpers.
		CallLinkage cell = CallLinkage.cells.get(2);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(2, MethodHandles.lookup()
					.findStatic(DynamicAccessors2.class, "", siteBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallLinkage.keep(2, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				cell = CallLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType siteBootstrapType()
		{
		// The standard invokedynamic bootstrap shape, taking a Lookup, a name and a MethodType and
		// returning a CallSite.
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class,
			String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType()
		{
		Class<?>[] parameters = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static String stringSite1(int key, long lookup)
		{
		// Same pattern as stringSite0, kept in cell 3.
		CallLinkage cell = CallLinkage.cells.get(3);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(3, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(),
					"", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite)cell.get()).getTarget().invokeExact(key, lookup);
		} catch (Throwable _t) {
			throw CallLinkage.pass(_t);
		}
	}

	private static String stringSite2(int key, long lookup)
		{
		// Same pattern, kept in cell 4.
		CallLinkage cell = CallLinkage.cells.get(4);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(4, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(),
					"", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite)cell.get()).getTarget().invokeExact(key, lookup);
		} catch (Throwable _t) {
			throw CallLinkage.pass(_t);
		}
	}

	private static String stringSite3(int key, long lookup)
		{
		// Same pattern, kept in cell 5.
		CallLinkage cell = CallLinkage.cells.get(5);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(5, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(),
					"", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite)cell.get()).getTarget().invokeExact(key, lookup);
		} catch (Throwable _t) {
			throw CallLinkage.pass(_t);
		}
	}

	private static String stringSite4(int key, long lookup)
		{
		// Same pattern, kept in cell 6.
		CallLinkage cell = CallLinkage.cells.get(6);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(6, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(),
					"", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite)cell.get()).getTarget().invokeExact(key, lookup);
		} catch (Throwable _t) {
			throw CallLinkage.pass(_t);
		}
	}

	private static String stringSite5(int key, long lookup)
		{
		// Same pattern, kept in cell 7.
		CallLinkage cell = CallLinkage.cells.get(7);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(7, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(),
					"", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite)cell.get()).getTarget().invokeExact(key, lookup);
		} catch (Throwable _t) {
			throw CallLinkage.pass(_t);
		}
	}

	private static void initCache()
		{
		int offset;
		// Slots 0, 2, 3 and 4 start as String entries for decodeName and the resolvers to process.
		cache[offset = 0] = "";
		// Slot 1 starts already resolved, with its name preset, so decodeName returns at once for
		// it and resolveClass hands back int.class.
		cache[offset = 1] = int.class;
		names[offset] = "java/lang/Integer";
		cache[offset = 2] = "";
		cache[offset = 3] = "";
		cache[offset = 4] = "";
	}
	
	static {
		// Runs in the static initializer, so the slots are filled before any resolver can read
		// them.
		initCache();
		if (isEnabled()) setEnabled(true);
	}
}
