/*
 * Builds and sends one HTTP request through HttpURLConnection and returns the response body as
 * text or as a Gson JsonObject. Callers chain putParam or its wrappers and setBody, then call
 * execute. execute opens the connection lazily through getConnection, and connect copies every
 * param into it as a request property with 5000 ms timeouts. A few constant strings come from
 * private static helpers that link a MutableCallSite through method handles. Each linked site, or
 * its linkage error, is kept in one slot of a shared AtomicReferenceArray. The remaining static
 * methods turn encoded long keys into classes, methods and fields, caching them in decodeCache and
 * nameCache.
 */
package app.linkage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

@SuppressWarnings("unchecked")
public class HttpRequest {
	private final String url;
	private final String method;
	/**
	 * Header pairs that connect copies into the connection; both key and value go through toString
	 * there, so a null key or value fails at connect time.
	 */
	private Map<Object, Object> params = new HashMap<Object, Object>();
	/**
	 * Set only by connect, which replaces it on each call.
	 */
	private HttpURLConnection connection;
	private String body;

	public HttpRequest(String url, String method) {
		this.url = url;
		this.method = method;
	}

	/**
	 * Opens the connection only on the first call; later calls return the same connection, so
	 * params added afterwards never reach it.
	 */
	public HttpURLConnection getConnection() throws IOException {
		if (connection == null) {
			connect();
		}
		return connection;
	}

	public HttpRequest putParam(Object key, Object value) {
		params.put(key, value);
		return this;
	}

	public HttpRequest setBody(String body) {
		this.body = body;
		return this;
	}

	/**
	 * Each call opens a fresh connection and overwrites the field; only the params present at this
	 * moment are applied.
	 */
	public void connect() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		// Output is enabled only when the method matches the decoded string, ignoring case;
		// getOutputStream in execute needs this flag set first.
		if (method.equalsIgnoreCase(decodeString1(811, 286762173558753l))) {
			connection.setDoOutput(true);
		}
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		// Entries are applied in HashMap order; setRequestProperty replaces any earlier value
		// under the same header name.
		for (Map.Entry<Object, Object> entry : params.entrySet()) {
			connection.setRequestProperty(entry.getKey().toString(), entry.getValue().toString());
		}
		// Assigned only after full configuration, so an exception from openConnection or
		// setRequestMethod leaves the previous connection in place.
		this.connection = connection;
	}

	/**
	 * Stores val under a fixed decoded key, so a second call replaces the first value.
	 */
	public HttpRequest addTag(String val) {
		return putParam(decodeString2(808, 286762173558753l), val);
	}

	/**
	 * Joins key, a decoded separator and val into one value; every call shares the single key used
	 * by setHeaderValue, so only the last pair survives.
	 */
	public HttpRequest putKeyValue(String key, String val) {
		return setHeaderValue(key + decodeString4(810, 286762173558753l) + val);
	}

	public HttpRequest setHeaderValue(String val) {
		return putParam(decodeString3(809, 286762173558753l), val);
	}

	/**
	 * Returns the body lines joined without separators, or null for any status other than 200 or
	 * on IOException, after printing the stack trace; a 201 or 204 reply therefore also gives
	 * null.
	 */
	public String execute() {
		try {
			HttpURLConnection connection = getConnection();
			// The body is written only when the method matches this decoded string, using the
			// platform default charset of OutputStreamWriter.
			if (method.equalsIgnoreCase(decodeString0(812, 286762173558753l))) {
				if (connection == null) {
					connect();
				}
				OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
				osw.write(body);
				osw.flush();
				osw.close();
			}
			if (connection.getResponseCode() != 200) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder builder = new StringBuilder();

			String line;
			// readLine strips line terminators, so a reply of "a\nb" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			return builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses the text from execute with Gson and requires the top-level value to be a JSON object.
	 */
	public JsonObject executeJson() {
		return new JsonParser().parse(execute()).getAsJsonObject();
	}

	/*
	 * Encoded strings
	 */
	private static String decodeString0(int site, long linkage) {
		// Cell 0 caches the linked call site; on first use it is built through stringBootstrap
		// with type (int,long)String, and a LinkageError is stored instead so every later call
		// rethrows it from get. invokeExact needs exactly int, long and a String result, matching
		// stringSiteType; anything thrown by the target escapes unchecked through pass.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0,
						CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, linkage);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeString1(int site, long linkage) {
		// Same steps as decodeString0 with cell 2; cells 1 and 3 hold the bootstrap handles, so
		// each string helper needs its own free slot.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2,
						CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, linkage);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeString2(int site, long linkage) {
		// Same steps as decodeString0, cached in cell 4.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4,
						CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, linkage);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeString3(int site, long linkage) {
		// Same steps as decodeString0, cached in cell 5.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5,
						CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, linkage);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeString4(int site, long linkage) {
		// Same steps as decodeString0, cached in cell 6.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6,
						CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, linkage);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Per index, holds an encoded String until it is replaced by the resolved Class, Method or
	 * Field; nameCache holds the decoded text for that index.
	 */
	private static final Object[] decodeCache = new Object[5];
	private static final String[] nameCache = new String[5];

	private static void initConstants() {
		decodeCache[0] = "";
		// Index 1 starts as a Class with a name already set, so decodeIndex returns early and
		// decodeClass hands back the Class directly.
		decodeCache[1] = int.class;
		nameCache[1] = "java/lang/Integer";
		decodeCache[2] = "";
		decodeCache[3] = "";
		decodeCache[4] = "";
	}

	/**
	 * Runs on the first call through a site created by createCallSite: the last argument is the
	 * long key, the resolved handle becomes the site's new target so later calls skip this method,
	 * and the current call is then completed by spreading args over the handle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup l, MutableCallSite s, String n, MethodType t,
			Object[] args) {
		try {
			long data = (Long) args[args.length - 1];
			MethodHandle mh = resolveHandle(l, s, n, t, data);
			s.setTarget(MethodHandles.explicitCastArguments(mh, t));
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	static {
		// Static initializers run in source order, so both cache arrays already exist when
		// initConstants fills them.
		initConstants();
	}

	/**
	 * The initial target is siteBootstrap with lookup, site, name and type bound in front and the
	 * call's own arguments collected into an Object[]; explicitCastArguments adapts it to t so the
	 * site accepts t's parameters.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup l, String n, MethodType t) {
		MutableCallSite s = new MutableCallSite(t);
		try {
			MethodHandle mh = MethodHandles
					.insertArguments(siteBootstrap().asCollector(Object[].class, t.parameterCount()), 0, l, s, n, t);
			s.setTarget(MethodHandles.explicitCastArguments(mh, t));
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + n + " : " + t.toString(), e);
		}
		return s;
	}

	// Decodes the cached entry selected by the key and stores the result in nameCache
	private static int decodeIndex(long linkage) {
		// The top 18 bits of the key select the cache slot, e.g. a key of 1L << 46 gives index 1.
		int index = (int) (linkage >>> 46);
		if (nameCache[index] != null) {
			return index;
		}
		Object v = decodeCache[index];
		if (!(v instanceof String)) {
			return index;
		}
		int offset;
		// Six bits starting at bit 42 choose one offset from this fixed permutation; any value not
		// listed, here only 63, uses 3.
		switch ((int) ((linkage >>> 42) & 0x3f)) {
		case 0:
			offset = 51;
			break;
		case 1:
			offset = 2;
			break;
		case 2:
			offset = 30;
			break;
		case 3:
			offset = 42;
			break;
		case 4:
			offset = 8;
			break;
		case 5:
			offset = 59;
			break;
		case 6:
			offset = 6;
			break;
		case 7:
			offset = 52;
			break;
		case 8:
			offset = 0;
			break;
		case 9:
			offset = 55;
			break;
		case 10:
			offset = 49;
			break;
		case 11:
			offset = 28;
			break;
		case 12:
			offset = 43;
			break;
		case 13:
			offset = 56;
			break;
		case 14:
			offset = 46;
			break;
		case 15:
			offset = 21;
			break;
		case 16:
			offset = 39;
			break;
		case 17:
			offset = 14;
			break;
		case 18:
			offset = 54;
			break;
		case 19:
			offset = 35;
			break;
		case 20:
			offset = 62;
			break;
		case 21:
			offset = 15;
			break;
		case 22:
			offset = 47;
			break;
		case 23:
			offset = 19;
			break;
		case 24:
			offset = 5;
			break;
		case 25:
			offset = 33;
			break;
		case 26:
			offset = 1;
			break;
		case 27:
			offset = 57;
			break;
		case 28:
			offset = 11;
			break;
		case 29:
			offset = 20;
			break;
		case 30:
			offset = 31;
			break;
		case 31:
			offset = 41;
			break;
		case 32:
			offset = 4;
			break;
		case 33:
			offset = 63;
			break;
		case 34:
			offset = 22;
			break;
		case 35:
			offset = 9;
			break;
		case 36:
			offset = 26;
			break;
		case 37:
			offset = 48;
			break;
		case 38:
			offset = 34;
			break;
		case 39:
			offset = 18;
			break;
		case 40:
			offset = 24;
			break;
		case 41:
			offset = 58;
			break;
		case 42:
			offset = 29;
			break;
		case 43:
			offset = 7;
			break;
		case 44:
			offset = 40;
			break;
		case 45:
			offset = 36;
			break;
		case 46:
			offset = 12;
			break;
		case 47:
			offset = 45;
			break;
		case 48:
			offset = 13;
			break;
		case 49:
			offset = 27;
			break;
		case 50:
			offset = 25;
			break;
		case 51:
			offset = 23;
			break;
		case 52:
			offset = 17;
			break;
		case 53:
			offset = 60;
			break;
		case 54:
			offset = 50;
			break;
		case 55:
			offset = 16;
			break;
		case 56:
			offset = 38;
			break;
		case 57:
			offset = 37;
			break;
		case 58:
			offset = 44;
			break;
		case 59:
			offset = 61;
			break;
		case 60:
			offset = 32;
			break;
		case 61:
			offset = 10;
			break;
		case 62:
			offset = 53;
			break;
		default:
			offset = 3;
			break;
		}
		// Splits the low 42 bits into six 7-bit groups, highest first, and subtracts the offset
		// modulo 128; a group of 5 with offset 8 gives 5 - 8 + 128 = 125.
		int offsets[] = new int[6];
		for (int i = 0; i < 6; i++) {
			int o = ((int) (linkage >>> 7 * (5 - i)) & 0x7f) - offset;
			if (o < 0) {
				o += 128;
			}
			offsets[i] = o;
		}
		String s = (String) v;
		char[] c = s.toCharArray();
		// The six values are XORed over the characters in turn; a value of 0 ends the loop,
		// leaving the remaining characters unchanged.
		for (int i = 0; i < c.length; i++) {
			int o = offsets[i % offsets.length];
			if (o == 0)
				break;
			c[i] ^= o;
		}
		// Caching the text makes every later call for this index return at the first check.
		nameCache[index] = new String(c);
		return index;
	}

	private static Class decodeClass(long linkage) {
		// On first use the decoded name is loaded with Class.forName and replaces the cache entry;
		// a failure becomes a RuntimeException that keeps only the message text.
		int index = decodeIndex(linkage);
		Object cached = decodeCache[index];

		try {
			if (cached instanceof String) {
				Class loaded = Class.forName(nameCache[index]);
				decodeCache[index] = loaded;
				return loaded;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) cached;
	}

	private static Method findDeclaredMethod(Class cl, String name, Class ret, int pcount, Class[] args) {
		// Matches name, return type and each parameter type by identity only, so a subtype never
		// matches; the first hit in getDeclaredMethods order wins.
		for (Method method : cl.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == ret) {
				Class[] margs = method.getParameterTypes();
				if (margs.length == pcount) {
					boolean match = true;
					for (int n = 0; n < pcount; n++) {
						if (margs[n] != args[n]) {
							match = false;
							break;
						}
					}
					if (match) {
						return method;
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInHierarchy(Class cl, String name, Class ret, int pcount, Class[] args) {
		Method m;

		// Checks the class's own declarations, then searches each interface depth-first in
		// getInterfaces order.
		m = findDeclaredMethod(cl, name, ret, pcount, args);
		if (m != null) {
			return m;
		}
		Class[] superInterfaces = cl.getInterfaces();
		if (superInterfaces != null) {
			for (int i = 0; i < superInterfaces.length; i++) {
				m = findMethodInHierarchy(superInterfaces[i], name, ret, pcount, args);
				if (m != null) {
					return m;
				}
			}
		}

		return null;

	}

	private static Method resolveMethod(long linkage) {
		int index = decodeIndex(linkage);
		Object v = decodeCache[index];
		if (v instanceof String) {
			String mdata = nameCache[index];
			// The text is a base-36 class key, the name, then the parameter keys and finally the
			// return key, each followed by '\b'; "C\bname\bP\bR\b" yields one parameter P and
			// return type R.
			int i = mdata.indexOf('\b');
			Class cl = decodeClass(Long.parseLong(mdata.substring(0, i++), 36));
			int j = mdata.indexOf('\b', i);
			String name = mdata.substring(i, j);
			i = j;
			int pcount = -1;
			// Counts the separators after the name, which equals the parameter count plus one for
			// the return type.
			do {
				pcount++;
				i++;
			} while ((i = mdata.indexOf('\b', i)) > -1);
			// -1 for skipping return type
			Class[] args = new Class[pcount - 1];
			Class ret = null;
			i = j + 1;
			for (int k = 0; k < pcount; k++) {
				int end = mdata.indexOf('\b', i);
				ret = decodeClass(Long.parseLong(mdata.substring(i, end), 36));
				if (k < pcount - 1) {
					args[k] = ret;
				}
				i = end + 1;
			}
			Method m;

			// First pass walks the superclass chain up to java.lang.Object, checking only declared
			// methods at each level.
			Class currClass = cl;
			while (true) {
				m = findDeclaredMethod(currClass, name, ret, args.length, args);
				if (m != null) {
					decodeCache[index] = m;
					return m;
				}
				if (currClass.getName().equals("java.lang.Object")) {
					break;
				}
				currClass = currClass.getSuperclass();
				if (currClass == null) {
					currClass = decodeClass(223624012692329l);
					break;
				}
			}

			// Second pass looks through the interfaces of each class in the same chain, so a class
			// method always wins over an interface method.
			currClass = cl;
			while (true) {
				Class[] superInterfaces = currClass.getInterfaces();
				if (superInterfaces != null) {
					for (int k = 0; k < superInterfaces.length; k++) {
						m = findMethodInHierarchy(superInterfaces[k], name, ret, args.length, args);
						if (m != null) {
							decodeCache[index] = m;
							return m;
						}
					}
				}
				if (currClass.getName().equals("java.lang.Object")) {
					break;
				}
				currClass = currClass.getSuperclass();
				if (currClass == null) {
					currClass = decodeClass(223624012692329l);
				}
			}
			// Reached only when both passes fail; the message gives owner, return type, name and
			// parameter types.
			StringBuffer err = new StringBuffer();
			err.append("NoSuchMethodException in ").append(cl.getName()).append(' ').append(ret.getName()).append(' ')
					.append(name).append('(');
			for (int k = 0; k < args.length; k++) {
				err.append(args[k].getName());
				if (k + 1 < args.length) {
					err.append(", ");
				}
			}
			err.append(')');
			throw new RuntimeException(err.toString());
		} else {
			return (Method) v;
		}
	}

	private static Field findDeclaredField(Class cl, String name, Class ret) {
		// Matches name and exact field type; the first match in getDeclaredFields order wins.
		for (Field field : cl.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == ret) {
				return field;
			}
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class cl, String name, Class ret) {
		Field f;
		f = findDeclaredField(cl, name, ret);
		if (f != null) {
			return f;
		}
		Class[] superInterfaces = cl.getInterfaces();
		if (superInterfaces != null) {
			for (int i = 0; i < superInterfaces.length; i++) {
				f = findFieldInHierarchy(superInterfaces[i], name, ret);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static Field resolveField(long linkage) {
		int index = decodeIndex(linkage);
		Object v = decodeCache[index];
		if (v instanceof String) {
			// The text is a base-36 class key, the name and a base-36 type key; the type key runs
			// to the end with no trailing separator.
			String mdata = nameCache[index];
			int i = mdata.indexOf('\b');
			Class cl = decodeClass(Long.parseLong(mdata.substring(0, i++), 36));
			int j = mdata.indexOf('\b', i);
			String name = mdata.substring(i, j);
			Class ret = decodeClass(Long.parseLong(mdata.substring(j + 1), 36));
			Field f;
			Class currClass = cl;
			// At each level of the superclass chain the class's own fields are checked before its
			// interfaces, and the walk stops after java.lang.Object.
			while (true) {
				f = findDeclaredField(currClass, name, ret);
				if (f != null) {
					decodeCache[index] = f;
					return f;
				}
				Class[] superInterfaces = currClass.getInterfaces();
				if (superInterfaces != null) {
					for (int k = 0; k < superInterfaces.length; k++) {
						f = findFieldInHierarchy(superInterfaces[k], name, ret);
						if (f != null) {
							decodeCache[index] = f;
							return f;
						}
					}
				}
				if (currClass.getName().equals("java.lang.Object")) {
					break;
				}
				currClass = currClass.getSuperclass();
				if (currClass == null) {
					currClass = decodeClass(223624012692329l);
				}
			}
			StringBuffer err = new StringBuffer();
			err.append("NoSuchFieldException in ").append(cl.getName()).append(' ').append(ret.getName()).append(' ')
					.append(name);
			throw new RuntimeException(err.toString());
		} else {
			return (Field) v;
		}

	}

	// The first character of the call site name selects the kind of member handle
	private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite s, String n, MethodType t,
			long linkage) {
		char type = n.charAt(0);
		Field f = null;
		Method m = null;
		try {
			MethodHandle mh;
			if (type == 'J' || type == '\u00ed' || type == 'n' || type == '\u00c7') {
				f = resolveField(linkage);
				Class c = f.getDeclaringClass();
				String name = f.getName();
				Class ret = f.getType();
				if (type == 'J') {
					mh = l.findGetter(c, name, ret);
				} else if (type == '\u00ed') {
					mh = l.findSetter(c, name, ret);
				} else if (type == 'n') {
					mh = l.findStaticGetter(c, name, ret);
				} else {
					mh = l.findStaticSetter(c, name, ret);
				}
			} else {
				m = resolveMethod(linkage);
				Class c = m.getDeclaringClass();
				String name = m.getName();
				MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (type == 'q') {
					mh = l.findVirtual(c, name, mt);
				} else if (type == '\u00ee') {
					mh = l.findStatic(c, name, mt);
				} else {
					mh = l.findSpecial(c, name, mt, c);
				}
			}
			// Dropping the trailing long key lets the member handle accept the site's full
			// argument list, since the member itself never takes that key.
			return MethodHandles.dropArguments(mh, t.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// Any lookup failure is rethrown as a RuntimeException naming the exception class, the
			// member when resolved and the original message.
			StringBuilder temp = new StringBuilder();
			temp.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString()
					: m != null ? m.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(temp.toString());
		}
	}

	/*
	 * Bootstrap helper class
	 */
	private static final class CallSiteLinkage {
		/**
		 * Seven slots, each filled at most once by compareAndSet; slots 0, 2, 4, 5 and 6 hold
		 * string sites and slots 1 and 3 the bootstrap handles.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Threads racing on the first call all get whichever entry won, not necessarily the one
		 * they built.
		 */
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is rethrown on every call, so a failed link keeps failing.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
		 * requested MethodType; Errors pass through as they are and other throwables become a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			LinkageError thrown;

			try {
				Object result;

				result = bootstrap.invokeWithArguments(arguments);

				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}

				return result;

			} catch (Error e) {
				throw e;

			} catch (Throwable e) {
				thrown = new BootstrapMethodError(e);
			}

			throw thrown;
		}

		/**
		 * Needs a bootstrap of at least two parameters with Lookup first; the result passes
		 * through an identity handle of the class in arguments[2], which casts it to that class.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			LinkageError thrown;

			try {

				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));

			} catch (Error e) {
				throw e;

			} catch (Throwable e) {
				thrown = new BootstrapMethodError(e);
			}

			throw thrown;
		}

		static LinkageError failure(ReflectiveOperationException failure) {
			LinkageError thrown;

			// A LinkageError cause is returned as it is; otherwise the most specific check below
			// wins over the IncompatibleClassChangeError default.
			if (failure.getCause() instanceof LinkageError) {
				return (LinkageError) failure.getCause();
			}

			thrown = new IncompatibleClassChangeError(failure.getMessage());

			if (failure instanceof IllegalAccessException) {
				thrown = new IllegalAccessError(failure.getMessage());
			}

			if (failure instanceof NoSuchMethodException) {
				thrown = new NoSuchMethodError(failure.getMessage());
			}

			if (failure instanceof NoSuchFieldException) {
				thrown = new NoSuchFieldError(failure.getMessage());
			}

			thrown.initCause(failure.getCause() == null ? failure : failure.getCause());

			return thrown;
		}

		/**
		 * The unchecked cast lets a checked Throwable escape undeclared; it never returns, and the
		 * return type lets callers write throw in front.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
			throw (T) ex;
		}
	}

	private static RuntimeException rethrow(final Throwable ex) {
		return CallSiteLinkage.<RuntimeException>pass(ex);
	}

	private static MethodHandle stringBootstrap() {
		// Slot 1 caches the handle for the static method whose signature is bootstrapType, the one
		// createCallSite has; a lookup failure is stored as a LinkageError.
		CallSiteLinkage bootstrap = CallSiteLinkage.cells.get(1);

		if (bootstrap == null) {
			try {
				MethodHandle target;

				target = MethodHandles.lookup().findStatic(HttpRequest.class, "", bootstrapType());

				bootstrap = CallSiteLinkage.keep(1, target, null);

			} catch (ReflectiveOperationException unlinker) {
				bootstrap = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(unlinker));
			} catch (LinkageError unlinker) {
				bootstrap = CallSiteLinkage.keep(1, null, unlinker);
			}
		}

		return (MethodHandle) bootstrap.get();
	}

	private static MethodType stringSiteType() {
		final Class<?> PTYPES[] = { int.class, long.class };
		return MethodType.methodType(String.class, PTYPES);
	}

	private static MethodHandle siteBootstrap() {
		// Slot 3 caches the handle for the static method with siteType's signature, the one
		// invokeBootstrap has.
		CallSiteLinkage bootstrap = CallSiteLinkage.cells.get(3);

		if (bootstrap == null) {
			try {
				MethodHandle target;

				target = MethodHandles.lookup().findStatic(HttpRequest.class, "", siteType());

				bootstrap = CallSiteLinkage.keep(3, target, null);

			} catch (ReflectiveOperationException unlinker) {
				bootstrap = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(unlinker));
			} catch (LinkageError unlinker) {
				bootstrap = CallSiteLinkage.keep(3, null, unlinker);
			}
		}

		return (MethodHandle) bootstrap.get();
	}

	private static MethodType siteType() {
		// Lookup, site, name and type come first because createCallSite binds those four in front,
		// with the call's arguments collected last.
		final Class<?> PTYPES[] = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, PTYPES);
	}

	private static MethodType bootstrapType() {
		final Class<?> PTYPES[] = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, PTYPES);
	}
}
