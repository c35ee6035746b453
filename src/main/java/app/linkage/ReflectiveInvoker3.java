/*
 * Binds a named member of an owner class to a numeric handle and forwards calls on it, either to a
 * generated delegate or to AppContext2 keyed by that handle. Each constructor takes the next id
 * and calls link, which registers the member with AppContext2; linkTo then binds a constructor or
 * builds a delegate through ClassLinker, and the typed invoke methods check that delegate first. A
 * static layer turns long tokens into classes, fields and methods: slotIndex decodes a table entry
 * into symbolTable, and resolveClass, resolveField and resolveMethod parse that text and cache the
 * result in cacheValues. bootstrapCallSite and invokeLinked make MutableCallSite targets from
 * those members on the first call, and LinkageCell keeps lazily built call sites and handles,
 * where the first stored entry wins.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveInvoker3 {
	/**
	 * Holds the SymbolResolver translation when it returns non-null, otherwise the name as passed;
	 * rawName always keeps the name as passed.
	 */
	private final String name;
	private final String rawName;
	private final String signature;
	private final Class owner;
	private final boolean isStatic;
	private final boolean varArgs;
	/**
	 * Reset to 0 in the static block, so handles are numbered 1, 2, 3 and so on in creation order.
	 */
	private static int idCounter;
	private final int handleId;
	/**
	 * Decides which ErrorPolicy hook link calls when registration or linking throws.
	 */
	private boolean suppressErrors;
	/**
	 * Set only by the Class-based constructor; with the signature-string constructor, returnType
	 * and paramTypes stay null, and bindConstructor passes that paramTypes to
	 * getDeclaredConstructor.
	 */
	private Class<?> returnType;
	private Class<?>[] paramTypes;
	/**
	 * Set by link when registration or linkTo throws; linkTo returns at once while it is true.
	 */
	private boolean failed;
	private Constructor<?> constructor;
	/**
	 * When non-null, every typed invoke except invokeRaw and invokeWithoutResult calls it instead
	 * of AppContext2.
	 */
	private VarargsInvoker delegate;
	private static Component2[] handleCache;
	/**
	 * Five parallel slots shared with symbolTable: a String here marks the slot as still encoded,
	 * symbolTable gets its decoded text, and the resolved Class, Field or Method later replaces
	 * the String.
	 */
	private static final Object[] cacheValues = new Object[5];
	private static final String[] symbolTable = new String[5];
	static {initTables();
		// Static field initializers run before this block, so the five-slot arrays already exist
		// when initTables fills them.
		Component2[] cache = new Component2[5];
		idCounter = 0;
		setHandleCache(cache);
	}
	/**
	 * The inner catch rethrows a RenderException as it is through passThrough; the outer catch
	 * takes that and every other throwable and rethrows it through sneakyThrow, so the caller gets
	 * the original exception, checked or not, without a throws clause.
	 */
	public Object[] invokeObjectArray(final Object self, final Object... args){try{try {
			if (delegate != null) {
				// A delegate result that is not an Object[] fails this cast with
				// ClassCastException, which reaches the caller unchanged.
				return (Object[]) delegate.invoke(self, args);
			}
			// Without a delegate, AppContext2 picks the member by handleId.
			return AppContext2.s(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	public float[] invokeFloatArray(final Object self, final Object... args){try{try {
			if (delegate != null) {
				return (float[]) delegate.invoke(self, args);
			}
			return AppContext2.q(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	/**
	 * Turns a field token into a Field: it decodes and parses the descriptor on first use, then
	 * caches the Field in the slot so later calls return it straight away.
	 */
	private static Field resolveField(final long token){
		// Descriptor layout: owner class token, field name, field type token, separated by '\b'
		final int slot = slotIndex(token);
		final Object descriptor = cacheValues[slot];
		if (descriptor instanceof String) {
			final String text = symbolTable[slot];
			// Char 8 is the separator. For example, the text "A\bcount\bB" gives owner token "A",
			// field name "count" and type token "B", with both tokens in base 36. The type token
			// runs to the end of the text, so the text must not end with a separator.
			int mark = text.indexOf(8);
			final Class<?> currentClass = resolveClass(Long.parseLong(text.substring(0, mark), 36));
			mark++;
			final int markEnd = text.indexOf(8, mark);
			final String fieldName = text.substring(mark, markEnd);
			mark = markEnd + 1;
			final Class<?> sought = resolveClass(Long.parseLong(text.substring(mark), 36));
			// For each class from the owner upward, it checks that class's declared fields, then
			// its interfaces depth-first, then moves to the superclass. A declared field therefore
			// wins over an interface field with the same name and type, and only the exact type
			// matches, not a subtype.
			Class<?> cursor = currentClass;
			while (true) {
				final Field foundField = findDeclaredField(cursor, fieldName, sought);
				if (foundField != null) {
					cacheValues[slot] = foundField;
					return foundField;
				}
				final Class<?>[] interfaces = cursor.getInterfaces();
				if (interfaces != null) {
					for (int index = 0; index < interfaces.length; ++index) {
						final Field interfaceField = findFieldInHierarchy(interfaces[index], fieldName, sought);
						if (interfaceField != null) {
							cacheValues[slot] = interfaceField;
							return interfaceField;
						}
					}
				}
				// This check comes after Object's own fields and interfaces have been searched, so
				// Object is part of the search before the lookup fails.
				if (cursor.getName().equals("java.lang.Object")) {
					final StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(currentClass.getName()).append(' ').append(sought.getName()).append(' ').append(fieldName);
					throw new RuntimeException(buffer.toString());
				}
				cursor = cursor.getSuperclass();
				// getSuperclass gives null for an interface owner; the walk then goes on from the
				// class that the fixed token resolves to.
				if (cursor == null) {
					cursor = resolveClass(214873766768891L);
				}
			}
		}
		// The slot was resolved earlier, so the cached Field is returned without parsing.
		return (Field) descriptor;
	}
	public static void setHandleCache(final Component2[] cache) {
		handleCache = cache;
	}
	public static Component2[] getHandleCache() {
		return handleCache;
	}
	/**
	 * Loads the decoded class name with Class.forName and caches the Class. On failure only the
	 * exception's toString text is kept, because the original is not attached as a cause.
	 */
	private static Class resolveClass(final long token) {
		final int slot = slotIndex(token);
		final Object descriptor = cacheValues[slot];
		try {
			if (descriptor instanceof String) {
				final Class<?> targetClass = Class.forName(symbolTable[slot]);
				cacheValues[slot] = targetClass;
				return targetClass;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) descriptor;
	}
	public int getHandleId() {
		return handleId;
	}
	private void link() {
	try{	
		// Cleared first because linkTo, called below, does nothing while failed is set.
		this.failed = false;
		try {
			// Static members register through a and instance members through b; both receive the
			// same handle, owner, name, signature and varargs flag.
			if (this.isStatic) {
				AppContext2.a(this.handleId, this.owner, this.name,
						this.signature, this.varArgs);
			} else {
				AppContext2.b(this.handleId, this.owner, this.name,
						this.signature, this.varArgs);
			}
			// Runs only after registration succeeds; if registration throws, no delegate or
			// constructor is bound.
			linkTo(this.owner);
		} catch (Throwable t) {
			// The caught throwable is not passed to either hook; failed is set afterwards in both
			// cases.
			if (this.suppressErrors)
				ErrorPolicy.onSuppressedLinkFailure();
			else ErrorPolicy.onLinkFailure();
			this.failed = true;
		}
	}catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	/**
	 * Tries the bound constructor first. If none is bound, or construction throws (the error is
	 * reported), it falls back to AppContext2 with the owner class.
	 */
	public Object invokeConstructorOrSelf(final Object... args) {
		if (constructor != null) {
			try {
				// The whole args array becomes the constructor's argument list.
				return constructor.newInstance(args);
			} catch (Throwable t) {
				AppController.reportError(t);
			}
		}
		return ((Object)AppContext2.ccc((int)(int)(ReflectiveInvoker3.this.handleId),ReflectiveInvoker3.this.owner,(Object[])(Object[])(args)));
	}
	/**
	 * Unboxing a null delegate result throws NullPointerException, which reaches the caller
	 * unchanged, as in the other primitive invokers.
	 */
	public char invokeChar(final Object self,final Object ...args){try{try {
			if(delegate!=null) {
				return (Character)delegate.invoke(self, args);
			}
			return AppContext2.e(
					ReflectiveInvoker3.this.handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	public String describe() {
		return AppContext2.gmn(ReflectiveInvoker3.this.handleId);
	}
	/**
	 * Matches only fields declared on this exact class, by name and by identical type.
	 */
	private static Field findDeclaredField(final Class<?> cursor, final String fieldName, final Class<?> sought) {
		final Field[] declaredFields = cursor.getDeclaredFields();
		for (Field candidate : declaredFields) {
			if (candidate.getName().equals(fieldName) && candidate.getType() == sought) {
				return candidate;
			}
		}
		return null;
	}
	public int[] invokeIntArray(final Object self, final Object... args){try{try {
			if (delegate != null) {
				return (int[]) delegate.invoke(self, args);
			}
			return AppContext2.o(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	/**
	 * Returns the slot for a token and, on first use, decodes that slot's String into symbolTable.
	 */
	private static int slotIndex(final long index) {
		// The top 18 bits pick the slot; only 0 to 4 fit the five-slot tables.
		final int slot = (int) (index >>> 46);
		// The text was already decoded, so no work is left.
		if (symbolTable[slot] != null) {
			return slot;
		}
		final Object descriptor = cacheValues[slot];
		// The slot already holds a resolved object, so no text is needed.
		if (!(descriptor instanceof String)) {
			return slot;
		}
		int rotation = 0;
		// Bits 42 to 47 choose one of 64 rotations; the default branch covers value 63.
		switch ((int) (index >>> 42 & 63)) {
		case 0:
			rotation = 20;
			break;
		case 1:
			rotation = 25;
			break;
		case 2:
			rotation = 26;
			break;
		case 3:
			rotation = 41;
			break;
		case 4:
			rotation = 52;
			break;
		case 5:
			rotation = 31;
			break;
		case 6:
			rotation = 39;
			break;
		case 7:
			rotation = 16;
			break;
		case 8:
			rotation = 32;
			break;
		case 9:
			rotation = 51;
			break;
		case 10:
			rotation = 24;
			break;
		case 11:
			rotation = 15;
			break;
		case 12:
			rotation = 58;
			break;
		case 13:
			rotation = 7;
			break;
		case 14:
			rotation = 36;
			break;
		case 15:
			rotation = 28;
			break;
		case 16:
			rotation = 61;
			break;
		case 17:
			rotation = 27;
			break;
		case 18:
			rotation = 18;
			break;
		case 19:
			rotation = 47;
			break;
		case 20:
			rotation = 57;
			break;
		case 21:
			rotation = 21;
			break;
		case 22:
			rotation = 11;
			break;
		case 23:
			rotation = 10;
			break;
		case 24:
			rotation = 6;
			break;
		case 25:
			rotation = 62;
			break;
		case 26:
			rotation = 5;
			break;
		case 27:
			rotation = 14;
			break;
		case 28:
			rotation = 23;
			break;
		case 29:
			rotation = 8;
			break;
		case 30:
			rotation = 60;
			break;
		case 31:
			rotation = 0;
			break;
		case 32:
			rotation = 17;
			break;
		case 33:
			rotation = 42;
			break;
		case 34:
			rotation = 46;
			break;
		case 35:
			rotation = 38;
			break;
		case 36:
			rotation = 56;
			break;
		case 37:
			rotation = 63;
			break;
		case 38:
			rotation = 9;
			break;
		case 39:
			rotation = 29;
			break;
		case 40:
			rotation = 37;
			break;
		case 41:
			rotation = 53;
			break;
		case 42:
			rotation = 43;
			break;
		case 43:
			rotation = 19;
			break;
		case 44:
			rotation = 48;
			break;
		case 45:
			rotation = 59;
			break;
		case 46:
			rotation = 45;
			break;
		case 47:
			rotation = 13;
			break;
		case 48:
			rotation = 44;
			break;
		case 49:
			rotation = 3;
			break;
		case 50:
			rotation = 22;
			break;
		case 51:
			rotation = 33;
			break;
		case 52:
			rotation = 12;
			break;
		case 53:
			rotation = 50;
			break;
		case 54:
			rotation = 54;
			break;
		case 55:
			rotation = 35;
			break;
		case 56:
			rotation = 4;
			break;
		case 57:
			rotation = 55;
			break;
		case 58:
			rotation = 34;
			break;
		case 59:
			rotation = 1;
			break;
		case 60:
			rotation = 40;
			break;
		case 61:
			rotation = 49;
			break;
		case 62:
			rotation = 30;
			break;
		default:
			rotation = 2;
			break;
		}
		// Six 7-bit key parts from the token, each shifted back by the rotation, XOR the descriptor once
		final int[] keySequence = new int[6];
		// Part 0 comes from bits 35 to 41 and part 5 from bits 0 to 6. Each part has the rotation
		// subtracted and wraps modulo 128, so a part of 10 with rotation 20 gives 10 - 20 = -10,
		// which becomes 118.
		for (int index2 = 0; index2 < 6; ++index2) {
			int keyChar = (int) (index >>> 7 * (5 - index2) & 127L) - rotation;
			if (keyChar < 0) {
				keyChar += 128;
			}
			keySequence[index2] = keyChar;
		}
		final char[] textChars = ((String) descriptor).toCharArray();
		for (int index2 = 0; index2 < textChars.length; ++index2) {
			final int keyChar = keySequence[index2 % keySequence.length];
			// A zero key part stops decoding, and the remaining characters stay as stored. Since
			// the keys lie in 0 to 127, only the low seven bits of each character can change.
			if (keyChar == 0) {
				break;
			}
			textChars[index2] ^= keyChar;
		}
		// cacheValues keeps the encoded String, so the resolve methods still see the slot as
		// unresolved until they cache their result there.
		symbolTable[slot] = new String(textChars);
		return slot;
	}
	/**
	 * Binds this handle against a class: a constructor when the name matches, otherwise a
	 * generated delegate.
	 */
	public void linkTo(final Class clazz) {try{
		// Without a license, nothing is bound, and calls keep going to AppContext2.
		if (!AppController.current.isLicensed()) {
			return;
		}
		if (this.failed) {
			return;
		}
		// A name equal to either string from siteString0 or siteString1 is bound as a constructor.
		if (this.name.equals(siteString0(9594, 316870722932074L)) || this.name.equals(siteString1(9595, 316870722932074L))) {
			bindConstructor(clazz);
		} else {
			try {
				// Any failure here is swallowed. The delegate is replaced only when a class comes
				// back, so a null result keeps the earlier delegate.
				final Class<?> delegateClass = ClassLinker.defineDelegate(clazz, this);
				if (delegateClass != null) {
					this.delegate = (VarargsInvoker) delegateClass.newInstance();
				}
			} catch (Throwable t) {
			}
		}
	}catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	public boolean isFailed() {
		return this.failed;
	}
	public boolean isVarArgs() {
		return this.varArgs;
	}
	public String getSignature() {
		return this.signature;
	}
	public int invokeInt(final Object self, final Object ...args){try{try {
			if(delegate!=null) {
				return (Integer)delegate.invoke(self, args);
			}
			return AppContext2.g(
					ReflectiveInvoker3.this.handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	/**
	 * Used on interfaces: it searches declared fields, then superinterfaces depth-first, and
	 * returns null if nothing matches.
	 */
	private static Field findFieldInHierarchy(final Class<?> cursor, final String fieldName, final Class<?> sought) {
		final Field direct = findDeclaredField(cursor, fieldName, sought);
		if (direct != null) {
			return direct;
		}
		final Class<?>[] interfaces = cursor.getInterfaces();
		if (interfaces != null) {
			for (int index = 0; index < interfaces.length; ++index) {
				final Field interfaceField = findFieldInHierarchy(interfaces[index], fieldName, sought);
				if (interfaceField != null) {
					return interfaceField;
				}
			}
		}
		return null;
	}
	public long invokeLong(final Object self,final Object ...args){try{try {
			if(delegate!=null) {
				return (Long)delegate.invoke(self, args);
			}
			return AppContext2.h(
					ReflectiveInvoker3.this.handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	public boolean[] invokeBooleanArray(final Object self, final Object... args){try{try {
			if (delegate != null) {
				return (boolean[]) delegate.invoke(self, args);
			}
			return AppContext2.l(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	/**
	 * Re-links against the link object's owner, which can replace the bound constructor or
	 * delegate.
	 */
	public void bind(final BaseLink linkObject) {
		linkTo(linkObject.getOwner());
	}
	
	public float invokeFloat(final Object self,final Object ...args){try{try {
			if(delegate!=null) {
				return (Float)delegate.invoke(self, args);
			}
			return AppContext2.i(
					ReflectiveInvoker3.this.handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	/**
	 * A method matches only on name, identical return type, parameter count and identical
	 * parameter types in order; expectedTypes needs at least paramCount entries.
	 */
	private static Method findDeclaredMethod(final Class<?> cursor, final String methodName, final Class<?> targetType, final int paramCount, final Class<?>[] expectedTypes) {
		final Method[] declaredMethods = cursor.getDeclaredMethods();
		for (Method method : declaredMethods) {
			if (!method.getName().equals(methodName) || method.getReturnType() != targetType) {
				continue;
			}
			final Class<?>[] parameterTypes = method.getParameterTypes();
			if (parameterTypes.length != paramCount) {
				continue;
			}
			boolean match = true;
			for (int index2 = 0; index2 < paramCount; ++index2) {
				if (parameterTypes[index2] != expectedTypes[index2]) {
					match = false;
					break;
				}
			}
			if (match) {
				return method;
			}
		}
		return null;
	}
	public boolean invokeBoolean(final Object self,final Object ...args){try{try {
			if(delegate!=null) {
				return (Boolean)delegate.invoke(self, args);
			}
			return AppContext2.d(
					ReflectiveInvoker3.this.handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	public double[] invokeDoubleArray(final Object self, final Object... args){try{try {
			if (delegate != null) {
				return (double[]) delegate.invoke(self, args);
			}
			return AppContext2.r(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	public long[] invokeLongArray(final Object self, final Object... args){try{try {
			if (delegate != null) {
				return (long[]) delegate.invoke(self, args);
			}
			return AppContext2.p(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	/**
	 * The delegate's result is ignored, and the no-delegate path returns nothing.
	 */
	public void invokeAndDiscard(final Object self, final Object... args){try{try {
			if (delegate != null) {
				delegate.invoke(self, args);
				return;
			}
			AppContext2.c(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	/**
	 * Unlike the typed invokers, this skips the delegate check and the exception wrapping.
	 */
	public Object invokeRaw(final Object self,final Object ...args){
		return AppContext2.jjj(
				ReflectiveInvoker3.this.handleId, self, args);
	}
	
	public double invokeDouble(final Object self,final Object ...args){try{try {
			if(delegate!=null) {
				return (Double)delegate.invoke(self, args);
			}
			return AppContext2.j(
					ReflectiveInvoker3.this.handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	public Class<?> getReturnType() {
		return this.returnType;
	}
	/**
	 * Takes the signature text as given, so returnType and paramTypes stay null.
	 */
	@Deprecated
	public ReflectiveInvoker3(final Class ownerClass, final String methodName, final boolean staticFlag, final boolean vararg, final boolean silenced, final String signature){
		this.rawName = methodName;
		final String translatedName = SymbolResolver.translateMethodName(ownerClass, methodName);
		this.name = translatedName != null ? translatedName : methodName;
		this.varArgs = vararg;
		this.handleId = ++idCounter;
		this.owner = ownerClass;
		this.isStatic = staticFlag;
		this.signature = signature;
		this.suppressErrors = silenced;
		// Called last because link reads every field set above.
		link();
	}
	public short[] invokeShortArray(final Object self, final Object... args){try{try {
			if (delegate != null) {
				return (short[]) delegate.invoke(self, args);
			}
			return AppContext2.n(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	public char[] invokeCharArray(final Object self, final Object... args){try{try {
			if (delegate != null) {
				return (char[]) delegate.invoke(self, args);
			}
			return AppContext2.m(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	
	public String getName() {
		return this.name;
	}
	/**
	 * Like invokeRaw, this goes straight to AppContext2 with no delegate check or wrapping.
	 */
	public void invokeWithoutResult(final Object self,final Object ...args){
				AppContext2.bbb(
				ReflectiveInvoker3.this.handleId, self, args);
	}
	
	public ReflectiveInvoker3(final Class ownerClass,
			final String methodName, final boolean staticFlag,
			final boolean vararg, final boolean silenced, final Class<?> resultClass,
			final Class<?>... argClasses) {
		this.owner = ownerClass;
		this.isStatic = staticFlag;
		this.rawName = methodName;
		final String translatedName = SymbolResolver.translateMethodName(ownerClass, methodName);
		this.name = (translatedName != null ? translatedName : methodName);
		this.returnType = resultClass;
		this.paramTypes = argClasses;
		this.varArgs = vararg;
		this.suppressErrors = silenced;
		this.handleId = ++idCounter;
		// Derived from the types before link runs, because link passes the signature to
		// AppContext2.
		this.signature = ClassIds.methodDescriptor(
				this.returnType, this.paramTypes);
		link();
	}
	/**
	 * Both invokeObject and invoke share invokeObjectResult.
	 */
	public Object invokeObject(final Object self, final Object... args) {
		return invokeObjectResult(self, args);
	}

	public Object invoke(final Object self, final Object... args) {
		return invokeObjectResult(self, args);
	}

	public Object invokeObjectResult(final Object self, final Object... args){try{try {
			if (delegate != null) {
				return (Object) delegate.invoke(self, args);
			}
			return (Object) AppContext2.k(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	
	
	
	public short invokeShort(final Object self, final Object... args){try{try {
			if (delegate != null) {
				return (Short) delegate.invoke(self, args);
			}
			return AppContext2.f(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	/**
	 * Binds the declared constructor whose parameters equal getParameterTypes and makes it
	 * accessible. On failure the error is reported and the constructor field keeps its previous
	 * value.
	 */
	public void bindConstructor(final Class ownerClass){
		try {
			constructor = ownerClass.getDeclaredConstructor(getParameterTypes());
			constructor.setAccessible(true);
		} catch (Throwable t) {
			AppController.reportError(t);
		}
	}
	/**
	 * Searches a type's declared methods, then its superinterfaces depth-first; it does not walk
	 * superclasses.
	 */
	private static Method findMethodInHierarchy(final Class<?> cursor, final String methodName, final Class<?> targetType, final int paramCount, final Class<?>[] expectedTypes) {
		final Method direct = findDeclaredMethod(cursor, methodName, targetType, paramCount, expectedTypes);
		if (direct != null) {
			return direct;
		}
		final Class<?>[] interfaces = cursor.getInterfaces();
		if (interfaces != null) {
			for (int index = 0; index < interfaces.length; ++index) {
				final Method interfaceMethod = findMethodInHierarchy(interfaces[index], methodName, targetType, paramCount, expectedTypes);
				if (interfaceMethod != null) {
					return interfaceMethod;
				}
			}
		}
		return null;
	}
	/**
	 * Builds a MethodHandle for the member that the token names. The first char of mode picks
	 * which lookup is used.
	 */
	private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite handleSite, final String mode, final MethodType signatureType, final long token) {
		final char kind = mode.charAt(0);
		Class<?> declaringClass = null;String memberName = null;MethodType memberType = null;Field fieldTarget = null;Method methodTarget = null;try {
			if (kind != 'U' && kind != '\u00cc' && kind != '\u00ea' && kind != 'c') {
				methodTarget = resolveMethod(token);
				declaringClass = methodTarget.getDeclaringClass();
				memberName = methodTarget.getName();
				memberType = MethodType.methodType(
						methodTarget.getReturnType(),
						methodTarget.getParameterTypes());
				MethodHandle memberHandle = null;
				if (kind == '\u00f8') {
					memberHandle = lookup.findVirtual(declaringClass,
							memberName, memberType);
				} else if (kind == '\u00e4') {
					memberHandle = lookup.findStatic(declaringClass, memberName,
							memberType);
				} else {
					memberHandle = lookup.findSpecial(declaringClass,
							memberName, memberType, declaringClass);
				}
				// The call site passes the token as its last argument, which the member does not
				// take. For a site type (Object, int, long), the count is 3, so a long is dropped
				// at index 2.
				return MethodHandles.dropArguments(memberHandle,
						signatureType.parameterCount() - 1, long.class);
			} else {
				fieldTarget = resolveField(token);
				declaringClass = fieldTarget.getDeclaringClass();
				memberName = fieldTarget.getName();
				final Class<?> fieldType = fieldTarget.getType();
				MethodHandle accessorHandle = null;
				if (kind == 'U') {
					accessorHandle = lookup.findGetter(declaringClass,
							memberName, fieldType);
				} else if (kind == '\u00cc') {
					accessorHandle = lookup.findSetter(declaringClass,
							memberName, fieldType);
				} else if (kind == '\u00ea') {
					accessorHandle = lookup.findStaticGetter(declaringClass,
							memberName, fieldType);
				} else {
					accessorHandle = lookup.findStaticSetter(declaringClass,
							memberName, fieldType);
				}
				return MethodHandles.dropArguments(accessorHandle,
						signatureType.parameterCount() - 1, long.class);
			}
		} catch (Exception wrapped) {
			// The message holds the exception class, the member, or " null " if none was resolved
			// yet, and the exception text.
			final StringBuilder builder = new StringBuilder();
			builder.append(wrapped.getClass().getName()).append(" : ");
			builder.append(fieldTarget != null ? fieldTarget.toString()
					: methodTarget != null ? methodTarget.toString() : " null ");
			builder.append(" : ").append(wrapped.toString());
			throw new RuntimeException(builder.toString());
		}
	}
	/**
	 * Makes a call site whose first call runs the linker method that siteHandle1 finds, with the
	 * lookup, the site, the name and the type bound ahead of the call's own arguments.
	 */
	private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		// Create a mutable call site for mapping handles
		final MutableCallSite callSite = new MutableCallSite(type);
		try {
			// asCollector gathers all of the site's arguments into the trailing Object[], and
			// insertArguments fills the four leading parameters, so the handle takes exactly the
			// site's arguments.
			final MethodHandle boot = MethodHandles.insertArguments(siteHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
			// explicitCastArguments adapts the Object result and the argument types to the site
			// type.
			callSite.setTarget(MethodHandles.explicitCastArguments(boot, type));
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException(" : " + name + " : " + type.toString(), e);
		}
	}
	public byte invokeByte(final Object self, final Object... args){try{try {
			if (delegate != null) {
				return (Byte) delegate.invoke(self, args);
			}
			return AppContext2.ddd(
					handleId, self, args);} catch (RenderException e){throw passThrough(e);}
					} catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	/**
	 * Returns its argument so callers can write throw passThrough(e).
	 */
	private static Throwable passThrough(final Throwable cause){
		return cause;
		}
	
	/**
	 * Links a call site on its first call and also completes that call.
	 */
	private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite handleSite,
			final String mode, final MethodType signatureType, final Object[] args) {try{
		final MethodHandle target = createHandle(lookup, handleSite, mode, signatureType,
				((Long) args[args.length - 1]).longValue());
		// The target is set before invoking, so later calls go straight to the member even if this
		// call throws.
		handleSite.setTarget(MethodHandles.explicitCastArguments(target, signatureType));
		// asSpreader spreads the collected array back into separate arguments for the target.
		return target.asSpreader(Object[].class, args.length).invoke(args);
		}catch (Throwable thrown){throw sneakyThrow(thrown);}
	}
	public Class<?>[] getParameterTypes() {
		return this.paramTypes;
	}
	/**
	 * Slots 0, 2, 3 and 4 start as String entries, which marks them unresolved. Slot 1 starts
	 * resolved to int.class and already has its text filled.
	 */
	private static void initTables() {
		cacheValues[0] = "";
		cacheValues[1] =
				int.class;
		symbolTable[1] = "java/lang/Integer";
		cacheValues[2] = "";
		cacheValues[3] = "";
		cacheValues[4] = "";
	}
	/**
	 * Turns a method token into a Method, parsing its descriptor on first use and caching the
	 * Method in the slot.
	 */
	private static Method resolveMethod(final long token){
		// Descriptor layout: owner class token, method name, parameter type tokens, return type token, separated by '\b'
		final int slot = slotIndex(token);
		final Object descriptor = cacheValues[slot];
		if (descriptor instanceof String) {
			final String text = symbolTable[slot];
			int mark = text.indexOf(8);
			final Class<?> currentClass = resolveClass(Long.parseLong(
					text.substring(0, mark), 36));
			mark++;
			final int nameEnd = text.indexOf(8, mark);
			final String methodName = text.substring(mark, nameEnd);
			// Counts the separators after the name. Every type token, the last one included, must
			// end with a separator. For "A\bf\bP\bQ\bR\b", typeCount is 3, giving parameters P and
			// Q and return type R.
			int typeCount = -1;
			int markEnd = nameEnd;
			do {
				++typeCount;
				++markEnd;
			} while ((markEnd = text.indexOf(8, markEnd)) > -1);
			// With no type tokens, typeCount is 0 and this array size is negative. The final token
			// read below becomes the return type.
			final Class<?>[] parameterTypes = new Class<?>[typeCount - 1];
			Class<?> result = null;
			for (mark = nameEnd + 1, markEnd = 0; markEnd < typeCount; ++markEnd) {
				final int markEnd2 = text.indexOf(8, mark);
				result = resolveClass(Long.parseLong(
						text.substring(mark, markEnd2), 36));
				if (markEnd < typeCount - 1) {
					parameterTypes[markEnd] = result;
				}
				mark = markEnd2 + 1;
			}
			// First pass: declared methods of each class from the owner up to and including
			// Object. A superclass method therefore wins over an interface method even on the
			// owner itself.
			Class<?> cursor = currentClass;
			while (true) {
				Method foundMethod = findDeclaredMethod(cursor, methodName,
						result, parameterTypes.length, parameterTypes);
				if (foundMethod != null) {
					cacheValues[slot] = foundMethod;
					return foundMethod;
				}
				if (cursor.getName().equals("java.lang.Object")) {
					break;
				}
				cursor = cursor.getSuperclass();
				// An owner with no superclass, such as an interface, ends the first pass here.
				if (cursor == null) {
					resolveClass(214873766768891L);
					break;
				}
			}
			// Second pass: the interfaces of each class in the chain, each searched depth-first.
			cursor = currentClass;
			while (true) {
				final Class<?>[] interfaces = cursor.getInterfaces();
				if (interfaces != null) {
					for (int index = 0; index < interfaces.length; ++index) {
						final Method interfaceMethod = findMethodInHierarchy(
								interfaces[index], methodName, result,
								parameterTypes.length, parameterTypes);
						if (interfaceMethod != null) {
							cacheValues[slot] = interfaceMethod;
							return interfaceMethod;
						}
					}
				}
				if (cursor.getName().equals("java.lang.Object")) {
					break;
				}
				cursor = cursor.getSuperclass();
				if (cursor == null) {
					cursor = resolveClass(214873766768891L);
				}
			}
			// The message lists owner, return type, name and parameter types, for example
			// "NoSuchMethodException in X int f(long, int)".
			final StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ")
					.append(currentClass.getName()).append(' ')
					.append(result.getName()).append(' ').append(methodName)
					.append('(');
			for (mark = 0; mark < parameterTypes.length;) {
				buffer.append(parameterTypes[mark].getName());
				++mark;
				if (mark < parameterTypes.length) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) descriptor;
	}
	/**
	 * Generic erasure lets any throwable leave without a throws clause. It never returns; the
	 * RuntimeException return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable cause)
		throws T{throw (T)cause;
		}
	/**
	 * Builds the call site in cell 0 on first use. A LinkageError is stored too, so later calls
	 * rethrow that same error.
	 */
	private static String siteString0(final int nameSpace, final long nameKey) {
		LinkageCell mapped = LinkageCell.cells.get(0);
		if (mapped == null) {
			try {mapped = LinkageCell.keep(0, LinkageCell.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
			} catch (LinkageError cause) {mapped = LinkageCell.keep(0, null, cause);
			}
		}
		try {
			// invokeExact needs the call type to be exactly (int, long) returning String, so the
			// cast and the argument types must stay as they are.
			return (String) ((CallSite) mapped.get()).getTarget().invokeExact(nameSpace, nameKey);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}
	/**
	 * Finds a bootstrap-shaped static method of this class once and keeps it in cell 1 for both
	 * string sites.
	 */
	private static MethodHandle siteHandle0() {
		LinkageCell mapped = LinkageCell.cells.get(1);
		if (mapped == null) {
			try {
				// A reflective failure is stored as the matching LinkageError, which get rethrows.
				mapped = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveInvoker3.class, "", siteType0()), null);
			} catch (ReflectiveOperationException cause) {
				mapped = LinkageCell.keep(1, null, LinkageCell.failure(cause));
			} catch (LinkageError cause) {
				mapped = LinkageCell.keep(1, null, cause);
			}
		}
		return (MethodHandle) mapped.get();
	}
	private static MethodType siteType0() {
		final Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
		return MethodType.methodType(CallSite.class,parameters);
	}
	private static MethodType siteType1() {
		final Class<?>[] parameters = new Class<?>[]{int.class,long.class};
		return MethodType.methodType(String.class,parameters);
	}
	/**
	 * Works like siteString0, but keeps its site in cell 2.
	 */
	private static String siteString1(final int nameSpace, final long nameKey) {
		LinkageCell mapped = LinkageCell.cells.get(2);
		if (mapped == null) {
			try {mapped = LinkageCell.keep(2, LinkageCell.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
			} catch (LinkageError cause) {mapped = LinkageCell.keep(2, null, cause);
			}
		}
		try {
			return (String) ((CallSite) mapped.get()).getTarget().invokeExact(nameSpace, nameKey);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}
	/**
	 * Finds the linker method used by bootstrapCallSite once and keeps it in cell 3.
	 */
	private static MethodHandle siteHandle1() {
		LinkageCell mapped = LinkageCell.cells.get(3);
		if (mapped == null) {
			try {
				mapped = LinkageCell.keep(3, MethodHandles.lookup().findStatic(ReflectiveInvoker3.class, "", siteType2()), null);
			} catch (ReflectiveOperationException cause) {
				mapped = LinkageCell.keep(3, null, LinkageCell.failure(cause));
			} catch (LinkageError cause) {
				mapped = LinkageCell.keep(3, null, cause);
			}
		}
		return (MethodHandle) mapped.get();
	}
	/**
	 * The parameters are the four values bound by bootstrapCallSite plus the collected arguments
	 * array.
	 */
	private static MethodType siteType2() {
		final Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
		return MethodType.methodType(Object.class,parameters);
	}
	/**
	 * An immutable value or error pair, cached per index.
	 */
	private static final class LinkageCell {
		/**
		 * Indexes 0 to 3 are used by siteString0, siteHandle0, siteString1 and siteHandle1.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(4);
		final Object value;
		final LinkageError error;
		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static LinkageCell keep(int id, Object value, LinkageError error) {
			// When threads race, compareAndSet keeps only the first cell, and every caller gets
			// that stored one back.
			cells.compareAndSet(id, null, new LinkageCell(value, error));
			return cells.get(id);
		}
		/**
		 * A stored error is thrown again on every access.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * Runs a bootstrap and checks its result the way invokedynamic linkage does: it must be a
		 * CallSite whose target type equals args[2]. Errors pass through, and other throwables are
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle boot, Object... args) {
			try {
				Object site = boot.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error fatal) {
				throw fatal;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}
		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, then casts its
		 * result to the class in args[2].
		 */
		static Object constant(MethodHandle boot, Object... args) {
			try {
				if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
			} catch (Error fatal) {
				throw fatal;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}
		/**
		 * Keeps a LinkageError cause as it is. Otherwise it maps illegal access, missing method
		 * and missing field to the matching error, and anything else to
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}
		/**
		 * Throws the cause unchecked, in the same way as sneakyThrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T) cause;
		}
	}
}
