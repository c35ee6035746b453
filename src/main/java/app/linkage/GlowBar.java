/*
 * Draws a text label with a dotted underline and an animated glyph near its right edge, and
 * carries a runtime linker that resolves classes, methods and fields from packed long keys. Two
 * five-slot tables hold, per slot, either a String still to be decoded or the resolved Class,
 * Method or Field. decodeCell XOR-decodes a slot's text into nameCache once, and resolveClass,
 * resolveMethod and resolveField parse that text and cache the result back into the slot. Call
 * sites start out pointing at a collecting handler; on the first call, resolveHandle builds a
 * reflective handle from the key and the site is retargeted to it. CallLinkage keeps each lazily
 * built handle, or the link error it raised, in one of three atomic cells.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class GlowBar extends TickLabel {
	
	private float radius;
	private Spring pulse;
	/**
	 * Each slot holds either a String, meaning not yet resolved, or the Class, Method or Field it
	 * resolved to. The resolvers overwrite the String with the result, so later lookups skip
	 * decoding and reflection.
	 */
	private static final Object[] methodCache;
	/**
	 * Decoded descriptor text per slot, filled once by decodeCell. A non-null entry tells
	 * decodeCell that the slot needs no further decoding.
	 */
	private static final String[] nameCache;
	
	static {
		methodCache = new Object[5];
		nameCache = new String[5];
		// Must run before any resolver, because decodeCell and the resolvers branch on whether a
		// slot still holds a String.
		initTables();
	}
	
	// descriptor: owner, name, parameter types and return type, separated by '\b'
	private static Method resolveMethod(long key) {
		// decodeCell leaves the decoded descriptor in nameCache; the String left in methodCache
		// only marks the slot as unresolved.
		int cell = decodeCell(key);
		Object cached = methodCache[cell];
		if (cached instanceof String) {
			String descriptor = nameCache[cell];
			int ownerEnd = descriptor.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
			int nameStart = ownerEnd + 1;
			int nameEnd = descriptor.indexOf('\b', nameStart);
			String name = descriptor.substring(nameStart, nameEnd);
			int typeCount = -1;
			int position = nameEnd;
			
			// Counts the separators after the name, where each type, including the final return
			// type, is followed by one. For example, with types A and B and return type R, three
			// separators are found, so typeCount is 3 and parameterTypes has length 2.
			do {
				++typeCount;
			} while ((position = descriptor.indexOf('\b', position + 1)) > -1);
			
			Class[] parameterTypes = new Class[typeCount - 1];
			Class returnType = null;
			int typeStart = nameEnd + 1;
			
			// Every type is resolved into returnType, but only the first typeCount - 1 are kept as
			// parameters, so the type left in returnType at the end is the real return type.
			for (int i = 0; i < typeCount; ++i) {
				int typeEnd = descriptor.indexOf('\b', typeStart);
				returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
				if (i < parameterTypes.length) parameterTypes[i] = returnType;
				typeStart = typeEnd + 1;
			}
			
			// First pass: the declared methods of the owner and of each superclass, stopping after
			// java.lang.Object. A match is cached into the slot.
			Class current = owner;
			
			while (true) {
				Method found = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
				if (found != null) {
					methodCache[cell] = found;
					return found;
				}
				
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				
				// A null superclass, as for an interface owner, ends the class walk after
				// resolving the class the constant key selects.
				if ((current = current.getSuperclass()) == null) {
					resolveClass(243011362785693L);
					break;
				}
			}
			
			current = owner;
			
			// Second pass: the interfaces of each class in the chain, searched recursively, so
			// methods declared only on interfaces are found. When the chain has no superclass, the
			// walk continues from the class that the constant key resolves to.
			while (true) {
				Class[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Method found = findMethodInInterfaces(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
						if (found != null) {
							methodCache[cell] = found;
							return found;
						}
					}
				}
				
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				
				if ((current = current.getSuperclass()) == null) {
					current = resolveClass(243011362785693L);
				}
			}
			
			// Neither pass matched, so the owner, return type, name and parameter list are
			// reported as a RuntimeException.
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(name).append('(');
			int i = 0;
			
			while (i < parameterTypes.length) {
				message.append(parameterTypes[i].getName());
				if (++i < parameterTypes.length) message.append(", ");
			}
			
			message.append(')');
			throw new RuntimeException(message.toString());
		} else {
			return (Method) cached;
		}
	}
	
	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		// The site starts by targeting the collecting handler, with lookup, the site, name and
		// type bound first and all call arguments gathered into one Object[].
		// explicitCastArguments makes this fit the exact call type.
		MutableCallSite site = new MutableCallSite(type);
		
		try {
			site.setTarget(MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name,
							type), type));
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
		
		return site;
	}
	
	@Override
	public void render() {
		TextRenderer renderer = getRenderer(size);
		double textWidth = renderer.getStringWidth(text);
		double count = getWidth();
		double x = getX();
		// The vertical position is centered on the bar's middle, using half of the string width as
		// the offset.
		double y = getY() + getHeight() / 2.0 - textWidth / 2.0;
		// The active state brightens both the text color and the dot color.
		Color textColor = isActive() ? getColor().brighter() : getColor();
		Color dotColor = isActive() ? getSecondaryColor().brighter() : getSecondaryColor();
		// While active, the pulse spring advances each frame until it is done. Once inactive, a
		// finished spring is reset so the next activation animates again; an inactive spring that
		// is not yet done is left as it is.
		if (isActive()) {
			if (pulse.isDone()) {
			} else {
				pulse.tick();
			}
		} else if (pulse.isDone()) {
			pulse.reset();
		}
		
		renderer.drawStringPacked(text, x, y, textColor);
		GL11.glPushMatrix();
		// Drawing happens under a 0.5 scale, so positions are multiplied by 2 to stay in unscaled
		// units. The dot size of 1 * size is not multiplied, so each dot appears at half size.
		float scale = 2.0F;
		GL11.glScalef(0.5F, 0.5F, 0.5F);
		int i = 0;
		
		// Draws one dot per unit of text width, from i = 0 while i is below the width; a width of
		// 30.4 draws 31 dots.
		while ((double) i < count) {
			RenderUtils.drawFilledRect((int) ((getX() + (double) i + 1.0 * size) * (double) scale),
					(int) ((y + textWidth + 2.0 * size) * (double) scale), 1.0 * size, 1.0 * size, dotColor);
			++i;
		}
		
		// Restores the matrix so the half scale does not carry into later drawing.
		GL11.glPopMatrix();
		// The glyph sits 5 units inside the right edge and is pushed right by the spring's current
		// value. radius is used for both its width and its height.
		TextureDraw.drawTextCentered(textColor, (float) getX() + (float) getWidth() - 5.0F + pulse.getValue().floatValue(),
				(float) y + 2.0F, textSite(9969, 337299229612013L), radius, radius, false);
	}
	
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		// The first character of the call name selects the handle kind: 'u' field getter, char 228
		// field setter, 'i' static getter, 'o' static setter. Any other character means a method,
		// with 'j' virtual, '$' static and anything else special.
		char kind = name.charAt(0);
		Object target = null;
		Field field = null;
		Method method = null;
		
		try {
			MethodHandle handle;
			Class owner;
			String memberName;
			if (kind != 'u' && kind != 228 && kind != 'i' && kind != 'o') {
				method = resolveMethod(key);
				owner = method.getDeclaringClass();
				memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 'j') {
					handle = lookup.findVirtual(owner, memberName, methodType);
				} else if (kind == '$') {
					handle = lookup.findStatic(owner, memberName, methodType);
				} else {
					// findSpecial, with the owner as the special caller, invokes this exact
					// implementation without virtual dispatch.
					handle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			} else {
				field = resolveField(key);
				owner = field.getDeclaringClass();
				memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == 'u') {
					handle = lookup.findGetter(owner, memberName, fieldType);
				} else if (kind == 228) {
					handle = lookup.findSetter(owner, memberName, fieldType);
				} else if (kind == 'i') {
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			}
			
			// The call site passes the key as its last argument; dropping a long at that position
			// lets the member handle accept the key and ignore it.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message names whichever member was resolved before the failure.
			StringBuilder message = new StringBuilder();
			message.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
					.append(e.toString());
			throw new RuntimeException(message.toString());
		}
	}
	
	@Override
	public double getWidth() {
		// Width follows the rendered string at this bar's size, and it also sets the dot count in
		// render.
		return getRenderer(size).getStringWidth(text);
	}
	
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
		try {
			// The last call argument is the Long key that selects which member to link.
			MethodHandle handle = resolveHandle(lookup, site, name, type, (Long) arguments[arguments.length - 1]);
			// Retargeting the site makes later calls go straight to the member handle instead of
			// back through this resolution.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// The handle already ignores the trailing key, so the full argument array, key
			// included, is spread into it for this first call.
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}
	
	private static Class resolveClass(long key) {
		Object pending = null;
		int cell = decodeCell(key);
		Object cached = methodCache[cell];
		
		Class result;
		try {
			// A String slot is loaded by its decoded class name and replaced with the Class; later
			// calls just cast the cached object.
			if (cached instanceof String) {
				result = Class.forName(nameCache[cell]);
				methodCache[cell] = result;
				return result;
			}
		} catch (Exception e) {
			// Only the exception text is kept; the original exception is not attached as a cause.
			throw new RuntimeException(e.toString());
		}
		
		result = (Class) cached;
		return result;
	}
	
	/**
	 * Searches depth-first: the type's own declared methods, then each superinterface in
	 * declaration order, returning the first match.
	 */
	private static Method findMethodInInterfaces(Class type, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(type, methodName, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		} else {
			Class[] interfaces = type.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Method found = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
					if (found != null) {
						return found;
					}
				}
			}
			
			return null;
		}
	}
	
	private static void initTables() {
		Object[] cache = methodCache;
		// Slots 0, 2, 3 and 4 start as Strings and so count as unresolved. Slot 1 starts already
		// resolved to int.class, with its name set, so decodeCell and the resolvers return it
		// without decoding.
		cache[0] = "";
		cache[1] = int.class;
		nameCache[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}
	
	private static Field findDeclaredField(Class type, String fieldName, Class fieldType) {
		Field[] declared = type.getDeclaredFields();
		Field[] fields = declared;
		int count = declared.length;
		
		for (int i = 0; i < count; ++i) {
			Field field = fields[i];
			// Name and type must both match, with the type compared by identity, so a field whose
			// type is a subclass or wrapper of fieldType is not found.
			if (field.getName().equals(fieldName) && field.getType() == fieldType) {
				return field;
			}
		}
		
		return null;
	}
	
	private static int decodeCell(long key) {
		// The top 18 bits give the slot, which must fall within the five-slot tables.
		int cell = (int) (key >>> 46);
		// A decoded name means this slot has already been handled.
		if (nameCache[cell] != null) return cell;
		Object encoded = methodCache[cell];
		// A resolved Class, Method or Field needs no text.
		if (!(encoded instanceof String)) {
			return cell;
		} else {
			int index = 0;
			int shift;
			// Bits 42 to 47 choose one of 64 offsets from this fixed table.
			switch ((int) (key >>> 42 & 63L)) {
				case 0 -> shift = 62;
				case 1 -> shift = 8;
				case 2 -> shift = 14;
				case 3 -> shift = 23;
				case 4 -> shift = 39;
				case 5 -> shift = 0;
				case 6 -> shift = 59;
				case 7 -> shift = 52;
				case 8 -> shift = 6;
				case 9 -> shift = 33;
				case 10 -> shift = 4;
				case 11 -> shift = 31;
				case 12 -> shift = 55;
				case 13 -> shift = 32;
				case 14 -> shift = 53;
				case 15 -> shift = 16;
				case 16 -> shift = 45;
				case 17 -> shift = 48;
				case 18 -> shift = 63;
				case 19 -> shift = 12;
				case 20 -> shift = 38;
				case 21 -> shift = 21;
				case 22 -> shift = 17;
				case 23 -> shift = 10;
				case 24 -> shift = 15;
				case 25 -> shift = 9;
				case 26 -> shift = 29;
				case 27 -> shift = 40;
				case 28 -> shift = 47;
				case 29 -> shift = 46;
				case 30 -> shift = 35;
				case 31 -> shift = 5;
				case 32 -> shift = 43;
				case 33 -> shift = 37;
				case 34 -> shift = 26;
				case 35 -> shift = 19;
				case 36 -> shift = 25;
				case 37 -> shift = 44;
				case 38 -> shift = 36;
				case 39 -> shift = 57;
				case 40 -> shift = 34;
				case 41 -> shift = 7;
				case 42 -> shift = 42;
				case 43 -> shift = 13;
				case 44 -> shift = 18;
				case 45 -> shift = 24;
				case 46 -> shift = 27;
				case 47 -> shift = 50;
				case 48 -> shift = 1;
				case 49 -> shift = 22;
				case 50 -> shift = 54;
				case 51 -> shift = 51;
				case 52 -> shift = 49;
				case 53 -> shift = 60;
				case 54 -> shift = 30;
				case 55 -> shift = 28;
				case 56 -> shift = 58;
				case 57 -> shift = 3;
				case 58 -> shift = 20;
				case 59 -> shift = 2;
				case 60 -> shift = 11;
				case 61 -> shift = 61;
				case 62 -> shift = 41;
				default -> shift = 56;
			}
			
			int offset = shift;
			int[] keys = new int[6];
			
			// Six 7-bit fields from the low 42 bits, each reduced by the offset modulo 128, form
			// the key. For example, a field of 5 with an offset of 8 gives 5 - 8 + 128 = 125.
			for (int i = 0; i < 6; ++i) {
				int part = (int) (key >>> 7 * (5 - i) & 127L) - offset;
				if (part < 0) {
					part += 128;
				}
				
				keys[i] = part;
			}
			
			char[] chars = ((String) encoded).toCharArray();
			
			// Characters are XORed with the key parts in turn, repeating every six. Decoding stops
			// at the first zero part and leaves the remaining characters unchanged.
			for (int i = 0; i < chars.length; ++i) {
				int mask = keys[i % keys.length];
				if (mask == 0) break;
				chars[i] = (char) (chars[i] ^ mask);
			}
			
			// Stored so that the next call for this slot returns at the early check above.
			nameCache[cell] = new String(chars);
			return cell;
		}
	}
	
	@Override
	public double getHeight() {
		return super.getHeight();
	}
	
	private static Field findFieldInHierarchy(Class type, String fieldName, Class fieldType) {
		// Checks the type's own declared fields, then recurses through its superinterfaces only;
		// superclasses are walked by resolveField.
		Field field = findDeclaredField(type, fieldName, fieldType);
		if (field != null) {
			return field;
		} else {
			Class[] interfaces = type.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Field found = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
					if (found != null) {
						return found;
					}
				}
			}
			
			return null;
		}
	}
	
	private static RenderException passThrough(RenderException e) {
		return e;
	}
	
	public GlowBar(String label, double size, Color color, Color secondaryColor) {
		super(label, size, color, secondaryColor);
		// The spring is driven by render, and radius sets the glyph size.
		pulse = new Spring(0.15, 0.0, 1.0);
		radius = 4.0F;
	}
	
	// descriptor: owner, name and field type, separated by '\b'
	private static Field resolveField(long key) {
		int cell = decodeCell(key);
		Object cached = methodCache[cell];
		if (cached instanceof String) {
			String descriptor = nameCache[cell];
			int ownerEnd = descriptor.indexOf('\b');
			// The descriptor holds the owner key, the name and the field type key. The type key
			// runs to the end of the text with no trailing separator.
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
			int nameStart = ownerEnd + 1;
			int nameEnd = descriptor.indexOf('\b', nameStart);
			String name = descriptor.substring(nameStart, nameEnd);
			Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
			Class current = owner;
			
			// For each class from the owner upward, checks its declared fields and then the fields
			// reachable through its interfaces. The first match is cached into the slot.
			while (true) {
				Field field = findDeclaredField(current, name, fieldType);
				if (field != null) {
					methodCache[cell] = field;
					return field;
				}
				
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Field found = findFieldInHierarchy(interfaces[i], name, fieldType);
						if (found != null) {
							methodCache[cell] = found;
							return found;
						}
					}
				}
				
				// Reaching java.lang.Object without a match fails with the owner, type and name.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
							.append(' ').append(name);
					throw new RuntimeException(message.toString());
				}
				
				current = current.getSuperclass();
				// A null superclass continues the walk from the class the constant key resolves
				// to, so the loop can still reach java.lang.Object.
				if (current == null) {
					current = resolveClass(243011362785693L);
				}
			}
		}
		
		return (Field) cached;
	}

	private static Method findDeclaredMethod(Class type, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		// 获取类声明的所有方法
		Method[] methods = type.getDeclaredMethods();
		
		// 遍历所有方法
		for (Method method : methods) {
			// 检查方法名是否匹配
			if (method.getName().equals(methodName)) {
				// 检查返回类型是否匹配
				if (method.getReturnType() == returnType) {
					// 获取方法的参数类型
					Class[] methodParamTypes = method.getParameterTypes();
					
					// 检查参数数量是否匹配
					if (methodParamTypes.length == paramCount) {
						// Parameter types must be identical and in order; the first differing
						// position rejects this candidate and the scan continues.
						boolean match = true;
						for (int i = 0; i < paramCount; i++) {
							if (methodParamTypes[i] != paramTypes[i]) {
								match = false;
								break;
							}
						}
						
						if (match) {
							// 找到匹配的方法
							return method;
						}
					}
				}
			}
		}
		
		// 如果没有找到方法，返回 null
		return null;
	}

	/**
	 * Rethrows any Throwable, checked or not, without declaring it, since the generic cast is
	 * erased at runtime. The RuntimeException return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Builds the handler handle once and keeps it, or its link error, in cell 0. Later calls
	 * return the same handle or rethrow the same error.
	 */
	private static MethodHandle bootstrapHandle0() {
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(0, MethodHandles.lookup().findStatic(GlowBar.class, "", bootstrapType0()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(0, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(0, null, error);
			}
		}
		
		return (MethodHandle) linked.get();
	}
	
	private static MethodType bootstrapType0() {
		// This signature matches bootstrapInvoke and is the type the collector in
		// bootstrapCallSite is built against.
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}
	
	private static String textSite(int id, long key) {
		// Cell 1 holds the call site, linked once through the bootstrap from cell 2 under the name
		// '$' with type (int, long) to String.
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "$", textSiteType()), null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(1, null, error);
			}
		}
		
		try {
			// invokeExact needs the int and long arguments and the String result to match
			// textSiteType exactly.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			// Failures from the target propagate unchanged, checked exceptions included.
			throw CallLinkage.pass(thrown);
		}
	}
	
	private static MethodHandle bootstrapHandle1() {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(GlowBar.class, "", bootstrapType1()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(2, null, error);
			}
		}
		
		return (MethodHandle) linked.get();
	}
	
	private static MethodType bootstrapType1() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	
	private static MethodType textSiteType() {
		Class[] parameters = new Class[]{int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}
	
	/**
	 * Holds either a linked value or the LinkageError raised while linking, so a failed link fails
	 * the same way on every later use.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(3);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored result when threads race. Every caller then
			// returns that stored entry, which is not necessarily its own.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return (CallLinkage) cells.get(cell);
		}

		Object get() {
			if (this.error != null) throw this.error;
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object...arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (made instanceof CallSite == false) throw new ClassCastException();
				// The site's target must have exactly the requested type, which is passed third in
				// the arguments.
				if (!(((CallSite) made).getTarget().type().equals(arguments[2])))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object...arguments) {
			try {
				// Requires a bootstrap taking at least two arguments with a Lookup first. The
				// result passes through an identity handle of the class in arguments[2], which
				// checks it against that type.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as it is. Otherwise the later checks override the
			// default IncompatibleClassChangeError, so the last matching subclass wins.
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
			// The cause is set to the original's cause if it has one, and otherwise to the
			// original exception.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
	
}
