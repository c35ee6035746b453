package app.linkage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Serializable proxy that invokes methods and accesses fields of a wrapped
 * object. Only the wrapped object is serialized.
 * 
 */
public class MethodProxy implements Serializable {
	protected Bridge classInfo;
	protected Method[] methods;
	protected StateHolder2 instance;
	private static final long serialVersionUID = 1L;

	/**
	 * Ctor needed for serialization of sub-types.
	 */
	protected MethodProxy() {
		this.instance = null;
		this.classInfo = null;
		this.methods = null;
	}

	/**
	 * Ctor with wrapee.
	 * 
	 * @param instance
	 *            the wrapee.
	 * @param stringTable
	 *            not used.
	 */
	public MethodProxy(final Object instance, final Object[] stringTable) {
		// stringTable is ignored; the instance must be a StateHolder2 or this cast throws.
		this.instance = (StateHolder2) instance;
		this.classInfo = this.instance.getStatus();
		// Method ids used below are positions in this array.
		this.methods = this.classInfo.getMethods();
	}

	/**
	 * Sets the instance and registers this proxy with it.
	 * 
	 * @param instance
	 *            instance to set.
	 */
	public final void setInstance(final Object instance) {
		this.instance = (StateHolder2) instance;
		this.classInfo = this.instance.getStatus();
		this.methods = this.classInfo.getMethods();
		// Unlike the constructor, this also registers the proxy with the instance.
		this.instance.setSettings(this);
	}

	/**
	 * Gets the underlying instance this is a proxy for.
	 * 
	 * @return The underlying instance this is a proxy for.
	 */
	public final Object getInstance() {
		return this.instance;
	}

	/**
	 * Gets the information on the class of the underlying instance this is a
	 * proxy for.
	 * 
	 * @return The information on the class of the underlying instance this is a
	 *         proxy for.
	 */
	public final Bridge getClassInfo() {
		return this.classInfo;
	}

	/**
	 * Invokes the method on the underlying instance.
	 * 
	 * @param methodId
	 *            the index of the method.
	 * @param args
	 *            the arguments to the method.
	 * @return The result of the invocation.
	 */
	public Object invokeMethod(final int methodId, final Object[] args)
			throws Throwable {
		try {
			return this.methods[methodId].invoke(this.getInstance(), args);
		} catch (final InvocationTargetException exc) {
			// Unwraps the reflective wrapper so callers get the method's own exception.
			throw exc.getTargetException();
		} catch (final IllegalAccessException acc) {
			// Access failures come back as ReflectionException instead.
			throw new ReflectionException(acc);
		}
	}

	/**
	 * Gets the name of the method at the given index, without the prefix that
	 * ends after the digits following its first three characters.
	 * 
	 * @param position
	 *            the index of the method
	 * @return the stripped method name
	 */
	public final String getParamName(final int position) {
		String sig = this.methods[position].getName();
		// Skips the first three characters, then any digits; the first non-digit is dropped too.
		// For "get12_foo" the result is "foo".
		int i = 3;
		while (true) {
			// A name with nothing but digits after the third character runs off the end and throws
			// StringIndexOutOfBoundsException.
			final char c = sig.charAt(i++);
			try {
				if (c < '0' || '9' < c)
					return sig.substring(i);
			} catch (RuntimeException m) {
				throw rethrow(m);
			}
		}
	}

	private static RuntimeException rethrow(RuntimeException m) {return m;}

	/**
	 * Gets the return type of the method at the given index.
	 * 
	 * @param methodId
	 *            the index of the method.
	 * @return the return type of the method.
	 */
	public final Class<?> getReturnType2(final int methodId) {
		return this.methods[methodId].getReturnType();
	}

	/**
	 * Gets the parameter types of the method at the given index.
	 * 
	 * @param methodId
	 *            the index of the method.
	 * @return the parameter types of the method.
	 */
	public final Class<?>[] getParameterTypes2(final int methodId) {
		return this.methods[methodId].getParameterTypes();
	}

	/**
	 * @param field
	 *            field name to set
	 * @param value
	 *            value to set
	 */
	public void setField(String field, Object value) {
		// getField finds only public fields, inherited ones included; failures become unchecked
		// exceptions that keep only the message.
		Class clzz = getClassInfo().getType();
		try {
			Field fld = clzz.getField(field);
			fld.set(getInstance(), value);
		} catch (NoSuchFieldException exc) {
			throw new RuntimeException(exc.toString());
		} catch (IllegalAccessException exc) {
			throw new RuntimeException(exc.toString());
		}
	}

	/**
	 * @param field
	 *            field name
	 * @return Object field Object
	 */
	public Object getField(String field) {
		Class clzz = getClassInfo().getType();
		try {
			Field fld = clzz.getField(field);
			return fld.get(getInstance());
		} catch (NoSuchFieldException exc) {
			throw new RuntimeException(exc.toString());
		} catch (IllegalAccessException exc) {
			throw new RuntimeException(exc.toString());
		}
	}

	/**
	 * Only the instance is written; classInfo and methods are rebuilt from it in readObject.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(instance);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Must restore classInfo and methods too, since they are not in the stream.
		this.instance = (StateHolder2) in.readObject();
		this.classInfo = this.instance.getStatus();
		this.methods = this.classInfo.getMethods();
	}
}
