package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TrackController extends EventFilter<MovementState> {
   private boolean wasAirborne;
   GameSettings settings;
   ToggleHolder2 sneakKey;
   ToggleHolder2 moveKey;
   ToggleHolder2 holdKey;
   private double[] candidate;
   boolean idle;
   private ArrayList<double[]> history;
   double[] lastAim;
   private boolean firstStep;
   MovementState state;
   private Timer stopTimer;
   private ArrayList<Integer> slots;
   MovementModule module;
   ToggleHolder2 useKey;
   private boolean active;
   private int direction;
   private Timer turnTimer;
   private Timer pathTimer;
   private double[] pendingTarget;
   float[] angles;
   PathMarker marker;
   private final BooleanSetting requireHold;
   private ValueHandle anchor;
   private final DecimalValue stepSetting = DecimalValue.createWithSuffix(this, stepName(6153, 719461339118219L),
      stepDescription(6154, 719461339118219L), "", 1.0, 2.0, 4.0, stepSuffix(6155, 719461339118219L));
   private final DecimalValue turnSetting = DecimalValue.create(this, turnName(6156, 719461339118219L),
      turnDescription(6157, 719461339118219L), "", 0.0, 1.0, 3.0, 1.0);
   private int count;
   private int mode;
   private int turnCount;

   private void startPath(double[] point, boolean persistent) {
      this.marker = new PathMarker(point[0], point[1]);
      this.marker.setPersistent(persistent);
      this.marker.setVisible(true);
      PathMarker.MARKERS.add(this.marker);
      this.pathTimer.reset();
   }

   private boolean updatePath(LocalPlayer player) {
      double playerX = MathHelper.floor(player.getX());
      double playerZ = MathHelper.floor(player.getZ());
      double playerY = this.state.groundLevel(player);
      if (!this.state.canUse(player.getHeldItem())) {
         this.candidate = null;
         this.count = 0;
         return true;
      } else {
         int newDir = this.state.facing();
         if (this.direction != 0 && newDir != this.direction) {
            this.candidate = null;
            this.count = 0;
         }

         this.direction = newDir;
         double[] playerPos = new double[]{playerX, playerY, playerZ};
         double[] leftPos = this.state.shift(playerPos, 1, this.direction);
         double[] rightPos = this.state.shift(playerPos, 2, this.direction);
         if (this.candidate == null && player.isOnGround()) {
            if (this.state.isSolid(playerPos)) {
               this.candidate = playerPos;
               return true;
            }

            if (this.state.isSolid(leftPos)) {
               this.candidate = leftPos;
               return true;
            }

            if (this.state.isSolid(rightPos)) {
               this.candidate = rightPos;
            }

            return true;
         } else if (this.candidate == null) {
            return true;
         } else if (this.count >= this.stepSetting.getValue().doubleValue()) {
            this.history.add(this.candidate);
            this.count = 0;
            double[] aboveWorld = this.state.shift(this.candidate, -1, this.direction);
            double[] aboveSnapped = this.state.centered(aboveWorld, 0.0, this.direction);
            double[] xz = new double[]{aboveSnapped[0], aboveSnapped[2]};
            xz = this.roundTarget(xz);
            this.startPath(xz, false);
            this.anchor = player.getHeldItem();
            this.candidate = null;
            this.firstStep = true;
            return false;
         } else if (this.state.isSolid(this.candidate)) {
            if (this.state.hasPassed(this.candidate, playerPos, this.direction, this.stepSetting.getValue(), this.count)) {
               this.candidate = null;
               this.count = 0;
            }

            return true;
         } else {
            ++this.count;
            double[] nextFor = this.state.shift(this.candidate, 1, this.direction);
            boolean nextClear = this.state.isSolid(nextFor);
            if (nextClear && this.count < this.stepSetting.getValue().doubleValue()) {
               this.candidate = nextFor;
               return true;
            } else {
               if (!nextClear) {
                  this.candidate = null;
                  this.count = 0;
               }

               return true;
            }
         }
      }
   }

   public TrackController(MovementState host, String name) {
      super(host, name);
      this.requireHold = BooleanSetting.create(this, holdName(6158, 719461339118219L), true, holdDescription(6159, 719461339118219L));
      this.state = this.getParent();
      this.marker = null;
      this.module = new MovementModule(this.getParent(), moduleName(6160, 719461339118219L));
      this.active = false;
      this.direction = 0;
      this.pathTimer = new Timer();
      this.stopTimer = new Timer();
      this.history = new ArrayList<>();
      this.candidate = null;
      this.pendingTarget = null;
      this.turnTimer = new Timer();
      this.count = 0;
      this.settings = GameClient.getSettings();
      this.useKey = this.settings.keyUse();
      this.holdKey = this.settings.keyHold();
      this.moveKey = this.settings.keyMove();
      this.sneakKey = this.settings.keySneak();
      this.mode = 0;
      this.turnCount = 0;
      this.slots = new ArrayList<>();
      this.addSettings(this.requireHold, this.stepSetting, this.turnSetting);
   }

   @MethodHint
   public void onPreUpdate(FlushOnFire event) {
      if (this.idle) {
         this.module.onPreUpdate(event);
      }
   }

   @MethodHint
   public void onMovement(ProfileHook event) {
      if (this.idle) {
         this.module.onMovement(event);
      }
   }

   @MethodHint
   public void onUpdate(RenderEvent3 event) {
      this.state.refresh();
   }

   @MethodHint
   public void onTick(WorldLoadEvent event) {
      if (!GameClient.getPlayer().isAbsent() && !GameClient.getWorld().isMissing()) {
         LocalPlayer player = GameClient.getPlayer();
         if (this.active) {
            Handlers.rotations.claim(this);
            Handlers.movement.lock();
         } else {
            Handlers.rotations.release(this);
            Handlers.movement.unlock();
         }

         if (!this.idle && this.active && this.isTurnAllowed(player)) {
            this.useKey.click(1);
         }

         if (this.idle) {
            if (this.active) {
               this.module.stop();
               this.state.resetState();
            }

            this.reset();
            this.idle = this.updatePath(player);
         } else if (this.tryAdvance(player)) {
            this.module.stop();
         } else {
            if (!this.active && this.marker != null && this.marker.isReached()) {
               this.active = true;
            }

            this.step(player);
         }
      }
   }

   private boolean tryAdvance(LocalPlayer player) {
      if (!Handlers.checker.checkRead(this.state)) {
         this.idle = true;
         InputControl.refreshSails();
         return true;
      } else if (!this.canReroute(player)) {
         this.idle = true;
         InputControl.resetSails();
         return true;
      } else {
         boolean holding = Presenter.isHeld(this.holdKey);
         boolean allowed = !this.requireHold.isEnabled() || MouseState.isActive();
         if (holding && allowed) {
            this.slots = this.state.record(this.slots);
            if (!this.active || this.state.spread(this.slots) < 10) {
               return false;
            } else {
               InputControl.resetSails();
               this.idle = true;
               this.stopTimer.reset();
               return true;
            }
         } else if (!this.active) {
            this.idle = true;
            return true;
         } else if (!player.getMovementInput().isJumping() && !this.isClearAhead(player)) {
            return false;
         } else {
            InputControl.resetSails();
            this.idle = true;
            return true;
         }
      }
   }

   private boolean isSlightlyOff(LocalPlayer player) {
      if (this.direction % 2 == 0) {
         return Math.abs(player.getMotionX()) < 0.6;
      } else {
         return Math.abs(player.getMotionZ()) < 0.6;
      }
   }

   private boolean hasLateralDrift(LocalPlayer player) {
      if (this.direction % 2 == 0) {
         return Math.abs(player.getMotionX()) >= 0.1;
      } else {
         return Math.abs(player.getMotionZ()) >= 0.1;
      }
   }

   private boolean isInTurnWindow(LocalPlayer player) {
      double lastX = this.history.get(this.history.size() - 1)[0];
      double lastZ = this.history.get(this.history.size() - 1)[2];
      double reach = 1.0;
      double tolerance = 0.1;
      if (this.direction == 6) {
         lastX += reach;
         lastZ += 0.6;
         return player.getX() - lastX < -tolerance && Math.abs(player.getZ() - lastZ) <= 0.15;
      } else if (this.direction == 8) {
         lastX -= 1.0 - reach;
         lastZ += 0.4;
         return player.getX() - lastX > tolerance && Math.abs(player.getZ() - lastZ) <= 0.15;
      } else if (this.direction == 7) {
         lastX += 0.4;
         lastZ += reach;
         return player.getZ() - lastZ < -tolerance && Math.abs(player.getX() - lastX) <= 0.15;
      } else if (this.direction == 5) {
         lastX += 0.6;
         lastZ -= 1.0 - reach;
         return player.getZ() - lastZ > tolerance && Math.abs(player.getX() - lastX) <= 0.15;
      } else {
         return false;
      }
   }

   private boolean isNearEdge(LocalPlayer player, double[] point) {
      double pointX = point[0];
      double pointZ = point[2];
      double edge = 0.8;
      if (this.direction == 6) {
         return player.getX() - (pointX + edge) >= -0.05;
      } else if (this.direction == 8) {
         return player.getX() - (pointX - (1.0 - edge)) <= 0.05;
      } else if (this.direction == 7) {
         return player.getZ() - (pointZ + edge) >= -0.05;
      } else if (this.direction == 5) {
         return player.getZ() - (pointZ - (1.0 - edge)) <= 0.05;
      } else {
         return false;
      }
   }

   private double[] roundTarget(double[] point) {
      double x = point[0];
      double z = point[1];
      if (this.direction == 6) {
         x = new BigDecimal(String.valueOf(MathHelper.floor(x) + 0.3)).doubleValue();
         z = new BigDecimal(String.valueOf(MathHelper.floor(z) + 0.6)).doubleValue();
      } else if (this.direction == 8) {
         x = new BigDecimal(String.valueOf(MathHelper.floor(x) + 0.7)).doubleValue();
         z = new BigDecimal(String.valueOf(MathHelper.floor(z) + 0.4)).doubleValue();
      } else if (this.direction == 7) {
         x = new BigDecimal(String.valueOf(MathHelper.floor(x) + 0.4)).doubleValue();
         z = new BigDecimal(String.valueOf(MathHelper.floor(z) + 0.3)).doubleValue();
      } else if (this.direction == 5) {
         x = new BigDecimal(String.valueOf(MathHelper.floor(x) + 0.6)).doubleValue();
         z = new BigDecimal(String.valueOf(MathHelper.floor(z) + 0.7)).doubleValue();
      }

      return new double[]{x, z};
   }

   public boolean isTurnAllowed(LocalPlayer player) {
      HitResult hit = CameraSettings.INSTANCE.getHitResult();
      if (hit.isMiss() || !hit.getType().equals(HitType.primary())) {
         return false;
      } else if (this.history.size() < 1) {
         return false;
      } else {
         double[] lastPoint = this.history.get(this.history.size() - 1);
         double[] hitPoint = new double[]{
            MathHelper.floor(hit.getBlockX()),
            MathHelper.floor(hit.getBlockY()),
            MathHelper.floor(hit.getBlockZ())
         };
         boolean xzOk = lastPoint[0] == hitPoint[0] && lastPoint[1] == hitPoint[1] && lastPoint[2] == hitPoint[2];
         int sideIdx = hit.getSide();
         boolean yOk;
         if (this.mode != 0 && this.history.size() == 4) {
            yOk = sideIdx == 1;
         } else {
            yOk = sideIdx > 1;
         }

         return xzOk && yOk;
      }
   }

   private boolean canReroute(LocalPlayer player) {
      int desiredDir = this.state.findSlot();
      if (desiredDir != -1 && this.state.countItems(1) >= 5) {
         if (this.anchor == null || player.getHeldItem().equals(this.anchor)) {
            return true;
         } else {
            int mirror = this.state.findSlot(player, this.anchor);
            if (mirror != -1) {
               this.state.selectSlot(mirror);
               return true;
            } else {
               if (player.getInventory().getSelectedSlot() != desiredDir) {
                  this.state.selectSlot(desiredDir);
               }

               return true;
            }
         }
      } else {
         return false;
      }
   }

   private void step(LocalPlayer player) {
      if (GameClient.session().current() == null) {
         Clamp.apply();
      }

      if (this.active) {
         if (!player.isOnGround()) {
            this.wasAirborne = true;
         }

         this.trimHistory();
         if (player.isOnGround() && (this.firstStep || this.wasAirborne)) {
            // mode 1 keeps going straight, mode 0 starts a turn
            this.mode = !this.firstStep && (this.hasLateralDrift(player) || !this.isInTurnWindow(player)) ? 1 : 0;
            this.firstStep = false;
            this.lastAim = null;
            this.pendingTarget = null;
            if (this.turnCount >= this.pickMode() && this.mode == 1) {
               if (this.turnSetting.getValue().doubleValue() == 0.0 && !this.isSlightlyOff(player)) {
                  this.startPath(this.nextTarget(false), false);
                  this.fillHistory(5);
                  this.wasAirborne = false;
               } else {
                  this.mode = 0;
                  if (this.pendingTarget == null) {
                     this.pendingTarget = this.state.centered(
                        this.state.shift(this.history.get(this.history.size() - 1), 1, this.direction), 0.0, this.direction
                     );
                     double[] target = new double[]{this.pendingTarget[0], this.pendingTarget[2]};
                     target = this.roundTarget(target);
                     this.startPath(target, false);
                  }

                  this.fillHistory(1);
                  this.alignToTarget(player);
                  return;
               }
            } else if (this.mode == 0) {
               this.angles = this.computeAngles(player, this.direction);
               this.state.rotateTo(this.angles, this.state.smoothed(this.angles));
               this.turnTimer.reset();
               InputControl.setSail(this.moveKey, true);
               double[] heading = this.nextTarget(true);
               this.startPath(heading, false);
               this.fillHistory(1);
               this.wasAirborne = false;
               this.turnCount = 0;
            } else {
               double[] heading = this.nextTarget(false);
               this.startPath(heading, false);
               this.fillHistory(4);
               ++this.turnCount;
               this.wasAirborne = false;
            }
         }

         if (!player.isOnGround()) {
            this.alignToTarget(player);
         }

         this.updateHeading(player);
         if (this.checkMode(10000)) {
            return;
         }
      }
   }

   private boolean checkMode(int limit) {
      return false;
   }

   private float[] computeAngles(LocalPlayer player, int facing) {
      double baseYaw = Geometry.getYaw();
      double basePitch = 90.0;
      if (facing == 6) {
         baseYaw = 230.0;
      } else if (facing == 8) {
         baseYaw = 50.0;
      } else if (facing == 7) {
         baseYaw = 320.0;
      } else if (facing == 5) {
         baseYaw = 140.0;
      }

      double yawVariance = Math.random() < 0.5 ? -(Math.random() * 4.0) : Math.random() * 4.0;
      double pitchVariance = -(Math.random() * 5.0);
      baseYaw += yawVariance;
      basePitch += pitchVariance;
      return new float[]{(float)baseYaw, (float)basePitch};
   }

   private double[] nextTarget(boolean turning) {
      double[] next;
      if (turning) {
         next = this.state.shift(this.history.get(this.history.size() - 1), this.firstStep ? 4 : 3, this.direction);
      } else {
         next = this.state.shift(this.history.get(this.history.size() - 1), 2, this.direction);
      }

      double offsetZ = next[2];
      double offsetX = next[0];
      double[] adjusted = new double[]{offsetX, offsetZ};
      adjusted = this.roundTarget(adjusted);
      return adjusted;
   }

   private void alignToTarget(LocalPlayer player) {
      double[] target = this.aimTarget();
      if (this.lastAim != null && MathHelper.floor(this.lastAim[0]) == MathHelper.floor(target[0])
         && MathHelper.floor(this.lastAim[1]) == MathHelper.floor(target[1])
         && MathHelper.floor(this.lastAim[2]) == MathHelper.floor(target[2])) {
         return;
      }

      this.lastAim = target;
      aimCall(this.state, this.lastAim, this.state.yawFor(this.direction), this.direction,
         this.history.get(this.history.size() - 1), 639646881371797L);
   }

   private void updateHeading(LocalPlayer player) {
      int historySize = this.history.size();
      if (historySize != 0) {
         if (player.isOnGround() && (this.mode != 0 || player.isCollided())) {
            double[] last = this.history.get(historySize - 1);
            if (this.isNearEdge(player, last)) {
               InputControl.setSail(this.sneakKey, true);
               return;
            }
         }

         if (this.sneakKey.isPressed()) {
            InputControl.setSail(this.sneakKey, false);
         }

         if (!this.moveKey.isPressed()) {
            InputControl.setSail(this.moveKey, true);
         }
      }
   }

   private boolean isClearAhead(LocalPlayer player) {
      double playerX = player.getX();
      double playerZ = player.getZ();
      if (this.direction == 6) {
         playerX += 0.15;
      } else if (this.direction == 8) {
         playerX -= 0.15;
      } else if (this.direction == 7) {
         playerZ += 0.15;
      } else {
         if (this.direction != 5) {
            return true;
         }

         playerZ -= 0.15;
      }

      double blockX = MathHelper.floor(playerX);
      double blockY = this.state.groundLevel(player);
      double blockZ = MathHelper.floor(playerZ);
      if (this.state.isWalkable(blockX, blockY, blockZ)) {
         return false;
      } else {
         return !player.isOnGround() ? false : true;
      }
   }

   private double[] aimTarget() {
      int historySize = this.history.size();
      if (historySize == 0) {
         return null;
      } else if (this.mode == 0 || historySize != 4) {
         return this.state.inset(this.history.get(historySize - 1), 0.3, 0.2, this.direction);
      } else {
         return this.state.centered(this.history.get(historySize - 1), 0.2, this.direction);
      }
   }

   private int pickMode() {
      double roll = Math.random();
      int speed = this.turnSetting.getValue().intValue();
      int lower = speed == 0 ? 0 : speed - 1;
      int higher = speed == 0 ? 0 : speed + 1;
      if (roll < 0.15) {
         return higher;
      } else {
         return roll < 0.25 ? lower : speed;
      }
   }

   @Override
   public void onEnable() {
      this.state.resetState();
      this.reset();
   }

   @Override
   public void onDisable() {
      this.idle = true;
   }

   private void reset() {
      this.idle = true;
      this.turnCount = 0;
      this.marker = null;
      this.pathTimer.reset();
      this.angles = null;
      this.active = false;
      this.direction = 0;
      this.history.clear();
      this.anchor = null;
   }

   private void fillHistory(int size) {
      double[] last = this.history.get(this.history.size() - 1);
      this.history.clear();
      while (this.history.size() != size) {
         this.history.add(last);
      }
   }

   private double[] adjustTarget(double[] point, int size) {
      double x = point[0];
      double y = point[1];
      double z = point[2];
      if (this.mode != 0 && size == 4) {
         y += 1.0;
      } else if (this.direction == 6) {
         ++x;
      } else if (this.direction == 8) {
         --x;
      } else if (this.direction == 7) {
         ++z;
      } else if (this.direction == 5) {
         --z;
      }

      return new double[]{x, y, z};
   }

   private void trimHistory() {
      for (int index = this.history.size() - 1; index >= Math.max(0, this.history.size() - 3); index--) {
         double[] point = this.history.get(index);
         if (!this.state.isSolid(point)) {
            break;
         }

         this.lastAim = null;
         this.history.remove(index);
      }

      int historySize = this.history.size();
      if (historySize != 0) {
         double[] tail = this.history.get(historySize - 1);
         double[] adjusted = this.adjustTarget(tail, historySize);
         if (!this.state.isWalkable(adjusted[0], adjusted[1], adjusted[2])) {
            if (historySize == 6) {
               this.history.clear();
            }

            this.history.add(new double[]{adjusted[0], adjusted[1], adjusted[2]});
            this.state.onPlaced();
         }
      }
   }

   private static final Object[] cache = new Object[11];
   private static final String[] names = new String[11];

   static {
      initCache();
   }

   // Decodes the cached entry at the index packed into the key and returns that index.
   private static int decryptIndex(long key) {
      int index = (int)(key >>> 46);
      if (names[index] != null) {
         return index;
      } else {
         Object cached = cache[index];
         if (cached instanceof String) {
            int shift;
            switch ((int)(key >>> 42 & 63L)) {
               case 0 -> shift = 28;
               case 1 -> shift = 5;
               case 2 -> shift = 44;
               case 3 -> shift = 9;
               case 4 -> shift = 4;
               case 5 -> shift = 2;
               case 6 -> shift = 31;
               case 7 -> shift = 12;
               case 8 -> shift = 59;
               case 9 -> shift = 41;
               case 10 -> shift = 13;
               case 11 -> shift = 17;
               case 12 -> shift = 22;
               case 13 -> shift = 45;
               case 14 -> shift = 23;
               case 15 -> shift = 35;
               case 16 -> shift = 7;
               case 17 -> shift = 11;
               case 18 -> shift = 55;
               case 19 -> shift = 21;
               case 20 -> shift = 33;
               case 21 -> shift = 20;
               case 22 -> shift = 52;
               case 23 -> shift = 14;
               case 24 -> shift = 42;
               case 25 -> shift = 1;
               case 26 -> shift = 39;
               case 27 -> shift = 0;
               case 28 -> shift = 56;
               case 29 -> shift = 36;
               case 30 -> shift = 25;
               case 31 -> shift = 50;
               case 32 -> shift = 57;
               case 33 -> shift = 18;
               case 34 -> shift = 60;
               case 35 -> shift = 47;
               case 36 -> shift = 48;
               case 37 -> shift = 43;
               case 38 -> shift = 30;
               case 39 -> shift = 49;
               case 40 -> shift = 61;
               case 41 -> shift = 51;
               case 42 -> shift = 38;
               case 43 -> shift = 19;
               case 44 -> shift = 40;
               case 45 -> shift = 16;
               case 46 -> shift = 26;
               case 47 -> shift = 10;
               case 48 -> shift = 58;
               case 49 -> shift = 24;
               case 50 -> shift = 62;
               case 51 -> shift = 54;
               case 52 -> shift = 34;
               case 53 -> shift = 53;
               case 54 -> shift = 32;
               case 55 -> shift = 27;
               case 56 -> shift = 8;
               case 57 -> shift = 46;
               case 58 -> shift = 6;
               case 59 -> shift = 37;
               case 60 -> shift = 3;
               case 61 -> shift = 15;
               case 62 -> shift = 29;
               default -> shift = 63;
            }

            int offset = shift;
            int[] keys = new int[6];

            for (int i = 0; i < keys.length; i++) {
               int part = (int)(key >>> 7 * (keys.length - i - 1) & 127L) - offset;
               if (part < 0) {
                  part += 128;
               }

               keys[i] = part;
            }

            char[] chars = ((String)cached).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask;
               if ((mask = keys[i % keys.length]) == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            names[index] = new String(chars);
         }

         return index;
      }
   }

   private static void initCache() {
      cache[0] = "";
      cache[1] = "";
      cache[2] = float.class;
      names[2] = "java/lang/Float";
      cache[3] = int.class;
      names[3] = "java/lang/Integer";
      cache[4] = "";
      cache[5] = void.class;
      names[5] = "java/lang/Void";
      cache[6] = "";
      cache[7] = "";
      cache[8] = "";
      cache[9] = "";
      cache[10] = "";
   }

   private static Class loadClass(long key) {
      int index = decryptIndex(key);
      Object cached = cache[index];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(names[index]);
            cache[index] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   private static Field resolveField(long key) {
      int index = decryptIndex(key);
      Object cached = cache[index];
      if (cached instanceof String) {
         String spec = names[index];
         int start = spec.indexOf(8);
         Class owner = loadClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int end = spec.indexOf(8, start);
         String fieldName = spec.substring(start, end);
         end++;
         Class fieldType = loadClass(Long.parseLong(spec.substring(end), 36));
         Class current = owner;

         while (true) {
            Field field = findField(current, fieldName, fieldType);
            if (field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findFieldDeep(interfaces[i], fieldName, fieldType);
                  if (inherited != null) {
                     cache[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                  .append(' ').append(fieldName);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = loadClass(584728617763515L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Method resolveMethod(long key) {
      int index = decryptIndex(key);
      Object cached = cache[index];
      if (cached instanceof String) {
         String spec = names[index];
         int start = spec.indexOf(8);
         Class owner = loadClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int end = spec.indexOf(8, start);
         String methodName = spec.substring(start, end);
         int typeCount = -1;
         int cursor = end;

         do {
            typeCount++;
            cursor++;
         } while ((cursor = spec.indexOf(8, cursor)) > -1);

         int paramCount;
         Class[] paramTypes = new Class[paramCount = typeCount - 1];
         Class returnType = null;
         int from = end + 1;

         // the last type in the list is the return type
         for (int i = 0; i < typeCount; i++) {
            int next = spec.indexOf(8, from);
            returnType = loadClass(Long.parseLong(spec.substring(from, next), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            from = next + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findMethod(current, methodName, returnType, paramCount, paramTypes);
            if (method != null) {
               cache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               loadClass(584728617763515L);
               break;
            }
         }

         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodDeep(interfaces[i], methodName, returnType, paramCount, paramTypes);
                  if (method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = loadClass(584728617763515L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
            .append(methodName).append('(');
         int i = 0;
         while (i < paramCount) {
            buffer.append(paramTypes[i].getName());
            if (++i < paramCount) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      } else {
         return (Method)cached;
      }
   }

   private static Field findField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldDeep(Class owner, String name, Class type) {
      Field field;
      if ((field = findField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               if ((field = findFieldDeep(interfaces[i], name, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actual = method.getParameterTypes();
            if (actual.length == paramCount) {
               int i = 0;
               while (true) {
                  if (i >= paramCount) {
                     return method;
                  }

                  if (actual[i] != paramTypes[i]) {
                     break;
                  }

                  i++;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodDeep(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method;
      if ((method = findMethod(owner, name, returnType, paramCount, paramTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               if ((method = findMethodDeep(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static MethodHandle resolveHandle(
      MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key
   ) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'r' && kind != '\u00a2' && kind != '\u00c9' && kind != 't') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'H') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == '\u00e5') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'r') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00a2') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == '\u00c9') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
            .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
            .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   // Links a call site to the dispatcher, which resolves the real member on first use.
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
            .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(
            "" + " : " + name + " : " + type.toString(), e
         );
      }
   }

   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String stepName(int id, long seed) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TrackController.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String stepDescription(int id, long seed) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stepSuffix(int id, long seed) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String turnName(int id, long seed) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String turnDescription(int id, long seed) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle dispatchHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(TrackController.class, "", dispatchType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType dispatchType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
         Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static void aimCall(MovementState target, double[] point, float yaw, int facing, double[] last, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", aimSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target, point, yaw, facing, last, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType aimSiteType() {
      Class<?>[] parameters = {MovementState.class, double[].class, float.class, int.class, double[].class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static String holdName(int id, long seed) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String holdDescription(int id, long seed) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String moduleName(int id, long seed) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
               || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
