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

public class EntityEsp2 extends Module {
  private final HsbColorSetting playerColor;
  private final BooleanSetting boatEnabled;
  private final BooleanSetting mobEnabled;
  private final BooleanSetting playerEnabled;
  private static final String[] decodedStrings;
  private final HsbColorSetting enemyColor;
  private final HsbColorSetting boatColor;
  private final HsbColorSetting itemColor;
  private final BooleanSetting itemEnabled;
  private final BooleanSetting fancyBoxEnabled = BooleanSetting.create(this, stringSite0(1054, 339348233636084L), true, stringSite1(1055, 339348233636084L));
  private final HsbColorSetting pickupColor;
  private final CameraState renderHook;
  private final HsbColorSetting mobColor;
  private final BooleanSetting enemyEnabled;
  private final HsbColorSetting vehicleColor;
  private final BooleanSetting chestEnabled;
  private final BooleanSetting pickupEnabled;
  private final BooleanSetting vehicleEnabled;
  private final HsbColorSetting chestColor;
  private static final Object[] linkedCache;

  public EntityEsp2() {
    super(Strings.get(1053), 3465010, ModuleCategory.swatchM);
    this.playerEnabled = BooleanSetting.create(this, stringSite2(1056, 339348233636084L), true);
    this.enemyEnabled = BooleanSetting.create(this, stringSite3(1057, 339348233636084L), true);
    this.chestEnabled = BooleanSetting.create(this, stringSite4(1058, 339348233636084L), false);
    this.itemEnabled = BooleanSetting.create(this, stringSite5(1059, 339348233636084L), false);
    this.vehicleEnabled = BooleanSetting.create(this, stringSite6(1060, 339348233636084L), false);
    this.mobEnabled = BooleanSetting.create(this, stringSite7(1061, 339348233636084L), false);
    this.boatEnabled = BooleanSetting.create(this, stringSite8(1062, 339348233636084L), false);
    this.pickupEnabled = BooleanSetting.create(this, stringSite9(1063, 339348233636084L), false);
    this.playerColor = HsbColorSetting.fromColor(
        this,
        stringSite10(1064, 339348233636084L),
        new Color(1, 255, 146, 100));
    this.enemyColor = HsbColorSetting.fromColor(this, stringSite11(1065, 339348233636084L), new Color(255, 0, 0, 100));
    this.chestColor = HsbColorSetting.fromColor(
        this,
        stringSite12(1066, 339348233636084L),
        new Color(126, 21, 156, 100));
    this.itemColor = HsbColorSetting.fromColor(
        this,
        stringSite13(1067, 339348233636084L),
        new Color(138, 138, 138, 255));
    this.vehicleColor = HsbColorSetting.fromColor(
        this,
        stringSite14(1068, 339348233636084L),
        new Color(90, 90, 90, 255));
    this.mobColor = HsbColorSetting.fromColor(
        this,
        stringSite15(1069, 339348233636084L),
        new Color(1, 20, 200, 100));
    this.boatColor = HsbColorSetting.fromColor(
        this,
        stringSite16(1070, 339348233636084L),
        new Color(70, 200, 200, 100));
    this.pickupColor = HsbColorSetting.fromColor(
        this,
        stringSite17(1071, 339348233636084L),
        new Color(255, 255, 255, 100));
    this.playerEnabled.addChildren(this.playerColor);
    this.enemyEnabled.addChildren(this.enemyColor);
    this.chestEnabled.addChildren(this.chestColor);
    this.itemEnabled.addChildren(this.itemColor);
    this.vehicleEnabled.addChildren(this.vehicleColor);
    this.mobEnabled.addChildren(this.mobColor);
    this.boatEnabled.addChildren(this.boatColor);
    this.pickupEnabled.addChildren(this.pickupColor);
    this.addSettings(this.fancyBoxEnabled,
        this.playerEnabled,
        this.playerColor,
        this.enemyEnabled,
        this.enemyColor,
        this.chestEnabled,
        this.chestColor,
        this.itemEnabled,
        this.itemColor,
        this.vehicleEnabled,
        this.vehicleColor,
        this.mobEnabled,
        this.mobColor,
        this.boatEnabled,
        this.boatColor);
    if (Config3.getCachedValue() >= 23) {
      this.addSettings(new ConfigItem[] { this.pickupEnabled, this.pickupColor });
    }

    this.renderHook = Settings.getValueHolder();
  }

  @MethodHint
  public void render(final RenderEvent2 rendev) {
    BoxRenderer.pushGlState();
    Settings.getCamera().setup(1.0);
    GLColor.getScaledWidth();
    GL11.glEnable(3042);
    GL11.glBlendFunc(770, 771);
    GL11.glLineWidth(1.5f);
    GL11.glDisable(3553);
    GL11.glEnable(2848);
    GL11.glDisable(2929);
    GL11.glDepthMask(false);
    final double cx = CameraState.getDistance();
    final double cy = CameraState.getLastYaw();
    final double cz = CameraState.getLastPitch();
    for (final Object obj : Settings.getWorld().getEntities()) {
      Color color = null;
      StateHolder rbb = null;
      try {
        if ((!this.playerEnabled.getCurrent() && !this.enemyEnabled.getCurrent()) || !Constants.playerClass.isInstance(obj)) {
          try {
            if (this.chestEnabled.getCurrent() && Constants.chestClass.isInstance(obj)) {
              color = this.chestColor.toDisplayColor();
              rbb = new ScaledValue(obj);
            } else if (this.itemEnabled.getCurrent() && Constants.itemClass.isInstance(obj)) {
              color = this.itemColor.toDisplayColor();
            } else if (this.vehicleEnabled.getCurrent() && Constants.vehicleClass.isInstance(obj)) {
              color = this.vehicleColor.toDisplayColor();
            } else if (this.boatEnabled.getCurrent() && Constants.boatClass.equals(obj.getClass())) {
              color = this.boatColor.toDisplayColor();
            } else if (this.mobEnabled.getCurrent() && Constants.mobClass.equals(obj.getClass())) {
              color = this.mobColor.toDisplayColor();
            } else if (Config3.getCachedValue() >= 23
                && this.pickupEnabled.getCurrent()
                && Constants.pickupClass.isInstance(obj)) {
              color = this.pickupColor.toDisplayColor();
            }
          } catch (final RenderException rendevc) {
            throw unwrap(rendevc);
          }
        } else {
          final StateProbe se = new StateProbe(obj);
          final int state = se.getState();
          try {
            if (this.playerEnabled.getCurrent() && state == 0) {
              color = this.playerColor.toDisplayColor();
              rbb = se;
            }
          } catch (final RenderException rendevc) {
            throw unwrap(rendevc);
          }
          try {
            if (this.enemyEnabled.getCurrent() && state == 1) {
              color = this.enemyColor.toDisplayColor();
              rbb = se;
            }
          } catch (final RenderException rendevc) {
            throw unwrap(rendevc);
          }
        }
      } catch (final RenderException rendevc) {
        throw unwrap(rendevc);
      }
      try {
        if (color == null) {
          continue;
        }
      } catch (final RenderException rendevc) {
        throw unwrap(rendevc);
      }
      if (rbb == null) {
        rbb = new StateHolder(obj);
      }
      final Color lineColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
      BoundingBox2 vec3;
      if (rbb instanceof StateProbe) {
        final StateProbe cp = (StateProbe) rbb;
        if (this.fancyBoxEnabled.getCurrent()) {
          vec3 = new ColoredBox2(rbb.getHeight(), rbb.getDepth(), rbb.getWidth(), -1, lineColor, cp.getMinX());
        } else {
          vec3 = new BoundingBox2(rbb.getHeight(), rbb.getDepth(), rbb.getWidth(), -1, lineColor);
        }
      } else if (rbb instanceof ScaledValue) {
        final ScaledValue cb = (ScaledValue) rbb;
        vec3 = new ColoredBox2(
            rbb.getHeight(),
            rbb.getDepth(),
            rbb.getWidth(),
            -1,
            lineColor,
            cb.getScaleX());
      } else {
        vec3 = new BoundingBox2(rbb.getHeight(), rbb.getDepth(), rbb.getWidth(), -1, lineColor);
      }
      BoxRenderer.drawBoxFaces(cx, cy, cz, vec3);
    }
    GL11.glDepthMask(true);
    GL11.glEnable(2929);
    GL11.glEnable(3553);
    GL11.glDisable(2848);
    GL11.glDisable(3042);
    GLColor.getScaledHeight();
    Settings.getCamera().teardown(1.0);
    BoxRenderer.popGlState();
  }

  private static RenderException unwrap(final RenderException rendev) {
    return rendev;
  }

  static {
    linkedCache = new Object[5];
    decodedStrings = new String[5];
    initConstants();
  }

  private static void initConstants() {
    linkedCache[0] = "";
    linkedCache[1] = Integer.TYPE;
    decodedStrings[1] = "java/lang/Integer";
    linkedCache[2] = "";
    linkedCache[3] = "";
    linkedCache[4] = "";
  }

  // Decodes the XOR-masked cache entry selected by the key and returns its index.
  private static int decodeName(final long l) {
    final int i = (int) (l >>> 46);
    if (EntityEsp2.decodedStrings[i] != null) {
      return i;
    }
    final Object obj = EntityEsp2.linkedCache[i];
    if (!(obj instanceof String)) {
      return i;
    }
    int j = 0;
    switch ((int) (l >>> 42 & 0x3FL)) {
        case 0:
            j = 27;
            break;
        case 1:
            j = 31;
            break;
        case 2:
            j = 62;
            break;
        case 3:
            j = 29;
            break;
        case 4:
            j = 4;
            break;
        case 5:
            j = 58;
            break;
        case 6:
            j = 6;
            break;
        case 7:
            j = 28;
            break;
        case 8:
            j = 24;
            break;
        case 9:
            j = 17;
            break;
        case 10:
            j = 9;
            break;
        case 11:
            j = 63;
            break;
        case 12:
            j = 18;
            break;
        case 13:
            j = 57;
            break;
        case 14:
            j = 56;
            break;
        case 15:
            j = 38;
            break;
        case 16:
            j = 61;
            break;
        case 17:
            j = 49;
            break;
        case 18:
            j = 35;
            break;
        case 19:
            j = 51;
            break;
        case 20:
            j = 5;
            break;
        case 21:
            j = 42;
            break;
        case 22:
            j = 45;
            break;
        case 23:
            j = 7;
            break;
        case 24:
            j = 11;
            break;
        case 25:
            j = 59;
            break;
        case 26:
            j = 14;
            break;
        case 27:
            j = 53;
            break;
        case 28:
            j = 15;
            break;
        case 29:
            j = 39;
            break;
        case 30:
            j = 54;
            break;
        case 31:
            j = 46;
            break;
        case 32:
            j = 36;
            break;
        case 33:
            j = 13;
            break;
        case 34:
            j = 32;
            break;
        case 35:
            j = 50;
            break;
        case 36:
            j = 37;
            break;
        case 37:
            j = 16;
            break;
        case 38:
            j = 12;
            break;
        case 39:
            j = 25;
            break;
        case 40:
            j = 23;
            break;
        case 41:
            j = 55;
            break;
        case 42:
            j = 10;
            break;
        case 43:
            j = 40;
            break;
        case 44:
            j = 3;
            break;
        case 45:
            j = 30;
            break;
        case 46:
            j = 19;
            break;
        case 47:
            j = 34;
            break;
        case 48:
            j = 60;
            break;
        case 49:
            j = 21;
            break;
        case 50:
            j = 0;
            break;
        case 51:
            j = 43;
            break;
        case 52:
            j = 48;
            break;
        case 53:
            j = 22;
            break;
        case 54:
            j = 41;
            break;
        case 55:
            j = 47;
            break;
        case 56:
            j = 44;
            break;
        case 57:
            j = 52;
            break;
        case 58:
            j = 20;
            break;
        case 59:
            j = 2;
            break;
        case 60:
            j = 33;
            break;
        case 61:
            j = 26;
            break;
        case 62:
            j = 8;
            break;
        default:
            j = 1;
            break;
    }
    final int k = j;
    final int[] ai = new int[6];
    for (int i2 = 0; i2 < 6; ++i2) {
      final int j2 = (int) (l >>> 7 * (5 - i2) & 0x7FL) - k;
      ai[i2] = ((j2 < 0) ? (j2 + 128) : j2);
    }
    final char[] nc = ((String) obj).toCharArray();
    for (int i2 = 0; i2 < nc.length; ++i2) {
      final int j2 = ai[i2 % ai.length];
      if (j2 == 0) {
        break;
      }
      nc[i2] ^= j2;
    }
    EntityEsp2.decodedStrings[i] = new String(nc);
    return i;
  }

  private static Class resolveClass(final long l) {
    Object obj = null;
    final int i = decodeName(l);
    obj = EntityEsp2.linkedCache[i];
    try {
      if (obj instanceof String) {
        final Class clazz = Class.forName(EntityEsp2.decodedStrings[i]);
        EntityEsp2.linkedCache[i] = clazz;
        return clazz;
      }
    } catch (final Exception exception) {
      throw new RuntimeException(exception.toString());
    }
    return (Class) obj;
  }

  private static Field resolveField(final long l) {
    final int i = decodeName(l);
    final Object obj = EntityEsp2.linkedCache[i];
    if (obj instanceof String) {
      final String s2 = EntityEsp2.decodedStrings[i];
      int j = s2.indexOf(8);
      final Class class1 = resolveClass(Long.parseLong(s2.substring(0, j), 36));
      j++;
      int k = s2.indexOf(8, j);
      final String s3 = s2.substring(j, k);
      k++;
      final Class class2 = resolveClass(Long.parseLong(s2.substring(k), 36));
      for (Class class3 = class1;; class3 = class3.getSuperclass(), class3 = class3 == null ? resolveClass(252555770077925L) : class3) {
        Field field;
        if ((field = findDeclaredField(class3, s3, class2)) != null) {
          EntityEsp2.linkedCache[i] = field;
          return field;
        }
        final Class[] aclass = class3.getInterfaces();
        if (aclass != null) {
          for (int l2 = 0; l2 < aclass.length; ++l2) {
            final Field field2;
            if ((field2 = findFieldInHierarchy(aclass[l2], s3, class2)) != null) {
              EntityEsp2.linkedCache[i] = field2;
              return field2;
            }
          }
        }
        if (class3.getName().equals("java.lang.Object")) {
          break;
        }
      }
      final StringBuffer stringbuffer = new StringBuffer();
      stringbuffer.append("NoSuchFieldException in ").append(class1.getName()).append(' ')
          .append(class2.getName()).append(' ').append(s3);
      throw new RuntimeException(stringbuffer.toString());
    }
    return (Field) obj;
  }

  private static Field findFieldInHierarchy(final Class class1, final String s, final Class class2) {
    Field field;
    if ((field = findDeclaredField(class1, s, class2)) != null) {
      return field;
    }
    final Class[] aclass = class1.getInterfaces();
    if (aclass != null) {
      for (int i = 0; i < aclass.length; ++i) {
        final Field field2;
        if ((field2 = findFieldInHierarchy(aclass[i], s, class2)) != null) {
          return field2;
        }
      }
    }
    return null;
  }

  private static Field findDeclaredField(final Class class1, final String s, final Class class2) {
    final Field[] afield = class1.getDeclaredFields();
    for (int i = 0; i < afield.length; ++i) {
      if (afield[i].getName().equals(s) && afield[i].getType() == class2) {
        return afield[i];
      }
    }
    return null;
  }

  private static Method resolveMethod(final long l) {
    final int i = decodeName(l);
    final Object obj = EntityEsp2.linkedCache[i];
    if (obj instanceof String) {
      final String s2 = EntityEsp2.decodedStrings[i];
      final int k0 = s2.indexOf(8);
      final Class class1 = resolveClass(Long.parseLong(s2.substring(0, k0), 36));
      final int k2 = k0 + 1;
      final int k3 = s2.indexOf(8, k2);
      final String s3 = s2.substring(k2, k3);
      int j3 = -1;
      int k4 = k3;
      do {
        ++j3;
        ++k4;
      } while ((k4 = s2.indexOf(8, k4)) > -1);
      final int i5 = j3 - 1;
      final Class[] aclass = new Class[i5];
      Class class2 = null;
      int l5 = k3 + 1;
      for (int i6 = 0; i6 < j3; ++i6) {
        final int j4 = s2.indexOf(8, l5);
        class2 = resolveClass(Long.parseLong(s2.substring(l5, j4), 36));
        if (i6 < i5) {
          aclass[i6] = class2;
        }
        l5 = j4 + 1;
      }
      for (Class class3 = class1;;) {
        Method method;
        if ((method = findDeclaredMethod(class3, s3, class2, i5, aclass)) != null) {
          EntityEsp2.linkedCache[i] = method;
          return method;
        }
        if (class3.getName().equals("java.lang.Object")) {
          break;
        }
        if ((class3 = class3.getSuperclass()) == null) {
          resolveClass(252555770077925L);
          break;
        }
      }
      for (Class class3 = class1;; class3 = class3.getSuperclass(), class3 = class3 == null ? resolveClass(252555770077925L) : class3) {
        final Class[] aclass2 = class3.getInterfaces();
        if (aclass2 != null) {
          for (int l6 = 0; l6 < aclass2.length; ++l6) {
            final Method method2;
            if ((method2 = findMethodInHierarchy(aclass2[l6], s3, class2, i5, aclass)) != null) {
              EntityEsp2.linkedCache[i] = method2;
              return method2;
            }
          }
        }
        if (class3.getName().equals("java.lang.Object")) {
          break;
        }
      }
      final StringBuffer stringbuffer = new StringBuffer();
      stringbuffer.append("NoSuchMethodException in ").append(class1.getName()).append(' ')
          .append(class2.getName()).append(' ').append(s3).append('(');
      int i7 = 0;
      while (i7 < i5) {
        stringbuffer.append(aclass[i7].getName());
        if (++i7 < i5) {
          stringbuffer.append(", ");
        }
      }
      stringbuffer.append(')');
      throw new RuntimeException(stringbuffer.toString());
    }
    return (Method) obj;
  }

  private static Method findMethodInHierarchy(final Class class1, final String s, final Class class2, final int i, final Class[] aclass) {
    Method method;
    if ((method = findDeclaredMethod(class1, s, class2, i, aclass)) != null) {
      return method;
    }
    final Class[] aclass2 = class1.getInterfaces();
    if (aclass2 != null) {
      for (int j = 0; j < aclass2.length; ++j) {
        final Method method2;
        if ((method2 = findMethodInHierarchy(aclass2[j], s, class2, i, aclass)) != null) {
          return method2;
        }
      }
    }
    return null;
  }

  private static Method findDeclaredMethod(final Class class1, final String s, final Class class2, final int i, final Class[] aclass) {
    final Method[] amethod = class1.getDeclaredMethods();
  outer:
    for (int j = 0; j < amethod.length; ++j) {
      if (amethod[j].getName().equals(s) && amethod[j].getReturnType() == class2) {
        final Class[] aclass2 = amethod[j].getParameterTypes();
        if (aclass2.length != i) {
          continue;
        }
        for (int k = 0; k < i; ++k) {
          if (aclass2[k] != aclass[k]) {
            continue outer;
          }
        }
        return amethod[j];
      }
    }
    return null;
  }

  private static MethodHandle resolveHandle(
      final MethodHandles.Lookup lookup,
      final MutableCallSite mutablecallsite,
      final String s,
      final MethodType methodtype,
      final long l) {
    final char c0 = s.charAt(0);
    Method method = null;
    Field field = null;
    MethodHandle methodhandle = null;
    try {
      // The first character of the site name selects the kind of member handle.
      if (c0 == 'Ñ' || c0 == 'C' || c0 == 'ï' || c0 == 'Ã') {
        field = resolveField(l);
        final Class class1 = field.getDeclaringClass();
        final String s2 = field.getName();
        final Class class2 = field.getType();
        if (c0 == 'Ñ') {
          methodhandle = lookup.findGetter(class1, s2, class2);
        } else if (c0 == 'C') {
          methodhandle = lookup.findSetter(class1, s2, class2);
        } else if (c0 == 'ï') {
          methodhandle = lookup.findStaticGetter(class1, s2, class2);
        } else {
          methodhandle = lookup.findStaticSetter(class1, s2, class2);
        }
      } else {
        method = resolveMethod(l);
        final Class class3 = method.getDeclaringClass();
        final String s3 = method.getName();
        final MethodType methodtype2 = MethodType.methodType(
            method.getReturnType(),
            method.getParameterTypes());
        if (c0 == 'ß') {
          methodhandle = lookup.findVirtual(class3, s3, methodtype2);
        } else if (c0 == 'Ô') {
          methodhandle = lookup.findStatic(class3, s3, methodtype2);
        } else {
          methodhandle = lookup.findSpecial(class3, s3, methodtype2, class3);
        }
      }
      return MethodHandles.dropArguments(methodhandle, methodtype.parameterCount() - 1, long.class);
    } catch (final Exception exception) {
      final StringBuilder stringbuilder = new StringBuilder();
      stringbuilder.append(exception.getClass().getName()).append(" : ")
          .append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "))
          .append(" : ").append(exception.toString());
      throw new RuntimeException(stringbuilder.toString());
    }
  }

  private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodtype) {
    final MutableCallSite mutablecallsite = new MutableCallSite(methodtype);
    try {
      mutablecallsite.setTarget(
          MethodHandles.explicitCastArguments(
              MethodHandles.insertArguments(
                  callSiteHandle1().asCollector(Object[].class, methodtype.parameterCount()),
                  0,
                  lookup,
                  mutablecallsite,
                  s,
                  methodtype),
              methodtype));
      return mutablecallsite;
    } catch (final Exception exception) {
      throw new RuntimeException(
          "" + " : " + s + " : " + methodtype.toString(),
          exception);
    }
  }

  private static Object invokeBootstrap(
      final MethodHandles.Lookup lookup,
      final MutableCallSite mutablecallsite,
      final String s,
      final MethodType methodtype,
      final Object[] aobject) {
    try {
      final long l = (long) aobject[aobject.length - 1];
      final MethodHandle methodhandle = resolveHandle(lookup, mutablecallsite, s, methodtype, l);
      mutablecallsite.setTarget(MethodHandles.explicitCastArguments(methodhandle, methodtype));
      return methodhandle.asSpreader(Object[].class, aobject.length).invoke(aobject);
    } catch (final Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
    throw (T) throwable;
  }

  private static String stringSite0(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(0);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            0,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(0, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
  }

  private static String stringSite1(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(2);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            2,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(2, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static MethodHandle callSiteHandle0() {
    CallSiteLinker callsitelinker = CallSiteLinker.cells.get(1);
    if (callsitelinker == null) {
      try {
        callsitelinker = CallSiteLinker.keep(
            1,
            MethodHandles.lookup()
                .findStatic(EntityEsp2.class, "", callSiteType()),
            null);
      } catch (final ReflectiveOperationException reflectiveoperationexception) {
        callsitelinker = CallSiteLinker.keep(
            1,
            null,
            CallSiteLinker.failure(reflectiveoperationexception));
      } catch (final LinkageError linkageError) {
        callsitelinker = CallSiteLinker.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) callsitelinker.get();
  }

  private static MethodType callSiteType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodHandle callSiteHandle1() {
    CallSiteLinker callsitelinker = CallSiteLinker.cells.get(3);
    if (callsitelinker == null) {
      try {
        callsitelinker = CallSiteLinker.keep(
            3,
            MethodHandles.lookup()
                .findStatic(
                    EntityEsp2.class,
                    "",
                    invokeType()),
            null);
      } catch (final ReflectiveOperationException reflectiveoperationexception) {
        callsitelinker = CallSiteLinker.keep(
            3,
            null,
            CallSiteLinker.failure(reflectiveoperationexception));
      } catch (final LinkageError linkageError) {
        callsitelinker = CallSiteLinker.keep(3, null, linkageError);
      }
    }
    return (MethodHandle) callsitelinker.get();
  }

  private static MethodType invokeType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  private static final class CallSiteLinker {
    final Object value;
    final LinkageError error;
    static final AtomicReferenceArray<CallSiteLinker> cells;

    static {
      cells = new AtomicReferenceArray<CallSiteLinker>(20);
    }

    CallSiteLinker(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(final int i, final Object object, final LinkageError linkageerror) {
      CallSiteLinker.cells.compareAndSet(i, null, new CallSiteLinker(object, linkageerror));
      return CallSiteLinker.cells.get(i);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(final MethodHandle methodhandle, final Object... aobject) {
      try {
        final Object obj = methodhandle.invokeWithArguments(aobject);
        if (!(obj instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) obj).getTarget().type().equals(aobject[2])) {
          throw new WrongMethodTypeException();
        }
        return obj;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(final MethodHandle methodhandle, final Object... aobject) {
      try {
        if (methodhandle.type().parameterCount() < 2
            || methodhandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        final Class<?> class1 = (Class<?>) aobject[2];
        return MethodHandles.identity(class1).invoke(methodhandle.invokeWithArguments(aobject));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(final ReflectiveOperationException reflectiveoperationexception) {
      if (reflectiveoperationexception.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveoperationexception.getCause();
      }
      LinkageError linkageerror = new IncompatibleClassChangeError(reflectiveoperationexception.getMessage());
      if (reflectiveoperationexception instanceof IllegalAccessException) {
        linkageerror = new IllegalAccessError(reflectiveoperationexception.getMessage());
      }
      if (reflectiveoperationexception instanceof NoSuchMethodException) {
        linkageerror = new NoSuchMethodError(reflectiveoperationexception.getMessage());
      }
      if (reflectiveoperationexception instanceof NoSuchFieldException) {
        linkageerror = new NoSuchFieldError(reflectiveoperationexception.getMessage());
      }
      linkageerror.initCause((reflectiveoperationexception.getCause() == null) ? reflectiveoperationexception : reflectiveoperationexception.getCause());
      return linkageerror;
    }

    static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

  private static String stringSite2(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(4);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            4,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(4, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite3(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(5);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            5,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(5, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite4(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(6);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            6,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(6, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite5(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(7);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            7,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(7, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite6(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(8);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            8,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(8, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite7(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(9);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            9,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(9, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite8(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(10);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            10,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(10, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite9(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(11);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            11,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(11, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite10(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(12);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            12,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(12, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite11(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(13);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            13,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(13, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite12(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(14);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            14,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(14, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite13(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(15);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            15,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(15, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite14(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(16);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            16,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(16, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite15(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(17);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            17,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(17, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite16(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(18);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            18,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(18, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String stringSite17(final int i, final long l) {
    CallSiteLinker site = CallSiteLinker.cells.get(19);
    if (site == null) {
      try {
        site = CallSiteLinker.keep(
            19,
            CallSiteLinker.site(
                callSiteHandle0(),
                MethodHandles.lookup(),
                "",
                stringSiteType()),
            null);
      } catch (final LinkageError linkageError) {
        site = CallSiteLinker.keep(19, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(i, l);
    } catch (final Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }
}
