/*
 * A fixed-size login-screen entity whose start action submits its input as a username, reports
 * success or error through MessageUtil, and posts a warning when logState runs. Its message texts
 * come from resolveLabel and resolveText, each of which builds one call site on first use and
 * caches it in a LinkCell slot. The first call through such a site reaches invokeLinked, which
 * turns the trailing long key into a reflected field or method via decodeIndex47 and the resolve
 * methods, binds a method handle, and rewrites the site's target. valueCache and stringTable are
 * shared static tables: an entry starts as an encoded String and is replaced by its decoded text
 * and then by the resolved Class, Field or Method.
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

class DynamicLinker4 extends Entity {
  /**
   * Login screen handed to the static LoginScreen helpers, which supply its busy flag and toggle
   * its mode after a successful submit.
   */
  final LoginScreen owner;

  DynamicLinker4(final LoginScreen lsow, String text, long width) {
    super(text, width);

    owner = lsow;
  }

  /**
   * Preferred size is fixed at 82 by 16 with zero offsets, whatever text and width were passed to
   * the constructor.
   */
  @Override
  public double getPreferredWidth() {
    return 82;
  }

  @Override
  public double getPreferredHeight() {
    return 16;
  }

  @Override
  public double getOffsetY() {
    return 0;
  }

  @Override
  public double getOffsetX() {
    return 0;
  }

  @Override
  public void onStart() {
    // Passes the owner's busy flag, the current input and two callbacks; on success the owner's
    // mode is toggled before the message goes out, and on error the callback's string is shown as
    // given.
    LoginScreen.submitUsername(
            LoginScreen.getBusyFlag(owner),
            getInput(),
            sn -> {
              LoginScreen.toggleModeOf(owner);

              MessageUtil.dispatchEvent(
                      new Message2(
                              MessageType.SUCCESS,
                              resolveLabel(975, 299957239608837L)
                                      + sn
                      )
              );
            },
            s -> MessageUtil.dispatchEvent(
                    new Message2(MessageType.ERROR, s)
            )
    );
  }

  @Override
  public void logState() {
    // Posts a warning whose text comes from resolveText, which links its own call site on first
    // use.
    MessageUtil.postNotice(
            MessageType.WARNING,
            resolveText(974, 299957239608837L)
    );
  }

  @Override
  public double getScale() {
    // Delegates unchanged to Entity, so the override does not alter scaling.
    return super.getScale();
  }

  /**
   * Per-slot entry: an encoded String until first use, then the resolved Class, Field or Method,
   * so later lookups skip decoding and reflection.
   */
  private static final Object[] valueCache = new Object[5];

  /**
   * Decoded strings per slot; a non-null entry marks the slot as already decoded.
   */
  private static final String[] stringTable = new String[5];

  static {
    // Must run before any resolve call, since decodeIndex47 reads both tables.
    initTables();
  }

  // The top bits of the key select the slot; the remaining bits hold the XOR key for that slot's string.
  private static int decodeIndex47(long l1) {
    int nextIndex = (int) (l1 >>> 46);

    if (stringTable[nextIndex] != null) return nextIndex;

    // A slot already holding a resolved object has nothing left to decode.
    if (!(valueCache[nextIndex] instanceof String)) return nextIndex;

    int offset = 0;

    // Six bits from bit 42 upward pick a per-key offset; the value 63 is the only one that reaches
    // the default.
    switch ((int) ((l1 >>> 42) & 0x3fL)) {
      case 1: { offset = 50; break; }
      case 2: { offset = 49; break; }
      case 3: { offset = 13; break; }
      case 4: { offset = 1; break; }
      case 5: { offset = 18; break; }
      case 0: { offset = 12; break; }
      case 6: { offset = 44; break; }
      case 7: { offset = 36; break; }
      case 8: { offset = 27; break; }
      case 9: { offset = 24; break; }
      case 10: { offset = 60; break; }
      case 11: { offset = 47; break; }
      case 12: { offset = 32; break; }
      case 13: { offset = 39; break; }
      case 14: { offset = 25; break; }
      case 15: { offset = 48; break; }
      case 16: { offset = 28; break; }
      case 17: { offset = 37; break; }
      case 18: { offset = 22; break; }
      case 19: { offset = 14; break; }
      case 20: { offset = 40; break; }
      case 21: { offset = 52; break; }
      case 22: { offset = 11; break; }
      case 23: { offset = 15; break; }
      case 24: { offset = 46; break; }
      case 25: { offset = 31; break; }
      case 26: { offset = 62; break; }
      case 27: { offset = 33; break; }
      case 28: { offset = 20; break; }
      case 29: { offset = 58; break; }
      case 30: { offset = 8; break; }
      case 31: { offset = 56; break; }
      case 32: { offset = 53; break; }
      case 33: { offset = 59; break; }
      case 34: { offset = 45; break; }
      case 35: { offset = 38; break; }
      case 36: { offset = 5; break; }
      case 37: { offset = 6; break; }
      case 38: { offset = 35; break; }
      case 39: { offset = 16; break; }
      case 40: { offset = 61; break; }
      case 41: { offset = 51; break; }
      case 42: { offset = 29; break; }
      case 43: { offset = 55; break; }
      case 44: { offset = 30; break; }
      case 45: { offset = 0; break; }
      case 46: { offset = 7; break; }
      case 47: { offset = 23; break; }
      case 48: { offset = 63; break; }
      case 49: { offset = 9; break; }
      case 50: { offset = 34; break; }
      case 51: { offset = 54; break; }
      case 52: { offset = 10; break; }
      case 53: { offset = 42; break; }
      case 54: { offset = 2; break; }
      case 55: { offset = 26; break; }
      case 56: { offset = 43; break; }
      case 57: { offset = 19; break; }
      case 58: { offset = 57; break; }
      case 59: { offset = 21; break; }
      case 60: { offset = 17; break; }
      case 61: { offset = 3; break; }
      case 62: { offset = 4; break; }
      default: offset = 41;
    }

    int[] keys = new int[6];

    // Six seven-bit groups from bits 0 to 41 become the XOR keys, the first from the highest group
    // (shift 35). Example: a group of 5 with offset 12 gives -7, which wraps to 121.
    for (int i = 0; i < 6; i++) {
      keys[i] = ((int) ((l1 >>> 7 * (5 - i)) & 0x7FL)) - offset;

      if (keys[i] < 0) keys[i] += 128;
    }

    char[] charArray = ((String) valueCache[nextIndex]).toCharArray();

    for (int i = 0; i < charArray.length; i++) {
      int idx = i % keys.length;

      // A zero key stops decoding, leaving the remaining characters as they were.
      if (keys[idx] == 0) break;

      charArray[i] ^= keys[idx];
    }

    // Storing the result makes later calls return early, so each slot is decoded once.
    stringTable[nextIndex] = new String(charArray);

    return nextIndex;
  }


  /**
   * Loads the class named by the decoded string and caches the Class in valueCache, so the next
   * call takes the plain cast path.
   */
  private static Class resolveClass99(long l1) {
    Class target = null;

    int idx = decodeIndex47(l1);

    Object val = valueCache[idx];

    try {
      if (val instanceof String) {
        target = Class.forName(stringTable[idx]);
        valueCache[idx] = target;
        return target;
      }
    } catch (Exception e)        { throw new RuntimeException(e.toString()); }

    target = (Class) val;

    return target;
  }

  // Descriptor layout: owner class key, field name, field type key, separated by '\b'.
  private static Field resolveField110(long l1) {
    int idx = decodeIndex47(l1);

    Object obj = valueCache[idx];

    if (obj instanceof String) {
      String name = stringTable[idx];

      // Separators are the '\b' character (code 8); the class keys between them are base-36 longs
      // fed back into resolveClass99.
      int x = name.indexOf(8);
      Class<?> cls1 = resolveClass99(Long.parseLong(name.substring(0, x), 36));

      int y = name.indexOf(8, ++x);
      String fname = name.substring(x, y);

      Class<?> fcls = resolveClass99(Long.parseLong(name.substring(++y), 36));

      Class clsv = cls1;

      Class<?>[] z;

      // Search order per class: its declared fields, then fields reachable through its interfaces,
      // then its superclass. Reaching java.lang.Object without a match throws with the owner, type
      // and name.
      while ((obj = findDeclaredField98(clsv, fname, fcls)) == null) {
        if ((z = (clsv = clsv).getInterfaces()) != null)
          for (int i = 0; i < z.length; i++)
            if ((obj = findFieldInHierarchy(z[i],
                    fname,
                    fcls)) != null) {
              valueCache[idx] = obj;

              return (Field) obj;
            }

        if (clsv.getName()
                .equals("java.lang.Object")) {
          StringBuffer sb2 = new StringBuffer();
          sb2.append("NoSuchFieldException in ")
                  .append(cls1.getName())
                  .append(' ')
                  .append(fcls.getName())
                  .append(' ')
                  .append(fname);

          throw new RuntimeException(sb2.toString());
        } else if ((clsv = clsv.getSuperclass()) == null)
          clsv = resolveClass99(265580963378501L);
      }

      // The Field replaces the descriptor string, so later calls return it straight away.
      valueCache[idx] = obj;

      return (Field) obj;
    }
    return (Field) obj;
  }

  // Descriptor layout: owner class key, method name, parameter type keys, return type key, each followed by '\b'.
  private static Method resolveMethod110(long l1) {
    int idx = decodeIndex47(l1);

    Object obj = valueCache[idx];

    if (obj instanceof String) {
      String name = stringTable[idx];

      int x = name.indexOf(8);
      Class<?> cls1 = resolveClass99(Long.parseLong(name.substring(0, x), 36));

      int y = name.indexOf(8, ++x);
      String mname = name.substring(x, y);

      int z = -1;
      int scan = y;

      // Counts the separators after the method name; each type key ends with one. Example: name,
      // then keys A, B and R each followed by '\b', gives z = 3, so there are two parameters and R
      // is the return type.
      do {
        z++;
        ++scan;
      }       while ((scan = name.indexOf(8, scan)) > -1);

      int paramCount;
      Class<?>[] pcs = new Class[paramCount = z - 1];
      Class<?> rc = null;
      int b = y + 1;
      // Each key is resolved in turn; the first paramCount fill pcs, and the last one left in rc
      // is the return type.
      for (int i = 0; i < z; i++) {
        int end = name.indexOf(8, b);
        rc = resolveClass99(Long.parseLong(name.substring(b, end), 36));
        if (i < paramCount) pcs[i] = rc;
        b = end + 1;
      }

      Class clsv = cls1;
      // First pass: declared methods up the superclass chain, needing an exact match on name,
      // return type and every parameter type.
      while ((obj = findDeclaredMethod(clsv,
              mname,
              rc,
              paramCount,
              pcs)) == null) {
        if (clsv.getName()
                .equals("java.lang.Object")) break;
        if ((clsv = clsv.getSuperclass()) == null) {
          // A null superclass ends the first pass after resolving the fixed-key class.
          resolveClass99(265580963378501L);
          break;
        }
      }
      if (obj != null) {
        valueCache[idx] = obj;

        return (Method) obj;
      }

      // Second pass: interfaces of each class in the chain, searched depth-first by
      // findMethodInHierarchy.
      clsv = cls1;
      while (true) {
        Class<?>[] ifcs;

        if ((ifcs = clsv.getInterfaces()) != null) {
          for (int i = 0; i < ifcs.length; i++) {
            if ((obj = findMethodInHierarchy(ifcs[i],
                    mname,
                    rc,
                    paramCount,
                    pcs)) != null) {
              valueCache[idx] = obj;

              return (Method) obj;
            }
          }
        }
        if (clsv.getName().equals("java.lang.Object")) break;
        if ((clsv = clsv.getSuperclass()) == null)
          clsv = resolveClass99(265580963378501L);
      }

      // No match in either pass throws with the owner, return type, name and parameter list.
      StringBuffer sb2 = new StringBuffer();
      sb2.append("NoSuchMethodException in ")
              .append(cls1.getName())
              .append(' ')
              .append(rc.getName())
              .append(' ')
              .append(mname)
              .append('(');
      for (int i = 0; i < paramCount; i++) {
        sb2.append(pcs[i].getName());
        if (i + 1 < paramCount) {
          sb2.append(", ");
        }
      }
      sb2.append(')');

      throw new RuntimeException(sb2.toString());
    }
    return (Method) obj;
  }

  /**
   * Matching uses identity of Class objects, so a subtype or boxed type never matches; the first
   * hit in getDeclaredMethods order wins.
   */
  private static Method findDeclaredMethod(Class<?> cv, String nv, Class<?> rt, int pt, Class<?>[] pcv) {
    Method[] mlst = cv.getDeclaredMethods();

    for (Method v : mlst) {
      if (v.getName().equals(nv) &&
              v.getReturnType() == rt) {
        Class<?>[] cls1 = v.getParameterTypes();

        if (cls1.length == pt) {
          boolean flag = true;

          for (int i = 0; i < pt; i++) {
            if (cls1[i] != pcv[i]) {
              flag = false;

              break;
            }
          }
          if (flag) return v;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first declared field with this exact name and exact type, or null.
   */
  private static Field findDeclaredField98(Class<?> cv, String nv, Class<?> ct) {
    Field[] fields = cv.getDeclaredFields();

    Field[] arrayOfField1;

    int i = (arrayOfField1 = fields).length;
    for (int j = 0; j < i; j++) {
      Field v = arrayOfField1[j];
      if (v.getName().equals(nv) &&
              v.getType() == ct) return v;
    }
    return null;
  }

  /**
   * Depth-first search of an interface and its superinterfaces, trying declared methods before
   * going deeper.
   */
  private static Method findMethodInHierarchy(Class<?> cv, String nv, Class<?> rt, int pt, Class<?>[] pcv) {
    Method target = null;
    if ((target = findDeclaredMethod(cv, nv, rt, pt, pcv)) != null) return target;

    Class<?>[] ifcs = cv.getInterfaces();

    if (ifcs != null)
      for (int i = 0; i < ifcs.length; i++)
        if ((target = findMethodInHierarchy(ifcs[i],
                nv,
                rt,
                pt,
                pcv)) != null)
          return target;
    return null;
  }

  /**
   * Same depth-first walk as findMethodInHierarchy, but for fields.
   */
  private static Field findFieldInHierarchy(Class<?> ifc, String name, Class<?> ctyp) {
    Field target;

    if ((target = findDeclaredField98(ifc, name, ctyp)) != null) return target;

    Class<?>[] ifcs = ifc.getInterfaces();

    if (ifcs != null)
      for (int i = 0; i < ifcs.length; i++) {
        if ((target = findFieldInHierarchy(ifcs[i],
                name,
                ctyp)) !=
                null) return target;
      }
    return null;
  }

  /**
   * Slot 1 starts resolved, so decodeIndex47 returns at once and resolveClass99 yields int.class
   * without a lookup. The other slots start as String entries and are treated as undecoded.
   */
  private static void initTables() {
    valueCache[0] = "";
    valueCache[1] = int.class;
    stringTable[1] = "java/lang/Integer";
    valueCache[2] = "";
    valueCache[3] = "";
    valueCache[4] = "";
  }

  /**
   * Throws any Throwable unchecked; the cast to T is erased, so checked exceptions pass without
   * being declared.
   */
  private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {

    throw (T) x;
  }

  /**
   * Holds either a value or a LinkageError, set once per slot. Slot 0 is the invokeLinked handle,
   * 1 the resolveText site, 2 the call-site factory handle and 3 the resolveLabel site.
   */
  private static final class LinkCell {

    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);

    final Object value;

    final LinkageError error;

    LinkCell(final Object value, final LinkageError error) {

      this.value = value;

      this.error = error;

    }

    static LinkCell keep(final int nextSlot, final Object value, final LinkageError error) {

      // compareAndSet lets only the first writer win a race; returning the stored cell makes every
      // caller use that winner's result.
      cells.compareAndSet(nextSlot, null, new LinkCell(value, error));

      return cells.get(nextSlot);

    }

    Object get() {

      // A failed link rethrows the same stored error on every later use rather than retrying.
      if (error != null) throw error;

      return value;

    }

    /**
     * Maps a reflective exception to the matching LinkageError. The later checks overwrite the
     * default, and an existing LinkageError cause is returned as it is.
     */
    static LinkageError failure(final ReflectiveOperationException x) {

      if (x.getCause() instanceof LinkageError) return (LinkageError) x.getCause();

      LinkageError linkageError = new IncompatibleClassChangeError(x.getMessage());

      if (x instanceof IllegalAccessException) linkageError = new IllegalAccessError(x.getMessage());

      if (x instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(x.getMessage());

      if (x instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(x.getMessage());

      linkageError.initCause(x.getCause() == null ? x : x.getCause());

      return linkageError;

    }

    static Object constant(final MethodHandle caller, final Object... nextValue) {

      try {

        // A bootstrap handle needs at least two parameters, the first a Lookup.
        if (caller.type().parameterCount() < 2
                || caller.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();

        // Passing the result through an identity handle on the class in nextValue[2] converts it
        // to that type; a mismatch surfaces as a BootstrapMethodError.
        return MethodHandles.identity((Class<?>) nextValue[2]).invoke(caller.invokeWithArguments(nextValue));

      } catch (final Error x) {

        // Errors propagate unchanged; any other throwable is wrapped as a BootstrapMethodError.
        throw x;

      } catch (final Throwable x) {

        throw new BootstrapMethodError(x);

      }

    }

    static Object site(final MethodHandle invokeLinked, final Object... nextValue) {

      try {

        final var callSite = invokeLinked.invokeWithArguments(nextValue);

        // The factory's result must be a CallSite whose target type equals the requested
        // MethodType in nextValue[2].
        if (!(callSite instanceof CallSite)) throw new ClassCastException();

        if (!((CallSite) callSite).getTarget().type().equals(nextValue[2])) throw new WrongMethodTypeException();

        return callSite;

      } catch (final Error x) {

        throw x;

      } catch (final Throwable x) {

        throw new BootstrapMethodError(x);

      }

    }

    static <T extends Throwable> RuntimeException pass(final Throwable x) throws T {

      throw (T) x;

    }

  }

  /**
   * Looks up the invokeLinked handle once and memoizes it in slot 0; a lookup failure is stored as
   * a LinkageError and rethrown by get.
   */
  private static MethodHandle invokeLinkedHandle() {

    LinkCell cell = LinkCell.cells.get(0);

    if (cell == null) try {

      cell = LinkCell.keep(0,

              MethodHandles.lookup()

                      .findStatic(DynamicLinker4.class, "", invokeLinkedType()), null);

    } catch (final ReflectiveOperationException failure) {

      cell = LinkCell.keep(0, null, LinkCell.failure(failure));

    } catch (final LinkageError failure) {

      cell = LinkCell.keep(0, null, failure);

    }

    return (MethodHandle) cell.get();

  }

  /**
   * Matches invokeLinked: lookup, site, name, type and the collected arguments, returning Object.
   */
  private static MethodType invokeLinkedType() {

    Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, parameters);

  }

  /**
   * Builds its call site once in slot 3 through the factory handle with type (int, long) returning
   * String.
   */
  private static String resolveLabel(final int nextIndex, long nextInput) {

    LinkCell cell = LinkCell.cells.get(3);

    if (cell == null) try {

      cell = LinkCell.keep(3,

              LinkCell.site(createCallSiteHandle(),

                      MethodHandles.lookup(),

                      "",

                      stringType()),
              null);

    } catch (final LinkageError failure) {

      cell = LinkCell.keep(3, null, failure);

    }

    try {

      // invokeExact needs the exact symbolic type: int and long arguments plus the String cast on
      // the result. Removing the cast would cause a WrongMethodTypeException.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(nextIndex, nextInput);

    } catch (final Throwable x) {

      // Rethrows the target's throwable as it is, without wrapping.
      throw LinkCell.<RuntimeException>pass(x);

    }

  }

  /**
   * asCollector packs all call arguments into the trailing Object[], and insertArguments binds the
   * lookup, the site, the name and the type in front. Example: type (int, long) String becomes
   * (int, long) Object, and explicitCastArguments then restores the String return.
   */
  private static CallSite createCallSite6(final MethodHandles.Lookup lk, final String name, final MethodType type) {

    final MutableCallSite callSite = new MutableCallSite(type);

    try {

      final MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeLinkedHandle()

              .asCollector(Object[].class, type.parameterCount()), 0, lk, callSite, name, type), type);

      callSite.setTarget(target);

      return callSite;

    } catch (final Exception ex) {

      // A failure is reported with the site's name and type.
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);

    }

  }

  /**
   * Looks up the call-site factory handle once and memoizes it, or its failure, in slot 2.
   */
  private static MethodHandle createCallSiteHandle() {

    LinkCell cell = LinkCell.cells.get(2);

    if (cell == null) try {

      cell = LinkCell.keep(2,

              MethodHandles.lookup()

                      .findStatic(DynamicLinker4.class, "", createCallSiteType()), null);

    } catch (final ReflectiveOperationException failure) {

      cell = LinkCell.keep(2, null, LinkCell.failure(failure));

    } catch (final LinkageError failure) {

      cell = LinkCell.keep(2, null, failure);

    }

    return (MethodHandle) cell.get();

  }

  /**
   * The bootstrap shape: lookup, name and method type, returning a CallSite.
   */
  private static MethodType createCallSiteType() {

    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);

  }

  private static MethodType stringType() {

    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);

  }

  /**
   * Same as resolveLabel but keeps its own site in slot 1, so each text path is linked and
   * relinked on its own.
   */
  private static String resolveText(final int nextIndex, long nextInput) {

    LinkCell cell = LinkCell.cells.get(1);

    if (cell == null) try {

      cell = LinkCell.keep(1,

              LinkCell.site(createCallSiteHandle(),

                      MethodHandles.lookup(),

                      "",

                      stringType()),
              null);

    } catch (final LinkageError failure) {

      cell = LinkCell.keep(1, null, failure);

    }

    try {

      return (String) ((CallSite) cell.get()).getTarget().invokeExact(nextIndex, nextInput);

    } catch (final Throwable x) {

      throw LinkCell.<RuntimeException>pass(x);

    }

  }

  // The last argument of every linked call is the key describing the member to bind.
  private static Object invokeLinked(final MethodHandles.Lookup lk, final MutableCallSite callSite,

                                     final String name, final MethodType type, final Object[] args) {

    // Runs on the first call through a site. Reading the last argument as long unboxes the Long
    // key.
    final Object[] nextInput = (Object[]) args;

    try {

      final long token = (long) nextInput[nextInput.length - 1];

      final MethodHandle target = resolveHandle(lk, callSite, name, type, token);

      // The site is retargeted before this call runs, so later calls go straight to the bound
      // member and skip resolution.
      callSite.setTarget(MethodHandles.explicitCastArguments(target, type));

      // Spreads the collected arguments back out; the key is passed too and dropped by the handle
      // from resolveHandle.
      final MethodHandle spread = target.asSpreader(Object[].class, nextInput.length);

      return (Object) spread.invoke(nextInput);

    } catch (final Throwable x) {

      throw rethrow(x);

    }

  }

  private static MethodHandle resolveHandle(final MethodHandles.Lookup lk, final MutableCallSite callSite,

                                            final String name, final MethodType type, final long token) {

    // The first character of the name selects the member kind: four characters mean field access
    // (instance or static getter or setter) and all others mean methods.
    final var kind = name.charAt(0);

    Throwable failure = null;

    Field fieldRef = null;

    Method methodRef = null;

    try {

      MethodHandle delegate = null;

      if (kind == '\u00c2' || kind == '\u00dd' || kind == 'C' || kind == 'S') {

        fieldRef = resolveField110(token);

        final Class<?> cls = fieldRef.getDeclaringClass();

        final String nextName = fieldRef.getName();

        final Class<?> o = fieldRef.getType();

        if (kind == '\u00c2') delegate = lk.findGetter(cls, nextName, o);

        else if (kind == '\u00dd') delegate = lk.findSetter(cls, nextName, o);

        else if (kind == 'C') delegate = lk.findStaticGetter(cls, nextName, o);

        else delegate = lk.findStaticSetter(cls, nextName, o);

      } else {

        methodRef = resolveMethod110(token);

        final Class<?> cls = methodRef.getDeclaringClass();

        final String nextName = methodRef.getName();

        final MethodType mtype = MethodType.methodType(methodRef.getReturnType(),

                methodRef.getParameterTypes());

        // 'h' binds a virtual method and '\244' a static one; any other character uses findSpecial
        // with the declaring class as the special caller.
        if (kind == 'h') delegate = lk.findVirtual(cls, nextName, mtype);

        else if (kind == '\244') delegate = lk.findStatic(cls, nextName, mtype);

        else delegate = lk.findSpecial(cls, nextName, mtype, cls);

      }

      // Appends an ignored long at the last parameter position so the handle accepts the trailing
      // key. Example: for (int, long), parameterCount is 2, so the long is dropped at index 1.
      return MethodHandles.dropArguments(delegate, type.parameterCount() - 1, long.class);

    } catch (final Exception x) {

      failure = x;

    }

    final StringBuilder sb = new StringBuilder();

    // The message carries the exception class, the resolved field or method if any, and the
    // exception text.
    sb.append(failure.getClass().getName()).append(" : ").append(fieldRef != null

            ? fieldRef.toString()

            : (methodRef != null ? methodRef.toString() : " null ")).append(" : ").append(failure.toString());

    throw new RuntimeException(sb.toString());

  }

}
