/*
 * Shows a slider's model value as right-aligned, underlined text that the user can edit and parse
 * back into the model, and links dynamic call sites by hand. bootstrap builds a MutableCallSite
 * whose first call runs invokeLinked. invokeLinked reads the call's last argument as a long key,
 * resolves a field or method through resolveHandle, retargets the site to it and makes the call.
 * Keys select slots shared by resolvedCache and encodedNames: decodeIndex fills a slot's text
 * once, then resolveClass, resolveField or resolveMethod replace the slot's String marker with the
 * resolved Class, Field or Method. CallSiteLinker holds the shared handles and call site in
 * write-once cells.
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

/*
 * Text readout of a slider's numeric value; the value can be edited as text.
 */
public class NumericReadout extends ColorFader {
  /**
   * Per-slot resolution state: a String entry marks the slot as unresolved, and any other entry is
   * the cached Class, Field or Method returned on later lookups.
   */
  private static final Object[] resolvedCache;
  /**
   * Per-slot decoded text, parallel to resolvedCache; a non-null entry tells decodeIndex the slot
   * is already decoded.
   */
  private static final String[] encodedNames;

  /**
   * Slider whose model, format and label this readout displays and writes back to.
   */
  private Slider host;

  static {
    resolvedCache = new Object[5];
    encodedNames = new String[5];
    // Both arrays must be allocated before initTables fills them, which is why the assignments
    // come first in this block.
    initTables();
  }

  /**
   * Searches the owner's own declared fields first, then recurses depth-first through its
   * interfaces and returns the first match; null means no match on this branch.
   */
  private static Field findField(Class owner, String name, Class type) {
    Field found = findDeclaredField(owner, name, type);
    if (found != null) {
      return found;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        found = findField(interfaces[i], name, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * For a slot still marked with a String, loads the class named by the decoded text and caches
   * it, so the class is loaded at most once per slot; load failures are rethrown as
   * RuntimeException carrying only the message text.
   */
  private static Class resolveClass(long encoded) {
    int slot = decodeIndex(encoded);
    Object cached = resolvedCache[slot];
    try {
      if (cached instanceof String) {
        Class resolved = Class.forName(encodedNames[slot]);
        resolvedCache[slot] = resolved;
        return resolved;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    // A slot filled in advance, such as slot 1 holding int.class, skips loading and returns its
    // cached value directly.
    return (Class) cached;
  }

  /**
   * Builds the shown text by mode: the raw input while editing, the bare formatted value while
   * running, or the value followed by a joining string and the slider label otherwise.
   */
  @Override
  public void paint() {
    TextRenderer textRenderer = this.getTextRenderer(0.75D);
    String text = "";
    if (this.isEditing()) {
      text = this.getInputText();
    } else if (this.running) {
      text = this.host.getFormat().format(this.host.getModel().getValue());
    } else {
      text =
          this.host.getFormat().format(this.host.getModel().getValue())
              + linkedString(1254, 283081728794388L)
              + this.host.getLabel();
    }
    // A label of one character or less is dropped, so such sliders show only the formatted number.
    if (!this.isEditing() && !this.running && this.host.getLabel().length() <= 1) {
      text = this.host.getFormat().format(this.host.getModel().getValue());
    }
    // Subtracting the measured text width from the inner width right-aligns the text, so its end
    // always sits at the same x position.
    textRenderer.drawStringPacked(
        text,
        this.getX() + (this.getInnerWidth() - textRenderer.getCachedStringWidth(text)),
        this.getY(),
        Palette.TEXT);
    // While focused, the caret is pinned after the last character and drawn at the right edge,
    // where the right-aligned text ends.
    if (this.isFocused()) {
      this.caretIndex = text.length();
      this.drawCaret(textRenderer, this.getX() + this.getInnerWidth(), this.getY());
    }
    // A one-pixel-high underline spanning the full width, drawn 7 units below the top at the color
    // from getUnderlineColor.
    RenderUtils.drawFilledRectFloat(
        this.getX(),
        this.getY() + 5.0 + 2.0,
        this.getWidth(),
        1.0,
        this.getUnderlineColor());
  }

  // The first char of the descriptor selects a field getter/setter or a virtual/static/special method.
  private static MethodHandle resolveHandle(
      MethodHandles.Lookup lookup,
      MutableCallSite site,
      String descriptor,
      MethodType type,
      long encoded) {
    char kind = descriptor.charAt(0);
    Method method = null;
    Field field = null;
    try {
      MethodHandle handle;
      // Four kind characters select field access; the field's declaring class, name and type come
      // from the resolved Field, so the descriptor contributes only its first character.
      if (kind == 0xDE || kind == 0xA4 || kind == 0xF8 || kind == 0xDC) {
        field = resolveField(encoded);
        Class owner = field.getDeclaringClass();
        String name = field.getName();
        Class fieldType = field.getType();
        if (kind == 0xDE) {
          handle = lookup.findGetter(owner, name, fieldType);
        } else if (kind == 0xA4) {
          handle = lookup.findSetter(owner, name, fieldType);
        } else if (kind == 0xF8) {
          handle = lookup.findStaticGetter(owner, name, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, name, fieldType);
        }
      } else {
        method = resolveMethod(encoded);
        Class owner = method.getDeclaringClass();
        String name = method.getName();
        Class returnType = method.getReturnType();
        Class[] parameterTypes = method.getParameterTypes();
        MethodType methodType = MethodType.methodType(returnType, parameterTypes);
        // Kinds 0x6E and 0x75 give virtual and static lookups; every other non-field kind uses
        // findSpecial with the owner as caller class.
        if (kind == 0x6E) {
          handle = lookup.findVirtual(owner, name, methodType);
        } else if (kind == 0x75) {
          handle = lookup.findStatic(owner, name, methodType);
        } else {
          handle = lookup.findSpecial(owner, name, methodType, owner);
        }
      }
      // The call site passes the encoded key as its last argument, so a long parameter is dropped
      // at that position and the resolved member never sees it.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      StringBuilder builder = new StringBuilder();
      builder
          .append(e.getClass().getName())
          .append(" : ")
          .append(
              field != null ? field.toString() : (method != null ? method.toString() : " null "))
          .append(" : ")
          .append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  /** Creates a readout for the given slider. */
  public NumericReadout(Slider host) {
    // The slider must be non-null, because paint, onActivate and parseInput all dereference it.
    this.host = host;
    sideButton.setEnabled(false);
  }

  /**
   * Slots 0, 2, 3 and 4 start unresolved, while slot 1 already holds int.class plus its text, so
   * resolveClass returns it without loading anything.
   */
  private static void initTables() {
    resolvedCache[0] = "";
    resolvedCache[1] = int.class;
    encodedNames[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }

  /**
   * Same search order as findField, but matches name, exact return type and exact parameter types.
   */
  private static Method findMethod(
      Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method found = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (found != null) {
      return found;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        found =
            findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * The initial target collects all call arguments into an Object[] and prepends lookup, site,
   * descriptor and type, so the first call reaches invokeLinked with everything needed to resolve
   * the member.
   */
  private static CallSite bootstrap(
      MethodHandles.Lookup callerLookup,
      String descriptor,
      MethodType dynamicType) {
    MutableCallSite site = new MutableCallSite(dynamicType);
    try {
      MethodHandle linkHandle = invokeLinkedHandle()
          .asCollector(Object[].class, dynamicType.parameterCount());
      linkHandle = MethodHandles.insertArguments(linkHandle, 0, callerLookup, site, descriptor, dynamicType);
      // Casting to the call site's exact type lets the generic Object-returning target be
      // installed on a site with primitive or specific parameter types.
      MethodHandle cast = MethodHandles.explicitCastArguments(linkHandle, dynamicType);
      site.setTarget(cast);
    } catch (Exception e) {
      StringBuilder builder = new StringBuilder();
      builder.append("").append(" : ")
          .append(descriptor).append(" : ").append(dynamicType.toString());
      throw new RuntimeException(builder.toString(), e);
    }
    return site;
  }

  /**
   * Runs on a site's first call: resolves the member from the key in the last argument, installs
   * it as the site's permanent target, then makes this one call itself.
   */
  private static Object invokeLinked(
      MethodHandles.Lookup callerLookup,
      MutableCallSite site,
      String descriptor,
      MethodType dynamicType,
      Object[] args) {
    try {
      MethodType callSiteType = dynamicType;
      MethodHandle handle =
          resolveHandle(
              callerLookup, site, descriptor, callSiteType, (Long) args[args.length - 1]);
      MethodHandle cast = MethodHandles.explicitCastArguments(handle, callSiteType);
      // After retargeting, later calls go straight to the resolved member and no longer pass
      // through this method.
      site.setTarget(cast);
      // The handle already ignores the trailing key, so spreading every argument, the key
      // included, matches its parameter count.
      MethodHandle invoker = handle.asSpreader(Object[].class, args.length);
      return invoker.invoke(args);
    } catch (Throwable t) {
      // sneakyThrow never returns; the throw statement only satisfies the compiler, and the
      // original throwable reaches the caller unwrapped.
      throw sneakyThrow(t);
    }
  }

  /**
   * Seeds the edit buffer with the model value's toString, not the display format, so the user
   * edits the unformatted number.
   */
  @Override
  public void onActivate() {
    this.setInputText(this.host.getModel().getValue().toString());
  }

  /**
   * The slot's text has the form owner-key, name, type-key, separated by char code 8, with each
   * key written in base 36; the type key runs to the end of the text.
   */
  private static Field resolveField(long encoded) {
    int slot = decodeIndex(encoded);
    Object stashCache = resolvedCache[slot];
    if (stashCache instanceof String) {
      String stash = encodedNames[slot];
      int delimiter = stash.indexOf(8);
      long ownerKey = Long.parseLong(stash.substring(0, delimiter), 36);
      Class ownerType = resolveClass(ownerKey);
      delimiter++;
      int nextDelimiter = stash.indexOf(8, delimiter);
      String fieldName = stash.substring(delimiter, nextDelimiter);
      long typeKey = Long.parseLong(stash.substring(nextDelimiter + 1), 36);
      Class fieldType = resolveClass(typeKey);
      Class owner = ownerType;
      // At each class it checks declared fields, then that class's interfaces, before moving to
      // the superclass; reaching java.lang.Object without a match throws.
      for (; ; ) {
        Field found = findDeclaredField(owner, fieldName, fieldType);
        if (found != null) {
          resolvedCache[slot] = found;
          return found;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            found = findField(interfaces[i], fieldName, fieldType);
            if (found != null) {
              resolvedCache[slot] = found;
              return found;
            }
          }
        }
        String name = owner.getName();
        if (name.equals("java.lang.Object")) {
          StringBuffer buffer = new StringBuffer();
          buffer
              .append("NoSuchFieldException in ")
              .append(ownerType.getName())
              .append(' ')
              .append(fieldType.getName())
              .append(' ')
              .append(fieldName);
          throw new RuntimeException(buffer.toString());
        }
        owner = owner.getSuperclass();
        if (owner == null) {
          // When getSuperclass returns null, as it does for interfaces, the walk continues from
          // the class resolved for a fixed key instead of ending.
          owner = resolveClass(275504391818178L);
        }
      }
    }
    return (Field) stashCache;
  }

  /**
   * Returns the first declared method with the same name, identical return type and identical
   * parameter types; inherited methods are not searched here.
   */
  private static Method findDeclaredMethod(
      Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method[] methods = owner.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] foundParameterTypes = method.getParameterTypes();
        if (foundParameterTypes.length == parameterCount) {
          boolean matches = true;
          for (int j = 0; j < parameterCount; j++) {
            if (foundParameterTypes[j] != parameterTypes[j]) {
              matches = false;
              break;
            }
          }
          if (matches) {
            return method;
          }
        }
      }
    }
    return null;
  }

  /**
   * Matches exact name and exact type; a field with the right name but a different type is
   * skipped.
   */
  private static Field findDeclaredField(Class owner, String name, Class fieldType) {
    Field[] fields = owner.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      if (field.getName().equals(name) && field.getType() == fieldType) {
        return field;
      }
    }
    return null;
  }

  /**
   * The slot's text is owner-key, name, then one or more type keys, each followed by char code 8;
   * the last type key is the return type.
   */
  private static Method resolveMethod(long encoded) {
    int slot = decodeIndex(encoded);
    Object stashCache = resolvedCache[slot];
    if (stashCache instanceof String) {
      String stash = encodedNames[slot];
      int delimiter = stash.indexOf(8);
      long ownerKey = Long.parseLong(stash.substring(0, delimiter), 36);
      Class ownerType = resolveClass(ownerKey);
      delimiter++;
      int nextDelimiter = stash.indexOf(8, delimiter);
      String methodName = stash.substring(delimiter, nextDelimiter);
      // Counts the delimiters after the name: for owner␈name␈A␈B␈R␈ it finds three, giving
      // segmentCount 3 and parameterCount 2.
      int index = nextDelimiter;
      int segmentCount = -1;
      for (; ; ) {
        segmentCount++;
        index++;
        index = stash.indexOf(8, index);
        if (index <= -1) {
          break;
        }
      }
      int parameterCount = segmentCount - 1;
      Class[] parameterTypes = new Class[parameterCount];
      index = nextDelimiter + 1;
      String segment = "";
      Class returnType = null;
      // The last segment is the return type; the ones before it are the parameter types.
      for (int i = 0; i < segmentCount; i++) {
        nextDelimiter = stash.indexOf(8, index);
        segment = stash.substring(index, nextDelimiter);
        long typeKey = Long.parseLong(segment, 36);
        returnType = resolveClass(typeKey);
        if (i < parameterCount) {
          parameterTypes[i] = returnType;
        }
        index = nextDelimiter + 1;
      }
      // First pass walks the superclass chain checking declared methods only, stopping at
      // java.lang.Object.
      Class owner = ownerType;
      for (; ; ) {
        Method found =
            findDeclaredMethod(owner, methodName, returnType, parameterCount, parameterTypes);
        if (found != null) {
          resolvedCache[slot] = found;
          return found;
        }
        String name = owner.getName();
        if (name.equals("java.lang.Object")) {
          break;
        }
        owner = owner.getSuperclass();
        if (owner == null) {
          resolveClass(275504391818178L);
          break;
        }
      }
      // Second pass walks the same chain again, searching each class's interfaces recursively, so
      // a superclass method is preferred over an interface method.
      owner = ownerType;
      for (; ; ) {
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method found =
                findMethod(
                    interfaces[i], methodName, returnType, parameterCount, parameterTypes);
            if (found != null) {
              resolvedCache[slot] = found;
              return found;
            }
          }
        }
        String name = owner.getName();
        if (name.equals("java.lang.Object")) {
          break;
        }
        owner = owner.getSuperclass();
        if (owner == null) {
          owner = resolveClass(275504391818178L);
        }
      }
      // No match anywhere produces a message listing owner, return type, name and parameter type
      // names; for example, two parameters come out as (p1, p2).
      StringBuffer buffer = new StringBuffer();
      buffer
          .append("NoSuchMethodException in ")
          .append(ownerType.getName())
          .append(' ')
          .append(returnType.getName())
          .append(' ')
          .append(methodName)
          .append('(');
      for (int i = 0; i < parameterCount; ) {
        buffer.append(parameterTypes[i].getName());
        if (++i < parameterCount) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method) stashCache;
  }

  // Decodes the stashed name of a slot once, using a key derived from the encoded value.
  private static int decodeIndex(long encoded) {
    // The slot index sits in bits 46 and up; bits 42 to 47 pick an offset, and the low 42 bits
    // carry six 7-bit key groups.
    int slot = (int) (encoded >>> 46);
    if (encodedNames[slot] != null) {
      return slot;
    }
    // A slot that is already resolved, or pre-filled like slot 1, needs no decoding.
    Object stashCache = resolvedCache[slot];
    if (!(stashCache instanceof String)) {
      return slot;
    }
    int force = 0;
    int offset =
        switch ((int) ((encoded >>> 42) & 63L)) {
          case 0 -> 8;
          case 1 -> 36;
          case 2 -> 18;
          case 3 -> 9;
          case 4 -> 43;
          case 5 -> 12;
          case 6 -> 5;
          case 7 -> 13;
          case 8 -> 57;
          case 9 -> 55;
          case 10 -> 62;
          case 11 -> 45;
          case 12 -> 60;
          case 13 -> 11;
          case 14 -> 58;
          case 15 -> 14;
          case 16 -> 33;
          case 17 -> 48;
          case 18 -> 0;
          case 19 -> 63;
          case 20 -> 7;
          case 21 -> 37;
          case 22 -> 51;
          case 23 -> 49;
          case 24 -> 28;
          case 25 -> 40;
          case 26 -> 35;
          case 27 -> 15;
          case 28 -> 2;
          case 29 -> 16;
          case 30 -> 20;
          case 31 -> 52;
          case 32 -> 54;
          case 33 -> 19;
          case 34 -> 25;
          case 35 -> 39;
          case 36 -> 27;
          case 37 -> 44;
          case 38 -> 6;
          case 39 -> 47;
          case 40 -> 46;
          case 41 -> 41;
          case 42 -> 26;
          case 43 -> 32;
          case 44 -> 1;
          case 45 -> 59;
          case 46 -> 56;
          case 47 -> 61;
          case 48 -> 22;
          case 49 -> 24;
          case 50 -> 42;
          case 51 -> 34;
          case 52 -> 23;
          case 53 -> 17;
          case 54 -> 50;
          case 55 -> 3;
          case 56 -> 10;
          case 57 -> 4;
          case 58 -> 21;
          case 59 -> 31;
          case 60 -> 30;
          case 61 -> 38;
          case 62 -> 53;
          default -> 29;
        };
    int mask = 0x7F;
    int width = 7;
    int depth = 6;
    // Groups are taken from most to least significant; each has the offset subtracted and wraps
    // into 0..127, so a group of 3 with offset 10 gives 3 - 10 + 128 = 121.
    int[] keystream = new int[depth];
    for (int i = 0; i < depth; i++) {
      int shiftAmount = (width * (depth - 1 - i));
      int value = (int) ((encoded >>> shiftAmount) & mask);
      keystream[i] = (int) (value - offset);
      if (keystream[i] < 0) keystream[i] += 0x80;
    }
    char[] chars = ((String) stashCache).toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int byteVal = keystream[index % keystream.length];
      // The key repeats every six characters, and a zero key value ends the decoding early,
      // leaving the remaining characters unchanged.
      if (byteVal == 0) break;
      chars[index] ^= byteVal;
    }
    encodedNames[slot] = new String(chars);
    return slot;
  }

  /**
   * Swaps the locale's decimal separator for a dot before parsing, so with a comma separator "1,5"
   * becomes "1.5" and sets 1.5.
   */
  @Override
  public void parseInput() {
    try {
      String num = this.getInputText();
      char actualSeparator =
          this.host.getModel().getNumberFormat().getDecimalFormatSymbols().getDecimalSeparator();
      num = num.replace(actualSeparator, '.');
      double newValue = Double.parseDouble(num);
      this.host.getModel().setValue(newValue);
    } catch (Exception e) {
    }
    // The active screen is cleared whether or not parsing succeeded.
    ModuleManager2.activeScreen = null;
  }

  /**
   * The unchecked cast to T lets a checked throwable leave without being declared; the
   * RuntimeException return type exists only so callers can write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Builds the call site once, stores it in cell 0, and passes both arguments through the site's
   * (int, long) String target; a linkage failure is stored too, so later calls rethrow it.
   */
  private static String linkedString(int spin, long seed) {
    CallSiteLinker linker = CallSiteLinker.cells.get(0);
    if (linker == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        linker =
            CallSiteLinker.keep(0, 
                CallSiteLinker.site(bootstrap, MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (java.lang.LinkageError error) {
        linker = CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) linker.get();
      return (String) callSite.getTarget().invokeExact(spin, seed);
    } catch (Throwable error) {
      throw CallSiteLinker.pass(error);
    }
  }

  /**
   * Looks up the bootstrap handle once and caches it in cell 1; a reflective failure is stored as
   * the matching linkage error.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinker linker = CallSiteLinker.cells.get(1);
    if (linker == null) {
      try {
        linker =
            CallSiteLinker.keep(1, 
                MethodHandles.lookup()
                    .findStatic(NumericReadout.class, "", bootstrapType()),
                null);
      } catch (java.lang.ReflectiveOperationException error) {
        linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      } catch (java.lang.LinkageError error) {
        linker = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linker.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
  }

  /**
   * Caches the handle to invokeLinked in cell 2 on the same pattern, so bootstrap can reuse it for
   * every site.
   */
  private static MethodHandle invokeLinkedHandle() {
    CallSiteLinker linker = CallSiteLinker.cells.get(2);
    if (linker == null) {
      try {
        linker =
            CallSiteLinker.keep(2, 
                MethodHandles.lookup()
                    .findStatic(NumericReadout.class, "", invokeLinkedType()),
                null);
      } catch (java.lang.ReflectiveOperationException error) {
        linker = CallSiteLinker.keep(2, null, CallSiteLinker.failure(error));
      } catch (java.lang.LinkageError error) {
        linker = CallSiteLinker.keep(2, null, error);
      }
    }
    return (MethodHandle) linker.get();
  }

  private static MethodType invokeLinkedType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[] {
          MethodHandles.Lookup.class,
          MutableCallSite.class,
          String.class,
          MethodType.class,
          Object[].class
        });
  }

  /**
   * Write-once holder for a value or the linkage error raised while producing it.
   */
  private static final class CallSiteLinker {
    /**
     * Index 0 holds the string call site, 1 the bootstrap handle, and 2 the invokeLinked handle.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final java.lang.LinkageError error;

    CallSiteLinker(Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first stored holder, so threads racing on one index all get the same
     * value or error back.
     */
    static CallSiteLinker keep(
        int index, Object value, java.lang.LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinker(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown again on every access, so a failed link keeps failing in the same
     * way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Treats arguments[2] as the expected MethodType; a non-CallSite result or a target of another
     * type is rejected, and checked failures are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (java.lang.Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
     * result through an identity handle of the class given in arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle filter = MethodHandles.identity((Class) arguments[2]);
        Object value = bootstrap.invokeWithArguments(arguments);
        return filter.invoke(value);
      } catch (java.lang.Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Returns a cause that is already a LinkageError unchanged; otherwise it picks
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, with
     * IncompatibleClassChangeError as the default.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
      if (error.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) error.getCause();
      }
      java.lang.LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof java.lang.IllegalAccessException) {
        linkage = new java.lang.IllegalAccessError(error.getMessage());
      }
      if (error instanceof java.lang.NoSuchMethodException) {
        linkage = new java.lang.NoSuchMethodError(error.getMessage());
      }
      if (error instanceof java.lang.NoSuchFieldException) {
        linkage = new java.lang.NoSuchFieldError(error.getMessage());
      }
      // The original cause, or the exception itself when it has none, is kept as the new error's
      // cause.
      linkage.initCause(error.getCause() == null ? error : error.getCause());
      return linkage;
    }

    /**
     * Same unchecked rethrow as sneakyThrow, used by linkedString to pass failures through
     * unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }

}
