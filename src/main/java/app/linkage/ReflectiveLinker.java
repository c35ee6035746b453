/*
 * Builds a boolean setting from two strings read through lazily linked call sites, then loads and
 * saves that setting as part of a CacheSettings object exchanged with ServiceHub's session on
 * Endpoint.GLOBAL. Each read method binds a MutableCallSite once and keeps it in a LinkCell. The
 * site's first call goes through invokeLinked, which uses the long salt to resolve a field or
 * method and rebinds the site to it. Slot entries start as packed strings, are decoded into names
 * once, and are then replaced by the resolved Class, Field or Method. load must run before
 * persist, because settings is assigned only in load.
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

public class ReflectiveLinker {

  /**
   * Per-slot cache. An entry begins as a packed String, or as a Class preset by initTables. After
   * its first resolution it is overwritten with the resolved Class, Field or Method, so later
   * lookups skip decoding and reflection.
   */
  private static final Object[] slots = new Object[0x5];
  /**
   * Decoded text for each slot, filled by decodeIndex. A non-null entry marks the slot as already
   * decoded.
   */
  private static final String[] names = new String[0x5];

  static {
    // The tables must be filled before any call site links, because resolution reads slots and
    // names.
    initTables();
  }

  private static String readString0(int index, long salt) {

    // Cell 1 holds this method's call site, or the LinkageError raised while binding it, so
    // binding is tried only once. readString1 uses cell 3 in the same way.
    LinkCell linked = LinkCell.cells.get(0b00000001);
    if (linked == null) {
      try {
        // The stored cell may come from another thread that won the race in keep. A stored error
        // is rethrown by get on every later call instead of being retried.
        linked = LinkCell.keep(0b00000001, LinkCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (final LinkageError error) {
        linked = LinkCell.keep(0b00000001, null, error);
      }
    }
    try {
      // invokeExact needs an exact (int, long)String match, which the primitive arguments and the
      // String cast provide. After the first call the target is the resolved member handle rather
      // than the invoker.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
    } catch (final Throwable thrown) {
      // Throwables from the target, checked ones included, propagate without wrapping.
      throw LinkCell.rethrowUnchecked(thrown);
    }
  }

  private static String readString1(int index, long salt) {

    // Same steps as readString0, but on cell 3, so the two sites link and rebind independently.
    LinkCell linked = LinkCell.cells.get(0b00000011);
    if (linked == null) {
      try {
        linked = LinkCell.keep(0b00000011, LinkCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (final LinkageError error) {
        linked = LinkCell.keep(0b00000011, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
    } catch (final Throwable thrown) {
      throw LinkCell.rethrowUnchecked(thrown);
    }
  }

  /**
   * Type shared by both read sites. bindSite checks the bound target against it.
   */
  private static MethodType siteType() {
    final Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Returns a site whose first target is invokerHandle with lookup, site, name and type bound in
   * front, and the call's own arguments collected into an Object[]. explicitCastArguments adapts
   * the Object return and boxed parameters to the site type. For example, a call (7, 5L) on an
   * (int,long)String site reaches invokeLinked with args = {7, 5L}.
   */
  private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {

    final MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (final Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
  }

  /**
   * Runs on a site's first call. It resolves the member named by the salt, makes it the site
   * target so later calls go straight to it, and finishes the current call by spreading args into
   * the handle.
   */
  private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite site, final String tag, final MethodType type, final Object[] args) {
    try {
      // The salt is always the last argument. A boxed Long unboxes through this cast.
      final MethodHandle handle = resolveHandle(lookup, site, tag, type, (long) args[args.length - 1]);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The spread arity matches because resolveHandle appends an ignored long parameter, which
      // gives the handle the same parameter count as the site.
      return handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (final Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * T is inferred as an unchecked type, so a checked throwable leaves without being declared. The
   * return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Returns its argument unchanged, so load's inner catch hands the same exception to the outer
   * catch.
   */
  private static Exception passThrough(final Exception exception) {
    return exception;
  }

  /**
   * Immutable holder for one lazily linked value, or for the error raised while producing it.
   */
  private static final class LinkCell {
    /**
     * Cell 0 holds the invoker handle, 1 the readString0 site, 2 the bootstrap handle and 3 the
     * readString1 site.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(0b00000100);

    final Object value;
    final LinkageError error;

    LinkCell(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs a cell only into an empty position. When threads race, all of them
     * return the first stored cell, and a stored failure is never replaced.
     */
    static LinkCell keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * args are lookup, name and type in that order. The result must be a CallSite whose target
     * type equals args[2]. Errors pass through as they are, and any other throwable becomes a
     * BootstrapMethodError.
     */
    static Object bindSite(final MethodHandle bootstrap, final Object... args) {
      try {
        final Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * The bootstrap must take at least two parameters with a Lookup first. Its result goes through
     * identity of the class in args[2], which casts it to that class.
     */
    static Object bindConstant(final MethodHandle bootstrap, final Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
     * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise. A cause that
     * is already a LinkageError is returned as is. Otherwise the cause is set to the original
     * cause, or to the exception itself.
     */
    static LinkageError failure(final ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return ((LinkageError) thrown.getCause());
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
      throw (T) thrown;
    }

  }

  /**
   * Must equal invokeLinked's signature exactly, or findStatic in invokerHandle fails.
   */
  private static MethodType invokerType() {
    final Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Copied from the settings' first-run flag at the end of load.
   */
  private boolean loaded;

  public boolean getLoaded() {
    return loaded;
  }

  private CacheSettings settings;

  /**
   * Searches depth first: the owner's declared methods, then each superinterface recursively. The
   * first match wins, and null means none was found.
   */
  private static Method findMethodInInterfaces(final Class owner, final String methodName, final Class returnType, final int paramCount, final Class[] params) {

    Method result;
    if ((result = findMethod(owner, methodName, returnType, paramCount, params)) != null)
      return result;

    Class[] interfaces;
    if ((interfaces = owner.getInterfaces()) != null) {
      for (int i1 = 0; i1 < interfaces.length; i1++) {
        if ((result = findMethodInInterfaces(interfaces[i1], methodName, returnType, paramCount, params)) != null)
          return result;
      }
    }
    return null;
  }

  /**
   * Mirrors the cache flag: load copies it in from settings, and persist copies it back out.
   */
  private final BooleanSetting state;
  /**
   * Set when the last load threw and defaults were applied instead.
   */
  private boolean fallback;

  public BooleanSetting getState() {
    return state;
  }
  public ReflectiveLinker()
  {
    fallback = false;
    // Each readString call links its site on first use, so constructing an instance triggers the
    // static linking and reflective resolution.
    state = BooleanSetting.create(null, ((readString0(8974, 291091382235387L))),false, ((readString1(8975, 291091382235387L))));
    loaded = false;
  }

  /**
   * Writes the current state and a cleared first-run flag into settings, then sends them to
   * Endpoint.GLOBAL.
   */
  public void persist() {
    settings.setCache(state.getCurrent());
    settings.setFirstRun(Boolean.valueOf(false));
    try {

      ServiceHub.getInstance().getSession().execute(Endpoint.GLOBAL, settings);
    } catch (final Exception e) {
      // Session failures are rethrown unchecked, with the original as the cause.
      throw new RuntimeException(e);
    }
  }

  public void load() {

    try {
      try {
        final app.AccountResult<CacheSettings> response = ServiceHub.getInstance().getSession().request(Endpoint.GLOBAL);
        // Cleared before the response is checked, so a later successful request resets an earlier
        // fallback.
        fallback = false;
        // A null or unsuccessful response is handled like a missing record: a fresh CacheSettings
        // is created with defaults.
        if (response != null && response.isSuccessful()) {
          settings = response.getData();
        }
        else {
          settings = new CacheSettings();
          // Apply defaults if no cache exists
          settings.applyDefaults();
        }
      } catch (final Exception e) {
        throw passThrough(e);
      }
    } catch (final Exception exception) {
      // Any exception from the request path applies defaults to whatever settings currently holds.
      settings.applyDefaults();

      fallback = true;
    }

    // Runs after either path, so loaded and state always reflect the settings object left by the
    // branches above.
    loaded = settings.getFirstRun();
    state.setValue(settings.getCache());
  }

  /**
   * Looks up a static method of this class with bootstrapType once, in cell 2.
   * ReflectiveOperationException is turned into a LinkageError by failure, so get throws an Error.
   */
  private static MethodHandle bootstrapHandle() {
    LinkCell linked = LinkCell.cells.get(0b00000010);
    if (linked == null) {
      try {
        linked = LinkCell.keep(0b00000010, MethodHandles.lookup().findStatic(ReflectiveLinker.class, "", bootstrapType()), null);
      } catch (final ReflectiveOperationException error) {
        linked = LinkCell.keep(0b00000010, null, LinkCell.failure(error));
      } catch (final LinkageError error) {
        linked = LinkCell.keep(0b00000010, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Same lazy pattern as bootstrapHandle, in cell 0, with invokerType.
   */
  private static MethodHandle invokerHandle() {
    LinkCell linked = LinkCell.cells.get(0b00000000);
    if (linked == null) {
      try {
        linked = LinkCell.keep(0b00000000, MethodHandles.lookup().findStatic(ReflectiveLinker.class, "", invokerType()), null);
      } catch (final ReflectiveOperationException error) {
        linked = LinkCell.keep(0b00000000, null, LinkCell.failure(error));
      } catch (final LinkageError error) {
        linked = LinkCell.keep(0b00000000, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The tag's first character picks the lookup. Four characters select a field access: instance
   * getter, instance setter, static getter or static setter. 'n' selects findVirtual, 'E' selects
   * findStatic, and any other character selects findSpecial with the owner as the caller. The salt
   * picks the member.
   */
  private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String tag, final MethodType type, final long salt) {

    final char mode = tag.charAt(0);
    Field field = null;
    Method method = null;
    try {
      final MethodHandle core;
      if (mode == '\u00FB' || mode == 'T' || mode == '\u00FF' || mode == '\u00CF') {
        field = resolveField(salt);
        final Class owner = field.getDeclaringClass();
        final String fieldName = field.getName();
        final Class fieldType = field.getType();

        if (mode == '\u00FB') {
          core = lookup.findGetter(owner, fieldName, fieldType);
        } else if (mode == 'T') {
          core = lookup.findSetter(owner, fieldName, fieldType);
        } else if (mode == '\u00FF') {
          core = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else {
          core = lookup.findStaticSetter(owner, fieldName, fieldType);
        }
      } else {
        method = resolveMethod(salt);
        final Class owner = method.getDeclaringClass();
        final String methodName = method.getName();
        final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

        if (mode == 'n') {
          core = lookup.findVirtual(owner, methodName, methodType);
        } else if (mode == 'E') {
          core = lookup.findStatic(owner, methodName, methodType);
        } else {
          core = lookup.findSpecial(owner, methodName, methodType, owner);
        }
      }
      // Inserts an ignored long at the last site position so the handle accepts the trailing salt.
      // For example, a static (int)String method becomes (int,long)String, matching the read
      // sites.
      return (MethodHandles.dropArguments(core, (type.parameterCount() - 1), (long.class)));
    } catch (final Exception e) {
      // The message names the member reached so far, or " null " if the failure came before one
      // was resolved. The result is thrown without a cause.
      final StringBuilder message = new StringBuilder();

      message.append(e.getClass().getName())
      .append(" : ")
      .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
      .append(" : ")
      .append(e.toString());

      throw new RuntimeException(message.toString());

    }
  }

  // Decodes the packed entry of the slot selected by the salt's top bits, once, using a 6-entry XOR mask.
  private static int decodeIndex(final long salt) {

    // Bits 46 and up of the salt select the slot. A slot that already has a name is returned
    // without any work.
    final int hitSlot = (int) (salt >>> 46);
    if (names[hitSlot] != null)
      return hitSlot;
    final Object packed = slots[hitSlot];
    if (packed instanceof String) {
      int variant;
      // Six bits starting at bit 42 select the offset subtracted from each mask value.
      switch ((int) ((salt >>> 42) & 0x3FL)) {
      case 0x00: variant = 0x09; break;
      case 0x01: variant = 0x3D; break;
      case 0x02: variant = 0x38; break;
      case 0x03: variant = 0x2D; break;
      case 0x04: variant = 0x2E; break;
      case 0x05: variant = 0x0B; break;
      case 0x06: variant = 0x0A; break;
      case 0x07: variant = 0x1A; break;
      case 0x08: variant = 0x1E; break;
      case 0x09: variant = 0x35; break;
      case 0x0A: variant = 0x07; break;
      case 0x0B: variant = 0x2A; break;
      case 0x0C: variant = 0x20; break;
      case 0x0D: variant = 0x28; break;
      case 0x0E: variant = 0x0E; break;
      case 0x0F: variant = 0x05; break;
      case 0x10: variant = 0x3F; break;
      case 0x11: variant = 0x39; break;
      case 0x12: variant = 0x2F; break;
      case 0x13: variant = 0x15; break;
      case 0x14: variant = 0x0C; break;
      case 0x15: variant = 0x2C; break;
      case 0x16: variant = 0x30; break;
      case 0x17: variant = 0x27; break;
      case 0x18: variant = 0x01; break;
      case 0x19: variant = 0x10; break;
      case 0x1A: variant = 0x17; break;
      case 0x1B: variant = 0x0F; break;
      case 0x1C: variant = 0x11; break;
      case 0x1D: variant = 0x23; break;
      case 0x1E: variant = 0x33; break;
      case 0x1F: variant = 0x06; break;
      case 0x20: variant = 0x18; break;
      case 0x21: variant = 0x12; break;
      case 0x22: variant = 0x02; break;
      case 0x23: variant = 0x1D; break;
      case 0x24: variant = 0x1C; break;
      case 0x25: variant = 0x13; break;
      case 0x26: variant = 0x31; break;
      case 0x27: variant = 0x1F; break;
      case 0x28: variant = 0x36; break;
      case 0x29: variant = 0x1B; break;
      case 0x2A: variant = 0x3A; break;
      case 0x2B: variant = 0x2B; break;
      case 0x2C: variant = 0x3C; break;
      case 0x2D: variant = 0x37; break;
      case 0x2E: variant = 0x24; break;
      case 0x2F: variant = 0x0D; break;
      case 0x30: variant = 0x08; break;
      case 0x31: variant = 0x03; break;
      case 0x32: variant = 0x3B; break;
      case 0x33: variant = 0x04; break;
      case 0x34: variant = 0x26; break;
      case 0x35: variant = 0x34; break;
      case 0x36: variant = 0x00; break;
      case 0x37: variant = 0x25; break;
      case 0x38: variant = 0x3E; break;
      case 0x39: variant = 0x32; break;
      case 0x3A: variant = 0x19; break;
      case 0x3B: variant = 0x14; break;
      case 0x3C: variant = 0x21; break;
      case 0x3D: variant = 0x16; break;
      case 0x3E: variant = 0x29; break;
      default: variant = 0x22;
      }

      final int[] maskBytes = new int[6];
      for (int i = 0;i < maskBytes.length;i++) {
        // Mask i is the salt's i-th 7-bit group, highest first, so i=0 reads bits 35 to 41. The
        // offset is subtracted and the result wrapped into 0..127. For example, a group of 5 with
        // an offset of 9 gives -4, which becomes 124.
        final int maskValue = ((int) ((salt >>> (7 * (5 - i))) & 0x7FL) - variant);
        maskBytes[i] = (maskValue < 0) ? maskValue + 128 : maskValue;
      }

      final char[] blob = ((String) packed).toCharArray();
      // The six mask values repeat across the string. The first zero value stops the loop and
      // leaves the remaining characters unchanged.
      for (int i = 0;i < blob.length; i++) {
        final int maskValue = maskBytes[i % maskBytes.length];
        if (maskValue != 0)
          blob[i] = ((char) (blob[i] ^ maskValue));
        else break;
      }

      final String decoded = new String(blob);

      // Recording the name makes any later call for this slot return early.
      names[hitSlot] = decoded;
    }

    return hitSlot;
  }

  /**
   * Loads a class by the slot's decoded name and caches the Class in the slot. An entry that is
   * not a String is returned directly, and a load failure keeps only its message text.
   */
  private static Class resolveClass(final long salt) {
    Class result = null;
    final int hitSlot = decodeIndex(salt);
    final Object packed = slots[hitSlot];
    try {
      if (packed instanceof String) {

        result = Class.forName(names[hitSlot]);
        slots[hitSlot] = result;
        return result;
      }
    } catch (final Exception e) {
      throw new RuntimeException(e.toString());
    }
    result = (Class) packed;
    return result;
  }

  /**
   * The decoded text is the owner key, the field name and the type key, separated by '\b'. Keys
   * are base-36 salts that are resolved recursively. For example, "1z\bcount\b2a" gives owner salt
   * 71, field count and type salt 82.
   */
  private static Field resolveField(final long salt) {
    final int hitSlot = decodeIndex(salt);
    final Object packed = slots[hitSlot];
    if (packed instanceof String) {
      final String name = names[hitSlot];
      final StringBuffer description = new StringBuffer();
      int i0 = name.indexOf('\b');
      final Class owner = resolveClass(Long.parseLong(name.substring(0, i0), 36));
      i0 += 1;
      description.append(owner.getName()).append(' ');
      int i1 = name.indexOf('\b', i0);
      final String fieldName = name.substring(i0, i1);
      i1 += 1;
      final Class fieldType = resolveClass(Long.parseLong(name.substring(i1), 36));
      description.append(fieldType.getName()).append(' ').append(fieldName);

      Class cls = owner;
      Field result;
      // Checks declared fields, then the interface hierarchies, then the superclass. A match needs
      // the same name and an identical type. The search fails once java.lang.Object has been
      // checked without a match.
      while (true) {
        if ((result = findField(cls, fieldName, fieldType)) != null) {
          slots[hitSlot] = result;
          return result;
        }

        Class[] interfaces;
        if ((interfaces = cls.getInterfaces()) != null) {
          for (int i = 0; i < interfaces.length; i++) {
            if ((result = findFieldInHierarchy(interfaces[i], fieldName, fieldType)) != null) {
              slots[hitSlot] = result;
              return result;
            }
          }
        }
        if (cls.getName().equals("java.lang.Object")) {
          throw new RuntimeException("NoSuchFieldException in " + description.toString());
        }
        cls = cls.getSuperclass();
        // When there is no superclass, the search continues from the class resolved for a fixed
        // salt.
        cls = cls == null ? resolveClass(236454541347806L) : cls;
      }
    }
    return (Field) packed;
  }

  /**
   * Checks declared fields only and returns the first one with the same name and an identical
   * type.
   */
  private static Field findField(final Class owner, final String fieldName, final Class fieldType) {
    final Field[] declaredFields;
    int i2 = (declaredFields = owner.getDeclaredFields()).length;
    for (int i1 = 0; i1 < i2; i1++) {
      final Field f = declaredFields[i1];
      if (f.getName().equals(fieldName) && f.getType() == fieldType) {
        return f;
      }
    }

    return null;
  }

  /**
   * Checks declared fields first, then each superinterface recursively.
   */
  private static Field findFieldInHierarchy(final Class owner, final String fieldName, final Class fieldType) {

    Class cls = owner;
    Field result;
    if ((result = findField(cls, fieldName, fieldType)) != null)
      return result;

    Class[] interfaces;
    if ((interfaces = cls.getInterfaces()) != null) {
      for (int i = 0; i < interfaces.length; i++) {
        if ((result = findFieldInHierarchy(interfaces[i], fieldName, fieldType)) != null)
          return result;
      }
    }
    return null;
  }

  /**
   * Declared methods only. A match needs the same name, an identical return type and identical
   * parameters position by position. The labeled continue moves to the next candidate at the first
   * mismatch.
   */
  private static Method findMethod(final Class owner, final String methodName, final Class returnType, final int paramCount, final Class[] params) {
    loop:
      for (final Method method : owner.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
          final Class[] mp = method.getParameterTypes();
          if (mp.length == paramCount) {
            int i2 = 0;
            for (; i2 < paramCount; i2++) {
              if (mp[i2] != params[i2])
                continue loop;
            }
            return method;
          }
        }
      }
    return null;
  }

  // The packed entry holds owner, name, parameter types and the return type last, separated by '\b'.
  private static Method resolveMethod(final long salt) {
    final int hitSlot = decodeIndex(salt);
    final Object packed = slots[hitSlot];
    if (packed instanceof String) {
      String name = names[hitSlot];
      final StringBuffer description = new StringBuffer();
      int i0 = name.indexOf('\b');
      final Class owner = resolveClass(Long.parseLong(name.substring(0, i0), 36));
      i0 += 1;
      description.append(owner.getName()).append(' ');
      int i1 = name.indexOf('\b', i0);
      final String methodName = name.substring(i0, i1);
      // Every type key, the return type's included, ends with '\b'. This loop counts those
      // terminators after the name. For example, "K\bf\bA\bB\bR\b" gives args 3, params {A, B} and
      // return type R.
      int args = -1;
      int i2 = i1;
      do {
        args++;
        i2++;
      } while ((i2 = name.indexOf('\b', i2)) > -1);
      // The last key is the return type, so there is one fewer parameter than keys.
      final Class[] params = new Class[args - 1];
      Class returnType = null;
      int pos = i1 + 1;
      for (int i = 0, ii = 0, length = args; i < length; i++) {
        int tb = name.indexOf('\b', pos);
        final Class cls = resolveClass(Long.parseLong(name.substring(pos, tb), 36));
        // Overwritten on every pass, so it ends as the last key.
        returnType = cls;
        if (i < params.length) {
          params[i] = cls;
        } else {
          // Built only on the last pass, for the not-found message.
          description.append(returnType.getName()).append(' ');
          description.append(methodName).append('(');
          while (ii < (args - 1)) {
            description.append(params[ii].getName());
            if (++ii < (args - 1)) {
              description.append(", ");
            }
          }
          description.append(')');
        }

        pos = tb + 1;
      }
      Class owner0 = owner;
      Method result;
      // First pass: the superclass chain from the owner up to java.lang.Object, declared methods
      // only.
      while (true) {
        if ((result = findMethod(owner0, methodName, returnType, params.length, params)) != null) {
          slots[hitSlot] = result;
          return result;
        }

        if (owner0.getName().equals("java.lang.Object")) {
          break;
        }
        owner0 = owner0.getSuperclass();
        // A null superclass ends the chain search after resolving the class for the fixed salt.
        if (owner0 == null) {
          resolveClass(236454541347806L);
          break;
        }
      }
      owner0 = owner;
      // Second pass: the interfaces of each class in the chain, each searched recursively. The
      // first match is cached.
      while (true) {
        Class[] interfaces;
        if ((interfaces = owner0.getInterfaces()) != null) {
          for (int i = 0; i < interfaces.length; i++) {
            if ((result = findMethodInInterfaces(interfaces[i], methodName, returnType, params.length, params)) != null) {
              slots[hitSlot] = result;
              return result;
            }
          }
        }
        if (owner0.getName().equals("java.lang.Object")) {
          break;
        }
        owner0 = owner0.getSuperclass();
        owner0 = owner0 == null ? resolveClass(236454541347806L) : owner0;
      }
      // Reached only when neither pass found a match.
      throw new RuntimeException("NoSuchMethodException in " + description.toString());
    }
    return ((Method) packed);
  }

  /**
   * Slot 1 is preset with int.class and its name, so decodeIndex returns it without decoding. The
   * other slots begin as strings.
   */
  private static void initTables() {

    { Object[] s = slots; s[0x00] = ""; s[0x01] = int.class; names[0x01] = "java/lang/Integer"; s[0x02] = ""; s[0x03] = ""; s[0x04] = ""; };
  }

}
