/*
 * Builds a JSON object from entry and UUID lists whose two key names come from masked strings, and
 * resolves such strings, classes, fields and methods from packed long keys. A key's top bits pick
 * a slot in the shared strings and cache arrays, where decodeStringIndex unmasks the text once and
 * the resolve methods replace the cached text with the resolved Class, Field or Method. Reflective
 * lookups search the holder, its interfaces and its superclasses. Call sites start with a target
 * that resolves a member handle on first call and then rebinds itself to it. LinkageCell stores
 * each bootstrap handle or site, or its failure, in a fixed slot.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class Message4 {
	/**
	 * Decoded text per slot; null means the slot has not been unmasked yet.
	 */
	private static final String[] strings = new String[5];
	/**
	 * Same slots as strings: holds masked text until resolved, then the resolved Class, Field or
	 * Method, so later lookups skip reflection.
	 */
	private static final Object[] cache = new Object[strings.length];

	private static String[] extraStrings;

	static {
		Message4.initStrings();

		if (Message4.getExtraStrings() != null) {
			Message4.setExtraStrings(new String[4]);
		}
	}

	/**
	 * Matches on exact name and exact field type; returns the first declared field that passes
	 * both, or null.
	 */
	private static Field findDeclaredField(Class targetClass, String name, Class type) {
		Field[] fields = targetClass.getDeclaredFields();

		for (Field field : fields) {
			if (!field.getName().equals(name)) {
				continue;
			}

			if (field.getType() != type) {
				continue;
			}

			return field;
		}

		return null;
	}

	// Unmasks the string slot selected by the upper bits of the key and returns the slot index.
	private static int decodeStringIndex(long input) {
		// Bits 46 and up give the slot, so the key must keep that value below strings.length or
		// the array access throws.
		int index = (int) (input >>> 46);

		if (Message4.strings[index] != null) {
			return index;
		}

		Object cached = Message4.cache[index];

		if (!(cached instanceof String)) {
			return index;
		}

		int seed;

		// Bits 42 to 47 select one seed from this fixed table; selector 63 falls to the default
		// branch.
		switch ((int) ((input >>> 42) & 63)) {
			case 0:
				seed = 23;
				break;
			case 1:
				seed = 62;
				break;
			case 2:
				seed = 56;
				break;
			case 3:
				seed = 53;
				break;
			case 4:
				seed = 35;
				break;
			case 5:
				seed = 61;
				break;
			case 6:
				seed = 51;
				break;
			case 7:
				seed = 49;
				break;
			case 8:
				seed = 6;
				break;
			case 9:
				seed = 32;
				break;
			case 10:
				seed = 34;
				break;
			case 11:
				seed = 22;
				break;
			case 12:
				seed = 3;
				break;
			case 13:
				seed = 21;
				break;
			case 14:
				seed = 54;
				break;
			case 15:
				seed = 44;
				break;
			case 16:
				seed = 41;
				break;
			case 17:
				seed = 11;
				break;
			case 18:
				seed = 17;
				break;
			case 19:
				seed = 42;
				break;
			case 20:
				seed = 57;
				break;
			case 21:
				seed = 47;
				break;
			case 22:
				seed = 55;
				break;
			case 23:
				seed = 50;
				break;
			case 24:
				seed = 59;
				break;
			case 25:
				seed = 19;
				break;
			case 26:
				seed = 2;
				break;
			case 27:
				seed = 12;
				break;
			case 28:
				seed = 36;
				break;
			case 29:
				seed = 8;
				break;
			case 30:
				seed = 16;
				break;
			case 31:
				seed = 63;
				break;
			case 32:
				seed = 4;
				break;
			case 33:
				seed = 15;
				break;
			case 34:
				seed = 27;
				break;
			case 35:
				seed = 24;
				break;
			case 36:
				seed = 5;
				break;
			case 37:
				seed = 25;
				break;
			case 38:
				seed = 43;
				break;
			case 39:
				seed = 38;
				break;
			case 40:
				seed = 18;
				break;
			case 41:
				seed = 52;
				break;
			case 42:
				seed = 58;
				break;
			case 43:
				seed = 37;
				break;
			case 44:
				seed = 45;
				break;
			case 45:
				seed = 30;
				break;
			case 46:
				seed = 46;
				break;
			case 47:
				seed = 39;
				break;
			case 48:
				seed = 28;
				break;
			case 49:
				seed = 31;
				break;
			case 50:
				seed = 26;
				break;
			case 51:
				seed = 20;
				break;
			case 52:
				seed = 13;
				break;
			case 53:
				seed = 9;
				break;
			case 54:
				seed = 10;
				break;
			case 55:
				seed = 7;
				break;
			case 56:
				seed = 29;
				break;
			case 57:
				seed = 1;
				break;
			case 58:
				seed = 40;
				break;
			case 59:
				seed = 60;
				break;
			case 60:
				seed = 14;
				break;
			case 61:
				seed = 0;
				break;
			case 62:
				seed = 33;
				break;
			default:
				seed = 48;
		}

		// Each of the six 7-bit groups below bit 42 becomes one mask, shifted down by the seed
		// modulo 128.
		int[] masks = new int[6];

		for (int i = 0; i < masks.length; i++) {
			// Group i reads bits 7*(5-i) to 7*(5-i)+6, so i=0 reads bits 35 to 41 and i=5 reads
			// bits 0 to 6; a group of 10 with seed 23 gives 10-23 = -13, wrapped to 115.
			int value = (int) ((input >>> (7 * (5 - i))) & 127);
			value -= seed;

			if (value < 0) {
				value += 128;
			}

			masks[i] = value;
		}

		// Masks repeat over the text: character 7 uses masks[1].
		char[] chars = ((String) cached).toCharArray();

		for (int i = 0; i < chars.length; i++) {
			int mask = masks[i % masks.length];

			// A zero mask ends the loop, so every character from that point on keeps its stored
			// value.
			if (mask == 0) {
				break;
			}

			chars[i] ^= mask;
		}

		Message4.strings[index] = new String(chars);
		return index;
	}

	public static String[] getExtraStrings() {
		return extraStrings;
	}

	public static void setExtraStrings(String[] extraStrings) {
		Message4.extraStrings = extraStrings;
	}

	/**
	 * A null list yields an empty array rather than an omitted key, so both keys are always
	 * present.
	 */
	public static JsonObject buildJson(@Nullable List<JsonEntry> entries, @Nullable List<UUID> ids) {
		JsonObject object = new JsonObject();
		JsonArray entryArray = new JsonArray();

		if (entries != null) {
			for (JsonEntry entry : entries) {
				entryArray.add(entry.toJson(true));
			}
		}

		JsonArray idArray = new JsonArray();

		if (ids != null) {
			for (UUID id : ids) {
				idArray.add(new JsonPrimitive(id.toString()));
			}
		}

		// Key names come through the linked call sites, each keyed by a string id and the same
		// packed long.
		object.add(Message4.decodeSiteA(3456, 305518641774148L), entryArray);
		object.add(Message4.decodeSiteB(3457, 305518641774148L), idArray);
		return object;
	}

	/**
	 * Depth-first through superinterfaces; superclasses are not walked here, the callers do that.
	 */
	private static Field findFieldInHierarchy(Class targetClass, String name, Class type) {
		Field field = Message4.findDeclaredField(targetClass, name, type);

		if (field != null) {
			return field;
		}

		Class[] interfaces = targetClass.getInterfaces();

		if (interfaces == null) {
			return null;
		}

		for (int i = 0; i < interfaces.length; i++) {
			field = Message4.findFieldInHierarchy(interfaces[i], name, type);

			if (field != null) {
				return field;
			}
		}

		return null;
	}

	private static Method findMethodInHierarchy(Class targetClass, String name, Class returnType, int paramCount, Class[] parameterTypes) {
		Method method = Message4.findDeclaredMethod(targetClass, name, returnType, paramCount, parameterTypes);

		if (method != null) {
			return method;
		}

		Class[] interfaces = targetClass.getInterfaces();

		if (interfaces == null) {
			return null;
		}

		for (int i = 0; i < interfaces.length; i++) {
			method = Message4.findMethodInHierarchy(interfaces[i], name, returnType, paramCount, parameterTypes);

			if (method != null) {
				return method;
			}
		}

		return null;
	}

	/**
	 * Return type and every parameter type must match by identity; the labelled continue skips to
	 * the next candidate on the first mismatched parameter.
	 */
	private static Method findDeclaredMethod(Class targetClass, String name, Class returnType, int paramCount, Class[] parameterTypes) {
		Method[] methods = targetClass.getDeclaredMethods();

		methods:
		for (Method method : methods) {
			if (!method.getName().equals(name)) {
				continue;
			}

			if (method.getReturnType() != returnType) {
				continue;
			}

			Class[] candidateParams = method.getParameterTypes();

			if (candidateParams.length != paramCount) {
				continue;
			}

			for (int i = 0; i < paramCount; i++) {
				if (candidateParams[i] == parameterTypes[i]) {
					continue;
				}

				continue methods;
			}

			return method;
		}

		return null;
	}

	// Metadata layout: owner class key, field name and field type key, separated by '\b'.
	private static Field resolveField(long input) {
		// Unmasks the metadata text if needed; a slot already holding a Field returns it without
		// parsing.
		int index = Message4.decodeStringIndex(input);

		Object cached = Message4.cache[index];

		if (!(cached instanceof String)) {
			return (Field) cached;
		}

		String metaData = Message4.strings[index];

		int start = 0;
		// Character 8 is the separator; class keys are base-36 longs that resolveClass turns back
		// into classes.
		int end = metaData.indexOf(8);

		Class holder = Message4.resolveClass(Long.parseLong(metaData.substring(start, end), 36));
		start = end + 1;

		end = metaData.indexOf(8, start);
		String name = metaData.substring(start, end);
		start = end + 1;

		Class type = Message4.resolveClass(Long.parseLong(metaData.substring(start), 36));
		Class targetClass = holder;

		// Search order per level: the class's own fields, then its interfaces recursively, then
		// one step up the superclass chain.
		while (true) {
			Field field = Message4.findDeclaredField(targetClass, name, type);

			if (field != null) {
				Message4.cache[index] = field;
				return field;
			}

			Class[] interfaces = targetClass.getInterfaces();

			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					field = Message4.findFieldInHierarchy(interfaces[i], name, type);

					if (field != null) {
						Message4.cache[index] = field;
						return field;
					}
				}
			}

			// Reaching Object without a match ends the search with a RuntimeException naming
			// holder, type and field.
			if (targetClass.getName().equals("java.lang.Object")) {
				StringBuffer message = new StringBuffer();
				message.append("NoSuchFieldException in ").append(holder.getName()).append(' ').append(type.getName()).append(' ').append(name);

				throw new RuntimeException(message.toString());
			}

			targetClass = targetClass.getSuperclass();

			// Interfaces and primitives have no superclass, so the walk continues from the class
			// held under this fixed key.
			if (targetClass == null) {
				targetClass = Message4.resolveClass(215127168725093L);
			}
		}
	}

	// Metadata layout: owner class key, method name, then parameter type keys and the return type key, each followed by '\b'.
	private static Method resolveMethod(long input) {
		// Same slot handling as resolveField, but the cached value is a Method.
		int index = Message4.decodeStringIndex(input);

		Object cached = Message4.cache[index];

		if (!(cached instanceof String)) {
			return (Method) cached;
		}

		String metaData = Message4.strings[index];

		int start = 0;
		int end = metaData.indexOf(8);

		Class holder = Message4.resolveClass(Long.parseLong(metaData.substring(start, end), 36));
		start = end + 1;

		end = metaData.indexOf(8, start);
		String name = metaData.substring(start, end);
		start = end + 1;

		// Counts the separators after the name; for text owner, name, A, R each followed by
		// character 8, the loop ends with typeCount 2.
		int typeCount = -1;

		int next = end;

		while (true) {
			end = metaData.indexOf(8, next + 1);

			typeCount++;

			if (end <= -1) {
				break;
			}

			next = end;
		}

		// All keys but the last are parameter types; the last is the return type, so typeCount 2
		// means one parameter.
		Class[] parameterTypes = new Class[typeCount - 1];
		Class returnType = null;

		for (int i = 0; i < typeCount; i++) {
			end = metaData.indexOf(8, start);

			String typeName = metaData.substring(start, end);
			// returnType holds each resolved type in turn and keeps the last one after the loop.
			returnType = Message4.resolveClass(Long.parseLong(typeName, 36));

			if (i < typeCount - 1) {
				parameterTypes[i] = returnType;
			}

			start = end + 1;
		}

		Class targetClass = holder;

		// First pass: declared methods only, up the superclass chain to Object.
		while (true) {
			Method method = Message4.findDeclaredMethod(targetClass, name, returnType, parameterTypes.length, parameterTypes);

			if (method != null) {
				Message4.cache[index] = method;
				return method;
			}

			if (targetClass.getName().equals("java.lang.Object")) {
				break;
			}

			targetClass = targetClass.getSuperclass();

			// A class with no superclass ends the first pass; the fixed key is resolved and its
			// result dropped.
			if (targetClass == null) {
				Message4.resolveClass(215127168725093L);
				break;
			}
		}

		// Second pass: interfaces of the holder and of each superclass, each searched depth-first.
		targetClass = holder;

		while (true) {
			Class[] interfaces = targetClass.getInterfaces();

			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Method method = Message4.findMethodInHierarchy(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);

					if (method != null) {
						Message4.cache[index] = method;
						return method;
					}
				}
			}

			if (targetClass.getName().equals("java.lang.Object")) {
				break;
			}

			targetClass = targetClass.getSuperclass();

			if (targetClass == null) {
				targetClass = Message4.resolveClass(215127168725093L);
			}
		}

		// Neither pass matched, so the method signature is reported in a RuntimeException.
		StringBuffer message = new StringBuffer();
		message.append("NoSuchMethodException in ").append(holder.getName()).append(' ').append(returnType.getName()).append(' ').append(name)
				.append('(');

		for (int i = 0; i < parameterTypes.length; i++) {
			message.append(parameterTypes[i].getName());

			if (i + 1 < parameterTypes.length) {
				message.append(", ");
			}
		}

		message.append(')');

		throw new RuntimeException(message.toString());
	}

	// The first character of the descriptor selects the kind of member handle.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite metafactory, String descriptor, MethodType type, long input) {
		// Descriptor letters for fields: e instance getter, õ instance setter, ì static getter, r
		// static setter.
		int op = descriptor.charAt(0);

		if (op == 'e' || op == 'õ' || op == 'ì' || op == 'r') {
			Field field = null;

			try {
				field = Message4.resolveField(input);

				Class owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();

				MethodHandle handle;

				if (op == 'e') {
					handle = lookup.findGetter(owner, fieldName, fieldType);
				} else if (op == 'õ') {
					handle = lookup.findSetter(owner, fieldName, fieldType);
				} else if (op == 'ì') {
					handle = lookup.findStaticGetter(owner, fieldName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, fieldName, fieldType);
				}

				// Drops the trailing long key argument so the handle fits the call site type,
				// whose last parameter is that key.
				return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();

				sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : " null ").append(" : ").append(e.toString());
				throw new RuntimeException(sb.toString());
			}
		} else {
			Method method = null;

			try {
				method = resolveMethod(input);

				Class owner = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				MethodHandle handle;

				// Method letters: w virtual, B static, any other letter a special call with the
				// owner as caller class.
				if (op == 'w') {
					handle = lookup.findVirtual(owner, methodName, signature);
				} else if (op == 'B') {
					handle = lookup.findStatic(owner, methodName, signature);
				} else {
					handle = lookup.findSpecial(owner, methodName, signature, owner);
				}

				return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();

				sb.append(e.getClass().getName()).append(" : ").append(method != null ? method.toString() : " null ").append(" : ").append(e.toString());
				throw new RuntimeException(sb.toString());
			}
		}
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String descriptor, MethodType type) {
		Exception failure;
		String title = "";

		// Target starts as the linking path and is later replaced by invokeLinked with the
		// resolved member handle.
		MutableCallSite callSite = new MutableCallSite(type);

		try {
			// Collects every call argument into one Object[] so the linker receives them in one
			// array after the four inserted arguments.
			MethodHandle target = linkHandle().asCollector(Object[].class, type.parameterCount());
			MethodHandle initializer = MethodHandles.insertArguments(target, 0, caller, callSite, descriptor, type);

			callSite.setTarget(MethodHandles.explicitCastArguments(initializer, type));
			return callSite;
		} catch (Exception e) {
			failure = e;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(title).append(" : ").append(descriptor).append(" : ").append(type.toString());

		throw new RuntimeException(sb.toString(), failure);
	}

	private static Class resolveClass(long input) {
		int index = Message4.decodeStringIndex(input);
		Object cached = Message4.cache[index];

		try {
			if (cached instanceof String) {
				Class cls = Class.forName(Message4.strings[index]);
				Message4.cache[index] = cls;
				return cls;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		return (Class) cached;
	}

	/**
	 * Runs on the first call through a site: resolves the handle, rebinds the site, then completes
	 * this call with the same arguments.
	 */
	private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite callSite, String descriptor, MethodType type, Object[] args) {
		try {
			// The key travels as the last call argument, boxed to Long by the collector.
			long data = ((Long) args[args.length - 1]).longValue();
			MethodHandle target = resolveHandle(caller, callSite, descriptor, type, data);

			// After rebinding, later calls go straight to the member handle without resolving
			// again.
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
			// This first call still needs a result, so the resolved handle is applied to the
			// collected arguments here.
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw Message4.rethrow(t);
		}
	}

	/**
	 * Generic erasure lets a checked Throwable leave without wrapping or a throws clause.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
		throw (T) error;
	}

	private static void initStrings() {
		// Slot 1 holds int.class directly, so resolveClass returns it without calling
		// Class.forName; the other slots start as text.
		Object[] values = Message4.cache;

		values[0] = "";
		values[1] = int.class;
		Message4.strings[1] = "java/lang/Integer";
		values[2] = "";
		values[3] = "";
		values[4] = "";
	}

	private static MethodHandle linkHandle() {
		// Slot 0 caches the linker handle, or the LinkageError from finding it, for all later
		// calls.
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				Object value = MethodHandles.lookup().findStatic(Message4.class, "", Message4.linkType());
				cell = LinkageCell.keep(0, value, null);
			} catch (ReflectiveOperationException failure) {
				cell = LinkageCell.keep(0, null, LinkageCell.failure(failure));
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(0, null, failure);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType linkType() {
		Class<?>[] parameterTypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameterTypes);
	}

	private static String decodeSiteA(int stringId, long input) {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				// Builds the call site once through the bootstrap handle and keeps it in slot 1;
				// slot 3 serves decodeSiteB the same way.
				cell = LinkageCell.keep(1, LinkageCell.site(Message4.bootstrapHandle(), MethodHandles.lookup(), "", Message4.stringSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(1, null, failure);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String type that stringSiteType gives the
			// site.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringId, input);
		} catch (Throwable failure) {
			throw LinkageCell.pass(failure);
		}
	}

	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				Object value = MethodHandles.lookup().findStatic(Message4.class, "", Message4.bootstrapType());
				cell = LinkageCell.keep(2, value, null);
			} catch (ReflectiveOperationException failure) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(failure));
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(2, null, failure);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameterTypes = { int.class, long.class };
		return MethodType.methodType(String.class, parameterTypes);
	}

	private static String decodeSiteB(int stringId, long input) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3, LinkageCell.site(Message4.bootstrapHandle(), MethodHandles.lookup(), "", Message4.stringSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(3, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringId, input);
		} catch (Throwable failure) {
			throw LinkageCell.pass(failure);
		}
	}

	private static final class LinkageCell {
		/**
		 * Four slots: 0 linker handle, 1 and 3 the two string call sites, 2 the bootstrap handle.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);

		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int slot, Object value, LinkageError error) {
			LinkageCell cell = new LinkageCell(value, error);
			// Only the first cell stored in a slot is kept; a thread that loses the race returns
			// the winner's cell.
			LinkageCell.cells.compareAndSet(slot, null, cell);
			return LinkageCell.cells.get(slot);
		}

		Object get() {
			// A stored failure is thrown again on every get, so a failed link fails the same way
			// each time.
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle factory, Object... args) {
			try {
				Object created = factory.invokeWithArguments(args);
				if (!(created instanceof CallSite)) throw new ClassCastException();
				CallSite callSite = (CallSite) created;
				// args[2] is the requested MethodType; a site whose target type differs is
				// rejected.
				if (!callSite.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return created;
			} catch (Error error) {
				throw error;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		static Object constant(MethodHandle factory, Object... args) {
			try {
				if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the error type follows the exception
		 * type, later checks taking priority, and keeps the cause.
		 */
		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
			LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
			if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
			if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
			error.initCause(failure.getCause() == null ? failure : failure.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as in the outer class.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
			throw (T) failure;
		}
	}
}
