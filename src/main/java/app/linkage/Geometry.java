package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Geometry {
	private static final String[] decodedNames;
	private static final Object[] linkTargets = new Object[5];
	private static final boolean modernVersion;
	static {
		decodedNames = new String[5];
		initTables();
		boolean modern;
		try {
			modern = Config3.getCachedValue() > 13;
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		modernVersion = modern;
	}

	public static boolean isTurnedLeft(double x, double z, double yaw, double targetX,
			double targetZ) {
		double r = 0.0;
		double dX = targetX - x;
		double dY = targetZ - z;
		try {
			if ((dX > 0.0) && (dY > 0.0)) {
				r = Math.toDegrees(-Math.atan(dX / dY));
			} else {
				try {
					if ((dX < 0.0) && (dY > 0.0)) {
						r = Math.toDegrees(-Math.atan(dX / dY));
					} else {
						try {
							if ((dX > 0.0) && (dY < 0.0)) {
								r = -90 + Math.toDegrees(Math.atan(dY / dX));
							} else {
								try {
									if ((dX < 0.0) && (dY < 0.0)) {
										r = 90 + Math.toDegrees(Math.atan(dY / dX));
									}
								} catch (RenderException check_exception) {
									throw wrap(check_exception);
								}
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		double yaw_diff = (r - yaw) % 360.0;
		yaw_diff = MathUtil.wrapDegrees(yaw_diff);
		int diff = (int) yaw_diff;
		try {
			return diff < 0;
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
	}

	private static int resolveIndex(long key) {
		int n = (int) (key >>> 46);
		if (Geometry.decodedNames[n] != null) {
			return n;
		}
		Object v = Geometry.linkTargets[n];
		if (!(v instanceof String)) {
			return n;
		}
		int m = 0;
		switch ((int) ((key >>> 42) & 63)) {
		case 0:
			m = 51;
			break;
		case 1:
			m = 50;
			break;
		case 2:
			m = 59;
			break;
		case 3:
			m = 15;
			break;
		case 4:
			m = 57;
			break;
		case 5:
			m = 55;
			break;
		case 6:
			m = 45;
			break;
		case 7:
			m = 21;
			break;
		case 8:
			m = 38;
			break;
		case 9:
			m = 58;
			break;
		case 10:
			m = 53;
			break;
		case 11:
			m = 60;
			break;
		case 12:
			m = 14;
			break;
		case 13:
			m = 46;
			break;
		case 14:
			m = 8;
			break;
		case 15:
			m = 52;
			break;
		case 16:
			m = 62;
			break;
		case 17:
			m = 22;
			break;
		case 18:
			m = 17;
			break;
		case 19:
			m = 25;
			break;
		case 20:
			m = 11;
			break;
		case 21:
			m = 18;
			break;
		case 22:
			m = 34;
			break;
		case 23:
			m = 33;
			break;
		case 24:
			m = 27;
			break;
		case 25:
			m = 63;
			break;
		case 26:
			m = 16;
			break;
		case 27:
			m = 6;
			break;
		case 28:
			m = 10;
			break;
		case 29:
			m = 30;
			break;
		case 30:
			m = 36;
			break;
		case 31:
			m = 56;
			break;
		case 32:
			m = 31;
			break;
		case 33:
			m = 44;
			break;
		case 34:
			m = 13;
			break;
		case 35:
			m = 26;
			break;
		case 36:
			m = 49;
			break;
		case 37:
			m = 5;
			break;
		case 38:
			m = 48;
			break;
		case 39:
			m = 47;
			break;
		case 40:
			m = 1;
			break;
		case 41:
			m = 7;
			break;
		case 42:
			m = 42;
			break;
		case 43:
			m = 41;
			break;
		case 44:
			m = 39;
			break;
		case 45:
			m = 43;
			break;
		case 46:
			m = 4;
			break;
		case 47:
			m = 61;
			break;
		case 48:
			m = 29;
			break;
		case 49:
			m = 24;
			break;
		case 50:
			m = 12;
			break;
		case 51:
			m = 32;
			break;
		case 52:
			m = 37;
			break;
		case 53:
			m = 20;
			break;
		case 54:
			m = 19;
			break;
		case 55:
			m = 23;
			break;
		case 56:
			m = 9;
			break;
		case 57:
			m = 35;
			break;
		case 58:
			m = 40;
			break;
		case 59:
			m = 3;
			break;
		case 60:
			m = 28;
			break;
		case 61:
			m = 0;
			break;
		case 62:
			m = 54;
			break;
		default:
			m = 2;
			break;
		}
		int[] k = new int[6];
		for (int i = 0; i < k.length; i++) {
			k[i] = (int) ((key >>> (7 * (k.length - 1 - i))) & 127) - m;
			if (k[i] < 0) {
				k[i] += 128;
			}
		}
		char[] cs = ((String) v).toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int j = k[i % k.length];
			if (j == 0) {
				break;
			}
			cs[i] = (char) (cs[i] ^ j);
		}
		Geometry.decodedNames[n] = new String(cs);
		return n;
	}

	public static double yawDistance(double x, double y, double z, double x2,
			double y2, double z2) {
		double dX = x - x2;
		double dZ = z - z2;
		double dY = y - y2;
		if (Config3.getCachedValue() > 13) {
			dY = y + 1.6 - y2;
		}
		double dist = MathUtil.sqrt(dX * dX + dZ * dZ);
		return Math.atan2(dY, dist) * 180.0 / Math.PI;
	}

	public static boolean isInFov(Entity2 e) {
		return Geometry.hasEnemyInRange(e, 6.0, 60.0, true);
	}

	public static int countNearby(Entity2 e, int range, boolean considerPlayers) {
		int result = 0;
		for (Object o : Settings.world().getPlayers()) {
			if (Constants.OTHER_PLAYER.isInstance(o)) {
				Wrapper2 other = new Wrapper2(o);
				try {
					if (!considerPlayers
							|| !(AppController.current.friends().isFriend(other))) {
						try {
							if (other.distanceTo(e) <= range) {
								result += 1;
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		}
		return result;
	}

	private static RenderException wrap(RenderException exception) {
		return exception;
	}

	public static float scaleByArmor(ViewFloats e, float damage) {
		int power = (int) (25.0f - getEnchantLevel2(e));
		float result = damage * power / 25.0f;
		return result;
	}

	public static float getHealthScore(ViewFloats e) {
		try {
			if (e.isInstanceOf(Constants.PLAYER)) {
				return Converter2.INSTANCE.getHealth(new SourceAccessor(e));
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return e.getHealth();
	}

	public static void init() {
	}

	public static TaggedPoint findSolidBlock(BoundingBox aabb) {
		int i = MathUtil.floor(aabb.getMinX());
		int j = MathUtil.floor(aabb.getMaxX() + 1.0);
		int k = MathUtil.floor(aabb.getMinY());
		int l = MathUtil.floor(aabb.getMaxY() + 1.0);
		int i1 = MathUtil.floor(aabb.getMinZ());
		int j1 = MathUtil.floor(aabb.getMaxZ() + 1.0);
		for (int k2 = l; k2 > k; k2--) {
			for (int l2 = i; l2 < j; l2++) {
				for (int i3 = i1; i3 < j1; i3++) {
					ColorSource block = Settings.world().getBlockState(l2, k2, i3).getBlock();
					try {
						if (block.isSolid()) {
							return new TaggedPoint(l2, k2, i3, 0);
						}
					} catch (RenderException check_exception) {
						throw wrap(check_exception);
					}
				}
			}
		}
		return null;
	}

	public static boolean isValidTarget(Entity2 o) {
		try {
			if (!o.isInstanceOf(Constants.LIVING)) {
				return false;
			}
			if ((isSafeTarget(o))) {
				return false;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		try {
			try {
				return !o.isInstanceOf(Constants.PLAYER);
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
	}

	public static boolean isFacingEntity(Entity2 entity, Entity2 other) {
		double D0 = other.getX() - entity.getX();
		double d1 = other.getY() - entity.getY()
				+ other.getHeight() / 2.0f + 0.2D;
		if (Config3.getCachedValue() > 13) {
			d1 = other.getY() - 0.3D - entity.getY();
		}
		double d2 = other.getZ() - entity.getZ();
		double d3 = Math.atan2(d1, MathUtil.sqrt(D0 * D0 + d2 * d2));
		float f3 = (float) -(d3 * 180.0D / Math.PI);
		return (float) MathUtil.wrapDegrees(entity.getPitch() - f3) < 0.0f;
	}

	public static int relativeYaw(Entity2 entity, double nearbyX,
			double nearbyY, double nearbyZ) {
		// Calculate pitch to the point
		double Xdistance = nearbyX - entity.getX();
		double Ydistance = nearbyY - entity.getY();
		if (Config3.getCachedValue() > 13) {
			Ydistance = nearbyY - 0.3D - entity.getY();
		}
		double Zdistance = nearbyZ - entity.getZ();
		// Horizontal distance to the point
		double distance = MathUtil
				.sqrt((Xdistance * Xdistance) + (Zdistance * Zdistance));
		float f1 = (float) -(Math.atan2(Ydistance, distance) * 180.0D / Math.PI);
		return (int) (float) MathUtil.wrapDegrees(entity.getPitch()
				- f1);
	}

	public static int getMotionQuadrant2(Entity2 entity) {
		int motionQuadrant = 0;
		Entity2 player = Settings.player();
		// Calculate x and z difference between player and entity
		double xDist = entity.getX() - player.getX();
		double zDist = entity.getZ() - player.getZ();
		double yaw = Geometry.getYaw();
		double angle = Math.toDegrees(Math.atan(Math.abs(zDist)
				/ Math.abs(xDist)));
		try {
			if ((zDist > 0) && (xDist > 0)) {
				angle = 90 - angle;
			} else {
				try {
					if ((zDist < 0) && (xDist > 0)) {
						angle = 180 - angle;
					} else {
						try {
							if ((zDist < 0) && (xDist < 0)) {
								angle = 270 - angle;
							} else {
								try {
									if ((zDist > 0) && (xDist < 0)) {
										angle = 360 - angle;
									}
								} catch (RenderException check_exception) {
									throw wrap(check_exception);
								}
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		angle %= 360;
		// Angle is now relative to direction facing
		angle = angle - yaw;
		if (angle > 180) {
			angle -= 360;
		}
		if (angle < -180) {
			angle += 360;
		}
		motionQuadrant = (int) angle;
		return motionQuadrant;
	}

	public static boolean isIdle(Entity2 player) {
		if (player instanceof ViewFloats) {
			ViewFloats l = (ViewFloats) player;
			try {
				if (player.isDead() || (l.getHealth() <= 0)) {
					return true;
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
		} else {
			return player.isDead();
		}
		return false;
	}

	/**
	 * Check if an entity is targetable based on the angle from the crosshair and
	 * the range.
	 */
	public static boolean isTargetable(ViewFloats e, ViewFloats potential,
			double range) {
		return isEnemyVisible(e, potential, 6.0D, range, 360.0D);
	}

	/**
	 * Find the yaw angle between two coordinates in degrees.
	 *
	 * @param originX
	 *            x coordinate to measure from
	 * @param originZ
	 *            z coordinate to measure from
	 * @param targetX
	 *            x coordinate to measure to
	 * @param targetZ
	 *            z coordinate to measure to
	 * @return yaw angle towards the target
	 */
	public static float yawDegrees(double originX, double originZ,
			double targetX, double targetZ) {
		// Calculate differences
		double xDiff = targetX - originX;
		double zDiff = targetZ - originZ;
		float f2 = (float) Math.toDegrees(-Math.atan(xDiff / zDiff));
		try {
			if ((zDiff < 0) && (xDiff < 0)) {
				return (float) (90 + Math.toDegrees(Math.atan(zDiff / xDiff)));
			} else {
				try {
					if ((zDiff < 0) && (xDiff > 0)) {
						f2 = (float) (-90 + Math.toDegrees(Math
								.atan(zDiff / xDiff)));
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return f2;
	}

	private static Method findDeclaredMethod(Class h, String n, Class r, int c, Class[] p) {
		for (Method m : h.getDeclaredMethods()) {
			if (m.getName().equals(n) && (m.getReturnType() == r)) {
				Class[] mp = m.getParameterTypes();
				if (mp.length == c) {
					boolean b = true;
					for (int i = 0; i < c; i++) {
						if (mp[i] == p[i]) {
							continue;
						}
						b = false;
						break;
					}
					if (b) {
						return m;
					}
				}
			}
		}
		return null;
	}

	public static double clamp(double num, double min, double max) {
		try {
			if ((num < max) && (num > min)) {
				return num;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		if (num > max) {
			return max;
		}
		if (num < min) {
			return min;
		}
		return num;
	}

	public static int yawDelta(Entity2 entity, Entity2 other) {
		double D0 = other.getX() - entity.getX();
		double d1 = other.getY() - entity.getY()
				+ other.getHeight() / 2.0f + 0.2D;
		if (Config3.getCachedValue() > 13) {
			d1 = other.getY() - 0.3D - entity.getY();
		}
		double d2 = other.getZ() - entity.getZ();
		double d3 = Math.atan2(d1, MathUtil.sqrt(D0 * D0 + d2 * d2));
		float f3 = (float) -(d3 * 180.0D / Math.PI);
		return (int) (float) MathUtil.wrapDegrees(entity.getPitch() - f3);
	}

	/**
	 * Check whether another living player is within range and angle of the
	 * entity.
	 */
	public static boolean isNearCrosshair(Entity2 potential) {
		return Geometry.hasVisibleEnemy(potential, 6.0D, 60.0D, true);
	}

	public static float compareDifficulty(ViewFloats v1, ViewFloats v2) {
		// Damage each side would deal to the other
		float p1HealthValue = Math.max(Geometry.threatDelta(v1, v2), 1.0F);
		float p2HealthValue = Math.max(Geometry.threatDelta(v2, v1), 1.0F);
		return p1HealthValue - p2HealthValue;
	}

	private static Object dispatch(MethodHandles.Lookup l, MutableCallSite s, String n, MethodType t, Object[] g) {
		try {
			MethodHandle h = resolveHandle(l, s, n, t, ((Long) g[g.length - 1]).longValue());
			s.setTarget(MethodHandles.explicitCastArguments(h, t));
			return (Object) h.asSpreader(Object[].class, g.length).invoke(g);
		} catch (Throwable x) {
			throw rethrowUnchecked(x);
		}
	}

	public static boolean canUseWeapon(ViewFloats v) {
		try {
			if (v.isInvisible()) {
				return false;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		if (v.isInstanceOf(Constants.PLAYER)) {
			SourceAccessor s = new SourceAccessor(v);
			boolean hasArmor = false;
			for (Object o : s.getInventory().getArmor()) {
				try {
					if (o == null) {
						continue;
					}
					if (Config3.getCachedValue() >= 23) {
						ValueHandle w = new ValueHandle(o);
						if (w.getItem().getId() != 0) {
							hasArmor = true;
						}
					} else {
						hasArmor = true;
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
			try {
				return v.getHeldItem().isEmpty() && !hasArmor;
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
		}
		return false;
	}

	public static float getThreat(ViewFloats entity) {
		ValueHandle item = entity.getHeldItem();
		TimeAccessor attribute = entity.
				getAttribute(ConfigFactory.attackDamage());
		try {
			if (attribute.isMissing()) {
				return 0;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		float attribute_damage = (float) attribute.getValue();
		float enchant_damage = 0.0f;
		enchant_damage += ServiceCalls.computeFloatAlt(item, entity.getCreatureAttribute());
		if (item.hasItem()) {
			enchant_damage += ItemScorer.baseValue(item);
		}
		try {
			if ((attribute_damage > 0) || (enchant_damage > 0)) {
				return attribute_damage + enchant_damage;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return attribute_damage;
	}

	public static float getPlayerYaw() {
		float yaw = Settings.viewEntity().getYaw();
		yaw = yaw % 360;
		if (yaw < 0) {
			yaw += 360;
		}
		return yaw;
	}

	/**
	 * Determine the distance in the X and Z plane between two entities.
	 */
	public static double distanceBetween(Entity2 e, Entity2 other) {
		double xDistance = e.getX() - other.getX();
		double zDistance = e.getZ() - other.getZ();
		double hDistance = MathUtil.sqrt(xDistance * xDistance + zDistance
				* zDistance);
		return hDistance;
	}

	/**
	 * Retrieve the direction that a given entity is moving in, based on its X
	 * and Z motion.
	 *
	 * 0 - Stationary, 1 to 4 - direction of the dominant motion
	 */
	public static int getMotionQuadrant(Entity2 entity) {
		int motionQuadrant = 0;
		double motionX = entity.getMotionX();
		double motionZ = entity.getMotionZ();
		// Compare X and Z motion
		try {
			if (motionX > motionZ) {
				try {
					if (motionX > 0) {
						motionQuadrant = 2;
					} else {
						try {
							if (motionX < 0) {
								motionQuadrant = 4;
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			} else {
				try {
					if (motionZ > 0) {
						motionQuadrant = 3;
					} else {
						try {
							if (motionZ < 0) {
								motionQuadrant = 1;
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return motionQuadrant;
	}

	/** How far the entity's pitch is from the pitch that looks at the point, in degrees. */
	public static double pitchDelta(Entity2 entity, double x, double y, double z) {
		double D0 = x - entity.getX();
		double d1 = y - entity.getY();
		if (Config3.getCachedValue() > 13) {
			d1 = y - 0.3 - entity.getY();
		}
		double d2 = z - entity.getZ();
		double d3 = Math.atan2(d1, MathUtil.sqrt(D0 * D0 + d2 * d2));
		float f3 = (float) -(d3 * 180.0D / Math.PI);
		return MathUtil.wrapDegrees(entity.getPitch() - f3);
	}

	public static boolean isFacingPoint(Entity2 entity, double x, double y,
			double z) {
		double D0 = x - entity.getX();
		double d1 = y - entity.getY();
		if (Config3.getCachedValue() > 13) {
			d1 = y - 0.3 - entity.getY();
		}
		double d2 = z - entity.getZ();
		double d3 = Math.atan2(d1, MathUtil.sqrt(D0 * D0 + d2 * d2));
		float f3 = (float) -(d3 * 180.0D / Math.PI);
		return (int) (float) MathUtil.wrapDegrees(entity.getPitch() - f3) < 0;
	}

	public static boolean isEnemyVisible(ViewFloats thisEntity,
			ViewFloats potential, double dist, double fov,
			double maxPitch) {
		int rejected;
		try {
			if (potential.isDead()
					|| potential.getName().equals("")
					|| (thisEntity.distanceTo(potential) > dist)
					|| !thisEntity.canSee(potential)) {
				rejected = 1;
			} else {
				rejected = 0;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		int i = rejected;
		try {
			if (i != 0) {
				return false;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		i = Geometry.angleBetween(potential, thisEntity);
		int j = Geometry.yawDelta(potential, thisEntity);
		return (i < fov) && (j < maxPitch);
	}

	public static int pitchOffsetFromPoint(double x, double y, double target_x,
			double target_z, boolean couldGrabItem) {
		double r = 0.0D;
		double dX = target_x - x;
		double dY = target_z - y;
		try {
			if ((dY > 0.0) && (dX > 0.0)) {
				r = Math.toDegrees(-Math.atan(dX / dY));
			} else {
				try {
					if ((dY > 0.0) && (dX < 0.0)) {
						r = Math.toDegrees(-Math.atan(dX / dY));
					} else {
						try {
							if ((dY < 0.0) && (dX > 0.0)) {
								r = -90 + Math.toDegrees(Math.atan(dY / dX));
							} else {
								try {
									if ((dY < 0.0) && (dX < 0.0)) {
										r = 90 + Math.toDegrees(Math.atan(dY / dX));
									}
								} catch (RenderException check_exception) {
									throw wrap(check_exception);
								}
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		int gggases = (int) (r % 360.0D);
		if (gggases > 180) {
			gggases = 360 - gggases;
		}
		try {
			if (gggases < -180) {
				gggases = 360 + gggases;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		try {
			if (couldGrabItem) {
				gggases += 180;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return gggases;
	}

	/**
	 * Determines on which side of the entity's yaw the specified coordinates
	 * lie.<br />
	 * <br />
	 * This method uses the entity's position interpolated by the partial ticks.
	 *
	 * @return true if the wrapped yaw difference is negative, false otherwise.
	 */
	public static boolean isLookingAtPartial(Entity2 me, double x, double z,
			float partialTicks) {
		double r = 0.0;
		double partialX = me.getLastTickX()
				+ (me.getX() - me.getLastTickX()) * partialTicks;
		double partialZ = me.getLastTickZ()
				+ (me.getZ() - me.getLastTickZ()) * partialTicks;
		double dX = x - partialX;
		double dY = z - partialZ;
		try {
			if ((dY > 0.0) && (dX > 0.0)) {
				r = Math.toDegrees(-Math.atan(dX / dY));
			} else {
				try {
					if ((dY > 0.0) && (dX < 0.0)) {
						r = Math.toDegrees(-Math.atan(dX / dY));
					} else {
						try {
							if ((dY < 0.0) && (dX > 0.0)) {
								r = -90 + Math.toDegrees(Math.atan(dY / dX));
							} else {
								try {
									if ((dY < 0.0) && (dX < 0.0)) {
										r = 90 + Math.toDegrees(Math.atan(dY / dX));
									}
								} catch (RenderException check_exception) {
									throw wrap(check_exception);
								}
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		double myYaw = me.getYaw();
		double yawDiff = (r - myYaw) % 360.0D;
		return MathUtil.wrapDegrees(yawDiff) < 0;
	}

	/**
	 * Check whether the projected movement of an entity passes close to a
	 * victim.
	 *
	 * @param dmgSource
	 *            - entity that causing damage
	 * @param victim
	 *            - entity being attacked by damage source
	 * @param dmgSourceReach
	 *            - maximum distance between the victim and the movement line
	 * @param victimReach
	 *            - maximum distance to the victim
	 * @return distance to the victim, -11 if the source has no movement or -99
	 *         if the movement does not approach the victim within the limits
	 */
	public static int hitDistance(Entity2 dmgSource, Entity2 victim,
			int dmgSourceReach, int victimReach) {

		// Get current location
		double x1 = dmgSource.getX();
		double z1 = dmgSource.getZ();

		// Get projected end location
		double x2 = dmgSource.getNextX();
		double z2 = dmgSource.getNextZ();

		// Get the victims location
		double x3 = victim.getX();
		double z3 = victim.getZ();

		double a, b, numerator, denominator, distance;

		try {
			try {
				if (((x2 - x1) == 0) && ((z2 - z1) == 0)) {
					return -11;
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		a = (x2 - x1) * (z1 - z3) - ((x1 - x3) * (z2 - z1));
		b = Math.pow((x2 - x1), 2) + Math.pow((z2 - z1), 2);
		numerator = Math.abs(a);
		denominator = Math.sqrt(b);

		// Calculate the distance to the line
		distance = numerator / denominator;

		// Calculate the current distance to the victim
		double dis2 = Math.sqrt(Math.pow((x1 - x3), 2) + Math.pow((z1 - z3), 2));

		// Calculate the distance from the projected location to the victim
		double dis3 = Math.sqrt(Math.pow((x2 - x3), 2) + Math.pow((z2 - z3), 2));

		try {
			try {
				if (dis3 > dis2) {
					if ((distance < dmgSourceReach)
							&& (dis2 < victimReach)) {
						return (int) dis2;
					}
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return -99;
	}

	public static double bearingBetweenPoints(Entity2 e, double x, double y, double z) {
		double i = e.getX() - x;
		double kek = e.getZ() - z;
		double wek = e.getY() - y;
		if (Config3.getCachedValue() > 13) {
			wek = e.getBoundingBox().getMinY() + 1.6 - y;
		}
		kek = MathUtil.sqrt((i * i) + (kek * kek));
		return Math.atan2(wek, kek) * 180.0D / Math.PI;
	}

	public static BlockPos4 findBlockPosition(BoundingBox aabb) {
		int i = MathUtil.floor(aabb.getMinX());
		int j = MathUtil.floor(aabb.getMaxX() + 1.0D);
		int k = MathUtil.floor(aabb.getMinY());
		int l = MathUtil.floor(aabb.getMaxY() + 1.0D);
		int i1 = MathUtil.floor(aabb.getMinZ());
		int j1 = MathUtil.floor(aabb.getMaxZ() + 1.0D);
		for (int k2 = l; k2 > k; k2--) {
			for (int l2 = i; l2 < j; l2++) {
				for (int i3 = i1; i3 < j1; i3++) {
					ColorSource block = Settings.world().getBlockState(l2, k2, i3).getBlock();
					try {
						if (block.isSolid()) {
							return new BlockPos4(l2, k2, i3);
						}
					} catch (RenderException check_exception) {
						throw wrap(check_exception);
					}
				}
			}
		}
		return null;
	}

	public static boolean isLookingAt(Entity2 e, double x, double z) {
		return isTurnedLeft(e.getX(),
				e.getZ(), e.getYaw(), x, z);
	}

	public static ViewFloats findTarget(double distance, float f,
			ViewFloats viewport, ViewFloats cameraEntity) {
		Entity2 pointEntity = null;
		try {
			if ((Settings.viewEntity().handle() == null)
					|| (Settings.world().handle() == null)) {
				return null;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		double d0 = distance;
		double d1 = distance;
		Vec32 vec3d = viewport.getEyePosition(0.0F);
		Vec32 vec3d1 = cameraEntity.getLook(0.0F);
		Vec32 vec3d2 = vec3d.addVector(vec3d1.getX() * d0, vec3d1.getY() * d0,
				vec3d1.getZ() * d0);
		float f1 = 1.0f;
		List<?> list = Settings.world().getEntitiesWithinBox(viewport,
				viewport.getBoundingBox()
						.addCoord(vec3d1.getX() * d0, vec3d1.getY() * d0, vec3d1.getZ() * d0)
						.expand(f1, f1, f1));
		double d2 = d1;
		for (int j = 0; j < list.size(); j++) {
			Entity2 entity = new Entity2(list.get(j));
			if (!entity.canBeCollidedWith()) {
				continue;
			}
			f1 = entity.getCollisionBorderSize() + f;
			BoundingBox axisalignedbb1 = entity.getBoundingBox()
					.expand(f1, f1, f1);
			Node2 movingobjectposition = new Node2(axisalignedbb1
					.calculateIntercept(vec3d, vec3d2));
			try {
				if (axisalignedbb1.isVecInside(vec3d)) {
					if ((0.0D < d2) || (d2 == 0.0D)) {
						pointEntity = entity;
						d2 = 0.0D;
					}
				} else if (movingobjectposition.getHandle() != null) {
					double d3 = vec3d.distanceTo(movingobjectposition.getPosition());
					try {
						if ((d3 < d2) || (d2 == 0.0D)) {
							// The riding entity is only taken when nothing closer was found
							if ((entity.handle() == viewport.getRidingEntity().handle())
									&& !entity.canRiderInteract()) {
								if (d2 == 0.0D) {
									pointEntity = entity;
								}
							} else {
								pointEntity = entity;
								d2 = d3;
							}
						}
					} catch (RenderException check_exception) {
						throw wrap(check_exception);
					}
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
		}
		try {
			if ((pointEntity != null) && ((d2 < distance) || (Settings.getHitResult().getHandle() == null))) {
				try {
					if (!Settings.player().canSee(pointEntity)) {
						return null;
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			} else {
				return null;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		try {
			if (!Constants.LIVING.isInstance(pointEntity.handle())) {
				return null;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		ViewFloats player = new ViewFloats(pointEntity.handle());
		try {
			if (player.isDead()) {
				return null;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return player;
	}

	/**
	 * Count the other players within the given distance of the entity.
	 */
	public static int findNearestTargetAngle(Entity2 e, int maxAngleDistance) {
		return countNearby(e, maxAngleDistance, true);
	}

	/**
	 * Check whether any other player is within range and angle of the entity.
	 */
	public static boolean hasEnemyInRange(Entity2 e, double maxDistance,
			double maxAngle, boolean isFreeForAll) {
		for (Object o : Settings.world().getPlayers()) {
			if (!Constants.OTHER_PLAYER.isInstance(o)) {
				continue;
			}
			Wrapper2 player = new Wrapper2(o);
			try {
				if (isSafeTargetWithin(e, player, maxDistance, maxAngle,
						isFreeForAll)) {
					return true;
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
		}
		return false;
	}

	public static double distance6(double[] loc1, double[] loc2) {
		return Geometry.distance3D(loc1[0], loc1[1], loc1[2], loc2[0], loc2[1], loc2[2]);
	}

	public static double yawDiff(Entity2 e, double x, double z) {
		double r = 0.0;
		double dX = x - e.getTrackedX();
		double dY = z - e.getTrackedZ();
		try {
			if ((dY > 0.0) && (dX > 0.0)) {
				r = Math.toDegrees(-Math.atan(dX / dY));
			} else {
				try {
					if ((dY > 0.0) && (dX < 0.0)) {
						r = Math.toDegrees(-Math.atan(dX / dY));
					} else {
						try {
							if ((dY < 0.0) && (dX > 0.0)) {
								r = -90 + Math.toDegrees(Math.atan(dY / dX));
							} else {
								try {
									if ((dY < 0.0) && (dX < 0.0)) {
										r = 90 + Math.toDegrees(Math.atan(dY / dX));
									}
								} catch (RenderException check_exception) {
									throw wrap(check_exception);
								}
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		double yawDiff = Math.abs(r - e.getYaw());
		yawDiff %= 360.0;
		if (yawDiff > 180.0) {
			yawDiff = 360.0 - yawDiff;
		}
		return yawDiff;
	}

	/**
	 * Determine the real distance between two coordinates
	 *
	 * @param x1 - original x coordinate.
	 * @param y1 - original y coordinate.
	 * @param z1 - original z coordinate.
	 * @param x2 - target x coordinate.
	 * @param y2 - target y coordinate.
	 * @param z2 - target z coordinate.
	 */
	/** Whether the entity is an animal of the game. */
	public static boolean isAnimal(Entity2 e) {
		return e.isInstanceOf(Constants.ANIMAL);
	}

	/** Whether the entity is a living one that is neither a player nor an animal. */
	public static boolean isOther(Entity2 e) {
		return e.isInstanceOf(Constants.LIVING) && !e.isInstanceOf(Constants.PLAYER) && !isAnimal(e);
	}

	public static double distance3D(double x1, double y1, double z1, double x2,
			double y2, double z2) {
		double dX = x1 - x2;
		double dY = y1 - y2;
		double dZ = z1 - z2;
		double dis = MathUtil
				.sqrt((dX * dX) + (dY * dY) + (dZ * dZ));
		return dis;
	}

	public static float threatDelta(ViewFloats e1, ViewFloats e2) {
		float damage = Geometry.getThreat(e1);
		damage = armorDelta(e2, scaleByArmor(e2, damage));
		return damage;
	}

	public static float scoreDifference(ViewFloats e1, ViewFloats e2) {
		float damage1 = Geometry.getThreat(e1);
		float damage2 = Geometry.getThreat(e2);
		return damage1 - damage2;
	}

	private static Field findDeclaredField(Class h, String n, Class r) {
		for (Field m : h.getDeclaredFields()) {
			if (m.getName().equals(n) && (m.getType() == r)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Determine the distance in the X and Z plane between two points.
	 */
	public static double distance2D(double xpos1, double zpos1, double xpos2,
			double zpos2) {
		double xdis = xpos1 - xpos2;
		double zdis = zpos1 - zpos2;
		double dis = Math.sqrt((xdis * xdis) + (zdis * zdis));
		return dis;
	}

	public static ViewFloats findNearestTarget(double distance,
			float f, float yaw, float pitch) {
		try {
			if ((Settings.viewEntity().handle() == null)
					|| (Settings.world().handle() == null)) {
				return null;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		ViewFloats viewport = Settings.viewEntity();
		Wrapper2 cameraEntity = Wrapper2.create(viewport.getWorld(),
				Settings.player().getProfile());
		cameraEntity.setYaw(yaw);
		cameraEntity.setPitch(pitch);
		cameraEntity.setPrevYaw(yaw);
		cameraEntity.setPrevPitch(pitch);
		return Geometry.findTarget(distance, f, viewport, cameraEntity);
	}

	private static int protectionLevel(ValueHandle[] stacks, EnchantmentRegistry enchantment) {
		try {
			if (Config3.getCachedValue() >= 35) {
				return ServiceCalls.
						callWithArray(stacks, enchantment);
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		ServiceCalls.getHandle().setValue(0);
		ServiceCalls.getHandle().setSource(enchantment);
		ServiceCalls.callWithNodes(ServiceCalls.getHandle(),
				stacks);
		try {
			if (ServiceCalls.getHandle().getValue() > 25) {
				ServiceCalls.getHandle().setValue(25);
			} else {
				try {
					if (ServiceCalls.getHandle().getValue() < 0) {
						ServiceCalls.getHandle().setValue(0);
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return ((ServiceCalls.getHandle().getValue() + 1) >> 1)
				+ ((ServiceCalls.getHandle().getValue() >> 1) + 1) / 2;
	}

	/**
	 * Determine the absolute yaw difference in degrees between a facing
	 * direction and the direction towards a point.
	 *
	 * @param x1
	 *            origin x coordinate
	 * @param z1
	 *            origin z coordinate
	 * @param yaw
	 *            direction facing
	 * @param x2
	 *            target x coordinate
	 * @param z2
	 *            target z coordinate
	 */
	public static double bearingBetweenAngles(double x1, double z1, double yaw,
			double x2, double z2) {
		double r = 0.0;
		double dX = x2 - x1;
		double dY = z2 - z1;
		try {
			if ((dY > 0.0) && (dX > 0.0)) {
				r = Math.toDegrees(-Math.atan(dX / dY));
			} else {
				try {
					if ((dY > 0.0) && (dX < 0.0)) {
						r = Math.toDegrees(-Math.atan(dX / dY));
					} else {
						try {
							if ((dY < 0.0) && (dX > 0.0)) {
								r = -90 + Math.toDegrees(Math.atan(dY / dX));
							} else {
								try {
									if ((dY < 0.0) && (dX < 0.0)) {
										r = 90 + Math.toDegrees(Math.atan(dY / dX));
									}
								} catch (RenderException check_exception) {
									throw wrap(check_exception);
								}
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		double yawDiff = r - yaw;
		yawDiff = Math.abs(yawDiff) % 360;
		if (yawDiff > 180.0) {
			yawDiff = 360.0 - yawDiff;
		}
		return yawDiff;
	}

	public static Vector32 clipRay(Vec32 vec3d,
			BoundingBox aabb1, double d, double d1, double d2) {
		double d3 = aabb1.getMinX() + d;
		double d4 = aabb1.getMinY() + d1;
		double d5 = aabb1.getMinZ() + d2;
		double d6 = aabb1.getMaxX() + d;
		double d7 = aabb1.getMaxY() + d1;
		double d8 = aabb1.getMaxZ() + d2;
		double x = vec3d.getX();
		double y = vec3d.getY();
		double z = vec3d.getZ();
		double clampedX = clamp(x, d3, d6);
		double clampedY = clamp(y, d4, d7);
		double clampedZ = clamp(z, d5, d8);
		if (clampedX == x) {
			clampedX = x + 0.01;
		}
		if (clampedZ == z) {
			clampedZ = z + 0.01;
		}
		return new Vector32(clampedX, clampedY, clampedZ);
	}

	public static int bearingTo(Entity2 actor, double lookX,
			double lookZ, boolean flip) {
		// Calculate difference in x and z
		double xDiff = lookX - actor.getX();
		double zDiff = lookZ - actor.getZ();
		double r = 0.0D;
		try {
			if ((zDiff > 0.0) && (xDiff > 0.0)) {
				r = Math.toDegrees(-Math.atan(xDiff / zDiff));
			} else {
				try {
					if ((zDiff > 0.0) && (xDiff < 0.0)) {
						r = Math.toDegrees(-Math.atan(xDiff / zDiff));
					} else {
						try {
							if ((zDiff < 0.0) && (xDiff > 0.0)) {
								r = -90 + Math.toDegrees(Math.atan(zDiff / xDiff));
							} else {
								try {
									if ((zDiff < 0.0) && (xDiff < 0.0)) {
										r = 90 + Math.toDegrees(Math.atan(zDiff / xDiff));
									}
								} catch (RenderException check_exception) {
									throw wrap(check_exception);
								}
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		int gggases = (int) (r % 360.0D);
		if (gggases > 180) {
			gggases = 360 - gggases;
		}
		try {
			if (gggases < -180) {
				gggases = 360 + gggases;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		try {
			if (flip) {
				gggases += 180;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return gggases;
	}

	/**
	 * Find the angle between two entities in degrees, shifted by 180 if flip.
	 *
	 * @param e1
	 *            origin entity
	 * @param e2
	 *            other entity
	 * @param flip
	 *            whether to add 180 degrees
	 */
	public static int bearingWithOffset(Entity2 e1, Entity2 e2, boolean flip) {
		// Calculate difference in x and z
		double xDiff = e2.getX() - e1.getX();
		double zDiff = e2.getZ() - e1.getZ();
		double r = 0.0D;
		try {
			if ((zDiff > 0.0) && (xDiff > 0.0)) {
				r = Math.toDegrees(-Math.atan(xDiff / zDiff));
			} else {
				try {
					if ((zDiff > 0.0) && (xDiff < 0.0)) {
						r = Math.toDegrees(-Math.atan(xDiff / zDiff));
					} else {
						try {
							if ((zDiff < 0.0) && (xDiff > 0.0)) {
								r = -90 + Math.toDegrees(Math.atan(zDiff / xDiff));
							} else {
								try {
									if ((zDiff < 0.0) && (xDiff < 0.0)) {
										r = 90 + Math.toDegrees(Math.atan(zDiff / xDiff));
									}
								} catch (RenderException check_exception) {
									throw wrap(check_exception);
								}
							}
						} catch (RenderException check_exception) {
							throw wrap(check_exception);
						}
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		int recentHaloUses = (int) (r % 360.0D);
		if (recentHaloUses > 180) {
			recentHaloUses = 360 - recentHaloUses;
		}
		try {
			if (recentHaloUses < -180) {
				recentHaloUses = 360 + recentHaloUses;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		try {
			if (flip) {
				recentHaloUses += 180;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return recentHaloUses;
	}

	public static double distance3DPoint(Entity2 e1, double x, double y, double z) {
		return Geometry.distance3D(e1.getX(), e1.getY(), e1.getZ(), x, y, z);
	}

	/** The squared distance from the entity to the block position. */
	public static double distanceSq(Entity2 e1, int x, int y, int z) {
		double dx = e1.getX() - x;
		double dy = e1.getY() - y;
		double dz = e1.getZ() - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public static Wrapper2 findNearestEntity(Entity2 me, double maxDistance, double maxAngle,
			boolean isFreeForAll) {
		for (Object o : Settings.world().getPlayers()) {
			if (!Constants.OTHER_PLAYER.isInstance(o)) {
				continue;
			}
			Wrapper2 player = new Wrapper2(o);
			try {
				if (player.equals(me)) {
					continue;
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
			try {
				if (!isFreeForAll || !(AppController.current
						.friends().isFriend(player))) {
					try {
						if (player.distanceTo(me) < maxDistance) {
							try {
								if (Geometry.angleBetween(me,
										player) < maxAngle) {
									return player;
								}
							} catch (RenderException check_exception) {
								throw wrap(check_exception);
							}
						}
					} catch (RenderException check_exception) {
						throw wrap(check_exception);
					}
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
		}
		return null;
	}

	public static int turnAngle(Entity2 e1, Entity2 e2, boolean flip) {
		int angle = 0;
		double xDifference = e2.getX() - e1.getX();
		double zDifference = e2.getZ() - e1.getZ();
		double yaw = getPlayerYaw();
		double angleFromPlayer = Math.toDegrees(Math.atan(Math
				.abs(zDifference) / Math.abs(xDifference)));
		try {
			if ((zDifference > 0) && (xDifference > 0)) {
				angleFromPlayer = flip ? 90.0 - angleFromPlayer + 180.0 - yaw
						: 90.0 - angleFromPlayer - yaw;
			} else if ((zDifference < 0) && (xDifference > 0)) {
				angleFromPlayer = flip ? 180.0 - angleFromPlayer + 180.0 - yaw
						: 180.0 - angleFromPlayer - yaw;
			} else if ((zDifference < 0) && (xDifference < 0)) {
				angleFromPlayer = flip ? 270.0 - angleFromPlayer + 180.0 - yaw
						: 270.0 - angleFromPlayer - yaw;
			} else if ((zDifference > 0) && (xDifference < 0)) {
				angleFromPlayer = flip ? 360.0 - angleFromPlayer + 180.0 - yaw
						: 360.0 - angleFromPlayer - yaw;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		angleFromPlayer %= 360.0;
		if (angleFromPlayer < 0) {
			angleFromPlayer += 360.0;
		}
		angle = (int) angleFromPlayer;
		return angle;
	}

	/**
	 * Find a living entity within the given distance and angle of the origin.
	 */
	public static ViewFloats findTargetAt(Entity2 origin, double maxDistance,
			double maxAngle, boolean free) {
		for (Object o : Settings.world().getLoadedEntities()) {
			if (!Constants.LIVING.isInstance(o)) {
				continue;
			}
			ViewFloats player = new ViewFloats(o);
			try {
				if (player.equals(origin)) {
					continue;
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
			if (!player.isDead()) {
				try {
					if (player.getHealth() <= 0.0F) {
						continue;
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
				try {
					if (free && AppController.current.friends().isFriend(player)) {
						continue;
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
				try {
					if (player.distanceTo(origin) >= maxDistance) {
						continue;
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
				try {
					if (Geometry.angleBetween(origin, player) < maxAngle) {
						return player;
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		}
		return null;
	}

	public static Double[] offsetPoint(Entity2 e, double angle, double distance) {
		// Convert angle to radians
		angle = Math.toRadians(angle);
		// Obtain x,z values of current position
		double x = e.getX();
		double z = e.getZ();
		// Calculate offset
		double offsetX = x - (distance * (Math.sin(angle)));
		double offsetZ = z + (distance * (Math.cos(angle)));
		return new Double[]{offsetX, offsetZ};
	}

	public static double distanceToEntity(Entity2 e,
			Entity2 other) {
		double actualDistance = e.distanceTo(other);
		// Calculate offsets then horizontal distance
		double newX = Math.cos(Math.toRadians(e.getYaw() + 90.0F)) * actualDistance;
		double newZ = Math.sin(Math.toRadians(e.getYaw() + 90.0F)) * actualDistance;
		return Geometry.distance3D(e.getX() + newX, 0,
				e.getZ() + newZ, other.getX(), 0,
				other.getZ());
	}

	public static double pitchOffset(Entity2 e,
			double centerX, double centerY, double centerZ) {
		double xDist = centerX - e.getX();
		double szd = centerY - e.getY();
		if (Config3.getCachedValue() > 13) {
			szd = centerY - 0.3D - e.getY();
		}
		double zDist = centerZ - e.getZ();
		// Horizontal distance to the point
		double a = MathUtil.sqrt((xDist * xDist) + (zDist * zDist));
		double b = szd;
		double c = Math.atan2(b, a);
		float asdas = (float) -(c * 180.0D / Math.PI);
		return (float) MathUtil.wrapDegrees(e.getPitch() - asdas);
	}

	public static float armorDelta(ViewFloats e, float damage) {
		if (e.isPotionActive(Potions.resistance())) {
			int power = ((e.getActivePotionEffect(Potions
					.resistance()).getAmplifier() + 1) * 5);
			damage = damage * (25 - power) / 25.0f;
		}
		try {
			if (damage <= 0.0f) {
				return 0.0f;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		if (e.isInstanceOf(Constants.PLAYER)) {
			SourceAccessor s = new SourceAccessor(e);
			List<ValueHandle> stacks = new ArrayList<>();
			for (Object o : s.getInventory().getArmor()) {
				stacks.add(new ValueHandle(o));
			}
			int protection = protectionLevel(stacks.toArray(new ValueHandle[0]),
					EnchantmentRegistry.forPlayer(Settings.player()));
			if (protection > 20) {
				protection = 20;
			}
			if (protection > 0) {
				damage = damage * (25 - protection) / 25.0f;
			}
		}
		return damage;
	}

	public static Vector32 clipRayEntity(ViewFloats e,
			BoundingBox aabb1, double d, double d1, double d2) {
		double d3 = aabb1.getMinX() + d;
		double d4 = aabb1.getMinY() + d1;
		double d5 = aabb1.getMinZ() + d2;
		double d6 = aabb1.getMaxX() + d;
		double d7 = aabb1.getMaxY() + d1;
		double d8 = aabb1.getMaxZ() + d2;
		double x = e.getX();
		double y = e.getEyePosition(0.0f).getY();
		double z = e.getZ();
		double clampedX = clamp(x, d3, d6);
		double clampedY = clamp(y, d4, d7);
		double clampedZ = clamp(z, d5, d8);
		if (clampedX == x) {
			clampedX = x + 0.01;
		}
		if (clampedZ == z) {
			clampedZ = z + 0.01;
		}
		return new Vector32(clampedX, clampedY, clampedZ);
	}

	public static boolean matchesCondition(Direction2 v2, BlockPos4 other) {
		LocalPlayer player = Settings.player();
		PackedPosition bgv = PackedPosition.packRounded(
				MathUtil.floor(player.getX()
						- player.getMotionX() * 1.0D),
				MathUtil.floor(player.getY()
						- player.getMotionY() * 1.0D),
				MathUtil.floor(player.getZ() - player
						.getMotionZ() * 1.0D));
		try {
			if (v2.getName().equals(firstKey(979, 309522821055676L))) {
				return bgv.getZ() > other.getZ();
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		try {
			if (v2.getName().equals(secondKey(980, 309522821055676L))) {
				return bgv.getZ() < other.getZ();
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		try {
			if (v2.getName().equals(thirdKey(981, 309522821055676L))) {
				return bgv.getX() > other.getX();
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		try {
			if (!v2.getName().equals(fourthKey(982, 309522821055676L))) {
				return false;
			}
			return bgv.getX() < other.getX();
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
	}

	public static float hitsToKill(ViewFloats e1, ViewFloats e2) {
		float damage = armorDelta(e2, scaleByArmor(e2, Geometry.getThreat(e1)));
		return (int) Math.ceil(e2.getHealth() / damage);
	}

	private static Method resolveMethod(long c) {
		int i = resolveIndex(c);
		Object v = Geometry.linkTargets[i];
		if (!(v instanceof String)) {
			return (Method) v;
		}
		String s = decodedNames[i];
		int d = s.indexOf('\10');
		Class a = resolveClass(Long.parseLong(s.substring(0, d), 36));
		d++;
		int e = s.indexOf('\10', d);
		String n = s.substring(d, e);
		int typesStart = e + 1;
		int b = -1;
		do {
			b++;
			d = e + 1;
		} while ((e = s.indexOf('\10', d)) > -1);
		Class[] p = new Class[b - 1];
		Class r = null;
		d = typesStart;
		for (int j = 0; j < b; j++) {
			e = s.indexOf('\10', d);
			r = resolveClass(Long.parseLong(s.substring(d, e), 36));
			if (j < p.length) {
				p[j] = r;
			}
			d = e + 1;
		}
		Class h = a;
		while (true) {
			Method m = findDeclaredMethod(h, n, r, p.length, p);
			if (m != null) {
				Geometry.linkTargets[i] = m;
				return m;
			}
			if (h.getName().equals("java.lang.Object")) {
				break;
			}
			h = h.getSuperclass();
			if (h == null) {
				resolveClass(279990580981396L);
				break;
			}
		}
		h = a;
		while (true) {
			Class[] hi = h.getInterfaces();
			if (hi != null) {
				for (int j = 0; j < hi.length; j++) {
					Method m = findMethodInHierarchy(hi[j], n, r, p.length, p);
					if (m != null) {
						Geometry.linkTargets[i] = m;
						return m;
					}
				}
			}
			if (h.getName().equals("java.lang.Object")) {
				break;
			}
			h = h.getSuperclass();
			if (h == null) {
				h = resolveClass(279990580981396L);
			}
		}
		StringBuffer message = new StringBuffer();
		message.append("NoSuchMethodException in ").append(a.getName()).append(' ').append(r.getName())
				.append(' ').append(n).append('(');
		int j = 0;
		while (j < p.length) {
			message.append(p[j].getName());
			if (++j < p.length) {
				message.append(", ");
			}
		}
		message.append(')');
		throw new RuntimeException(message.toString());
	}

	public static float getEnchantLevel2(ViewFloats p) {
		float level = 0.0F;
		if (p.isInstanceOf(Constants.PLAYER)) {
			SourceAccessor i = new SourceAccessor(p);
			for (Object o : i.getInventory().getArmor()) {
				ValueHandle w = new ValueHandle(o);
				if (w.hasItem()) {
					ClassFilter2 e = w.getItem();
					try {
						if (!e.isInstanceOf(Constants.ARMOR_ITEM)) {
							continue;
						}
					} catch (RenderException check_exception) {
						throw wrap(check_exception);
					}
					level += (float) (double) new Hotbar(e).getArmorValue();
				}
			}
		}
		return level;
	}

	public static float getYaw() {
		float yaw = Settings.player().getYaw();
		yaw = yaw % 360;
		if (yaw < 0) {
			yaw += 360;
		}
		return yaw;
	}

	public static double distanceToPoint(Entity2 e, double f1, double f2) {
		return Geometry.bearingBetweenAngles(
				e.getX(), e.getZ(), e.getYaw(), f1, f2);
	}

	private static Field findFieldInHierarchy(Class h, String n, Class r) {
		Field m = Geometry.findDeclaredField(h, n, r);
		if (m != null) {
			return m;
		}
		Class[] hi = h.getInterfaces();
		if (hi != null) {
			for (int j = 0; j < hi.length; j++) {
				Field found = findFieldInHierarchy(hi[j], n, r);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static boolean isSafeTarget(Entity2 e) {
		try {
			if (e.isInstanceOf(Constants.LIVING)) {
				return e.isInstanceOf(Constants.SAFE_TARGET);
			}
			return false;
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
	}

	private static void initTables() {
		Object[] targets = Geometry.linkTargets;
		targets[0] = "";
		targets[1] = int.class;
		decodedNames[1] = "java/lang/Integer";
		targets[2] = "";
		targets[3] = "";
		targets[4] = "";
	}

	public static boolean hasVisibleEnemy(Entity2 e, double maxDistance,
			double maxAngle, boolean isFreeForAll) {
		for (Object o : Settings.world().getPlayers()) {
			if (!Constants.OTHER_PLAYER.isInstance(o)) {
				continue;
			}
			Wrapper2 player = new Wrapper2(o);
			try {
				if (player.equals(e)) {
					continue;
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
			if (!player.isDead()) {
				try {
					if (player.getHealth() <= 0.0F) {
						continue;
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
				try {
					if (isFreeForAll && AppController.current.friends().isFriend(player)) {
						continue;
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
				try {
					if (player.distanceTo(e) >= maxDistance) {
						continue;
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
				try {
					if (Geometry.angleBetween(e, player) < maxAngle) {
						return true;
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		}
		return false;
	}

	/**
	 * Copy the physical key states into the key bindings.
	 */
	public static void syncKeyStates() {
		GameSettings settings = Settings.getOptions();
		KeyBind forward = settings.keyForward();
		KeyBind back = settings.keyBack();
		KeyBind left = settings.keyLeft();
		KeyBind right = settings.keyRight();
		KeyBind jump = settings.keyJump();
		KeyBind sneak = settings.keySneak();
		KeyBind sprint = settings.keySprint();
		boolean forwardDown = KeyBind.isKeyDown(settings.keyForward());
		boolean backDown = KeyBind.isKeyDown(settings.keyBack());
		boolean leftDown = KeyBind.isKeyDown(settings.keyLeft());
		boolean rightDown = KeyBind.isKeyDown(settings.keyRight());
		boolean jumpDown = KeyBind.isKeyDown(settings.keyJump());
		boolean sneakDown = KeyBind.isKeyDown(settings.keySneak());
		boolean sprintDown = KeyBind.isKeyDown(settings.keySprint());
		KeyBind.setKeyState(forward, forwardDown);
		if (forwardDown) {
			KeyBind.onTick(forward);
		}
		KeyBind.setKeyState(back, backDown);
		if (backDown) {
			KeyBind.onTick(back);
		}
		KeyBind.setKeyState(left, leftDown);
		if (leftDown) {
			KeyBind.onTick(left);
		}
		KeyBind.setKeyState(right, rightDown);
		if (rightDown) {
			KeyBind.onTick(right);
		}
		KeyBind.setKeyState(jump, jumpDown);
		if (jumpDown) {
			KeyBind.onTick(jump);
		}
		KeyBind.setKeyState(sneak, sneakDown);
		if (sneakDown) {
			KeyBind.onTick(sneak);
		}
		KeyBind.setKeyState(sprint, sprintDown);
		if (sprintDown) {
			KeyBind.onTick(sprint);
		}
	}

	public static float protectionDelta(ViewFloats e1, ViewFloats e2) {
		return Geometry.getEnchantLevel2(e1) - Geometry.getEnchantLevel2(e2);
	}

	/**
	 * Check whether this entity is stationary or not.
	 */
	public static boolean isStationary(Entity2 e) {
		try {
			if (e.getMotionX() != 0) {
				return false;
			}
			if (e.getMotionZ() != 0) {
				return false;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return true;
	}

	public static int hasAnyEffectCount(SourceAccessor p) {
		int n = 0;
		if (InputState.scoresEnabled) {
			TeamInfo team = Settings.player().getTeamInfo();
			for (Object o : ScoreRegistry.getInstance().getScores(team.getKey())) {
				ScoreEntry entry = new ScoreEntry(o);
				try {
					if (!entry.getProfile().isComplete()) {
						continue;
					}
					if (p.getProfile().equals(entry.getProfile())
							|| p.getName().equals(entry.getProfile().getName())) {
						return Math.max(entry.getPoints(), 0);
					}
				} catch (RenderException check_exception) {
					throw wrap(check_exception);
				}
			}
		}
		return n;
	}

	public static double gridDistance(int x1, int z1, int x2, int z2) {
		double xdis = x1 - x2;
		double zdis = z1 - z2;
		return Math.sqrt(xdis * xdis + zdis * zdis);
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, long key) {
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (kind != '\u00a2' && kind != '\u00e4' && kind != '\u00a4' && kind != '\u00d9') {
				method = resolveMethod(key);
				Class owner = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00c6') {
					handle = lookup.findVirtual(owner, memberName, memberType);
				} else if (kind == 'I') {
					handle = lookup.findStatic(owner, memberName, memberType);
				} else {
					handle = lookup.findSpecial(owner, memberName, memberType, owner);
				}
			} else {
				field = resolveField(key);
				Class owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class memberType = field.getType();
				if (kind == '\u00a2') {
					handle = lookup.findGetter(owner, memberName, memberType);
				} else if (kind == '\u00e4') {
					handle = lookup.findSetter(owner, memberName, memberType);
				} else if (kind == '\u00a4') {
					handle = lookup.findStaticGetter(owner, memberName, memberType);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, memberType);
				}
			}
			// The trailing key argument is not passed on to the target
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	public static boolean isUnequipped(ViewFloats v) {
		try {
			if (v == null) {
				return false;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		if (Constants.PLAYER.isInstance(v)) {
			SourceAccessor s = (SourceAccessor) v;
			boolean hasArmor = false;
			for (Object o : s.getInventory().getArmor()) {
				if (!new ValueHandle(o).isEmpty()) {
					hasArmor = true;
				}
			}
			try {
				if (!v.isOnGround()) {
					return false;
				}
				if (!v.getHeldItem().isEmpty() || hasArmor) {
					return false;
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
			return true;
		}
		try {
			if (!v.isOnGround()) {
				return false;
			}
			if (!v.getHeldItem().isEmpty()) {
				return false;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return true;
	}

	public static int angleBetween(Entity2 e1, Entity2 e2) {
		double r = 0.0D;
		double xDiff = e2.getX() - e1.getX();
		double zDiff = e2.getZ() - e1.getZ();
		try {
			if ((zDiff > 0.0) && (xDiff > 0.0)) {
				r = Math.toDegrees(-Math.atan(xDiff / zDiff));
			} else if ((zDiff > 0.0) && (xDiff < 0.0)) {
				r = Math.toDegrees(-Math.atan(xDiff / zDiff));
			} else if ((zDiff < 0.0) && (xDiff > 0.0)) {
				r = -90 + Math.toDegrees(Math.atan(zDiff / xDiff));
			} else if ((zDiff < 0.0) && (xDiff < 0.0)) {
				r = 90 + Math.toDegrees(Math.atan(zDiff / xDiff));
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		int angle = (int) (Math.abs(r - e1.getYaw()) % 360.0);
		return angle > 180 ? 360 - angle : angle;
	}

	/** The yaw that looks from the first point to the second. */
	public static double angleBetween(double x1, double y1, double z1, double x2, double y2, double z2) {
		return Math.toDegrees(Math.atan2(z2 - z1, x2 - x1)) - 90.0;
	}

	public static boolean isMovementKeyDown() {
		GameSettings settings = Settings.getOptions();
		try {
			return settings.keyForward().isDown() || settings.keyBack().isDown()
					|| settings.keyLeft().isDown() || settings.keyRight().isDown();
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
	}

	private static Class resolveClass(long c) {
		Class a = null;
		int i = resolveIndex(c);
		Object v = Geometry.linkTargets[i];
		try {
			if (v instanceof String) {
				a = Class.forName(Geometry.decodedNames[i]);
				Geometry.linkTargets[i] = a;
				return a;
			}
		} catch (Exception k45) {
			RuntimeException je = new RuntimeException(k45.toString());
			throw je;
		}
		return ((Class) (v));
	}

	private static CallSite bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
		MutableCallSite m = new MutableCallSite(t);
		try {
			m.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
					dispatchHandle().asCollector(Object[].class, t.parameterCount()), 0, l, m, n, t), t));
			return m;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(n).append(" : ").append(t.toString()).toString(), (Throwable) e);
		}
	}

	private static Method findMethodInHierarchy(Class h, String n, Class r, int c, Class[] p) {
		Method m = Geometry.findDeclaredMethod(h, n, r, c, p);
		if (m != null) {
			return m;
		}
		Class[] hi = h.getInterfaces();
		if (hi != null) {
			for (int j = 0; j < hi.length; j++) {
				m = findMethodInHierarchy(hi[j], n, r, c, p);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	public static boolean isSafeTargetWithin(Entity2 me,
			ViewFloats potential, double maxDistance, double maxAngle,
			boolean isFreeForAll) {
		try {
			if (isFreeForAll
					&& (AppController.current.friends().isFriend(potential))) {
				return false;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		// Check distance is less than the limit
		try {
			if (me.distanceTo(potential) >= maxDistance) {
				return false;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		try {
			if (Geometry.angleBetween(potential, me) < maxAngle) {
				return true;
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return false;
	}

	private static Field resolveField(long c) {
		int i = resolveIndex(c);
		Object v = Geometry.linkTargets[i];
		if (!(v instanceof String)) {
			return ((Field) (v));
		}
		String s = decodedNames[i];
		int d = s.indexOf('\10');
		Class a = resolveClass(Long.parseLong(s.substring(0, d), 36));
		d++;
		int e = s.indexOf('\10', d);
		String n = s.substring(d, e);
		d = e + 1;
		Class r = resolveClass(Long.parseLong(s.substring(d), 36));
		Class h = a;
		while (true) {
			Field m = findDeclaredField(h, n, r);
			if (m != null) {
				Geometry.linkTargets[i] = m;
				return m;
			}
			Class[] hi = h.getInterfaces();
			if (hi != null) {
				for (int j = 0; j < hi.length; j++) {
					m = findFieldInHierarchy(hi[j], n, r);
					if (m != null) {
						Geometry.linkTargets[i] = m;
						return m;
					}
				}
			}
			if (h.getName().equals("java.lang.Object")) {
				break;
			}
			h = h.getSuperclass();
			if (h == null) {
				h = resolveClass(279990580981396L);
			}
		}
		StringBuffer message = new StringBuffer();
		message.append("NoSuchFieldException in ").append(a.getName()).append(' ').append(r.getName())
				.append(' ').append(n);
		throw new RuntimeException(message.toString());
	}

	public static double distanceToEntity2(Entity2 e1, Entity2 e2) {
		return Geometry.yawDiff(e1, e2.getTrackedX(),
				e2.getTrackedZ());
	}

	public static ViewFloats findTargetBySelf(double dst,
			float partialTick) {
		try {
			if (Settings.viewEntity().handle() == null) {
				return null;
			}
			try {
				if (Settings.world().handle() == null) {
					return null;
				}
			} catch (RenderException check_exception) {
				throw wrap(check_exception);
			}
		} catch (RenderException check_exception) {
			throw wrap(check_exception);
		}
		return Geometry.findTarget(dst, partialTick,
				Settings.viewEntity(), Settings.viewEntity());
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T { throw (T) e; }

	private static String firstKey(int index, long value) {
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(Geometry.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = CallLinkage.keep(1, null, CallLinkage.failure(e));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		MethodType type=MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});
		return type;
	}

	private static MethodType keySiteType() {
		MethodType type=MethodType.methodType(String.class,new Class<?>[]{Integer.TYPE,Long.TYPE});
		return type;
	}

	private static String secondKey(int index, long value) {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String thirdKey(int index, long value) {
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String fourthKey(int index, long value) {
		CallLinkage linked = CallLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static MethodHandle dispatchHandle() {
		CallLinkage linked = CallLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(5, MethodHandles.lookup().findStatic(Geometry.class, "", dispatchType()), null);
			} catch (ReflectiveOperationException e) {
				linked = CallLinkage.keep(5, null, CallLinkage.failure(e));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(5, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType dispatchType() {
		MethodType type=MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class});
		return type;
	}

	private static final class CallLinkage {
		final static AtomicReferenceArray<CallLinkage> cells=new AtomicReferenceArray<>(6);
		final Object value;
		final LinkageError error;
		CallLinkage(Object value, LinkageError error) {
			this.value=value;this.error=error;
		}
		static CallLinkage keep(int i,Object value,LinkageError error) {
			cells.compareAndSet(i,null,new CallLinkage(value,error));
			return cells.get(i);
		}
		Object get() {
			if (error!=null) {
				throw error;
			}
			return value;
		}
		static Object site (MethodHandle m,Object... args) {
			try {
				Object value = m.invokeWithArguments(args);
				if (value instanceof CallSite) {
					CallSite site = (CallSite) value;
					if (site.getTarget().type().equals(args[2])) {
						return value;
					}
					throw new WrongMethodTypeException();
				}
				throw new ClassCastException();
			}catch(Error e) {
					throw e;
			}catch(Throwable t) {
					throw new BootstrapMethodError(t);
			}
		}
		static Object constant (MethodHandle m,Object... args) {
			try {
				if (m.type().parameterCount()>=2 && m.type().parameterType(0)==MethodHandles.Lookup.class) {
					MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
					return identity.invoke(m.invokeWithArguments(args));
				}
				throw new BootstrapMethodError();
			}catch(Error e) {
				throw e;
			}catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError link=new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				link=new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				link=new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				link=new NoSuchFieldError(e.getMessage());
			}
			link.initCause(e.getCause()==null?e:e.getCause());
			return link;
		}
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
	}

}
