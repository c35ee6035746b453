/*
 * Computes the bounds of a vertical run of components gathered from a root component's children,
 * and resolves class, method and field members lazily through slot-indexed caches. refresh appends
 * each child's filtered components to the items and, when flipped, hides the host panel and visits
 * every item; createPainter then lays those items out and spans them. Member lookups share two
 * five-slot arrays: decodeIndex fills a slot's text once, and the resolve methods replace its
 * cached placeholder with the reflected member. Call sites start on a bootstrap target that binds
 * the real member handle on first call.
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

/**
 * Items live in the inherited list, which refresh fills and createPainter measures; the flipped
 * flag handed to the superclass decides whether refresh also hides the host panel and visits the
 * items.
 */
public class LayoutGroup extends Widget3
{

	/**
	 * Source of the children scanned by refresh; its enabled state is reported as this group's
	 * own.
	 */
	private final Component2 root;

	/**
	 * Maps each child to the components it contributes; a null result adds nothing.
	 */
	private Filter provider;

	public LayoutGroup(Component2 root, Filter provider, String canonicalName, String simpleName,
			boolean flipped)
	{
		super(new Owner(canonicalName, simpleName), flipped);
		this.provider = provider;
		this.root = root;
	}
	/**
	 * Uses the same class for both ClassFilter arguments.
	 */
	public LayoutGroup(Component2 pane, Class clazz, String canonicalName,
			String simpleName, boolean flipped)
	{
		this(pane, new ClassFilter(clazz, clazz), canonicalName, simpleName,
				flipped);
	}

	@Override
	public Rect2 createPainter()
	{
		// without any items the bounds are empty
		if (getItems().size() < 1)
		{
			return new Rect2(0.0, 0.0, 0.0, 0.0);
		}
		// Only included components count: the first fixes the top, x and width, the last fixes the
		// bottom.
		Component2 firstComponent = null, lastComponent = null;

		for (int i = 0; i < getItems().size(); i++)
		{
			Component2 component = getItems().get(i);

			// skip disabled components unless disabled ones are included
			if (!component.isEnabled() && !isIncludeDisabled())
			{
				continue;
			}
			// lay out the component
			component.layout();

			// Layout runs before any geometry is read, so the rectangle reflects fresh positions;
			// components skipped above are neither laid out nor measured.
			if (firstComponent == null)
			{
				firstComponent = component;
			}

			lastComponent = component;

		}

		// empty bounds if no component was taken into account
		if (firstComponent == null)
		{
			return new Rect2(0.0, 0.0, 0.0, 0.0);
		}
		// Height runs from the first component's top to the last one's bottom, e.g. first at y=10,
		// last at y=50 with height 20 gives 50+20-10=60; width is taken from the first component
		// only.
		return new Rect2(firstComponent.getX(), firstComponent.getY(),
				firstComponent.getWidth(),
				lastComponent.getY() + lastComponent.getHeight()
						- firstComponent.getY());

	}

	@Override
	public boolean isEnabled()
	{
		return root.isEnabled();
	}

	@Override
	public void refresh()
	{
		// Logs the text returned by decodeText followed by this group's string form.
		AppController.log(decodeText(8323, 350538063527905L) + this);

		// collect the filtered components of every child of the root
		for (Component2 child : root.getChildren())
		{
			// Results are appended to the existing items; the list is not cleared before the loop.
			ArrayList childsComponents = provider.filter(child);

			if (childsComponents != null)
			{
				getItems().addAll(childsComponents);
			}

		}
		// When flipped, the host panel is hidden before every collected item is passed to a
		// visitor bound to this group.
		if (isFlipped())
		{
			getHost().getPanel().setVisible(false);

			ChildVisitor v = new ChildVisitor(this);
			for (Component2 comp : getItems())
			{
				accept(comp, v);
			}
		}
	}

	/**
	 * Slot 1 already holds a Class, so resolveClass returns it without Class.forName; a String
	 * entry in any other slot marks that slot as not yet resolved.
	 */
	private static void initStrings()
	{
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		decodedStrings[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	/**
	 * Text produced by decodeIndex per slot; a non-null entry means the slot is decoded and is
	 * never decoded again.
	 */
	private static final String[] decodedStrings = new String[5];

	/**
	 * Per slot either a String placeholder (unresolved) or the resolved Class, Method or Field
	 * that replaces it.
	 */
	private static final Object[] resolvedCache = new Object[5];

	static
	{
		initStrings();
	}

	/**
	 * Initial target of every site from createCallSite: resolves the member on first call, rebinds
	 * the site so later calls go straight to that member, then performs this first call itself.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite,
			String name, MethodType type, Object[] arguments) {
		try {
			// The trailing argument is the long member handle that selects the cache slot.
			MethodHandle target = resolveHandle(lookup, callSite, name, type, ((Long) arguments[arguments.length - 1]).longValue());
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
			// Spreads the collected arguments back out; the trailing long is discarded by the
			// dropArguments adapter built in resolveHandle.
			return (Object) target.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable error) {
			// rethrow propagates any throwable, checked ones included, without wrapping.
			throw rethrow(error);
		}
	}

	/**
	 * Symbol layout is owner id, '\b', field name, '\b', type id, ids in base 36. Each class's own
	 * fields are checked, then its interfaces recursively, then the superclass; after
	 * java.lang.Object has been checked a RuntimeException is thrown. A found field replaces the
	 * placeholder, so later calls return it from the cache.
	 */
	private static Field resolveField(long handle)
	{
		int dispatchIndex = decodeIndex(handle);
		Object resolved = resolvedCache[dispatchIndex];
		if (resolved instanceof String)
		{
			String symbol = decodedStrings[dispatchIndex];
			int firstBar = symbol.indexOf('\b');
			long ownerId = Long.parseLong(symbol.substring(0, firstBar), 36);
			Class targetClass = resolveClass(ownerId);
			int nameEnd = symbol.indexOf('\b', firstBar + 1);
			String fieldName = symbol.substring(firstBar + 1, nameEnd);
			String typeSymbol = symbol.substring(nameEnd + 1);
			long typeId = Long.parseLong(typeSymbol, 36);
			Class fieldType = resolveClass(typeId);
			Class current = targetClass;
			while (true)
			{
				Field match = findDeclaredField(current, fieldName, fieldType);
				if (match != null)
				{
					resolvedCache[dispatchIndex] = match;
					return match;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						Field match2 = findField(interfaces[i], fieldName, fieldType);
						if (match2 != null)
						{
							resolvedCache[dispatchIndex] = match2;
							return match2;
						}
					}
				}
				if (current.getName().equals("java.lang.Object"))
				{
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(targetClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				}
				current = current.getSuperclass();
				if (current == null)
				{
					// An interface has no superclass, so the walk continues from the class at this
					// fixed handle.
					current = resolveClass(222463285351909L);
				}
			}
		}
		return (Field) resolved;
	}

	/**
	 * Loads the class named by the slot's decoded text once and caches it; any failure becomes a
	 * RuntimeException carrying only the original exception's text.
	 */
	private static Class resolveClass(long handle)
	{
		Class returnValue = null;
		int dispatchIndex = decodeIndex(handle);
		Object cached = resolvedCache[dispatchIndex];
		try
		{
			if (cached instanceof String)
			{
				returnValue = Class.forName(decodedStrings[dispatchIndex]);
				resolvedCache[dispatchIndex] = returnValue;
				return returnValue;
			}
		} catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		returnValue = (Class) cached;
		return returnValue;
	}

	/**
	 * Symbol layout is owner id, '\b', method name, '\b', then type ids each ending in '\b', the
	 * last one being the return type; all ids are base 36. Both searches below cache a found
	 * method in the slot.
	 */
	private static Method resolveMethod(long handle)
	{
		int dispatchIndex = decodeIndex(handle);
		Object cached = resolvedCache[dispatchIndex];
		if (cached instanceof String)
		{
			String symbol = decodedStrings[dispatchIndex];
			int idx = symbol.indexOf('\b');
			long ownerId = Long.parseLong(symbol.substring(0, idx), 36);
			Class startClass = resolveClass(ownerId);
			int segmentStart = idx + 1;
			int nextSep = symbol.indexOf('\b', segmentStart);
			String methodName = symbol.substring(segmentStart, nextSep);
			// Counts the separators after the name's; e.g. with tokens A, B, R each ending in '\b'
			// the count is 3, giving 2 parameters and return type R.
			int separatorCount = -1;
			int scan = nextSep;
			do
			{
				separatorCount++;
				scan++;
			} while ((scan = symbol.indexOf('\b', scan)) > -1);
			int parameterCount = separatorCount - 1;
			Class[] parameterTypes = new Class[parameterCount];
			Class returnType = null;
			int componentStart = nextSep + 1;
			// Every token is resolved into returnType, so after the loop it holds the last one;
			// earlier tokens are also stored as parameters.
			for (int i = 0; i < separatorCount; i++)
			{
				int nextComp = symbol.indexOf('\b', componentStart);
				String classToken = symbol.substring(componentStart, nextComp);
				long classId = Long.parseLong(classToken, 36);
				returnType = resolveClass(classId);
				if (i < parameterCount)
				{
					parameterTypes[i] = returnType;
				}
				componentStart = nextComp + 1;
			}
			// First pass: methods declared on the start class and each superclass, matching name,
			// exact return type and exact parameter types.
			Class current = startClass;
			while (true)
			{
				Method match = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
				if (match != null)
				{
					resolvedCache[dispatchIndex] = match;
					return match;
				}
				if (current.getName().equals("java.lang.Object"))
				{
					break;
				}
				current = current.getSuperclass();
				if (current == null)
				{
					resolveClass(222463285351909L);
					break;
				}
			}
			// Second pass: interfaces of each class in the chain, searched recursively through
			// their own superinterfaces.
			current = startClass;
			while (true)
			{
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						Method match2 = findMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
						if (match2 != null)
						{
							resolvedCache[dispatchIndex] = match2;
							return match2;
						}
					}
				}
				if (current.getName().equals("java.lang.Object"))
				{
					break;
				}
				current = current.getSuperclass();
				if (current == null)
				{
					current = resolveClass(222463285351909L);
				}
			}
			// No match in either pass: the message lists owner, return type, name and parameter
			// types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(startClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
			for (int i = 0; i < parameterCount; i++)
			{
				sb.append(parameterTypes[i].getName());
				if (i + 1 < parameterCount)
				{
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) cached;
	}

	/**
	 * Depth-first search of a type and its superinterfaces for a field with exactly this name and
	 * type; null when none matches.
	 */
	private static Field findField(Class owner, String name, Class type)
	{
		Field matched = findDeclaredField(owner, name, type);
		if (matched != null)
		{
			return matched;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				matched = findField(interfaces[i], name, type);
				if (matched != null)
				{
					return matched;
				}
			}
		}
		return null;
	}

	/**
	 * The site's initial target collects all call arguments into an Object[] and passes them,
	 * after lookup, site, name and type, to the handle from bootstrapHandle, which has
	 * invokeBootstrap's shape; explicitCastArguments fits it to the site's type.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type)
	{
		MutableCallSite site = new MutableCallSite(type);
		try
		{
			MethodHandle target = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			return site;
		} catch (Exception ex)
		{
			throw new RuntimeException("" + " : " + name + " : " + type
					.toString(), ex);
		}
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite,
			String name, MethodType type, long handle)
	{
		char requestedKind = name.charAt(0);
		Field fieldDescriptor = null;
		Method methodDescriptor = null;
		try
		{
			MethodHandle memberHandle;
			if (requestedKind != 'q' && requestedKind != '\u00d2' && requestedKind != '\u00f6' && requestedKind != 'X')
			{
				methodDescriptor = resolveMethod(handle);
				Class<?> ownerClass = methodDescriptor.getDeclaringClass();
				String methodName = methodDescriptor.getName();
				Class<?> returnClass = methodDescriptor.getReturnType();
				Class<?>[] paramClasses = methodDescriptor.getParameterTypes();
				MethodType methodType = MethodType.methodType(returnClass, paramClasses);
				if (requestedKind == 'D')
				{
					memberHandle = lookup.findVirtual(ownerClass, methodName, methodType);
				} else if (requestedKind == 'e')
				{
					memberHandle = lookup.findStatic(ownerClass, methodName, methodType);
				} else
				{
					memberHandle = lookup.findSpecial(ownerClass, methodName, methodType, ownerClass);
				}
			} else
			{
				fieldDescriptor = resolveField(handle);
				Class<?> ownerClass = fieldDescriptor.getDeclaringClass();
				String fieldName = fieldDescriptor.getName();
				Class<?> fieldType = fieldDescriptor.getType();
				if (requestedKind == 'q')
				{
					memberHandle = lookup.findGetter(ownerClass, fieldName, fieldType);
				} else if (requestedKind == '\u00d2')
				{
					memberHandle = lookup.findSetter(ownerClass, fieldName, fieldType);
				} else if (requestedKind == '\u00f6')
				{
					memberHandle = lookup.findStaticGetter(ownerClass, fieldName, fieldType);
				} else
				{
					memberHandle = lookup.findStaticSetter(ownerClass, fieldName, fieldType);
				}
			}
			int argCount = type.parameterCount();
			// Drops a long at the last position so the handle accepts the site's trailing slot
			// handle and ignores it.
			return MethodHandles.dropArguments(memberHandle, argCount - 1, long.class);
		} catch (Exception ex)
		{
			// Failures become a RuntimeException naming the exception class and whichever member
			// had been resolved before the failure.
			StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName()).append(" : ");
			if (fieldDescriptor != null)
			{
				sb.append(fieldDescriptor.toString());
			} else if (methodDescriptor != null)
			{
				sb.append(methodDescriptor.toString());
			} else
			{
				sb.append(" null ");
			}
			sb.append(" : ").append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Matches by name, identical return type and identical parameter types in order; only methods
	 * declared directly on owner are examined.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType,
			int parameterCount, Class[] parameterTypes)
	{
		Method[] methods = owner.getDeclaredMethods();
		for (Method candidate : methods)
		{
			if (candidate.getName().equals(name) && candidate.getReturnType() == returnType)
			{
				Class[] actualParams = candidate.getParameterTypes();
				if (actualParams.length == parameterCount)
				{
					boolean matches = true;
					for (int i = 0; i < parameterCount; i++)
					{
						if (actualParams[i] != parameterTypes[i])
						{
							matches = false;
							break;
						}
					}
					if (matches)
					{
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only fields declared directly on the class are checked, and the type must be identical, not
	 * merely assignable.
	 */
	private static Field findDeclaredField(Class ownerClass, String fieldName, Class fieldType)
	{
		Field[] fields = ownerClass.getDeclaredFields();
		for (Field candidate : fields)
		{
			if (candidate.getName().equals(fieldName) && candidate.getType() == fieldType)
			{
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Like findDeclaredMethod, but falls back to each superinterface recursively, depth first.
	 */
	private static Method findMethod(Class sourceClass, String methodName, Class returnType,
			int declaredParameterTotal, Class[] declaredParameters)
	{
		Method resolved = findDeclaredMethod(sourceClass, methodName, returnType, declaredParameterTotal, declaredParameters);
		if (resolved != null)
		{
			return resolved;
		}
		Class[] classInterfaces = sourceClass.getInterfaces();
		if (classInterfaces != null)
		{
			for (int i = 0; i < classInterfaces.length; i++)
			{
				resolved = findMethod(classInterfaces[i], methodName, returnType, declaredParameterTotal, declaredParameters);
				if (resolved != null)
				{
					return resolved;
				}
			}
		}
		return null;
	}

	/**
	 * A linkage result created once, either a value or the LinkageError raised while creating it,
	 * stored in one of three shared cells.
	 */
	private static final class CallSiteLinkage
	{
		/**
		 * Cell 0 holds the bootstrap handle, cell 1 the text call site, cell 2 the link handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error)
		{
			// compareAndSet keeps whichever result was stored first, so racing threads all read
			// the same cell contents.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored failure is thrown again on every access, so a failed link fails the same way
		 * each time.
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
		 * Runs a bootstrap-style handle and checks that it returned a CallSite whose target type
		 * equals arguments[2]; Errors pass through and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object... arguments)
		{
			try
			{
				Object value = handle.invokeWithArguments(arguments);
				if (!(value instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite) value).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return value;
			} catch (Error error)
			{
				throw error;
			} catch (Throwable throwable)
			{
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Requires at least two parameters with a Lookup first, then returns the handle's result
		 * passed through an identity handle of class arguments[2], which casts it to that class.
		 */
		static Object constant(MethodHandle handle, Object... arguments)
		{
			try
			{
				if (handle.type().parameterCount() < 2 || (handle.type().parameterType(0) != MethodHandles.Lookup.class))
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
			} catch (Error error)
			{
				throw error;
			} catch (Throwable throwable)
			{
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * An existing LinkageError cause is returned as is; otherwise IllegalAccessError,
		 * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
		 * IncompatibleClassChangeError, with the cause, or the exception itself, attached.
		 */
		static LinkageError failure(ReflectiveOperationException ex)
		{
			if ((ex.getCause() instanceof LinkageError))
			{
				return (LinkageError) ex.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
			if ((ex instanceof IllegalAccessException))
			{
				error = new IllegalAccessError(ex.getMessage());
			}
			if ((ex instanceof NoSuchMethodException))
			{
				error = new NoSuchMethodError(ex.getMessage());
			}
			if ((ex instanceof NoSuchFieldException))
			{
				error = new NoSuchFieldError(ex.getMessage());
			}
			error.initCause(ex.getCause() == null ? ex : ex.getCause());
			return error;
		}

		/**
		 * The cast to T is erased, so checked exceptions escape undeclared; the return type only
		 * lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable)
				throws T
		{
			throw (T) throwable;
		}
	}

	/**
	 * Returns the slot in the top bits (combined >>> 46) and, the first time that slot's cache
	 * still holds a String, stores its decoded text in decodedStrings.
	 */
	private static int decodeIndex(long combined) {
		int requestIndex = (int) (combined >>> 46);
		Object pendingDecoded = decodedStrings[requestIndex];
		if (pendingDecoded != null) {
			return requestIndex;
		}
		Object payload = resolvedCache[requestIndex];
		if (!(payload instanceof String)) {
			return requestIndex;
		}
		int key = 0;
		// Bits 42 to 47 pick one of 64 subtraction keys.
		switch ((int) (combined >>> 42 & 63L)) {
			case 0:
				key = 41;
				break;
			case 1:
				key = 56;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 63;
				break;
			case 4:
				key = 38;
				break;
			case 5:
				key = 52;
				break;
			case 6:
				key = 12;
				break;
			case 7:
				key = 8;
				break;
			case 8:
				key = 31;
				break;
			case 9:
				key = 3;
				break;
			case 10:
				key = 4;
				break;
			case 11:
				key = 21;
				break;
			case 12:
				key = 39;
				break;
			case 13:
				key = 15;
				break;
			case 14:
				key = 16;
				break;
			case 15:
				key = 42;
				break;
			case 16:
				key = 11;
				break;
			case 17:
				key = 35;
				break;
			case 18:
				key = 26;
				break;
			case 19:
				key = 2;
				break;
			case 20:
				key = 18;
				break;
			case 21:
				key = 61;
				break;
			case 22:
				key = 45;
				break;
			case 23:
				key = 53;
				break;
			case 24:
				key = 44;
				break;
			case 25:
				key = 51;
				break;
			case 26:
				key = 57;
				break;
			case 27:
				key = 34;
				break;
			case 28:
				key = 19;
				break;
			case 29:
				key = 58;
				break;
			case 30:
				key = 6;
				break;
			case 31:
				key = 62;
				break;
			case 32:
				key = 49;
				break;
			case 33:
				key = 48;
				break;
			case 34:
				key = 54;
				break;
			case 35:
				key = 32;
				break;
			case 36:
				key = 37;
				break;
			case 37:
				key = 55;
				break;
			case 38:
				key = 1;
				break;
			case 39:
				key = 22;
				break;
			case 40:
				key = 25;
				break;
			case 41:
				key = 47;
				break;
			case 42:
				key = 23;
				break;
			case 43:
				key = 46;
				break;
			case 44:
				key = 59;
				break;
			case 45:
				key = 60;
				break;
			case 46:
				key = 7;
				break;
			case 47:
				key = 9;
				break;
			case 48:
				key = 36;
				break;
			case 49:
				key = 10;
				break;
			case 50:
				key = 20;
				break;
			case 51:
				key = 40;
				break;
			case 52:
				key = 29;
				break;
			case 53:
				key = 24;
				break;
			case 54:
				key = 28;
				break;
			case 55:
				key = 50;
				break;
			case 56:
				key = 0;
				break;
			case 57:
				key = 27;
				break;
			case 58:
				key = 43;
				break;
			case 59:
				key = 33;
				break;
			case 60:
				key = 13;
				break;
			case 61:
				key = 30;
				break;
			case 62:
				key = 17;
				break;
			default:
				key = 14;
				break;
		}
		// The low 42 bits give six 7-bit groups, highest first; each minus the key wraps into
		// 0..127, e.g. a group of 10 with key 41 gives -31, stored as 97.
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			keys[i] = (int) (combined >>> 7 * (5 - i) & 127L) - key;
			if (keys[i] < 0) {
				keys[i] = 128 + keys[i];
			}
		}
		char[] chars = ((String) payload).toCharArray();
		// Keys repeat cyclically over the text; the first zero key ends the loop and leaves the
		// remaining characters unchanged.
		for (int i = 0; i < chars.length; i++) {
			int k = keys[i % keys.length];
			if (k != 0) {
				chars[i] = (char) (chars[i] ^ k);
			} else
				break;
		}
		decodedStrings[requestIndex] = new String(chars);
		return requestIndex;
	}

	/**
	 * Same unchecked rethrow as CallSiteLinkage.pass.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable error)
			throws T {
		throw (T) error;
	}

	/**
	 * Looks up, once, a static method of this class with bootstrapType's shape and caches it, or
	 * its failure, in cell 0.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(LayoutGroup.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException exception) {
				linkage = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(exception));
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(0, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Mirrors invokeBootstrap's parameters: lookup, site, name, type and the collected arguments,
	 * returning Object.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] ptypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, ptypes);
	}

	/**
	 * Links a call site once via linkHandle and caches it in cell 1, then calls its target with
	 * textId and seed; invokeExact needs the exact (int, long) to String type from decodeType,
	 * which the String cast supplies.
	 */
	private static java.lang.String decodeText(int textId, long seed) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(1, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(1, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linkage.get();
			return (java.lang.String) site.getTarget().invokeExact(textId, seed);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Same once-only lookup as bootstrapHandle, for a CallSite-returning method of linkType's
	 * shape, cached in cell 2.
	 */
	private static java.lang.invoke.MethodHandle linkHandle() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(LayoutGroup.class, "", linkType()), null);
			} catch (ReflectiveOperationException exception) {
				linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(exception));
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType linkType() {
		Class<?>[] ptypes = { MethodHandles.Lookup.class, java.lang.String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, ptypes);
	}

	/**
	 * Call type used both when linking in decodeText and in its invokeExact call.
	 */
	private static java.lang.invoke.MethodType decodeType() {
		Class<?>[] ptypes = { int.class, long.class };
		return MethodType.methodType(java.lang.String.class, ptypes);
	}
}
