/*
 * Runs a free-look style view control: while active, each data event turns gyro or pointer
 * movement into scaled yaw and pitch input, and the resulting angles are kept in static fields.
 * Those angles are written into the sensor source at frame end and after updates, while
 * applyAngles writes the stored yawRate and pitchBase back onto the player. Activation either
 * follows Presenter.isActive, polled in onPreUpdate when zeroState is selected, or flips on each
 * reset call when activeState is selected. The first active data event captures baselines and
 * saves the camera mode, and deactivation restores that mode once. The rest of the class resolves
 * text labels through lazily linked call sites, and turns encoded table entries into classes,
 * methods, fields and method handles, with failures cached in LinkageCell slots.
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

/**
 * Settings and per-instance input state are instance fields, but all angle values are static, so
 * every instance shares them and the static getters near the end expose whatever was written last.
 */
public class CameraController extends Descriptor2
{
   /**
    * A slot holds either unresolved text (or a preloaded Class) or the Class, Method or Field it
    * resolved to, and the resolvers replace it in place, so a slot's runtime type tells whether it
    * still needs resolving; its length bounds the index decodeEntry may produce.
    */
   private static final Object[] cachedValues = new Object[5];
   /**
    * Filled by decodeEntry with the decoded text for the matching cachedValues slot; a non-null
    * entry means decoding is skipped on later lookups.
    */
   private static final String[] decodedStrings = new String[5];

   /**
    * When primarySwitch shows this option, onPreUpdate sets active from Presenter.isActive on
    * every update.
    */
   private final OptionItem zeroState;
   /**
    * When primarySwitch shows this option, each reset call schedules toggleActive, so activation
    * flips on every call.
    */
   private final OptionItem activeState;
   /**
    * Any selection other than zoomState makes onDataChanged force camera mode 1.
    */
   private final OptionItem orientationStateA;
   /**
    * Selecting this option makes onDataChanged force camera mode 0.
    */
   private final OptionItem zoomState;
   /**
    * Selecting this option gives a starting baseYaw of 0 at capture; the other heading option
    * gives 180.
    */
   private final OptionItem headingStateA;
   private final OptionItem headingStateB;
   public final ChoiceGroup primarySwitch;
   /**
    * When false, computeScale derives the scale from the camera range; when true it returns the
    * sensitivity value.
    */
   private final BooleanSetting gyroToggle;
   private final DecimalValue sensitivity;
   public final ChoiceGroup orientationSwitch;
   public final ChoiceGroup headingSwitch;
   /**
    * Replaced on every onDataChanged call, even while inactive; pushAngles writes into it, so it
    * is null until the first data event arrives.
    */
   private ViewFloats sensorSource;
   /**
    * Written by onPreUpdate or toggleActive depending on primarySwitch; every event handler
    * returns early while it is false.
    */
   private boolean active;
   /**
    * Last absolute sensor X reading, kept only when Config3.getCachedValue() is 35 or more, so
    * computeDelta can take a difference.
    */
   private double lastGyroX;
   private double lastGyroY;
   /**
    * Raw per-event movement from computeDelta, before scaling; zeroed at capture and while the
    * value holder is blocked.
    */
   private double deltaYaw;
   private double deltaPitch;
   /**
    * Static, so one instance's capture or deactivation affects all; false makes the next active
    * data event capture baselines instead of moving the view.
    */
   private static boolean initialized;
   /**
    * Camera mode saved at capture; -1 means nothing is saved, which keeps the restore in
    * onPreUpdate and toggleActive to a single run per deactivation.
    */
   private int lastSetting;
   /**
    * Accumulated scaled yaw input; starts at 0 or 180 according to headingSwitch and is subtracted
    * when computing roll.
    */
   private static float baseYaw;
   /**
    * Set from the captured sensor yaw and by setAngles; applyAngles writes it into both player
    * offsets.
    */
   private static float pitchBase;
   /**
    * Sensor yaw captured at the start of an active session; it is the baseline for pitch and
    * shifts the bounds of the pitchOffset clamp.
    */
   private static float yawOffset;
   /**
    * Accumulated scaled pitch input, subtracted when computing pitch and clamped after each
    * update.
    */
   private static float pitchOffset;
   /**
    * Pitch output written to the sensor source by pushAngles, always kept within -90 to 90 after a
    * moving update.
    */
   private static float pitch;
   private static float maxTilt;
   /**
    * Sensor pitch-value reading captured at the start; the baseline that roll is computed from.
    */
   private static float rollBase;
   private static float tiltRange;
   /**
    * Output angle that pushAngles writes to both the yaw and roll outputs of the sensor source.
    */
   private static float roll;
   /**
    * Set from rollBase at capture and by setAngles; applyAngles writes it into the player's yaw,
    * pitch, roll and zoom setters.
    */
   private static float yawRate;

   /**
    * Builds the option items and settings in a fixed order, registers the settings and starts
    * inactive with no saved camera mode.
    */
   public CameraController()
   {
      super(Constants.text(23), Defaults.quaternary, Constants.text(24));

      // Every label comes from its own stringSite method, which links its call site on the first
      // call and reuses it afterwards; the same key accompanies each index.
      this.zeroState = new OptionItem(CameraController.stringSite0(25, 341514539088720L));
      this.activeState = new OptionItem(CameraController.stringSite1(26, 341514539088720L));
      // zeroState appears both as the leading option argument and among the choices, as do the
      // first options of the two later groups.
      this.primarySwitch = ChoiceGroup.create(this, CameraController.stringSite2(27, 341514539088720L), this.zeroState, this.zeroState, this.activeState);

      // gyroToggle starts false, so computeScale initially uses the camera-range formula.
      this.gyroToggle = BooleanSetting.create(this, CameraController.stringSite3(28, 341514539088720L), false, CameraController.stringSite4(29, 341514539088720L));
      this.sensitivity = DecimalValue.create(this, CameraController.stringSite5(30, 341514539088720L), CameraController.stringSite6(31, 341514539088720L), "", 0.001, 0.5, 1.0);

      this.orientationStateA = new OptionItem(CameraController.stringSite7(32, 341514539088720L));
      this.zoomState = new OptionItem(CameraController.stringSite8(33, 341514539088720L));
      this.orientationSwitch = ChoiceGroup.create(this, CameraController.stringSite9(34, 341514539088720L), this.orientationStateA, this.orientationStateA, this.zoomState);

      this.headingStateA = new OptionItem(CameraController.stringSite10(35, 341514539088720L));
      this.headingStateB = new OptionItem(CameraController.stringSite11(36, 341514539088720L));
      this.headingSwitch = ChoiceGroup.create(this, CameraController.stringSite12(37, 341514539088720L), this.headingStateA, this.headingStateA, this.headingStateB);

      this.active = false;
      this.lastSetting = -1;
      this.setLabel(CameraController.stringSite13(38, 341514539088720L));
      this.setEnabled(true);
      // Only these four settings are registered here; orientationSwitch is read in onDataChanged
      // and is reachable through its public field.
      this.addSettings(new ConfigItem[]
      {
         this.primarySwitch,
         this.headingSwitch,
         this.gyroToggle,
         this.sensitivity
      });
      // Nests sensitivity under gyroToggle, matching computeScale, which reads sensitivity only
      // while the toggle is on.
      this.gyroToggle.addChildren(new ConfigItem[]
      {
         this.sensitivity
      });
   }

   /**
    * Polls activation for the hold-style mode and, when it ends, undoes the session: clears
    * capture state, restores the saved camera mode and reapplies stored angles.
    */
   @MethodHint
   public void onPreUpdate(FlushOnFire name)
   {
      // In activeState mode activation is driven by reset and toggleActive, so polling here would
      // fight the toggle.
      if (this.primarySwitch.getCurrent() != this.zeroState)
         return;

      // While blocked or while the player is hidden, active and the saved mode are left untouched
      // until a later update.
      if (Settings.getValueHolder().isBlocked())
         return;

      if (Settings.getPlayer().isHidden())
         return;

      this.active = Presenter.isActive(this.getKey());
      if (this.active)
         return;

      // Clearing this makes the next activation recapture baselines rather than continue from old
      // accumulators.
      CameraController.initialized = false;
      // -1 means the mode was already restored or never saved, so repeated inactive updates do
      // nothing further.
      if (this.lastSetting == -1)
         return;

      Settings.getCamera().setMode(this.lastSetting);
      this.lastSetting = -1;
      // Runs after the mode is restored so the player receives yawRate and pitchBase under the
      // original camera mode.
      this.applyAngles();
   }

   /**
    * Turns sensor or pointer movement into output angles; the first active call only captures
    * baselines and returns without moving.
    */
   @MethodHint
   public void onDataChanged(DataEvent name)
   {
      // Stored before the active check so pushAngles always writes into the latest source once any
      // event has arrived.
      this.sensorSource = name.getSensor();

      if (!this.active)
         return;

      if (!CameraController.initialized)
      {
         CameraController.yawOffset = this.sensorSource.getYaw();
         CameraController.rollBase = this.sensorSource.getPitchValue();
         CameraController.maxTilt = this.sensorSource.getRollValue();
         CameraController.tiltRange = this.sensorSource.getFov();
         // Saved so deactivation can put the camera back into the mode it had before this session
         // forced its own.
         this.lastSetting = Settings.getCamera().getMode();

         // Heading choice sets the starting accumulator: 0 with headingStateA, otherwise 180,
         // which shifts the first roll output by 180 from rollBase.
         CameraController.baseYaw = this.headingSwitch.getCurrent().equals(this.headingStateA) ? 0.0F : 180.0F;
         CameraController.pitchOffset = 0.0F;
         this.deltaYaw = 0.0;
         this.deltaPitch = 0.0;

         // Outputs start equal to the captured readings, so a push before any movement leaves the
         // view where it was.
         CameraController.roll = CameraController.rollBase;
         CameraController.pitch = CameraController.yawOffset;
         CameraController.pitchBase = CameraController.yawOffset;
         CameraController.yawRate = CameraController.rollBase;

         CameraController.initialized = true;
         return;
      }

      // zoomState maps to mode 0 and any other choice to mode 1; setMode is called only on a
      // change, not on every event.
      int inputMode = this.orientationSwitch.getCurrent().equals(this.zoomState) ? 0 : 1;
      if (Settings.getCamera().getMode() != inputMode)
         Settings.getCamera().setMode(inputMode);

      // Zeroing the accumulators while blocked makes roll fall back to rollBase plus the current
      // input and pitch to yawOffset plus the current input.
      if (Settings.getValueHolder().isBlocked())
      {
         CameraController.baseYaw = 0.0F;
         CameraController.pitchOffset = 0.0F;
         this.deltaYaw = this.deltaPitch = 0.0F;
      }

      // computeDelta must run first because both scaled inputs read the deltas it writes. For
      // example, deltaYaw 4 with scale 0.5 gives 4 × 0.5 × 0.15 = 0.3.
      this.computeDelta();
      double inputYaw = this.deltaYaw * this.computeScale() * 0.15;
      double inputPitch = this.deltaPitch * this.computeScale() * 0.15;

      // Uses baseYaw from before its update below. For example, rollBase 10, baseYaw 0 and
      // inputYaw 0.3 give roll 10.3, and baseYaw then becomes 0.3.
      CameraController.roll = (float)(inputYaw - CameraController.baseYaw + CameraController.rollBase);
      CameraController.pitch = (float)(inputPitch - CameraController.pitchOffset + CameraController.yawOffset);
      // Keeps the pitch output within -90 to 90 whatever the accumulated input.
      CameraController.pitch = MathUtil.clamp(CameraController.pitch, -90.0F, 90.0F);

      CameraController.baseYaw = (float)(inputYaw + CameraController.baseYaw);
      CameraController.pitchOffset = (float)(inputPitch + CameraController.pitchOffset);
      // Bounds shift with the captured yaw: with yawOffset 20 the accumulator is held between -70
      // and 110.
      CameraController.pitchOffset = MathUtil.clamp(CameraController.pitchOffset, -(90.0F - CameraController.yawOffset), 90.0F + CameraController.yawOffset);
   }

   /**
    * Reapplies the stored player angles on every view event while active, so other code cannot
    * leave different values in place.
    */
   @MethodHint
   public void onViewEvent(ViewEvent name)
   {
      if (!this.active)
         return;

      this.applyAngles();
   }

   /**
    * Same reapplication on each screen draw, which keeps the player angles fixed between frames.
    */
   @MethodHint
   public void onStateChanged(ScreenDrawEvent name)
   {
      if (!this.active)
         return;

      this.applyAngles();
   }

   /**
    * Pushes output angles at frame end, but only after capture, since before it sensorSource and
    * the outputs hold no session values.
    */
   @MethodHint
   public void onFrameEnd(FrameEndEvent name)
   {
      if (!CameraController.initialized)
         return;

      if (!this.active)
         return;

      this.pushAngles();
   }

   /**
    * Runs at lowest priority and is skipped when CameraSettings is enabled and the current view
    * setting is true, leaving the sensor outputs to that path.
    */
   @MethodHint(mode=Priority.LOWEST)
   public void onPostUpdate(PostUpdateEvent name)
   {
      if (!this.active)
         return;

      if (CameraSettings.INSTANCE.isEnabled() && AppController.current.getSettings().view.getCurrent())
         return;

      this.pushAngles();
   }

   /**
    * Same gating as onPostUpdate, but reapplies the stored player angles instead of pushing sensor
    * outputs.
    */
   @MethodHint(mode=Priority.LOWEST)
   public void onRefresh(Listener7 name)
   {
      if (!this.active)
         return;

      if (CameraSettings.INSTANCE.isEnabled() && AppController.current.getSettings().view.getCurrent())
         return;

      this.applyAngles();
   }

   /**
    * Toggle entry point, ignored while disabled or blocked; it also reseeds the gyro baseline so
    * the next computeDelta measures from this moment.
    */
   @Override
   public void reset()
   {
      if (!this.isEnabled())
         return;

      if (Settings.getValueHolder().isBlocked())
         return;

      // Without this reseed, the first delta after reset would include all movement since the last
      // reading.
      if (Config3.getCachedValue() >= 35)
      {
         this.lastGyroX = Settings.getSensor().getX();
         this.lastGyroY = Settings.getSensor().getY();
      }

      // The flip is handed to EventHub.sharedHandler instead of running inline; it applies only in
      // activeState mode.
      if (this.primarySwitch.getCurrent() == this.activeState)
         EventHub.sharedHandler.execute(this::toggleActive);
   }

   /**
    * Flips activation; turning off performs the same teardown as onPreUpdate: clear capture,
    * restore the saved mode once, reapply angles.
    */
   private void toggleActive()
   {
      this.active = !this.active;
      if (this.active)
         return;

      CameraController.initialized = false;
      if (this.lastSetting == -1)
         return;

      Settings.getCamera().setMode(this.lastSetting);
      this.lastSetting = -1;
      this.applyAngles();
   }

   /**
    * Fills deltaYaw and deltaPitch from one of two sources chosen by Config3.getCachedValue(), the
    * same test reset uses when seeding.
    */
   private void computeDelta()
   {
      if (Config3.getCachedValue() >= 35)
      {
         // Difference from the stored reading: last X 100 and current X 96 give deltaYaw 4, and
         // the stored readings then move to the current ones.
         this.deltaYaw = this.lastGyroX - Settings.getSensor().getX();
         this.deltaPitch = this.lastGyroY - Settings.getSensor().getY();

         this.lastGyroX = Settings.getSensor().getX();
         this.lastGyroY = Settings.getSensor().getY();

         return;
      }

      // Otherwise the sensor's own deltas are used, with X negated so both paths share one sign
      // convention.
      this.deltaYaw = -Settings.getSensor().getDeltaX();
      this.deltaPitch = Settings.getSensor().getDeltaY();
   }

   /**
    * Writes the stored angles onto the player only when it is not hidden and the camera mode is
    * not active, so it never overrides another active camera mode.
    */
   private void applyAngles()
   {
      TextField2 player = Settings.getPlayer();
      if (!player.isHidden())
         if (!Settings.getCameraMode().isActive())
         {
            player.setYaw(CameraController.yawRate);
            player.setPitch(CameraController.yawRate);
            player.setRoll(CameraController.yawRate);
            player.setZoom(CameraController.yawRate);

            player.setPitchOffset(CameraController.pitchBase);
            player.setYawOffset(CameraController.pitchBase);
         }
   }

   /**
    * Publishes the session's output angles into the sensor source unless Handlers.movement is
    * active; roll feeds both the yaw and roll outputs.
    */
   private void pushAngles()
   {
      if (Handlers.movement.isActive())
         return;

      this.sensorSource.setYawOut(CameraController.roll);
      this.sensorSource.setRollOut(CameraController.roll);

      this.sensorSource.setPitchOut(CameraController.pitch);
      this.sensorSource.setPitchRaw(CameraController.pitch);
   }

   /**
    * Stores only yaw and pitch, into the static fields that applyAngles writes back to the player;
    * roll and zoom are not kept.
    */
   public void setAngles(float yaw, float pitch, float roll, float zoom)
   {
      CameraController.yawRate = yaw;
      CameraController.pitchBase = pitch;
   }

   /**
    * Without the toggle the scale is range × 0.96 (0.6 × 0.2 × 8.0), so a range of 0.5 gives 0.48;
    * with it the scale is the sensitivity value as a double.
    */
   private double computeScale()
   {
      if (!this.gyroToggle.getCurrent())
         return Settings.getCamera().getRange() * 0.6 * 0.2 * 8.0;

      return this.sensitivity.getCurrent().doubleValue();
   }

   /**
    * Static accessors; since the fields are shared, callers see the values from the last instance
    * that wrote them.
    */
   public static boolean isInitialized() { return initialized; }
   public static float getYawRate() { return yawRate; }
   public static float getPitchBase() { return pitchBase; }
   public static float getRoll() { return roll; }
   public static float getPitch() { return pitch; }

   static { initTables(); initialized = false; }

   /**
    * Searches only the owner's own declared methods, including private ones but not inherited
    * ones, checking cheap properties before parameter types; returns the first match or null.
    */
   private static java.lang.reflect.Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        java.lang.reflect.Method[] methods = owner.getDeclaredMethods();
        for (int index = 0; index < methods.length; index++) {
            // 비교 순서: 파라미터 개수 → 반환 타입 → 이름 → 파라미터 타입
            if (methods[index].getParameterTypes().length == parameterCount
                && methods[index].getReturnType() == returnType
                && methods[index].getName().equals(name)) {
                
                Class[] candidateTypes = methods[index].getParameterTypes();
                
                // 파라미터 비교
                if (parametersMatch(candidateTypes, parameterTypes)) {
                    return methods[index];
                }
            }
        }
        return null;
    }

    /**
     * Compares by identity, so a subtype never matches; callers check lengths first, since only
     * actualTypes' length bounds the loop.
     */
    private static boolean parametersMatch(Class[] actualTypes, Class[] expectedTypes) {
        for (int index = 0; index < actualTypes.length; index++) {
            if (actualTypes[index] != expectedTypes[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the Method for a table entry, resolving and caching it on first use; later calls
     * return the cached Method without parsing.
     */
    private static Method resolveMethod(long key) {
        int i = decodeEntry(key);
        Object object = cachedValues[i];
        if (!(object instanceof String)) {
            return (Method)object;
        } else {
            // decodeEntry로 이미 디코딩된 결과를 재사용
            String descriptor = decodedStrings[i];
            
            // Descriptor fields are separated by the character with code 8; the first field is a
            // base-36 key resolved through resolveClass, which may decode another slot.
            int j = descriptor.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(descriptor.substring(0, j), 36));
            
            int k = j + 1;
            j = descriptor.indexOf(8, k);
            String methodName = descriptor.substring(k, j);
            
            // Counts separators after the name field; each type field ends with one, so two type
            // fields give m = 2.
            k = j;
            int m = -1;
            do {
                ++m;
                ++k;
            } while ((k = descriptor.indexOf(8, k)) > -1);

            // The last type field is the return type, so m = 2 means one parameter.
            int n = m - 1;
            Class[] paramClasses = new Class[n];
            Class returnType = null;
            k = j + 1;

            // Every type field passes through returnType; only the first n go into paramClasses,
            // so the last one read stays as the return type.
            for (int p = 0; p < m; ++p) {
                j = descriptor.indexOf(8, k);
                returnType = resolveClass(Long.parseLong(descriptor.substring(k, j), 36));
                if (p < n) {
                    paramClasses[p] = returnType;
                }
                k = j + 1;
            }

            // 상속 계층 탐색
            Class currentClass = clazz;
            // Walks the declared methods of the class and its superclasses up to Object, caching
            // the first match in the slot.
            while (true) {
                java.lang.reflect.Method method = findDeclaredMethod(currentClass, methodName, returnType, n, paramClasses);
                if (method != null) {
                    cachedValues[i] = method;
                    return method;
                }
                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                // Reached only when a type has no superclass before Object is seen, as with
                // interfaces; a fixed entry is resolved and the walk stops.
                if (currentClass == null) {
                    resolveClass(221831624688561L);
                    break;
                }
            }

            // 인터페이스 탐색
            currentClass = clazz;
            // Then tries each interface of the class and its superclasses, recursing through
            // superinterfaces via findMethod.
            while (true) {
                Class[] interfaces = currentClass.getInterfaces();
                if (interfaces != null) {
                    for (int q = 0; q < interfaces.length; ++q) {
                        java.lang.reflect.Method method = findMethod(interfaces[q], methodName, returnType, n, paramClasses);
                        if (method != null) {
                            cachedValues[i] = method;
                            return method;
                        }
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    currentClass = resolveClass(221831624688561L);
                }
            }

            // No match anywhere: the message lists class, return type, name and parameters, and is
            // thrown as a RuntimeException rather than NoSuchMethodException.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ")
                       .append(clazz.getName())
                       .append(' ')
                       .append(returnType.getName())
                       .append(' ')
                       .append(methodName)
                       .append('(');
            for (int r = 0; r < n; r++) {
                stringBuffer.append(paramClasses[r].getName());
                if (r + 1 < n) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
    }

    /**
     * Field counterpart of resolveMethod; the descriptor has class key, name and type key, with
     * the type running to the end of the text.
     */
    private static Field resolveField(long key) {
        int i = decodeEntry(key);
        Object object = cachedValues[i];
        if (!(object instanceof String)) {
            return (Field)object;
        } else {
            // decodeEntry로 이미 디코딩된 결과를 재사용
            String descriptor = decodedStrings[i];
            
            int j = descriptor.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(descriptor.substring(0, j), 36));
            
            int k = j + 1;
            j = descriptor.indexOf(8, k);
            String fieldName = descriptor.substring(k, j);
            
            // 타입 추출
            k = j + 1;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(k), 36));

            // For each class in the superclass chain, checks its own fields and then its
            // interfaces' fields before moving up; the first match is cached.
            Class currentClass = clazz;
            while (true) {
                Field field = findDeclaredField(currentClass, fieldName, fieldType);
                if (field != null) {
                    cachedValues[i] = field;
                    return field;
                }
                
                Class[] interfaces = currentClass.getInterfaces();
                if (interfaces != null) {
                    for (int l = 0; l < interfaces.length; ++l) {
                        field = findField(interfaces[l], fieldName, fieldType);
                        if (field != null) {
                            cachedValues[i] = field;
                            return field;
                        }
                    }
                }
                
                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                
                currentClass = currentClass.getSuperclass();
                // A missing superclass is replaced by a fixed resolved class rather than ending
                // the loop.
                if (currentClass == null) {
                    currentClass = resolveClass(221831624688561L);
                }
            }

            // 에러 메시지 생성
            StringBuffer stringBuffer = new StringBuffer();
            // Message lists class, field type and name, thrown unchecked.
            stringBuffer.append("NoSuchFieldException in ")
                       .append(clazz.getName())
                       .append(' ')
                       .append(fieldType.getName())
                       .append(' ')
                       .append(fieldName);
            throw new RuntimeException(stringBuffer.toString());
        }
    }

    /**
     * Matches exact type identity and name among the owner's declared fields only.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int index = 0; index < fields.length; index++) {
            // 필드 이름과 타입을 동시에 검사
            if (fields[index].getType() == type && fields[index].getName().equals(name)) {
                return fields[index];
            }
        }
        return null;
    }

    /**
     * The first descriptor character selects the handle kind: four marker characters map to
     * getter, setter, static getter and static setter, 'y' to virtual, 'l' to static, anything
     * else to special.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String descriptor, MethodType type, long key) {
        MethodHandle methodHandle = null;
        char c = descriptor.charAt(0);
        Field field = null;
        java.lang.reflect.Method method = null;
        
        try {
            // 필드 액세스 체크 - 4가지 타입
            if (c == 231 || c == 242 || c == 't' || c == 164) {
                field = resolveField(key);
                Class fieldClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                
                if (c == 231) {
                    methodHandle = lookup.findGetter(fieldClass, fieldName, fieldType);
                } else if (c == 242) {
                    methodHandle = lookup.findSetter(fieldClass, fieldName, fieldType);
                } else if (c == 't') {
                    methodHandle = lookup.findStaticGetter(fieldClass, fieldName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(fieldClass, fieldName, fieldType);
                }
            } else {
                // 메서드 처리
                method = resolveMethod(key);
                Class methodClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                
                if (c == 'y') {
                    methodHandle = lookup.findVirtual(methodClass, methodName, methodType);
                } else if (c == 'l') {
                    methodHandle = lookup.findStatic(methodClass, methodName, methodType);
                } else {
                    // findSpecial names the declaring class as the caller, which the lookup must
                    // be allowed to use.
                    methodHandle = lookup.findSpecial(methodClass, methodName, methodType, methodClass);
                }
            }
            
            // Adds an ignored long parameter in the last position, so the handle accepts the
            // trailing key the call site passes.
            return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            StringBuilder builder = new StringBuilder();
            builder.append(exception.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(exception.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Maps a key to its table slot and makes sure decodedStrings holds the decoded text; slots
     * that are already decoded or hold a resolved object return at once.
     */
    private static int decodeEntry(long key) {
        // The slot is the top 18 bits of the key; it must be below the table length of five, or
        // the array access throws.
        int i = (int)(key >>> 46);
        if (decodedStrings[i] != null) {
            return i;
        } else {
            Object object = cachedValues[i];
            if (!(object instanceof String)) {
                return i;
            } else {
                // 키의 42~47 비트로 시드 선택
                int seed;
                // A 6-bit field selects one of 64 seeds through a fixed table.
                switch ((int)(key >>> 42 & 0x3FL)) {
                    case  0: seed = 25; break;
                    case  1: seed = 41; break;
                    case  2: seed = 21; break;
                    case  3: seed = 13; break;
                    case  4: seed = 6; break;
                    case  5: seed = 47; break;
                    case  6: seed = 30; break;
                    case  7: seed = 43; break;
                    case  8: seed = 42; break;
                    case  9: seed = 52; break;
                    case 10: seed = 38; break;
                    case 11: seed = 1; break;
                    case 12: seed = 23; break;
                    case 13: seed = 22; break;
                    case 14: seed = 5; break;
                    case 15: seed = 29; break;
                    case 16: seed = 55; break;
                    case 17: seed = 14; break;
                    case 18: seed = 9; break;
                    case 19: seed = 32; break;
                    case 20: seed = 17; break;
                    case 21: seed = 16; break;
                    case 22: seed = 10; break;
                    case 23: seed = 61; break;
                    case 24: seed = 28; break;
                    case 25: seed = 50; break;
                    case 26: seed = 56; break;
                    case 27: seed = 27; break;
                    case 28: seed = 39; break;
                    case 29: seed = 63; break;
                    case 30: seed = 18; break;
                    case 31: seed = 60; break;
                    case 32: seed = 58; break;
                    case 33: seed = 24; break;
                    case 34: seed = 4; break;
                    case 35: seed = 12; break;
                    case 36: seed = 40; break;
                    case 37: seed = 26; break;
                    case 38: seed = 35; break;
                    case 39: seed = 54; break;
                    case 40: seed = 48; break;
                    case 41: seed = 62; break;
                    case 42: seed = 7; break;
                    case 43: seed = 3; break;
                    case 44: seed = 2; break;
                    case 45: seed = 11; break;
                    case 46: seed = 37; break;
                    case 47: seed = 57; break;
                    case 48: seed = 49; break;
                    case 49: seed = 34; break;
                    case 50: seed = 31; break;
                    case 51: seed = 53; break;
                    case 52: seed = 20; break;
                    case 53: seed = 19; break;
                    case 54: seed = 36; break;
                    case 55: seed = 8; break;
                    case 56: seed = 0; break;
                    case 57: seed = 46; break;
                    case 58: seed = 33; break;
                    case 59: seed = 45; break;
                    case 60: seed = 15; break;
                    case 61: seed = 51; break;
                    case 62: seed = 59; break;
                    default: seed = 44; break;
                }
                
                // Six masks come from 7-bit groups of the key, mask 0 from bits 35–41 down to mask
                // 5 from bits 0–6, each reduced by the seed.
                int[] keys = new int[6];
                int index = 0;

                do {
                    int value = (int)(key >>> 7 * (5 - index) & 0x7FL) - seed;
                    // Keeps each mask within 0–127: a group of 5 with a seed of 9 gives -4,
                    // wrapped to 124.
                    if (value < 0) {
                        value += 128;
                    }
                    keys[index] = value;
                } while (++index < 6);

                // Works on a copy, so the encoded String in cachedValues stays unchanged until a
                // resolver replaces it.
                char[] charCache = ((String)object).toCharArray();

                // Masks are reused cyclically every six characters; a zero mask stops decoding,
                // leaving the remaining characters as they were.
                for (int pos = 0; pos < charCache.length; ++pos) {
                    int mask = keys[pos % keys.length];
                    if (mask == 0) {
                        break;
                    }
                    charCache[pos] = (char)(charCache[pos] ^ mask);
                }

                decodedStrings[i] = new String(charCache);
                return i;
            }
        }
    }

    /**
     * Depth-first search of the owner's declared methods and then its superinterfaces;
     * superclasses are not visited here.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        java.lang.reflect.Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Loads and caches the Class for an entry on first use; slot 1 is preloaded with a Class and
     * returns directly.
     */
    private static Class resolveClass(long key) {
        int i = decodeEntry(key);
        Object object = cachedValues[i];

        try {
            // 클래스 타입 확인 및 로딩
            if (object instanceof String) {
                // String은 클래스 이름이므로 forName으로 처리
                Class returnClass = Class.forName(decodedStrings[i]);
                cachedValues[i] = returnClass;
                return returnClass;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }

        // 이미 캐시된 Class 객체인 경우
        return (Class)object;
    }

    /**
     * Same depth-first search as findMethod, for fields across the owner and its superinterfaces.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = findField(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs on the first call through a call site: builds the real handle, relinks the site to it
     * and completes this call with the gathered arguments.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String descriptor, MethodType type, Object[] arguments) {
        try {
            // The key travels as the last call argument, boxed as a Long once collected into the
            // array.
            MethodHandle methodHandle = createHandle(lookup, callSite, descriptor, type, ((Long)arguments[arguments.length - 1]).longValue());
            // Retargeting means later calls go straight to the resolved member without this
            // method.
            callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
            // The current call still needs a result, so the arguments are spread back out and
            // invoked once here.
            return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, propagates unchanged; the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Creates a call site whose first target gathers all arguments into an Object[] and hands
     * them, with lookup, site, descriptor and type, to the linking handle.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            MethodHandle methodHandle = MethodHandles.insertArguments(linkBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, descriptor, type);
            // explicitCastArguments adapts the Object result and the collected parameters to the
            // site's declared type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
            return mutableCallSite;
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), exception);
        }
    }

    /**
     * Looks up the linking method once and keeps it, or the failure, in cell 15, so every later
     * call either reuses the handle or rethrows the same error.
     */
    private static MethodHandle linkBootstrap() {
        LinkageCell linkageCell = LinkageCell.cells.get(15);
        if (linkageCell == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(CameraController.class, "", linkBootstrapType());
                linkageCell = LinkageCell.keep(15, methodHandle, (LinkageError)null);
            } catch (ReflectiveOperationException exception) {
                linkageCell = LinkageCell.keep(15, (Object)null, LinkageCell.failure(exception));
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(15, (Object)null, linkError);
            }
        }

        return (MethodHandle)linkageCell.get();
    }

    /**
     * Matches invokeBootstrap's parameters: Lookup, MutableCallSite, String, MethodType and
     * Object[], returning Object.
     */
    private static MethodType linkBootstrapType() {
        Class<?>[] paramTypes = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * Seeds the table; slot 1 holds the int primitive class, which Class.forName cannot load, and
     * its decodedStrings entry lets decodeEntry return early.
     */
    private static void initTables() {
        Object[] objectArray = cachedValues;
        objectArray[0] = "";
        objectArray[1] = java.lang.Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        objectArray[2] = "";
        objectArray[3] = "";
        objectArray[4] = "";
    }

    /**
     * Signature every string call site must have, (int, long) returning String, matching the
     * stringSite methods.
     */
    private static MethodType stringSiteType() {
        Class<?>[] paramTypes = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Finds the call-site bootstrap once and caches the handle or failure in cell 1, shared by all
     * stringSite methods.
     */
    private static MethodHandle stringBootstrap0() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(CameraController.class, "", stringBootstrapType0());
                linkageCell = LinkageCell.keep(1, methodHandle, (LinkageError)null);
            } catch (ReflectiveOperationException exception) {
                linkageCell = LinkageCell.keep(1, (Object)null, LinkageCell.failure(exception));
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(1, (Object)null, linkError);
            }
        }

        return (MethodHandle)linkageCell.get();
    }

    /**
     * Same shape as bootstrapCallSite: Lookup, String and MethodType returning CallSite.
     */
    private static MethodType stringBootstrapType0() {
        Class<?>[] paramTypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, paramTypes);
    }

    /**
     * Links the zeroState label's call site once into cell 0, then invokes its target; a cached
     * LinkageError is rethrown on every call.
     */
    private static String stringSite0(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                // createSite rejects a site whose target type differs from stringSiteType, so
                // invokeExact below sees the exact (int, long) String type.
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(0, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(0, (Object)null, linkError);
            }
        }

        try {
            // invokeExact needs the cast to String and the exact int and long arguments, or it
            // throws WrongMethodTypeException.
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged through LinkageCell.pass.
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the activeState label, using cell 2.
     */
    private static String stringSite1(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(2, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(2, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the primarySwitch name, using cell 3.
     */
    private static String stringSite2(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(3, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(3, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the first gyroToggle text, using cell 4.
     */
    private static String stringSite3(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(4, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(4, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the last gyroToggle text argument, using cell 5.
     */
    private static String stringSite4(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(5);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(5, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(5, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the first sensitivity text, using cell 6.
     */
    private static String stringSite5(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(6);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(6, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(6, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the second sensitivity text, using cell 7.
     */
    private static String stringSite6(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(7);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(7, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(7, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the orientationStateA label, using cell 8.
     */
    private static String stringSite7(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(8);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(8, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(8, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the zoomState label, using cell 9.
     */
    private static String stringSite8(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(9);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(9, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(9, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the orientationSwitch name, using cell 10.
     */
    private static String stringSite9(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(10);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(10, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(10, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the headingStateA label, using cell 11.
     */
    private static String stringSite10(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(11);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(11, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(11, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the headingStateB label, using cell 12.
     */
    private static String stringSite11(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(12);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(12, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(12, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the headingSwitch name, using cell 13.
     */
    private static String stringSite12(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(13);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(13, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(13, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Serves the module label set in the constructor, using cell 14.
     */
    private static String stringSite13(int index, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(14);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.createSite(stringBootstrap0(), MethodHandles.lookup(), "", stringSiteType());
                linkageCell = LinkageCell.keep(14, callSite, (LinkageError)null);
            } catch (LinkageError linkError) {
                linkageCell = LinkageCell.keep(14, (Object)null, linkError);
            }
        }

        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError from linking it; cells are
     * indexed by fixed slot numbers 0–15, used by the methods above.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<CameraController.LinkageCell> cells = new AtomicReferenceArray<>(16);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored cell wins; racing threads all get back
         * that same stored cell, so they share one outcome.
         */
        static CameraController.LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CameraController.LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cell that failed to link rethrows its stored error on every access instead of
         * retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes a bootstrap and accepts only a CallSite whose target type equals arguments[2],
         * the requested MethodType.
         */
        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first; the identity handle on
         * arguments[2] casts the result to that class, failing on a mismatch.
         */
        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause if present; otherwise maps the exception type, with later
         * checks overriding the IncompatibleClassChangeError default, and keeps the original
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same erased-cast rethrow as rethrowUnchecked, used by the stringSite methods to pass
         * call failures through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
