/*
 * Lays out the owner's items side by side, or only the owner's header while the owner reports
 * overflow, and reports header room that matches that layout. Mouse events go to the parent class
 * and then to the owner, and onDone runs when a right click has changed the owner's view text. A
 * key press with code 14 in an empty focused field asks the owner to undo. The rest lazily
 * resolves method handles and call sites into four atomic cells, and turns a five-entry table of
 * strings into classes, methods and fields by XOR-ing them with values taken from a long key. A
 * MutableCallSite built by bootstrap resolves its real target on its first call and then relinks
 * to it.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

// =================================================================================================
// Panel that lays out the owner's items in a row, or only the owner's header while they overflow.
class StackPanel2 extends ScalePanel {
  // Runs after a right click has changed the owner's view roots.
  final Runnable onDone;

  // Owning panel.
  final StackPanel owner;

  /**
   * The first three arguments go to ScalePanel unchanged. The owner is read on every layout and
   * event, and onDone is run only from onEvent.
   */
  StackPanel2(final StackPanel owner, final String s, final boolean b, final boolean b1, final Runnable onDone) {
    super(s, b, b1);
    this.owner = owner;
    this.onDone = onDone;
  }

  @Override
  public float getHeaderOffset() {
    // Keep extra room for header while overflowing.
    if (StackPanel.isOverflowing(owner)) {
      // While overflowing, the room is the parent's offset plus the header width plus 4. For
      // example, a parent offset of 10 and a header 50 wide give 64.
      return (float) (super.getHeaderOffset() + (StackPanel.getHeader(owner).getWidth() + 4.0));
    }
    // Otherwise each item adds its width plus a 2 gap, and 2 more is added at the end. Items 20
    // and 30 wide give 22 + 32 + 2 = 56 above the parent's offset, and no items give just 2.
    float offset = 0;

    for (final Component2 c : (List<Component2>) StackPanel.getItemsOf(owner)) {
      offset += (float) c.getWidth() + 2.0F;
    }

    return super.getHeaderOffset() + (offset + 2.0F);
  }

  @Override
  protected void layoutChildren() {
    if (StackPanel.isOverflowing(owner)) {
      // The header label is every item label joined by a separator string, which comes from the
      // linked call site in textAt.
      StackPanel.getHeader(owner).setLabel(
          owner.getItems().stream()
              .map(LabeledBar::getLabel)
              .collect(Collectors.joining(textAt(357, 307755703785229L))));
      // The caption is the item count followed by the text that textAtAlt returns.
      StackPanel.getHeader(owner).setCaption(StackPanel.getItemsOf(owner).size() + textAtAlt(358, 307755703785229L));
      // This uses the parent's offset, not this class's override, so the header starts where the
      // first item would.
      StackPanel.getHeader(owner).setX(getX() + super.getHeaderOffset());
      // This centres the header vertically: with a content height of 20 and a header 10 high, it
      // sits at getY() + 5.
      StackPanel.getHeader(owner).setY(getY() + getContentHeight() / 2.0 - StackPanel.getHeader(owner).getHeight() / 2.0);
      StackPanel.getHeader(owner).refresh();
      // expand is called again only on a header that is already expanded, and only after refresh.
      // A collapsed header stays collapsed.
      if (StackPanel.getHeader(owner).isExpanded()) {
        StackPanel.getHeader(owner).expand();
      }
    } else {
      double offset = 0.0;
      // Every item shares this centre line, so items of different heights line up on their
      // middles.
      final double y = getY() + getContentHeight() / 2.0;

      for (final Component2 c : (List<Component2>) StackPanel.getItemsOf(owner)) {
        // Items are placed left to right from the parent's offset, advancing by width plus 2, the
        // same step that getHeaderOffset adds up.
        c.setX(getX() + super.getHeaderOffset() + offset);
        c.setY(y - c.getHeight() / 2.0);

        // Items are expanded before refresh, the reverse of the header's order.
        if (c.isExpanded()) {
          c.expand();
        }
        c.refresh();
        offset += c.getWidth() + 2.0;
      }
    }
  }

  @Override
  public void onEvent(final CallSiteLinker linkerSite) {
    // Both values are read before any handler runs, because the parent and owner handlers may
    // change the view text.
    final boolean isRightClick = linkerSite.getHandler() == MouseButton.RIGHT_CLICK;
    final String roots = owner.getPanelView().getText();

    super.onEvent(linkerSite);
    owner.onEvent(linkerSite);

    if (isRightClick) {
      // onDone runs only for a right click that left different text behind. Unchanged text and
      // other buttons skip it.
      if (!owner.getPanelView().getText().equals(roots)) {
        onDone.run();
      }
    }
  }

  @Override
  public void keyTyped(final char character, final int key) {
    // Emptiness is taken before the parent handles the key, because the key itself may change the
    // text.
    final boolean wasEmpty = isFocused() && getText().isEmpty();
    super.keyTyped(character, key);
    // Both checks must hold: key code 14, and a field that was focused and empty before the key.
    if (key == 14 && wasEmpty) {
      refreshRoots();
    }
  }

  // Backspace in the empty field takes the last item back out.
  public void refreshRoots() {
    // Emptiness is checked again here, so undo happens only if the field is still empty after the
    // parent handled the key.
    if (getText().isEmpty()) {
      owner.undo();
    }
  }

  /**
   * Uses cell 1. The first call builds a call site with textHandle as its bootstrap. A
   * LinkageError raised while building is stored in the cell, so every later call throws that same
   * error instead of retrying. The target is called with invokeExact, which needs its type to be
   * exactly (int, long) String.
   */
  private static String textAt(final int position, final long key) {
    // The cell stays null until some thread stores a value or an error.
    LinkageCache linked = LinkageCache.cells.get(1);
    if (linked == null) {
      try {
        // keep stores through compareAndSet, so if two threads race, both go on with whichever
        // value landed first.
        linked = LinkageCache.keep(1,
            LinkageCache.site(
                textHandle(),
              MethodHandles.lookup(),
                "",
              textSiteType()),
            null);
      } catch (final LinkageError error) {
        linked = LinkageCache.keep(1, null, error);
      }
    }
    try {
    return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(position, key);
    } catch (final Throwable thrown) {
      // pass never returns. It throws the caught throwable as it is, so checked exceptions leave
      // without being declared.
      throw LinkageCache.pass(thrown);
    }
  }

  /**
   * Uses cell 2. It looks up a static method of this class with the bootstrap shape (Lookup,
   * String, MethodType) CallSite. A reflective failure is turned into a matching LinkageError by
   * failure and then cached like any other error.
   */
  private static java.lang.invoke.MethodHandle textHandle() {
    LinkageCache linked = LinkageCache.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(2, MethodHandles.lookup().findStatic(StackPanel2.class,  "", textHandleType()), null);
      } catch (final ReflectiveOperationException error) {
        linked = LinkageCache.keep(2, null, LinkageCache.failure(error));
      } catch (final LinkageError error) {
        linked = LinkageCache.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType textHandleType() {
    // These three parameters line up with the lookup, name and type that textAt passes to site.
    final Class<?>[] parameters = {MethodHandles.Lookup.class,  String.class,  MethodType.class};
    return java.lang.invoke.MethodType.methodType(CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType textSiteType() {
    // This (int, long) String shape is the one that invokeExact in textAt and textAtAlt relies on.
    final Class<?>[] parameters = {int.class, long.class};
    return java.lang.invoke.MethodType.methodType(String.class, parameters);
  }

  /**
   * Works like textAt but uses cell 3, so the two have separate call sites and separate cached
   * failures.
   */
  private static String textAtAlt(final int position, final long key) {
    LinkageCache linked = LinkageCache.cells.get(3);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(3,
            LinkageCache.site(
                textHandle(),
              MethodHandles.lookup(),
                "",
              textSiteType()),
            null);
      } catch (final LinkageError error) {
        linked = LinkageCache.keep(3, null, error);
      }
    }
    try {
    return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(position, key);
    } catch (final Throwable thrown) {
      throw LinkageCache.pass(thrown);
    }
  }

  /**
   * Each instance holds one resolved object or one failure and never changes. Cells of the static
   * array hold these instances per slot.
   */
  private static final class LinkageCache {
    final Object cached;
    final LinkageError error;

    LinkageCache(/* nullable */ final Object cached, final LinkageError error) {
      this.cached = cached;
      this.error = error;
    }

    /**
     * The bootstrap is called with the arguments. The result must be a CallSite whose target type
     * equals arguments[2]. Errors pass through unchanged, and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... arguments) {
      try {
        final Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * The bootstrap must take at least two parameters with a Lookup first. Its result then goes
     * through an identity handle of the class in arguments[2], which converts it to that type.
     */
    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Slots: 0 for callHandle, 1 for textAt, 2 for textHandle, 3 for textAtAlt.
     */
    static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray(4);

    static LinkageCache keep(final int slot, /* nullable */ final Object made, final LinkageError error) {
      // Only the first store into an empty slot wins. The return value is whatever the slot holds,
      // which may be another thread's entry.
      cells.compareAndSet(slot, null, new LinkageCache(made, error));
      return cells.get(slot);
    }

    /**
     * A stored error is thrown again on every call, so a failed link keeps failing the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return cached;
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise the exception type picks the error,
     * with IncompatibleClassChangeError as the default. Its cause is the original cause, or the
     * exception itself when there is none.
     */
    static LinkageError failure(final ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }

      LinkageError replacement = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        replacement = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        replacement = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        replacement = new NoSuchFieldError(thrown.getMessage());
      }
      replacement.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return replacement;
    }

    /**
     * At its call sites T is inferred as an unchecked type, so a checked throwable is rethrown
     * without wrapping.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable thrown)
        throws T {
      throw (T) thrown;
    }
  }

  /**
   * A String entry means not yet resolved. Once used, an entry is replaced by its Class, Method or
   * Field. classNames holds the decoded text for each index.
   */
  private static final Object[] cache = new Object[5];

  private static final String[] classNames = new String[5];

  static {
    // The table must be filled before any resolve method reads it.
    initTable();
  }

  private static void initTable() {
    final Object[] entries = cache;
    entries[0] = "";
    entries[1] = int.class;
    // Because this name is already set, resolveSlot returns index 1 at once and never decodes it.
    // Its entry is already a Class, so resolveClass returns int.class.
    classNames[1] = "java/lang/Integer";
    entries[2] = "";
    entries[3] = "";
    entries[4] = "";
  }

  /**
   * Uses cell 0. It looks up a static method of this class with the shape (Lookup,
   * MutableCallSite, String, MethodType, Object[]) Object, the same parameters that
   * invokeBootstrap takes. Failures are cached in the same way as in textHandle.
   */
  private static java.lang.invoke.MethodHandle callHandle() {
    LinkageCache linked = LinkageCache.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(0, MethodHandles.lookup().findStatic(StackPanel2.class,  "", callType()), null);
      } catch (final ReflectiveOperationException error) {
        linked = LinkageCache.keep(0, null, LinkageCache.failure(error));
      } catch (final LinkageError error) {
        linked = LinkageCache.keep(0, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType callType() {
    final Class<?>[] parameters = {MethodHandles.Lookup.class,  MutableCallSite.class,  String.class,  MethodType.class,  Object[].class};
    return java.lang.invoke.MethodType.methodType(Object.class, parameters);
  }

  /**
   * The first target collects all call arguments into an array and forwards them, with the lookup,
   * site, key and type bound in front, to the handle from callHandle. The first call therefore
   * resolves and relinks the site.
   */
  private static java.lang.invoke.CallSite bootstrap(final java.lang.invoke.MethodHandles.Lookup lookup, final java.lang.String indyKey, final java.lang.invoke.MethodType methodType) {
    final java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(methodType);
    try {
      // The collector takes exactly methodType.parameterCount() arguments. A type (String, int,
      // long) void collects three values into an array of length 3.
      callSite.setTarget(MethodHandles.explicitCastArguments(
          MethodHandles.insertArguments(callHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, indyKey, methodType),
          methodType));
    } catch (final Exception bsmException) {
      // The message carries the key and the call type, so a failed link can be traced to its site.
      throw new RuntimeException("" + " : " + indyKey + " : " + methodType.toString(), bsmException);
    }

    return callSite;
  }

  /**
   * The last argument is the encoded key. After resolving, the site is relinked, so later calls
   * skip this method. The current call is then served by spreading all arguments, the key
   * included, into the resolved handle.
   */
  private static Object invokeBootstrap(final java.lang.invoke.MethodHandles.Lookup lookup, final java.lang.invoke.MutableCallSite callSite, final java.lang.String indyKey, final java.lang.invoke.MethodType methodType, final java.lang.Object[] args) {
    try {
      // The last argument must be a boxed Long. Anything else fails the cast, and the failure is
      // rethrown by rethrow.
      final long encoded = ((Long) args[args.length - 1]).longValue();
      final java.lang.invoke.MethodHandle methodHandle = resolveHandle(lookup, callSite, indyKey, methodType, encoded);
      callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
      // The key is spread along with the rest and then discarded by the argument that
      // resolveHandle dropped.
      return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (final java.lang.Throwable t) {
      throw rethrow(t);
    }
  }

  // The first character of the key selects the kind of handle: method handles unless it names a field access.
  private static java.lang.invoke.MethodHandle resolveHandle(final java.lang.invoke.MethodHandles.Lookup lookup, final java.lang.invoke.MutableCallSite callSite, final java.lang.String indyKey, final java.lang.invoke.MethodType methodType, final long encoded) {
    // Kinds 0x48, 0xC2, 0xEB and 0x24 pick a getter, setter, static getter or static setter for a
    // field. For methods, 0xFF picks virtual, 0x73 picks static, and any other kind picks special.
    final int kind = indyKey.charAt(0);
    java.lang.invoke.MethodHandle methodHandle = null;
    java.lang.reflect.Method method = null;
    java.lang.reflect.Field field = null;
    try {
      if (kind != 0x48 && kind != 0xC2 && kind != 0xEB && kind != 0x24) {
        method = resolveMethod(encoded);
        final java.lang.Class<?> owner = method.getDeclaringClass();
        final java.lang.String name = method.getName();
        // The lookup type is built from the reflected method, so it matches that method exactly
        // rather than the call type.
        final java.lang.invoke.MethodType type = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 0xFF) {
          methodHandle = lookup.findVirtual(owner, name, type);
        } else if (kind == 0x73) {
          methodHandle = lookup.findStatic(owner, name, type);
        } else {
          // The owner is also passed as the special caller.
          methodHandle = lookup.findSpecial(owner, name, type, owner);
        }
      } else {
        field = resolveField(encoded);
        final java.lang.Class<?> owner = field.getDeclaringClass();
        final java.lang.String name = field.getName();
        final java.lang.Class<?> type = field.getType();
        if (kind == 0x48) {
          methodHandle = lookup.findGetter(owner, name, type);
        } else if (kind == 0xC2) {
          methodHandle = lookup.findSetter(owner, name, type);
        } else if (kind == 0xEB) {
          methodHandle = lookup.findStaticGetter(owner, name, type);
        } else {
          methodHandle = lookup.findStaticSetter(owner, name, type);
        }
      }
      // A trailing long is added so the handle accepts the key as its last argument and ignores
      // it. A getter (Obj) int becomes (Obj, long) int.
      return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, java.lang.Long.TYPE);
    } catch (final java.lang.Exception e) {
      // The message names the exception class, the field or method, or " null " if neither was
      // resolved, and the exception text.
      throw new java.lang.RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : method != null ? method.toString() : " null ") + " : " + e.toString());
    }
  }

  /**
   * Checks this class's own methods, then each interface in getInterfaces order, depth first.
   * Superclasses are not visited here.
   */
  private static java.lang.reflect.Method findMethod(final java.lang.Class<?> cls, final java.lang.String name, final java.lang.Class<?> returnType, final int argCount, final java.lang.Class<?>[] argTypes) {
    final java.lang.reflect.Method m = matchDeclaredMethod(cls, name, returnType, argCount, argTypes);
    if (m != null) {
      return m;
    }

    final java.lang.Class<?>[] ifaces = cls.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; ++i) {
        final java.lang.reflect.Method im = findMethod(ifaces[i], name, returnType, argCount, argTypes);
        if (im != null) {
          return im;
        }
      }
    }
    return null;
  }

  /**
   * The name, the return class and every parameter class must be identical, with no widening or
   * boxing. The first match in getDeclaredMethods order wins.
   */
  private static java.lang.reflect.Method matchDeclaredMethod(final java.lang.Class<?> cls, final java.lang.String name, final java.lang.Class<?> returnType, final int argCount, final java.lang.Class<?>[] argTypes) {
    for (final java.lang.reflect.Method m : cls.getDeclaredMethods()) {
      if (!m.getName().equals(name) || m.getReturnType() != returnType) {
        continue;
      }
      final java.lang.Class<?>[] params = m.getParameterTypes();
      if (params.length != argCount) {
        continue;
      }
      boolean match = true;
      for (int i = 0; i < argCount; ++i) {
        if (params[i] != argTypes[i]) {
          match = false;
          break;
        }
      }
      if (match) {
        return m;
      }
    }
    return null;
  }

  /**
   * While the entry is still a string, its decoded text is parsed as separator-delimited fields,
   * with 0x08 as the separator: an owner code in base 36, the method name, then one code per
   * parameter and a final return code, each ended by a separator. Codes are passed to resolveClass
   * as keys.
   */
  private static java.lang.reflect.Method resolveMethod(final long encoded) {
    final int index = resolveSlot(encoded);
    final java.lang.Object cached = cache[index];
    if (cached instanceof java.lang.String) {
      final java.lang.String descriptor = classNames[index];
      final int typeIndex = descriptor.indexOf(0x08);
      final java.lang.Class<?> owner = resolveClass(java.lang.Long.parseLong(descriptor.substring(0, typeIndex), 36));
      final int nameIndex = typeIndex + 1;
      final int argIndex = descriptor.indexOf(0x08, nameIndex);
      final java.lang.String mname = descriptor.substring(nameIndex, argIndex);
      int argCount = -1;
      int size = argIndex;
      // This counts the separators after the name. For the fields "A", "B" and "R", each ended by
      // a separator, the count is 3. The decrement below leaves 2 parameters, and the loop reads
      // A, B, then R as the return type.
      do {
        ++argCount;
        ++size;
      } while ((size = descriptor.indexOf(0x08, size)) > -1);
      final java.lang.Class<?>[] argTypes = new Class[--argCount];
      java.lang.Class<?> returnType = null;
      int off = argIndex + 1;
      for (int i = 0; i < argCount + 1; ++i) {
        final int next = descriptor.indexOf(0x08, off);
        returnType = resolveClass(java.lang.Long.parseLong(descriptor.substring(off, next), 36));
        if (i < argCount) {
          argTypes[i] = returnType;
        }
        off = next + 1;
      }
      java.lang.reflect.Method method = null;
      // Walks from the owner through its superclasses, checking declared methods only. When
      // getSuperclass returns null, resolveClass is called with a fixed key and the walk stops.
      for (java.lang.Class<?> cls = owner; (method = matchDeclaredMethod(cls, mname, returnType, argCount, argTypes)) == null;) {
        if (cls.getName().equals("java.lang.Object")) {
          break;
        }
        cls = cls.getSuperclass();
        if (cls == null) {
          resolveClass(271111988275964L);
          break;
        }
      }
      if (method != null) {
        // Storing the Method replaces the string, so later calls return it directly at the end of
        // this method.
        cache[index] = method;
        return method;
      }

      // A second pass checks the interfaces of the owner and of each superclass. When
      // getSuperclass returns null, the walk continues from the class that resolveClass returns
      // for the fixed key. It stops only at a class named java.lang.Object.
      for (java.lang.Class<?> cls = owner;;) {
        final java.lang.Class<?>[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; ++i) {
            method = findMethod(ifaces[i], mname, returnType, argCount, argTypes);
            if (method != null) {
              cache[index] = method;
              return method;
            }
          }
        }
        if (cls.getName().equals("java.lang.Object")) {
          break;
        }

        cls = cls.getSuperclass();
        if (cls == null) {
          cls = resolveClass(271111988275964L);
        }
      }
      // When nothing matches, the signature is spelled out in a RuntimeException.
      final java.lang.StringBuffer sb = new java.lang.StringBuffer();
      sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(mname).append('(');
      for (int i = 0; i < argCount;) {
        sb.append(argTypes[i].getName());
        if (++i < argCount) {
          sb.append(", ");
        }
      }
      sb.append(')');
      throw new java.lang.RuntimeException(sb.toString());
    }
    return (java.lang.reflect.Method) cached;
  }

  /**
   * The decoded text holds the owner code, the field name and the type code, with the type code
   * running to the end of the string. Each class in the chain is checked for a declared field,
   * then its interfaces recursively, then its superclass.
   */
  private static java.lang.reflect.Field resolveField(final long encoded) {
    final int index = resolveSlot(encoded);
    final java.lang.Object cached = cache[index];
    if (cached instanceof java.lang.String) {
      final java.lang.String descriptor = classNames[index];
      final int typeIndex = descriptor.indexOf(0x08);
      final java.lang.Class<?> owner = resolveClass(java.lang.Long.parseLong(descriptor.substring(0, typeIndex), 36));
      final int nameIndex = typeIndex + 1;
      final int fieldIndex = descriptor.indexOf(0x08, nameIndex);
      final java.lang.String fname = descriptor.substring(nameIndex, fieldIndex);
      final int valueIndex = fieldIndex + 1;
      final java.lang.Class<?> returnType = resolveClass(java.lang.Long.parseLong(descriptor.substring(valueIndex), 36));
      for (java.lang.Class<?> cls = owner;;) {
        java.lang.reflect.Field f = matchDeclaredField(cls, fname, returnType);
        if (f != null) {
          cache[index] = f;
          return f;
        }
        final java.lang.Class<?>[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; ++i) {
            f = findField(ifaces[i], fname, returnType);
            if (f != null) {
              cache[index] = f;
              return f;
            }
          }
        }
        if (cls.getName().equals("java.lang.Object")) {
          break;
        }
        cls = cls.getSuperclass();
        if (cls == null) {
          cls = resolveClass(271111988275964L);
        }
      }
      final java.lang.StringBuffer sb = new java.lang.StringBuffer();
      sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(fname);
      throw new java.lang.RuntimeException(sb.toString());
    }
    return (java.lang.reflect.Field) cached;
  }

  /**
   * Checks this class's own fields first, then interfaces depth first.
   */
  private static java.lang.reflect.Field findField(final java.lang.Class<?> cls, final java.lang.String name, final java.lang.Class<?> type) {
    final java.lang.reflect.Field f = matchDeclaredField(cls, name, type);
    if (f != null) {
      return f;
    }

    final java.lang.Class<?>[] ifaces = cls.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; ++i) {
        final java.lang.reflect.Field fi = findField(ifaces[i], name, type);
        if (fi != null) {
          return fi;
        }
      }
    }
    return null;
  }

  /**
   * The name must be equal and the type class identical. The first match in getDeclaredFields
   * order wins.
   */
  private static java.lang.reflect.Field matchDeclaredField(final java.lang.Class<?> cls, final java.lang.String name, final java.lang.Class<?> type) {
    for (final java.lang.reflect.Field f : cls.getDeclaredFields()) {
      if (f.getName().equals(name) && f.getType() == type) {
        return f;
      }
    }
    return null;
  }

  /**
   * A string entry is loaded by its decoded name through Class.forName and cached. Exceptions are
   * rethrown with only their text.
   */
  private static java.lang.Class<?> resolveClass(final long encoded) {
    java.lang.Class<?> out = null;
    final int index = resolveSlot(encoded);
    final java.lang.Object cached = cache[index];
    try {
      if (cached instanceof java.lang.String) {
        final java.lang.String name = classNames[index];
        out = java.lang.Class.forName(name);
        cache[index] = out;
        return out;
      }
    } catch (final java.lang.Exception e) {
      throw new java.lang.RuntimeException(e.toString());
    }
    // A non-string entry is taken to be a Class already.
    out = (java.lang.Class<?>) cached;
    return out;
  }

  // Decodes the table entry whose index sits in the top bits of the key, once.
  private static int resolveSlot(final long encoded) {
    final int index = (int) (encoded >>> 46);
    if (classNames[index] != null) {
      return index;
    }
    final java.lang.Object cached = cache[index];
    if (!(cached instanceof java.lang.String)) {
      return index;
    }
    int bias;
    switch ((int) ((encoded >>> 42) & 0x3FL)) {
      case 0: bias = 14; break;
      case 1: bias = 62; break;
      case 2: bias = 7; break;
      case 3: bias = 37; break;
      case 4: bias = 58; break;
      case 5: bias = 35; break;
      case 6: bias = 32; break;
      case 7: bias = 9; break;
      case 8: bias = 17; break;
      case 9: bias = 24; break;
      case 10: bias = 6; break;
      case 11: bias = 5; break;
      case 12: bias = 49; break;
      case 13: bias = 31; break;
      case 14: bias = 46; break;
      case 15: bias = 57; break;
      case 16: bias = 43; break;
      case 17: bias = 27; break;
      case 18: bias = 50; break;
      case 19: bias = 8; break;
      case 20: bias = 10; break;
      case 21: bias = 0; break;
      case 22: bias = 63; break;
      case 23: bias = 36; break;
      case 24: bias = 60; break;
      case 25: bias = 11; break;
      case 26: bias = 38; break;
      case 27: bias = 29; break;
      case 28: bias = 2; break;
      case 29: bias = 30; break;
      case 30: bias = 44; break;
      case 31: bias = 22; break;
      case 32: bias = 53; break;
      case 33: bias = 47; break;
      case 34: bias = 59; break;
      case 35: bias = 40; break;
      case 36: bias = 28; break;
      case 37: bias = 23; break;
      case 38: bias = 56; break;
      case 39: bias = 13; break;
      case 40: bias = 52; break;
      case 41: bias = 25; break;
      case 42: bias = 4; break;
      case 43: bias = 20; break;
      case 44: bias = 51; break;
      case 45: bias = 39; break;
      case 46: bias = 61; break;
      case 47: bias = 12; break;
      case 48: bias = 26; break;
      case 49: bias = 3; break;
      case 50: bias = 15; break;
      case 51: bias = 33; break;
      case 52: bias = 54; break;
      case 53: bias = 48; break;
      case 54: bias = 18; break;
      case 55: bias = 19; break;
      case 56: bias = 41; break;
      case 57: bias = 21; break;
      case 58: bias = 34; break;
      case 59: bias = 1; break;
      case 60: bias = 42; break;
      case 61: bias = 16; break;
      case 62: bias = 45; break;
      default: bias = 55; break;
    }
    final int[] chars = new int[6];
    for (int i = 0; i < 6; ++i) {
      // Six 7-bit groups are read from bits 35-41 down to bits 0-6. The bias is subtracted and
      // wrapped into 0..127: a group of 5 with a bias of 9 gives -4 and then 124.
      final int value = (int) ((encoded >>> (7 * (5 - i))) & 0x7F) - bias;
      chars[i] = value < 0 ? value + 0x80 : value;
    }
    final char[] text = ((java.lang.String) cached).toCharArray();
    for (int i = 0; i < text.length; ++i) {
      // The six values are applied in turn across the string, repeating after the sixth character.
      final int key = chars[i % chars.length];
      // A zero value stops the XOR, and the remaining characters are kept as they are.
      if (key == 0) {
        break;
      } else {
        text[i] ^= key;
      }
    }
    // Storing the text makes later calls for this index return early without decoding again.
    classNames[index] = new java.lang.String(text);
    return index;
  }

  /**
   * Throws the throwable unchanged, and T is inferred as unchecked at the call site.
   */
  private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(final java.lang.Throwable t) throws T {
    throw (T) t;
  }

}
