/*
 * Keeps a compact text badge beside a target widget and resolves reflective members from packed
 * long keys through a small shared table. The constructor builds and attaches the badge.
 * updateDisplay copies the current title into it, updatePosition moves the panel when the target
 * moves, and computeTotal sums the weights of its applicable children. On the static side,
 * decodeIndex turns a key's top bits into a slot of lookupNames and lookupCache. resolveClass,
 * resolveField and resolveMethod then parse that slot's descriptor and replace its String
 * placeholder with the reflective object. createCallSite and resolveHandle bind those members as
 * method handles behind a MutableCallSite, while CallSiteLinker memoizes each of its five linked
 * slots, or the LinkageError that linking one produced.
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

public class Session<T extends ClickableWidget> extends Action {

    /**
     * Widget the panel follows; set once in the constructor and read on every updatePosition call.
     */
    private T target;
    /**
     * Target X and Y seen at the end of the last move; updatePosition compares against them to
     * skip work when nothing changed.
     */
    private double lastLeft;
    private double lastTop;

    /**
     * Host hook; setHost also copies its o() value into this action's weight, so it must be
     * non-null.
     */
    private BaseHook host;

    /**
     * The initial value is produced through call site slot 0, so the first instance links that
     * slot as part of field initialization.
     */
    private String title = decodeString(1284, 336787678723188L);

    /**
     * Per slot, the descriptor string that decodeIndex writes once; a non-null entry means the
     * slot needs no further decoding.
     */
    private static final String lookupNames[] = new String[5];
    /**
     * Per slot, either a String placeholder meaning "not resolved yet" or the cached Class, Field
     * or Method; every resolver tests instanceof String to tell the two apart.
     */
    private static final Object lookupCache[] = new Object[5];

    private static int mode;

    static {
        // The table must be filled before any resolver runs, because the resolvers index straight
        // into both arrays.
        initLookupTable();
        if (getMode() != 0) {
            setMode(18);
        }
    }

    /**
     * Hands back the same exception so callers can write "throw unwrap(ex)" and rethrow it
     * unchanged.
     */
    private static HookException unwrap(HookException ex) {
          return ex;
    }

    /**
     * The descriptor is holder key, field name and type key, separated by '\b', with keys in base
     * 36; for example "1a\bcount\b2b" gives holder key 46, name "count" and type key 83. The
     * search checks declared fields, then each interface tree, then the superclass, and caches the
     * first match in the slot.
     */
    private static Field resolveField(long encoded) {
          int index = decodeIndex(encoded);
          Object cached = lookupCache[index];
          if (cached instanceof String) {
              String info = lookupNames[index];
              int colon1 = info.indexOf('\b');
              Class holderClass = resolveClass(Long.parseLong(info.substring(0, colon1), 36));
              // Steps past the first separator so the name starts at the right character.
              colon1++;
              int colon2 = info.indexOf('\b', colon1);
              String fieldName = info.substring(colon1, colon2);
              colon2++;
              Class fieldType = resolveClass(Long.parseLong(info.substring(colon2), 36));

              Class current = holderClass;
              while (true) {
                  Field f = findDeclaredField(current, fieldName, fieldType);
                  if (f != null) {
                      lookupCache[index] = f;
                      return f;
                  }
                  Class[] ifaces = current.getInterfaces();
                  // Interfaces are searched depth-first, each before its own superinterfaces,
                  // before moving up one class.
                  if (ifaces != null) {
                      for (int i = 0; i < ifaces.length; i++) {
                          f = findInheritedField(ifaces[i], fieldName, fieldType);
                          if (f != null) {
                              lookupCache[index] = f;
                              return f;
                          }
                      }
                  }
                  // Reaching Object with no match ends the search with a RuntimeException that
                  // names the holder, the type and the field.
                  if (current.getName().equals("java.lang.Object")) {
                      StringBuffer sb = new StringBuffer();
                      sb.append("NoSuchFieldException in ").append(holderClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                      throw new RuntimeException(sb.toString());
                  }
                  current = current.getSuperclass();
                  // A null superclass comes from an interface or primitive holder; the walk then
                  // continues from the class at a fixed key.
                  if (current == null) {
                      current = resolveClass(280482638876766L);
                  }
              }
          } else {
              return (Field) cached;
          }
      }

    /**
     * Linking target for the call sites built by createCallSite. The final argument is the packed
     * member key; the resolved handle is installed on the site so later calls skip resolution, and
     * it is then invoked once with the full argument array for this first call.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, MethodType methodType, Object[] args) {
          try {
              long encoded = ((Long) args[args.length - 1]).longValue();
              MethodHandle handle = resolveHandle(lookup, callSite, methodName, methodType, encoded);
              // explicitCastArguments adapts the handle's exact types to the site's declared type;
              // setTarget rejects any handle whose type differs from the site's.
              callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
              return handle.asSpreader(Object[].class, args.length).invoke(args);
          } catch (Throwable t) {
              // Throwables, checked ones included, propagate unchanged instead of being wrapped.
              throw rethrow(t);
          }
      }

    /**
     * Wires the action to its target and builds its single badge. setHost runs first because it
     * sets the weight that computeTotal-style sums read from entries.
     */
    public Session(T target) {
        this.setHost(Palette.z);
        this.getHeader().setActive(false);
        this.getHeader().setLabel(decodeLabel(1285, 336787678723188L));

        this.target = target;

        // Disables ctrl activation, pins the action, and turns off progress and time printing
        // before the badge is attached.
        this.setCtrlActivation(false);
        this.setPinned(true);
        this.setPrintProgress(false);
        this.setPrintTime(false, false);
        // The badge starts with the current title and is given 0.7 as its final constructor
        // argument; updateDisplay later casts getWidget() to TextBadge, matching this type.
        TextBadge ci = new CompactItem(this, this, decodeName(1286, 336787678723188L), title, 0.7);
        // Clearing before adding leaves ResetOnFinish as the spinner's only listener.
        ci.getSpinner().getListeners().clear();
        ci.getSpinner().addListener(new ResetOnFinish(this));
        this.attachWidget(ci);
    }

    /**
     * The first character of the site name selects the handle kind: 'ú' instance getter, 'k'
     * instance setter, 'í' static getter, 'Q' static setter, 'A' virtual method, 'o' static
     * method, and any other character a special (non-virtual) call. The member itself comes from
     * the packed key.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup callerLookup, MutableCallSite callSite, String methodName, MethodType methodType, long encoded) {
          char opCode = methodName.charAt(0);
          MethodHandle mh = null;
          Method method = null;
          Field field = null;
          try {
              if (opCode == 'ú' || opCode == 'k' || opCode == 'í' || opCode == 'Q') {
                  field = resolveField(encoded);
                  Class holderClass = field.getDeclaringClass();
                  String fieldName = field.getName();
                  Class fieldType = field.getType();
                  if (opCode == 'ú') {
                      mh = callerLookup.findGetter(holderClass, fieldName, fieldType);
                  } else if (opCode == 'k') {
                      mh = callerLookup.findSetter(holderClass, fieldName, fieldType);
                  } else if (opCode == 'í') {
                      mh = callerLookup.findStaticGetter(holderClass, fieldName, fieldType);
                  } else {
                      mh = callerLookup.findStaticSetter(holderClass, fieldName, fieldType);
                  }
              } else {
                  method = resolveMethod(encoded);
                  Class holderClass = method.getDeclaringClass();
                  String methodAlias = method.getName();
                  // The signature is rebuilt from the resolved Method so the lookup finds exactly
                  // that overload, not a similar one.
                  MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                  if (opCode == 'A') {
                      mh = callerLookup.findVirtual(holderClass, methodAlias, signature);
                  } else if (opCode == 'o') {
                      mh = callerLookup.findStatic(holderClass, methodAlias, signature);
                  } else {
                      // findSpecial uses holderClass as the special caller, so the caller's lookup
                      // must pass the access checks for that class.
                      mh = callerLookup.findSpecial(holderClass, methodAlias, signature, holderClass);
                  }
              }
              // The site type carries the packed key as a trailing long, so a matching ignored
              // parameter is appended. For example, a getter (Holder)Type becomes
              // (Holder,long)Type for a site of two parameters.
              return MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
          } catch (Exception cause) {
              StringBuilder sb = new StringBuilder();
              // The message lists the exception class, whichever member was resolved before the
              // failure (or " null "), and the cause.
              sb.append(cause.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(cause.toString());
              throw new RuntimeException(sb.toString());
          }
      }

    /**
     * The descriptor is holder key, name, then each parameter key and finally the return key, each
     * followed by '\b'. For "a\bsize\bb\bc\b" there are two separators after the name, which gives
     * one parameter (key 11) and a return type (key 12). The search checks declared methods up the
     * superclass chain, then interface trees.
     */
    private static Method resolveMethod(long encoded) {
          int index = decodeIndex(encoded);
          Object cached = lookupCache[index];
          if (cached instanceof String) {
              String info = lookupNames[index];
              int colon1 = info.indexOf('\b');
              Class holderClass = resolveClass(Long.parseLong(info.substring(0, colon1), 36));
              colon1++;
              int colon2 = info.indexOf('\b', colon1);
              String methodName = info.substring(colon1, colon2);
              // Counts the separators after the name, which equals the number of type tokens,
              // since each token ends with '\b'.
              int count = -1;
              int pos = colon2;
              do {
                  count++;
                  pos++;
              } while ((pos = info.indexOf('\b', pos)) > -1);
              Class returnType = null;
              // The last token is the return type, so the parameter array is one shorter than the
              // token count.
              Class paramTypes[] = new Class[--count];
              pos = colon2 + 1;
              for (int i = 0; i <= count; i++) {
                  int next = info.indexOf('\b', pos);
                  // Each token passes through returnType, and only the final one stays there; the
                  // earlier ones are also copied into paramTypes.
                  returnType = resolveClass(Long.parseLong(info.substring(pos, next), 36));
                  if (i < count) {
                      paramTypes[i] = returnType;
                  }
                  pos = next + 1;
              }
              Class current = holderClass;
              // First pass: declared methods only, walking superclasses up to Object.
              while (true) {
                  Method m = findDeclaredMethod(current, methodName, returnType, count, paramTypes);
                  if (m != null) {
                      lookupCache[index] = m;
                      return m;
                  }
                  if (current.getName().equals("java.lang.Object")) {
                      break;
                  }
                  current = current.getSuperclass();
                  if (current == null) {
                      resolveClass(280482638876766L);
                      break;
                  }
              }
              // Second pass: restarts at the holder and searches the interface trees of every
              // class in its chain.
              current = holderClass;
              while (true) {
                  Class[] ifaces = current.getInterfaces();
                  if (ifaces != null) {
                      for (int i = 0; i < ifaces.length; i++) {
                          Method m = findInheritedMethod(ifaces[i], methodName, returnType, count, paramTypes);
                          if (m != null) {
                              lookupCache[index] = m;
                              return m;
                          }
                      }
                  }
                  if (current.getName().equals("java.lang.Object")) {
                      break;
                  }
                  current = current.getSuperclass();
                  if (current == null) {
                      current = resolveClass(280482638876766L);
                  }
              }
              StringBuffer sb = new StringBuffer();
              // The message shows the full expected signature, with parameter names separated by
              // ", ".
              sb.append("NoSuchMethodException in ").append(holderClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
              int j = 0;
              while (j < count) {
                  sb.append(paramTypes[j].getName());
                  if (++j < count) {
                      sb.append(", ");
                  }
              }
              sb.append(')');
              throw new RuntimeException(sb.toString());
          } else {
              return (Method) cached;
          }
      }

    /**
     * Stopping this action needs no teardown, so the override is intentionally empty.
     */
    @Override
    public void onStop() {

    }

    /**
     * Checks cx's own declared methods, then recurses depth-first into its superinterfaces and
     * returns the first exact match, or null.
     */
    private static Method findInheritedMethod(Class cx, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
          Method m = findDeclaredMethod(cx, methodName, returnType, paramCount, paramTypes);
          if (m != null) {
              return m;
          } else {
              Class ifaces[] = cx.getInterfaces();
              if (ifaces != null) {
                  for (int i = 0; i < ifaces.length; i++) {
                      m = findInheritedMethod(ifaces[i], methodName, returnType, paramCount, paramTypes);
                      if (m != null) {
                          return m;
                      }
                  }
              }
              return null;
          }
      }

    public void setHost(BaseHook host) {
        this.host = host;
        setWeight(host.o());
    }

    /**
     * Returns the field as it stands; setTitle changes it and updateDisplay pushes it to the
     * badge.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Slot index = the top 18 bits (value >>> 46), which must be below 5. The first time a String
     * slot is used, bits 42 to 47 pick a value from the switch table. Each of six 7-bit groups
     * from the low 42 bits has that value subtracted mod 128; a group of 5 minus a picked value of
     * 10 gives -5, which wraps to 123. The cached string's characters are XORed with these six
     * masks in turn.
     */
    private static int decodeIndex(long value) {
          int index = (int) (value >>> 46);
          // An already decoded name, such as the preset slot 1, needs no work.
          if (lookupNames[index] != null) {
              return index;
          } else {
              Object entry = lookupCache[index];
              // A slot already resolved to a reflective object no longer carries text to decode.
              if (!(entry instanceof String)) {
                  return index;
              } else {
                  int k0 = 0;
                  switch ((int) (value >>> 42 & 63L)) {
                      case 0:
                          k0 = 57;
                          break;
                      case 1:
                          k0 = 10;
                          break;
                      case 2:
                          k0 = 7;
                          break;
                      case 3:
                          k0 = 26;
                          break;
                      case 4:
                          k0 = 18;
                          break;
                      case 5:
                          k0 = 15;
                          break;
                      case 6:
                          k0 = 25;
                          break;
                      case 7:
                          k0 = 2;
                          break;
                      case 8:
                          k0 = 21;
                          break;
                      case 9:
                          k0 = 11;
                          break;
                      case 10:
                          k0 = 14;
                          break;
                      case 11:
                          k0 = 46;
                          break;
                      case 12:
                          k0 = 62;
                          break;
                      case 13:
                          k0 = 52;
                          break;
                      case 14:
                          k0 = 36;
                          break;
                      case 15:
                          k0 = 16;
                          break;
                      case 16:
                          k0 = 20;
                          break;
                      case 17:
                          k0 = 19;
                          break;
                      case 18:
                          k0 = 28;
                          break;
                      case 19:
                          k0 = 13;
                          break;
                      case 20:
                          k0 = 53;
                          break;
                      case 21:
                          k0 = 60;
                          break;
                      case 22:
                          k0 = 49;
                          break;
                      case 23:
                          k0 = 33;
                          break;
                      case 24:
                          k0 = 54;
                          break;
                      case 25:
                          k0 = 22;
                          break;
                      case 26:
                          k0 = 35;
                          break;
                      case 27:
                          k0 = 1;
                          break;
                      case 28:
                          k0 = 24;
                          break;
                      case 29:
                          k0 = 56;
                          break;
                      case 30:
                          k0 = 6;
                          break;
                      case 31:
                          k0 = 37;
                          break;
                      case 32:
                          k0 = 43;
                          break;
                      case 33:
                          k0 = 4;
                          break;
                      case 34:
                          k0 = 45;
                          break;
                      case 35:
                          k0 = 0;
                          break;
                      case 36:
                          k0 = 23;
                          break;
                      case 37:
                          k0 = 29;
                          break;
                      case 38:
                          k0 = 32;
                          break;
                      case 39:
                          k0 = 63;
                          break;
                      case 40:
                          k0 = 47;
                          break;
                      case 41:
                          k0 = 30;
                          break;
                      case 42:
                          k0 = 55;
                          break;
                      case 43:
                          k0 = 5;
                          break;
                      case 44:
                          k0 = 41;
                          break;
                      case 45:
                          k0 = 8;
                          break;
                      case 46:
                          k0 = 51;
                          break;
                      case 47:
                          k0 = 59;
                          break;
                      case 48:
                          k0 = 42;
                          break;
                      case 49:
                          k0 = 17;
                          break;
                      case 50:
                          k0 = 9;
                          break;
                      case 51:
                          k0 = 50;
                          break;
                      case 52:
                          k0 = 58;
                          break;
                      case 53:
                          k0 = 40;
                          break;
                      case 54:
                          k0 = 12;
                          break;
                      case 55:
                          k0 = 61;
                          break;
                      case 56:
                          k0 = 44;
                          break;
                      case 57:
                          k0 = 27;
                          break;
                      case 58:
                          k0 = 3;
                          break;
                      case 59:
                          k0 = 38;
                          break;
                      case 60:
                          k0 = 34;
                          break;
                      case 61:
                          k0 = 48;
                          break;
                      case 62:
                          k0 = 31;
                          break;
                      default:
                          k0 = 39;
                          break;
                  }
                  int keyXor = k0;
                  int mixing[] = new int[6];
                  for (int k = 0; k < 6; k++) {
                      int b = (int) (value >>> 7 * (5 - k) & 127L) - keyXor;
                      if (b < 0) {
                          b += 128;
                      }
                      mixing[k] = b;
                  }
                  char text[] = ((String) entry).toCharArray();
                  for (int i = 0; i < text.length; i++) {
                      int k = mixing[i % mixing.length];
                      // A zero mask stops the XOR loop, leaving the remaining characters as
                      // stored.
                      if (k == 0) {
                          break;
                      }
                      text[i] = (char) (text[i] ^ k);
                  }
                  // Stored so later lookups of this slot return at the first check.
                  lookupNames[index] = new String(text);
                  return index;
              }
          }
      }

    public T getTarget() {
        return target;
    }

    /**
     * Writes to the badge only when its text differs from the title, ignoring case, then always
     * calls refresh(). HookException is rethrown as is.
     */
    @Override
    public void updateDisplay() {
        TextBadge i = (TextBadge) this.getWidget();

        try {
            if (!i.getText().equalsIgnoreCase(this.getTitle())) {
                i.setText(this.getTitle());
            }
        } catch (HookException ex) {
            throw unwrap(ex);
        }

        refresh();
    }

    /**
     * Loads the class named in lookupNames on first use and caches it. Slot 1 is preset to
     * int.class, which Class.forName cannot load, so it is returned straight from the cache.
     */
    private static Class resolveClass(long encoded) {
          Class resolved = null;
          int index = decodeIndex(encoded);
          Object cached = lookupCache[index];
          try {
              if (cached instanceof String) {
                  resolved = Class.forName(lookupNames[index]);
                  lookupCache[index] = resolved;
                  return resolved;
              }
          } catch (Exception cause) {
              // Only the cause's toString survives; its stack is not attached.
              throw new RuntimeException(cause.toString());
          }
          return (Class) cached;
      }

    /**
     * Matches the name, the exact return class and each exact parameter class by identity among
     * this class's own declared methods (any access); it returns the first hit or null.
     */
    private static Method findDeclaredMethod(Class holderClass, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
          Method[] methods = holderClass.getDeclaredMethods();
          for (Method method : methods) {
              if (!method.getName().equals(methodName)) {
                  continue;
              }
              if (method.getReturnType() != returnType) {
                  continue;
              }
              Class[] params = method.getParameterTypes();
              if (params.length != paramCount) {
                  continue;
              }
              boolean match = true;
              for (int i = 0; i < paramCount; i++) {
                  if (params[i] != paramTypes[i]) {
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

    @Override
    public double computeTotal() {
        double s = 0.0d;

        for (ActionEntry a : this.getChildren()) {
            try {
                if (!a.isApplicable()) {
                    continue;
                }
            } catch (HookException ex) {
                throw unwrap(ex);
            }
            s += a.getWeight();
        }

        return s;
    }

    /**
     * Returns the first declared field of this class with the given name and exact type, or null;
     * inherited fields are not checked here.
     */
    private static Field findDeclaredField(Class holderClass, String fieldName, Class fieldType) {
          Field[] fields = holderClass.getDeclaredFields();
          for (Field field : fields) {
              if (!field.getName().equals(fieldName)) {
                  continue;
              }
              if (field.getType() != fieldType) {
                  continue;
              }
              return field;
          }
          return null;
      }

    public void setTitle(String title) { this.title = title; }

    /**
     * Repositions the panel only when the target's X or Y changed since the last call.
     */
    public void updatePosition() {
        try {
            if (target.getX() == lastLeft && target.getY() == lastTop) {
                return;
            }
        } catch (HookException ex) {
            throw unwrap(ex);
        }

        double newTop = target.getY();

        ScrollPanel rw = target.getParentPanel();
        // When the parent panel is expanded, the top is clamped between rw.getTop() plus the
        // scroll bar size and rw.getTop() plus rw.getWidth() minus the target size. With top 100,
        // width 200, size 20 and bar 10, a Y of 300 becomes 280. If the lower bound exceeds the
        // upper, the lower bound wins.
        if (rw.isExpanded()) {
            newTop = Math.max(Math.min(newTop, (rw.getTop() + rw.getWidth()) - target.getSize()),
                rw.getTop() + rw.getScrollBar().getSize());
        }

        try {
            // If placing the panel after the target would pass the scaled screen height, it is
            // placed before it instead. For X 400, height 50, panel 100 and screen 500, 550 > 500,
            // so the panel moves to 313.
            if (target.getX() + target.getHeight() + getPanelHeight() > GameClient.getResolution().getScaledHeight()) {
                this.moveTo(target.getX() - getPanelHeight() + 13.0, newTop);
            } else {
                this.moveTo(target.getX() + target.getHeight() - 13.0, newTop);
            }
        } catch (HookException ex) {
            throw unwrap(ex);
        }

        // Records the target's position, not the panel's, so the early-return check compares like
        // with like.
        this.lastLeft = target.getX();
        this.lastTop = target.getY();
    }

    /**
     * The initial target collects every call argument into an Object[] and prepends the lookup,
     * the site, the name and the type for the invoker handle. The first call therefore resolves
     * the member and rebinds the site.
     */
    private static CallSite createCallSite(MethodHandles.Lookup callerLookup, String methodName, MethodType methodType) {
          MutableCallSite callSite = new MutableCallSite(methodType);
          try {
              MethodHandle binder = MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0,
                      callerLookup, callSite, methodName, methodType);
              binder = MethodHandles.explicitCastArguments(binder, methodType);
              callSite.setTarget(binder);
              return callSite;
          } catch (Exception err) {
              throw new RuntimeException("" + " : " + methodName + " : " + methodType.toString(), err);
          }
      }

    public BaseHook getHost() {
        return this.host;
    }

    /**
     * The unchecked generic cast lets any Throwable, checked ones included, escape without
     * wrapping. It never returns; the return type only allows "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
          throw (T) throwable;
      }

    /**
     * Links call site slot 0 once and reuses it. If linking fails, the stored LinkageError is
     * thrown again on every call. invokeExact needs the exact (int,long)String shape, hence the
     * String cast.
     */
    private static String decodeString(int key, long encoded) {
          CallSiteLinker linked = CallSiteLinker.cells.get(0);
          if (linked == null) {
              try {
                  linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
              } catch (LinkageError err) {
                  linked = CallSiteLinker.keep(0, null, err);
              }
          }
          try {
              return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encoded);
          } catch (Throwable t) {
              throw CallSiteLinker.pass(t);
          }
      }

    /**
     * Memoizes in slot 1 the static handle of bootstrap shape; reflective failures are converted
     * to the matching LinkageError and cached too.
     */
    private static MethodHandle bootstrapHandle() {
          CallSiteLinker linked = CallSiteLinker.cells.get(1);
          if (linked == null) {
              try {
                  linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(Session.class, "", bootstrapType()), null);
              } catch (ReflectiveOperationException nsm) {
                  linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(nsm));
              } catch (LinkageError err) {
                  linked = CallSiteLinker.keep(1, null, err);
              }
          }
          return (MethodHandle) linked.get();
      }

    /**
     * Standard bootstrap shape, (Lookup, String, MethodType)CallSite, which site() invokes with
     * the same three arguments.
     */
    private static MethodType bootstrapType() {
          Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
          return MethodType.methodType(CallSite.class, params);
      }

    /**
     * Shape shared by the three string call sites: an int key and a long value returning String.
     */
    private static MethodType stringType() {
          Class<?>[] params = new Class<?>[] { int.class, long.class };
          return MethodType.methodType(String.class, params);
      }

    /**
     * Same pattern as decodeString, but with its own slot 2, so each call site links
     * independently.
     */
    private static String decodeLabel(int key, long encoded) {
          CallSiteLinker linked = CallSiteLinker.cells.get(2);
          if (linked == null) {
              try {
                  linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
              } catch (LinkageError err) {
                  linked = CallSiteLinker.keep(2, null, err);
              }
          }
          try {
              return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encoded);
          } catch (Throwable t) {
              throw CallSiteLinker.pass(t);
          }
      }

    /**
     * Same pattern again, on slot 3.
     */
    private static String decodeName(int key, long encoded) {
          CallSiteLinker linked = CallSiteLinker.cells.get(3);
          if (linked == null) {
              try {
                  linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
              } catch (LinkageError err) {
                  linked = CallSiteLinker.keep(3, null, err);
              }
          }
          try {
              return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encoded);
          } catch (Throwable t) {
              throw CallSiteLinker.pass(t);
          }
      }

    /**
     * Memoizes in slot 4 the static handle whose type matches invokeLinked's parameter list.
     */
    private static MethodHandle invokerHandle() {
          CallSiteLinker linked = CallSiteLinker.cells.get(4);
          if (linked == null) {
              try {
                  linked = CallSiteLinker.keep(4, MethodHandles.lookup().findStatic(Session.class, "", invokeType()), null);
              } catch (ReflectiveOperationException nsm) {
                  linked = CallSiteLinker.keep(4, null, CallSiteLinker.failure(nsm));
              } catch (LinkageError err) {
                  linked = CallSiteLinker.keep(4, null, err);
              }
          }
          return (MethodHandle) linked.get();
      }

    private static MethodType invokeType() {
          Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
          return MethodType.methodType(Object.class, params);
      }

    public static int getMode() { return mode; }

    public static void setMode(int v) { mode = v; }

    /**
     * Slot 1 is preset as resolved; the others hold String placeholders, which the resolvers treat
     * as not yet resolved.
     */
    private static void initLookupTable() {
          lookupCache[0] = "";
          lookupCache[1] = int.class;
          lookupNames[1] = "java/lang/Integer";
          lookupCache[2] = "";
          lookupCache[3] = "";
          lookupCache[4] = "";
      }

    /**
     * Returns 102 while mode is 0, and 0 otherwise.
     */
    public static int probeMode() {
          int mode = getMode();
          try {
              if (mode == 0) {
                  return 102;
              }
              return 0;
          } catch (HookException ex) {
              throw unwrap(ex);
          }
      }

    /**
     * Same depth-first interface search as findInheritedMethod, for a field with an exact name and
     * type.
     */
    private static Field findInheritedField(Class ownerClass, String fieldName, Class fieldType) {
          Field result = findDeclaredField(ownerClass, fieldName, fieldType);
          if (result != null) {
              return result;
          } else {
              Class[] ifaces = ownerClass.getInterfaces();
              if (ifaces != null) {
                  for (int i = 0; i < ifaces.length; i++) {
                      result = findInheritedField(ifaces[i], fieldName, fieldType);
                      if (result != null) {
                          return result;
                      }
                  }
              }
              return null;
          }
      }

    /**
     * Holds, per slot, either a linked value or the LinkageError from linking it. The five cells
     * are written at most once through compareAndSet, so concurrent first calls settle on one
     * result.
     */
    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static CallSiteLinker keep(int i, Object v, LinkageError e) {
            // Only the first writer stores anything; reading the cell back makes any thread that
            // lost the race use the winner's entry.
            cells.compareAndSet(i, null, new CallSiteLinker(v, e));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is rethrown on every access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and insists on a CallSite whose target
         * type equals args[2]. Errors pass through, and any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two arguments with a Lookup first; its result is
         * converted to the class in args[2] through an identity handle, and any mismatch surfaces
         * as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as is; otherwise the later instanceof checks override the default
         * IncompatibleClassChangeError, and the original cause (or the exception itself) is
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException nsm) {
            if (nsm.getCause() instanceof LinkageError) {
                return (LinkageError) nsm.getCause();
            }
            LinkageError er = new IncompatibleClassChangeError(nsm.getMessage());
            if (nsm instanceof IllegalAccessException) {
                er = new IllegalAccessError(nsm.getMessage());
            }
            if (nsm instanceof NoSuchMethodException) {
                er = new NoSuchMethodError(nsm.getMessage());
            }
            if (nsm instanceof NoSuchFieldException) {
                er = new NoSuchFieldError(nsm.getMessage());
            }
            er.initCause(nsm.getCause() == null ? nsm : nsm.getCause());
            return er;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, for use inside this class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
