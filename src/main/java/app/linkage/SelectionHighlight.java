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

public class SelectionHighlight extends TextLabel6
{

	private Color highlight;

	public SelectionHighlight(String name, double minSize, double textSize, Color color, Color highlight,
			boolean vertical, boolean reversed)
	{
		super(name, "", minSize, textSize, color, vertical, reversed);
		this.highlight = highlight;
	}

	@Override
	public void draw(double x, double y)
	{
		int i = CaretLocator.DEFAULT.locate(state);

		if (i == getValue().length() - 1)
		{
			// the located index is the last character: draw the whole value without the fade-out
			TextRenderer renderer = state.isBold() ? getBoldFontRenderer(state.getPosition()) : getFontRenderer(state.getPosition());
			if (!reversed)
				renderer.drawStringPacked(getValue(), x, y, color);
			else
				renderer.drawString(getValue(), x, y, color);
		}
		else if (i >= 0)
		{
			TextRenderer renderer = state.isBold() ? getBoldFontRenderer(state.getPosition()) : getFontRenderer(state.getPosition());
			String substring = getValue().substring(0, i);

			renderer.getCachedStringWidth(substring);
			double stringWidth = renderer.getStringWidth(substring);
			Rect2 rect2 = new Rect2(x, y, getMinSize(), stringWidth);

			GLColor.pushScissor(rect2.getX() - 1, rect2.getY(), rect2.getWidth() + 1, rect2.getHeight());
			if (!reversed)
				renderer.drawStringPacked(substring, rect2.getX(), rect2.getY(), color);
			else
				renderer.drawString(substring, rect2.getX(), rect2.getY(), color);
			GLColor.popScissor();

			boolean oldBlend = GL11.glIsEnabled(GL11.GL_BLEND);
			boolean oldTex = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
			boolean oldLight = GL11.glIsEnabled(GL11.GL_LIGHTING);
			boolean oldAlphaTest = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
			boolean oldCullFace = GL11.glIsEnabled(GL11.GL_CULL_FACE);

			if (!oldBlend)
				GlState.enableBlend();

			if (oldTex)
				GlState.disableTexture2D();

			if (oldLight)
				GlState.disableLighting();

			if (!oldAlphaTest)
				GlState.enableAlphaTest();

			if (oldCullFace)
				GlState.disableCullFace();

			GL11.glShadeModel(GL11.GL_SMOOTH);

			MutableColor colorWithAlpha = new MutableColor(highlight);
			colorWithAlpha.setAlpha(0);

			GLColor.setColorIfChanged(colorWithAlpha);
			GL11.glBegin(GL11.GL_QUADS);
			GL11.glVertex2d(rect2.getX() + rect2.getWidth() - 6, rect2.getY());
			GL11.glVertex2d(rect2.getX() + rect2.getWidth() - 6, rect2.getY() + rect2.getHeight());
			GLColor.setColorIfChanged(highlight != null ? highlight : new Color(0, 0, 0, 0));
			GL11.glVertex2d(rect2.getX() + rect2.getWidth(), rect2.getY() + rect2.getHeight());
			GL11.glVertex2d(rect2.getX() + rect2.getWidth(), rect2.getY());
			GL11.glEnd();

			GL11.glColor4d(1, 1, 1, 1);

			GL11.glShadeModel(GL11.GL_FLAT);

			if (!oldAlphaTest)
				GlState.disableAlphaTest();

			if (oldLight)
				GlState.enableLighting();

			if (!oldBlend)
				GlState.disableBlend();

			if (oldCullFace)
				GlState.enableCullFace();

			if (oldTex)
				GlState.enableTexture2D();
		}

		boolean nextStack = i < state.getTitle().length() - 1;
		boolean appendText = !text.equals("");

		setDescription(new StringBuilder().append(nextStack ? state.getTitle() : "")
				.append(appendText ? (nextStack ? invokeDecoder(3866, 314704256449162L) + text : text) : "")
				.toString());
	}

	public void setHighlight(Color highlight)
	{
		this.highlight = highlight;
	}

	public Color getHighlight()
	{
		return highlight;
	}

	@Override
	public double getTextOffset()
	{

		int i = CaretLocator.DEFAULT.locate(state);
		TextRenderer renderer = state.isBold() ? getBoldFontRenderer(state.getPosition()) : getFontRenderer(state.getPosition());
		return i < 0 ? 0 : renderer.getCachedStringWidth(getValue().substring(0, i));
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Private (de)Obfuscation

	private static final Object[] constantCache = new Object[5];
	private static final String[] nameCache     = new String[5];

	static
	{
		initConstants();
	}

	private static void initConstants()
	{
		Object[] constants = constantCache;
		constants[0] = "";
		constants[1] = int.class;
		nameCache[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}

	private static Class resolveClass104(final long d)
	{
		int i = decodeIndex50(d);
		Object o = constantCache[i];
		try
		{
			if (o instanceof String)
			{
				o = constantCache[i] = Class.forName(nameCache[i]);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		return (Class) o;
	}

	private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type)
	{
		MutableCallSite site = new MutableCallSite(type);
		try
		{
			int count = type.parameterCount();
			MethodHandle handle = MethodHandles.insertArguments(
					bootstrapMethod().asCollector(Object[].class, count), 0,
					new Object[] { lookup, site, name, type });
			handle = MethodHandles.explicitCastArguments(handle, type);
			site.setTarget(handle);
			return site;
		}
		catch (Exception e)
		{
			throw new RuntimeException(" : " + name + " : " + type.toString(), e);
		}
	}

	private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup,
			MutableCallSite callSite, String name, MethodType type, long d)
	{
		MethodHandle methodHandle = null;
		Method method = null;
		Field field = null;
		try
		{
			// the first character of the name selects the kind of member to bind
			switch (name.charAt(0))
			{
				case 'z':
				case '\u00ba':
				case '\u00d1':
				case '\u00d5':
				{
					field = resolveField115(d);
					Class<?> declaringClass = field.getDeclaringClass();
					String fname = field.getName();
					Class<?> ftype = field.getType();
					if (name.charAt(0) == '\u00d1')
						methodHandle = lookup.findGetter(declaringClass, fname, ftype);
					else if (name.charAt(0) == '\u00ba')
						methodHandle = lookup.findSetter(declaringClass, fname, ftype);
					else if (name.charAt(0) == '\u00d5')
						methodHandle = lookup.findStaticGetter(declaringClass, fname, ftype);
					else
						methodHandle = lookup.findStaticSetter(declaringClass, fname, ftype);
					break;
				}
				default:
				{
					method = resolveMethod115(d);
					Class<?> declaringClass = method.getDeclaringClass();
					String mname = method.getName();
					MethodType methodType = MethodType
							.methodType(method.getReturnType(), method.getParameterTypes());
					if (name.charAt(0) == '\u00cb')
						methodHandle = lookup.findVirtual(declaringClass, mname, methodType);
					else if (name.charAt(0) == '\u004d')
						methodHandle = lookup.findStatic(declaringClass, mname, methodType);
					else
						methodHandle = lookup.findSpecial(declaringClass, mname, methodType,
								declaringClass);
				}
			}
			return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getClass().getName() + " : "
					+ ((field != null) ? field.toString() :
							((method != null) ? method.toString() : " null "))
					+ " : " + e.toString());
		}
	}

	private static int decodeIndex50(final long d)
	{
		// the high bits of the key hold the cache slot
		int index = (int) (d >>> 46);
		if (nameCache[index] != null)
			return index;
		Object o = constantCache[index];
		if (!(o instanceof String))
		{
			return index;
		}
		int n;
		switch ((int) (d >>> 42 & 63L))
		{
			case 0:
				n = 22;
				break;
			case 1:
				n = 48;
				break;
			case 2:
				n = 30;
				break;
			case 3:
				n = 13;
				break;
			case 4:
				n = 56;
				break;
			case 5:
				n = 33;
				break;
			case 6:
				n = 3;
				break;
			case 7:
				n = 63;
				break;
			case 8:
				n = 15;
				break;
			case 9:
				n = 53;
				break;
			case 10:
				n = 25;
				break;
			case 11:
				n = 10;
				break;
			case 12:
				n = 35;
				break;
			case 13:
				n = 16;
				break;
			case 14:
				n = 44;
				break;
			case 15:
				n = 20;
				break;
			case 16:
				n = 58;
				break;
			case 17:
				n = 23;
				break;
			case 18:
				n = 62;
				break;
			case 19:
				n = 37;
				break;
			case 20:
				n = 1;
				break;
			case 21:
				n = 39;
				break;
			case 22:
				n = 42;
				break;
			case 23:
				n = 47;
				break;
			case 24:
				n = 6;
				break;
			case 25:
				n = 43;
				break;
			case 26:
				n = 46;
				break;
			case 27:
				n = 60;
				break;
			case 28:
				n = 36;
				break;
			case 29:
				n = 7;
				break;
			case 30:
				n = 12;
				break;
			case 31:
				n = 55;
				break;
			case 32:
				n = 32;
				break;
			case 33:
				n = 2;
				break;
			case 34:
				n = 31;
				break;
			case 35:
				n = 51;
				break;
			case 36:
				n = 54;
				break;
			case 37:
				n = 50;
				break;
			case 38:
				n = 14;
				break;
			case 39:
				n = 0;
				break;
			case 40:
				n = 28;
				break;
			case 41:
				n = 57;
				break;
			case 42:
				n = 27;
				break;
			case 43:
				n = 19;
				break;
			case 44:
				n = 45;
				break;
			case 45:
				n = 26;
				break;
			case 46:
				n = 5;
				break;
			case 47:
				n = 8;
				break;
			case 48:
				n = 29;
				break;
			case 49:
				n = 11;
				break;
			case 50:
				n = 21;
				break;
			case 51:
				n = 34;
				break;
			case 52:
				n = 40;
				break;
			case 53:
				n = 41;
				break;
			case 54:
				n = 24;
				break;
			case 55:
				n = 61;
				break;
			case 56:
				n = 59;
				break;
			case 57:
				n = 52;
				break;
			case 58:
				n = 18;
				break;
			case 59:
				n = 17;
				break;
			case 60:
				n = 9;
				break;
			case 61:
				n = 49;
				break;
			case 62:
				n = 4;
				break;
			default:
				n = 38;
				break;
		}
		int[] xorKey = new int[6];
		for (int i = 0; i < 6; i++)
		{
			int i2 = (int) (d >>> 7 * (5 - i) & 127L) - n;
			if (i2 < 0)
				i2 += 128;
			xorKey[i] = i2;
		}
		final char[] charArray = ((String) o).toCharArray();
		for (int i = 0; i < charArray.length; i++)
		{
			int n2 = xorKey[i % xorKey.length];
			if (n2 == 0)
				break;
			charArray[i] ^= n2;
		}
		nameCache[index] = new String(charArray);
		return index;
	}

	private static Method resolveMethod115(long d)
	{
		int index = decodeIndex50(d);
		Object constant = constantCache[index];
		if (constant instanceof String)
		{
			String descriptor = nameCache[index];
			int start = descriptor.indexOf(8);
			Class c = resolveClass104(Long.parseLong(descriptor.substring(0, start), 36));
			start++;
			int end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);

			// count the type entries after the name; the last one is the return type
			int typeCount = -1;
			int pos = end;
			do
			{
				typeCount++;
				pos++;
			}
			while ((pos = descriptor.indexOf(8, pos)) > -1);

			Class[] paramTypes = new Class[typeCount - 1];
			Class returnType = null;
			int from = end + 1;
			for (int j = 0; j < typeCount; j++)
			{
				int to = descriptor.indexOf(8, from);
				returnType = resolveClass104(Long.parseLong(descriptor.substring(from, to), 36));
				if (j < paramTypes.length)
					paramTypes[j] = returnType;
				from = to + 1;
			}

			Class holder = c;
			while (true)
			{
				Method m = findDeclaredMethod96(holder, name, returnType, paramTypes.length, paramTypes);
				if (m != null)
				{
					constantCache[index] = m;
					return m;
				}

				if (holder.getName().equals("java.lang.Object"))
					break;
				if ((holder = holder.getSuperclass()) == null)
				{
					resolveClass104(214287041441583L);
					break;
				}
			}

			holder = c;
			while (true)
			{
				final Class[] interf = holder.getInterfaces();

				if (interf != null)
				{
					for (int i = 0; i < interf.length; i++)
					{
						final Method m;
						if ((m = findMethodInHierarchy(interf[i], name, returnType, paramTypes.length,
								paramTypes)) != null)
						{
							constantCache[index] = m;
							return m;
						}
					}
				}

				if (holder.getName().equals("java.lang.Object"))
					break;
				if ((holder = holder.getSuperclass()) == null)
					holder = resolveClass104(214287041441583L);
			}

			StringBuffer strb;
			(strb = new StringBuffer())
					.append("NoSuchMethodException").append(" in ").append(c.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			int i = 0;
			while (i < paramTypes.length)
			{
				strb.append(paramTypes[i].getName());
				if (++i < paramTypes.length)
					strb.append(", ");
			}
			strb.append(')');

			throw new RuntimeException(strb.toString());
		}

		return (Method) constant;
	}

	private static Field resolveField115(final long d)
	{
		int i = decodeIndex50(d);
		Object o = constantCache[i];
		if (o instanceof String)
		{
			final String nameTypeString = nameCache[i];

			int index = nameTypeString.indexOf('\u0008');
			final Class holder = resolveClass104(Long.parseLong(nameTypeString.substring(0, index), 36));

			int off = index + 1;
			index = nameTypeString.indexOf('\u0008', off);
			final String fieldName = nameTypeString.substring(off, index);

			off = index + 1;
			final Class fieldType = resolveClass104(Long.parseLong(nameTypeString.substring(off), 36));

			Class holder_i = holder;

			while (true)
			{
				Field field = findDeclaredField102(holder_i, fieldName, fieldType);

				if (field != null)
				{
					constantCache[i] = field;
					return field;
				}

				final Class[] interfaces = holder_i.getInterfaces();

				if (interfaces != null)
				{
					for (int j = 0; j < interfaces.length; j++)
					{
						if ((field = findFieldInHierarchy(interfaces[j], fieldName, fieldType)) != null)
						{
							constantCache[i] = field;
							return field;
						}
					}
				}

				if (holder_i.getName().equals("java.lang.Object"))
				{
					final StringBuffer strb;
					(strb = new StringBuffer()).append("NoSuchFieldException").append(" in ").append(holder.getName())
							.append(' ').append(fieldType.getName()).append(' ').append(fieldName);

					throw new RuntimeException(strb.toString());
				}

				holder_i = holder_i.getSuperclass();
				if (holder_i == null)
					holder_i = resolveClass104(214287041441583L);
			}
		}
		return (Field) o;
	}

	private static Field findDeclaredField102(final Class c, final String s, final Class clazz)
	{
		final Field[] declaredFields = c.getDeclaredFields();
		for (int i = 0; i < declaredFields.length; i++)
		{
			final Field field = declaredFields[i];
			if (field.getName().equals(s) && field.getType() == clazz)
				return field;
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class c, final String s, final Class clazz)
	{
		Field field = findDeclaredField102(c, s, clazz);
		if (field != null)
			return field;

		final Class[] interfaces = c.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				c = interfaces[i];

				if ((field = findFieldInHierarchy(c, s, clazz)) != null)
				{
					return field;
				}
			}
		}
		return null;
	}

	private static Method findDeclaredMethod96(Class c, final String s, final Class clazz, final int n,
			final Class[] array)
	{
		final Method[] declaredMethods = c.getDeclaredMethods();
		for (int i = 0; i < declaredMethods.length; i++)
		{
			final Method method = declaredMethods[i];
			if (method.getName().equals(s))
			{
				if (method.getReturnType() == clazz)
				{
					final Class[] parameterTypes = method.getParameterTypes();
					if (parameterTypes.length == n)
					{
						int j = 0;
						while (j < n && parameterTypes[j] == array[j])
							j++;
						if (j == n)
						{
							return method;
						}
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInHierarchy(Class c, String s, final Class returnType, final int numParams,
			final Class[] paramTypes)
	{
		final Method method = findDeclaredMethod96(c, s, returnType, numParams, paramTypes);
		if (method != null)
		{
			return method;
		}
		final Class[] interfaces = c.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				c = interfaces[i];
				final Method method2;
				if ((method2 = findMethodInHierarchy(c, s, returnType, numParams, paramTypes)) != null)
					return method2;
			}
		}
		return null;
	}

	private static Object invokeBootstrap33(MethodHandles.Lookup l, MutableCallSite s, String n, MethodType t,
			Object[] o)
	{
		try
		{
			MethodHandle mh;
			mh = createMethodHandle(l, s, n, t, (Long) o[o.length - 1]);
			s.setTarget(MethodHandles.explicitCastArguments(mh, t));
			return (Object) mh.asSpreader(Object[].class, o.length).invoke(o);
		}
		catch (Throwable ex)
		{
			throw rethrowUnchecked(ex);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T
	{
		throw (T) ex;
	}

	private static MethodHandle bootstrapMethod()
	{
		LinkageCache c;

		if ((c = LinkageCache.cells.get(0)) == null)
		{
			try
			{
				final MethodHandle bootstrap = MethodHandles.lookup().findStatic(SelectionHighlight.class,
						"", bootstrapType());
				c = LinkageCache.keep(0, bootstrap, null);
			}
			catch (ReflectiveOperationException ex)
			{
				c = LinkageCache.keep(0, null, LinkageCache.failure(ex));
			}
			catch (LinkageError x)
			{
				c = LinkageCache.keep(0, null, x);
			}
		}
		return ((MethodHandle) c.get());
	}

	private static MethodType bootstrapType()
	{
		Class<?>[] arr0 = new Class<?>[5];
		arr0[0] = MethodHandles.Lookup.class;
		arr0[1] = MutableCallSite.class;
		arr0[2] = String.class;
		arr0[3] = MethodType.class;
		arr0[4] = Object[].class;
		return MethodType.methodType(Object.class, arr0);
	}

	// resolves the string through a lazily linked call site
	private static String invokeDecoder(int index, long key)
	{
		LinkageCache c;

		if ((c = LinkageCache.cells.get(1)) == null)
		{
			try
			{
				final Object callSite = LinkageCache.site(decoderBootstrap(), MethodHandles.lookup(), "", decoderType());
				c = LinkageCache.keep(1, callSite, null);
			}
			catch (LinkageError x)
			{
				c = LinkageCache.keep(1, null, x);
			}
		}
		try
		{
			return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable x)
		{
			throw LinkageCache.pass(x);
		}
	}

	private static MethodHandle decoderBootstrap()
	{
		LinkageCache c;

		if ((c = LinkageCache.cells.get(2)) == null)
		{
			try
			{
				final MethodHandle bootstrap = MethodHandles.lookup().findStatic(SelectionHighlight.class,
						"", decoderBootstrapType());
				c = LinkageCache.keep(2, bootstrap, null);
			}
			catch (ReflectiveOperationException ex)
			{
				c = LinkageCache.keep(2, null, LinkageCache.failure(ex));
			}
			catch (LinkageError x)
			{
				c = LinkageCache.keep(2, null, x);
			}
		}
		return ((MethodHandle) c.get());
	}

	private static MethodType decoderBootstrapType()
	{
		Class<?>[] arr0 = new Class<?>[3];
		arr0[0] = MethodHandles.Lookup.class;
		arr0[1] = String.class;
		arr0[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, arr0);
	}

	private static MethodType decoderType()
	{
		Class<?>[] arr0 = new Class<?>[2];
		arr0[0] = int.class;
		arr0[1] = long.class;
		return MethodType.methodType(String.class, arr0);
	}

	private static RenderException asRuntimeException(RenderException ex)
	{
		return ex;
	}

	private static final class LinkageCache
	{
		static final AtomicReferenceArray<LinkageCache> cells =
				new AtomicReferenceArray<LinkageCache>(3);
		final Object                                    value;
		final LinkageError                              error;

		LinkageCache(final Object _v, final LinkageError x)
		{
			value = _v;
			error = x;
		}

		Object get() throws LinkageError
		{
			if (error != null)
				throw error;

			return value;
		}

		static LinkageCache keep(final int index, final Object _v, final LinkageError x)
		{
			cells.compareAndSet(index, null, new LinkageCache(_v, x));
			return cells.get(index);
		}

		static Object site(MethodHandle h, Object... a)
		{
			try
			{
				Object o = h.invokeWithArguments(a);
				if (!(o instanceof CallSite))
					throw new ClassCastException();
				CallSite cs = (CallSite) o;
				if (!cs.getTarget().type().equals(a[2]))
					throw new WrongMethodTypeException();
				return cs;
			}
			catch (Error ex)
			{
				throw ex;
			}
			catch (Throwable ex)
			{
				throw new BootstrapMethodError(ex);
			}
		}

		static Object constant(MethodHandle lgc, Object... a)
		{
			try
			{
				if (lgc.type().parameterCount() < 2 || lgc.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) a[2]).invoke(lgc.invokeWithArguments(a));
			}
			catch (Error ex)
			{
				throw ex;
			}
			catch (Throwable ex)
			{
				throw new BootstrapMethodError(ex);
			}
		}

		static LinkageError failure(final ReflectiveOperationException ex)
		{
			if (ex.getCause() instanceof LinkageError)
				return (LinkageError) ex.getCause();

			LinkageError x = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) x = new IllegalAccessError    (ex.getMessage());
			if (ex instanceof NoSuchMethodException ) x = new NoSuchMethodError     (ex.getMessage());
			if (ex instanceof NoSuchFieldException  ) x = new NoSuchFieldError      (ex.getMessage());

			x.initCause(ex.getCause() == null ? ex : ex.getCause());
			return x;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable x) throws T
		{
			throw (T) x;
		}
	}

}
