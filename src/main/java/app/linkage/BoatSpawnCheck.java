/*
 * Each tick, unless MotionModule2 is enabled, presses the toggle key for a single tick. This
 * happens only when the player is on the ground and the flag's opacity is above zero. Neither a
 * thin box just under the player nor a box two down and one unit along yaw plus 90 degrees may
 * collide with anything. The next tick undoes the press, and wasActive and pendingReset carry the
 * state between those two ticks.
 */
package app.linkage;

import java.util.List;

public class BoatSpawnCheck extends Module {
    /**
     * Whether the toggle was already down when this module pressed it; if so, the release tick
     * leaves it down.
     */
    private boolean wasActive;
    /**
     * Set on the tick the key is pressed, so the following tick only does the release and clears
     * both flags.
     */
    private boolean pendingReset;

    private static RenderException unwrap(RenderException e) {
        return e;
    }

    @MethodHint
    public void onTick(TickEvent tick) {
        try {
            if (AppController.current.getModuleManager().isEnabled(MotionModule2.class)) {
                return;
            }
        } catch (RenderException m) {
            throw unwrap(m);
        }
        ToggleHolder2 toggle = GameClient.getSettings().getToggle();
        TextField2 player = GameClient.getPlayer();
        l1: {
            l2: {
                RenderException m;
                try {
                    // A pending press is finished first: the release happens here and the
                    // collision checks wait until the tick after.
                    if (!pendingReset) {
                        break l1;
                    }
                    if (this.wasActive) {
                        break l2;
                    }
                } catch (RenderException m1) {
                    try {
                        throw unwrap(m1);
                    } catch (RenderException m2) {
                        m = m2;
                        throw unwrap(m);
                    }
                }
                try {
                    PacketSender.setState(toggle, false, false);
                    break l2;
                } catch (RenderException m1) {
                    m = m1;
                }
                throw unwrap(m);
            }
            // Both flags are cleared whether or not the key was released, so the next tick starts
            // a fresh check.
            pendingReset = false;
            this.wasActive = false;
            return;
        }
        try {
            if (toggle.isPressed()) {
                return;
            }
        } catch (RenderException m) {
            throw unwrap(m);
        }
        FlagNode flag = player.getFlag();
        int i;
        try {
            i = flag.getOpacity() > 0.0F ? 1 : 0;
        } catch (RenderException m) {
            throw unwrap(m);
        }
        BoundingBox box1;
        l3: {
            l4: {
                try {
                    try {
                        if (i == 0 || !player.isOnGround()) {
                            return;
                        }
                    } catch (RenderException m) {
                        throw unwrap(m);
                    }
                    // Below 15 the box is copied before offsetting; otherwise the player's own box
                    // is offset directly.
                    if (Config3.getCachedValue() < 15) {
                        break l4;
                    }
                } catch (RenderException m) {
                    throw unwrap(m);
                }
                box1 = player.getBoundingBox();
                break l3;
            }
            box1 = player.getBoundingBox().copy();
        }
        double d = 0.0;
        double d1 = player.getYaw();
        double d2 = 90.0;
        // With d at 0 this box only moves 0.1 down, testing for support directly under the player.
        BoundingBox box2 = box1.offset(Math.cos(Math.toRadians(d1 + d2)) * d, -0.1, Math.sin(Math.toRadians(d1 + d2)) * d);
        List list = GameClient.getWorld().getCollisions(player, box2);
        double d3 = 1.0;
        // Example: yaw 0 gives cos(90°)=0 and sin(90°)=1, so this box sits 2 down and 1 along z.
        BoundingBox box3 = box1.offset(Math.cos(Math.toRadians(d1 + d2)) * d3, -2.0, Math.sin(Math.toRadians(d1 + d2)) * d3);
        List list1 = GameClient.getWorld().getCollisions(player, box3);
        int size = list.size();
        try {
            try {
                if (size != 0 || list1.size() != 0) {
                    return;
                }
            } catch (RenderException m) {
                throw unwrap(m);
            }
            this.wasActive = toggle.isDown();
            PacketSender.setPressed(toggle, true);
            pendingReset = true;
            return;
        } catch (RenderException m) {
            throw unwrap(m);
        }
    }

    public BoatSpawnCheck() {
        super(Strings.get(5831), -7719233, ModuleCategory.swatchF, Strings.get(5832));
    }
}
